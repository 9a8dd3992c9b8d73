/*
 * Registers five melvinia-namespaced item model properties: three conditional and two
 * range-select. Each one is a field-less record with a unit codec, so the model JSON names only
 * its type id. The conditional ones read the stack's sigil data components. RhabdosState steps
 * through 0, 1 and 2 using RhabdosItem checks, and BowPull turns the holder's draw time into a
 * pull value.
 */
package com.melvinia.client.model;

import com.melvinia.component.ModComponents;
import com.melvinia.item.RhabdosItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;

import org.jetbrains.annotations.Nullable;

/** Item model properties backing the mod's item model selectors. */
public final class ItemModelProperties {

    private ItemModelProperties() {}

    public static void register(RegisterConditionalItemModelPropertyEvent event) {
        // These ids are the property types the item model JSON files name under the melvinia
        // namespace.
        event.register(id("ritual_summon"), RitualSummon.CODEC);
        event.register(id("ritual_drain"), RitualDrain.CODEC);
        event.register(id("attribute_live"), AttributeLive.CODEC);
    }

    public static void register(RegisterRangeSelectItemModelPropertyEvent event) {
        // The two range-select properties give float values that the model JSON splits into
        // ranges.
        event.register(id("rhabdos_state"), RhabdosState.CODEC);
        event.register(id("bow_pull"), BowPull.CODEC);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melvinia", path);
    }

    /** The summoning model: a ritual sigil that is not a drain. */
    public record RitualSummon() implements ConditionalItemModelProperty {
        /**
         * MapCodec.unit reads no fields and builds a fresh record, so every JSON use of this type
         * behaves the same.
         */
        public static final MapCodec<RitualSummon> CODEC = MapCodec.unit(RitualSummon::new);

        @Override
        public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner,
                           int seed, ItemDisplayContext context) {
            ModComponents.RitualSigilData r = stack.get(ModComponents.RITUAL_SIGIL_DATA);
            // With no ritual sigil data, both RitualSummon and RitualDrain are false. With data
            // present, exactly one of the two is true.
            return r != null && !r.isDrain();
        }

        @Override
        public MapCodec<RitualSummon> type() {
            return CODEC;
        }
    }

    /** The draining model: a ritual sigil that is a drain. */
    public record RitualDrain() implements ConditionalItemModelProperty {
        public static final MapCodec<RitualDrain> CODEC = MapCodec.unit(RitualDrain::new);

        @Override
        public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner,
                           int seed, ItemDisplayContext context) {
            ModComponents.RitualSigilData r = stack.get(ModComponents.RITUAL_SIGIL_DATA);
            // This mirrors RitualSummon with the isDrain test inverted.
            return r != null && r.isDrain();
        }

        @Override
        public MapCodec<RitualDrain> type() {
            return CODEC;
        }
    }

    /** The attribute model: a non-ritual sigil holding at least one cell. */
    public record AttributeLive() implements ConditionalItemModelProperty {
        public static final MapCodec<AttributeLive> CODEC = MapCodec.unit(AttributeLive::new);

        @Override
        public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner,
                           int seed, ItemDisplayContext context) {
            // A ritual sigil is not an attribute sigil.
            if (stack.get(ModComponents.RITUAL_SIGIL_DATA) != null) return false;
            ModComponents.SigilData data = stack.get(ModComponents.SIGIL_DATA);
            // A sigil whose cell list is empty reads as false, just as a stack with no sigil data
            // does.
            return data != null && !data.cells().isEmpty();
        }

        @Override
        public MapCodec<AttributeLive> type() {
            return CODEC;
        }
    }

    /** The rhabdos model axis: 0 basic, 1 consecrated, 2 consecrated and full. */
    public record RhabdosState() implements RangeSelectItemModelProperty {
        public static final MapCodec<RhabdosState> CODEC = MapCodec.unit(RhabdosState::new);

        @Override
        public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable net.minecraft.world.entity.ItemOwner owner, int seed) {
            if (!RhabdosItem.isConsecrated(stack)) return 0.0F;
            // Fullness is only checked once the rhabdos is consecrated, so a full but
            // unconsecrated one gives 0.
            return RhabdosItem.isFull(stack) ? 2.0F : 1.0F;
        }

        @Override
        public MapCodec<RhabdosState> type() {
            return CODEC;
        }
    }

    /** The bow model axis: 0 at rest, rising with draw time (scaled by the holder's draw speed)
     * by 1.0 per 20 ticks. */
    public record BowPull() implements RangeSelectItemModelProperty {
        public static final MapCodec<BowPull> CODEC = MapCodec.unit(BowPull::new);

        @Override
        public float get(ItemStack stack, @Nullable ClientLevel level, @Nullable net.minecraft.world.entity.ItemOwner owner, int seed) {
            LivingEntity holder = owner == null ? null : owner.asLivingEntity();
            if (holder == null) return 0.0F;
            // This is an identity check, so only the exact stack being used counts. An equal copy
            // of it reads 0.
            if (holder.getUseItem() != stack) return 0.0F;
            // Ticks drawn so far are the total use duration minus the ticks remaining. For
            // example, 100 - 90 gives 10.
            float pull = stack.getUseDuration(holder) - holder.getUseItemRemainingTicks();
            double swiftness = com.melvinia.util.ItemTypeHelper.getDrawSpeedMultiplier(holder);
            // With a multiplier of 1.5, 10 ticks become 15. A multiplier of exactly 1.0 skips the
            // multiply.
            if (swiftness != 1.0) pull = (float) (pull * swiftness);
            // Continuing the example, 15 / 20 gives 0.75, and 20 scaled ticks reach 1.0. No cap is
            // applied here.
            return pull / 20.0F;
        }

        @Override
        public MapCodec<BowPull> type() {
            return CODEC;
        }
    }

}
