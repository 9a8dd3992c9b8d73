// Stand-in for Minecraft 26.x (common side): one criterion of an advancement, its trigger and the conditions read for it.
package net.minecraft.advancements;

public record Criterion<T>(CriterionTrigger<T> trigger, T triggerInstance) {
}
