/*
 * Decides, stores and reports which user mapping strategy (OBJECT_USER or IAM_USER) the ECS
 * platform uses, keeping it in one system config record whose value is "<admin endpoint
 * host>|<strategy name>". getPlatformPreferences is the cached read path and goes through
 * getEcsUserExchangeStrategy, which may itself write the record while resolving.
 * updatePlatformPreference is the write path and goes through setEcsUserExchangeStrategy. Both
 * paths first check whether the lazily fetched ECS version supports IAM, and both compare the
 * stored host with the current admin endpoint host, so a record written for another endpoint
 * counts as stale. The host and version stay cached in instance fields until clearFqdn or
 * clearEcsVersion is called.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.SystemConfig;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.SystemConfigRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.PlatformPreferences;
import com.vmware.voss.platform.EcsUserExchangeStrategy;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.PreferenceHandler;
import com.vmware.voss.util.EcsCommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring creates this handler on first use; its cached host and version are shared by every later
 * call until cleared.
 */
@Lazy
@Service
@ConditionalOnPlatform(
    platforms = {PlatformType.ECS},
    type = PreferenceHandler.class)
public class EcsPreferenceHandler implements PreferenceHandler {
  private static final Logger logger = LoggerFactory.getLogger(EcsPreferenceHandler.class);

  // Key of the single system config row holding the strategy; generateFqdnUserMappingPair writes
  // its value and EcsUserExchangeStrategyConfig parses it.
  public static final String SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE = "ecs_user_exchange_strategy";

  public static final String REG_ECS_OBJECT_USER_ID =
      "^[a-zA-Z0-9!$&'()*+,-./;=?_~]+$".endsWith("$")
          ? "^[a-zA-Z0-9!$&'()*+,-./;=?_~]+$"
              .substring(0, "^[a-zA-Z0-9!$&'()*+,-./;=?_~]+$".length() - 1)
          : "^[a-zA-Z0-9!$&'()*+,-./;=?_~]+$@[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$";
  public static final Pattern REG_PATTERN_ECS_OBJECT_USER_ID =
      Pattern.compile(REG_ECS_OBJECT_USER_ID, Pattern.CASE_INSENSITIVE);

  // The only key updatePlatformPreference accepts (matched case-insensitively), and the key under
  // which getPlatformPreferences reports the strategy.
  public static final String ECS_PREF_PROPERTY_USER_MAPPING_STRATEGY = "user_mapping_strategy";

  @Autowired private SystemConfigRepository systemConfigRepository;
  @Autowired private AppEnv appEnv;
  @Autowired private PlatformService platformService;
  // Host of the ECS admin endpoint, filled by getEcsFqdn; blank means not loaded yet.
  private String ecsFqdn;

  // ECS version filled by getEcsVersion; blank means not fetched yet.
  private String ecsVersion;

  @Autowired PlatformUserMappingRepository userMappingRepository;

  @Override
  @Cacheable(cacheNames = "ecsPreferenceCache", sync = true)
  public PlatformPreferences getPlatformPreferences() {
    PlatformPreferences platformPreferences = new PlatformPreferences(PlatformType.ECS);
    fillUserExchangeStrategy(platformPreferences);
    return platformPreferences;
  }

  private void fillUserExchangeStrategy(PlatformPreferences platformPreferences) {
    // The strategy is resolved and possibly persisted even when the version check below fails, so
    // on a non-IAM ECS the OBJECT_USER record is still saved but the map stays empty.
    String userExchangeStrategy = getEcsUserExchangeStrategy().name();
    if (EcsCommonUtil.isIamSupportedEcsVersion(getEcsVersion(), appEnv.getEcsIamVersion())) {
      platformPreferences
          .getMap()
          .put(ECS_PREF_PROPERTY_USER_MAPPING_STRATEGY, userExchangeStrategy);
    }
  }

  // Applies entries in iteration order; entries already applied stay saved if a later key is
  // rejected, and an empty map changes nothing. Returns the object it was given, not a re-read of
  // stored state.
  public PlatformPreferences updatePlatformPreference(PlatformPreferences platformPreferences) {
    // Cached preferences are dropped both before and after the writes, so a copy cached by a read
    // that ran while the loop was writing does not outlive the update.
    OssCaches.getInstance().removeEcsPreferences();
    for (Map.Entry<String, String> entry : platformPreferences.getMap().entrySet()) {
      if (ECS_PREF_PROPERTY_USER_MAPPING_STRATEGY.equalsIgnoreCase(entry.getKey())) {
        // If the strategy lookup yields null for the given value, setEcsUserExchangeStrategy
        // deletes the stored record instead of writing one.
        setEcsUserExchangeStrategy(
            EcsUserExchangeStrategy.getEcsUserExchangeStrategy(entry.getValue()));
      } else {
        throw new BadRequestException(
            ErrorCategory.INVALID_REQUEST,
            "ERROR_INVALID_PLATFORM_PREFERENCE_PROPERTY",
            entry.getKey());
      }
    }
    OssCaches.getInstance().removeEcsPreferences();
    return platformPreferences;
  }

