package com.bramefen.sales.internal;

import java.util.UUID;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Component;

/**
 * Serialises the work on one client request: recording a sale and discarding
 * it wait for each other on a transaction-scoped advisory lock.
 */
@Component
class SaleRequestLock {

    private final JdbcClient jdbc;

    SaleRequestLock(JdbcClient jdbc) {
        this.jdbc = jdbc;
    }

    /** Holds the lock of this request id until the caller's transaction ends. */
    void hold(UUID requestId) {
        jdbc.sql("SELECT pg_advisory_xact_lock(hashtext(:key))")
                .param("key", "sale-request:" + requestId)
                .query((rs, row) -> 1)
                .single();
    }
}
