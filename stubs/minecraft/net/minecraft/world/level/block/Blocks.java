// Stand-in for Minecraft 26.x (common side): the vanilla blocks MelviNia names, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.cauldron.CauldronInteractions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", AirBlock::new, Properties.of().replaceable().noCollision().noLootTable());
    public static final Block STONE = stone("stone", 1.5f, 6f, SoundType.STONE);
    public static final Block COBBLESTONE = stone("cobblestone", 2f, 6f, SoundType.STONE);
    public static final Block MOSSY_COBBLESTONE = stone("mossy_cobblestone", 2f, 6f, SoundType.STONE);
    public static final Block STONE_BRICKS = stone("stone_bricks", 1.5f, 6f, SoundType.STONE);
    public static final Block MOSSY_STONE_BRICKS = stone("mossy_stone_bricks", 1.5f, 6f, SoundType.STONE);
    public static final Block CRACKED_STONE_BRICKS = stone("cracked_stone_bricks", 1.5f, 6f, SoundType.STONE);
    public static final Block SANDSTONE = stone("sandstone", 0.8f, 0.8f, SoundType.STONE);
    public static final Block OBSIDIAN = stone("obsidian", 50f, 1200f, SoundType.STONE);
    public static final Block IRON_BLOCK = stone("iron_block", 5f, 6f, SoundType.METAL);
    /**
     * This is a plain Block, so unlike the game's redstone block it emits no redstone signal.
     */
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new,
        Properties.of().mapColor(MapColor.FIRE).strength(5f, 6f).requiresCorrectToolForDrops().sound(SoundType.METAL).isRedstoneConductor((s, l, p) -> false));
    public static final Block NETHER_BRICKS = stone("nether_bricks", 2f, 6f, SoundType.STONE);
    public static final Block RED_NETHER_BRICKS = stone("red_nether_bricks", 2f, 6f, SoundType.STONE);
    public static final Block NETHER_QUARTZ_ORE = stone("nether_quartz_ore", 3f, 3f, SoundType.STONE);
    public static final Block ANCIENT_DEBRIS = stone("ancient_debris", 30f, 1200f, SoundType.STONE);
    public static final Block GILDED_BLACKSTONE = stone("gilded_blackstone", 1.5f, 6f, SoundType.STONE);
    public static final Block POLISHED_BLACKSTONE_BRICKS = stone("polished_blackstone_bricks", 1.5f, 6f, SoundType.STONE);
    public static final Block BASALT = stone("basalt", 1.25f, 4.2f, SoundType.BASALT);
    public static final Block POLISHED_BASALT = stone("polished_basalt", 1.25f, 4.2f, SoundType.BASALT);
    public static final Block CRIMSON_NYLIUM = stone("crimson_nylium", 0.4f, 0.4f, SoundType.STONE);
    public static final Block DEEPSLATE = stone("deepslate", 3f, 6f, SoundType.DEEPSLATE);
    public static final Block DEEPSLATE_BRICKS = stone("deepslate_bricks", 3.5f, 6f, SoundType.DEEPSLATE);
    public static final Block DEEPSLATE_TILES = stone("deepslate_tiles", 3.5f, 6f, SoundType.DEEPSLATE);
    public static final Block END_STONE = stone("end_stone", 3f, 9f, SoundType.STONE);
    public static final Block END_STONE_BRICKS = stone("end_stone_bricks", 3f, 9f, SoundType.STONE);
    public static final Block PURPUR_BLOCK = stone("purpur_block", 1.5f, 6f, SoundType.STONE);
    public static final Block CALCITE = stone("calcite", 0.75f, 0.75f, SoundType.CALCITE);
    public static final Block IRON_ORE = stone("iron_ore", 3f, 3f, SoundType.STONE);
    public static final Block GOLD_ORE = stone("gold_ore", 3f, 3f, SoundType.STONE);
    public static final Block COPPER_ORE = stone("copper_ore", 3f, 3f, SoundType.STONE);
    public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().mapColor(MapColor.STONE).strength(-1f, 3600000f).noLootTable());
    /**
     * This is a plain Block, so entities standing on it take no damage, unlike on the game's magma
     * block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new,
        Properties.of().mapColor(MapColor.NETHER).strength(0.5f).requiresCorrectToolForDrops().lightLevel(s -> 3));
    /**
     * This is a plain Block with no block entity, so it spawns nothing, unlike the game's spawner.
     */
    public static final Block SPAWNER = register("spawner", Block::new,
        Properties.of().mapColor(MapColor.STONE).strength(5f).requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());
    public static final Block DIRT = register("dirt", Block::new, Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRASS));
    /**
     * This is a plain Block that never spreads to nearby dirt, unlike the game's grass block.
     */
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().mapColor(MapColor.GRASS).strength(0.6f).sound(SoundType.GRASS));
    /**
     * No friction is set, so entities do not slide on it as they do on the game's packed ice.
     */
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().strength(0.5f));
    public static final Block POWDER_SNOW = register("powder_snow", PowderSnowBlock::new, Properties.of().strength(0.25f));
    public static final Block SCULK = register("sculk", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).strength(0.2f));
    /**
     * This is a plain Block, so it does not slow entities inside it as the game's cobweb does.
     */
    public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision().requiresCorrectToolForDrops().strength(4f));
    public static final Block DARK_OAK_PLANKS = wood("dark_oak_planks", 2f, 3f);
    public static final Block CRIMSON_PLANKS = wood("crimson_planks", 2f, 3f);
    public static final Block BOOKSHELF = wood("bookshelf", 1.5f, 1.5f);
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
        Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().strength(100f).noLootTable());
    public static final Block LAVA = register("lava", p -> new LiquidBlock(Fluids.LAVA, p),
        Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100f).lightLevel(s -> 15).noLootTable());
    /**
     * Both fires here are plain Blocks, so they neither spread nor burn entities, unlike the
     * game's fire blocks.
     */
    public static final Block FIRE = register("fire", Block::new,
        Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(s -> 15).noLootTable());
    public static final Block SOUL_FIRE = register("soul_fire", Block::new,
        Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE).replaceable().noCollision().instabreak().lightLevel(s -> 10).noLootTable());
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new,
        Properties.of().mapColor(MapColor.PODZOL).strength(2f).sound(SoundType.WOOD).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new,
        Properties.of().mapColor(MapColor.PODZOL).strength(2f).sound(SoundType.WOOD).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0));
    public static final Block TORCH = register("torch", TorchBlock::new,
        Properties.of().noCollision().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD));
    public static final Block LIGHT = register("light", LightBlock::new,
        Properties.of().replaceable().strength(-1f, 3600000.8f).noLootTable().noCollision().lightLevel(s -> s.getValue(LightBlock.LEVEL)));
    public static final Block FURNACE = register("furnace", FurnaceBlock::new,
        Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5f).lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 0));
    /**
     * This is a plain Block with no block entity, so it holds and moves no items, unlike the
     * game's hopper.
     */
    public static final Block HOPPER = register("hopper", Block::new,
        Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3f, 4.8f).sound(SoundType.METAL).noOcclusion());
    public static final Block CAULDRON = register("cauldron", p -> new AbstractCauldronBlock(p, CauldronInteractions.EMPTY),
        Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2f).noOcclusion());
    public static final Block WATER_CAULDRON = register("water_cauldron",
        p -> new LayeredCauldronBlock(Biome.Precipitation.RAIN, CauldronInteractions.WATER, p), Properties.ofFullCopy(CAULDRON));
    public static final Block LAVA_CAULDRON = register("lava_cauldron",
        p -> new AbstractCauldronBlock(p, CauldronInteractions.LAVA), Properties.ofFullCopy(CAULDRON).lightLevel(s -> 15));
    public static final Block POWDER_SNOW_CAULDRON = register("powder_snow_cauldron",
        p -> new LayeredCauldronBlock(Biome.Precipitation.SNOW, CauldronInteractions.POWDER_SNOW, p), Properties.ofFullCopy(CAULDRON));
    /**
     * This is a plain Block without the rail shape state that the game's rail has.
     */
    public static final Block RAIL = register("rail", Block::new, Properties.of().noCollision().strength(0.7f).sound(SoundType.METAL));
    public static final Block DISPENSER = register("dispenser", DispenserBlock::new,
        Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5f));
    public static final Block ANVIL = register("anvil", AnvilBlock::new,
        Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(5f, 1200f).sound(SoundType.ANVIL));
    public static final Block TNT = register("tnt", TntBlock::new, Properties.of().mapColor(MapColor.FIRE).instabreak().sound(SoundType.GRASS).ignitedByLava());
    /**
     * This is a plain Block with no block entity or menu, unlike the game's structure block.
     */
    public static final Block STRUCTURE_BLOCK = register("structure_block", Block::new, Properties.of().strength(-1f, 3600000f).noLootTable());

    private Blocks() {}

    private static Block stone(String name, float hardness, float resistance, SoundType sound) {
        return register(name, Block::new, Properties.of().mapColor(MapColor.STONE).strength(hardness, resistance).requiresCorrectToolForDrops().sound(sound));
    }
    private static Block wood(String name, float hardness, float resistance) {
        return register(name, Block::new, Properties.of().mapColor(MapColor.WOOD).strength(hardness, resistance).sound(SoundType.WOOD).ignitedByLava());
    }
    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
