// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A grid of ingredients (empty cells are Optional.empty()); it also matches mirrored. */
public final class ShapedRecipePattern {
    private record Data(Map<String, Ingredient> key, List<String> pattern) {
    }

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = RecordCodecBuilder.<Data>mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Data::key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
    ).apply(i, Data::new)).flatXmap(ShapedRecipePattern::unpack, p -> DataResult.success(p.pack()));

    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;

    public ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
    }

    /**
     * Unlike Minecraft, this accepts a space used as a key symbol, key symbols the pattern never
     * uses, and patterns wider or taller than three.
     */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        Map<Character, Ingredient> key = new HashMap<>();
        for (Map.Entry<String, Ingredient> e : data.key.entrySet()) {
            if (e.getKey().length() != 1) return DataResult.error(() -> "Invalid key entry: " + e.getKey());
            key.put(e.getKey().charAt(0), e.getValue());
        }
        try {
            return DataResult.success(of(key, data.pattern));
        } catch (IllegalArgumentException ex) {
            return DataResult.error(ex::getMessage);
        }
    }

    // Each distinct ingredient gets its own symbol, A, B, C...
    private Data pack() {
        Map<Ingredient, String> symbols = new java.util.LinkedHashMap<>();
        List<String> rows = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> ing = ingredients.get(x + y * width);
                row.append(ing.isEmpty() ? " " : symbols.computeIfAbsent(ing.get(), k -> String.valueOf((char) ('A' + symbols.size()))));
            }
            rows.add(row.toString());
        }
        Map<String, Ingredient> key = new HashMap<>();
        symbols.forEach((ing, c) -> key.put(c, ing));
        return new Data(key, rows);
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... rows) {
        return of(key, List.of(rows));
    }

    /**
     * Rows are kept as written: Minecraft trims blank rows and columns around the shape, but here
     * a row or column of spaces still counts in width and height.
     */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> rows) {
        int width = rows.isEmpty() ? 0 : rows.getFirst().length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : rows) {
            if (row.length() != width) throw new IllegalArgumentException("Pattern rows must be the same width");
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    cells.add(Optional.empty());
                    continue;
                }
                Ingredient ing = key.get(c);
                if (ing == null) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                cells.add(Optional.of(ing));
            }
        }
        return new ShapedRecipePattern(width, rows.size(), List.copyOf(cells));
    }

    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> ing = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                var stack = input.getItem(x, y);
                if (ing.isPresent() ? !ing.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Optional<Ingredient>> ingredients() {
        return ingredients;
    }
}
