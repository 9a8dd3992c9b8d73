package com.melvinia.platform.fabric.client.rendering.v1;

import com.melvinia.platform.fabric.event.Event;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Fabric Rendering Api Core Shader Registration Callback.
 *
 * <p>Makes it possible to initialize core shaders and register them to be reloaded automatically with {@code ResourceManager}.</p>
 */
public interface CoreShaderRegistrationCallback {

	/**
	 * Registers the shader for this callback.
	 * @param context the context
	 * @throws IOException if a shader can't be loaded
	 */
	void registerShaders(RegistrationContext context) throws IOException;

	/**
	 * The context of the {@link CoreShaderRegistrationCallback}.
	 */
	interface RegistrationContext {

		/**
		 * Loads a shader from a mod and from a given rendertype.
		 * @param id the id of the shader
		 * @param format the vertexformat of the shader
		 * @param loadedCallback the callback
		 * @throws IOException if the shader can't be loaded
		 */
		void register(ResourceLocation id, VertexFormat format, Consumer<ShaderInstance> loadedCallback) throws IOException;
	}

	/** Registration event. */
	Event<CoreShaderRegistrationCallback> EVENT = new Event<>(listeners -> context -> {
		// Listeners run in turn. The first IOException stops the loop, so later listeners do not
		// register their shaders.
		for (CoreShaderRegistrationCallback listener : listeners) {
			listener.registerShaders(context);
		}
	});
}
