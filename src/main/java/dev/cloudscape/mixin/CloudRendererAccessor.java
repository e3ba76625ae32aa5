/*
 * Mixin accessor that lets other code read and replace CloudRenderer's texture field through
 * generated getter and setter methods.
 */
package dev.cloudscape.mixin;

import net.minecraft.client.renderer.CloudRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CloudRenderer.class)
public interface CloudRendererAccessor {
    @Accessor("texture")
    CloudRenderer.TextureData cloudscape$getTexture();

    @Accessor("texture")
    void cloudscape$setTexture(CloudRenderer.TextureData texture);
}
