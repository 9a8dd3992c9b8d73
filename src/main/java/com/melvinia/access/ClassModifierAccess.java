/*
 * Declares a visitor-style hook: given an EquipmentSlot, an implementer feeds Attribute and
 * AttributeModifier pairs to the supplied BiConsumer.
 */
package com.melvinia.access;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public interface ClassModifierAccess {
    void melvinia$forEachClassModifier(EquipmentSlot slot,
                                           BiConsumer<Attribute, AttributeModifier> modifier);
}
