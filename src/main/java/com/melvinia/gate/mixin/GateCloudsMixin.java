/*
 * Cancels class_761.renderClouds at its head while SkyBreakShow.darkness() is 0.9 or more. Clouds
 * stay hidden through the darkest stretch and draw normally again as soon as the value drops below
 * 0.9.
 */
package com.melvinia.gate.mixin;

import com.melvinia.gate.client.SkyBreakShow;

import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Не рисуем облака, когда небо почти полностью потемнело. */
@Mixin(class_761.class)
public abstract class GateCloudsMixin {
	@Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
	private void melvinia$gateNoClouds(class_4587 matrices, Matrix4f frustumMatrix, Matrix4f projectionMatrix,
			float tickDelta, double cameraX, double cameraY, double cameraZ, CallbackInfo info) {
		if (SkyBreakShow.darkness() >= 0.9F) info.cancel();
	}
}
