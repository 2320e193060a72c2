/*
 * Loads and holds the macOS resolution-reduction settings as static state that the mixins read.
 * init runs once, either from the mod constructor or lazily from either getter. On macOS it reads
 * the JSON file, or writes a default one when the file is absent. Missing keys keep the field
 * defaults, and any read or parse failure restores both defaults.
 */
package com.github.minevo.macretinareducer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacRetinaReducerConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("MacRetinaReducer");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final File CONFIG_FILE = new File("config/mac_retina_reducer.json");

    private static boolean reduceResolution = true; // default fallback enabled on mac
    private static int divisor = 2; // default 2 (halves width and height, 4x fewer pixels)
    private static boolean initialized = false;

    public static synchronized void init() {
        // The flag is set before any work, so a failed load is never retried.
        if (initialized) return;
        initialized = true;

        // Off macOS the file is neither read nor created, and isReduceResolutionEnabled still
        // reports false through its own ON_OSX check.
        if (!Minecraft.ON_OSX) {
            LOGGER.info("[MacRetinaReducer] Not running on macOS. Mod is inactive.");
            return;
        }

        try {
            if (CONFIG_FILE.exists()) {
                try (FileReader reader = new FileReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
                    JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
                    if (obj.has("reduceResolutionOnMac")) {
                        reduceResolution = obj.get("reduceResolutionOnMac").getAsBoolean();
                    }
                    if (obj.has("divisor")) {
                        // Values below 1 are clamped, so 0 or -3 become 1; this keeps the
                        // framebuffer at full size and keeps the mixins from dividing by zero.
                        divisor = Math.max(1, obj.get("divisor").getAsInt());
                    }
                }
            } else {
                saveDefaultConfig();
            }
        } catch (Exception e) {
            // Both fields are reset even if one was read before the error, for example a valid
            // flag followed by a non-numeric divisor.
            LOGGER.error("[MacRetinaReducer] Failed to load config, falling back to default", e);
            reduceResolution = true;
            divisor = 2;
        }

        LOGGER.info("[MacRetinaReducer] Initialized on macOS. reduceResolutionOnMac = {}, divisor = {}", reduceResolution, divisor);
    }

    /**
     * Creates the config directory if needed and writes the defaults plus a description field that
     * init never reads; failures are only logged.
     */
    private static void saveDefaultConfig() {
        try {
            File parent = CONFIG_FILE.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            JsonObject obj = new JsonObject();
            obj.addProperty("reduceResolutionOnMac", true); // default fallback enabled on mac
            obj.addProperty("divisor", 2); // default 2 (halves width and height, 4x fewer pixels)
            obj.addProperty("description", "Reduces resolution on macOS. divisor=2 halves width and height (4x fewer pixels, like Sodium Extra). divisor=3 or 4 reduces even further.");

            try (FileWriter writer = new FileWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(obj, writer);
            }
        } catch (Exception e) {
            LOGGER.error("[MacRetinaReducer] Failed to save default config", e);
        }
    }

    public static boolean isReduceResolutionEnabled() {
        if (!initialized) {
            init();
        }
        // ON_OSX is checked again because init skips loading off macOS while the field default
        // stays true.
        return Minecraft.ON_OSX && reduceResolution;
    }

    public static int getDivisor() {
        if (!initialized) {
            init();
        }
        return divisor;
    }
}
