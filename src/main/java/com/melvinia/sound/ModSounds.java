/*
 * Declares the mod's custom sound events as static constants, each built and registered by event()
 * while the class initializes. Because every initializer calls Reg.register, loading the class
 * (for example by calling the empty register()) is what puts all of them into the sound-event
 * registry.
 */
package com.melvinia.sound;

import com.melvinia.platform.Reg;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Custom sound definitions. */
public final class ModSounds {
    private ModSounds() {}

    /**
     * Static initializers run in declaration order, so the events are registered in the order
     * listed here.
     */
    public static final SoundEvent KOBALOS_HURT = event("entity.kobalos.hurt");
    public static final SoundEvent KOBALOS_DEATH = event("entity.kobalos.death");
    public static final SoundEvent KOBALOS_SPOT = event("entity.kobalos.spot");
    public static final SoundEvent KOBALOS_CONFUSED = event("entity.kobalos.confused");
    public static final SoundEvent KOBALOS_LAUGH = event("entity.kobalos.laugh");
    public static final SoundEvent SHADE_IDLE = event("entity.shade.idle");
    public static final SoundEvent SHADE_HURT = event("entity.shade.hurt");
    public static final SoundEvent SHADE_DEATH = event("entity.shade.death");
    public static final SoundEvent SHADE_DRAIN = event("entity.shade.drain");
    public static final SoundEvent SHADE_BLINK = event("entity.shade.blink");
    public static final SoundEvent SHADE_BLINK_WING = event("entity.shade.blink_wing");
    public static final SoundEvent SHADE_ROAR = event("entity.shade.roar");

    public static final SoundEvent SHADE_WING_FLAP = event("entity.shade.wing_flap");
    public static final SoundEvent CARD_DISCOVERY = event("card.discovery");

    /**
     * All ids share the "melvinia" namespace. A variable-range event's audible distance scales
     * with the volume it is played at.
     */
    private static SoundEvent event(String path) {
        // Example: the path "card.discovery" becomes the id melvinia:card.discovery, which is used
        // both as the registry key and as the event's own location.
        Identifier id = Identifier.fromNamespaceAndPath("melvinia", path);
        return Reg.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    /** Class-load anchor. {@link Reg} registers these eagerly at declaration. */
    public static void register() { /* no-op */ }
}
