/*
 * Checks that starting the game once through GameTest's @BeforeAll put the mod's entries into the
 * live registries and raised the attribute caps for a vanilla mob. The single test walks a fixed
 * list of thirteen registries. It then checks the attribute count, the creative tab's contents and
 * the default attribute supplier. Last, it sets base values on a newly created zombie and checks
 * where they are clamped.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.entity.ModEntities;
import com.melvinia.item.ModItemGroups;
import com.melvinia.item.ModItems;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import org.junit.jupiter.api.Test;

/** J01: the loader's start leaves the mod's entries in every registry, its tab and mob attributes, and the vanilla caps raised. */
class J01ServerStartTest extends GameTest {

    @Test
    void theStartRegistersEachKindAndRaisesTheVanillaCaps() {
        // Each registry needs only one melvinia key, since anyMatch stops at the first match, so a
        // registry missing some of the mod's entries still passes.
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU, BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.ATTRIBUTE,
                BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.RECIPE_TYPE,
                BuiltInRegistries.RECIPE_SERIALIZER, BuiltInRegistries.DATA_COMPONENT_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB)) {
            assertTrue(r.keySet().stream().anyMatch(id -> id.getNamespace().equals("melvinia")), "nothing of melvinia in " + r.key());
        }
        // A lower bound: adding attributes keeps this passing, while dropping below 69 fails it.
        assertTrue(BuiltInRegistries.ATTRIBUTE.keySet().stream().filter(id -> id.getNamespace().equals("melvinia")).count() >= 69);
        // tabContents is keyed by the tab's resource key and holds the stacks the started game
        // built for it.
        assertTrue(game.tabContents.get(ModItemGroups.INFUSED_POWER_KEY).stream().anyMatch(s -> s.is(ModItems.STARTER_GUIDE)));
        assertTrue(DefaultAttributes.hasSupplier(ModEntities.KOBALOS), "the mod's mobs get their attributes");

        // A mob's max health and armor may go past vanilla's 1024 and 30, up to the new caps.
        var zombie = EntityTypes.ZOMBIE.create(game.level, EntitySpawnReason.COMMAND);
        var health = zombie.getAttribute(Attributes.MAX_HEALTH);
        // getValue returns the clamped value, so 5000 reads back unchanged while 250,000 comes
        // back as 100,000.
        health.setBaseValue(5000);
        assertEquals(5000, health.getValue());
        health.setBaseValue(250_000);
        assertEquals(100_000, health.getValue());
        var armor = zombie.getAttribute(Attributes.ARMOR);
        // 500 armor reads back as 100.
        armor.setBaseValue(500);
        assertEquals(100, armor.getValue());
    }
}
