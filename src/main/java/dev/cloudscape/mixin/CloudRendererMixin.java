/*
 * Hooks the cloud renderer's prepare, render, renderOit, endFrame and close so that one renderer,
 * the one CloudLayers reports as layer 0, rewrites its own prepare arguments from the settings and
 * then drives two extra layers with them. At the head of prepare it refreshes the shape and swaps
 * in the tinted colour, the offset height and the chosen range. At the tail it prepares layers 1
 * and 2 with those final values. The draw, end-of-frame and close hooks forward to CloudLayers
 * after vanilla's own work, so the extra layers share the pass and the lifetime of the vanilla
 * one.
 */
package dev.cloudscape.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.cloudscape.CloudscapeClient;
import dev.cloudscape.client.CloudLayers;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Only the vanilla renderer (layer 0) takes the tint and height offset and drives the extra
 * layers; the extra layers are renderers too, and would otherwise start layers of their own.
 */
@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    private boolean cloudscape$isVanilla() {
        // Index 0 marks the vanilla renderer; any other index counts as an extra layer and skips
        // the vanilla-only steps.
        return CloudLayers.layerIndex((CloudRenderer) (Object) this) == 0;
    }

    @Inject(method = "prepare", at = @At("HEAD"))
    private void cloudscape$updateShape(int color, CloudStatus cloudStatus, float cloudHeight, int range, Vec3 cloudOrigin, long animationTick, float partialTick, CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            // Runs at HEAD, ahead of vanilla's own prepare body, so the shape is refreshed once
            // for each prepare call of the vanilla renderer.
            CloudLayers.updateShape((CloudRenderer) (Object) this);
        }
    }

    /**
     * Ordinal 0 among the int parameters is color; the int with ordinal 1 is range, handled
     * further down.
     */
    @ModifyVariable(method = "prepare", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int cloudscape$tint(int color) {
        // While CONFIG is null the colour passes through unchanged.
        return this.cloudscape$isVanilla() && CloudscapeClient.CONFIG != null ? CloudscapeClient.CONFIG.tintColor(color) : color;
    }

    @ModifyVariable(method = "prepare", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private float cloudscape$offsetHeight(float cloudHeight) {
        // With heightOffset -10, a cloudHeight of 192 becomes 192 + -10 = 182.
        return this.cloudscape$isVanilla() && CloudscapeClient.CONFIG != null ? cloudHeight + CloudscapeClient.CONFIG.heightOffset : cloudHeight;
    }

    @ModifyVariable(method = "prepare", at = @At("HEAD"), ordinal = 1, argsOnly = true)
    private int cloudscape$cloudRenderDistance(int range) {
        // Unlike the tint and height, this runs for every renderer, so CloudLayers picks the range
        // for each layer it is given, extra ones included.
        return CloudLayers.cloudRenderDistance((CloudRenderer) (Object) this, range);
    }

    /**
     * Runs after the changes above, so the extra layers get the vanilla layer's final colour and
     * height, and are not tinted or offset a second time.
     */
    @Inject(method = "prepare", at = @At("TAIL"))
    private void cloudscape$prepareExtraLayers(int color, CloudStatus cloudStatus, float cloudHeight, int range, Vec3 cloudOrigin, long animationTick, float partialTick, CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            // The index tells CloudLayers which extra layer to drive; the vanilla renderer is
            // passed along as the one driving them.
            CloudLayers.prepare((CloudRenderer) (Object) this, 1, color, cloudStatus, cloudHeight, range, cloudOrigin, animationTick, partialTick);
            CloudLayers.prepare((CloudRenderer) (Object) this, 2, color, cloudStatus, cloudHeight, range, cloudOrigin, animationTick, partialTick);
        }
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void cloudscape$render(CloudStatus cloudStatus, RenderPass renderPass, CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            // At TAIL, so the extra layers' draws join the same pass after the vanilla clouds.
            CloudLayers.render(cloudStatus, renderPass);
        }
    }

    @Inject(method = "renderOit", at = @At("TAIL"))
    private void cloudscape$renderOit(CloudStatus cloudStatus, OitStage stage, GpuTextureView depthBounds, OitRenderPassProvider.Parameters parameters, CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            // The order-independent transparency path gets the same treatment, after vanilla's own
            // OIT work.
            CloudLayers.renderOit(cloudStatus, stage, depthBounds, parameters);
        }
    }

    @Inject(method = "endFrame", at = @At("TAIL"))
    private void cloudscape$endFrame(CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            CloudLayers.endFrame();
        }
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void cloudscape$close(CallbackInfo info) {
        if (this.cloudscape$isVanilla()) {
            // Closing the vanilla renderer closes the extra layers too, so the next start builds
            // them anew.
            CloudLayers.close();
        }
    }
}
