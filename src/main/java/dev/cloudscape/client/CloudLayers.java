/*
 * Draws two extra cloud layers above the game's own cloud renderer and chooses the cloud shape
 * texture for all three. prepare lazily creates the two extra CloudRenderer instances and gives
 * each a texture and a height raised by layerSpacing times its layer number. render, renderOit and
 * endFrame forward to those renderers and do nothing until prepare has created them. Shape
 * textures are decoded once per preset and layer and then cached, so an identity check against a
 * renderer's current texture detects a changed preset and triggers a rebuild.
 */
package dev.cloudscape.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.cloudscape.CloudscapeClient;
import dev.cloudscape.mixin.CloudRendererAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.Vec3;

public final class CloudLayers {
	public static final int SHAPE_PRESET_COUNT = 2;
	private static final String SCATTERED_PRESET_PATH = "/assets/cloudscape/textures/clouds/scattered.png";
	private static final Identifier VANILLA_CLOUD_TEXTURE = Identifier.withDefaultNamespace("textures/environment/clouds.png");
	/**
	 * Cache indexed by preset and by layer 0 to 2; preset 0 only ever fills its layer 0 slot.
	 */
	private static final CloudRenderer.TextureData[][] SHAPE_PRESETS = new CloudRenderer.TextureData[SHAPE_PRESET_COUNT][3];
	private static CloudRenderer[] extraLayers;
	/**
	 * Identity maps keyed by renderer instance; the base renderer is never put in LAYER_INDICES,
	 * so layerIndex reports 0 for it.
	 */
	private static final Map<CloudRenderer, Integer> LAYER_INDICES = new IdentityHashMap<>();
	private static final Map<CloudRenderer, Integer> PREVIOUS_RENDER_DISTANCES = new IdentityHashMap<>();
	private static final String[] SHAPE_PRESET_TRANSLATION_KEYS = {
		"screen.cloudscape.shape.preset.morrow",
		"screen.cloudscape.shape.preset.distant_horizons"
	};

	private CloudLayers() {
	}

	/**
	 * Gives the base renderer the layer 0 texture of the selected preset; because textures are
	 * cached, an unchanged preset passes the identity check and causes no rebuild.
	 */
	public static void updateShape(CloudRenderer cloud) {
		CloudConfig config = CloudscapeClient.CONFIG;
		if (config == null) {
			return;
		}
		CloudRenderer.TextureData texture = shapePreset(config.shapePreset, 0);
		CloudRendererAccessor access = (CloudRendererAccessor) cloud;
		if (access.cloudscape$getTexture() != texture) {
			access.cloudscape$setTexture(texture);
			cloud.markForRebuild();
		}
	}

	public static int layerIndex(CloudRenderer cloud) {
		return LAYER_INDICES.getOrDefault(cloud, 0);
	}

	public static String shapePresetTranslationKey(int preset) {
		return SHAPE_PRESET_TRANSLATION_KEYS[preset];
	}

	/**
	 * Replaces the vanilla distance with the configured one and records it per renderer, marking
	 * that renderer for rebuild on its first call and whenever the setting changes, so going from
	 * 96 to 64 rebuilds once.
	 */
	public static int cloudRenderDistance(CloudRenderer cloud, int vanillaDistance) {
		CloudConfig config = CloudscapeClient.CONFIG;
		if (config == null) {
			return vanillaDistance;
		}
		int configuredDistance = config.cloudRenderDistance;
		Integer previousDistance = PREVIOUS_RENDER_DISTANCES.put(cloud, configuredDistance);
		if (previousDistance == null || previousDistance != configuredDistance) {
			cloud.markForRebuild();
		}
		return configuredDistance;
	}

	/**
	 * Converts chunks to blocks and never shrinks the vanilla value: 96 chunks gives 1536, so a
	 * vanilla 2048 stays 2048.
	 */
	public static float cameraCloudRenderDistance(float vanillaDistance) {
		CloudConfig config = CloudscapeClient.CONFIG;
		return config == null ? vanillaDistance : Math.max(vanillaDistance, config.cloudRenderDistance * 16.0F);
	}

	public static void prepare(CloudRenderer source, int index, int color, CloudStatus cloudStatus, float cloudHeight, int range, Vec3 cloudOrigin, long animationTick, float partialTick) {
		if (CloudscapeClient.CONFIG == null || !CloudscapeClient.CONFIG.enabled) {
			return;
		}
		// Only the extra layers 1 and 2 are prepared here; layer 0 is the base renderer.
		if (index < 1 || index >= 3) {
			throw new IllegalArgumentException("Unknown cloud layer: " + index);
		}
		CloudRendererAccessor sourceAccess = (CloudRendererAccessor) source;
		// When the base renderer has no texture, the extra layers drop theirs too and stop showing
		// until it has one again.
		if (sourceAccess.cloudscape$getTexture() == null) {
			clearTextures();
			return;
		}
		CloudRenderer.TextureData texture = shapePreset(CloudscapeClient.CONFIG.shapePreset, index);
		CloudRenderer cloud = extraLayers()[index - 1];
		CloudRendererAccessor access = (CloudRendererAccessor) cloud;
		if (access.cloudscape$getTexture() != texture) {
			access.cloudscape$setTexture(texture);
			cloud.markForRebuild();
		}
		// Each layer sits layerSpacing above the one below it: with cloudHeight 192 and spacing
		// 48, layer 1 is at 240 and layer 2 at 288.
		cloud.prepare(color, cloudStatus, cloudHeight + CloudscapeClient.CONFIG.layerSpacing * index, range, cloudOrigin, animationTick, partialTick);
	}

