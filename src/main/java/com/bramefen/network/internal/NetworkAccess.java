package com.bramefen.network.internal;

import com.bramefen.common.BusinessException;
import com.bramefen.network.NetworkAccessFile;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Whether other devices of the shop may connect, which is what decides the address the app listens
 * on. Binding another address is slow: the web server's connector has to stop and start in order
 * to change it, so a change is applied a moment after the request that asked for it is answered.
 */
@Service
class NetworkAccess {

    private static final Logger log = LoggerFactory.getLogger(NetworkAccess.class);

    /**
     * Long enough for the response to the change to be sent before the connector stops for the new
     * address.
     */
    private static final Duration APPLY_DELAY = Duration.ofMillis(400);

    /** Why a request was let through or refused. */
    enum Admission { ALLOWED, OTHER_DEVICES_OFF, OUTSIDE_NETWORK }

    private final Path settingsFile;
    private final boolean managed;
    private final ServerConnector connector;
    private final LocalNetworks networks;
    private final Integer configuredPort;

    /** One daemon thread, so changes are applied one after another. */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "network-access");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Changes scheduled but not yet finished; status reports "changing" while this is above zero.
     * It is decremented in apply's finally, so an early return or a failure does not leave it
     * stuck.
     */
    private final AtomicInteger pending = new AtomicInteger();

    /** What the running server is giving. */
    private volatile boolean allowOtherDevices;

    /** What was asked for: stopping closes, allowing waits until it can listen. */
    private volatile boolean desired;

    /** Why a change did not work; cleared by the next change. */
    private volatile String problem;

    NetworkAccess(NetworkProperties properties, ServerConnector connector, LocalNetworks networks,
            Environment environment) {
        String file = properties.settingsFile();
        // A missing or blank path turns the setting off: every request is admitted and change is
        // refused.
        this.settingsFile = file == null || file.isBlank() ? null : Path.of(file);
        this.managed = properties.managed();
        this.connector = connector;
        this.networks = networks;
        this.configuredPort = environment.getProperty("server.port", Integer.class);

        String address = environment.getProperty("server.address");
        // A host name that is not a literal address counts as listening on the network, as does no
        // configured address at all.
        boolean listensOnTheNetwork = address == null || address.isBlank()
                || LocalAddresses.literal(address)
                        .map(a -> !a.isLoopbackAddress())
                        .orElse(true);

        // Without a file everyone is let in. When managed, the configured address alone decides.
        // Otherwise the configured address and the saved choice must both allow it.
        if (settingsFile == null) {
            allowOtherDevices = true;
        } else if (managed) {
            allowOtherDevices = listensOnTheNetwork;
        } else {
            allowOtherDevices = listensOnTheNetwork && NetworkAccessFile.allowsOtherDevices(settingsFile);
        }
        // Nothing is pending at start, so what is asked for equals what runs.
        this.desired = allowOtherDevices;

        if (settingsFile != null) {
            log.info(allowOtherDevices
                    ? "Other devices on the shop's network may connect to this computer"
                    : "Only this computer can open the app (Settings > Network allows other devices)");
        }
    }

    @PreDestroy
    void stop() {
        // Drops a change still waiting out its delay and interrupts one being applied.
        worker.shutdownNow();
    }

    boolean isAvailable() {
        return settingsFile != null;
    }

    /** Decides from the request's remote address whether it may reach the app. */
    Admission admit(String remoteAddress) {
        if (settingsFile == null) {
            return Admission.ALLOWED;
        }
        Optional<InetAddress> address = LocalAddresses.literal(remoteAddress);
        // An address that is not a literal cannot be placed on a network, so it is refused.
        if (address.isEmpty()) {
            return Admission.OUTSIDE_NETWORK;
        }
        InetAddress remote = address.get();
        // The computer itself always gets in, even with other devices off.
        if (remote.isLoopbackAddress() || LocalAddresses.isThisComputer(remote)) {
            return Admission.ALLOWED;
        }
        // Only here does the choice matter. A device outside a local range, or outside the known
        // networks, is refused whatever was chosen.
        if (LocalAddresses.isLocalNetwork(remote) && networks.contains(remote)) {
            return allowOtherDevices ? Admission.ALLOWED : Admission.OTHER_DEVICES_OFF;
        }
        return Admission.OUTSIDE_NETWORK;
    }

    /**
     * The state to show. The port comes from the connector when it has one, because a port left to
     * the system in the configuration is only known once listening; otherwise from the
     * configuration.
     */
    NetworkStatus status(String remoteAddress) {
        // A configured port of 0 or below gives null until the connector reports one, and then no
        // addresses are listed.
        Integer port = connector.port().isPresent()
                ? connector.port().getAsInt()
                : configuredPort != null && configuredPort > 0 ? configuredPort : null;

        List<String> addresses = port == null
                ? List.of()
                : LocalAddresses.ofThisComputer().stream()
                        .map(address -> "http://" + address + ":" + port)
                        .toList();

        return new NetworkStatus(
                settingsFile != null,
                managed,
                allowOtherDevices,
                pending.get() > 0,
                canChangeFrom(remoteAddress),
                port,
                addresses,
                problem);
    }

    /**
     * Records the choice and asks for it to be applied. Stopping takes effect for the stored choice
     * at once, so that it is not left saying other devices get in.
     */
    synchronized NetworkStatus change(boolean allow, String remoteAddress) {
        if (settingsFile == null) {
            throw BusinessException.conflict("NETWORK_SETTING_UNAVAILABLE",
                    "Only the app installed on the shop computer can let other devices connect");
        }
        if (managed) {
            throw BusinessException.conflict("NETWORK_SETTING_MANAGED",
                    "The listening address is fixed by this computer's configuration (SERVER_ADDRESS)");
        }
        if (!canChangeFrom(remoteAddress)) {
            throw BusinessException.forbidden("NETWORK_SETTING_THIS_COMPUTER",
                    "Other devices are allowed or stopped on the shop computer itself, at http://localhost");
        }

        // Each change starts with no problem, so one reported afterwards belongs to this change.
        problem = null;
        desired = allow;
        if (!allow) {
            // Saving happens now rather than after the server listens: the saved value alone
            // decides whether the next start opens the door. If the file cannot be written it must
            // go, since a file still saying yes would allow other devices on the next start.
            allowOtherDevices = false;
            // save leaves NOT_SAVED behind. It is cleared only once the file is removed; if
            // removing fails too, it stays reported.
            if (!save(false) && forgetFile()) {
                problem = null;
            }
        }

        // Counted before scheduling, so the status returned by this very request already shows
        // "changing".
        pending.incrementAndGet();
        if (connector.isPresent()) {
            // Waits a moment so that this request is answered before the server listens elsewhere.
            worker.schedule(this::apply, APPLY_DELAY.toMillis(), TimeUnit.MILLISECONDS);
        } else {
            // Without a connector nothing has to move, so the change is applied on this thread,
            // still holding the lock.
            apply();
        }
        return status(remoteAddress);
    }

    private void apply() {
        try {
            // Read once. A change arriving during listen alters desired and schedules its own
            // apply.
            boolean allow = desired;
            if (!listen(allow)) {
                return;
            }
            boolean undo = false;
            synchronized (this) {
                // A stop that arrived while listening wins: allowing is neither saved nor shown,
                // and the stop's own apply closes again.
                if (allow && desired) {
                    if (save(true)) {
                        allowOtherDevices = true;
                    } else {
                        // Allowing is saved too, and a choice not kept is not allowed: the door
                        // that was opened closes again.
                        desired = false;
                        undo = true;
                    }
                }
            }
            // Outside the lock, because listening again may retry for several seconds.
            if (undo) {
                listen(false);
            }
            log.info(allowOtherDevices
                    ? "Other devices on the shop's network may connect to this computer now"
                    : "Only this computer can open the app now");
        } finally {
            pending.decrementAndGet();
        }
    }

    private boolean listen(boolean allow) {
        try {
            connector.listenOn(NetworkAccessFile.listenAddress(allow));
            return true;
        } catch (Exception e) {
            // The first failure is kept, so a failed undo does not hide NOT_SAVED.
            if (problem == null) {
                // A BindException anywhere in the causes means the port is taken on the new
                // address.
                problem = !allow ? "STOP_FAILED"
                        : causedBy(e, BindException.class) ? "PORT_IN_USE" : "LISTEN_FAILED";
            }
            log.warn("Could not {} other devices: {}", allow ? "allow" : "stop",
                    ServerConnector.rootMessage(e));
            return false;
        }
    }

    private boolean forgetFile() {
        try {
            Files.deleteIfExists(settingsFile);
            return true;
        } catch (IOException | RuntimeException e) {
            log.warn("Could not remove {}: other devices may be allowed again after a restart",
                    settingsFile);
            return false;
        }
    }

    private boolean save(boolean allow) {
        try {
            NetworkAccessFile.write(settingsFile, allow);
            return true;
        } catch (RuntimeException e) {
            problem = "NOT_SAVED";
            log.warn("Could not save whether other devices may connect: {}",
                    ServerConnector.rootMessage(e));
            return false;
        }
    }

    /** The change is made from the computer itself, not from another device on the network. */
    private static boolean canChangeFrom(String remoteAddress) {
        // Only loopback counts; the computer's own network address, or an unreadable one, does
        // not.
        return LocalAddresses.literal(remoteAddress).map(InetAddress::isLoopbackAddress).orElse(false);
    }

    /** Whether this cause or one of its own causes is of this kind. */
    private static boolean causedBy(Throwable error, Class<? extends Throwable> type) {
        // A cause that is its own cause ends the walk instead of looping.
        for (Throwable cause = error; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            if (type.isInstance(cause)) {
                return true;
            }
        }
        return false;
    }
}
