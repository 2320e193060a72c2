/*
 * Records GLFW's framebuffer size at construction and on each resize callback; the callback also
 * resizes the main target.
 */
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.*;

/** Stand-in for the game's window: a GLFW window with a current GL context and its recorded framebuffer size. */
public final class Window {
    private final long window;
    private int framebufferWidth;
    private int framebufferHeight;

    public Window() {
        window = glfwCreateWindow(800, 600, "Mac Retina Reducer", 0, 0);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        refreshFramebufferSize();
        glfwSetFramebufferSizeCallback(window, this::onFramebufferResize);
    }

    private void refreshFramebufferSize() {
        int[] width = new int[1];
        int[] height = new int[1];
        glfwGetFramebufferSize(window, width, height);
        framebufferWidth = width[0];
        framebufferHeight = height[0];
    }

    private void onFramebufferResize(long window, int width, int height) {
        framebufferWidth = width;
        framebufferHeight = height;
        Minecraft.getInstance().resizeDisplay();
    }

    public long getWindow() {
        return window;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }
}