	public static void render(CloudStatus cloudStatus, RenderPass renderPass) {
		if (CloudscapeClient.CONFIG == null || !CloudscapeClient.CONFIG.enabled || extraLayers == null) {
			return;
		}
		for (CloudRenderer cloud : extraLayers) {
			cloud.render(cloudStatus, renderPass);
		}
	}

	public static void renderOit(CloudStatus cloudStatus, OitStage stage, GpuTextureView depthBounds, OitRenderPassProvider.Parameters parameters) {
		if (CloudscapeClient.CONFIG == null || !CloudscapeClient.CONFIG.enabled || extraLayers == null) {
			return;
		}
		for (CloudRenderer cloud : extraLayers) {
			cloud.renderOit(cloudStatus, stage, depthBounds, parameters);
		}
	}

	/**
	 * extraLayers is set to null before the renderers are closed, so render, renderOit and
	 * endFrame skip them from then on. Clearing both maps drops the closed renderers as keys, so
	 * the next pair starts with no recorded distance.
	 */
	public static void close() {
		if (extraLayers == null) {
			return;
		}
		CloudRenderer[] layers = extraLayers;
		extraLayers = null;
		for (CloudRenderer cloud : layers) {
			cloud.close();
		}
		LAYER_INDICES.clear();
		PREVIOUS_RENDER_DISTANCES.clear();
	}

	public static void endFrame() {
		if (extraLayers == null) {
			return;
		}
		for (CloudRenderer cloud : extraLayers) {
			cloud.endFrame();
		}
	}

	/**
	 * Creates both extra renderers on first use and records their layer numbers, 1 and 2.
	 */
	private static CloudRenderer[] extraLayers() {
		if (extraLayers == null) {
			extraLayers = new CloudRenderer[] {new CloudRenderer(), new CloudRenderer()};
			LAYER_INDICES.put(extraLayers[0], 1);
			LAYER_INDICES.put(extraLayers[1], 2);
		}
		return extraLayers;
	}

	/**
	 * Preset 1 reads the game's cloud texture and keeps a different hashed subset of its connected
	 * cloud shapes for each layer, so the three layers differ. Preset 0 reads the bundled texture
	 * unfiltered by passing -1. A missing or unreadable texture is rethrown as
	 * IllegalStateException.
	 */
	private static CloudRenderer.TextureData shapePreset(int selectedPreset, int index) {
		// Preset 0 uses the same texture for every layer
		if (selectedPreset == 0 && index > 0) {
			return shapePreset(selectedPreset, 0);
		}

		CloudRenderer.TextureData cached = SHAPE_PRESETS[selectedPreset][index];
		if (cached != null) {
			return cached;
		}

		CloudRenderer.TextureData loaded;
		if (selectedPreset == 1) {
			try (InputStream input = Minecraft.getInstance().getResourceManager().getResource(VANILLA_CLOUD_TEXTURE)
				.orElseThrow(() -> new IllegalStateException("Missing vanilla cloud texture: " + VANILLA_CLOUD_TEXTURE))
				.open()) {
				loaded = readTextureData(input, index);
			} catch (IOException exception) {
				throw new IllegalStateException("Could not load vanilla cloud texture: " + VANILLA_CLOUD_TEXTURE, exception);
			}
		} else {
			try (InputStream input = CloudscapeClient.class.getResourceAsStream(SCATTERED_PRESET_PATH)) {
				if (input == null) {
					throw new IllegalStateException("Missing Cloudscape cloud-shape preset: " + SCATTERED_PRESET_PATH);
				}
				loaded = readTextureData(input, -1);
			} catch (IOException exception) {
				throw new IllegalStateException("Could not load Cloudscape cloud-shape preset: " + SCATTERED_PRESET_PATH, exception);
			}
		}

		SHAPE_PRESETS[selectedPreset][index] = loaded;
		return loaded;
	}