  // Resolves the strategy and rewrites the record whenever it is missing, stale or contradicted by
  // the mapping data, so later reads find a matching record.
  private EcsUserExchangeStrategy getEcsUserExchangeStrategy() {
    if (!EcsCommonUtil.isIamSupportedEcsVersion(getEcsVersion(), appEnv.getEcsIamVersion())) {
      // Saved directly rather than through setEcsUserExchangeStrategy, which throws on ECS
      // versions without IAM support; the record is overwritten with OBJECT_USER on each call
      // while the version stays unsupported.
      systemConfigRepository.save(
          new SystemConfig(
              SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE,
              generateFqdnUserMappingPair(EcsUserExchangeStrategy.OBJECT_USER)));
      return EcsUserExchangeStrategy.OBJECT_USER;
    }
    Optional<SystemConfig> systemConfig =
        systemConfigRepository.findByKey(SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE);
    if (logger.isDebugEnabled()) {
      logger.debug("SystemConfig {} is loaded from database", systemConfig);
    }
    EcsUserExchangeStrategy ecsUserExchangeStrategy = null;
    // Example: with no record and one ECS mapping whose platform user id is an object user id, the
    // result is OBJECT_USER; with no such mapping it is IAM_USER. Either result is saved with the
    // current host.
    if (!systemConfig.isPresent()) {
      /*
       * This is existing VOSS instance and IAM upgrade in ECS
       * Or this is a new VOSS instance with supported version of ECS
       */
      if (isUpgradeFromObjectUsers()) {
        // This is existing VOSS instance and IAM upgrade in ECS
        ecsUserExchangeStrategy = EcsUserExchangeStrategy.OBJECT_USER;
        setEcsUserExchangeStrategy(EcsUserExchangeStrategy.OBJECT_USER);
      } else {
        // this is a new VOSS instance with supported version of ECS
        setEcsUserExchangeStrategy(EcsUserExchangeStrategy.IAM_USER);
        ecsUserExchangeStrategy = EcsUserExchangeStrategy.IAM_USER;
      }
    } else {
      EcsUserExchangeStrategyConfig userExchangeStrategyConfig =
          new EcsUserExchangeStrategyConfig(systemConfig.get());

      if (logger.isDebugEnabled()) {
        logger.debug("userExchangeStrategyConfig is {}", userExchangeStrategyConfig);
      }
      // Example: stored "host-a|OBJECT_USER" with current host "HOST-A" matches case-insensitively
      // and keeps OBJECT_USER while object user mappings exist; with current host "host-b" the
      // record is replaced by "host-b|IAM_USER".
      if (this.getEcsFqdn().equalsIgnoreCase(userExchangeStrategyConfig.getEcsFqdn())) {
        ecsUserExchangeStrategy = userExchangeStrategyConfig.getEcsUserExchangeStrategy();
        if (ecsUserExchangeStrategy == EcsUserExchangeStrategy.OBJECT_USER
            && !isUpgradeFromObjectUsers()) {
          // Stored strategy is OBJECT_USER but no object user mappings exist, switch to IAM_USER
          setEcsUserExchangeStrategy(EcsUserExchangeStrategy.IAM_USER);
          ecsUserExchangeStrategy = EcsUserExchangeStrategy.IAM_USER;
        }
      } else {
        // Stored FQDN differs from the current endpoint
        // Fallback to use IAM_USER strategy
        setEcsUserExchangeStrategy(EcsUserExchangeStrategy.IAM_USER);
        ecsUserExchangeStrategy = EcsUserExchangeStrategy.IAM_USER;
      }
    }
    return ecsUserExchangeStrategy;
  }

  // The version check runs first, so even a null (clear) request is refused on a non-IAM ECS. Then
  // a record already holding IAM_USER for this host blocks any change, making IAM_USER final for
  // an endpoint, while a record for another host does not block.
  private void setEcsUserExchangeStrategy(EcsUserExchangeStrategy ecsUserExchangeStrategy) {
    if (!EcsCommonUtil.isIamSupportedEcsVersion(getEcsVersion(), appEnv.getEcsIamVersion())) {
      throw new BadRequestException(
          ErrorCategory.INVALID_REQUEST, "ERROR_SET_USER_MAPPING_STRATEGY_NOT_ALLOWED");
    }
    if (ecsUserExchangeStrategy == null) {
      clearEcsUserExchangeStrategy();
      return;
    }
    Optional<SystemConfig> systemConfig =
        systemConfigRepository.findByKey(SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE);
    if (logger.isDebugEnabled()) {
      logger.debug("SystemConfig {} is loaded from database", systemConfig);
    }
    if (systemConfig.isPresent()) {
      EcsUserExchangeStrategyConfig userExchangeStrategyConfig =
          new EcsUserExchangeStrategyConfig(systemConfig.get());
      if (this.getEcsFqdn().equalsIgnoreCase(userExchangeStrategyConfig.getEcsFqdn())
          && userExchangeStrategyConfig.getEcsUserExchangeStrategy()
              == EcsUserExchangeStrategy.IAM_USER) {
        throw new BadRequestException(
            ErrorCategory.INVALID_REQUEST, "ERROR_SET_ON_IAM_USER_MAPPING_NOT_ALLOWED");
      }
    }
    // Overwrites under the same key; the value written here carries the current host, e.g.
    // "host-a|IAM_USER".
    SystemConfig newSystemConfig =
        new SystemConfig(
            SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE,
            generateFqdnUserMappingPair(ecsUserExchangeStrategy));
    systemConfigRepository.save(newSystemConfig);
    if (logger.isDebugEnabled()) {
      logger.debug("SystemConfig {} is saved to database", newSystemConfig);
    }
  }

