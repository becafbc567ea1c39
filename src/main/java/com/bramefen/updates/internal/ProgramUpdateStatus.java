/*
 * Snapshot of the program's own update check, kept apart from the data updates, that combines the
 * running release, the state and progress of the check, and details of a newer or set-aside
 * release. The Schema annotations carry the meaning of each State and Problem constant into the
 * generated OpenAPI description.
 */
package com.bramefen.updates.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

/** The state of the program update check, independent of the data updates. */
public record ProgramUpdateStatus(
    boolean supported,
    String version,
    long build,
    Instant builtAt,
    State state,
    Available available,
    long downloadedBytes,
    Instant lastCheckedAt,
    Problem problem,
    SetAside setAside) {

  /**
   * This text is published in the API schema, so it has to be kept in step with the constants
   * below when they change.
   */
  @Schema(
      description =
          "UP_TO_DATE: nothing newer published. CHECKING, DOWNLOADING: in progress."
              + " READY: downloaded and checked, to install. NEEDS_INSTALLER: the"
              + " newer version needs a newer Java than this computer has, so it"
              + " comes with a new installer. FAILED: see problem. RESTARTING:"
              + " installed, the program restarts.")
  public enum State {
    UP_TO_DATE,
    CHECKING,
    DOWNLOADING,
    READY,
    NEEDS_INSTALLER,
    FAILED,
    RESTARTING
  }

  @Schema(
      description =
          "UNREACHABLE: the update site didn't answer (no internet)."
              + " REFUSED: what it sent isn't the vendor's signed update, or the"
              + " download doesn't match it (it was deleted)."
              + " NO_SPACE: too little disk space for the download.")
  public enum Problem {
    UNREACHABLE,
    REFUSED,
    NO_SPACE
  }

  /** A version that was set aside, and when. */
  public record SetAside(String version, long build, Instant builtAt, Instant at) {}

  /**
   * The newer release found by the check, with its own build number, build time and size, as
   * opposed to the running release in the outer fields.
   */
  public record Available(String version, long build, Instant builtAt, long size) {}
}
