/*
 * Defines the guide book item. Its tooltip gets two fixed lines. Using it opens a reader through
 * StarterGuideClient, but only on the client. The static createContent method builds a six-page
 * written book. Each page is a list of tokens that page() joins into one component, using the
 * small title, text, bold and colored helpers to style each token.
 */
package com.melvinia.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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
 * Beginner's Codex — builds its pages as a WrittenBookContent.
 */
public class StarterGuideItem extends Item {

    public StarterGuideItem(Properties settings) {
        super(settings);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag type) {
        // Both lines are added in this order below the item name: a gray description, then a dark
        // gray italic usage hint.
        tooltip.accept(Component.literal("A beginner's guide to MelviNia")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.literal("Right-click to read").withStyle(
                ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }

    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        // The open call runs only on the logical client. The server side skips it and just reports
        // success.
        if (world.isClientSide()) {
            StarterGuideClient.open(stack);
        }
        // SUCCESS is returned on both sides whether or not a reader was opened.
        return InteractionResult.SUCCESS;
    }

    // =====================================================================
    // Content
    // =====================================================================

    public static WrittenBookContent createContent() {
        List<Filterable<Component>> pages = new ArrayList<>();

        // Adjacent tokens are joined with no separator, so spaces must be written into the tokens
        // themselves. For example, "Each attribute has a roll" + " quality shown by its color."
        // reads as one sentence only because of the leading space. Each "" token adds exactly one
        // line break.
        pages.add(page(
                title("Beginner's Codex"), "",
                text("Welcome to "), bold("MelviNia"), text("!"), "",
                text("Every item now rolls random "),
                colored("attributes", "dark_purple"), text(". Each attribute has a roll"), text(" quality shown by its color."), "",
                colored("Green", "green"), text(" = lower rolls"), "",
                colored("Purple", "dark_purple"), text(" = higher rolls"), "",
                text("Darker shades mean higher"), text(" quality.")
        ));

        pages.add(page(
                title("Getting Started"), "",
                text("Start by crafting an"), text(" "), bold("Arcane Furnace"), text(" using"),
                text(" Deepslate (smelted, not Cobbled Deepslate) and a Furnace."), "",
                text("It lets you smelt class items"), text(" into magical materials."), "",
                text("This is your entry point"), text(" to the mod.")
        ));

        pages.add(page(
                title("Your Handbook"), "",
                text("Open your inventory and look"), text(" for the "), colored("book icon", "dark_purple"), text(". That's"), text(" your "), bold("Handbook"), text(", showing"), text(" all your stats."), "",
                text("Craft the "), colored("Attribute Guide", "dark_purple"), text(" or the"), text(" "), colored("Tome of Dissolution", "dark_purple"), text(" and use "), colored("Crouch + Right-Click", "dark_aqua"), text(" to consume them and unlock"), text(" new pages.")
        ));

        pages.add(page(
                title("The Rift Altar"), "",
                text("Craft a "), bold("Rift Altar"), text(" and challenge"), text(" yourself against waves of"), text(" increasingly dangerous"), text(" enemies."), "",
                text("Spend essence, fight for"), text(" survival and defeat the"), text(" boss. First clears earn "), colored("Rift Fragments", "dark_purple"), text(" for crafting powerful items.")
        ));

        pages.add(page(
                title("What's Next"), "",
                text("Later, work toward an "), bold("Infusion Table"), text(" to unlock most of the mod's"), text(" content. For example, spend "), bold("Arcane Power"), text(" there to level up class items,"), text(" or to infuse a Cauldron or Anvil"), text(" into their Arcane versions.")
        ));

        // The two "" tokens after "have fun!" give a blank line. In the drawing, "\\" prints one
        // backslash and "\"" prints one quote, so the last line reads (")_(").
        pages.add(page(
                title("Learn More"), "",
                text("For full details, visit the"), text(" mod page on "), colored("Modrinth", "green"), text(" (more complete) or "), colored("CurseForge", "gold"), text("."), "",
                text("Good luck, and have fun!"), "", "", text("/\\_/\\"), "", text("( ♥.♥ )"), "", text("(\")_(\")")
        ));

        // The title is not filtered, the author is "MelviNia" and the generation is 0. The final
        // true marks the pages as already resolved, since every page is a plain literal or styled
        // literal.
        return new WrittenBookContent(
                Filterable.passThrough("Beginner's Codex"),
                "MelviNia", 0, pages, true);
    }

    // ---- Page builder: concatenates the tokens; an empty string becomes a line break ----

    private static Filterable<Component> page(Object... parts) {
        // The root is an empty component with no style. Each appended child keeps its own styling,
        // so bold or color on one token never spreads to the next.
        MutableComponent text = Component.empty();
        // Tokens that are neither a Component nor a String are skipped without error.
        for (Object part : parts) {
            if (part instanceof Component component) {
                text.append(component);
            } else if (part instanceof String string) {
                if (string.isEmpty()) {
                    text.append(Component.literal("\n"));   // one line break per "" token
                } else {
                    text.append(Component.literal(string));
                }
            }
        }
        // The same text is used for both the filtered and unfiltered view of the page.
        return Filterable.passThrough(text);
    }

    private static Component title(String s) {
        return Component.literal(s).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD);
    }

    private static Component text(String s) {
        return Component.literal(s);
    }

    private static Component bold(String s) {
        return Component.literal(s).withStyle(ChatFormatting.BOLD);
    }

    private static Component colored(String s, String color) {
        // The name is upper-cased with Locale.ROOT to match the enum constant, e.g. "dark_purple"
        // becomes DARK_PURPLE. A name with no matching constant makes valueOf throw
        // IllegalArgumentException while createContent is building the book.
        return Component.literal(s).withStyle(ChatFormatting.valueOf(color.toUpperCase(Locale.ROOT)));
    }
}
