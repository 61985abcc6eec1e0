/*
 * Parses a strategy name case-insensitively into one of the two constants, e.g. "iam_user" gives
 * IAM_USER; any other input, null included, ends in a BadRequestException carrying the rejected
 * text.
 */
package com.vmware.voss.platform;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;

public enum EcsUserExchangeStrategy {
    OBJECT_USER,
    IAM_USER;

    public static EcsUserExchangeStrategy getEcsUserExchangeStrategy(String ecsUserExchangeStrategyStr) {
        for (EcsUserExchangeStrategy ecsUserMappingStrategy :  EcsUserExchangeStrategy.values()) {
            if (ecsUserMappingStrategy.name().equalsIgnoreCase(ecsUserExchangeStrategyStr)) {
                return ecsUserMappingStrategy;
            }
        }

        throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_ECS_USER_MAPPING_STRATEGY", ecsUserExchangeStrategyStr);
    }
}
