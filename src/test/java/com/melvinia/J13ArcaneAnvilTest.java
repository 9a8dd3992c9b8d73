/*
 * Three tests of the Arcane Anvil, plus a spawn helper. The first opens the menu with 40 levels
 * and checks that a Nullifying Gem cannot pick a positive affix, while an Echo Gem takes that
 * affix out for 30 levels. The second checks what the client copies from the server (nearby
 * entities, the player's teleport, experience level and game mode), then checks that the Chaos and
 * Extract buttons weigh those mirrored levels against each material's cost. The third builds a
 * menu straight from the block entity to test which rows each material may select, when an orb or
 * core can apply, and how the stars move when a row is removed.
 */
package com.melvinia;

import static com.melvinia.Rifts.button;
import static com.melvinia.Rifts.swap;
import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.block.ModBlocks;
import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.ClassRoller;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.minion.ElementalEntity;
import com.melvinia.item.ModItems;
import com.melvinia.screen.ArcaneAnvilScreenHandler;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/** J13: at the Arcane Anvil a blank Echo Gem takes the selected affix out of classed gear for 30 levels. */
class J13ArcaneAnvilTest extends GameTest {
    /**
     * Placed at x 130,000, away from the other tests' sites; the second test works 40 blocks south
     * of it.
     */
    static final BlockPos ANVIL = new BlockPos(130_000, 64, 0);

    @Test
    void echoGemExtractsTheSelectedAffixThroughTheMenu() {
        var p = game.player;
        NumenTest.reset(ANVIL.east(2));
        // Giving the difference sets the level to exactly 40 whatever it was before, so the
        // 30-level extraction leaves 10.
        p.giveExperienceLevels(40 - p.experienceLevel);
        game.level.setBlockAndUpdate(ANVIL, ModBlocks.ARCANE_ANVIL.defaultBlockState());
        p.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(2, new ItemStack(ModItems.NULLIFYING_GEM));
        p.getInventory().setItem(3, new ItemStack(ModItems.ECHO_GEM));
        game.tick(1); // the sword rolls its class in the inventory
        var rolled = p.getInventory().getItem(1).get(ModComponents.CLASS_DATA);
        // The affix-button presses below select row 0, so they rely on that row being positive.
        assertFalse(rolled.modifiers().get(0).isNegative(), "rolled affixes lead with the positive ones");

        Ui.use(p, ANVIL);
        game.tick(1);
        var menu = assertInstanceOf(ArcaneAnvilScreenHandler.class, game.clientPlayer.containerMenu);
        swap(ArcaneAnvilScreenHandler.ITEM_SLOT, 1);
        swap(ArcaneAnvilScreenHandler.MATERIAL_SLOT, 2);

        // check: a Nullifying Gem only removes downsides, so a positive affix is not selectable
        button(ArcaneAnvilScreenHandler.BUTTON_AFFIX_BASE);
        // Row 0 is an upside, so under the Nullifying Gem the press selects nothing and the index
        // stays -1.
        assertEquals(-1, menu.getSelectedAffixIndex());
        assertFalse(menu.canApply());

        // In exchange, the Nullifying Gem goes back to inventory slot 3.
        swap(ArcaneAnvilScreenHandler.MATERIAL_SLOT, 3); // the Echo Gem replaces it
        button(ArcaneAnvilScreenHandler.BUTTON_AFFIX_BASE);
        assertEquals(0, menu.getSelectedAffixIndex());
        assertTrue(menu.canApply());
        button(ArcaneAnvilScreenHandler.BUTTON_APPLY);

        var out = menu.getSlot(ArcaneAnvilScreenHandler.OUTPUT_SLOT).getItem();
        assertEquals(rolled.modifiers().size() - 1, out.get(ModComponents.CLASS_DATA).modifiers().size());
        assertTrue(menu.getSlot(ArcaneAnvilScreenHandler.MATERIAL_SLOT).getItem().isEmpty(), "the blank gem is used");
        var echo = Rifts.find(p, ModItems.ECHO_GEM);
        // The stored affix equals rolled row 0, the row that was selected.
        assertEquals(rolled.modifiers().get(0), echo.get(ModComponents.ECHO_GEM_DATA).storedAffix(), "the filled gem goes to the player");
        assertEquals(10, p.experienceLevel);
    }

