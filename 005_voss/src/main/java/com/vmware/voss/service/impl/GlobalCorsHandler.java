/*
 * Stores two CORS settings as key/value rows through SystemConfigRepository: a global on/off
 * switch with its origin allow list, and a separate origin list under its own key. Reads are
 * served behind Spring caches, and each setter calls the matching OssCaches removal before
 * writing. Lists are saved joined by one space and read back through toValueList with that
 * delimiter, after checks for empty, whitespace-containing or multi-asterisk origins.
 */
package com.vmware.voss.service.impl;

import com.google.common.base.Joiner;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.SystemConfig;
import com.vmware.voss.data.repository.SystemConfigRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.GlobalCors;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;

@Lazy
@Service
public class GlobalCorsHandler {
   private final static Logger logger = LoggerFactory.getLogger(GlobalCorsHandler.class);
   public static final String ENABLED = "ose_global_cors_enabled";
   public static final String ALLOW_LIST = "ose_global_cors_whitelist";
   public static final String VCD_ALLOW_LIST_KEY = "ose_peer_vcds_cors_whitelist";
   public static final String ASTERISK = "*";
   /**
    * The same single space joins lists on write and is passed to toValueList on read, so stored
    * values must not contain whitespace.
    */
   private static final String DELIMITER = " ";
   private static final int MAX_WILDCARD_SIZE = 1;
   private static final String CORS_RULE_WILDCARD_NOT_VALID = "CORS_RULE_WILDCARD_NOT_VALID";
   @Autowired
   private SystemConfigRepository repository;

   /**
    * With sync = true, concurrent callers that miss the cache wait while one of them runs the
    * repository reads.
    */
   @Cacheable(cacheNames = "globalCorsCache", sync = true)
   public GlobalCors getGlobalCors() {
      GlobalCors globalCors = new GlobalCors();
      globalCors.setEnabled(getGlobalCorsEnabled());
      // getGlobalAllowListOrigins checks the switch again, so a disabled switch gives an empty
      // list even when origins are stored.
      globalCors.setAllowList(getGlobalAllowListOrigins());
      return globalCors;
   }

   /**
    * Empty results are not cached, so while the key is absent every call queries the repository.
    */
   @Cacheable(cacheNames = "VcdsCorsConfigCache", unless = "#result==null or #result.isEmpty()")
   public List<String> getVcdsCorsConfig() {
      return repository.findByKey(VCD_ALLOW_LIST_KEY).map(v -> v.toValueList(DELIMITER))
            .orElseGet(Collections::emptyList);
   }

   @NotNull
   public List<String> getGlobalAllowListOrigins() {
      return getGlobalCorsEnabled() ? getAllowList() : Collections.emptyList();
   }

   private boolean getGlobalCorsEnabled() {
      Optional<SystemConfig> enabled = repository.findByKey(ENABLED);
      // parseBoolean is false for anything but a case-insensitive "true", so a row holding "yes"
      // or null counts as disabled.
      return enabled.isPresent() && Boolean.parseBoolean(enabled.get().getValue());
   }

   private List<String> getAllowList() {
      Optional<SystemConfig> config = repository.findByKey(ALLOW_LIST);
      return config.isPresent() ? config.get().toValueList(DELIMITER) : Collections.emptyList();
   }

   @Transactional
   public GlobalCors setGlobalCors(GlobalCors globalCors) {
      // to invalidate cache before any update failure
      OssCaches.getInstance().removeGlobalCors();
      // clear again once the transaction ends, so values cached meanwhile are not kept
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
         // afterCompletion runs on commit and on rollback, so the second removal happens whichever
         // way the transaction ends.
         TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int status) {
               OssCaches.getInstance().removeGlobalCors();
            }
         });
      }

      if (globalCors == null) {
         return getGlobalCors();
      }

      // process cors enable/disable switch
      if (globalCors.getEnabled() != null) {
         // A new row is built with the value already, but setValue is still needed when an
         // existing row is found.
         SystemConfig conf = repository.findByKey(ENABLED)
               .orElse(new SystemConfig(ENABLED, globalCors.getEnabled().toString()));
         conf.setValue(globalCors.getEnabled().toString());
         repository.save(conf);
      }

      // A null or empty list leaves the stored allow list as it is.
      if (!CollectionUtils.isEmpty(globalCors.getAllowList())) {
         // validation
         validateNonNullAndSpaceValue(globalCors.getAllowList());
         // These exceptions are unchecked, so they leave the transactional method and, by Spring's
         // default, roll back the switch saved above.
         validateWildCardNum(globalCors.getAllowList());

         // process allow list
         SystemConfig conf = repository.findByKey(ALLOW_LIST).orElse(new SystemConfig(ALLOW_LIST, ASTERISK));
         String allowList = Joiner.on(DELIMITER).join(globalCors.getAllowList());
         if (StringUtils.isNotBlank(allowList)) {
            conf.setValue(allowList);
         }
         repository.save(conf);
      }

      return getGlobalCors();
   }

   public List<String> setVcdsCorsConfig(List<String> vcdEndpoints) {
      // optimise by not invalidating most-recent cache
      if (org.apache.commons.collections4.CollectionUtils.isEqualCollection(vcdEndpoints, getVcdsCorsConfig())) {
         return getVcdsCorsConfig();
      }
      // to invalidate cache before any update failure
      OssCaches.getInstance().removeVcdsCorsConfigCache();

      // update failures are logged, not rethrown
      try {
         // validation
         if (!CollectionUtils.isEmpty(vcdEndpoints)) {
            // Unlike in setGlobalCors, a BadRequestException here is caught below, so bad input is
            // only logged and the stored list comes back unchanged.
            validateNonNullAndSpaceValue(vcdEndpoints);
            validateWildCardNum(vcdEndpoints);

            // save valid incoming
            repository.saveAndFlush(new SystemConfig(VCD_ALLOW_LIST_KEY, Joiner.on(DELIMITER).join(vcdEndpoints)));
         } else {
            repository.deleteByKey(VCD_ALLOW_LIST_KEY);
         }
      } catch (Exception e) {
         logger.error("Failed to update Cors rule.", e);
      }
      // Read after the write, so the result shows what is stored whether or not the update
      // succeeded.
      return getVcdsCorsConfig();
   }

   private void validateNonNullAndSpaceValue(List<String> paramValues) {
      // Runs before the trim below, which would fail on a null element.
      if (paramValues.contains("") || paramValues.contains(null)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "GLOBAL_CORS_ORIGINS_CONTAIN_NULL");
      }

      // Outer spaces are trimmed away, but inner whitespace or an all-whitespace value fails:
      // "a.com" passes, "a.com b.com" and "  " do not.
      boolean nonSpaces = paramValues.stream().allMatch(value -> value.trim().matches("^\\S+$"));

      if (!nonSpaces) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_NON_SPACE_IN_ORIGIN");
      }
   }

   private void validateWildCardNum(List<String> paramValues) {
      paramValues.forEach(param -> {

         int wildCardNum = StringUtils.countMatches(param, ASTERISK);
         if (wildCardNum > MAX_WILDCARD_SIZE) {
            // The first value with two or more asterisks, such as "*.*.a.com", stops the loop.
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, CORS_RULE_WILDCARD_NOT_VALID, ALLOW_LIST,
                  param, MAX_WILDCARD_SIZE);
         }
      });
   }
}
