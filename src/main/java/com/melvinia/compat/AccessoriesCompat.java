package com.melvinia.compat;

import com.melvinia.MelviNia;
import com.melvinia.component.ModComponents;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.ItemTypeHelper;

import io.wispforest.accessories.api.AccessoriesAPI;
import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.events.AdjustAttributeModifierCallback;
import io.wispforest.accessories.api.slot.SlotReference;
import io.wispforest.accessories.api.slot.SlotType;
import io.wispforest.accessories.impl.ExpandedSimpleContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Integration with the Accessories mod.
 * Provides class-item modifier registration.
 * 
 * <p>Every method checks whether the Accessories mod was found by {@link #init()}
 * before touching the {@link AccessoriesAPI}.</p>
 */
public class AccessoriesCompat {
    
    private static boolean accessoriesLoaded = false;
    
    /**
     * Check if Accessories is installed and cache the result.
     * Call this once during mod initialization.
     */
    public static void init() {
        // Accessories classes are touched only after this check, so the mod runs without
        // Accessories installed. Each call registers the callback again, so call init once.
        if (FabricLoader.getInstance().isModLoaded("accessories")) {
            accessoriesLoaded = true;
            registerAttributeCallback();
        }
    }
    
    /**
     * Check if Accessories is loaded.
     */
    public static boolean isLoaded() {
        return accessoriesLoaded;
    }
    
    /**
     * Get all equipped items on an entity that have Class data.
     * 
     * @param entity The entity to check
     * @return List of ItemStacks with a ClassData component
     */
    public static List<ItemStack> getEquippedClassStacks(LivingEntity entity) {
        if (!accessoriesLoaded) return List.of();
        
        try {
            AccessoriesCapability capability = AccessoriesCapability.get(entity);
            if (capability == null) return List.of();
            
            List<ItemStack> stacks = new ArrayList<>();
            
            // Use the containers map to get all equipped items
            Collection<AccessoriesContainer> containers = capability.getContainers().values();
            
            for (AccessoriesContainer container : containers) {
                // Access equipped accessories directly from the container
                ExpandedSimpleContainer accessories = container.getAccessories();
                int size = accessories.getContainerSize();
                for (int i = 0; i < size; i++) {
                    ItemStack stack = accessories.getItem(i);
                    if (!stack.isEmpty() && stack.has(ModComponents.CLASS_DATA)) {
                        stacks.add(stack);
                    }
                }
            }
            
            return stacks;
        } catch (Exception e) {
            MelviNia.LOGGER.warn("Accessories: the equipped items could not be read: {}", e.getMessage());
            // Failure or an empty result gives an immutable List.of(), while the found list is an
            // ArrayList. Callers should modify neither.
            return List.of();
        }
    }
    
    /**
     * Check if an item is an Accessories accessory.
     * 
     * <p>Vanilla-equippable items (checked with {@link ItemTypeHelper#isVanillaEquippable})
     * are never treated as accessories.</p>
     * 
     * @param stack The item to check
     * @return true if the item is an accessory
     */
    public static boolean isAccessory(ItemStack stack) {
        if (!accessoriesLoaded) return false;
        
        // Check vanilla equippable first
        if (ItemTypeHelper.isVanillaEquippable(stack.getItem())) return false;
        
        try {
            return AccessoriesAPI.getAccessory(stack) != null;
        } catch (Exception e) {
            // A lookup that throws counts as not an accessory.
            return false;
        }
    }
    
    private static final ThreadLocal<Boolean> LOOKUP_FAILED = ThreadLocal.withInitial(() -> false);

    /**
     * Returns whether the most recent {@link #getAccessorySlotTag} call on this
     * thread failed due to an exception (as opposed to "this item has no slot").
     *
     * @return true if the last {@link #getAccessorySlotTag} call threw on this thread
     */
    public static boolean lastLookupFailed() {
        return LOOKUP_FAILED.get();
    }

    /**
     * Reset the failure flag for the current thread.
     */
    public static void clearLookupFailed() {
        LOOKUP_FAILED.set(false);
    }

    /**
     * Get the accessory slot tag an item fits, preferring an {@code accessories:} slot.
     * 
     * @param stack The item to check
     * @param level The level context (client or server)
     * @return The slot type tag, or null if it is not an accessory
     */
    @Nullable
    public static String getAccessorySlotTag(ItemStack stack, Level level) {
        // The flag is cleared on every call, before the early returns, so it describes only this
        // call. The not-loaded and null-level returns leave it false. It is per thread, so lookups
        // on different threads do not overwrite each other's result.
        LOOKUP_FAILED.set(false);
        if (!accessoriesLoaded || level == null) return null;
        
        try {
            Collection<SlotType> slots = AccessoriesAPI.getStackSlotTypes(level, stack);
            
            if (slots.isEmpty()) {
                // Not an accessory — no slot to return
                return null;
            }
            
            // Prefer an accessories: namespace slot if available
            for (SlotType slot : slots) {
                // Any bare name gets the prefix here and returns at once, so this loop passes over
                // only names in another namespace. The code below runs only when every slot has
                // another namespace, and only there does MOD_SLOT_TO_CANONICAL apply, e.g.
                // "aether:ring_slot" becomes "accessories:ring".
                String slotName = slot.name();
                if (!slotName.contains(":")) {
                    slotName = "accessories:" + slotName;
                }
                if (slotName.startsWith("accessories:")) {
                    return slotName;
                }
            }
            
            // Fall back to the first slot found
            String slotName = slots.iterator().next().name();
            if (!slotName.contains(":")) {
                slotName = "accessories:" + slotName;
            }
            
            // Map known mod slots to standard Accessories tags
            String mapped = MOD_SLOT_TO_CANONICAL.get(slotName);
            if (mapped != null) return mapped;
            
            // Log unknown slots for debugging
            MelviNia.LOGGER.debug("Accessories: unknown slot '{}' for item '{}'", slotName, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
            
            // An unmapped foreign slot is returned with its own namespace, not rewritten to
            // accessories:.
            return slotName;
        } catch (Exception e) {
            MelviNia.LOGGER.debug("Accessories: the slot types of '{}' could not be read: {}", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()), e.getMessage());
            // This is the only place the flag is set, so callers can tell a failed read from an
            // item with no slot; both return null.
            LOOKUP_FAILED.set(true);
            return null;
        }
    }
    
    /**
     * Mapping from mod-specific Accessories slot tags to standard {@code accessories:} slot names.
     */
    private static final Map<String, String> MOD_SLOT_TO_CANONICAL = Map.ofEntries(
        // The Aether mod
        Map.entry("aether:ring_slot",      "accessories:ring"),
        Map.entry("aether:gloves_slot",    "accessories:hand"),
        Map.entry("aether:pendant_slot",   "accessories:necklace"),
        Map.entry("aether:cape_slot",      "accessories:cape"),
        Map.entry("aether:accessory_slot","accessories:charm")
    );
    
    /**
     * Get the accessory type string from an Accessories SlotType.
     * Returns slot names like "ring", "necklace", "hands", "charm", etc.
     * without the "accessories:" prefix.
     * 
     * @param stack The item to check
     * @param level The level context (client or server)
     * @return The accessory type string, or null if not recognized
     */
    @Nullable
    public static String getAccessoryType(ItemStack stack, Level level) {
        String tag = getAccessorySlotTag(stack, level);
        if (tag == null) return null;
        
        // Strip the namespace prefix (e.g., "accessories:ring" -> "ring")
        if (tag.startsWith("accessories:")) {
            // "accessories:ring" gives "ring". Any other namespace is cut at the first colon.
            return tag.substring("accessories:".length());
        } else if (tag.contains(":")) {
            // Non-standard namespace (e.g., "aether:gloves_slot" -> "gloves_slot")
            int idx = tag.indexOf(':');
            return tag.substring(idx + 1);
        }
        return tag;
    }
    
    /**
     * Register the Accessories attribute modifier callback.
     * Applies Class modifiers to equipped accessory items.
     */
    private static void registerAttributeCallback() {
        AdjustAttributeModifierCallback.EVENT.register(AccessoriesCompat::addClassModifiers);
    }
    
    /**
     * Sanitize a string for use as part of a Minecraft Identifier path.
     * Replaces any character that isn't valid in an identifier path
     * ([a-z0-9_\-]) with an underscore.
     */
    private static String sanitizeForIdentifier(String input) {
        if (input == null || input.isEmpty()) return "unknown";
        // '/' and '.' are also replaced, so one part can never add path segments. "Fire Mage"
        // becomes "fire_mage" and "generic.armor" becomes "generic_armor". Null or empty input
        // gives "unknown".
        return input.toLowerCase().replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Parse a slot name into namespace and path components for use as
     * Identifier building blocks.
     *
     * <p>Slot names from Accessories are either namespaced ("namespace:path")
     * or bare ("path" — treated as minecraft: namespace). This handles both
     * with {@link Identifier#tryParse(String)}, which does not throw.</p>
     *
     * @return a 2-element array: [namespace, path]
     */
    private static String[] parseSlotName(@Nullable String slotName) {
        // Null or empty input still yields a pair, so an ID can always be built. "ring" gives
        // [minecraft, ring] and "aether:ring_slot" gives [aether, ring_slot].
        if (slotName == null || slotName.isEmpty()) return new String[]{"unknown", "unknown"};
        if (slotName.contains(":")) {
            Identifier parsed = Identifier.tryParse(slotName);
            // A name tryParse rejects, such as "Bad:Name" with uppercase, is kept whole as the
            // path. Sanitizing later turns it into "bad_name".
            if (parsed != null) {
                return new String[]{parsed.getNamespace(), parsed.getPath()};
            }
        }
        // No namespace or invalid parse — treat as bare path under minecraft:
        return new String[]{"minecraft", slotName};
    }
    
    /**
     * Callback for Accessories attribute modifier adjustments.
     * Adds Class modifiers to equipped accessory items.
     * 
     * <p>The recurring modifier IDs use {@code melvinia:acc/...} and the
     * static ones {@code melvinia:acc_static/...}; both carry the class,
     * slot, slot index, modifier index and attribute.</p>
     */
    private static void addClassModifiers(ItemStack stack, SlotReference ref, AccessoryAttributeBuilder builder) {
        // Only process items that have ClassData and can be accessories.
        if (!stack.has(ModComponents.CLASS_DATA)) {
            return;
        }
        // Only stamp modifiers for items that Accessories recognises as accessories.
        if (!isAccessory(stack)) {
            // isAccessory also returns false when Accessories is not loaded or the item is
            // vanilla-equippable.
            return;
        }
        
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) return;
        
        // parseSlotName handles both namespaced and bare slot names;
        // a bare name gets a "minecraft" namespace.
        String[] nsParts = parseSlotName(ref.slotName());
        String ns = sanitizeForIdentifier(nsParts[0]);
        String slot = sanitizeForIdentifier(nsParts[1]);
        String index = String.valueOf(ref.slot());
        // Sanitize classId for use in Identifier paths (disallows :)
        String safeClassId = sanitizeForIdentifier(classData.classId());
        
        // Add recurring modifiers
        if (classData.hasModifiers()) {
            for (int i = 0; i < classData.modifiers().size(); i++) {
                ModComponents.AttributeModifierData data = classData.modifiers().get(i);
                var attrOpt = data.getAttribute();
                // A skipped entry is not renumbered. i still counts unresolved entries, so later
                // IDs stay the same whether or not an attribute resolves.
                if (attrOpt.isEmpty()) continue;
                
                // Build the modifier ID
                Identifier sourceId = Identifier.fromNamespaceAndPath(
                    "melvinia", 
                    "acc/" + safeClassId + "/" + ns + "/" + slot + "/" + index + "/" + i 
                        + "/" + sanitizeForIdentifier(data.attributeId().getNamespace())
                        + "/" + sanitizeForIdentifier(data.attributeId().getPath())
                );
                var attrHolder = attrOpt.get();
                
                // The recurring value comes from SigilSocket.valueOf with the entity's level, or
                // null when the reference has no entity. Static modifiers below use the stored
                // value as it is.
                var modifier = new AttributeModifier(
                    sourceId,
                    SigilSocket.valueOf(stack, i, data, ref.entity() == null ? null : ref.entity().level()),
                    data.operation()
                );
                
                // Stamp onto Accessories' stackable modifier list.
                builder.addStackable(attrHolder, modifier);
            }
        }
        
        // Add static (time-independent) modifiers under melvinia:acc_static/
        if (classData.hasStaticModifiers()) {
            for (int i = 0; i < classData.staticModifiers().size(); i++) {
                ModComponents.AttributeModifierData data = classData.staticModifiers().get(i);
                var attrOpt = data.getAttribute();
                if (attrOpt.isEmpty()) continue;
                
                // Same layout as the recurring IDs but under acc_static/, so the two lists never
                // share an ID even at the same index.
                Identifier sourceId = Identifier.fromNamespaceAndPath(
                    "melvinia", 
                    "acc_static/" + safeClassId + "/" + ns + "/" + slot + "/" + index + "/" + i 
                        + "/" + sanitizeForIdentifier(data.attributeId().getNamespace())
                        + "/" + sanitizeForIdentifier(data.attributeId().getPath())
                );
                var attrHolder = attrOpt.get();
                
                var modifier = new AttributeModifier(
                    sourceId,
                    data.value(),
                    data.operation()
                );
                
                builder.addStackable(attrHolder, modifier);
            }
        }
    }
}
