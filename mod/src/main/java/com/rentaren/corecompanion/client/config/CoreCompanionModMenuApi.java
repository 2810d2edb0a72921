/*
 * Gives Mod Menu the config screen's constructor as the factory for this mod's settings screen.
 */
package com.rentaren.corecompanion.client.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class CoreCompanionModMenuApi implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return CoreCompanionConfigScreen::new;
	}
}
