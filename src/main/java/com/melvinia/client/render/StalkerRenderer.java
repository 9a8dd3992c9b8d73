package com.melvinia.client.render;

import com.melvinia.client.SunstoneClientState;
import com.melvinia.network.StalkerEventPayload;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.PhantomStalker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.monster.phantom.PhantomModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.PhantomRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * PHANTOM STALKER client view. Each specter's approach progress is predicted locally between server syncs, and the
 * specter is drawn as a translucent phantom at its bearing around the viewer, with its flap and ambient sounds.
 */
public final class StalkerRenderer {

	private StalkerRenderer() {}

	/** The vanilla phantom skin, drawn translucent and tinted. */
	private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/phantom/phantom.png");
	private static PhantomModel model;
	private static final PhantomRenderState POSE = new PhantomRenderState();

	/** One stalker we're tracking: the predicted approach progress and the bearing it hunts at. */
	private static final class View {
		final int id;
		float predicted;
		/** Sync debt (server progress minus our estimate); paid off a fraction at a time. */
		float syncError;
		float bearing;
		/** Phase from events and syncs; 0 means the specter is gone and fades out. */
		int phase = 0;
		/** Latched once the viewer has looked at the specter while it is in phase 1. */
		boolean localHunt;
		/** Set by events of kind 2 and 3: the specter keeps approaching regardless of the look. */
		boolean localRelentless;
		/** Whether the viewer has already seen the specter (plays the first ambient sound once). */
		boolean wasSeen;
		/** Recoil from a fresh bite; eased to zero over a few ticks. */
		float biteRecoil;
		/** Eased [0,1] presence — fades in while the specter is active and out when it is gone. */
		float presence;
		/** Free length of the eye→specter ray, sampled at most every 2 ticks. */
		float rayFree = 20f;
		/** Smoothed copy of {@link #rayFree} — the distance the specter is actually drawn at. */
		float clampDist = 20f;
		/** First ray result snaps the smoothed distance instead of sliding from the default. */
		boolean clampSnap = true;
		long lastClampTick = Long.MIN_VALUE;
		long lastFlapTick = Long.MIN_VALUE;
		long lastAmbientTick = Long.MIN_VALUE;
		/** Whether the latest sync listed this specter. */
		boolean seenThisTick;

		View(int id) {
			this.id = id;
		}

		float phase() {
			// Per-specter animation offset from the id (id 3 gives 6.3), unrelated to the phase
			// field; it keeps bob and flap out of step between specters.
			return id * 2.1f;
		}
	}

	private static final Map<Integer, View> VIEWS = new HashMap<>();
	/** The last sync serial seen — a changed serial re-syncs every specter once. */
	private static int syncedTick = Integer.MIN_VALUE;
	/** Last frame's game time and partial tick, for the frame step. */
	private static long dtTicks = Long.MIN_VALUE;
	private static float dtPartial;

	/** Server-sync debt paid off per tick of frame step. */
	private static final float SYNC_SMOOTH_RATE = 0.04f;
	/** Debts smaller than this are float noise and are dropped. */
	private static final float SYNC_DEADBAND = 0.05f;
	/** Debts beyond this re-anchor at once instead of sliding. */
	private static final float SNAP_DISTANCE = 0.4f;
	private static final float RECOIL_DECAY_TICKS = 8f;
	/** Pull of the smoothed head distance toward the ray result per tick. */
	private static final float CLAMP_SMOOTH_EMA = 0.25f;
	/** Presence eases toward 1 when active and toward 0 when gone, so changes read as a quick fade. */
	private static final float PRESENCE_RATE = 0.15f;

	/** Opacity at zero progress; {@link #ALPHA_RISE} is added at full progress. */
	private static final float ALPHA_BASE = 0.30f;
	private static final float ALPHA_RISE = 0.30f;
	private static final float NEAR_CLAMP = 0.9f;
	/** Game ticks between flap sounds, far away and up close. */
	private static final int FLAP_IDLE_AWAY = 26;
	private static final int FLAP_IDLE_RISE = 14;
	/** Vertical bob: a slow sine drift that shrinks as the specter closes in. */
	private static final float BOB_SPEED = 0.09f;
	private static final float BOB_AMP = 0.35f;
	/** Animation clock wrap, keeping the clock small for float precision. */
	private static final float ANIM_WRAP = (float) (2.0 * Math.PI) * 100f;
	private static float animClock;

