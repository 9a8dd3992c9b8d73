package com.melvinia.item;

import com.melvinia.client.book.BookOpener;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** The Modpack Maker's Tutorial: opens the guide as the pack's handbook. */
public class ModpackTutorialItem extends Item {
    public ModpackTutorialItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Opens on the client only; the server just reports SUCCESS.
        if (level.isClientSide()) {
            BookOpener.modpackTutorial();
        }
        return InteractionResult.SUCCESS;
    }
}
