/*
 * Draws translucent, camera-facing halos and pulsing spirit glows around nearby entities that have
 * a reading or are invisible, then numen bars or worth labels above them. render runs pass through
 * RevealClip.clipped. pass sets up a shared tick clock (phase) and two clarity factors in static
 * fields before drawAuras and drawReadouts read them, so that order must hold. Each entity's
 * smoothed line-of-sight state lives in VIS, keyed by entity id. occlusion advances that state on
 * every call, and styleFor and drawReadouts both call it, so it can step more than once per frame
 * for one entity.
 */
package com.melvinia.client.render;

import com.melvinia.client.ClientDiscoveryState;
import com.melvinia.client.NumenText;
import com.melvinia.client.RevealRaise;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.config.SettingsManager;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.RevealColors;
import com.melvinia.reveal.RevealScan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the sunstone reveal: energy auras and spirits around nearby entities,
 * and their numen readouts.
 */
public final class SunstoneRevealRenderer {

	/**
	 * Holds static methods only and is never instantiated.
	 */
	private SunstoneRevealRenderer() {
	}

	/**
	 * Texture for the solid halo layer. Every solid vertex samples its centre UV (0.5, 0.5).
	 */
	private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

	private static final float AURA_ALPHA = 0.95F;

	/**
	 * Lowest share of sight kept by instrumentClarity. For example, clarityMul 0.2 gives (0.75 +
	 * 0.25 * 0.2) = 0.8 times sight.
	 */
	private static final float LIGHT_FLOOR = 0.75F;

	/**
	 * Minimum halo band width per block of camera distance. At 20 blocks the band is kept at least
	 * 0.104 wide.
	 */
	private static final float BAND_PX_FLOOR = 0.0052F;

	private static final float GHOST_BEHIND_ALPHA = 0.62F;

	/**
	 * In radians per tick, a breath period is about 2π / 0.045 ≈ 140 ticks.
	 */
	private static final float BREATH_SPEED = 0.045F;

	/**
	 * Halo radii swing between 0.93 and 1.07 of their base size.
	 */
	private static final float BREATH_DEPTH = 0.07F;

	/**
	 * Line-of-sight raycasts run at most once per 4 ticks of phase for each entity.
	 */
	private static final float VIS_RAY_INTERVAL = 4.0F;

	/**
	 * A burst lasts 18 ticks. It drives the expanding ring in drawSpirit and keeps the spirit
	 * drawn while it runs.
	 */
	private static final float BURST_TICKS = 18.0F;

	private static final float PRESENCE_MIN_NUMEN = 100.0F;

	private static final float PRESENCE_MAX_NUMEN = 20000.0F;

	/**
	 * Maps capacity onto 0..1 on a log scale between 100 and 20000. Capacity 1000 gives ln(10) /
	 * ln(200) ≈ 0.435. Values at or below 100 clamp to 0, and values at or above 20000 clamp to 1.
	 */
	private static float presence(float capacity) {
		if (capacity <= 0) {
			return 0;
		}
		double span = Math.log(PRESENCE_MAX_NUMEN / PRESENCE_MIN_NUMEN);
		return Mth.clamp((float) (Math.log(Math.max(1, capacity) / PRESENCE_MIN_NUMEN) / span), 0, 1);
	}

	private static final float SOUL_SCALE = 0.75F;

	/**
	 * Band edges are fractions of the halo radius, lerped by presence. Presence 0 spans 0.86–1.18
	 * and presence 1 spans 0.66–1.52.
	 */
	private static final float BAND_IN_LOW = 0.86F;

	private static final float BAND_IN_HIGH = 0.66F;

	private static final float BAND_OUT_LOW = 1.18F;

	private static final float BAND_OUT_HIGH = 1.52F;

	private static final float BRIGHT_LOW = 0.82F;

	private static final float BRIGHT_HIGH = 1.15F;

	private static final float DAYLIGHT_GAIN = 1.25F;

	private static final double LABEL_OFFSET = 0.55D;

	private static final float LABEL_SCALE = 0.025F;

	/**
	 * Packed light with block and sky light both at 15, so glow ignores world lighting.
	 */
	private static final int FULL_LIGHT = 0xF000F0;

