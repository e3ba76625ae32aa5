// Stand-in for Minecraft's resource manager: reads assets/<namespace>/<path> from the class path,
// where the game and every mod keep their assets.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class ResourceManager {
	public Optional<Resource> getResource(Identifier id) {
		return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path())).map(Resource::new);
	}
}
