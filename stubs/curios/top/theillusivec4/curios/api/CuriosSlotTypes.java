// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api;

import java.util.Map;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;

public final class CuriosSlotTypes {
    private CuriosSlotTypes() {}

    // Curios is reported not loaded: no item fits a slot.
    public static Map<String, ISlotType> getItemSlotTypes(ItemStack stack, boolean client) {
        return Map.of();
    }
}
