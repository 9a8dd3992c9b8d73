// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api;

import java.util.Optional;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

// Curios is reported not loaded: no entity has a curios inventory.
public final class CuriosApi {
    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return Optional.empty();
    }
}
