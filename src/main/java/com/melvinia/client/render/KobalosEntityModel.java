/*
 * Defines the Kobalos entity's bone tree and cube geometry, and gives animation and rendering code
 * direct handles on each bone. getTexturedModelData builds the mesh, and the constructor takes the
 * top part of that mesh. Every chain starts with the child named root, and the constructor walks
 * CHAINS to resolve all 36 bones once into a name map and an index array that hold the same part
 * objects. setupAnim hands posing to KobalosAnimations, and applyChain pushes a bone's accumulated
 * transform onto a PoseStack. BONES, CHAINS and the names used in getTexturedModelData must agree,
 * or construction throws.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

/**
 * The Kobalos model. Every bone is resolved once at construction and can be reached
 * by name through {@link #bone(String)} or by index through {@link #slots()}.
 */
public class KobalosEntityModel extends EntityModel<KobalosEntityRenderer.State> {

    /**
     * Public key naming this model's layer: namespace melvinia, path kobalos, layer name main.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("melvinia", "kobalos"), "main");

    /**
     * The name of every bone, index-matched to {@link #CHAINS}. This is the order
     * {@link #slots()} returns them in.
     */
    private static final String[] BONES = {
            "root",
            "leg_r", "shin_r", "foot_r",
            "leg_l", "shin_l", "foot_l",
            "body", "torso", "head", "nose", "ear_r", "ear_mid_r", "ear_tip_r",
            "ear_l", "ear_mid_l", "ear_tip_l", "laurel",
            "arm_r", "forearm_r", "hand_r", "strap_r",
            "arm_l", "forearm_l", "hand_l", "strap_l",
            "sack", "sack_neck", "sack_mouth", "flap_front", "flap_back",
            "flap_r", "flap_l", "hold_a", "hold_b", "hold_c"
    };

    /**
     * The chain of part names that reaches each part from the model root, index-matched
     * to {@link #BONES}.
     */
    private static final String[][] CHAINS = {
            {"root"},
            {"root", "leg_r"}, {"root", "leg_r", "shin_r"},  {"root", "leg_r", "shin_r", "foot_r"},
            {"root", "leg_l"}, {"root", "leg_l", "shin_l"},  {"root", "leg_l", "shin_l", "foot_l"},
            {"root", "body"}, {"root", "body", "torso"}, {"root", "body", "torso", "head"},
            {"root", "body", "torso", "head", "nose"},
            {"root", "body", "torso", "head", "ear_r"},
            {"root", "body", "torso", "head", "ear_r", "ear_mid_r"},
            {"root", "body", "torso", "head", "ear_r", "ear_mid_r", "ear_tip_r"},
            {"root", "body", "torso", "head", "ear_l"},
            {"root", "body", "torso", "head", "ear_l", "ear_mid_l"},
            {"root", "body", "torso", "head", "ear_l", "ear_mid_l", "ear_tip_l"},
            {"root", "body", "torso", "head", "laurel"},
            {"root", "body", "torso", "arm_r"},
            {"root", "body", "torso", "arm_r", "forearm_r"},
            {"root", "body", "torso", "arm_r", "forearm_r", "hand_r"},
            {"root", "body", "torso", "strap_r"},
            {"root", "body", "torso", "arm_l"},
            {"root", "body", "torso", "arm_l", "forearm_l"},
            {"root", "body", "torso", "arm_l", "forearm_l", "hand_l"},
            {"root", "body", "torso", "strap_l"},
            {"root", "body", "torso", "sack"},
            {"root", "body", "torso", "sack", "sack_neck"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "flap_front"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "flap_back"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "flap_r"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "flap_l"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "hold_a"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "hold_b"},
            {"root", "body", "torso", "sack", "sack_neck", "sack_mouth", "hold_c"}
    };

    /** Name lookup for {@link #bone(String)}. */
    private final Map<String, ModelPart> bones = new HashMap<>();

    /** Index-matched lookup for {@link #slots()}. */
    private final ModelPart[] slots = new ModelPart[BONES.length];

    /**
     * root must be the mesh's top part, not the bone named root, because every chain begins with
     * "root" as its first getChild step. For index 3 the walk is root, leg_r, shin_r, foot_r.
     */
    public KobalosEntityModel(ModelPart root) {
        super(root);

        // Resolving every bone here makes a renamed or dropped part throw at construction rather
        // than at first lookup. The map and the array receive the same object for each index, so
        // bone("hand_r") and slots()[20] are the same part.
        for (int i = 0; i < BONES.length; i++) {
            ModelPart part = find(root, BONES[i], i);
            this.bones.put(BONES[i], part);
            this.slots[i] = part;
        }
    }

