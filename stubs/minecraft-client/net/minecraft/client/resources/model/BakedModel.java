// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public class BakedModel {
    public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
}
