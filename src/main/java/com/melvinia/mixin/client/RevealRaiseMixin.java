package com.melvinia.mixin.client;

import com.melvinia.client.DiscoverableCounter;
import com.melvinia.client.GlassLine;
import com.melvinia.client.RevealRaise;
import com.melvinia.client.render.AfterPackGlow;
import com.melvinia.client.render.DrawBuffers;
import com.melvinia.client.render.Draws;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.item.ModItems;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.RevealTier;
import com.melvinia.reveal.RevealingItem;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class RevealRaiseMixin {

	/**
	 * Fixed field of view for sizing and sliding the stone; the player's FOV setting is not read
	 * here.
	 */
	private static final float HAND_FOV = 70.0F;
	// Depth of the stone in front of the eye.
	private static final float EYE_Z = 1.095F;
	// How far the stone drops with the equip progress.
	private static final float EQUIP_DROP = 0.6F;
	// Grip points of the holding hand (RIGHT) and the free hand (LEFT) on the stone,
	// in texture pixels (u right, v down).
	private static final float RIGHT_U = 29.0F;
	private static final float RIGHT_V = 24.5F;
	private static final float LEFT_U = 6.5F;
	private static final float LEFT_V = 25.8F;
	// How far the hands pinch in toward the stone.
	private static final float PINCH_IN = 0.02F;
	// How far the free hand sits lower while the stone is not fully raised.
	private static final float LEFT_RISE = 0.9F;
	// Fingertip offsets in an arm's local space, for wide and slim models, idle and
	// while using an item.
	private static final float[] TIP_WIDE_ITEM = {0.7552F, -0.4380F, -1.0952F};
	/**
	 * The spyglass arrays are used while that hand is using an item with ticks remaining.
	 */
	private static final float[] TIP_WIDE_SPYGLASS = {0.7206F, -0.4727F, -1.1407F};
	private static final float[] TIP_SLIM_ITEM = {0.7448F, -0.4593F, -1.1155F};
	private static final float[] TIP_SLIM_SPYGLASS = {0.7165F, -0.4988F, -1.1574F};
	// The pane is tessellated into this many blocks per side, so each fades on its own.
	private static final int GRID_X = 16;
	private static final int GRID_Y = 10;
	// Text layout on the band, in texture pixels: the gauge on the right half and the
	// glass line on the left half.
	private static final float GAUGE_U = 16.5F;
	private static final float GAUGE_V = 7.15F;
	private static final float GAUGE_HEIGHT = 1.3F;
	private static final float BAND_MID_U = 16.1295F;
	/**
	 * Band midpoints in the pane's u range 3.209 to 29.05: (3.209 + 29.05) / 2 = 16.1295, then
	 * (3.209 + 16.1295) / 2 = 9.66925 and (16.1295 + 29.05) / 2 = 22.58975.
	 */
	private static final float LEFT_HALF_U = 9.66925F;
	private static final float RIGHT_HALF_U = 22.589748F;
	private static final float LINE_HEIGHT = 0.7F;
	// The right rim's middle, for the discovery count.
	private static final float RIGHT_RIM_U = 30.525F;
	private static final Identifier NUMEN_ORB = Identifier.fromNamespaceAndPath("melvinia",
			"textures/gui/numen_orb.png");

	@Shadow
	@Final
	private Minecraft minecraft;

	@Shadow
	private void
			renderPlayerArm(PoseStack poseStack,
	SubmitNodeCollector nodeCollector,
	int combinedLight,
	float equipProgress,
	float attackProgress,
	HumanoidArm arm,
	PlayerRenderState renderState) {
		// The body never runs; Mixin binds calls to the target's method.
		throw new AssertionError("shadow");
	}

	@Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
	private void melvinia$renderRaisedStone(PlayerRenderState renderState,
	                                            FirstPersonHandsAndItemsRenderState itemsState,
	                                            float timeLeft,
	                                            float tickDelta,
	                                            InteractionHand hand,
	                                            float attackProgress,
	                                            ItemStack stack,
	                                            float equipProgress,
	                                            PoseStack poseStack,
	                                            SubmitNodeCollector nodeCollector,
	                                            int combinedLight,
	                                            CallbackInfo ci) {
		LocalPlayer player = minecraft.player;
		if (player == null) return;

		// An empty main hand is hidden while the off-hand stone is raised.
		if (hand == InteractionHand.MAIN_HAND &&
				stack.isEmpty() &&
				player.getOffhandItem().getItem() instanceof RevealingItem &&
				RevealRaise.sight(timeLeft) > 0.0F &&
				(!player.isUsingItem() || player.getUsedItemHand() == InteractionHand.OFF_HAND)) {
			// Cancelling skips vanilla drawing of the empty main hand entirely.
			ci.cancel();
			return;
		}

		// Other items, and the no-player case above, fall through to vanilla rendering.
		if (!(stack.getItem() instanceof RevealingItem revealingItem)) return;
		// The stone's draws go through the after-pack glow's hand buffers.
		DrawBuffers draws = AfterPackGlow.hand(new DrawBuffers(nodeCollector, null));

		// Any revealing item other than the sunstone uses the powered textures.
		boolean sunstone = stack.is(ModItems.SUNSTONE);
		Identifier frameTex = sunstone ? RevealRaise.FRAME_SUNSTONE : RevealRaise.FRAME_POWERED;
		Identifier sidesTex = sunstone ? RevealRaise.SIDES_SUNSTONE : RevealRaise.SIDES_POWERED;
		Identifier windowTex = sunstone ? RevealRaise.WINDOW_SUNSTONE : RevealRaise.WINDOW_POWERED;

		// Half the view height at depth EYE_Z: 1.095 × tan(35°) ≈ 0.767.
		float halfHeight = EYE_Z * (float) Math.tan(Math.toRadians(HAND_FOV) / 2.0);
		int screenWidth = minecraft.getWindow().getWidth();
		// Height at least 1 keeps the aspect division finite when the window has no height.
		int screenHeight = Math.max(1, minecraft.getWindow().getHeight());
		float aspect = (float) screenWidth / screenHeight;

		// The off hand is on the arm opposite the main arm.
		HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
		// Mirror every centred path for a left hand.
		float sign = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
		// While the other hand is using an item, this stone stays lowered.
		float sight =
				player.isUsingItem() && player.getUsedItemHand() != hand ? 0.0F : RevealRaise.sight(timeLeft);
		// Grows from a smaller size as the stone comes up.
		float scale = 2.0F * halfHeight * Mth.lerp(sight, 0.75F, 1.4F) / 32.0F;
		// The 32-pixel stone spans 0.75 of the view height lowered and 1.4 raised, so scale ≈
		// 1.533 × 1.4 / 32 ≈ 0.067 per pixel. When lowered, the stone sits 0.16 view widths toward
		// the holding side.
		float slideX = sign * Mth.lerp(sight, 0.16F, 0.0F) * 2.0F * halfHeight * aspect;
		// When lowered, the stone sits 0.18 view heights down, plus the equip drop.
		float slideY = Mth.lerp(sight, -0.18F, 0.0F) * 2.0F * halfHeight - equipProgress * EQUIP_DROP;
		// Yaw/pitch off-centre so the stone hangs at an angle before settling square.
		// Keyed to `sight`, so it swings in with the raise and back out with the drop too.
		float yaw = sign * 10.0F * (1.0F - sight);
		float pitch = 6.0F * (1.0F - sight);

		// The holding hand, its fingertip placed on the stone's grip point.
		float[] wrist = fingertip(player, arm);
		// Grip point relative to the stone's centre, turned by the same yaw and pitch as the
		// stone. Subtracting the fingertip offset below lands the finger on it; z 0.01 keeps the
		// hand just in front of the face.
		float[] palm = rotate(sign * ((RIGHT_U - 16.0F) * scale - PINCH_IN), (16.0F - RIGHT_V) * scale + PINCH_IN, 0.01F, yaw, pitch);
		poseStack.pushPose();
		poseStack.translate(slideX + palm[0] - wrist[0], slideY + palm[1] - wrist[1], -EYE_Z + palm[2] - wrist[2]);
		// Equip progress is passed as 0 because slideY already carries the equip drop.
		renderPlayerArm(poseStack, nodeCollector, combinedLight, 0.0F, attackProgress, arm, renderState);
		poseStack.popPose();
		// With the other hand empty, it comes up to the stone's other side as it rises.
		boolean otherFree = hand == InteractionHand.MAIN_HAND
				? player.getOffhandItem().isEmpty()
				: player.getMainHandItem().isEmpty();
		if (sight > 0.0F && otherFree) {
			HumanoidArm otherArm = arm.getOpposite();
			float[] otherWrist = fingertip(player, otherArm);
			float[] otherPalm = rotate(sign * ((LEFT_U - 16.0F) * scale + PINCH_IN), (16.0F - LEFT_V) * scale + PINCH_IN, 0.01F, yaw, pitch);
			poseStack.pushPose();
			// The free hand rises with sight, sitting up to LEFT_RISE lower while the stone is
			// still coming up.
			poseStack.translate(slideX + otherPalm[0] - otherWrist[0],
					slideY + otherPalm[1] - otherWrist[1] - (1.0F - sight) * LEFT_RISE,
					-EYE_Z + otherPalm[2] - otherWrist[2]);
			// The free hand never swings with the attack.
			renderPlayerArm(poseStack, nodeCollector, combinedLight, 0.0F, 0.0F, otherArm, renderState);
			poseStack.popPose();
		}
		// Place the stone in front of the eye.
		poseStack.pushPose();
		poseStack.translate(slideX, slideY, -EYE_Z);
		// Swing the stone with the attack.
		if (attackProgress > 0.0F) {
			float swing = Mth.sqrt(attackProgress);
			float bobX = -0.4F * Mth.sin(swing * (float) Math.PI);
			float bobY = 0.2F * Mth.sin(swing * (float) (Math.PI * 2.0));
			float bobZ = -0.2F * Mth.sin(attackProgress * (float) Math.PI);
			// The pivot is the holding hand's grip point (29 − 16 = 13 px right, 16 − 24.5 = −8.5
			// px), so the swing turns about the fingers; keep it in step with RIGHT_U and RIGHT_V.
			float pivotX = 13.0F * sign * scale;
			float pivotY = -8.5F * scale;
			poseStack.translate(sign * bobX + pivotX, bobY + pivotY, bobZ);

			float bodyY = 45.0F + Mth.sin(attackProgress * attackProgress * (float) Math.PI) * -20.0F;
			float headX = Mth.sin(swing * (float) Math.PI);
			float bodyZ = headX * -20.0F;
			float yangle = sign * bodyY;
			float xangle = headX * -80.0F;
			poseStack.rotate(Axis.YP.rotationDegrees(yangle));
			poseStack.rotate(Axis.ZP.rotationDegrees(sign * bodyZ));
			poseStack.rotate(Axis.XP.rotationDegrees(xangle));
			poseStack.rotate(Axis.YP.rotationDegrees(sign * -45.0F));

			// Undoes the pivot offset, so the swing rotations act about the grip and not the
			// stone's centre.
			poseStack.translate(-pivotX, -pivotY, 0.0F);
		}
		// A free yaw and pitch, off-centre so the stone hangs at an angle before
		// settling square.
		poseStack.rotate(Axis.YP.rotationDegrees(yaw));
		poseStack.rotate(Axis.XP.rotationDegrees(pitch));
		// Mirror the stone for a left hand.
		poseStack.scale(sign, 1.0F, 1.0F);

		// Captured after the mirror. Text below scales by sign again, so the two mirrors cancel
		// and text reads left to right; the negative y scale flips the font's downward y.
		Matrix4f pose = poseStack.last().pose();

		// The pane is many quads so each fades on its own depth into the window.
		// Pane pass, veiled by depth.
		VertexConsumer window = draws.getBuffer(GlowLayers.PANE.apply(windowTex));
		// 16 × 10 = 160 quads, each with four corners in the order (u0,v0), (u1,v0), (u1,v1),
		// (u0,v1).
		for (int by = 0; by < GRID_Y; by++) {
			for (int bx = 0; bx < GRID_X; bx++) {
				float u0 = (float) bx / GRID_X;
				float u1 = (float) (bx + 1) / GRID_X;
				float v0 = (float) by / GRID_Y;
				float v1 = (float) (by + 1) / GRID_Y;
				paneVert(window, pose, u0, v0, scale, combinedLight, timeLeft);
				paneVert(window, pose, u1, v0, scale, combinedLight, timeLeft);
				paneVert(window, pose, u1, v1, scale, combinedLight, timeLeft);
				paneVert(window, pose, u0, v1, scale, combinedLight, timeLeft);
			}
		}
		// Additive glow pass over the pane.
		VertexConsumer glow = draws.getBuffer(GlowLayers.PANE_ADD.apply(windowTex));
		// Same grid as the pane pass, so both passes share vertex positions.
		for (int by = 0; by < GRID_Y; by++) {
			for (int bx = 0; bx < GRID_X; bx++) {
				float u0 = (float) bx / GRID_X;
				float u1 = (float) (bx + 1) / GRID_X;
				float v0 = (float) by / GRID_Y;
				float v1 = (float) (by + 1) / GRID_Y;
				glowVert(glow, pose, u0, v0, scale, timeLeft);
				glowVert(glow, pose, u1, v0, scale, timeLeft);
				glowVert(glow, pose, u1, v1, scale, timeLeft);
				glowVert(glow, pose, u0, v1, scale, timeLeft);
			}
		}

		// The stone tints toward gold and its light brightens with the sun.
		float sun = RevealRaise.sun(timeLeft);
		int shineLight = shineLight(combinedLight, sun);
		VertexConsumer crystal = draws.getBuffer(GlowLayers.entityTranslucent(frameTex));
		// A single quad covers the whole 32 × 32 frame texture.
		stoneVert(crystal, pose, unitX(0.0F, scale), unitY(0.0F, scale), 0.0F, 0.0F, 0.0F, sun, shineLight);
		stoneVert(crystal, pose, unitX(32.0F, scale), unitY(0.0F, scale), 0.0F, 1.0F, 0.0F, sun, shineLight);
		stoneVert(crystal, pose, unitX(32.0F, scale), unitY(32.0F, scale), 0.0F, 1.0F, 1.0F, sun, shineLight);
		stoneVert(crystal, pose, unitX(0.0F, scale), unitY(32.0F, scale), 0.0F, 0.0F, 1.0F, sun, shineLight);

		// Extruded sides along the outline give the stone depth.
		VertexConsumer sidesB = draws.getBuffer(GlowLayers.entityTranslucent(sidesTex));
		for (int j = 0; j < RevealRaise.OUTLINE.length; j++) {
			float[] a = RevealRaise.OUTLINE[j];
			// The modulo closes the outline back to its first point. SIDE_PX needs one entry per
			// OUTLINE edge; its pixels are scaled against a 512 × 256 texture.
			float[] b = RevealRaise.OUTLINE[(j + 1) % RevealRaise.OUTLINE.length];
			int[] s = RevealRaise.SIDE_PX[j];
			float u0 = s[0] / 512.0F;
			float u1 = (s[0] + s[2]) / 512.0F;
			float v0 = s[1] / 256.0F;
			float v1 = (s[1] + s[3]) / 256.0F;
			// A negative z extrudes the sides 3.2 px behind the front face.
			float depth = -3.2F * scale;
			stoneVert(sidesB, pose, unitX(a[0], scale), unitY(a[1], scale), 0.0F, u0, v0, sun, shineLight);
			stoneVert(sidesB, pose, unitX(b[0], scale), unitY(b[1], scale), 0.0F, u1, v0, sun, shineLight);
			stoneVert(sidesB, pose, unitX(b[0], scale), unitY(b[1], scale), depth, u1, v1, sun, shineLight);
			stoneVert(sidesB, pose, unitX(a[0], scale), unitY(a[1], scale), depth, u0, v1, sun, shineLight);
		}

		// The clarity gauge on the right half of the band.
		RevealTier tier = revealingItem.revealTier();
		String gauge = Clarity.displayedValue(stack, tier) + " / " + Clarity.max(tier);
		int color = 0xFF000000 | Clarity.textColor(stack, tier);
		Font font = minecraft.font;
		// Seven text units map to GAUGE_HEIGHT texture pixels.
		float textScale = GAUGE_HEIGHT * scale / 7.0F;
		poseStack.pushPose();
		// z 0.004 lifts the text just off the face.
		poseStack.translate(unitX(RIGHT_HALF_U, scale), unitY(GAUGE_V, scale), 0.004F);
		poseStack.scale(textScale * sign, -textScale, textScale);
		Draws.text(draws, font, gauge, -font.width(gauge) / 2.0F,
				-4.0F, color, true, poseStack.last().pose(), Font.DisplayMode.NORMAL, 0, combinedLight);
		poseStack.popPose();

		// The discovery count beside the orb.
		String discovered = Integer.toString(DiscoverableCounter.count());
		float discoverScale = LINE_HEIGHT * scale / 7.0F;
		int discoverColor = 0xFFB59FAE;
		float orbSize = 1.05F * scale;
		float orbGap = 0.25F * scale;
		float countWidth = font.width(discovered) * discoverScale;
		float groupWidth = orbSize + orbGap + countWidth;
		float groupCenterX = unitX(RIGHT_RIM_U, scale);
		float groupCenterY = unitY(9.539F, scale);
		float groupLeft = groupCenterX - groupWidth / 2.0F;
		// Left to right: count, gap, orb, with the whole group centred on the right rim.
		float orbLeft = groupLeft + countWidth + orbGap;
		// The orb icon to the right of the count.
		VertexConsumer orbBuffer = draws.getBuffer(GlowLayers.entityTranslucent(NUMEN_ORB));
		// Same matrix as pose, because the gauge's push was popped.
		Matrix4f orbPose = poseStack.last().pose();
		float left = orbLeft;
		float right = orbLeft + orbSize;
		float top = groupCenterY - orbSize / 2.0F;
		float bottom = groupCenterY + orbSize / 2.0F;
		float orbDepth = 0.004F;
		// y grows upward here, so the larger bottom value is the top edge and takes v 0.
		orbBuffer.addVertex(orbPose, left, bottom, orbDepth).setColor(255, 255, 255, 255).setUv(0.0F, 0.0F)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(0.0F, 0.0F, 1.0F);
		orbBuffer.addVertex(orbPose, left, top, orbDepth).setColor(255, 255, 255, 255).setUv(0.0F, 1.0F)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(0.0F, 0.0F, 1.0F);
		orbBuffer.addVertex(orbPose, right, top, orbDepth).setColor(255, 255, 255, 255).setUv(1.0F, 1.0F)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(0.0F, 0.0F, 1.0F);
		orbBuffer.addVertex(orbPose, right, bottom, orbDepth).setColor(255, 255, 255, 255).setUv(1.0F, 0.0F)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(combinedLight).setNormal(0.0F, 0.0F, 1.0F);
		poseStack.pushPose();
		poseStack.translate(groupLeft, groupCenterY, 0.004F);
		poseStack.scale(discoverScale * sign, -discoverScale, discoverScale);
		Draws.text(draws, font, discovered, 0.0F, -4.0F, discoverColor, true,
				poseStack.last().pose(), Font.DisplayMode.NORMAL, 0, combinedLight);
		poseStack.popPose();

		// The glass line on the left half of the band: the word if there is one, else the
		// current line under its head.
		String current = GlassLine.word();
		String line = current.isEmpty() ? GlassLine.current() : current;
		String losingWord = current.isEmpty() ? GlassLine.head() : "";
		if (!line.isEmpty()) {
			float lineScale = LINE_HEIGHT * scale / 7.0F;
			// Shifts bind tighter than |, and & binds tighter than |, so this is (wordAlpha << 24)
			// | (color & 0xFFFFFF). The word's alpha replaces the gauge colour's opaque alpha.
			int translationColor = current.isEmpty() ? color : GlassLine.wordAlpha() << 24 | color & 0x00FFFFFF;
			// Widest line that fits, in text units; longer lines are cut with an ellipsis.
			float maxWidth = 129.205F;
			if (font.width(line) > maxWidth) {
				// Trimming stops at one character, so the line is never empty. A single character
				// plus ellipsis may still exceed maxWidth.
				while (line.length() > 1 && font.width(line + "\u2026") > maxWidth) {
					line = line.substring(0, line.length() - 1);
				}
				line += "\u2026";
			}
			poseStack.pushPose();
			poseStack.translate(unitX(LEFT_HALF_U, scale), unitY(GAUGE_V, scale), 0.004F);
			poseStack.scale(lineScale * sign, -lineScale, lineScale);
			// The head is drawn above the line.
			if (!losingWord.isEmpty()) {
				Draws.text(draws, font,
						losingWord,
						-font.width(losingWord) / 2.0F,
						-15.0F,
						translationColor,
						true,
						poseStack.last().pose(),
						Font.DisplayMode.NORMAL,
						0,
						combinedLight);
			}
			Draws.text(draws, font,
					line,
					-font.width(line) / 2.0F,
					-4.0F,
					translationColor,
					true,
					poseStack.last().pose(),
					Font.DisplayMode.NORMAL,
					0,
					combinedLight);
			poseStack.popPose();
		}

		publishClip(pose, scale, screenWidth, screenHeight);

		poseStack.popPose();
		// Queued draws are flushed before the vanilla path is cancelled.
		draws.flush();
		ci.cancel();
	}

	private static float unitX(float u, float scale) {
		return (u - 16.0F) * scale;
	}

	private static float unitY(float v, float scale) {
		return (16.0F - v) * scale;
	}

	// Rotates a point by pitch about X, then yaw about Y, as the pose stack's YP then XP
	// rotations do.
	private static float[] rotate(float x, float y, float z, float yaw, float pitch) {
		// The pose stack applies the later XP rotation to points first, so pitch comes before yaw
		// here. Pitch leaves x unchanged and yaw leaves y unchanged.
		double yr = Math.toRadians(yaw);
		double pr = Math.toRadians(pitch);
		// Pitch about X.
		float y1 = (float) (y * Math.cos(pr) - z * Math.sin(pr));
		float z1 = (float) (y * Math.sin(pr) + z * Math.cos(pr));
		// Yaw about Y.
		float x2 = (float) (x * Math.cos(yr) + z1 * Math.sin(yr));
		float z2 = (float) (-x * Math.sin(yr) + z1 * Math.cos(yr));
		return new float[]{x2, y1, z2};
	}

	private static void paneVert(VertexConsumer consumer,
	                             Matrix4f pose,
	                             float u,
	                             float v,
	                             float scale,
	                             int light,
	                             float tickDelta) {
		// Pane position in texture pixels, faded by its depth into the window.
		float lx = 3.209F + 25.841F * u;
		float ly = 8.139F + 15.729F * v;
		// Depth is divided by 6.998, clamped to 0..1 and inverted, giving 1 at the rim and 0 at
		// full depth before the veil. At u = 0.5, lx = 16.1295, the band's middle.
		float dim = RevealRaise.veil(1.0F - Mth.clamp(RevealRaise.windowDepth(lx, ly) / 6.998F, 0.0F, 1.0F), tickDelta);
		int alpha = Math.round(255.0F * dim);
		vert(consumer, pose, unitX(lx, scale), unitY(ly, scale), 0.0F, u, v, alpha, light);
	}

	private static void glowVert(VertexConsumer consumer,
	                             Matrix4f pose,
	                             float u,
	                             float v,
	                             float scale,
	                             float tickDelta) {
		float lx = 3.209F + 25.841F * u;
		float ly = 8.139F + 15.729F * v;
		float dim = RevealRaise.glow(1.0F - Mth.clamp(RevealRaise.windowDepth(lx, ly) / 6.998F, 0.0F, 1.0F), tickDelta);
		int alpha = Math.round(255.0F * dim);
		consumer
				.addVertex(pose, unitX(lx, scale), unitY(ly, scale), 0.0F)
				.setColor(255, 214, 150, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	// Projects the window's corners to the screen and publishes their bounding rectangle.
	private static void publishClip(Matrix4f pose, float scale, int screenWidth, int screenHeight) {
		Matrix4f projection = ((GameRendererAccessor) Minecraft.getInstance().gameRenderer)
				.melvinia$hudProjection()
				.getMatrix(new Matrix4f());
		Matrix4f modelview = new Matrix4f(RenderSystem.getModelViewStack());
		float minX = Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		// -MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
		float maxX = -Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		for (float[] corner : RevealRaise.WINDOW) {
			Vector4f clip = new Vector4f(unitX(corner[0], scale), unitY(corner[1], scale), 0.0F, 1.0F);
			clip.mul(pose).mul(modelview).mul(projection);
			// A corner at or behind the eye has no screen position; nothing is published this
			// frame.
			if (clip.w <= 0.0001F) return;
			float sx = (clip.x / clip.w * 0.5F + 0.5F) * screenWidth;
			// Clip space to pixels with y counted up from the bottom, which is why minY becomes
			// bottom.
			float sy = (clip.y / clip.w * 0.5F + 0.5F) * screenHeight;
			minX = Math.min(minX, sx);
			maxX = Math.max(maxX, sx);
			minY = Math.min(minY, sy);
			maxY = Math.max(maxY, sy);
		}
		int left = Mth.clamp(Math.round(minX), 0, screenWidth);
		int right = Mth.clamp(Math.round(maxX), 0, screenWidth);
		int bottom = Mth.clamp(Math.round(minY), 0, screenHeight);
		int top = Mth.clamp(Math.round(maxY), 0, screenHeight);
		// Width and height are kept at least 1, even for a fully clamped rectangle.
		RevealRaise.publishWindow(left, bottom, Math.max(1, right - left), Math.max(1, top - bottom));
	}

	// Where that arm's fingertip sits in its local space for the player's model and use
	// pose, mirrored for the left arm.
	private static float[] fingertip(AbstractClientPlayer player, HumanoidArm arm) {
		InteractionHand slot = player.getMainArm() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		// True when this arm's own hand is mid-use.
		boolean spyglass = player.isUsingItem() &&
				player.getUsedItemHand() == slot &&
				player.getUseItemRemainingTicks() > 0;
		boolean slim =
				player.getSkin().model() == PlayerModelType.SLIM;
		float[] tip = slim ?
				spyglass ? TIP_SLIM_SPYGLASS : TIP_SLIM_ITEM :
				spyglass ? TIP_WIDE_SPYGLASS : TIP_WIDE_ITEM;
		// The right arm gets the shared constant array, so callers must not write into the result.
		return arm == HumanoidArm.LEFT ? new float[]{-tip[0], tip[1], tip[2]} : tip;
	}

	private static void stoneVert(VertexConsumer consumer,
	                              Matrix4f pose,
	                              float x,
	                              float y,
	                              float z,
	                              float u,
	                              float v,
	                              float sun,
	                              int light) {
		// Sun 0 gives white, and sun 1 gives (255, 214, 150), the glow pass's colour.
		int green = Math.round(Mth.lerp(sun, 255.0F, 214.0F));
		int blue = Math.round(Mth.lerp(sun, 255.0F, 150.0F));
		consumer
				.addVertex(pose, x, y, z)
				.setColor(255, green, blue, 255)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	private static int shineLight(int light, float sun) {
		// Without sun the light passes through unchanged.
		if (sun <= 0.0F) return light;
		// Block light sits in bits 4 to 7 and sky light in bits 20 to 23. For example, block 5 and
		// sky 10 at sun 0.5 give block 10 and sky round(12.5) = 13.
		int block = (light & 0xFFFF) >> 4;
		int sky = light >> 20 & 0xF;
		return LightCoordsUtil.pack(
				Math.round(Mth.lerp(sun, block, 15.0F)),
				Math.round(Mth.lerp(sun, sky, 15.0F))
		);
	}

	private static void vert(VertexConsumer consumer,
	                         Matrix4f pose,
	                         float x,
	                         float y,
	                         float z,
	                         float u,
	                         float v,
	                         int alpha,
	                         int light) {
		consumer
				.addVertex(pose, x, y, z)
				.setColor(255, 255, 255, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light)
				.setNormal(0.0F, 1.0F, 0.0F);
	}
}
