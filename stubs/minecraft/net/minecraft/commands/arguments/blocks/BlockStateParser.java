// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Block states as text: "namespace:block[prop=value,...]" (no NBT part in the stand-in). */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static String serialize(BlockState state) {
        StringBuilder sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(valueName(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    /**
     * allowNbt is ignored and the result's nbt is always null; the game reads a {...} tag after
     * the properties when it is allowed.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        String name = (bracket < 0 ? text : text.substring(0, bracket)).trim();
        Identifier id = Identifier.tryParse(name);
        if (id == null) throw error("Invalid block id: " + name);
        Holder.Reference<Block> block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).orElseThrow(() -> error("Unknown block type '" + id + "'"));
        BlockState state = block.value().defaultBlockState();
        Map<Property<?>, Comparable<?>> props = new LinkedHashMap<>();
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw error("Expected end of properties: " + text);
            String inner = text.substring(bracket + 1, text.length() - 1).trim();
            // A property set twice keeps its last value here, where the game rejects the
            // duplicate.
            for (String pair : inner.isEmpty() ? new String[0] : inner.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) throw error("Expected value for property: " + pair);
                Property<?> p = block.value().getStateDefinition().getProperty(kv[0].trim());
                if (p == null) throw error("Block " + id + " does not have property '" + kv[0].trim() + "'");
                state = set(state, p, kv[1].trim(), props);
            }
        }
        return new BlockResult(state, props, null);
    }

    private static <T extends Comparable<T>> BlockState set(BlockState state, Property<T> p, String value, Map<Property<?>, Comparable<?>> props) throws CommandSyntaxException {
        Optional<T> v = p.getValue(value);
        if (v.isEmpty()) throw error("Block " + state.getBlock() + " does not accept '" + value + "' for " + p.getName() + " property");
        props.put(p, v.get());
        return state.setValue(p, v.get());
    }

    private static CommandSyntaxException error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    public record BlockResult(BlockState blockState, Map<Property<?>, Comparable<?>> properties, CompoundTag nbt) {
    }
}
