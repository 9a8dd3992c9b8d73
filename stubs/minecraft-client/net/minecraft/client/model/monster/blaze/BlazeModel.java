// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model.monster.blaze;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class BlazeModel extends EntityModel<LivingEntityRenderState> {
    public BlazeModel(ModelPart root) {
        super(root);
    }
}
