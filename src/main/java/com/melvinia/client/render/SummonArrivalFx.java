package com.melvinia.client.render;

import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Summon arrival effect: a swarm of small dark billboards shed around the arriving entity (or a fixed square),
 * plus an arrival clock ({@link #outOf}, {@link #outAt}) that renderers use to darken the arrival until it completes.
 */
public final class SummonArrivalFx {

	private SummonArrivalFx() {}

	private static final Identifier GLOOM = Identifier.fromNamespaceAndPath("melvinia", "textures/fx/gloom.png");

	/** Per-channel colour floor used by {@link #tint} at the start of an arrival. */
	private static final float DARK_R = 0.10f;
	private static final float DARK_G = 0.035f;
	private static final float DARK_B = 0.16f;

	// Wisp colour range: DEEP at shade 0, THIN at shade 1.
	private static final float R_DEEP_FACTOR = 0.04f;
	private static final float G_DEEP_FACTOR = 0.012f;
	private static final float B_DEEP_FACTOR = 0.07f;
	private static final float[] DEEP = {R_DEEP_FACTOR, G_DEEP_FACTOR, B_DEEP_FACTOR};
	private static final float[] THIN = {0.24f, 0.075f, 0.36f};
	/** Ticks after which an arrival is forgotten. */
	private static final int OVER = 64;

	/** One wisp of the swarm. */
	private record Wisp(
		float angle0, float radius0, float radius1, float height0, float height1, float turn,
		int delay, int life, float size, float shade) {}

	private static final class Arrival {
		final long start;
		final int entityId;
		final BlockPos square;
		final double x, y, z;
		final List<Wisp> wisps = new ArrayList<>();

		Arrival(long start, int entityId, BlockPos square, double x, double y, double z) {
			this.start = start;
			this.entityId = entityId;
			this.square = square;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		/**
		 * Follows the entity while it is loaded; otherwise, or for a negative id, uses the fixed
		 * coordinates.
		 */
		Vec3 foot(ClientLevel level, float partial) {
			if (entityId >= 0) {
				Entity e = level.getEntity(entityId);
				if (e != null) return e.getPosition(partial);
			}
			return new Vec3(x, y, z);
		}
	}

	/**
	 * Each map keeps only the latest arrival for a key; an earlier one stays in ARRIVALS until it
	 * expires.
	 */
	private static final List<Arrival> ARRIVALS = new ArrayList<>();
	// Lookups for `outOf`/`outAt`.
	private static final Map<Integer, Arrival> BY_ENTITY = new HashMap<>();
	private static final Map<Long, Arrival> BY_SQUARE = new HashMap<>();

	/** Hold briefly, then ease in (smoothstep). */
	private static float out(float ticks) {
		// Example: 2 ticks gives 0; 8 ticks gives t = 0.25 and 0.156; 14 ticks gives 0.5; 26 ticks
		// and later give 1.
		return smooth(Mth.clamp((ticks - 2f) / 24f, 0f, 1f));
	}

	private static float smooth(float t) {
		return t * t * (3f - 2f * t);
	}

	/** How far this entity has arrived — 0 at the start, 1 once the arrival completes or if there is none. */
	public static float outOf(Entity entity, float partialTicks) {
		// The isEmpty check returns 1 cheaply when no arrival is tracked.
		if (BY_ENTITY.isEmpty()) return 1f;
		Arrival a = BY_ENTITY.get(entity.getId());
		return a == null ? 1f : out(entity.level().getGameTime() - a.start + partialTicks);
	}

	/** The fixed-square counterpart — keyed by block position, not an entity. */
	public static float outAt(Level level, BlockPos pos, float partialTicks) {
		if (BY_SQUARE.isEmpty()) return 1f;
		Arrival a = BY_SQUARE.get(pos.asLong());
		return a == null ? 1f : out(level.getGameTime() - a.start + partialTicks);
	}

	/** Scales both halves of a packed light value by the arrival progress. */
	public static int dim(int light, float out) {
		if (out >= 1f) return light;
		// Each 16-bit half is scaled separately so neither spills into the other. Example: 240 in
		// both halves at out 0.5 becomes 120.
		int sky = (int) ((light & 0xFFFF) * out);
		int block = (int) (((light >>> 16) & 0xFFFF) * out);
		return sky | (block << 16);
	}

	/**
	 * Darkens an ARGB colour toward the DARK_* floor while the arrival runs; alpha is kept, and at full progress
	 * the colour is returned unchanged.
	 */
	public static int tint(int argb, float out) {
		if (out >= 1f) return argb;
		int alpha = argb & 0xFF000000;
		// Example: red 200 at out 0 becomes 20; at out 0.5 it becomes 200 × 0.55 = 110.
		int red = (int) (((argb >> 16) & 0xFF) * (DARK_R + (1f - DARK_R) * out));
		int green = (int) (((argb >> 8) & 0xFF) * (DARK_G + (1f - DARK_G) * out));
		int blue = (int) ((argb & 0xFF) * (DARK_B + (1f - DARK_B) * out));
		return alpha | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Starts an arrival at the given position, tied to an entity id (if {@code cloudId >= 0}) and/or a square
	 * (if not null). {@code radius} sets the orbit and {@code usage} the size, height and wisp count.
	 */
	public static void play(int cloudId, BlockPos square, double x, double y, double z, float radius, float usage) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		long now = level.getGameTime();
		forgetOld(now);
		Arrival a = new Arrival(now, cloudId, square, x, y, z);
		RandomSource rand = level.getRandom();
		// Floors keep small or zero inputs visible: usage 0 acts as 0.25, and radius 0 gives orbit
		// 0.12.
		float compression = Math.max(0.25f, usage);
		float orbit = Math.max(0.12f, radius / 2f);
		// Example: compression 0.25 gives size 0.12, raised to 0.13, and 2 + round(0.75) = 3
		// trails. Compression 1 gives 5 trails; 3 or more gives 10.
		float size = Mth.clamp(0.10f + 0.08f * compression, 0.13f, 0.30f);
		int trails = Mth.clamp(2 + Math.round(3 * compression), 3, 10);
		// Later wisps start lower and later: delay is 2 + i·16/trails in integer steps, plus 0 or
		// 1. With life at most 32, the last wisp ends by tick 49, inside OVER.
		for (int i = 0; i < trails; i++) {
			float baseHeight = compression * (0.95f - 0.80f * (i + rand.nextFloat() * 0.6f) / trails);
			float durationScale = 0.35f + 0.30f * compression;
			a.wisps.add(new Wisp((float) (rand.nextFloat() * Math.PI * 2), orbit * 0.85f,
				orbit * 0.40f + 0.10f + 0.10f * rand.nextFloat(),
				baseHeight, durationScale * (0.80f + 0.40f * rand.nextFloat()),
				0.60f * (rand.nextFloat() - 0.5f),
				2 + i * 16 / trails + rand.nextInt(2),
				24 + rand.nextInt(9), size * (0.9f + 0.3f * rand.nextFloat()), rand.nextFloat()));
		}
		ARRIVALS.add(a);
		if (cloudId >= 0) BY_ENTITY.put(cloudId, a);
		if (square != null) BY_SQUARE.put(square.asLong(), a);
	}

	private static void forgetOld(long now) {
		// Arrivals older than OVER, or starting after now because game time went back, are dropped
		// from the list and both maps together.
		ARRIVALS.removeIf(a -> now - a.start > OVER || now < a.start);
		BY_ENTITY.values().removeIf(a -> now - a.start > OVER || now < a.start);
		BY_SQUARE.values().removeIf(a -> now - a.start > OVER || now < a.start);
	}

	/** Draws every live arrival's wisps in world space. */
	public static void render(com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext ctx) {
		if (ARRIVALS.isEmpty()) return;
		ClientLevel level = Minecraft.getInstance().level;
		var pose = ctx.matrixStack();
		if (level == null || pose == null || ctx.consumers() == null || ctx.camera() == null) return;
		long now = level.getGameTime();
		// Expiry also runs here, so arrivals are dropped even when no new one starts.
		forgetOld(now);
		if (ARRIVALS.isEmpty()) return;
		float partial = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
		Vec3 cam = ctx.camera().position();
		pose.pushPose();
		// A single camera translation lets wisp positions be given in world coordinates.
		pose.translate(-cam.x, -cam.y, -cam.z);
		Matrix4f matrix = pose.last().pose();
		VertexConsumer cons = ctx.consumers().getBuffer(GlowLayers.FILM.apply(GLOOM));
		for (Arrival a : ARRIVALS) {
			float age = now - a.start + partial;
			Vec3 foot = a.foot(level, partial);
			for (Wisp w : a.wisps) shed(cons, matrix, cam, foot, w, age);
		}
		pose.popPose();
	}

	/** One wisp: drifts outward, turns and rises around the foot, growing and fading over its life. */
	private static void shed(VertexConsumer cons, Matrix4f pose, Vec3 cam, Vec3 foot, Wisp w, float age) {
		float progress = (age - w.delay()) / w.life();
		// Outside (0,1) the wisp has not started yet or has already finished.
		if (progress <= 0f || progress >= 1f) return;
		// Ease-out: progress 0.5 gives 0.75.
		float eased = 1f - (1f - progress) * (1f - progress);
		double radius = w.radius0() + w.radius1() * eased;
		double angle = w.angle0() + w.turn() * eased;
		Vec3 at = new Vec3(foot.x + Math.cos(angle) * radius,
			foot.y + w.height0() + w.height1() * eased,
			foot.z + Math.sin(angle) * radius);
		// Quick fade-in, then a linear fade-out after 35% of the life.
		float fade = Math.min(1f, progress / 0.12f)
			* (progress > 0.35f ? 1f - (progress - 0.35f) / 0.65f : 1f);
		float shade = Mth.clamp(0.20f * w.shade() + 0.60f * progress, 0f, 1f);
		float size = w.size() * (1f + 1.2f * progress);
		// A larger, fainter outer quad, then the core.
		bell(cons, pose, cam, at, size * 1.8f, Math.min(1f, shade + 0.30f), 0.30f * fade);
		bell(cons, pose, cam, at, size, shade, 0.75f * fade);
	}

	/**
	 * A small camera-facing textured quad, coloured between {@link #DEEP} and {@link #THIN} by {@code shade}.
	 */
	private static void bell(VertexConsumer cons, Matrix4f pose, Vec3 cam, Vec3 pos, float size, float shade, float alpha) {
		if (alpha <= 0.005f || size <= 0.001f) return;
		Vec3 toward = cam.subtract(pos);
		if (toward.lengthSqr() < 1.0E-6) return;
		Vec3 fwd = toward.normalize();
		// Near-vertical views switch the helper up axis so the cross product does not collapse.
		Vec3 up = Math.abs(fwd.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
		Vec3 right = fwd.cross(up).normalize().scale(size);
		Vec3 top = right.cross(fwd).normalize().scale(size);
		float r = DEEP[0] + (THIN[0] - DEEP[0]) * shade;
		float g = DEEP[1] + (THIN[1] - DEEP[1]) * shade;
		float b = DEEP[2] + (THIN[2] - DEEP[2]) * shade;
		float a = Mth.clamp(alpha, 0f, 1f);
		RenderVerts.texturedVertex(cons, pose, pos.subtract(right).subtract(top), 0f, 0f, r, g, b, a);
		RenderVerts.texturedVertex(cons, pose, pos.subtract(right).add(top), 0f, 1f, r, g, b, a);
		RenderVerts.texturedVertex(cons, pose, pos.add(right).add(top), 1f, 1f, r, g, b, a);
		RenderVerts.texturedVertex(cons, pose, pos.add(right).subtract(top), 1f, 0f, r, g, b, a);
	}
}
