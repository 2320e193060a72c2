package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for the game's GL state wrapper: each call hands on to LWJGL. */
public final class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }

    public static void _disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {
        GL30C.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }
}
