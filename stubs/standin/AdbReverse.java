// Stand-in for the adb daemon's reverse forwarding ("adb reverse localabstract:NAME tcp:PORT"): the table
// of abstract local socket names on the phone and the computer TCP ports they lead to. The LocalSocket
// shadow of the tests connects a name found here to 127.0.0.1:PORT and refuses any other name, as the
// phone does when no reverse entry exists.
package standin;

import java.util.concurrent.ConcurrentHashMap;

/** The reverse table: map(name, port), unmap(name), lookup(name) (-1 when absent). */
public final class AdbReverse {
    /**
     * Holds one table for every caller, whereas adb keeps a separate reverse list for each
     * connected device.
     */
    private static final ConcurrentHashMap<String, Integer> entries = new ConcurrentHashMap<>();

    private AdbReverse() {
    }

    public static void map(String abstractName, int tcpPort) {
        entries.put(abstractName, tcpPort);
    }

    public static void unmap(String abstractName) {
        entries.remove(abstractName);
    }

    public static void clear() {
        entries.clear();
    }

    public static int lookup(String abstractName) {
        Integer port = entries.get(abstractName);
        return port == null ? -1 : port;
    }
}
