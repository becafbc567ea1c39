package com.bramefen.backup.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds the {@code pg_dump} command line from the datasource JDBC URL.
 *
 * <p>A pure function of its inputs — no process is started here. The supported database is
 * PostgreSQL ({@code jdbc:postgresql:}). The connection details come from the datasource itself
 * rather than a second set of backup settings, so a backup can never point at a different host.</p>
 *
 * <p>The username is passed with {@code --username} rather than read from the URL.
 * {@code --no-password} makes a missing password a clean failure instead of a hang on an
 * invisible prompt.</p>
 */
public final class PgDumpCommand {

    private static final String PREFIX = "jdbc:postgresql:";

    private static final int DEFAULT_PORT = 5432;

    private PgDumpCommand() {
    }

    /** The host, port, and database a backup of this JDBC URL is taken from. */
    public record Target(String host, int port, String database) {
    }

    /** @throws IllegalArgumentException when the URL is not a PostgreSQL JDBC URL or names no database */
    public static Target parseJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Only PostgreSQL JDBC URLs are supported: " + jdbcUrl);
        }
        String rest = jdbcUrl.substring(PREFIX.length());
        int query = rest.indexOf('?');
        if (query >= 0) {
            rest = rest.substring(0, query);
        }

        String host = "localhost";
        int port = DEFAULT_PORT;
        String database;

        if (rest.startsWith("//")) {
            rest = rest.substring(2);
            int slash = rest.indexOf('/');
            String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
            database = slash >= 0 ? rest.substring(slash + 1) : "";
            int comma = hostPort.indexOf(',');
            if (comma >= 0) {
                hostPort = hostPort.substring(0, comma);
            }
            String portText = null;
            if (hostPort.startsWith("[")) {
                int end = hostPort.indexOf(']');
                if (end < 0) {
                    throw new IllegalArgumentException("Invalid IPv6 host in JDBC URL: " + jdbcUrl);
                }
                host = hostPort.substring(1, end);
                String after = hostPort.substring(end + 1);
                if (after.startsWith(":")) {
                    portText = after.substring(1);
                }
            } else {
                int colon = hostPort.lastIndexOf(':');
                if (colon >= 0) {
                    host = hostPort.substring(0, colon);
                    portText = hostPort.substring(colon + 1);
                } else {
                    host = hostPort;
                }
            }
            if (host.isBlank()) {
                host = "localhost";
            }
            if (portText != null && !portText.isBlank()) {
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port in JDBC URL: " + jdbcUrl);
                }
            }
        } else {
            // jdbc:postgresql:dbname  (no host, default port, localhost)
            database = rest;
        }

        database = URLDecoder.decode(database, StandardCharsets.UTF_8);
        if (database.isBlank()) {
            throw new IllegalArgumentException("The JDBC URL names no database: " + jdbcUrl);
        }
        return new Target(host, port, database);
    }

    /**
     * @param pgDumpPath  the {@code pg_dump} executable; {@code pg_dump} when blank
     * @param target      the database to dump
     * @param username    the role to connect as — the datasource's username
     */
    public static List<String> build(String pgDumpPath, Target target, String username) {
        return List.of(
                pgDumpPath == null || pgDumpPath.isBlank() ? "pg_dump" : pgDumpPath,
                "--host=" + target.host(),
                "--port=" + target.port(),
                "--username=" + username,
                "--no-password",
                "--format=custom",
                "--no-owner",
                "--no-privileges",
                "--dbname=" + target.database());
    }
}
