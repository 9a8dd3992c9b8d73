package com.melvinia.practice;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/** One node of a practice page, as TableCodecs.decodePractice builds it. */
public final class PracticeNode {

    /** The ordinals match NodeView.KIND_* (MOB 0 .. MILESTONE 3), which the sync sends. */
    public enum Kind { MOB, REWARD, MODIFIER, MILESTONE }

    /** When a child node's name is shown: always, once its mob is scanned, or once it is finished. */
    public enum NameMode {
        ALWAYS, SCANNED, FINISHED;

        /** An absent name is SCANNED, the mode a road node may leave out; an unknown word throws IllegalArgumentException. */
        public static NameMode parse(@Nullable String text) {
            return text == null ? SCANNED : valueOf(text.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** An offered item or tag (matcher without the '#'): insight per item, or on an exact node the count required. */
    public record Accept(String matcher, boolean isTag, double value) {
    }

    /** One gifted stack; blank strings mean the feature is not applied. */
    public record Gift(String item, int count, String name, String enchants, String book, String potion, String sigil,
                       String attributes, String echo, String title, String author, List<String> pages,
                       @Nullable CompoundTag blockData, int damage) {
    }

    /** One choice of a chest: its gifts are given together. */
    public record Option(String id, List<Gift> gifts, String name) {
    }

    /** A chest: one fixed option, or a pick among options; it opens once the nodes it waits for are complete. */
    public record Reward(String id, boolean pick, List<Option> options, List<String> waitsFor) {
    }

    public final String id;
    @Nullable
    public final String title;
    public final List<String> prev;
    @Nullable
    public final String parent;
    /** The mob that must be scanned ("scan"). */
    @Nullable
    public final Identifier requiresDiscovery;
    /** The insight asked, or on an exact node the sum of the required counts. */
    public final double cost;
    public final String page;
    public final int pageOrder;
    public final int uiX;
    public final int uiY;
    /** x and y are required keys of a node, so every position is authored. */
    public final boolean uiSet;
    public final List<Accept> accepts;
    public final NameMode nameMode;
    public final boolean feedEarly;
    /** Percent (0..100) of the parent's offered insight that spills into this child. */
    public final double share;
    /** share as a fraction: the part of each offer to the parent that spills here ... */
    public final double spillRate;
    /** ... and the part of this node's cost that spill may fill at most. */
    public final double spillCap;
    public final List<Reward> rewards;
    public final boolean isFinal;
    public final boolean finalWaitsForAll;
    public final boolean summon;
    public final boolean exact;
    public final Kind kind;

    public PracticeNode(String id, @Nullable String title, List<String> prev, @Nullable String parent,
                        @Nullable Identifier requiresDiscovery, double cost, String page, int pageOrder, int uiX, int uiY,
                        List<Accept> accepts, NameMode nameMode, boolean feedEarly, double share, List<Reward> rewards,
                        boolean isFinal, boolean finalWaitsForAll, boolean summon, boolean exact) {
        this.id = id;
        this.title = title;
        this.prev = List.copyOf(prev);
        this.parent = parent;
        this.requiresDiscovery = requiresDiscovery;
        this.cost = cost;
        this.page = page;
        this.pageOrder = pageOrder;
        this.uiX = uiX;
        this.uiY = uiY;
        this.uiSet = true;
        this.accepts = List.copyOf(accepts);
        this.nameMode = nameMode;
        this.feedEarly = feedEarly;
        this.share = share;
        this.spillRate = share / 100.0;
        this.spillCap = share / 100.0;
        this.rewards = List.copyOf(rewards);
        this.isFinal = isFinal;
        this.finalWaitsForAll = finalWaitsForAll;
        this.summon = summon;
        this.exact = exact;
        // A node with nothing to offer is a milestone (complete once revealed); a scanned one studies a
        // mob; a child hanging off a parent modifies it; any other road node is studied for its reward.
        if (accepts.isEmpty() && cost <= 0) {
            this.kind = Kind.MILESTONE;
        } else if (requiresDiscovery != null) {
            this.kind = Kind.MOB;
        } else if (parent != null) {
            this.kind = Kind.MODIFIER;
        } else {
            this.kind = Kind.REWARD;
        }
    }

    /** The mob a summon node unlocks: the scanned mob of a MOB node, else none. */
    @Nullable
    public Identifier summonEntity() {
        return kind == Kind.MOB ? requiresDiscovery : null;
    }
}
