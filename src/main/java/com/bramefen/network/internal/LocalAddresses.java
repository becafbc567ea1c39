package com.bramefen.network.internal;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Questions about addresses: this computer's own, and whether an address is on a local network.
 *
 * <ul>
 *   <li><b>Which addresses are mine right now?</b> {@link #ownAddresses} - remembered only
 *       briefly, since the computer may change networks while running.</li>
 *   <li><b>Which of them should be shown to other devices?</b> {@link #ofThisComputer} - local
 *       IPv4 addresses of real adapters, virtual ones only when nothing else exists.</li>
 *   <li><b>Is this address on a local network?</b> {@link #isLocalNetwork} - loopback,
 *       site-local, link-local and IPv6 unique-local.</li>
 *   <li><b>Does this address name this computer?</b> {@link #isThisComputer}.</li>
 * </ul>
 */
final class LocalAddresses {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /** Adapter names of tunnels, VPNs, hypervisors, containers and similar virtual adapters. */
    private static final Pattern VIRTUAL_ADAPTER = Pattern.compile(
            "(?i).*(virtualbox|vboxnet|vmware|vmnet|hyper-v|vethernet|docker|wsl|npcap|tap-|tun\\d|utun"
                    + "|wireguard|tailscale|zerotier|openvpn|vpn|bluetooth|bridge|br-|virbr|veth|podman"
                    + "|awdl|llw|anpi).*");

    /** How long the list of this computer's own addresses is reused. */
    private static final Duration OWN_ADDRESSES_FOR = Duration.ofSeconds(30);

    private LocalAddresses() {}

    /**
     * The text as an IP address literal, or empty when it does not look like one. Text that is not
     * shaped like an IPv4 or IPv6 literal is rejected before {@link InetAddress#getByName}, so host
     * names are not looked up.
     */
    static Optional<InetAddress> literal(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String text = value.strip();
        // Only fully bracketed text is unwrapped: "[::1]" becomes "::1".
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        // Host names such as "example.com" contain neither a colon nor the dotted-quad shape, so
        // they return empty without a lookup.
        if (!IPV4.matcher(text).matches() && text.indexOf(':') < 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(InetAddress.getByName(text));
        } catch (UnknownHostException e) {
            return Optional.empty();
        }
    }

    /**
     * Whether an address is on a local network.
     *
     * <p>Everything {@code InetAddress} already recognises - loopback, site-local, link-local -
     * plus IPv6 unique-local (fc00::/7), which Java has no predicate for.
     */
    static boolean isLocalNetwork(InetAddress address) {
        return address.isLoopbackAddress()
                || address.isSiteLocalAddress()
                || address.isLinkLocalAddress()
                || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc);
    }

    /** True for loopback, the wildcard address, and any address this computer currently has. */
    static boolean isThisComputer(InetAddress address) {
        return address.isLoopbackAddress() || address.isAnyLocalAddress() || ownAddresses().contains(address);
    }

    /** The computer's current addresses, briefly cached: see {@link #OWN_ADDRESSES_FOR}. */
    private static volatile OwnAddresses ownAddresses;

    private record OwnAddresses(Set<InetAddress> addresses, long foundAt) {}

    private static Set<InetAddress> ownAddresses() {
        // Read the volatile field once, so the age check and the returned set come from the same
        // snapshot. Threads refreshing at the same time each scan, and the last write wins.
        var cached = ownAddresses;
        long now = System.nanoTime();
        // Only the difference of two nanoTime readings is meaningful, and subtracting before
        // comparing stays correct even if the counter wraps.
        if (cached == null || now - cached.foundAt() > OWN_ADDRESSES_FOR.toNanos()) {
            var found = new HashSet<InetAddress>();
            try {
                NetworkInterface.networkInterfaces()
                        .forEach(nic -> nic.inetAddresses().forEach(found::add));
            } catch (SocketException e) {
                // Without the interface list, only loopback and the wildcard count as this computer.
            }
            // The set is immutable, and an address reported by several adapters is kept once.
            cached = new OwnAddresses(Set.copyOf(found), now);
            ownAddresses = cached;
        }
        return cached.addresses();
    }

    /**
     * The local IPv4 addresses worth showing, best first (see {@link Candidate#preference}), then
     * in adapter order. Addresses of virtual-looking adapters are offered only when nothing else
     * exists, and loopback never.
     */
    static List<String> ofThisComputer() {
        List<Candidate> all;
        try {
            var collected = new ArrayList<Candidate>();
            NetworkInterface.networkInterfaces()
                    .filter(LocalAddresses::isUsable)
                    .forEach(nic ->
                    nic.inetAddresses()
                            .filter(address -> address instanceof Inet4Address
                                            && isLocalNetwork(address)
                                            && !address.isLoopbackAddress())
                            .forEach(address -> collected.add(new Candidate(address, nic.getIndex(), isVirtual(nic)))));
            all = collected;
        } catch (SocketException e) {
            // When the adapter list cannot be read, nothing is offered.
            return List.of();
        }
        // Offer virtual adapters only when no real one has an address.
        boolean realExists = all.stream().anyMatch(candidate -> !candidate.virtual());
        return all.stream()
                .filter(candidate -> !realExists || !candidate.virtual())
                .sorted(Comparator.comparingInt(Candidate::preference).thenComparingInt(Candidate::index))
                .map(candidate -> candidate.address().getHostAddress())
                .distinct()
                .toList();
    }

    /** Adapters that are up, and neither loopback, point-to-point nor reported as virtual. */
    private static boolean isUsable(NetworkInterface nic) {
        try {
            return nic.isUp() && !nic.isLoopback() && !nic.isPointToPoint() && !nic.isVirtual();
        } catch (SocketException e) {
            // An adapter whose state cannot be read is skipped, not offered.
            return false;
        }
    }

    /** Recognises virtual adapters by name, for those the system does not report as virtual. */
    private static boolean isVirtual(NetworkInterface nic) {
        // The name and display name are both checked, so a match in either counts. ROOT keeps case
        // folding independent of the default locale.
        String identity = (nic.getName() + " " + nic.getDisplayName()).toLowerCase(Locale.ROOT);
        return VIRTUAL_ADAPTER.matcher(identity).matches();
    }

    /**
     * @param address the address
     * @param index the adapter's index
     * @param virtual matches {@link #VIRTUAL_ADAPTER}
     */
    private record Candidate(InetAddress address, int index, boolean virtual) {

        /** Lower wins: 0 for 192.168/16, 1 for 10/8, 3 for link-local 169.254/16, 2 for the rest. */
        int preference() {
            byte[] octets = address.getAddress();
            // Masking turns the signed byte into 0-255. Without it, 192 would read as -64 and
            // never match.
            int first = octets[0] & 0xff;
            int second = octets[1] & 0xff;
            if (first == 192 && second == 168) {
                return 0;
            }
            if (first == 10) {
                return 1;
            }
            if (first == 169 && second == 254) {
                return 3;
            }
            return 2;
        }
    }
}
