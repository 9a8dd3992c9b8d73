package com.melvinia.client.render;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.screen.AnvilInk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the arcane anvil's floating core: glow discs and orbs, drifting motes, spinning rune
 * rings, the orbiting input items and the finished output. When an output first appears, a short
 * completion sequence pulls the inputs into the core, flashes, scatters debris cubes and a spray
 * of motes, and scales the output in.
 */
public class ArcaneAnvilBlockEntityRenderer extends LiveBlockEntityRenderer<ArcaneAnvilBlockEntity> {
    private static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/arcane_anvil.png");
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/magic_glow.png");

    /**
     * Packed light with both block and sky light at level 15 (15 << 4 in each 16-bit half).
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    // Rune teal; the ring beads use a deep violet.
    private static final float TEAL_R = 0.24705882f, TEAL_G = 0.8784314f, TEAL_B = 0.89411765f;
    private static final float DEEP_R = 0.101960786f, DEEP_G = 0.05882353f, DEEP_B = 0.13333334f;

    // Height of the floating core above the block's base.
    private static final float CORE_Y = 1.4375f;
    private static final float TOP_Y = 1.09375f;

    // Debris cubes: {baseYaw, baseTilt, radius, size, spinAxis 0x/1y/2z, phase}.
    private static final float[][] BODIES = new float[6][6];

    static {
        // A fixed seed gives the same debris layout on every run and for every anvil.
        Random r = new Random(11);
        for (int i = 0; i < 6; i++) {
            // Six cubes sit 60° apart, each jittered by up to ±15° and tilted by up to ±45°.
            BODIES[i][0] = (float) Math.toRadians(i * 60 + r.nextFloat() * 30 - 15);
            BODIES[i][1] = (float) Math.toRadians(r.nextFloat() * 90 - 45);
            BODIES[i][2] = 0.21f + r.nextFloat() * 0.05f;
            BODIES[i][3] = 0.085f + r.nextFloat() * 0.045f;
            BODIES[i][4] = r.nextInt(3);
            // 6.2832 is 2π, so this is a random start phase.
            BODIES[i][5] = r.nextFloat() * 6.2832f;
        }
    }

    /** ring: {tiltX°, tiltY°, radius, speed}. Speeds are unit-scale and run on the accumulated
     * animation clock. */
    private static final float[][] RINGS = {
            {20f, 0f, 0.30f, 0.90f},
            {35f, 60f, 0.33f, -0.70f},
            {70f, 120f, 0.29f, 1.20f},
            {28f, 30f, 0.36f, -0.50f},
            {55f, 90f, 0.27f, 0.80f},
            {15f, 150f, 0.34f, -1.10f},
    };

    private static final Identifier MOTE = Identifier.fromNamespaceAndPath("melvinia", "textures/fx/mote.png");

    // Per-anvil animation state, keyed by block position.
    private static final class Mood {
        float warm;
        long burstAt = -1000, lastNs = -1;
        double clock = 0;
        boolean hadOutput, fresh = true;
        WeakReference<Object> owner;
        ItemStack lastGear = ItemStack.EMPTY, lastGem = ItemStack.EMPTY;
        ItemStack forgeGear = ItemStack.EMPTY, forgeGem = ItemStack.EMPTY; // captured at completion
    }
    private static final Map<BlockPos, Mood> MOODS =
            new HashMap<>();

    /** Drops all per-anvil animation state. */
    public static void forgetAll() {
        // Every anvil then restarts fresh on its next frame without replaying its sequence.
        MOODS.clear();
    }

    /** Length of the completion sequence in ticks. */
    private static final int SEQ_TICKS = 24;
    // Ring highlight shape: tail behind the head and lead-in before it, as fractions of a lap.
    private static final float TAIL = 1f / 3f;
    private static final float LEAD = 0.05f;

    public ArcaneAnvilBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    /** Half-sine pulse over [0, 1], zero outside. */
    private static float bump(float x) {
        return (x <= 0 || x >= 1) ? 0f : (float) Math.sin(x * Math.PI);
    }

