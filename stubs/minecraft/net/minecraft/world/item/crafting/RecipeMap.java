// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Loaded recipes by id and by type, in load order. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(List.of());

    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    private RecipeMap(Iterable<RecipeHolder<?>> recipes) {
        for (RecipeHolder<?> h : recipes) {
            byKey.put(h.id(), h);
            byType.computeIfAbsent(h.value().getType(), t -> new java.util.ArrayList<>()).add(h);
        }
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        return new RecipeMap(recipes);
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    public @Nullable RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return input.isEmpty() ? Stream.empty() : byType(type).stream().filter(h -> h.value().matches(input, level));
    }
}
