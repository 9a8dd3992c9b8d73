// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Wolf extends PathfinderMob implements OwnableEntity {
    private EntityReference<LivingEntity> owner;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    public boolean isTame() {
        return owner != null;
    }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    // A player feeding bones to a wild wolf: each bone is eaten, and tames it one time in three.
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isTame() || !stack.is(Items.BONE)) return super.interact(player, hand);
        stack.consume(1, player);
        // Taming only records the owner here, while the game's taming also makes the wolf sit,
        // clears its target and path, and shows heart particles.
        if (!level().isClientSide() && random.nextInt(3) == 0) tame(player);
        return InteractionResult.SUCCESS;
    }

    public void tame(Player player) {
        owner = EntityReference.of(player);
    }

}
