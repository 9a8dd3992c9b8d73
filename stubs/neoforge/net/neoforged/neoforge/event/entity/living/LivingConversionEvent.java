// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Pre extends LivingConversionEvent implements ICancellableEvent {
        private final EntityType<?> outcome;

        public Pre(LivingEntity entity, EntityType<?> outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public EntityType<?> getOutcome() {
            return outcome;
        }
    }

    // Posted once the converted entity has replaced the old one.
    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome() {
            return outcome;
        }
    }
}
