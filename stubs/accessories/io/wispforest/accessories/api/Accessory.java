// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

public interface Accessory {
}
