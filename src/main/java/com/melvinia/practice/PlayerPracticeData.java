/*
 * Holds one player's practice and discovery state in maps and sets, keyed by node id or by
 * composite nodeId#suffix strings, and moves that state to and from NBT. Game code updates it
 * through the add, set and discover methods, which report whether something changed or how much
 * was applied. writeNbt stores only non-empty sections. readNbt clears everything, reloads the
 * sections, then drops chest, choice and delivery rows that the current practice graph no longer
 * names. Because that pruning reads PracticeGraphManager.INSTANCE, readNbt should run after the
 * practice data has loaded; against the empty graph every such row is dropped.
 */
package com.melvinia.practice;

import com.melvinia.MelviNia;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** One player's practice state (progress, spill, reveals, chests, deliveries) and discoveries, saved under the melvinia_practice tag. */
public final class PlayerPracticeData {

    /**
     * Root key of the compound; readNbt returns early when it is absent, so both methods must
     * agree on it.
     */
    private static final String ROOT = "melvinia_practice";

    /** Keyed by node id. */
    private final Map<String, Double> progress = new HashMap<>();
    /**
     * Tracks how much of each node's progress came from spill, kept apart so that addSpill can
     * stop at its share of the cap.
     */
    private final Map<String, Double> spillGot = new HashMap<>();
    /**
     * Holds reveal keys exactly as callers pass them; any string is accepted, and the set is saved
     * as a list.
     */
    private final Set<String> revealed = new HashSet<>();
    /** Keyed nodeId#rewardId. */
    private final Map<String, Integer> chestState = new HashMap<>();
    /** The chosen option id of a chest, keyed nodeId#rewardId. */
    private final Map<String, String> chestChoice = new HashMap<>();
    /** Delivered counts, keyed nodeId#acceptName. */
    private final Map<String, Integer> delivered = new HashMap<>();
    private final Set<Identifier> discoveredMobs = new HashSet<>();
    /**
     * Set by readRites and saved only when true.
     */
    private boolean ritesRead;
    /**
     * Not written by writeNbt, not reset by clear and not copied by copyFrom, so it lives only as
     * long as this object.
     */
    private GlobalPos tableAt;
    /**
     * Like tableAt, it is kept out of NBT, clear and copyFrom.
     */
    private int lastOfferTick = -1;

    /** Where this player's table stands, with its dimension. */
    public GlobalPos tableAt() {
        return tableAt;
    }

    public void setTableAt(GlobalPos pos) {
        tableAt = pos;
    }

    /** -1 until set. */
    public int lastOfferTick() {
        return lastOfferTick;
    }

    public void setLastOfferTick(int tick) {
        lastOfferTick = tick;
    }


    /**
     * Saved as identifier strings; scan returns true only when the seed is new.
     */
    private final Set<Identifier> scannedSeeds = new HashSet<>();
    /**
     * Cleared by clearDiscovery and copied by copyFrom.
     */
    private final Set<Item> discoveredItems = new HashSet<>();

    /**
     * A missing node counts as zero, so no entry is needed before the first stroke.
     */
    public double getProgress(String nodeId) {
        return progress.getOrDefault(nodeId, 0.0);
    }

    public double getSpill(String nodeId) {
        return spillGot.getOrDefault(nodeId, 0.0);
    }

    /** Adds a non-negative stroke, capped at cap; returns how much was actually added. */
    public double addProgress(String nodeId, double stroke, double cap) {
        double had = getProgress(nodeId);
        // A negative stroke becomes zero. For example, had 3, stroke 5 and cap 6 give now 6 and a
        // return of 3. If had already exceeds cap, now drops to cap and the return is negative.
        double now = Math.min(cap, had + Math.max(0, stroke));
        // Puts even when nothing changed, so a zero stroke still creates a row that writeNbt will
        // save.
        progress.put(nodeId, now);
        return now - had;
    }

