// Stand-in for the game's start, run with the agent in net.fabricmc.loader.impl: loads the mods,
// calls their client entrypoints, then takes typed commands that draw cloud frames and work the
// settings screens.
package net.minecraft.client.main;

import com.google.gson.JsonObject;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.client.renderer.oit.OitRenderPassProvider;
import net.minecraft.client.renderer.oit.OitStage;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the client from the game directory, with the namespaces minecraft plus each loaded mod's
 * id, runs the client entrypoints, then reads commands line by line until quit or end of input,
 * printing the screen or the frame's draws after each. A malformed number or a missing word prints
 * a bad-command line, and the loop goes on.
 */
public final class Main {
	/**
	 * The game's own cloud settings for every frame: colour, height and range in chunks.
	 */
	private static final int CLOUD_COLOR = 0xFFFFFFFF;
	private static final float CLOUD_HEIGHT = 192.0F;
	private static final int CLOUD_RANGE = 12;

	private Main() {
	}

	public static void main(String[] args) throws IOException {
		// Only exactly two arguments, --gameDir and a path, are read; anything else falls back to
		// the working directory, unlike the game, which parses many options.
		Path gameDir = Path.of(args.length == 2 && args[0].equals("--gameDir") ? args[1] : ".");
		run(gameDir, new BufferedReader(new InputStreamReader(System.in)), System.out);
	}

	public static void run(Path gameDir, BufferedReader input, PrintStream out) throws IOException {
		FabricLoader loader = new FabricLoader(gameDir);
		List<String> namespaces = new ArrayList<>(List.of("minecraft"));
		for (JsonObject mod : loader.metadata) {
			namespaces.add(mod.get("id").getAsString());
		}
		Minecraft minecraft = new Minecraft(namespaces);
		for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
			mod.onInitializeClient();
		}
		CloudRenderer clouds = minecraft.cloudRenderer;
		long tick = 0;
		for (String line; (line = input.readLine()) != null; ) {
			String[] words = line.trim().split(" ", 3);
			try {
				switch (words[0]) {
					case "frame" -> {
						out.println("far plane: " + minecraft.gameRenderer.getDepthFar() + " blocks");
						clouds.prepare(CLOUD_COLOR, CloudStatus.FANCY, CLOUD_HEIGHT, CLOUD_RANGE, new Vec3(0.0, 0.0, 0.0), tick++, 0.0F);
						RenderPass pass = new RenderPass();
						if (words.length > 1 && words[1].equals("oit")) {
							clouds.renderOit(CloudStatus.FANCY, OitStage.ACCUMULATE, new GpuTextureView(), new OitRenderPassProvider.Parameters(pass));
						} else {
							clouds.render(CloudStatus.FANCY, pass);
						}
						clouds.endFrame();
						pass.draws.forEach(out::println);
					}
					case "mods" -> {
						for (ModMenuApi mod : loader.getEntrypoints("modmenu", ModMenuApi.class)) {
							minecraft.setScreenAndShow(mod.getModConfigScreenFactory().create(minecraft.screen));
						}
						printScreen(minecraft, out);
					}
					case "screen" -> printScreen(minecraft, out);
					case "click", "type", "slide" -> {
						AbstractWidget widget = minecraft.screen == null ? null : minecraft.screen.widgets.get(Integer.parseInt(words[1]));
						// An inactive widget takes no input, as in the game.
						if (widget != null && widget.active) {
							if (widget instanceof Button button && words[0].equals("click")) {
								button.onPress();
							} else if (widget instanceof EditBox box && words[0].equals("type")) {
								box.setValue(words.length > 2 ? words[2] : "");
							} else if (widget instanceof AbstractSliderButton slider && words[0].equals("slide")) {
								slider.setValue(Double.parseDouble(words[2]));
							}
						}
						printScreen(minecraft, out);
					}
					case "escape" -> {
						if (minecraft.screen != null) {
							minecraft.screen.onClose();
						}
						printScreen(minecraft, out);
					}
					case "quit" -> {
						clouds.close();
						return;
					}
					default -> out.println("Unknown command: " + line);
				}
			} catch (NumberFormatException | IndexOutOfBoundsException exception) {
				out.println("Bad command: " + line);
			}
		}
	}

	private static void printScreen(Minecraft minecraft, PrintStream out) {
		if (minecraft.screen == null) {
			out.println("no screen");
			return;
		}
		out.println("screen: " + minecraft.screen.getTitle().getString());
		for (int i = 0; i < minecraft.screen.widgets.size(); i++) {
			AbstractWidget widget = minecraft.screen.widgets.get(i);
			out.println("[" + i + "] " + widget.getMessage().getString()
				+ (widget instanceof EditBox box ? " [" + box.getValue() + "]" : "")
				+ (widget.active ? "" : " (inactive)"));
		}
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
		minecraft.screen.extractRenderState(graphics, 0, 0, 0.0F);
		graphics.lines.forEach(out::println);
	}
}
