/*
 * Turns a rift position into a WavePlan. generate maps the position to an era and an era level,
 * derives a wave count, and gives each wave a weight; the weights sum to twice the era level. Each
 * weight is then split into miniwave slots. The spawn budget, after the gear reserve, boss-add and
 * wave-boss cuts, is divided across waves by those weights and across miniwaves by slot size. All
 * helpers are static and stateless, and isFirstOccurrence recomputes wave counts for every lower
 * level.
 */
package com.melvinia.rift;

import java.util.ArrayList;
import java.util.List;

public final class RiftWaveEngine {

    private RiftWaveEngine() {}

    // ── Block & position helpers ────────────────────────────────────────────

    static int getBlock(int eraLevel) {
        // Groups levels into blocks of ten: levels 1–10 give 1 and 11–20 give 2.
        return (int) Math.ceil(eraLevel / 10.0);
    }

    /**
     * One-based slot within the block for positive levels, e.g. level 13 gives 3 and level 20
     * gives 10.
     */
    static int getPositionInBlock(int eraLevel) {
        return ((eraLevel - 1) % 10) + 1;
    }

    // ── Wave count ──────────────────────────────────────────────────────────

    static int getWaveCount(int eraLevel, int eraIndex) {
        int block = getBlock(eraLevel);
        int cycle = 10;
        int pos   = getPositionInBlock(eraLevel);
        int waveCount;

        // In the first block, positions 1–3 get one wave, position 9 gets three and every other
        // position gets two.
        if (block == 1) {
            if (pos <= (int) Math.floor(cycle * 0.30)) {
                waveCount = 1;
            } else if (pos == cycle - 1) {
                waveCount = 3;
            } else if (pos == cycle) {
                waveCount = 2;
            } else {
                waveCount = 2;
            }
        } else {
            double growthOffset = RiftConstants.waveGrowthFactor();
            // Later blocks grow with the square root of the block number, scaled by the growth
            // factor; the first four positions of a block get one fewer.
            int baseCount  = (int) Math.round(growthOffset * Math.sqrt(block));
            int thresh     = (int) Math.floor(cycle * 0.40);
            if (pos <= thresh) {
                waveCount = baseCount - 1;
            } else {
                waveCount = baseCount;
            }
        }

        // The greater era adds one wave on top at every level.
        return waveCount + eraIndex;
    }

    // ── First occurrence ────────────────────────────────────────────────────

    static boolean isFirstOccurrence(int eraLevel, int waveCount, int eraIndex) {
        // Linear scan of every lower level with the same era index; for era index 0, level 4 is
        // the first with two waves and level 9 the first with three.
        for (int i = 1; i < eraLevel; i++) {
            if (getWaveCount(i, eraIndex) == waveCount) return false;
        }
        return true;
    }

    // ── Compression check ───────────────────────────────────────────────────

    static boolean isCompression(int eraLevel) {
        // True only for era level 10.
        return getBlock(eraLevel) == 1 && getPositionInBlock(eraLevel) == 10;
    }

    // ── Base target ─────────────────────────────────────────────────────────

    static int getBaseTarget(int eraLevel) {
        int block = getBlock(eraLevel);
        int pos   = getPositionInBlock(eraLevel);
        // Positions 6–10 of a block need one more than positions 1–5, e.g. level 7 gives 3 and
        // level 12 gives 3.
        if (pos >= (int) Math.ceil(6)) {
            return block + 2;
        }
        return block + 1;
    }

    // ── Arithmetic spread ───────────────────────────────────────────────────

    static int[] arithmeticSpread(int total, int waveCount, int eraLevel, int eraIndex) {
        if (waveCount == 1) return new int[]{total};
        // A level that introduces a new wave count gets an even split, with the remainder added
        // one each to the last waves: 8 over 3 gives [2, 3, 3].
        if (isFirstOccurrence(eraLevel, getWaveCount(eraLevel, eraIndex), eraIndex)) {
            int[] result = new int[waveCount];
            int base = total / waveCount;
            for (int i = 0; i < waveCount; i++) result[i] = base;
            int remainder = total - base * waveCount;
            for (int i = waveCount - remainder; i < waveCount; i++) result[i]++;
            return result;
        }
        // Otherwise waves ramp up by one each: the 0+1+…+(n−1) ramp is taken off before dividing,
        // and the remainder again goes to the last waves, so 12 over 2 gives [5, 6] then [5, 7];
        // the parts always sum to total.
        int triangular = waveCount * (waveCount - 1) / 2;
        int base = (total - triangular) / waveCount;
        int remainder = total - triangular - base * waveCount;
        int[] result = new int[waveCount];
        for (int i = 0; i < waveCount; i++) result[i] = base + i;
        for (int i = waveCount - remainder; i < waveCount; i++) result[i]++;
        return result;
    }

