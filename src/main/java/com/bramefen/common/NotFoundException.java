package com.bramefen.common;

/** A requested aggregate does not exist. Translates to HTTP 404. */
public class NotFoundException extends BusinessException {

    public NotFoundException(String what, Object id) {
        super(404, "NOT_FOUND", what + " not found: " + id);
    }
}
