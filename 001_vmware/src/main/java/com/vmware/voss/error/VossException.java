/*
 * Carries an ErrorCategory, a message code and format arguments, and takes its HTTP status from
 * the category unless a subclass overwrites the protected status field afterwards. The text of the
 * message is not stored: getMessage and getLocalizedMessage look the code up in MessageBundle with
 * the args on each call, and the response code always comes from the category, never from the
 * message code.
 */
package com.vmware.voss.error;

import com.vmware.voss.i18n.MessageBundle;

import org.springframework.http.HttpStatus;

public class VossException extends RuntimeException {

    /**
     * Protected so that subclasses can replace the category's status after super() returns, which
     * is how the fixed-status exceptions work.
     */
    protected HttpStatus status;

    private ErrorCategory category;

    private String messageCode;

    private Object[] args;

    public VossException(final ErrorCategory category) {
        this.status = category.getStatus();
        this.category = category;
        this.messageCode = category.getDefaultMsg();
    }

    public VossException(final Throwable throwable, final ErrorCategory category) {
        super(throwable);
        this.status = category.getStatus();
        this.category = category;
        this.messageCode = category.getDefaultMsg();
    }

    /**
     * Keeps the category's default message code and attaches args, which are then used to format
     * that default message.
     */
    public VossException(final ErrorCategory category, Object... args) {
        this(category);
        this.args = args;
    }

    public VossException(final String messageCode, final ErrorCategory category, final Object... args) {
        super();
        this.status = category.getStatus();
        this.category = category;
        this.messageCode = messageCode;
        this.args = args;
    }

    public VossException(final Throwable cause, final String messageCode, final ErrorCategory category,
            final Object... args) {
        super(cause);
        this.status = category.getStatus();
        this.category = category;
        this.messageCode = messageCode;
        this.args = args;
    }

    public HttpStatus getStatus() {
        return status;
    }

    /**
     * Throws NullPointerException when no category is set, although each constructor shown sets
     * one.
     */
    public String getCode() {
        return category.getCode();
    }

    public String getMessageCode() {
        return messageCode;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String getMessage() {
        // Returns RuntimeException's own message only when messageCode is null, which can happen
        // when a category's default message is null.
        return messageCode == null ? super.getMessage() : MessageBundle.INSTANCE.get(messageCode, args);
    }

    @Override
    public String getLocalizedMessage() {
        return messageCode == null ? super.getLocalizedMessage() : MessageBundle.INSTANCE.get(messageCode, args);
    }

}
