package net.neoforged.fml.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the mod loader's annotation: marks the class the loader constructs for a mod id. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Mod {
    String value();
}
