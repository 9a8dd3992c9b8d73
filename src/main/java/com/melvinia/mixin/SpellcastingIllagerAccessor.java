/*
 * Exposes SpellcasterIllager's static synced spell-casting data key, so other code can read or set
 * the casting state byte.
 */
package com.melvinia.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpellcasterIllager.class)
public interface SpellcastingIllagerAccessor {

    @Accessor("DATA_SPELL_CASTING_ID")
    static EntityDataAccessor<Byte> melvinia$getSpellData() {
        throw new AssertionError();
    }
}
