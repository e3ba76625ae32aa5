// Stand-in for Minecraft's cloud setting.
package net.minecraft.client;

public enum CloudStatus {
	/**
	 * Only FANCY here; Minecraft also has OFF and FAST.
	 */
	FANCY
}
