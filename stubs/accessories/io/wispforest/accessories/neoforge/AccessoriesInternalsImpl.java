// Stand-in for the Accessories API: only what MelviNia calls.
package io.wispforest.accessories.neoforge;

import com.google.common.collect.Multimap;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class AccessoriesInternalsImpl {
    // Target of AccessoriesInternalsImplMixin; the stand-in draws no tooltips of its own, so nothing calls it.
    public static void addAttributeTooltips(Player player, ItemStack stack, Multimap<Holder<Attribute>, AttributeModifier> attributes,
            Consumer<Component> tooltip, Item.TooltipContext context, TooltipFlag flag) {
    }
}
