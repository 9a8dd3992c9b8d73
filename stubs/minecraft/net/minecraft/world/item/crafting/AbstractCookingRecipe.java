// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStackTemplate;

/** A furnace-like recipe: one input, one result, experience and cooking time. */
public abstract class AbstractCookingRecipe extends SingleItemRecipe {
    protected final CookingBookInfo bookInfo;
    private final float experience;
    private final int cookingTime;

    public AbstractCookingRecipe(Recipe.CommonInfo commonInfo, CookingBookInfo bookInfo, Ingredient input, ItemStackTemplate result,
            float experience, int cookingTime) {
        super(commonInfo, input, result);
        this.bookInfo = bookInfo;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
    }

    protected abstract Item furnaceIcon();

    /** The shared network layout: common info, book info, ingredient, result, experience, cooking time. */
    public static <T extends AbstractCookingRecipe> StreamCodec<RegistryFriendlyByteBuf, T> cookingStreamCodec(Factory<T> factory) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buf) {
                Recipe.CommonInfo common = new Recipe.CommonInfo(buf.readBoolean());
                CookingBookInfo book = new CookingBookInfo(CookingBookCategory.values()[buf.readVarInt()], buf.readUtf());
                Ingredient input = Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
                ItemStackTemplate result = ItemStackTemplate.STREAM_CODEC.decode(buf);
                return factory.create(common, book, input, result, buf.readFloat(), buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, T recipe) {
                buf.writeBoolean(recipe.commonInfo.showNotification());
                buf.writeVarInt(recipe.bookInfo.category().ordinal());
                buf.writeUtf(recipe.bookInfo.group());
                Ingredient.CONTENTS_STREAM_CODEC.encode(buf, recipe.input());
                ItemStackTemplate.STREAM_CODEC.encode(buf, recipe.result());
                buf.writeFloat(recipe.experience());
                buf.writeVarInt(recipe.cookingTime());
            }
        };
    }

    @FunctionalInterface
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(Recipe.CommonInfo commonInfo, CookingBookInfo bookInfo, Ingredient input, ItemStackTemplate result, float experience,
                int cookingTime);
    }

    public record CookingBookInfo(CookingBookCategory category, String group) {
        public static final MapCodec<CookingBookInfo> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                CookingBookCategory.CODEC.optionalFieldOf("category", CookingBookCategory.MISC).forGetter(CookingBookInfo::category),
                Codec.STRING.optionalFieldOf("group", "").forGetter(CookingBookInfo::group)
        ).apply(i, CookingBookInfo::new));
    }
}
