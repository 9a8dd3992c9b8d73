/*
 * Drives the game's real client through one mod hook after another in a single test: an
 * illusioner's skin by name, the creative inventory's stats button, the anvil's cost line, and
 * campfire smoke under an Arcane Cauldron. It goes on to the spacing of a glyph's tooltip lines,
 * the grimoire buff's effect line and the rhabdos's third-person pose. The helpers read an
 * illusioner's texture through its client copy, count live smoke particles and open the inventory
 * through a key press. reset(AT) runs between sections.
 */
package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.block.ModBlocks;
import com.melvinia.client.render.SpearPose;
import com.melvinia.effect.ModEffects;
import com.melvinia.item.ModItems;
import com.melvinia.item.RhabdosItem;
import com.melvinia.item.SmallLines;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.particle.CampfireSmokeParticle;
import net.minecraft.client.renderer.entity.IllusionerRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** J53: the mod's client hooks reached by the game's own client: skins, the creative stats panel, the anvil's cost, smoke, tooltips, effects, poses. */
class J53ClientHooksTest extends NumenTest {
    static final BlockPos AT = new BlockPos(530_000, 64, 0);

    /** The skin of an illusioner spawned on the server, as its client copy renders it. */
    static Identifier skin(String name) {
        Illusioner mob = EntityTypes.ILLUSIONER.create(game.level, EntitySpawnReason.MOB_SUMMONED);
        mob.setPos(AT.getX() + 3.5, AT.getY(), AT.getZ() + 0.5);
        if (name != null) mob.setCustomName(Component.literal(name));
        game.level.addFreshEntity(mob);
        game.tick(1);
        // After one tick the client copy carries the server entity's id. It is fetched before the
        // server mob is discarded, and only this copy is rendered below.
        Illusioner seen = (Illusioner) Ui.mc().level.getEntity(mob.getId());
        mob.discard();
        var renderer = (IllusionerRenderer) Ui.mc().getEntityRenderDispatcher().getRenderer(seen);
        // Builds a render state at partial tick 0 and asks the renderer which texture that state
        // uses.
        return renderer.getTextureLocation(renderer.createRenderState(seen, 0));
    }

    static long smoke() { return Ui.mc().particleEngine.particles().stream().filter(p -> p instanceof CampfireSmokeParticle).count(); }

    static Screen inventoryKey() {
        Ui.key(8);
        game.tick(1);
        // Returns whatever screen is shown after the key press and one tick; callers check its
        // type to learn which inventory opened.
        return Ui.mc().gui.screen();
    }