    /** Adds spill to both spill and progress, limited to the share of cap not yet spilled and to what is left of cap; returns the amount added. */
    public double addSpill(String nodeId, double stroke, double share, double cap) {
        // A non-positive stroke or cap adds nothing and leaves both maps untouched.
        if (stroke <= 0 || cap <= 0) {
            return 0;
        }
        // Takes the smallest of the stroke, the unspent spill allowance and the room left below
        // cap, each floored at zero. For example, share 0.25, cap 100, spill 20, progress 90 and
        // stroke 10 give an allowance of 5 and room of 10, so 5 is applied.
        double applied = Math.min(stroke, Math.min(Math.max(0, share * cap - getSpill(nodeId)), Math.max(0, cap - getProgress(nodeId))));
        if (applied <= 0) {
            return 0;
        }
        // Spill and progress rise by the same amount, keeping the spilled part counted inside
        // progress.
        spillGot.merge(nodeId, applied, Double::sum);
        progress.merge(nodeId, applied, Double::sum);
        return applied;
    }

    /** The key of an accept; tags get a leading '#'. */
    public static String acceptName(PracticeNode.Accept accept) {
        // A tag and a plain matcher can share the same text, so the prefix keeps their delivery
        // keys apart.
        return (accept.isTag() ? "#" : "") + accept.matcher();
    }

    public int getDelivered(String nodeId, PracticeNode.Accept accept) {
        // The key is nodeId#acceptName, so a tag accept gives two '#' in a row, as in node##name;
        // namesAccept splits at the first '#' to undo this.
        return delivered.getOrDefault(nodeId + "#" + acceptName(accept), 0);
    }

    public void addDelivered(String nodeId, PracticeNode.Accept accept, int amount) {
        // Zero or negative amounts are ignored, so counts only grow until clearPractice or readNbt
        // resets them.
        if (amount > 0) {
            delivered.merge(nodeId + "#" + acceptName(accept), amount, Integer::sum);
        }
    }

    public boolean isRevealed(String key) {
        return revealed.contains(key);
    }

    /** True the first time the key is revealed, false if it already was. */
    public boolean setRevealed(String key) {
        return revealed.add(key);
    }

    public Set<String> revealedIds() {
        return Collections.unmodifiableSet(revealed);
    }

    /**
     * Shared by chest state and chest choice; namesChest reverses it by splitting at the first
     * '#'.
     */
    public static String chestKey(String nodeId, String rewardId) {
        return nodeId + "#" + rewardId;
    }

    public int chestState(String nodeId, String rewardId) {
        // An unset chest reads as 0, which matches ChestView.CLOSED.
        return chestState.getOrDefault(chestKey(nodeId, rewardId), 0);
    }

    public void setChestState(String nodeId, String rewardId, int state) {
        chestState.put(chestKey(nodeId, rewardId), state);
    }

    public String chestChoice(String nodeId, String rewardId) {
        // An unset choice reads as an empty string, which ChestView.chosenIndex treats as nothing
        // chosen.
        return chestChoice.getOrDefault(chestKey(nodeId, rewardId), "");
    }

    public void setChestChoice(String nodeId, String rewardId, String spec) {
        chestChoice.put(chestKey(nodeId, rewardId), spec);
    }

    public boolean scan(Identifier seedId) {
        return scannedSeeds.add(seedId);
    }

    public Set<Identifier> seeds() {
        return Collections.unmodifiableSet(scannedSeeds);
    }

    public boolean isDiscovered(Item item) {
        return discoveredItems.contains(item);
    }

    /** The live, modifiable set; it is not saved. */
    public Set<Item> discoveredItemsLive() {
        return discoveredItems;
    }

    public boolean hasDiscoveredMob(Identifier type) {
        return discoveredMobs.contains(type);
    }

    public boolean hasReadRites() {
        return ritesRead;
    }

    /** True only on the first call. */
    public boolean readRites() {
        boolean earlier = ritesRead;
        ritesRead = true;
        return !earlier;
    }

    /** True if the mob was not discovered before. */
    public boolean discoverMob(Identifier type) {
        return discoveredMobs.add(type);
    }

    public Set<Identifier> discoveredMobs() {
        return Collections.unmodifiableSet(discoveredMobs);
    }

    /**
     * Leaves ritesRead alone, and clearPractice does not reset it either; only readNbt and
     * copyFrom overwrite it.
     */
    public void clearDiscovery() {
        scannedSeeds.clear();
        discoveredItems.clear();
        discoveredMobs.clear();
    }

    /** Clears all practice progress, leaving discoveries. */
    public void clearPractice() {
        progress.clear();
        spillGot.clear();
        revealed.clear();
        chestState.clear();
        chestChoice.clear();
        delivered.clear();
    }

