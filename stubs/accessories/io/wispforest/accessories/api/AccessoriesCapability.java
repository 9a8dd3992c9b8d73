// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

import io.wispforest.accessories.impl.AccessoriesCapabilityImpl;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

public interface AccessoriesCapability {
    // Every living entity has its slots while Accessories is loaded; otherwise none has.
    static AccessoriesCapability get(LivingEntity entity) {
        return ModList.get().isLoaded("accessories") ? AccessoriesCapabilityImpl.of(entity) : null;
    }

    Map<String, AccessoriesContainer> getContainers();
}
