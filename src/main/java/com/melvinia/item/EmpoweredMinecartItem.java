package com.melvinia.item;

import com.melvinia.component.ModComponents;
import com.melvinia.entity.EmpoweredMinecartEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

/** Places an empowered minecart on a rail, at the speed level kept on the stack. */
public class EmpoweredMinecartItem extends Item {
    public EmpoweredMinecartItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).is(BlockTags.RAILS)) return InteractionResult.FAIL;

        ItemStack stack = context.getItemInHand();
        if (!level.isClientSide()) {
            // A stack that never went through the Infusion Table counts as speed level 1.
            EmpoweredMinecartEntity cart = new EmpoweredMinecartEntity(level,
                    pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5,
                    stack.getOrDefault(ModComponents.MINECART_SPEED_LEVEL, 1));
            // The cart keeps the stack's name, as its drop gives it back.
            if (stack.has(DataComponents.CUSTOM_NAME)) cart.setCustomName(stack.get(DataComponents.CUSTOM_NAME));
            level.addFreshEntity(cart);
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, pos);
        }
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
