package dev.cloudscape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading the settings at start and the settings screen, through the client and modmenu
 * entrypoints as the host starts and drives them.
 */
class CloudscapeTest {
	@TempDir
	Path gameDir;

	/**
	 * Starts the host on gameDir with a settings file (none when null), types the commands, then
	 * quits; returns what it printed.
	 */
	static String run(Path gameDir, String settings, String... commands) throws IOException {
		// With null nothing is written, so a file left by an earlier run in the same gameDir
		// stays; with no file at all, the host writes the defaults.
		if (settings != null) {
			Files.createDirectories(gameDir.resolve("config"));
			Files.writeString(gameDir.resolve("config/cloudscape.json"), settings);
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// One command per line; the trailing quit makes the host stop after the last command.
		String input = String.join("\n", commands) + "\nquit\n";
		// An auto-flushing UTF-8 stream, so everything printed is in output when run returns.
		Main.run(gameDir, new BufferedReader(new StringReader(input)), new PrintStream(output, true, StandardCharsets.UTF_8));
		return output.toString(StandardCharsets.UTF_8);
	}

	private String settings() throws IOException {
		return Files.readString(gameDir.resolve("config/cloudscape.json"));
	}

	@Test
	void startWritesDefaultsAndKeepsThemForFieldsLeftOut() throws IOException {
		run(gameDir, null);
		// No file, so the defaults are written, shapePreset 1 among them.
		assertTrue(settings().contains("\"shapePreset\": 1"), settings());
		// A valid file is read as it is, not rewritten.
		String partial = "{\"opacity\": 0.5}";
		run(gameDir, partial);
		assertEquals(partial, settings());
		assertEquals(0.5, CloudscapeClient.CONFIG.opacity);
		// This field is left out of the file, so its default of 96 applies.
		assertEquals(96, CloudscapeClient.CONFIG.cloudRenderDistance);
	}

	@Test
	void startRewritesLegacyValues() throws IOException {
		// Preset 2 becomes 0, and a distance of 300 is brought down to 128.
		run(gameDir, "{\"shapePreset\": 2, \"cloudRenderDistance\": 300}");
		assertTrue(settings().contains("\"shapePreset\": 0") && settings().contains("\"cloudRenderDistance\": 128"), settings());
	}

	@Test
	void invalidFileStopsStartNamingFileAndField() {
		// 8 is outside the range layerSpacing allows; CloudLayersTest uses 20.
		Exception outOfRange = assertThrows(IllegalArgumentException.class, () -> run(gameDir, "{\"layerSpacing\": 8}"));
		assertTrue(outOfRange.getMessage().contains("cloudscape.json: layerSpacing"), outOfRange.getMessage());
		// A blank file and text that is not JSON fail with different exception types; both
		// messages name the file.
		Exception empty = assertThrows(IllegalArgumentException.class, () -> run(gameDir, " "));
		assertTrue(empty.getMessage().contains("cloudscape.json"), empty.getMessage());
		Exception notJson = assertThrows(IllegalStateException.class, () -> run(gameDir, "clouds"));
		assertTrue(notJson.getMessage().contains("cloudscape.json"), notJson.getMessage());
	}

	@Test
	void badTintGreysSaveAndSavesNothing() throws IOException {
		// #12345 is one digit short, so Save stays inactive, the screen stays open and the default
		// tint is kept.
		String output = run(gameDir, null, "mods", "type 2 #12345", "click 11");
		assertTrue(output.contains("[11] Save (inactive)") && !output.contains("no screen"), output);
		assertTrue(settings().contains("\"tint\": \"#FFFFFF\""), settings());
		// The field keeps seven characters, so a longer value is cut to #RRGGBB.
		assertTrue(run(gameDir, null, "mods", "type 2 #abcdef99").contains("[2] Custom Tint [#abcdef]"));
	}

	@Test
	void savedEditsAreWrittenAndBecomeLive() throws IOException {
		// Click 1 cycles the tint, click 6 turns transparency off, click 8 moves the preset to 0,
		// click 0 turns the mod off, and click 11 saves and closes.
		String output = run(gameDir, null, "mods", "click 1", "click 1", "type 2 #ff8000", "click 1", "click 6", "slide 5 0.2",
			"slide 4 0.5", "slide 3 0.5", "click 8", "click 0", "click 11");
		// White, then Sky, then Sunset; a custom tint restarts at White.
		assertTrue(output.contains("[1] Tint: Sky") && output.contains("[1] Tint: Sunset") && output.contains("[1] Tint: Custom"), output);
		// Opacity only moves while transparency is on.
		assertTrue(output.contains("[5] Opacity: 100% (inactive)"), output);
		// Save closes the screen, so "no screen" is the last line printed.
		assertTrue(output.endsWith("no screen\n"), output);
		assertFalse(CloudscapeClient.CONFIG.enabled);
		assertEquals(96.0F, CloudscapeClient.CONFIG.heightOffset);
		String saved = settings();
		assertTrue(saved.contains("\"tint\": \"#FFFFFF\"") && saved.contains("\"opacity\": 1.0") && saved.contains("\"transparent\": false")
			&& saved.contains("\"shapePreset\": 0") && saved.contains("\"cloudRenderDistance\": 16"), saved);
		// A hand-typed tint is stored upper-cased.
		run(gameDir, null, "mods", "type 2 #ddeeff", "click 11");
		assertEquals("#DDEEFF", CloudscapeClient.CONFIG.tint);
		assertTrue(settings().contains("\"tint\": \"#DDEEFF\""), settings());
	}

	@Test
	void cancelEscapeAndDefaultsKeepTheSettings() throws IOException {
		String saved = "{\"tint\": \"#C8FFE0\"}";
		// Click 0 and then Cancel (10) drop an edit; Defaults (9) and then Escape leave the file
		// and CONFIG as loaded.
		String output = run(gameDir, saved, "mods", "click 0", "click 10", "mods", "click 9", "escape");
		// The first screen shows the file's tint, the one that Defaults opens the default one.
		assertTrue(output.contains("[1] Tint: Mint") && output.contains("[0] Enabled: Off") && output.contains("[1] Tint: White"), output);
		assertTrue(output.endsWith("no screen\n"), output);
		assertTrue(CloudscapeClient.CONFIG.enabled);
		assertEquals("#C8FFE0", CloudscapeClient.CONFIG.tint);
		// Byte for byte, since neither screen wrote the file.
		assertEquals(saved, settings());
	}
}
