package com.melvinia.chalk;

import com.melvinia.value.ValueTables;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Judges whether a discovered cluster of rituals is legal.
 */
public final class ClusterJudge {
    private ClusterJudge() {}

    /** Glyph seats on one ring. */
    public static int seatsOnRing(int ring) {
        return switch (ring) {
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 6;
            case 4 -> 8;
            default -> 0;
        };
    }

    /** Total seats up to and including a ring. */
    public static int glyphSeats(int stones) {
        // For example, 3 gives 2 + 4 + 6 = 12. Rings past 4 add nothing, so the total is at most
        // 20.
        int total = 0;
        for (int ring = 1; ring <= Math.max(0, stones); ring++) total += seatsOnRing(ring);
        return total;
    }

    /** Ring of a glyph: horizontal distance from the node in steps of 1.5, clamped to 1..tier. */
    public static int ringOf(BlockPos node, BlockPos mark, int tier) {
        double dx = mark.getX() - node.getX();
        double dz = mark.getZ() - node.getZ();
        // For example, a glyph 3 blocks away gives 3 / 1.5 = 2, which is ring 2. A glyph on the
        // node rounds to 0 and is clamped to ring 1.
        int ring = (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 1.5);
        return Math.max(1, Math.min(Math.max(1, tier), ring));
    }

    /** @param origin where the walk stopped at a chunk that was not loaded,
     *                or null when the whole web was read */
    public static Roster.Verdict judge(List<Roster.Member> members, int totalMarks, BlockPos origin) {
        // An unloaded edge withholds the verdict
        if (origin != null) return Roster.Verdict.incomplete(origin);
        if (members.isEmpty()) return Roster.Verdict.legal();
        int maxNetwork = ValueTables.chalkMaxNetwork();
        if (totalMarks > maxNetwork)
            return Roster.Verdict.illegal("too much chalk in one drawing, " + totalMarks
                    + " marks of " + maxNetwork, members.get(0).pos());
        // Every other member is compared with the first member's tier only.
        int tier = members.get(0).tier();
        for (int i = 1; i < members.size(); i++)
            if (members.get(i).tier() == tier)
                return Roster.Verdict.illegal("two tier " + tier + " circles are chalked together, one cannot feed its equal", members.get(i).pos());
        for (Roster.Member m : members) {
            // Index 0 stays unused; ringOf returns at least 1.
            int[] glyphs = new int[5];
            for (Roster.Satellite s : m.satellites()) if (s.isGlyph()) glyphs[ringOf(m.pos(), s.pos(), m.tier())]++;
            for (int r = 1; r <= 4; r++) {
                // Rings above the member's tier have no seats, so any glyph there is illegal.
                int seats = r <= m.tier() ? seatsOnRing(r) : 0;
                if (glyphs[r] > seats)
                    return Roster.Verdict.illegal("ring " + r + " carries " + glyphs[r]
                            + " glyph stones, its stroke holds " + seats, m.pos());
            }
        }
        // Only one circle of the highest tier; each lower tier is limited by the
        // subritual slots of the tier above; no child may match or exceed its parent's tier.
        int maxTier = 0;
        // Sized 6 so forTier[t + 1] stays in range for t up to 4.
        int[] forTier = new int[6];
        for (Roster.Member m : members) {
            int t = Math.max(1, Math.min(4, m.tier()));
            forTier[t]++;
            maxTier = Math.max(maxTier, t);
        }
        if (maxTier > 0 && forTier[maxTier] > 1)
            return Roster.Verdict.illegal(forTier[maxTier] + " tier " + maxTier
                    + " circles are connected. Only one is allowed per ritual", members.get(0).pos());
        int allowed = ValueTables.subritualSlots();
        for (int t = maxTier - 1; t >= 1; t--) {
            // For example, with 3 slots, one tier 3 circle allows 3 tier 2 circles, and those
            // allow 9 tier 1 circles.
            if (forTier[t] > allowed * forTier[t + 1])
                return Roster.Verdict.illegal(forTier[t] + " tier " + t + " circles are connected. Only "
                        + (allowed * forTier[t + 1]) + " are allowed", members.get(0).pos());
        }
        for (Roster.Member parent : members)
            for (Roster.Member child : Roster.childrenOf(members, parent.id()))
                if (child.tier() >= parent.tier())
                    return Roster.Verdict.illegal("a tier " + parent.tier() + " circle cannot have a tier " + child.tier() + " child", child.pos());
        return Roster.Verdict.legal();
    }
}
