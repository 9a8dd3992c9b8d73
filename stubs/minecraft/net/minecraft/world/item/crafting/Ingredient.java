// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/** A set of items (a list or a tag) that a recipe slot accepts; NeoForge custom ingredients add their own test. */
public final class Ingredient implements Predicate<ItemStack> {
    // JSON: "ns:item", "#ns:tag" or a list of item ids.
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> single = ops.getStringValue(input);
            if (single.isSuccess()) return parseId(single.getOrThrow()).map(i -> Pair.of(i, input));
            DataResult<Stream<T>> list = ops.getStream(input);
            if (list.isError()) return DataResult.error(() -> "Not an ingredient: " + input);
            List<Holder<Item>> items = new ArrayList<>();
            for (T e : list.getOrThrow().toList()) {
                DataResult<String> id = ops.getStringValue(e);
                if (id.isError()) return DataResult.error(() -> "Not an item id: " + e);
                DataResult<Ingredient> one = parseId(id.getOrThrow());
                if (one.isError() || one.getOrThrow().tag != null) return DataResult.error(() -> "Unknown item: " + id.getOrThrow());
                items.addAll(one.getOrThrow().values.contents());
            }
            if (items.isEmpty()) return DataResult.error(() -> "Empty ingredient");
            return DataResult.success(Pair.of(new Ingredient(HolderSet.direct(items), null), input));
        }

        @Override
        public <T> DataResult<T> encode(Ingredient ingredient, DynamicOps<T> ops, T prefix) {
            if (ingredient.tag != null) return DataResult.success(ops.createString("#" + ingredient.tag.location()));
            List<T> ids = ingredient.items().map(h -> ops.createString(BuiltInRegistries.ITEM.getKey(h.value()).toString())).toList();
            return DataResult.success(ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
        }
    };

    // Network form: the accepted items by registry id (a tag or a custom test is sent as its items).
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Ingredient decode(RegistryFriendlyByteBuf buf) {
            int n = buf.readVarInt();
            List<Holder<Item>> items = new ArrayList<>();
            for (int i = 0; i < n; i++) items.add(BuiltInRegistries.ITEM.byId(buf.readVarInt()).builtInRegistryHolder());
            return new Ingredient(HolderSet.direct(items), null);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Ingredient ingredient) {
            List<Holder<Item>> items = ingredient.items().toList();
            buf.writeVarInt(items.size());
            items.forEach(h -> buf.writeVarInt(BuiltInRegistries.ITEM.getId(h.value())));
        }
    };

    private final HolderSet<Item> values;
    private final @Nullable TagKey<Item> tag;
    private final @Nullable Predicate<ItemStack> custom;

    /** NeoForge's custom ingredient hook: shown as values, matched by the test. */
    public Ingredient(HolderSet<Item> values, @Nullable Predicate<ItemStack> customTest) {
        this(values, null, customTest);
    }

    /**
     * This stub accepts an empty item list or one holding air, while vanilla's constructor throws
     * UnsupportedOperationException for either.
     */
    private Ingredient(HolderSet<Item> values, @Nullable TagKey<Item> tag, @Nullable Predicate<ItemStack> custom) {
        this.values = values;
        this.tag = tag;
        this.custom = custom;
    }

    private static DataResult<Ingredient> parseId(String id) {
        if (id.startsWith("#")) {
            Identifier tagId = Identifier.tryParse(id.substring(1));
            if (tagId == null) return DataResult.error(() -> "Bad tag: " + id);
            return DataResult.success(of(TagKey.create(Registries.ITEM, tagId)));
        }
        Identifier itemId = Identifier.tryParse(id);
        // An id of minecraft:air parses here as an ingredient, while vanilla's item codec rejects
        // air with an error.
        Optional<Holder.Reference<Item>> item = itemId == null ? Optional.empty() : BuiltInRegistries.ITEM.get(itemId);
        return item.map(h -> DataResult.success(new Ingredient(HolderSet.direct(h), null)))
                .orElseGet(() -> DataResult.error(() -> "Unknown item: " + id));
    }

    public static Ingredient of(ItemLike item) {
        return of(new ItemLike[] {item});
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items));
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(HolderSet.direct(items.map(i -> (Holder<Item>) i.asItem().builtInRegistryHolder()).toList()), null);
    }

    public static Ingredient of(HolderSet<Item> items) {
        return new Ingredient(items, items.unwrapKey().orElse(null), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return of(BuiltInRegistries.ITEM.get(tag).map(n -> (HolderSet<Item>) n).orElse(HolderSet.direct()));
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (custom != null) return custom.test(stack);
        return acceptsItem(stack.typeHolder());
    }

    public boolean acceptsItem(Holder<Item> item) {
        for (Holder<Item> h : values) if (h.value() == item.value()) return true;
        return false;
    }

    public Stream<Holder<Item>> items() {
        return values.stream();
    }

    public boolean isEmpty() {
        return values.size() == 0 && custom == null;
    }

    public boolean isCustom() {
        return custom != null;
    }

    public SlotDisplay display() {
        // A tag ingredient is shown here as a list of its items, while vanilla shows a tag as a
        // single tag slot display.
        return new SlotDisplay.Composite(items().map(h -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(h)).toList());
    }

    @Override
    public String toString() {
        return tag != null ? "Ingredient[#" + tag.location() + "]" : "Ingredient" + items().map(Holder::value).toList();
    }
}
