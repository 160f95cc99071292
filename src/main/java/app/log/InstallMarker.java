/*
 * Immutable pair of build identifiers with no comparison logic of its own; callers decide how two
 * markers are matched.
 */
package app.log;

/**
 * Identifies the installed build: its version code and the time the package was last updated.
 * Stored next to connection and incident markers so a later process can tell whether an exit
 * happened under the same build.
 */
public final class InstallMarker {
    public final long versionCode;
    /**
     * Differs across reinstalls that keep the same version code.
     */
    public final long lastUpdateTime;

    public InstallMarker(long versionCode, long lastUpdateTime) {
        this.versionCode = versionCode;
        this.lastUpdateTime = lastUpdateTime;
    }
}
