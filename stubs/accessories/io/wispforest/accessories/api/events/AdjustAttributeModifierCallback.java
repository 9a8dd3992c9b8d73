// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api.events;

import io.wispforest.accessories.api.attributes.AccessoryAttributeBuilder;
import io.wispforest.accessories.api.slot.SlotReference;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/**
 * Listeners on EVENT run in registration order through invoker(); with none registered it does
 * nothing.
 */
public interface AdjustAttributeModifierCallback {
    Listeners EVENT = new Listeners();

    void adjustAttributes(ItemStack stack, SlotReference reference, AccessoryAttributeBuilder builder);

    final class Listeners {
        private final List<AdjustAttributeModifierCallback> listeners = new ArrayList<>();

        public void register(AdjustAttributeModifierCallback callback) {
            listeners.add(callback);
        }

        /** Calls every registered listener in turn. */
        public AdjustAttributeModifierCallback invoker() {
            return (stack, reference, builder) -> listeners.forEach(l -> l.adjustAttributes(stack, reference, builder));
        }
    }
}