	/** Drop all client-side stalker state. */
	public static void reset() {
		VIEWS.clear();
		syncedTick = Integer.MIN_VALUE;
		dtTicks = Long.MIN_VALUE;
		dtPartial = 0f;
		animClock = 0f;
	}

	public static void render(WorldRenderContext ctx) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		ClientLevel level = mc.level;
		if (player == null || level == null) return;
		// Without a tier there is nothing to show; drop whatever is still tracked.
		if (SunstoneClientState.tier() == null) {
			if (!VIEWS.isEmpty()) reset();
			return;
		}

		// Frame step in ticks from game time plus partial tick, clamped to [0, 4].
		long tick = level.getGameTime();
		float partial = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
		// Example: last frame at tick 100, partial 0.8, and this frame at tick 101, partial 0.3,
		// give dt = 1 − 0.5 = 0.5. The first frame, or game time running backwards, uses 1, and a
		// long stall is capped at 4.
		float dt = (dtTicks != Long.MIN_VALUE && tick >= dtTicks)
			? Mth.clamp((tick - dtTicks) + (partial - dtPartial), 0f, 4f)
			: 1f;
		dtTicks = tick;
		dtPartial = partial;
		animClock += dt;
		// 200π × BOB_SPEED is 18π, a whole number of turns, so the bob sine does not jump at the
		// wrap.
		if (animClock >= ANIM_WRAP) animClock -= ANIM_WRAP;

		// Wire events re-anchor a specter's progress, bearing and phase.
		for (StalkerEventPayload ev : SunstoneClientState.drainStalkerEvents()) {
			View v = VIEWS.computeIfAbsent(ev.specter(), View::new);
			v.predicted = ev.progress();
			v.bearing = ev.bearing();
			// Kind 0 maps to phase 1, kind 1 to phase 2, and any other kind to phase 3.
			v.phase = switch (ev.kind()) {
				case 0 -> 1;
				case 1 -> 2;
				default -> 3;
			};
			v.syncError = 0f;
			v.clampSnap = true;
			v.lastClampTick = Long.MIN_VALUE;
			v.localRelentless = ev.kind() == 2 || ev.kind() == 3;
			// Kind 3 keeps the sighting and hunt latches, so it does not replay the first-sighting
			// sound.
			if (ev.kind() != 3) {
				v.wasSeen = false;
				v.localHunt = false;
			}
			if (ev.kind() == 2 || ev.kind() == 3) {
				v.biteRecoil = 1f;
			}
		}

		// A changed sync serial carries a fresh specter list: re-anchor each listed view, fade out the rest.
		int stamp = SunstoneClientState.stalkerSyncSerial();
		boolean sync;
		// The first serial seen only sets a baseline; it does not count as a fresh sync.
		if (syncedTick == Integer.MIN_VALUE) {
			syncedTick = stamp;
			sync = false;
		} else {
			sync = stamp != syncedTick;
			syncedTick = stamp;
		}
		if (sync) {
			for (View v : VIEWS.values()) v.seenThisTick = false;
			for (PhantomStalker.SpecterState s : SunstoneClientState.stalkerSpecters()) {
				View v = VIEWS.computeIfAbsent(s.id(), View::new);
				v.seenThisTick = true;
				v.bearing = s.bearing();
				// Only phase 3 keeps a relentless flag that an event set.
				if (s.phase() < 3) v.localRelentless = false;
				v.phase = s.phase();
				// Only the debt is stored; it is paid off gradually while drawing.
				v.syncError = s.progress() - v.predicted;
				// Too far off: re-anchor at once.
				if (Math.abs(v.syncError) > SNAP_DISTANCE) {
					v.predicted = s.progress();
					v.syncError = 0f;
				} else if (Math.abs(v.syncError) < SYNC_DEADBAND) {
					// A close estimate is not rewritten by float noise.
					v.syncError = 0f;
				}
			}
			// Unlisted views are not removed here; phase 0 lets them fade and be dropped in the
			// draw loop.
			for (View v : VIEWS.values()) if (!v.seenThisTick) v.phase = 0;
		}
		if (VIEWS.isEmpty()) return;

		PoseStack pose = ctx.matrixStack();
		DrawBuffers buffers = ctx.consumers();
		if (pose == null || buffers == null) return;
		Vec3 cam = ctx.camera().position();
		Vec3 eye = player.getEyePosition(partial);
		Vec3 look = player.getViewVector(partial);
		boolean seatless = SunstoneClientState.stalkerSafe();