	/**
	 * lastRay at negative infinity forces a raycast on first use. primed stays false until that
	 * first ray snaps vis and prevVis to the result, so a first sighting neither fades in nor
	 * fires a burst. burstStart at negative infinity makes phase minus burstStart infinite, so no
	 * burst is active.
	 */
	private static final class VisState {
		float lastRay = Float.NEGATIVE_INFINITY;
		float target = 1.0F;
		float vis = 1.0F;
		float prevVis = 1.0F;
		boolean primed = false;
		float burstStart = Float.NEGATIVE_INFINITY;
	}

	/**
	 * Entries are created by occlusion and by type bursts, and dropped only by reset or by pass
	 * running while the sunstone is inactive.
	 */
	private static final Map<Integer, VisState> VIS = new HashMap<>();

	private static final Set<EntityType<?>> PENDING_TYPE_BURSTS = new HashSet<>();

	/**
	 * Queued types are applied on the next pass that reaches the burst step. Each nearby entity of
	 * that type gets a burst starting at that phase, then the queue is cleared.
	 */
	public static void burstType(EntityType<?> type) {
		PENDING_TYPE_BURSTS.add(type);
	}

	private static float frameClarity = 1.0F;

	private static float instrumentClarity = 1.0F;

	/**
	 * Clearing clockBase makes the next pass restart phase at 0. Clearing VIS unprimes every
	 * entity.
	 */
	public static void reset() {
		VIS.clear();
		clockBase = Long.MIN_VALUE;
	}

	/**
	 * Game time that phase counts from. Long.MIN_VALUE means it is unset.
	 */
	private static long clockBase = Long.MIN_VALUE;

	public static void render(WorldRenderContext context) {
		RevealClip.clipped(context, SunstoneRevealRenderer::pass);
	}

	private static void pass(WorldRenderContext context) {
		// Dropping all states while inactive means entities start unprimed when the reveal turns
		// back on.
		if (!SunstoneClientState.isActive()) {
			if (!VIS.isEmpty()) {
				VIS.clear();
			}
			return;
		}
		Minecraft client = Minecraft.getInstance();
		PoseStack poseStack = context.matrixStack();
		DrawBuffers buffers = context.consumers();
		Camera camera = context.camera();
		ClientLevel world = client.level;
		// Any missing frame input skips the frame without touching state.
		if (client.player == null || world == null || poseStack == null || buffers == null || camera == null) {
			return;
		}
		List<Entity> entities = SunstoneClientState.nearby();
		if (entities.isEmpty()) {
			return;
		}
		// The partial tick interpolates positions and animation between game ticks.
		float delta = context.tickCounter().getGameTimeDeltaPartialTick(false);
		Vec3 camPos = camera.position();
		// The base is reset if game time ever drops below it, so phase stays non-negative. For
		// example, base 5000 with time now 100 rebases to 100 and phase restarts near 0.
		if (clockBase == Long.MIN_VALUE || world.getGameTime() < clockBase) {
			clockBase = world.getGameTime();
		}
		// Float ticks since the base plus the partial tick. All animation and raycast timing uses
		// this value.
		float phase = (world.getGameTime() - clockBase) + delta;

		// Bursts are applied only to entities in the current nearby list. Queued types with no
		// nearby entity are still cleared.
		if (!PENDING_TYPE_BURSTS.isEmpty()) {
			for (Entity entity : entities) {
				if (PENDING_TYPE_BURSTS.contains(entity.getType())) {
					VIS.computeIfAbsent(entity.getId(), i -> new VisState()).burstStart = phase;
				}
			}
			PENDING_TYPE_BURSTS.clear();
		}

		Vec3 look = Vec3.directionFromRotation(camera.xRot(), camera.yRot());

		float clarityMul = SunstoneClientState.clarityMul();
		float milkMul = RevealRaise.milk(delta);
		// sight is only sampled when milkMul is below 1, and otherwise counts as full.
		float sight = milkMul < 1.0F ? RevealRaise.sight(delta) : 1.0F;
		// frameClarity scales spirit alpha directly. instrumentClarity keeps the LIGHT_FLOOR
		// minimum and scales halos and labels.
		frameClarity = clarityMul * sight;
		instrumentClarity = (LIGHT_FLOOR + (1.0F - LIGHT_FLOOR) * clarityMul) * sight;
		// Both clarity fields are already updated, but nothing is drawn when frame clarity is 0.02
		// or less.
		if (frameClarity <= 0.02F) {
			return;
		}

		DrawBuffers pass = AfterPackGlow.or(buffers, RevealClip.rect(context));
		drawAuras(client, world, poseStack, pass, camera, entities, camPos, look, phase, delta);
		drawReadouts(client, world, poseStack, pass, camera, entities, camPos, look, phase, delta);
	}

