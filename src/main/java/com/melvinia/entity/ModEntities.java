/*
 * Builds and registers the mod's entity types as static constants: each one gets a category, a
 * constructor reference, a fixed hitbox size, a tracking range and an update rate, and is
 * registered under the "melvinia" namespace with a path that matches the name passed to build.
 * Java runs these field initializers in textual order the first time the class is initialized. So
 * the first call to register(), or the first read of any constant (as NumenBoltEntity's
 * constructor does with NUMEN_BOLT), registers every type. Attribute suppliers are attached
 * afterwards, inside register().
 */
package com.melvinia.entity;

import com.melvinia.entity.minion.ElementalBoltEntity;
import com.melvinia.entity.minion.ElementalEntity;
import com.melvinia.entity.minion.SkeletonMinionEntity;
import com.melvinia.entity.minion.VexMinionEntity;
import com.melvinia.entity.minion.ZombieMinionEntity;
import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import com.melvinia.platform.fabric.object.builder.v1.entity.FabricEntityTypeBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Registers the mod's custom entity types and their default attributes.
 */
public final class ModEntities {
    /**
     * Holds only static constants, so it is never instantiated.
     */
    private ModEntities() {
    }

    /**
     * The identifier path and the build name are the same string for every type in this class; a
     * rename has to change both.
     */
    public static final EntityType<EmpoweredSnowballEntity> EMPOWERED_SNOWBALL = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "empowered_snowball"),
            FabricEntityTypeBuilder.<EmpoweredSnowballEntity>create(MobCategory.MISC, EmpoweredSnowballEntity::new)
                    .dimensions(EntityDimensions.fixed(0.25F, 0.25F))
                    .trackRangeBlocks(64)
                    .trackedUpdateRate(10)
                    .build("empowered_snowball"));

    /**
     * Its 0.98 by 0.98 box is the same size as the minecart's width. It is one of four types
     * marked fireImmune here, alongside shade, elemental and the minecart-free pair listed below.
     */
    public static final EntityType<EmpoweredTntEntity> EMPOWERED_TNT = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "empowered_tnt"),
            FabricEntityTypeBuilder.<EmpoweredTntEntity>create(MobCategory.MISC, EmpoweredTntEntity::new)
                    .dimensions(EntityDimensions.fixed(0.98F, 0.98F))
                    .trackRangeBlocks(64)
                    .trackedUpdateRate(10)
                    .fireImmune()
                    .build("empowered_tnt"));

    /**
     * This type tracks out to 80 blocks and uses an update rate of 3, instead of the 64 blocks and
     * rate of 10 used by the two thrown types above.
     */
    public static final EntityType<EmpoweredMinecartEntity> EMPOWERED_MINECART = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "empowered_minecart"),
            FabricEntityTypeBuilder.<EmpoweredMinecartEntity>create(MobCategory.MISC, EmpoweredMinecartEntity::new)
                    .dimensions(EntityDimensions.fixed(0.98F, 0.7F))
                    .trackRangeBlocks(80)
                    .trackedUpdateRate(3)
                    .build("empowered_minecart"));

    /**
     * This is the first of five types with a zero-size box (beam, blight zone, combat fx, plague
     * aura, fracture). Their dimensions give them no hitbox footprint, so anything they affect has
     * to be found by the entity's own logic rather than by collision.
     */
    public static final EntityType<ChainLightningBeamEntity> CHAIN_LIGHTNING_BEAM = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "chain_lightning_beam"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, ChainLightningBeamEntity::new)
                    .dimensions(EntityDimensions.fixed(0.0F, 0.0F))
                    .trackRangeBlocks(128)
                    .trackedUpdateRate(20)
                    .build("chain_lightning_beam"));

    /**
     * It shares the zero-size box with the beam but has a shorter range of 96 blocks.
     */
    public static final EntityType<BlightZoneEntity> BLIGHT_ZONE = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "blight_zone"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, BlightZoneEntity::new)
                    .dimensions(EntityDimensions.fixed(0.0F, 0.0F))
                    .trackRangeBlocks(96).trackedUpdateRate(20)
                    .build("blight_zone"));
    /**
     * Like the blight zone, this zero-size type refreshes at rate 20, twice the interval of the
     * plague aura below.
     */
    public static final EntityType<CombatFxEntity> COMBAT_FX = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "combat_fx"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, CombatFxEntity::new)
                    .dimensions(EntityDimensions.fixed(0.0F, 0.0F))
                    .trackRangeBlocks(64).trackedUpdateRate(20)
                    .build("combat_fx"));

    /**
     * Among the zero-size types, this is the only one with an update rate of 10.
     */
    public static final EntityType<PlagueAuraEntity> PLAGUE_AURA = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "plague_aura"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, PlagueAuraEntity::new)
                    .dimensions(EntityDimensions.fixed(0.0F, 0.0F))
                    .trackRangeBlocks(64).trackedUpdateRate(10)
                    .build("plague_aura"));

    /**
     * This is the only type in the class built with disableSaving(). It also shares the widest
     * tracking range here, 160 blocks, with the ritual.
     */
    public static final EntityType<FractureEntity> FRACTURE = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "fracture"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, FractureEntity::new)
                    .dimensions(EntityDimensions.fixed(0.0F, 0.0F))
                    .trackRangeBlocks(160).trackedUpdateRate(20).disableSaving()
                    .build("fracture"));

    /**
     * The ritual has a real 1.0 by 0.8 box, unlike the zero-size effect types above it.
     */
    public static final EntityType<RitualEntity> RITUAL = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "ritual"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, RitualEntity::new)
                    .dimensions(EntityDimensions.fixed(1.0F, 0.8F))
                    .trackRangeBlocks(160).trackedUpdateRate(20)
                    .build("ritual"));

    /**
     * It is registered in the MONSTER category and is fire immune. Its default attributes are
     * borrowed from the vanilla Vindicator in register().
     */
    public static final EntityType<ShadeEntity> SHADE = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "shade"),
            FabricEntityTypeBuilder.create(MobCategory.MONSTER, ShadeEntity::new)
                    .dimensions(EntityDimensions.fixed(0.9F, 2.85F))
                    .trackRangeBlocks(80).trackedUpdateRate(2).fireImmune()
                    .build("shade"));

    /**
     * This is the only type registered in the CREATURE category. Its attributes come from its own
     * createKobalosAttributes factory rather than from a vanilla mob.
     */
    public static final EntityType<KobalosEntity> KOBALOS = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "kobalos"),
            FabricEntityTypeBuilder.create(MobCategory.CREATURE, KobalosEntity::new)
                    .dimensions(EntityDimensions.fixed(0.7F, 1.3F))
                    .trackRangeBlocks(80).trackedUpdateRate(2)
                    .build("kobalos"));

    /**
     * The three necro minions use the MISC category even though they receive mob attributes in
     * register(). Their sizes follow the zombie, skeleton and vex they borrow attributes from.
     */
    public static final EntityType<ZombieMinionEntity> NECRO_ZOMBIE = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "necro_zombie"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, ZombieMinionEntity::new)
                    .dimensions(EntityDimensions.fixed(0.6F, 1.95F))
                    .trackRangeBlocks(64).trackedUpdateRate(2)
                    .build("necro_zombie"));
    /**
     * This one is 1.99 tall, slightly taller than the zombie minion's 1.95.
     */
    public static final EntityType<SkeletonMinionEntity> NECRO_SKELETON = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "necro_skeleton"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, SkeletonMinionEntity::new)
                    .dimensions(EntityDimensions.fixed(0.6F, 1.99F))
                    .trackRangeBlocks(64).trackedUpdateRate(2)
                    .build("necro_skeleton"));
    /**
     * The 0.4 by 0.8 box is the smallest of the three minions.
     */
    public static final EntityType<VexMinionEntity> NECRO_VEX = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "necro_vex"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, VexMinionEntity::new)
                    .dimensions(EntityDimensions.fixed(0.4F, 0.8F))
                    .trackRangeBlocks(64).trackedUpdateRate(2)
                    .build("necro_vex"));

    /**
     * It is fire immune and takes the vanilla Blaze attributes.
     */
    public static final EntityType<ElementalEntity> ELEMENTAL = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "elemental"),
            FabricEntityTypeBuilder.create(MobCategory.MISC, ElementalEntity::new)
                    .dimensions(EntityDimensions.fixed(0.6F, 1.8F))
                    .trackRangeBlocks(64).trackedUpdateRate(2).fireImmune()
                    .build("elemental"));

    /**
     * It shares the 0.3125 box with the numen bolt, but updates at rate 10 where the numen bolt
     * uses 2.
     */
    public static final EntityType<ElementalBoltEntity> ELEMENTAL_BOLT = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "elemental_bolt"),
            FabricEntityTypeBuilder.<ElementalBoltEntity>create(MobCategory.MISC, ElementalBoltEntity::new)
                    .dimensions(EntityDimensions.fixed(0.3125F, 0.3125F))
                    .trackRangeBlocks(64).trackedUpdateRate(10)
                    .build("elemental_bolt"));

    /**
     * NumenBoltEntity's spawning constructor passes this constant to its Fireball superclass. Its
     * 64-block tracking range exceeds that bolt's 32-block MAX_RANGE from its origin.
     */
    public static final EntityType<NumenBoltEntity> NUMEN_BOLT = Reg.register(BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("melvinia", "numen_bolt"),
            FabricEntityTypeBuilder.<NumenBoltEntity>create(MobCategory.MISC, NumenBoltEntity::new)
                    .dimensions(EntityDimensions.fixed(0.3125F, 0.3125F))
                    .trackRangeBlocks(64).trackedUpdateRate(2)
                    .build("numen_bolt"));

    /**
     * Calling this method first forces the static initializers above to run, so all types exist
     * before any attribute supplier is attached. Only the six types below get default attributes;
     * the other eleven constants get no entry here.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(NECRO_ZOMBIE, Zombie::createAttributes);
        FabricDefaultAttributeRegistry.register(NECRO_SKELETON, AbstractSkeleton::createAttributes);
        FabricDefaultAttributeRegistry.register(NECRO_VEX, Vex::createAttributes);
        FabricDefaultAttributeRegistry.register(ELEMENTAL, Blaze::createAttributes);
        FabricDefaultAttributeRegistry.register(SHADE, Vindicator::createAttributes);
        // Kobalos is the only type here whose attribute factory is not a vanilla one.
        FabricDefaultAttributeRegistry.register(KOBALOS, KobalosEntity::createKobalosAttributes);
    }
}
