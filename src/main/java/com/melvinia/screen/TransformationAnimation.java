/*
 * Drives an item-transformation animation as a three-state machine (IDLE, TRANSFORMING, COMPLETE)
 * held in a per-screen TransformState. update is pure computation: it advances animTime, picks
 * SoundAction cues at fixed progress thresholds and spawns converging particles. On the frame
 * animTime reaches DURATION it also adds completion rings, orbs and the unlock flag, all returned
 * in an UpdateResult. drawTransformationDisplay reads the same state to paint the recipe box,
 * circle, lightning, sparks and rings, and writes the icon rectangle back into it. resume rebuilds
 * a state mid-animation; handleItemChange resets or dismisses it when the input slot changes.
 */
package com.melvinia.screen;

import com.melvinia.client.render.TextInk;
import com.melvinia.component.ModComponents;
import com.melvinia.data.TransformationRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Manages the transformation animation sequence for the Infusion Table:
 * the transformation state machine, particle systems, visual effects,
 * and sound scheduling.
 */
public final class TransformationAnimation {

    /**
     * Everything here is static or a nested type, so no instance is ever created.
     */
    private TransformationAnimation() {}

    // ==================== STATE ENUM ====================

    public enum State {
        IDLE,           // Recipe window shown, ready to transform
        TRANSFORMING,   // Animation in progress
        COMPLETE        // Show success state on slot
    }

    // ==================== WORK STATE ====================

    /**
     * Per-screen transformation animation state.
     */
    public static class TransformState {
        /**
         * Moves IDLE to TRANSFORMING outside this class, TRANSFORMING to COMPLETE in update, and
         * back to IDLE through reset or handleItemChange.
         */
        public State state = State.IDLE;
        /**
         * Seconds elapsed in TRANSFORMING; progress everywhere is animTime / DURATION.
         */
        public float animTime = 0;
        /**
         * Grows only while in COMPLETE; update adds deltaTime there and does nothing else.
         */
        public float completionTime = 0;
        /**
         * Millisecond timestamp of the last beacon cue, compared against update's lastAmbientTime
         * argument with an 800 ms gap.
         */
        public long lastAmbientTime = 0;
        /**
         * Number of cast cues already emitted, 0 to 3; update only ever advances it by one per
         * frame.
         */
        public int castSoundsPlayed = 0;
        /**
         * Beacon cues counted up to a cap of 2; it sets the pitch of the next beacon cue.
         */
        public int beaconCount = 0;
        /**
         * Millisecond time of the last evoker cast; the follow-up cue waits 250 ms from this value
         * while pendingEvokerFollowup is set.
         */
        public long evokerFollowupTime = 0;
        public boolean pendingEvokerFollowup = false;
        public int blazeShootCount = 0;
        public boolean depletePlayed = false;
        public InfusionTableScreenHandler.TransformationRecipe recipe = null;
        /**
         * Input item id seen on the previous handleItemChange call, or null for an empty slot;
         * reset leaves it untouched.
         */
        public String lastItemId = null;
        /**
         * Icon rectangle written by drawTransformationDisplay each draw; COMPLETE parks it at
         * -1000,-1000 with size 0.
         */
        public int iconX = 0;
        public int iconY = 0;
        public int iconSize = 16;
        /**
         * Shared between drawHitEffect, which appends sparks, and updateAndDrawHitSparks, which
         * ages and removes them; spawning stops once it holds 120.
         */
        public final List<HitSpark> hitSparks = new ArrayList<>();
        /** Cached display stack for transformation animation. */
        public net.minecraft.world.item.ItemStack cachedDisplayStack = net.minecraft.world.item.ItemStack.EMPTY;

        /**
         * True both while transforming and while the completion text is showing.
         */
        public boolean isActive() {
            return state != State.IDLE;
        }

        /**
         * Clears animation progress, sound counters, recipe, cached stack and sparks. It leaves
         * lastItemId, lastAmbientTime, evokerFollowupTime and the icon fields as they were.
         */
        public void reset() {
            this.state = State.IDLE;
            this.animTime = 0;
            this.completionTime = 0;
            this.castSoundsPlayed = 0;
            this.beaconCount = 0;
            this.pendingEvokerFollowup = false;
            this.blazeShootCount = 0;
            this.depletePlayed = false;
            this.recipe = null;
            this.cachedDisplayStack = net.minecraft.world.item.ItemStack.EMPTY;
            this.hitSparks.clear();
        }
    }

    /** Animation duration in seconds. */
    public static final float DURATION = 4.0f;

    // Color palette
    private static final int COLOR_DARK_PURPLE = 0xFF4B0082;
    /**
     * Palette values carry full alpha; drawing code masks them with 0x00FFFFFF and ORs in a
     * computed alpha byte.
     */
    private static final int COLOR_PURPLE_BLUE = 0xFF5D3FD3;
    private static final int COLOR_ARCANE_PURPLE = 0xFF6A0DAD;
    private static final int COLOR_DEEP_VIOLET = 0xFF3D1A6E;
    private static final int COLOR_ARCANE_CYAN = 0xFF00CED1;
    private static final int COLOR_BRIGHT_CYAN = 0xFF00FFFF;
    private static final int COLOR_TRANSFORM_GOLD = 0xFFFFD700;
    private static final int COLOR_TRANSFORM_CYAN = 0xFF00FFFF;
    private static final int COLOR_TRANSFORM_GREEN = 0xFF55FF55;

    /** Sound actions produced by the update tick. */
    public enum SoundAction {
        START_SOUNDS,
        BEACON_AMBIENT,
        EVOKER_FOLLOWUP,
        EVOKER_CAST,
        ILLUSIONER_CAST,
        BLAZE_SHOOT,
        DEPLETE,
        COMPLETE_SOUNDS
    }

    /** Result returned by {@link #update} so the caller can spawn particles. */
    public static class UpdateResult {
        /**
         * Cues in the order update decided them during one frame; an empty list means nothing to
         * play.
         */
        public final List<SoundAction> sounds = new ArrayList<>();
        public final List<InfusionVisuals.Particle> particles = new ArrayList<>();
        public final List<InfusionVisuals.ShockwaveRing> shockwaveRings = new ArrayList<>();
        public final List<InfusionVisuals.EnergyOrb> energyOrbs = new ArrayList<>();
        /**
         * Meaningful only when BEACON_AMBIENT is in sounds; otherwise it keeps this default.
         */
        public float beaconPitch = 1.5f;
        /**
         * flashAlpha and auraPulse stay 0 except on the single frame the animation completes.
         */
        public float flashAlpha = 0;
        public float auraPulse = 0;
        /**
         * Set only on the frame TRANSFORMING turns into COMPLETE, so the caller sees it once per
         * animation.
         */
        public boolean shouldSendUnlockPacket = false;
    }

