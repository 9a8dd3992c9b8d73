// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;

// The slots come from the data: each item tag curios:<slot> is a slot, and holds the items that fit it.
public final class CuriosSlotTypes {
    private CuriosSlotTypes() {}

    /** The slots whose item tag holds the stack's item, by name (both sides read the same tags here). */
    public static Map<String, ISlotType> getItemSlotTypes(ItemStack stack, boolean client) {
        Map<String, ISlotType> slots = new LinkedHashMap<>();
        for (String name : getSlotNames()) {
            if (stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("curios", name)))) slots.put(name, new SlotType(name));
        }
        return slots;
    }

    /** Every slot: one per item tag in the curios namespace, named by the tag's path. */
    public static List<String> getSlotNames() {
        return BuiltInRegistries.ITEM.listTags().map(t -> t.key().location()).filter(id -> id.getNamespace().equals("curios"))
                .map(Identifier::getPath).toList();
    }

    private record SlotType(String name) implements ISlotType { }
}
