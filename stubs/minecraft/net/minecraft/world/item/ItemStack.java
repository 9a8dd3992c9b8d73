// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ClientHooks;
import org.jspecify.annotations.Nullable;

/** An item, a count and a patch of components over the item's default components. */
public final class ItemStack implements DataComponentGetter, ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /**
     * The "count" field takes any int here, and the item may be air. Minecraft's codec limits the
     * count to 1 through 99 and rejects air, so stacks the game would refuse decode here without
     * error.
     */
    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Item.CODEC.fieldOf("id").forGetter(ItemStack::typeHolder),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, ItemStack::new));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();
    // An empty stack is written as an empty map and read back as EMPTY.
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(
            new com.mojang.serialization.Encoder<>() {
                @Override
                public <T> com.mojang.serialization.DataResult<T> encode(ItemStack s, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                    return s.isEmpty() ? com.mojang.serialization.DataResult.success(ops.createMap(java.util.stream.Stream.empty())) : CODEC.encode(s, ops, prefix);
                }
            },
            new com.mojang.serialization.Decoder<>() {
                @Override
                public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                    var map = ops.getMapValues(input);
                    if (map.isSuccess() && map.getOrThrow().findAny().isEmpty()) {
                        return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(EMPTY, input));
                    }
                    return CODEC.decode(ops, input);
                }
            });

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            Item item = BuiltInRegistries.ITEM.byId(buf.readVarInt());
            return new ItemStack(item.builtInRegistryHolder(), count, DataComponentPatch.STREAM_CODEC.decode(buf));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.getCount());
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.getItem()));
            DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
        }
    };
    /**
     * This is the optional codec under a second name, so an empty stack is written and read as a
     * count of 0. Minecraft's STREAM_CODEC throws on an empty stack in both directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final @Nullable Item item;
    private int count;
    // Set values, or Optional.empty() for a default component removed from this stack.
    private final Map<DataComponentType<?>, Optional<?>> patch = new java.util.LinkedHashMap<>();
    private @Nullable Holder<Item> holder;

    public ItemStack(ItemLike item) {
        this(item.asItem().builtInRegistryHolder(), 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count);
    }

    public ItemStack(Holder<Item> item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }

    // Every stack but EMPTY is made here (ItemStackMixin hooks the end of this constructor).
    public ItemStack(Holder<Item> item, int count, DataComponentPatch components) {
        this.holder = item;
        this.item = item.value();
        this.count = count;
        components.forEachEntry(patch::put);
    }

    private ItemStack(@Nullable Void unused) {
        this.item = null;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public Holder<Item> typeHolder() {
        Item it = getItem();
        Holder<Item> own = it.builtInRegistryHolder();
        return own.isBound() || holder == null ? own : holder;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player p && p.hasInfiniteMaterials())) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(typeHolder(), count, getComponentsPatch());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.getComponents(), b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- components ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<?> own = patch.get(type);
        if (own != null) return (T) own.orElse(null);
        return item.components().get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (isEmpty()) return null;
        if (value == null) return remove(type);
        T old = get(type);
        if (Objects.equals(item.components().get(type), value)) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    public void applyComponents(DataComponentPatch components) {
        if (isEmpty()) return;
        components.forEachEntry((type, value) -> {
            if (value.isPresent()) rawSet(type, value.get());
            else remove(type);
        });
    }

    @SuppressWarnings("unchecked")
    private <T> void rawSet(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    /** The effective components: the item's defaults with this stack's patch applied. */
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        DataComponentMap.Builder b = DataComponentMap.builder().addAll(item.components());
        patch.forEach((type, value) -> putRaw(b, type, value.orElse(null)));
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putRaw(DataComponentMap.Builder b, DataComponentType<T> type, @Nullable Object value) {
        b.set(type, (T) value);
    }

    public DataComponentPatch getComponentsPatch() {
        if (isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) putRaw(b, type, value.get());
            else b.remove(type);
        });
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putRaw(DataComponentPatch.Builder b, DataComponentType<T> type, Object value) {
        b.set(type, (T) value);
    }

    // ---- damage ----

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    // Adds the damage (creative players take none); at max damage the stack breaks and onBreak runs.
    public void hurtAndBreak(int amount, ServerLevel level, @Nullable ServerPlayer player, Consumer<Item> onBreak) {
        // The amount is applied as given. Minecraft first runs it through the stack's
        // enchantments, so Unbreaking can cancel wear, and it fires the durability and break
        // advancement triggers; this stub does neither.
        if (!isDamageableItem() || amount <= 0 || player != null && player.hasInfiniteMaterials()) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    // Wears the stack held in the hand (server side only).
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        // The hand is ignored and the break callback does nothing. Minecraft maps the hand to its
        // equipment slot and, when the stack breaks, tells the entity so the break sound and
        // particles play.
        if (entity.level() instanceof ServerLevel level) hurtAndBreak(amount, level, entity instanceof ServerPlayer sp ? sp : null, item -> {});
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    // ---- use (each defers to the item) ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // This goes straight to the item. Minecraft first refuses use in adventure mode when no
        // can-place-on rule matches the block, and counts a successful use in the player's
        // statistics.
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public boolean releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        return getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public void onUseTick(Level level, LivingEntity entity, int remaining) {
        getItem().onUseTick(level, entity, this, remaining);
    }

    public void inventoryTick(Level level, Entity entity, @Nullable EquipmentSlot slot) {
        if (level instanceof ServerLevel server) getItem().inventoryTick(this, server, entity, slot);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        return getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    public void mineBlock(Level level, BlockState state, BlockPos pos, Player player) {
        getItem().mineBlock(this, level, state, pos, player);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public net.minecraft.world.item.component.SwingAnimation getInteractAnimation() {
        return net.minecraft.world.item.component.SwingAnimation.DEFAULT;
    }

    public net.minecraft.world.item.component.SwingAnimation getAttackAnimation() {
        return net.minecraft.world.item.component.SwingAnimation.DEFAULT;
    }

    // ---- attributes ----

    /** Offers the item's attribute modifiers for the slot (ItemStackMixin adds the class ones at the end). */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the ATTRIBUTE_MODIFIERS component is read. Minecraft also offers the modifiers that
        // the stack's enchantments grant for the slot, so those never reach the action here.
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, action);
    }

    // ---- names and tooltips ----

    public @Nullable Component getCustomName() {
        return get(DataComponents.CUSTOM_NAME);
    }

    public Component getHoverName() {
        Component custom = getCustomName();
        return custom != null ? custom : getItem().getName(this);
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    /** Name, the item's own lines, lore, attribute lines, then the tooltip event; a mutable list. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        // Unlike Minecraft, no enchantment lines are added and the name is not coloured by rarity.
        // With the advanced flag, only the id is shown; the game also adds the durability line and
        // the component count.
        List<Component> lines = new ArrayList<>();
        if (isEmpty()) return lines;
        lines.add(getHoverName());
        TooltipDisplay display = getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT);
        getItem().appendHoverText(this, context, display, lines::add, flag);
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        ItemAttributeModifiers modifiers = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers != null) modifiers.addToTooltip(lines::add, player);
        if (flag.isAdvanced()) lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()));
        ClientHooks.onItemTooltip(this, context, flag, lines, player);
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
