package com.melvinia.client;

import com.melvinia.numen.Numen;
import com.melvinia.reveal.DiscoveryGraph;
import com.melvinia.reveal.RevealTier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Sunstone text lines shown on screen.
 *
 * The standing line answers what the gaze rests on, or names the target while a
 * focus reading is in progress (with the "Analyzing" header). The word line is a
 * short-lived message that fades out after a few seconds.
 */
public final class GlassLine {

    /** How far the gaze reaches when naming what is in it. */
    private static final double AIM_RANGE = 64.0;
    /** How close a block has to be before it counts as in reach. */
    private static final double BLOCK_READ_RANGE = 8.0;
    /** Ticks a held line survives the gaze leaving its target. */
    private static final int HOLD_TICKS = 6;
    /** Ticks a word line lives - 90 ticks is 4.5 seconds. */
    private static final int WORD_TICKS = 90;

    /**
     * The standing line. Whenever there is no world, player or tier, tick keeps it "".
     */
    private static String line = "";
    private static int hold = 0;
    private static String word = "";
    private static int wordTicks = 0;

    private GlassLine() {}

    /** Clears every line. */
    public static void reset() {
        line = "";
        head = "";
        hold = 0;
        word = "";
        wordTicks = 0;
    }

    /** Shows the ore-burn radius as the word line. */
    public static void oreBurns(int blocks) {
        word = "Ore burns for you within " + blocks + " blocks.";
        wordTicks = WORD_TICKS;
    }

    /** Whether the standing line currently names a focus reading's target. */
    private static boolean analyzing = false;

    /**
     * Updates the lines once per tick. While a reading is in progress the standing
     * line names its target; otherwise it says why the aimed-at thing yields
     * nothing, holding a non-empty verdict for a few ticks before clearing.
     */
    public static void tick(Minecraft mc) {
        // The word line counts down even without a world, so a message shown at any time still
        // runs out.
        if (wordTicks > 0) wordTicks--;
        RevealTier tier = com.melvinia.client.SunstoneClientState.tier();
        // With no world, player or active tier, the standing line and the reading state are
        // dropped. The word line is left to expire on its own.
        if (mc.level == null || mc.player == null || tier == null) {
            line = "";
            hold = 0;
            analyzing = false;
            return;
        }

        // A reading in progress outranks the verdict, so the line names the target rather than why
        // it yields nothing.
        String target = analyzingTarget(mc);
        if (target != null) {
            // A reading is in progress: name what is being read.
            head = "Analyzing";
            line = target;
            hold = 0;
            analyzing = true;
            return;
        }
        // The reading ended: fall back to what is there.
        if (analyzing) {
            analyzing = false;
            line = "";
            head = "";
            hold = 0;
        }

        head = "";
        String says = reasonFor(mc, tier);
        // A verdict survives HOLD_TICKS empty ticks and is cleared on the next one. A gaze
        // slipping off for up to 6 ticks therefore does not flicker the line.
        if (!says.isEmpty()) {
            line = says;
            hold = HOLD_TICKS;
        } else if (hold > 0) {
            hold--;
        } else {
            line = "";
        }
    }

    /** The name of what the stone is reading, or null when nothing is. */
    private static String analyzingTarget(Minecraft mc) {
        String key = NumenBarClientState.currentFocusKey();
        // Progress stays 0 until the first focused tick counts, so a freshly picked target is not
        // named yet.
        if (key == null || NumenBarClientState.currentFocusProgress() <= 0.0f) return null;
        // Keys are "e:" plus an entity id, or "b:" plus a packed BlockPos, as NumenBarClientState
        // builds them.
        if (key.startsWith("e:")) {
            Entity entity = mc.level.getEntity(Integer.parseInt(key.substring(2)));
            if (entity == null) return null;
            // A dropped item is named by its stack, not by the generic item-entity name.
            return entity instanceof ItemEntity item
                    ? item.getItem().getHoverName().getString()
                    : entity.getName().getString();
        }
        if (key.startsWith("b:")) {
            var pos = net.minecraft.core.BlockPos.of(Long.parseLong(key.substring(2)));
            return mc.level.getBlockState(pos).getBlock().getName().getString();
        }
        return null;
    }

