/*
 * Static helpers that enrich springdoc OpenAPI output using the pre-authorization annotations on
 * handler methods. The three audience predicates treat a method with none of the six PreAuth
 * annotations as anonymous, so all three return true for it. resolveOperationDescription rebuilds
 * an operation's description as HTML: an API code line, a role line and, if asked for, a platform
 * line, each ending in <br>, followed by the original description. It also sets the summary from
 * the operation id. resolveOperationPath appends a route's required params to its path as a query
 * string.
 */
package com.vmware.voss.util;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.annotation.PreAuthAnyAdmin;
import com.vmware.voss.annotation.PreAuthAnyUser;
import com.vmware.voss.annotation.PreAuthNonProviderAdmin;
import com.vmware.voss.annotation.PreAuthProviderAdmin;
import com.vmware.voss.annotation.PreAuthTenantAdmin;
import com.vmware.voss.annotation.PreAuthTenantUser;
import com.vmware.voss.model.UserRole;

import io.swagger.v3.oas.models.Operation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springdoc.core.fn.RouterOperation;
import org.springframework.web.method.HandlerMethod;

public final class OpenApiHelper {

    private static final String PLATFORM_PREFIX = "Platform(s): ";
    private static final String CODE_PREFIX = "API code: ";
    private static final String ROLE_PREFIX = "Pre-authorized role(s): ";

    private static final String PRE_SPAN = "<code>";
    private static final String POST_SPAN = "</code>";
    private static final String CODE_PATTERN = PRE_SPAN + "%s" + POST_SPAN;

    private static final String CR = "<br>";

    /**
     * Computed once from the enum and used unchanged by addPlatforms when no exclusion applies.
     */
    private static final Set<PlatformType> ALL_PLATFORMS = Arrays
            .stream(PlatformType.values())
            .collect(Collectors.toCollection(HashSet::new));

    private OpenApiHelper() {
    }

    /**
     * True for provider-admin, any-admin or any-user annotations, or for no PreAuth annotation at
     * all; false for null.
     */
    public static boolean isProviderAdminApi(Method method) {
        return method != null && (method.getAnnotation(PreAuthProviderAdmin.class) != null
                || method.getAnnotation(PreAuthAnyAdmin.class) != null
                || method.getAnnotation(PreAuthAnyUser.class) != null
                || isAnonymousAPi(method));
    }

    /**
     * PreAuthAnyUser, PreAuthTenantUser and PreAuthNonProviderAdmin do not qualify here on their
     * own.
     */
    public static boolean isTenantAdminApi(Method method) {
        return method != null && (method.getAnnotation(PreAuthTenantAdmin.class) != null
                || method.getAnnotation(PreAuthAnyAdmin.class) != null
                || isAnonymousAPi(method));
    }

    /**
     * The admin-only annotations (provider, tenant, any admin) do not qualify here on their own.
     */
    public static boolean isTenantUserApi(Method method) {
        return method != null && (method.getAnnotation(PreAuthNonProviderAdmin.class) != null
                || method.getAnnotation(PreAuthTenantUser.class) != null
                || method.getAnnotation(PreAuthAnyUser.class) != null
                || isAnonymousAPi(method));
    }

    public static RouterOperation resolveOperationPath(RouterOperation routerOperation) {

        // Blank entries and entries starting with "!" (Spring's must-be-absent form) are dropped.
        // The rest go into a HashSet, so duplicates collapse and the join order is not fixed. For
        // example, params {"acl", "!versionId", ""} on /bucket give /bucket?acl.
        Set<String> params = Arrays.asList(routerOperation.getParams())
                .stream()
                .filter(param -> StringUtils.isNotBlank(param) && !param.startsWith("!"))
                .collect(Collectors.toCollection(HashSet::new));

        // A query string is added only when at least one param remains. The same routerOperation
        // is changed in place and returned.
        if (CollectionUtils.isNotEmpty(params)) {
            routerOperation.setPath(routerOperation.getPath() + "?" + StringUtils.join(params, "&"));
        }

        return routerOperation;
    }

    public static Operation resolveOperationDescription(Operation operation, HandlerMethod handlerMethod,
                                                        boolean includePlatforms) {
        StringBuilder builder = new StringBuilder();

        // The operation id must not be null, because addApiCodeNote and addApiSummary both call
        // methods on it.
        String code = operation.getOperationId();
        addApiCodeNote(builder, code);
        addApiSummary(operation, code);
        addRolesNote(builder, handlerMethod);
        if (includePlatforms) {
            addPlatforms(builder, handlerMethod);
        }

        // The last generated line already ends in <br>, so the extra CR puts two breaks before the
        // original description.
        if (StringUtils.isNotBlank(operation.getDescription())) {
            builder.append(CR).append(operation.getDescription());
        }

        // The fluent setter changes this operation and returns it, so callers get their own object
        // back with the new description.
        return operation.description(builder.toString());
    }

