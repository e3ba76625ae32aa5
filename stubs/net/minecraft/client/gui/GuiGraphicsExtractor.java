// Stand-in for what a screen draws into: a line for each text and fill.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
	public final List<String> lines = new ArrayList<>();

	public void text(Font font, Component text, int x, int y, int color) {
		lines.add(String.format("text at %d,%d #%08X: %s", x, y, color, text.getString()));
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color) {
		lines.add(String.format("fill %d,%d to %d,%d #%08X", minX, minY, maxX, maxY, color));
	}
}
