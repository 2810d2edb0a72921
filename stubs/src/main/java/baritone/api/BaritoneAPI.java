// Stand-in for Baritone's BaritoneAPI, compile-only: the one shared Settings.
package baritone.api;

public final class BaritoneAPI {
    private static final Settings SETTINGS = new Settings();

    private BaritoneAPI() {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }
}
