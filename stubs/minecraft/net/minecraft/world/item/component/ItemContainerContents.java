// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackWithSlot;

/** The items of a container kept on a stack (e.g. a shulker box), by slot. */
public final class ItemContainerContents {
    public static final Codec<ItemContainerContents> CODEC = ItemStackWithSlot.CODEC.listOf().xmap(ItemContainerContents::fromSlots, c -> {
        List<ItemStackWithSlot> out = new ArrayList<>();
        for (int i = 0; i < c.items.size(); i++) if (!c.items.get(i).isEmpty()) out.add(new ItemStackWithSlot(i, c.items.get(i)));
        return out;
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(CODEC);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /**
     * No range check is made on slot numbers, while Minecraft's codec limits them to 0 to 255.
     */
    private static ItemContainerContents fromSlots(List<ItemStackWithSlot> slots) {
        int size = slots.stream().mapToInt(s -> s.slot() + 1).max().orElse(0);
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        slots.forEach(s -> items.set(s.slot(), s.stack()));
        return new ItemContainerContents(items);
    }

    /**
     * Trailing empty stacks are kept here, while Minecraft trims them. Because equals compares
     * sizes, this can differ from a decoded copy that stops at the last item.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
