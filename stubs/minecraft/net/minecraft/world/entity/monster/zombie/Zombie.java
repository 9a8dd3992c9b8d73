// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.CommonHooks;

public class Zombie extends Monster {
    private int inWaterTime;
    private int conversionTime = -1;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    // With its eyes under water for 600 ticks, a zombie that converts in water starts turning; 300 ticks later it
    // becomes a drowned, unless the conversion is cancelled (then it starts over).
    @Override
    public void tick() {
        if (!level().isClientSide() && isAlive() && !isNoAi()) {
            if (conversionTime >= 0) {
                if (--conversionTime < 0 && CommonHooks.canLivingConvert(this, EntityTypes.DROWNED)) convertTo(EntityTypes.DROWNED);
            } else if (convertsInWater()) {
                if (!level().getFluidState(BlockPos.containing(getEyePosition())).is(Fluids.WATER)) inWaterTime = 0;
                else if (++inWaterTime >= 600) conversionTime = 300;
            }
        }
        super.tick();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Vanilla also gives zombies a spawn-reinforcements chance, which this stub leaves out.
        return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        addBehaviourGoals();
    }

    protected void addBehaviourGoals() {
        // Vanilla also adds goals to break turtle eggs, move through villages and target
        // villagers, iron golems and baby turtles.
        goalSelector.addGoal(2, new ZombieAttackGoal(this, 1.0, false));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    protected boolean isSunSensitive() {
        return true;
    }

    protected boolean convertsInWater() {
        return true;
    }
}
