/*
 * Defines a horned, winged creature mesh on a 128x128 texture and poses it each frame from the
 * renderer's state. The constructor bakes three keyframed animations against the root and caches
 * parts by name, so getTexturedModelData must create "body" and the named children of body or
 * construction fails. setupAnim first assigns procedural idle values, such as head look, body bob
 * and a shared sway for arms, wings and tail, and then applies the keyframed flap, attack and roar
 * animations on top of them. The three show methods only flip visibility and skipDraw flags on the
 * cached parts; nothing in this file resets those flags, so they keep their values until another
 * show method changes them.
 */
package com.melvinia.client.render;

import net.minecraft.client.animation.KeyframeAnimation;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Shade model: torso with a horned head, shoulder plates ("paul"), two arms,
 * a three-segment tail and two wings fixed to the back.
 * Procedural idle motion is set first; the keyframed flap, attack and roar
 * animations are applied on top of it.
 */
public class ShadeEntityModel extends EntityModel<ShadeEntityRenderer.State> {
    /**
     * Key under which the mesh built by getTexturedModelData is looked up; the renderer passes it
     * to bakeLayer.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Identifier.fromNamespaceAndPath("melvinia", "shade"), "main");

    /**
     * Every part below body is a direct child of body, so moving body in setupAnim carries all of
     * them with it.
     */
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart armR, armL;
    private final ModelPart wingR, wingL;
    /**
     * Only the first tail segment is cached; tail2 and tail3 are nested in it and follow its
     * rotation at their own bind angles.
     */
    private final ModelPart tail;
    private final ModelPart paulR, paulL;

    /**
     * Baked from the same root as the cached parts, so the keyframes drive this instance's parts
     * by name.
     */
    private final KeyframeAnimation flapAnimation;
    private final KeyframeAnimation attackAnimation;
    private final KeyframeAnimation roarAnimation;

    public ShadeEntityModel(ModelPart root) {
        super(root);
        this.flapAnimation = ShadeAnimation.wing_flap.bake(root);
        this.attackAnimation = ShadeAnimation.attack.bake(root);
        this.roarAnimation = ShadeAnimation.roar.bake(root);

        this.body = root.getChild("body");
        this.head = this.body.getChild("head");
        this.armR = this.body.getChild("arm_r");
        this.armL = this.body.getChild("arm_l");
        this.wingR = this.body.getChild("wing_r");
        this.wingL = this.body.getChild("wing_l");
        // Only tail1 is needed here, because setupAnim rotates the tail chain from its first
        // segment.
        this.tail = this.body.getChild("tail1");
        this.paulR = this.body.getChild("paul_r");
        this.paulL = this.body.getChild("paul_l");
    }

    /** Hides the wings only; the rest of the body stays as it is. */
    public void showBodyOnly() {
        // Only the wing flags change, so this gives body-only output from the full state; after
        // showWingsOnly the body's own cubes and the other parts are still hidden, and nothing is
        // drawn until showAll runs.
        this.wingR.visible = false;
        this.wingL.visible = false;
    }

    /** Hides everything except the wings. */
    public void showWingsOnly() {
        // The wings are set visible again here because showBodyOnly may have hidden them.
        this.wingR.visible = true;
        this.wingL.visible = true;
        // skipDraw drops only the body's two torso boxes; its children are still visited, so the
        // wings keep the body's transform and bob with it.
        this.body.skipDraw = true;
        // child parts must also be hidden explicitly — skipDraw on the
        // parent does NOT hide the children
        this.head.visible = false;
        // Hiding head also hides every horn segment nested under it, and hiding tail hides tail2
        // and tail3, so only direct children of body need flags here.
        this.paulR.visible = false;
        this.paulL.visible = false;
        this.armR.visible = false;
        this.armL.visible = false;
        this.tail.visible = false;
    }

    /** Restore the full body + wings. */
    public void showAll() {
        // Undoes showWingsOnly and showBodyOnly flag by flag; any part hidden by another show
        // method must also be restored here.
        this.body.skipDraw = false;
        this.head.visible = true;
        this.paulR.visible = true;
        this.paulL.visible = true;
        this.armR.visible = true;
        this.armL.visible = true;
        this.tail.visible = true;
        this.wingR.visible = true;
        this.wingL.visible = true;
    }

