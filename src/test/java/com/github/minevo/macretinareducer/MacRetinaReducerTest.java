package com.github.minevo.macretinareducer;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.StandInLoader;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30C.*;

/** Each case starts the mod and game afresh on a display at a 2.0 scale; the window is 800x600 pixels. */
class MacRetinaReducerTest {
    /**
     * Relative path, so it resolves against the working directory; the mod reads and writes the
     * same file.
     */
    private static final Path CONFIG = Path.of("config/mac_retina_reducer.json");

    /** Writes the config file (none when null), then constructs the mod in a fresh loader. */
    private static ClassLoader start(String config, boolean onOsx) throws Exception {
        // The Minecraft stub reads this into ON_OSX when each new loader initialises it, so it
        // must be set before load.
        System.setProperty("stubs.onOsx", String.valueOf(onOsx));
        // Deleted first so a null config really means no file, whatever an earlier case left.
        Files.deleteIfExists(CONFIG);
        if (config != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, config);
        }
        return StandInLoader.load();
    }

    private static Object game(ClassLoader loader) throws Exception {
        return loader.loadClass("net.minecraft.client.Minecraft").getConstructor().newInstance();
    }

    /**
     * The getter runs on the class as the given loader defines it; the test's own copy of the
     * class would hold separate statics.
     */
    private static Object config(ClassLoader loader, String getter) throws Exception {
        return call(loader.loadClass(MacRetinaReducerConfig.class.getName()), getter);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first public method with that name, ignoring overloads; static methods ignore
        // the Class target passed to invoke.
        for (Method m : (target instanceof Class<?> c ? c : target.getClass()).getMethods()) {
            if (m.getName().equals(name)) return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    private static int field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(target);
    }

    @Test
    void constructingTheModWritesDefaultsAndLoadsOnce() throws Exception {
        ClassLoader loader = start(null, true);
        String written = Files.readString(CONFIG);
        assertTrue(written.matches("(?s).*\"reduceResolutionOnMac\": true,.*\"divisor\": 2,.*\"description\".*"), written);
        // Deleting the file and then reading a getter shows the values were loaded once, at
        // construction, and the file is not written again.
        Files.delete(CONFIG);
        assertEquals(true, config(loader, "isReduceResolutionEnabled"));
        assertFalse(Files.exists(CONFIG));
    }

    @Test
    void configIsReadClampedFallsBackAndStaysOffOutsideMac() throws Exception {
        // The 800-pixel framebuffer divided by 4 gives 200.
        assertEquals(200, field(call(game(start("{\"divisor\": 4}", true)), "getWindow"), "framebufferWidth"));
        // A divisor of 0 is raised to 1.
        assertEquals(1, config(start("{\"divisor\": 0}", true), "getDivisor"));
        // A bad divisor discards the whole file: the explicit false is ignored too, leaving the
        // defaults true and 2.
        ClassLoader broken = start("{\"reduceResolutionOnMac\": false, \"divisor\": \"x\"}", true);
        assertEquals(true, config(broken, "isReduceResolutionEnabled"));
        assertEquals(2, config(broken, "getDivisor"));
        // Off macOS the setting reads false, and no file is written.
        assertEquals(false, config(start(null, false), "isReduceResolutionEnabled"));
        assertFalse(Files.exists(CONFIG));
    }

    @Test
    void framebufferIsDividedOnRefreshAndResize() throws Exception {
        Object game = game(start(null, true));
        Object window = call(game, "getWindow");
        assertEquals(400, field(window, "framebufferWidth"));
        assertEquals(300, field(window, "framebufferHeight"));
        glfwSetWindowSize((long) call(window, "getWindow"), 1000, 700);
        // Polls events for up to 100 × 10 ms until the resize callback changes the width.
        for (int i = 0; i < 100 && field(window, "framebufferWidth") == 400; i++) {
            glfwWaitEventsTimeout(0.01);
        }
        // 1000x700 divided by 2 gives 500x350.
        assertEquals(500, field(window, "framebufferWidth"));
        assertEquals(350, field(window, "framebufferHeight"));
        // The main target follows the reduced size, not the window's full size.
        assertEquals(500, field(call(game, "getMainRenderTarget"), "width"));
    }

    /** GLFW reads the scale at start, so this case runs the start command on a display at 1.0. */
    @Test
    void framebufferIsKeptAtScaleOne() throws Exception {
        // Runs in a separate JVM started on the plain display, because the scale is fixed when
        // GLFW starts.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dstubs.onOsx=true",
                "-cp", System.getProperty("java.class.path"), StandInLoader.class.getName()).redirectErrorStream(true);
        builder.environment().put("DISPLAY", System.getenv("PLAIN_DISPLAY"));
        Process process = builder.start();
        try (BufferedReader out = process.inputReader()) {
            String line;
            // Reads output until the mod's refreshFramebufferSize line appears; if the process
            // ends first, line is null and the assertion fails.
            do {
                line = out.readLine();
            } while (line != null && !line.contains("refreshFramebufferSize"));
            assertTrue(line != null && line.contains("kept at 800x600"), line);
        } finally {
            // The game loop never ends by itself.
            process.destroy();
        }
    }

    @Test
    void blitUpscalesOnlyAReducedMainTarget() throws Exception {
        ClassLoader loader = start(null, true);
        Object main = call(game(loader), "getMainRenderTarget");
        // The 400x300 main target is upscaled across the whole 800x600 window, so the far corner
        // turns green.
        assertEquals(255, farCornerGreenAfterBlit(main));
        Object other = loader.loadClass("com.mojang.blaze3d.pipeline.RenderTarget").getConstructor(int.class, int.class).newInstance(400, 300);
        // A target of the same size that is not the main target gets only the game's blit, which
        // the scissor limits to one pixel.
        assertEquals(0, farCornerGreenAfterBlit(other));
        // With divisor 1 nothing is reduced, so nothing is upscaled.
        assertEquals(0, farCornerGreenAfterBlit(call(game(start("{\"divisor\": 1}", true)), "getMainRenderTarget")));
    }

    /** With a one-pixel scissor, only the mod's upscale reaches the window's far corner. */
    private static int farCornerGreenAfterBlit(Object target) throws Exception {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glDisable(GL_SCISSOR_TEST);
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        glBindFramebuffer(GL_FRAMEBUFFER, field(target, "frameBufferId"));
        glClearColor(0, 1, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT);
        glEnable(GL_SCISSOR_TEST);
        glScissor(0, 0, 1, 1);
        call(target, "blitToScreen", field(target, "width"), field(target, "height"), true);
        // The upscale must leave the scissor test enabled as it found it.
        assertTrue(glIsEnabled(GL_SCISSOR_TEST));
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        ByteBuffer pixel = BufferUtils.createByteBuffer(4);
        // (799, 599) is the last pixel of the 800x600 default framebuffer; byte 1 of RGBA is
        // green.
        glReadPixels(799, 599, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixel);
        return pixel.get(1) & 0xff;
    }
}
