// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();
    private final boolean combat;
    private double range = -1.0;
    private Selector selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions range(double range) {
        TargetingConditions copy = new TargetingConditions(combat);
        copy.range = range;
        copy.selector = selector;
        return copy;
    }

    public TargetingConditions selector(Selector selector) {
        TargetingConditions copy = range(range);
        copy.selector = selector;
        return copy;
    }

    public boolean test(ServerLevel level, LivingEntity looker, LivingEntity target) {
        if (looker == target || !target.isAlive() || target.isSpectator()) return false;
        if (combat && looker != null && (!looker.canAttack(target) || looker.isAlliedTo(target))) return false;
        if (selector != null && !selector.test(target, level)) return false;
        // No line-of-sight or invisibility check here, while the game's test checks sight by
        // default and scales the range by the target's visibility.
        return looker == null || range < 0 || looker.distanceToSqr(target) <= range * range;
    }

    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }
}