    /**
     * Each section is written only when non-empty, and the root only when something was written,
     * so an untouched player adds no tag. tableAt, lastOfferTick and discovered items are never
     * written.
     */
    public void writeNbt(CompoundTag tag) {
        CompoundTag practice = new CompoundTag();
        if (!progress.isEmpty()) {
            CompoundTag map = new CompoundTag();
            // Map keys become compound keys directly, so node ids and composite keys round-trip
            // unchanged.
            progress.forEach(map::putDouble);
            practice.put("progress", map);
        }
        if (!spillGot.isEmpty()) {
            CompoundTag map = new CompoundTag();
            spillGot.forEach(map::putDouble);
            practice.put("spill", map);
        }
        if (!revealed.isEmpty()) {
            ListTag list = new ListTag();
            for (String id : revealed) {
                list.add(StringTag.valueOf(id));
            }
            practice.put("revealed", list);
        }
        if (!chestState.isEmpty()) {
            CompoundTag nbt = new CompoundTag();
            chestState.forEach(nbt::putInt);
            practice.put("chests", nbt);
        }
        if (!chestChoice.isEmpty()) {
            CompoundTag nbt = new CompoundTag();
            chestChoice.forEach(nbt::putString);
            practice.put("chest_choice", nbt);
        }
        if (!delivered.isEmpty()) {
            CompoundTag counts = new CompoundTag();
            delivered.forEach(counts::putInt);
            practice.put("delivered", counts);
        }
        if (!scannedSeeds.isEmpty()) {
            ListTag list = new ListTag();
            for (Identifier id : scannedSeeds) {
                list.add(StringTag.valueOf(id.toString()));
            }
            practice.put("seeds", list);
        }
        if (!discoveredMobs.isEmpty()) {
            ListTag list = new ListTag();
            for (Identifier id : discoveredMobs) {
                list.add(StringTag.valueOf(id.toString()));
            }
            practice.put("discovered_mobs", list);
        }
        if (ritesRead) {
            practice.putBoolean("rites_read", true);
        }
        // When the root is skipped, readNbt finds no ROOT and leaves everything cleared.
        if (!practice.isEmpty()) {
            tag.put(ROOT, practice);
        }
    }

    public void readNbt(CompoundTag tag) {
        // Clearing first means that sections missing from the tag end up empty instead of keeping
        // old values; tableAt and lastOfferTick are not touched.
        clear();
        if (!tag.contains(ROOT)) {
            return;
        }
        CompoundTag practice = tag.getCompoundOrEmpty(ROOT);
        if (practice.contains("progress")) {
            CompoundTag map = practice.getCompoundOrEmpty("progress");
            for (String key : map.keySet()) {
                // An entry of the wrong type falls back to 0.0 rather than failing the load.
                progress.put(key, map.getDoubleOr(key, 0.0));
            }
        }
        if (practice.contains("spill")) {
            CompoundTag map = practice.getCompoundOrEmpty("spill");
            for (String key : map.keySet()) {
                spillGot.put(key, map.getDoubleOr(key, 0.0));
            }
        }
        if (practice.contains("revealed")) {
            ListTag list = practice.getListOrEmpty("revealed");
            for (int i = 0; i < list.size(); i++) {
                revealed.add(list.getStringOr(i, ""));
            }
        }
        if (practice.contains("chests")) {
            CompoundTag nbt = practice.getCompoundOrEmpty("chests");
            for (String key : nbt.keySet()) {
                chestState.put(key, nbt.getIntOr(key, 0));
            }
        }
        if (practice.contains("chest_choice")) {
            CompoundTag nbt = practice.getCompoundOrEmpty("chest_choice");
            for (String key : nbt.keySet()) {
                chestChoice.put(key, nbt.getStringOr(key, ""));
            }
        }
        if (practice.contains("delivered")) {
            CompoundTag counts = practice.getCompoundOrEmpty("delivered");
            for (String key : counts.keySet()) {
                delivered.put(key, counts.getIntOr(key, 0));
            }
        }
        // Runs after chests, choices and deliveries are loaded and before the discovery sections,
        // which it does not touch; progress, spill and reveals are never pruned.
        pruneToBook();
        if (practice.contains("seeds")) {
            ListTag list = practice.getListOrEmpty("seeds");
            for (int i = 0; i < list.size(); i++) {
                // tryParse gives null for strings that are not valid identifiers, and those
                // entries are skipped.
                Identifier id = Identifier.tryParse(list.getStringOr(i, ""));
                if (id != null) {
                    scannedSeeds.add(id);
                }
            }
        }
        if (practice.contains("discovered_mobs")) {
            ListTag list = practice.getListOrEmpty("discovered_mobs");
            for (int i = 0; i < list.size(); i++) {
                Identifier id = Identifier.tryParse(list.getStringOr(i, ""));
                if (id != null) {
                    discoveredMobs.add(id);
                }
            }
        }
        // An absent flag reads as false, matching writeNbt, which stores the flag only when it is
        // true.
        ritesRead = practice.getBooleanOr("rites_read", false);
    }

