package com.melvinia.util;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Shared mapping from an attribute id to its lookup key, translation key and display name.
 */
public final class AttributeNames {

    private AttributeNames() {}

    /** Strip a leading legacy {@code generic.} prefix; everything else is returned unchanged. */
    public static String stripGeneric(String path) {
        // Unlike key, this leaves a player. prefix in place. nameKey and fallback use this
        // narrower strip.
        return path.startsWith("generic.") ? path.substring("generic.".length()) : path;
    }

    /**
     * Whether an attribute is inverted -- where a <em>lower</em> raw value is the better effect.
     */
    public static boolean isInverted(Identifier id) {
        // Matches on the stripped key and ignores the namespace, so minecraft:generic.gravity and
        // a gravity path in any namespace both count as inverted.
        return switch (key(id)) {
            case "gravity", "water_gravity", "fall_damage_multiplier", "burning_time" -> true;
            default -> false;
        };
    }

    /**
     * The lookup key an attribute resolves under: its path with a leading {@code generic.}
     * or {@code player.} prefix stripped, other paths verbatim.
     */
    public static String key(Identifier id) {
        String path = id.getPath();
        if (path.startsWith("generic.")) return path.substring("generic.".length());
        if (path.startsWith("player.")) return path.substring("player.".length());
        return path;
    }

    /**
     * The translation key for an attribute's display name: {@code attribute.name.<path>}
     * for minecraft ids, or {@code attribute.name.{namespace}.{stripped path}} for modded ids.
     */
    public static String nameKey(Identifier id) {
        // Minecraft ids keep the full path: minecraft:generic.armor gives
        // attribute.name.generic.armor.
        if (id.getNamespace().equals("minecraft")) return "attribute.name." + id.getPath();
        return "attribute.name." + id.getNamespace() + "." + stripGeneric(id.getPath());
    }

    /** Title-cased fallback ("Max Health") for a path with no translation. */
    public static String fallback(String path) {
        String stripped = stripGeneric(path);
        StringBuilder name = new StringBuilder();
        // Empty segments from leading, trailing or doubled underscores are skipped. Each remaining
        // part gets an upper-cased first letter and a lower-cased rest: generic.max_health gives
        // "Max Health".
        for (String part : stripped.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase()).append(' ');
            }
        }
        return name.toString().trim();
    }

    /**
     * Display-name component for an attribute, with {@link #fallback} bound as the fallback text
     * so an untranslated attribute shows a readable title instead of a raw key.
     */
    public static Component text(Identifier id) {
        String fallback = fallback(id.getPath());
        // Unlike getDisplayName, there is no second try at the stock key. If the melvinia key
        // is missing, the title-cased fallback is shown.
        if (id.getNamespace().equals("minecraft")) {
            // Minecraft-namespace attributes read from the melvinia keyspace
            // (melvinia.attribute.name.<path>) instead of the stock "attribute.name.<path>".
            return Component.translatableWithFallback("melvinia.attribute.name." + id.getPath(), fallback);
        }
        return Component.translatableWithFallback(nameKey(id), fallback);
    }
}
