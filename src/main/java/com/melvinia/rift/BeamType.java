/*
 * Five beam kinds, each fixing a display name, a red/green/blue colour with components from 0 to
 * 1, a chat formatting and the sound played on collection. Callers read these through plain
 * getters or draw one kind at random. For example, SWIFTNESS mixes full red and green with a
 * little blue (1.0, 1.0, 0.2).
 */
package com.melvinia.rift;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public enum BeamType {
    WRATH("Wrath", 1.0f, 0.2f, 0.2f, ChatFormatting.RED, SoundEvents.BLAZE_SHOOT),
    VITALITY("Vitality", 0.2f, 1.0f, 0.2f, ChatFormatting.GREEN, SoundEvents.PLAYER_LEVELUP),
    SWIFTNESS("Swiftness", 1.0f, 1.0f, 0.2f, ChatFormatting.YELLOW, SoundEvents.HORSE_GALLOP),
    IMMUNITY("Immunity", 0.2f, 0.4f, 1.0f, ChatFormatting.BLUE, SoundEvents.ENCHANTMENT_TABLE_USE),
    /**
     * The constructor takes a plain SoundEvent, so GENERIC_EAT is unwrapped with value() here,
     * unlike the other constants.
     */
    FEAST("Feast", 1.0f, 0.6f, 0.1f, ChatFormatting.GOLD, SoundEvents.GENERIC_EAT.value());

    private final String displayName;
    private final float red;
    private final float green;
    private final float blue;
    private final ChatFormatting formatting;
    private final SoundEvent collectSound;

    BeamType(String displayName, float red, float green, float blue, ChatFormatting formatting, SoundEvent collectSound) {
        this.displayName = displayName;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.formatting = formatting;
        this.collectSound = collectSound;
    }

    public String getDisplayName() { return displayName; }
    public float getRed() { return red; }
    public float getGreen() { return green; }
    public float getBlue() { return blue; }
    public ChatFormatting getFormatting() { return formatting; }
    public SoundEvent getCollectSound() { return collectSound; }

    /**
     * Draws uniformly over every constant through ThreadLocalRandom, so no Random instance is
     * shared between threads; values() returns a fresh array on each call.
     */
    public static BeamType random() {
        BeamType[] types = values();
        return types[ThreadLocalRandom.current().nextInt(types.length)];
    }
}
