package com.vmware.voss.config;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;

import java.util.Arrays;
import java.util.EnumMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the per-platform ids in a static map, so static callers can read them without the bean.
 */
@Component
public class PlatformIdManager implements InitializingBean{

    @Autowired
    private AppEnv appEnv;

    // Anonymous and bucket logging ids per platform, kept in memory.
    protected static final EnumMap<PlatformType, IdEntity> platformIds = new EnumMap<>(PlatformType.class);

    /**
     * Runs once appEnv is injected. The map is static, so any other instance of this class would
     * overwrite the same entries.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        initPlatformIds();
    }

    /**
     * Loads the anonymous ids, anonymous names and bucket logging ids of all storage platforms from the app environment.
     */
    private void initPlatformIds() {
        // Puts one entry for every PlatformType value, so after start-up no type is missing.
        Arrays.stream(PlatformType.values()).forEach(type -> platformIds.put(type, new IdEntity(appEnv.getAnonymousId(type),
                appEnv.getAnonymousName(type), appEnv.getBucketLoggingId(type))));
    }

    /**
     *
     * @param type
     *            the type of storage platform.
     * @return anonymous id, anonymous name and bucket logging id of the given
     *         platform.
     */
    public static IdEntity getPlatformId(PlatformType type) {
        // Returns null until afterPropertiesSet has run, and for a null type.
        return platformIds.get(type);
    }

    /**
     * Anonymous and bucket logging ids of one storage platform.
     */
    public class IdEntity {
        private String anonymousId;
        private String anonymousName;
        private String bucketLoggingId;

        /**
         * Non-static inner class, so each entry keeps a reference to the PlatformIdManager that
         * made it.
         */
        public IdEntity(String anonymousId, String anonymousName, String bucketLoggingId) {
            this.anonymousId = anonymousId;
            this.anonymousName = anonymousName;
            this.bucketLoggingId = bucketLoggingId;
        }

        public String getAnonymousId() {
            return anonymousId;
        }

        /**
         * The setters change the shared entry that getPlatformId hands out, so every caller sees
         * the new value.
         */
        public void setAnonymousId(String anonymousId) {
            this.anonymousId = anonymousId;
        }

        public String getAnonymousName() {
            return anonymousName;
        }

        public void setAnonymousName(String anonymousName) {
            this.anonymousName = anonymousName;
        }

        public String getBucketLoggingId() {
            return bucketLoggingId;
        }

        public void setBucketLoggingId(String bucketLoggingId) {
            this.bucketLoggingId = bucketLoggingId;
        }
    }
}
