package com.melvinia.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin accessor interface to read and write the private {@code age} field on {@link ItemEntity}.
 */
@Mixin(ItemEntity.class)
public interface ItemEntityAgeAccessor {
    /**
     * Generated getter; cast an ItemEntity to this interface to call it.
     */
    @Accessor("age")
    int melvinia$getItemAge();

    /**
     * Generated setter for the same field.
     */
    @Accessor("age")
    void melvinia$setItemAge(int age);
}
