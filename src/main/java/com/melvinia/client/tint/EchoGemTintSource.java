package com.melvinia.client.tint;

import com.melvinia.component.ModComponents;
import com.melvinia.util.AttributeCategory;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tints the echo_gem item based on the color of its stored affix's
 * {@link AttributeCategory}. Stacks without echo gem data stay untinted (white).
 */
@OnlyIn(Dist.CLIENT)
public record EchoGemTintSource() implements ItemTintSource {

    public static final MapCodec<EchoGemTintSource> CODEC = MapCodec.unit(EchoGemTintSource::new);

    @Override
    public int calculate(ItemStack stack, ClientLevel level, LivingEntity user) {
        ModComponents.EchoGemData data = stack.get(ModComponents.ECHO_GEM_DATA);
        // Opaque white multiplies the texture by one, leaving it unchanged.
        if (data == null) return 0xFFFFFFFF;
        // The tint follows the category of the stored affix's attribute id, so gems whose affixes
        // share a category share a colour.
        return AttributeCategory.fromAttributeId(data.storedAffix().attributeId()).getArgbColor();
    }

    @Override
    public MapCodec<? extends ItemTintSource> type() {
        return CODEC;
    }
}
