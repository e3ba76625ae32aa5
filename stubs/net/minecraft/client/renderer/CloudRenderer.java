// Stand-in for Minecraft's cloud renderer. It draws nothing: prepare keeps what it is given and
// counts the texture's cloud cells when marked for rebuild, and render says in the render pass what
// it would draw.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer {
	private TextureData texture;
	private boolean needsRebuild = true;
	private boolean rebuilt;
	private int color;
	private float height;
	private int range;
	private long cells;

	public record TextureData(long[] cells, int width, int height) {
	}

	/**
	 * Takes the game's cloud texture when resources load: a cell for each opaque pixel.
	 */
	public void loadTexture(ResourceManager resources) throws IOException {
		Identifier id = Identifier.withDefaultNamespace("textures/environment/clouds.png");
		try (InputStream input = resources.getResource(id).orElseThrow(() -> new IOException("Missing " + id)).open();
			NativeImage image = NativeImage.read(input)) {
			long[] cells = new long[image.getWidth() * image.getHeight()];
			for (int i = 0; i < cells.length; i++) {
				int pixel = image.getPixel(i % image.getWidth(), i / image.getWidth());
				cells[i] = pixel >>> 24 == 0xff ? (long) pixel << 4 : 0L;
			}
			texture = new TextureData(cells, image.getWidth(), image.getHeight());
			markForRebuild();
		}
	}

	public void markForRebuild() {
		needsRebuild = true;
	}

	public void prepare(int color, CloudStatus cloudStatus, float cloudHeight, int range, Vec3 cloudOrigin, long animationTick, float partialTick) {
		this.color = color;
		this.height = cloudHeight;
		this.range = range;
		if (needsRebuild) {
			needsRebuild = false;
			rebuilt = true;
			cells = texture == null ? 0 : Arrays.stream(texture.cells()).filter(cell -> cell != 0L).count();
		}
	}

	public void render(CloudStatus cloudStatus, RenderPass renderPass) {
		// Adds a line of text to the pass instead of drawing, unlike the game's renderer, which
		// draws cloud geometry.
		renderPass.draws.add(this.toString());
	}

	public void renderOit(CloudStatus cloudStatus, OitStage stage, GpuTextureView depthBounds, OitRenderPassProvider.Parameters parameters) {
		parameters.pass().draws.add(stage + " " + this);
	}

	public void endFrame() {
		rebuilt = false;
	}

	public void close() {
		// No GPU buffers to free.
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "clouds at %.1f, colour #%08X, range %d chunks, %d cells%s", height, color, range, cells, rebuilt ? ", rebuilt" : "");
	}
}