    /**
     * Creates a mob as if summoned, sets it at height 64 on the given x and z, and adds it to the
     * server level; the client only learns of it on a later tick.
     */
    static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T e = type.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        e.setPos(x, 64, z);
        game.level.addFreshEntity(e);
        return e;
    }

    /** The client learns what the server sends it: the entities near its player, the player's teleport, levels and game mode. */
    @Test
    void theClientMirrorsEntitiesTeleportLevelsAndGameMode() {
        var p = game.player;
        var client = Ui.mc().level;
        BlockPos at = ANVIL.south(40);
        NumenTest.reset(at); // a server-side teleport there
        // The .5 offsets centre each mob on its block; the zombie 600 blocks east is the one
        // expected to stay beyond the client's view distance.
        var spider = spawn(EntityTypes.SPIDER, at.getX() + 6.5, at.getZ() + 0.5);
        var elemental = spawn(ModEntities.ELEMENTAL, at.getX() - 3.5, at.getZ() + 0.5);
        elemental.setElement(ElementalEntity.ELEMENT_FROST);
        var named = spawn(EntityTypes.ILLUSIONER, at.getX() + 0.5, at.getZ() + 4.5);
        named.setCustomName(Component.literal("Cult Initiate"));
        var far = spawn(EntityTypes.ZOMBIE, at.getX() + 600.5, at.getZ() + 0.5);
        game.tick(1);
        assertEquals(p.position(), game.clientPlayer.position(), "the teleport moves the client's player");
        // The client copy is looked up by the server's network id, and the same object is read
        // again after the teleport, which shows it is moved in place rather than replaced.
        Entity copy = client.getEntity(spider.getId());
        assertEquals(EntityTypes.SPIDER, copy.getType());
        assertEquals(spider.getUUID(), copy.getUUID());
        assertEquals(spider.position(), copy.position());
        assertEquals(ElementalEntity.ELEMENT_FROST, ((ElementalEntity) client.getEntity(elemental.getId())).getElement());
        assertEquals("Cult Initiate", client.getEntity(named.getId()).getCustomName().getString());
        assertNull(client.getEntity(far.getId()), "beyond the view distance");
        spider.teleportTo(at.getX() + 2.5, 65, at.getZ() - 3.5);
        game.tick(1);
        assertEquals(spider.position(), copy.position(), "the copy follows");
        spider.kill(game.level);
        // A killed mob stays through vanilla's 20-tick death animation before it is removed, hence
        // 21 ticks.
        game.tick(21);
        assertNull(client.getEntity(spider.getId()), "and leaves once its server copy is removed");
        p.setGameMode(GameType.CREATIVE);
        game.tick(1);
        assertTrue(game.clientPlayer.isCreative());
        p.setGameMode(GameType.SURVIVAL);
        // Discarding the remaining mobs and restoring survival keeps them out of the level check
        // below.
        List.of(elemental, named, far).forEach(Entity::discard);

        // 10 levels reach the client: the Apply button is active for a 5-level Chaos Orb, not for a 30-level Echo Gem.
        p.experienceLevel = 0;
        // Zeroing the level first makes this exactly 10.
        p.giveExperienceLevels(10);
        game.level.setBlockAndUpdate(at.east(2), ModBlocks.ARCANE_ANVIL.defaultBlockState());
        p.getInventory().setItem(1, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(2, new ItemStack(ModItems.CHAOS_ORB));
        p.getInventory().setItem(3, new ItemStack(ModItems.ECHO_GEM));
        game.tick(1);
        assertEquals(10, game.clientPlayer.experienceLevel);
        Ui.use(p, at.east(2));
        game.tick(1);
        swap(ArcaneAnvilScreenHandler.ITEM_SLOT, 1);
        swap(ArcaneAnvilScreenHandler.MATERIAL_SLOT, 2);
        // The Chaos Orb's 5 levels fit within 10, so its button is active.
        assertTrue(Ui.widget("Chaos").active);
        swap(ArcaneAnvilScreenHandler.MATERIAL_SLOT, 3);
        button(ArcaneAnvilScreenHandler.BUTTON_AFFIX_BASE);
        // canApply holds even with only 10 levels, so the 30-level cost is weighed by the Extract
        // button and not by canApply.
        assertTrue(((ArcaneAnvilScreenHandler) game.clientPlayer.containerMenu).canApply());
        assertFalse(Ui.widget("Extract").active, "30 levels are not covered");
        Ui.key(41);
    }

    @Test
    void selectionAndApplyRules() {
        BlockPos pos = ANVIL.east(3);
        game.level.setBlockAndUpdate(pos, ModBlocks.ARCANE_ANVIL.defaultBlockState());
        var be = (ArcaneAnvilBlockEntity) game.level.getBlockEntity(pos);
        // The menu is built on the block entity with no screen open; the selectable lists below
        // change as soon as setItem changes the slots.
        var menu = (ArcaneAnvilScreenHandler) be.createMenu(0, game.player.getInventory(), game.player);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        ClassRoller.rollClass(sword, game.level, ClassRoller.RollSource.CRAFT);
        var data = sword.get(ModComponents.CLASS_DATA);
        var up = data.modifiers().get(0);
        var down = new ModComponents.AttributeModifierData(up.attributeId(), -1, -1, up.operation(), 0.5, true, false, "none");
        // The list up, up, down puts upsides at rows 0 and 1 and the downside at row 2; row 3 lies
        // past the list and is never selectable.
        sword.set(ModComponents.CLASS_DATA, data.withModifiers(List.of(up, up, down)));
        // Infusion level 2 with stars 1, 0, 1 per row, and a last field of 2, which the red-star
        // asserts below follow as that star's row.
        sword.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(2, List.of(1, 0, 1), false, 2));
        be.setItem(0, sword);

        be.setItem(1, new ItemStack(ModItems.NULLIFYING_GEM));
        assertEquals(List.of(false, false, true, false), selectable(menu, 4), "a Nullifying Gem picks downsides only");
        be.setItem(1, new ItemStack(ModItems.ECHO_GEM));
        assertEquals(List.of(true, true, false, false), selectable(menu, 4), "an Echo Gem picks upsides only");
        be.setItem(1, new ItemStack(ModItems.LUCKY_GEM));
        assertEquals(List.of(true, true, true, false), selectable(menu, 4));
        be.setItem(1, new ItemStack(ModItems.CHAOS_ORB));
        assertEquals(List.of(false, false, false, false), selectable(menu, 4), "an orb needs no selection");
        assertTrue(be.canApply());
        be.setItem(1, new ItemStack(ModItems.CONSTELLATION_CORE));
        assertTrue(be.canApply());
        be.setItem(1, new ItemStack(ModItems.VOID_ORB));
        assertTrue(be.canApply(), "level 2 can be reset");

        // removing a downside keeps the level and moves the red star with its row
        ItemStack copy = sword.copy();
        ArcaneAnvilBlockEntity.removeDownside(copy, 1);
        // Stars 1, 0, 1 become 1, 1; the level stays 2, and the red star moves with its row from
        // index 2 down to 1.
        assertEquals(new ModComponents.ItemInfusionData(2, List.of(1, 1), false, 1), copy.get(ModComponents.ITEM_INFUSION));
        // taking an affix out rebuilds the level from the stars left; the red star goes with its row
        copy = sword.copy();
        ArcaneAnvilBlockEntity.takeAffixOut(copy, 2);
        // Stars 1, 0, 1 lose row 2 and become 1, 0, whose sum of 1 becomes the new level; the red
        // star left with row 2, so its index is -1.
        assertEquals(new ModComponents.ItemInfusionData(1, List.of(1, 0), false, -1), copy.get(ModComponents.ITEM_INFUSION));

        ItemStack echo = new ItemStack(ModItems.ECHO_GEM);
        // A filled Echo Gem carrying up, applied against row 0, is accepted until the sword's
        // anvil-use data has its second field set.
        echo.set(ModComponents.ECHO_GEM_DATA, new ModComponents.EchoGemData(up));
        be.setItem(1, echo);
        be.setSelectedAffix(0);
        assertTrue(be.canApply());
        sword.set(ModComponents.ANVIL_USES, new ModComponents.AnvilUsesData(0, true));
        be.setItem(0, sword);
        be.setSelectedAffix(0);
        assertFalse(be.canApply(), "one echo per item");
        // At level 0 with the third field true, the Void Orb has nothing to reset and the
        // Constellation Core finds the level-4 unlock already used.
        sword.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(0, List.of(), true, -1));
        be.setItem(0, sword);
        be.setItem(1, new ItemStack(ModItems.VOID_ORB));
        assertFalse(be.canApply(), "level 0 has nothing to reset");
        be.setItem(1, new ItemStack(ModItems.CONSTELLATION_CORE));
        assertFalse(be.canApply(), "level 4 is unlocked once");
    }

    private static List<Boolean> selectable(ArcaneAnvilScreenHandler menu, int n) {
        // Lists isAffixSelectable for rows 0 to n-1 in order, so each expected list reads row by
        // row.
        return java.util.stream.IntStream.range(0, n).mapToObj(menu::isAffixSelectable).toList();
    }
}
