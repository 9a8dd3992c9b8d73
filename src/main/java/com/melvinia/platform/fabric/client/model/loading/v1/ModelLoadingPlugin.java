package com.melvinia.platform.fabric.client.model.loading.v1;

import com.melvinia.platform.fabric.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Fabric Client Model Loading Plugin.
 *
 * <p>Makes it possible to tell the model loader not to forget loaded models and to modify models after they are baked.</p>
 */
@SuppressWarnings("UnstableApiUsage")
public final class ModelLoadingPlugin {

	/**
	 * Static holder only; not meant to be created.
	 */
	private ModelLoadingPlugin() {
	}

	/**
	 * Context of the plugin to load models.
	 */
	public interface Context {

		/**
		 * Tells the model loader not to forget loaded models with the given resource ids.
		 * @param resourceIds the resource ids path to the custom models
		 */
		void addModels(ResourceLocation... resourceIds);

		/**
		 * Allows the modification of a model after they are baked.
		 * @return the event
		 */
		Event<AfterBake> modifyModelAfterBake();
	}

	/**
	 * The method implemented by mods to use the ModelLoadingPlugin.
	 */
	@FunctionalInterface
	public interface Plugin {

		/**
		 * When the model is initialized, models can be add or modified after their bake.
		 * @param pluginContext the model loading plugin context. Register to the model loader on this context
		 */
		void onInitializeModelLoader(Context pluginContext);
	}

	/**
	 * Allows to modify models after their bake.
	 */
	@FunctionalInterface
	public interface AfterBake {

		/**
		 * The first listener to run receives the model as loaded; each later one receives the previous result.
		 * @param existingModel The previously assigned model, possibly null.
		 * @param context       Context object used to help determine how to complete this task.
		 * @return The model to bake and register
		 */
		@Nullable
		BakedModel modifyModelAfterBake(@Nullable BakedModel existingModel, AfterBakeContext context);
	}

	/**
	 * The context of the {@code AfterBake}.
	 */
	public interface AfterBakeContext {

		/**
		 * @return The ModelResourceLocation identity that is being baked
		 */
		ModelResourceLocation topLevelId();

		/**
		 * @return The resourceID that is being loaded
		 */
		@Nullable
		ResourceLocation resourceId();
	}

	/**
	 * Runs the given plugin against the shared model loading context.
	 * @param plugin the plugin to be called
	 */
	public static void register(Plugin plugin) {
		// The plugin runs at once, within this call. Each call gets a fresh Context, but every
		// Context writes to the same static EXTRA list and AFTER_BAKE event.
		plugin.onInitializeModelLoader(new Context() {
			@Override
			public void addModels(ResourceLocation... resourceIds) {
				// A list, not a set, so the same id added twice is stored twice.
				Collections.addAll(EXTRA, resourceIds);
			}

			@Override
			public Event<AfterBake> modifyModelAfterBake() {
				// Every plugin gets the same event, so its listeners from all plugins form one
				// chain.
				return ModelLoadingPlugin.AFTER_BAKE;
			}
		});
	}

	/** Resource ids the model loader was told not to forget. */
	public static final List<ResourceLocation> EXTRA = new ArrayList<>();

	/** Allows to modify models after their bake. */
	public static final Event<AfterBake> AFTER_BAKE = new Event<>(listeners -> (existingModel, context) -> {
		// Listeners run in turn, each receiving the previous result, which may be null. With no
		// listeners the original model comes back unchanged.
		BakedModel model = existingModel;
		for (AfterBake listener : listeners) {
			// The last listener's return value wins. A listener that returns null passes null to
			// the next one.
			model = listener.modifyModelAfterBake(model, context);
		}
		return model;
	});
}
