// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.world.item.ItemStack;

/** Pools rolled one after another; stacks above their max size are split. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) { this.pools = new ArrayList<>(pools); }

    /** NeoForge's addition: a pool appended while the table loads. */
    public void addPool(LootPool pool) {
        if (this == EMPTY) throw new IllegalStateException("The empty loot table cannot be changed");
        pools.add(pool);
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> out) {
        if (!context.pushVisitedTable(this)) return;
        for (LootPool pool : pools) pool.addRandomItems(out, context);
        context.popVisitedTable(this);
    }
    public void getRandomItems(LootContext context, Consumer<ItemStack> out) { getRandomItems(context).forEach(out); }
    /** Every roll of a table (chests, mob drops) ends here; nested tables use getRandomItemsRaw. */
    private List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> out = new ArrayList<>();
        getRandomItemsRaw(context, stack -> {
            while (stack.getCount() > stack.getMaxStackSize()) out.add(stack.split(stack.getMaxStackSize()));
            if (!stack.isEmpty()) out.add(stack);
        });
        return out;
    }
    public void getRandomItems(LootParams params, long seed, Consumer<ItemStack> out) {
        getRandomItems(new LootContext.Builder(params).withOptionalRandomSeed(seed).create(Optional.empty()), out);
    }
    public void getRandomItems(LootParams params, Consumer<ItemStack> out) { getRandomItems(params, 0L, out); }
    public List<ItemStack> getRandomItems(LootParams params, long seed) {
        List<ItemStack> out = new ArrayList<>();
        getRandomItems(params, seed, out::add);
        return out;
    }
    public List<ItemStack> getRandomItems(LootParams params) { return getRandomItems(params, 0L); }
}
