/*
 * Holds one HotspotForwarder reference, set at construction and never reassigned.
 */
package app.aoa;

public final class TunnelConfigHolder {

    public final HotspotForwarder source;

    public TunnelConfigHolder(HotspotForwarder source) {
        this.source = source;
    }
}
