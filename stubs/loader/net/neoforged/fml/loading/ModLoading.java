// The loader's part (what NeoForge's loader does): starts the mod once the agent (mixin/LoaderAgent) has applied the mixins.
package net.neoforged.fml.loading;

import java.util.List;
import java.util.Map;
import net.neoforged.fml.loading.mixin.LoaderAgent;
import net.neoforged.fml.loading.mixin.LoaderMixinService;

public final class ModLoading {
    private ModLoading() { }

    // To come: construct MelviNia(modBus)/MelviNiaClient(modBus) from @Mod, register @EventBusSubscriber classes, post the mod-bus events in order.
    public static void start() {
        if (!LoaderAgent.active()) throw new IllegalStateException("Mixin is not active: run with -javaagent:<the agent jar>");
    }

    /** For now: applies every mixin of the config and prints what applied and what failed. */
    public static void main(String[] args) {
        start();
        Map<String, String> failures = LoaderAgent.applyAll();
        for (Map.Entry<String, List<String>> e : new java.util.TreeMap<>(LoaderMixinService.APPLIED).entrySet()) {
            System.out.println("applied to " + e.getKey() + ": " + e.getValue());
        }
        failures.forEach((name, why) -> System.out.println("FAILED " + name + ": " + why));
        System.out.println(LoaderMixinService.APPLIED.size() + " classes transformed, " + failures.size() + " failures");
    }
}
