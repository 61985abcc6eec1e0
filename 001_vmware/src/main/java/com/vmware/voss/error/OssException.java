package com.vmware.voss.error;

import com.vmware.voss.i18n.MessageBundle;

import org.springframework.http.HttpStatus;

/**
 * Base of the status-based exceptions: an HTTP status plus a message code and its arguments. The
 * code is both the error code reported to clients and the message key in MessageBundle.
 */
public class OssException extends RuntimeException {

    private final HttpStatus status;

    private final String code;

    private final Object[] args;

    public OssException(final HttpStatus status, final String code, final Object... args) {
        super();
        this.status = status;
        this.code = code;
        this.args = args;
    }

    public OssException(final Throwable cause, final HttpStatus status, final String code, final Object... args) {
        super(cause);
        this.status = status;
        this.code = code;
        this.args = args;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getMessage() {
        return code == null ? super.getMessage() : MessageBundle.INSTANCE.get(code, args);
    }

    @Override
    public String getLocalizedMessage() {
        return code == null ? super.getLocalizedMessage() : MessageBundle.INSTANCE.get(code, args);
    }

}
