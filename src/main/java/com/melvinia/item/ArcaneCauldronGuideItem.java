/*
 * Implements a guide item with three roles: a fixed tooltip, a crouch-use unlock, and a plain-use
 * book view. On the server, a crouching use sets the player's dissolution-unlocked flag, spends
 * one item the first time only, and sends that player a HandbookSyncPayload with their current
 * handbook state. A plain use does nothing on the server; on the client it passes the held stack
 * to BookOpener.written. The static createContent builds an eight-page WrittenBookContent (a cover
 * plus seven pages) from literal text and Icons glyphs, and needs no item instance.
 */
package com.melvinia.item;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.client.book.BookOpener;
import com.melvinia.network.HandbookSyncPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * Holds no per-instance state, so every result depends only on the stack, the player and the side
 * the call runs on.
 */
public class ArcaneCauldronGuideItem extends Item {

    public ArcaneCauldronGuideItem(Properties properties) {
        super(properties);
    }



    // ---- Tooltip ----
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipLines, TooltipFlag flag) {
        // Lines go into a local list first so the private builder can work with a plain List; they
        // are then handed to the consumer in the order they were added.
        List<Component> lines = new ArrayList<>();

        tooltipLines(stack, context, tooltipDisplay, lines, flag);

        // forEach keeps insertion order, so the two gray lines always come before the hint.
        lines.forEach(tooltipLines);
    }

    /**
     * Adds exactly three translated lines: two gray descriptions, then an italic dark-gray hint.
     * Unlike the shard, grimoire, essence and gem builders, it does not call
     * super.appendHoverText, so no base item lines follow.
     */
    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("tooltip.melvinia.cauldron_guide_1")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.melvinia.cauldron_guide_2")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.melvinia.disassemble_hint")
                .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    // ---- Right-click: Shift unlocks the Dissolution Preview, plain right-click opens book view ----
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Fetched before the branch so the consume call and the book opener both act on the stack
        // in the hand that was used.
        ItemStack held = player.getItemInHand(hand);
        // Crouching selects the unlock path on either side, but only the server changes state; the
        // client just falls through to SUCCESS.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide()) {
                // The cast assumes every Player reaching this method also implements
                // PlayerDataAccessor; a player object that didn't would throw ClassCastException
                // here.
                PlayerDataAccessor accessor = (PlayerDataAccessor) player;
                // Only the first unlock spends the item: if the flag is already true, the stack is
                // left untouched and only the "already" message goes out.
                if (!accessor.melvinia$isDissolutionUnlocked()) {
                    accessor.melvinia$setDissolutionUnlocked(true);
                    // Runs after the flag is set, so the unlock is recorded even when this takes
                    // the last item and empties the stack in the hand.
                    held.consume(1, player);
                    // Sent only to this player; the text is a literal, not a translation key.
                    player.sendSystemMessage(
                            Component.literal("§aDissolution Preview unlocked!"));
                } else {
                    player.sendSystemMessage(
                            Component.literal("§7Already unlocked."));
                }
                // Sync new state to client
                if (player instanceof ServerPlayer sp) {
                    // Built after any flag change, so in the first-unlock case it already carries
                    // unlocked=true. It is sent in both branches, so the client's copy of all five
                    // values is refreshed either way. The constructor arguments must stay in the
                    // payload's field order: dissolution unlocked, class-browser unlocked, uses
                    // today, last day, guidebook bound. The instanceof check limits sending to
                    // ServerPlayer instances.
                    ServerPlayNetworking.send(sp, new HandbookSyncPayload(
                            accessor.melvinia$isDissolutionUnlocked(),
                            accessor.melvinia$isClassBrowserUnlocked(),
                            accessor.melvinia$getDissolutionUsesToday(),
                            accessor.melvinia$getDissolutionLastDay(),
                            accessor.melvinia$isGuidebookBound()));
                }
            }
            // Returned on both sides for any crouching use, including when the server only
            // reported that the flag was already set.
            return InteractionResult.SUCCESS;
        }
        // A plain use changes nothing on the server; only the client acts.
        if (level.isClientSide()) {
            // Opens the book screen locally — no server round-trip.
            BookOpener.written(held);
        }
        // Returned on both sides for a plain use, whether or not the client opened anything.
        return InteractionResult.SUCCESS;
    }

    // ---- Book content ----
    public static WrittenBookContent createContent() {
        // Pages are appended in reading order, so list index equals page position: 0 is the cover,
        // 1 activation, 2 dissolution, 3 materials, 4 crafts, 5 essences, 6 shards, 7 handbook.
        // Each page is one component built from appended parts and wrapped with
        // Filterable.passThrough, so its filtered text equals its raw text. Headings use the RGB
        // value 0x8844FF with bold; body text uses ChatFormatting colors. Line breaks come only
        // from the \n inside the literals, so moving text between parts changes the page layout.
        List<Filterable<Component>> pages = new ArrayList<>();

        // Cover page
        pages.add(Filterable.passThrough(Component.empty()
                .append(Component.literal("\n\n").withStyle(ChatFormatting.RESET))
                .append(Component.literal("  ").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal(" TOME OF ARCANE ").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal("\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Component.literal("    DISSOLUTION\n\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("  A guide to the\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  Arcane Cauldron\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  and its secrets.").withStyle(ChatFormatting.GRAY))));

        // Page 1 — Cauldron activation
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.FLASK))
                .append(Component.literal(" ACTIVATION\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Valid heat sources:\n\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("- Fire / Soul Fire\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("- Campfire / Soul\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("  Campfire\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("- Lava\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("- Magma Block\n\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("Wait for bubbling.").withStyle(ChatFormatting.GRAY))));

        // Page 2 — Dissolution basics
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.FLASK))
                .append(Component.literal(" DISSOLUTION\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Toss in ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("class items\n").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("to dissolve them.\n\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Better items, and better\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("attribute values, give rarer drops.\n").withStyle(ChatFormatting.GRAY))));

        // Page 3 — Drop tiers
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal(" MATERIALS\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Pure Essences:\n").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" Lesser, Normal,\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" Greater, Perfect\n\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Astral Shards:\n").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" Lesser, Normal,\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" Greater, Perfect").withStyle(ChatFormatting.GRAY))));

        // Page 4 — Crafts
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal(" CRAFTS:\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("- Constellation Core\n").withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal("- Lucky Gem\n").withStyle(ChatFormatting.GREEN))
                .append(Component.literal("- Nullifying Gem\n").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("- Chaos Orb\n").withStyle(ChatFormatting.RED))
                .append(Component.literal("- Void Orb\n").withStyle(ChatFormatting.BLACK))
                .append(Component.literal("- Echo Gem\n").withStyle(ChatFormatting.AQUA))));

        // Page 5 — Essences
        MutableComponent page8 = Component.empty()
                .append(Icons.of(Icons.Icon.SCALES))
                .append(Component.literal(" ESSENCES\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY));
        // The Essences page is built in two statements. The heading goes into a MutableComponent
        // first, and the body is then appended to that same object. append changes the component
        // in place, so the value wrapped below holds both heading and body.
        page8.append(Component.literal("Pure Essences:\n").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("- Power the\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  Infusion Table\n").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("- Open the\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  Rift Altar\n").withStyle(ChatFormatting.RED))
                .append(Component.literal("- Craft gems,\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  orbs, Cores &\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  XP bottles").withStyle(ChatFormatting.GRAY));
        // Added after Crafts and before Shards, which places it at list index 5.
        pages.add(Filterable.passThrough(page8));

        // Page 6 — Astral Shards
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal(" SHARDS\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Astral Shards:\n").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("- ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Furnace fuel\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("  (faster smelt;\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  higher tiers\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  burn longer)\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("- Craft gems,\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  orbs & Cores").withStyle(ChatFormatting.GRAY))));

        // Page 7 — Handbook
        pages.add(Filterable.passThrough(Component.empty()
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal(" HANDBOOK ").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.STAR4))
                .append(Component.literal("\n").withStyle(s -> s.withColor(0x8844FF).withBold(true)))
                .append(Icons.of(Icons.Icon.DIVIDER))
                .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("This tome unlocks the\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Dissolution Preview\n").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("in your Handbook.\n\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Crouch").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" + ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("Right-click\n").withStyle(ChatFormatting.GOLD))
                .append(Component.literal("while holding this tome\n").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("to use it up and unlock.").withStyle(ChatFormatting.GRAY))));

        // Arguments follow WrittenBookContent's record order: a passThrough title, the author
        // string, generation 0, the page list, and resolved=true, which marks the page components
        // as already resolved.
        return new WrittenBookContent(
                Filterable.passThrough("Tome of Arcane Dissolution"),
                "The Arcane Arts",
                0,
                pages,
                true
        );
    }

}
