/*
 * The Holder overload unwraps its SoundEvent and delegates to the SoundEvent overload, so the
 * null-client check and the UI sound instance are built in one place.
 */
package com.melvinia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

// Plays a sound on the UI channel, if there is a client.
public final class UiSound {
    private UiSound() {}

    public static void play(Minecraft mc, SoundEvent sound, float pitch, float volume) {
        // forUI takes pitch before volume, matching this method's parameter order.
        if (mc != null) mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    public static void play(Minecraft mc, Holder<SoundEvent> sound, float pitch, float volume) {
        play(mc, sound.value(), pitch, volume);
    }
}
