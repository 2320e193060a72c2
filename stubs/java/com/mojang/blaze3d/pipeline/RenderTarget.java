package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import static org.lwjgl.opengl.GL30C.*;

/** Stand-in for the game's render target: a GL framebuffer with a colour texture of its size. */
public class RenderTarget {
    public int frameBufferId;
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        int colorTextureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, colorTextureId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, (ByteBuffer) null);
        frameBufferId = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTextureId, 0);
    }

    /** The game's own blit: copies this target to the default framebuffer at (0, 0, width, height). */
    public void blitToScreen(int width, int height, boolean disableBlend) {
        GlStateManager._glBindFramebuffer(GL_READ_FRAMEBUFFER, frameBufferId);
        GlStateManager._glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
        if (disableBlend) {
            GlStateManager._disableBlend();
        }
        GlStateManager._glBlitFrameBuffer(0, 0, this.width, this.height, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
    }
}
