// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    // Members of the vanilla damage-type tags that the mod asks about (vanilla's data, built in).
    private static final Map<String, Set<String>> TAGS = Map.of(
            "is_fire", Set.of("in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire"),
            "is_fall", Set.of("fall", "ender_pearl", "stalagmite"),
            "is_explosion", Set.of("explosion", "player_explosion", "fireworks", "bad_respawn_point"),
            "is_drowning", Set.of("drown"),
            "bypasses_invulnerability", Set.of("out_of_world", "generic_kill"));
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.key = key;
        // The stub takes the key's path as msgId; the game reads msgId from registry data, where
        // in_fire has inFire.
        this.type = new DamageType(key.identifier().getPath());
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) {
        this(key, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> key, Entity entity) {
        this(key, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> key) {
        this(key, null, null);
    }

    public DamageType type() {
        return type;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public boolean is(ResourceKey<DamageType> other) {
        return key == other;
    }

    /**
     * A fixed table matched by path only, ignoring namespaces, and unlisted tags give false; the
     * game reads the tags bound in the registry.
     */
    public boolean is(TagKey<DamageType> tag) {
        Set<String> members = TAGS.get(tag.location().getPath());
        return members != null && members.contains(key.identifier().getPath());
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