    /**
     * Resolves one bone from its chain, failing when the model is first constructed if
     * the bone is missing.
     */
    private static ModelPart find(ModelPart root, String name, int index) {
        // CHAINS[index] must be the path for BONES[index]. The constructor always passes a
        // matching name and index, and the name is used only in the exception message.
        ModelPart part = search(root, CHAINS[index]);
        if (part == null) {
            throw new IllegalStateException("the Kobalos model has no bone " + name);
        }
        return part;
    }

    private static ModelPart search(ModelPart part, String[] chain) {
        // Each step descends one level from the previous part, so a chain must list every ancestor
        // in order. Leaving torso out of a head chain would look for head directly under body.
        for (String child : chain) {
            part = part.getChild(child);
        }
        return part;
    }

    /**
     * Plain map lookup, so a name not in BONES returns null instead of throwing.
     */
    public ModelPart bone(String name) {
        return this.bones.get(name);
    }

    /** Every bone, indexed exactly as {@link #BONES} names them. */
    public ModelPart[] slots() {
        // Returns the model's own array rather than a copy, so index i always holds the part named
        // BONES[i].
        return this.slots;
    }

    /** The bone names, index-matched to {@link #slots()}. */
    public static String[] boneNames() {
        // Returns the static array itself, in the same order the constructor used to fill the
        // slots.
        return BONES;
    }

    /**
     * Applies each named bone's {@code translateAndRotate} to the stack, in the given order.
     */
    public void applyChain(PoseStack stack, String... chain) {
        // Each translateAndRotate multiplies onto the current top of the stack, so names must go
        // parent first. For example, root, body, torso, arm_r, forearm_r, hand_r leaves the stack
        // in hand_r's space. Nothing is pushed or popped here, so the caller must bracket the
        // call. A name not in BONES gets null from the map, and the call on it throws
        // NullPointerException.
        for (String name : chain) {
            this.bones.get(name).translateAndRotate(stack);
        }
    }

    /** Animation hook; the pose itself comes from {@link KobalosAnimations}. */
    @Override
    public void setupAnim(KobalosEntityRenderer.State state) {
        // Base setup runs first, so the pose written by KobalosAnimations is the last change made
        // to the parts in this call.
        super.setupAnim(state);
        KobalosAnimations.pose(this, state);
    }

