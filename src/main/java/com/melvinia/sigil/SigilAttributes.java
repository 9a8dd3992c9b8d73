package com.melvinia.sigil;

import com.melvinia.component.ModComponents;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.AttributeNames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Turns a sigil's attribute id into a registered attribute and its display
 * forms. Results are cached per id, misses included.
 */
public final class SigilAttributes {
    private SigilAttributes() {}

    /** Resolved ids by input; misses are stored as {@link #NONE}, so an
     *  attribute registered after a miss is not seen for that id. */
    private static final Map<String, Identifier> CACHE = new ConcurrentHashMap<>();
    /** The cached-miss marker; never returned to callers. */
    private static final Identifier NONE = Identifier.fromNamespaceAndPath("melvinia", "none");

    /** @return the registered attribute id, or null if nothing matches. */
    public static Identifier resolve(String attributeId) {
        if (attributeId == null || attributeId.isEmpty()) return null;
        Identifier hit = CACHE.get(attributeId);
        // This is an identity check. A probed id equal to melvinia:none is a different object,
        // so only the marker reads as a miss.
        if (hit != null) return hit == NONE ? null : hit;
        Identifier resolved = probe(attributeId);
        // Concurrent first lookups of one id may both probe. Each stores the same result.
        CACHE.put(attributeId, resolved == null ? NONE : resolved);
        return resolved;
    }

    private static Identifier probe(String attributeId) {
        // An id containing a colon never goes through the short-id candidates below.
        if (attributeId.indexOf(':') >= 0) {
            // Fully-qualified ids are only checked exactly as written.
            Identifier full = Identifier.tryParse(attributeId);
            return full != null && BuiltInRegistries.ATTRIBUTE.containsKey(full) ? full : null;
        }
        // Short ids: the mod's and vanilla's generic. paths, vanilla's player. path,
        // then the bare path in both namespaces, first match wins.
        for (String candidate : new String[]{
                "melvinia:generic." + attributeId,
                "minecraft:generic." + attributeId,
                "minecraft:player." + attributeId,
                "melvinia:" + attributeId,
                "minecraft:" + attributeId}) {
            // tryParse yields null for invalid characters, so such a candidate is skipped.
            Identifier found = Identifier.tryParse(candidate);
            if (found != null && BuiltInRegistries.ATTRIBUTE.containsKey(found)) return found;
        }
        return null;
    }

    /** The attribute's display text, or the raw id when it does not resolve. */
    public static Component text(ModComponents.SigilData slot) {
        Identifier id = resolve(slot.attributeId());
        // An unresolved id is shown as its raw text.
        return id != null ? AttributeNames.text(id) : Component.literal(slot.attributeId());
    }

    public static String displayName(ModComponents.SigilData slot) {
        Identifier id = resolve(slot.attributeId());
        // Falls back to the raw id, as text() does.
        return id != null ? AttributeFormat.getDisplayName(id) : slot.attributeId();
    }

    /** The attribute id of the stack's sigil data, or null when absent. */
    public static String attributeId(ItemStack stack) {
        ModComponents.SigilData slot = stack.get(ModComponents.SIGIL_DATA);
        return slot != null ? slot.attributeId() : null;
    }
}
