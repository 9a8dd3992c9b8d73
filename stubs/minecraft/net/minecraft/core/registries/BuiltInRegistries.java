// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's registries, all held in {@link #REGISTRY}. Items, blocks and entity types answer
 * their default entry (air / pig) for unknown ids. The data-driven registries (enchantments,
 * structures, damage types, biomes, dimension types) sit in REGISTRY too, so
 * {@code RegistryAccess.fromRegistryOfRegistries(REGISTRY)} reaches every registry.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<Item> ITEM = add(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = add(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Fluid> FLUID = add(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE, null);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT, null);
    public static final Registry<Potion> POTION = add(Registries.POTION, null);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE, null);
    public static final Registry<MenuType<?>> MENU = add(Registries.MENU, null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(Registries.RECIPE_TYPE, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<RecipeBookCategory> RECIPE_BOOK_CATEGORY = add(Registries.RECIPE_BOOK_CATEGORY, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = add(Registries.STRUCTURE_TYPE, null);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = add(Registries.STRUCTURE_PIECE, null);
    public static final Registry<MapCodec<? extends StructureProcessor>> STRUCTURE_PROCESSOR = add(Registries.STRUCTURE_PROCESSOR, null);
    static {
        // Unlike the game, where enchantments, structures, structure sets, damage types, biomes
        // and dimension types are loaded from data packs into each world's registry access and are
        // not in the root registry, this stub registers them here, empty, so that one root reaches
        // them all.
        BuiltInRegistries.<Enchantment>add(Registries.ENCHANTMENT, null);
        BuiltInRegistries.<Structure>add(Registries.STRUCTURE, null);
        BuiltInRegistries.<StructureSet>add(Registries.STRUCTURE_SET, null);
        BuiltInRegistries.<DamageType>add(Registries.DAMAGE_TYPE, null);
        BuiltInRegistries.<Biome>add(Registries.BIOME, null);
        BuiltInRegistries.<DimensionType>add(Registries.DIMENSION_TYPE, null);
    }
    /** Every registry above by key; what a server or level hands out as its registryAccess(). */
    public static final RegistryAccess.Frozen ACCESS = RegistryAccess.fromRegistryOfRegistries(REGISTRY);

    private BuiltInRegistries() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultKey);
        REGISTRY.register((ResourceKey) key, registry);
        return registry;
    }
}
