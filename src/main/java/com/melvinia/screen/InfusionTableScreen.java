/*
 * Client screen for a two-slot table, with the gem in slot index 0 and the item in slot index 1,
 * that sends container button clicks to the server and animates what the synced menu reports back.
 * containerTick runs the logic each tick: it enables the buttons, detects when the server starts
 * an infusion, advances the shared race and transformation state objects, turns their results into
 * sounds, effects and follow-up clicks, and spawns and decays particles. The extract methods then
 * draw background, labels, overlays and tooltips every frame from that state. An animation either
 * starts locally when Infuse is clicked or is resumed from synced timing two ticks after the
 * screen opens. The power bar is drawn as a clock-driven sweep between barFrom and barTo rather
 * than straight from the synced value.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.TextInk;
import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the Infusion Table.
 * Layout:
 * - Gem power value (+amount) between the Empower and Infuse buttons
 * - Center: Gem slot (left), Item slot (center), affix display or transformation panel (right)
 * - Bottom: Beveled Empower/Infuse buttons
 */
public class InfusionTableScreen extends AbstractContainerScreen<InfusionTableScreenHandler> {

    /**
     * Slot offsets relative to leftPos/topPos, shared by placeholders, edge glows, particle
     * origins and tooltip hit boxes; adding 8 gives the centre of the 16-pixel slot, e.g. the item
     * centre sits at leftPos + 42, topPos + 32.
     */
    private static final int GEM_SLOT_X = 10;
    private static final int GEM_SLOT_Y = 24;
    private static final int ITEM_SLOT_X = 34;
    private static final int ITEM_SLOT_Y = 24;

    // Animation state
    private float animationTime = 0;
    /**
     * One Random serves ambient particles, gem absorption bursts, the transformation update step
     * and the transformation panel drawing.
     */
    private final Random random = new Random();
    /**
     * Ambient spawning stops once this list reaches MAX_PARTICLES, but particles from
     * transformation results and gem absorption are appended without that check.
     */
    private final List<InfusionVisuals.Particle> particles = new ArrayList<>(InfusionVisuals.MAX_PARTICLES);
    private final List<InfusionVisuals.EnergyLine> energyLines = new ArrayList<>(InfusionVisuals.MAX_ENERGY_LINES);
    /**
     * Orbs and rings are filled only from transformation update results; energy lines come only
     * from gem absorption.
     */
    private final List<InfusionVisuals.EnergyOrb> energyOrbs = new ArrayList<>();
    private final List<InfusionVisuals.ShockwaveRing> shockwaveRings = new ArrayList<>();
    /**
     * Set from a transformation result, multiplied by 0.9 each tick and zeroed below 0.01; drawn
     * as an orange full-screen fill whose alpha is this value times 160, so 1.0 gives alpha 160
     * and ten ticks later about 0.35 gives 55.
     */
    private float infusionFlashAlpha = 0;
    /**
     * Shake offsets are added to the panel origin when drawing and to tooltip hit boxes, and decay
     * by a factor of 0.85 per tick.
     */
    private float screenShakeX = 0;
    private float screenShakeY = 0;
    /**
     * Set from a transformation result and decayed by 0.92 per tick; the aura is drawn only while
     * it stays above zero.
     */
    private float itemAuraPulse = 0;
    /**
     * Power seen on the previous tick; a rise over it with no animation running is treated as a
     * gem absorption.
     */
    private int previousPower = 0;
    // Per-frame sweep-shaped power bar -- see InfusionVisuals.drawPowerBar.
    private float barFrom = -1;
    /**
     * A negative barTo means no sweep has begun, so the first background frame adopts the real
     * progress without animating.
     */
    private float barTo = -1;
    /**
     * Start of the current sweep in the same units as itemTime: animationTime grows by 0.1 per
     * tick, so animationTime times 10 counts ticks, plus the partial tick.
     */
    private float barStart = 0;
    /**
     * A sweep upward takes 10 ticks and a sweep downward 12; barQ picks the duration by direction.
     */
    private static final float BAR_FILL = 10f;
    private static final float BAR_DRAIN = 12f;
    /**
     * Wall-clock time of the last empower sound, used to skip sounds closer than 400 ms apart.
     */
    private long lastEmpowerSoundTime = 0;

    // Delayed animation check - wait for server data to sync after screen open
    private int resumeCheckDelay = 2; 
    /**
     * Value of the server's in-progress flag on the previous tick; containerTick reacts only to
     * its false-to-true change.
     */
    private boolean wasServerInfusing = false;
    /**
     * Length in ticks of the glow behind the level text after a race reveals the new level.
     */
    private static final int LEVEL_REVEAL_TICKS = 12;
    private int levelRevealTicks = 0;

    /**
     * Zero means the Empower button is not hovered; otherwise the wall-clock time hovering began,
     * compared against 2000 ms for the bulk hint tooltip.
     */
    private long empowerHoverStartTime = 0;
    private boolean wasHoveringEmpower = false;

    // Track how many gems were consumed (for multi-gem particle effects)
    private int lastBulkGemCount = 1;

    // Shared animation state objects (top-level classes)
    private final HorseRaceAnimation.RaceState raceState = new HorseRaceAnimation.RaceState();
    /**
     * Transformation state lives as long as the screen; onClose resets it, and the draw and
     * tooltip code reads its state, recipe and icon fields.
     */
    private final TransformationAnimation.TransformState transformState = new TransformationAnimation.TransformState();

    /**
     * Both buttons are placed in absolute screen coordinates in init, so renderGemPowerValue can
     * take its position from them directly.
     */
    private InfusionVisuals.BeveledButton empowerButton;
    private InfusionVisuals.BeveledButton infuseButton;

    // Boost popup state (for hover handling)
    private int boostPopupX, boostPopupY, boostPopupWidth, boostPopupHeight;
    /**
     * Rebuilt by renderBoostPopup each frame; the boost tooltip shows only when this is non-empty
     * and the popup box fields below contain the mouse.
     */
    private ItemStack boostedGemStack = ItemStack.EMPTY;

