// Stand-in for Minecraft's text: a translation key and its arguments, resolved through the loaded
// language files.
package net.minecraft.network.chat;

import net.minecraft.client.Minecraft;

public record Component(String key, Object... args) {
	public static Component translatable(String key, Object... args) {
		return new Component(key, args);
	}

	public String getString() {
		Object[] resolved = args.clone();
		for (int i = 0; i < resolved.length; i++) {
			if (resolved[i] instanceof Component component) {
				resolved[i] = component.getString();
			}
		}
		return String.format(Minecraft.getInstance().language.getOrDefault(key, key), resolved);
	}
}
