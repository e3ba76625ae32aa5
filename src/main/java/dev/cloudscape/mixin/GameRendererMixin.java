package dev.cloudscape.mixin;

import dev.cloudscape.client.CloudLayers;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * Pushes the far plane out to the cloud render distance, so the farthest clouds are not cut
     * off.
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void cloudscape$coverCloudRenderDistance(CallbackInfoReturnable<Float> info) {
        // The game's own far plane is passed in so that a nearer cloud distance keeps it: 96
        // chunks gives 1536 blocks (96 × 16), while 2 chunks leaves 768.
        info.setReturnValue(CloudLayers.cameraCloudRenderDistance(info.getReturnValueF()));
    }
}
