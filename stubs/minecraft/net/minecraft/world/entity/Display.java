// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    private Transformation transformation;
    private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * Nothing is defined for syncing here, so transformation, billboard and item stay plain
     * server-side fields. Minecraft keeps them in synced data that tracking clients read.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setTransformation(Transformation transformation) {
        this.transformation = transformation;
    }

    public void setBillboardConstraints(BillboardConstraints constraints) {
        billboardConstraints = constraints;
    }

    public void setPosRotInterpolationDuration(int ticks) {
    }

    public void setTransformationInterpolationDuration(int ticks) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Writes the enum name in capitals and saves no transformation. Minecraft stores the
        // billboard under its lowercase name and saves the transformation as well.
        output.putString("billboard", billboardConstraints.name());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        billboardConstraints = BillboardConstraints.valueOf(input.getStringOr("billboard", "FIXED"));
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setItemStack(ItemStack stack) {
            itemStack = stack;
        }

        public void setItemTransform(ItemDisplayContext context) {
            itemTransform = context;
        }

        public SlotAccess getSlot(int slot) {
            return slot != 0 ? null : new SlotAccess() {

                @Override
                public boolean set(ItemStack stack) {
                    itemStack = stack;
                    return true;
                }
            };
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
            super.addAdditionalSaveData(output);
            if (!itemStack.isEmpty()) output.store("item", ItemStack.CODEC, itemStack);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
            super.readAdditionalSaveData(input);
            itemStack = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        }
    }
}
