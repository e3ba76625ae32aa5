// Stand-in for a render pass: no GPU, it keeps a line for each thing drawn into it.
package com.mojang.renderpearl.api.commands;

import java.util.ArrayList;
import java.util.List;

public final class RenderPass {
	public final List<String> draws = new ArrayList<>();
}
