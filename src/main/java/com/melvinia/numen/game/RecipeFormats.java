package com.melvinia.numen.game;

import com.melvinia.MelviNia;
import com.melvinia.data.DataTable;
import com.melvinia.data.TableCodecs;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * How many of each of a recipe's ingredients one use of it spends, read from {@code numen/recipe_formats.json}.
 *
 * <p>A format is looked up by the recipe's serializer id, then by its recipe type id. It can skip the recipe, or give
 * each ingredient line a fixed amount or the name of an int field on the recipe, which is read by reflection. A recipe
 * whose named field cannot be read is left out, with one warning per recipe kind and field.
 */
public final class RecipeFormats implements SimpleSynchronousResourceReloadListener {

    public static final RecipeFormats INSTANCE = new RecipeFormats();

    private static final String FILE = "numen/recipe_formats.json";

    private RecipeFormats() {
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "numen_recipe_formats");
    }

    /**
     * Replaced in a single write on reload. Readers copy it once into a local.
     */
    private static volatile Map<String, TableCodecs.RecipeFormat> formats = Map.of();

    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        formats = DataTable.decodeFile(
            FILE,
            DataTable.readFile(resources, FILE, false),
            TableCodecs::decodeRecipeFormats,
            "numen/recipe_formats"
        ).orElse(Map.of());
        // Cleared so that recipes still lacking the field after a reload are warned about again.
        WARNED.clear();
    }

    /** The format for this recipe, by serializer id first and recipe type id second, or {@code null} where there is none. */
    @Nullable
    static TableCodecs.RecipeFormat of(Recipe<?> recipe) {
        var formats = RecipeFormats.formats;
        if (formats.isEmpty()) return null;

        var serializerKey = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        // An unregistered serializer falls through to the recipe type lookup.
        if (serializerKey != null) {
            var format = formats.get(serializerKey.toString());
            if (format != null) return format;
        }

        var typeKey = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        return typeKey == null ? null : formats.get(typeKey.toString());
    }

    /** The recipe's serializer id, or its class name where the serializer is not registered. */
    static String name(Recipe<?> recipe) {
        var key = BuiltInRegistries.RECIPE_SERIALIZER.getKey(recipe.getSerializer());
        return key == null ? recipe.getClass().getName() : key.toString();
    }

    /**
     * How many of each of {@code recipe}'s {@code ingredientCount} lines are spent, one each by default. {@code null} if
     * the recipe is skipped or a named field could not be read.
     */
    @Nullable
    static int[] amounts(Recipe<?> recipe, int ingredientCount) {
        var amounts = new int[ingredientCount];
        // Lines that the format does not cover keep this amount of 1.
        Arrays.fill(amounts, 1);

        var format = of(recipe);
        if (format == null) return amounts;

        if (format.skip()) return null;

        var lines = format.amounts();
        // Format lines past the recipe's ingredient count are ignored, and ingredient lines past
        // the format's length stay at 1.
        for (int i = 0; i < Math.min(ingredientCount, lines.size()); i++) {
            var line = lines.get(i);

            if (line.right().isPresent()) {
                amounts[i] = line.right().get();
                continue;
            }

            var field = line.left().orElseThrow();
            var count = readInt(recipe, field);
            if (count == null) {
                // The NUL separator keeps different recipe-kind and field pairs from forming the
                // same key.
                if (WARNED.add(name(recipe) + "\0" + field)) {
                    MelviNia.LOGGER.warn(
                        "[numen] {} reads the field {} of {} recipes, which they do not have; these recipes are left out of the price list",
                        FILE, field, name(recipe)
                    );
                }
                // One unreadable field leaves the whole recipe out, not just that line.
                return null;
            }

            // Negative values become 0, for example -2 gives 0. GraphReader then makes no slot for
            // that line.
            amounts[i] = Math.max(0, count);
        }
        return amounts;
    }

    /** Recipe kind and field pairs already warned about since the last reload. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    // Fields looked up once per recipe class and field name; NONE marks a lookup that found no usable field.
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();
    private static final Field NONE;

    static {
        try {
            // Any field works as the marker, since ConcurrentHashMap cannot hold null.
            NONE = RecipeFormats.class.getDeclaredField("FILE");
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private static Integer readInt(Recipe<?> recipe, String field) {
        var type = recipe.getClass();
        // The first class up the hierarchy that declares the name decides. A non-int field there
        // gives NONE even if a superclass has an int field of that name.
        var f = FIELDS.computeIfAbsent(type.getName() + "#" + field, unused -> {
            Class<?> klass = type;
            while (klass != null && klass != Object.class) {
                try {
                    var declared = klass.getDeclaredField(field);
                    if (declared.getType() == int.class || declared.getType() == Integer.class) {
                        declared.setAccessible(true);
                        return declared;
                    }
                    // The field exists but is not an int.
                    return NONE;
                } catch (NoSuchFieldException ignored) {
                    klass = klass.getSuperclass();
                } catch (RuntimeException e) {
                    // Access denied or otherwise unreadable.
                    return NONE;
                }
            }
            return NONE;
        });

        if (f == NONE) return null;
        try {
            // An Integer field holding null gives null here.
            return f.get(recipe) instanceof Integer count ? count : null;
        } catch (IllegalAccessException | RuntimeException e) {
            return null;
        }
    }
}
