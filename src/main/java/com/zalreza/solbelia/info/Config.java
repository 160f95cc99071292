/*
 * Immutable holder for remote settings. At present it holds only the video page URL, set once in
 * the constructor.
 */
package com.zalreza.solbelia.info;

/**
 * Remotely supplied settings. Until one is loaded into AppGlobals.config, callers fall back to the
 * values in the string resources.
 */
public final class Config {
    public final String videoUrl;

    public Config(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    /** The tutorial video page opened from the help and user screens. */
    public String getVideoUrl() {
        return videoUrl;
    }
}