    /** Why the gaze's current target yields nothing, or "" when it is yielding. */
    private static String reasonFor(Minecraft mc, RevealTier tier) {
        Entity view = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        Vec3 eye = view.getEyePosition(1.0f);
        Vec3 look = view.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(AIM_RANGE));
        double reach = tier.localRadius();

        // A block the eye struck marks where the ray stops being able to see.
        HitResult hit = view.pick(AIM_RANGE, 1.0f, false);
        // Kept squared so it compares directly with the squared entity clip distances below.
        double blockDist = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().distanceToSqr(eye) : AIM_RANGE * AIM_RANGE;

        Entity structural = null;
        double structuralDist = Double.MAX_VALUE;
        // Any live, non-spectator entity counts here, so it can shadow the block behind it.
        var candidates = mc.level.getEntities(view,
                view.getBoundingBox().expandTowards(look.scale(AIM_RANGE)).inflate(1.5),
                e -> e.isAlive() && !e.isSpectator());
        for (Entity candidate : candidates) {
            var clip = candidate.getBoundingBox()
                    .inflate(candidate instanceof ItemEntity ? 0.35 : 0.5)
                    .clip(eye, end);
            if (clip.isEmpty()) continue;
            double d = clip.get().distanceToSqr(eye);
            // Only the nearest entity in front of the struck block is judged.
            if (d < blockDist && d < structuralDist) {
                structuralDist = d;
                structural = candidate;
            }
        }
        if (structural != null) {
            double dist = Math.sqrt(structuralDist);
            if (structural instanceof LivingEntity target) {
                // The order of checks decides the message. A known creature reads "Known already"
                // even when it is out of reach.
                if (ClientDiscoveryState.hasMob(target.getType())) return "Known already";
                if (Numen.ofCreature(target.getType()).isEmpty()) return "No Numen here";
                return dist > reach ? "Too far" : "";
            }
            if (structural instanceof ItemEntity item) {
                net.minecraft.world.item.Item loose = item.getItem().getItem();
                if (!DiscoveryGraph.isScannable(loose)) return "No Numen here";
                if (ClientDiscoveryState.knowsItem(loose)) return "Known already";
                return dist > reach ? "Too far" : "";
            }
            // Entities that are neither living nor dropped items never yield.
            return "No Numen here";
        }

        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            net.minecraft.world.item.Item blockItem =
                    mc.level.getBlockState(block.getBlockPos()).getBlock().asItem();
            // Blocks with no item form give no verdict at all.
            if (blockItem == Items.AIR) return "";
            if (!DiscoveryGraph.isScannable(blockItem)) return "No Numen here";
            if (ClientDiscoveryState.knowsItem(blockItem)) return "Known already";
            // Block reach is measured to the block centre, at most 8 blocks. It does not use the
            // tier radius that applies to entities.
            double blockDistSq =
                    Vec3.atCenterOf(block.getBlockPos()).distanceToSqr(eye);
            return blockDistSq > BLOCK_READ_RANGE * BLOCK_READ_RANGE ? "Too far" : "";
        }
        return "";
    }

    /** The standing line, or "" for silence. */
    public static String current() {
        return line;
    }

    /** The header line - "Analyzing" while a reading is in progress, "" otherwise. */
    private static String head = "";

    public static String head() {
        return head;
    }

    /** The word line, or "" once it has burned out. */
    public static String word() {
        return wordTicks > 0 ? word : "";
    }

    /** Alpha of the word line - full for most of its life, fading over its last second. */
    public static int wordAlpha() {
        // alpha = wordTicks * 12, clamped to 16..255. It stays full above 21 ticks and fades over
        // the last 21; at 10 ticks left it is 120.
        return Math.max(16, Math.min(255, wordTicks * 12));
    }
}
