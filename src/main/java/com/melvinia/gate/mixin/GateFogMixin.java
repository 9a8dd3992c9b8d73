/*
 * Runs after class_758.render returns and scales three shadowed static floats by one minus
 * SkyBreakShow.darkness(). It then passes them as red, green and blue to RenderSystem.clearColor,
 * so the screen clear colour darkens together with the sky.
 */
package com.melvinia.gate.mixin;

import com.melvinia.gate.client.SkyBreakShow;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Затемняем цвет тумана и цвет очистки экрана по мере потемнения неба. */
@Mixin(class_758.class)
public abstract class GateFogMixin {
	@Shadow private static float field_4034;
	@Shadow private static float field_4033;
	@Shadow private static float field_4032;

	@Inject(method = "render", at = @At("RETURN"))
	private static void melvinia$gateDarkFog(class_4184 camera, float tickDelta, class_638 world, int viewDistance,
			float fogScale, CallbackInfo info) {
		float darkness = SkyBreakShow.darkness();
		// Zero or negative darkness leaves the fields and the clear colour untouched. At darkness
		// 0.25 each field keeps 75 percent; at 1.0 all three become zero.
		if (darkness <= 0.0F) return;
		field_4034 *= 1.0F - darkness;
		field_4033 *= 1.0F - darkness;
		field_4032 *= 1.0F - darkness;
		RenderSystem.clearColor(field_4034, field_4033, field_4032, 0.0F);
	}
}
