package com.melvinia.client;

import com.melvinia.client.render.GuiEntities;
import com.melvinia.numen.Numen;
import com.melvinia.reveal.RevealScan;
import com.melvinia.sound.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The discovery presentation queue. Cards are queued as they arrive and shown one at a
 * time: a streak, the panel opening, the reel popping (item cards only), a hold, and a close.
 */
public final class CardQueue {
    /**
     * Phase lengths in ticks; age restarts at 0 on each phase change.
     */
    public static final int STREAK_TICKS = 8;
    public static final int OPEN_TICKS = 6;
    public static final int HOLD_TICKS = 66;
    public static final int CLOSE_TICKS = 8;
    /**
     * Added to mobRotation on every tick a card is active.
     */
    public static final float MOB_SPIN = 2.5F;

    public enum Phase {
        STREAK,
        OPEN,
        REEL,
        HOLD,
        CLOSE
    }

    /** One queued discovery card. */
    public static final class Card {
        public List<String> familyNames = List.of();
        /** Stacks shown beside the name. */
        public List<ItemStack> heroes = List.of();
        /** Mob cards: the entity type name, and the display entity drawn for it. */
        public Component mobName;
        public LivingEntity mob;
        /** Current reading of a nearby mob of this kind, -1 while none is known. */
        public float mobEnergy = -1f, mobCapacity = -1f;
        /** Mob cards: the full snapshot. */
        public CardData data;
        /** Item cards: the stacks popped in the reel, weakest first. */
        public List<ItemStack> reel = List.of();
        public int plusN;
        public int total;
        /** Paid counts, L-P-G-X. */
        public int paidLesser, paidPure, paidGreater, paidXp;
        public int recordNo;
        /** Mob cards: the earned studies. */
        public List<String> studies = List.of();

        /** Tick the reel phase ends at: the last slot's pop (the "+N" slot counts) plus six. */
        public int reelEnd() {
            int slots = reel.size() + (plusN > 0 ? 1 : 0);
            // Example: 19 reel stacks plus a "+N" slot make 20 slots. popTick(19) is 57, so the
            // reel ends at 63. No slots gives 0, and the reel ends on its first tick.
            return slots == 0 ? 0 : popTick(slots - 1) + 6;
        }
    }

    /** Cards waiting to be shown, oldest first. */
    private final Deque<Card> queue = new ArrayDeque<>();
    private Card active;
    private Phase phase = Phase.STREAK;
    private int age;
    /** Spin angle of the card's mob, advancing every tick a card is active. */
    private float mobRotation;

    public Card active() {
        return active;
    }

    public Phase phase() {
        return phase;
    }

    public int age() {
        return age;
    }

    public float mobRotation() {
        return mobRotation;
    }

    /**
     * Phase and mobRotation are left as they are; tick resets them when the next card is taken.
     */
    public void clearAll() {
        queue.clear();
        active = null;
        age = 0;
    }

    /** Tick within the reel phase at which slot k pops: quick steps for the first ten slots,
     *  then four ticks apart. */
    public static int popTick(int k) {
        // Examples: slot 0 pops at 3, slot 9 at 19 (9 × 1.8 truncates to 16), slot 10 at 21 and
        // slot 11 at 25.
        return k < 10
                ? 3 + (int) (k * 1.8F)
                : 21 + (k - 10) * 4;
    }

    /**
     * Queues an item discovery card: the found item as hero, then the reel of the given items
     * sorted weakest to strongest by numen. Past nineteen items only the nine weakest and the
     * ten strongest are shown, with the rest counted in {@code plusN}. {@code paid} is L-P-G-X;
     * the X entry may be absent.
     */
    public void pushItems(Item item, List<Item> families, int[] paid) {
        Card c = new Card();
        ItemStack heroStack = new ItemStack(item);
        c.familyNames = List.of(heroStack.getHoverName().getString());
        c.heroes = List.of(heroStack);
        // paid needs at least three entries, or this throws.
        c.paidLesser = paid[0];
        c.paidPure = paid[1];
        c.paidGreater = paid[2];
        if (paid.length > 3) c.paidXp = paid[3];
        // Weakest to strongest by numen.
        var by = new ArrayList<>(families);
        by.sort(Comparator.comparingDouble(f -> Numen.ofStack(new ItemStack(f)).orElse(0d)));
        c.total = by.size();
        List<ItemStack> reel = new ArrayList<>();
        if (by.size() <= 19) {
            for (Item i : by) reel.add(new ItemStack(i));
        } else {
            for (Item i : by.subList(0, 9)) reel.add(new ItemStack(i));
            for (Item i : by.subList(by.size() - 10, by.size()))
                reel.add(new ItemStack(i));
            // Example: 25 items show 9 + 10 = 19 stacks, with plusN 6 and total 25.
            c.plusN = by.size() - 19;
        }
        c.reel = reel;
        queue.add(c);
    }