    private static void addPlatforms(StringBuilder builder, HandlerMethod handlerMethod) {

        // Supported platforms are all enum values minus those named in the Excluded annotation's
        // ExcludedOnPlatform entries.
        Excluded excludedAnnotation = handlerMethod.getMethodAnnotation(Excluded.class);
        Set<PlatformType> supportedPlatforms;

        if (excludedAnnotation == null) {
            supportedPlatforms = ALL_PLATFORMS;
        } else {
            Set<PlatformType> excludedPlatforms = Arrays
                    .stream(excludedAnnotation.value())
                    .map(ExcludedOnPlatform::platform)
                    .collect(Collectors.toCollection(HashSet::new));

            supportedPlatforms = ALL_PLATFORMS.stream()
                    .filter(platformType -> !excludedPlatforms.contains(platformType))
                    .collect(Collectors.toSet());
        }
        // Platforms pass through sets, so their order in the text is not fixed. Two platforms X
        // and Y render as <code>X</code> | <code>Y</code> or the reverse.
        builder.append(PLATFORM_PREFIX)
                .append(
                        String.join(" | ",
                                supportedPlatforms.stream()
                                        .map(platformType -> String.format(CODE_PATTERN, platformType.name()))
                                        .collect(Collectors.toSet()))
                )
                .append(CR).toString();
    }

    private static void addApiSummary(Operation operation, String code) {
        // Underscores become spaces and the first letter is capitalized, so get_bucket_acl gives
        // the summary "Get bucket acl".
        String summary = StringUtils.capitalize(code.replace("_", " "));
        operation.setSummary(summary);
    }

    private static void addApiCodeNote(StringBuilder builder, String code) {
        // The same id is shown in upper case in a code span: get_bucket_acl gives "API code:
        // <code>GET_BUCKET_ACL</code><br>".
        builder.append(CODE_PREFIX)
                .append(PRE_SPAN).append(code.toUpperCase()).append(POST_SPAN)
                .append(CR);
    }

    private static void addRolesNote(StringBuilder builder, HandlerMethod handlerMethod) {

        // Roles accumulate across all annotations present, and the set removes repeats such as
        // TENANT_ADMIN added by both PreAuthAnyAdmin and PreAuthTenantUser.
        Set<String> roles = new HashSet<>();

        // provider admin only
        if (handlerMethod.getMethodAnnotation(PreAuthProviderAdmin.class) != null) {
            roles.add(UserRole.PROVIDER_ADMIN.name());
        }

        // tenant admin only
        if (handlerMethod.getMethodAnnotation(PreAuthTenantAdmin.class) != null) {
            roles.add(UserRole.TENANT_ADMIN.name());
        }

        // both provider and tenant admins
        if (handlerMethod.getMethodAnnotation(PreAuthAnyAdmin.class) != null) {
            roles.add(UserRole.TENANT_ADMIN.name());
            roles.add(UserRole.PROVIDER_ADMIN.name());
        }

        // both tenant admin and user and anonymous calls
        if (handlerMethod.getMethodAnnotation(PreAuthNonProviderAdmin.class) != null) {
            roles.add(UserRole.TENANT_ADMIN.name());
            roles.add(UserRole.TENANT_USER.name());
            roles.add(UserRole.ANONYMOUS.name());
        }

        // tenant admin or user only
        if (handlerMethod.getMethodAnnotation(PreAuthTenantUser.class) != null) {
            roles.add(UserRole.TENANT_ADMIN.name());
            roles.add(UserRole.TENANT_USER.name());
        }

        // all authenticated role users
        if (handlerMethod.getMethodAnnotation(PreAuthAnyUser.class) != null) {
            roles.add(UserRole.PROVIDER_ADMIN.name());
            roles.add(UserRole.TENANT_ADMIN.name());
            roles.add(UserRole.TENANT_USER.name());
        }

        // anonymous calls
        if (roles.isEmpty()) {
            // With none of the six annotations the only role listed is ANONYMOUS, the same
            // condition isAnonymousAPi tests.
            roles.add(UserRole.ANONYMOUS.name());
        }

        // Role order in the joined text follows set iteration and can vary.
        builder.append(ROLE_PREFIX)
                .append(
                        String.join(" | ",
                                roles.stream()
                                        .map(role -> String.format(CODE_PATTERN, role))
                                        .collect(Collectors.toSet()))
                )
                .append(CR).toString();
    }

    private static boolean isAnonymousAPi(Method method) {
        // True only when none of the six PreAuth annotations is present. method is dereferenced
        // here, so callers check for null first.
        return method.getAnnotation(PreAuthAnyUser.class) == null
                && method.getAnnotation(PreAuthAnyAdmin.class) == null
                && method.getAnnotation(PreAuthProviderAdmin.class) == null
                && method.getAnnotation(PreAuthTenantAdmin.class) == null
                && method.getAnnotation(PreAuthTenantUser.class) == null
                && method.getAnnotation(PreAuthNonProviderAdmin.class) == null;
    }
}
