package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the mod loader's part: reads META-INF/neoforge.mods.toml, applies the mixin config it
 * names with the real Mixin library, loads the classes under the mod's root (the game stand-ins
 * included) through Mixin's transformer, and constructs the class annotated @Mod with the mod id.
 */
public final class StandInLoader extends ClassLoader {
    private static IMixinTransformer transformer;
    private final Path root;

    private StandInLoader(Path root) {
        super(StandInLoader.class.getClassLoader());
        this.root = root;
    }

    /** Constructs the mod, then starts the game in the same loader. */
    public static void main(String[] args) throws Exception {
        load().loadClass("net.minecraft.client.Minecraft").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** Mixin is set up once per JVM; each call gives a new loader, so the game and the mod start afresh. */
    public static synchronized ClassLoader load() throws Exception {
        Path toml = Path.of(StandInLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI());
        String text = Files.readString(toml);
        if (transformer == null) {
            MixinBootstrap.init();
            Mixins.addConfiguration(value(text, "config"));
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = LoaderMixinService.start();
        }
        StandInLoader loader = new StandInLoader(toml.getParent().getParent());
        try (Stream<Path> files = Files.walk(loader.root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (a.desc.equals("Lnet/neoforged/fml/common/Mod;") && a.values.contains(value(text, "modId"))) {
                        loader.loadClass(node.name.replace('/', '.')).getConstructor().newInstance();
                    }
                }
            }
        }
        return loader;
    }

    private static String value(String toml, String key) {
        return Pattern.compile(key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml).results().findFirst().get().group(1);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Path file = root.resolve(name.replace('.', '/') + ".class");
        if (!Files.exists(file)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                byte[] bytes = transformer.transformClassBytes(name, name, Files.readAllBytes(file));
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