    /**
     * Panel is 176 by 166 pixels, with the player inventory title moved to y 73.
     */
    public InfusionTableScreen(InfusionTableScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 176, 166);
        this.inventoryLabelY = 73;
    }

    @Override
    protected void init() {
        // The base init computes leftPos and topPos, which every button position below depends on.
        super.init();
        // Centres the title: with a 76-pixel-wide title the label starts at (176 - 76) / 2 = 50.
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
        this.titleLabelY = 5;

        // Empower sends a single or bulk gem click; the power change comes back later through the
        // synced menu and is picked up in containerTick.
        empowerButton = new InfusionVisuals.BeveledButton(
            leftPos + InfusionVisuals.EMPOWER_BUTTON_X, topPos + InfusionVisuals.BUTTON_Y, InfusionVisuals.BUTTON_WIDTH, InfusionVisuals.BUTTON_HEIGHT,
            Component.literal("Empower"),
            button -> {
                // Clicks are ignored without a gem or a game mode to send through.
                if (this.minecraft != null && this.minecraft.gameMode != null && menu.hasGem()) {
                    // Check for shift-click bulk absorption
                    boolean shiftHeld = Minecraft.getInstance().hasShiftDown();
                    // Button IDs: 0=single gem, 1=start infusion, 2=unlock, 3=bulk gem absorb
                    int buttonId = shiftHeld ? 3 : 0;
                    // Remembers how many gems the next detected power rise should be split into,
                    // capped at 10: shift with 25 gems gives 10, shift with 4 gives 4, a plain
                    // click gives 1.
                    this.lastBulkGemCount = shiftHeld ? Math.min(menu.getGemStack().getCount(), 10) : 1;
                    // The click only asks the server; nothing local changes power here.
                    this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
                    // Played on the click itself rather than when power rises, subject to the 400
                    // ms throttle.
                    playEmpowerSound();
                }
            },
            InfusionVisuals.BeveledButton.Style.MAGENTA
        );
        addRenderableWidget(empowerButton);

        // Infuse either hands a transformation to the server or starts the local race alongside
        // button id 1.
        infuseButton = new InfusionVisuals.BeveledButton(
            leftPos + InfusionVisuals.INFUSE_BUTTON_X, topPos + InfusionVisuals.BUTTON_Y, InfusionVisuals.BUTTON_WIDTH, InfusionVisuals.BUTTON_HEIGHT,
            Component.literal("Infuse"),
            button -> {
                // Re-checked at click time because the button's active flag is only refreshed once
                // per tick.
                if (canStartInfusion()) {
                    // A transformation recipe takes precedence over a normal infusion.
                    if (menu.hasTransformationRecipe()) {
                        // Transformation mode: the server runs the transformation
                        sendUpgradePacket();
                        // Only the start sounds play here; the transformation animation itself
                        // begins when the server reports progress, via the tick checks.
                        playTransformStartSounds();
                    } else {
                        // Infusion mode: start the local horse race animation for visual effect
                        List<InfusionTableScreenHandler.AffixDisplayData> affixes = menu.getItemAffixes();
                        List<Integer> starCounts = menu.getItemStarCounts();
                        int currentLevel = menu.getItemLevel();
                        int redStar = menu.getItemRedStar();
                        // The race is seeded from the affixes, stars, level and red star read
                        // above; the winner arrives later, when updateRaceAnimation finds the race
                        // RACING with no winner index and the server has one.
                        sendUpgradePacket();
                        // Starting the race locally makes raceState active, so the server's
                        // in-progress edge seen on a later tick does not start a second animation.
                        HorseRaceAnimation.startRace(raceState, affixes, starCounts, currentLevel, redStar);
                        playRaceStartSound();
                    }
                }
            },
            InfusionVisuals.BeveledButton.Style.GOLD
        );
        // Both buttons go through addRenderableWidget so the screen draws them and routes clicks
        // to them.
        addRenderableWidget(infuseButton);

        // Buttons stay inactive until the first tick - server data may not be synced yet
        empowerButton.active = false;
        infuseButton.active = false;

        // Initialize tracking
        previousPower = menu.getCurrentPower();
        // Seeding both trackers from current values stops the first tick from mistaking stored
        // power for an absorption or an already running infusion for a fresh start; resuming that
        // case is left to the delayed check.
        wasServerInfusing = menu.isInfusionInProgress();
        
        // Schedule animation check for next tick after data syncs
        resumeCheckDelay = 2; // Wait 2 ticks for data to arrive
    }
    
    /**
     * Only visuals are dropped on close; the race keeps its bonuses and the transformation state
     * is cleared completely.
     */
    @Override
    public void onClose() {
        // When closing screen mid-race, clear visuals but keep bonuses applied
        if (raceState.isActive()) {
            raceState.clearVisualsKeepBonuses();
        }
        if (transformState.isActive()) {
            transformState.reset();
        }
        super.onClose();
    }

    /**
     * Per-tick order matters: resume checks run before the animations update, and power is
     * compared with previousPower before previousPower is overwritten.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        // Advances 0.1 per tick, so animationTime * 10 is the tick count used by the bar sweep.
        animationTime += 0.1f;

        // Delayed resume check
        if (resumeCheckDelay > 0) {
            // Counts down from 2 and runs the resume check exactly once, on the tick it reaches
            // zero; afterwards it stays at zero.
            resumeCheckDelay--;
            if (resumeCheckDelay == 0) {
                checkAndResumeAnimations();
            }
        }
        
        // Safety: reset race state if item was removed
        if (resumeCheckDelay == 0 && !menu.hasItem() && !raceState.bonusPercent.isEmpty()) {
            // Once the delay has passed, leftover race bonuses are cleared if the item slot is
            // empty, so a finished race is not shown for a missing item.
            raceState.reset();
        }

        // Buttons
        empowerButton.active = menu.hasGem();
        // Refreshing the active flags every tick also ends the disabled state set in init.
        infuseButton.active = canStartInfusion();
        
        // Check for shift to update button text
        if (Minecraft.getInstance().hasShiftDown() && menu.hasGem()) {
            // Same cap of 10 as the click handler and the power preview, so the label, e.g.
            // Empower x10 for 64 gems, matches what a shift-click sends.
            int bulkCount = Math.min(menu.getGemStack().getCount(), 10);
            empowerButton.setMessage(Component.literal("Empower x" + bulkCount));
            // Slightly smaller text makes room for the longer bulk label.
            empowerButton.setTextScale(0.9f);
        } else {
            empowerButton.setMessage(Component.literal("Empower"));
            empowerButton.setTextScale(1.0f);
        }

        // Track empower button hover time
        boolean hovering = empowerButton.isHovered();
        // The start time is taken only on the first hovered tick, so the 2-second tooltip delay
        // runs from when hovering began.
        if (hovering && !wasHoveringEmpower) {
            empowerHoverStartTime = System.currentTimeMillis();
        } else if (!hovering) {
            empowerHoverStartTime = 0;
        }
        wasHoveringEmpower = hovering;

        // Check if server started infusion and we need to start animation
        boolean serverInfusing = menu.isInfusionInProgress();
        // Reacts only to the server flag turning on, and only when no local animation is running,
        // which covers infusions started elsewhere or from another screen instance.
        if (serverInfusing && !wasServerInfusing && !raceState.isActive() && !transformState.isActive()) {
            // Server started infusion, start our animation
            if (menu.hasTransformationRecipe() || menu.isTransformationOutput()) {
                // A transformation output in the slot also counts as transformation mode, so a
                // finished transformation still resumes that animation.
                resumeTransformationAnimation();
            } else {
                resumeInfusionAnimation();
            }
        }
        // Stored after the check so the next tick sees this tick's flag as the previous value.
        this.wasServerInfusing = serverInfusing;

        // Update transformation animation (for processing/complete states)
        updateTransformationAnimation();

        // Update race animation
        updateRaceAnimation();

        // Check for power increase while gem in slot (absorbing gem)
        int currentPower = menu.getCurrentPower();
        // Power rises during a race or transformation are ignored here and produce no absorption
        // effect.
        if (currentPower > previousPower && !raceState.isActive() && !transformState.isActive()) {
            // Power just increased - gem was absorbed!
            spawnPowerGainEffect();
        }
        // Must follow spawnPowerGainEffect, which subtracts previousPower from current power to
        // know how much was absorbed.
        previousPower = currentPower;

        // Update particles and effects
        InfusionVisuals.updateParticles(particles);
        // Each update call advances its list by one tick; removal of spent entries happens inside
        // these calls.
        InfusionVisuals.updateEnergyLines(energyLines);
        InfusionVisuals.updateEnergyOrbs(energyOrbs);
        InfusionVisuals.updateShockwaveRings(shockwaveRings);

        // Ambient particles pause during either animation so they do not mix with its effects.
        if (particles.size() < InfusionVisuals.MAX_PARTICLES && !raceState.isActive() && !transformState.isActive()) {
            spawnAmbientParticles();
        }

        // Counts the level glow down to zero; extractLabels draws it only while positive.
        if (levelRevealTicks > 0) levelRevealTicks--;

        // Decay effects
        infusionFlashAlpha *= 0.9f;
        // Multiplying by 0.9 never reaches exactly zero, so values below 0.01 are snapped to 0 to
        // stop the flash fill being drawn.
        if (infusionFlashAlpha < 0.01f) infusionFlashAlpha = 0;
        screenShakeX *= 0.85f;
        screenShakeY *= 0.85f;
        itemAuraPulse *= 0.92f;
        // Same snap for the aura, which decays by 0.92 per tick.
        if (itemAuraPulse < 0.01f) itemAuraPulse = 0;
    }

    /**
     * Run once, two ticks after opening, to rebuild the right animation from synced state when the
     * screen is reopened mid-process or after a finished race.
     */
    private void checkAndResumeAnimations() {
        // Check if server has an active infusion
        if (menu.isInfusionInProgress()) {
            // Same mode choice as the rising-edge check in containerTick.
            if (menu.hasTransformationRecipe() || menu.isTransformationOutput()) {
                resumeTransformationAnimation();
            } else {
                resumeInfusionAnimation();
            }
        } else {
            // Check if we should show completed race state
            int winnerIndex = menu.getLastWinnerIndex();
            int bonusPercent = menu.getLastBonusPercent();
            // A finished race is restored only when the server still reports a winner, a positive
            // bonus and an item in the slot.
            if (winnerIndex >= 0 && bonusPercent > 0 && menu.hasItem()) {
                // Completed race results are not restored when the item now has a transformation
                // recipe.
                if (!menu.hasTransformationRecipe()) {
                    restoreCompletedRaceDisplay();
                }
            }
        }
    }

    private void resumeInfusionAnimation() {
        List<InfusionTableScreenHandler.AffixDisplayData> affixes = menu.getItemAffixes();
        int winnerIndex = menu.getLastWinnerIndex();

        // Without a synced winner there is nothing to resume, so the race stays idle until the
        // server reports one.
        if (winnerIndex < 0) return;

        // Get timing from synced data for proper sync
        int remainingTicks = menu.getInfusionTicksRemaining();
        // Remaining and total ticks let the race pick up at the same point as the server's timer
        // instead of starting over.
        int totalTicks = menu.getInfusionTotalTicks();
        
        // The last flag is true exactly when the synced last bonus is 50; the item hint tooltip
        // also mentions a +50% step at level 4.
        HorseRaceAnimation.resumeRace(raceState, affixes, menu.getItemStarCounts(), menu.getItemLevel(),
            winnerIndex, remainingTicks, totalTicks, menu.getItemRedStar(),
            menu.getLastBonusPercent() == 50);
    }

    private void resumeTransformationAnimation() {
        int remainingTicks = menu.getInfusionTicksRemaining();
        int totalTicks = menu.getInfusionTotalTicks();
        // The menu is passed along so the animation can read whatever else it needs from synced
        // data.
        TransformationAnimation.resume(transformState, remainingTicks, totalTicks, menu);
    }

    private void restoreCompletedRaceDisplay() {
        // Puts the race state into its finished display without replaying the race.
        HorseRaceAnimation.restoreCompleted(raceState);
    }

    private boolean canStartInfusion() {
        // Infusing is blocked while either local animation runs or the server reports one in
        // progress, on top of the menu's own upgrade check.
        return menu.canUpgrade() && !raceState.isActive() && !transformState.isActive() && !menu.isInfusionInProgress();
    }

    // ===== ANIMATION LOGIC (Delegated to shared animation classes) =====

    private void updateTransformationAnimation() {
        // Null when the slot is empty or its item has no registry key.
        String currentItemId = getCurrentItemId();
        
        // Handle item change (race -> transformation transition)
        if (TransformationAnimation.handleItemChange(transformState, currentItemId)) {
            // When handleItemChange reports a new item, race state is cleared, which covers an
            // item turned into something else by a transformation.
            raceState.reset();
        }
        
        // Update transformation animation
        if (transformState.isActive()) {
            // Item center at (34+8, 24+8) in slot coords
            int itemCenterX = leftPos + ITEM_SLOT_X + 8;
            int itemCenterY = topPos + ITEM_SLOT_Y + 8;
            // The state advances 0.05 per tick, uses the wall clock for timing and aims its
            // effects at the item centre computed above.
            TransformationAnimation.UpdateResult result = TransformationAnimation.update(transformState, 0.05f, System.currentTimeMillis(), itemCenterX, itemCenterY, random);
            // Sounds, effects and the unlock click from the step are applied in
            // handleTransformResult.
            handleTransformResult(result);
        }
    }

    /**
     * Repairs a race that started before its data arrived, adopts the server's winner once known,
     * then advances the race one tick.
     */
    private void updateRaceAnimation() {
        // If race is active but affixes are empty, repopulate from menu data
        // This handles the case where animation starts but data isn't ready yet
        if (raceState.isActive() && raceState.affixes.isEmpty()) {
            List<InfusionTableScreenHandler.AffixDisplayData> affixes = menu.getItemAffixes();
            // Waits until affixes have synced; until then the race keeps running with an empty
            // list.
            if (!affixes.isEmpty()) {
                // Get timing from synced data
                int remainingTicks = menu.getInfusionTicksRemaining();
                int totalTicks = menu.getInfusionTotalTicks();
                // Reuses the winner index the race already holds, which may still be -1 if the
                // server has not picked one yet.
                int winnerIndex = raceState.winnerOriginalIndex;
                
                HorseRaceAnimation.resumeRace(raceState, affixes, menu.getItemStarCounts(), menu.getItemLevel(),
                    winnerIndex, remainingTicks, totalTicks, menu.getItemRedStar(),
                    menu.getLastBonusPercent() == 50);
            }
        }
        
        // Check if server just announced a winner but animation is still running
        if (raceState.state == HorseRaceAnimation.State.RACING && raceState.winnerOriginalIndex == -1
                && menu.isInfusionInProgress()) {
            int serverWinnerIdx = menu.getLastWinnerIndex();
            // The server's winner is adopted only once it reports a non-negative index; until then
            // the race keeps running without one.
            if (serverWinnerIdx >= 0) {
                // Server picked winner, get it from server
                HorseRaceAnimation.setupAfterServerSync(raceState, serverWinnerIdx);
            }
        }

        // Everything below runs only for an active race, so an idle race costs nothing per tick.
        if (!raceState.isActive()) return;

        HorseRaceAnimation.UpdateResult result = HorseRaceAnimation.update(raceState);
        // Sounds, the level reveal and the finish click come back through the result and are acted
        // on in handleRaceResult.
        handleRaceResult(result);
    }

    /**
     * Applies one transformation step: each requested sound is played, new effects join the shared
     * lists that are updated and drawn each tick, and flash and aura are raised.
     */
    private void handleTransformResult(TransformationAnimation.UpdateResult result) {
        // Play sounds
        for (TransformationAnimation.SoundAction action : result.sounds) {
            switch (action) {
                case START_SOUNDS -> playTransformStartSounds();
                // Beacon ambient pitch comes from the step result rather than being fixed.
                case BEACON_AMBIENT -> playBeaconAmbient(result.beaconPitch);
                case EVOKER_FOLLOWUP -> playEvokerFollowup();
                case EVOKER_CAST -> playEvokerCast();
                case ILLUSIONER_CAST -> playIllusionerCast();
                case BLAZE_SHOOT -> playBlazeShoot();
                case DEPLETE -> playDeplete();
                case COMPLETE_SOUNDS -> playTransformCompleteSounds();
            }
        }
        // Spawn effects
        particles.addAll(result.particles);
        shockwaveRings.addAll(result.shockwaveRings);
        // Appended effects then age through the same per-tick update calls as every other effect.
        energyOrbs.addAll(result.energyOrbs);
        // Flash/aura
        if (result.flashAlpha > 0) infusionFlashAlpha = result.flashAlpha;
        // Only positive values overwrite, so a step with no flash leaves the current one decaying
        // instead of cutting it off.
        if (result.auraPulse > 0) itemAuraPulse = result.auraPulse;
        // Action
        if (result.shouldSendUnlockPacket) {
            // Sends button id 2, the same id the race uses when it finishes.
            sendUnlockPacket();
        }
    }

    /**
     * Applies one race step's sounds, level reveal and finish click.
     */
    private void handleRaceResult(HorseRaceAnimation.UpdateResult result) {
        // Play sounds
        for (HorseRaceAnimation.SoundAction action : result.sounds) {
            switch (action) {
                case RACE_START -> playRaceStartSound();
                // The PROGRESS_25 sound is played inline at pitch 0.5 and volume 0.7.
                case PROGRESS_25 -> { if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 0.5f, 0.7f)); }
                case WINNER -> playWinnerSound();
                case MARK -> playMarkSound();
            }
        }
        // Restarts the level glow at its full length of 12 ticks.
        if (result.levelRevealed) levelRevealTicks = LEVEL_REVEAL_TICKS;
        // Finishing the race sends button id 2 to the server.
        if (result.shouldSendFinishPacket) sendUnlockPacket();
    }

    /**
     * Draws the panel and every animated layer each frame, in back-to-front order: panel, slot
     * visuals, content area, power bar, race overlay, then effects.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the base background first so the panel is drawn over it.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        // Shake offsets are truncated to whole pixels before being added to the panel origin.
        int left = leftPos + (int)screenShakeX;
        int top = topPos + (int)screenShakeY;

        // Get delta time for smooth interpolation
        float dt = minecraft != null ? minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 0;
        
        // Apply horse race shake offset from shared class
        int raceShakeX = HorseRaceAnimation.shakeX(raceState, dt);
        // Race shake is computed from the race state and the partial tick, then added on top of
        // the decaying screen shake.
        int raceShakeY = HorseRaceAnimation.shakeY(raceState, dt);
        left += raceShakeX;
        top += raceShakeY;

        // All later layers use the shaken origin, so they move together with the panel.
        InfusionVisuals.drawVanillaBackground(graphics, left, top, imageWidth, imageHeight);

        // Draw slot borders and glows
        drawSlotVisuals(graphics, left, top, dt);

        // Draw main content area (center) - pass dt for smooth interpolation
        drawMainContentArea(graphics, left, top, dt);

        // Calculate combined progress accounting for pending gem absorption (shift-click preview)
        int currentGemPower = menu.getGemPower();
        // Holding shift with a gem previews the bulk amount on the bar.
        boolean shiftHeld = Minecraft.getInstance().hasShiftDown();
        if (shiftHeld && menu.hasGem()) {
            // Show preview of where power meter will land after bulk absorption
            int bulkCount = Math.min(menu.getGemStack().getCount(), 10);
            // Example: 30 power per gem with 12 gems held gives 30 * min(12, 10) = 300 for the
            // preview.
            currentGemPower = currentGemPower * bulkCount;
        }
        // Target progress for the sweep, taken from the menu each frame.
        float destination = menu.getPowerProgress();
        // Ticks since opening plus the partial tick, so the sweep moves smoothly between ticks.
        float itemTime = animationTime * 10f + dt;
        // The sentinel branch runs only on the first frame; afterwards a new sweep begins only
        // when the destination really changes.
        if (barTo < 0) {
            // Re-entering with the real value: show it plainly (no fake
            // catch-up sweep), then reshape from there like normal.
            barFrom = barTo = destination;
            // Backdating the start by 100 ticks makes barQ clamp to 1, so the first frame shows
            // the real value with no sweep.
            barStart = itemTime - 100f;
        } else if (Math.abs(destination - barTo) > 0.0001f) {
            // The destination moved mid-sweep (another empower, a shift-click
            // bulk, a partial infusion drain). Freeze where the bar IS right
            // now and begin a new sweep from there -- never re-shape from the
            // origin, and never snap.
            barFrom = barShown(itemTime);
            // The new sweep starts from the currently drawn fill, so a change mid-sweep continues
            // from where the bar is.
            barTo = destination;
            // Resetting the start restarts the duration, 10 ticks up or 12 ticks down.
            barStart = itemTime;
        }
        // Required power is read once and reused for the preview fraction below.
        int capPreview = menu.getRequiredPower();
        // Preview fraction: 200 stored plus a 300-power bulk against 1000 required gives 0.5; it
        // is capped at 1 and is 0 without a gem, an item or a positive requirement.
        float powerPercent = (menu.hasGem() && menu.hasItem() && capPreview > 0)
            ? Math.min(1.0f, (float)(menu.getCurrentPower() + currentGemPower) / capPreview)
            : 0f;

        // Power bar (bottom of center) - use shown progress only for meters
        InfusionVisuals.drawPowerBar(graphics, left + InfusionVisuals.POWER_BAR_X, top + InfusionVisuals.POWER_BAR_Y, barShown(itemTime), barFrom,
            barTo, barQ(itemTime), menu.canUpgrade(), powerPercent, animationTime + dt * 0.1f);

        // Draw horse race overlay OVER the slots and power bar
        HorseRaceAnimation.drawRaceOverlay(graphics, raceState, left, top, animationTime, dt);

        // Draw effects
        for (InfusionVisuals.ShockwaveRing ring : shockwaveRings) {
            // Effects come after the race overlay so they appear above it; rings, then orbs, lines
            // and particles, each later group on top.
            InfusionVisuals.drawShockwaveRing(graphics, ring);
        }
        for (InfusionVisuals.EnergyOrb orb : energyOrbs) {
            InfusionVisuals.drawEnergyOrb(graphics, orb);
        }
        for (InfusionVisuals.EnergyLine line : energyLines) {
            InfusionVisuals.drawEnergyLine(graphics, line);
        }
        for (InfusionVisuals.Particle p : particles) {
            InfusionVisuals.drawParticle(graphics, p);
        }
    }

    /**
     * Slot decorations are drawn on the shaken origin passed in, so they move with the panel.
     */
    private void drawSlotVisuals(GuiGraphicsExtractor graphics, int left, int top, float dt) {
        // Draw animated gem placeholder when empty
        if (!menu.hasGem()) {
            // The animated placeholder appears only while the gem slot is empty.
            InfusionVisuals.drawGemPlaceholder(graphics, left + GEM_SLOT_X, top + GEM_SLOT_Y);
        }

        // Edge glows (disabled during race and transformation animations)
        if (!raceState.isActive() && !transformState.isActive()) {
            // Gem slot glow (magenta)
            InfusionVisuals.drawSlotEdgeGlow(graphics, left + GEM_SLOT_X, top + GEM_SLOT_Y, menu.hasGem(), 0xFFFF00FF, animationTime);
            // Item slot glow (cyan)
            InfusionVisuals.drawSlotEdgeGlow(graphics, left + ITEM_SLOT_X, top + ITEM_SLOT_Y, menu.hasItem(), 0xFF00FFCC, animationTime);
        }

        // Special effects on item slot
        if (transformState.isActive()) {
            // The processing effect over the item slot runs for the whole active transformation.
            InfusionVisuals.drawProcessingEffect(graphics, left + ITEM_SLOT_X, top + ITEM_SLOT_Y, animationTime);
        }

        // Draw glowing light behind item when racing
        float itemCenterX = left + ITEM_SLOT_X + 8.0f;
        float itemCenterY = top + ITEM_SLOT_Y + 8.0f;
        // Called every frame; the race state decides whether any light is drawn.
        HorseRaceAnimation.drawItemLight(graphics, raceState, itemCenterX, itemCenterY, animationTime, dt);

        // Continuous glow pulse
        if (itemAuraPulse > 0) {
            // Aura pulse is drawn at the strength left after per-tick decay.
            InfusionVisuals.drawItemAuraPulse(graphics, left + ITEM_SLOT_X, top + ITEM_SLOT_Y, itemAuraPulse);
        }
    }

    /**
     * Chooses what fills the right-hand area: the transformation panel, the race and affix list,
     * or nothing when the slot holds a transformation output or is empty.
     */
    private void drawMainContentArea(GuiGraphicsExtractor graphics, int left, int top, float dt) {
        // The panel stays visible while the animation runs even if the menu no longer reports a
        // recipe.
        if (menu.hasTransformationRecipe() || transformState.isActive()) {
            // Show transformation panel (center and right)
            InfusionTableScreenHandler.TransformationRecipe recipe = transformState.recipe != null ?
                transformState.recipe : menu.getCurrentTransformationRecipe();
            // Unbounded width: no line wrapping for the transformation text
            int transformWidth = Integer.MAX_VALUE;
            // Slot index 1 is the item slot; an empty stack is passed when it holds nothing.
            ItemStack itemStack = menu.hasItem() ? menu.getSlot(1).getItem() : ItemStack.EMPTY;
            // The recipe held by the animation wins over the menu's current one, so the panel
            // keeps showing it after the item has changed.
            TransformationAnimation.drawTransformationDisplay(graphics, transformState, recipe,
                left + 56, top + 5, left + 56, 104, animationTime, font,
                menu.getCurrentPower(), menu.getRequiredPower(), random, transformWidth, itemStack);
        } else if (!menu.isTransformationOutput() && menu.hasItem()) {
            // Show horse race/affixes
            // Get the effective GUI scale for applying inverse scale to text
            // This compensates for the render state scaling
            float textScale = minecraft != null ? (float)(1.0 / minecraft.getWindow().getGuiScale()) : 0.33333334f;
            
            // The formatter and synced winner, bonus and in-progress values let the list show the
            // finished race; the fallback scale of one third applies only when no client instance
            // is available.
            HorseRaceAnimation.drawAffixDisplay(graphics, raceState, menu.getItemAffixes(), menu.getItemStarCounts(), menu.getItemRedStar(),
                menu::formatAffixValue, left, top, menu.getLastWinnerIndex(),
                menu.getLastBonusPercent(), menu.isInfusionInProgress(), animationTime, dt, textScale, font);
        }
    }


    /**
     * Label coordinates are relative to the panel, as the inventory title at x 8 shows; the level
     * text is drawn with a glow after a reveal.
     */
    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Infusion level text - hidden during transformation states
        String displayText;
        int displayColor;

        // Don't show level text if in transformation mode
        if (transformState.state == TransformationAnimation.State.TRANSFORMING || 
            transformState.state == TransformationAnimation.State.COMPLETE ||
            menu.hasTransformationRecipe() || menu.isTransformationOutput()) {
            // An empty text skips all level drawing below, glow included.
            displayText = "";
            displayColor = 0xFF666666;
        } else {
            // During infusion, use the level shown by the race animation
            int currentLevel = HorseRaceAnimation.shownLevel(raceState, menu.getItemLevel());
            // Displayed level comes from the race state, falling back to the menu's level, so it
            // changes only when the race reveals it.
            int maxLevel = menu.getMaxLevel();

            // Example with max level 4: level 2 shows Lv.2/4 in cyan, level 4 or more shows Lv.MAX
            // in gold, and a negative level shows No Item in grey.
            displayText = currentLevel < 0 ? "No Item" :
                         currentLevel >= maxLevel ? "Lv.MAX" :
                         "Lv." + currentLevel + "/" + maxLevel;

            displayColor = currentLevel < 0 ? 0xFF666666 :
                          currentLevel >= maxLevel ? 0xFFFFAA00 :
                          0xFF00FFCC;
        }

        if (!displayText.isEmpty()) {
            if (levelRevealTicks > 0) {
                float progress = minecraft != null ? minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 0f;
                // Example: right after a reveal, 12 ticks left and partial 0 gives pulse 0 and
                // strength 0.55; at 6 ticks left pulse is 0.5 and strength 0.275; it fades to zero
                // as the count runs out.
                float pulse = RaceInk.clamp01(1f - (levelRevealTicks - progress) / (float) LEVEL_REVEAL_TICKS);
                float strength = (1f - pulse) * 0.55f;
                RaceInk.light(graphics, 24.0f, 10.0f, 11.0f, 0x00FFCC, strength);
            }
            // A black copy one pixel down and right acts as a shadow under the coloured text.
            graphics.text(font, displayText, 12 + 1, InfusionVisuals.LEVEL_TEXT_Y + 1, 0xFF000000, false);
            graphics.text(font, displayText, 12, InfusionVisuals.LEVEL_TEXT_Y, TextInk.opaque(displayColor), false);
        }

        // Drawn on every path, including transformation mode where the level text is hidden.
        graphics.text(font, this.playerInventoryTitle, 8, this.inventoryLabelY, 0xFF404040, false);
    }

    /**
     * Overlays drawn after the base render: gem power value, boost popup, and last a full-screen
     * flash over everything.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Draw gem power value between the buttons
        renderGemPowerValue(graphics);

        // Draw boost popup below gem slot
        renderBoostPopup(graphics);

        if (infusionFlashAlpha > 0) {
            // Example: flash 0.5 gives alpha 80 in the top byte over the orange colour.
            int flashAlpha = (int)(infusionFlashAlpha * 160);
            graphics.fill(0, 0, width, height, (flashAlpha << 24) | 0xFFAA00);
        }
    }

    private void renderGemPowerValue(GuiGraphicsExtractor graphics) {
        // Nothing is drawn for zero or negative gem power.
        int gemPower = menu.getGemPower();
        if (gemPower <= 0) return;

        // Position centered between Empower and Infuse buttons
        int centerX = (empowerButton.getX() + empowerButton.getWidth() + infuseButton.getX()) / 2;
        // X is the midpoint of the gap between the Empower right edge and the Infuse left edge,
        // e.g. edges at 80 and 96 give 88; the text sits 2 pixels below the Empower button.
        int textY = empowerButton.getY() + empowerButton.getHeight() + 2;

        // Calculate display power (considering shift hold for bulk)
        boolean shiftHeld = Minecraft.getInstance().hasShiftDown();
        int displayPower = gemPower;
        if (shiftHeld && menu.hasGem()) {
            int bulkCount = Math.min(menu.getGemStack().getCount(), 10);
            // Same bulk preview as the power bar: per-gem power times the held count capped at 10.
            displayPower = gemPower * bulkCount;
        }

        String valueText = "+" + displayPower;
        boolean isBoosted = menu.isCurrentGemBoosted();
        // A boosted gem's value is shown in gold.
        int valueColor = isBoosted ? 0xFFFFAA00 : 0xAAFFAA;
        // Use a smaller scale for the gem power text
        float textScale = 0.8f;
        // Width after scaling; translating by half of it before scaling centres the text, e.g. 20
        // pixels wide becomes 16 and shifts 8 left.
        int scaledWidth = (int)(font.width(valueText) * textScale);
        
        // Push and pop confine the translate and scale to this text.
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX - scaledWidth / 2f, textY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, valueText, 0, 0, TextInk.opaque(valueColor), true);
        graphics.pose().popMatrix();
    }

    private void renderBoostPopup(GuiGraphicsExtractor graphics) {
        // Clearing the stack without an active boost also disables the boost tooltip.
        if (!menu.hasActiveBoost()) {
            boostedGemStack = ItemStack.EMPTY;
            return;
        }

        // Get the boosted gem
        Identifier boostedGemId = menu.getBoostedGemId();
        if (boostedGemId != null) {
            // Builds a display stack from the registry item for the synced boosted gem id.
            boostedGemStack = new ItemStack(BuiltInRegistries.ITEM.getValue(boostedGemId));
        } else {
            boostedGemStack = ItemStack.EMPTY;
        }

        float boostMultiplier = menu.getBoostMultiplier();
        int usesRemaining = menu.getBoostUsesRemaining();

        // Popup position (below the gem slot)
        boostPopupWidth = 14;
        // A 14 by 14 box starting 1 pixel right of the gem slot and 18 below its top; the box
        // fields are kept for the hover test.
        boostPopupHeight = 14;
        boostPopupX = leftPos + GEM_SLOT_X + 1;
        boostPopupY = topPos + GEM_SLOT_Y + 18;

        // White-orange glow effect using timestamp-based animation (time passes even when paused)
        long time = System.currentTimeMillis();
        // Use multiple sine waves for more organic flicker
        float wave1 = (float) (Math.sin(time / 500.0) * 0.5 + 0.5);  // Slow pulse
        // Three sine waves with periods of about 3.1 s, 1.3 s and 0.57 s, each mapped to 0 to 1,
        // give an uneven flicker.
        float wave2 = (float) (Math.sin(time / 200.0 + 1.0) * 0.5 + 0.5);  // Fast flicker
        float wave3 = (float) (Math.sin(time / 90.0 + 2.0) * 0.5 + 0.5);  // Rapid shimmer
        // Weights 0.4, 0.35 and 0.25 add up to 1, so the intensity stays between 0 and 1.
        float glowIntensity = 0.4f * wave1 + 0.35f * wave2 + 0.25f * wave3;

        int glowColor = 0xFFFFD700;  // Gold
        int whiteColor = 0xFFFFF8E0; // White-orange

        // Animated outer glow with white-orange hint
        int outerAlpha4 = (int)(glowIntensity * 8);
        // Alphas grow toward the box, at most 8, 18, 35 and 55 for the rings 4, 3, 2 and 1 pixels
        // out.
        int outerAlpha3 = (int)(glowIntensity * 18);
        int outerAlpha2 = (int)(glowIntensity * 35);
        int outerAlpha1 = (int)(glowIntensity * 55);

        // Vanilla-style layered glow (outer to inner)
        graphics.fill(boostPopupX - 4, boostPopupY - 4, boostPopupX + boostPopupWidth + 4, boostPopupY + boostPopupHeight + 4, (outerAlpha4 << 24) | (whiteColor & 0xFFFFFF));
        // Each rectangle is one pixel smaller than the one before, so the translucent layers stack
        // up and brighten toward the box.
        graphics.fill(boostPopupX - 3, boostPopupY - 3, boostPopupX + boostPopupWidth + 3, boostPopupY + boostPopupHeight + 3, (outerAlpha3 << 24) | (glowColor & 0xFFFFFF));
        graphics.fill(boostPopupX - 2, boostPopupY - 2, boostPopupX + boostPopupWidth + 2, boostPopupY + boostPopupHeight + 2, (outerAlpha2 << 24) | (glowColor & 0xFFFFFF));
        graphics.fill(boostPopupX - 1, boostPopupY - 1, boostPopupX + boostPopupWidth + 1, boostPopupY + boostPopupHeight + 1, (outerAlpha1 << 24) | (glowColor & 0xFFFFFF));

        // Popup background - dark so gem renders clearly
        int bgColor = 0xF0100818;
        // A nearly opaque dark fill hides the glow under the box so the gem stays readable.
        graphics.fill(boostPopupX, boostPopupY, boostPopupX + boostPopupWidth, boostPopupY + boostPopupHeight, bgColor);

        // Golden border with pulsing alpha
        int borderAlpha = (int)(160 + wave2 * 95);
        // Border alpha swings between 160 and 255 with the fast wave.
        int borderColor = (borderAlpha << 24) | (glowColor & 0xFFFFFF);
        // Top and bottom edges stop one pixel short of each end and the sides skip the first and
        // last rows, so the four corner pixels keep the background colour.
        graphics.fill(boostPopupX + 1, boostPopupY, boostPopupX + boostPopupWidth - 1, boostPopupY + 1, borderColor);
        graphics.fill(boostPopupX + 1, boostPopupY + boostPopupHeight - 1, boostPopupX + boostPopupWidth - 1, boostPopupY + boostPopupHeight, borderColor);
        graphics.fill(boostPopupX, boostPopupY + 1, boostPopupX + 1, boostPopupY + boostPopupHeight - 1, borderColor);
        graphics.fill(boostPopupX + boostPopupWidth - 1, boostPopupY + 1, boostPopupX + boostPopupWidth, boostPopupY + boostPopupHeight - 1, borderColor);

        // Inner glow with white-orange tint variation
        int innerGlowAlpha = (int)(20 + wave1 * 30);
        // Inner tint alpha ranges from 20 to 50 with the slow wave.
        int innerGlowColor = (innerGlowAlpha << 24) | (whiteColor & 0xFFFFFF);
        graphics.fill(boostPopupX + 1, boostPopupY + 1, boostPopupX + boostPopupWidth - 1, boostPopupY + boostPopupHeight - 1, innerGlowColor);

        // Secondary inner glow - pure gold core flickering
        int goldCoreAlpha = (int)(wave3 * 20);
        // Gold core alpha runs from 0 to 20, with the rapid wave, two pixels inside the box.
        int goldCoreColor = (goldCoreAlpha << 24) | (glowColor & 0xFFFFFF);
        graphics.fill(boostPopupX + 2, boostPopupY + 2, boostPopupX + boostPopupWidth - 2, boostPopupY + boostPopupHeight - 2, goldCoreColor);

        // Render boosted gem icon (semi-transparent)
        if (!boostedGemStack.isEmpty()) {
            // 0.875 is 14/16, which scales the 16-pixel item to the 14-pixel box.
            float gemScale = 0.875f;
            graphics.pose().pushMatrix();
            graphics.pose().translate(boostPopupX, boostPopupY);
            graphics.pose().scale(gemScale, gemScale);
            // Drawn with untinted colour at 70% alpha.
            GhostItems.draw(graphics, boostedGemStack, 0, 0, 1f, 1f, 1f, 0.7f);
            graphics.pose().popMatrix();
        }

        // Show bonus multiplier and remaining uses on the right of the gem
        int infoX = boostPopupX + boostPopupWidth + 2;
        int bonusTextColor = 0xFFFFAA00;
        int usesTextColor = 0xFFFFFFFF;
        float textScale = 0.5f;
        // One decimal place, e.g. 1.5 becomes 1.5x bonus.
        String bonusText = String.format("%.1fx bonus", boostMultiplier);
        graphics.pose().pushMatrix();
        graphics.pose().translate(infoX, boostPopupY + 1);
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, bonusText, 0, 0, TextInk.opaque(bonusTextColor), true);
        graphics.pose().popMatrix();

        String usesText = "x" + usesRemaining;
        graphics.pose().pushMatrix();
        // Second line sits 5 pixels above the bottom of the box, under the bonus line.
        graphics.pose().translate(infoX, boostPopupY + boostPopupHeight - 5);
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, usesText, 0, 0, TextInk.opaque(usesTextColor), true);
        graphics.pose().popMatrix();
    }

    /**
     * Hit test uses the box fields from the last popup render and widens them by the 4-pixel glow,
     * matching the outermost fill.
     */
    private boolean isHoveringBoostPopup(int mouseX, int mouseY) {
        if (!menu.hasActiveBoost()) return false;
        // Popup area including its outer glow
        return mouseX >= boostPopupX - 4 && mouseX < boostPopupX + boostPopupWidth + 4 &&
               mouseY >= boostPopupY - 4 && mouseY < boostPopupY + boostPopupHeight + 4;
    }

    /**
     * Gems below full strength are drawn darkened in place of the default slot rendering;
     * everything else goes to the base method.
     */
    @Override
    public void extractSlot(GuiGraphicsExtractor graphics, net.minecraft.world.inventory.Slot slot, int mouseX, int mouseY) {
        // Render degraded gems with reduced brightness
        if (slot.index == 0 && menu.hasGem()) {
            float degradationRatio = menu.getGemDegradationRatio();
            // Only a reduced ratio takes this path; tint runs from 0.3 to 1.0, so ratio 0.5 gives
            // 0.65 and ratio 0 gives 0.3.
            if (degradationRatio < 1.0f) {
                // Apply darker tint based on degradation (gets darker as power reduces)
                // Calculate tint value: 0.3 (darkest) to 1.0 (full brightness)
                float tint = 0.3f + (degradationRatio * 0.7f);
                
                ItemStack gemStack = slot.getItem();
                
                // The stack is drawn with the same tint on all three colour channels at full
                // alpha.
                GhostItems.draw(graphics, gemStack, slot.x, slot.y, tint, tint, tint, 1.0f);
                
                // Draw item count for multi-item stacks
                if (gemStack.getCount() != 1) {
                    String countText = String.valueOf(gemStack.getCount());
                    // Right-aligns the count 17 pixels from the slot's left edge, 9 pixels down,
                    // e.g. a 12-pixel-wide number starts at x + 5.
                    int countX = slot.x + 19 - 2 - font.width(countText);
                    int countY = slot.y + 6 + 3;
                    graphics.text(font, countText, countX, countY, ARGB.colorFromFloat(1f, tint, tint, tint), true);
                }
                // Returning here skips the base slot drawing for darkened gems.
                return;
            }
        }
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }

    /**
     * Tooltips are tried in a fixed priority order and the first match wins: bulk hint, boost
     * popup, hovered slot, transformation icon, power bar, empty-slot hints, affix rows, then the
     * base tooltip.
     */
    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Don't show any tooltips during horse race animation
        if (raceState.isActive()) {
            return;
        }

        // Check empower button with 2-second hover delay for stack info
        if (empowerButton.isHovered() && empowerHoverStartTime > 0) {
            // Needs an unbroken hover of at least 2000 ms, timed from the start recorded in
            // containerTick.
            long hoverDuration = System.currentTimeMillis() - empowerHoverStartTime;
            if (hoverDuration >= 2000) { // 2 seconds
                // The hint appears only above 10 gems, where one shift-click cannot take the whole
                // stack.
                if (menu.getGemStack().getCount() > 10) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("§7Shift+Click: §fEmpower x" + Math.min(menu.getGemStack().getCount(), 10)));
                    graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
                    return;
                }
            }
        }

        // Check boost popup hover
        if (isHoveringBoostPopup(mouseX, mouseY) && !boostedGemStack.isEmpty()) {
            // Lists the boosted gem, the bonus as a percentage, the multiplier and the uses left.
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(boostedGemStack.getHoverName());
            tooltip.add(Component.empty());

            float boostMult = menu.getBoostMultiplier();
            int usesLeft = menu.getBoostUsesRemaining();
            String gemName = menu.getBoostedGemName();

            tooltip.add(Component.literal("§6§lGem Surge Active!"));
            tooltip.add(Component.empty());
            // The percentage is (multiplier - 1) * 100 with the configured number of decimals, and
            // %% prints a literal percent sign: 1.5 with one decimal shows +50.0%.
            tooltip.add(Component.literal("§7Arcane Power bonus: §a+" +
                String.format("%." + SettingsManager.getInfusionDecimals() + "f%%", (boostMult - 1.0f) * 100)));
            tooltip.add(Component.literal("§7Empower with §f" + gemName + " §7for"));
            tooltip.add(Component.literal("§a" +
                String.format("%." + SettingsManager.getInfusionDecimals() + "fx", boostMult) + " §7the normal power value."));
            tooltip.add(Component.empty());
            tooltip.add(Component.literal("§7Uses remaining: §f" + usesLeft));

            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }

        // hoveredSlot is kept by the base container screen for the slot under the mouse.
        Slot hoveredSlot = this.hoveredSlot;
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> tooltip = getTooltipFromContainerItem(stack);

            // Gem slot lines go below the item's normal tooltip.
            if (hoveredSlot.index == 0) {
                tooltip.add(Component.empty());

                // A stack recognised by SpecialItemType shows its description instead of power
                // lines.
                SpecialItemType type = SpecialItemType.fromStack(stack);
                if (type != SpecialItemType.NONE) {
                    tooltip.add(Component.literal("§d" + type.getDescription()));
                    if (type.requiresAffixSelection()) {
                        tooltip.add(Component.literal("§8Select an attribute first"));
                    }
                } else {
                    int baseGemPower = menu.getBaseGemPower();
                    int gemPower = menu.getGemPower();
                    float degradationRatio = menu.getGemDegradationRatio();

                    if (degradationRatio < 1.0f) {
                        // Truncated to whole percent: ratio 0.75 shows -25%, and 0.333 shows -66%.
                        int percentLost = (int)((1.0f - degradationRatio) * 100);
                        tooltip.add(Component.literal("§7Arcane Power: §c" + gemPower + " §8(-" + percentLost + "%)"));
                        tooltip.add(Component.literal("§8Base: " + baseGemPower));
                    } else {
                        tooltip.add(Component.literal("§7Arcane Power: §a+" + gemPower));
                    }
                    tooltip.add(Component.literal("§8Click Empower to absorb"));
                }
            } else if (hoveredSlot.index == 1) {
                // Item slot: a transformation recipe, a finished transformation output and a
                // normal infusion each get their own lines.
                InfusionTableScreenHandler.TransformationRecipe recipe = menu.getCurrentTransformationRecipe();
                if (recipe != null) {
                    tooltip.add(Component.empty());
                    tooltip.add(Component.literal("§5" + recipe.displayName()));
                    // At the limit, the cost line is replaced by a notice that the item cannot be
                    // infused again.
                    boolean atLimit = menu.getInfuseVerdict() == InfusionTableBlockEntity.InfuseVerdict.AT_LIMIT;
                    if (atLimit) {
                        tooltip.add(Component.literal("§8Cannot be infused again"));
                    } else {
                        // %,d groups thousands, so 12000 shows as 12,000 in a locale with a comma
                        // separator.
                        tooltip.add(Component.literal("§7Cost: §b" + String.format("%,d", menu.getRequiredPower()) + " Arcane Power"));
                    }
                    if (menu.canUpgrade()) tooltip.add(Component.literal("§aReady to transform!"));
                } else if (menu.isTransformationOutput()) {
                    tooltip.add(Component.empty());
                    tooltip.add(Component.literal("§7Transformation complete"));
                } else {
                    int level = menu.getItemLevel();
                    int maxLevel = menu.getMaxLevel();
                    tooltip.add(Component.empty());
                    tooltip.add(Component.literal("§7Infusion Level: §b" + level + "/" + maxLevel));
                    // The ready line needs both a level under max and the menu's upgrade check;
                    // otherwise the no-power verdict adds its hint.
                    if (level < maxLevel && menu.canUpgrade()) {
                        tooltip.add(Component.literal("§aReady to infuse!"));
                    } else if (menu.getInfuseVerdict() == InfusionTableBlockEntity.InfuseVerdict.NO_POWER) {
                        tooltip.add(Component.literal("§8Need more power to infuse"));
                    }
                }
            }

            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }

        // Check transformation icon tooltip
        if ((menu.hasTransformationRecipe() || transformState.state == TransformationAnimation.State.TRANSFORMING ||
             transformState.state == TransformationAnimation.State.COMPLETE)) {
            // Calculate icon position (must match drawTransformationDisplay)
            int iconSize = transformState.iconSize;
            // During TRANSFORMING or COMPLETE the animation's own recipe is used when it has one,
            // otherwise the menu's current recipe.
            InfusionTableScreenHandler.TransformationRecipe hoverRecipe =
                (transformState.state == TransformationAnimation.State.TRANSFORMING
                    || transformState.state == TransformationAnimation.State.COMPLETE)
                    && transformState.recipe != null
                    ? transformState.recipe : menu.getCurrentTransformationRecipe();
            // Icon bounds come from transformState and are inclusive on all four sides.
            if (hoverRecipe != null && mouseX >= transformState.iconX && mouseX <= transformState.iconX + iconSize &&
                mouseY >= transformState.iconY && mouseY <= transformState.iconY + iconSize) {

                List<Component> tooltip;
                ItemStack previewStack;

                // A finished transformation previews the output item, a running one the input
                // item, and an idle one the current slot item.
                if (transformState.state == TransformationAnimation.State.COMPLETE) {
                    previewStack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(hoverRecipe.outputItemId())));
                    tooltip = getTooltipFromContainerItem(previewStack);
                    tooltip.add(Component.literal("§a" + hoverRecipe.outputTooltip()));
                } else if (transformState.state == TransformationAnimation.State.TRANSFORMING) {
                    previewStack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(hoverRecipe.inputItemId())));
                    tooltip = getTooltipFromContainerItem(previewStack);
                    tooltip.add(Icons.line(Icons.Icon.BOLT, "Transforming...").withStyle(ChatFormatting.YELLOW));
                } else {
                    previewStack = menu.getSlot(1).getItem();
                    // When input and output ids match, the preview describes the change to the
                    // same item rather than a different one.
                    if (hoverRecipe.inputItemId().equals(hoverRecipe.outputItemId()) && !previewStack.isEmpty()) {
                        if (previewStack.has(ModComponents.MINECART_SPEED_LEVEL)) {
                            // Copied so raising the level for the preview leaves the real slot
                            // stack untouched.
                            previewStack = previewStack.copy();
                            int currentLevel = previewStack.get(ModComponents.MINECART_SPEED_LEVEL);
                            previewStack.set(ModComponents.MINECART_SPEED_LEVEL, currentLevel + 1);
                            tooltip = getTooltipFromContainerItem(previewStack);
                            // Example: level 2 shows Level 3 (4x), since the text uses level + 1
                            // and level + 2.
                            tooltip.add(Component.literal("§7Will become: §d" + "Level " + (currentLevel + 1) +
                                       " (" + (currentLevel + 2) + "x)"));
                        } else {
                            tooltip = getTooltipFromContainerItem(previewStack);
                            tooltip.add(Component.literal("§7Will become: §d" + hoverRecipe.outputName()));
                        }
                    } else {
                        ItemStack outputStack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(hoverRecipe.outputItemId())));
                        tooltip = getTooltipFromContainerItem(previewStack);
                        // An output id that yields an empty stack is shown as ???.
                        tooltip.add(Component.literal("§7Will become: §d" +
                                   (outputStack.isEmpty() ? "???" : outputStack.getHoverName().getString())));
                    }
                }

                graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
                return;
            }
        }

        // Power bar tooltip
        int offset = (int) screenShakeX;
        // Hit boxes below are offset by the screen shake so they follow the drawn panel.
        int offsetY = (int) screenShakeY;
        int powerBarX = leftPos + InfusionVisuals.POWER_BAR_X + offset;
        int powerBarY = topPos + InfusionVisuals.POWER_BAR_Y + offsetY;

        // Bar bounds are inclusive at both ends.
        if (mouseX >= powerBarX && mouseX <= powerBarX + InfusionVisuals.POWER_BAR_WIDTH &&
            mouseY >= powerBarY && mouseY <= powerBarY + InfusionVisuals.POWER_BAR_HEIGHT) {

            int power = menu.getCurrentPower();
            int required = menu.getRequiredPower();

            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("§bArcane Power Storage"));
            tooltip.add(Component.literal(""));

            // Three cases: no item shows only stored power, a positive requirement shows progress,
            // and a zero requirement with an item shows stored power only.
            if (!menu.hasItem()) {
                tooltip.add(Component.literal("§fStored: §a" + power));
                tooltip.add(Component.literal(""));
                tooltip.add(Component.literal("§7Empower with gems to charge"));
            } else if (required > 0) {
                tooltip.add(Component.literal("§fStored: §a" + power + " §7/ §f" + required));
                // Example: 750 of 1000 gives 75, shown with the configured decimals; surplus power
                // is capped at 100.
                float percent = Math.min(100f, (power / (float)required) * 100f);
                tooltip.add(Component.literal("§fProgress: §a" + String.format("%." + SettingsManager.getInfusionDecimals() + "f", percent) + "%"));
                tooltip.add(Component.literal(""));
                if (power >= required) {
                    tooltip.add(Icons.line(Icons.Icon.CHECK, "Ready to infuse!").withStyle(ChatFormatting.GREEN));
                } else {
                    // Example: 750 of 1000 asks for 250 more.
                    tooltip.add(Component.literal("§7Need §c" + (required - power) + " §7more power"));
                }
            } else {
                tooltip.add(Component.literal("§fStored: §a" + power));
            }

            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }

        // Gem slot hint
        int gemX = leftPos + GEM_SLOT_X + offset;
        int gemY = topPos + GEM_SLOT_Y + offsetY;
        // The gem hint shows only over an empty gem slot; a filled slot was already handled by the
        // hovered-slot branch.
        if (!menu.hasGem() && mouseX >= gemX && mouseX <= gemX + 16 && mouseY >= gemY && mouseY <= gemY + 16) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("§dGems and essences"));
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("§7Place §fgems§7 or §dessences§7"));
            tooltip.add(Component.literal("§7to charge power."));
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("§8Higher tier = more power"));
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }

        // Item slot hint
        int itemX = leftPos + ITEM_SLOT_X + offset;
        int itemY = topPos + ITEM_SLOT_Y + offsetY;
        // Same hint logic for an empty item slot.
        if (!menu.hasItem() && mouseX >= itemX && mouseX <= itemX + 16 && mouseY >= itemY && mouseY <= itemY + 16) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("§bThe item"));
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("§7Place §fClass items§7 or §dblocks the table can change§7"));
            tooltip.add(Component.literal("§7to infuse or transform."));
            tooltip.add(Component.literal(""));
            tooltip.add(Component.literal("§8Infusion: +25% to 1 randomly"));
            tooltip.add(Component.literal("§8selected attribute, +10% to others."));
            tooltip.add(Component.literal("§8Level 4: +50% and a red star."));
            tooltip.add(Component.literal("§8Transformation: Create Arcane items. (Cauldron, etc)"));
            graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
            return;
        }

        // Affix tooltips
        if (menu.hasItem()) {
            // Affix rows are laid out with spacing that depends on how many there are, so hover
            // boxes can be tested on both the value box and the name text.
            int affixBoxX = leftPos + InfusionVisuals.BONUS_DISPLAY_X + offset;
            int itemNameX = leftPos + InfusionVisuals.AFFIX_DISPLAY_X + offset;
            int affixY = topPos + InfusionVisuals.AFFIX_DISPLAY_Y + offsetY;
            List<InfusionTableScreenHandler.AffixDisplayData> affixes = menu.getItemAffixes();
            
            // Calculate size-dependent spacing
            int affixCount = affixes.size();
            // Scale depends only on the affix count.
            float scale = HorseRaceAnimation.getScaleFactor(affixCount);
            int baseHeight = 10;
            int baseOffset = 10;

            int scaledHeight = (int)(baseHeight * scale);
            int scaledOffset = (int)(baseOffset * scale);

            // Calculate total height and starting y to center the list
            int maxAffixes = 4;
            int totalHeight = maxAffixes * baseOffset;
            int usedHeight = affixCount * scaledOffset;
            // Centres the rows in room for four: with scale 1 and two affixes, 40 - 20 leaves 20,
            // so the list starts 10 pixels down; the max keeps the offset from going negative.
            int centeringOffset = Math.max(0, (totalHeight - usedHeight) / 2);

            for (int i = 0; i < affixCount; i++) {
                // Each affix uses scaled offset with centering
                int affixY2 = affixY + 2 + centeringOffset + (i * scaledOffset);

                // Check hover on both icon (x: 140-160) and text (x: 56-140)
                boolean onIcon = mouseX >= affixBoxX && mouseX <= affixBoxX + InfusionVisuals.BONUS_DISPLAY_WIDTH && mouseY >= affixY2 - 1 && mouseY <= affixY2 + scaledHeight - 1;
                // Both areas use the same vertical band, one pixel above the row and scaledHeight
                // tall.
                boolean onText = mouseX >= itemNameX && mouseX <= itemNameX + InfusionVisuals.AFFIX_DISPLAY_WIDTH && mouseY >= affixY2 - 1 && mouseY <= affixY2 + scaledHeight - 1;

                // The first matching row wins and ends the tooltip search.
                if (onIcon || onText) {
                    InfusionTableScreenHandler.AffixDisplayData affix = affixes.get(i);
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal("§e" + affix.name()));
                    tooltip.add(Component.literal("§a" + affix.getFormattedValue()));
                    graphics.setComponentTooltipForNextFrame(font, tooltip, mouseX, mouseY);
                    return;
                }
            }
        }

        // Falls back to the base tooltip when nothing above matched.
        super.extractTooltip(graphics, mouseX, mouseY);
    }

    // ===== SOUND EFFECTS =====


    private void playRaceStartSound() {
        // forUI takes pitch before volume, so this plays the conduit at pitch 1.0 and volume 1.0
        // and the beacon at pitch 1.2 and volume 0.8.
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.CONDUIT_ACTIVATE, 1.0f, 1.0f));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 1.2f, 0.8f));
        }
    }

    private void playMarkSound() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 1.3f));
        }
    }

    private void playWinnerSound() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 0.8f, 1.0f));
        }
    }

    private void playEmpowerSound() {
        long now = System.currentTimeMillis();
        // The stamp updates only when a sound plays: clicks at 0, 300 and 450 ms sound at 0 and
        // 450 only.
        if (now - lastEmpowerSoundTime < 400) return;
        lastEmpowerSoundTime = now;

        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 1.3f, 0.5f));
        }
    }

    private void playTransformStartSounds() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.CONDUIT_ACTIVATE, 1.0f, 1.0f));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.WITHER_SPAWN, 0.7f, 0.2f));
        }
    }

    private void playBeaconAmbient(float pitch) {
        if (minecraft != null) {
            // Caller-chosen pitch at full volume.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_AMBIENT, pitch, 1.0f));
        }
    }

    private void playEvokerFollowup() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EVOKER_CAST_SPELL, 1.2f, 0.5f));
        }
    }

    private void playEvokerCast() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EVOKER_CAST_SPELL, 0.5f, 1.2f));
        }
    }

    private void playIllusionerCast() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ILLUSIONER_CAST_SPELL, 0.5f, 1.0f));
        }
    }

    private void playBlazeShoot() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BLAZE_SHOOT, 0.5f, 0.49f));
        }
    }

    private void playDeplete() {
        if (minecraft != null) {
            // This sound constant is a holder, so value() yields the event for forUI.
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.7f, 0.8f));
        }
    }

    /**
     * Three sounds stacked at once for completion.
     */
    private void playTransformCompleteSounds() {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.RESPAWN_ANCHOR_CHARGE, 1.4f, 0.3f));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ENCHANTMENT_TABLE_USE, 1.0f, 1.0f));
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.8f, 0.6f));
        }
    }

    /**
     * Turns one detected power rise into one or more gem bursts, each with a line from the gem
     * slot to a point spaced along the power bar.
     */
    private void spawnPowerGainEffect() {
        // Gem absorption: gem fires straight into the power bar with a brief flash
        int gemCenterX = leftPos + GEM_SLOT_X + 8;
        // Bursts start from the centre of the gem slot.
        int gemCenterY = topPos + GEM_SLOT_Y + 8;
        // Target the power bar itself, not the front of the sweep.
        final int barX = leftPos + InfusionVisuals.POWER_BAR_X;
        // Lines and bursts land 3 pixels below the top of the bar.
        final int barY = topPos + InfusionVisuals.POWER_BAR_Y + 3;
        final int barW = InfusionVisuals.POWER_BAR_WIDTH;

        // Use the already-set power progress (correct for multi-gem)
        float afterProgress = menu.getPowerProgress();

        // Compute before-progress for per-gem interpolation
        int pBulk = lastBulkGemCount;
        // Reset here so a bulk count is applied to the next power rise only.
        lastBulkGemCount = 1;
        int cap = menu.getRequiredPower();
        int currentPow = menu.getCurrentPower();
        // previousPower still holds the last tick's value here, which is why containerTick updates
        // it only after this call.
        int totalAbsorbed = currentPow - previousPower;
        float beforeProgress;
        if (cap > 0 && totalAbsorbed > 0) {
            // Example: cap 1000, previous 200, current 500 gives a before value of 0.2.
            beforeProgress = Math.max(0, (float)(currentPow - totalAbsorbed) / cap);
        } else {
            // Without a cap or a positive gain, all bursts land at the current progress.
            beforeProgress = afterProgress;
        }

        for (int g = 0; g < pBulk; g++) {
            // Interpolate each gem's arrival position
            float gemAfter = beforeProgress + (afterProgress - beforeProgress) * (pBulk == 1 ? 1f : (float)(g + 1) / pBulk);
            // Targets past a full bar are held at the bar's right end.
            int targetX = barX + (int)(barW * Math.min(1f, gemAfter));

            // Flash at gem origin
            int sparkCount = Math.max(2, 6 / pBulk);
            for (int i = 0; i < sparkCount; i++) {
                // Each spark gets a random direction and a speed between 1 and 2.5.
                float angle = random.nextFloat() * (float)Math.PI * 2;
                float speed = 1f + random.nextFloat() * 1.5f;
                particles.add(new InfusionVisuals.Particle(gemCenterX, gemCenterY,
                    (float) Math.cos(angle) * speed,
                    (float) Math.sin(angle) * speed,
                    0xFFFF00FF, 15 + random.nextInt(10), 2f));
            }

            // Per-gem energy line to its progress position on the bar
            energyLines.add(new InfusionVisuals.EnergyLine(gemCenterX, gemCenterY, targetX, barY, 0xFF00FFCC, 15));

            // Brilliant burst at the interpolated progress point
            int burstCount = Math.max(3, 15 / pBulk);
            // Burst size per gem: 1 gem gives 15, 5 or more give the minimum of 3.
            for (int i = 0; i < burstCount; i++) {
                float angle = random.nextFloat() * (float)Math.PI * 2;
                float speed = 1f + random.nextFloat() * 2f;
                particles.add(new InfusionVisuals.Particle(targetX, barY,
                    (float) Math.cos(angle) * speed,
                    (float) Math.sin(angle) * speed,
                    0xFF00FFCC, 18 + random.nextInt(12), 2.5f));
            }
        }
    }

    /**
     * Called at most once per tick, and only while no animation runs; each branch rolls its own
     * chance.
     */
    private void spawnAmbientParticles() {
        // Particles streaming into power bar
        if (menu.getCurrentPower() > 0 && random.nextFloat() < 0.04f) {
            // When an item is in the slot, keep particles within the filled portion.
            // When no item is in the slot, spread particles across the full bar width.
            float powerPercent = menu.hasItem() ? menu.getPowerProgress() : 1f;
            // About a 4% chance per tick of a bar particle, when stored power is positive.
            int barX = leftPos + InfusionVisuals.POWER_BAR_X;
            int barY = topPos + InfusionVisuals.POWER_BAR_Y;
            // Example: progress 0.5 limits particles to half the bar width; with no item the whole
            // width is used.
            int barW = (int)(InfusionVisuals.POWER_BAR_WIDTH * powerPercent);

            // Requiring more than 4 pixels also keeps the nextInt bound above zero.
            if (barW > 4) {
                int px = barX + random.nextInt(barW);
                int py = barY + random.nextInt(InfusionVisuals.POWER_BAR_HEIGHT);
                float hue = random.nextFloat();
                // The random value mixes two cyan shades.
                int color = InfusionVisuals.lerpColor(0xFF00B3A0, 0xFF00FFCC, hue);
                // Particles drift slightly sideways and upward.
                particles.add(new InfusionVisuals.Particle(px, py,
                    (random.nextFloat() - 0.5f) * 0.3f,
                    -random.nextFloat() * 0.8f - 0.2f,
                    color, 18 + random.nextInt(12), 1.5f));
            }
        }

        // Gem magic
        if (menu.hasGem() && random.nextFloat() < 0.03f) {
            // About a 3% chance per tick of a particle within 10 pixels of the gem centre.
            int gx = leftPos + GEM_SLOT_X + 8;
            int gy = topPos + GEM_SLOT_Y + 8;
                particles.add(new InfusionVisuals.Particle(gx + (random.nextFloat() - 0.5f) * 20, gy + (random.nextFloat() - 0.5f) * 20,
                    (random.nextFloat() - 0.5f) * 0.3f, -random.nextFloat() * 0.5f, 0xFFFF00FF, 15 + random.nextInt(10), 1.5f));
        }

        // Item ready aura
        if (menu.hasItem() && random.nextFloat() < 0.03f) {
            // Same 3% chance around the item centre whenever an item is present.
            int ix = leftPos + ITEM_SLOT_X + 8;
            int iy = topPos + ITEM_SLOT_Y + 8;
                particles.add(new InfusionVisuals.Particle(ix + (random.nextFloat() - 0.5f) * 20, iy + (random.nextFloat() - 0.5f) * 20,
                    (random.nextFloat() - 0.5f) * 0.3f, -random.nextFloat() * 0.5f, 0xFF00FFCC, 15 + random.nextInt(10), 1.5f));
        }
    }

    private void sendUpgradePacket() {
        if (minecraft != null && minecraft.gameMode != null) {
            // Button id 1 starts an infusion or transformation on the server.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
        }
    }

    private void sendUnlockPacket() {
        if (minecraft != null && minecraft.gameMode != null) {
            // Button id 2 is sent when either animation reports it has finished.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
        }
    }

    private String getCurrentItemId() {
        if (!menu.hasItem()) return null;
        // Returns the registry key as text, e.g. minecraft:cauldron, or null when the item has no
        // key.
        return menu.getSlot(1).getItem().typeHolder().unwrapKey()
            .map(key -> key.identifier().toString()).orElse(null);
    }

    // The sweep: where the bar is committed to be, and how far along that
    // movement is. The displayed fill is derived from the clock (barShown)
    // on every single frame -- a live value between ticks, never a staircase.
    private float barQ(float now) {
        // Equal start and end count as filling; e.g. a sweep that began 5 ticks ago upward gives 5
        // / 10 = 0.5.
        float dur = barTo < barFrom ? BAR_DRAIN : BAR_FILL;
        // Clamped so the sweep stays at its end once its duration has passed.
        return Math.max(0f, Math.min(1f, (now - barStart) / dur));
    }

    private float barShown(float now) {
        // Draining eases with smoothstep, filling with an ease-out cubic that moves fast at first:
        // at q 0.5 a drain is halfway but a fill is at 0.875.
        float q = barQ(now);
        float eased = barTo < barFrom
            ? q * q * (3f - 2f * q)
            : 1f - (1f - q) * (1f - q) * (1f - q);
        // Example: a fill from 0.2 to 0.6 at q 0.5 shows 0.2 + 0.4 * 0.875 = 0.55.
        return barFrom + (barTo - barFrom) * eased;
    }
}
