package com.melvinia.compat;

import com.melvinia.MelviNia;
import com.melvinia.component.ModComponents;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.ItemTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GatherSkippedAttributeTooltipsEvent;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosSlotTypes;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Integration with the Curios API mod (NeoForge side).
 * Provides class-modifier registration and slot-type mapping for Curios items.
 */
public final class CuriosCompat {

    private CuriosCompat() {}

    private static boolean curiosLoaded = false;

    // Mapping from Curios slot names to canonical Accessories-style slot tags.
    // This keeps the rest of the mod agnostic about which compat layer we're on.
    private static final Map<String, String> SLOT_TO_CANONICAL = Map.ofEntries(
            Map.entry("ring",       "accessories:ring"),
            Map.entry("necklace",   "accessories:necklace"),
            Map.entry("hands",      "accessories:hand"),
            Map.entry("charm",      "accessories:charm"),
            Map.entry("back",       "accessories:back"),
            Map.entry("body",       "accessories:cape"),
            Map.entry("belt",       "accessories:belt"),
            Map.entry("bracelet",   "accessories:wrist"),
            Map.entry("head",       "accessories:hat"),
            Map.entry("feet",       "accessories:shoes"),
            // The Aether mod slots, mapped through to the same canonical names.
            Map.entry("aether_ring",      "accessories:ring"),
            Map.entry("aether_gloves",    "accessories:hand"),
            Map.entry("aether_pendant",   "accessories:necklace"),
            Map.entry("aether_cape",      "accessories:cape"),
            Map.entry("aether_accessory", "accessories:charm")
    );

    /**
     * Check if Curios is installed and (if so) register the modifier event listener
     * and the tooltip-suppression filter.
     */
    public static void init() {
        // Listeners are added only when Curios is present. Each call adds them again, so call init
        // once.
        if (FabricLoader.getInstance().isModLoaded("curios")) {
            curiosLoaded = true;
            NeoForge.EVENT_BUS.addListener(CuriosCompat::addClassModifiers);
            NeoForge.EVENT_BUS.addListener(CuriosCompat::skipOwnTooltipLines);
        }
    }

    /** Check if Curios is loaded. */
    public static boolean isLoaded() {
        return curiosLoaded;
    }

    /**
     * Get all equipped items that have Class data.
     * Iterates every slot and keeps only non-empty stacks
     * carrying the {@link ModComponents#CLASS_DATA} component.
     *
     * @param entity The entity to check
     * @return List of ItemStacks that carry a ClassData component
     */
    public static List<ItemStack> getEquippedClassStacks(LivingEntity entity) {
        if (!curiosLoaded) return List.of();
        try {
            ICuriosItemHandler handler = CuriosApi.getCuriosInventory(entity).orElse(null);
            if (handler == null) return List.of();
            List<ItemStack> stacks = new ArrayList<>();
            for (var slotHandler : handler.getCurios().values()) {
                IDynamicStackHandler inv = slotHandler.getStacks();
                for (int i = 0; i < inv.getSlots(); i++) {
                    ItemStack stack = inv.getStackInSlot(i);
                    if (!stack.isEmpty() && stack.has(ModComponents.CLASS_DATA)) {
                        stacks.add(stack);
                    }
                }
            }
            return stacks;
        } catch (Exception e) {
            MelviNia.LOGGER.warn("Curios: the equipped items could not be read: {}", e.getMessage());
            // Failure yields an immutable empty list after a warning, while the found list is a
            // mutable ArrayList.
            return List.of();
        }
    }

