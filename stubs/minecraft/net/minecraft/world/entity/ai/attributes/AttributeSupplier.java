// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

// Base values per attribute; holders are resolved only when a value is asked for (mod holders bind late).
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> bases;

    private AttributeSupplier(Map<Holder<Attribute>, Double> bases) {
        this.bases = bases;
    }

    public static Builder builder() {
        return new Builder();
    }

    private Map.Entry<Holder<Attribute>, Double> find(Holder<Attribute> attribute) {
        for (Map.Entry<Holder<Attribute>, Double> e : bases.entrySet()) {
            if (e.getKey() == attribute || e.getKey().value() == attribute.value()) return e;
        }
        return null;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return find(attribute) != null;
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        Map.Entry<Holder<Attribute>, Double> e = find(attribute);
        if (e == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return e.getValue() != null ? e.getValue() : attribute.value().getDefaultValue();
    }

    Map<Holder<Attribute>, Double> bases() {
        return bases;
    }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> bases = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            bases.putIfAbsent(attribute, null);
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            bases.put(attribute, value);
            return this;
        }

        // Copies another supplier's entries over this one (a type's own supplier over the living base).
        public Builder combine(AttributeSupplier other) {
            other.bases.forEach((h, v) -> {
                if (v != null || !bases.containsKey(h)) bases.put(h, v);
            });
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(new LinkedHashMap<>(bases));
        }
    }
}
