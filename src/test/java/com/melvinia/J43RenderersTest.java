/*
 * Fills the client's view with the mod's block entities, entities and particle types and draws
 * frames so their renderers run. It then parses the registered item tint sources and item model
 * properties from empty JSON and works each out for one glyph. Blocks and entities go straight
 * onto the client's level, a renderer lookup after each placement fails the test for any that
 * lacks one, and all are removed at the end.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.melvinia.block.ModBlocks;
import com.melvinia.component.ModComponents;
import com.melvinia.entity.ModEntities;
import com.melvinia.item.ModItems;
import com.melvinia.particle.ModParticles;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import org.junit.jupiter.api.Test;

/** J43: the mod's block-entity and entity renderers, particles, item tints and item properties, run in frames of the stand-in renderer. */
class J43RenderersTest extends GameTest {
    /**
     * Keeps this test's blocks and entities near x 430 000, apart from the other classes' areas.
     */
    static final int X = 430_000;

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melvinia", path); }

    @Test
    void renderersParticlesTintsAndPropertiesRunInFrames() {
        // No screen open, so each frame draws the world.
        Ui.mc().gui.setScreen(null);
        var level = Ui.mc().level;
        game.player.teleportTo(X + 0.5, 64, 0.5);
        game.tick(1); // the client's player follows
        // Yaw 0 and pitch 0 face along +z at eye level, toward the rows at z 4 and z 8.
        game.clientPlayer.setYRot(0);
        game.clientPlayer.setXRot(0);

        // In view: the blocks, block entities and entities that the chunk and entity packets would bring to the client.
        Block[] blocks = {ModBlocks.INFUSION_TABLE, ModBlocks.NUMEN_WISP, ModBlocks.CHALK_DUST, ModBlocks.INSCRIPTION_TABLE, ModBlocks.RIFT_BEAM,
                ModBlocks.RIFT_ALTAR, ModBlocks.ARCANE_ANVIL, ModBlocks.SCRIBES_DESK, ModBlocks.RIFT_BONUS_CHEST, ModBlocks.LIME_CAULDRON,
                ModBlocks.OCHEMA, ModBlocks.LAPILLUS};
        List<BlockPos> placed = new ArrayList<>();
        for (int i = 0; i < blocks.length; i++) {
            // Twelve blocks side by side, from X-6 to X+5.
            BlockPos pos = new BlockPos(X - 6 + i, 64, 4);
            level.setBlockAndUpdate(pos, blocks[i].defaultBlockState());
            placed.add(pos);
            // The lookup goes through the placed block's block entity, so each block in the list
            // must create one.
            assertNotNull(Ui.mc().gameRenderer.blockEntityRenderDispatcher().getRenderer(level.getBlockEntity(pos)), blocks[i] + " has its renderer");
        }
        EntityType<?>[] types = {ModEntities.EMPOWERED_SNOWBALL, ModEntities.EMPOWERED_TNT, ModEntities.EMPOWERED_MINECART, ModEntities.CHAIN_LIGHTNING_BEAM,
                ModEntities.BLIGHT_ZONE, ModEntities.COMBAT_FX, ModEntities.PLAGUE_AURA, ModEntities.FRACTURE, ModEntities.RITUAL, ModEntities.SHADE,
                ModEntities.KOBALOS, ModEntities.NECRO_ZOMBIE, ModEntities.NECRO_SKELETON, ModEntities.NECRO_VEX, ModEntities.ELEMENTAL,
                ModEntities.ELEMENTAL_BOLT, ModEntities.NUMEN_BOLT};
        List<Entity> entities = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            Entity e = types[i].create(level, EntitySpawnReason.LOAD);
            // Seventeen entity types in a row from X-8 to X+8, four blocks behind the block row.
            e.setPos(X - 8 + i, 64, 8);
            level.addFreshEntity(e);
            entities.add(e);
            // A renderer whose class is a nested one named Plain counts as none registered for the
            // type.
            assertFalse(Ui.mc().getEntityRenderDispatcher().getRenderer(e).getClass().getName().endsWith("$Plain"), types[i] + " has its renderer");
        }
        SimpleParticleType[] particles = {ModParticles.PLAGUE_FOG, ModParticles.PLAGUE_DRIP, ModParticles.PLAGUE_FLY, ModParticles.ESSENCE,
                ModParticles.SOUL_WISP, ModParticles.VOID_MOTE};
        // The particle count before, so the assert below sees one new particle per type, six in
        // all.
        int before = Ui.mc().particleEngine.particles().size();
        for (SimpleParticleType p : particles) level.addParticle(p, X + 0.5, 65, 3, 0, 0.01, 0);
        assertEquals(before + particles.length, Ui.mc().particleEngine.particles().size(), "each particle type has its provider");
        // Five ticks with a frame each, so renderers and particles tick and draw more than once.
        for (int i = 0; i < 5; i++) {
            game.tick(1);
            Ui.frame();
        }

        // Item tints and properties as an item model names them ({"type": "melvinia:..."}), worked out for a held stack.
        ItemStack glyph = new ItemStack(ModItems.GLYPH_LIFE);
        // A glyph with potency 30, the stack every tint and property below is worked out for.
        glyph.set(ModComponents.GLYPH_POTENCY, 30);
        // The codecs registered on the posted tint-source event, keyed by id.
        var tints = game.posted(RegisterColorHandlersEvent.ItemTintSources.class).getCodecs();
        for (String t : List.of("rhabdos_grip", "glyph_ink", "stylus_grip", "athanor_heat", "echo_gem", "haunt")) {
            // Parsed from an empty object, so each source must need no fields; the tint returned
            // is not checked, only that working it out does not throw.
            ItemTintSource source = tints.get(id(t)).codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
            source.calculate(glyph, level, game.clientPlayer);
        }
        var conditions = game.posted(RegisterConditionalItemModelPropertyEvent.class).getCodecs();
        for (String c : List.of("ritual_summon", "ritual_drain", "attribute_live")) {
            ConditionalItemModelProperty property = conditions.get(id(c)).codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
            // Each condition must come out false for this glyph in the GUI context.
            assertFalse(property.get(glyph, level, game.clientPlayer, 0, ItemDisplayContext.GUI), c + " is off for a glyph");
        }
        var ranges = game.posted(RegisterRangeSelectItemModelPropertyEvent.class).getCodecs();
        for (String r : List.of("rhabdos_state", "bow_pull")) {
            RangeSelectItemModelProperty property = ranges.get(id(r)).codec().parse(JsonOps.INSTANCE, new JsonObject()).getOrThrow();
            // With no use in progress each range property must give exactly 0.
            assertEquals(0f, property.get(glyph, level, game.clientPlayer, 0), r + " rests at 0 out of use");
        }

        // Removes what the test placed, leaving the area empty for any later run.
        entities.forEach(Entity::discard);
        placed.forEach(p -> level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState()));
    }
}
