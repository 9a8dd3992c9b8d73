// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** A reload listener that does all its work in the apply step. */
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);

    @Override
    default CompletableFuture<Void> reload(SharedState state, Executor prepareExecutor, PreparationBarrier barrier, Executor applyExecutor) {
        return barrier.wait(net.minecraft.util.Unit.INSTANCE).thenRunAsync(() -> onResourceManagerReload(state.resourceManager()), applyExecutor);
    }
}