    /**
     * Queues a mob discovery card for the given entity type id; unknown ids are ignored.
     * {@code data} is the full snapshot shown on the card.
     */
    public void pushMob(Minecraft mc, String entityId, CardData data) {
        Identifier id = Identifier.tryParse(entityId);
        // An unparsable or unregistered id queues nothing.
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return;
        var type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        Card c = new Card();
        c.mobName = type.getDescription();
        c.studies = data.studies();
        // The card's recordNo is at least 1.
        c.recordNo = Math.max(1, data.recordNo());
        c.data = data;
        c.paidLesser = data.paidLesser();
        c.paidPure = data.paidPure();
        c.paidGreater = data.paidGreater();
        c.paidXp = data.paidXp();
        // A display-only entity for the card's renderer.
        if (mc.level != null
                && GuiEntities.make(type, mc.level) instanceof LivingEntity le) {
            c.mob = le;
        }
        // Take the readings of the first nearby mob of this type that has one.
        for (var e : SunstoneClientState.nearby()) {
            if (e.getType() == type) {
                RevealScan.MobReading r = SunstoneClientState.reading(e.getId());
                if (r != null) {
                    c.mobEnergy = r.energy();
                    c.mobCapacity = r.capacity();
                    break;
                }
            }
        }
        queue.add(c);
    }

    /** Advance the streak, the open animation, the reel clicks and the held show. */
    public void tick(Minecraft mc) {
        // A new card is taken only once the previous one has fully closed.
        if (active == null) {
            active = queue.poll();
            if (active == null) return;
            age = 0;
            phase = Phase.STREAK;
            mobRotation = 0f;
        }
        // Checked after polling, so a just-taken card is thrown away along with the queue when
        // there is no player.
        if (mc.player == null) {
            clearAll();
            return;
        }
        // age rises before the phase check, so the first tick of a phase sees 1 and a phase lasts
        // exactly its tick count.
        age++;
        mobRotation += MOB_SPIN;
        switch (phase) {
            case STREAK -> {
                if (age >= STREAK_TICKS) {
                    next(Phase.OPEN);
                    // Discovery sound as the panel opens.
                    mc.player.playSound(ModSounds.CARD_DISCOVERY, 1.0f, 1.0f);
                }
            }
            case OPEN -> {
                // Mob cards skip the reel.
                if (age >= OPEN_TICKS) next(active.mobName != null
                        ? Phase.HOLD : Phase.REEL);
            }
            case REEL -> {
                // Each slot clicks as it pops: among the first ten only even slots click, after
                // that every slot does, and the last slot rings instead.
                int of = active.reel.size() + (active.plusN > 0 ? 1 : 0);
                for (int k = 0; k < of; k++) {
                    // A slot sounds only on the exact tick it pops.
                    if (popTick(k) != age) continue;
                    boolean high = k >= 10, last = k == of - 1;
                    if (last) {
                        mc.player.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.75f);
                    } else if (high || (k & 1) == 0) {
                        // Pitch rises 0.05 per slot: 0.9 for slot 0, 1.4 for slot 10.
                        mc.player.playSound(SoundEvents.NOTE_BLOCK_HAT.value(), 0.28f, 0.9f + k * 0.05f);
                    }
                }
                if (age >= active.reelEnd()) next(Phase.HOLD);
            }
            case HOLD -> {
                // Mob cards hold 30 ticks longer.
                if (age >= HOLD_TICKS + (active.mobName != null
                        ? 30 : 0)) next(Phase.CLOSE);
            }
            case CLOSE -> {
                if (age >= CLOSE_TICKS) {
                    // phase stays CLOSE until the next card resets it to STREAK.
                    active = null;
                    age = 0;
                }
            }
        }
    }

    private void next(Phase p) {
        phase = p;
        age = 0;
    }

    /**
     * Number of lines the joined family names wrap to when they cannot sit beside the hero
     * stacks, or 0 when they fit there.
     */
    public static int nameOverflow(Font font, Card c, int panelW) {
        String join = String.join(" + ", c.familyNames);
        // 14 pixels of padding and 36 per hero stack come off the panel width.
        int sw = panelW - 14 - c.heroes.size() * 36;
        // The names sit beside the heroes only if at least 40 pixels remain and they wrap to at
        // most three 10-pixel lines. Otherwise they are counted at the full inner width.
        if (sw < 40
                || font.split(FormattedText.of(join), sw).size() * 10
                > 34) {
            return font.split(FormattedText.of(join), panelW - 14).size();
        }
        return 0;
    }

    /** Cubic ease-out on a clamped 0..1 input. */
    public static float easeOut(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    /**
     * Quadratic ease-in on a clamped 0..1 input.
     */
    public static float easeIn(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t;
    }
}
