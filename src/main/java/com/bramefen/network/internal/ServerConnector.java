package com.bramefen.network.internal;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * The connector serving other devices: found once the server is up, and able to be told to listen
 * on another address afterwards, keeping its port.
 */
@Component
class ServerConnector implements ApplicationListener<ServletWebServerInitializedEvent> {

    private static final Logger log = LoggerFactory.getLogger(ServerConnector.class);

    /**
     * Three attempts 5 seconds apart: about 15 seconds without a listener before the application
     * exits.
     */
    private static final Duration RETRY = Duration.ofSeconds(5);
    private static final int ATTEMPTS = 3;

    /** Kept to restart the application when the server cannot be brought back. */
    private final ApplicationContext context;

    private volatile Connector connector;

    ServerConnector(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void onApplicationEvent(ServletWebServerInitializedEvent event) {
        // A context with a server namespace, such as a separate management server, is not the
        // app's own server.
        if (event.getApplicationContext().getServerNamespace() != null) {
            return;
        }
        if (!(event.getWebServer() instanceof TomcatWebServer tomcat)) {
            return;
        }
        int port = tomcat.getPort();
        Service service = tomcat.getTomcat().getService();
        for (Connector candidate : service.findConnectors()) {
            // Only the connector on the port the server reports; any other connector is left
            // alone.
            if (candidate.getLocalPort() != port) {
                continue;
            }
            Optional<AbstractProtocol<?>> protocol = protocol(candidate);
            // Only a connector whose listening address can be read and changed.
            if (protocol.isPresent()) {
                // If several match, the last one found is kept.
                this.connector = candidate;
            }
        }
    }

    boolean isPresent() {
        return connector != null;
    }

    OptionalInt port() {
        Connector current = connector;
        // An unbound connector reports a negative local port, which counts as unknown.
        return current != null && current.getLocalPort() > 0
                ? OptionalInt.of(current.getLocalPort())
                : OptionalInt.empty();
    }

    /** The address currently listened on, empty being every address. */
    Optional<String> address() {
        return Optional.ofNullable(connector)
                .flatMap(ServerConnector::protocol)
                .map(AbstractProtocol::getAddress)
                .map(InetAddress::getHostAddress);
    }

    /**
     * Listens on the given address, on the port already in use. Setting the address alone does not
     * move anything: the socket is created at start and tied to the address it had. On a failure it
     * is put back and listened again on where it was.
     */
    synchronized void listenOn(String host) throws Exception {
        Connector current = connector;
        if (current == null) {
            return;
        }
        // Cannot be empty: only connectors with such a protocol are kept.
        AbstractProtocol<?> protocol = protocol(current).orElseThrow();

        InetAddress previous = protocol.getAddress();
        InetAddress target = InetAddress.getByName(host);
        // A null address (every address) equals only null, so asking for the current place does
        // not restart anything.
        if (Objects.equals(previous, target)) {
            return;
        }
        // A port configured as 0 was picked by the system; keep it, or the address on the other devices changes.
        int port = current.getLocalPort();
        // Once stopped, the connector would otherwise ask the system for a new port.
        if (current.getPort() == 0 && port > 0) {
            current.setPort(port);
        }

        log.info("The server stops listening on {} and listens on {}:{}",
                describe(previous), host, port);
        try {
            // The address may only change while stopped; the new one takes effect when started.
            current.stop();
            protocol.setAddress(target);
            current.start();
            requireStarted(current);
        } catch (LifecycleException | RuntimeException e) {
            log.warn("The server cannot listen on {}:{} ({}); it listens on {} again",
                    host, port, rootMessage(e), describe(previous));
            // Put back before starting again. The original failure is then rethrown, so the caller
            // records why the move did not work.
            protocol.setAddress(previous);
            startAgain(current);
            throw e;
        }
    }

    /**
     * Brings the connector back on where it was, trying again a few times. If it still will not,
     * the application exits so that the service manager starts it again.
     */
    private void startAgain(Connector connector) {
        for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
            try {
                connector.start();
                requireStarted(connector);
                return;
            } catch (LifecycleException | RuntimeException e) {
                log.error("The server could not listen again (attempt {} of {}): {}",
                        attempt, ATTEMPTS, rootMessage(e));
                try {
                    // Also waits after the last failed attempt before giving up.
                    Thread.sleep(RETRY);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    // An interrupt gives up without exiting the application, leaving the connector
                    // down.
                    return;
                }
            }
        }

        log.error("The server cannot listen at all; it stops so that the service manager starts it again");
        if (context != null) {
            restartThread(context).start();
        }
    }

    static Thread restartThread(ApplicationContext context) {
        // Exits from a thread of its own, so that closing the application does not wait on the
        // thread that asks for it.
        Thread thread = new Thread(
                () -> System.exit(SpringApplication.exit(context, () -> 1)),
                "network-restart");
        // Not a daemon, so the JVM cannot finish before the context is closed and exit is called.
        thread.setDaemon(false);
        return thread;
    }

    /** start() does not always throw when a connector does not come up: it simply is not listening. */
    private static void requireStarted(Connector connector) throws LifecycleException {
        if (!LifecycleState.STARTED.equals(connector.getState())) {
            throw new LifecycleException("The connector did not start (" + connector.getState() + ")");
        }
    }

    private static Optional<AbstractProtocol<?>> protocol(Connector connector) {
        ProtocolHandler handler = connector.getProtocolHandler();
        return handler instanceof AbstractProtocol<?> protocol ? Optional.of(protocol) : Optional.empty();
    }

    private static String describe(InetAddress address) {
        // A null address means the connector listens on every address.
        return address == null ? "all addresses" : address.getHostAddress();
    }

    static String rootMessage(Throwable error) {
        Throwable root = error;
        // Stops at a cause that refers to itself.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
