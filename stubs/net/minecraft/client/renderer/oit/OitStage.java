// Stand-in for a stage of Minecraft's order-independent transparency.
package net.minecraft.client.renderer.oit;

public enum OitStage {
	ACCUMULATE
}
