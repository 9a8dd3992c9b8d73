/*
 * Registers tint sources for pure calcite and chalk dust. Each block is given a one-element list
 * holding its source. Both sources start from the diffuse color of the state's COLOR property, and
 * chalk dust darkens that color while ChalkDustBlock.dormant is true for the state.
 */
package com.melvinia.client.model;

import com.melvinia.block.ChalkDustBlock;
import com.melvinia.block.ModBlocks;
import com.melvinia.block.PureCalciteBlock;

import java.util.Set;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/** Block tint sources of the dye-colored blocks. */
public final class BlockTints {

    private BlockTints() {}

    public static void register(RegisterColorHandlersEvent.BlockTintSources event) {
        event.register(java.util.List.of(PURE_CALCITE), ModBlocks.PURE_CALCITE);
        event.register(java.util.List.of(CHALK_DUST), ModBlocks.CHALK_DUST);
    }

    /** Pure Calcite tints by its dye color. */
    private static final BlockTintSource PURE_CALCITE = new BlockTintSource() {
        @Override
        public int color(BlockState state) {
            return state.getValue(PureCalciteBlock.COLOR).getTextureDiffuseColor();
        }

        @Override
        public Set<Property<?>> relevantProperties() {
            // Only COLOR is listed, so only a change of color is reported as tint-relevant.
            return Set.of(PureCalciteBlock.COLOR);
        }
    };

    /** Chalk dust tints by its dye color, dimmed to 11/20 brightness while
     * {@link ChalkDustBlock#dormant} holds. */
    private static final BlockTintSource CHALK_DUST = new BlockTintSource() {
        @Override
        public int color(BlockState state) {
            int c = state.getValue(ChalkDustBlock.COLOR).getTextureDiffuseColor();
            if (!ChalkDustBlock.dormant(state)) return c;
            // Each channel is scaled by 11/20 with integer division, and alpha is kept. For
            // example, 255 * 11 / 20 = 140 (0x8C), so 0xFFFFFFFF becomes 0xFF8C8C8C.
            int r = ((c >> 16) & 0xFF) * 11 / 20;
            int g = ((c >> 8) & 0xFF) * 11 / 20;
            int b = (c & 0xFF) * 11 / 20;
            return (c & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        @Override
        public Set<Property<?>> relevantProperties() {
            // POWERED and STILLED are listed as well as COLOR, so changes to them are reported as
            // tint-relevant too.
            return Set.of(ChalkDustBlock.COLOR, ChalkDustBlock.POWERED, ChalkDustBlock.STILLED);
        }
    };
}
