// Stand-in for Minecraft's font: text is kept as text here.
package net.minecraft.client.gui;

public final class Font {
}
