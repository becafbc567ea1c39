package com.bramefen.network.internal;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Which addresses belong to the networks this computer is on right now.
 *
 * <p>The subnets are read from the network adapters and reused for {@link #LOOK_AGAIN}, so a
 * network change is picked up without a restart and busy requests do not walk the adapter list
 * each time. Unlike the addresses shown to other devices, virtual adapters are included here.
 */
@Component
public class LocalNetworks {

    private static final Duration LOOK_AGAIN = Duration.ofSeconds(30);

    private volatile Known known;

    /**
     * Whether any of this computer's current networks contains {@code from}. IPv4 addresses are
     * only matched against IPv4 networks, IPv6 against IPv6.
     *
     * @param from the peer address
     * @return true when one of the current networks contains it
     */
    public boolean contains(InetAddress from) {
        for (Subnet subnet : subnets()) {
            if (subnet.contains(from)) {
                return true;
            }
        }
        return false;
    }

    private List<Subnet> subnets() {
        var current = known;
        long now = System.nanoTime();
        if (current == null || now - current.foundAt() > LOOK_AGAIN.toNanos()) {
            current = new Known(find(), now);
            known = current;
        }
        return current.subnets();
    }

    /** The subnets of every usable adapter, virtual ones included. */
    private static List<Subnet> find() {
        var found = new ArrayList<Subnet>();
        try {
            NetworkInterface.networkInterfaces()
                    .filter(LocalNetworks::isUsable)
                    .forEach(nic -> nic.getInterfaceAddresses().forEach(assigned -> {
                        Subnet.of(assigned.getAddress(), assigned.getNetworkPrefixLength())
                                .ifPresent(found::add);
                    }));
        } catch (SocketException e) {
            // Without the adapter list no network is known, so no address is contained.
        }
        return List.copyOf(found);
    }

    private static boolean isUsable(NetworkInterface nic) {
        try {
            return nic.isUp() && !nic.isLoopback() && !nic.isPointToPoint();
        } catch (SocketException e) {
            return false;
        }
    }

    private record Known(List<Subnet> subnets, long foundAt) {}

    /** A network: an address in it and how many leading bits are fixed. */
    record Subnet(byte[] network, int prefix) {

        /** The subnet of an adapter address, or empty when the prefix is out of range. */
        static Optional<Subnet> of(InetAddress address, int prefix) {
            int minimum = address instanceof Inet4Address ? 8 : 32;
            int bits = address.getAddress().length * 8;
            if (prefix < minimum || prefix > bits) {
                // Prefixes shorter than /8 (IPv4) or /32 (IPv6) are too wide to count as a local network.
                return Optional.empty();
            }
            return Optional.of(new Subnet(address.getAddress(), prefix));
        }

        boolean contains(InetAddress other) {
            byte[] candidate = other.getAddress();
            if (candidate.length != network.length) {
                // Different address families never match.
                return false;
            }
            int whole = prefix / 8;
            for (int i = 0; i < whole; i++) {
                if (candidate[i] != network[i]) {
                    return false;
                }
            }
            int rest = prefix % 8;
            if (rest == 0) {
                return true;
            }
            // Mask the partial octet after the whole ones.
            int mask = (0xff << (8 - rest)) & 0xff;
            return (candidate[whole] & mask) == (network[whole] & mask);
        }
    }
}
