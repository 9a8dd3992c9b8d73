/*
 * Extends the vanilla zombie render state with chain values, matching the skeleton and vex
 * variants field for field.
 */
package com.melvinia.client.render;

import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ZombieMinionRenderState extends ZombieRenderState implements MinionChainsRenderState {
    public float chainWidth;
    public float chainHeight;
    public float chainTime;
    public int chainEntityId;
    public int chainLight;

    /**
     * Chain code reading through MinionChainsRenderState sees the same values as direct field
     * access, since each method returns its field.
     */
    @Override public float chainWidth() { return chainWidth; }
    @Override public float chainHeight() { return chainHeight; }
    @Override public float chainTime() { return chainTime; }
    @Override public int chainEntityId() { return chainEntityId; }
    @Override public int chainLight() { return chainLight; }
}
