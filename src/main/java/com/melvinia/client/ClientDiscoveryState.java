/*
 * Keeps the client's copy of discovered items and analyzed mob ids in two static sets that
 * accept() fills from server sync payloads and that knowsItem, hasMob and digest read. accept
 * first rebuilds the sets, then, only when a player exists, raises discovery cards through
 * DiscoveryLook and posts chat lines for a scanned item or a new mob. clearAll empties both sets.
 */
package com.melvinia.client;

import com.melvinia.block.entity.AthanorBlockEntity;
import com.melvinia.cauldron.CauldronSystem;
import com.melvinia.client.render.SunstoneRevealRenderer;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.numen.Numen;
import com.melvinia.reveal.DiscoveryDigest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** See {@link DiscoveryPayloads.DiscoverySyncPayload}. */
public final class ClientDiscoveryState {

    private ClientDiscoveryState() {}

    /**
     * Items accumulate across syncs and are emptied only by a full sync or clearAll, while MOBS is
     * rebuilt from scratch on every sync.
     */
    private static final Set<Item> DISCOVERED = new HashSet<>();
    private static final Set<Identifier> MOBS = new HashSet<>();

    public static void clearAll() {
        DISCOVERED.clear();
        MOBS.clear();
    }

    public static boolean knowsItem(Item item) {
        return DISCOVERED.contains(item);
    }

    /**
     * The digest is taken over both sets as they stand after the latest accept.
     */
    public static int digest() {
        return DiscoveryDigest.of(DISCOVERED, MOBS);
    }

    public static boolean hasMob(EntityType<?> type) {
        // MOBS holds registry keys, so the type is turned into its key before the lookup.
        return MOBS.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type));
    }

    /** Apply a server sync; a scanned item or new mob also raises cards and the chat note. */
    public static void accept(DiscoveryPayloads.DiscoverySyncPayload p, Minecraft mc) {
        // A non-full sync merges its ids into the existing set; a full sync replaces the set.
        if (p.full()) DISCOVERED.clear();
        for (int id : p.items()) {
            Item it = BuiltInRegistries.ITEM.byId(id);
            // Ids that resolve to air are not recorded, so air never counts as discovered.
            if (it != Items.AIR) DISCOVERED.add(it);
        }
        // The payload's mob list is treated as complete, so it replaces the set; strings that fail
        // to parse as identifiers are skipped.
        MOBS.clear();
        for (String s : p.mobs()) {
            Identifier rk = Identifier.tryParse(s);
            if (rk != null) MOBS.add(rk);
        }
        // The sets are updated even with no player; only the cards and chat below need one.
        if (mc.player == null) return;

        // Cards fire only when the sync names a scanned item.
        Item scanned = p.scannedItem() >= 0 ? BuiltInRegistries.ITEM.byId(p.scannedItem()) : Items.AIR;
        if (scanned != Items.AIR) {
            java.util.List<Item> deriv = new java.util.ArrayList<>(p.newlyDerived().size());
            for (int id : p.newlyDerived()) {
                Item it = BuiltInRegistries.ITEM.byId(id);
                if (it != Items.AIR) deriv.add(it);
            }
            // Ending the current scan highlight in both styles before pushing keeps the highlight
            // from outliving the scan it belonged to.
            DiscoveryLook.releaseScan();
            DiscoveryLook.pushItems(scanned, deriv,
                    new int[]{p.paidLesser(), p.paidPure(), p.paidGreater(), p.paidXp()});
            chatItem(mc, scanned, deriv.size());
        }
        if (!p.newMob().isEmpty()) {
            DiscoveryLook.releaseScan();
            // The count passed is the total number of known mobs after this sync, not just the new
            // ones.
            DiscoveryLook.pushMob(mc, p, p.mobs().size());
            chatMob(mc, p.newMob());
            Identifier rk = Identifier.tryParse(p.newMob());
            // The burst only plays when the id names a registered entity type; unknown ids still
            // get the chat line above.
            if (rk != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rk)) {
                SunstoneRevealRenderer.burstType(BuiltInRegistries.ENTITY_TYPE.getValue(rk));
            }
            // Studies are only announced together with a new mob.
            for (String t : p.newStudies()) {
                mc.player.sendSystemMessage(Component.literal("New study at the Table of Practice: ")
                        .withStyle(ChatFormatting.GRAY).append(Component.literal(t).withStyle(ChatFormatting.GOLD)));
            }
        }
    }

    private static void chatItem(Minecraft mc, Item item, int unlocked) {
        ItemStack stack = new ItemStack(item);
        // A numen of 12.6 gives "Worth: 13 NM."; an absent or zero value gives just "
        // discovered.".
        OptionalDouble nm = Numen.ofStack(stack);
        MutableComponent msg = stack.getHoverName().copy().withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal((nm.isPresent() && nm.getAsDouble() > 0)
                        ? " Numen value discovered. Worth: " + Math.round(nm.getAsDouble()) + " NM."
                        : " discovered.").withStyle(ChatFormatting.GRAY));
        // The cauldron check wins over the athanor one, and the athanor check needs a loaded
        // level.
        String proc = CauldronSystem.canProcess(stack) ? "Dissolvable into essence."
                : (mc.level != null && AthanorBlockEntity.acceptsInput(mc.level, stack))
                        ? "Calcinable into Soul Ash." : "";
        if (!proc.isEmpty()) msg.append(Component.literal(" " + proc).withStyle(ChatFormatting.DARK_GRAY));
        // For example, unlocked 1 appends "It leads to 1 more item." and unlocked 3 appends "It
        // leads to 3 more items.".
        if (unlocked > 0) msg.append(Component.literal(" It leads to " + unlocked
                + (unlocked == 1 ? " more item." : " more items.")).withStyle(ChatFormatting.GRAY));
        mc.player.sendSystemMessage(msg);
    }

    private static void chatMob(Minecraft mc, String id) {
        Identifier rk = Identifier.tryParse(id);
        // An id that is not a registered entity type is shown as its raw string.
        Component name = (rk != null && BuiltInRegistries.ENTITY_TYPE.containsKey(rk))
                ? BuiltInRegistries.ENTITY_TYPE.getValue(rk).getDescription() : Component.literal(id);
        mc.player.sendSystemMessage(name.copy().withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(" analyzed. Its spirit and name are recorded.")
                        .withStyle(ChatFormatting.GRAY)));
    }
}
