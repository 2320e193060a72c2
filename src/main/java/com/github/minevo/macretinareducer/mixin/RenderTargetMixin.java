package com.github.minevo.macretinareducer.mixin;

import com.github.minevo.macretinareducer.MacRetinaReducerConfig;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On macOS Retina displays, overrides {@code blitToScreen} for the main render target and
 * upscales the reduced-resolution framebuffer to the full physical window framebuffer.
 */
@Mixin(value = RenderTarget.class, priority = 500)
public class RenderTargetMixin {

    @Shadow public int frameBufferId;
    @Shadow public int width;
    @Shadow public int height;

    @Unique private static final Logger macRetinaReducer$LOGGER = LoggerFactory.getLogger("MacRetinaReducer");

    /**
     * Runs before vanilla blitToScreen. Every early return leaves the vanilla blit in place, and
     * the blit is cancelled only when an upscale is needed.
     */
    @Inject(method = "blitToScreen(IIZ)V", at = @At("HEAD"), cancellable = true)
    private void macRetinaReducer$onBlitToScreen(int paramWidth, int paramHeight, boolean disableBlend, CallbackInfo ci) {
        if (!MacRetinaReducerConfig.isReduceResolutionEnabled()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) return;

        RenderTarget mainTarget = mc.getMainRenderTarget();
        // Only the main target is upscaled. If the main target is null, the check does not stop
        // the override.
        if (mainTarget != null && (Object)this != mainTarget) {
            return;
        }

        long handle = mc.getWindow().getWindow();
        if (handle == 0) return;

        float[] sx = new float[1];
        float[] sy = new float[1];
        GLFW.glfwGetWindowContentScale(handle, sx, sy);
        // This uses the same 1.25 content-scale threshold as WindowMixin, which decides when the
        // framebuffer is shrunk.
        final boolean isRetina = sx[0] > 1.25f || sy[0] > 1.25f;
        if (!isRetina) return; // Not Retina, fallback default vanilla blitToScreen

        int[] realFbWidth = new int[1];
        int[] realFbHeight = new int[1];
        GLFW.glfwGetFramebufferSize(handle, realFbWidth, realFbHeight);

        // If the physical framebuffer size is unavailable, or this target already matches it,
        // do not override and fall back to vanilla blitToScreen.
        if (realFbWidth[0] <= 0 || realFbHeight[0] <= 0) return;
        // Equal sizes mean no reduction is in effect, for example with divisor 1, so the vanilla
        // blit is used.
        if (this.width == realFbWidth[0] && this.height == realFbHeight[0]) return;

        // 拦截并替代 (Cancel and handle blit ourselves):
        ci.cancel();

        // Read from this target, draw to the default framebuffer
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, this.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, 0); // Bind back buffer (0)

        if (disableBlend) {
            GlStateManager._disableBlend();
        }

        // The scissor test also clips glBlitFramebuffer, so it is switched off to cover the whole
        // window and restored afterwards.
        boolean scissorWasEnabled = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        if (scissorWasEnabled) {
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        }

        // Falls back to the call arguments if the target's own size is not set.
        int srcW = this.width > 0 ? this.width : paramWidth;
        int srcH = this.height > 0 ? this.height : paramHeight;

        // Blit (with linear interpolation to smooth out edges). Example: a 1280x800 target with
        // divisor 2 is stretched to the 2560x1600 window.
        GlStateManager._glBlitFrameBuffer(0, 0, srcW, srcH, 0, 0, realFbWidth[0], realFbHeight[0], GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);

        if (scissorWasEnabled) {
            GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        }

        // Unbind reading framebuffer
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, 0);
    }
}
