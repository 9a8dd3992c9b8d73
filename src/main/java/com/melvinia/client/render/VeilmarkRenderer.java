package com.melvinia.client.render;

import com.melvinia.client.GlyphStrokes;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.RevealColors;
import com.melvinia.reveal.RevealSite;
import com.melvinia.reveal.RevealTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VeilmarkRenderer {
	private VeilmarkRenderer() {
	}

	private static final Identifier WHITE = Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

	// Mark half-extents in blocks, multiplied by the perspective size factor at draw time.
	private static final float SEAL_RADIUS = 6.0F;
	private static final float GATE_HALF_W = 6.4F;
	private static final float GATE_HALF_H = 4.2F;
	private static final float STAR_HALF_H = 5.0F;
	// Meteorite mark: a jagged stone on a flattened ring.
	private static final float STAR_STONE_R = 2.9F;
	private static final float STAR_RING_R = 5.6F;
	private static final float STAR_RING_FLAT = 0.30F;
	private static final float STAR_RING_Y = -3.0F;
	private static final float STAR_STONE_Y = 1.1F;
	private static final int STAR_FACETS = 13;

	// Marks fade in between these horizontal distances; nothing is drawn closer than GONE_DISTANCE.
	private static final double HANDOFF_DISTANCE = 60.0;
	private static final double GONE_DISTANCE = 24.0;
	// Distance scale of the perspective size factor.
	private static final double PERSPECTIVE_FLOOR = 300.0;
	// Distance over which the haze factor ramps (clamped to 0.15–0.85).
	private static final double HAZE_FULL_DIST = 1200.0;
	// Ticks for the activation bloom to reach full strength.
	private static final float BLOOM_TICKS = 16.0F;
	// Local Z offsets of the inner fade bands and the glyph strokes.
	private static final float Z_GLOW = 0.05F;
	private static final float Z_STROKE = 0.09F;
	// Dark fill colour of the see-through ether.
	private static final float VOID_R = 0.02745098F;
	private static final float VOID_G = 0.011764706F;
	private static final float VOID_B = 0.043137256F;
	// Packed full-bright light value.
	private static final int FULL_LIGHT = 15728880;
	// Ticks between line-of-sight raycasts per mark.
	private static final float VIS_RAY_INTERVAL = 4.0F;

	// Per-mark line-of-sight state, eased between raycasts. Keyed by site pos (twins by an offset pos).
	private static final class VisState {
		/**
		 * Negative infinity means "never". It forces a raycast and a dt of 1 on first use.
		 */
		float lastRay = Float.NEGATIVE_INFINITY;
		float lastNow = Float.NEGATIVE_INFINITY;
		float target = 1F;
		/**
		 * New marks start fully visible and ease down if occluded.
		 */
		float vis = 1F;
	}

	private static final Map<BlockPos, VisState> VIS = new HashMap<>();

	/**
	 * Each mark then starts fully visible and raycasts on its first frame.
	 */
	public static void reset() {
		VIS.clear();
	}

	public static void render(WorldRenderContext ctx) {
		List<RevealSite> sites = SunstoneClientState.sites();
		if (sites.isEmpty()) {
			// Dropping the eased state means marks that reappear start fresh.
			if (!VIS.isEmpty()) {
				VIS.clear();
			}
			return;
		}
		Minecraft client = Minecraft.getInstance();
		PoseStack matrices = ctx.matrixStack();
		DrawBuffers backend = ctx.consumers();
		Camera camera = ctx.camera();
		ClientLevel world = client.level;
		if (client.player == null || world == null || matrices == null || backend == null || camera == null) {
			return;
		}
		float tickDelta = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
		// Tick-based clock time.
		float now = RenderClock.now(world, tickDelta);

		// Bloom intensity this instant: ramp 0→1 (cubic ease-out) from the last activation.
		// Sentinel start ⇒ steady/full.
		long bloomStart = SunstoneClientState.veilBloomStart();
		float bloom = bloomStart == Long.MIN_VALUE
			? 1.0F
			: Mth.clamp(
				(world.getGameTime() - bloomStart + tickDelta)
					/ BLOOM_TICKS,
				0.0F, 1.0F);
		// Cubic ease-out. Eight ticks after the start the linear value is 0.5, which eases to 1 -
		// 0.5³ = 0.875.
		bloom = 1.0F - (1.0F - bloom) * (1.0F - bloom) * (1.0F - bloom);
		// Scaled by the sense's clarity.
		float alpha = bloom * SunstoneClientState.clarityMul();
		// Skips every mark when all of them would be near-invisible.
		if (alpha <= 0.02F) {
			return;
		}

		Vec3 cam = camera.position();
		Vec3 view = client.player.getViewVector(tickDelta);
		// Sunstone tier also draws a twin of each mark.
		boolean haunt = SunstoneClientState.tier() == RevealTier.SUNSTONE;

		DrawBuffers n3d = AfterPackGlow.or(backend, RevealClip.rect(ctx));
		for (RevealSite site : sites) {
			drawMark(client, world, matrices, n3d, cam, view, site, now, alpha, false);
			if (haunt) {
				drawMark(client, world, matrices, n3d, cam, view, site, now, alpha, true);
			}
		}
	}

	/** Draws one Veilmark. When {@code twin} it is the Sunstone copy: rotated off the true bearing and
	 *  distance-scaled per site, wobbling more as the player closes in, and blinking out in some time windows. */
	private static void drawMark(Minecraft client, ClientLevel world, PoseStack matrices, DrawBuffers n3d, Vec3 cam, Vec3 view,
								 RevealSite site, float now, float alpha, boolean twin) {
		BlockPos pos = site.pos();
		double x = pos.getX() + 0.5;
		double z = pos.getZ() + 0.5;
		double dxS = x - cam.x;
		double dzS = z - cam.z;

		// ---- Sunstone twin: per-site rotation and distance scale, with a wobble that grows near ----
		float swim = 0F;
		int hz = 0;
		if (twin) {
			double hd0 = Math.sqrt(dxS * dxS + dzS * dzS);
			// The int multiply wraps on overflow and spreads the hash bits, so the shifted slices
			// used below vary per site.
			hz = pos.hashCode() * -0x61c8864f;
			// d=40 gives 1.0, d=170 gives 0.5, and from 300 out it is 0, so a distant twin holds
			// still.
			swim = (float) Mth.clamp((PERSPECTIVE_FLOOR - hd0) / 260.0, 0.0, 1.0); // 1 near, 0 from PERSPECTIVE_FLOOR out
			// % 17 gives 0–16. The low bit of hz picks the sign.
			float baseAngle = 14.0F + (((hz >>> 8) & 0xFFFF) % 17);            // per-site rotation of 14–30°
			if ((hz & 1) != 0) {
				baseAngle = -baseAngle;
			}
			float ang = baseAngle + 6.0F * Mth.sin(now * 0.021F + (hz & 0xFF) * 0.1F) * swim; // wander grows near
			double rad = Math.toRadians(ang);
			double cr = Math.cos(rad), sr = Math.sin(rad);
			// % 25 gives 0–24. Scaling the offsets changes the twin's d, so its fades, size and
			// cut-off all use the scaled distance.
			double shrink = 0.88 + ((hz >>> 16) & 0xFF) % 25 * 0.01;            // per-site distance scale 0.88–1.12
			double ndx = (dxS * cr - dzS * sr) * shrink;
			double ndz = (dxS * sr + dzS * cr) * shrink;
			dxS = ndx;
			dzS = ndz;
		}

		double d = Math.sqrt(dxS * dxS + dzS * dzS);
		// Nothing is drawn within GONE_DISTANCE.
		if (d < GONE_DISTANCE || d < 0.001) {
			return;
		}

		// Draw distance: the true distance, capped inside the render distance.
		double ds = Math.min(d, Math.max(64.0, client.options.getEffectiveRenderDistance() * 16 * 0.85));
		// Perspective size factor.
		float cs = (float) (ds / (PERSPECTIVE_FLOOR * Math.tanh(d / PERSPECTIVE_FLOOR)));
		if (twin) {
			cs *= 1.0F + 0.20F * swim * Mth.sin(now * 0.03F + ((hz >>> 4) & 0xFF)); // twin size breathing
		}

		// Point along the horizontal bearing at the draw distance.
		double tx = cam.x + (dxS / d) * ds;
		double tz = cam.z + (dzS / d) * ds;

		float bw;
		switch (site.kind()) {
			case FRACTURE -> bw = SEAL_RADIUS;
			case METEORITE -> bw = STAR_HALF_H;
			default -> bw = GATE_HALF_H;
		}
		float bh = bw * cs;
		// Anchor above the site, pulled in along the camera ray to the draw distance.
		double anchorY = (pos.getY()) + bh / cs + 1.5;
		// Scaling the height offset by ds/d keeps the anchor on the camera ray through the real
		// point above the site, so capping the distance leaves its elevation angle unchanged.
		double ty = cam.y + (anchorY - cam.y) * (ds / d);
		if (twin) {
			ty += swim * Mth.sin(now * 0.045F + ((hz >>> 12) & 0xFF)) * 1.4F;    // vertical micro-drift
		}

		// Haze factor: 0.15 near, up to 0.85 far.
		float lt = (float) Mth.clamp(d / HAZE_FULL_DIST, 0.15, 0.85);
		// Proximity fade: gone at GONE_DISTANCE, full from HANDOFF_DISTANCE.
		float prox = (float) Mth.clamp((d - GONE_DISTANCE) / (HANDOFF_DISTANCE - GONE_DISTANCE), 0.0, 1.0);
		// View-direction fade: full when looking toward the mark, dimmer off to the side.
		double ux = tx - cam.x, uy = ty - cam.y, uz = tz - cam.z;
		double un = Math.sqrt(ux * ux + uy * uy + uz * uz);
		float dfv = un < 0.001 ? 1.0F
			: (float) Mth.clamp(((view.x * ux + view.y * uy + view.z * uz) / un - 0.55) / 0.35, 0.0, 1.0);
		float vis = alpha * prox * (twin ? 0.78F + 0.22F * dfv : 0.3F + 0.7F * dfv);
		if (twin) {
			// The twin blinks out in some 90-tick windows.
			long win = (long) Math.floor(now / 90.0F);
			// Two of the eight possible 3-bit values pass, so about a quarter of the 90-tick
			// windows blink. hz shifts the choice per site.
			if (((win * 0x9E3779B97F4A7C15L + hz) >>> 33 & 0x7) < 2) {
				// ph² rises from 0 to 1 at mid-window and falls back, so at full swim the twin
				// vanishes at the window centre and returns smoothly.
				float ph = Mth.sin((float) Math.PI * ((now - win * 90.0F) / 90.0F));
				vis *= 1.0F - swim * ph * ph;
			}
		}
		if (vis <= 0.02F) {
			return;
		}

		// Line of sight: raycast every VIS_RAY_INTERVAL ticks and ease toward the result; the hidden share
		// is drawn in the see-through ether pass below.
		VisState state = VIS.computeIfAbsent(twin ? pos.offset(0, 1000000, 0) : pos, key -> new VisState());
		if (now - state.lastRay >= VIS_RAY_INTERVAL || state.lastRay == Float.NEGATIVE_INFINITY) {
			state.lastRay = now;
			// The ray ends at the draw point, not at the site, so occlusion is judged at the draw
			// distance. Fluids never block it.
			state.target = world.clip(new ClipContext(cam, new Vec3(tx, ty, tz),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player)).getType()
				== HitResult.Type.MISS ? 1.0F : 0.0F;
		}
		float dt = state.lastNow == Float.NEGATIVE_INFINITY ? 1.0F : Math.max(0.0F, now - state.lastNow);
		state.lastNow = now;
		// Closes 16% of the gap per tick. A gap of 6.25 ticks or more snaps straight to the
		// target. A clock that runs backward gives dt 0, so nothing moves, and the first frame
		// uses dt 1.
		state.vis += (state.target - state.vis) * Math.min(1.0F, dt * 0.16F);
		float seen = Mth.clamp(state.vis, 0.0F, 1.0F);
		float solidA = vis * seen;
		float etherA = vis * (1.0F - seen);

		// Slow breathing, phase-shifted per site so marks don't pulse in unison.
		float phase = (pos.hashCode() & 0xFFFF) * 0.001F;
		// Sines weighted 0.6 and 0.4 keep breathe within 0–1.
		float breathe = 0.5F + 0.5F * (float) (0.6 * Math.sin(now * 0.017 + phase)
			+ 0.4 * Math.sin(now * 0.041 + phase * 2.3));
		// Core brightness: the breathing swings wider with distance.
		float coreMul = Mth.lerp(lt, 0.85F + 0.15F * breathe, 0.4F + 0.6F * breathe);
		float coreA = solidA * coreMul;
		float bodyA = solidA * (0.7F + 0.3F * coreMul);
		float hazeK = 0.85F + 0.45F * (1.0F - coreMul);

		int base = site.kind().rgb();
		float er = RevealColors.red(base), eg = RevealColors.green(base), eb = RevealColors.blue(base);
		int br = (base >> 16) & 0xFF, bg = (base >> 8) & 0xFF, bb = base & 0xFF;

		matrices.pushPose();
		matrices.translate(tx - cam.x, ty - cam.y, tz - cam.z);

		// Turn the mark to face the camera around the Y axis.
		float yaw = (float) Math.toDegrees(Math.atan2(-dxS, -dzS));
		matrices.rotate(Axis.YP.rotationDegrees(yaw));
		float s = 0.85F + 0.15F * alpha;
		// Only X and Y scale, from 0.85 up to 1 with alpha, so marks grow while blooming in. Z
		// stays 1 so the layer offsets keep their spacing.
		matrices.scale(s, s, 1.0F);

		PoseStack.Pose entry = matrices.last();
		Matrix4f m = entry.pose();

		boolean isFracture = site.kind() == RevealSite.Kind.FRACTURE;
		boolean isStar = site.kind() == RevealSite.Kind.METEORITE;
		float sealHalfWorld = SEAL_RADIUS * cs;
		float rectHalfW = GATE_HALF_W * cs, rectHalfH = GATE_HALF_H * cs;
		float sStoneR = STAR_STONE_R * cs, sRingR = STAR_RING_R * cs;
		float sRingY = STAR_RING_Y * cs, sStoneY = STAR_STONE_Y * cs;
		float[] rectX = null, rectY = null, sStoneX = null, sStoneY2 = null, sRingX = null, sRingY2 = null;
		if (isStar) {
			sStoneX = new float[STAR_FACETS];
			sStoneY2 = new float[STAR_FACETS];
			starStone(sStoneX, sStoneY2, sStoneR, sStoneY, pos);
			sRingX = new float[36];
			sRingY2 = new float[36];
			ellipse(sRingX, sRingY2, 36, sRingR, sRingR * STAR_RING_FLAT, sRingY);
		}

		// Dark soft discs behind gate and meteorite marks, plus a dim tinted core.
		VertexConsumer glow = n3d.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));
		if (!isFracture) {
			int a1 = (int) (255 * (0.38F + 0.24F * lt) * solidA);
			int a2 = (int) (255 * (0.26F + 0.18F * lt) * solidA);
			int ac = (int) (255 * (0.12F + 0.08F * lt) * coreA);
			// Discs sit at negative Z behind the fill at 0. Bands are at 0.05, strips and strokes
			// at 0.09, and the haze discs at 0.30–0.54 in front. Keep this order when changing
			// offsets.
			softDisc(glow, m, entry, 0F, 0F, -0.45F, bh * 3.4F, 8, 5, 12, a1);
			softDisc(glow, m, entry, bh * 0.9F, bh * 0.35F, -0.37F, bh * 2.0F, 8, 5, 12, a2);
			softDisc(glow, m, entry, -bh * 0.8F, -bh * 0.25F, -0.30F, bh * 2.1F, 8, 5, 12, a2);
			softDisc(glow, m, entry, 0F, -bh * 0.20F, -0.23F, bh * 2.3F, (int) (br * 0.3F), (int) (bg * 0.3F), (int) (bb * 0.3F), ac);
		}

		// Solid body fill.
		VertexConsumer solid = n3d.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));
		// Rim alpha is 0.82–0.94 of bodyA, brighter when near.
		int rim = (int) (255 * (0.82F + 0.12F * (1F - lt)) * bodyA);
		final int RC = 6, RN = RC * 4;
		float[] rx = null, ry = null;
		if (isFracture) {
			// 44 points, 2% beyond the seal radius.
			float[] sx = new float[44], sy = new float[44];
			circle(sx, sy, 44, sealHalfWorld * 1.02F);
			fanSolid(solid, m, entry, sx, sy, 0F, 7, 3, 11, rim);
		} else if (isStar) {
			// The ring is filled as a fan from its own centre, which lies below the local origin.
			float[] fillX = new float[36], fillY = new float[36];
			ellipse(fillX, fillY, 36, sRingR, sRingR * STAR_RING_FLAT, 0F);
			matrices.pushPose();
			matrices.translate(0F, sRingY, 0F);
			PoseStack.Pose ringEntry = matrices.last();
			fanSolid(solid, ringEntry.pose(), ringEntry, fillX, fillY, -0.04F, 7, 3, 11, (int) (rim * 0.55F));
			matrices.popPose();
			fanSolid(solid, m, entry, sStoneX, sStoneY2, 0.02F, 7, 3, 11, rim);
		} else {
			// Same seed and call order as the ether outline below, so the see-through outline
			// matches. Change both together. Each point's jitter is within ±5%.
			Random rng = new Random(pos.asLong() * 31L + 7L);
			float[] jx = new float[RN];
			for (int i = 0; i < RN; i++) {
				jx[i] = (rng.nextFloat() - 0.5F) * 0.10F;
			}
			rx = new float[RN];
			ry = new float[RN];
			// rx/ry is the outer outline, reused by the gate brights and the gate ether feather.
			// The fill uses a slightly inset copy.
			rectangle(rx, ry, RC, rectHalfW, rectHalfH, jx);
			float[] sx = new float[RN], sy = new float[RN];
			rectangle(sx, sy, RC, rectHalfW * 0.95F, rectHalfH * 0.94F, jx);
			fanSolid(solid, m, entry, sx, sy, 0F, 7, 3, 11, rim);
		}

		// Bright outlines and glyphs on the light layer.
		VertexConsumer sk = n3d.getBuffer(GlowLayers.LIGHT);
		if (isFracture) {
			drawSealBrights(sk, m, sealHalfWorld, (float) ds, now, lt, coreA, 1.0F, br, bg, bb);
		} else if (isStar) {
			drawStarBrights(sk, m, sStoneX, sStoneY2, sRingX, sRingY2, sStoneR, sStoneY, (float) ds, now, lt, coreA, br, bg, bb);
		} else {
			drawGateBrights(sk, m, rectHalfW, rectHalfH, rx, ry, (float) ds, lt, coreA, br, bg, bb);
		}

		// Counter-drifting soft discs around the anchor.
		VertexConsumer haze = n3d.getBuffer(GlowLayers.entityTranslucentEmissive(WHITE));
		if (!isFracture) {
			for (int i = 0; i < 4; i++) {
				float p3 = i * 2.1F + phase;
				float hx = (float) Math.sin(now * (0.009F + i * 0.004F) + p3) * bh * 0.85F;
				float hy = (float) Math.sin(now * (0.006F + i * 0.003F) + p3 * 1.7F) * bh * 0.45F;
				softDisc(haze, m, entry, hx, hy, 0.30F + 0.08F * i, bh * (1.25F + 0.3F * i), 8, 5, 12,
					(int) (255 * (0.26F + 0.22F * lt) * solidA * hazeK));
			}
		}

		// Occluded share of the mark, drawn see-through.
		if (etherA > 0.02F) {
			VertexConsumer se = n3d.getBuffer(GlowLayers.textBackgroundSeeThrough());
			float einner = 0.42F * etherA;
			float eintr = 0.22F * etherA;
			if (isFracture) {
				// The dark void wash goes first, and the site-colour feathers are drawn over it.
				etherDisc(se, m, sealHalfWorld * 1.02F, 40, VOID_R, VOID_G, VOID_B, eintr);
				float efeather = Mth.clamp((float) ds * 0.0015F, sealHalfWorld * 0.020F, sealHalfWorld * 0.050F);
				float euFeather = Mth.clamp((float) ds * 0.0012F, sealHalfWorld * 0.014F, sealHalfWorld * 0.035F);
				float[] esx = new float[40], esy = new float[40];
				circle(esx, esy, 40, sealHalfWorld * 0.97F);
				featherStripEther(se, m, esx, esy, efeather, er, eg, eb, einner);
				circle(esx, esy, 40, sealHalfWorld * 0.58F);
				featherStripEther(se, m, esx, esy, euFeather, er, eg, eb, einner * 0.75F);
				// Half at r/ds 0.026 and full from 0.036.
				float density = Mth.clamp((sealHalfWorld / Math.max((float) ds, 1.0F) - 0.016F) / 0.02F, 0.0F, 1.0F);
				if (density > 0.02F) {
					String[] eFIds = FractureEntityRenderer.FORCE_IDS;
					float erune = 0.85F * etherA * density;
					for (int i = 0; i < 8; i++) {
						double ga = 2 * Math.PI * i / 8 + Math.PI / 8;
						etherGlyphRuns(se, m, GlyphStrokes.byId(eFIds[i % eFIds.length]), (float) (Math.cos(ga) * sealHalfWorld * 0.78),
							(float) (Math.sin(ga) * sealHalfWorld * 0.78), sealHalfWorld * 0.0145F, er, eg, eb, erune);
					}
					etherGlyphRuns(se, m, GlyphStrokes.byId(eFIds[eFIds.length - 1]), 0, 0, sealHalfWorld * 0.026F, er, eg, eb, erune);
				}
			} else if (isStar) {
				etherPoly(se, m, sStoneX, sStoneY2, VOID_R, VOID_G, VOID_B, eintr);
				float efeather = Mth.clamp((float) ds * 0.0015F, sRingR * 0.020F, sRingR * 0.050F);
				featherStripEther(se, m, sRingX, sRingY2, efeather, er, eg, eb, einner);
				featherStripEther(se, m, sStoneX, sStoneY2, efeather * 0.8F, er, eg, eb, einner * 0.8F);
			} else {
				// Same jittered outline as the solid body.
				Random erng = new Random(pos.asLong() * 31L + 7L);
				float[] ejx = new float[RN];
				for (int i = 0; i < RN; i++) {
					ejx[i] = (erng.nextFloat() - 0.5F) * 0.10F;
				}
				float[] mx = new float[RN], my = new float[RN];
				rectangle(mx, my, RC, rectHalfW * 0.95F, rectHalfH * 0.94F, ejx);
				etherPoly(se, m, mx, my, VOID_R, VOID_G, VOID_B, eintr);
				float efeather = Mth.clamp((float) ds * 0.0015F, Math.min(rectHalfW, rectHalfH) * 0.055F, Math.min(rectHalfW, rectHalfH) * 0.10F);
				// rx and ry come from the solid body pass, which always runs for gates.
				featherStripEther(se, m, rx, ry, efeather, er, eg, eb, einner);
			}

		}

		matrices.popPose();
	}

	/** Closed jagged star-stone outline centered at {@code cy} on the local Z=0 plane, per-facet radius jitter
	 *  stable per site. */
	private static void starStone(float[] ox, float[] oy, float r, float cy, BlockPos pos) {
		Random rng = new Random(pos.asLong() * 131L + 17L);
		int n = ox.length;
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			// Radius is 0.78–1.18×r and the vertical is squashed to 86%. The seed is per site, so
			// a site always gets the same stone.
			float rr = r * (0.78F + rng.nextFloat() * 0.40F);
			ox[i] = (float) Math.cos(a) * rr;
			oy[i] = cy + (float) Math.sin(a) * rr * 0.86F;
		}
	}

	/** Ellipse outline centered at (0,{@code cy}) on the local Z=0 plane. */
	private static void ellipse(float[] ox, float[] oy, int n, float rx, float ry, float cy) {
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			ox[i] = (float) Math.cos(a) * rx;
			oy[i] = cy + (float) Math.sin(a) * ry;
		}
	}

	/** Meteorite brights: a rim on the ring, five pulsing seams out from the stone centre, and a small
	 *  pulsing core ring. */
	private static void drawStarBrights(VertexConsumer sk, Matrix4f m, float[] stoneX, float[] stoneY, float[] ringX, float[] ringY,
										float stoneR, float stoneY0, float ds, float now, float lt, float alphaMul, int br, int bg, int bb) {
		int rimA = (int) (170 * (1F - 0.40F * lt) * alphaMul);
		float feather = Mth.clamp(ds * 0.0013F, stoneR * 0.030F, stoneR * 0.075F);
		featherStrip(sk, m, ringX, ringY, feather, br, bg, bb, rimA, 0.01F);
		// narrow seams from the stone centre
		int n = stoneX.length;
		float sw = Math.max(feather * 0.55F, stoneR * 0.022F);
		for (int s = 0; s < 5; s++) {
			// With 13 facets the seams hit facets 0, 2, 5, 7 and 10. Each pulses between 0.55 and
			// 1.0 and reaches two-thirds of the way to its facet.
			int e = s * n / 5;
			int a = (int) (215 * (1F - 0.35F * lt) * alphaMul * (0.55F + 0.45F * Mth.sin(now * 0.055F + s * 1.9F)));
			if (a < 3) {
				continue;
			}
			float ex = stoneX[e] * 0.66F, ey = stoneY0 + (stoneY[e] - stoneY0) * 0.66F;
			emberLine(sk, m, 0F, stoneY0, ex, ey, sw, 0.05F, br, bg, bb, a);
		}
		// slow-pulsing core ring
		int coreA = (int) (200 * alphaMul * (0.7F + 0.3F * Mth.sin(now * 0.04F)));
		float cr0 = stoneR * 0.20F;
		float[] hx = new float[12], hy = new float[12];
		ellipse(hx, hy, 12, cr0, stoneR * 0.18F, stoneY0);
		featherStrip(sk, m, hx, hy, stoneR * 0.05F, br, bg, bb, coreA, 0.06F);
	}

	/** A thin bright seam from (x0,y0) to (x1,y1): a quad pair fading from the centre line to both edges. */
	private static void emberLine(VertexConsumer sk, Matrix4f m, float x0, float y0, float x1, float y1,
								  float w, float z, int br, int bg, int bb, int a) {
		float tx = x1 - x0, ty = y1 - y0;
		float len = (float) Math.sqrt(tx * tx + ty * ty);
		if (len < 0.0001F) {
			return;
		}
		float nx = -ty / len * w, ny = tx / len * w;
		// Only the start point on the centre line carries alpha a. Every other vertex is 0, so the
		// seam also fades toward (x1,y1).
		RenderVerts.quadAdd(sk, m, x0 + nx, y0 + ny, z, br, bg, bb, 0, x0, y0, z, br, bg, bb, a, x1, y1, z, br, bg, bb, 0, x1 + nx, y1 + ny, z, br, bg, bb, 0);
		RenderVerts.quadAdd(sk, m, x0, y0, z, br, bg, bb, a, x0 - nx, y0 - ny, z, br, bg, bb, 0, x1 - nx, y1 - ny, z, br, bg, bb, 0, x1, y1, z, br, bg, bb, 0);
	}

	/** Fracture seal brights in the site colour: an outer ring with an inward fade band, an inner ring, and
	 *  force glyphs that appear once the seal is large enough relative to its distance. */
	private static void drawSealBrights(VertexConsumer sk, Matrix4f m, float r, float ds, float now, float lt, float alphaMul, float strength, int gr, int gg, int gb) {
		int outB = (int) (200 * (1F - 0.40F * lt) * alphaMul);
		int inB = (int) (70 * (1F - 0.30F * lt) * alphaMul);
		// For example, r=6 and ds=100 give 0.15, which lies within 0.12–0.30.
		float outF = Mth.clamp(ds * 0.0015F, r * 0.020F, r * 0.050F);
		float inF = Mth.clamp(ds * 0.0012F, r * 0.014F, r * 0.035F);
		// Outer ring plus a band fading inward from it.
		final int HN = 40;
		float[] hx = new float[HN], hy = new float[HN];
		circle(hx, hy, HN, r * 0.97F);
		featherStrip(sk, m, hx, hy, outF, gr, gg, gb, outB, 0.09F);
		// The band runs from the 97% ring at alpha inB to alpha 0 at 55% of the radius.
		for (int i = 0; i < HN; i++) {
			int j = (i + 1) % HN;
			RenderVerts.quadAdd(sk, m, hx[i], hy[i], Z_GLOW, gr, gg, gb, inB, hx[j], hy[j], Z_GLOW, gr, gg, gb, inB,
				hx[j] * 0.55F, hy[j] * 0.55F, Z_GLOW, gr, gg, gb, 0, hx[i] * 0.55F, hy[i] * 0.55F, Z_GLOW, gr, gg, gb, 0);
		}
		circle(hx, hy, HN, r * 0.58F);
		featherStrip(sk, m, hx, hy, inF, gr, gg, gb, (int) (outB * 0.75F), 0.09F);
		// Force glyphs around the ring, faded in by on-screen size.
		float density = Mth.clamp((r / Math.max(ds, 1.0F) - 0.03F) / 0.02F, 0.0F, 1.0F) * strength;
		if (density > 0.02F) {
			String[] FIds = FractureEntityRenderer.FORCE_IDS;
			// Eight glyphs at 22.5° plus 45° steps, on 78% of the radius. Ids wrap with %, and the
			// centre glyph uses the last one, so FORCE_IDS must be non-empty.
			for (int i = 0; i < 8; i++) {
				double a = 2 * Math.PI * i / 8 + Math.PI / 8;
				float px = (float) (Math.cos(a) * r * 0.78);
				float py = (float) (Math.sin(a) * r * 0.78);
				int ab = (int) (235 * alphaMul * density * (0.85F + 0.15F * (float) Math.sin(now * 0.045 - a)) * (1F - 0.35F * lt));
				glyphRuns(sk, m, GlyphStrokes.byId(FIds[i % FIds.length]), px, py, r * 0.0145F, gr, gg, gb, ab);
			}
			// Larger central glyph.
			int mb = (int) (235 * alphaMul * density * (0.85F + 0.15F * (float) Math.sin(now * 0.05)) * (1F - 0.35F * lt));
			glyphRuns(sk, m, GlyphStrokes.byId(FIds[FIds.length - 1]), 0, 0, r * 0.026F, gr, gg, gb, mb);
		}
	}

	/** Gate brights: a perimeter ring plus a band fading inward from it, dimmer with distance. */
	private static void drawGateBrights(VertexConsumer sk, Matrix4f m, float halfW, float halfH, float[] rx, float[] ry, float ds, float lt, float alphaMul, int gr, int gg, int gb) {
		int rimB = (int) (185 * (1F - 0.40F * lt) * alphaMul);
		int inB = (int) (60 * (1F - 0.30F * lt) * alphaMul);
		int N = rx.length;
		float ringW = Mth.clamp(ds * 0.0015F, Math.min(halfW, halfH) * 0.055F, Math.min(halfW, halfH) * 0.10F);
		featherStrip(sk, m, rx, ry, ringW, gr, gg, gb, rimB, 0.09F);
		// band fading inward from the perimeter
		for (int i = 0; i < N; i++) {
			int j = (i + 1) % N;
			RenderVerts.quadAdd(sk, m, rx[i], ry[i], Z_GLOW, gr, gg, gb, inB, rx[j], ry[j], Z_GLOW, gr, gg, gb, inB,
				rx[j] * 0.55F, ry[j] * 0.55F, Z_GLOW, gr, gg, gb, 0, rx[i] * 0.55F, ry[i] * 0.55F, Z_GLOW, gr, gg, gb, 0);
		}
	}

	/** Circle outline of radius {@code r} (local Z=0). */
	private static void circle(float[] ox, float[] oy, int n, float r) {
		for (int i = 0; i < n; i++) {
			double a = 2 * Math.PI * i / n;
			ox[i] = (float) Math.cos(a) * r;
			oy[i] = (float) Math.sin(a) * r;
		}
	}

	/** Rectangle outline on the local Z=0 plane with {@code coarseN} points per edge, each point scaled by
	 *  1 + its jitter from {@code jx}. */
	private static void rectangle(float[] ox, float[] oy, int coarseN, float hw, float hh, float[] jx) {
		// Points run from the top-left: top edge left to right, right edge downward, bottom edge
		// right to left, left edge upward. t stays below 1, so each corner appears once. jx needs
		// at least coarseN*4 entries.
		int N = coarseN * 4;
		for (int i = 0; i < N; i++) {
			int edge = i / coarseN;
			float t = (float) (i % coarseN) / coarseN;
			float bx, by;
			switch (edge) {
				case 0 -> {
					bx = Mth.lerp(t, -hw, hw);
					by = hh;
				}
				case 1 -> {
					bx = hw;
					by = Mth.lerp(t, hh, -hh);
				}
				case 2 -> {
					bx = Mth.lerp(t, hw, -hw);
					by = -hh;
				}
				default -> {
					bx = -hw;
					by = Mth.lerp(t, -hh, hh);
				}
			}
			float scl = 1 + jx[i];
			ox[i] = bx * scl;
			oy[i] = by * scl;
		}
	}

	/** Constant-width ribbon around a closed polygon, each vertex offset along its averaged edge normal, with
	 *  a feather 1.5× the width fading to zero alpha on both sides. */
	private static void featherStrip(VertexConsumer c, Matrix4f m, float[] ox, float[] oy, float width, int r, int g, int b, int alpha, float z) {
		int n = ox.length;
		float[] nx = new float[n], ny = new float[n];
		for (int i = 0; i < n; i++) {
			// The normal is the unit average of the two adjacent edge normals, taken to the left
			// of travel. Antiparallel edges cancel, so the next edge's normal is used instead. At
			// a corner the band is narrower than width by the cosine of half the turn.
			int p = (i + n - 1) % n, q = (i + 1) % n;
			float ax = ox[i] - ox[p], ay = oy[i] - oy[p];
			float bx = ox[q] - ox[i], by = oy[q] - oy[i];
			float al = (float) Math.sqrt(ax * ax + ay * ay), bl = (float) Math.sqrt(bx * bx + by * by);
			float anx = al > 1e-4F ? -ay / al : 0, any = al > 1e-4F ? ax / al : 0;
			float bnx = bl > 1e-4F ? -by / bl : 0, bny = bl > 1e-4F ? bx / bl : 0;
			float mx = anx + bnx, my = any + bny;
			float ml = (float) Math.sqrt(mx * mx + my * my);
			if (ml < 1e-3F) {
				mx = bnx;
				my = bny;
				ml = 1;
			}
			nx[i] = mx / ml;
			ny[i] = my / ml;
		}
		// Each side spans width of core plus 1.5×width of feather, 5×width in total across.
		float fw = width * 1.5F;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			// core band
			RenderVerts.quadAdd(c, m, ox[i] - nx[i] * width, oy[i] - ny[i] * width, z, r, g, b, alpha,
				ox[i] + nx[i] * width, oy[i] + ny[i] * width, z, r, g, b, alpha,
				ox[j] + nx[j] * width, oy[j] + ny[j] * width, z, r, g, b, alpha,
				ox[j] - nx[j] * width, oy[j] - ny[j] * width, z, r, g, b, alpha);
			// feather on the normal side
			RenderVerts.quadAdd(c, m, ox[i] + nx[i] * width, oy[i] + ny[i] * width, z, r, g, b, alpha,
				ox[i] + nx[i] * (width + fw), oy[i] + ny[i] * (width + fw), z, r, g, b, 0,
				ox[j] + nx[j] * (width + fw), oy[j] + ny[j] * (width + fw), z, r, g, b, 0,
				ox[j] + nx[j] * width, oy[j] + ny[j] * width, z, r, g, b, alpha);
			// feather on the opposite side
			RenderVerts.quadAdd(c, m, ox[i] - nx[i] * width, oy[i] - ny[i] * width, z, r, g, b, alpha,
				ox[i] - nx[i] * (width + fw), oy[i] - ny[i] * (width + fw), z, r, g, b, 0,
				ox[j] - nx[j] * (width + fw), oy[j] - ny[j] * (width + fw), z, r, g, b, 0,
				ox[j] - nx[j] * width, oy[j] - ny[j] * width, z, r, g, b, alpha);
		}
	}

	/** Force-glyph stroke runs of a 16×16 grid as solid quads at z {@link #Z_STROKE}. */
	private static void glyphRuns(VertexConsumer c, Matrix4f m, int[][] runs, float gx, float gy, float cell, int r, int g, int b, int alpha) {
		if (runs == null || alpha <= 0) {
			return;
		}
		float h = cell * 0.5F;
		float z = Z_STROKE;
		for (int y = 0; y < 16; y++) {
			int[] row = runs[y];
			int x = 0;
			while (x < 16) {
				if (row[x] == 0) {
					x++;
					continue;
				}
				int x0 = x;
				while (x < 16 && row[x] != 0) {
					x++;
				}
				// The grid is centred on (gx,gy), with columns from -8 to +8 cells and row 0 at
				// the top. Consecutive non-zero cells merge into one quad per run. runs needs 16
				// rows of at least 16 entries.
				float ax = gx + (x0 - 8) * cell, bx = gx + (x - 8) * cell;
				float cy = gy + (7.5F - y) * cell;
				RenderVerts.quadAdd(c, m, ax, cy + h, z, r, g, b, alpha, bx, cy + h, z, r, g, b, alpha,
					bx, cy - h, z, r, g, b, alpha, ax, cy - h, z, r, g, b, alpha);
			}
		}
	}

	/** Soft radial disc: full alpha at the centre, fading to zero at the rim. */
	private static void softDisc(VertexConsumer c, Matrix4f m, PoseStack.Pose e, float cx, float cy, float z, float r, int tr, int tg, int tb, int alpha) {
		if (alpha <= 0) {
			return;
		}
		final int n = 24;
		// The inner half of the radius fades from alpha to 55%, and the outer half fades to 0.
		int edge = (int) (alpha * 0.55F);
		float inner = r * 0.5F;
		for (int i = 0; i < n; i++) {
			double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
			float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
			// Each wedge repeats the centre as its fourth vertex, a degenerate quad. Keep four
			// vertices per wedge.
			solidVertA(c, m, e, cx, cy, z, tr, tg, tb, alpha);
			solidVertA(c, m, e, cx + c0 * inner, cy + s0 * inner, z, tr, tg, tb, edge);
			solidVertA(c, m, e, cx + c1 * inner, cy + s1 * inner, z, tr, tg, tb, edge);
			solidVertA(c, m, e, cx, cy, z, tr, tg, tb, alpha);
			solidVertA(c, m, e, cx + c0 * inner, cy + s0 * inner, z, tr, tg, tb, edge);
			solidVertA(c, m, e, cx + c0 * r, cy + s0 * r, z, tr, tg, tb, 0);
			solidVertA(c, m, e, cx + c1 * r, cy + s1 * r, z, tr, tg, tb, 0);
			solidVertA(c, m, e, cx + c1 * inner, cy + s1 * inner, z, tr, tg, tb, edge);
		}
	}

	private static void solidVertA(VertexConsumer c, Matrix4f m, PoseStack.Pose e, float x, float y, float z, int r, int g, int b, int a) {
		c.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(e, 0, 0, 1);
	}

	/** Constant-width ribbon around a closed shape: miter-joined inner/outer offsets taper to alpha 0 across
	 *  the feather. Same geometry as {@link #featherStrip}, drawn as alpha quads with a float colour. */
	private static void featherStripEther(VertexConsumer c, Matrix4f m, float[] ox, float[] oy, float width, float r, float g, float b, float alpha) {
		if (alpha <= 0.004F) {
			return;
		}
		int n = ox.length;
		float[] nx = new float[n], ny = new float[n];
		for (int i = 0; i < n; i++) {
			int p = (i + n - 1) % n, q = (i + 1) % n;
			float ax = ox[i] - ox[p], ay = oy[i] - oy[p];
			float bx = ox[q] - ox[i], by = oy[q] - oy[i];
			float al = (float) Math.sqrt(ax * ax + ay * ay), bl = (float) Math.sqrt(bx * bx + by * by);
			float anx = al > 1e-4F ? -ay / al : 0, any = al > 1e-4F ? ax / al : 0;
			float bnx = bl > 1e-4F ? -by / bl : 0, bny = bl > 1e-4F ? bx / bl : 0;
			float mx = anx + bnx, my = any + bny;
			float ml = (float) Math.sqrt(mx * mx + my * my);
			if (ml < 1e-3F) {
				mx = bnx;
				my = bny;
				ml = 1;
			}
			nx[i] = mx / ml;
			ny[i] = my / ml;
		}
		float fw = width * 1.5F;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			RenderVerts.alphaQuad(c, m, ox[i] - nx[i] * width, oy[i] - ny[i] * width, alpha,
				ox[i] + nx[i] * width, oy[i] + ny[i] * width, alpha,
				ox[j] + nx[j] * width, oy[j] + ny[j] * width, alpha,
				ox[j] - nx[j] * width, oy[j] - ny[j] * width, alpha,
				r, g, b);
			RenderVerts.alphaQuad(c, m, ox[i] + nx[i] * width, oy[i] + ny[i] * width, alpha,
				ox[i] + nx[i] * (width + fw), oy[i] + ny[i] * (width + fw), 0F,
				ox[j] + nx[j] * (width + fw), oy[j] + ny[j] * (width + fw), 0F,
				ox[j] + nx[j] * width, oy[j] + ny[j] * width, alpha,
				r, g, b);
			RenderVerts.alphaQuad(c, m, ox[i] - nx[i] * width, oy[i] - ny[i] * width, alpha,
				ox[i] - nx[i] * (width + fw), oy[i] - ny[i] * (width + fw), 0F,
				ox[j] - nx[j] * (width + fw), oy[j] - ny[j] * (width + fw), 0F,
				ox[j] - nx[j] * width, oy[j] - ny[j] * width, alpha,
				r, g, b);
		}
	}

	/** Radial ether wash: solid inner disc, fading to alpha 0 at the rim. */
	private static void etherDisc(VertexConsumer c, Matrix4f m, float radius, int n, float r, float g, float b, float alpha) {
		if (alpha <= 0.004F) {
			return;
		}
		// Solid to 82% of the radius, then fading to the rim.
		float inner = radius * 0.82F;
		for (int i = 0; i < n; i++) {
			double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
			float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
			float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
			RenderVerts.alphaQuad(c, m, 0F, 0F, alpha, c0 * inner, s0 * inner, alpha, c1 * inner, s1 * inner, alpha, 0F, 0F, alpha, r, g, b);
			RenderVerts.alphaQuad(c, m, c0 * inner, s0 * inner, alpha, c0 * radius, s0 * radius, 0F, c1 * radius, s1 * radius, 0F, c1 * inner, s1 * inner, alpha, r, g, b);
		}
	}

	/** Solid polygon as a fan from the local origin. */
	private static void fanSolid(VertexConsumer c, Matrix4f m, PoseStack.Pose e, float[] ox, float[] oy, float z, int r, int g, int b, int alpha) {
		int n = ox.length;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			// The origin is emitted twice, so each triangle goes out as a four-vertex quad.
			solidVert(c, m, e, 0F, 0F, z, r, g, b, alpha);
			solidVert(c, m, e, ox[i], oy[i], z, r, g, b, alpha);
			solidVert(c, m, e, ox[j], oy[j], z, r, g, b, alpha);
			solidVert(c, m, e, 0F, 0F, z, r, g, b, alpha);
		}
	}

	private static void solidVert(VertexConsumer c, Matrix4f m, PoseStack.Pose e, float x, float y, float z, int r, int g, int b, int a) {
		c.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(0.5F, 0.5F).setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_LIGHT).setNormal(e, 0, 0, 1);
	}

	/** Glyph stroke runs as translucent alpha quads. */
	private static void etherGlyphRuns(VertexConsumer c, Matrix4f m, int[][] runs, float gx, float gy, float cell, float r, float gn, float b, float alpha) {
		if (runs == null || alpha <= 0.004F) {
			return;
		}
		float h = cell * 0.5F;
		for (int y = 0; y < 16; y++) {
			int[] row = runs[y];
			int x = 0;
			while (x < 16) {
				if (row[x] == 0) {
					x++;
					continue;
				}
				int x0 = x;
				while (x < 16 && row[x] != 0) {
					x++;
				}
				float ax = gx + (x0 - 8) * cell, bx = gx + (x - 8) * cell;
				float cy = gy + (7.5F - y) * cell;
				RenderVerts.alphaQuad(c, m, ax, cy + h, alpha, bx, cy + h, alpha, bx, cy - h, alpha, ax, cy - h, alpha, r, gn, b);
			}
		}
	}

	private static void etherPoly(VertexConsumer c, Matrix4f m, float[] ox, float[] oy, float r, float g, float b, float alpha) {
		if (alpha <= 0.004F) {
			return;
		}
		int n = ox.length;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			// The inner 85% is solid, and the outer 15% fades to 0.
			RenderVerts.alphaQuad(c, m, 0F, 0F, alpha, ox[i] * 0.85F, oy[i] * 0.85F, alpha, ox[j] * 0.85F, oy[j] * 0.85F, alpha, 0F, 0F, alpha, r, g, b);
			RenderVerts.alphaQuad(c, m, ox[i] * 0.85F, oy[i] * 0.85F, alpha, ox[i], oy[i], 0F, ox[j], oy[j], 0F, ox[j] * 0.85F, oy[j] * 0.85F, alpha, r, g, b);
		}
	}
}
