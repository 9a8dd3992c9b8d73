/*
 * Defines a guide item whose tooltip, right-click behavior and book pages describe item
 * attributes. A plain right-click opens a book view from the held stack on the client and, on the
 * server, grants a read advancement. Sneaking while using it does something else on the server. It
 * sets a per-player class browser flag, consuming one item only when the flag was still false. It
 * reports the outcome in chat, sends the player's handbook flags to the client and grants a second
 * advancement. The static createContent builds a fresh WrittenBookContent on each call and keeps
 * no state of its own.
 */
package com.melvinia.item;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.client.book.BookOpener;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.util.Icons;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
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
 * Has no per-stack or per-instance fields. All state that use changes lives on the player, reached
 * through the PlayerDataAccessor cast, so nothing here differs from one stack of this item to
 * another.
 */
public class AttributeGuideItem extends Item {
    /**
     * Packed 0xRRGGBB value passed to withColor for every underlined attribute heading in
     * createContent. Changing it recolors all headings at once, while the cover, the closing page
     * and each category header keep their own literal colors.
     */
    private static final int ATTR_COLOR = 0xFFA500;
    
    /**
     * Hands the properties straight to Item, so stack size and other item settings come from
     * wherever this item is constructed.
     */
    public AttributeGuideItem(Properties props) { super(props); }
    
