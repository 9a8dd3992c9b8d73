// Stand-in for Minecraft 26.x (common side): the scheduled ticks of one level, run when due.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.LongSupplier;
import net.minecraft.core.BlockPos;

public class LevelTicks<T> implements LevelTickAccess<T> {
    private record Scheduled<T>(BlockPos pos, T type, long due) {}

    private final LongSupplier time;
    private final List<Scheduled<T>> pending = new ArrayList<>();

    public LevelTicks(LongSupplier time) { this.time = time; }

    @Override public void schedule(BlockPos pos, T type, int delay) {
        if (!hasScheduledTick(pos, type)) pending.add(new Scheduled<>(pos.immutable(), type, time.getAsLong() + delay));
    }
    private boolean hasScheduledTick(BlockPos pos, T type) {
        for (Scheduled<T> s : pending) if (s.pos.equals(pos) && s.type == type) return true;
        return false;
    }

    /** Runs (and forgets) every tick due by now, in scheduling order. */
    public void tick(BiConsumer<BlockPos, T> runner) {
        long now = time.getAsLong();
        List<Scheduled<T>> due = new ArrayList<>();
        pending.removeIf(s -> s.due <= now && due.add(s));
        for (Scheduled<T> s : due) runner.accept(s.pos, s.type);
    }
}
