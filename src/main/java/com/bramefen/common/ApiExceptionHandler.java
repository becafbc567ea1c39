/*
 * Turns exceptions thrown by controllers into ApiError bodies sent as application/problem+json,
 * each with a fixed status and error code. Spring uses the most specific matching handler, so the
 * Exception handler only receives what the narrower ones do not cover. Every handler returns
 * through respond, apart from the Retry-After branch, which builds its own response so it can add
 * the header. Detail from database failures is logged rather than returned to the client.
 */
package com.bramefen.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.dao.PessimisticLockingFailureException;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException;

/** Global mapping of exceptions to the standard {@link ApiError} payload. */
@RestControllerAdvice
public class ApiExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(ApiExceptionHandler.class);

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<ApiError> handleBusiness(BusinessException ex) {
        var error = ApiError.of(ex.getStatus(), ex.getCode(), ex.getMessage());
        if (ex.getRetryAfter() != null) {
            // toSeconds truncates and the floor is 1, so a delay of 500 ms is sent as "1" rather
            // than "0", and 90.5 s is sent as "90".
            long seconds = Math.max(1, ex.getRetryAfter().toSeconds());
            return ResponseEntity.status(error.status())
                    .contentType(MediaType.APPLICATION_PROBLEM_JSON)
                    .header("Retry-After", Long.toString(seconds))
                    .body(error);
        }
        return respond(error);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<ApiError> handleValidation(MethodArgumentNotValidException ex) {
        var errors = new LinkedHashMap<String, String>();
        // putIfAbsent keeps only the first message per field when a field fails several
        // constraints. The LinkedHashMap keeps fields in binding order.
        ex.getBindingResult().getFieldErrors().forEach(fe ->
                errors.putIfAbsent(fe.getField(), fe.getDefaultMessage()));
        // Global errors are keyed by object name and added after field errors, so a field with the
        // same name keeps its own message.
        ex.getBindingResult().getGlobalErrors().forEach(ge ->
                errors.putIfAbsent(ge.getObjectName(), ge.getDefaultMessage()));
        var error = ApiError.of(400, "VALIDATION_FAILED", "The request contains invalid fields")
                .withErrors(errors);
        return respond(error);
    }

    @ExceptionHandler({
            HttpMessageNotReadableException.class,
            MethodArgumentTypeMismatchException.class,
            MissingServletRequestParameterException.class
    })
    public ResponseEntity<ApiError> handleBadRequest(Exception ex) {
        // The innermost cause's message is appended, for example a parse error, so the client sees
        // why the body or parameter was rejected.
        return respond(ApiError.of(400, "BAD_REQUEST", "The request could not be read: " + rootMessage(ex)));
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<ApiError> handleIntegrity(DataIntegrityViolationException ex) {
        // The root message is logged only, while the client gets a generic 409 without database
        // detail.
        log.warn("Data integrity violation: {}", rootMessage(ex));
        return respond(ApiError.of(409, "DATA_CONFLICT", "The data conflicts with existing records"));
    }

    @ExceptionHandler({
            OptimisticLockingFailureException.class,
            PessimisticLockingFailureException.class
    })
    public ResponseEntity<ApiError> handleConcurrency(Exception ex) {
        return respond(ApiError.of(409, "CONCURRENT_MODIFICATION",
                "The record was changed at the same time by someone else; reload and try again"));
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<ApiError> handleAccessDenied(AccessDeniedException ex) {
        return respond(ApiError.of(403, "FORBIDDEN", "You do not have permission for this action"));
    }

    @ExceptionHandler(AuthenticationException.class)
    public ResponseEntity<ApiError> handleAuthentication(AuthenticationException ex) {
        return respond(ApiError.of(401, "UNAUTHORIZED", "Authentication is required"));
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<ApiError> handleUnexpected(Exception ex) {
        // Spring MVC exceptions that implement ErrorResponse keep their own status and detail
        // instead of becoming a 500. For example, 404 maps to NOT_FOUND, while an unlisted status
        // such as 400 becomes "HTTP_400".
        if (ex instanceof ErrorResponse errorResponse) {
            int status = errorResponse.getStatusCode().value();
            String code = switch (status) {
                case 404 -> "NOT_FOUND";
                case 405 -> "METHOD_NOT_ALLOWED";
                case 406 -> "NOT_ACCEPTABLE";
                case 415 -> "UNSUPPORTED_MEDIA_TYPE";
                default -> "HTTP_" + status;
            };
            return respond(ApiError.of(status, code, errorResponse.getBody().getDetail()));
        }
        // Only truly unexpected errors reach this point and are logged with their stack trace.
        log.error("Unexpected error", ex);
        return respond(ApiError.of(500, "INTERNAL_ERROR", "An unexpected error occurred"));
    }

    private static ResponseEntity<ApiError> respond(ApiError error) {
        return ResponseEntity.status(error.status())
                .contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .body(error);
    }

    private static String rootMessage(Throwable ex) {
        Throwable root = ex;
        // Follows the cause chain to its end, and the self-reference check prevents an endless
        // loop on an exception that is its own cause. The result may be null if the root has no
        // message.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage();
    }
}