    @Override
    protected void render(ArcaneAnvilBlockEntity be, float partialTick, PoseStack poseStack,
                          DrawBuffers buffers, int packedLight, int packedOverlay) {
        if (be.getLevel() == null || be.isRemoved()) return;

        long time = be.getLevel().getGameTime();
        // Map keys must not change once stored, so an immutable copy of the position is used.
        Mood mood = MOODS.computeIfAbsent(be.getBlockPos().immutable(), k -> new Mood());
        // Compared by identity, so a new block entity at the same position starts fresh even
        // though the map entry is reused.
        if (mood.owner == null || mood.owner.get() != be) { // new or replaced block entity
            mood.fresh = true;
            mood.owner = new WeakReference<>(be);
        }
        // Animation clock in units of 50 ms of wall time; a single frame advances it by at most
        // 5 units, so a pause or hitch never jumps the animation far ahead.
        long nowNs = System.nanoTime();
        // lastNs starts at -1, so the first frame only records the timestamp and adds nothing to
        // the clock.
        if (mood.lastNs > 0)
            mood.clock += Math.min(5.0, (nowNs - mood.lastNs) / 50_000_000.0);
        mood.lastNs = nowNs;
        // At 1,200,000 a float step is 0.125 units, so below this bound t keeps sub-unit
        // precision.
        if (mood.clock > 1_200_000.0) mood.clock -= 1_200_000.0; // keep float cos/sin precision
        float t = (float) mood.clock;

        // Clearing drops every anvil's state, including this one's, which stays in the local
        // variable for the rest of the frame. Each anvil comes back as a fresh Mood on its next
        // frame, so a reset never fires a completion sequence.
        if (MOODS.size() > 256) MOODS.clear();

        ItemStack gear = be.getItem(0);
        ItemStack gem = be.getItem(1);
        ItemStack forged = be.getItem(2);
        boolean working = be.isItemLocked() || be.getLuckyGemTicksRemaining() > 0;
        boolean complete = !forged.isEmpty();

        // Completion capture: when output first appears, remember the inputs that went into it.
        if (mood.fresh) {
            mood.hadOutput = complete;
            mood.fresh = false;
        } else if (complete && !mood.hadOutput) {
            mood.burstAt = time;
            // If no gear was seen on an earlier frame, the current slot is used instead.
            mood.forgeGear = mood.lastGear.isEmpty() ? gear.copy() : mood.lastGear.copy();
            mood.forgeGem = mood.lastGem.copy(); // empty on an ungemmed forge — no phantom gem
        }
        mood.hadOutput = complete;
        // These are copies, so the snapshot holds even if the slot's stack object changes later.
        mood.lastGear = gear.copy();
        mood.lastGem = gem.copy();

        // Eases warm toward 1 while working and toward 0 otherwise. Each frame closes 2% of the
        // gap at partialTick 0 and 10% at partialTick 1.
        mood.warm += ((working ? 1f : 0f) - mood.warm) * Math.min(1f, partialTick * 0.08f + 0.02f);
        float warm = mood.warm;

        // Completion sequence: every stage reads this one clock, in ticks since output appeared.
        float phase = time - mood.burstAt + partialTick;
        // Timeline over 24 ticks: from 0 to 10 the inputs are pulled in, from 10 to 19 the debris
        // shows, at 16 the flash and spray begin, and at 19 the output starts to scale in.
        boolean active = phase >= 0 && phase < SEQ_TICKS;
        float anticipate = active ? AnvilInk.smooth(phase / 10f) : 0;
        float crestHold = active ? AnvilInk.smooth((phase - 10) / 6f) : 0;
        float fall = active ? 1f - AnvilInk.smooth((phase - 18) / 6f) : 0;
        float settle = active ? AnvilInk.smooth((phase - 16) / 2f) : 0;
        // burst climbs to 0.4 by tick 10 and to 1 by tick 16, then follows fall back toward 0 by
        // tick 24.
        float burst = active ? (phase < 10 ? 0.4f * anticipate
                : phase < 16 ? 0.4f + 0.6f * crestHold : fall) : 0;
        // settle2 rises over ticks 16 to 18, then follows fall, so it peaks at tick 18.
        float settle2 = active ? (phase < 18 ? settle : fall) : 0;
        // Scale-in of the finished output.
        float reveal = active ? AnvilInk.smooth((phase - 19) / 5f) : 0;

        // The period is 70 units (3.5 s) when cold and 36 units (1.8 s) at full warmth.
        float rate = 70f - 34f * warm; // heartbeat period, shorter as the anvil warms
        float cycle = (t % rate) / rate;
        // Heartbeat: four staggered pulses per cycle.
        float echo = bump((cycle - 0.0f) * 4f);
        float bounce = bump((cycle - 0.1f) * 4f);
        float settle3 = bump((cycle - 0.2f) * 4f);
        float crescendo = bump((cycle - 0.3f) * 3f);
        float locked = 0.55f + 0.45f * warm;
        float bob = (float) Math.sin(t * 0.05f) * 0.02f;

        Vec3 camPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        Vec3 center = Vec3.atCenterOf(be.getBlockPos());

        poseStack.pushPose();
        // Work relative to the block's horizontal centre.
        poseStack.translate(0.5, 0.0, 0.5);
        Matrix4f pose = poseStack.last().pose();
        float corePlates = CORE_Y + bob; // features anchor on the bobbing core

        float intensity = 1.2f * burst + 2.0f * settle2;
        // Direction from the core to the camera, used to orient the billboards.
        Vector3f toCam = new Vector3f((float) (camPos.x - center.x),
                (float) (camPos.y - (center.y - 0.5 + corePlates)),
                (float) (camPos.z - center.z));

        // Debris cubes: during the sequence they swirl, get pulled toward the core and finally
        // shrink away.
        float suck = active ? AnvilInk.smooth((phase - 10) / 2f) : 0;
        float squash = active ? (1f - AnvilInk.smooth((phase - 16) / 3f)) : 0;
        float[][] live = new float[6][5]; // {x, y, z, spin°, scale}
        for (int i = 0; i < 6; i++) {
            float[] b = BODIES[i];
            // Extra orbit angle in radians once the pull starts. Cubes are only drawn from tick
            // 10, where this is zero.
            float flight = active ? (phase - 10) * 0.12f : 0;
            float theta = b[0] + flight + 0.15f * (float) Math.sin(t * (0.013f + 0.01f * warm) + i);
            float beta = b[1] + 0.12f * (float) Math.sin(t * (0.017f + 0.01f * warm) + i * 1.7f);
            float flatten = 0.75f - 0.2f * (float) Math.sin(phase * 1.1f + i * 1.3f);
            // As suck goes from 0 to 1, the radius shrinks to flatten times itself, and flatten
            // wobbles between 0.55 and 0.95.
            float path = b[2] * (1f - suck * (1f - flatten));
            live[i][0] = path * (float) (Math.cos(beta) * Math.cos(theta));
            live[i][1] = corePlates + path * (float) Math.sin(beta);
            live[i][2] = path * (float) (Math.cos(beta) * Math.sin(theta));
            // 57.3 converts the radian phase to degrees; the phase² term speeds the spin up
            // through the sequence.
            live[i][3] = t * 0.25f + b[5] * 57.3f + (active ? phase * phase * 1.2f : 0);
            live[i][4] = squash;
        }

        DrawBuffers glowBuilder = AfterPackGlow.or(buffers);
        DrawBuffers woad = AfterPackGlow.or(LateGlow.consumers(buffers));
        VertexConsumer gl = woad.getBuffer(GlowLayers.ADDITIVE.apply(GLOW));

        // 1) CORE BLOOM — three stacked glow discs pulsing with the heartbeat, plus the core orb.
        disc(gl, pose, 0.4f, 0.28f + 0.07f * echo, (0.35f + 0.35f * echo) * locked);
        disc(gl, pose, 0.85f, 0.24f + 0.07f * bounce, (0.35f + 0.35f * bounce) * locked);
        disc(gl, pose, 1.1625f, 0.22f + 0.07f * settle3, (0.3f + 0.35f * settle3) * locked);
        float orbSize = (0.16f + 0.05f * crescendo + 0.03f * warm) * (1f + intensity);
        billboard(gl, pose, 0, corePlates, 0, orbSize, toCam,
                0.92f, 1f, 1f, Math.min(1f, 0.75f + 0.25f * warm + intensity));
        billboard(gl, pose, 0, corePlates, 0, orbSize * 2.3f, toCam,
                TEAL_R, TEAL_G, TEAL_B,
                Math.min(1f, (0.45f + 0.30f * warm) * (1f + 0.5f * intensity)));

        // Completion flash: two expanding discs that fade out over the end of the sequence.
        if (active && phase >= 16) {
            float flash = AnvilInk.smooth((phase - 16) / 8f);
            // Squared, so the flash fades quickly at first and then lingers.
            float flashAlpha = (1f - flash) * (1f - flash);
            disc(gl, pose, 1.10375f,
                    0.08f + 0.5f * flash, 0.95f * flashAlpha);
            disc(gl, pose, 1.10375f,
                    (0.08f + 0.5f * flash) * 0.6f, 0.6f * flashAlpha);
        }

        // 2) MOTES drifting out around the crucible — more, faster and brighter as the warmth builds.
        VertexConsumer motes = woad.getBuffer(GlowLayers.ADDITIVE.apply(MOTE));
        int moteCount = 4 + Math.round(6f * warm);
        for (int m = 0; m < moteCount; m++) {
            float spread = 46f - 8f * warm;       // mote lifetime, shorter when warm
            float fade = ((t + m * 9.7f) % spread) / spread;
            long just = (long) ((t + m * 9.7f) / spread);
            // just counts completed lifetimes, so each respawn draws a new direction, and the
            // block position keeps neighbouring anvils from matching.
            Random mr = new Random(just * 131L + m * 17L + be.getBlockPos().asLong());
            float theta = mr.nextFloat() * 6.2832f;
            // A uniform height combined with sqrt(1 - up²) as the horizontal radius spreads
            // directions evenly over the sphere.
            float up = mr.nextFloat() * 2f - 1f;
            float path = 0.05f + 0.42f * fade;
            billboard(motes, pose,
                    (float) (Math.cos(theta) * Math.sqrt(1 - up * up)) * path,
                    corePlates + up * path * 0.80f + 0.05f * fade,
                    (float) (Math.sin(theta) * Math.sqrt(1 - up * up)) * path,
                    0.022f * (1f - 0.5f * fade), toCam, TEAL_R, TEAL_G, TEAL_B,
                    (1f - fade) * (0.5f + 0.5f * warm));
        }

        // Completion spray: a radial burst of motes that expands, sinks slightly and fades.
        if (active && phase >= 16) {
            float drift = AnvilInk.smooth((phase - 16) / 8f);
            // Seeded from burstAt, so the spray keeps the same directions on every frame of one
            // sequence.
            Random vr = new Random(mood.burstAt * 977L + be.getBlockPos().asLong());
            for (int i = 0; i < 18; i++) {
                float theta = vr.nextFloat() * 6.2832f;
                float up = vr.nextFloat() * 2f - 1f;
                float path = 0.05f + 0.70f * drift;
                billboard(motes, pose,
                        (float) (Math.cos(theta) * Math.sqrt(1 - up * up)) * path,
                        corePlates + up * path - 0.25f * drift * drift,
                        (float) (Math.sin(theta) * Math.sqrt(1 - up * up)) * path,
                        0.03f * (1f - 0.6f * drift), toCam,
                        0.9f, 1f, 1f, 1f - drift);
            }
        }

        // Debris cubes, textured from the anvil sheet.
        VertexConsumer gc = buffers.getBuffer(GlowLayers.entityCutoutNoCull(SHEET));
        for (int i = 0; i < 6; i++) {
            // Even and odd cubes show on alternate ticks, giving a flickering volley.
            boolean caught = active && phase >= 10 && phase < 19 && (time + i) % 2 == 0;
            if (!caught || live[i][4] <= 0.02f) continue;
            float[] v = BODIES[i];
            poseStack.pushPose();
            poseStack.translate(live[i][0], live[i][1], live[i][2]);
            poseStack.scale(live[i][4], live[i][4], live[i][4]);
            // The axis index came from nextInt(3), so these exact float comparisons match.
            Axis spinAxis = v[4] == 0 ? Axis.XP : v[4] == 1 ? Axis.YP : Axis.ZP;
            poseStack.rotate(spinAxis.rotationDegrees(live[i][3]));
            poseStack.rotate(Axis.YP.rotationDegrees(22.5f + i * 15));
            cube(gc, poseStack.last().pose(), v[3], i % 2 == 0);
            poseStack.rotate(Axis.ZP.rotationDegrees(45));
            poseStack.translate(v[3] * 0.35f, v[3] * 0.20f, 0);
            cube(gc, poseStack.last().pose(), v[3] * 0.7f, i % 2 == 1);
            poseStack.popPose();
        }
        // 3) RUNE RINGS — tilted bands spinning at their own rates, each with a travelling
        // highlight and a bead riding along it.
        VertexConsumer runes = glowBuilder.getBuffer(GlowLayers.EMISSIVE.apply(WHITE));
        // Rings spin faster with warmth, and during the sequence burst alone can make them up to
        // 3.5 times faster.
        float ringRate = (0.45f + 1.05f * warm) * (1f + 2.5f * burst + 1.5f * settle2);
        for (int r = 0; r < RINGS.length; r++) {
            float[] ring = RINGS[r];
            // spin is in degrees: it is added to the ring's Y tilt, which ringPoint converts from
            // degrees.
            float spin = t * ring[3] * ringRate;
            float angle = spin + r * 40f;
            // This value is in radians, matching the ring angles headGlow compares it with.
            ring(runes, pose, corePlates, ring[0], ring[1] + angle, ring[2], 0.010f,
                    // Highlight position: alternate rings travel in opposite directions.
                    t * (0.04f + 0.05f * warm) * (r % 2 == 0 ? 1 : -1) + r * 1.1f,
                    locked);
            // A bead rides each ring.
            float ridePhase = (float) Math.toRadians(t * ring[3] * 2.3f * ringRate + r * 61f);
            Vector3f ridePos = ringPoint(corePlates, ring[0], ring[1] + angle, ring[2], ridePhase);
            poseStack.pushPose();
            poseStack.translate(ridePos.x, ridePos.y, ridePos.z);
            solidCube(runes, poseStack.last().pose(), 0.022f, DEEP_R, DEEP_G, DEEP_B);
            poseStack.popPose();
        }

        // 4) INPUTS — the gear and gem items orbit and bob around the core. During the sequence
        // the captured inputs spiral into the core, shrinking away.
        if (!active || phase < 10) {
            ItemStack[] gems = active ? new ItemStack[]{mood.forgeGear, mood.forgeGem} : new ItemStack[]{gear, gem};
            for (int i = 0; i < 2; i++) {
                ItemStack shown = gems[i];
                if (shown.isEmpty()) continue;
                float pull = active ? anticipate : 0; // progress of the pull into the core
                float idle = t * (0.02f + 0.03f * warm) + i * 3.1416f
                        + pull * pull * 4.5f; // orbit angle, quickening as they are pulled in
                // Slow up-and-down drift; each item has its own phase offset.
                float wander = 0.5f + 0.5f * (float) Math.sin(t * 0.020f + i * 1.3f);
                float bobAt = 1.37375f;
                float floatBase = (i == 0 ? 0.2f : 0.34f) + 0.05f * (1f - wander);
                float hover = floatBase * ((1f - pull) * (1f - pull)); // orbit radius closes as they are pulled in
                float sway = bobAt + (corePlates - 0.10f - bobAt) * wander;
                float rise = sway + (corePlates - sway) * pull;
                // Example: at pull 0.5 the size is about 0.078; the item is skipped once pull
                // passes about 0.93.
                float size = 0.22f * (float) Math.pow(1f - pull, 1.5);
                if (size < 0.004f) continue;
                poseStack.pushPose();
                poseStack.translate(Math.cos(idle) * hover, rise, Math.sin(idle) * hover);
                poseStack.rotate(Axis.YP.rotationDegrees(t * 2.5f + pull * 360f));
                poseStack.scale(size, size, size);
                // Inputs are drawn full-bright, while the forged item below uses the block's
                // light.
                Draws.item(shown, ItemDisplayContext.FIXED, 0x00F000F0,
                        OverlayTexture.NO_OVERLAY, poseStack, buffers, be.getLevel(), 0);
                poseStack.popPose();
            }
        }

        // 5) THE FORGED ITEM — spins above the anvil; during the sequence it scales in after the flash.
        if (complete && (!active || phase >= 19)) {
            // During the reveal the scale grows from 0.098 to the resting 0.28.
            float armor = 0.28f * (active ? 0.35f + 0.65f * reveal : 1f);
            poseStack.pushPose();
            poseStack.translate(0, 1.23375f, 0);
            poseStack.rotate(Axis.YP.rotationDegrees(t * 1.2f));
            poseStack.scale(armor, armor, armor);
            Draws.item(forged, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, be.getLevel(), 0);
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * The core and rings reach well above the block, so rendering must not stop when the block
     * itself leaves the view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    /** Flat horizontal teal glow quad at height y, half-size size. */
    private static void disc(VertexConsumer gl, Matrix4f pose, float y, float size, float alpha) {
        RenderVerts.glowVertex(gl, pose, -size, y, -size, 0f, 0f, TEAL_R, TEAL_G, TEAL_B, alpha);
        RenderVerts.glowVertex(gl, pose, -size, y, size, 0f, 1f, TEAL_R, TEAL_G, TEAL_B, alpha);
        RenderVerts.glowVertex(gl, pose, size, y, size, 1f, 1f, TEAL_R, TEAL_G, TEAL_B, alpha);
        RenderVerts.glowVertex(gl, pose, size, y, -size, 1f, 0f, TEAL_R, TEAL_G, TEAL_B, alpha);
    }

    /** Glow quad centred at (x, y, z) facing <code>toCam</code>, half-size <code>s</code>. */
    private static void billboard(VertexConsumer gl, Matrix4f pose, float x, float y, float z,
                                  float s, Vector3f toCam, float r, float g, float b, float alpha) {
        // A camera exactly at the core gives no direction to face, and normalizing a zero vector
        // would produce NaN.
        if (toCam.lengthSquared() < 1e-6f) return;
        Vector3f f = new Vector3f(toCam).normalize();
        // Near-vertical view directions switch the reference axis so the cross product does not
        // collapse to zero.
        Vector3f ref = Math.abs(f.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f u = new Vector3f(f).cross(ref).normalize().mul(s);
        Vector3f v = new Vector3f(u).cross(f).normalize().mul(s);
        RenderVerts.glowVertex(gl, pose, x - u.x - v.x, y - u.y - v.y, z - u.z - v.z, 0, 0, r, g, b, alpha);
        RenderVerts.glowVertex(gl, pose, x - u.x + v.x, y - u.y + v.y, z - u.z + v.z, 0, 1, r, g, b, alpha);
        RenderVerts.glowVertex(gl, pose, x + u.x + v.x, y + u.y + v.y, z + u.z + v.z, 1, 1, r, g, b, alpha);
        RenderVerts.glowVertex(gl, pose, x + u.x - v.x, y + u.y - v.y, z + u.z - v.z, 1, 0, r, g, b, alpha);
    }

    private static Vector3f ringPoint(float cy, float tx, float ty, float radius, float phase) {
        Vector3f v = new Vector3f((float) Math.cos(phase) * radius, 0f, (float) Math.sin(phase) * radius);
        v.rotate(new Quaternionf().rotationX((float) Math.toRadians(tx)));
        v.rotate(new Quaternionf().rotationY((float) Math.toRadians(ty)));
        return v.add(0f, cy, 0f);
    }

    /** Brightness of the travelling ring highlight at angle <code>off</code> when its head is at
     * <code>t</code>: a smooth tail behind the head and a short lead-in ahead of it. */
    private static float headGlow(float t, float off) {
        float turn = (float) (2 * Math.PI);
        float u = t - off;
        // Java's % keeps the sign of the dividend; adding a full turn and taking % again maps
        // negative values into [0, 2π).
        u = ((u % turn) + turn) % turn;
        float p = u / turn;
        // Within a third of a lap behind the head, brightness falls by smoothstep from 1 at the
        // head to 0.
        if (p < TAIL) {
            float k = 1 - p / TAIL;
            return k * k * (3 - 2 * k);
        }
        // In the last 5% of the lap, just ahead of the head, brightness rises back toward 1.
        if (p > 1 - LEAD) {
            float k = (p - (1 - LEAD)) / LEAD;
            return k * k * (3 - 2 * k);
        }
        return 0;
    }

    /** A flat band of half-width hw in the ring's plane, with the travelling highlight painted
     * into the vertex colours. */
    private static void ring(VertexConsumer gl, Matrix4f pose, float cy, float tx, float ty,
                             float radius, float hw, float track, float gain) {
        // 180 segments give 2° per quad.
        final int segments = 180; // subdivided so the bands read as curves, not polygons
        Vector3f a0 = null, a1 = null;
        float w0 = headGlow(track, 0);
        // The end is inclusive, so the last point lies at 2π and closes the band onto its start.
        // The first pass only seeds the previous edge.
        for (int i = 0; i <= segments; i++) {
            float t = (float) (i * Math.PI * 2 / segments);
            Vector3f o0 = ringPoint(cy, tx, ty, radius - hw, t);
            Vector3f o1 = ringPoint(cy, tx, ty, radius + hw, t);
            float w1 = headGlow(track, t);
            if (a0 != null) {
                float i0 = Math.min(1, (0.35f + 0.65f * w0) * gain);
                float r0 = TEAL_R + (1 - TEAL_R) * w0 * 0.8f;
                float g0 = TEAL_G + (1 - TEAL_G) * w0 * 0.8f;
                float b0 = TEAL_B + (1 - TEAL_B) * w0 * 0.8f;
                float i1 = Math.min(1, (0.35f + 0.65f * w1) * gain);
                float r1 = TEAL_R + (1 - TEAL_R) * w1 * 0.8f;
                float g1 = TEAL_G + (1 - TEAL_G) * w1 * 0.8f;
                float b1 = TEAL_B + (1 - TEAL_B) * w1 * 0.8f;
                RenderVerts.glowVertex(gl, pose, a0.x, a0.y, a0.z, 0, 0, r0, g0, b0, i0);
                RenderVerts.glowVertex(gl, pose, a1.x, a1.y, a1.z, 0, 1, r0, g0, b0, i0);
                RenderVerts.glowVertex(gl, pose, o1.x, o1.y, o1.z, 1, 1, r1, g1, b1, i1);
                RenderVerts.glowVertex(gl, pose, o0.x, o0.y, o0.z, 1, 0, r1, g1, b1, i1);
            }
            a0 = o0;
            a1 = o1;
            w0 = w1;
        }
    }

    /** A full-bright textured cube sampling one 4x4 texel tile of the sheet. */
    private static void cube(VertexConsumer consumer, Matrix4f pose, float s, boolean cold) {
        // Picks one of two tiles, at texel column 50 or 55 in row 0 of a 128-wide sheet.
        float u = (cold ? 55 : 50) / 128f, v = 0 / 128f;
        float du = 4 / 128f, dv = 4 / 128f, h = s / 2;
        face(consumer, pose, -h, h, -h, h, h, -h, h, h, h, -h, h, h, u, v, u + du, v + dv, 0, 1, 0);  // top
        face(consumer, pose, -h, -h, h, h, -h, h, h, -h, -h, -h, -h, -h, u, v, u + du, v + dv, 0, -1, 0); // bottom
        face(consumer, pose, h, h, -h, -h, h, -h, -h, -h, -h, h, -h, -h, u, v, u + du, v + dv, 0, 0, -1); // north
        face(consumer, pose, -h, h, h, h, h, h, h, -h, h, -h, -h, h, u, v, u + du, v + dv, 0, 0, 1);     // south
        face(consumer, pose, -h, h, -h, -h, h, h, -h, -h, h, -h, -h, -h, u, v, u + du, v + dv, -1, 0, 0); // west
        face(consumer, pose, h, h, h, h, h, -h, h, -h, -h, h, -h, h, u, v, u + du, v + dv, 1, 0, 0);     // east
    }

    private static void face(VertexConsumer consumer, Matrix4f pose,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1,
                             float nx, float ny, float nz) {
        consumer.addVertex(pose, ax, ay, az).setColor(1f, 1f, 1f, 1f).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(nx, ny, nz);
        consumer.addVertex(pose, bx, by, bz).setColor(1f, 1f, 1f, 1f).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(nx, ny, nz);
        consumer.addVertex(pose, cx, cy, cz).setColor(1f, 1f, 1f, 1f).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(nx, ny, nz);
        consumer.addVertex(pose, dx, dy, dz).setColor(1f, 1f, 1f, 1f).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(nx, ny, nz);
    }

    /** Full-bright untextured cube of colour (r, g, b). */
    private static void solidCube(VertexConsumer gl, Matrix4f pose, float s,
                                  float r, float g, float b) {
        float h = s / 2;
        float[][] faces = {
            {-h, h, -h, h, h, -h, h, h, h, -h, h, h},   // top
            {-h, -h, h, h, -h, h, h, -h, -h, -h, -h, -h}, // bottom
            {h, h, -h, -h, h, -h, -h, -h, -h, h, -h, -h}, // north
            {-h, h, h, h, h, h, h, -h, h, -h, -h, h},     // south
            {-h, h, -h, -h, h, h, -h, -h, h, -h, -h, -h}, // west
            {h, h, h, h, h, -h, h, -h, -h, h, -h, h},     // east
        };
        for (float[] q : faces)
            for (int i = 0; i < 4; i++)
                gl.addVertex(pose, q[i * 3], q[i * 3 + 1], q[i * 3 + 2])
                    .setColor(r, g, b, 1f).setUv(0, 0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT)
                    .setNormal(0, 1, 0);
    }
}