    /** Removes saved chest, choice and delivery rows whose node, reward or accept the current book no longer has. */
    private void pruneToBook() {
        // Reads whichever graph the manager last published, so the most recent reload decides
        // which rows survive.
        PracticeGraph book = PracticeGraphManager.INSTANCE.graph();
        if (book == null) {
            return;
        }
        // One count covers all three maps, so the message is logged at most once.
        int dropped = 0;
        // Removing through the iterator allows deletion while looping over the entry set.
        for (Iterator<Map.Entry<String, Integer>> it = chestState.entrySet().iterator(); it.hasNext(); ) {
            if (!namesChest(book, it.next().getKey())) {
                it.remove();
                dropped++;
            }
        }
        for (Iterator<Map.Entry<String, String>> it = chestChoice.entrySet().iterator(); it.hasNext(); ) {
            if (!namesChest(book, it.next().getKey())) {
                it.remove();
                dropped++;
            }
        }
        for (Iterator<Map.Entry<String, Integer>> it = delivered.entrySet().iterator(); it.hasNext(); ) {
            if (!namesAccept(book, it.next().getKey())) {
                it.remove();
                dropped++;
            }
        }
        if (dropped > 0) {
            MelviNia.LOGGER.info("[practice] {} saved chest rows named what the book no longer has; they are removed", dropped);
        }
    }

    private static boolean namesChest(PracticeGraph book, String key) {
        // A key without '#' cannot name a chest and is dropped.
        int sep = key.indexOf('#');
        if (sep < 0) {
            return false;
        }
        // The node id is everything before the first '#' and the reward id everything after; for
        // example, key a#b is kept only if node a has a reward with id b.
        PracticeNode node = book.node(key.substring(0, sep));
        if (node == null) {
            return false;
        }
        String rewardId = key.substring(sep + 1);
        for (PracticeNode.Reward reward : node.rewards) {
            if (reward.id().equals(rewardId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean namesAccept(PracticeGraph book, String key) {
        int sep = key.indexOf('#');
        if (sep < 0) {
            return false;
        }
        PracticeNode node = book.node(key.substring(0, sep));
        if (node == null) {
            return false;
        }
        // The remainder keeps the tag prefix, so it is compared with acceptName rather than with
        // the raw matcher.
        String name = key.substring(sep + 1);
        for (PracticeNode.Accept accept : node.accepts) {
            if (acceptName(accept).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Replaces this data with a copy of another's; the table position and offer tick are not copied. */
    public void copyFrom(PlayerPracticeData from) {
        // Clearing first makes this a replacement rather than a merge; ritesRead is overwritten as
        // well.
        clear();
        // Entries go into this object's own collections, so later changes to one object's maps do
        // not show in the other's.
        progress.putAll(from.progress);
        spillGot.putAll(from.spillGot);
        revealed.addAll(from.revealed);
        chestState.putAll(from.chestState);
        chestChoice.putAll(from.chestChoice);
        delivered.putAll(from.delivered);
        discoveredMobs.addAll(from.discoveredMobs);
        scannedSeeds.addAll(from.scannedSeeds);
        discoveredItems.addAll(from.discoveredItems);
        ritesRead = from.ritesRead;
    }

    /** Clears practice progress and discoveries. */
    public void clear() {
        // Runs both halves; tableAt, lastOfferTick and ritesRead are left unchanged.
        clearPractice();
        clearDiscovery();
    }
}
