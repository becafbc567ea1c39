package com.bramefen.desktop;

import com.bramefen.common.Ids;

import java.nio.CharBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Replaces an active owner's password directly in the database, without a
 * login: the new password is hashed with the delegating password encoder, the
 * owner's open sessions are ended and an audit entry is written, all in one
 * transaction.
 */
final class OwnerPasswordReset {

  /** Shortest accepted password. */
  static final int MIN_LENGTH = 6;
  /** Longest accepted password. */
  static final int MAX_LENGTH = 100;

  /** Audit action written for a reset. */
  static final String AUDIT_ACTION = "OWNER_PASSWORD_RECOVERED";
  /** Default place named in the audit text. */
  static final String SHOP_COMPUTER = "the pharmacy computer";
  /** Place named in the audit text for a reset on the server. */
  static final String SERVER = "the server";

  private final Connections connections;
  /** Where the reset happens – recorded in the audit text. */
  private final String place;

  /** An owner account. */
  record Owner(UUID id, String username, String fullName) {
    /**
     * The label has the form "Full Name (username)".
     */
    String label() {
      return fullName + " (" + username + ")";
    }
  }

  /** Why a candidate password was refused. */
  enum Problem {
    MISSING,
    TOO_SHORT,
    TOO_LONG,
    MISMATCH
  }

  /** A way to open a connection to the database. */
  @FunctionalInterface
  interface Connections {
    Connection open() throws SQLException;
  }

  private final PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();

  OwnerPasswordReset(Connections connections) {
    this(connections, SHOP_COMPUTER);
  }

  OwnerPasswordReset(Connections connections, String place) {
    this.connections = connections;
    this.place = place;
  }

  // ---------------------------------------------------------------- reading

  /** Active owners, ordered by username. */
  List<Owner> owners() throws SQLException {
    try (Connection connection = connections.open();
        PreparedStatement select = connection.prepareStatement(
            "SELECT id, username, full_name FROM app_user "
                + "WHERE role = 'OWNER' AND active ORDER BY username");
        ResultSet rows = select.executeQuery()) {
      List<Owner> owners = new ArrayList<>();
      while (rows.next()) {
        owners.add(new Owner(
            rows.getObject("id", UUID.class),
            rows.getString("username"),
            rows.getString("full_name")));
      }
      return owners;
    }
  }

  // --------------------------------------------------------------- checking

  /** Why the pair is not acceptable, or null when it is. */
  static Problem problem(char[] password, char[] repeat) {
    // Lengths are counted in chars, so 6 to 100 chars are accepted.
    if (password == null || password.length == 0) {
      return Problem.MISSING;
    }
    if (password.length < MIN_LENGTH) {
      return Problem.TOO_SHORT;
    }
    if (password.length > MAX_LENGTH) {
      return Problem.TOO_LONG;
    }
    // A null repeat never equals a non-empty password, so it yields MISMATCH.
    return Arrays.equals(password, repeat) ? null : Problem.MISMATCH;
  }

  // ------------------------------------------------------------------ reset

  /**
   * Writes the new password and audits. The passwords are overwritten whatever
   * happens.
   *
   * @param owner         Active owner to reset.
   * @param password      Checked here; wiped here.
   * @param repeat        Checked here; wiped here.
   * @param computerUser  User of the computer doing the reset — lands in the audit.
   * @return Number of active sessions ended.
   */
  int reset(Owner owner, char[] password, char[] repeat, String computerUser) throws SQLException {
    try {
      Problem failure = problem(password, repeat);
      if (failure != null) {
        throw new IllegalArgumentException("The new password is not acceptable: " + failure);
      }
      // The password is wrapped rather than turned into a String, so no immutable copy outside the
      // wiped array is made here.
      String hash = encoder.encode(CharBuffer.wrap(password));
      try (Connection connection = connections.open()) {
        // The update, the session revocation and the audit row are committed together or not at
        // all.
        connection.setAutoCommit(false);
        try {
          int sessions = write(connection, owner, hash, computerUser, place);
          connection.commit();
          return sessions;
        } catch (SQLException | RuntimeException e) {
          connection.rollback();
          throw e;
        }
      }
    } finally {
      // The caller's arrays are zeroed even when the password is refused, so they cannot be
      // checked or used again afterwards.
      wipe(password);
      wipe(repeat);
    }
  }

  /** Updates the password, ends the sessions and writes the audit row. */
  private static int write(
      Connection connection, Owner user, String hash, String computerUser, String place)
      throws SQLException {
    try (PreparedStatement update = connection.prepareStatement(
        "UPDATE app_user SET password_hash = ?, password_changed_at = now(), "
            + "version = version + 1 WHERE id = ? AND role = 'OWNER' AND active")) {
      update.setString(1, hash);
      update.setObject(2, user.id());
      // Zero rows means the owner was deleted, deactivated or demoted after being listed.
      if (update.executeUpdate() != 1) {
        throw new IllegalStateException(
            user.username() + " is not an active owner (any more)");
      }
    }
    // End every session the owner still has.
    int sessions;
    try (PreparedStatement revoke = connection.prepareStatement(
        "UPDATE auth_session SET revoked = TRUE, version = version + 1 "
            + "WHERE user_id = ? AND NOT revoked")) {
      revoke.setObject(1, user.id());
      // Only sessions that were not already revoked are counted, so a second reset reports 0.
      sessions = revoke.executeUpdate();
    }
    // Nobody is logged in, so user_id stays NULL; the computer user goes into
    // the username and the details instead.
    String by = computerUser == null || computerUser.isBlank() ? "unknown" : computerUser.strip();
    try (PreparedStatement log = connection.prepareStatement(
        "INSERT INTO audit_log (id, version, created_at, user_id, username, "
            + "action, entity_type, entity_id, details) "
            + "VALUES (?, 0, now(), NULL, ?, ?, 'User', ?, ?)")) {
      log.setObject(1, Ids.newId());
      // The username column gets at most 50 chars. "computer:" uses 9, which leaves 41 for the
      // computer user's name.
      log.setString(2, cut("computer:" + by, 50));
      log.setString(3, AUDIT_ACTION);
      log.setObject(4, user.id());
      log.setString(5, cut(
          "Password of owner " + user.username() + " reset on " + place
              + " by its user " + by + "; "
              + sessions + " session(s) ended", 1000));
      log.executeUpdate();
    }
    return sessions;
  }

  private static String cut(String text, int max) {
    return text.length() <= max ? text : text.substring(0, max);
  }

  private static void wipe(char[] secret) {
    if (secret != null) {
      Arrays.fill(secret, '\0');
    }
  }
}
