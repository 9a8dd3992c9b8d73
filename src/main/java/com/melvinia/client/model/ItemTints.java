package com.melvinia.client.model;

import com.melvinia.component.ModComponents;
import com.melvinia.item.GlyphItem;
import com.melvinia.reveal.Clarity;
import com.melvinia.transport.RhabdosMode;
import com.melvinia.transport.StylusMode;
import com.melvinia.util.AttributeCategory;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's item-tint sources. Each one is a named type so that item model JSON can refer to
 * it by id; the returned colour multiplies the model's texture, and {@code -1} leaves it
 * untinted.
 */
public final class ItemTints {

    private ItemTints() {
    }

    /**
     * Register every tint type under its {@code melvinia:} id, the name a model uses in its
     * {@code "type"} field.
     */
    public static void register(RegisterColorHandlersEvent.ItemTintSources event) {
        // These ids are the values a model's "type" field must name; a model that still names an
        // old id no longer matches a registered type.
        event.register(id("rhabdos_grip"), RhabdosGrip.CODEC);
        event.register(id("glyph_ink"), GlyphInk.CODEC);
        event.register(id("stylus_grip"), StylusGrip.CODEC);
        event.register(id("athanor_heat"), AthanorHeat.CODEC);
        event.register(id("echo_gem"), EchoGem.CODEC);
        event.register(id("haunt"), Haunt.CODEC);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melvinia", path);
    }

    /** The colour of the rhabdos's current mode. */
    public record RhabdosGrip() implements ItemTintSource {

        /**
         * A unit codec reads no fields, so the type takes nothing in JSON besides its id, and
         * every decode yields an equal empty record.
         */
        public static final MapCodec<RhabdosGrip> CODEC = MapCodec.unit(RhabdosGrip::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            // The mode colour is returned as it is, with no alpha bits added, unlike StylusGrip.
            return RhabdosMode.of(stack).color;
        }

        @Override
        public MapCodec<RhabdosGrip> type() {
            return CODEC;
        }
    }

    /** The colour of the ink the glyph was drawn with. */
    public record GlyphInk() implements ItemTintSource {

        public static final MapCodec<GlyphInk> CODEC = MapCodec.unit(GlyphInk::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            return GlyphItem.inkTint(stack);
        }

        @Override
        public MapCodec<GlyphInk> type() {
            return CODEC;
        }
    }

    /** The colour of the stylus's current mode, made opaque because the mode colour is plain RGB. */
    public record StylusGrip() implements ItemTintSource {

        public static final MapCodec<StylusGrip> CODEC = MapCodec.unit(StylusGrip::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            // Setting the top byte gives full alpha; a plain 0x00RRGGBB value on its own would
            // carry zero alpha.
            return 0xFF000000 | StylusMode.of(stack).color;
        }

        @Override
        public MapCodec<StylusGrip> type() {
            return CODEC;
        }
    }

    /**
     * The Athanor's stored heat, read from the {@code Heat} value in the stack's block entity
     * data. No heat leaves the item white; more heat shades it towards orange.
     */
    public record AthanorHeat() implements ItemTintSource {

        /** The heat at which the tint is strongest. */
        private static final float HEAT_MAX = 200_000F;

        public static final MapCodec<AthanorHeat> CODEC = MapCodec.unit(AthanorHeat::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            TypedEntityData<net.minecraft.world.level.block.entity.BlockEntityType<?>> beData =
                    stack.get(DataComponents.BLOCK_ENTITY_DATA);

            // no stored heat: untinted
            if (beData == null || !beData.contains("Heat")) {
                return -1;
            }

            // The key is known to be present here, so the 0 default only applies if it is not
            // stored as a number. Negative heat clamps to 0 below.
            int heat = beData.copyTagWithoutId().getIntOr("Heat", 0);
            // Heat above HEAT_MAX clamps to full strength. For example, 100_000 heat gives a
            // warmth of 0.5.
            float warmth = Mth.clamp(heat / HEAT_MAX, 0F, 1F);
            // Zero or negative heat returns -1, which is the same opaque white the formula below
            // gives at zero warmth.
            if (warmth <= 0F) {
                return -1;
            }

            // white when cold, shading to 0xFFFFA35A at full heat
            int r = 255;
            // At warmth 0.5, g = round(209.0) = 209 and b = round(172.5) = 173, giving 0xFFFFD1AD.
            int g = Math.round(255 - 92F * warmth);
            int b = Math.round(255 - 165F * warmth);

            // Warmth is clamped, so each channel stays within 0..255 and the shifted bytes never
            // overlap.
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        @Override
        public MapCodec<AthanorHeat> type() {
            return CODEC;
        }
    }

    /**
     * The colour of the attribute category of the affix stored in an echo gem; an empty gem is
     * untinted.
     */
    public record EchoGem() implements ItemTintSource {

        public static final MapCodec<EchoGem> CODEC = MapCodec.unit(EchoGem::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            ModComponents.EchoGemData data = stack.get(ModComponents.ECHO_GEM_DATA);
            // A stack without echo gem data is untinted.
            if (data == null) {
                return -1;
            }

            return AttributeCategory.fromAttributeId(data.storedAffix().attributeId())
                    .getArgbColor();
        }

        @Override
        public MapCodec<EchoGem> type() {
            return CODEC;
        }
    }

    /** A fixed lavender tint on haunted stacks; other stacks are untinted. */
    public record Haunt() implements ItemTintSource {

        public static final MapCodec<Haunt> CODEC = MapCodec.unit(Haunt::new);

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            // The colour does not depend on anything else about the stack; only the haunted check
            // decides between it and untinted.
            return Clarity.isHaunted(stack) ? 0xFFA88BD9 : -1;
        }

        @Override
        public MapCodec<Haunt> type() {
            return CODEC;
        }
    }
}
