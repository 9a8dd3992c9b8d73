// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

// Each tick: stops goals that can no longer run, starts usable ones whose flags are free
// (or held by a lower-priority goal), then ticks the running goals.
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        goals.removeIf(e -> {
            if (!filter.test(e.goal)) return false;
            if (e.running) e.goal.stop();
            return true;
        });
    }

    public void tick() {
        for (Entry e : List.copyOf(goals)) {
            if (e.running && !e.goal.canContinueToUse()) {
                e.running = false;
                e.goal.stop();
            }
        }
        for (Entry e : List.copyOf(goals)) {
            if (e.running || !free(e) || !e.goal.canUse()) continue;
            for (Entry other : goals) {
                if (other.running && conflicts(e, other)) {
                    other.running = false;
                    other.goal.stop();
                }
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : List.copyOf(goals)) if (e.running) e.goal.tick();
    }

    private boolean free(Entry e) {
        for (Entry other : goals) {
            // Only priority decides here, while vanilla also keeps any running goal that reports
            // it cannot be interrupted.
            if (other != e && other.running && conflicts(e, other) && other.priority <= e.priority) return false;
        }
        return true;
    }

    private static boolean conflicts(Entry a, Entry b) {
        for (Goal.Flag f : a.goal.getFlags()) if (b.goal.getFlags().contains(f)) return true;
        return false;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
