/*
 * Carries the snapshot that NetworkAccess.status builds for the network settings screen, and is
 * returned by both the GET and the PUT of the controller.
 */
package com.bramefen.network.internal;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record NetworkStatus(
        @Schema(description = "This is the installed app on the shop computer, where the choice can be made")
        boolean available,
        @Schema(description = "The computer's configuration (SERVER_ADDRESS) decides, not this setting")
        boolean managed,
        @Schema(description = "Other devices on the shop's network can connect now")
        boolean allowOtherDevices,
        @Schema(description = "A change is being applied; ask again in a moment")
        boolean changing,
        @Schema(description = "The request came from localhost on the shop computer, where the choice is changed")
        boolean fromThisComputer,
        @Schema(description = "The port the app is served on; null when unknown")
        Integer port,
        @Schema(description = "Addresses to open on the other devices, e.g. http://192.168.1.10:8780")
        List<String> addresses,
        @Schema(description = "Why the last change did not work: PORT_IN_USE, LISTEN_FAILED, STOP_FAILED or NOT_SAVED; null if it did")
        String problem) {}
