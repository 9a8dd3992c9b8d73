/*
 * Immutable result of RiftWaveEngine.generate: the level's identity, its budget split and nested
 * waves, each wave holding its miniwaves with budgets and start delays in ticks; waveCount is the
 * size of the wave list.
 */
package com.melvinia.rift;

import java.util.List;

public record WavePlan(
    int level,
    RiftLevelData.Era era,
    int eraLevel,
    int totalBudget,
    int spawnBudget,
    int ampBudget,
    RiftAmplifier.Amplification amplification,
    int addsBudget,
    int equipmentBudget,
    int waveBossBudget,
    int waveBossCount,
    List<WavePlan.Wave> waves
) {
    public record Wave(
        int index,
        int waveBudget,
        List<Miniwave> miniwaves,
        int fillerBudget,
        int slotTotal
    ) {}

    public record Miniwave(
        int budget,
        int delayTicks
    ) {}

    public int waveCount() {
        return waves.size();
    }
}