    @Test
    void theGameClientReachesTheModsHooks() {
        reset(AT);
        assertEquals("melvinia:textures/entity/cult_initiate.png", skin("Cult Initiate").toString());
        // check: an unnamed illusioner keeps the game's skin
        assertEquals("minecraft:textures/entity/illager/illusioner.png", skin(null).toString());

        // In creative the inventory key opens the creative screen, where the stats button must
        // first be hidden on an item tab.
        game.player.setGameMode(GameType.CREATIVE);
        game.tick(1);
        var creative = assertInstanceOf(CreativeModeInventoryScreen.class, inventoryKey());
        game.tick(1);
        assertFalse(Ui.widget("\u2726").visible, "no stats button on an item tab");
        // The click lands at gui-left + 182, gui-top + 152.
        Ui.click(creative.getGuiLeft() + 195 - 13, creative.getGuiTop() + 136 + 16, 1); // the survival inventory's tab, under the right edge
        game.tick(1);
        Ui.click(Ui.widget("\u2726"));
        assertTrue(Ui.frame().containsAll(List.of("Critical Rate", "1/3")), "the stats button opens the side panel");
        reset(AT);

        BlockPos anvil = AT.north(3);
        game.level.setBlockAndUpdate(anvil, Blocks.ANVIL.defaultBlockState());
        ItemStack worn = new ItemStack(Items.LEATHER);
        // A prior-work cost of 44 plus 1 for the rename puts the anvil at 45 levels. The game's
        // own screen shows 40 or more as too expensive for a player without infinite materials.
        worn.set(DataComponents.REPAIR_COST, 44);
        game.player.getInventory().setItem(0, worn);
        Ui.use(game.player, anvil);
        game.tick(2);
        Rifts.swap(0, 0);
        Ui.type("Relic");
        game.tick(2);
        List<String> shown = Ui.frame();
        assertTrue(shown.contains("container.repair.cost") && !shown.contains("container.repair.expensive"), "45 levels read as a cost");
        reset(AT);

        BlockPos fire = AT.south(3);
        game.level.setBlockAndUpdate(fire, Blocks.CAMPFIRE.defaultBlockState());
        game.level.setBlockAndUpdate(fire.above(), ModBlocks.ARCANE_CAULDRON.defaultBlockState());
        game.tick(45);
        assertEquals(0, smoke(), "no smoke under an Arcane Cauldron");
        // Stone above the same campfire is the counter-check that the campfire does smoke.
        game.level.setBlockAndUpdate(fire.above(), Blocks.STONE.defaultBlockState());
        game.tick(2);
        assertTrue(smoke() > 0, "smoke under stone");

        // A glyph's deed lines (Ctrl held) step one gui-scale step smaller than the lines above them.
        game.player.getInventory().setItem(9, new ItemStack(ModItems.GLYPH_LIFE));
        game.tick(2);
        var inventory = assertInstanceOf(InventoryScreen.class, inventoryKey());
        var slot = inventory.getMenu().slots.get(9);
        int s = Ui.mc().getWindow().getGuiScale();
        // The mouse handler takes window pixels, so the slot's centre (its corner plus 8) is
        // scaled by the gui scale. At scale 2, a slot centre at gui (100, 50) becomes (200, 100).
        Ui.mc().mouseHandler.onMove(0, (inventory.getGuiLeft() + slot.x + 8) * s, (inventory.getGuiTop() + slot.y + 8) * s);
        // Action 1 presses the key and the later action 0 releases it, so the tooltip is built and
        // one frame is rendered while the key is held.
        Ui.mc().keyboardHandler.keyPress(0, 1, new KeyEvent(224, 0, 0));
        List<Component> lines = Screen.getTooltipFromItem(Ui.mc(), slot.getItem());
        Ui.frame();
        Ui.mc().keyboardHandler.keyPress(0, 0, new KeyEvent(224, 0, 0));
        var state = Ui.mc().gameRenderer.guiRenderState();
        // The tooltip is the last text drawn, so its lines are the final lines.size() text entries
        // of the frame.
        int top = state.text.size() - lines.size(); // the tooltip is drawn last
        // The first deed line is the first non-empty line whose style carries SmallLines.MARK as
        // its insertion.
        int deed = IntStream.range(0, lines.size()).filter(i -> SmallLines.MARK.equals(lines.get(i).getStyle().getInsertion())
                && !lines.get(i).getString().isEmpty()).findFirst().orElseThrow();
        assertEquals(10, state.textAt.get(top + 1).y - state.textAt.get(top).y);
        // Deed lines sit round(10 * (s - 1) / s) apart: 5 at scale 2, 7 at scale 3 (6.67 rounded)
        // and 8 at scale 4.
        assertEquals(Math.round(10f * (s - 1) / s), state.textAt.get(top + deed + 1).y - state.textAt.get(top + deed).y);
        reset(AT);

        // A grimoire read from the hand: the inventory's effect list names the buff with its bonus.
        J42HudTooltipsTest.readGrimoire();
        inventoryKey();
        assertTrue(Ui.frame().stream().anyMatch(t -> t.startsWith("Grimoire Buff: +") && t.endsWith("Max Health")), Ui.frame().toString());
        ((PlayerDataAccessor) game.player).melvinia$getGrimoireBuffs().forEach(b -> b.ticksRemaining = 0);
        // With every buff's ticks zeroed and the effect removed, the grimoire's bonus does not
        // carry into the later sections.
        game.player.removeEffect(ModEffects.GRIMOIRE_BUFF);
        game.tick(1);
        reset(AT);

        // A rhabdos in use, seen in the third person: the spear pose of the arm that holds it.
        ItemStack rod = new ItemStack(ModItems.RHABDOS);
        RhabdosItem.consecrate(rod);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, rod);
        game.tick(1);
        // F5 cycles the game's three camera modes, so this press gives a third-person view and the
        // two presses below bring the camera back to first person.
        Ui.key(62); // F5
        game.tick(1);
        Ui.mc().gameMode.useItem(game.clientPlayer, InteractionHand.MAIN_HAND);
        game.tick(3);
        Ui.frame();
        var model = ((AvatarRenderer) Ui.mc().getEntityRenderDispatcher().getRenderer(game.clientPlayer)).getModel();
        ModelPart spear = new ModelPart(List.of(), Map.of());
        // The same SpearPose call, run on an empty part with the head and the client's use ticks,
        // gives the angle the right arm should show.
        SpearPose.thirdPersonArm(spear, model.head, true, false, game.clientPlayer.getTicksUsingItem());
        assertEquals(spear.xRot, model.rightArm.xRot, 1e-6);
        assertNotEquals(-0.9F, model.rightArm.xRot, 1e-3, "not the game's own pose for an item in use");
        // Released on both client and server so that neither side keeps using the rod into the
        // reset.
        game.clientPlayer.releaseUsingItem();
        game.player.releaseUsingItem();
        Ui.key(62);
        Ui.key(62);
        game.tick(1);
        reset(AT);
    }
}
