package com.melvinia.numen;

import com.melvinia.util.KnownRecipes;
import com.melvinia.util.RecipeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;
import net.minecraft.world.item.crafting.SmithingTrimRecipe;

import org.jetbrains.annotations.Nullable;

/**
 * The recipes behind the price list. Downstream mods can read recipes through here.
 *
 * <p>The source of truth for these details differs between the sides: the server
 * answers from its recipe manager, while the client answers from its
 * {@linkplain KnownRecipes#client received recipe} subset. A world with no recipes
 * answers empty rather than {@code null}.
 */
public final class Recipes {

    /** The attached server, or null on a remote client. */
    @Nullable private static volatile MinecraftServer server;

    /** The client's registries. Bound on the client and nowhere else. */
    public static Supplier<HolderLookup.Provider> clientRegistries = () -> null;
    /**
     * The client world, bound on the client and nowhere else.
     */
    public static Supplier<net.minecraft.world.level.Level> clientWorld = () -> null;

    /** The server's overworld, or the client world, when known yet. */
    @Nullable public static net.minecraft.world.level.Level world() {
        // A local copy is used so that a concurrent detach() cannot null the server between the
        // check and the use.
        MinecraftServer s = server;
        if (s != null) return s.overworld();
        return clientWorld.get();
    }

    /** The recipes in force — the server's own, or the client's received set. */
    @Nullable static RecipeMap manager() {
        MinecraftServer s = server;
        if (s != null) return s.getRecipeManager().recipeMap();
        // On the client this is the set the server sent.
        RecipeMap received = KnownRecipes.client;
        // An EMPTY received map counts as nothing received, so current() answers with the shared
        // EMPTY index.
        return received == RecipeMap.EMPTY ? null : received;
    }

    public static @Nullable HolderLookup.Provider registries() {
        MinecraftServer s = server;
        if (s != null) return s.registryAccess();
        return clientRegistries.get();
    }

    /** Attach the server and drop the cached recipes. */
    public static void attach(MinecraftServer s) {
        server = s;
        // The cached index is cleared so the next current() builds from this server's recipes.
        current = null;
    }

    /** Drop the server on unload, so a stale world never answers for the next one. */
    public static void detach() {
        server = null;
        current = null;
    }

    /** Forget what the client received, when it is no longer the source of truth. */
    public static void forgetClient() {
        // A server-side index is not affected. Only a remote client's cache is dropped.
        if (server == null) current = null;
    }

    /** The recipes in force, indexed for reading. */
    public static Recipes current() {
        RecipeMap manager = manager();
        var registries = registries();
        Recipes built = current;
        // The comparison is by identity. A new map from a reload or a newly received set forces a
        // rebuild, and the unlocked path serves the common case.
        if (built != null && built.manager == manager) return built;
        // EMPTY is returned but never cached, so the index is built once both parts become
        // available.
        if (manager == null || registries == null) return EMPTY;
        // Built once per recipe map and reused until the map changes.
        synchronized (Recipes.class) {
            // The check is repeated under the lock so two threads cannot both build and replace
            // each other's index.
            built = current;
            if (built != null && built.manager == manager) return built;
            built = new Recipes(manager, registries);
            current = built;
            return built;
        }
    }

    private static final Recipes EMPTY = new Recipes();
    @Nullable private static volatile Recipes current;

    private final @Nullable RecipeMap manager;
    private final @Nullable HolderLookup.Provider registries;
    private final List<RecipeHolder<?>> all;
    private final Map<Item, List<Recipe<?>>> producers;
    private final Map<Item, List<Recipe<?>>> consumers;
    private final Map<Recipe<?>, List<Ingredient>> slots;
    private final Map<Recipe<?>, ItemStack> results;

    private Recipes() {
        this.manager = null;
        this.registries = null;
        this.all = List.of();
        this.producers = Map.of();
        this.consumers = Map.of();
        this.slots = Map.of();
        this.results = Map.of();
    }

