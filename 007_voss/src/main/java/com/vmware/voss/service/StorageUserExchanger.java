/*
 * Turns a tenant user into the platform's storage user. Anonymous users get an anonymous storage
 * user from the platform's anonymous id, with no exchange call. Other users are exchanged through
 * the UserExchangeService. An active storage user has its access key logged for access-time
 * tracking.
 */
package com.vmware.voss.service;

import com.vmware.voss.error.OssException;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;

import org.springframework.http.HttpStatus;

public class StorageUserExchanger {

    private UserExchangeService userExchangeService;

    private S3AccessKeyLogger s3AccessKeyLogger;

    private TenantUser user;

    public StorageUserExchanger(UserExchangeService service,
            TenantUser user, S3AccessKeyLogger s3AccessKeyLogger) {
        this.userExchangeService = service;
        this.s3AccessKeyLogger = s3AccessKeyLogger;
        this.user = user;
    }

    public StorageUser get() {
        if (user.getRole() == TenantUser.Role.ANONYMOUS) {
            return StorageUser.createAnonymous(userExchangeService.platform().getAnonymousId());
        } else {
            try {
                StorageUser storageUser = userExchangeService.exchange(user);
                if (storageUser.isActive()) {
                    s3AccessKeyLogger.log(storageUser.getKey().getAccessKey());
                }
                return storageUser;
            } catch (OssException e) {
                throw e;
            } catch (Exception e) {
                throw new OssException(e, HttpStatus.SERVICE_UNAVAILABLE,
                        "EXCHANGE_USER_ERROR");
            }
        }
    }
}
