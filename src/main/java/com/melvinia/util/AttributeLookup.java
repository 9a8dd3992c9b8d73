package com.melvinia.util;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Resolves attribute identifiers to {@link Attribute} holders across id formats.
 *
 * <p>{@link #holder} accepts both the registered id and dotted legacy forms such as
 * {@code minecraft:generic.X}; {@link #canonical} returns the registry key of the resolved
 * holder, so different spellings of one attribute collapse to a single id.
 */
public final class AttributeLookup {

    private AttributeLookup() {}

    /**
     * Resolve an id to a holder. Tries the id verbatim first, then, for {@code minecraft} ids with a
     * dotted path, the part after the first dot ({@code generic.X} / {@code player.X} -> {@code X}).
     * Returns empty if nothing matches.
     */
    public static Optional<Holder<Attribute>> holder(Identifier id) {
        // The verbatim id wins, so a registered id that contains a dot is never rewritten.
        Optional<Holder.Reference<Attribute>> exact = BuiltInRegistries.ATTRIBUTE.get(id);
        // Optional.of widens the Reference to Holder. The alias branch below does the same with a
        // cast.
        if (exact.isPresent()) return Optional.of(exact.get());

        // Old-format aliases (only for a "name.field" path under the default namespace).
        String path = id.getPath();
        int dot = path.indexOf('.');
        if (id.getNamespace().equals("minecraft") && dot >= 0) {
            // Only the part after the first dot is kept: minecraft:generic.max_health tries
            // minecraft:max_health. Other namespaces get no alias lookup.
            return BuiltInRegistries.ATTRIBUTE.get(Identifier.withDefaultNamespace(path.substring(dot + 1)))
                    .map(ref -> (Holder<Attribute>) ref);
        }
        return Optional.empty();
    }

    /**
     * Returns the registry key of the attribute the id resolves to, else the input unchanged.
     */
    public static Identifier canonical(Identifier id) {
        // An id that resolves to nothing comes back as given, so the result does not prove the
        // attribute is registered.
        return holder(id)
                .flatMap(Holder::unwrapKey)
                .map(ResourceKey::identifier)
                .orElse(id);
    }
}
