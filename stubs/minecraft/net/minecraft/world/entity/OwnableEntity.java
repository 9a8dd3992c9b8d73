// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    Level level();

    default LivingEntity getOwner() {
        return EntityReference.getLivingEntity(getOwnerReference(), level());
    }
}
