/*
 * Maps a login session response and serves it through the session-aware accessors. The org id,
 * user id and role list are derived from raw attributes and links. The org id comes from the first
 * link with the org XML media type, the user id is cut out of the URN, and roles is split on
 * commas.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.client.VCloudParamHelper;
import com.vmware.voss.client.model.AbstractVCDSessionAware;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * Login response
 */
@SuppressWarnings("Duplicates")
@XmlType(name = "Session")
public class VCDSession extends AbstractVCDSessionAware {

    /** Organization name */
    @JacksonXmlProperty(isAttribute = true)
    public String org;

    @JacksonXmlProperty(isAttribute = true)
    public String user;

    /** User URN */
    @JacksonXmlProperty(isAttribute = true)
    public String userId;

    /** eg. "Organization Administrator, System Administrator" */
    @JacksonXmlProperty(isAttribute = true)
    public String roles;

    @JacksonXmlProperty(isAttribute = true)
    public String locationId;

    @JacksonXmlProperty(localName = "AuthorizedLocations")
    @JacksonXmlElementWrapper
    public List<AuthorizedLocation> locations;

    /**
     * Link elements repeat directly under the session without a wrapper. The list starts empty, so
     * getOrgId can stream it when no Link element was read.
     */
    @JacksonXmlProperty(localName = "Link")
    @JacksonXmlElementWrapper(useWrapping = false)
    public List<VCDLink> links = new LinkedList<>();

// Mandatory abstract methods implementation
    @Override
    public String getOrgId() {
        // Only the first matching link counts, and the result is null when none matches.
        return links.stream()
                .filter(l -> "application/vnd.vmware.vcloud.org+xml".equals(l.type))
                .map(l -> IdHelper.getIdFromUrl(l.href))
                .findFirst()
                .orElse(null);
    }

    @Override
    public String getOrgName() {
        return org;
    }

    @Override
    public String getUsername() {
        return user;
    }

    @Override
    public String getUserId() {
        return VCloudParamHelper.extractUrnId(userId);
    }

    @Override
    public String getRole() {
        return roles;
    }

    /**
     * Example: "Organization Administrator, System Administrator" gives two trimmed entries. A
     * null or blank string gives an empty list. StringUtils.split drops empty tokens, so "a,,b"
     * gives two entries.
     */
    @Override
    public List<String> getRoles() {
        if (StringUtils.isBlank(roles)) {
            return Collections.emptyList();
        }
        return Arrays.stream(StringUtils.split(roles, ","))
                .map(StringUtils::trim)
                .collect(Collectors.toList());
    }
}
