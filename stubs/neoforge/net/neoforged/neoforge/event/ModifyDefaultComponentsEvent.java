// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once after registration, before stacks exist; each modify() changes the item's defaults at once. */
public class ModifyDefaultComponentsEvent extends Event implements IModBusEvent {
    @FunctionalInterface
    public interface Modifier {
        void modify(DataComponentMap.Builder builder, HolderLookup.Provider registries, Item item);
    }

    private final HolderLookup.Provider registries;

    public ModifyDefaultComponentsEvent(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public void modify(ItemLike itemLike, Modifier modifier) {
        Item item = itemLike.asItem();
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
        modifier.modify(builder, registries, item);
        item.modifyDefaultComponentsFrom(builder.build());
    }
}
