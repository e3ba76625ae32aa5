// Stand-in for what hands order-independent-transparency draws their render pass.
package net.minecraft.client.renderer.oit;

import com.mojang.renderpearl.api.commands.RenderPass;

public interface OitRenderPassProvider {
	record Parameters(RenderPass pass) {
	}
}
