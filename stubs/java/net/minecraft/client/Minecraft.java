/*
 * Unlike the game's macOS check, ON_OSX is also forced true by the stubs.onOsx property, read when
 * each class loader initialises this class.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL30C.*;

/** Stand-in for the game's client: a window, a main render target and a frame loop; -Dstubs.onOsx=true plays macOS. */
public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name").startsWith("Mac") || Boolean.getBoolean("stubs.onOsx");
    private static Minecraft instance;
    private final Window window;
    private final RenderTarget mainRenderTarget;

    public static void main(String[] args) {
        new Minecraft().run();
    }

    public Minecraft() {
        instance = this;
        glfwInit();
        window = new Window();
        mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    public void run() {
        while (!glfwWindowShouldClose(window.getWindow())) {
            glBindFramebuffer(GL_FRAMEBUFFER, mainRenderTarget.frameBufferId);
            glClearColor(0.2f, 0.6f, 0.3f, 1f);
            glClear(GL_COLOR_BUFFER_BIT);
            mainRenderTarget.blitToScreen(window.getWidth(), window.getHeight(), true);
            glfwSwapBuffers(window.getWindow());
            glfwPollEvents();
        }
    }

    /** The main target follows the window's recorded framebuffer size. */
    public void resizeDisplay() {
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