    // ==================== PUBLIC API ====================

    /** Resume transformation animation from a saved work item state. */
    public static void resume(TransformState s, int workRemaining, int totalDuration,
                              InfusionTableScreenHandler handler) {
        // Fraction of the work already done; for example 30 remaining of 120 gives 0.75 and
        // animTime 3.0 s. A non-positive total counts as finished and lands directly in COMPLETE.
        float progress = totalDuration > 0 ? 1.0f - (float) workRemaining / totalDuration : 1.0f;
        s.animTime = progress * DURATION;
        // Use the handler's recipe, or rebuild one from the output item in the slot
        s.recipe = handler.getCurrentTransformationRecipe();
        // The rebuilt recipe can itself be null when the slot is empty or no recipe lists that
        // output; later drawing then falls back to the handler's recipe.
        if (s.recipe == null) {
            s.recipe = createFakeRecipeFromOutput(handler);
        }
        // Derive sound cooldown state from progress so resumed animations
        // don't replay sounds that already played before the session change.
        s.castSoundsPlayed = progress > 0.80f ? 3 : progress > 0.55f ? 2 : progress > 0.25f ? 1 : 0;
        s.beaconCount = progress > 0.40f ? 2 : progress > 0.20f ? 1 : 0;
        s.blazeShootCount = progress > 0.75f ? 3 : progress > 0.50f ? 2 : progress > 0.20f ? 1 : 0;
        s.depletePlayed = progress > 0.875f;
        s.pendingEvokerFollowup = false;
        // Prevent immediate beacon ambient burst: lastAmbientTime=0 would make
        // the first update() tick see a huge delta and fire the beacon sound.
        s.lastAmbientTime = System.currentTimeMillis();
        // Resolve display stack for the cached item (used every frame during animation)
        net.minecraft.world.item.ItemStack inputForCache =
            handler.hasItem() ? handler.getSlot(1).getItem() : net.minecraft.world.item.ItemStack.EMPTY;
        s.cachedDisplayStack = resolveDisplayStack(s.recipe, inputForCache);
        // If progress >= 1.0 show the final state immediately
        s.state = progress >= 1.0f ? State.COMPLETE : State.TRANSFORMING;
    }

    /** Build a TransformationRecipe from the current output slot item.
     * Used when the handler has no current recipe so the display still shows
     * the correct transformation on resume. */
    private static InfusionTableScreenHandler.TransformationRecipe createFakeRecipeFromOutput(
            InfusionTableScreenHandler handler) {
        // Reads the output item in slot 1 and looks its recipe up by output id, then copies the
        // recipe's fields and uses its first input id.
        if (!handler.hasItem()) return null;
        net.minecraft.world.item.ItemStack output = handler.getSlot(1).getItem();
        // An item with no registry key yields an empty id, which is still passed to the lookup.
        String outputId = output.typeHolder().unwrapKey()
            .map(k -> k.identifier().toString()).orElse("");

        // A null here leaves the caller with no recipe to show.
        var recipe = TransformationRecipes.findByOutput(outputId);
        if (recipe == null) return null;

        // Display name joins input and output names with an arrow, for example "A → B".
        String displayName = recipe.inputName() + " \u2192 " + recipe.outputName();
        return new InfusionTableScreenHandler.TransformationRecipe(
            recipe.inputName(), recipe.outputName(),
            recipe.powerCost(), recipe.purityCost(), recipe.displayColor(),
            recipe.inputItemIds().getFirst(), recipe.outputItemId(),
            displayName);
    }

