package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melvinia.item.ModItems;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** J35: broken tomes join the built-in chest loot, astral shards burn fast in a furnace, grounded structures read from data. */
class J35WorldTest extends GameTest {
    static final BlockPos FURNACE = new BlockPos(350_000, 64, 0);

    @Test
    void tomesInChestsShardsInFurnacesGroundedStructures() {
        // a dungeon chest (vanilla's table, from the stand-in) now and then holds a broken tome, beside its own loot
        var table = game.server.reloadableRegistries().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        var params = new LootParams.Builder(game.level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(FURNACE))
                .create(LootContextParamSets.CHEST);
        List<ItemStack> rolled = new ArrayList<>();
        for (int i = 0; i < 400; i++) rolled.addAll(table.getRandomItems(params));
        long tomes = rolled.stream().filter(s -> s.is(ModItems.BROKEN_TOME)).count();
        assertEquals(3 * 400, rolled.stream().filter(s -> s.is(Items.BONE)).count(), "the table's own pool is kept");
        assertTrue(tomes > 20 && tomes < 110, "about 15% of chests: " + tomes);

        // a lesser astral shard burns in a furnace and cooks twice as fast
        game.level.setBlockAndUpdate(FURNACE, Blocks.FURNACE.defaultBlockState());
        var furnace = (AbstractFurnaceBlockEntity) game.level.getBlockEntity(FURNACE);
        furnace.setItem(0, new ItemStack(Items.BEEF, 2));
        furnace.setItem(1, new ItemStack(ModItems.LESSER_ASTRAL_SHARD));
        game.tick(105);
        assertTrue(furnace.getItem(1).isEmpty(), "the shard is burning");
        assertEquals(1, furnace.getItem(2).getCount(), "one steak in 105 ticks (200 at vanilla speed)");
        game.tick(100);
        assertEquals(2, furnace.getItem(2).getCount());
        game.level.removeBlock(FURNACE, false);

        // a grounded structure as a data pack writes it; the registered type reads it and refuses a sink beyond 32
        var type = BuiltInRegistries.STRUCTURE_TYPE.getValue(Identifier.fromNamespaceAndPath("melvinia", "grounded"));
        String json = "{\"templates\": [\"melvinia:crater\"], \"sink\": %d, \"flatness\": 3}";
        assertTrue(type.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json.formatted(4))).isSuccess());
        assertTrue(type.codec().codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json.formatted(33))).isError());
        assertNotNull(BuiltInRegistries.STRUCTURE_PIECE.getValue(Identifier.fromNamespaceAndPath("melvinia", "grounded")));
        assertNotNull(BuiltInRegistries.STRUCTURE_PROCESSOR.getValue(Identifier.fromNamespaceAndPath("melvinia", "no_fluid")));
    }
}
