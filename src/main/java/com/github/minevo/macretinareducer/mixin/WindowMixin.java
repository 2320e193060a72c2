/*
 * Shrinks the size the game window reports for its framebuffer, so the game renders at a fraction
 * of the physical Retina resolution. Both the full refresh and the resize callback divide width
 * and height by the configured divisor. This happens only when the config enables reduction and
 * the current GLFW context's window has a content scale above 1.25. RenderTargetMixin then
 * stretches the smaller main target back to the physical framebuffer when blitting to screen.
 */
package com.github.minevo.macretinareducer.mixin;

import com.github.minevo.macretinareducer.MacRetinaReducerConfig;
import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class WindowMixin {

    @Shadow private int framebufferWidth;
    @Shadow private int framebufferHeight;

    @Unique private static final Logger macRetinaReducer$LOGGER = LoggerFactory.getLogger("MacRetinaReducer");

    /**
     * Queries the window of the context current on the calling thread rather than a stored handle;
     * with no current context it returns false, so no scaling is applied.
     */
    @Unique
    private static boolean macRetinaReducer$isRetina() {
        long handle = GLFW.glfwGetCurrentContext();
        if (handle == 0) return false;

        float[] sx = new float[1];
        float[] sy = new float[1];
        GLFW.glfwGetWindowContentScale(handle, sx, sy);

        // 如果内容缩放大于 1.25 倍，明确将其视为 Retina 屏幕 (Check if content scale is greater than 1.25 to identify Retina)
        return sx[0] > 1.25f || sy[0] > 1.25f;
    }

    /**
     * Runs after vanilla has stored the physical size; for example, 2560x1600 becomes 1280x800
     * with divisor 2 and 853x533 with divisor 3 through integer division.
     */
    @Inject(method = "refreshFramebufferSize", at = @At("RETURN"))
    private void macRetinaReducer$afterRefreshFramebufferSize(CallbackInfo ci) {
        if (MacRetinaReducerConfig.isReduceResolutionEnabled() && macRetinaReducer$isRetina()) {
            int d = MacRetinaReducerConfig.getDivisor();
            // Math.max keeps at least one pixel when the divisor exceeds the dimension.
            this.framebufferWidth = Math.max(1, this.framebufferWidth / d);
            this.framebufferHeight = Math.max(1, this.framebufferHeight / d);
            // Log that retina scaling is activated
            macRetinaReducer$LOGGER.info("[MacRetinaReducer] Retina display detected (scale > 1.25). refreshFramebufferSize scaled to {}x{}", this.framebufferWidth, this.framebufferHeight);
        } else {
            // Log that scaling is bypassed
            macRetinaReducer$LOGGER.info("[MacRetinaReducer] Standard 1x display (non-Retina). refreshFramebufferSize kept at {}x{}", this.framebufferWidth, this.framebufferHeight);
        }
    }

    /**
     * Rewrites the first int argument (width) before the handler body runs, matching the refresh
     * path so a resize does not restore the full size.
     */
    @ModifyVariable(method = "onFramebufferResize", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int macRetinaReducer$modifyWidth(int width) {
        if (MacRetinaReducerConfig.isReduceResolutionEnabled() && macRetinaReducer$isRetina()) {
            int d = MacRetinaReducerConfig.getDivisor();
            int newWidth = Math.max(1, width / d);
            macRetinaReducer$LOGGER.info("[MacRetinaReducer] Retina resize width: {} -> {}", width, newWidth);
            return newWidth;
        }
        return width;
    }

    /**
     * Does the same for the second int argument (height); each hook queries the config and scale
     * on its own.
     */
    @ModifyVariable(method = "onFramebufferResize", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private int macRetinaReducer$modifyHeight(int height) {
        if (MacRetinaReducerConfig.isReduceResolutionEnabled() && macRetinaReducer$isRetina()) {
            int d = MacRetinaReducerConfig.getDivisor();
            int newHeight = Math.max(1, height / d);
            macRetinaReducer$LOGGER.info("[MacRetinaReducer] Retina resize height: {} -> {}", height, newHeight);
            return newHeight;
        }
        return height;
    }
}
