package com.vmware.voss.util;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.platform.EcsUserExchangeStrategy;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * ECS helpers: the user exchange strategy of the current context and the ECS IAM URN forms.
 */
public class EcsCommonUtil {

    private static final String ECS_IAM_URN_PREFIX = "urn:ecs:iam::";

    /**
     * Root account URN of a namespace, e.g. "urn:ecs:iam::ns1:root".
     */
    private static final String ECS_NAMESPACE_ROOT_URN_FORMAT = ECS_IAM_URN_PREFIX + "%s:root";

    private static final Pattern ECS_NAMESPACE_ROOT_URN_PATTERN = Pattern.compile("^urn:ecs:iam::[^:]+:root$");

    /**
     * Object user ids, and so their access keys, have the form "user@namespace"; IAM access keys
     * never hold '@'.
     */
    private static final String OBJECT_USER_ID_MARK = "@";

    private EcsCommonUtil() {
    }

    /**
     * Reads the strategy that the ECS context customizer put into ContextHolder for this thread.
     * With none set, the object user strategy applies and this returns false.
     */
    public static boolean isIamUserStrategy() {
        return EcsUserExchangeStrategy.IAM_USER == ContextHolder.getEcsUserExchangeStrategyContext();
    }

    public static boolean isEcsObjectUserId(String id) {
        return id != null && id.contains(OBJECT_USER_ID_MARK);
    }

    public static String getEcsNamespaceRootUrn(String namespace) {
        return String.format(ECS_NAMESPACE_ROOT_URN_FORMAT, namespace);
    }

    /**
     * True for a namespace root account URN, e.g. "urn:ecs:iam::ns1:root".
     */
    public static boolean isEcsNamespaceAccount(String id) {
        return id != null && ECS_NAMESPACE_ROOT_URN_PATTERN.matcher(id).matches();
    }

    /**
     * True for any ECS IAM URN, e.g. "urn:ecs:iam::ns1:user/alice" or "urn:ecs:iam::ns1:root".
     */
    public static boolean isEcsIamUserUrn(String id) {
        return id != null && id.startsWith(ECS_IAM_URN_PREFIX);
    }

    /**
     * True when the ECS version is at or above the minimum version that supports IAM. A blank
     * version on either side gives false.
     */
    public static boolean isIamSupportedEcsVersion(String ecsVersion, String minVersion) {
        if (StringUtils.isBlank(ecsVersion) || StringUtils.isBlank(minVersion)) {
            return false;
        }
        return StringHelper.compareVersion(ecsVersion, minVersion) >= 0;
    }
}
