// Stand-in for Fabric Loader: reads each fabric.mod.json on the class path and hands out the
// game's directories and the mods' entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FabricLoader {
	private static FabricLoader instance;
	/**
	 * Read once, so an entrypoint look-up does not read every fabric.mod.json again.
	 */
	public final List<JsonObject> metadata = mods();
	private final Path gameDir;

	public FabricLoader(Path gameDir) {
		this.gameDir = gameDir;
		instance = this;
	}

	public static FabricLoader getInstance() {
		return instance;
	}

	public Path getConfigDir() {
		return gameDir.resolve("config");
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (JsonObject mod : metadata) {
			JsonObject all = mod.getAsJsonObject("entrypoints");
			for (JsonElement name : all != null && all.has(key) ? all.getAsJsonArray(key) : List.<JsonElement>of()) {
				try {
					// Makes new instances on every call, unlike Fabric Loader, which creates each
					// entrypoint once.
					entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Could not create entrypoint " + name, exception);
				}
			}
		}
		return entrypoints;
	}

	/**
	 * The metadata of every mod on the class path.
	 */
	public static List<JsonObject> mods() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Could not read fabric.mod.json", exception);
		}
		return mods;
	}
}
