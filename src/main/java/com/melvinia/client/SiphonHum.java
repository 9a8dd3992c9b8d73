package com.melvinia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The siphon's sound — a soft looping hum at the holder that rises as the drain
 * builds. Lives while the holder's link stays live, and stops a few ticks after it lapses. */
public final class SiphonHum extends AbstractTickableSoundInstance {
    private final int holderId;
    private int silentTicks = 0;

    SiphonHum(int holderId) {
        super(SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.holderId = holderId;
        // Looping with no delay, so the hum plays on continuously until stop().
        this.looping = true;
        this.delay = 0;
        this.volume = 0.12f;
        this.pitch = 0.9f;
        // Positions the sound at construction so it starts at the holder when loaded.
        place();
    }

    /** At the holder's eye height; false if the holder isn't loaded. */
    private boolean place() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        Entity h = mc.level.getEntity(holderId);
        if (h == null) return false;
        this.x = h.getX();
        this.y = h.getEyeY();
        this.z = h.getZ();
        return true;
    }

    @Override
    public void tick() {
        // links() also sweeps expired links, so a link stops counting 700 ms after its last sync.
        boolean linked = SiphonClientState.links().containsKey(holderId);
        // Needs both a loaded holder and a live link. Either one failing counts as a silent tick.
        if (place() && linked) {
            silentTicks = 0;
            // Rises with how long the holder has been using the item; full when not using one.
            float pull = Minecraft.getInstance().level.getEntity(holderId) instanceof LivingEntity h
                    && h.isUsingItem()
                    ? Mth.clamp(h.getTicksUsingItem() / 20f, 0f, 1f) : 1f;
            // Volume runs 0.10..0.20 and pitch 0.85..1.05; e.g. 10 ticks of use gives pull 0.5,
            // volume 0.15 and pitch 0.95.
            this.volume = 0.10f + 0.10f * pull;
            this.pitch = 0.85f + 0.20f * pull;
        } else if (++silentTicks > 3) {
            SiphonClientState.humEnded(holderId);
            this.stop();
        }
    }
}
