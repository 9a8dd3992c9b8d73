// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

// An entity's attribute instances, keyed by the attribute itself so any holder of it finds them; the syncable ones
// that changed wait to be sent to the clients.
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new IdentityHashMap<>();
    private final Set<AttributeInstance> attributesToSync = new LinkedHashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.bases().forEach((holder, base) -> {
            Attribute attribute = holder.value();
            instances.put(attribute, new AttributeInstance(holder, base != null ? base : attribute.getDefaultValue(), this::onAttributeModified));
        });
    }

    private void onAttributeModified(AttributeInstance instance) {
        if (instance.getAttribute().value().isClientSyncable()) attributesToSync.add(instance);
    }

    /** The syncable instances changed since the set was last cleared (the sender clears it). */
    public Set<AttributeInstance> getAttributesToSync() {
        return attributesToSync;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute.value());
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute.value());
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.getBaseValue();
    }

}
