/*
 * At Spring startup, installs or reconciles vCloud Director RDE records that advertise this object
 * storage server, but only when the vCD API version is at least 37.0. afterPropertiesSet loads an
 * interface and an entity type from classpath JSON into two fields, which the id helpers and
 * version checks then read. It gets or creates the interface, uninstalls older entity type
 * versions with the same vendor and nss, and stops if a newer one exists. Finally it gets or
 * creates the entity type and trims its defined entities to one that carries this server's region
 * endpoint and portal paths. Most remote failures are logged as warnings and stop only the step
 * they hit, so startup continues.
 */
package com.vmware.voss.service;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.VCloudClient;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.client.model.openapi.DefinedEntityType;
import com.vmware.voss.client.model.openapi.DefinedEntityTypeQueryResult;
import com.vmware.voss.client.model.openapi.DefinedInterface;
import com.vmware.voss.client.model.openapi.EntityState;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.rde.OseDefinedEntity;
import com.vmware.voss.model.rde.OseDefinedEntityQueryResult;
import com.vmware.voss.model.rde.OseEntityState;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class OseRdeProcessor implements InitializingBean {
   private static final Logger logger = LoggerFactory.getLogger(OseRdeProcessor.class);

   /**
    * Compared with ComparableVersion, so "100.0" counts as higher than "37.0" even though it sorts
    * lower as a plain string.
    */
   private static final String VCD_API_VERSION_V37 = "37.0";
   private static final String DEFINED_INTERFACE_FILE_OSE = "oseinterface.json";
   private static final String DEFINED_ENTITY_TYPE_FILE_OSE = "oseentitytype.json";
   /**
    * Filled with vendor, nss and version in that order: vendor "v", nss "n" and version "1.0.0"
    * give urn:vcloud:interface:v:n:1.0.0.
    */
   private static final String DEFINED_INTERFACE_ID_OSE = "urn:vcloud:interface:%s:%s:%s";
   private static final String DEFINED_ENTITY_TYPE_ID_OSE = "urn:vcloud:type:%s:%s:%s";
   public static final String OBJECT_STORAGE_EXTENSION = "objectStorageExtension";

   @Autowired
   VCloudClient vCloudClient;
   @Autowired
   VCloudAdminClient vCloudAdminClient;
   @Autowired
   AppEnv appEnv;

   /**
    * Loaded from oseinterface.json and oseentitytype.json; both stay null when the API version
    * check fails, and the id helpers need them set.
    */
   DefinedInterface oseDefinedInterface;
   DefinedEntityType oseDefinedEntityType;

   @Override
   public void afterPropertiesSet() throws Exception {
      // A null version short-circuits to unsupported before compareVersion runs.
      String currentVcdApiVersion = vCloudClient.getCurrentVcdApiVersion();
      logger.debug("API version of vCD is {}", currentVcdApiVersion);
      boolean oseRdeSupported = currentVcdApiVersion != null &&
            compareVersion(currentVcdApiVersion, VCD_API_VERSION_V37) >= 0;
      if (!oseRdeSupported) {
         logger.debug("OSE RDE is not supported");
         return;
      }
      // The files must be loaded first because processOseDefinedInterface builds the interface id
      // from the loaded fields.
      loadOseRdeFromFiles();
      AuthContext authContext = vCloudAdminClient.getAdminSession();
      DefinedInterface definedInterface = processOseDefinedInterface(authContext);
      // Null means both lookup and creation failed; the entity type points at this interface, so
      // its installation is skipped.
      if (definedInterface == null) {
         logger.debug("Failed to install OSE DefinedInterface");
         return;
      }
      processOseDefinedEntityTypeAndInstance(authContext);
   }

   private void loadOseRdeFromFiles() {
      oseDefinedInterface = loadObjectFromFile(DEFINED_INTERFACE_FILE_OSE, DefinedInterface.class);
      logger.debug("OSE DefinedInterface from file: {}", oseDefinedInterface);

      // Whatever interfaces list the JSON holds is replaced below by a one-element list, which
      // ties the type to the interface handled earlier.
      oseDefinedEntityType = loadObjectFromFile(DEFINED_ENTITY_TYPE_FILE_OSE, DefinedEntityType.class);

      // Set the entity type's interface to the id of the loaded interface
      oseDefinedEntityType.withInterfaces(Arrays.asList(oseDefinedInterface.getId()));
      logger.debug("OSE DefinedEntityType from file: {}", oseDefinedEntityType);
   }

   private <T> T loadObjectFromFile(String fileName, Class<T> clazz) {
      // Reads the file from the classpath and deserializes it with the shared mapper; an
      // IOException becomes a VossException with INTERNAL_ERROR, which aborts afterPropertiesSet.
      try (InputStream is = getClass().getClassLoader().getResource(fileName).openStream()) {
         return ObjectMapperFactory.INSTANCE.getMapper().readValue(is, clazz);
      } catch (IOException e) {
         throw new VossException(e, ErrorCategory.INTERNAL_ERROR);
      }
   }

   private DefinedInterface processOseDefinedInterface(AuthContext authContext) {
      DefinedInterface definedInterface = null;
      // Any exception from the lookup is logged and treated like a missing interface, so the
      // create branch still runs.
      try {
         logger.debug("Ready to get OSE DefinedInterface");
         definedInterface = vCloudClient.getDefinedInterface(authContext, getOseDefineInterfaceId());
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_DEFINED_INTERFACE_NOT_FOUND",
               getOseDefineInterfaceId()), e);
      }
      if (definedInterface == null) {
         try {
            logger.debug("Ready to create OSE DefinedInterface");
            definedInterface = vCloudClient.createDefinedInterface(authContext, oseDefinedInterface);
         } catch (Exception e) {
            logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_CREATE_DEFINED_INTERFACE",
                  getOseDefineInterfaceId()), e);
         }
      }
      // Returns the fetched or created interface, or null when both calls failed.
      return definedInterface;
   }

   private void processOseDefinedEntityTypeAndInstance(AuthContext authContext) {
      // Reads one page of entity types requested as PageOptions(0, 1000); types outside that page
      // are not seen by either check below.
      Page<DefinedEntityType> definedEntityTypePage =
            vCloudClient.getDefinedEntityTypes(authContext, new PageOptions(0L, 1000L),
                  DefinedEntityTypeQueryResult.class);
      // Legacy cleanup runs before the newer-version check, so older versions are uninstalled even
      // when a newer one also exists; the list is not re-read after those deletions.
      clearLegacyEntityTypeAndInstancesIfNeed(authContext, definedEntityTypePage.getItems());
      if (isHigherVersionExisting(definedEntityTypePage.getItems())) {
         return;
      }

      DefinedEntityType definedEntityType = null;
      try {
         logger.debug("Ready to get OSE DefinedEntityType");
         definedEntityType = vCloudClient.getDefinedEntityType(authContext, getOseDefineEntityTypeId());
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_DEFINED_ENTITY_TYPE_NOT_FOUND",
               getOseDefineEntityTypeId()), e);
      }
      // A lookup exception also leaves definedEntityType null, so a failed get leads to an install
      // attempt.
      if (definedEntityType == null) {
         logger.debug("OSE DefinedEntityType doesn't exist. Try install.");
         installOseDefinedEntityTypeAndInstance(authContext);
      } else {
         logger.debug("Existing OSE DefinedEntityType version is equal to the one OSE server supports.");
         updateOseDefinedEntityTypeAndInstanceIfNeed(authContext);
      }
   }

   /**
    * Matches on equal vendor and nss and a strictly greater version: an existing 2.0.0 against a
    * file version of 1.0.0 returns true, while an equal version returns false.
    */
   private boolean isHigherVersionExisting(List<DefinedEntityType> definedEntityTypes) {
      Optional<DefinedEntityType> higherVersionDefinedEntityType = definedEntityTypes.stream()
            .filter(definedEntityType ->
                  StringUtils.equals(definedEntityType.getVendor(), oseDefinedEntityType.getVendor()) &&
                        StringUtils.equals(definedEntityType.getNss(), oseDefinedEntityType.getNss()) &&
                        compareVersion(definedEntityType.getVersion(), oseDefinedEntityType.getVersion()) > 0)
            .findAny();
      if (higherVersionDefinedEntityType.isPresent()) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_EXISTING_DEFINED_ENTITY_TYPE_VERSION_NEWER",
               higherVersionDefinedEntityType.get().getVersion(),
               oseDefinedEntityType.getVersion()));
         return true;
      }
      return false;
   }

   /**
    * Uninstalls each listed type with the same vendor and nss but a strictly lower version,
    * together with its entities; equal and higher versions are left alone.
    */
   private void clearLegacyEntityTypeAndInstancesIfNeed(AuthContext authContext,
                                                        List<DefinedEntityType> definedEntityTypes) {
      definedEntityTypes.forEach(definedEntityType -> {
         if (StringUtils.equals(definedEntityType.getVendor(), oseDefinedEntityType.getVendor()) &&
               StringUtils.equals(definedEntityType.getNss(), oseDefinedEntityType.getNss()) &&
               compareVersion(definedEntityType.getVersion(), oseDefinedEntityType.getVersion()) < 0) {
            uninstallOseDefinedEntityTypeAndInstances(authContext, definedEntityType);
         }
      });
   }

   /**
    * Uses Maven's ComparableVersion ordering, so numeric parts compare as numbers rather than as
    * text.
    */
   private int compareVersion(String v1, String v2) {
      return new ComparableVersion(v1).compareTo(new ComparableVersion(v2));
   }

   private String getOseDefineInterfaceId() {
      return String.format(DEFINED_INTERFACE_ID_OSE, oseDefinedInterface.getVendor(), oseDefinedInterface.getNss(),
            oseDefinedInterface.getVersion());
   }

   private String getOseDefineEntityTypeId() {
      return String.format(DEFINED_ENTITY_TYPE_ID_OSE, oseDefinedEntityType.getVendor(), oseDefinedEntityType.getNss(),
            oseDefinedEntityType.getVersion());
   }

   /**
    * A creation failure is only logged; the defined entity is created and resolved only when the
    * type comes back non-null.
    */
   private void installOseDefinedEntityTypeAndInstance(AuthContext authContext) {
      DefinedEntityType definedEntityType = null;
      try {
         definedEntityType = vCloudClient.createDefinedEntityType(authContext, oseDefinedEntityType);
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_CREATE_DEFINED_ENTITY_TYPE",
               getOseDefineEntityTypeId()), e);
      }
      if (definedEntityType != null) {
         logger.debug("OSE DefinedEntityType {} is created", definedEntityType.getId());
         createAndResolveOseDefinedEntity(authContext);
      }
   }

   /**
    * Runs when an entity type of the file's exact version already exists.
    */
   private void updateOseDefinedEntityTypeAndInstanceIfNeed(AuthContext authContext) {
      List<OseDefinedEntity> definedEntities = getDefinedEntitiesByType(authContext, oseDefinedEntityType);
      if (CollectionUtils.isEmpty(definedEntities)) {
         logger.debug("No OSE DefinedEntity exists");
         createAndResolveOseDefinedEntity(authContext);
         return;
      }
      // Index 0 is kept and every later entity is deleted, so with three entities those at indexes
      // 1 and 2 are removed and index 0 is then checked for updates.
      try {
         if (logger.isDebugEnabled()) {
            logger.debug("Count of existing OSE DefinedEntity is {}", definedEntities.size());
         }
         // Delete extra OSE defined entities
         for (int i = 1; i < definedEntities.size(); i++) {
            OseDefinedEntity definedEntity = definedEntities.get(i);
            deleteOseDefinedEntity(authContext, definedEntity);
         }

         // Only update the 1st defined entity if need
         OseDefinedEntity oseDefinedEntity = definedEntities.get(0);
         logger.debug("The first OSE defined entity is {}", oseDefinedEntity);
         updateOseDefinedEntityIfNeed(authContext, oseDefinedEntity);
      } catch (Exception e) {
         // A failure while deleting extras or updating is logged; entities already deleted stay
         // deleted, and the rest of the step is skipped.
         logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_UPDATE_OSE_RDE", e));
      }
   }

   /**
    * Only a RESOLVED entity is patched in place, and only when the regenerated entity differs by
    * equals; an entity in any other state is deleted and replaced by a freshly created and
    * resolved one.
    */
   private void updateOseDefinedEntityIfNeed(AuthContext authContext, OseDefinedEntity oseDefinedEntity) {
      if (StringUtils.equals(EntityState.State.RESOLVED.name(), oseDefinedEntity.getState())) {
         // Builds the expected entity from the existing one, so other regions' endpoints are kept
         // and only this server's region endpoint is replaced.
         OseDefinedEntity expectedOseDefinedEntity = generateOseDefinedEntity(oseDefinedEntity);
         if (!expectedOseDefinedEntity.equals(oseDefinedEntity)) {
            logger.debug("Existing OSE DefinedEntity is not expected: {}\n Expected one is {}", oseDefinedEntity,
                  expectedOseDefinedEntity);
            vCloudClient.updateDefinedEntity(authContext, oseDefinedEntity.getId(),
                  expectedOseDefinedEntity, OseDefinedEntity.class);
         }
      } else {
         deleteOseDefinedEntity(authContext, oseDefinedEntity);
         createAndResolveOseDefinedEntity(authContext);
      }
   }

   /**
    * The create call's return value is not used; the entities are listed again and the first item
    * is taken, so that its server-assigned id and state are available for resolving.
    */
   private void createAndResolveOseDefinedEntity(AuthContext authContext) {
      OseDefinedEntity oseDefinedEntity = generateOseDefinedEntity(null);

      try {
         vCloudClient.createDefinedEntity(authContext, getOseDefineEntityTypeId(), oseDefinedEntity,
               OseDefinedEntity.class);

         // Retrieve created RDE to get its id
         List<OseDefinedEntity> definedEntityPage = getDefinedEntitiesByType(authContext, oseDefinedEntityType);
         if (!definedEntityPage.isEmpty()) {
            oseDefinedEntity = definedEntityPage.get(0);
         }
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_CREATE_DEFINED_ENTITY", oseDefinedEntity));
      }
      // If creation or listing failed, oseDefinedEntity is still the locally built object, which
      // this code gives no id, so resolving returns early.
      resolveDefinedEntityIfNeed(authContext, oseDefinedEntity);
   }

   /**
    * Resolves only entities that have an id and are in PRE_CREATED state; a resolve failure is
    * logged, not rethrown.
    */
   private void resolveDefinedEntityIfNeed(AuthContext authContext, OseDefinedEntity definedEntity) {
      if (ObjectUtils.isEmpty(definedEntity.getId())) {
         logger.debug("OSE DefinedEntity to resolve has null id.");
         return;
      }
      if (!StringUtils.equals(EntityState.State.PRE_CREATED.name(), definedEntity.getState())) {
         logger.debug("OSE DefinedEntity to resolve is not in state {}.", EntityState.State.PRE_CREATED);
         return;
      }
      logger.debug("Ready to resolve DefinedEntity {}", definedEntity.getId());
      try {
         OseEntityState entityState = vCloudClient.resolveDefinedEntity(authContext, definedEntity.getId(),
               OseEntityState.class);
         logger.debug("Entity state after resolving is {}", entityState);
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_RESOLVE_DEFINED_ENTITY", definedEntity.getId()));
      }
   }

   /**
    * The parameter shadows the field, so entities are listed by the legacy type's vendor, nss and
    * version, not the file's. Entities are deleted before the type, and any exception stops the
    * remaining deletions and is logged.
    */
   private void uninstallOseDefinedEntityTypeAndInstances(AuthContext authContext,
                                                          DefinedEntityType oseDefinedEntityType) {
      try {
         List<OseDefinedEntity> definedEntities = getDefinedEntitiesByType(authContext, oseDefinedEntityType);
         if (logger.isDebugEnabled()) {
            logger.debug("Ready to delete {} OSE DefinedEntity", definedEntities.size());
         }
         for (OseDefinedEntity oseDefinedEntity: definedEntities) {
            deleteOseDefinedEntity(authContext, oseDefinedEntity);
         }
         logger.debug("Ready to delete OSE DefinedEntityType {}", oseDefinedEntityType.getId());
         vCloudClient.deleteDefinedEntityType(authContext, oseDefinedEntityType.getId());
      } catch (Exception e) {
         logger.warn(MessageBundle.INSTANCE.get("ERROR_FAILED_TO_DELETE_DEFINED_ENTITY_TYPE_AND_INSTANCES", oseDefinedEntityType.getId()));
      }
   }

   /**
    * Returns only the items of the page requested with PageOptions(0, 100); the install, update
    * and uninstall paths all share it.
    */
   private List<OseDefinedEntity> getDefinedEntitiesByType(AuthContext authContext, DefinedEntityType oseDefinedEntityType) {
      return vCloudClient.getDefinedEntitiesByType(authContext, oseDefinedEntityType.getVendor(),
            oseDefinedEntityType.getNss(), oseDefinedEntityType.getVersion(), new PageOptions(0L, 100L),
            OseDefinedEntityQueryResult.class).getItems();
   }

   /**
    * Exceptions from the delete call are not caught here and reach the caller's handler.
    */
   private void deleteOseDefinedEntity(AuthContext authContext, OseDefinedEntity oseDefinedEntity) {
      // Try resolve then delete
      resolveDefinedEntityIfNeed(authContext, oseDefinedEntity);

      logger.debug("Ready to delete OSE DefinedEntity {}", oseDefinedEntity.getId());
      vCloudClient.deleteDefinedEntity(authContext, oseDefinedEntity.getId());
   }

   /**
    * With an existing entity, endpoints are keyed by region and this server's region is
    * overwritten with its normalized URL: existing us→u1 and eu→u2, with region eu and URL u3,
    * give us→u1 and eu→u3 in HashMap iteration order. Duplicate regions in the existing list make
    * Collectors.toMap throw IllegalStateException. With null, the result holds only this server's
    * endpoint.
    */
   private OseDefinedEntity generateOseDefinedEntity(OseDefinedEntity existingDefinedEntity) {
      List<OseDefinedEntity.Endpoint> endpoints;
      if (existingDefinedEntity != null) {
         Map<String, OseDefinedEntity.Endpoint> region2Endpoint =
               existingDefinedEntity.getEntity().getEndpoints().stream()
                     .collect(Collectors.toMap(OseDefinedEntity.Endpoint::getRegion, endpoint -> endpoint));
         region2Endpoint.put(appEnv.getRegion(),
               new OseDefinedEntity.Endpoint().withUrl(UriHelper.normalizeEndpoint(appEnv.getEndpointUrl()))
               .withRegion(appEnv.getRegion()));
         endpoints = new ArrayList<>(region2Endpoint.values());
      } else {
         endpoints = Arrays.asList(new OseDefinedEntity.Endpoint()
               .withRegion(appEnv.getRegion()).withUrl(UriHelper.normalizeEndpoint(appEnv.getEndpointUrl())));
      }
      // Every call sets the name, the entity type id built from the file's version and the portal
      // paths from AppEnv; no id or state is set here.
      return new OseDefinedEntity()
            .withName(OBJECT_STORAGE_EXTENSION)
            .withEntityType(getOseDefineEntityTypeId())
            .withEntity(new OseDefinedEntity.Entity()
                  .withPortal(new OseDefinedEntity.Portal()
                        .withK8sBR(appEnv.getK8sBrPath())
                        .withProviderHome(appEnv.getProviderHomePath()))
                  .withEndpoints(endpoints));
   }

}