    private Recipes(RecipeMap manager, HolderLookup.Provider registries) {
        this.manager = manager;
        this.registries = registries;
        List<RecipeHolder<?>> readable = new ArrayList<>();
        Map<Item, List<Recipe<?>>> produced = new HashMap<>();
        Map<Item, List<Recipe<?>>> consumed = new HashMap<>();
        // These maps are keyed by recipe identity, so lookups only hit the exact instances taken
        // from this manager.
        Map<Recipe<?>, List<Ingredient>> inputs = new IdentityHashMap<>();
        Map<Recipe<?>, ItemStack> outputs = new IdentityHashMap<>();
        for (RecipeHolder<?> holder : manager.values()) {
            Recipe<?> recipe = holder.value();
            // A mod recipe that cannot describe itself must not hide the rest.
            ItemStack result;
            try {
                result = RecipeView.result(recipe, registries);
            } catch (Exception unreadable) {
                continue;
            }
            // Recipes with no readable result, no ingredients, or a failed read are left out of
            // all(), producers() and consumers() alike.
            if (result == null || result.isEmpty()) continue;
            List<Ingredient> ingredients;
            try {
                ingredients = readIngredients(recipe);
            } catch (Exception unreadable) {
                continue;
            }
            if (ingredients == null) continue;
            readable.add(holder);
            outputs.put(recipe, result);
            inputs.put(recipe, ingredients);
            produced.computeIfAbsent(result.getItem(), i -> new ArrayList<>()).add(recipe);
            // A set is used so that a recipe is listed once per item, even when that item fills
            // several slots or options.
            Set<Item> used = new HashSet<>();
            for (Ingredient ingredient : ingredients) {
                if (ingredient == null || ingredient.isEmpty()) continue;
                for (ItemStack option : RecipeView.items(ingredient)) {
                    if (option != null && !option.isEmpty()) used.add(option.getItem());
                }
            }
            for (Item item : used) {
                consumed.computeIfAbsent(item, i -> new ArrayList<>()).add(recipe);
            }
        }
        // all is an unmodifiable copy.
        this.all = List.copyOf(readable);
        this.producers = produced;
        this.consumers = consumed;
        this.slots = inputs;
        this.results = outputs;
    }

    /** Every recipe whose slots and result could be read from the current manager and registry view. */
    public List<RecipeHolder<?>> all() {
        return all;
    }

    public List<Recipe<?>> producers(Item item) {
        // An item with no recipe gets an empty list, never null.
        return producers.getOrDefault(item, List.of());
    }

    public List<Recipe<?>> consumers(Item item) {
        return consumers.getOrDefault(item, List.of());
    }

    /** The recipe's input slots. */
    public List<Ingredient> ingredients(Recipe<?> recipe) {
        List<Ingredient> read = slots.get(recipe);
        if (read != null) return read;
        // A recipe not in the readable set still gets an answer rather than a crash.
        try {
            List<Ingredient> fresh = readIngredients(recipe);
            return fresh == null ? List.of() : fresh;
        } catch (Exception unreadable) {
            return List.of();
        }
    }

    public ItemStack result(Recipe<?> recipe) {
        ItemStack result = results.get(recipe);
        if (result != null) return result;
        // A recipe the index did not see is read on demand.
        if (registries == null) return ItemStack.EMPTY;
        try {
            ItemStack fresh = RecipeView.result(recipe, registries);
            return fresh == null ? ItemStack.EMPTY : fresh;
        } catch (Exception unreadable) {
            return ItemStack.EMPTY;
        }
    }

    /** The slots a recipe's inputs occupy, with smithing recipes handled apart. */
    private static List<Ingredient> readIngredients(Recipe<?> recipe) {
        if (recipe instanceof SmithingTransformRecipe slots) {
            // The order is template, base, addition. Template and addition are optional, and base
            // is always present.
            List<Ingredient> readable = new ArrayList<>(3);
            slots.templateIngredient().ifPresent(readable::add);
            readable.add(slots.baseIngredient());
            slots.additionIngredient().ifPresent(readable::add);
            return readable;
        }
        // Trim recipes contribute no ingredients.
        if (recipe instanceof SmithingTrimRecipe) {
            return List.of();
        }
        return RecipeView.ingredients(recipe);
    }
}
