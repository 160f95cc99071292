/*
 * Turns raw connection error text into structured failure records, and also chooses the tunnel
 * implementation, the Wi-Fi gateway and the login grace state that VPN start depends on. Error
 * text goes through classifyError into a bucket, and failureFromMessage turns that bucket into a
 * CallDispatcher built from a code, stage, title and detail. gatewayFailureFromMessage then
 * reshapes many of those into a gateway_unreachable result for the Wi-Fi gateway path. Each
 * failure is built by failure, which narrows the stage to eight known names. Login bootstrap state
 * lives in the LOGIN_BOOTSTRAP preferences file: markInactive and clearLoginState write it, and
 * graceRemaining reads it. Gateway discovery collects default routes from each non-VPN Wi-Fi
 * network and lets pickGateway rank them.
 */
package app.aoa;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;

import app.log.Log2;
import app.mode.TunnelModeSelector;
import app.net.CallDispatcher;
import app.relay.RelayTunnel;

import com.zalreza.solbelia.net.MainService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

/**
 * Static factory for tunnels and shared helpers for classifying connection
 * failures, login bootstrap state and Wi-Fi gateway discovery.
 */
public abstract class TunnelFactory {

    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), the window graceRemaining measures
     * from the stored connect or start time.
     */
    private static final long DISCONNECT_GRACE_MILLIS = 10L * 60L * 1000L;
    /**
     * One VpnManager shared through this field, so anyone reaching it through here sees the same
     * pendingConfig and dialogShowing state.
     */
    public static final VpnManager vpnManager = new VpnManager();

    /**
     * Volatile, so a write from one thread is seen by readers on other threads without locking.
     */
    public static volatile boolean restartPending;

    /**
     * Classifies a raw transport error message into a stable bucket name.
     * The message is lowercased here before matching.
     */
    public static String classifyError(String error) {
        // A null error is treated like an empty one and ends as "unknown".
        String message = error == null ? "" : error.toLowerCase(Locale.US);
        // Checks run in a fixed order and the first match wins, so a message naming two causes
        // lands in the earlier bucket. For example, "permission denied after timeout" becomes
        // "permission", not "timeout".
        if (containsAny(message, "permission", "denied", "securityexception", "eacces", "eperm")) {
            return "permission";
        }
        if (containsAny(message, "timeout", "timed out", "sockettimeoutexception", "etimedout",
                "half-dead", "no downlink")) {
            return "timeout";
        }
        if (containsAny(message, "refused", "econnrefused")) {
            return "refused";
        }
        if (containsAny(message, "dns", "resolve", "unknown host", "unknownhost", "eai_noname")) {
            return "dns";
        }
        if (containsAny(
                message,
                "no usb",
                "usb service unavailable",
                "usb disconnected",
                "usb disconnect",
                "usb detached",
                "accessory detached",
                "accessory not attached",
                "accessory missing",
                "accessory unavailable",
                "openaccessory returned null",
                "opendevice returned null",
                "no compatible usb"
        )) {
            return "usb_missing";
        }
        if (containsAny(message,
                "authentication failed",
                "encryption failed",
                "decryption failed",
                "invalid encrypted tunnel",
                "unexpected tunnel ciphertext",
                "unexpected tunnel plaintext")) {
            return "auth";
        }
        // These protocol phrases are tested before the generic USB I/O words. So "frame exceeds
        // usb transfer buffer" becomes "protocol" even though it also contains "usb transfer".
        if (containsAny(message,
                "invalid tunnel packet",
                "sync magic not found",
                "frame exceeds usb transfer buffer")) {
            return "protocol";
        }
        if (containsAny(message, "bulktransfer", "claiminterface", "usb transfer")) {
            return "usb_io";
        }
        // The NoRouteToHostException messages raised by findWifiGateway begin with "No route to
        // host" and match nothing earlier, so they land in this bucket.
        if (containsAny(message,
                "network unreachable",
                "no route to host",
                "host unreachable",
                "enetunreach",
                "ehostunreach")) {
            return "network_unreachable";
        }
        // Broad words such as "closed" and "reset" are checked after all the named buckets above,
        // so the more specific phrases take priority.
        if (containsAny(message,
                "closed",
                "reset",
                "broken pipe",
                "eof",
                "end of stream",
                "connection abort",
                "econnaborted",
                "shutdown",
                "not connected",
                "enotconn",
                "interrupted")) {
            return "disconnected";
        }
        // Any non-empty text that matched nothing is a generic "io" failure; only an empty or null
        // message is "unknown".
        return message.isEmpty() ? "unknown" : "io";
    }

    /**
     * Matching is case-sensitive, so callers pass lowercased text against lowercase needles. The
     * message must be non-null, or contains throws.
     */
    public static boolean containsAny(String message, String... needles) {
        for (String needle : needles) {
            if (message.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces "ClassName: message <- CauseClassName: causeMessage". It follows only the direct
     * cause, trims messages and leaves out blank ones; a null error gives "".
     */
    public static String describeException(IOException error) {
        if (error == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(error.getClass().getName());
        String message = error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            builder.append(": ").append(message.trim());
        }
        Throwable cause = error.getCause();
        // The identity check skips a cause that points back at the exception itself.
        if (cause != null && cause != error) {
            builder.append(" <- ").append(cause.getClass().getName());
            String causeMessage = cause.getMessage();
            if (causeMessage != null && !causeMessage.trim().isEmpty()) {
                builder.append(": ").append(causeMessage.trim());
            }
        }
        return builder.toString();
    }

    /**
     * Removes every key in the bootstrap file, including active, connectedAt and startedAt.
     * Afterwards graceRemaining returns 0 and checkLogin needs a real login.
     */
    public static void clearLoginState(Context context) {
        loginPrefs(context).edit().clear().apply();
    }

    /**
     * Maps a stored reason code back to a full failure. Process codes go through processFailure,
     * and gateway_unreachable goes through gatewayUnreachable with stage connect. reasonCode must
     * be non-null, since a switch on a null String throws NullPointerException; any other
     * unrecognised code gives the generic unknown failure.
     */
    public static CallDispatcher failureForReason(String reasonCode) {
        switch (reasonCode) {
            case "connection_interrupted": return failure("connection_interrupted", "relay", "The connection was interrupted while the tunnel was active.", "relay_disconnected");
            case "protocol_error": return failure("protocol_error", "handshake", "The phone and peer device did not agree on the tunnel protocol.", "relay_protocol");
            case "authentication_failed": return failure("authentication_failed", "auth", "The secure tunnel authentication did not complete successfully.", "relay_auth");
            case "usb_io_error": return failure("usb_io_error", "relay", "An input or output operation on the USB connection failed.", "relay_usb_io");
            case "connection_io_error": return failure("connection_io_error", "tunnel", "The connection channel failed during input or output.", "relay_io");
            case "connection_timeout": return failure("connection_timeout", "connect", "The computer or relay did not respond before the connection timed out.", "relay_timeout");
            case "permission_denied": return failure("permission_denied", "discovery", "Android did not grant the permission required to open the connection.", "relay_permission");
            case "connection_refused": return failure("connection_refused", "connect", "The target was reachable but refused the connection.", "relay_refused");
            case "network_unreachable": return failure("network_unreachable", "connect", "Android has no available route to the connection target.", "relay_network_unreachable");
            case "gateway_unreachable": return gatewayUnreachable("connect", "relay_network_unreachable");
            case "dns_resolution_failed": return failure("dns_resolution_failed", "resolve", "Android could not resolve the relay server address.", "relay_dns");
            case "adb_forwarding_unavailable": return failure("adb_forwarding_unavailable", "connect", "The phone's local ADB forwarding entry is unavailable; the desktop relay has not been reached.", "relay_refused");
            case "app_process_failure": return processFailure("app_failure");
            case "system_process_exit": return processFailure("system_exit");
            case "process_exit_unknown": return processFailure("unknown");
            case "pc_not_detected": return failure("pc_not_detected", "discovery", "Android did not detect a responding SolbeLia computer app.", "relay_pc_not_detected");
            case "usb_device_missing": return failure("usb_device_missing", "discovery", "Android could not find an attached USB accessory or tethering device.", "relay_usb_missing");
            default: return failure("unknown", "unknown", "Android could not determine a specific connection failure.", "relay_unknown");
        }
    }

    /**
     * Rebuilds a stored failure with the stage it was being prepared in, and swaps the title where
     * that stage changes what the failure means.
     */
    public static CallDispatcher failureForStage(String reasonCode, String preparedStage) {
        CallDispatcher base = failureForReason(reasonCode);
        // The base failure's code, stage, title and detail are read back from its executorService,
        // readyAsyncCalls, runningAsyncCalls and syncCalls fields.
        String code = (String) base.executorService;
        // An unrecognised stage keeps the stage of the base failure.
        String stage = preparedStage == null ? (String) base.readyAsyncCalls : switch (preparedStage) {
            case "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel" -> preparedStage;
            default -> (String) base.readyAsyncCalls;
        };
        // An unknown failure keeps its own stage and title, whatever stage was passed in.
        if ("unknown".equals(code)) {
            return base;
        }
        // Gateway failures recompute their title from the new stage. For example, stage
        // "handshake" gives the handshake-incomplete title.
        if ("gateway_unreachable".equals(code)) {
            return gatewayUnreachable(stage, (String) base.syncCalls);
        }
        if ("connection_timeout".equals(code) && "healthcheck".equals(stage)) {
            return failure(code, stage, "The connection stopped receiving data during its health check.", (String) base.syncCalls);
        }
        if ("connection_interrupted".equals(code) && "handshake".equals(stage)) {
            return failure(code, stage, "The peer closed the connection before the relay handshake completed.", (String) base.syncCalls);
        }
        // All other codes keep the base title and detail but take the resolved stage.
        return failure(code, stage, (String) base.runningAsyncCalls, (String) base.syncCalls);
    }

    /**
     * With an empty reason, emptyMeansNoPc decides between "PC not detected" and a plain unknown
     * failure. Otherwise the reason is bucketed by classifyError, and the detail becomes "relay_"
     * plus the bucket, e.g. "relay_dns".
     */
    public static CallDispatcher failureFromMessage(String reason, String stage, boolean emptyMeansNoPc) {
        // Reasons that are blank or only whitespace count as empty after trimming.
        String raw = reason == null ? "" : reason.trim();
        if (raw.isEmpty()) {
            return emptyMeansNoPc ? failure("pc_not_detected", "discovery", "Android did not detect a responding SolbeLia computer app.", "relay_pc_not_detected")
                    : failure("unknown", "unknown", "Android could not determine a specific connection failure.", "relay_unknown");
        }
        // This lowercased copy serves the extra phrase checks below; classifyError lowercases raw
        // on its own.
        String normalized = raw.toLowerCase(Locale.US);
        String category = classifyError(raw);
        String reasonCode = "relay_" + category;
        return switch (category) {
            case "permission" -> failure("permission_denied", "discovery", "Android did not grant the permission required to open the connection.", reasonCode);
            case "timeout" -> {
                // These words move the stage to healthcheck only inside a timeout. For example,
                // "half-dead link" classifies as timeout and then gets stage healthcheck, whatever
                // stage was passed.
                boolean healthCheck = containsAny(normalized, "half-dead", "no downlink", "healthcheck", "heartbeat");
                // Each bucket has its own fallback for a null or unrecognised stage: connect here,
                // relay for disconnects and USB I/O, and tunnel for generic I/O.
                String safeStage = healthCheck ? "healthcheck" : (stage == null ? "connect" : switch (stage) {
                    case "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel" -> stage;
                    default -> "connect";
                });
                yield failure("connection_timeout", safeStage, healthCheck ? "The connection stopped receiving data during its health check." : "The computer or relay did not respond before the connection timed out.", reasonCode);
            }
            // A refusal from the ADB reverse local socket is reported as missing forwarding rather
            // than as a refusal by the target.
            case "refused" -> normalized.contains("adb reverse local socket unavailable")
                    ? failure("adb_forwarding_unavailable", "connect", "The phone's local ADB forwarding entry is unavailable; the desktop relay has not been reached.", "relay_refused")
                    : failure("connection_refused", "connect", "The target was reachable but refused the connection.", reasonCode);
            case "network_unreachable" -> failure("network_unreachable", "connect", "Android has no available route to the connection target.", reasonCode);
            case "dns" -> failure("dns_resolution_failed", "resolve", "Android could not resolve the relay server address.", reasonCode);
            case "auth" -> failure("authentication_failed", "auth", "The secure tunnel authentication did not complete successfully.", reasonCode);
            case "protocol" -> failure("protocol_error", "handshake", "The phone and peer device did not agree on the tunnel protocol.", reasonCode);
            case "disconnected" -> {
                String safeStage = stage == null ? "relay" : switch (stage) {
                    case "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel" -> stage;
                    default -> "relay";
                };
                // A disconnect during the handshake gets the peer-closed-early title; at any other
                // stage it gets the interrupted-while-active title.
                yield failure("connection_interrupted", safeStage, "handshake".equals(safeStage) ? "The peer closed the connection before the relay handshake completed." : "The connection was interrupted while the tunnel was active.", reasonCode);
            }
            case "usb_io" -> {
                String safeStage = stage == null ? "relay" : switch (stage) {
                    case "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel" -> stage;
                    default -> "relay";
                };
                yield failure("usb_io_error", safeStage, "An input or output operation on the USB connection failed.", reasonCode);
            }
            case "io" -> {
                String safeStage = stage == null ? "tunnel" : switch (stage) {
                    case "discovery", "resolve", "connect", "handshake", "auth", "healthcheck", "relay", "tunnel" -> stage;
                    default -> "tunnel";
                };
                yield failure("connection_io_error", safeStage, "The connection channel failed during input or output.", reasonCode);
            }
            case "usb_missing" -> failure("usb_device_missing", "discovery", "Android could not find an attached USB accessory or tethering device.", reasonCode);
            default -> failure("unknown", "unknown", "Android could not determine a specific connection failure.", "relay_unknown");
        };
    }

    /**
     * Turns a process-exit reason into a failure. The detail is process_killed in all three
     * outcomes, and only the two recognised reasons get stage tunnel.
     */
    public static CallDispatcher processFailure(String reasonCode) {
        if ("app_failure".equals(reasonCode)) {
            return failure("app_process_failure", "tunnel", "The SolbeLia app process failed while the tunnel was active.", "process_killed");
        }
        if ("system_exit".equals(reasonCode)) {
            return failure("system_process_exit", "tunnel", "Android stopped the SolbeLia process while the tunnel was active.", "process_killed");
        }
        return failure("process_exit_unknown", "unknown", "The previous SolbeLia process ended without a VPN disconnect callback; the exact cause is unknown.", "process_killed");
    }

    /**
     * Classifies like failureFromMessage with emptyMeansNoPc false, then rewrites
     * reachability-type failures as gateway_unreachable for the Wi-Fi gateway path.
     */
    public static CallDispatcher gatewayFailureFromMessage(String reason, String stage) {
        CallDispatcher relayFailure = failureFromMessage(reason, stage, false);
        // Listed codes leave the switch and are rewritten below. Interruption and I/O errors are
        // rewritten only in the handshake stage. Every other code, such as authentication_failed
        // or protocol_error, is returned unchanged.
        switch ((String) relayFailure.executorService) {
            case "connection_refused", "unknown", "pc_not_detected", "dns_resolution_failed",
                    "usb_io_error", "network_unreachable", "adb_forwarding_unavailable",
                    "connection_timeout", "usb_device_missing" -> {
                // reported as an unreachable gateway below
            }
            case "connection_interrupted", "connection_io_error" -> {
                if (!"handshake".equals(stage)) return relayFailure;
            }
            default -> {
                return relayFailure;
            }
        }
        // The stage comes from the caller's argument, not from the relay failure, and falls back
        // to connect.
        String preparedStage = stage == null ? "connect" : switch (stage) {
            case "discovery", "resolve", "connect", "handshake", "auth",
                    "healthcheck", "relay", "tunnel" -> stage;
            default -> "connect";
        };
        // A generic relay_unknown detail becomes relay_network_unreachable. For example, an empty
        // reason with a null stage classifies as unknown/relay_unknown and ends as
        // gateway_unreachable, stage connect, detail relay_network_unreachable.
        String networkCode = relayFailure.syncCalls.equals("relay_unknown") ? "relay_network_unreachable" : (String) relayFailure.syncCalls;
        return gatewayUnreachable(preparedStage, networkCode);
    }

    /**
     * The title depends on the stage. Discovery means no Wi-Fi IPv4 gateway was found, handshake
     * means the relay handshake did not finish, and any other stage means the gateway phone could
     * not be reached.
     */
    public static CallDispatcher gatewayUnreachable(String stage, String networkCode) {
        return failure("gateway_unreachable", stage,
                "discovery".equals(stage) ? "Android could not find a physical Wi-Fi network with an IPv4 gateway."
                        : "handshake".equals(stage) ? "The Wi-Fi gateway connection did not complete the relay handshake."
                        : "Android could not reach the SolbeLia gateway phone over Wi-Fi.",
                networkCode);
    }

    /**
     * The result of TunnelModeSelector.select, not the raw mode, chooses the implementation; any
     * value other than 1 to 4 opens a RelayTunnel.
     */
    public static Tunnel createTunnel(int mode, Context context, MainService service) {
        switch (TunnelModeSelector.select(mode)) {
            case 4: return new WifiGatewayTunnel(context, service);
            // The static session is cleared before construction, so the new RndisTunnel does not
            // start with a session left by an earlier one.
            case 3: RndisTunnel.session = null; return new RndisTunnel();
            case 1: return new AoaTunnel(context);
            case 2: {
                UsbHostTunnel tunnel = new UsbHostTunnel();
                // The application context is stored instead of the caller's, so the tunnel keeps
                // no reference to a shorter-lived component such as an activity.
                tunnel.context = context.getApplicationContext();
                return tunnel;
            }
            default:
                Log2.info(null, "RelayTunnel", "Opening a new relay tunnel...");
                return new RelayTunnel(17);
        }
    }

    /**
     * Going through the application context makes every caller share one private LOGIN_BOOTSTRAP
     * file, the same one markInactive opens directly.
     */
    public static SharedPreferences loginPrefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences("LOGIN_BOOTSTRAP", Context.MODE_PRIVATE);
    }

    /**
     * Returns how much of the ten-minute grace is left, in milliseconds, measured from
     * connectedAt, or from startedAt when connectedAt is unset.
     */
    public static long graceRemaining(Context context) {
        SharedPreferences preferences = loginPrefs(context);
        long connectedAt = preferences.getLong("connectedAt", 0L);
        if (connectedAt <= 0L) {
            connectedAt = preferences.getLong("startedAt", 0L);
        }
        // With neither timestamp stored, the grace counts as used up.
        if (connectedAt <= 0L) {
            return 0L;
        }
        // Example: a connectedAt four minutes ago leaves 600000 − 240000 = 360000 ms. After ten
        // minutes, max clamps the result at 0.
        return Math.max(0L, connectedAt + DISCONNECT_GRACE_MILLIS - System.currentTimeMillis());
    }

    /**
     * Marks the bootstrap session inactive, which makes checkLogin refuse a start without login
     * even while grace remains. It then asks MainService to close with reason unexpected and the
     * given code.
     */
    public static void markInactive(Context context, String message, String code) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("LOGIN_BOOTSTRAP", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("active", false);
        // A null or empty message leaves any earlier endMessage in place.
        if (message != null && !message.isEmpty()) {
            editor.putString("endMessage", message);
        }
        // apply writes to disk asynchronously, but reads of these preferences in this process see
        // the change at once, before the close intent below.
        editor.apply();
        MainService.sendCloseIntent(context.getApplicationContext(), "unexpected", code);
    }

    /**
     * Finds the single IPv4 gateway to use over Wi-Fi, or throws NoRouteToHostException when there
     * is none or the choice is ambiguous. A null context is treated like a missing connectivity
     * service.
     */
    public static GatewayCandidate findWifiGateway(Context context) throws NoRouteToHostException {
        ConnectivityManager manager = context == null
                ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            throw new NoRouteToHostException("No route to host: Wi-Fi network service unavailable");
        }
        // getActiveNetwork exists only from API 23; below that, active stays null and no candidate
        // is marked active.
        Network active = Build.VERSION.SDK_INT >= 23 ? manager.getActiveNetwork() : null;
        ArrayList<GatewayCandidate> candidates = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Skips networks with unknown capabilities, networks without Wi-Fi transport, and
            // VPNs.
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            candidates.addAll(gatewaysOf(network, manager.getLinkProperties(network), network.equals(active)));
        }
        return pickGateway(candidates);
    }

    /**
     * Returns one candidate per default route that has a gateway, tagging each with the interface
     * name and an address fingerprint. Null link properties give an empty list.
     */
    public static ArrayList<GatewayCandidate> gatewaysOf(Network network,
                                                         LinkProperties properties,
                                                         boolean active) {
        ArrayList<GatewayCandidate> result = new ArrayList<>();
        if (properties == null) {
            return result;
        }
        // Only IPv4 link addresses enter the fingerprint, each written as "address/prefix".
        ArrayList<String> addresses = new ArrayList<>();
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                addresses.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
            }
        }
        Collections.sort(addresses);
        StringBuilder fingerprint = new StringBuilder();
        for (String address : addresses) {
            if (fingerprint.length() > 0) {
                fingerprint.append(',');
            }
            fingerprint.append(address);
        }
        // Gateways of any address family are kept here; pickGateway discards the non-IPv4 ones.
        for (RouteInfo route : properties.getRoutes()) {
            if (route.isDefaultRoute() && route.getGateway() != null) {
                result.add(new GatewayCandidate(network, active, route.getGateway(),
                        properties.getInterfaceName(), fingerprint.toString()));
            }
        }
        return result;
    }

    /**
     * Picks a usable IPv4 gateway, preferring one on the active network; fails when
     * two different gateways remain at the best rank.
     */
    public static GatewayCandidate pickGateway(ArrayList<GatewayCandidate> candidates)
            throws NoRouteToHostException {
        GatewayCandidate selected = null;
        boolean sameRankConflict = false;
        for (GatewayCandidate candidate : candidates) {
            // Skips IPv6, wildcard, loopback and multicast gateways.
            if (!(candidate.gateway instanceof Inet4Address) || candidate.gateway.isAnyLocalAddress()
                    || candidate.gateway.isLoopbackAddress() || candidate.gateway.isMulticastAddress()) {
                continue;
            }
            // A candidate on the active network outranks an inactive selection and clears any
            // conflict found among inactive ones. For example, inactive A then inactive B with
            // another gateway sets the conflict, and a later active C is selected with the
            // conflict cleared.
            if (selected == null || (candidate.isActive && !selected.isActive)) {
                selected = candidate;
                sameRankConflict = false;
            } else if (candidate.isActive == selected.isActive
                    && (!candidate.network.equals(selected.network)
                    || !candidate.gateway.equals(selected.gateway))) {
                // A candidate of the same rank with a different network or gateway is a conflict.
                // An exact repeat of the selected network and gateway, or any lower-ranked
                // candidate, is ignored.
                sameRankConflict = true;
            }
        }
        // Reached when nothing usable remains, for example only IPv6 gateways or no Wi-Fi networks
        // at all.
        if (selected == null) {
            throw new NoRouteToHostException("No route to host: no physical Wi-Fi IPv4 gateway");
        }
        if (sameRankConflict) {
            throw new NoRouteToHostException("No route to host: multiple Wi-Fi IPv4 gateways");
        }
        return selected;
    }

    /**
     * Two candidates match only if network, gateway, interface name and address fingerprint are
     * all equal. A null right gives false, while left must be non-null.
     */
    public static boolean sameGateway(GatewayCandidate left, GatewayCandidate right) {
        return right != null
                && Objects.equals(left.network, right.network)
                && Objects.equals(left.gateway, right.gateway)
                && Objects.equals(left.interfaceName, right.interfaceName)
                && Objects.equals(left.addresses, right.addresses);
    }

    /**
     * Builds each failure in this class. A null or unrecognised stage becomes "unknown", and
     * matching is case-sensitive, so "Connect" also becomes "unknown".
     */
    public static CallDispatcher failure(String code, String stage, String title, String detail) {
        String safeStage = stage == null ? "unknown" : switch (stage) {
            case "discovery", "resolve", "connect", "handshake", "auth",
                    "healthcheck", "relay", "tunnel" -> stage;
            default -> "unknown";
        };
        return new CallDispatcher(code, safeStage, title, detail);
    }
}
