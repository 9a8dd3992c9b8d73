package com.melvinia.client.render;

import com.melvinia.block.entity.RiftBonusChestBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The rift bonus chest: a chest-shaped model whose lid swings open as
 * {@link RiftBonusChestBlockEntity#getLidAngle} rises from 0 to 1. The block itself is invisible,
 * so this model is all that is drawn.
 */
public class RiftBonusChestBlockEntityRenderer extends LiveBlockEntityRenderer<RiftBonusChestBlockEntity> {

    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("melvinia", "rift_bonus_chest"), "main");

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/entity/rift_bonus_chest.png");

    private final ModelPart root;
    private final ModelPart lid;
    private final ModelPart lock;

    public RiftBonusChestBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
        this.root = ctx.bakeLayer(MODEL_LAYER);
        this.lid = root.getChild("lid");
        this.lock = root.getChild("lock");
    }

    /** Base, lid and lock on a 64 x 64 sheet; the lid and lock hinge at the back edge. */
    public static LayerDefinition getTexturedModelData() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 19)
                .addBox(1.0F, 0.0F, 1.0F, 14.0F, 10.0F, 14.0F), PartPose.ZERO);
        root.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(0, 0)
                .addBox(1.0F, 0.0F, 0.0F, 14.0F, 5.0F, 14.0F), PartPose.offset(0.0F, 9.0F, 1.0F));
        root.addOrReplaceChild("lock", CubeListBuilder.create().texOffs(0, 0)
                .addBox(7.0F, -2.0F, 14.0F, 2.0F, 4.0F, 1.0F), PartPose.offset(0.0F, 9.0F, 1.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    protected void render(RiftBonusChestBlockEntity chest, float pt, PoseStack pose, DrawBuffers buffers, int light, int overlay) {
        // Eased like a vanilla chest: the lid moves fast at first and settles at a right angle.
        float open = 1.0F - chest.getLidAngle(pt);
        open = 1.0F - open * open * open;
        lid.xRot = -(open * ((float) Math.PI / 2F));
        lock.xRot = lid.xRot;
        root.render(pose, buffers.getBuffer(RenderTypes.entityCutout(TEXTURE)), light, overlay);
    }
}