    /** Check if an item can go into any Curios accessory slot. */
    public static boolean isAccessory(ItemStack stack) {
        if (!curiosLoaded) return false;
        // Exclude items that are already vanilla-equippable.
        if (ItemTypeHelper.isVanillaEquippable(stack.getItem())) return false;
        try {
            // getItemSlotTypes needs to know if we're on the client.
            return !CuriosSlotTypes.getItemSlotTypes(stack, EffectiveSide.get().isClient()).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /** Get the canonical (Accessories-style) slot tag for an item. */
    @Nullable
    public static String getAccessorySlotTag(ItemStack stack, Level level) {
        // The flag is cleared first on every call, even when returning early, so it reports only
        // the latest call on this thread.
        LOOKUP_FAILED.set(false);
        if (!curiosLoaded || level == null) return null;
        try {
            var slotMap = CuriosSlotTypes.getItemSlotTypes(stack, level.isClientSide());
            if (slotMap.isEmpty()) return null;
            // Prefer a known mapping; fall back to curios:<slotName>.
            for (String name : slotMap.keySet()) {
                String mapped = SLOT_TO_CANONICAL.get(name);
                if (mapped != null) return mapped;
            }
            // Fallback: curios:<first-slot-name>
            String firstSlot = slotMap.keySet().iterator().next();
            // An unmapped slot such as "quiver" gives "curios:quiver", which getAccessoryType
            // shortens to "quiver".
            String fallback = "curios:" + firstSlot;
            MelviNia.LOGGER.debug("Curios: unknown slot '{}' for item '{}'", fallback, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
            return fallback;
        } catch (Exception e) {
            MelviNia.LOGGER.debug("Curios: the slots of '{}' could not be read: {}", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()), e.getMessage());
            // This separates a failed read from "no slot"; both return null.
            LOOKUP_FAILED.set(true);
            return null;
        }
    }

    /**
     * Same per-thread failure flag as {@code AccessoriesCompat}: a curios API
     * exception must not be indistinguishable from "no slot". See
     * {@link AccessoriesCompat#lastLookupFailed()}.
     */
    private static final ThreadLocal<Boolean> LOOKUP_FAILED = ThreadLocal.withInitial(() -> false);

    /** Whether the most recent {@link #getAccessorySlotTag} call on this thread threw. */
    public static boolean lastLookupFailed() {
        return LOOKUP_FAILED.get();
    }

    /** Reset the per-thread failure flag before a batch of lookups. */
    public static void clearLookupFailed() {
        LOOKUP_FAILED.set(false);
    }

    /** Get the bare slot name (without "accessories:" prefix) for display. */
    @Nullable
    public static String getAccessoryType(ItemStack stack, Level level) {
        String tag = getAccessorySlotTag(stack, level);
        if (tag == null) return null;
        if (tag.startsWith("accessories:")) return tag.substring("accessories:".length());
        int idx = tag.indexOf(':');
        // A tag without a colon is returned unchanged.
        return idx >= 0 ? tag.substring(idx + 1) : tag;
    }

    // --- Modifier registration ---
    //
    // Modifier IDs are built as melvinia:<prefix>/<classId>/<index>/<attribute namespace>/<attribute path>,
    // with every part sanitized for use in an Identifier path.

    private static String sanitizeForIdentifier(String input) {
        if (input == null || input.isEmpty()) return "unknown";
        return input.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Unlike the Accessories IDs, the slot name and index are not part of this ID. Example:
     * modifierId("cur", "Fire Mage", 0, minecraft:generic.armor) is
     * melvinia:cur/fire_mage/0/minecraft/generic_armor.
     */
    private static Identifier modifierId(String prefix, String classId, int index, Identifier attributeId) {
        return Identifier.fromNamespaceAndPath(
                "melvinia",
                prefix + "/" + sanitizeForIdentifier(classId) + "/" + index + "/"
                        + sanitizeForIdentifier(attributeId.getNamespace()) + "/"
                        + sanitizeForIdentifier(attributeId.getPath())
        );
    }

    private static void addClassModifiers(CurioAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.has(ModComponents.CLASS_DATA)) return;
        if (!isAccessory(stack)) return;

        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return;

        if (classData.hasModifiers()) {
            for (int i = 0; i < classData.modifiers().size(); i++) {
                ModComponents.AttributeModifierData data = classData.modifiers().get(i);
                var attrOpt = data.getAttribute();
                if (attrOpt.isEmpty()) continue;
                var attrHolder = attrOpt.get();
                var modifier = new AttributeModifier(
                        modifierId("cur", classData.classId(), i, data.attributeId()),
                    SigilSocket.valueOf(stack, i, data, null),
                        data.operation()
                );
                event.addModifier(attrHolder, modifier);
            }
        }
        // Static modifiers use the stored value and the cur_static prefix, so their IDs differ
        // from the cur ones at the same index.
        if (classData.hasStaticModifiers()) {
            for (int i = 0; i < classData.staticModifiers().size(); i++) {
                ModComponents.AttributeModifierData data = classData.staticModifiers().get(i);
                var attrOpt = data.getAttribute();
                if (attrOpt.isEmpty()) continue;
                var attrHolder = attrOpt.get();
                var modifier = new AttributeModifier(
                        modifierId("cur_static", classData.classId(), i, data.attributeId()),
                        data.value(),
                        data.operation()
                );
                event.addModifier(attrHolder, modifier);
            }
        }
    }

    /**
     * Hide our own modifier IDs from the attribute tooltip.
     *
     * <p>For every slot type the item fits, each of our modifier IDs is skipped
     * with the suffix {@code /<slotName>/0}. If the slot types cannot be read,
     * nothing is skipped.</p>
     */
    private static void skipOwnTooltipLines(GatherSkippedAttributeTooltipsEvent event) {
        ItemStack stack = event.getStack();
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return;
        if (!isAccessory(stack)) return;

        java.util.Set<String> slotNames;
        try {
            slotNames = CuriosSlotTypes.getItemSlotTypes(stack, EffectiveSide.get().isClient()).keySet();
        } catch (Exception e) {
            // If the slot types cannot be read, every line stays visible.
            return;
        }
        for (String slotName : slotNames) {
            // Curios appends "/<slotName>/<index>" to the modifier ID path.
            String suffix = "/" + slotName + "/0";
            // Effect modifiers
            if (classData.hasModifiers()) {
                for (int i = 0; i < classData.modifiers().size(); i++) {
                    ModComponents.AttributeModifierData data = classData.modifiers().get(i);
                    // The prefix and index must match addClassModifiers exactly, or the line is
                    // not hidden. i counts every entry, resolved or not, as it does there. Only
                    // slot index 0 is covered, so in a ring slot the skipped ID ends in
                    // .../generic_armor/ring/0.
                    event.skipId(modifierId("cur", classData.classId(), i, data.attributeId())
                            .withSuffix(suffix));
                }
            }
            // Static modifiers
            if (classData.hasStaticModifiers()) {
                for (int i = 0; i < classData.staticModifiers().size(); i++) {
                    ModComponents.AttributeModifierData data = classData.staticModifiers().get(i);
                    event.skipId(modifierId("cur_static", classData.classId(), i, data.attributeId())
                            .withSuffix(suffix));
                }
            }
        }
    }
}
