package com.bramefen.common;

import java.time.Duration;

/**
 * A rule of the business was broken. Carries the HTTP status, a stable machine-readable
 * code and a human-readable message; {@link ApiExceptionHandler} turns it into an
 * {@link ApiError}. The plain form answers 422.
 */
public class BusinessException extends RuntimeException {

    private final int status;
    private final String code;
    private final Duration retryAfter;

    public BusinessException(String code, String message) {
        this(422, code, message);
    }

    public BusinessException(int status, String code, String message) {
        this(status, code, message, null);
    }

    private BusinessException(int status, String code, String message, Duration retryAfter) {
        super(message);
        this.status = status;
        this.code = code;
        this.retryAfter = retryAfter;
    }

    public static BusinessException badRequest(String code, String message) {
        return new BusinessException(400, code, message);
    }

    public static BusinessException forbidden(String code, String message) {
        return new BusinessException(403, code, message);
    }

    public static BusinessException conflict(String code, String message) {
        return new BusinessException(409, code, message);
    }

    /** 429: the caller may try again after {@code retryAfter}. */
    public static BusinessException tooManyRequests(String code, String message, Duration retryAfter) {
        return new BusinessException(429, code, message, retryAfter);
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    /** How long the caller should wait; null unless the status is 429. */
    public Duration getRetryAfter() {
        return retryAfter;
    }
}
