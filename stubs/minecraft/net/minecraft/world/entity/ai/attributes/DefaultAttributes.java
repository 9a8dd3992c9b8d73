// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.EntityTypes;

// Each living type's attribute supplier: the vanilla ones here, the mod's from EntityAttributeCreationEvent (put).
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        put(EntityTypes.PLAYER, Player.createAttributes().build());
        put(EntityTypes.ZOMBIE, Zombie.createAttributes().build());
        put(EntityTypes.HUSK, Zombie.createAttributes().build());
        put(EntityTypes.DROWNED, Zombie.createAttributes().build());
        // Zombified piglins get the zombie's supplier here, while vanilla gives them their own
        // supplier with different values.
        put(EntityTypes.ZOMBIFIED_PIGLIN, Zombie.createAttributes().build());
        put(EntityTypes.SKELETON, AbstractSkeleton.createAttributes().build());
        put(EntityTypes.STRAY, AbstractSkeleton.createAttributes().build());
        // Bogged get the plain skeleton supplier here, while vanilla gives them a lower max
        // health.
        put(EntityTypes.BOGGED, AbstractSkeleton.createAttributes().build());
        put(EntityTypes.WITHER_SKELETON, AbstractSkeleton.createAttributes().build());
        put(EntityTypes.VEX, Vex.createAttributes().build());
        put(EntityTypes.BLAZE, Blaze.createAttributes().build());
        put(EntityTypes.VINDICATOR, Vindicator.createAttributes().build());
        put(EntityTypes.WARDEN, Warden.createAttributes().build());
        put(EntityTypes.WOLF, Wolf.createAttributes().build());
        put(EntityTypes.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        for (EntityType<?> type : EntityTypes.GENERIC_MONSTERS) put(type, Monster.createMonsterAttributes().build());
        for (EntityType<?> type : EntityTypes.GENERIC_MOBS) put(type, Mob.createMobAttributes().build());
    }

    public static void put(EntityType<?> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
