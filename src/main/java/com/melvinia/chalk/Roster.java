package com.melvinia.chalk;

import com.melvinia.item.GlyphItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * One pattern's members with the verdict on its legality. Parent ids link members into a tree.
 */
public record Roster(List<Roster.Member> members, Roster.Verdict verdict) {

    public record Satellite(BlockPos pos, ItemStack held, int stock) {
        /**
         * Always the full stock; nothing is held back.
         */
        public int spendable() { return stock; }
        public boolean isGlyph() { return held.getItem() instanceof GlyphItem; }
    }

    public record Mark(BlockPos pos, int packed) {}

    /**
     * parent is null for a member with no parent, as in solo.
     */
    public record Member(UUID id, int tier, BlockPos pos, UUID parent, List<Satellite> satellites, List<Mark> marks) {
        // The default: a member without marks.
        public Member(UUID id, int tier, BlockPos pos, UUID parent, List<Satellite> satellites) {
            this(id, tier, pos, parent, satellites, List.of());
        }
    }

    public record Verdict(Verdict.Kind kind, String reason, BlockPos where) {
        public enum Kind { LEGAL, ILLEGAL, INCOMPLETE }
        public static Verdict legal() { return new Verdict(Kind.LEGAL, "", null); }
        public static Verdict illegal(String reason, BlockPos where) { return new Verdict(Kind.ILLEGAL, reason, where); }
        public static Verdict incomplete(BlockPos where) {
            return new Verdict(Kind.INCOMPLETE, "chalk runs into unloaded ground", where);
        }
    }

    public static Roster solo(UUID id, int tier, BlockPos pos) {
        // A single parentless member with no satellites and no marks, judged legal.
        return new Roster(List.of(new Member(id, tier, pos, null, List.of())), Verdict.legal());
    }

    // the member with the given id, or null
    public Member member(UUID id) {
        // Linear scan; the first match wins when ids repeat.
        for (Member m : members) if (m.id().equals(id)) return m;
        return null;
    }

    // the packed positions of every member's marks
    public Set<Long> drawnMarks() {
        // A set, so marks on the same position collapse into one entry and list order is lost.
        Set<Long> all = new HashSet<>(64);
        for (Member m : members)
            for (Mark k : m.marks()) all.add(k.pos().asLong());
        return all;
    }

    // the first member, or null when there are none
    public Member target() {
        // The list's first entry, whatever its tier or parent.
        return members.isEmpty() ? null : members.get(0);
    }

    // true only for a LEGAL verdict; INCOMPLETE and ILLEGAL are not lawful
    public boolean lawful() {
        return verdict.kind() == Verdict.Kind.LEGAL;
    }

    // the members whose parent is the given id, in list order
    public List<Member> childrenOf(UUID id) { return childrenOf(members, id); }
    public static List<Member> childrenOf(List<Member> members, UUID id) {
        List<Member> kids = new ArrayList<>(2);
        // id must not be null, since id.equals is called on it; members with a null parent never
        // match.
        for (Member m : members) if (id.equals(m.parent())) kids.add(m);
        // The copy is unmodifiable.
        return List.copyOf(kids);
    }
}