		Iterator<Map.Entry<Integer, View>> it = VIEWS.entrySet().iterator();
		while (it.hasNext()) {
			View v = it.next().getValue();
			// Eased presence first, so a specter that is gone finishes fading before it is forgotten.
			v.presence += ((v.phase != 0 ? 1f : 0f) - v.presence)
				* Math.min(1f, dt * PRESENCE_RATE);
			// Removal goes through the iterator so the map is not modified under the loop.
			if (v.phase == 0 && v.presence <= 0.02f) { it.remove(); continue; }
			drawSpecter(v, mc, level, player, pose, buffers, cam, eye, look, seatless, tick, dt);
		}
	}

	private static void drawSpecter(View v, Minecraft mc, ClientLevel level, LocalPlayer player, PoseStack pose,
			DrawBuffers buffers, Vec3 cam, Vec3 eye, Vec3 look, boolean seatless, long tick, float dt) {
		float bearing = v.bearing;
		// Horizontal distance and height at the predicted progress: far and high at 0, close and level at 1.
		float wind = Mth.lerp(v.predicted, 20f, 1.1f);
		float rise = Mth.lerp(v.predicted, 6f, 0f);

		// "Is the viewer looking at it?" — judged from the predicted standing point.
		Vec3 dir = new Vec3(Mth.cos(bearing) * wind, rise, Mth.sin(bearing) * wind);
		double len = dir.length();
		// Cosine between the look vector and the specter direction; look is a unit vector, and
		// 0.42 is about 65° off centre.
		double cosToEye = len < 1.0e-3 ? 1 : (look.x * dir.x + look.y * dir.y + look.z * dir.z) / len;
		boolean lookedAt = cosToEye > 0.42f;
		if (lookedAt && v.phase == 1) v.localHunt = true;
		// Once latched, a phase 1 specter acts as phase 2 for the look check.
		int effective = (v.phase == 1 && v.localHunt) ? 2 : v.phase;
		boolean advancing = v.localRelentless || effective == 3 || (effective == 2 && lookedAt);

		// Predict one frame: back off while safe, advance while hunting, otherwise hold.
		v.predicted = Mth.clamp(v.predicted + (seatless ? -dt * 0.005f * 4f
			: (advancing ? dt / 30f : 0f)), 0f, 1f);

		// Pay the sync debt down at a fixed rate, never overshooting it.
		float clamp = Mth.clamp(v.syncError, -dt * SYNC_SMOOTH_RATE, dt * SYNC_SMOOTH_RATE);
		v.predicted = Mth.clamp(v.predicted + clamp, 0f, 1f);
		v.syncError -= clamp;

		// A fresh bite pushes the drawn progress toward 1, easing back as the recoil decays.
		float progress = Mth.clamp(v.predicted, 0f, 1f);
		if (v.biteRecoil > 0f) {
			v.biteRecoil = Math.max(0f, v.biteRecoil - dt / RECOIL_DECAY_TICKS);
			// Squared recoil is the weight: after 4 ticks recoil is 0.5 and the pull toward 1 is
			// 0.25; it ends after 8 ticks.
			progress = Mth.lerp(v.biteRecoil * v.biteRecoil, progress, 1f);
		}

		wind = Mth.lerp(progress, 20f, 1.1f);
		rise = Mth.lerp(progress, 6f, 0f);
		// Bob amplitude is full at progress 0 and 30% at progress 1.
		float bobFade = 1f - 0.7f * progress;
		float bob = Mth.sin(animClock * BOB_SPEED + v.phase()) * BOB_AMP * bobFade;

		// The anchor around the viewer's eye, bob included.
		Vec3 anchor = new Vec3(eye.x + Mth.cos(bearing) * wind, eye.y + rise + bob,
			eye.z + Mth.sin(bearing) * wind);
		Vec3 offset = anchor.subtract(eye);
		float dist = (float) offset.length();
		// Guards the division by dist when the anchor is rescaled below.
		if (dist < 1.0e-3f) return;

		// Near clamp against terrain, sampled at most every 2 ticks and eased so the distance doesn't jump.
		if (v.lastClampTick == Long.MIN_VALUE || tick < v.lastClampTick || tick - v.lastClampTick >= 2) {
			v.lastClampTick = tick;
			HitResult hit = level.clip(new ClipContext(eye, anchor,
				ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player));
			// A miss leaves room beyond dist, so no clamp applies; a hit keeps 85% of the free
			// length, stopping short of the block.
			v.rayFree = hit.getType() == HitResult.Type.MISS
				? dist + 4f : (float) (eye.distanceTo(hit.getLocation()) * 0.85);
			if (v.clampSnap) {
				// No smoothed history yet: settle at the clamp instead of sliding to it.
				v.clampSnap = false;
				v.clampDist = v.rayFree;
			}
		}
		v.clampDist += (v.rayFree - v.clampDist) * Math.min(1f, dt * CLAMP_SMOOTH_EMA);
		// Example: dist 5 and clamp 3 give 3; dist 0.6 and clamp 3 give 0.9; clamp 0.5 gives 0.5.
		// The specter is never drawn nearer than 0.9 unless terrain is nearer.
		float headDist = Math.max(Math.min(NEAR_CLAMP, v.clampDist), Math.min(dist, v.clampDist));
		anchor = eye.add(offset.scale(headDist / dist));

		// Sounds while it is looked at: quieter and slower far away, louder and quicker up close.
		Vec3 fromP = anchor.subtract(eye);
		double fl = fromP.length();
		// The look is rechecked at the clamped position with the same 0.42 threshold; requiring
		// presence above 0.2 keeps fading specters silent.
		if ((fl < 1.0e-3 ? 1 : (look.x * fromP.x + look.y * fromP.y + look.z * fromP.z) / fl) > 0.42f
			&& v.presence > 0.2f) {
			if (!v.wasSeen) {
				// First sighting.
				v.wasSeen = true;
				playAt(level, player, anchor, SoundEvents.PHANTOM_AMBIENT, 0.55f + 0.35f * progress, 0.95f);
				v.lastAmbientTick = tick;
				v.lastFlapTick = tick;
			}
			// Example: progress 0 flaps every 26 ticks, 0.5 every 20, and 1 every 14.
			int flapEvery = (int) Mth.lerp(progress, FLAP_IDLE_AWAY, FLAP_IDLE_RISE);
			if (v.lastFlapTick == Long.MIN_VALUE || tick - v.lastFlapTick >= flapEvery) {
				v.lastFlapTick = tick;
				playAt(level, player, anchor, SoundEvents.PHANTOM_FLAP, 0.20f + 0.45f * progress, 0.9f);
			}
			if (v.lastAmbientTick == Long.MIN_VALUE || tick - v.lastAmbientTick >= 140) {
				v.lastAmbientTick = tick;
				playAt(level, player, anchor, SoundEvents.PHANTOM_AMBIENT, 0.25f + 0.45f * progress, 0.95f);
			}
		}

		// At full presence, progress 0 gives alpha 76 and progress 1 gives 153.
		int alpha = (int) ((ALPHA_BASE + ALPHA_RISE * progress) * v.presence * 255f);
		if (alpha <= 0) return;
		// Baked once on first draw; reset() does not clear it.
		if (model == null) {
			model = new PhantomModel(mc.getEntityModels().bakeLayer(ModelLayers.PHANTOM));
		}
		// Face the viewer's eye from the anchor; pitch limited to ±35°.
		Vec3 toEye = eye.subtract(anchor);
		double horiz = Math.sqrt(toEye.x * toEye.x + toEye.z * toEye.z);
		float yaw = (float) Math.toDegrees(Mth.atan2(-toEye.x, toEye.z));
		float pitch = Mth.clamp((float) Math.toDegrees(Mth.atan2(-toEye.y, horiz)), -35f, 35f);

		pose.pushPose();
		pose.translate(anchor.x - cam.x, anchor.y - cam.y, anchor.z - cam.z);
		pose.rotate(Axis.YP.rotationDegrees(180f - yaw));
		pose.rotate(Axis.XP.rotationDegrees(pitch));
		pose.scale(-1f, -1f, 1f);
		pose.translate(0f, 1.3125f, 0.1875f);
		pose.translate(0f, -1.501f, 0f);

		// POSE is shared, so flapTime is set right before each specter's setupAnim; the id offset
		// keeps wings out of step.
		POSE.flapTime = animClock + v.phase() * 7f;
		model.setupAnim(POSE);
		// Full-bright, pale blue-white tint with the eased alpha.
		model.renderToBuffer(pose, buffers.getBuffer(GlowLayers.entityTranslucent(TEXTURE)), 0xF000F0,
			OverlayTexture.NO_OVERLAY, (alpha << 24) | (0xD2 << 16) | 0xE100 | 0xFF);
		pose.popPose();
	}

	private static void playAt(ClientLevel level, LocalPlayer player, Vec3 at, SoundEvent sound, float volume, float pitch) {
		level.playSound(player, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
	}
}
