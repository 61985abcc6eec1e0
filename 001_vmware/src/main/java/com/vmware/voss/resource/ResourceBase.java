/*
 * Serves as the shared base and controller advice for the REST resource layer. Subclasses call its
 * helpers to read the signed-in user and auth context, to resolve paging offsets and limits
 * against configured defaults and ceilings, and to rebuild the request path without its query
 * string. Spring routes an exception raised while handling a request to the handler whose
 * exception type is the nearest match. Each handler logs the exception and returns a RestError
 * with a status, a code and a localized or passed-through message, written with the content type
 * from getResponseType. Storage credential errors also evict the cached token and credentials of
 * the current user.
 */
package com.vmware.voss.resource;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.ErrorMappingConfig;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.error.ArgumentValidationException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.error.VossException;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.ExceptionLoggerHelper;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RestError;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.AnonymousUser;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.util.MediaTypeHelper;
import com.vmware.voss.util.UriHelper;

import java.io.IOException;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.validation.FieldError;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.UnsatisfiedServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Supertype for all REST resource layer classes; provides shared functionality
 * and a default (catch-all) exception handler.
 */
@Order(0)
@ControllerAdvice
@RequestMapping(value = "/api/v1")
public abstract class ResourceBase {

    /**
     * Error codes that double as MessageBundle keys: the handlers put each one in the RestError
     * code and look up the same string for the localized message.
     */
    private static final String INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
    /**
     * Used as the validation-error field name in handleMethodArgumentTypeMismatchException, with
     * the offending parameter name as its text.
     */
    private static final String BAD_PARAMETER = "BAD_PARAMETER";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PARAMETER_VALIDATION_ERROR = "PARAMETER_VALIDATION_ERROR";
    private static final String UNSUPPORTED_MEDIA_TYPE = "UNSUPPORTED_MEDIA_TYPE";
    private static final String NOT_ACCEPTABLE_MEDIA_TYPE = "NOT_ACCEPTABLE_MEDIA_TYPE";
    private static final String ERROR_REQUEST_NOT_RECOGNIZED = "ERROR_REQUEST_NOT_RECOGNIZED";
    /**
     * Field name for body and date parsing failures, because those failures carry no request
     * parameter name to report.
     */
    private static final String BAD_REQUEST = "badRequest";

    /**
     * Key of the error code inside a JSON error body from a failed outgoing HTTP call;
     * getErrorMapping turns its value into a status and code.
     */
    private static final String OBJECT_STORAGE_CODE = "Code";

    private static final Logger logger = LoggerFactory
            .getLogger(ResourceBase.class);

    /**
     * Supplies the paging defaults and ceilings for getOffset, getLimit and getBucketLimit, and
     * the global flag read by verbose.
     */
    @Autowired
    protected AppEnv env;

    @Autowired
    protected PlatformBeanFactory platformBeanFactory;

    /**
     * Supplies the id and name given to anonymous users in getCurrentUser.
     */
    @Autowired
    protected PlatformService platformService;

    /**
     * @return the currently logged on Tenant User.
     */
    protected TenantUser getCurrentUser() {
        // An anonymous token gets a new AnonymousUser, built from the platform's anonymous id and
        // name, on every call. Any other authentication is expected to carry a TenantUser
        // principal, which is cast directly.
        Authentication auth = getAuthentication();
        return (auth instanceof AnonymousAuthenticationToken)
                ? new AnonymousUser(platformService.getAnonymousId(),
                        platformService.getAnonymousName())
                : (TenantUser) auth.getPrincipal();
    }

    /**
     * @return the authentication credentials of the user currently logged on.
     */
    protected Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * @param offset
     * @return Resolve a query offset parameter, considering default and hard
     *         limits set in configuration.
     */
    protected Long getOffset(final Long offset) {
        // A missing offset falls back to the configured default page offset, with no range check.
        if (offset == null) {
            return env.getPageOffset();
        }
        // Both ends are inclusive. With a hard offset of 1000, offsets 0 and 1000 pass while -1
        // and 1001 throw, and the exception carries 0 and 1000 as message arguments for
        // handleArgumentValidationException.
        if (offset < 0 || offset > env.getHardOffset()) {
            throw new ArgumentValidationException("offset",
                    "OFFSET_OUT_OF_RANGE", 0, env.getHardOffset());
        }
        return offset;
    }

