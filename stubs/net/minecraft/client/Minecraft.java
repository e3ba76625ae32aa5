// Stand-in for Minecraft's client: its resources, language, renderers and current screen.
package net.minecraft.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Minecraft {
	private static Minecraft instance;
	public final Map<String, String> language = new HashMap<>();
	public final GameRenderer gameRenderer = new GameRenderer(12);
	public final CloudRenderer cloudRenderer = new CloudRenderer();
	public Screen screen;
	private final ResourceManager resourceManager = new ResourceManager();

	/**
	 * Loads every namespace's en_us language file and the game's cloud texture.
	 */
	public Minecraft(Iterable<String> namespaces) throws IOException {
		instance = this;
		for (String namespace : namespaces) {
			// Only en_us is read, whatever language is chosen, unlike Minecraft's language
			// manager.
			Optional<Resource> lang = resourceManager.getResource(new Identifier(namespace, "lang/en_us.json"));
			if (lang.isEmpty()) {
				continue;
			}
			try (Reader reader = new InputStreamReader(lang.get().open(), StandardCharsets.UTF_8)) {
				for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
					language.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
		}
		cloudRenderer.loadTexture(resourceManager);
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public void setScreenAndShow(Screen screen) {
		this.screen = screen;
		if (screen != null) {
			// Screens always open at a fixed 640 by 360, where Minecraft uses the scaled window
			// size.
			screen.init(640, 360);
		}
	}
}
