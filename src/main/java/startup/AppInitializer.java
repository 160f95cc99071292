/*
 * Singleton that starts the services of the application object held in EncryptedPrefs.app; nothing
 * happens while that field is null, and each later call runs initServices again.
 */
package startup;

import com.zalreza.solbelia.SolbeLiaApp;

import app.storage.EncryptedPrefs;

/**
 * Start-up work of a launch that already has privacy consent (SplashActivity, later runs).
 */
public final class AppInitializer {
    public static final AppInitializer INSTANCE = new AppInitializer();

    private AppInitializer() {
    }

    public void initialize() {
        SolbeLiaApp app = EncryptedPrefs.app;
        if (app != null) {
            app.initServices();
        }
    }
}
