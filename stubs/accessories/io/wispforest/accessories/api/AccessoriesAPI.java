// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

import io.wispforest.accessories.api.slot.SlotType;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

// The slots come from the data: each item tag accessories:<slot> is a slot, and holds the items that fit it.
public final class AccessoriesAPI {
    private static final Accessory DEFAULT = new Accessory() { };

    private AccessoriesAPI() {}

    /** An item that fits a slot is an accessory (with no behaviour of its own here); any other item is none. */
    public static Accessory getAccessory(ItemStack stack) {
        return getStackSlotTypes(null, stack).isEmpty() ? null : DEFAULT;
    }

    /** The slots whose item tag holds the stack's item. */
    public static Collection<SlotType> getStackSlotTypes(Level level, ItemStack stack) {
        return getAllSlots().stream().filter(s -> stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("accessories", s.name())))).toList();
    }

    /** Every slot: one per item tag in the accessories namespace, named by the tag's path. */
    public static List<SlotType> getAllSlots() {
        return BuiltInRegistries.ITEM.listTags().map(t -> t.key().location()).filter(id -> id.getNamespace().equals("accessories"))
                .<SlotType>map(id -> new Slot(id.getPath())).toList();
    }

    private record Slot(String name) implements SlotType { }
}
