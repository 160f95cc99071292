/*
 * Holds mutable per-panel state with no synchronization. Every field starts as an empty string
 * except data, which stays null until a config arrives.
 */
package app.config;

/**
 * Report-id state of a connection-failure panel: the id of the report being prepared, the id of
 * the previous one (a new id must differ from it) and the panel's detail text. The config fetch
 * (request.ConfigRequest) hands its result back in data.
 */
public final class ConfigResult {
    /** Id sent with the next failure report; "" until one is drawn. */
    public String reportId = "";
    /** Id of the previous report, so a freshly drawn id can be told apart from it. */
    public String lastId = "";
    public String detail = "";
    /** Body of a fetched config, or null. */
    public String data;

    /**
     * Ends the current report: its id becomes the last one and a new id is drawn on next use. An
     * empty current id leaves the last one as it is.
     */
    public void reset() {
        // Example: reportId r2 and lastId r1 give lastId r2 and an empty reportId. A null reportId
        // is treated like an empty one.
        if (reportId != null && !reportId.isEmpty()) {
            lastId = reportId;
        }
        reportId = "";
        detail = "";
    }
}
