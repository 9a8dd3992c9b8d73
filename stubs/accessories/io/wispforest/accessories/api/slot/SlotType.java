// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api.slot;

public interface SlotType {
    String name();
}
