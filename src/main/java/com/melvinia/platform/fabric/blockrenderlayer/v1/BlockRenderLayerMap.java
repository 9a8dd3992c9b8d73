package com.melvinia.platform.fabric.blockrenderlayer.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.Block;

/**
 * Fabric Rendering Api Block Render Layer Map.
 *
 * <p>Makes it possible to determine in what render layer a block should be rendered.</p>
 */
@SuppressWarnings("UnstableApiUsage")
public final class BlockRenderLayerMap {

	/** An instance, add your custom blocks here. */
	public static final BlockRenderLayerMap INSTANCE = new BlockRenderLayerMap();

	/**
	 * Insertion order is kept. Putting the same block again replaces its type but keeps its first
	 * position.
	 */
	private final Map<Block, RenderType> blocks = new LinkedHashMap<>();

	private BlockRenderLayerMap() {
	}

	/**
	 * Assigns a render layer to a block.
	 * @param block the block
	 * @param type the renderLayer
	 */
	public void putBlock(Block block, RenderType type) {
		blocks.put(block, type);
	}

	/**
	 * Gets the blocks.
	 * @return map<block, rendertype>.
	 */
	public Map<Block, RenderType> blocks() {
		// Returns the live map, so later putBlock calls show up in it.
		return blocks;
	}
}
