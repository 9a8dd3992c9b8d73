package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.component.ModComponents.RitualSigilData;
import com.melvinia.component.ModComponents.SigilData;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.entity.RitualEntity;
import com.melvinia.platform.fabric.base.EnvType;
import com.melvinia.platform.fabric.loader.FabricLoader;
import com.melvinia.sigil.GlyphPotency;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.sigil.SigilForce;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/**
 * The sigils. Two kinds ride this one class, and the data component on a stack
 * decides which:
 *
 * <ul>
 *   <li><b>Attribute sigils</b> — carry a {@code SigilData}.</li>
 *   <li><b>Ritual sigils</b> — carry a {@code RitualSigilData}. Used on a block:
 *       a first-tier sigil anchors a ritual on the floor, later tiers add rings
 *       to the nearest ritual.</li>
 * </ul>
 */
public class SigilItem extends Item {

    public SigilItem(Properties properties) {
        super(properties);
    }

    /** The name of a ritual sigil's subject — an entity type, an item, or the raw id. */
    private static net.minecraft.network.chat.Component subjectName(RitualSigilData sd) {
        // The registry is checked before getValue. An unregistered id falls back to its raw text.
        if (sd.isMob()) {
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(sd.subjectId())) {
                return BuiltInRegistries.ENTITY_TYPE.getValue(sd.subjectId()).getDescription();
            }
        } else if (BuiltInRegistries.ITEM.containsKey(sd.subjectId())) {
            return net.minecraft.network.chat.Component
                    .translatable(BuiltInRegistries.ITEM.getValue(sd.subjectId()).getDescriptionId());
        }
        return net.minecraft.network.chat.Component.literal(sd.subjectId().toString());
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        RitualSigilData sigil = stack.get(ModComponents.RITUAL_SIGIL_DATA);
        // Attribute sigils and blank sigils take the default block use.
        if (sigil == null) return super.useOn(context);

        // The client and non-player users get SUCCESS without any effect. Only a server player
        // places rituals or rings.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }

        // A non-drain sigil whose act can't happen is refused outright.
        if (!sigil.isDrain() && !RitualEntity.actPossible(sigil)) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("message.melvinia.ritual.not_summonable"));
            return InteractionResult.SUCCESS;
        }

        // Near a standing ritual, a first-tier sigil is too close and any
        // other tier is offered to it as a ring.
        RitualEntity nearby = RitualEntity.findNearest(level, context.getClickLocation());
        // The nearby check comes before the floor check. A first-tier sigil near a ritual is
        // refused even when it is used on a floor.
        if (nearby != null && sigil.tier() == 1) {
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("message.melvinia.ritual.too_close"));
        } else if (nearby != null) {
            nearby.tryAddRing(player, stack, sigil);
        } else if (sigil.tier() == 1) {
            // A first circle has to be drawn on the floor.
            if (context.getClickedFace() != Direction.UP) {
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("message.melvinia.ritual.needs_floor"));
                return InteractionResult.SUCCESS;
            }
            // The ritual stands in the block above the clicked top face.
            RitualEntity placed = RitualEntity.place(level, context.getClickedPos().above(), sigil, player.getUUID());
            if (placed != null) {
                // The sigil is used up only when placement succeeded. A null result leaves the
                // stack whole.
                stack.consume(1, player);
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("message.melvinia.ritual.anchored"));
                com.melvinia.util.AdvancementHelper.grant(player,
                        sigil.isDrain() ? "book/drain_drawn" : "book/ritual_drawn", "drawn");
            } else {
                player.sendOverlayMessage(net.minecraft.network.chat.Component
                        .translatable("message.melvinia.ritual.no_room"));
            }
        } else {
            // Every ring after the first needs a ritual to close around.
            player.sendOverlayMessage(net.minecraft.network.chat.Component
                    .translatable("message.melvinia.ritual.center_first"));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Only blank sigils, which have neither component, lack the glint.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        // Both kinds glint when inscribed.
        return stack.get(ModComponents.SIGIL_DATA) != null
                || stack.get(ModComponents.RITUAL_SIGIL_DATA) != null;
    }

    // --- arcane appearance -------------------------------------------------

    /** How many lines a page of a ritual sigil's glyph or gift list shows. */
    private static final int PER_PAGE = 6;

    /** The page the tooltip is on; only the client turns pages. */
    static int turned(ItemStack stack) {
        // On the server the page is always 0. The client-only lookups sit in their own method, so
        // this branch reaches them only on the client.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT ? turnedClient(stack) : 0;
    }

    /** The page rolls forward on each Ctrl press and starts over for a different sigil. */
    private static int turnedClient(ItemStack stack) {
        Object data = stack.get(ModComponents.RITUAL_SIGIL_DATA);
        // The page state is static and shared by every stack. It is kept while the sigil data
        // stays equal and drops back to page 0 for any other sigil. Two stacks with equal data
        // share the same page.
        if (PAGE_OF == null || !PAGE_OF.equals(data)) {
            PAGE_OF = data;
            PAGE_TURNS = 0;
        }
        boolean ctrl = net.minecraft.client.Minecraft.getInstance().hasControlDown();
        // Only the step from released to held counts, so holding Ctrl while the tooltip redraws
        // turns one page, not one per redraw. The last state is stored only while a ritual tooltip
        // is being built.
        if (ctrl && !PAGE_CTRL) {
            PAGE_TURNS++;
        }
        PAGE_CTRL = ctrl;
        return PAGE_TURNS;
    }

    private static Object PAGE_OF = null;
    private static int PAGE_TURNS = 0;
    private static boolean PAGE_CTRL = false;

    /** An inscribed sigil for UI that renders one. */
    public static ItemStack displayArcane() {
        // Each call builds a new stack, so callers may change it freely.
        ItemStack stack = new ItemStack(ModItems.SIGIL);
        stack.set(ModComponents.SIGIL_DATA,
                new SigilData("attack_damage", InkPotencyManager.potency(3)));
        return stack;
    }

    /**
     * Name a sigil for what it is: a ritual sigil by its subject and tier, a
     * drain sigil by its tier, an attribute sigil by its attribute text.
     */
    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        RitualSigilData ritual = stack.get(ModComponents.RITUAL_SIGIL_DATA);
        // Ritual data is checked first, so it decides the name when a stack carries both
        // components.
        if (ritual != null) {
            // A drain sigil binds no subject.
            if (ritual.isDrain()) {
                return net.minecraft.network.chat.Component.translatable(
                        "item.melvinia.sigil.ritual_drain", ritual.tier());
            }
            return net.minecraft.network.chat.Component.translatable(
                    ritual.isMob()
                            ? "item.melvinia.sigil.ritual_mob"
                            : "item.melvinia.sigil.ritual_item",
                    subjectName(ritual), ritual.tier());
        }
        SigilData data = stack.get(ModComponents.SIGIL_DATA);
        if (data != null) {
            return net.minecraft.network.chat.Component.translatable(
                    "item.melvinia.sigil.named",
                    super.getName(stack), SigilAttributes.text(data));
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            java.util.function.Consumer<net.minecraft.network.chat.Component> out, TooltipFlag flag) {
        // The lines are gathered before they are passed on, so the glyph section can mark lines by
        // their index in the list.
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        tooltipLines(stack, context, display, lines, flag);
        lines.forEach(out);
    }

    /** The sigil's own lines, gathered in a list so the glyph pages can be
     *  marked within it. */
    private void tooltipLines(ItemStack stack, TooltipContext context, TooltipDisplay display,
            java.util.List<net.minecraft.network.chat.Component> lines, TooltipFlag flag) {
        RitualSigilData ritual = stack.get(ModComponents.RITUAL_SIGIL_DATA);
        if (ritual != null) {
            if (ritual.isDrain()) {
                lines.add(net.minecraft.network.chat.Component.translatable(
                        "tooltip.melvinia.ritual_sigil.drain")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                lines.add(net.minecraft.network.chat.Component.translatable(
                        "tooltip.melvinia.ritual_sigil.drain2")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            } else {
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.ritual_sigil.subject", subjectName(ritual))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // The glyphs' mean potency.
            lines.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.potency",
                            GlyphPotency.tenths(GlyphPotency.meanOfTotal(ritual.potency())))
                    .withStyle(ChatFormatting.GRAY));
            // The cost of the deed, for non-drain sigils that have one.
            if (!ritual.isDrain() && ritual.cost() > 0.0) {
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.ritual_sigil.price",
                                (int) Math.round(ritual.cost()))
                        .withStyle(ChatFormatting.GRAY));
            }
            // Awakened, primed with a charge, or dormant; not shown for drains.
            if (!ritual.isDrain()) {
                // Activated takes precedence over primed. A primed amount of zero or less reads as
                // dormant.
                net.minecraft.network.chat.Component spent = ritual.activated()
                        ? net.minecraft.network.chat.Component.translatable("tooltip.melvinia.ritual_sigil.awakened")
                        : ritual.primed() > 0
                                ? net.minecraft.network.chat.Component.translatable(
                                        "tooltip.melvinia.ritual_sigil.primed",
                                        (int) Math.round(ritual.primed()))
                                : net.minecraft.network.chat.Component.translatable(
                                        "tooltip.melvinia.ritual_sigil.dormant");
                lines.add(spent.withStyle(ChatFormatting.DARK_GRAY));
            }
            appendGlyphGifts(ritual, lines, stack);
        } else {
            SigilData sigil = stack.get(ModComponents.SIGIL_DATA);
            if (sigil == null) {
                lines.add(net.minecraft.network.chat.Component.translatable("tooltip.melvinia.sigil_blank")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            } else {
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.sigil_inscribed", SigilAttributes.displayName(sigil))
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.sigil.potency",
                                (int) Math.round(sigil.potency()))
                        .withStyle(ChatFormatting.GRAY));
                // Only the client has a screen to check for a warp gem.
                net.minecraft.network.chat.Component refusal =
                        FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                                ? warpGemRefusal(stack, sigil) : null;
                if (refusal != null) {
                    lines.add(refusal.copy().withStyle(ChatFormatting.RED));
                    lines.add(WarpGemItem.windowText("tooltip.melvinia.sigil.warp_gem_takes").copy()
                            .withStyle(ChatFormatting.RED));
                }
                // What a socket gets from this sigil.
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.sigil.socket")
                        .withStyle(ChatFormatting.DARK_GRAY));
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.sigil.socket.gives",
                                Math.round(com.melvinia.sigil.SigilSocket.points(sigil.potency()) * 100),
                                SigilAttributes.displayName(sigil),
                                com.melvinia.sigil.SigilSocket.chargeFor(sigil.potency()))
                        .withStyle(ChatFormatting.DARK_GRAY));
                lines.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.sigil.socket.only")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        super.appendHoverText(stack, context, display, lines::add, flag);
    }

    /**
     * Why a blank warp gem in the same crafting grid would refuse this sigil:
     * too weak or too strong for its window. Null when the sigil and a blank
     * warp gem aren't both in the grid, or when the gem would take it.
     */
    private static net.minecraft.network.chat.Component warpGemRefusal(ItemStack stack, SigilData sigil) {
        if (!(net.minecraft.client.Minecraft.getInstance().gui.screen()
                instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> screen)) {
            return null;
        }
        boolean sigilHeld = false;
        boolean warpGem = false;
        for (var slot : screen.getMenu().slots) {
            if (!(slot.container instanceof net.minecraft.world.inventory.CraftingContainer)) continue;
            ItemStack s = slot.getItem();
            // This is an identity check. Only the very stack whose tooltip is being built counts,
            // not an equal copy in another grid slot.
            if (s == stack) sigilHeld = true;
            else if (s.is(ModItems.WARP_GEM) && !s.has(ModComponents.SIGIL_DATA)) warpGem = true;
        }
        if (!sigilHeld || !warpGem) return null;
        double[] window = WarpGemItem.sigilWindow();
        // The 1e-6 slack keeps floating-point error from refusing a sigil whose potency sits
        // exactly on the window's lower bound (window[0]) or upper bound (window[1]).
        if (sigil.potency() < window[0] - 1e-6) {
            return net.minecraft.network.chat.Component.translatable(
                    "tooltip.melvinia.sigil.warp_gem_weak");
        }
        if (sigil.potency() > window[1] + 1e-6) {
            return net.minecraft.network.chat.Component.translatable(
                    "tooltip.melvinia.sigil.warp_gem_strong");
        }
        return null;
    }

    /**
     * The ritual sigil's glyphs and the gifts they give this deed, as read off
     * {@link com.melvinia.value.GlyphWrites}. Both lists are paged at
     * {@value #PER_PAGE} lines, the glyph pages first, and Ctrl turns the page.
     */
    private static void appendGlyphGifts(RitualSigilData sd, java.util.List<net.minecraft.network.chat.Component> lines,
                                         ItemStack stack) {
        // With no cells there is no glyph or gift section and no page line.
        if (sd.cells().isEmpty()) return;
        com.melvinia.core.Kinds.Id kind = sd.isDrain()
                ? com.melvinia.core.Kinds.Id.DRAIN
                : sd.isMob() ? com.melvinia.core.Kinds.Id.SUMMON_MOB
                : com.melvinia.core.Kinds.Id.SUMMON_ITEM;
        com.melvinia.value.GlyphWrites.Totals totals = new com.melvinia.value.GlyphWrites.Totals();
        // Each idle force is listed once, in the order it was first drawn.
        java.util.Set<SigilForce> idle = new java.util.LinkedHashSet<>();
        // Glyphs of the same force, ink and worth share one counted line, in
        // the order they were drawn.
        java.util.LinkedHashMap<String, int[]> ledger = new java.util.LinkedHashMap<>();
        boolean darkness = false;
        boolean matter = false;
        for (var c : sd.cells()) {
            var force = SigilForce.byId(c.force());
            // Unknown force ids are dropped entirely. They are not counted, not listed as idle,
            // and not given chance lines.
            if (force == null) continue;
            // Darkness and matter get their own chance lines below.
            if (force == SigilForce.DARKNESS) darkness = true;
            if (force == SigilForce.MATTER) matter = true;
            // Forces that don't act on this deed are listed as idle.
            if (!com.melvinia.value.GlyphWrites.acts(kind, force)) {
                idle.add(force);
            } else {
                com.melvinia.value.GlyphWrites.gather(kind, force, c.worth(), 2.0, totals);
            }
            // The key holds exactly one '§', right after the force name, which the split below
            // depends on. Glyphs that differ only in ink or worth get separate lines.
            ledger.computeIfAbsent(forceName(force) + " §"
                            + InkPotencyManager.key(c.ink()) + " " + c.worth(),
                    k -> new int[1])[0]++;
        }

        // The glyphs: one line per ledger entry, then the idle forces.
        java.util.List<net.minecraft.network.chat.Component> glyphLines = new java.util.ArrayList<>();
        for (var row : ledger.entrySet()) {
            // The key holds the force name before the '§' and the ink and worth after it.
            String[] parts = row.getKey().split("§", 2);
            glyphLines.add(net.minecraft.network.chat.Component
                    .literal(" " + row.getValue()[0] + " x " + parts[0])
                    .withStyle(ChatFormatting.GRAY)
                    .append(net.minecraft.network.chat.Component
                            .literal("  " + parts[1]).withStyle(ChatFormatting.DARK_GRAY)));
        }
        if (!idle.isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (SigilForce f : idle) {
                if (names.length() > 0) names.append(", ");
                names.append(forceName(f));
            }
            glyphLines.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.gifts_idle", names.toString())
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        // The gifts; with none at all, a single line says so.
        java.util.List<net.minecraft.network.chat.Component> giftLines = new java.util.ArrayList<>(speak(kind, totals));
        if (darkness) giftLines.add(chanceLine("darkness",
                chances(sd, com.melvinia.sigil.SigilForce.DARKNESS)));
        if (matter) giftLines.add(chanceLine("matter",
                chances(sd, com.melvinia.sigil.SigilForce.MATTER)));
        // This keeps at least one gift line, so a gift page always exists.
        if (giftLines.isEmpty()) {
            giftLines = java.util.List.of(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.gifts_none")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        // This is ceiling division: 7 glyph lines make (7 + 5) / 6 = 2 pages. It is 0 when every
        // cell had an unknown force. The gift list always holds at least one line, so the gift
        // pages are never zero.
        int glyphPages = (glyphLines.size() + PER_PAGE - 1) / PER_PAGE;
        int pages = Math.max(1, glyphPages + (giftLines.size() + PER_PAGE - 1) / PER_PAGE);
        // floorMod wraps the turn count into range and never goes negative. With 3 pages and 4
        // turns, page 1 is shown. With a single page, turns are ignored.
        int page = pages <= 1 ? 0 : Math.floorMod(turned(stack), pages);

        // Every line added from here on is marked small.
        int smallFrom = lines.size();
        // Page numbers run through the glyph pages first. With 2 glyph pages, page 2 is gift page
        // 0.
        if (page < glyphPages) {
            lines.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.glyphs")
                    .withStyle(ChatFormatting.GOLD));
            deal(lines, glyphLines, page);
        } else {
            lines.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.gifts")
                    .withStyle(ChatFormatting.GOLD));
            deal(lines, giftLines, page - glyphPages);
        }
        // The page number gets its own line when there is more than one page.
        if (pages > 1) {
            lines.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.ritual_sigil.page", page + 1, pages)
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        SmallLines.markFrom(lines, smallFrom);
    }

    /** The lowest and highest ratio of the subject force's glyph worth to each
     *  other glyph's worth (matter's scaled down), or null when there is none. */
    private static double[] chances(RitualSigilData sd, com.melvinia.sigil.SigilForce subject) {
        // If no pair qualifies, hi stays 0 and the method returns null. Worths of zero or less are
        // skipped so the ratio never divides by zero. Take a darkness glyph of worth 4 with others
        // of worth 2 and 8: that gives lo 0.5 and hi 2. A matter glyph is also paired with itself,
        // giving the scale times 1.
        double lo = Double.MAX_VALUE, hi = 0.0;
        double componentGames = subject == SigilForce.MATTER
                ? com.melvinia.value.GlyphWrites.singleEffectScale() : 1.0;
        for (var a : sd.cells()) {
            if (SigilForce.byId(a.force()) != subject || a.worth() <= 0) continue;
            for (var c : sd.cells()) {
                var other = SigilForce.byId(c.force());
                if (other == null || c.worth() <= 0) continue;
                // Darkness is never measured against another darkness glyph. Matter has no such
                // exclusion.
                if (subject == SigilForce.DARKNESS && other == SigilForce.DARKNESS) continue;
                double v = componentGames * a.worth() / c.worth();
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
        }
        return hi <= 0.0 ? null : new double[] { lo, hi };
    }

    private static net.minecraft.network.chat.Component chanceLine(String key, double[] c) {
        String id = "tooltip.melvinia.ritual_sigil." + key;
        // A null from chances (no measurable pair) gives the bare key with no figure.
        if (c == null) return net.minecraft.network.chat.Component.translatable(id)
                .withStyle(ChatFormatting.GRAY);
        String lo = pctOf(c[0]), hi = pctOf(c[1]);
        // Both ends are compared after rounding. A range that rounds to one figure shows as a
        // single chance.
        return (lo.equals(hi)
                ? net.minecraft.network.chat.Component.translatable(id + ".chance", lo)
                : net.minecraft.network.chat.Component.translatable(id + ".range", lo, hi))
                .withStyle(ChatFormatting.GRAY);
    }

    /** Copies one page of a lines list onto the tooltip. */
    private static void deal(java.util.List<net.minecraft.network.chat.Component> out,
                             java.util.List<net.minecraft.network.chat.Component> all, int page) {
        // The last page may hold fewer than PER_PAGE lines. A page past the end adds nothing.
        for (int i = page * PER_PAGE; i < Math.min(page * PER_PAGE + PER_PAGE, all.size()); i++) {
            out.add(all.get(i));
        }
    }

    /** The force's id with its first letter capitalised. */
    private static String forceName(SigilForce f) {
        // A force id like "fire" becomes "Fire".
        return Character.toUpperCase(f.id().charAt(0)) + f.id().substring(1);
    }

    /** The deed's word in the lang keys, or null for a kind without lang lines. */
    private static String deedKind(com.melvinia.core.Kinds.Id kind) {
        // Kinds mapped to null have their gift lines written as literal figures in speak.
        return switch (kind) {
            case SUMMON_MOB -> "summon_mob";
            case SUMMON_ITEM -> "summon_item";
            case DRAIN -> "drain";
            default -> null;
        };
    }

    /**
     * The gift lines for a deed's glyph totals: each raised or lowered dial in
     * the deed's own lang line, flat dials and kinds without lang lines as a
     * literal figure beside the dial's word, then the soul bonus and, for a
     * summoned mob, its stats multiplier and regeneration.
     */
    static java.util.List<net.minecraft.network.chat.Component> speak(
            com.melvinia.core.Kinds.Id kind, com.melvinia.value.GlyphWrites.Totals t) {
        java.util.List<net.minecraft.network.chat.Component> out = new java.util.ArrayList<>();
        // Raised slot 7 and slot 4 feed the summoned mob's figures below.
        double genius = 0.0;
        double quickness = 0.0;
        String deed = deedKind(kind);
        for (var line : t.lines()) {
            // These are captured before either path below can skip the line, so the mob figures
            // see them in every case. If a dial appears more than once, its last raised line wins.
            if (line.way() == com.melvinia.value.GlyphWrites.Way.UP
                    && line.dial() == com.melvinia.value.Dial.SLOT_7) genius = line.pct();
            if (line.way() == com.melvinia.value.GlyphWrites.Way.UP
                    && line.dial() == com.melvinia.value.Dial.SLOT_4) quickness = line.pct();
            // A kind with no lang word gets every line as a literal. So does any flat dial. The
            // sign is "+" for both raised and flat lines, and a flat 0.5 shows as "+0.50".
            if (deed == null || line.way() == com.melvinia.value.GlyphWrites.Way.FLAT) {
                String sign = line.way() == com.melvinia.value.GlyphWrites.Way.DOWN ? "-" : "+";
                // Flat dials show a plain two-decimal figure, the others a percent.
                String amount = line.way() == com.melvinia.value.GlyphWrites.Way.FLAT
                        ? String.format(java.util.Locale.ROOT, "%.2f", line.pct())
                        : Math.round(line.pct() * 100) + "%";
                out.add(net.minecraft.network.chat.Component
                        .literal(" " + sign + amount + " "
                                + com.melvinia.value.GlyphWrites.word(kind, line.dial()))
                        .withStyle(ChatFormatting.GRAY));
                continue;
            }
            // A summoned mob's slot 7 shows only through the figures below.
            if (kind == com.melvinia.core.Kinds.Id.SUMMON_MOB
                    && line.dial() == com.melvinia.value.Dial.SLOT_7) continue;
            boolean drain = kind == com.melvinia.core.Kinds.Id.DRAIN;
            String amount = pctOf(line.pct());
            // A drain's raised slots 4, 6 and 7 get one line per thing they raise.
            if (drain && line.way() == com.melvinia.value.GlyphWrites.Way.UP
                    && (line.dial() == com.melvinia.value.Dial.SLOT_4
                        || line.dial() == com.melvinia.value.Dial.SLOT_6
                        || line.dial() == com.melvinia.value.Dial.SLOT_7)) {
                // The key prefix is shared by all of this dial's lines. Slot 6 adds materials and
                // gear lines; slots 4 and 7 add an items line, and slot 4 adds a time line as
                // well.
                String p = "tooltip.melvinia.deed.drain." + line.dial().key + ".up.";
                out.add(net.minecraft.network.chat.Component
                        .translatable(p + "creature", amount).withStyle(ChatFormatting.GRAY));
                if (line.dial() == com.melvinia.value.Dial.SLOT_6) {
                    out.add(net.minecraft.network.chat.Component
                            .translatable(p + "materials", amount).withStyle(ChatFormatting.GRAY));
                    out.add(net.minecraft.network.chat.Component
                            .translatable(p + "gear", amount).withStyle(ChatFormatting.GRAY));
                } else {
                    out.add(net.minecraft.network.chat.Component
                            .translatable(p + "items", amount).withStyle(ChatFormatting.GRAY));
                }
                if (line.dial() == com.melvinia.value.Dial.SLOT_4) {
                    out.add(net.minecraft.network.chat.Component
                            .translatable(p + "items.time", amount).withStyle(ChatFormatting.GRAY));
                }
                continue;
            }
            out.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.deed." + deed + "." + line.dial().key + "."
                            + (line.way() == com.melvinia.value.GlyphWrites.Way.DOWN ? "down" : "up"),
                            amount)
                    .withStyle(ChatFormatting.GRAY));
            if (drain && line.way() == com.melvinia.value.GlyphWrites.Way.UP
                    && line.dial() == com.melvinia.value.Dial.SLOT_9) {
                // A drain's raised slot 9 also speaks to items.
                out.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.deed.drain.slot9.up.items")
                        .withStyle(ChatFormatting.GRAY));
            }
            // A summoned item's raised slot 6 also names its budget points.
            if (kind == com.melvinia.core.Kinds.Id.SUMMON_ITEM
                    && line.way() == com.melvinia.value.GlyphWrites.Way.UP
                    && line.dial() == com.melvinia.value.Dial.SLOT_6) {
                // The raised fraction becomes a multiplier, so +50% is passed as 1.5. The points
                // are rounded to two decimals and trailing zeros are dropped, so 2.50 shows as
                // "2.5".
                double pts = com.melvinia.entity.SummonRolls.budgetPoints(1 + line.pct());
                out.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.deed.summon_item.slot6.up.gear",
                                java.math.BigDecimal.valueOf(Math.round(pts * 100) / 100.0)
                                        .stripTrailingZeros().toPlainString())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // A soul bonus on a kind with no lang word falls through to the literal line below.
        if (t.soul() > 0.0 && deed != null) {
            // A drain shows the value its soul bonus approaches.
            double bonus = "drain".equals(deed)
                    ? com.melvinia.value.GlyphWrites.approach(t.soul()) : t.soul();
            out.add(net.minecraft.network.chat.Component
                    .translatable("tooltip.melvinia.deed." + deed + ".slot10.up", pctOf(bonus))
                    .withStyle(ChatFormatting.GRAY));
            if ("drain".equals(deed)) {
                String wealth = pctOf(com.melvinia.value.GlyphWrites.approach(
                        t.soul() * com.melvinia.value.ValueTables.drainItemGenesisScale()));
                out.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.deed.drain.slot10.up.items", wealth)
                        .withStyle(ChatFormatting.GRAY));
            }
        } else if (t.soul() > 0.0) {
            out.add(net.minecraft.network.chat.Component
                    .literal(" +" + Math.round(t.soul() * 100) + "% "
                            + com.melvinia.value.GlyphWrites.word(kind, com.melvinia.value.Dial.SLOT_10))
                    .withStyle(ChatFormatting.GRAY));
        }
        // A summoned mob's stats multiplier, shown only when it differs from 1.
        if (kind == com.melvinia.core.Kinds.Id.SUMMON_MOB) {
            double multiplier = com.melvinia.value.SummonMath.statsMultiplier(1 + genius, 1 + quickness);
            // Differences up to 1e-9 count as exactly 1. This keeps floating-point leftovers from
            // showing a "1.00" line.
            if (Math.abs(multiplier - 1.0) > 1e-9) {
                out.add(net.minecraft.network.chat.Component
                        .translatable("tooltip.melvinia.ritual_sigil.multiplier",
                                String.format(java.util.Locale.ROOT, "%.2f", multiplier))
                        .withStyle(ChatFormatting.GRAY));
            }
            // A raised slot 7 lessens a negative regeneration, or turns it into a refill.
            if (genius > 0.0) {
                double cost = com.melvinia.value.ValueTables.summonRegenDial();
                double flipped = com.melvinia.value.SummonMath.regenDial(cost, 1 + genius);
                // With cost -0.2 and flipped -0.05, the bleed is lessened by 1 - 0.25 = 75%. A
                // flipped value of zero or more means a refill. A cost that is already zero or
                // more shows nothing.
                if (cost < 0.0 && flipped < 0.0) {
                    out.add(net.minecraft.network.chat.Component
                            .translatable("tooltip.melvinia.ritual_sigil.bleed",
                                    pctOf(1.0 - flipped / cost))
                            .withStyle(ChatFormatting.GRAY));
                } else if (cost < 0.0) {
                    out.add(net.minecraft.network.chat.Component
                            .translatable("tooltip.melvinia.ritual_sigil.refills")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
        }
        return out;
    }

    /**
     * A fraction as a percent figure: to the hundredth below one percent, to
     * the nearest half from there up, without trailing zeros.
     */
    private static String pctOf(double fraction) {
        double pct = fraction * 100.0;
        // Take 0.00456: that is 0.456%, shown as 0.46. Take 0.1234: that is 12.34%, shown as 12.5.
        // Take 0.25: shown as 25, since stripTrailingZeros drops the ".0". Exact halves round up,
        // so 12.25 becomes 12.5.
        double shown = Math.abs(pct) < 1 ? Math.round(pct * 100) / 100.0 : Math.round(pct * 2) / 2.0;
        return java.math.BigDecimal.valueOf(shown).stripTrailingZeros().toPlainString();
    }

    private static boolean ctrlHeldClient() {
        return net.minecraft.client.Minecraft.getInstance().hasControlDown();
    }

    /** Whether Ctrl is held; always false off the client. */
    static boolean ctrlHeld() {
        // The && short-circuits, so the client call is never made off the client.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT && ctrlHeldClient();
    }

}