    // ── Mini-wave planner ───────────────────────────────────────────────────

    record MiniSlotPlan(List<int[]> miniwaves, int slotTotal) {}

    /**
     * Each returned entry is {slot size, extra offset}; the slot size is at least 2, and slotTotal
     * is the larger of postSpread and the slots' combined size.
     */
    static MiniSlotPlan buildWaveSlots(int postSpread, int baseTarget, boolean isLastInLevel,
            boolean isFirst, boolean isCompression) {
        int miniCount;
        // A weight that fits in one base target, or the last wave of a level that introduces its
        // wave count, keeps one miniwave; only the compression level at three times the target or
        // more splits into three, and the rest into two.
        if (postSpread <= baseTarget) {
            miniCount = 1;
        } else if (isFirst && isLastInLevel) {
            miniCount = 1;
        } else if (isCompression && postSpread >= 3 * baseTarget) {
            miniCount = 3;
        } else {
            miniCount = 2;
        }

        // Example: weight 7, target 3 and two miniwaves give slot size min(3, 3) = 3, used 6,
        // surplus 1 on the last miniwave and slotTotal 7.
        int mp = Math.max(2, miniCount == 1 ? baseTarget : Math.min(baseTarget, postSpread / miniCount));
        int used = miniCount * mp;
        int surplus = Math.max(0, postSpread - used);

        int[] offsets = new int[miniCount];
        if (surplus > 0) {
            // On a level's last wave with slot size at least 3 and a surplus of at least two
            // thirds of it, the surplus is halved over the last two miniwaves, larger half last:
            // weight 10 with target 3 gives slots of 3 and offsets [2, 2].
            if (isLastInLevel
                    && mp >= 3
                    && surplus >= (int) Math.ceil(2.0 * mp / 3.0)) {
                offsets[miniCount - 1] = (int) Math.ceil(surplus / 2.0);
                if (miniCount >= 2) offsets[miniCount - 2] = surplus / 2;
            } else {
                offsets[miniCount - 1] = surplus;
            }
        }

        List<int[]> miniwaves = new ArrayList<>();
        for (int i = 0; i < miniCount; i++) {
            miniwaves.add(new int[]{mp, offsets[i]});
        }

        // When the minimum slot size or a large target pushes used above postSpread, slotTotal
        // follows used, e.g. weight 1 with target 2 gives one slot of 2 and slotTotal 2.
        return new MiniSlotPlan(miniwaves, Math.max(postSpread, used));
    }

    // ── Public generate method ──────────────────────────────────────────────