    /** Resolve the display ItemStack for a transformation, handling minecart speed upgrades. */
    private static net.minecraft.world.item.ItemStack resolveDisplayStack(
            InfusionTableScreenHandler.TransformationRecipe recipe,
            net.minecraft.world.item.ItemStack inputStack) {
        // Without a recipe nothing is drawn, so the empty stack is returned.
        if (recipe == null) return net.minecraft.world.item.ItemStack.EMPTY;
        // When input and output ids are equal and an input is present, the result is a copy of the
        // input with its speed level raised. An unset level reads as 1, so it displays as level 2.
        if (recipe.inputItemId().equals(recipe.outputItemId()) && !inputStack.isEmpty()) {
            // Minecart speed upgrade — show input + 1 speed level
            net.minecraft.world.item.ItemStack display = inputStack.copy();
            // Working on the copy keeps the slot's own stack unchanged.
            int level = display.getOrDefault(ModComponents.MINECART_SPEED_LEVEL, 1);
            display.set(ModComponents.MINECART_SPEED_LEVEL, level + 1);
            return display;
        }
        // Other recipes resolve the output id through the item registry; an unparseable id or an
        // unregistered one gives an empty stack.
        net.minecraft.resources.Identifier outputIdLoc =
            net.minecraft.resources.Identifier.tryParse(recipe.outputItemId());
        if (outputIdLoc != null
                && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(outputIdLoc)) {
            return new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(outputIdLoc));
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /**
     * Handle item change detection for transformation animation state.
     * Resets, dismisses, or detects an item swap.
     *
     * @param itemId the current input item ID, or null if the slot is empty
     * @return true if the input item was removed, added, or swapped
     */
    public static boolean handleItemChange(TransformState state, String itemId) {
        // Removal and addition are ignored while TRANSFORMING, but lastItemId is still updated.
        // For example, removing the item mid-animation returns false and records null; putting it
        // back after completion then takes the "added" branch and returns to IDLE.
        boolean itemChangedDuringTransformation = false;
        if (itemId == null && state.lastItemId != null
                && state.state != State.TRANSFORMING) {
            // Input removed — full reset
            state.reset();
            itemChangedDuringTransformation = true;
        } else if (itemId != null && state.lastItemId == null
                && state.state != State.TRANSFORMING) {
            // New input added — dismiss any completion overlay
            state.state = State.IDLE;
            state.recipe = null;
            state.cachedDisplayStack = net.minecraft.world.item.ItemStack.EMPTY;
            itemChangedDuringTransformation = true;
        } else if (itemId != null && state.lastItemId != null
                && !itemId.equals(state.lastItemId)) {
            // A swap between two different ids only reports true; it changes no animation state
            // and is detected even while transforming.
            itemChangedDuringTransformation = true;
        }
        // Recorded on every call so the next call compares against the current slot.
        state.lastItemId = itemId;
        return itemChangedDuringTransformation;
    }

    /**
     * Advance one frame of the transformation animation.
     * Pure computation — no rendering calls.
     */
    public static UpdateResult update(TransformState state, float deltaTime, long lastAmbientTime,
                                      int centerX, int centerY, Random random) {
        // deltaTime is in seconds, matching DURATION. lastAmbientTime is a millisecond clock, the
        // same one resume seeds from System.currentTimeMillis.
        UpdateResult result = new UpdateResult();

        // Completion only accumulates time; no cues or particles are produced after the completing
        // frame.
        if (state.state == State.COMPLETE) {
            state.completionTime += deltaTime;
            return result;
        }

        // IDLE produces an empty result; update never starts an animation itself.
        if (state.state != State.TRANSFORMING) {
            return result;
        }

        // progress can exceed 1 on the last frame when deltaTime overshoots; every threshold below
        // still compares correctly.
        state.animTime += deltaTime;
        float progress = state.animTime / DURATION;

        // Beacon ambience (plays during first 60% of animation)
        if (progress <= 0.6f && lastAmbientTime - state.lastAmbientTime > 800) {
            // Fires at most once per 800 ms of the caller's clock, and only while progress is at
            // most 0.6.
            result.sounds.add(SoundAction.BEACON_AMBIENT);
            // Pitch steps 1.5, 1.7, 1.9, then stays at 1.9 because the counter is capped at 2.
            result.beaconPitch = 1.5f + state.beaconCount * 0.2f;
            if (state.beaconCount < 2) {
                state.beaconCount++;
            }
            state.lastAmbientTime = lastAmbientTime;
        }

        // Evoker followup
        if (state.pendingEvokerFollowup && lastAmbientTime - state.evokerFollowupTime >= 250) {
            // Checked before the cast block, so a cast emitted on this frame cannot trigger its
            // own follow-up until a later frame at least 250 ms on.
            result.sounds.add(SoundAction.EVOKER_FOLLOWUP);
            state.pendingEvokerFollowup = false;
        }

        // Cast sounds — varied magic effects
        if (state.castSoundsPlayed < 3 && (
            (state.castSoundsPlayed == 0 && progress > 0.25f) ||
            (state.castSoundsPlayed == 1 && progress > 0.55f) ||
            (state.castSoundsPlayed == 2 && progress > 0.80f))) {
            // Even counts (first and third cast) play the evoker cue and arm the follow-up, and
            // the second plays the illusioner cue. A large time jump past several thresholds still
            // yields one cast per frame, catching up on later frames.
            if (state.castSoundsPlayed % 2 == 0) {
                result.sounds.add(SoundAction.EVOKER_CAST);
                state.pendingEvokerFollowup = true;
                state.evokerFollowupTime = lastAmbientTime;
            } else {
                result.sounds.add(SoundAction.ILLUSIONER_CAST);
            }
            state.castSoundsPlayed++;
        }

        // Blaze shoots
        if (state.blazeShootCount < 3 && (
            (state.blazeShootCount == 0 && progress > 0.20f) ||
            (state.blazeShootCount == 1 && progress > 0.50f) ||
            (state.blazeShootCount == 2 && progress > 0.75f))) {
            // Like the casts, one blaze cue per frame at the 0.20, 0.50 and 0.75 thresholds.
            result.sounds.add(SoundAction.BLAZE_SHOOT);
            state.blazeShootCount++;
        }

        // Depletion start
        if (!state.depletePlayed && progress > 0.875f) {
            // depletePlayed keeps this to a single cue, even across resume, which pre-sets it past
            // 0.875.
            result.sounds.add(SoundAction.DEPLETE);
            state.depletePlayed = true;
        }

        // Particles converging on the icon
        createTransformParticles(result.particles, state, centerX, centerY, progress, random);

        // Check completion
        if (state.animTime >= DURATION) {
            // The completing frame also keeps any cues and particles already added above.
            // COMPLETE_SOUNDS follows them in the list.
            state.state = State.COMPLETE;
            result.sounds.add(SoundAction.COMPLETE_SOUNDS);
            result.flashAlpha = 0.4f;
            result.auraPulse = 1.5f;
            result.shouldSendUnlockPacket = true;

            // Triple shockwave rings
            createCompletionRings(result.shockwaveRings, centerX, centerY);

            // Explosion orbs
            createCompletionOrbs(result.energyOrbs, centerX, centerY, random);
        }

        // Rings and orbs are filled only on the completing frame; otherwise those lists stay
        // empty.
        return result;
    }

    /**
     * Spawn progress-dependent particles that converge on the icon during transformation.
     */
    private static void createTransformParticles(List<InfusionVisuals.Particle> particles,
                                                  TransformState state,
                                                  int centerX, int centerY,
                                                  float progress, Random random) {
        // Without a recipe no particles are spawned, even while transforming.
        if (state.recipe == null) {
            return;
        }

        int color1 = COLOR_ARCANE_PURPLE;
        int color2 = COLOR_ARCANE_CYAN;

        // Orbital radius — tight to the 16px icon
        float baseRadius = 18f;
        // Orbit radius shrinks linearly from 18 to 6; for example progress 0.5 gives 12 and 0.75
        // gives 9.
        float radiusSpread = -12f * progress;
        float orbitRadius = baseRadius + radiusSpread;

        // Early phase (before 0.33): particles pulled inward from the sides
        if (progress < 0.33f && random.nextFloat() < 0.5f) {
            // Each branch's random draw is part of its condition, so a failed draw falls through.
            // Early frames can therefore also emit a ring particle, or a burst particle if that
            // draw fails too. This particle starts 18 px left or right with up to 7 px of vertical
            // jitter.
            float edge = random.nextBoolean() ? -18 : 18;
            float x = centerX + edge;
            float y = centerY + (random.nextFloat() - 0.5f) * 14;
            float dx = centerX - x;
            float dy = centerY - y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            // dist is never zero because the horizontal offset is always 18, so the direction
            // normalises safely; speed is 1.5 to 2.5.
            float speed = 1.5f + random.nextFloat();
            int color = random.nextFloat() < 0.7f ? color1 : color2;
            particles.add(new InfusionVisuals.Particle(x, y,
                (dx / dist) * speed, (dy / dist) * speed,
                color, 15 + random.nextInt(10), 2.0f + random.nextFloat()));
        }
        // Otherwise before 0.75: ring particles drifting toward the center
        else if (progress < 0.75f && random.nextFloat() < 0.4f) {
            // Spawns on the current orbit circle with velocity pointing straight at the centre at
            // 0.8 to 1.3, gold 40% of the time.
            float angle = random.nextFloat() * (float) Math.PI * 2;
            float x = centerX + (float) Math.cos(angle) * orbitRadius;
            float y = centerY + (float) Math.sin(angle) * orbitRadius;
            float speed = 0.8f + random.nextFloat() * 0.5f;
            float vx = -(float) Math.cos(angle) * speed;
            float vy = -(float) Math.sin(angle) * speed;
            int color = random.nextFloat() < 0.4f ? COLOR_TRANSFORM_GOLD : color1;
            particles.add(new InfusionVisuals.Particle(x, y, vx, vy, color,
                12 + random.nextInt(8), 2.0f + random.nextFloat()));
        }
        // Otherwise: burst particles rushing into the core
        else if (random.nextFloat() < 0.3f) {
            // Burst radius sits 0 to 4 px beyond the orbit but never below 4. That 4 px floor
            // keeps the division below away from zero.
            float angle = random.nextFloat() * (float) Math.PI * 2;
            float burstRadius = Math.max(4f, orbitRadius + random.nextFloat() * 4f);
            float x = centerX + (float) Math.cos(angle) * burstRadius;
            float y = centerY + (float) Math.sin(angle) * burstRadius;
            float speed = 1.0f + random.nextFloat() * 1.5f;
            // Dividing the offset by burstRadius gives a unit vector toward the centre, so speed
            // alone (1.0 to 2.5) sets the magnitude.
            float vx = (centerX - x) / burstRadius * speed;
            float vy = (centerY - y) / burstRadius * speed;
            int color = random.nextFloat() < 0.6f ? COLOR_TRANSFORM_GOLD : 0xFFFFFFFF;
            particles.add(new InfusionVisuals.Particle(x, y, vx, vy, color,
                10 + random.nextInt(6), 2.0f + random.nextFloat()));
        }
    }

    /**
     * Create triple concentric shockwave rings on completion.
     */
    private static void createCompletionRings(List<InfusionVisuals.ShockwaveRing> rings,
                                               int centerX, int centerY) {
        // Three rings share the centre: gold, then cyan, then white, with the first float falling
        // 80, 70, 60 and the second int rising 0, 5, 10.
        rings.add(new InfusionVisuals.ShockwaveRing(centerX, centerY,
            80f, 0, COLOR_TRANSFORM_GOLD, 25));
        rings.add(new InfusionVisuals.ShockwaveRing(centerX, centerY,
            70f, 5, COLOR_TRANSFORM_CYAN, 22));
        rings.add(new InfusionVisuals.ShockwaveRing(centerX, centerY,
            60f, 10, 0xFFFFFFFF, 20));
    }

    /**
     * Create burst of energy orbs on completion.
     */
    private static void createCompletionOrbs(List<InfusionVisuals.EnergyOrb> orbs,
                                              int centerX, int centerY,
                                              Random random) {
        // Five orbs start on a jittered pentagon: 72° apart plus up to 0.5 rad, 35 to 50 px out,
        // with the centre passed as the second point.
        for (int i = 0; i < 5; i++) {
            float angle = (float) (i * Math.PI * 2 / 5) + random.nextFloat() * 0.5f;
            float dist = 35f + random.nextFloat() * 15f;
            orbs.add(new InfusionVisuals.EnergyOrb(
                centerX + (float) Math.cos(angle) * dist,
                centerY + (float) Math.sin(angle) * dist,
                centerX, centerY, COLOR_TRANSFORM_GOLD, 35, 4.0f));
        }
    }

    // ==================== RENDERING ====================

    /**
     * Draw the transformation recipe display including icon, decorative
     * elements, and labels.  Uses the current animation state to draw
     * idle, transforming, or complete visuals.
     */
    public static void drawTransformationDisplay(GuiGraphicsExtractor extractor,
                                                 TransformState state,
                                                 InfusionTableScreenHandler.TransformationRecipe currentRecipe,
                                                 int guiLeft, int topPos, int startX, int boxWidth,
                                                 float time, net.minecraft.client.gui.Font screenFont,
                                                 int power,
                                                 int maxPower, Random random,
                                                 int purity,
                                                 net.minecraft.world.item.ItemStack inputStack) {
        // With no current recipe the box is hidden, except in COMPLETE, which draws only its text.
        if (currentRecipe == null && state.state != State.COMPLETE) {
            return;
        }

        // During and after an animation the state's recipe wins, so a recipe change in the handler
        // cannot swap the icon mid-animation.
        InfusionTableScreenHandler.TransformationRecipe activeRecipe =
            (state.state != State.IDLE && state.recipe != null) ? state.recipe : currentRecipe;

        // All later positions are offsets from this 40 px high box.
        int recipeBoxY = topPos + 1;
        int centerX = startX + boxWidth / 2;
        int slotSize = 16;
        int boxH = 40;

        // The background is drawn first so every later fill lands on top of it.
        ArcaneAnvilVisuals.drawEnchantingSlotBackground(extractor, startX, recipeBoxY, boxWidth, boxH);

        // Complete state — centered "Transformation Complete" on slot, clear icon pos
        if (state.state == State.COMPLETE) {
            // Scaling by 0.8 after translating keeps the text centred on centerX; the -4 offset
            // lifts it around the box's middle.
            int labelY = recipeBoxY + boxH / 2;
            String doneText = "Transformation Complete";
            extractor.pose().pushMatrix();
            extractor.pose().translate(centerX, labelY - 4);
            extractor.pose().scale(0.8f, 0.8f);
            extractor.text(screenFont, doneText,
                -screenFont.width(doneText) / 2, 0, COLOR_TRANSFORM_GREEN, true);
            extractor.pose().popMatrix();
            // Parks the stored icon rectangle far off-screen with zero size while no icon is
            // drawn.
            state.iconX = -1000;
            state.iconY = -1000;
            state.iconSize = 0;
            return;
        }

        // Draw recipe name at top (centered above icon)
        String recipeName = activeRecipe != null ? activeRecipe.displayName() : "Transformation";
        int labelColor = COLOR_PURPLE_BLUE;
        extractor.pose().pushMatrix();
        extractor.pose().translate(centerX, recipeBoxY + 2);
        extractor.pose().scale(0.8f, 0.8f);
        // The label's x offset is half the unscaled text width, so it centres under the 0.8 scale.
        extractor.text(screenFont, recipeName,
            -screenFont.width(recipeName) / 2, 0, TextInk.opaque(labelColor), true);
        extractor.pose().popMatrix();

        // Icon sits 16 px below the box top, horizontally centred; iconCenterX/Y are its 8 px
        // midpoint.
        int iconAreaTop = recipeBoxY + 16;
        int iconX = centerX - slotSize / 2;
        int iconY = iconAreaTop;
        int iconCenterX = iconX + slotSize / 2;
        int iconCenterY = iconY + slotSize / 2;

        // Store icon position
        state.iconX = iconX;
        state.iconY = iconY;
        state.iconSize = slotSize;

        // Clamped to 0..1 and 0 when maxPower is not positive, so the circle is hidden then.
        float powerPct = maxPower > 0 ? Math.min(1.0f, (float) power / maxPower) : 0;
        int effectColor = COLOR_ARCANE_PURPLE;

        // --- Visual effects based on state ---
        if (state.state == State.IDLE) {
            // Only a positive cost can be unmet; a cost of 0 never blocks the conduits.
            int purityNeeded = activeRecipe != null ? activeRecipe.purityCost() : 0;
            boolean insufficientPurity = purityNeeded > 0 && purity < purityNeeded;
            // The circle's alpha equals the power fraction, and drawArcaneCircle skips it at 0.05
            // or below.
            drawArcaneCircle(extractor, iconCenterX, iconCenterY, powerPct, time);
            // Sparks advance only while conduits draw, so with purity short the existing sparks
            // freeze in the list.
            if (!insufficientPurity) {
                drawEnergyConduits(extractor, iconCenterX, iconCenterY, 16, powerPct, time,
                        random, state.hitSparks);
                updateAndDrawHitSparks(extractor, 0.05f, state.hitSparks);
                if (powerPct >= 1.0f) {
                    drawIdleEnergyRing(extractor, iconCenterX, iconCenterY, 16, time);
                }
            }
        } else if (state.state == State.TRANSFORMING) {
            float progress = state.animTime / DURATION;
            // Circle fades out by about progress 0.7 (1 / 1.43). For example, 0.5 gives
            // circleAlpha 0.285 and runeIntensity 0.65, so the conduits run at 0.185 intensity,
            // two bolts.
            float circleAlpha = Math.max(0, 1.0f - progress * 1.43f);
            float runeIntensity = 1.0f - progress * 0.7f;

            if (circleAlpha > 0) {
                drawArcaneCircle(extractor, iconCenterX, iconCenterY, circleAlpha, time);
                drawEnergyConduits(extractor, iconCenterX, iconCenterY, 16,
                        circleAlpha * runeIntensity, time, random, state.hitSparks);
            }
            // Sparks age by a fixed 0.05 per draw call, not by real frame time.
            updateAndDrawHitSparks(extractor, 0.05f, state.hitSparks);
            // Drawn with the fixed 16 px slot size, independent of the conduits.
            drawShrinkingEnergyRing(extractor, iconCenterX, iconCenterY, 16, progress, time);
        }

        // Draw the item icon
        if (activeRecipe != null) {
            net.minecraft.world.item.ItemStack displayStack;
            // Use cached stack from state (set on resume).
            // Fall back to recompute if cache is empty.
            if (!state.cachedDisplayStack.isEmpty()) {
                displayStack = state.cachedDisplayStack;
            } else {
                displayStack = resolveDisplayStack(activeRecipe, inputStack);
            }

            float iconScale = 1.0f;
            float shakeX = 0, shakeY = 0;

            float levitateY = 0;
            if (state.state == State.IDLE) {
                // Gentle levitation bob driven by time
                levitateY = (float) Math.sin(time * 2) * 0.5f;
                // Idle bob is ±0.5 px vertically with a ±2% breathing scale.
                float breathe = 1.0f + (float) Math.sin(time * 3) * 0.02f;
                iconScale = breathe;
            } else if (state.state == State.TRANSFORMING) {
                float progress = state.animTime / DURATION;
                // Rumble scale starts at ±0.05 and halves by the end; shake grows from 0.3 to 0.7
                // px, with vertical shake at 60% of that.
                float rumble = (float) Math.sin(time * 6) * 0.05f * (1.0f - progress * 0.5f);
                iconScale += rumble;
                float shakeAmt = 0.3f + progress * 0.4f;
                shakeX = (float)(Math.sin(time * 20) * shakeAmt);
                shakeY = (float)(Math.cos(time * 25) * shakeAmt * 0.6f);
            }

            // Draw item scaled 6.25% bigger from center
            float bigScale = iconScale * 1.0625f;
            extractor.pose().pushMatrix();
            // Offsetting by (1 - scale) * 8, half the 16 px icon, keeps scaling centred. At scale
            // 1.0625 both offsets are -0.5 px before shake and bob.
            extractor.pose().translate(iconX + (1.0f - bigScale) * 8.0f + shakeX, iconY + (1.0f - bigScale) * 8.0f + shakeY + levitateY);
            extractor.pose().scale(bigScale, bigScale);
            extractor.item(displayStack, 0, 0);
            extractor.pose().popMatrix();

        }

        // Recipe output tooltip below the icon (idle only; hidden once a purity cost is met)
        if (state.state == State.IDLE && activeRecipe != null) {
            // The tooltip is hidden only when a positive purity cost is already met; zero-cost
            // recipes always show it.
            int pc = activeRecipe.purityCost();
            boolean purityMet = pc > 0 && purity >= pc;
            if (!purityMet) {
                String tooltip = activeRecipe.outputTooltip();
                if (tooltip != null && !tooltip.isEmpty()) {
                    // Placed 10 px into the box, between the recipe name and the icon, at 0.7
                    // scale.
                    int tooltipY = recipeBoxY + 10;
                    extractor.pose().pushMatrix();
                    extractor.pose().translate(centerX, tooltipY);
                    extractor.pose().scale(0.7f, 0.7f);
                    extractor.text(screenFont, tooltip,
                        -screenFont.width(tooltip) / 2, 0, 0xFFAAAAAA, true);
                    extractor.pose().popMatrix();
                }
            }
        }
    }

    /**
     * Draw a decorative arcane circle around the transformation icon.
     *
     * @param alpha Visibility 0.0–1.0
     * @param time  Animation time
     */
    private static void drawArcaneCircle(GuiGraphicsExtractor extractor, int cx, int cy,
                                          float alpha, float time) {
        // Below 0.05 the whole circle, runes and outer ring are skipped.
        if (alpha <= 0.05f) return;

        // Eight arcs on a 14 px radius; each spans 80% of its 45° slot, leaving gaps between arcs.
        float radius = 14f;
        int segments = 8;

        // Slow rotation
        float spinOffset = time * 0.08f;

        // Activation sweep — one segment lights up at a time
        int activeSegment = (int) ((time * 0.7f) % segments);

        // The highlighted index advances every 1/0.7 ≈ 1.43 time units, and the rotation turns
        // 0.08 rad per unit.
        for (int i = 0; i < segments; i++) {
            float startSeg = spinOffset + (float) (i * Math.PI * 2 / segments);
            float endSeg = spinOffset + (float) ((i + 0.8f) * Math.PI * 2 / segments);
            float segAlpha;
            // Active arc pulses between 0.4 and 1.0; its two neighbours, with wrap-around, sit at
            // 0.4 and the rest at 0.2.
            if (i == activeSegment) {
                segAlpha = 0.7f + 0.3f * (float) Math.sin(time * 6);
            } else if (i == (activeSegment + 1) % segments || i == (activeSegment - 1 + segments) % segments) {
                segAlpha = 0.4f;
            } else {
                segAlpha = 0.2f;
            }
            // At full alpha the sweep is replaced by a staggered pulse of 0.6 to 1.0 on every arc.
            if (alpha >= 1.0f) {
                segAlpha = 0.8f + 0.2f * (float) Math.sin(time * 4 + i * 0.5f);
            }

            // Alpha byte is alpha × segAlpha × 180; for example 0.5 × 0.2 gives 18.
            int segColor = (int)(alpha * segAlpha * 180) << 24 | (COLOR_PURPLE_BLUE & 0x00FFFFFF);
            drawArcSegment(extractor, cx, cy, radius, startSeg, endSeg, segColor);

            // Rune marks at segment midpoints
            float midAngle = (startSeg + endSeg) / 2;
            // Runes sit at each arc's angular midpoint on the same radius; drawEnergyConduits aims
            // bolts at these same midpoints.
            int runeX = cx + (int)(Math.cos(midAngle) * radius);
            int runeY = cy + (int)(Math.sin(midAngle) * radius);
            int runeColor = (int)(alpha * segAlpha * 120) << 24 | (COLOR_ARCANE_CYAN & 0x00FFFFFF);
            // A 5×5 faint cyan square under a 3×3 brighter core.
            extractor.fill(runeX - 2, runeY - 2, runeX + 3, runeY + 3, runeColor);
            extractor.fill(runeX - 1, runeY - 1, runeX + 2, runeY + 2,
                (int)(alpha * segAlpha * 255) << 24 | 0x00FFFF);
        }

        // Outer faint ring
        drawRingSegments(extractor, cx, cy, 16f, (int)(alpha * 40) << 24 | 0x3D1A6E);
    }

    /** Draw a single arc segment as a series of fill calls for rotation support. */
    private static void drawArcSegment(GuiGraphicsExtractor extractor, int cx, int cy,
                                        float radius, float startAngle, float endAngle, int color) {
        // Six chords per arc, each filled as its axis-aligned bounding box.
        int substeps = 6;
        for (int s = 0; s < substeps; s++) {
            float a1 = startAngle + (endAngle - startAngle) * s / substeps;
            float a2 = startAngle + (endAngle - startAngle) * (s + 1) / substeps;
            int x1 = cx + (int)(Math.cos(a1) * radius);
            int y1 = cy + (int)(Math.sin(a1) * radius);
            int x2 = cx + (int)(Math.cos(a2) * radius);
            int y2 = cy + (int)(Math.sin(a2) * radius);
            int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
            int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
            // A chord that is exactly horizontal or vertical would give a zero-size box, so it is
            // widened to 1 px.
            if (maxX == minX) maxX++;
            if (maxY == minY) maxY++;
            extractor.fill(minX, minY, maxX, maxY, color);
        }
    }

    /**
     * Draw animated energy conduit bolts from the circle ring toward the center.
     *
     * @param intensity 0.0–1.0 controls visibility and bolt count
     */
    private static void drawEnergyConduits(GuiGraphicsExtractor extractor, int cx, int cy,
                                            int slotSize, float intensity, float time,
                                            Random random, List<HitSpark> hitSparks) {
        // Intensity at or below 0.05 draws no bolts and so spawns no sparks.
        if (intensity <= 0.05f) return;

        // Intensity 1 gives five bolts, 0.5 gives three, and anything under 1/3 gives two.
        int boltCount = 2 + (int)(intensity * 3);
        float spinOffset = time * 0.08f;
        int segments = 8;
        float radius = 14f;
        float centerR = 8f;

        for (int b = 0; b < boltCount; b++) {
            float seed = time * 3 + b * 17.3f;
            // A time-seeded sine/cosine mix picks which of the eight arcs each bolt uses, so
            // targets jump over time without using the random source.
            int segIdx = (int)(Math.abs(Math.sin(seed) * Math.cos(seed * 1.7f)) * 100) % segments;
            float angle = spinOffset + (float) (segIdx * Math.PI * 2 / segments)
                        + (spinOffset + (float) ((segIdx + 0.8f) * Math.PI * 2 / segments));
            // Averaging the arc's start and end angles gives its midpoint, matching the rune
            // positions in drawArcaneCircle.
            angle /= 2;

            // Bolts run inward from the 14 px ring to 8 px from the centre.
            float fromX = cx + (float) Math.cos(angle) * radius;
            float fromY = cy + (float) Math.sin(angle) * radius;
            float toX = cx + (float) Math.cos(angle) * centerR;
            float toY = cy + (float) Math.sin(angle) * centerR;

            float[] hitPos = drawThunderBolt(extractor, fromX, fromY, toX, toY, intensity, time, b, random);
            if (hitPos != null) {
                drawHitEffect(extractor, hitPos[0], hitPos[1], intensity, time, b, hitSparks);
            }
        }
    }

    /**
     * Draw a single jagged thunder bolt between two points with layered glow.
     * Uses multi-pass rendering: wide purple outer → medium blue → thin cyan core → bright cyan points.
     *
     * @return float[2] at the impact point (toX, toY), or null if not drawn
     */
    private static float[] drawThunderBolt(GuiGraphicsExtractor extractor, float fromX, float fromY,
                                           float toX, float toY, float intensity, float time,
                                           int index, Random random) {
        // Five to eight segments; for example intensity 0.5 gives 6.
        int segs = 5 + (int)(intensity * 3);

        float dx = toX - fromX;
        float dy = toY - fromY;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Degenerate length returns null, so no hit effect follows.
        if (len < 0.01f) return null;
        float ndx = dx / len;
        float ndy = dy / len;
        // (nx, ny) is the unit normal used to push interior points sideways.
        float nx = -ndy;
        float ny = ndx;

        // Each bolt flickers on its own phase; sin below -0.4 hides it, roughly 37% of each cycle.
        float boltTime = time * 30.0f + index * 5.0f;
        float strike = (float) Math.sin(boltTime);
        if (strike < -0.4f) return null;
        // Visible bolts range from 0.7 to 1.0 brightness as the strike peaks.
        float strikeBoost = 0.7f + 0.3f * Math.max(0, strike);
        float alpha = intensity * strikeBoost;

        float[] xPts = new float[segs + 1];
        float[] yPts = new float[segs + 1];
        xPts[0] = fromX; yPts[0] = fromY;
        xPts[segs] = toX; yPts[segs] = toY;

        // Only interior points move, so both endpoints stay exactly on the ring and the inner
        // radius.
        float amp = 1.5f + intensity * 1.5f;
        float prevOffset = 0;
        for (int s = 1; s < segs; s++) {
            float frac = (float) s / segs;
            float baseX = fromX + dx * frac;
            float baseY = fromY + dy * frac;
            // Jag mixes a fast sine with random noise of ±30% of amp.
            float jag = (float) Math.sin(time * 40.0f + s * 8.0f + index * 11.0f) * amp
                      + (random.nextFloat() - 0.5f) * amp * 0.6f;
            // The (1 - frac²) taper shrinks offsets toward the inner end.
            float taper = 1.0f - frac * frac;
            jag *= taper;
            // Alternating sign zig-zags the line, and subtracting half the running offset pulls
            // accumulated drift back toward the straight path.
            if (s % 2 == 0) jag = -jag;
            prevOffset += jag * 0.3f;
            jag -= prevOffset * 0.5f;
            xPts[s] = baseX + nx * jag;
            yPts[s] = baseY + ny * jag;
        }

        // Layered glow (bottom → top): purple → blue → cyan → bright cyan points
        drawBoltLine(extractor, xPts, yPts, segs, (int)(alpha * 40) << 24 | 0x4B0082, 3);
        drawBoltLine(extractor, xPts, yPts, segs, (int)(alpha * 100) << 24 | (COLOR_PURPLE_BLUE & 0x00FFFFFF), 2);
        drawBoltLine(extractor, xPts, yPts, segs, (int)(alpha * 200) << 24 | (COLOR_ARCANE_CYAN & 0x00FFFFFF), 2);
        // Static dots appear only above half intensity, fading in from 0 at 0.5.
        if (intensity > 0.5f) {
            drawBoltPoints(extractor, xPts, yPts, segs,
                          (int)((intensity - 0.5f) * 2 * strikeBoost * 255) << 24 | 0x00FFFF);
        }

        // Branch chance is intensity × 0.25. branchAt is always an interior point from 1 to
        // segs-2, so it never branches from an endpoint.
        if (intensity > 0.5f && random.nextFloat() < intensity * 0.25f) {
            int branchAt = 1 + random.nextInt(Math.max(1, segs - 2));
            drawThunderBranch(extractor, xPts[branchAt], yPts[branchAt], nx, ny, alpha, random);
        }

        // Returned whenever the bolt was drawn, so the caller can place sparks at the inner end.
        return new float[]{toX, toY};
    }

    // --- Hit effect particle system ---

    private static final Random hitSparkRandom = new Random();

    /**
     * Short-lived spark spawned at a bolt impact point.
     */
    public static class HitSpark {
        /**
         * Positions and velocities are in pixels; age and maxAge use the same units as the dt
         * passed to update.
         */
        public float x, y, vx, vy;
        public float age;
        public float maxAge;
        public int color;

        public HitSpark(float x, float y, float vx, float vy, float maxAge, int color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.age = 0;
            this.maxAge = maxAge;
            this.color = color;
        }

        /**
         * Advances position and age by dt, then returns false once age reaches maxAge so the
         * caller can drop it.
         */
        public boolean update(float dt) {
            age += dt;
            x += vx * dt;
            y += vy * dt;
            // Velocity decays by 5% per call, independent of dt.
            vx *= 0.95f;
            vy *= 0.95f;
            return age < maxAge;
        }

        /**
         * Fades linearly from 1 at birth to 0 at maxAge, never below 0.
         */
        public float getAlpha() {
            return Math.max(0, 1.0f - age / maxAge);
        }
    }

    /**
     * Spawn radial dust at the impact point.
     */
    private static void drawHitEffect(GuiGraphicsExtractor extractor, float x, float y,
                                       float intensity, float time, int index,
                                       List<HitSpark> hitSparks) {
        // Uses the same strike formula as drawThunderBolt, so sparks follow that bolt's flicker
        // phase. Spawning draws on the class-wide hitSparkRandom, not the caller's Random.
        float boltTime = time * 30.0f + index * 5.0f;
        float strike = (float) Math.sin(boltTime);
        if (strike < -0.4f) return;
        // The 120 cap bounds the list across draws.
        if (hitSparks.size() >= 120) return;

        // With probability 0.12 × intensity, two sparks are added together.
        if (hitSparkRandom.nextFloat() < 0.12f * intensity) {
            int darkPurple = 0xFF4B0082;
            int arcanePurple = 0xFF6A0DAD;
            float angle1 = hitSparkRandom.nextFloat() * (float) Math.PI * 2f;
            float speed1 = 1.0f + hitSparkRandom.nextFloat() * 1.5f;
            hitSparks.add(new HitSpark(x, y,
                (float) Math.cos(angle1) * speed1, (float) Math.sin(angle1) * speed1,
                1.5f + hitSparkRandom.nextFloat() * 1.0f, darkPurple));
            // The second spark heads 0.4π to 1.0π away from the first. Lifetimes of 1.3 to 2.5 at
            // 0.05 per draw mean about 26 to 50 draws.
            float angle2 = angle1 + (float) Math.PI * (0.4f + hitSparkRandom.nextFloat() * 0.6f);
            float speed2 = 0.8f + hitSparkRandom.nextFloat() * 1.2f;
            hitSparks.add(new HitSpark(x, y,
                (float) Math.cos(angle2) * speed2, (float) Math.sin(angle2) * speed2,
                1.3f + hitSparkRandom.nextFloat() * 1.2f, arcanePurple));
        }
    }

    /**
     * Update and render all active hit spark particles using 1px fills.
     */
    private static void updateAndDrawHitSparks(GuiGraphicsExtractor extractor, float dt,
                                                List<HitSpark> hitSparks) {
        // Expired sparks are removed before drawing, so a spark is never drawn after its last
        // update.
        hitSparks.removeIf(p -> !p.update(dt));

        for (HitSpark p : hitSparks) {
            // Alpha values of 5 or below are skipped entirely.
            int alpha = (int)(p.getAlpha() * 255);
            if (alpha > 5) {
                int color = (alpha << 24) | (p.color & 0x00FFFFFF);
                int px = (int) p.x;
                int py = (int) p.y;
                extractor.fill(px, py, px + 1, py + 1, color);
            }
        }
    }

    /** Draw a polyline from arrays of x/y points with variable-thickness fills. */
    private static void drawBoltLine(GuiGraphicsExtractor extractor, float[] xP, float[] yP,
                                      int segs, int color, int baseThickness) {
        // Each segment is rasterised by stepping once per pixel along its longer axis and stamping
        // a square at each step.
        for (int s = 0; s < segs; s++) {
            int x1 = (int) xP[s], y1 = (int) yP[s];
            int x2 = (int) xP[s + 1], y2 = (int) yP[s + 1];
            // Thickness tapers to half along the bolt. With base 3 and five segments, segment 0 is
            // 3 and segment 4 is 1.
            float taper = 1.0f - (float) s / segs * 0.5f;
            int thickness = Math.max(1, (int)(baseThickness * taper));
            // Coincident endpoints still get one step, so a single square is drawn.
            int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
            if (steps == 0) steps = 1;
            for (int p2 = 0; p2 <= steps; p2++) {
                float t = (float) p2 / steps;
                int px = (int)(x1 + (x2 - x1) * t);
                int py = (int)(y1 + (y2 - y1) * t);
                // Integer halving makes thickness 2 and 3 both produce a 3×3 square, and thickness
                // 1 a single pixel.
                extractor.fill(px - thickness / 2, py - thickness / 2,
                                px + thickness / 2 + 1, py + thickness / 2 + 1, color);
            }
        }
    }

    /** Draw bright dots at each segment endpoint for noise/static effect. */
    private static void drawBoltPoints(GuiGraphicsExtractor extractor, float[] xP, float[] yP,
                                        int segs, int color) {
        // Includes both endpoints, so segs + 1 dots.
        for (int s = 0; s <= segs; s++) {
            int px = (int) xP[s];
            int py = (int) yP[s];
            extractor.fill(px, py, px + 1, py + 1, color);
        }
    }

    /** Draw a short branching bolt from a point on the main bolt. */
    private static void drawThunderBranch(GuiGraphicsExtractor extractor, float sx, float sy,
                                           float dirX, float dirY, float alpha, Random random) {
        // The branch leaves sideways along the bolt's normal, flipped to a random side, over two
        // short segments.
        int segs = 2;
        float angle = 3.0f + random.nextFloat() * 2.0f;
        float side = random.nextBoolean() ? 1.0f : -1.0f;
        // Direction is the normal at 0.8 strength plus ±0.2 jitter, scaled by the 3 to 5 px reach
        // held in angle.
        float bx = dirX * side * 0.8f + (random.nextFloat() - 0.5f) * 0.4f;
        float by = dirY * side * 0.8f + (random.nextFloat() - 0.5f) * 0.4f;
        float[] xP = new float[segs + 1];
        float[] yP = new float[segs + 1];
        xP[0] = sx; yP[0] = sy;
        for (int s = 1; s <= segs; s++) {
            float frac = (float) s / segs;
            // Each point gets another ±0.75 px of jitter; the line is 1 px thick at alpha × 80.
            xP[s] = sx + bx * angle * frac + (random.nextFloat() - 0.5f) * 1.5f;
            yP[s] = sy + by * angle * frac + (random.nextFloat() - 0.5f) * 1.5f;
        }
        drawBoltLine(extractor, xP, yP, segs, (int)(alpha * 80) << 24 | (COLOR_ARCANE_CYAN & 0x00FFFFFF), 1);
    }

    /** Passive energy ring drawn while idle at full power — pulsing breath cue. */
    public static void drawIdleEnergyRing(GuiGraphicsExtractor extractor, int cx, int cy,
                                           int slotSize, float time) {
        // Integer division gives 8 for a 16 px slot, so the radius breathes between 7 and 9.
        float baseR = slotSize / 2;
        // Slow breathing pulse around the icon
        float breathe = (float) Math.sin(time * 2.5f) * 1.0f;
        float radius = baseR + breathe;
        // Layer alpha pulses between 0.2 and 0.8.
        float energyAlpha = 0.5f + 0.3f * (float) Math.sin(time * 3.0f);

        // Two layers: purple outer
        int layers = 2;
        // The inner layer sits 1 px inside the outer one at half its alpha (150 vs 75 ×
        // energyAlpha).
        for (int layer = 0; layer < layers; layer++) {
            float r = radius - layer;
            // Guards small slot sizes where the inner layer would have no radius.
            if (r <= 0) break;
            int trailAlpha = (int)(energyAlpha * (1.0f - (float) layer / layers) * 150);
            drawRingSegments(extractor, cx, cy, r, trailAlpha << 24 | (COLOR_ARCANE_PURPLE & 0x00FFFFFF));
        }
    }

    /** Draw a shrinking, brightening energy ring that converges on the icon during transformation.
     *  Color shifts purple → blue → cyan as it shrinks. */
    public static void drawShrinkingEnergyRing(GuiGraphicsExtractor extractor, int cx, int cy,
                                                int slotSize, float progress, float time) {
        // Ring shrinks from a wide radius to just inside the icon edge
        float startRadius = slotSize / 2 + 6;
        // For 16 px the ring moves from 14 px to 6 px. The wobble of 2 × (1 - progress) px speeds
        // up from frequency 3 to 7; at progress 0.5 the radius is 10 ± 1.
        float endRadius = slotSize / 2 - 2;
        float radius = startRadius + (endRadius - startRadius) * progress + (float) Math.sin(time * (3 + progress * 4)) * (2f * (1.0f - progress));
        // The 2 px floor keeps the ring visible when the wobble dips.
        radius = Math.max(radius, 2f);

        // Brightens from 0.6 to 1.0 as the ring closes in.
        float energyAlpha = 0.6f + progress * 0.4f;

        // Color shifts: purple → blue → cyan
        int ringColor;
        // Below 0.4 the colour is fixed. Each later band lerps with t = (progress - start) × 3,
        // reaching 0.9 at the band's end; for example 0.55 gives t 0.45.
        if (progress <= 0.4f) {
            ringColor = COLOR_DARK_PURPLE;
        } else if (progress <= 0.7f) {
            float t = (progress - 0.4f) * 3.0f;
            ringColor = InfusionVisuals.lerpColor(COLOR_DARK_PURPLE, COLOR_PURPLE_BLUE, t);
        } else {
            float t = (progress - 0.7f) * 3.0f;
            ringColor = InfusionVisuals.lerpColor(COLOR_PURPLE_BLUE, COLOR_TRANSFORM_CYAN, t);
        }

        // Layer count rises from 2 to 5 with progress, reaching 4 from about 0.67.
        int layers = 2 + (int)(progress * 3);
        for (int layer = 0; layer < layers; layer++) {
            // Extra layers stack outward by 1 px each with alpha falling linearly; layer 0 uses
            // the full energyAlpha × 200.
            float layerRadius = radius + layer;
            int trailAlpha = (int)(energyAlpha * (1.0f - (float) layer / layers) * 200);
            drawRingSegments(extractor, cx, cy, layerRadius, trailAlpha << 24 | (ringColor & 0x00FFFFFF));
        }
    }

    /** Draw a circle of rotated segment fills (16 sides for smooth look). */
    private static void drawRingSegments(GuiGraphicsExtractor extractor, int cx, int cy, float radius, int color) {
        // Sixteen fixed chords from angle 0, each filled as its bounding box, with no rotation
        // unlike drawArcSegment.
        int segs = 16;
        for (int s = 0; s < segs; s++) {
            float a1 = (float) (s * 2 * Math.PI / segs);
            float a2 = (float) ((s + 1) * 2 * Math.PI / segs);
            int x1 = cx + (int)(Math.cos(a1) * radius);
            int y1 = cy + (int)(Math.sin(a1) * radius);
            int x2 = cx + (int)(Math.cos(a2) * radius);
            int y2 = cy + (int)(Math.sin(a2) * radius);
            int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
            int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
            // Flat chords at the top, bottom and sides are widened to 1 px so they remain visible.
            if (maxX == minX) maxX = minX + 1;
            if (maxY == minY) maxY = minY + 1;
            extractor.fill(minX, minY, maxX, maxY, color);
        }
    }
}
