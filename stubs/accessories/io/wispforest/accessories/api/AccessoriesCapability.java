// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

import java.util.Map;
import net.minecraft.world.entity.LivingEntity;

public interface AccessoriesCapability {
    // Accessories is reported not loaded: no entity has the capability.
    static AccessoriesCapability get(LivingEntity entity) {
        return null;
    }

    Map<String, AccessoriesContainer> getContainers();
}