    public static WavePlan generate(int position, int gearReserve) {
        RiftLevelData.Era era = RiftLevelData.getEra(position);
        int eraLevel = RiftLevelData.getEraLevel(position);

        int eraIndex;
        // Only the greater era shifts wave counts; any era outside the three listed throws.
        switch (era) {
            case PURE -> eraIndex = 0;
            case GREATER -> eraIndex = 1;
            case PERFECT -> eraIndex = 0;
            default -> throw new MatchException(null, null);
        }

        // Wave weights are in units summing to twice the era level; they set proportions, not
        // spawn amounts.
        int postSpread = 2 * eraLevel;
        int waveCount = getWaveCount(eraLevel, eraIndex);
        int[] waveSpread = arithmeticSpread(postSpread, waveCount, eraLevel, eraIndex);
        int baseTarget = getBaseTarget(eraLevel);
        boolean isFirst = isFirstOccurrence(eraLevel, waveCount, eraIndex);
        boolean isComp = isCompression(eraLevel);

        MiniSlotPlan[] slotPlans = new MiniSlotPlan[waveCount];
        for (int w = 0; w < waveCount; w++) {
            boolean isLast = (w == waveCount - 1);
            slotPlans[w] = buildWaveSlots(waveSpread[w], baseTarget, isLast, isFirst, isComp);
        }

        int total = RiftLevelData.getTotalBudget(position);
        int spawnTotal = RiftLevelData.getSpawnBudget(position);
        int ampTotal = RiftLevelData.getAmpBudget(position);
        RiftAmplifier.Amplification amp = RiftAmplifier.calculate(position);

        // The gear reserve comes off the spawn budget first, so boss adds and wave bosses are cut
        // from what is left.
        int phase2Budget = Math.max(0, spawnTotal - gearReserve);

        // Boss adds take a share from level 65 on, except for levels 151 to 170.
        int addsBudget = 0;
        if (position >= RiftConstants.BOSS_ADDS_START_LEVEL && (position < RiftConstants.WAVE_BOSS_START_LEVEL || position >= RiftConstants.WAVE_BOSS_ADDS_RESUME_LEVEL)) {
            addsBudget = (int) (phase2Budget * RiftConstants.bossAddsBudgetRatio());
            phase2Budget = Math.max(0, phase2Budget - addsBudget);
        }

        int waveBossPool = 0;
        int waveBossCountForLevel = RiftBossPool.getWaveBossCount(position);
        if (waveBossCountForLevel > 0) {
            int eraRandomStart = RiftBossPool.waveBossStartLevel();
            // Counts levels from the wave-boss start level up to and including this one, e.g.
            // start 100 and position 103 give 4, so the pool grows linearly per level.
            int wbLevelsInEra = Math.max(0, position - (eraRandomStart - 1));
            waveBossPool = (int) (phase2Budget * RiftConstants.waveBossBudgetPerLevel() * wbLevelsInEra);
            phase2Budget = Math.max(0, phase2Budget - waveBossPool);
        }

        int[] waveTotals = new int[waveCount];
        int lastWaveFallback = 0;
        // All waves but the last get a rounded proportional share; the last takes what is left, so
        // the wave totals sum to phase2Budget exactly.
        for (int w = 0; w < waveCount; w++) {
            if (w == waveCount - 1) {
                waveTotals[w] = phase2Budget - lastWaveFallback;
            } else {
                waveTotals[w] = (int) Math.round((double) waveSpread[w] / postSpread * phase2Budget);
                lastWaveFallback += waveTotals[w];
            }
        }

        List<WavePlan.Wave> waves = new ArrayList<>();
        for (int w = 0; w < waveCount; w++) {
            MiniSlotPlan slotPlan = slotPlans[w];
            int waveBudget = waveTotals[w];

            List<WavePlan.Miniwave> miniwaves = new ArrayList<>();
            int allocatedForMW = 0;
            for (int m = 0; m < slotPlan.miniwaves.size(); m++) {
                int mpSlot = slotPlan.miniwaves.get(m)[0];
                int budget;
                // Uses the same remainder scheme inside a wave, but the weights are slot sizes
                // over slotTotal, so offsets get no share here: slotTotal 7, slots of 3, offsets
                // [0, 1] and budget 70 give 30 and 40.
                if (m == slotPlan.miniwaves.size() - 1) {
                    budget = waveBudget - allocatedForMW;
                } else {
                    budget = (int) Math.round((double) mpSlot / slotPlan.slotTotal * waveBudget);
                    allocatedForMW += budget;
                }
                // The delay scale is 2 up to position 16 and falls as 32/position after, e.g. 0.5
                // at position 64; the first miniwave starts at once and later ones wait at least
                // 20 ticks.
                double scale = Math.min(2.0, 32.0 / position);
                int delayTicks;
                if (m == 0) {
                    delayTicks = 0;
                } else {
                    delayTicks = Math.max(20, (int) (budget * scale));
                }
                // Clamps a negative remainder to zero so no miniwave gets a negative budget.
                miniwaves.add(new WavePlan.Miniwave(Math.max(0, budget), delayTicks));
            }

            int totalOffset = 0;
            for (int[] mw : slotPlan.miniwaves) totalOffset += mw[1];
            int fillerBudget = 0;
            // Reports the offsets' share of the wave budget separately as the filler budget:
            // offsets totalling 1 over slotTotal 7 with budget 70 give 10.
            if (totalOffset > 0 && slotPlan.slotTotal > 0) {
                fillerBudget = (int) Math.round((double) totalOffset / slotPlan.slotTotal * waveBudget);
            }

            waves.add(new WavePlan.Wave(w, waveBudget, miniwaves, fillerBudget, slotPlan.slotTotal));
        }

        // The post-cut phase-two budget is stored as spawnBudget and the gear reserve as
        // equipmentBudget; List.copyOf gives an unmodifiable list of waves.
        return new WavePlan(position, era, eraLevel, total, phase2Budget, ampTotal,
            amp, addsBudget, gearReserve, waveBossPool, waveBossCountForLevel, List.copyOf(waves));
    }
}