    /**
     * Tooltip hook in its consumer form. The lines are collected into a list by tooltipLines and
     * then fed to the consumer in insertion order, so the order of the add calls there is the
     * order shown under the item name.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, java.util.function.Consumer<Component> consumer, TooltipFlag flag) {
        // A new list on each call, so lines never pile up across repeated tooltip renders.
        List<Component> lines = new java.util.ArrayList<>();
        // Fills the list with the fixed guide lines. The same text is added for every stack,
        // context and flag.
        tooltipLines(stack, context, display, lines, flag);
        // Feeds the collected lines to the consumer one at a time, keeping their list order.
        lines.forEach(consumer);
    }
    /**
     * List-based helper that appends the three tooltip lines. Each is a translation key, so the
     * words shown come from the active language file, and a key with no translation is displayed
     * as the raw key text.
     */
    private void tooltipLines(ItemStack stack, Item.TooltipContext possibleContext, TooltipDisplay display, List<Component> tooltip, TooltipFlag isAdvanced) {
        // The first two lines share GRAY styling, so they read as one description split over two
        // rows.
        tooltip.add(Component.translatable("tooltip.melvinia.attr_guide_1").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.melvinia.attr_guide_2").withStyle(ChatFormatting.GRAY));
        // The hint gets DARK_GRAY plus ITALIC, and withStyle applies both formats together,
        // setting it apart from the gray description above it.
        tooltip.add(Component.translatable("tooltip.melvinia.disassemble_hint").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
    
    /**
     * Handles right-click by checking sneaking first. The sneaking path never opens the book, and
     * the plain path never touches the unlock flag. Both paths return SUCCESS whichever side runs
     * them.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The stack in the hand that triggered this use. The sneaking path may shrink it, and the
        // plain path passes it to the book opener.
        ItemStack stack = player.getItemInHand(hand);
        
        // Evaluated on both logical sides for the same use. Only the server side does any work
        // inside this branch; the client just falls through to the SUCCESS return.
        if (player.isShiftKeyDown()) {
            // Keeps the flag change, the item consumption, the chat messages, the sync payload and
            // the advancement grant on the server. That way each happens once per use rather than
            // once on each side.
            if (!level.isClientSide()) {
                // The player object must implement PlayerDataAccessor, or this cast throws
                // ClassCastException. Its melvinia$ methods read and write the per-player handbook
                // values used below.
                PlayerDataAccessor pd = (PlayerDataAccessor) player;
                // Only a player whose flag is still false pays an item. Example: the first
                // sneaking use finds false, sets true, takes one item and prints the unlock
                // message. A second sneaking use finds true, prints the already-unlocked message
                // and leaves the stack alone.
                if (!pd.melvinia$isClassBrowserUnlocked()) {
                    // Set before the payload below is built, so the payload sent on this first
                    // unlock already carries true for the class browser flag.
                    pd.melvinia$setClassBrowserUnlocked(true);
                    // ItemStack.consume removes one item from the held stack. Vanilla skips the
                    // removal for players with infinite materials, as in creative mode, so such
                    // players unlock without losing the guide.
                    stack.consume(1, player);
                    // Uses a literal with a legacy § formatting code for its color. Unlike the
                    // tooltip lines, this message is not translated.
                    player.sendSystemMessage(Component.literal("§aClass Browser unlocked!"));
                } else {
                    // A repeat use only reports. The flag and the stack stay as they were.
                    player.sendSystemMessage(Component.literal("§7Already unlocked."));
                }
                // Always send sync (even if already unlocked)
                if (player instanceof ServerPlayer sp) {
                    // Builds the payload from the accessor's current values, read after any flag
                    // change above, and sends it to this player. Arguments are positional:
                    // dissolution unlocked, class browser unlocked, dissolution uses today,
                    // dissolution last day, guidebook bound. Reordering them would put values
                    // under the wrong fields. A non-ServerPlayer player still has the flag set and
                    // the item consumed, but gets no payload and no advancement.
                    ServerPlayNetworking.send(sp, new com.melvinia.network.HandbookSyncPayload(
                        pd.melvinia$isDissolutionUnlocked(), pd.melvinia$isClassBrowserUnlocked(),
                        pd.melvinia$getDissolutionUsesToday(), pd.melvinia$getDissolutionLastDay(),
                        pd.melvinia$isGuidebookBound()));
                    // Called on every server-side sneaking use, the first unlock and repeats
                    // alike. It passes the advancement path and the criterion name as plain
                    // strings.
                    AdvancementHelper.grant(sp, "book/class_browser_opened", "opened");
                }
            }
            // Returning here keeps a sneaking use from also opening the book or granting the read
            // advancement further down.
            return InteractionResult.SUCCESS;
        }
        
        // A plain use splits by side. The client shows the book, while the server records that it
        // was read.
        if (level.isClientSide()) {
            // Opening the book view happens only on the client, since only the client has a screen
            // to show it on. The held stack is passed along.
            BookOpener.written(stack);
        } else if (player instanceof ServerPlayer sp) {
            // Granted each time the guide is used this way, not only the first time. The
            // instanceof pattern skips it for a player object that is not a ServerPlayer.
            AdvancementHelper.grant(sp, "book/attribute_guide_read", "read");
        }
        
        // SUCCESS marks the plain use as handled on whichever side runs it.
        return InteractionResult.SUCCESS;
    }
    
    /**
     * Builds the guide's book content: a cover, 39 attribute pages and a closing page, 41 in all,
     * in the order they are added. Every attribute page follows one layout: a category icon, a
     * bold colored header ending in a newline, a divider icon and two blank lines. Then come one
     * to three entries, each an underlined ATTR_COLOR heading followed by a GRAY body. A blank
     * line ends every body that another heading follows. Each call builds new components and a new
     * list.
     */
    public static WrittenBookContent createContent() {
        // Each page is wrapped with Filterable.passThrough, which uses one component as both the
        // raw and the filtered text. Players with text filtering therefore see these pages
        // unchanged.
        List<Filterable<Component>> pages = new java.util.ArrayList<>();
        
        // Cover
        pages.add(Filterable.passThrough(Component.empty()
            .append(Component.literal("\n\n").withStyle(ChatFormatting.RESET))
            .append(Component.literal("  ").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal(" ATTRIBUTE GUIDE ").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal("\n\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Component.literal("  A guide to the item\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("  attributes and what\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("  each one does.\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Icons.of(Icons.Icon.DIVIDER))));

        // ===== COMBAT STATS =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" CRITICAL HITS\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Crit Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% chance to force a\ncritical hit.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Crit Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Makes crits hit harder.\nA normal crit deals\n1.5x damage, so +50%\nmakes your crits 2x.").withStyle(ChatFormatting.GRAY))));


        // Second crit page; the page before it holds Crit Chance and Crit Damage, whose text works
        // 1.5x plus 50% into 2x. Per this page's text, Super Crit adds the crit bonus once per
        // full 100%, giving 2x at 100% and 3x at 200%. At 150% one super-crit is sure and the
        // other 50% is rolled. As the only entry, its body ends without a blank line.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" CRITICAL HITS\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Super Crit\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Each 100% guarantees\na super-crit; the\nrest is rolled. Each\nstacks the crit bonus\nagain (100%=2x,\n200%=3x).").withStyle(ChatFormatting.GRAY))));


        // Damage-bonus pages share the red header color 0xFF5555 with the crit pages. Heading and
        // body are separate literals, so renaming an attribute means editing only its underlined
        // heading string.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" DAMAGE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Backstab Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% damage when\nattacking from behind.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Low HP Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% damage scaling\nwith YOUR missing HP.").withStyle(ChatFormatting.GRAY))));


        // The 50% health threshold for Execution and the armor-based scaling for Armor Pen are
        // fixed text here. Changing those combat rules anywhere else leaves this page saying the
        // old values until it is edited too.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" DAMAGE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Execution Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% damage to targets\nbelow 50% health.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Armor Pen\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Adds bonus damage based\non the target's armor. The\nmore armor they have, the\nmore bonus damage dealt.").withStyle(ChatFormatting.GRAY))));


        // Single-entry page. By its text, Bloodlust gives an 8s frenzy whose move speed is a third
        // of its damage bonus, so +30% damage reads as +10% speed.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" DAMAGE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Bloodlust\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Each kill grants an\n8s frenzy: +X%\ndamage, and a third\nof that as move\nspeed. Refreshes\non kill.").withStyle(ChatFormatting.GRAY))));


        // First type-bonus page with two entries. The first body ends in a blank line so the
        // second underlined heading starts on its own paragraph.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" TYPE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("vs Undead\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% vs zombies,\nskeletons, etc.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("vs Arthropod\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% vs spiders,\nsilverfish, etc.").withStyle(ChatFormatting.GRAY))));


        // Second type-bonus page, same two-entry layout and red header. The last body carries no
        // trailing newline since nothing follows it.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" TYPE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("vs Aquatic\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% vs fish, squid,\nguardians, etc.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("vs Illager\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% vs pillagers,\nvindicators, etc.").withStyle(ChatFormatting.GRAY))));

        // Single-entry type page. The Airborne body spells out both conditions, off the ground and
        // out of water, across four short lines.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" TYPE BONUSES\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Airborne Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% damage to\ntargets in the air:\nnot on the ground\nand not in water.").withStyle(ChatFormatting.GRAY))));


        // ===== HEALING =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.HEART))
            .append(Component.literal(" HEALING\n").withStyle(style -> style.withColor(0xFF55FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Lifesteal\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% of damage dealt\nreturned as healing.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Life on Hit\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat HP healed on\neach hit.").withStyle(ChatFormatting.GRAY))));


        // Healing pages use the HEART icon and header color 0xFF55FF. Heal on Kill and Life on
        // Hurt both describe flat amounts, unlike the percentage-based Lifesteal on the page
        // before.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.HEART))
            .append(Component.literal(" HEALING\n").withStyle(style -> style.withColor(0xFF55FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Heal on Kill\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat HP healed when\nkilling an enemy.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Life on Hurt\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat HP healed when\ntaking damage.").withStyle(ChatFormatting.GRAY))));


        // ===== HEALING =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.HEART))
            .append(Component.literal(" HEALING\n").withStyle(style -> style.withColor(0xFF55FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("HP on Hurt\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% of max HP healed\nwhen taking damage.").withStyle(ChatFormatting.GRAY))));

        // On-hit pages switch to the BOLT icon and a green header. Three entries fit on this page
        // because each body is a single line.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HIT EFFECTS\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Poison Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to poison enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Wither Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to wither enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Slow Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to slow enemies.").withStyle(ChatFormatting.GRAY))));


        // Same three-entry layout as the previous page. Only the last body lacks the trailing
        // blank lines, since nothing follows it on the page.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HIT EFFECTS\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Weaken Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to weaken enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Freeze Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to freeze enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Ignite Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to ignite enemies.").withStyle(ChatFormatting.GRAY))));


        // The Disorient body names three effects within one entry, and the Bleed body states a cap
        // of 12 stacks. Both are pre-split with newlines to fit the narrow page.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HIT EFFECTS\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Disorient Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to apply Slowness,\nWeakness, and Blindness\nto enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Bleed\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Applies stacking bleed\ndamage over time.\nMax 12 stacks.").withStyle(ChatFormatting.GRAY))));


        // The Chain Lightning text caps the arc at 4 nearby foes, and the Blight text gives a 6s
        // patch that hurts once per second. These numbers are plain text and are not tied to any
        // constant.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HIT EFFECTS\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Chain Lightning\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on hit to arc\nlightning to up to 4\nnearby foes. Damage\nramps each jump.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Blight\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on hit to drop a\npatch of rot for 6s.\nIt hurts each second\nand slows foes in it.").withStyle(ChatFormatting.GRAY))));

        // Whirlwind's text gives a 3s duration and a maximum of 3. Plague's text says it spreads
        // to nearby enemies. Both bodies stay within four or five short lines.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HIT EFFECTS\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Whirlwind\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on hit: orbiting\nswords strike nearby\nfoes each second\nfor 3s. Max 3.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Plague\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on hit to infect a\nfoe. Deals damage\nover time and spreads\nto nearby enemies.").withStyle(ChatFormatting.GRAY))));

        // ===== DEFENSE =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SHIELD))
            .append(Component.literal(" DEFENSE\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Dodge\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Chance to take no damage\nat all from an attack.\nChecked before Block.\nEach point helps less.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Barrier Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to gain absorption\nhearts when hit.").withStyle(ChatFormatting.GRAY))));


        // The Block body pairs with Dodge on the previous defense page. Per the text, Dodge is
        // rolled first and Block only when Dodge misses, so editing either description should keep
        // that order consistent.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SHIELD))
            .append(Component.literal(" DEFENSE\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Block\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Chance to stop an attack\ncold. Checked only if\nDodge missed. Each point\nhelps a little less.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Magic Resist\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% magic damage\nreduction.").withStyle(ChatFormatting.GRAY))));


        // The Thorn Armor body notes that it reaches ranged attackers too. Poison Immunity is
        // written as a chance to block, not a guarantee.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SHIELD))
            .append(Component.literal(" DEFENSE\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Thorn Armor\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat damage dealt\nback to attackers,\nranged ones too.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Poison Immunity\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% chance to block\npoison application.").withStyle(ChatFormatting.GRAY))));


        // On-hurt pages reuse the BOLT icon but take the defense header color 0x55FFFF, grouping
        // them visually with the defense section rather than the green on-hit pages.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HURT EFFECTS\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Regen Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to gain regen\nwhen taking damage.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Resistance Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to gain resistance\nwhen taking damage.").withStyle(ChatFormatting.GRAY))));


        // Cleanse is the one entry here whose text removes effects rather than granting one when
        // hit.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HURT EFFECTS\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Speed Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to gain speed\nwhen taking damage.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Cleanse Chance\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to remove all\nnegative effects\nwhen hit.").withStyle(ChatFormatting.GRAY))));

        // Single-entry page. Per the Reckoning text, hits are saved up to 5 and all spent on the
        // next melee swing: three saves followed by a swing spend all three at once.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" ON-HURT EFFECTS\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Reckoning\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% when hit to save up a\nhit, up to 5. Your next\nmelee swing spends\nevery saved hit.").withStyle(ChatFormatting.GRAY))));

        // ===== COUNTER-ATTACK =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" COUNTER-ATTACK\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Frost Armor\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to freeze enemies\nthat hit you in\nmelee, for 7s.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Flame Armor\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to ignite enemies\nthat hit you.").withStyle(ChatFormatting.GRAY))));


        // Decay Armor and Venom Armor continue the counter-attack group begun by Frost and Flame
        // Armor. All four are written as chances that react to being hit.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" COUNTER-ATTACK\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Decay Armor\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to apply wither\nto enemies that\nhit you.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Venom Armor\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% to poison enemies\nthat hit you.").withStyle(ChatFormatting.GRAY))));

        // The Riposte body depends on Dodge from the defense section, since its text triggers only
        // after a successful dodge.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOLT))
            .append(Component.literal(" COUNTER-ATTACK\n").withStyle(style -> style.withColor(0x55FFFF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Riposte\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% after a Dodge to\ncounter all foes in\nfront with a full hit.").withStyle(ChatFormatting.GRAY))));

        // ===== STACKING =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.CHART))
            .append(Component.literal(" STACKING\n").withStyle(style -> style.withColor(0xAA00AA).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Combo Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Each hit within 3s\nadds stacking damage.\nMax 10 stacks.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Fury\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Taking damage adds\nstacking damage bonus.\nMax 10 stacks.").withStyle(ChatFormatting.GRAY))));


        // Stacking pages use the CHART icon and 0xAA00AA. Stat Steal states a 10-hit cap, matching
        // the 10-stack caps of Combo Damage and Fury on the page before.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.CHART))
            .append(Component.literal(" STACKING\n").withStyle(style -> style.withColor(0xAA00AA).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Stat Steal\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Each hit takes a little\nof the foe's power for\nyou, up to 10 times. It\nfades when you stop.").withStyle(ChatFormatting.GRAY))));

        // ===== BOW STATS =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOW))
            .append(Component.literal(" BOW STATS\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Draw Speed\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% faster bow\ncharge speed.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Arrow Speed\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% arrow speed.").withStyle(ChatFormatting.GRAY))));

        // Three bow entries on one page. Accuracy and Arrow Pierce are described without
        // percentages, unlike Arrow Damage.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOW))
            .append(Component.literal(" BOW STATS\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Arrow Damage\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% arrow damage.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Accuracy\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Your arrows fly\nstraighter.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Arrow Pierce\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Extra enemies arrows\ncan pierce through.").withStyle(ChatFormatting.GRAY))));

        // Arrow-effect pages keep the bow icon and header color but use their own header title.
        // Each entry is written as a per-arrow chance.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOW))
            .append(Component.literal(" ARROW EFFECTS\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Explosive Arrow\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% for arrows to\nexplode on impact.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Lightning Arrow\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% for arrows to\nstrike lightning.").withStyle(ChatFormatting.GRAY))));

        // Single-entry arrow page. The Gravity Arrow body pulls targets toward the impact point.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.BOW))
            .append(Component.literal(" ARROW EFFECTS\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Gravity Arrow\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% for arrows to pull\ntargets toward impact\npoint.").withStyle(ChatFormatting.GRAY))));

        // ===== UTILITY =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.GEAR))
            .append(Component.literal(" UTILITY\n").withStyle(style -> style.withColor(0xAAAAAA).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Dig Speed\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% mining speed.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("XP on Kill\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat XP gained when\nkilling enemies.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Ore Bonus XP\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Flat XP gained when\nmining ores.").withStyle(ChatFormatting.GRAY))));

        // Single-entry utility page. Its text ties Durability to the item that carries the
        // attribute.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.GEAR))
            .append(Component.literal(" UTILITY\n").withStyle(style -> style.withColor(0xAAAAAA).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Durability\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% max durability\non this item.").withStyle(ChatFormatting.GRAY))));

        // ===== PACK LEADER =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.WOLF))
            .append(Component.literal(" PACK LEADER\n").withStyle(style -> style.withColor(0x55FF55).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Pack Leader\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Buffs up to 3 nearest\ntamed wolves within\n32 blocks.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Each point grants:\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("+1 Max Health\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("+1 Armor\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("+1 Attack Damage\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("+1 HP regen per 5s").withStyle(ChatFormatting.GRAY))));

        // ===== SUMMONS =====
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SKULL))
            .append(Component.literal(" SUMMONS\n").withStyle(style -> style.withColor(0xAA00FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Necromancy\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on kill to raise the\ndead foe as a helper\nfor 60s. It fights as an\narcher, a flier or a\nbrute. Up to 4.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Elementalist\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("% on hit to summon\nan elemental for 30s.\nMax 5, 1 per type.").withStyle(ChatFormatting.GRAY))));

        // Spellsurge spans this page and the next. This page has one heading followed by two gray
        // bodies, the second with no heading of its own.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal(" MAGIC SCALING\n").withStyle(style -> style.withColor(0xAA00FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Spellsurge\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Your first hit marks a\nfoe for 10s. Hits on a\nmarked foe deal extra\nmagic damage.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Part of all the magic\ndamage you deal is saved.").withStyle(ChatFormatting.GRAY))));

        // The continuation page repeats the header so it reads on its own. Per its text,
        // detonation comes at the end of the 10s, or sooner once saved damage exceeds the foe's
        // remaining health: 40 saved against a foe with 30 left lands at once.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal(" MAGIC SCALING\n").withStyle(style -> style.withColor(0xAA00FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Spellsurge (cont.)\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("When the 10s runs out,\nor the saved damage is\nmore than the foe has\nleft, it all lands.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Detonation can crit\nand super-crit.").withStyle(ChatFormatting.GRAY))));

        // The Double Hit text works like Super Crit: each full 100% is one sure extra hit, and the
        // rest is rolled. At 250% that means two sure extra hits plus a 50% chance of a third.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.SWORDS))
            .append(Component.literal(" MULTI-STRIKE\n").withStyle(style -> style.withColor(0xFF5555).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Double Hit\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Chance to re-attack\nthe same target after\na melee hit.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Each 100% guarantees\n1 extra hit. Remainder\nis rolled as chance.\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Extra hits bypass\ndamage immunity.").withStyle(ChatFormatting.GRAY))));

        // The last attribute page. The Water Gravity body says negative values make the player
        // float and positive ones sink.
        pages.add(Filterable.passThrough(Component.empty()
            .append(Icons.of(Icons.Icon.WAVE))
            .append(Component.literal(" WATER\n").withStyle(style -> style.withColor(0x5555FF).withBold(true)))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("Swim Speed\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("+X% horizontal swim\nspeed in water.\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("Water Gravity\n").withStyle(style -> style.withColor(ATTR_COLOR).withUnderlined(true)))
            .append(Component.literal("Makes you sink faster\nor float more in water.\nNegative = float.").withStyle(ChatFormatting.GRAY))));

        // Closing page
        pages.add(Filterable.passThrough(Component.empty()
            .append(Component.literal("\n\n").withStyle(ChatFormatting.RESET))
            .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Icons.of(Icons.Icon.DIVIDER))
            .append(Component.literal("\n\n").withStyle(ChatFormatting.DARK_GRAY))
            .append(Component.literal("  ").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal(" END OF GUIDE ").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Icons.of(Icons.Icon.STAR4))
            .append(Component.literal("\n\n").withStyle(style -> style.withColor(0xFFAA00).withBold(true)))
            .append(Component.literal("  May your items\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("  come out strong!\n\n").withStyle(ChatFormatting.GRAY))
            .append(Component.literal("  ").withStyle(ChatFormatting.DARK_GRAY))
            .append(Icons.of(Icons.Icon.DIVIDER))));
        
        // Passes, in constructor order, the title wrapped in Filterable, a fixed author string,
        // generation 0, the page list and resolved true. With resolved true, the pages count as
        // finished components and are not run through book component resolution again.
        return new WrittenBookContent(Filterable.passThrough("Attribute Guide"), "Infused Power", 0, pages, true);
    }
}
