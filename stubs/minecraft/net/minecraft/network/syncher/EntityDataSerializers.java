// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;

public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.of();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.of();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of();
    public static final EntityDataSerializer<Optional<EntityReference<LivingEntity>>> OPTIONAL_LIVING_ENTITY_REFERENCE = EntityDataSerializer.of();
}
