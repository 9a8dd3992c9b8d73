// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api.attributes;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Gathers modifiers per attribute in the order added, keeping an identical repeated pair once.
 */
public class AccessoryAttributeBuilder {
    private final Multimap<Holder<Attribute>, AttributeModifier> stackable = LinkedHashMultimap.create();

    public AccessoryAttributeBuilder addStackable(Holder<Attribute> attribute, AttributeModifier modifier) {
        stackable.put(attribute, modifier);
        return this;
    }

    public Multimap<Holder<Attribute>, AttributeModifier> getStackable() {
        return stackable;
    }
}
