// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads data/<ns>/recipe/**.json through each type's serializer codec; a file that fails is logged and skipped. */
public class RecipeManager implements RecipeAccess, ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("RecipeManager");

    private RecipeMap recipes = RecipeMap.EMPTY;

    // The vanilla items and serializers that recipe files name are registered first.
    static {
        Objects.requireNonNull(Items.AIR);
        Objects.requireNonNull(RecipeSerializers.SHAPED_RECIPE);
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        FileToIdConverter files = FileToIdConverter.json("recipe");
        for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(manager).entrySet()) {
            Identifier id = files.fileToId(e.getKey());
            try (Reader r = e.getValue().openAsReader()) {
                DataResult<Recipe<?>> recipe = decode(JsonParser.parseReader(r));
                recipe.ifSuccess(v -> loaded.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), v)))
                        .ifError(err -> LOGGER.error("Couldn't parse recipe {}: {}", id, err.message()));
            } catch (Exception ex) {
                LOGGER.error("Couldn't read recipe {}", id, ex);
            }
        }
        replaceRecipes(loaded);
    }

    private static DataResult<Recipe<?>> decode(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) return DataResult.error(() -> "Missing recipe type");
        String type = json.getAsJsonObject().get("type").getAsString();
        Identifier typeId = Identifier.tryParse(type);
        RecipeSerializer<?> serializer = typeId == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.getValue(typeId);
        if (serializer == null) return DataResult.error(() -> "Unknown recipe serializer " + type);
        // This stub ignores NeoForge's "neoforge:conditions" field, which NeoForge checks to skip
        // a recipe whose conditions fail.
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).map(r -> (Recipe<?>) r);
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        this.recipes = RecipeMap.create(holders);
        LOGGER.info("Loaded {} recipes", recipes.values().size());
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }
}
