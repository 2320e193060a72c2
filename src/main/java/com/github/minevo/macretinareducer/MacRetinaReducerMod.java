/*
 * Mod entry point whose constructor logs startup and eagerly runs the config init, so later getter
 * calls skip loading.
 */
package com.github.minevo.macretinareducer;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("mac_retina_reducer")
public class MacRetinaReducerMod {
    public static final String MOD_ID = "mac_retina_reducer";
    private static final Logger LOGGER = LoggerFactory.getLogger("MacRetinaReducer");

    public MacRetinaReducerMod() {
        LOGGER.info("[MacRetinaReducer] Mac Retina Reducer mod initialized.");
        MacRetinaReducerConfig.init();
    }
}
