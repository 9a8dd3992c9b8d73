/*
 * Returns the builder from CreativeModeTab.builder() unchanged, for building creative tabs.
 */
package com.melvinia.platform.fabric.itemgroup.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricItemGroup {
    private FabricItemGroup() {

    }

    public static CreativeModeTab.Builder builder() {
        return CreativeModeTab.builder();
    }
}
