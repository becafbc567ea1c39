/*
 * Drives the backup endpoints with the owner's token. A backup is created and its returned file
 * name is expected first in the list. The status is expected to report a last backup time, and the
 * passphrase is expected back in full. The same passphrase request from another remote address is
 * refused, as is the backup list for a pharmacist.
 */
package com.bramefen.backup;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bramefen.ApiTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class BackupApiTest extends ApiTestBase {

    /**
     * The passphrase endpoint is expected to return exactly this text, so it must match the
     * passphrase the application runs with under test.
     */
    static final String PASSPHRASE = "a-long-test-passphrase";

    @Test
    void theOwnerMakesABackupAndReadsThePassphraseOnlyHere() throws Exception {
        String owner = ownerToken();
        String file = read(send(HttpMethod.POST, "/api/backups", owner, null).andExpect(status().isCreated()))
                .get("fileName").asString();
        send(HttpMethod.GET, "/api/backups", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].fileName").value(file));
        send(HttpMethod.GET, "/api/backups/status", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.lastBackupAt").exists());
        send(HttpMethod.GET, "/api/backups/passphrase", owner, null).andExpect(status().isOk())
                .andExpect(jsonPath("$.passphrase").value(PASSPHRASE));
        // Built directly with MockMvc so a post-processor can set a non-loopback remote address.
        // The same owner token then gets 403 with the BACKUP_PASSPHRASE_THIS_COMPUTER code.
        mvc.perform(get("/api/backups/passphrase").header("Authorization", "Bearer " + owner)
                        .with(request -> {
                            request.setRemoteAddr("192.168.1.20");
                            return request;
                        }))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("BACKUP_PASSPHRASE_THIS_COMPUTER"));
        // A fresh pharmacist token is refused even the list, not only the passphrase.
        send(HttpMethod.GET, "/api/backups", newUserToken("PHARMACIST"), null).andExpect(status().isForbidden());
    }
}
