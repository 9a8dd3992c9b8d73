/*
 * Immutable records that carry one node's display state, its accepted inputs and its reward chests
 * to the client screen, along with int codes for node kinds, node states and chest states.
 */
package com.melvinia.practice;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** What the client is shown of one practice node, as seen from one player's state. */
public record NodeView(String id, String label, int kind, int state, int uiX, int uiY, String parent, List<String> prev, float cost, float progress, List<AcceptView> accepts, String mobId, String page, float share, List<ChestView> chests, boolean summon, boolean exact) {

    /**
     * True when any chest is ready but still CLOSED or OPENED; this relies on the chest state
     * codes rising from CLOSED to TAKEN.
     */
    public boolean chestWaiting() {
        for (ChestView chest : chests) {
            if (chest.ready() && chest.state() < ChestView.TAKEN) {
                return true;
            }
        }
        return false;
    }


    public static final int KIND_MOB = 0;
    public static final int KIND_REWARD = 1;
    public static final int KIND_MODIFIER = 2;
    public static final int KIND_MILESTONE = 3;

    public static final int STATE_STUDYABLE = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_NEED_DISCOVERY = 3;
    public static final int STATE_LOCKED = 4;
    public static final int STATE_MYSTERY = 5;
    public static final int STATE_DORMANT = 6;
    public static final int STATE_MILESTONE_READY = 7;

    public record AcceptView(String spec, boolean isTag, float value, int have) {
    }

    public record ChestView(String id, boolean ready, int state, boolean pick, List<List<ItemStack>> options, List<String> optionIds, String chosen, List<String> names) {

        public static final int CLOSED = 0;
        public static final int OPENED = 1;
        public static final int TAKEN = 2;

        /** Index of the chosen option; -1 when nothing is chosen or the choice is not among the options. */
        public int chosenIndex() {
            return chosen.isEmpty() ? -1 : optionIds.indexOf(chosen);
        }

        public ItemStack face(int index) {
            // An index outside the options, including the -1 that chosenIndex returns, gives an
            // empty list instead of throwing, so the face is ItemStack.EMPTY.
            List<ItemStack> gifts = index >= 0 && index < options.size() ? options.get(index) : List.of();
            return gifts.isEmpty() ? ItemStack.EMPTY : gifts.get(0);
        }

        public List<ItemStack> gifts(int index) {
            // Uses the same bounds check as face but returns every stack of the option rather than
            // only the first.
            return index >= 0 && index < options.size() ? options.get(index) : List.of();
        }
    }
}
