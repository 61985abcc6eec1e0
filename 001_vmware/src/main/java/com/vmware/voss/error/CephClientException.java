/*
 * Reports Ceph client failures as HTTP 503 through OssException, with either a caller-chosen
 * message code and arguments or, when only a cause is given, the fixed code CEPH_CLIENT_ERROR.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

public class CephClientException extends OssException {

    public CephClientException(String code, Object... args) {
        super(HttpStatus.SERVICE_UNAVAILABLE, code, args);
    }

    public CephClientException(Throwable cause) {
        super(cause, HttpStatus.SERVICE_UNAVAILABLE, "CEPH_CLIENT_ERROR");
    }

    public CephClientException(Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.SERVICE_UNAVAILABLE, code, args);
    }

}
