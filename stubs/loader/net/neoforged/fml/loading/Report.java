// The loader's part: the start example's short account (registrations, data, the player, mixins, the stop).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.fml.loading.mixin.LoaderAgent;
import net.neoforged.fml.loading.mixin.LoaderMixinService;

final class Report {
    private Report() { }

    static void print(ModLoading.Game g) {
        System.out.println("mods " + g.mods + ", subscribers " + g.subscribers);
        StringJoiner reg = new StringJoiner(", ", "melvinia registrations: ", "");
        BuiltInRegistries.REGISTRY.forEach(r -> {
            long n = r.keySet().stream().filter(id -> id.getNamespace().equals("melvinia")).count();
            if (n > 0) reg.add(r.key().identifier().getPath() + " " + n);
        });
        System.out.println(reg);
        StringJoiner client = new StringJoiner(", ", "registration events: ", "");
        g.posted.forEach((type, event) -> {
            int n = 0;
            for (Method m : type.getDeclaredMethods()) {
                if (m.getParameterCount() != 0 || !java.lang.reflect.Modifier.isPublic(m.getModifiers())) continue;
                Object v = call(m, event);
                n += v instanceof Map<?, ?> map ? map.size() : v instanceof Collection<?> c ? c.size() : 0;
            }
            if (n > 0) client.add(type.getSimpleName().replaceAll("^Register|Event$", "") + " " + n);
        });
        System.out.println(client + "; creative tabs " + g.tabContents.values().stream().mapToInt(List::size).sum() + " entries in "
                + g.tabContents.values().stream().filter(l -> !l.isEmpty()).count() + " tabs");
        long tags = 0, ours = 0;
        for (var r : BuiltInRegistries.REGISTRY) {
            tags += r.listTags().count();
            ours += r.listTags().filter(t -> t.key().location().getNamespace().equals("melvinia")).count();
        }
        System.out.printf("data: %d server and %d client reload listeners run, %d recipes, %d loot tables, %d tags (%d melvinia)%n",
                g.serverListeners.size(), g.clientListeners.size(), g.server.getRecipeManager().getRecipes().size(),
                g.server.reloadableRegistries().getKeys(Registries.LOOT_TABLE).size(), tags, ours);
        System.out.printf("player %s joined %s (%d online); client player %s in %s; %d ticks%n", g.player.getName().getString(),
                g.level.dimension().identifier(), g.server.getPlayerList().getPlayers().size(),
                g.clientPlayer.getName().getString(), g.minecraft.level == null ? "no level" : "the client level", g.server.getTickCount());
        try {
            Class<?> accessor = Class.forName("com.melvinia.access.PlayerDataAccessor");
            Object data = accessor.cast(g.player);
            System.out.println("(PlayerDataAccessor) player: starter guide received = "
                    + accessor.getMethod("melvinia$hasReceivedStarterGuide").invoke(data));
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("(PlayerDataAccessor) player failed: " + e);
        }
        System.out.println("max_health cap (set through ClampedEntityAttributeAccessor): "
                + ((RangedAttribute) Attributes.MAX_HEALTH.value()).getMaxValue());
        System.out.println("mixins: " + LoaderMixinService.APPLIED.size() + " classes transformed, failed: " + LoaderAgent.failures());
        new TreeMap<>(g.failures).forEach((step, why) -> System.out.println("FAILED " + step + ": " + why));
    }

    /** After /stop: the server and the client as the stop left them, and what the world folder holds. */
    static void printStop(ModLoading.Game g) throws IOException {
        Path world = ModLoading.worldFolder();
        try (var files = Files.walk(world)) {
            System.out.printf("/stop: server %s, client %s; world folder %s holds %s%n", g.server.isRunning() ? "running" : "stopped",
                    g.minecraft.level == null ? "disconnected" : "still in its level", world,
                    files.filter(Files::isRegularFile).map(f -> world.relativize(f).toString()).sorted().toList());
        }
    }

    private static Object call(Method m, Object target) {
        try {
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
