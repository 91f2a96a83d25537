package app.core;

/**
 * The app's build flavour as a number for the init request: 1 for the freemium build
 * (clientType FREEMIUM_ANDROID), 0 for any other.
 */
public class AppInfo {

    public static int getAppFlavorCode() {
        // Only the freemium check decides the code; every other build sends 0.
        return FreemiumManager.isFreemiumBuild() ? 1 : 0;
    }
}