	/**
	 * Builds one long per pixel, in row-major order. A pixel stays 0 when its alpha is below 10,
	 * or when a layer index is given and the pixel lies outside the retained components. Neighbour
	 * checks wrap around the image edges. Under a retained mask, a dropped neighbouring component
	 * counts as empty, so the kept cloud gets an edge flag on that side.
	 */
	private static CloudRenderer.TextureData readTextureData(InputStream input, int index) throws IOException {
		try (NativeImage image = NativeImage.read(input)) {
			int width = image.getWidth();
			int height = image.getHeight();
			long[] cells = new long[width * height];
			boolean[] retainedClouds = index >= 0 ? retainCloudComponents(image, index) : null;
			for (int z = 0; z < height; z++) {
				for (int x = 0; x < width; x++) {
					int color = image.getPixel(x, z);
					int cellIndex = x + z * width;
					if ((color >>> 24) < 10 || retainedClouds != null && !retainedClouds[cellIndex]) {
						continue;
					}
					boolean north = isEmpty(image, retainedClouds, x, z - 1);
					boolean east = isEmpty(image, retainedClouds, x + 1, z);
					boolean south = isEmpty(image, retainedClouds, x, z + 1);
					boolean west = isEmpty(image, retainedClouds, x - 1, z);
					// Pixel color in the upper bits, one flag per empty neighbour in the low four bits
					cells[cellIndex] = (long) color << 4
						| (north ? 1L : 0L) << 3
						| (east ? 1L : 0L) << 2
						| (south ? 1L : 0L) << 1
						| (west ? 1L : 0L);
				}
			}
			return new CloudRenderer.TextureData(cells, width, height);
		}
	}

	/**
	 * Breadth-first flood fill over 4-connected non-empty pixels that wraps at the edges. Each
	 * component is filled once, and its keep decision comes from the first of its cells that the
	 * row-major scan reaches; that decision is then applied to every cell of the component.
	 */
	private static boolean[] retainCloudComponents(NativeImage image, int index) {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean[] visited = new boolean[width * height];
		boolean[] retainedClouds = new boolean[width * height];
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int first = 0; first < visited.length; first++) {
			if (visited[first] || isEmpty(image, first % width, first / width)) {
				continue;
			}
			boolean retain = shouldKeepCloudComponent(first, index);
			visited[first] = true;
			queue.add(first);
			while (!queue.isEmpty()) {
				int cellIndex = queue.removeFirst();
				if (retain) {
					retainedClouds[cellIndex] = true;
				}
				int x = cellIndex % width;
				int z = cellIndex / width;
				addCloudNeighbor(image, x - 1, z, visited, retainedClouds, queue, retain);
				addCloudNeighbor(image, x + 1, z, visited, retainedClouds, queue, retain);
				addCloudNeighbor(image, x, z - 1, visited, retainedClouds, queue, retain);
				addCloudNeighbor(image, x, z + 1, visited, retainedClouds, queue, retain);
			}
		}
		return retainedClouds;
	}

	/**
	 * Marks the cell visited when it is queued rather than when it is taken off the queue, so a
	 * cell reachable from several neighbours is queued only once.
	 */
	private static void addCloudNeighbor(NativeImage image, int x, int z, boolean[] visited, boolean[] retainedClouds, ArrayDeque<Integer> queue, boolean retain) {
		int wrappedX = Math.floorMod(x, image.getWidth());
		int wrappedZ = Math.floorMod(z, image.getHeight());
		int cellIndex = wrappedX + wrappedZ * image.getWidth();
		if (visited[cellIndex] || isEmpty(image, wrappedX, wrappedZ)) {
			return;
		}
		visited[cellIndex] = true;
		if (retain) {
			retainedClouds[cellIndex] = true;
		}
		queue.add(cellIndex);
	}

	// Deterministic hash of the component's first cell and layer; keeps about 60% of components
	private static boolean shouldKeepCloudComponent(int firstCell, int index) {
		// Mixing in the layer index before the shifts and multiplies lets the same first cell give
		// different results for layers 0, 1 and 2.
		int hash = firstCell ^ ((index + 1) * 0x9e3779b9);
		hash ^= hash >>> 16;
		hash *= 0x7feb352d;
		hash ^= hash >>> 15;
		hash *= 0x846ca68b;
		hash ^= hash >>> 16;
		return Math.floorMod(hash, 100) < 60;
	}

	/**
	 * Alpha below 10 counts as empty; coordinates wrap, so x = -1 reads the last column.
	 */
	private static boolean isEmpty(NativeImage image, int x, int z) {
		return image.getPixel(Math.floorMod(x, image.getWidth()), Math.floorMod(z, image.getHeight())) >>> 24 < 10;
	}

	/**
	 * With a mask, emptiness follows the retained cells instead of alpha, so a pixel belonging to
	 * a dropped component counts as empty.
	 */
	private static boolean isEmpty(NativeImage image, boolean[] retainedClouds, int x, int z) {
		if (retainedClouds == null) {
			return isEmpty(image, x, z);
		}
		int wrappedX = Math.floorMod(x, image.getWidth());
		int wrappedZ = Math.floorMod(z, image.getHeight());
		return !retainedClouds[wrappedX + wrappedZ * image.getWidth()];
	}

	/**
	 * Marks for rebuild only the extra renderers that still held a texture; does nothing before
	 * they are created.
	 */
	private static void clearTextures() {
		if (extraLayers == null) {
			return;
		}
		for (CloudRenderer cloud : extraLayers) {
			CloudRendererAccessor access = (CloudRendererAccessor) cloud;
			if (access.cloudscape$getTexture() != null) {
				access.cloudscape$setTexture(null);
				cloud.markForRebuild();
			}
		}
	}
}
