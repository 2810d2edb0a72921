// Stand-in for Mod Menu's ModMenuApi: a mod gives its config screen factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu's default returns a factory giving a null screen.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
