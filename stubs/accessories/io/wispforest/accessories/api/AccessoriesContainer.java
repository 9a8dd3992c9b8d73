// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.api;

import io.wispforest.accessories.impl.ExpandedSimpleContainer;

public interface AccessoriesContainer {
    ExpandedSimpleContainer getAccessories();
}
