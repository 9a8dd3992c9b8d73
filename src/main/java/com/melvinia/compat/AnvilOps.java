package com.melvinia.compat;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.item.ModItems;

import java.util.List;

import net.minecraft.world.item.Item;

/**
 * The list of anvil operations, as data: each entry's key, material item,
 * description, colour and cost label.
 *
 * <p>What an operation <em>does</em> when applied is decided elsewhere;
 * this record only holds its label and the shape of its costs.</p>
 */
public final class AnvilOps {

    private AnvilOps() {}

    /** One entry in the list: an operation, its material, and what it charges. */
    public record Op(String key, Item material, String does, int color, String cost) {}

    /**
     * A new list is built on every call, so the cost labels always read the current
     * ArcaneAnvilBlockEntity costs. The lucky_gem and sigil costs are fixed text, not numbers.
     * Colours are 0xRRGGBB with no alpha byte.
     */
    public static List<Op> all() {
        return List.of(
                new Op("nullifying_gem", ModItems.NULLIFYING_GEM,
                        "Removes 1 downside", 0xFF5555,
                        levels(ArcaneAnvilBlockEntity.costNullifyingGem())),
                new Op("lucky_gem", ModItems.LUCKY_GEM,
                        "Gives 1 attribute a new value", 0x55FF55,
                        "1, 2, 4... levels"),
                new Op("chaos_orb", ModItems.CHAOS_ORB,
                        "Rolls the whole list again", 0xFFAA00,
                        levels(ArcaneAnvilBlockEntity.costChaosOrb())),
                new Op("void_orb", ModItems.VOID_ORB,
                        "Puts the piece back to level 0", 0xAAAAAA,
                        levels(ArcaneAnvilBlockEntity.costVoidOrb())),
                new Op("constellation_core", ModItems.CONSTELLATION_CORE,
                        "Opens infusion level 4", 0xFFFF55,
                        levels(ArcaneAnvilBlockEntity.costConstellationCore())),
                new Op("echo_gem", ModItems.ECHO_GEM,
                        "Takes or writes 1 attribute", 0x33BBDD,
                        levels(ArcaneAnvilBlockEntity.costEchoGem())),
                new Op("warp_gem", ModItems.WARP_GEM,
                        "Writes over 1 good attribute", 0xB06BE0,
                        levels(ArcaneAnvilBlockEntity.costWarpGem())),
                new Op("sigil", ModItems.SIGIL,
                        "Raises 1 attribute", 0xD86BB0,
                        "Half a plain anvil's levels"));
    }

    /**
     * levels(1) gives "1 level". Any other count, including 0, gives "N levels".
     */
    private static String levels(int n) {
        return n + (n == 1 ? " level" : " levels");
    }
}
