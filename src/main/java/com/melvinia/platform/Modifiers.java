package com.melvinia.platform;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Helpers for {@link AttributeModifier}, which keys everything off a {@link UUID} and offers no
 * {@link ResourceLocation} view.
 */
public final class Modifiers {

    private Modifiers() {
    }

    /**
     * The {@link AttributeModifier.Operation} codec, using the names {@code add_value},
     * {@code add_multiplied_base} and {@code add_multiplied_total}.
     */
    public static final Codec<AttributeModifier.Operation> OPERATION_CODEC = Codec.STRING.comapFlatMap(name ->
            switch (name) {
                case "add_value" -> DataResult.success(AttributeModifier.Operation.ADDITION);
                case "add_multiplied_base" -> DataResult.success(AttributeModifier.Operation.MULTIPLY_BASE);
                case "add_multiplied_total" -> DataResult.success(AttributeModifier.Operation.MULTIPLY_TOTAL);
                // Unknown names give an error result instead of throwing, so decoding can report
                // them.
                default -> DataResult.error(() -> "Unknown operation " + name);
            },
            operation -> switch (operation) {
                case ADDITION -> "add_value";
                case MULTIPLY_BASE -> "add_multiplied_base";
                case MULTIPLY_TOTAL -> "add_multiplied_total";
            });

    /**
     * The deterministic {@link UUID} for a modifier's {@link ResourceLocation}, so the same modifier id always
     * maps to the same UUID.
     */
    public static UUID uuid(final ResourceLocation id) {
        // This is a name-based (MD5, version 3) UUID. For example, minecraft:foo hashes the UTF-8
        // bytes of "melvinia:modifier/minecraft:foo". The prefix keeps these apart from UUIDs
        // built from the bare id.
        return UUID.nameUUIDFromBytes(("melvinia:modifier/" + id).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a modifier for {@code id} with the UUID derived from it and the id as its name.
     */
    public static AttributeModifier of(final ResourceLocation id, final double amount,
                                       final AttributeModifier.Operation operation) {
        // Storing id.toString() as the name is what lets id() parse the identifier back.
        return new AttributeModifier(uuid(id), id.toString(), amount, operation);
    }

    /**
     * The {@link ResourceLocation} of a modifier, parsed back from its name, falling back to a synthetic
     * {@code minecraft:uuid/...} id when the name is not a valid id.
     */
    public static ResourceLocation id(final AttributeModifier modifier) {
        ResourceLocation parsed = ResourceLocation.m_135820_(modifier.m_22214_());
        // The fallback keeps the result non-null for modifiers whose names are not valid ids.
        return parsed != null ? parsed : new ResourceLocation("minecraft", "uuid/" + modifier.m_22209_());
    }
}
