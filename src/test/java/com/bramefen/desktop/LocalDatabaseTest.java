/*
 * Starts a real local PostgreSQL server from a data folder and checks the Spring properties it
 * hands out. A second start on the same folder is refused. A restore left waiting in the pending
 * file is applied at the next start. Settings come from an environment map, and the database port
 * is read back from postmaster.pid. A first server is stopped, and then a second start picks up
 * the waiting restore. The same admin password is reused across both starts.
 */
package com.bramefen.desktop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalDatabaseTest {

    @TempDir
    Path data;

    @Test
    void runsOncePerDataFolderAndPutsAWaitingRestoreInPlaceAtTheNextStart() throws Exception {
        Assumptions.assumeFalse("root".equals(System.getProperty("user.name")), "PostgreSQL refuses to run as root");
        // PHARMACY_PORT becomes the application's server.port, not the database port.
        // PHARMACY_PG_HOME comes from the real environment when it is set, and falls back to a
        // fixed install path otherwise.
        Map<String, String> env = Map.of("PHARMACY_DATA_DIR", data.toString(), "PHARMACY_PORT", "8790",
                "PHARMACY_PG_HOME", System.getenv().getOrDefault("PHARMACY_PG_HOME", "/usr/lib/postgresql/15"));
        // The pid file lies in the database folder under the data folder. It exists while the
        // server runs and must be gone after stop.
        Path pidFile = data.resolve("database").resolve("postmaster.pid");

        // fromEnvironment returns an Optional, and orElseThrow fails the test if the map does not
        // yield a database.
        LocalDatabase database = LocalDatabase.fromEnvironment(env).orElseThrow();
        database.start();
        DatabaseRestore.Server server;
        try {
            // The database port is not in the environment, so it is read from the running server's
            // pid file.
            int port = LocalDatabase.PidFile.read(pidFile).orElseThrow().port();
            Map<String, String> properties = database.springProperties(env);
            assertThat(properties)
                    .containsEntry("spring.datasource.url", "jdbc:postgresql://127.0.0.1:" + port + "/pharmacy")
                    .containsEntry("server.port", "8790")
                    .containsEntry("pharmacy.backup.directory", data.resolve("backups").toString());
            // A second instance on the same data folder must refuse to start while the first runs.
            assertThatThrownBy(() -> LocalDatabase.fromEnvironment(env).orElseThrow().start())
                    .isInstanceOf(LocalDatabase.AlreadyRunningException.class);

            // The server handle is declared outside the try, so its password can be reused after
            // the restart below.
            server = new DatabaseRestore.Server(port, "pharmacy", properties.get("spring.datasource.password"));
            // Connects to the postgres database in order to create the database the restore will
            // use.
            try (Connection admin = server.connect("postgres"); Statement statement = admin.createStatement()) {
                statement.execute("create database pharmacy_restore");
            }
            // The pending file holds key=value lines: the database to restore from and the backup
            // it came from.
            Files.writeString(DatabaseRestore.pendingFile(data), "database=pharmacy_restore\nbackup=test.backup.enc\n");
        } finally {
            database.stop();
        }
        assertThat(pidFile).doesNotExist();

        LocalDatabase again = LocalDatabase.fromEnvironment(env).orElseThrow();
        again.start();
        try {
            // Starting again consumes the pending file.
            assertThat(DatabaseRestore.pendingFile(data)).doesNotExist();
            // The port is read again from the new pid file instead of reusing the first start's
            // port.
            server = new DatabaseRestore.Server(LocalDatabase.PidFile.read(pidFile).orElseThrow().port(), "pharmacy",
                    server.password());
            try (Connection admin = server.connect("postgres"); Statement statement = admin.createStatement();
                 ResultSet rows = statement.executeQuery("select string_agg(datname, ',' order by datname)"
                         + " from pg_database where datname like 'pharmacy%'")) {
                rows.next();
                // Exactly two names starting with "pharmacy" must remain. One is pharmacy, and the
                // other is pharmacy_before_restore_ with an 8-digit and a 6-digit stamp. So
                // pharmacy_restore is no longer listed.
                assertThat(rows.getString(1)).matches("pharmacy,pharmacy_before_restore_\\d{8}_\\d{6}");
            }
        } finally {
            again.stop();
        }
    }
}
