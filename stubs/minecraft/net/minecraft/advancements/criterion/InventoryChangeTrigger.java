// Stand-in for Minecraft 26.x (common side): fired when a player's inventory changes; its conditions are item conditions only.
package net.minecraft.advancements.criterion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryChangeTrigger implements CriterionTrigger<InventoryChangeTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    /** Awards the player each criterion of this trigger whose conditions the inventory meets. */
    public void trigger(ServerPlayer player, Inventory inventory) {
        for (AdvancementHolder advancement : player.level().getServer().getAdvancements().getAllAdvancements()) {
            advancement.value().criteria().forEach((name, criterion) -> {
                if (criterion.trigger() == this && ((TriggerInstance) criterion.triggerInstance()).matches(inventory)) {
                    player.getAdvancements().award(advancement, name);
                }
            });
        }
    }

    public record TriggerInstance(List<ItemPredicate> items) {
        public static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemPredicate.CODEC.listOf().optionalFieldOf("items", List.of()).forGetter(TriggerInstance::items)).apply(i, TriggerInstance::new));

        /** Each item condition is met by a stack of the inventory. */
        public boolean matches(Inventory inventory) {
            for (ItemPredicate item : items) {
                boolean met = false;
                for (int slot = 0; slot < inventory.getContainerSize() && !met; slot++) {
                    met = !inventory.getItem(slot).isEmpty() && item.test(inventory.getItem(slot));
                }
                if (!met) return false;
            }
            return true;
        }
    }
}