  private void clearEcsUserExchangeStrategy() {
    // Nothing happens when no record exists.
    systemConfigRepository
        .findByKey(SYSTEM_CONFIG_KEY_ECS_USER_EXCHANGE)
        .ifPresent(strategy -> systemConfigRepository.delete(strategy));
  }

  // True if any ECS mapping has an object user id ("name@namespace") as its platform user id.
  private boolean isUpgradeFromObjectUsers() {
    // Loads every ECS mapping and stops at the first object user id, so when none match the cost
    // grows with the number of ECS mappings.
    boolean ret =
        (userMappingRepository.findByPlatform(PlatformType.ECS.name()).stream()
            .anyMatch(
                userMapping -> EcsCommonUtil.isEcsObjectUserId(userMapping.getPlatformUserId())));
    if (logger.isDebugEnabled()) {
      logger.debug("Checking if upgrade from ECS object users: {}", ret);
    }
    return ret;
  }

  private String generateFqdnUserMappingPair(
      EcsUserExchangeStrategy ecsUserExchangeStrategy) {
    // Produces the "<host>|<strategy>" form that getFqdnAndStrategy splits apart, e.g.
    // "host-a|OBJECT_USER".
    return String.format("%s|%s", this.getEcsFqdn(), ecsUserExchangeStrategy.name());
  }

  private String getEcsFqdn() {
    if (Strings.isBlank(ecsFqdn)) {
      try {
        this.ecsFqdn = new URL(appEnv.getEcsAdminEndpoint()).getHost();
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException(
            MessageBundle.INSTANCE.get("E_INVALID_SERVICE_ENDPOINT", appEnv.getEcsAdminEndpoint()));
      }
    }
    return ecsFqdn;
  }

  // Fetched once from the platform service and reused until clearEcsVersion; the IAM version
  // checks in both strategy paths depend on it.
  public String getEcsVersion() {
    if (Strings.isBlank(ecsVersion)) {
      this.ecsVersion = platformService.getPlatformInfo(null).getVersion();
    }
    return ecsVersion;
  }

  // Makes the next getEcsVersion call query the platform again.
  public void clearEcsVersion() {
    this.ecsVersion = null;
  }

  // Makes the next getEcsFqdn call re-read the admin endpoint.
  public void clearFqdn() {
    this.ecsFqdn = null;
  }

  // Parsed form of the stored record; construction throws BadRequestException when the value does
  // not split into exactly two pipe-separated parts.
  static class EcsUserExchangeStrategyConfig {
    String ecsFqdn;
    EcsUserExchangeStrategy ecsUserExchangeStrategy;

    public EcsUserExchangeStrategyConfig(SystemConfig systemConfig) {
      List<String> valueList = this.getFqdnAndStrategy(systemConfig);
      this.ecsFqdn = valueList.get(0);
      this.ecsUserExchangeStrategy =
          EcsUserExchangeStrategy.getEcsUserExchangeStrategy(valueList.get(1));
    }

    public String getEcsFqdn() {
      return ecsFqdn;
    }

    public EcsUserExchangeStrategy getEcsUserExchangeStrategy() {
      return ecsUserExchangeStrategy;
    }

    /**
     * Requires a non-blank value containing "|" and exactly two parts after splitting on a literal
     * pipe (the regex is escaped); "host-a|IAM_USER" gives ["host-a", "IAM_USER"], and any other
     * count is rejected.
     */
    private List<String> getFqdnAndStrategy(SystemConfig systemConfig) {
      if (systemConfig == null
          || Strings.isBlank(systemConfig.getValue())
          || !systemConfig.getValue().contains("|")) {
        throw new BadRequestException(
            ErrorCategory.INVALID_REQUEST,
            "ERROR_INVALID_SYSTEM_CONFIG_ECS_USER_EXCHANGE_STRATEGY",
            systemConfig);
      }

      List<String> valueList = systemConfig.toValueList("\\|");

      if (valueList.size() != 2) {
        throw new BadRequestException(
            ErrorCategory.INVALID_REQUEST,
            "ERROR_INVALID_SYSTEM_CONFIG_ECS_USER_EXCHANGE_STRATEGY",
            systemConfig);
      }
      return valueList;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("EcsUserExchangeStrategyConfig{");
      sb.append("ecsFqdn='").append(ecsFqdn).append('\'');
      sb.append(", ecsUserExchangeStrategy=").append(ecsUserExchangeStrategy);
      sb.append('}');
      return sb.toString();
    }
  }
}