    // ── bind pose ────────────────────────────────────────────────────────
    // UV regions are laid out on one 128x128 sheet.
    public static LayerDefinition getTexturedModelData() {
        // Units are model pixels with negative y pointing up: the upper torso spans y -5 to 4 and
        // the lower torso 4 to 13, so they meet without overlap, and the head pivot at y -5 sits
        // on the torso top with its 6-high box rising from there.
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // upper torso block + narrower lower torso
        PartDefinition body = partdefinition.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 24).addBox(-7.0F, -5.0F, -4.0F, 14.0F, 9.0F, 8.0F)
                .texOffs(0, 42).addBox(-5.0F, 4.0F, -3.0F, 10.0F, 9.0F, 6.0F), PartPose.offset(0.0F, 0.0F, 0.0F));

        // head: a single 8x6x8 box on top of the torso
        PartDefinition head = body.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(33, 42).addBox(-4.0F, -6.0F, -4.0F, 8.0F, 6.0F, 8.0F), PartPose.offset(0.0F, -5.0F, 0.0F));

        // HORNS — each horn is a chain of five tapering sections, every
        // section nested in the previous one and tilted a little further,
        // so the chain curves; the left horn mirrors the right about x.
        PartDefinition hornR = head.addOrReplaceChild("horn_r1", CubeListBuilder.create()
                .texOffs(45, 0).addBox(-1.75F, -3.36F, -1.75F, 3.5F, 3.36F, 3.5F),
                PartPose.offsetAndRotation(3.2F, -4.5F, 1.0F, -0.8029F, 0.2793F, 0.2094F));
        // Each segment's offset y of -3.36 equals the parent box height, so it pivots from the
        // parent's tip; the tilts add up, giving horn_r5 a bind x-rotation of -0.8029 + 4 ×
        // -0.1483 = -1.3961 rad relative to the head.
        PartDefinition hornR2 = hornR.addOrReplaceChild("horn_r2", CubeListBuilder.create()
                .texOffs(59, 0).addBox(-1.4F, -3.36F, -1.4F, 2.8F, 3.36F, 2.8F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, 0.0262F));
        // Widths shrink by 0.7 per segment (3.5, 2.8, 2.1, 1.4, 0.7), and each box is centred on
        // its pivot with x and z from -w/2 to w/2.
        PartDefinition hornR3 = hornR2.addOrReplaceChild("horn_r3", CubeListBuilder.create()
                .texOffs(71, 0).addBox(-1.05F, -3.36F, -1.05F, 2.1F, 3.36F, 2.1F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, 0.0262F));
        PartDefinition hornR4 = hornR3.addOrReplaceChild("horn_r4", CubeListBuilder.create()
                .texOffs(80, 0).addBox(-0.7F, -2.52F, -0.7F, 1.4F, 2.52F, 1.4F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, 0.0262F));
        // horn_r4's box is only 2.52 high, so horn_r5 is offset by -2.52 rather than -3.36 to
        // start at its tip.
        hornR4.addOrReplaceChild("horn_r5", CubeListBuilder.create()
                .texOffs(86, 0).addBox(-0.35F, -2.52F, -0.35F, 0.7F, 2.52F, 0.7F),
                PartPose.offsetAndRotation(0.0F, -2.52F, -0.15F, -0.1483F, 0.0F, 0.0262F));
        // The left horn uses the right horn's offsets with x negated and the y and z rotations
        // negated; the x tilt keeps its sign so both horns curve back the same way.
        PartDefinition hornL = head.addOrReplaceChild("horn_l1", CubeListBuilder.create()
                .texOffs(89, 0).addBox(-1.75F, -3.36F, -1.75F, 3.5F, 3.36F, 3.5F),
                PartPose.offsetAndRotation(-3.2F, -4.5F, 1.0F, -0.8029F, -0.2793F, -0.2094F));
        PartDefinition hornL2 = hornL.addOrReplaceChild("horn_l2", CubeListBuilder.create()
                .texOffs(103, 0).addBox(-1.4F, -3.36F, -1.4F, 2.8F, 3.36F, 2.8F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, -0.0262F));
        PartDefinition hornL3 = hornL2.addOrReplaceChild("horn_l3", CubeListBuilder.create()
                .texOffs(115, 0).addBox(-1.05F, -3.36F, -1.05F, 2.1F, 3.36F, 2.1F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, -0.0262F));
        PartDefinition hornL4 = hornL3.addOrReplaceChild("horn_l4", CubeListBuilder.create()
                .texOffs(80, 4).addBox(-0.7F, -2.52F, -0.7F, 1.4F, 2.52F, 1.4F),
                PartPose.offsetAndRotation(0.0F, -3.36F, -0.15F, -0.1483F, 0.0F, -0.0262F));
        hornL4.addOrReplaceChild("horn_l5", CubeListBuilder.create()
                .texOffs(124, 0).addBox(-0.35F, -2.52F, -0.35F, 0.7F, 2.52F, 0.7F),
                PartPose.offsetAndRotation(0.0F, -2.52F, -0.15F, -0.1483F, 0.0F, -0.0262F));

        // shoulder plates, tilted outward
        body.addOrReplaceChild("paul_r", CubeListBuilder.create()
                .texOffs(45, 24).addBox(-6.0F, -3.0F, -5.0F, 7.0F, 6.0F, 10.0F),
                PartPose.offsetAndRotation(-7.0F, -5.0F, 0.0F, 0.0F, 0.0F, 0.3142F));
        // The right plate spans x -6 to 1 around a pivot at x -7 and the left spans -1 to 6 around
        // x 7, so each hangs outward from a torso edge, tilted by ±0.3142 rad about z.
        body.addOrReplaceChild("paul_l", CubeListBuilder.create()
                .texOffs(80, 24).addBox(-1.0F, -3.0F, -5.0F, 7.0F, 6.0F, 10.0F),
                PartPose.offsetAndRotation(7.0F, -5.0F, 0.0F, 0.0F, 0.0F, -0.3142F));

        // ARMS — 5x17x6 limb with a 5.4x3x6.4 cuff at the hand
        body.addOrReplaceChild("arm_r", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.0F, -1.0F, -3.0F, 5.0F, 17.0F, 6.0F)
                .texOffs(29, 58).addBox(-3.2F, 15.0F, -3.2F, 5.4F, 3.0F, 6.4F),
                PartPose.offsetAndRotation(-8.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0698F));
        // Arm pivots at x ±8 sit one pixel outside the torso; the cuff starts at y 15 so it
        // overlaps the 17-high limb (y -1 to 16) by one pixel and is 0.2 wider on each side.
        // setupAnim assigns arm zRot and xRot every frame, replacing these bind rotations.
        body.addOrReplaceChild("arm_l", CubeListBuilder.create()
                .texOffs(23, 0).addBox(-2.0F, -1.0F, -3.0F, 5.0F, 17.0F, 6.0F)
                .texOffs(56, 58).addBox(-2.2F, 15.0F, -3.2F, 5.4F, 3.0F, 6.4F),
                PartPose.offsetAndRotation(8.0F, -4.0F, 0.0F, 0.0F, 0.0F, -0.0698F));

        // TAIL — three nested, tapering segments
        PartDefinition tail1 = body.addOrReplaceChild("tail1", CubeListBuilder.create()
                .texOffs(0, 58).addBox(-4.0F, 0.0F, -3.0F, 8.0F, 6.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 12.0F, 0.3F, 0.1396F, 0.0F, 0.0F));
        // Each segment's offset lies just inside the parent box (5.5 in tail1's 6 height, 4.5 in
        // tail2's 5), so the joints overlap by half a pixel; the x tilts add to 0.1396 + 0.1571 +
        // 0.192 = 0.4887 rad at the tip in bind pose.
        PartDefinition tail2 = tail1.addOrReplaceChild("tail2", CubeListBuilder.create()
                .texOffs(83, 58).addBox(-2.5F, 0.0F, -2.0F, 5.0F, 5.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 5.5F, 0.3F, 0.1571F, 0.0F, 0.0F));
        // tail3 is not kept, because setupAnim only moves tail1.
        tail2.addOrReplaceChild("tail3", CubeListBuilder.create()
                .texOffs(0, 71).addBox(-1.0F, 0.0F, -1.2F, 2.0F, 5.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, 4.5F, 0.3F, 0.192F, 0.0F, 0.0F));

        // WINGS — a top rod with a row of thin vertical strips hanging below
        // it; the left wing mirrors the right about x.
        PartDefinition wingR = body.addOrReplaceChild("wing_r", CubeListBuilder.create()
                // top rod
                .texOffs(11, 71).addBox(-17.0F, -2.0F, -0.8F, 17.0F, 3.0F, 1.5F)
                // strips
                .texOffs(0, 80).addBox(-16.0F, 1.0F, -0.5F, 1.0F, 20.0F, 1.0F)
                .texOffs(4, 80).addBox(-15.0F, 1.0F, -0.5F, 1.0F, 20.0F, 1.0F)
                .texOffs(8, 80).addBox(-14.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(12, 80).addBox(-14.0F, 14.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(16, 80).addBox(-13.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(20, 80).addBox(-13.0F, 15.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                .texOffs(24, 80).addBox(-12.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(28, 80).addBox(-12.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(32, 80).addBox(-11.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(36, 80).addBox(-11.0F, 9.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                .texOffs(40, 80).addBox(-11.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(44, 80).addBox(-10.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(48, 80).addBox(-10.0F, 10.0F, -0.5F, 1.0F, 11.0F, 1.0F)
                .texOffs(52, 80).addBox(-9.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(56, 80).addBox(-9.0F, 16.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(60, 80).addBox(-8.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(64, 80).addBox(-8.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(68, 80).addBox(-7.0F, 1.0F, -0.5F, 1.0F, 8.0F, 1.0F)
                .texOffs(72, 80).addBox(-7.0F, 10.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                .texOffs(76, 80).addBox(-6.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(80, 80).addBox(-6.0F, 10.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                .texOffs(84, 80).addBox(-5.0F, 1.0F, -0.5F, 1.0F, 19.0F, 1.0F)
                .texOffs(88, 80).addBox(-4.0F, 1.0F, -0.5F, 1.0F, 19.0F, 1.0F)
                .texOffs(92, 80).addBox(-3.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(96, 80).addBox(-3.0F, 15.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(100, 80).addBox(-2.0F, 2.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(104, 80).addBox(-2.0F, 10.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .texOffs(108, 80).addBox(-2.0F, 14.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(112, 80).addBox(-1.0F, 3.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .texOffs(116, 80).addBox(-1.0F, 7.0F, -0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(120, 80).addBox(-1.0F, 10.0F, -0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(124, 80).addBox(-1.0F, 12.0F, -0.5F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-5.0F, -6.0F, 3.0F, 0.0698F, 0.2443F, 0.6981F));

        // Each left box mirrors a right box about x: the right strip at x -16 covers -16 to -15,
        // and its mirror covers 15 to 16. UVs start at row 101 because a 1x20x1 strip needs 1 + 20
        // = 21 rows below row 80, and each strip steps 4 columns because its faces need 2 × (1 +
        // 1) texels across.
        PartDefinition wingL = body.addOrReplaceChild("wing_l", CubeListBuilder.create()
                // top rod
                .texOffs(50, 71).addBox(0.0F, -2.0F, -0.8F, 17.0F, 3.0F, 1.5F)
                // strips
                .texOffs(0, 101).addBox(0.0F, 3.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .texOffs(4, 101).addBox(0.0F, 7.0F, -0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(8, 101).addBox(0.0F, 10.0F, -0.5F, 1.0F, 1.0F, 1.0F)
                .texOffs(12, 101).addBox(0.0F, 12.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                .texOffs(16, 101).addBox(1.0F, 2.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(20, 101).addBox(1.0F, 10.0F, -0.5F, 1.0F, 3.0F, 1.0F)
                .texOffs(24, 101).addBox(1.0F, 14.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(28, 101).addBox(2.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(32, 101).addBox(2.0F, 15.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(36, 101).addBox(3.0F, 1.0F, -0.5F, 1.0F, 19.0F, 1.0F)
                .texOffs(40, 101).addBox(4.0F, 1.0F, -0.5F, 1.0F, 19.0F, 1.0F)
                .texOffs(44, 101).addBox(5.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(48, 101).addBox(5.0F, 10.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                .texOffs(52, 101).addBox(6.0F, 1.0F, -0.5F, 1.0F, 8.0F, 1.0F)
                .texOffs(56, 101).addBox(6.0F, 10.0F, -0.5F, 1.0F, 10.0F, 1.0F)
                .texOffs(60, 101).addBox(7.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(64, 101).addBox(7.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(68, 101).addBox(8.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(72, 101).addBox(8.0F, 16.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(76, 101).addBox(9.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(80, 101).addBox(9.0F, 10.0F, -0.5F, 1.0F, 11.0F, 1.0F)
                .texOffs(84, 101).addBox(10.0F, 1.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(88, 101).addBox(10.0F, 9.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                .texOffs(92, 101).addBox(10.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(96, 101).addBox(11.0F, 1.0F, -0.5F, 1.0F, 14.0F, 1.0F)
                .texOffs(100, 101).addBox(11.0F, 17.0F, -0.5F, 1.0F, 4.0F, 1.0F)
                .texOffs(104, 101).addBox(12.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(108, 101).addBox(12.0F, 15.0F, -0.5F, 1.0F, 6.0F, 1.0F)
                .texOffs(112, 101).addBox(13.0F, 1.0F, -0.5F, 1.0F, 12.0F, 1.0F)
                .texOffs(116, 101).addBox(13.0F, 14.0F, -0.5F, 1.0F, 7.0F, 1.0F)
                .texOffs(120, 101).addBox(14.0F, 1.0F, -0.5F, 1.0F, 20.0F, 1.0F)
                .texOffs(124, 101).addBox(15.0F, 1.0F, -0.5F, 1.0F, 20.0F, 1.0F), PartPose.offsetAndRotation(5.0F, -6.0F, 3.0F, 0.0698F, -0.2443F, -0.6981F));

        // The 128 × 128 size must match the texture image, since texOffs values are converted to
        // UVs against it.
        return LayerDefinition.create(meshdefinition, 128, 128);
    }

    // ── animation ────────────────────────────────────────────────────────
    @Override
    public void setupAnim(ShadeEntityRenderer.State state) {
        // The base call runs before the assignments below, which set absolute values and therefore
        // win over it.
        super.setupAnim(state);
        float yaw = state.yRot;
        float pitch = state.xRot;
        float walk = state.walkAnimationSpeed;
        // The body bob keeps body.y between -6.2 and -3.8, with a period of 2π / 0.09 ≈ 70 ticks,
        // so the whole model sits about 5 pixels above its bind offset of 0.
        float age = state.ageInTicks;

        // head follows the look direction
        head.yRot = yaw * Mth.DEG_TO_RAD;
        // The state angles are in degrees, so both are converted: a 30° pitch becomes 0.5236 rad.
        head.xRot = pitch * Mth.DEG_TO_RAD;

        // body: slow vertical bob
        body.y = -5.0F + Mth.cos(age * 0.090F) * 1.2F;

        // arms: gentle idle sway, stronger while moving
        float swayR = Mth.cos(age * 0.070F) * (0.06F + walk * 0.12F);
        // Sway amplitude is 0.06 rad standing and grows with walk speed, for example 0.12 at walk
        // 0.5, so armR.zRot then ranges from 0 to 0.24; the left arm takes the negated value so
        // both arms open and close together, with a period of about 90 ticks.
        armR.zRot = 0.12F + swayR;
        armL.zRot = -0.12F - swayR;
        // The opposite signs swing one arm forward while the other swings back.
        armR.xRot = swayR * 0.6F;
        armL.xRot = -swayR * 0.6F;

        // wings: mirrored base yaw plus the same sway
        wingR.yRot = 0.7330383F + swayR * 1.6F;
        // The base of 0.7330383 rad (42°) replaces the bind yRot of ±0.2443, and the 1.6 factor
        // makes the wings sway further than the arms, ±0.096 rad when standing.
        wingL.yRot = -0.7330383F - swayR * 1.6F;

        // tail follows the sway
        tail.xRot = 0.14F + swayR * 0.8F;
        // tail.xRot keeps the bind tilt (0.14 ≈ 0.1396) as its base, and only tail1 moves, so the
        // other segments swing rigidly with it.
        tail.zRot = swayR * 0.6F;

        // keyframed animations applied on top of the above
        state.flapState.ifStarted(s ->
                this.flapAnimation.apply(s.getTimeInMillis(state.ageInTicks), state.flapWeight));
        // Attack and roar use the state-based overload, which plays only while that state is
        // started, at full weight and timed from ageInTicks; flap instead gets its time explicitly
        // and is scaled by flapWeight. They run in the order flap, attack, roar.
        this.attackAnimation.apply(state.attackState, state.ageInTicks);
        this.roarAnimation.apply(state.roarState, state.ageInTicks);
    }
}
