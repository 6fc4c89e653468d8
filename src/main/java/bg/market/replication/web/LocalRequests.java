package bg.market.replication.web;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Recognises requests made by this machine itself.
 *
 * <p>A request counts as local only when its remote address and every address named in
 * {@code X-Forwarded-For} and in the {@code for=} parameters of {@code Forwarded} is a loopback,
 * wildcard or own interface address.
 */
public final class LocalRequests {
    /**
     * Checks only the shape; the octet range is left to InetAddress.
     */
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    /**
     * Any run of hex digits, dots and colons that contains at least one colon.
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    /** How long the local address set stays valid. */
    private static final long REFRESH_MILLIS = 60_000;

    private static volatile Set<InetAddress> ownAddresses = Set.of();
    /**
     * Starts at 0, so the first lookup reads the interfaces.
     */
    private static volatile long ownAddressesReadAt;

    private LocalRequests() {
    }

    /**
     * Whether the request came from this machine, through whatever proxies sit in front of it.
     */
    public static boolean isLocal(HttpServletRequest request) {
        // The direct peer must be this machine
        if (!isThisMachine(request.getRemoteAddr())) {
            return false;
        }
        // Every forwarded hop must be this machine too
        for (String header : Collections.list(request.getHeaders("X-Forwarded-For"))) {
            // A missing header gives an empty list. An empty entry, as in "a,,b", fails the
            // pattern and makes the request non-local.
            for (String address : header.split(",")) {
                if (!isThisMachine(address)) {
                    return false;
                }
            }
        }
        // RFC 7239 Forwarded: only the for= parameters are checked
        for (String header : Collections.list(request.getHeaders("Forwarded"))) {
            for (String element : header.split(",")) {
                for (String pair : element.split(";")) {
                    String part = pair.trim();
                    // Parameter names match case-insensitively, so "For=" counts too. Values such
                    // as "unknown" are not addresses and make the request non-local.
                    if (part.regionMatches(true, 0, "for=", 0, 4) && !isThisMachine(part.substring(4))) {
                        return false;
                    }
                }
            }
        }
        // Without forwarding headers, the remote address alone decides.
        return true;
    }

    /**
     * Whether {@code raw} (an IP string, optionally quoted, bracketed or carrying a port) IS one of this machine's own addresses.
     */
    public static boolean isThisMachine(String raw) {
        if (raw == null) {
            return false;
        }
        // Quotes come from Forwarded values such as "[::1]:443".
        String address = raw.trim().replace("\"", "");
        if (address.startsWith("[")) {
            // bracketed IPv6, optionally with a port: [::1]:443
            int end = address.indexOf(']');
            if (end < 0) {
                return false;
            }
            address = address.substring(1, end);
        } else if (address.indexOf(':') == address.lastIndexOf(':') && address.indexOf(':') > 0) {
            // one colon only: IPv4 with a port
            address = address.substring(0, address.indexOf(':'));
        }
        // Remove the scope id if present, e.g. fe80::1%eth0
        int scope = address.indexOf('%');
        if (scope > 0) {
            address = address.substring(0, scope);
        }
        // Only literal addresses, so InetAddress.getByName never does a name lookup
        if (!IPV4.matcher(address).matches() && !IPV6.matcher(address).matches()) {
            return false;
        }
        try {
            // Loopback and the wildcard address are always this machine
            InetAddress parsed = InetAddress.getByName(address);
            return parsed.isLoopbackAddress()
                    || parsed.isAnyLocalAddress()
                    // This machine's interface addresses, re-read at most once per REFRESH_MILLIS
                    || ownAddresses().contains(parsed);
        } catch (Exception notAnAddress) {
            return false;
        }
    }

    private static Set<InetAddress> ownAddresses() {
        long now = System.currentTimeMillis();
        // Concurrent callers may both re-read; each stores a whole new set, and the last write
        // wins.
        if (now - ownAddressesReadAt > REFRESH_MILLIS) {
            Set<InetAddress> addresses = new HashSet<>();
            try {
                for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    addresses.addAll(Collections.list(network.getInetAddresses()));
                }
            } catch (SocketException unreadable) {
                // The timestamp is not advanced, so the next call tries again.
                return ownAddresses;
            }
            // An immutable copy, published through the volatile field.
            ownAddresses = Set.copyOf(addresses);
            ownAddressesReadAt = now;
        }
        return ownAddresses;
    }
}
