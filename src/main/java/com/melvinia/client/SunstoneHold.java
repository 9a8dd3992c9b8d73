/*
 * Animates other players, and the local player when not drawn in first person, raising a
 * RevealingItem up to their face like a lens, and draws the item at the raised spot. Once per
 * client tick, tick advances a per-player raise progress keyed by entity id. Each frame, pose
 * blends the arm rotations toward the raised aim and stores the interpolated progress and two
 * matrices in that player's Raise. drawLens then reads them, so pose must run before drawLens in
 * the same frame.
 */
package com.melvinia.client;

import com.melvinia.reveal.RevealingItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SunstoneHold {

    public static final float LENS_PX = 12.8f;

    /**
     * Grip spots and lens center in pixel units; pose subtracts CENTER and scales by 0.4 to get
     * offsets from the lens center in head space.
     */
    private static final float CENTER_U = 16.5f, CENTER_V = 16.5f;
    private static final float RAISE_U = 29f, RAISE_V = 21.5f;
    private static final float HELP_U = 8.5f, HELP_V = 26f;

    /**
     * Head-space offsets, in model pixels, of eye height and of the face plane that the lens
     * distance is measured from.
     */
    private static final float EYE_Y = -3.5f, FACE_Z = -4f;

    /**
     * Shoulder-to-hand length; the fist adds a sideways offset of 1 (wide skin) or 0.5 (slim), so
     * the reach used in the math is sqrt(x*x + 100).
     */
    private static final float ARM_REACH = 10f;
    private static final float FIST_WIDE = 1f, FIST_SLIM = 0.5f;
    private static final float MIN_GAP = 1f, MAX_GAP = 9f;

    /**
     * While true, pose returns at once and leaves the model as it was posed.
     */
    public static boolean firstPersonArm;

    private SunstoneHold() {}

    /**
     * Per-player state: prev and cur are tick progress in 0..1, t is the frame-interpolated
     * progress, and the two matrices are written by pose and read by drawLens.
     */
    public static final class Raise {
        private float prev, cur;
        private InteractionHand hand = InteractionHand.MAIN_HAND;
        private HumanoidArm arm = HumanoidArm.RIGHT;
        private float t;

        private final Matrix4f armRaised = new Matrix4f(), lens = new Matrix4f();
        public float t() {return t;}
        public HumanoidArm arm() {return arm;}
    }

    /**
     * Keyed by entity id, which is only meaningful within one level, hence the clear in tick.
     */
    private static final Int2ObjectOpenHashMap<Raise> RAISES = new Int2ObjectOpenHashMap<>();
    private static ClientLevel world;

    public static void tick(Minecraft mc) {
        // Ids from an old level could match different players in the new one, so all state is
        // dropped on a level change.
        if (mc.level != world) {
            RAISES.clear();
            world = mc.level;
        }
        if (world == null) return;

        for (AbstractClientPlayer p : world.players()) {
            boolean using = p.isUsingItem() && p.getUseItem().getItem() instanceof RevealingItem;
            Raise r = RAISES.get(p.getId());
            if (r == null) {
                // Entries are created only once a player starts using the item, so the map is
                // usually empty and raise returns quickly.
                if (!using) continue;
                r = new Raise();
                RAISES.put(p.getId(), r);
            }
            r.prev = r.cur;
            if (using) {
                r.hand = p.getUsedItemHand();
                r.arm = r.hand == InteractionHand.MAIN_HAND
                        ? p.getMainArm() : p.getMainArm().getOpposite();
                // Raising takes 5 ticks (0, 0.2 ... 1.0), while lowering below takes 8 ticks at
                // 0.125.
                r.cur = Math.min(1f, r.cur + 0.2f);
            } else if (p.getItemInHand(r.hand).getItem() instanceof RevealingItem) {
                r.cur = Math.max(0f, r.cur - 0.125f);
            } else {
                // The item left the hand, so the pose snaps down with no lowering animation.
                r.prev = 0f;
                r.cur = 0f;
            }
        }
        // Drops entries that are fully lowered for two ticks running, or whose player has left the
        // level.
        RAISES.int2ObjectEntrySet().removeIf(e ->
                e.getValue().cur <= 0 && e.getValue().prev <= 0
                        || world.getEntity(e.getIntKey()) == null);
    }

    public static Raise raise(LivingEntity e) {
        return RAISES.isEmpty() ? null : RAISES.get(e.getId());
    }

    public static void pose(HumanoidModel<?> m, LivingEntity entity, float swing, float amount, float age) {
        if (firstPersonArm || !(entity instanceof AbstractClientPlayer p)) return;
        boolean using = p.isUsingItem() && p.getUseItem().getItem() instanceof RevealingItem;
        Raise r = raise(p);
        // age minus tickCount is the partial tick, clamped so a stale age cannot extrapolate past
        // cur.
        float t = r == null ? 0f : Mth.lerp(Mth.clamp(age - p.tickCount, 0f, 1f), r.prev, r.cur);
        if (r != null) r.t = t;

        // While using, the arm comes live from the used hand; while lowering, the arm stored by
        // tick is kept so the animation stays on the same side.
        HumanoidArm arm = using
                ? (p.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? p.getMainArm() : p.getMainArm().getOpposite())
                : (r != null) ? r.arm : null;
        if (arm == null) return;

        boolean right = arm == HumanoidArm.RIGHT;
        float side = right ? 1f : -1f;
        ModelPart holdArm = right ? m.rightArm : m.leftArm;
        ModelPart helpArm = right ? m.leftArm : m.rightArm;

        // Starts from the rotation the model already set, replaced below by a held-item sway while
        // using.
        float bakedX = holdArm.xRot, bakedY = holdArm.yRot, bakedZ = holdArm.zRot;

        if (using) {
            float speed = 1f;
            // After 4 ticks of elytra flight, walk swing is damped by (speedSq/0.2)^3, e.g.
            // speedSq 0.4 gives 2^3 = 8; below 1 it is ignored.
            if (p.getFallFlyingTicks() > 4) {
                speed = (float) p.getDeltaMovement().lengthSqr() / 0.2f;
                speed *= speed * speed;
            }
            speed = Math.max(speed, 1f);

            float yr = Mth.cos(swing * 0.6662f + (right ? Mth.PI : 0f)) * amount / speed;
            if (m.riding) yr -= Mth.PI / 5f;

            bakedX = yr * 0.5f - Mth.PI / 10f + (m.crouching ? 0.4f : 0f)
                    + side * Mth.sin(age * 0.067f) * 0.05f;
            bakedY = 0f;
            bakedZ = side * (Mth.cos(age * 0.09f) * 0.05f + 0.05f);
        }
        // With no progress the baked pose is final; this also covers r == null, since t is 0 then,
        // so r is non-null past here.
        if (t <= 0f) {
            holdArm.xRot = bakedX;
            holdArm.yRot = bakedY;
            holdArm.zRot = bakedZ;
            return;
        }

        // The other hand helps hold the lens only when it is empty.
        boolean helperFree = p.getItemInHand(
                r.hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND).isEmpty();
        float fist = p.getSkin().model() == PlayerSkin.Model.SLIM ? FIST_SLIM : FIST_WIDE;
        float fistA = -side * fist, fistB = side * fist;

        Vector3f ph = new Vector3f(m.head.x, m.head.y, m.head.z);
        Quaternionf pr = new Quaternionf().rotationZYX(m.head.zRot, m.head.yRot, m.head.xRot);
        Vector3f look = pr.transform(new Vector3f(0, 0, -1));

        // grip points on the lens, relative to its center, in head space
        float s = 0.4f;
        // For a right arm: u0 = -(29-16.5)*0.4 = -5, v0 = -3.5+2 = -1.5; u1 = 3.2, v1 = 0.3.
        float u0 = -side * (RAISE_U - CENTER_U) * s, v0 = EYE_Y + (RAISE_V - CENTER_V) * s;
        float u1 = -side * (HELP_U - CENTER_U) * s, v1 = EYE_Y + (HELP_V - CENTER_V) * s;

        float mA0 = gap(ph, pr, look, u0, v0, holdArm, fistA);
        // With two hands, the distances each arm could reach are averaged, then clamped to 1..9
        // pixels.
        float gap = helperFree ? (mA0 + gap(ph, pr, look, u1, v1, helpArm, fistB)) / 2f : mA0;
        gap = Mth.clamp(gap, MIN_GAP, MAX_GAP);

        float[] aim = aim(ph, pr, u0, v0, gap, holdArm, fistA);
        // Model pixels are divided by 16 to get block units; this is the raised arm's transform in
        // model space.
        r.armRaised.translation(holdArm.x / 16, holdArm.y / 16, holdArm.z / 16)
                .rotate(new Quaternionf().rotationZYX(0, aim[1], aim[0]));

        // Lens placed in front of the face at the chosen gap, flipped about Z, and mirrored for a
        // left arm, then scaled and nudged.
        r.lens.translation(ph.x / 16, ph.y / 16, ph.z / 16)
                .rotate(pr)
                .translate(0, -3.5f / 16, (FACE_Z - gap - 0.4f) / 16).rotateZ(Mth.PI);
        if (!right) r.lens.rotateY(Mth.PI);
        r.lens.scale(0.8f).translate(-4f / 256, 4f / 256, 0);

        // Progress t blends between the baked pose and the aim, so z rotation eases to 0 as the
        // arm comes up.
        holdArm.xRot = Mth.lerp(t, bakedX, aim[0]);
        holdArm.yRot = Mth.lerp(t, bakedY, aim[1]);
        holdArm.zRot = Mth.lerp(t, bakedZ, 0f);
        if (helperFree) {
            float[] aim1 = aim(ph, pr, u1, v1, gap, helpArm, fistB);
            helpArm.xRot = Mth.lerp(t, helpArm.xRot, aim1[0]);
            helpArm.yRot = Mth.lerp(t, helpArm.yRot, aim1[1]);
            helpArm.zRot = Mth.lerp(t, helpArm.zRot, 0f);
        }
    }

    /**
     * Needs a Raise whose matrices and t were filled by pose this frame.
     */
    public static void drawLens(HumanoidModel<?> m, LivingEntity entity, ItemStack item, Raise raise,
                                PoseStack pose, MultiBufferSource buf, int light) {
        var mc = Minecraft.getInstance();
        boolean left = raise.arm == HumanoidArm.LEFT;

        // Rebuilds the normal third-person held-item transform in arm space, for use as the t = 0
        // end of the blend.
        PoseStack gui = new PoseStack();
        gui.mulPose(Axis.XP.rotationDegrees(-90));
        gui.mulPose(Axis.YP.rotationDegrees(180));
        gui.translate((left ? -1 : 1) / 16f, 8 / 64f, -40 / 64f);
        mc.getItemRenderer()
                .getModel(item, entity.level(), entity, entity.getId()).getTransforms()
                .getTransform(left
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)
                .apply(left, gui);

        // blend between the normal held pose and the raised lens pose, both in arm space
        Matrix4f a = gui.last().pose(), b = new Matrix4f(raise.armRaised).invert().mul(raise.lens);
        Vector3f tA = a.getTranslation(new Vector3f()), tB = b.getTranslation(new Vector3f());
        Vector3f t = tA.lerp(tB, raise.t);
        Quaternionf rA = a.getUnnormalizedRotation(new Quaternionf()), rB = b.getUnnormalizedRotation(new Quaternionf());
        Quaternionf rq = rA.slerp(rB, raise.t);
        // Only the x scale is blended, so both transforms are treated as uniformly scaled.
        float sc = Mth.lerp(raise.t, a.getScale(new Vector3f()).x, b.getScale(new Vector3f()).x);

        pose.pushPose();
        (left ? m.leftArm : m.rightArm).translateAndRotate(pose);
        pose.translate(t.x, t.y, t.z);
        pose.mulPose(rq);
        pose.scale(sc, sc, sc);
        mc.getEntityRenderDispatcher().getItemInHandRenderer()
                .renderItem(entity, item, ItemDisplayContext.NONE, false, pose, buf, light);
        pose.popPose();
    }

    // distance in front of the face at which an arm of ARM_REACH can hold the grip point
    private static float gap(Vector3f ph, Quaternionf pr, Vector3f look,
                             float u, float v, ModelPart arm, float x) {
        // Vector from the arm pivot to the grip point on the face plane.
        Vector3f off = pr.transform(new Vector3f(u, v, FACE_Z)).add(ph)
                .sub(arm.x, arm.y, arm.z);
        float dot = off.dot(look);
        // Solves |off + look*g|^2 = x^2 + ARM_REACH^2 for g; the larger root is taken.
        float disc = dot * dot - off.lengthSquared() + x * x + ARM_REACH * ARM_REACH;
        // When the arm can never reach, -dot is the distance of closest approach along the look
        // direction.
        return disc < 0 ? -dot : -dot + (float) Math.sqrt(disc);
    }

    // arm rotations (x, y) that point the arm at the grip point
    private static float[] aim(Vector3f ph, Quaternionf pr, float u, float v, float gap, ModelPart arm, float x) {
        // Grip point pushed gap pixels along the head's forward axis, relative to the arm pivot.
        Vector3f off = pr.transform(new Vector3f(u, v, FACE_Z - gap)).add(ph)
                .sub(arm.x, arm.y, arm.z);
        float len = off.length();
        // Grip point at the pivot gives no direction, so the arm points straight forward.
        if (len < 1e-4f) return new float[]{-Mth.HALF_PI, 0f};
        // Rescales to the fist's true distance so off.y / ARM_REACH gives the pitch.
        off.mul((float) Math.sqrt(x * x + ARM_REACH * ARM_REACH) / len);
        float xr = -(float) Math.acos(Mth.clamp(off.y / ARM_REACH, -1f, 1f));
        // Yaw is chosen so the fist's sideways offset x, plus the pitched arm, lines up with the
        // target's horizontal direction.
        double ys = Math.atan2(ARM_REACH * Mth.sin(xr), x) - Math.atan2(off.z, off.x);
        // Wrapped to -PI..PI so the lerp in pose takes the short way round.
        return new float[]{xr, (float) Math.IEEEremainder(ys, 2 * Math.PI)};
    }
}
