// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model.monster.phantom;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;

public class PhantomModel extends EntityModel<PhantomRenderState> {
    public PhantomModel(ModelPart root) {
        super(root);
    }
}
