package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;

import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;

import org.jetbrains.annotations.Nullable;

public final class ItemTypeHelper {

    private ItemTypeHelper() {}

    public static boolean isSword(Item item) {
        // Membership comes from item tags, so it follows data packs rather than item class.
        return item.builtInRegistryHolder().is(ItemTags.SWORDS);
    }

    public static boolean isPickaxe(Item item) {
        return item.builtInRegistryHolder().is(ItemTags.PICKAXES);
    }

    public static boolean isAxe(Item item) {
        return item.builtInRegistryHolder().is(ItemTags.AXES);
    }

    public static boolean isShovel(Item item) {
        return item.builtInRegistryHolder().is(ItemTags.SHOVELS);
    }

    public static boolean isHoe(Item item) {
        return item.builtInRegistryHolder().is(ItemTags.HOES);
    }

    public static boolean isSpear(Item item) {
        return item.builtInRegistryHolder().is(ItemTags.SPEARS);
    }

    /**
     * Swords and spears are not diggers; only the four tool tags count.
     */
    public static boolean isDigger(Item item) {
        var holder = item.builtInRegistryHolder();
        return holder.is(ItemTags.PICKAXES)
            || holder.is(ItemTags.AXES)
            || holder.is(ItemTags.SHOVELS)
            || holder.is(ItemTags.HOES);
    }

    public static boolean isToolOrSword(Item item) {
        return isDigger(item) || isSword(item);
    }

    /**
     * The equipment slot an item is equippable in, or null if that slot isn't a humanoid
     * armor slot.
     */
    @Nullable
    public static EquipmentSlot armorSlot(Item item) {
        // This reads the item's default components, so changes made to a single stack are not
        // seen.
        Equippable equippable = item.components().get(DataComponents.EQUIPPABLE);
        if (equippable == null) return null;
        // Items equippable only in hand or body slots return null here.
        if (equippable.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return null;
        return equippable.slot();
    }

    public static boolean isArmor(Item item) {
        return armorSlot(item) != null;
    }

    /**
     * The armor slot of an item that actually grants armor, or null otherwise.
     * Unlike {@link #armorSlot}, this also requires the item's attribute modifier component
     * to contain an {@code armor} modifier.
     */
    @Nullable
    public static EquipmentSlot realArmorSlot(Item item) {
        EquipmentSlot slot = armorSlot(item);
        if (slot == null) return null;
        ItemAttributeModifiers modifiers = item.components().get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers == null) return null;
        for (ItemAttributeModifiers.Entry entry : modifiers.modifiers()) {
            // One armor modifier is enough, whatever its amount or slot group.
            if (entry.attribute().value() == Attributes.ARMOR.value()) return slot;
        }
        return null;
    }

    /**
     * True for humanoid armor, swords, spears, axes, pickaxes, shovels and hoes (by tag), and
     * for shields, tridents, bows, crossbows and maces (by item class).
     */
    public static boolean isVanillaEquippable(Item item) {
        return isArmor(item)
            || isSword(item)
            || isSpear(item)
            || isAxe(item)
            || isPickaxe(item)
            || isShovel(item)
            || isHoe(item)
            || item instanceof ShieldItem
            || item instanceof TridentItem
            || item instanceof BowItem
            || item instanceof CrossbowItem
            || item instanceof MaceItem;
    }

    // -------------------------------------------------------------------------
    // Attribute read helpers
    // -------------------------------------------------------------------------

    private static final double DRAW_SPEED_MIN = 0.1;
    private static final double DRAW_SPEED_MAX = 5.0;

    /**
     * Returns the draw-speed multiplier for {@code livingEntity}, clamped to a safe range.
     * The attribute value is added to 1.0, so a value of zero means no change, negative values
     * slow the draw and positive values speed it up. Non-players always get 1.0.
     */
    public static double getDrawSpeedMultiplier(LivingEntity livingEntity) {
        if (livingEntity instanceof Player player) {
            double raw = player.getAttributeValue(ModAttributes.DRAW_SPEED);
            if (Math.abs(raw) <= 1.0e-6) return 1.0;
            // The result is 1.0 + raw clamped to [0.1, 5.0]. For example, raw 0.5 gives 1.5, raw
            // -0.95 gives 0.1, and raw 6 gives 5.0. Values within 1e-6 of zero return exactly 1.0.
            return Math.max(DRAW_SPEED_MIN, Math.min(DRAW_SPEED_MAX, 1.0 + raw));
        }
        return 1.0;
    }
}
