// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

// Sounds are noted, not heard: played() lists every sound started; tickable ones tick until they stop.
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<AbstractTickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (sound instanceof AbstractTickableSoundInstance t) ticking.add(t);
    }

    public void tick() {
        for (AbstractTickableSoundInstance t : List.copyOf(ticking)) {
            t.tick();
            if (t.isStopped()) ticking.remove(t);
        }
    }
}
