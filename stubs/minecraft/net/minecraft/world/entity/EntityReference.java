// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

// An entity by UUID, resolved through the (server) level and remembered once found.
public final class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    private EntityReference(UUID uuid, T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public UUID getUUID() {
        return uuid;
    }

    public T getEntity(Level level, Class<T> type) {
        if (entity != null && !entity.isRemoved()) return entity;
        Entity found = level instanceof ServerLevel sl ? sl.getEntity(uuid) : null;
        if (type.isInstance(found)) entity = type.cast(found);
        return entity;
    }

    public static <T extends LivingEntity> LivingEntity getLivingEntity(EntityReference<T> ref, Level level) {
        if (ref == null) return null;
        Entity found = level instanceof ServerLevel sl ? sl.getEntity(ref.uuid) : ref.entity;
        return found instanceof LivingEntity l ? l : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> r && r.uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
