// Stand-in for Minecraft's game renderer, reduced to the camera's far plane.
package net.minecraft.client.renderer;

public class GameRenderer {
	private final int renderDistance;

	public GameRenderer(int renderDistance) {
		this.renderDistance = renderDistance;
	}

	/**
	 * The far plane in blocks: four times the render distance, 16 blocks a chunk.
	 */
	public float getDepthFar() {
		return renderDistance * 16.0F * 4.0F;
	}
}
