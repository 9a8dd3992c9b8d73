// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** The vanilla serializers; on the network a recipe travels as its JSON text. */
public class RecipeSerializers {
    public static final RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", ShapedRecipe.MAP_CODEC);
    public static final RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", ShapelessRecipe.MAP_CODEC);
    public static final RecipeSerializer<StonecutterRecipe> STONECUTTER = register("stonecutting", StonecutterRecipe.MAP_CODEC);
    public static final RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", SmeltingRecipe.MAP_CODEC);
    public static final RecipeSerializer<SmithingTransformRecipe> SMITHING_TRANSFORM = register("smithing_transform", SmithingTransformRecipe.MAP_CODEC);

    /**
     * On the network this stream codec sends each recipe as its JSON text, capped at 1 << 20
     * characters, and parses it back; Minecraft's serializers write recipe fields in binary.
     */
    private static <T extends Recipe<?>> RecipeSerializer<T> register(String name, MapCodec<T> codec) {
        Codec<T> json = codec.codec();
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, name, new RecipeSerializer<>(codec, new StreamCodec<RegistryFriendlyByteBuf, T>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                return json.parse(JsonOps.INSTANCE, JsonParser.parseString(buf.readUtf(1 << 20))).getOrThrow();
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T value) {
                buf.writeUtf(json.encodeStart(JsonOps.INSTANCE, value).getOrThrow().toString(), 1 << 20);
            }
        }));
    }
}
