// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Item tint source types by the id a model's "type" names. */
    public static class ItemTintSources extends RegisterColorHandlersEvent {
        private final Map<Identifier, MapCodec<? extends ItemTintSource>> codecs = new LinkedHashMap<>();

        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            codecs.put(id, codec);
        }

        /**
         * NeoForge's event offers no getter for these; the stub keeps them so its poster can read
         * them back.
         */
        public Map<Identifier, MapCodec<? extends ItemTintSource>> getCodecs() {
            return codecs;
        }
    }

    public static class BlockTintSources extends RegisterColorHandlersEvent {
        private final Map<Block, List<BlockTintSource>> sources = new LinkedHashMap<>();

        public void register(List<BlockTintSource> tints, Block... blocks) {
            for (Block block : blocks) sources.put(block, tints);
        }

        public Map<Block, List<BlockTintSource>> getSources() {
            return sources;
        }
    }
}
