package com.melvinia.util;

import net.minecraft.world.inventory.ContainerData;

/**
 * 16/16 packing for menu properties. Wide values ride as
 * {@code join(lowHalf, highHalf)}; narrower values leave the high half zero.
 */
public final class PropertyWords {
    private PropertyWords() {}

    /** The low 16 bits. */
    public static int low(int value) {
        return value & 0xFFFF;
    }

    /** The high 16 bits. */
    public static int high(int value) {
        // The mask after the arithmetic shift keeps the result within 0..65535. For example, -1
        // gives 0xFFFF for both halves, and join restores -1.
        return (value >> 16) & 0xFFFF;
    }

    /**
     * Reassemble the word from its halves. Both halves are masked before packing.
     */
    public static int join(int low, int high) {
        // Masking low stops its upper bits from overwriting the high half.
        return ((high & 0xFFFF) << 16) | (low & 0xFFFF);
    }

    /** Read two slots and rejoin them. */
    public static int join(ContainerData data, int lowSlot, int highSlot) {
        return join(data.get(lowSlot), data.get(highSlot));
    }
}