    /**
     * @param limit
     * @return Resolve a query limit parameter, enforcing hard limit boundaries
     *         and return the default limit when the supplied limit is null.
     */
    protected Long getLimit(final Long limit) {
        // Null means the caller gave no limit, so the configured default page limit is returned as
        // is.
        if (limit == null) {
            return env.getPageLimit();
        }

        // Limits from 0 to the hard limit inclusive pass. With a hard limit of 500, 0 and 500 are
        // returned unchanged and 501 throws LIMIT_OUT_OF_RANGE.
        limitRangeValidation(limit, env.getHardLimit());
        return limit;
    }

    /**
     * Validate bucket limit parameter and restrict to BucketListLimit when
     * supplied limit parameter is too large
     *
     * @param limit
     * @return minimum of supplied bucket limit and the configured bucket list
     *         limit
     */
    protected Long getBucketLimit(final Long limit) {

        // No default is applied here, so limit must be non-null. Only negatives are rejected,
        // because Long.MAX_VALUE leaves no upper bound that can fail.
        limitRangeValidation(limit, Long.MAX_VALUE);
        // Oversized values are clamped rather than rejected: with a bucket list limit of 1000, a
        // request for 5000 yields 1000 and a request for 20 yields 20.
        return Math.min(env.getBucketListLimit(), limit);
    }

    private void limitRangeValidation(final Long limit, final Long maxValue) {
        // The range is inclusive on both ends, and the bounds 0 and maxValue become the arguments
        // of the LIMIT_OUT_OF_RANGE message.
        if (limit < 0 || limit > maxValue) {
            throw new ArgumentValidationException("limit", "LIMIT_OUT_OF_RANGE",
                    0, maxValue);
        }
    }

    /**
     * Validate a value as non-negative.
     * @param value value to validate
     * @param parameter parameter name for error message if invalid
     */
    protected void nonNegativeValidation(final long value, String parameter) {
        // Zero passes; only strictly negative values raise ERROR_VALUE_NEGATIVE, with the
        // parameter name as its message argument.
        if (value < 0) {
            throw new InvalidArgumentException("ERROR_VALUE_NEGATIVE",
                    parameter);
        }
    }

