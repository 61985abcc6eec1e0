/*
 * Describes a storage platform: name, version, logo, account, regions, storage classes, health,
 * and a map from each ServiceType to its endpoint string. getMajorEndpoints and getMinorEndpoints
 * split that map by service type. Major endpoints must all be present or an OssException with HTTP
 * 500 is thrown, while missing minor ones are just skipped. Both are @JsonIgnore and stay out of
 * JSON; null fields are dropped from output.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.voss.error.OssException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlatformInfo {


    /**
     * Service kinds with display names. toString returns the display name, so string concatenation
     * shows "S3 Service" rather than S3.
     */
    public enum ServiceType {
        MANAGEMENT_CONSOLE("Management Console"),
        S3("S3 Service"),
        ADMINISTRATION("Administration Service"),
        IAM("IAM Service"),
        STS("STS Service"),
        ORGANIZATIONS("Organizations Service"),
        KMS("Key Management Service");

        private String serviceName;

        ServiceType(String serviceName) {
            this.serviceName = serviceName;
        }

        public String toString() { return this.serviceName; }

        public String getServiceName() { return this.serviceName; }

        /**
         * Only S3 counts as major. Arrays.asList returns a fixed-size list, so callers cannot add
         * to it or remove from it.
         */
        static public List<ServiceType> majorServiceTypes() {
            return Arrays.asList(S3);
        }

        static public List<ServiceType> minorServiceTypes() {
            // Copies into an ArrayList because the Arrays.asList view is fixed-size, and removeAll
            // on it would throw UnsupportedOperationException. With the current constants, the
            // result is ADMINISTRATION, IAM, STS, ORGANIZATIONS, KMS, in declaration order.
            List<ServiceType> allServices = new ArrayList<>(Arrays.asList(ServiceType.values()));
            allServices.removeAll(majorServiceTypes());
            // minor endpoints does not include management console
            allServices.remove(ServiceType.MANAGEMENT_CONSOLE);
            return allServices;
        }
    }

    private String name;
    private String version;
    private String logoUri;
    private String accountId;
    /**
     * May stay null until set or added to. getServiceEndpoint and getMajorEndpoints both handle
     * that case.
     */
    private Map<ServiceType, String> requiredServices;
    private List<String> storageClasses;
    private List<String> regions;
    private Health health;

    /**
     * Walks the major types in order, adding each endpoint. A null map or a missing key throws
     * OssException with INTERNAL_SERVER_ERROR and the service's display name, so no partial list
     * is returned. A key present with a null value is added as null.
     */
    @JsonIgnore
    public List<String> getMajorEndpoints() {
        List<String> majorEndpoints = new ArrayList<>();
        List<ServiceType> majorServiceTypes = ServiceType.majorServiceTypes();
        majorServiceTypes.forEach(serviceType -> {
            if (requiredServices == null || !requiredServices.containsKey(serviceType)) {
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "E_MAJOR_SERVICE_ENDPOINT_NOT_CONFIGURED",
                        serviceType.getServiceName());
            } else {
                majorEndpoints.add(requiredServices.get(serviceType));
            }
        });
        return majorEndpoints;
    }

    @JsonIgnore
    public List<String> getMinorEndpoints() {
        // Looks up each minor type through getServiceEndpoint and drops nulls, so absent services
        // are skipped. For example, with only IAM and KMS set, the result is their two endpoints
        // in that order.
        return ServiceType.minorServiceTypes().stream().map(serviceType ->
                getServiceEndpoint(serviceType)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Chaining variant of setVersion that returns this.
     */
    public PlatformInfo withVersion(String systemVersion) {
        this.version = systemVersion;
        return this;
    }

    public String getLogoUri() {
        return logoUri;
    }

    public void setLogoUri(String logoUrl) {
        this.logoUri = logoUrl;
    }

    /**
     * Creates and stores an empty list when none is set, so adds through the result persist.
     * getRegions follows the same rule.
     */
    public List<String> getStorageClasses() {
        if (storageClasses == null)
            storageClasses = new ArrayList<>();
        return storageClasses;
    }

    public void setStorageClasses(List<String> storageClasses) {
        this.storageClasses = storageClasses;
    }

    public Health getHealth() {
        return health;
    }

    public void setHealth(Health health) {
        this.health = health;
    }

    public List<String> getRegions() {
        if (regions == null)
            regions = new ArrayList<>();
        return regions;
    }

    public void setRegions(List<String> regions) {
        this.regions = regions;
    }

    public PlatformInfo withRegions(List<String>regions) {
        this.regions = regions;
        return this;
    }

    public void setRequiredServices(Map<ServiceType, String> requiredServices) {
        this.requiredServices = requiredServices;
    }

    /**
     * Creates the map on read, so puts through the returned reference land in this object. This
     * differs from getServiceEndpoint, which never creates it.
     */
    public Map<ServiceType, String> getRequiredServices() {
        if (requiredServices == null)
            requiredServices = new HashMap<>();
        return requiredServices;
    }

    public String getServiceEndpoint(ServiceType type) {
        // Returns null for a null or empty map instead of throwing, and null for an absent type.
        return CollectionUtils.isEmpty(requiredServices) ? null : requiredServices.get(type);
    }

    /**
     * Creates the map on first use. A repeated type overwrites the earlier endpoint.
     */
    public void addServices(ServiceType serviceType, String serviceEndpoint) {
        if (requiredServices == null) {
            requiredServices = new HashMap<>();
        }
        this.requiredServices.put(serviceType, serviceEndpoint);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
