// Stand-in for Accessories: an entity's slots, and what wearing a stack does to the entity's attributes.
package io.wispforest.accessories.impl;

import io.wispforest.accessories.api.AccessoriesAPI;
import io.wispforest.accessories.api.AccessoriesCapability;
import io.wispforest.accessories.api.AccessoriesContainer;
import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.events.AdjustAttributeModifierCallback;
import io.wispforest.accessories.api.slot.SlotReference;
import io.wispforest.accessories.api.slot.SlotType;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

public final class AccessoriesCapabilityImpl implements AccessoriesCapability {
    private static final Map<LivingEntity, AccessoriesCapabilityImpl> BY_ENTITY = Collections.synchronizedMap(new WeakHashMap<>());
    private final LivingEntity entity;
    private final Map<String, AccessoriesContainer> containers = new LinkedHashMap<>();

    private AccessoriesCapabilityImpl(LivingEntity entity) {
        this.entity = entity;
    }

    public static AccessoriesCapabilityImpl of(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, AccessoriesCapabilityImpl::new);
    }

    /** One container of one place per slot; a slot that later data adds gets its container when next asked. */
    @Override
    public Map<String, AccessoriesContainer> getContainers() {
        for (SlotType slot : AccessoriesAPI.getAllSlots()) containers.computeIfAbsent(slot.name(), name -> {
            ExpandedSimpleContainer accessories = new ExpandedSimpleContainer(1, (index, old, now) -> changed(new SlotReference(entity, name, index), old, now));
            return () -> accessories;
        });
        return containers;
    }

    /** The old stack's modifiers leave the wearer and the new stack's join it, each as the callback's listeners build them. */
    private void changed(SlotReference reference, ItemStack old, ItemStack now) {
        modifiers(old, reference).getStackable().forEach((attribute, modifier) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.removeModifier(modifier.id());
        });
        modifiers(now, reference).getStackable().forEach((attribute, modifier) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.addTransientModifier(modifier);
        });
    }

    private static AccessoryAttributeBuilder modifiers(ItemStack stack, SlotReference reference) {
        AccessoryAttributeBuilder builder = new AccessoryAttributeBuilder();
        if (!stack.isEmpty()) AdjustAttributeModifierCallback.EVENT.invoker().adjustAttributes(stack, reference, builder);
        return builder;
    }
}
