// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An immutable description of a stack (item, count, component changes); create() makes the stack. */
public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) implements ItemInstance {
    // JSON: an item id, or {"id", "count", "components"} like a stack.
    public static final Codec<ItemStackTemplate> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<ItemStackTemplate, T>> decode(DynamicOps<T> ops, T input) {
            if (ops.getStringValue(input).isSuccess()) {
                return Item.CODEC.decode(ops, input).map(p -> Pair.of(new ItemStackTemplate(p.getFirst(), 1, DataComponentPatch.EMPTY), input));
            }
            return ItemStack.CODEC.decode(ops, input).map(p -> Pair.of(fromNonEmptyStack(p.getFirst()), input));
        }

        @Override
        public <T> DataResult<T> encode(ItemStackTemplate template, DynamicOps<T> ops, T prefix) {
            return ItemStack.CODEC.encode(template.create(), ops, prefix);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStackTemplate decode(RegistryFriendlyByteBuf buf) {
            return fromNonEmptyStack(ItemStack.STREAM_CODEC.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStackTemplate template) {
            ItemStack.STREAM_CODEC.encode(buf, template.create());
        }
    };

    public ItemStackTemplate(Item item) {
        this(item.builtInRegistryHolder(), 1, DataComponentPatch.EMPTY);
    }

    public ItemStackTemplate(Item item, int count) {
        this(item.builtInRegistryHolder(), count, DataComponentPatch.EMPTY);
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack");
        return new ItemStackTemplate(stack.typeHolder(), stack.getCount(), stack.getComponentsPatch());
    }

    @Override
    public Holder<Item> typeHolder() {
        return item;
    }

    public ItemStack create() {
        return new ItemStack(item, count, components);
    }
}
