/*
 * Exposes NetworkAccess at /api/network to owners only. GET reports the current status and PUT
 * asks for other devices to be allowed or stopped. Both pass the request's remote address, which
 * NetworkAccess uses to tell whether the caller is on a loopback address, that is, on the computer
 * itself.
 */
package com.bramefen.network.internal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Network", description = "Other devices of the shop (a second till, a tablet) open the app on the shop computer.")
@RestController
@RequestMapping("/api/network")
@PreAuthorize("hasRole('OWNER')")
public class NetworkController {

    private final NetworkAccess access;

    public NetworkController(NetworkAccess access) {
        this.access = access;
    }

    @Operation(
            operationId = "getNetworkAccess",
            summary = "Whether other devices on the shop's network can open the app here, and at which address")
    @GetMapping
    public NetworkStatus get(HttpServletRequest request) {
        // A loopback remote address here makes fromThisComputer true in the answer.
        return access.status(request.getRemoteAddr());
    }

    @Operation(
            operationId = "changeNetworkAccess",
            summary = "Allow or stop other devices on the shop's network; only on the shop computer itself. "
                    + "Allowing takes a moment: while 'changing' is true, ask again")
    @PutMapping
    public NetworkStatus change(@Valid @RequestBody NetworkChangeRequest body, HttpServletRequest request) {
        // Refused with a conflict when there is no settings file or the address is managed, and
        // forbidden when not from loopback; otherwise returns as soon as the change is scheduled,
        // so changing may be true and the client polls GET.
        return access.change(body.allowOtherDevices(), request.getRemoteAddr());
    }

    /**
     * A boxed Boolean with NotNull makes a missing field fail validation instead of silently
     * meaning false.
     */
    public record NetworkChangeRequest(@NotNull Boolean allowOtherDevices) {}
}
