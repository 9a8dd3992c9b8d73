// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.resources.Identifier;

// The baked models in use; apply() takes a (possibly modified) baking result.
public class ModelManager {
    private ModelBakery.BakingResult result = new ModelBakery.BakingResult(new HashMap<>(), new HashMap<>());
    private BlockStateModelSet blockStates = new BlockStateModelSet(result.blockStateModels());

    public void apply(ModelBakery.BakingResult result) {
        this.result = result;
        blockStates = new BlockStateModelSet(result.blockStateModels());
    }

    public BlockStateModelSet getBlockStateModelSet() { return blockStates; }

    public ItemModel getItemModel(Identifier id) { return result.itemStackModels().get(id); }
}