    /**
     * Jackson failures while reading the body arrive wrapped in this exception, so its cause
     * decides which detail message is reported.
     */
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public final ResponseEntity<RestError> handleHttpMessageNotReadableException(
            final HttpMessageNotReadableException ex,
            final HttpServletRequest request) {
        logError(ex);

        // The request's declared Content-Type, not the body, decides whether this is a media type
        // problem or a malformed body.
        MediaType contentType = MediaTypeHelper
                .tryParseMediaType(request.getHeader("Content-Type"));

        if (!contentType.isCompatibleWith(MediaType.APPLICATION_JSON)
                && !contentType.isCompatibleWith(MediaType.APPLICATION_XML)) {
            // This branch returns at once, so none of the body-specific detail below is built for
            // an unsupported type.
            RestError error = new RestErrorBuilder()
                    .status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                    .code(UNSUPPORTED_MEDIA_TYPE)
                    .message(MessageBundle.INSTANCE.get(UNSUPPORTED_MEDIA_TYPE))
                    .resource(request)
                    .requestId(MDC.get("RequestId"))
                    .detailCause(ex).verbose(verbose(request)).build();

            return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                    .contentType(getResponseType(request)).body(error);
        }

        // A JSON or XML body that fails to read is treated as bad input, and a single badRequest
        // validation entry explains what could not be read.
        RestErrorBuilder builder = new RestErrorBuilder()
                .status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request));

        // InvalidFormatException is a subtype of MismatchedInputException, so it must be tested
        // first to report the rejected value instead of only the target type.
        if (ex.getCause() instanceof InvalidFormatException) {
            builder.validationError(BAD_REQUEST,
                    MessageBundle.INSTANCE.get(
                            "REQUEST_BODY_NOT_READABLE_FOR_VALUE",
                            new Object[] {
                                    ((InvalidFormatException) ex.getCause())
                                            .getValue() }));
        } else if (ex.getCause() instanceof MismatchedInputException) {
            // Names the Java type that could not be built from the input, for example when a JSON
            // array arrives where an object is expected.
            builder.validationError(BAD_REQUEST,
                    MessageBundle.INSTANCE.get("REQUEST_BODY_NOT_READABLE_FOR_TYPE",
                            ((MismatchedInputException) ex.getCause())
                                    .getTargetType().getName()));
        } else {
            // Any other cause, such as malformed JSON syntax, gets a generic message that names no
            // value or type.
            builder.validationError(BAD_REQUEST, MessageBundle.INSTANCE
                    .get("REQUEST_BODY_NOT_READABLE"));
        }

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(builder.build());
    }

    /**
     * Raised when a date or time parameter fails to parse; getParsedString returns the raw text
     * that failed, and it is echoed back in the badRequest entry.
     */
    @ExceptionHandler(DateTimeParseException.class)
    public final ResponseEntity<RestError> handleDateTimeParseException(
            final DateTimeParseException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .validationError(BAD_REQUEST,
                        MessageBundle.INSTANCE.get("INVALID_DATE_PARAMETER", ex.getParsedString()))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * The validation entry is keyed by the name of the required parameter that was absent, so
     * clients can see which one to supply.
     */
    @ExceptionHandler(MissingServletRequestParameterException.class)
    public final ResponseEntity<RestError> handleMissingServletRequestParameterException(
            final MissingServletRequestParameterException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .validationError(ex.getParameterName(),
                        MessageBundle.INSTANCE.get("MISSING_PARAMETER"))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Thrown by getOffset, getLimit, getBucketLimit and other callers. The exception's field,
     * message code and arguments go straight into the validation entry, so OFFSET_OUT_OF_RANGE
     * with 0 and 1000 becomes a localized range message for field offset.
     */
    @ExceptionHandler(ArgumentValidationException.class)
    public final ResponseEntity<RestError> handleArgumentValidationException(
            final ArgumentValidationException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .validationError(ex.getField(),
                        MessageBundle.INSTANCE.get(ex.getCode(), ex.getArguments()))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Raised when a path or query value cannot be converted to the parameter's type; only the
     * parameter name is reported, under the BAD_PARAMETER key.
     */
    @ExceptionHandler(MethodArgumentTypeMismatchException.class)
    public final ResponseEntity<RestError> handleMethodArgumentTypeMismatchException(
            final MethodArgumentTypeMismatchException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .validationError(BAD_PARAMETER, ex.getName()).resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public final ResponseEntity<RestError> handleMethodArgumentNotValidException(
            final MethodArgumentNotValidException ex,
            final HttpServletRequest request) {
        logError(ex);

        // Unlike the other handlers, this one attaches no detail cause, so the response lists only
        // the fields that failed.
        RestErrorBuilder builder = new RestErrorBuilder()
                .status(HttpStatus.BAD_REQUEST)
                .code(PARAMETER_VALIDATION_ERROR).message(MessageBundle.INSTANCE
                        .get(PARAMETER_VALIDATION_ERROR))
                .resource(request)
                .requestId(MDC.get("RequestId"))
                .verbose(verbose(request));

        // build validations list
        List<FieldError> errors = ex.getBindingResult().getFieldErrors();
        // Field errors are folded into one message per field. A blank default message falls back
        // to E_VALUE_REJECTED; otherwise the default message is used as a bundle key, and both get
        // the rejected value as argument. If a field fails two constraints, the merge function
        // keeps the first message, so toMap does not throw on the duplicate key.
        errors.stream()
                .collect(Collectors.toMap(FieldError::getField,
                        x -> Strings.isNullOrEmpty(x.getDefaultMessage())
                                ? MessageBundle.INSTANCE.get("E_VALUE_REJECTED",
                                        new Object[] { x.getRejectedValue() })
                                : MessageBundle.INSTANCE.get(
                                        x.getDefaultMessage(),
                                        new Object[] { x.getRejectedValue() }),
                        (first, second) -> first))
                .forEach(builder::validationError);

        RestError error = builder.build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Spring Security denials become a 403 with PERMISSION_DENIED, and the body says nothing about
     * which rule failed.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public final ResponseEntity<RestError> handleAccessDeiniedException(
            final AccessDeniedException ex, final HttpServletRequest request) {
        logError(ex);
        RestError error = new RestErrorBuilder().status(HttpStatus.FORBIDDEN)
                .code(PERMISSION_DENIED)
                .message(MessageBundle.INSTANCE.get(PERMISSION_DENIED))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Status and code come from the exception itself, with the code set to the status reason
     * phrase, so a 404 yields code Not Found. The message is passed through untranslated.
     */
    @ExceptionHandler(RestClientException.class)
    public final ResponseEntity<RestError> handleRestClientException(
            final RestClientException ex, final HttpServletRequest request) {
        logError(ex);
        RestError error = new RestErrorBuilder().status(ex.getStatusCode())
                .code(ex.getStatusCode().getReasonPhrase())
                .message(ex.getMessage()).resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(ex.getStatusCode())
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * The response code and the message key are read separately from the exception, so a
     * VossException can report one code while taking its text from another bundle entry.
     */
    @ExceptionHandler(VossException.class)
    public final ResponseEntity<RestError> handleVossException(
            final VossException ex, final HttpServletRequest request) {
        logError(ex);
        RestError error = new RestErrorBuilder().status(ex.getStatus())
                .code(ex.getCode()).message(MessageBundle.INSTANCE
                        .get(ex.getMessageCode(), ex.getArgs()))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(ex.getStatus())
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Unlike handleVossException, the error code doubles as the bundle key for the localized
     * message.
     */
    @ExceptionHandler(OssException.class)
    public final ResponseEntity<RestError> handleOssException(
            final OssException ex, final HttpServletRequest request) {
        logError(ex);
        RestError error = new RestErrorBuilder().status(ex.getStatus())
                .code(ex.getCode()).message(
                        MessageBundle.INSTANCE.get(ex.getCode(), ex.getArgs()))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(ex.getStatus())
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Spring picks the handler with the nearest exception type. AWS SDK service errors therefore
     * land here rather than in handleSdkClientException, whose type they extend.
     */
    @ExceptionHandler(AmazonServiceException.class)
    public final ResponseEntity<RestError> handleAmazonServiceException(
            final AmazonServiceException ex, final HttpServletRequest request) {
        logError(ex);

        // Invalid access key, invalid security token and account problem codes mean the current
        // user's cached storage identity is unusable, so that user's cached entries are dropped.
        if (ErrorCategory.INVALID_ACCESS_KEY_ID.getCode()
                .equals(ex.getErrorCode())
                || ErrorCategory.INVALID_SECURITY.getCode()
                        .equals(ex.getErrorCode())
                || ErrorCategory.ACCOUNT_PROBLEM.getCode()
                        .equals(ex.getErrorCode())) {
            // Remote and local users are cached separately, so the token entry is removed from the
            // cache that matches the user.
            TenantUser user = getCurrentUser();
            if (user.isRemote()) {
                OssCaches.getInstance().removeRemoteUserByToken(user);
            } else {
                OssCaches.getInstance().removeLocalUserByToken(user);
            }

            // The stored storage credential is then evicted according to the configured platform
            // type; for any platform type not tested here, only the token entry is removed.
            if (ContextHolder
                    .getPlatformType() == PlatformType.CLOUDIAN) {
                OssCaches.getInstance().removeCloudianUserCredential(user);
            } else if (ContextHolder.getPlatformType() == PlatformType.ECS) {
                OssCaches.getInstance().removeEcsUserCredential(user.getId(),
                        user.getStorageUserId());
            } else if (ContextHolder
                    .getPlatformType() == PlatformType.AMAZON) {
                OssCaches.getInstance().removeAmazonUserCredential(
                        user.getName(), user.getStorageUserId(),
                        user.getPairedAccessKey());
            } else if (ContextHolder
                    .getPlatformType() == PlatformType.OSIS) {
                OssCaches.getInstance().removeOsisUserCredential(user);
            }

        }

        HttpStatus status;
        // The SDK reports a raw int status, and HttpStatus.valueOf throws for a code it does not
        // know, such as 0. Such a code falls back to 500.
        try {
            status = HttpStatus.valueOf(ex.getStatusCode());
        } catch (Exception e) {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        RestError error;
        // For account problems the HTTP status of the response is still the one derived from the
        // SDK above, and the message is localized rather than copied from the exception.
        if (ErrorCategory.ACCOUNT_PROBLEM.getCode().equals(ex.getErrorCode())) {
            // reported with a 403 status in the error body
            error = new RestErrorBuilder().status(HttpStatus.FORBIDDEN)
                    .code(ErrorCategory.ACCOUNT_PROBLEM.getCode()).message(
                            MessageBundle.INSTANCE.get("ERROR_STORAGE_ACCOUNT_PROBLEM"))
                    .resource(request).detailCause(ex).verbose(verbose(request))
                    .build();
        } else {
            // Other service errors pass the service's own error code and message through
            // unchanged.
            error = new RestErrorBuilder().status(status)
                    .code(ex.getErrorCode()).message(ex.getMessage())
                    .resource(request)
                    .requestId(MDC.get("RequestId"))
                    .detailCause(ex).verbose(verbose(request)).build();
        }

        return ResponseEntity.status(status).contentType(getResponseType(request))
                .body(error);
    }

    /**
     * Client-side SDK failures that are not service responses are treated as a bad request, and
     * the exception message is reported as is.
     */
    @ExceptionHandler(SdkClientException.class)
    public final ResponseEntity<RestError> handleSdkClientException(
            final SdkClientException ex, final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(ErrorCategory.INVALID_REQUEST.getCode())
                .message(ex.getMessage()).resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Errors from outgoing HTTP calls are translated through getErrorMapping, and the raw response
     * body is always attached under the more detail.
     */
    @ExceptionHandler(HttpStatusCodeException.class)
    public final ResponseEntity<RestError> handleHttpStatusCodeException(
            final HttpStatusCodeException ex, final HttpServletRequest request) {
        logError(ex);

        Map.Entry<Integer, String> mapping = getErrorMapping(ex);
        // With no mapping, the result is 500 with INTERNAL_SERVER_ERROR. With a mapping, its key
        // becomes the status and its value becomes both the code and the bundle key for the
        // message.
        HttpStatus status = mapping != null
                ? HttpStatus.resolve(mapping.getKey())
                : HttpStatus.INTERNAL_SERVER_ERROR;
        String code = mapping != null ? mapping.getValue()
                : INTERNAL_SERVER_ERROR;

        RestError error = new RestErrorBuilder().status(status).code(code)
                .message(MessageBundle.INSTANCE.get(code)).resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .detail("more", ex.getResponseBodyAsString())
                .verbose(verbose(request)).build();

        return ResponseEntity.status(status).contentType(getResponseType(request))
                .body(error);
    }

    /**
     * RequestRejectedException can be thrown from firewall regarding the
     * request.
     *
     * @param ex
     *            RequestRejectedException
     * @param request
     *            HttpServletRequest
     * @return ResponseEntity
     */
    @ExceptionHandler(RequestRejectedException.class)
    public final ResponseEntity<RestError> handleRequestRejectedException(
            final RequestRejectedException ex,
            final HttpServletRequest request) {
        logError(ex);

        // Firewall rejections are answered as a plain 400 without validation entries.
        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code("BAD_REQUEST")
                .message(MessageBundle.INSTANCE.get("BAD_REQUEST"))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(getResponseType(request))
                .body(error);
    }

    /**
     * Raised when nothing the endpoint produces matches the Accept header; the error body is still
     * written with the type from getResponseType.
     */
    @ExceptionHandler(HttpMediaTypeNotAcceptableException.class)
    public final ResponseEntity<RestError> handleHttpMediaTypeNotAcceptableException(
            final HttpMediaTypeNotAcceptableException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder()
                .status(HttpStatus.NOT_ACCEPTABLE)
                .code(NOT_ACCEPTABLE_MEDIA_TYPE)
                .message(MessageBundle.INSTANCE.get(NOT_ACCEPTABLE_MEDIA_TYPE))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.NOT_ACCEPTABLE)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Raised when the endpoint does not consume the request's Content-Type, giving the same 415
     * code as the unreadable-body case above.
     */
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public final ResponseEntity<RestError> handleHttpMediaTypeNotSupportedException(
            final HttpMediaTypeNotSupportedException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder()
                .status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .code(UNSUPPORTED_MEDIA_TYPE)
                .message(MessageBundle.INSTANCE.get(UNSUPPORTED_MEDIA_TYPE))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Raised when a mapping's required parameter conditions are not met; it is reported as an
     * unrecognized request rather than as a validation failure.
     */
    @ExceptionHandler(UnsatisfiedServletRequestParameterException.class)
    public final ResponseEntity<RestError> handleUnsatisfiedServletRequestParameterException(
            final UnsatisfiedServletRequestParameterException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST)
                .code(ERROR_REQUEST_NOT_RECOGNIZED)
                .message(MessageBundle.INSTANCE
                        .get(ERROR_REQUEST_NOT_RECOGNIZED))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * The localized message is looked up with the category's default message as the bundle key.
     */
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public final ResponseEntity<RestError> handleHttpRequestMethodNotSupportedException(
            final HttpRequestMethodNotSupportedException ex,
            final HttpServletRequest request) {
        logError(ex);

        RestError error = new RestErrorBuilder()
                .status(HttpStatus.METHOD_NOT_ALLOWED)
                .code(ErrorCategory.METHOD_NOT_ALLOWED.getCode())
                .message(MessageBundle.INSTANCE.get(ErrorCategory.METHOD_NOT_ALLOWED.getDefaultMsg()))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).contentType(getResponseType(request))
                .body(error);
    }

    /**
     * Fallback for any exception that no more specific handler covers: only a generic code and
     * message are returned, and the cause appears only as detail.
     */
    @ExceptionHandler(Exception.class)
    public final ResponseEntity<RestError> handleGeneralException(
            final Exception ex, final HttpServletRequest request) {
        logError(ex);
        RestError error = new RestErrorBuilder()
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .code(INTERNAL_SERVER_ERROR)
                .message(MessageBundle.INSTANCE.get(INTERNAL_SERVER_ERROR))
                .resource(request)
                .requestId(MDC.get("RequestId")).detailCause(ex)
                .verbose(verbose(request)).build();

        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .contentType(getResponseType(request)).body(error);
    }

    /**
     * Every handler takes its response content type from here. This base always answers JSON, and
     * subclasses may override it to choose a type per request.
     */
    protected MediaType getResponseType(final HttpServletRequest req) {

        return MediaType.APPLICATION_JSON;
    }

    /**
     * Verbose output is on when the configuration enables it, or when the request sends the
     * verbose header with the value true in any letter case, such as TRUE. env is null-checked
     * first.
     */
    private boolean verbose(HttpServletRequest req) {
        return (env != null && env.verbose()) ||
               (req.getHeader("VMWARE-OSS-VERBOSE") != null && "True".equalsIgnoreCase(req.getHeader("VMWARE-OSS-VERBOSE")));
    }

    private void logError(final Exception ex) {
        ExceptionLoggerHelper.log(logger, ex);
    }

    /**
     * Parses the response body as a JSON object and, when it has a Code entry, looks up the string
     * form of that code in ErrorMappingConfig. A body without a Code entry yields null.
     */
    private Map.Entry<Integer, String> getErrorMapping(
            final HttpStatusCodeException ex) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Map.Entry<Integer, String>> error = ObjectMapperFactory
                    .INSTANCE.getMapper()
                    .readValue(ex.getResponseBodyAsString(), Map.class);

            return error.containsKey(
                    OBJECT_STORAGE_CODE)
                            ? ErrorMappingConfig.INSTANCE
                                    .get(error
                                            .get(OBJECT_STORAGE_CODE)
                                            .toString())
                            : null;

        } catch (IOException e) {
            // A body that cannot be parsed is logged and treated like a missing mapping, so the
            // caller falls back to 500.
            logError(ex);
            return null;
        }
    }

    /**
     * Returns the AuthContext of the current principal. Unlike getCurrentUser, it has no anonymous
     * branch, so the principal must be a TenantUser.
     */
    protected AuthContext getToken() {
        SecurityContextHolder.getContext().getAuthentication().getCredentials();

        TenantUser user = (TenantUser) SecurityContextHolder.
                getContext().getAuthentication().getPrincipal();

        return user.getAuthContext();
    }

    /**
     * @return the request URI, minus the query string.
     */
    protected String getResourcePath(final HttpServletRequest request) {
        // Starts from the full request URL, including scheme, host and query.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder
                .fromHttpRequest(new ServletServerHttpRequest(request));

        // Each request parameter name is removed from the query by replacing it with no values, so
        // the built URI has no query string.
        Collections.list(request.getParameterNames())
                .forEach(name -> uriBuilder.replaceQueryParam(name));

        // build(true) marks the components as already encoded, so existing percent escapes are
        // kept rather than encoded twice.
        String uri = uriBuilder.build(true).toUriString();

        // One trailing slash is dropped, so /api/v1/buckets/ and /api/v1/buckets give the same
        // path; a path ending in a double slash keeps one of them.
        uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;

        return UriHelper.normalizeForDomainBasedUri(uri);
    }

}
