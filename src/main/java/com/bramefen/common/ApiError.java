package com.bramefen.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Machine-readable error payload used by every HTTP endpoint (RFC 7807-style).
 *
 * @param type   problem type URI ({@code about:blank} unless a dedicated page exists)
 * @param title  short human-readable summary
 * @param status HTTP status code
 * @param code   stable machine-readable error code, e.g. {@code VALIDATION_FAILED}
 * @param detail human-readable explanation of this occurrence
 * @param errors per-field validation messages keyed by field path (only on 400 responses)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApiError(String type, String title, int status, String code, String detail,
                       Map<String, String> errors) {

    public static ApiError of(int status, String code, String detail) {
        return new ApiError("about:blank", title(status), status, code, detail, null);
    }

    public ApiError withErrors(Map<String, String> fieldErrors) {
        return new ApiError(type, title, status, code, detail, fieldErrors);
    }

    private static String title(int status) {
        return switch (status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 409 -> "Conflict";
            case 415 -> "Unsupported Media Type";
            case 422 -> "Unprocessable Content";
            case 429 -> "Too Many Requests";
            case 500 -> "Internal Server Error";
            default -> "HTTP " + status;
        };
    }
}
