// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /**
     * Both delays return ticks unchanged, while vanilla halves them, rounding up
     * (adjustedTickDelay skips that for every-tick goals).
     */
    protected int adjustedTickDelay(int ticks) {
        return ticks;
    }

    protected static int reducedTickDelay(int ticks) {
        return ticks;
    }

    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
