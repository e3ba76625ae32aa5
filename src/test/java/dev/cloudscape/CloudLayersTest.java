package dev.cloudscape;

import static dev.cloudscape.CloudscapeTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloudscape.mixin.CloudRendererAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extra layers, shape presets, cloud render distance, colour and height offset, through the
 * vanilla cloud renderer as the host draws a frame.
 */
class CloudLayersTest {
	/**
	 * One directory for every run in a test, so a settings file written by one run stays for the
	 * next.
	 */
	@TempDir
	Path gameDir;

	/**
	 * The lines each frame drew, one list a frame.
	 */
	private List<List<String>> frames(String settings, String... commands) throws IOException {
		// Each frame's output begins with its far plane line, and skip(1) drops what came before
		// the first frame. In each frame, get(0) is the far plane and the rest are layers.
		return List.of(run(gameDir, settings, commands).split("far plane: ")).stream().skip(1)
			.map(frame -> List.of(frame.split("\n"))).toList();
	}

	@Test
	void threeLayersSpacedAboveTheOffsetHeightInBothPaths() throws IOException {
		// Layers sit at 192 - 10 = 182, then 20 apart at 202 and 222. The second frame goes
		// through renderOit.
		List<List<String>> frames = frames("{\"heightOffset\": -10, \"layerSpacing\": 20}", "frame", "frame oit");
		for (List<String> frame : frames) {
			// The far plane line plus three layers.
			assertEquals(4, frame.size(), frame.toString());
			assertTrue(frame.get(1).contains("clouds at 182.0") && frame.get(2).contains("clouds at 202.0") && frame.get(3).contains("clouds at 222.0"), frame.toString());
		}
		assertTrue(frames.get(1).stream().skip(1).allMatch(line -> line.startsWith("ACCUMULATE ")), frames.toString());
		// Disabled: the far plane line and the vanilla layer only.
		assertEquals(2, frames("{\"enabled\": false}", "frame").get(0).size());
	}

	@Test
	void presetsGiveEachLayerItsTextureAndRebuildOnceOnChange() throws IOException {
		// Frames 0 and 1 come before the save, 2 and 3 after it. Click 8 moves the preset from 1
		// to 0, and click 11 saves.
		List<List<String>> frames = frames(null, "frame", "frame", "mods", "click 8", "click 11", "frame", "frame");
		// Keeps only the number before " cells" in each layer line.
		List<String> cells = frames.get(0).stream().skip(1).map(line -> line.replaceAll(".*, (\\d+) cells.*", "$1")).toList();
		// Preset 1 keeps a different share of the vanilla texture's 44 cells on each layer.
		assertEquals(3, cells.stream().distinct().count(), cells.toString());
		cells.forEach(count -> assertTrue(Integer.parseInt(count) < 44, count));
		assertTrue(frames.get(0).stream().skip(1).allMatch(line -> line.endsWith("rebuilt")));
		// An unchanged preset must not rebuild on the next frame.
		assertTrue(frames.get(1).stream().noneMatch(line -> line.endsWith("rebuilt")));
		// Preset 0 puts the mod's 8 by 8 texture on every layer, rebuilding each layer once.
		assertTrue(frames.get(2).stream().skip(1).allMatch(line -> line.endsWith(", 64 cells, rebuilt")), frames.get(2).toString());
		assertTrue(frames.get(3).stream().noneMatch(line -> line.endsWith("rebuilt")));
	}

	@Test
	void distantHorizonsKeepsWholeClouds() throws IOException {
		run(gameDir, null, "frame");
		// The cast works only while the accessor mixin is applied to CloudRenderer.
		CloudRenderer.TextureData texture = ((CloudRendererAccessor) Minecraft.getInstance().cloudRenderer).cloudscape$getTexture();
		// Each cloud of the vanilla stand-in texture is a bar on a row of its own: a kept cloud keeps
		// every cell of its row.
		long[] vanillaRowCells = {3, 0, 9, 0, 5, 0, 2, 0, 7, 0, 4, 0, 8, 0, 6, 0};
		for (int z = 0; z < texture.height(); z++) {
			int row = z;
			long kept = IntStream.range(0, texture.width()).filter(x -> texture.cells()[x + row * texture.width()] != 0L).count();
			assertTrue(kept == 0 || kept == vanillaRowCells[z], "row " + z + " keeps " + kept);
		}
	}

	@Test
	void cloudRenderDistanceSetsRangeAndPushesFarPlaneOut() throws IOException {
		List<String> far = frames(null, "frame").get(0);
		// Default 96 chunks: 96 × 16 = 1536 blocks.
		assertEquals("1536.0 blocks", far.get(0));
		assertTrue(far.stream().skip(1).allMatch(line -> line.contains("range 96 chunks")), far.toString());
		// Two chunks is nearer than the game's own far plane, which stays.
		List<String> near = frames("{\"cloudRenderDistance\": 2}", "frame").get(0);
		// 2 × 16 = 32 blocks is under 768, so 768 is kept.
		assertEquals("768.0 blocks", near.get(0));
		assertTrue(near.stream().skip(1).allMatch(line -> line.contains("range 2 chunks")), near.toString());
	}

	@Test
	void tintAndOpacityColourEveryLayerOnce() throws IOException {
		List<String> transparent = frames("{\"tint\": \"#808040\", \"opacity\": 0.5}", "frame").get(0);
		// The colour is #AARRGGBB. Opacity 0.5 gives alpha 0x80, and the tint shows once, not
		// again per layer.
		assertTrue(transparent.stream().skip(1).allMatch(line -> line.contains("colour #80808040")), transparent.toString());
		List<String> opaque = frames("{\"tint\": \"#808040\", \"opacity\": 0.5, \"transparent\": false}", "frame").get(0);
		// With transparency off, the opacity is ignored and alpha is FF.
		assertTrue(opaque.stream().skip(1).allMatch(line -> line.contains("colour #FF808040")), opaque.toString());
	}

	@Test
	void extraLayersCloseWithTheVanillaOneAndAreMadeAnew() throws IOException {
		List<String> first = frames(null, "frame", "frame").get(1);
		// get(2) is the first extra layer; the second frame reuses it.
		assertFalse(first.get(2).endsWith("rebuilt"), first.toString());
		// The host closes the vanilla renderer on quit; the next start's frame builds new layers.
		List<String> next = frames(null, "frame").get(0);
		// Same gameDir, new run: every layer is rebuilt.
		assertTrue(next.stream().skip(1).allMatch(line -> line.endsWith("rebuilt")), next.toString());
		assertNotEquals(first, next);
	}
}