    /**
     * Builds the bone hierarchy and its cubes against a 128 x 64 texture.
     */
    public static LayerDefinition getTexturedModelData() {
        // Offsets are in model pixels with Y pointing down. Rotations are in radians, for example
        // 0.174533 is 10 degrees and 0.069813 is 4 degrees.
        MeshDefinition mesh = new MeshDefinition();
        // The name must stay "root" to match the first entry of every chain. Children are placed
        // relative to its 24.049 Y offset, so the legs start 7 above it, at 17.049.
        PartDefinition root = mesh.getRoot().addOrReplaceChild("root", CubeListBuilder.create(),
                PartPose.offset(0.0F, 24.049F, 0.0F));

        // Left and right limbs mirror each other. The X offset and the Z roll change sign (-2
        // against 2, 0.069813 against -0.069813), and mirror(true) flips the texture on the left
        // copy, which reuses the same texOffs.
        PartDefinition leg_r = root.addOrReplaceChild("leg_r", CubeListBuilder.create().texOffs(108, 29).mirror(false).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.offsetAndRotation(-2.0F, -7.0F, 0.0F, -0.139626F, 0.0F, 0.069813F));
        // The shin pivots 2.5 down a 3-tall leg box, so the two boxes overlap by 0.5 at the knee.
        // The foot is placed the same way below the shin.
        PartDefinition shin_r = leg_r.addOrReplaceChild("shin_r", CubeListBuilder.create().texOffs(56, 36).mirror(false).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 2.5F, 0.0F, 0.244346F, 0.0F, 0.0F));
        PartDefinition foot_r = shin_r.addOrReplaceChild("foot_r", CubeListBuilder.create().texOffs(68, 29).mirror(false).addBox(-2.0F, 0.0F, -3.5F, 4.0F, 2.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 2.5F, 0.0F, -0.10472F, 0.0F, -0.069813F));
        PartDefinition leg_l = root.addOrReplaceChild("leg_l", CubeListBuilder.create().texOffs(108, 29).mirror(true).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.offsetAndRotation(2.0F, -7.0F, 0.0F, -0.139626F, 0.0F, -0.069813F));
        PartDefinition shin_l = leg_l.addOrReplaceChild("shin_l", CubeListBuilder.create().texOffs(56, 36).mirror(true).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 3.0F, 2.0F), PartPose.offsetAndRotation(0.0F, 2.5F, 0.0F, 0.244346F, 0.0F, 0.0F));
        PartDefinition foot_l = shin_l.addOrReplaceChild("foot_l", CubeListBuilder.create().texOffs(68, 29).mirror(true).addBox(-2.0F, 0.0F, -3.5F, 4.0F, 2.0F, 5.0F), PartPose.offsetAndRotation(0.0F, 2.5F, 0.0F, -0.10472F, 0.0F, 0.069813F));
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(104, 0).mirror(false).addBox(-3.5F, -4.0F, -3.0F, 7.0F, 5.0F, 5.0F), PartPose.offset(0.0F, -7.0F, 0.0F));
        PartDefinition torso = body.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(20, 20).mirror(false).addBox(-2.5F, -4.0F, -2.0F, 5.0F, 4.0F, 4.0F), PartPose.offsetAndRotation(0.0F, -3.0F, 0.0F, 0.20944F, 0.0F, 0.0F));
        // Its -0.20944 pitch cancels the torso's +0.20944 (12 degrees each), and with zero yaw and
        // roll the head sits level relative to body. The second box is a 6 by 5 slab one unit
        // above the head box.
        PartDefinition head = torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(38, 0).mirror(false).addBox(-4.0F, -7.0F, -4.5F, 8.0F, 7.0F, 7.0F).texOffs(86, 29).mirror(false).addBox(-3.0F, -8.0F, -3.5F, 6.0F, 1.0F, 5.0F), PartPose.offsetAndRotation(0.0F, -3.0F, -1.5F, -0.20944F, 0.0F, 0.0F));
        PartDefinition nose = head.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(72, 36).mirror(false).addBox(-1.0F, 0.0F, -2.0F, 2.0F, 2.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.5F, -0.10472F, 0.0F, 0.0F));
        PartDefinition ear_r = head.addOrReplaceChild("ear_r", CubeListBuilder.create().texOffs(64, 36).mirror(false).addBox(-3.0F, -2.0F, -0.5F, 3.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(-4.0F, -4.5F, -1.5F, -0.174533F, 0.314159F, 0.698132F));
        // ear_r's box spans X -3 to 0 and this part starts at X -3, so the two boxes meet in one
        // plane. Shrinking every face by 0.02 keeps their faces from coinciding. The tip joins
        // this part the same way.
        PartDefinition ear_mid_r = ear_r.addOrReplaceChild("ear_mid_r", CubeListBuilder.create().texOffs(80, 36).mirror(false).addBox(-3.0F, -1.5F, -0.5F, 3.0F, 3.0F, 1.0F, new CubeDeformation(-0.02F)), PartPose.offsetAndRotation(-3.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.174533F));
        PartDefinition ear_tip_r = ear_mid_r.addOrReplaceChild("ear_tip_r", CubeListBuilder.create().texOffs(120, 36).mirror(false).addBox(-2.0F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F), PartPose.offsetAndRotation(-3.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.244346F));
        PartDefinition ear_l = head.addOrReplaceChild("ear_l", CubeListBuilder.create().texOffs(64, 36).mirror(true).addBox(0.0F, -2.0F, -0.5F, 3.0F, 4.0F, 1.0F), PartPose.offsetAndRotation(4.0F, -4.5F, -1.5F, -0.174533F, -0.314159F, -0.698132F));
        PartDefinition ear_mid_l = ear_l.addOrReplaceChild("ear_mid_l", CubeListBuilder.create().texOffs(80, 36).mirror(true).addBox(0.0F, -1.5F, -0.5F, 3.0F, 3.0F, 1.0F, new CubeDeformation(-0.02F)), PartPose.offsetAndRotation(3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.174533F));
        PartDefinition ear_tip_l = ear_mid_l.addOrReplaceChild("ear_tip_l", CubeListBuilder.create().texOffs(120, 36).mirror(true).addBox(0.0F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F), PartPose.offsetAndRotation(3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.244346F));
        // Six boxes form a ring around the head. Front and back bars run across X -4 to 4, side
        // bars run along Z -5 to 5 at X -5 to -4 and 4 to 5, and two small pieces hang below the
        // back bar. The whole ring is rolled -0.15708 radians (9 degrees).
        PartDefinition laurel = head.addOrReplaceChild("laurel", CubeListBuilder.create().texOffs(8, 42).mirror(false).addBox(-4.0F, -0.5F, 4.0F, 8.0F, 1.0F, 1.0F).texOffs(82, 0).mirror(false).addBox(-5.0F, -0.5F, -5.0F, 1.0F, 1.0F, 10.0F).texOffs(82, 0).mirror(true).addBox(4.0F, -0.5F, -5.0F, 1.0F, 1.0F, 10.0F).texOffs(0, 42).mirror(false).addBox(-1.0F, 0.5F, 5.0F, 1.0F, 2.0F, 1.0F).texOffs(0, 42).mirror(true).addBox(0.0F, 0.5F, 5.0F, 1.0F, 2.0F, 1.0F).texOffs(26, 42).mirror(false).addBox(-4.0F, -0.5F, -5.0F, 8.0F, 1.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -6.5F, -1.0F, 0.0F, 0.0F, -0.15708F));
        PartDefinition arm_r = torso.addOrReplaceChild("arm_r", CubeListBuilder.create().texOffs(24, 36).mirror(false).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-5.0F, -2.0F, -0.5F, -0.174533F, 0.0F, 0.139626F));
        // The forearm pivots 3.5 down a 4-tall arm box, overlapping it by 0.5. The -0.02
        // deformation keeps its faces just inside the arm's.
        PartDefinition forearm_r = arm_r.addOrReplaceChild("forearm_r", CubeListBuilder.create().texOffs(32, 36).mirror(false).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(-0.02F)), PartPose.offsetAndRotation(0.0F, 3.5F, 0.0F, -0.279253F, 0.0F, -0.069813F));
        PartDefinition hand_r = forearm_r.addOrReplaceChild("hand_r", CubeListBuilder.create().texOffs(0, 36).mirror(false).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 3.5F, 0.0F, -0.069813F, 0.0F, 0.0F));
        // Two boxes: a bar along Z over the shoulder and a 5-tall strip hanging in front of the
        // torso.
        PartDefinition strap_r = torso.addOrReplaceChild("strap_r", CubeListBuilder.create().texOffs(12, 36).mirror(false).addBox(-0.5F, -1.0F, -2.5F, 1.0F, 1.0F, 5.0F).texOffs(40, 36).mirror(false).addBox(-0.5F, 0.0F, -3.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(-2.0F, -4.0F, 0.0F));
        PartDefinition arm_l = torso.addOrReplaceChild("arm_l", CubeListBuilder.create().texOffs(24, 36).mirror(true).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(5.0F, -2.0F, -0.5F, -0.174533F, 0.0F, -0.139626F));
        PartDefinition forearm_l = arm_l.addOrReplaceChild("forearm_l", CubeListBuilder.create().texOffs(32, 36).mirror(true).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 4.0F, 2.0F, new CubeDeformation(-0.02F)), PartPose.offsetAndRotation(0.0F, 3.5F, 0.0F, -0.279253F, 0.0F, 0.069813F));
        PartDefinition hand_l = forearm_l.addOrReplaceChild("hand_l", CubeListBuilder.create().texOffs(0, 36).mirror(true).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.offsetAndRotation(0.0F, 3.5F, 0.0F, -0.069813F, 0.0F, 0.0F));
        PartDefinition strap_l = torso.addOrReplaceChild("strap_l", CubeListBuilder.create().texOffs(12, 36).mirror(true).addBox(-0.5F, -1.0F, -2.5F, 1.0F, 1.0F, 5.0F).texOffs(40, 36).mirror(true).addBox(-0.5F, 0.0F, -3.5F, 1.0F, 5.0F, 1.0F), PartPose.offset(2.0F, -4.0F, 0.0F));
        // Since +Z faces backward (the nose extends toward -Z), the 6.5 Z offset places the sack
        // behind the torso pivot and 12 above it. The sack is pitched back 6 degrees. Its eight
        // boxes form the bag body, side and front patches, top and bottom rims, and a small pouch.
        PartDefinition sack = torso.addOrReplaceChild("sack", CubeListBuilder.create().texOffs(0, 0).mirror(false).addBox(-5.5F, 2.0F, -3.5F, 11.0F, 12.0F, 8.0F).texOffs(68, 0).mirror(false).addBox(-6.5F, 4.0F, -2.5F, 1.0F, 8.0F, 6.0F).texOffs(68, 0).mirror(true).addBox(5.5F, 4.0F, -2.5F, 1.0F, 8.0F, 6.0F).texOffs(0, 20).mirror(false).addBox(-4.5F, 4.0F, 4.5F, 9.0F, 8.0F, 1.0F).texOffs(48, 29).mirror(false).addBox(-4.5F, 5.0F, -4.5F, 9.0F, 6.0F, 1.0F).texOffs(66, 20).mirror(false).addBox(-4.5F, 14.0F, -2.5F, 9.0F, 1.0F, 6.0F).texOffs(44, 36).mirror(false).addBox(0.0F, 10.0F, 4.0F, 4.0F, 3.0F, 2.0F).texOffs(96, 20).mirror(false).addBox(-4.5F, 1.0F, -2.5F, 9.0F, 1.0F, 6.0F), PartPose.offsetAndRotation(0.0F, -12.0F, 6.5F, -0.10472F, 0.0F, 0.0F));
        PartDefinition sack_neck = sack.addOrReplaceChild("sack_neck", CubeListBuilder.create().texOffs(26, 29).mirror(false).addBox(-3.0F, -1.0F, -2.5F, 6.0F, 2.0F, 5.0F).texOffs(0, 29).mirror(false).addBox(-3.5F, -0.5F, -3.0F, 7.0F, 1.0F, 6.0F).texOffs(4, 42).mirror(false).addBox(-3.5F, 0.5F, -4.0F, 1.0F, 2.0F, 1.0F), PartPose.offset(0.0F, 0.0F, 0.0F));
        // Has no cubes. It is a pivot one unit above the neck, so the flaps and hold points rotate
        // about the sack's opening.
        PartDefinition sack_mouth = sack_neck.addOrReplaceChild("sack_mouth", CubeListBuilder.create(), PartPose.offset(0.0F, -1.0F, 0.0F));
        // Flaps are angled outward from the mouth. Front is +38 degrees and back is -32 degrees of
        // pitch, and the right and left flaps are rolled -34 and +40 degrees. The side flaps use
        // separate texOffs rather than mirroring.
        PartDefinition flap_front = sack_mouth.addOrReplaceChild("flap_front", CubeListBuilder.create().texOffs(88, 36).mirror(false).addBox(-3.5F, -2.0F, -0.5F, 7.0F, 2.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, -2.5F, 0.663225F, 0.0F, 0.0F));
        PartDefinition flap_back = sack_mouth.addOrReplaceChild("flap_back", CubeListBuilder.create().texOffs(104, 36).mirror(false).addBox(-3.5F, -2.0F, -0.5F, 7.0F, 2.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 0.0F, 2.5F, -0.558505F, 0.0F, 0.0F));
        PartDefinition flap_r = sack_mouth.addOrReplaceChild("flap_r", CubeListBuilder.create().texOffs(38, 20).mirror(false).addBox(-0.5F, -2.0F, -3.0F, 1.0F, 2.0F, 6.0F), PartPose.offsetAndRotation(-3.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.593412F));
        PartDefinition flap_l = sack_mouth.addOrReplaceChild("flap_l", CubeListBuilder.create().texOffs(52, 20).mirror(false).addBox(-0.5F, -2.0F, -3.0F, 1.0F, 2.0F, 6.0F), PartPose.offsetAndRotation(3.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.698132F));
        // The three hold parts carry only a pose and no cubes. Walking to one with applyChain
        // gives a transform at that point inside the sack mouth.
        PartDefinition hold_a = sack_mouth.addOrReplaceChild("hold_a", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.9F, -1.0F, 0.10472F, 0.0F, 0.0F));
        PartDefinition hold_b = sack_mouth.addOrReplaceChild("hold_b", CubeListBuilder.create(), PartPose.offsetAndRotation(-0.8F, -0.4F, 0.5F, 0.0F, 0.314159F, -0.139626F));
        PartDefinition hold_c = sack_mouth.addOrReplaceChild("hold_c", CubeListBuilder.create(), PartPose.offsetAndRotation(2.0F, -0.4F, 1.6F, 0.0F, 0.0F, -0.802851F));

        // The UV size that every texOffs above is laid out against. The largest, ear_tip at U 120
        // with a 6-wide unwrap, ends at 126, within 128.
        return LayerDefinition.create(mesh, 128, 64);
    }
}
