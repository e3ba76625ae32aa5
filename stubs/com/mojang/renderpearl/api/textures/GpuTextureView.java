// Stand-in for a GPU texture: there is no GPU here.
package com.mojang.renderpearl.api.textures;

public final class GpuTextureView {
}
