/*
 * Records an audit entry while nobody is signed in, then reads the stored row straight from
 * audit_log by its random entity id to check the user columns, the action and the stored length of
 * the details.
 */
package com.bramefen.audit;

import static org.assertj.core.api.Assertions.assertThat;

import com.bramefen.ApiTestBase;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.simple.JdbcClient;

class AuditTrailTest extends ApiTestBase {

    @Autowired
    private AuditTrail audit;

    @Autowired
    private JdbcClient jdbc;

    @Test
    void withNobodySignedInTheEntryHasNoUserAndLongDetailsAreCut() {
        UUID entity = UUID.randomUUID();
        // 1500 characters go in and the stored details are expected to be exactly 1000 long.
        audit.record("BACKUP_WRITTEN", "Backup", entity, "x".repeat(1500));

        Map<String, Object> row = jdbc.sql("SELECT user_id, username, action, details FROM audit_log WHERE entity_id = ?")
                .param(entity).query().singleRow();
        assertThat(row.get("user_id")).isNull();
        assertThat(row.get("username")).isNull();
        assertThat(row.get("action")).isEqualTo("BACKUP_WRITTEN");
        assertThat((String) row.get("details")).hasSize(1000);
    }
}
