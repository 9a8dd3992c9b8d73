// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.projectile.arrow;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

// Damage is the base damage times the speed; it sticks in blocks (stops) and is used up on a hit
// unless it still has pierce left (it passes through as many entities as its pierce level).
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private byte pierceLevel;
    private boolean inGround;
    private final Set<Integer> piercedEntities = new HashSet<>();
    protected ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /**
     * The weapon is ignored here; the game keeps it and lets its enchantments set the pierce
     * level.
     */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        pickupItemStack = pickup.copy();
    }

    /**
     * This only forwards the owner; the game also uses the owner to decide who may pick the arrow
     * up.
     */
    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    public void setPierceLevel(byte pierceLevel) {
        this.pierceLevel = pierceLevel;
    }

    @Override
    public void tick() {
        // In the ground it only runs the base tick here; the game also despawns it after a while
        // and lets it fall once its block is gone.
        if (inGround) {
            baseTick();
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        int damage = (int) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurtOrSimulate(source, damage)) {
            if (target instanceof LivingEntity living && owner instanceof LivingEntity attacker) attacker.setLastHurtMob(living);
            if (piercedEntities.size() >= pierceLevel) discard();
            else piercedEntities.add(target.getId());
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    // An entity it pierced is not hit again.
    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && !piercedEntities.contains(target.getId());
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation());
        setDeltaMovement(0, 0, 0);
        inGround = true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putDouble("damage", baseDamage);
        output.putByte("PierceLevel", pierceLevel);
        output.putBoolean("inGround", inGround);
        if (!pickupItemStack.isEmpty()) output.store("item", ItemStack.CODEC, pickupItemStack);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
        pierceLevel = input.getByteOr("PierceLevel", (byte) 0);
        inGround = input.getBooleanOr("inGround", false);
        pickupItemStack = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
