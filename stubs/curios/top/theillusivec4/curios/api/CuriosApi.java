// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.CuriosInventory;

public final class CuriosApi {
    private CuriosApi() {}

    // Every living entity has its curios inventory while Curios is loaded; otherwise none has.
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return ModList.get().isLoaded("curios") ? Optional.of(CuriosInventory.of(entity)) : Optional.empty();
    }
}
