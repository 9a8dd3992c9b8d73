package com.melvinia.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Render state interface for minion chain rendering data.
 * Implemented by Skeleton/Zombie/Vex render states.
 */
@OnlyIn(Dist.CLIENT)
public interface MinionChainsRenderState {
    /**
     * Accessors let chain data be read without knowing which of the three concrete state types
     * holds it.
     */
    float chainWidth();
    float chainHeight();
    float chainTime();
    int chainEntityId();
    int chainLight();
}