	/**
	 * Runs two loops: every solid halo goes into the emissive consumer, then every spirit goes
	 * into the see-through consumer. styleFor runs again in the second loop, so occlusion steps
	 * once per loop.
	 */
	private static void drawAuras(Minecraft client, ClientLevel world, PoseStack poseStack, DrawBuffers buffers, Camera camera, List<Entity> entities, Vec3 camPos, Vec3 look, float phase, float delta) {
		VertexConsumer solidConsumer = buffers.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));
		for (Entity entity : entities) {
			if (entity.isRemoved()) {
				continue;
			}
			AuraStyle style = styleFor(client, world, entity, camPos, look, phase);
			if (style == null || style.solidAlpha <= 0.01F) {
				continue;
			}
			drawCradle(poseStack, solidConsumer, null, camera, entity, camPos, phase, delta, style.rgb, style.solidAlpha, style.presence());
		}

		VertexConsumer ghostConsumer = buffers.getBuffer(GlowLayers.textBackgroundSeeThrough());
		for (Entity entity : entities) {
			if (entity.isRemoved()) {
				continue;
			}
			AuraStyle style = styleFor(client, world, entity, camPos, look, phase);
			if (style == null) {
				continue;
			}
			VisState state = VIS.get(entity.getId());
			// The burst check lets a spirit draw even when its ghost alpha is near zero, so a
			// fully visible entity still shows its burst ring.
			boolean burstActive = state != null && phase - state.burstStart < BURST_TICKS;
			if (style.ghostAlpha <= 0.01F && !burstActive) {
				continue;
			}
			drawSpirit(poseStack, ghostConsumer, camera, entity, camPos, phase, delta, style.rgb, style.ghostAlpha, style.presence(), state);
		}
	}

	/**
	 * rgb is 0xRRGGBB. solidAlpha feeds the halo and ghostAlpha feeds the spirit.
	 */
	private record AuraStyle(int rgb, float presence, float solidAlpha, float ghostAlpha) {
	}

	/**
	 * Returns null for a visible entity with no reading. An invisible entity with no reading is
	 * treated as capacity 300, which gives presence ≈ ln(3) / ln(200) ≈ 0.207. The halo fades as
	 * the entity becomes hidden, and the spirit grows as it does.
	 */
	private static AuraStyle styleFor(Minecraft client, ClientLevel world, Entity entity, Vec3 camPos, Vec3 look, float phase) {
		boolean invisible = entity.isInvisible();
		RevealScan.MobReading reading = SunstoneClientState.reading(entity.getId());
		if (!invisible && reading == null) {
			return null;
		}
		int rgb = invisible ? 0xE6E6F2 : 0x3FE0E4;
		float presence = presence(reading != null ? reading.capacity() : 300.0F);

		float occluded = occlusion(client, world, entity, camPos, phase);

		float bright = Mth.lerp(presence, BRIGHT_LOW, BRIGHT_HIGH);
		// With daylight on open sky, brightness can reach 1.15 * 1.25 ≈ 1.44, so alphas may exceed
		// 1 until clamped later.
		if (world.isBrightOutside() && !world.isRaining() && world.canSeeSky(entity.blockPosition().above())) {
			bright *= DAYLIGHT_GAIN;
		}

		float solidAlpha = AURA_ALPHA * occluded * instrumentClarity * bright;

		float behind = 1.0F - occluded;
		float ghostAlpha = GHOST_BEHIND_ALPHA * behind * frameClarity * bright;

		// When an entity is at least partly hidden, the spirit alpha is floored at 0.22 times its
		// hidden share. For example, fully hidden with frameClarity 0.1 and bright 0.9 gives
		// 0.056, which is raised to 0.22.
		if (behind > 0.05F && frameClarity > 0.02F) {
			ghostAlpha = Math.max(ghostAlpha, 0.22F * behind);
		}
		return new AuraStyle(rgb, presence, solidAlpha, ghostAlpha);
	}

	/**
	 * Returns the cube of the cosine between the view direction and the direction to the entity's
	 * mid-height, clamped to 0..1. An entity 30° off-centre gives 0.866³ ≈ 0.65. It returns 1 when
	 * the camera is inside the anchor.
	 */
	private static float centeredCubed(Entity entity, Vec3 camPos, Vec3 look) {
		Vec3 anchor = entity.position().add(0, entity.getBbHeight() * 0.5D, 0);
		Vec3 toMob = anchor.subtract(camPos);
		double dist = toMob.length();
		if (dist < 1.0E-3) {
			return 1.0F;
		}
		float dot = (float) Mth.clamp(look.dot(toMob.scale(1.0D / dist)), 0.0D, 1.0D);
		return dot * dot * dot;
	}

	// Smoothed line-of-sight visibility, re-raycast every few ticks; starts a burst when the entity comes back into view.
	private static float occlusion(Minecraft client, ClientLevel world, Entity entity, Vec3 camPos, float phase) {
		// The smoothing step at the end runs on every call, not only when a new ray is cast.
		VisState vis = VIS.computeIfAbsent(entity.getId(), i -> new VisState());
		if (phase - vis.lastRay >= VIS_RAY_INTERVAL || vis.lastRay == Float.NEGATIVE_INFINITY) {
			vis.lastRay = phase;
			Vec3 target = entity.position().add(0, entity.getBbHeight() * 0.6D, 0);
			// Casts from the camera to 60% of the entity's height against block colliders only,
			// ignoring fluids. Any block hit counts as fully hidden.
			HitResult hit = world.clip(new ClipContext(camPos, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player));
			vis.target = hit.getType() == HitResult.Type.MISS ? 1.0F : 0.0F;
			if (!vis.primed) {
				vis.vis = vis.target;
				vis.prevVis = vis.target;
				vis.primed = true;
			}
		}
		// Exponential smoothing, 18% of the gap per call. Starting from 0 toward 1 the values are
		// 0.18, 0.33, 0.45, then 0.55, which crosses 0.5 on the fourth call.
		vis.vis += (vis.target - vis.vis) * 0.18F;
		// A burst fires only on an upward crossing of 0.5, meaning the entity just came into view.
		if (vis.primed && vis.prevVis < 0.5F && vis.vis >= 0.5F) {
			vis.burstStart = phase;
		}
		vis.prevVis = vis.vis;
		return Mth.clamp(vis.vis, 0.0F, 1.0F);
	}

	/**
	 * The halo sits between the body and the camera, moved toward the camera by the smaller of
	 * half the distance and half the width plus 0.35. For width 0.6 at 10 blocks that is 0.65. The
	 * only caller passes null for ghost, so only solid vertices are written.
	 */
	private static void drawCradle(PoseStack poseStack, VertexConsumer solid, VertexConsumer ghost, Camera camera, Entity entity, Vec3 camPos, float phase, float delta, int rgb, float solidAlpha, float presence) {
		Vec3 pos = entity.getPosition(delta);
		float width = entity.getBbWidth();
		float height = entity.getBbHeight();
		Vec3 bodyCenter = pos.add(0, height * 0.52D, 0);

		Vec3 toCam = camPos.subtract(bodyCenter);
		double camDist = toCam.length();
		if (camDist < 1.0E-3) {
			return;
		}
		Vec3 anchor = bodyCenter.add(toCam.scale(Math.min(camDist * 0.5D, width * 0.5D + 0.35D) / camDist));

		// The low 8 bits of the id give a phase offset of 0 to about 62.5, which keeps
		// neighbouring entities out of step.
		float hash = (entity.getId() & 0xff) * 0.245F;
		float breath = 1.0F + BREATH_DEPTH * (float) Math.sin(phase * BREATH_SPEED + hash);
		float flicker = 0.88F + 0.12F * (float) Math.sin(phase * BREATH_SPEED * 1.7F + hash);
		float alpha = solidAlpha * flicker;

		// For width 0.6 and height 1.8 the base radii are 0.732 by 1.19 before breathing.
		float radX = (width * 0.72F + 0.30F) * breath;
		float radY = (height * 0.55F + 0.20F) * breath;

		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;

		poseStack.pushPose();
		poseStack.translate(anchor.x - camPos.x, anchor.y - camPos.y, anchor.z - camPos.z);
		poseStack.rotate(camera.rotation());
		PoseStack.Pose pose = poseStack.last();
		Matrix4f matrix = pose.pose();

		float distDepth = (float) camDist;
		float bandPx = distDepth * BAND_PX_FLOOR;

		final int segs = 28;
		// 28 segments close the ellipse. Each segment adds an inner and an outer quad.
		for (int i = 0; i < segs; i++) {
			float a0 = (float) (Math.PI * 2.0D * i / segs);
			float a1 = (float) (Math.PI * 2.0D * (i + 1) / segs);
			ringSeg(solid, ghost, matrix, pose, radX, radY, a0, a1, r, g, b, alpha, presence, bandPx);
		}
		// Three flame blobs sit at 55°, 90° and 125° on the ellipse, each wobbling and flickering
		// on its own phase.
		for (int i = 0; i < 3; i++) {
			double baseAngle = Math.toRadians(55 + i * 35);
			float wob = 0.08F * (float) Math.sin(phase * 0.05F + hash * 1.3F + i * 2.1F);
			float cx = (float) Math.cos(baseAngle) * radX;
			float cy = (float) Math.sin(baseAngle) * radY + wob;
			float flameAlpha = alpha * (0.55F + 0.25F * (float) Math.sin(phase * 0.06F + hash + i * 1.7F));
			stretchFan(solid, ghost, matrix, pose, cx, cy, radX * 0.20F, radY * 0.40F, r, g, b, flameAlpha);
		}
		poseStack.popPose();
	}

	/**
	 * Alpha peaks on the ellipse line and falls to 0 at the inner and outer band edges. fade dims
	 * segments as sine rises: sin −1 gives 1, and sin 1 gives 0.4.
	 */
	private static void ringSeg(VertexConsumer solid, VertexConsumer ghost, Matrix4f matrix, PoseStack.Pose pose, float radX, float radY, float a0, float a1, int r, int g, int b, float alpha, float presence, float bandPx) {
		float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
		float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
		float fade0 = Mth.clamp(1.15F - 0.75F * (s0 + 1.0F) * 0.5F, 0.0F, 1.0F);
		float fade1 = Mth.clamp(1.15F - 0.75F * (s1 + 1.0F) * 0.5F, 0.0F, 1.0F);
		float a0a = Mth.clamp(alpha * fade0, 0.0F, 1.0F);
		float a1a = Mth.clamp(alpha * fade1, 0.0F, 1.0F);
		float inner = Mth.lerp(presence, BAND_IN_LOW, BAND_IN_HIGH);
		float outer = Mth.lerp(presence, BAND_OUT_LOW, BAND_OUT_HIGH);
		float band = Math.min(radX, radY) * (outer - inner);
		// A band thinner than bandPx is widened about the rim. For radX 0.732 at presence 0 the
		// band is 0.234, and at 50 blocks (bandPx 0.26) it grows by 1.11, giving edges ≈ 0.844 and
		// 1.2. inner never drops below 0.05.
		if (bandPx > 0.0F && band < bandPx) {
			float grow = bandPx / band;
			inner = Math.max(0.05F, 1.0F - (1.0F - inner) * grow);
			outer = 1.0F + (outer - 1.0F) * grow;
		}
		if (solid != null) {
			int va0 = (int) (255.0F * a0a);
			int va1 = (int) (255.0F * a1a);
			sv(solid, matrix, pose, c0 * radX * inner, s0 * radY * inner, r, g, b, 0);
			sv(solid, matrix, pose, c0 * radX, s0 * radY, r, g, b, va0);
			sv(solid, matrix, pose, c1 * radX, s1 * radY, r, g, b, va1);
			sv(solid, matrix, pose, c1 * radX * inner, s1 * radY * inner, r, g, b, 0);
			sv(solid, matrix, pose, c0 * radX, s0 * radY, r, g, b, va0);
			sv(solid, matrix, pose, c0 * radX * outer, s0 * radY * outer, r, g, b, 0);
			sv(solid, matrix, pose, c1 * radX * outer, s1 * radY * outer, r, g, b, 0);
			sv(solid, matrix, pose, c1 * radX, s1 * radY, r, g, b, va1);
		}
		if (ghost != null) {
			float fr = r / 255.0F, fg = g / 255.0F, fb = b / 255.0F;
			RenderVerts.alphaQuad(ghost, matrix,
					c0 * radX * inner, s0 * radY * inner, 0.0F,
					c0 * radX, s0 * radY, a0a,
					c1 * radX, s1 * radY, a1a,
					c1 * radX * inner, s1 * radY * inner, 0.0F,
					fr, fg, fb);
			RenderVerts.alphaQuad(ghost, matrix,
					c0 * radX, s0 * radY, a0a,
					c0 * radX * outer, s0 * radY * outer, 0.0F,
					c1 * radX * outer, s1 * radY * outer, 0.0F,
					c1 * radX, s1 * radY, a1a,
					fr, fg, fb);
		}
	}

	/**
	 * visK shrinks the spirit as visibility rises, to 0.45 of full size when fully visible. Width
	 * 0.6 and height 1.8 give a hidden radius of (1.08 * 0.7 + 0.35) * 0.75 ≈ 0.83.
	 */
	private static void drawSpirit(PoseStack poseStack, VertexConsumer consumer, Camera camera, Entity entity, Vec3 camPos, float phase, float delta, int rgb, float ghostAlpha, float presence, VisState vis) {
		Vec3 pos = entity.getPosition(delta);
		float width = entity.getBbWidth();
		float height = entity.getBbHeight();
		Vec3 center = pos.add(0, height * 0.52D, 0);

		float hash = (entity.getId() & 0xff) * 0.245F;

		float visK = vis == null ? 1.0F : Mth.lerp(Mth.clamp(vis.vis, 0.0F, 1.0F), 1.0F, 0.45F);
		float radius = ((Math.max(width, height * 0.6F) * 0.7F + 0.35F) * visK) * SOUL_SCALE;
		// Two sharp peaks from the 8th power of the positive sine half, the second lagging 0.75
		// rad at 0.6 weight, form a double-beat pulse.
		float pulse = (float) (Math.pow(Math.max(0.0D, Math.sin(phase * 0.115F + hash)), 8)
				+ 0.6D * Math.pow(Math.max(0.0D, Math.sin(phase * 0.115F + hash - 0.75F)), 8));
		float a = ghostAlpha * (0.80F + 0.28F * pulse);
		float fr = ((rgb >> 16) & 0xff) / 255.0F;
		float fg = ((rgb >> 8) & 0xff) / 255.0F;
		float fb = (rgb & 0xff) / 255.0F;

		poseStack.pushPose();
		poseStack.translate(center.x - camPos.x, center.y - camPos.y, center.z - camPos.z);
		poseStack.rotate(camera.rotation());
		Matrix4f m = poseStack.last().pose();

		float core = radius * (0.34F + 0.05F * pulse);
		ghostDisc(consumer, m, 0, 0, core, fr * 1.0F, fg * 1.0F, fb * 1.0F, Math.min(1.0F, a * 1.25F));
		ghostDisc(consumer, m, 0, 0, radius * 0.85F, fr, fg, fb, a * 0.62F);
		ghostDisc(consumer, m, 0, 0, radius * 1.45F, fr, fg, fb, a * 0.36F);

		// Fraction of the current π-long stretch of the pulse argument. The ring expands from the
		// core to 1.9 radii and fades as it goes. phase and hash are non-negative, so the modulo
		// stays in 0..1.
		float pulseT = (float) ((phase * 0.115F + hash) / Math.PI % 1.0);
		if (pulseT > 0.0F) {
			ghostRing(consumer, m, Mth.lerp(pulseT, core, radius * 1.9F), radius * Mth.lerp(presence, 0.12F, 0.26F), fr, fg, fb, ghostAlpha * 0.40F * (1.0F - pulseT));
		}

		// Three motes, 120° apart, orbit on a flattened ellipse at 0.021 rad per tick.
		for (int i = 0; i < 3; i++) {
			double ang = phase * 0.021 + hash + i * (Math.PI * 2.0 / 3.0);
			float ox = (float) Math.cos(ang) * radius * 1.05F;
			float oy = (float) Math.sin(ang) * radius * 0.52F;
			ghostDisc(consumer, m, ox, oy, radius * 0.13F, fr, fg, fb, a * 0.55F);
		}

		if (vis != null) {
			float prog = (phase - vis.burstStart) / BURST_TICKS;
			if (prog >= 0.0F && prog <= 1.0F) {
				// Ease-out spread: prog 0.5 gives ease 0.75, so the ring moves fast early and
				// thins to half width while fading.
				float ease = 1.0F - (1.0F - prog) * (1.0F - prog);
				ghostRing(consumer, m, Mth.lerp(ease, core, radius * 3.1F), radius * 0.22F * (1.0F - 0.5F * ease), fr, fg, fb, 0.55F * (1.0F - ease));
			}
		}
		poseStack.popPose();
	}

	/**
	 * Alpha is full on midRadius and 0 at both edges. Nothing is drawn when the clamped alpha is
	 * 0.004 or less.
	 */
	static void ghostRing(VertexConsumer consumer, Matrix4f matrix, float midRadius, float halfWidth, float fr, float fg, float fb, float alpha) {
		final int segments = 24;
		alpha = Mth.clamp(alpha, 0.0F, 1.0F);
		if (alpha <= 0.004F) {
			return;
		}
		float inner = midRadius - halfWidth;
		float outer = midRadius + halfWidth;
		for (int i = 0; i < segments; i++) {
			float a0 = (float) (Math.PI * 2.0D * i / segments);
			float a1 = (float) (Math.PI * 2.0D * (i + 1) / segments);
			float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
			RenderVerts.alphaQuad(consumer, matrix,
					c0 * inner, s0 * inner, 0.0F,
					c0 * midRadius, s0 * midRadius, alpha,
					c1 * midRadius, s1 * midRadius, alpha,
					c1 * inner, s1 * inner, 0.0F,
					fr, fg, fb);
			RenderVerts.alphaQuad(consumer, matrix,
					c0 * midRadius, s0 * midRadius, alpha,
					c0 * outer, s0 * outer, 0.0F,
					c1 * outer, s1 * outer, 0.0F,
					c1 * midRadius, s1 * midRadius, alpha,
					fr, fg, fb);
		}
	}

	/**
	 * Radial gradient with full alpha at the centre, 55% at half radius and 0 at the rim. Each
	 * inner quad repeats the centre vertex, so it draws as a triangle.
	 */
	static void ghostDisc(VertexConsumer consumer, Matrix4f matrix, float ox, float oy, float radius, float fr, float fg, float fb, float alpha) {
		final int segments = 20;
		float center = Mth.clamp(alpha, 0.0F, 1.0F);
		float rim = center * 0.55F;
		float mid = radius * 0.5F;
		for (int i = 0; i < segments; i++) {
			float a0 = (float) (Math.PI * 2.0D * i / segments);
			float a1 = (float) (Math.PI * 2.0D * (i + 1) / segments);
			float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
			RenderVerts.alphaQuad(consumer, matrix,
					ox, oy, center,
					ox + c0 * mid, oy + s0 * mid, rim,
					ox + c1 * mid, oy + s1 * mid, rim,
					ox, oy, center,
					fr, fg, fb);
			RenderVerts.alphaQuad(consumer, matrix,
					ox + c0 * mid, oy + s0 * mid, rim,
					ox + c0 * radius, oy + s0 * radius, 0.0F,
					ox + c1 * radius, oy + s1 * radius, 0.0F,
					ox + c1 * mid, oy + s1 * mid, rim,
					fr, fg, fb);
		}
	}

	/**
	 * Filled ellipse fan, opaque at the centre and clear at the edge. The repeated centre vertex
	 * turns each quad into a triangle.
	 */
	private static void stretchFan(VertexConsumer solid, VertexConsumer ghost, Matrix4f matrix, PoseStack.Pose pose, float ox, float oy, float rx, float ry, int r, int g, int b, float alpha) {
		final int segments = 10;
		float fr = r / 255.0F, fg = g / 255.0F, fb = b / 255.0F;
		float a = Mth.clamp(alpha, 0.0F, 1.0F);
		int centerAlpha = (int) (255.0F * a);
		for (int i = 0; i < segments; i++) {
			float a0 = (float) (Math.PI * 2.0D * i / segments);
			float a1 = (float) (Math.PI * 2.0D * (i + 1) / segments);
			float x0 = ox + (float) Math.cos(a0) * rx, y0 = oy + (float) Math.sin(a0) * ry;
			float x1 = ox + (float) Math.cos(a1) * rx, y1 = oy + (float) Math.sin(a1) * ry;
			if (solid != null) {
				sv(solid, matrix, pose, ox, oy, r, g, b, centerAlpha);
				sv(solid, matrix, pose, x0, y0, r, g, b, 0);
				sv(solid, matrix, pose, x1, y1, r, g, b, 0);
				sv(solid, matrix, pose, ox, oy, r, g, b, centerAlpha);
			}
			if (ghost != null) {
				RenderVerts.alphaQuad(ghost, matrix, ox, oy, a, x0, y0, 0.0F, x1, y1, 0.0F, ox, oy, a, fr, fg, fb);
			}
		}
	}

	/**
	 * Writes one flat vertex at z 0 with a +z normal, a fixed UV, no overlay and full light.
	 */
	private static void sv(VertexConsumer consumer, Matrix4f matrix, PoseStack.Pose pose, float x, float y, int r, int g, int b, int a) {
		consumer.addVertex(matrix, x, y, 0.0F)
				.setColor(r, g, b, a)
				.setUv(0.5F, 0.5F)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(FULL_LIGHT)
				.setNormal(pose, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * An entity with a reading gets a numen bar, which also needs the bar setting on and the mob
	 * type discovered. An entity with only a worth gets a number label. Labels hidden below 0.35
	 * visibility are skipped.
	 */
	private static void drawReadouts(Minecraft client, ClientLevel world, PoseStack poseStack, DrawBuffers buffers, Camera camera, List<Entity> entities, Vec3 camPos, Vec3 look, float phase, float delta) {
		Font font = client.font;

		for (Entity entity : entities) {
			if (entity.isRemoved()) {
				continue;
			}
			RevealScan.MobReading reading = SunstoneClientState.reading(entity.getId());
			// worth is looked up only when there is no reading.
			Float worth = reading == null ? SunstoneClientState.worth(entity.getId()) : null;
			if (reading == null && worth == null) {
				continue;
			}
			if (reading != null && !SettingsManager.isMobBarShown()) {
				continue;
			}
			if (reading != null && !ClientDiscoveryState.hasMob(entity.getType())) {
				continue;
			}

			float occlusion = occlusion(client, world, entity, camPos, phase);
			if (occlusion < 0.35F) {
				continue;
			}
			float closeness = 0.85F + 0.15F * centeredCubed(entity, camPos, look);
			// Alpha is 0–255. For example, visibility 1, an entity centred in view, and
			// instrumentClarity 0.8 give 204.
			int a = (int) (255.0F * occlusion * closeness * instrumentClarity);

			Vec3 feet = entity.getPosition(delta);

			double headHeight = entity instanceof ItemEntity ? 0.85D : 0.30D;
			// Labels anchor at the name-tag attachment when the entity has one, otherwise at the
			// top of its box.
			Vec3 tag = entity.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, entity.getViewYRot(delta));
			double anchorX = feet.x + (tag != null ? tag.x : 0.0D);
			double anchorY = feet.y + (tag != null ? tag.y : entity.getBbHeight());
			double anchorZ = feet.z + (tag != null ? tag.z : 0.0D);
			// Bars rise 0.55 plus the configured height over 10. Worth labels use headHeight,
			// which is 0.85 for items and 0.30 otherwise.
			double lift = reading != null ? LABEL_OFFSET + SettingsManager.getMobBarHeight() / 10.0D : headHeight;
			poseStack.pushPose();
			poseStack.translate(anchorX - camPos.x, anchorY + lift - camPos.y, anchorZ - camPos.z);
			poseStack.rotate(camera.rotation());
			// The negative y scale keeps text upright in the camera-facing plane, at 0.025 blocks
			// per font pixel.
			poseStack.scale(LABEL_SCALE, -LABEL_SCALE, LABEL_SCALE);

			if (reading != null) {
				MutableComponent tape = ClientDiscoveryState.hasMob(entity.getType())
						? Component.literal(format(reading.energy()) + " / " + format(reading.capacity()))
						: null;
				// Capacity is floored at 1, so zero capacity cannot divide by zero.
				float fillNorm = reading.energy() / Math.max(1, reading.capacity());
				NumenBarDraw.draw(poseStack, buffers, fillNorm, RevealColors.NUMEN, a / 255.0F, 0.0F, tape, font);
			} else {

				// Non-item entities always show their worth. Undiscovered items show "?".
				boolean known = !(entity instanceof ItemEntity item) || ClientDiscoveryState.knowsItem(item.getItem().getItem());
				MutableComponent text = known
						? Component.literal(format(worth))
						: Component.literal("?").withStyle(style -> style.withColor(0x3D0124));
				float textX = -font.width(text) / 2.0F;
				// The see-through pass uses a faint white and a shadow alpha of 60% of a, for
				// example 200 gives 120 in the top byte. The normal pass then draws in the numen
				// colour at alpha a.
				int shadowAlpha = (a * 3 / 5) << 24;
				Draws.text(buffers, font, text, textX, 0, 0x20FFFFFF, false, poseStack.last().pose(), Font.DisplayMode.SEE_THROUGH, shadowAlpha, FULL_LIGHT);
				Draws.text(buffers, font, text, textX, 0, (a << 24) | RevealColors.NUMEN, false, poseStack.last().pose(), Font.DisplayMode.NORMAL, 0, FULL_LIGHT);
			}
			poseStack.popPose();
		}
	}

	private static String format(float value) {
		return NumenText.compact(value);
	}
}
