package com.melvinia.reveal;

import net.minecraft.core.BlockPos;

/** A structure site to highlight: its kind and position. */
public record RevealSite(Kind kind, BlockPos pos) {
    /** The ordinal is the id read by {@link #byId}. */
    public enum Kind {
        /**
         * Declaration order sets the ids, so reordering changes what byId returns.
         */
        FRACTURE(RevealColors.FRACTURE),
        ANCIENT_CITY(RevealColors.ANCIENT_CITY),
        METEORITE(RevealColors.METEORITE);

        private final int rgb;

        Kind(int rgb) {
            this.rgb = rgb;
        }

        /** The kind's tint (0xRRGGBB). */
        public int rgb() {
            return rgb;
        }

        /** Unknown ids fall back to FRACTURE. */
        public static Kind byId(int id) {
            Kind[] values = values();
            // Negative or too-large ids give FRACTURE.
            return id >= 0 && id < values.length ? values[id] : FRACTURE;
        }
    }
}
