/*
 * Holds the cloud settings read from cloudscape.json and turns the tint into a packed ARGB color.
 * load creates the file with defaults when it is absent, parses it with Gson, rewrites legacy
 * values, validates every range, and writes the file back only when a migration changed something.
 * save validates before writing, so out-of-range values throw instead of reaching disk, and every
 * validation message names the file.
 */
package dev.cloudscape.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.cloudscape.CloudscapeClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

public final class CloudConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Pattern RGB_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

	public boolean enabled = true;
	public String tint = "#FFFFFF";
	public double opacity = 1.0D;
	public boolean transparent = true;
	public float heightOffset = 16.0F;
	public float layerSpacing = 48.0F;
	public int shapePreset = 1;
	public int cloudRenderDistance = 96;

	private CloudConfig() {
	}

	public static CloudConfig defaults() {
		return new CloudConfig();
	}

	/**
	 * An empty file or an out-of-range value surfaces as IllegalArgumentException, which the catch
	 * below does not wrap; only I/O and JSON syntax errors become IllegalStateException.
	 */
	public static CloudConfig load(Path configDirectory) {
		Path file = configDirectory.resolve("cloudscape.json");
		try {
			Files.createDirectories(configDirectory);
			if (Files.notExists(file)) {
				Files.writeString(file, GSON.toJson(new CloudConfig()));
			}

			// Gson builds the object through the private no-argument constructor, so fields
			// missing from the JSON keep their initializer defaults.
			CloudConfig config = GSON.fromJson(Files.readString(file), CloudConfig.class);
			if (config == null) {
				throw new IllegalArgumentException(file + ": the configuration file is empty");
			}
			// Migration runs before validation so retired values such as shapePreset 2 or a
			// distance of 200 are rewritten instead of rejected; the file is rewritten only after
			// the migrated values pass validation.
			boolean migrated = config.migrateLegacyValues(file);
			config.validate(file);
			if (migrated) {
				Files.writeString(file, GSON.toJson(config));
			}
			return config;
		} catch (IOException | JsonParseException exception) {
			throw new IllegalStateException("Could not load Cloudscape configuration at " + file, exception);
		}
	}

	/**
	 * Multiplies each color channel by the tint channel and, when transparent, scales alpha by
	 * opacity; otherwise alpha is forced to 255. Example: cloudColor 0xCCFFFFFF, tint #808080 and
	 * opacity 0.5 give alpha round(204 * 0.5) = 102 and red 255 * 128 / 255 = 128, so 0x66808080.
	 * substring(1) relies on validate having enforced the #RRGGBB form.
	 */
	public int tintColor(int cloudColor) {
		int tintRgb = Integer.parseInt(tint.substring(1), 16);
		int alpha = transparent ? (int) Math.round(((cloudColor >>> 24) & 0xff) * opacity) : 0xff;
		int red = ((cloudColor >> 16) & 0xff) * ((tintRgb >> 16) & 0xff) / 0xff;
		int green = ((cloudColor >> 8) & 0xff) * ((tintRgb >> 8) & 0xff) / 0xff;
		int blue = (cloudColor & 0xff) * (tintRgb & 0xff) / 0xff;
		return alpha << 24 | red << 16 | green << 8 | blue;
	}

	/**
	 * tint is an immutable String, so later edits to the copy never affect this instance.
	 */
	public CloudConfig copy() {
		CloudConfig copy = new CloudConfig();
		copy.enabled = enabled;
		copy.tint = tint;
		copy.opacity = opacity;
		copy.transparent = transparent;
		copy.heightOffset = heightOffset;
		copy.layerSpacing = layerSpacing;
		copy.shapePreset = shapePreset;
		copy.cloudRenderDistance = cloudRenderDistance;
		return copy;
	}

	public void save() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("cloudscape.json");
		validate(file);
		try {
			Files.writeString(file, GSON.toJson(this));
		} catch (IOException exception) {
			throw new IllegalStateException("Could not save Cloudscape configuration at " + file, exception);
		}
	}

	private void validate(Path file) {
		if (tint == null || !RGB_COLOR.matcher(tint).matches()) {
			throw new IllegalArgumentException(file + ": tint must be a six-digit RGB color such as #DDEEFF");
		}
		if (!Double.isFinite(opacity) || opacity < 0.0D || opacity > 1.0D) {
			throw new IllegalArgumentException(file + ": opacity must be between 0.0 and 1.0");
		}
		if (!Float.isFinite(heightOffset) || heightOffset < -64.0F || heightOffset > 256.0F) {
			throw new IllegalArgumentException(file + ": heightOffset must be between -64 and 256");
		}
		if (!Float.isFinite(layerSpacing) || layerSpacing < 16.0F || layerSpacing > 128.0F) {
			throw new IllegalArgumentException(file + ": layerSpacing must be between 16 and 128");
		}
		if (shapePreset < 0 || shapePreset >= CloudLayers.SHAPE_PRESET_COUNT) {
			throw new IllegalArgumentException(file + ": shapePreset must be 0 (Morrow's Choice) or 1 (Distant Horizons)");
		}
		if (cloudRenderDistance < 2 || cloudRenderDistance > 128) {
			throw new IllegalArgumentException(file + ": cloudRenderDistance must be between 2 and 128 chunks");
		}
	}

	/**
	 * Maps legacy shapePreset 2 to 0 and 3 to 1, and lowers a distance above 128 to 128 with a
	 * warning; a distance below 2 is left for validate to reject.
	 */
	private boolean migrateLegacyValues(Path file) {
		boolean migrated = false;
		if (shapePreset == 2) {
			shapePreset = 0;
			migrated = true;
		} else if (shapePreset == 3) {
			shapePreset = 1;
			migrated = true;
		}
		if (cloudRenderDistance > 128) {
			CloudscapeClient.LOGGER.warn("Cloud render distance in {} was reduced from {} to 128 chunks", file, cloudRenderDistance);
			cloudRenderDistance = 128;
			migrated = true;
		}
		return migrated;
	}
}
