package com.vmware.voss.error;

/**
 * 400 - a request argument failed validation. The field names the argument; the code is the
 * message key of the validation error and the arguments fill it in.
 */
public class ArgumentValidationException extends RuntimeException {

    private final String field;

    private final String code;

    private final Object[] arguments;

    public ArgumentValidationException(final String field, final String code, final Object... args) {
        super(code);
        this.field = field;
        this.code = code;
        this.arguments = args;
    }

    public String getField() {
        return field;
    }

    public String getCode() {
        return code;
    }

    public Object[] getArguments() {
        return arguments;
    }

}
