/*
 * Client-side screen for a three-slot anvil menu. It has an item slot, a material slot (container
 * slot 1) holding a gem or orb, a result slot (container slot 2), and a 104×40 attribute box
 * beside them. containerTick polls the menu once per tick, detects the tick on which an operation
 * is applied, and advances one state object per gem or orb effect, playing the sounds each state
 * asks for. The extract methods draw the slots, the attribute box and whichever effect currently
 * owns it, then the tooltips. Before the apply button sends its click, the rows are snapshotted so
 * a running effect keeps drawing the old rows while the menu already holds the new ones. Slot
 * clicks, keys and row selection are held back while the lucky-gem reel plays or waits, or while
 * the menu locks the item.
 */
package com.melvinia.screen;

import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.TextInk;
import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.item.LuckyGemItem;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.AttributeCategory;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.Icons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The menu is the source of truth for slots, affixes, selection, XP cost and whether an operation
 * was applied. This class only reads those values each tick or frame and reports the player's
 * choices back through the game mode's inventory button clicks.
 */
public class ArcaneAnvilScreen extends AbstractContainerScreen<ArcaneAnvilScreenHandler> {

    /**
     * Holds the full-list index of the selectable row under the mouse during the latest affix
     * draw, or -1. It is written while drawing rows and read by mouseClicked, so it reflects the
     * last drawn frame rather than the click event's own position.
     */
    private int hoveredAffixIndex = -1;
    /**
     * Advanced by 0.1 per client tick. It drives the sine pulse on a plainly selected row and is
     * passed to the ghost preview drawing, so both animate in tick steps.
     */
    private float animationTime = 0;
    /**
     * Supplies the chaos preview tooltip's random lines and the particle offsets and velocities.
     * Nothing here depends on a repeatable sequence.
     */
    private final Random random = new Random();

    /**
     * Each effect keeps one State object for the life of the screen. containerTick resets all
     * eight together when the input item is swapped for a different one.
     */
    private final NullifyingGemEffect.State nullifyingGemEffectState = new NullifyingGemEffect.State();

    /**
     * The attribute box's rows, in display order, as last captured by {@link #snapshotRows()}.
     *
     *  * {@code keptRows} is every visible row, {@code keptPicked} the position of the
     *    selected row within it (-1 when none).
     *  * {@code runRows}/{@code runPicked} are the same two, frozen when a gem effect starts,
     *    so the running effect keeps drawing the rows it began with.
     */
    private List<KeptRow> keptRows = List.of();
    /**
     * runRows is replaced only by takeKeptRows, so a finished run's rows stay here untouched until
     * the next run starts.
     */
    private List<KeptRow> runRows = List.of();
    private int keptPicked = -1;
    private int runPicked = -1;
    /** A single copy of the gem that was in the material slot at the last capture. */
    private ItemStack keptGem = ItemStack.EMPTY;
    /** A copy of the input item at the last capture. */
    private ItemStack keptItem = ItemStack.EMPTY;

    /**
     * Chaos Orb state. Besides being ticked, it receives the captured pixels of the drawn rows
     * from chaosRows when it asks for them.
     */
    private final ChaosOrbEffect.State chaosOrbEffectState = new ChaosOrbEffect.State();
    /** Partial tick of the frame being drawn, handed to the effects. */
    private float frameDelta = 0f;
    /**
     * Void Orb state. It is ticked while a Void Orb sits in the slot or its absorb animation is
     * still going, so the animation can finish after the orb is gone.
     */
    private final VoidOrbEffect.State voidOrbEffectState = new VoidOrbEffect.State();
    /** Star counts, raw values and red-star row of the visible rows, captured before a Void Orb is applied. */
    private int[] voidSnapStars = new int[0];
    private double[] voidSnapRaws = new double[0];
    private int voidSnapRedRow = -1;
    /**
     * Constellation Core state. Its unlock animation is drawn together with
     * constellationCachedItem, the fading ghost of the item before the upgrade.
     */
    private final ConstellationCoreEffect.State constellationCoreEffectState = new ConstellationCoreEffect.State();
    /**
     * Lucky Gem state for the selection highlight and the reel. It is the only effect
     * resynchronised from progress reported by the server.
     */
    private final LuckyGemEffect.State luckyGemEffectState = new LuckyGemEffect.State();
    /**
     * The Nullifying, Echo, Warp and Sigil states are also used as GemRun objects, so activeRun
     * can hand any of them to drawGemRun.
     */
    private final EchoGemEffect.State echoGemEffectState = new EchoGemEffect.State();
    private final WarpGemEffect.State warpGemEffectState = new WarpGemEffect.State();
    private final SigilSetEffect.State sigilSetEffectState = new SigilSetEffect.State();
    /**
     * A copy of the input taken when the unlock starts. Because it is a copy, later changes to the
     * menu's stack do not alter the ghost drawn during the animation.
     */
    private ItemStack constellationCachedItem = ItemStack.EMPTY;
    /** Ticks until the second, lower-pitched consume sound. -1 = idle. */
    private int pendingConsumeSound2Ticks = -1;

    /**
     * The input's identity as its item text plus its count, or "" when the slot is empty.
     * containerTick compares it from tick to tick to notice a swap.
     */
    private String lastInputItemId = "";
    /**
     * The label currently shown on the apply button, kept so setMessage is called only when the
     * computed label actually changes.
     */
    private String lastButtonText = "Apply";
    /** Whether the lucky-gem reel was already resumed from the server's progress. */
    private boolean hasResumedFromServer = false;
    /**
     * The value of hasAppliedOperation from the previous tick. Comparing it with the current value
     * finds the single tick on which an apply lands.
     */
    private boolean wasApplied = false;

    /**
     * Created in init, which runs again on every resize, so this reference is replaced together
     * with the widget.
     */
    private ArcaneAnvilVisuals.ApplyButton applyButton;

    /**
     * Passes a 176 by 166 image size. The inventory caption at y 73 sits under the attribute box
     * and the button row.
     */
    public ArcaneAnvilScreen(ArcaneAnvilScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 176, 166);
        this.inventoryLabelY = 73;
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos, and every absolute position below is built on
        // those two values.
        super.init();

        // Centres the title in the image: with a 60-pixel title, (176 - 60) / 2 = 58.
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
        this.titleLabelY = -10;

        // Seeds the edge detector with the menu's current value. Reopening on an operation that is
        // already applied is then not mistaken for a fresh apply on the first tick.
        wasApplied = menu.hasAppliedOperation();

        SpecialItemType type = menu.getSpecialType();
        // NONE gets the plain label, and any other special type supplies its own. containerTick
        // recomputes this every tick, including the Echo Gem's two-way label.
        String buttonText = (type != SpecialItemType.NONE) ? type.getButtonText() : "Apply";
        lastButtonText = buttonText;

        // The button sits at offset (63, 54) and is 54 by 12, directly under the attribute box,
        // which spans y 6 to 46 from the same left edge.
        this.applyButton = new ArcaneAnvilVisuals.ApplyButton(
                leftPos + 63,
                topPos + 54,
                54,
                12,
                Component.literal(buttonText),
                button -> {
                    // canApply is checked again at click time because the button's active flag is
                    // refreshed only once per tick and may be stale.
                    if (this.minecraft != null && this.minecraft.gameMode != null && menu.canApply()) {
                        SpecialItemType specialType = menu.getSpecialType();
                        // The row-editing gems start their effect only with a row selected.
                        // Without one they fall through to the plain anvil sound, but the apply
                        // click below is still sent.
                        if (specialType == SpecialItemType.NULLIFYING_GEM && menu.getSelectedAffixIndex() >= 0) {
                            // The effect starts before the click is sent, so takeKeptRows can
                            // still refresh the snapshot from rows the server has not yet changed.
                            triggerConsumeEffect();
                        } else if (specialType == SpecialItemType.LUCKY_GEM && menu.getSelectedAffixIndex() >= 0) {
                            triggerLuckyRerollEffect();
                        } else if (specialType == SpecialItemType.CHAOS_ORB) {
                            // The orbs and the core act on the whole item, so they need no
                            // selected row.
                            triggerChaosCreateEffect();
                        } else if (specialType == SpecialItemType.VOID_ORB) {
                            triggerVoidAbsorbEffect();
                        } else if (specialType == SpecialItemType.CONSTELLATION_CORE) {
                            triggerConstellationWarpEffect();
                        } else if (specialType == SpecialItemType.ECHO_GEM && menu.getSelectedAffixIndex() >= 0) {
                            triggerEchoGemEffect();
                        } else if (specialType == SpecialItemType.WARP_GEM && menu.getSelectedAffixIndex() >= 0) {
                            triggerWarpGemEffect();
                        } else if (specialType == SpecialItemType.SIGIL && menu.getSelectedAffixIndex() >= 0) {
                            triggerSigilSetEffect();
                        } else {
                            // Plain sound for NONE and for gems without a selection. The
                            // effect-driven types get their sounds from their own states during
                            // ticks.
                            playApplySound();
                        }
                        // Button id 0 asks the menu to perform the apply. It is sent whichever
                        // local effect, if any, was started above.
                        this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                    }
                }
        );
        // The active state combines the menu's permission with the player's level. containerTick
        // repeats this each tick because either value can change while the screen is open.
        this.applyButton.active = menu.canApply() && hasEnoughXp();

        // A pending lucky-gem result may be resumed from the server's progress.
        if (menu.hasLuckyGemResultToShow()) {
            // Clearing the flag lets the first tick adopt the server's reel progress, so a reel
            // that was still playing when the screen reopened continues from where the server
            // reports it.
            hasResumedFromServer = false;
        }

        this.addRenderableWidget(this.applyButton);
    }

    /**
     * Runs once per client tick and is the only place the effects advance. It updates the button,
     * finds the apply edge, ticks each effect and plays its requested sounds, resets effects on an
     * input swap, and keeps the lucky-gem reel in step with the server. The drawing methods read
     * these states but do not tick them.
     */
    @Override
    protected void containerTick() {
        super.containerTick();
        // After 20 ticks animationTime has grown by 2.0. The selected-row pulse multiplies it by
        // 4, so the pulse phase moves 0.4 radians per tick.
        animationTime += 0.1f;

        SpecialItemType currentType = menu.getSpecialType();
        String buttonText;
        // The Echo Gem's label depends on whether the gem in slot 1 carries echo data, so it is
        // worked out here instead of taken from the type's fixed text.
        if (currentType == SpecialItemType.ECHO_GEM) {
            // An Echo Gem that already holds an attribute applies it; an empty one extracts.
            boolean infused = menu.getSlot(1).getItem().has(ModComponents.ECHO_GEM_DATA);
            buttonText = infused ? "Apply" : "Extract";
        } else {
            buttonText = (currentType != SpecialItemType.NONE) ? currentType.getButtonText() : "Apply";
        }
        // setMessage is called only when the label actually changes, not every tick.
        if (!buttonText.equals(lastButtonText)) {
            lastButtonText = buttonText;
            applyButton.setMessage(Component.literal(buttonText));
        }
        // Refreshed every tick so a change in XP level or in the menu's permission shows without
        // reopening the screen.
        applyButton.active = menu.canApply() && hasEnoughXp();

        boolean nowApplied = menu.hasAppliedOperation();
        // This is a rising edge: it is true only on the first tick the menu reports an applied
        // operation. The trigger methods for the nullifying, echo, warp and sigil effects return
        // early when their effect is already running, so an apply already started by the button is
        // not started again here.
        if (nowApplied && !wasApplied) {
            if (currentType == SpecialItemType.NULLIFYING_GEM) {
                triggerConsumeEffect();
            } else if (currentType == SpecialItemType.CHAOS_ORB) {
                // The chaos effect was started by the button; the edge only tells it the result is
                // in.
                ChaosOrbEffect.resultArrived(chaosOrbEffectState);
            } else if (currentType == SpecialItemType.VOID_ORB) {
                triggerVoidAbsorbEffect();
            } else if (currentType == SpecialItemType.CONSTELLATION_CORE) {
                // The copy is taken on the tick of application, so the ghost shows the menu's item
                // as it stands at that moment.
                constellationCachedItem = menu.getItemStack().copy();
                ConstellationCoreEffect.startUnlock(constellationCoreEffectState);
            } else if (currentType == SpecialItemType.ECHO_GEM) {
                triggerEchoGemEffect();
            } else if (currentType == SpecialItemType.WARP_GEM) {
                triggerWarpGemEffect();
            } else if (currentType == SpecialItemType.SIGIL) {
                triggerSigilSetEffect();
            }
        }
        wasApplied = nowApplied;

        // A running chaos effect is told as soon as the operation has been applied.
        if (ChaosOrbEffect.isRunning(chaosOrbEffectState) && menu.hasAppliedOperation()) {
            // This repeats on every tick where both conditions hold, not only on the edge tick.
            ChaosOrbEffect.resultArrived(chaosOrbEffectState);
        }

        if (currentType == SpecialItemType.CHAOS_ORB
                || ChaosOrbEffect.isRunning(chaosOrbEffectState)) {
            // Ticking continues while a run is going even after the orb has left the slot, so the
            // animation can finish.
            ChaosOrbEffect.tick(chaosOrbEffectState);
        }

        if (chaosOrbEffectState.shouldPlayCreateSound()) {
            // Sound requests are checked after the tick, so a request raised during this tick
            // plays on this same tick.
            playChaosSound();
        }

        if (VoidOrbEffect.isSnuffing(voidOrbEffectState) && menu.hasAppliedOperation()) {
            // Like chaos, the snuff animation is told about the result on every tick where it is
            // snuffing and the operation has been applied.
            VoidOrbEffect.resultArrived(voidOrbEffectState);
        }

        // Keep the pre-apply snapshot of the rows fresh until the Void Orb is applied.
        if (currentType == SpecialItemType.VOID_ORB
                && !menu.hasAppliedOperation() && !VoidOrbEffect.isSnuffing(voidOrbEffectState)) {
            // Refreshing stops once the orb is applied or the snuff begins. The star counts, raw
            // values and red row then stay as they were before the change, which is what the
            // animation starts from.
            snapshotVoidRows();
        }

        if (currentType == SpecialItemType.VOID_ORB || voidOrbEffectState.isAbsorbing()) {
            // The void state keeps ticking while absorbing even after the orb leaves, so its sound
            // request below can still fire.
            VoidOrbEffect.tick(voidOrbEffectState);
        }
        if (voidOrbEffectState.shouldPlayAbsorbSound()) {
            playVoidAbsorbSound();
        }

        if (currentType == SpecialItemType.CONSTELLATION_CORE || constellationCoreEffectState.isUnlocking()) {
            // The core is ticked while it is in the slot and throughout the unlock animation.
            ConstellationCoreEffect.tick(constellationCoreEffectState);
        }
        if (constellationCoreEffectState.shouldPlayUnlockSound()) {
            playConstellationWarpSound();
        }

        // For a single item, the id is its item text followed by "1". Changing only the count, say
        // from 1 to 2, still changes the id.
        String currentInputId = menu.getItemStack().isEmpty() ? "" : menu.getItemStack().getItem().toString() + menu.getItemStack().getCount();
        // The reset happens only when one non-empty id changes to another. Placing an item into an
        // empty slot, or emptying the slot, leaves every effect as it was.
        if (!currentInputId.equals(lastInputItemId) && !currentInputId.isEmpty() && !lastInputItemId.isEmpty()) {
            nullifyingGemEffectState.reset();
            chaosOrbEffectState.reset();
            voidOrbEffectState.reset();
            constellationCoreEffectState.reset();
            luckyGemEffectState.reset();
            echoGemEffectState.reset();
            warpGemEffectState.reset();
            sigilSetEffectState.reset();
            hasResumedFromServer = false;
        }
        lastInputItemId = currentInputId;

        // The row-editing gems keep a fresh snapshot of the rows while no run is active.
        if ((currentType == SpecialItemType.NULLIFYING_GEM
                || currentType == SpecialItemType.ECHO_GEM
                || currentType == SpecialItemType.WARP_GEM
                || currentType == SpecialItemType.SIGIL)
                && !menu.hasAppliedOperation() && activeRun() == null) {
            // Snapshotting pauses once the operation is applied and while any run is active.
            // takeKeptRows therefore freezes rows from before the change.
            snapshotRows();
        }

        // Built from the menu's current rows and shared by the four gem ticks below as their last
        // flag.
        boolean visibleAffixesEmpty = visibleRows().isEmpty();

        boolean nullifying = currentType == SpecialItemType.NULLIFYING_GEM;
        // The nullifying run is told about the result on every tick it runs after the apply has
        // landed.
        if (NullifyingGemEffect.isRunning(nullifyingGemEffectState)
                && menu.hasAppliedOperation()) {
            NullifyingGemEffect.resultArrived(nullifyingGemEffectState);
        }
        // The three flags are: whether this gem is in the slot, whether some other special item is
        // in the slot, and whether this gem is absent or no row is visible.
        NullifyingGemEffect.tick(nullifyingGemEffectState, nullifying,
                currentType != SpecialItemType.NONE && !nullifying, !nullifying || visibleAffixesEmpty);
        // The consume sound is followed six ticks later by a lower-pitched second one.
        if (nullifyingGemEffectState.shouldPlayConsumeSound()) {
            // The counter is set to 6, and the check below lowers it on this same tick as well; -1
            // marks the idle state so the > 0 test skips it.
            playConsumeSound();
            pendingConsumeSound2Ticks = 6;
        }
        // The pre-decrement fires the second sound on the tick the counter reaches 0. Resetting to
        // -1 then stops any further decrements.
        if (pendingConsumeSound2Ticks > 0 && --pendingConsumeSound2Ticks == 0) {
            playConsumeSound2();
            pendingConsumeSound2Ticks = -1;
        }

        boolean echo = currentType == SpecialItemType.ECHO_GEM;
        if (EchoGemEffect.isRunning(echoGemEffectState) && menu.hasAppliedOperation()) {
            EchoGemEffect.resultArrived(echoGemEffectState);
            // handNewLine runs on the same tick as arrival, so the run gets the rewritten line
            // taken from the output slot straight away.
            handNewLine(echoGemEffectState);
        }
        // Same flags as the nullifying tick: this gem present, another special item present, and
        // this gem absent or no rows visible.
        EchoGemEffect.tick(echoGemEffectState, echo, currentType != SpecialItemType.NONE && !echo, !echo || visibleAffixesEmpty);
        if (echoGemEffectState.shouldPlaySound1()) playEchoGemSound1();
        if (echoGemEffectState.shouldPlaySound2()) playEchoGemSound2();

        boolean warp = currentType == SpecialItemType.WARP_GEM;
        if (WarpGemEffect.isRunning(warpGemEffectState) && menu.hasAppliedOperation()) {
            WarpGemEffect.resultArrived(warpGemEffectState);
            // Warp, like Echo, is given the rewritten line as soon as its result arrives.
            handNewLine(warpGemEffectState);
        }
        // Warp ticks with the same three flags, computed for the Warp Gem.
        WarpGemEffect.tick(warpGemEffectState, warp, currentType != SpecialItemType.NONE && !warp, !warp || visibleAffixesEmpty);
        if (warpGemEffectState.shouldPlaySound1()) playWarpGemSound1();
        if (warpGemEffectState.shouldPlaySound2()) playWarpGemSound2();

        boolean sigil = currentType == SpecialItemType.SIGIL;
        if (SigilSetEffect.isRunning(sigilSetEffectState) && menu.hasAppliedOperation()) {
            SigilSetEffect.resultArrived(sigilSetEffectState);
        }
        // The sigil run receives no new line; it only learns that the result arrived.
        SigilSetEffect.tick(sigilSetEffectState, sigil, currentType != SpecialItemType.NONE && !sigil, !sigil || visibleAffixesEmpty);
        // The Sigil effect reuses the Warp Gem's two sounds for its two cues.
        if (sigilSetEffectState.shouldPlaySound1()) playWarpGemSound1();
        if (sigilSetEffectState.shouldPlaySound2()) playWarpGemSound2();

        // The reel is torn down only when no Lucky Gem is in the slot, no server result is waiting
        // to be shown and nothing is animating. Any one of these keeps the reel panel alive.
        if (currentType != SpecialItemType.LUCKY_GEM
                && !menu.hasLuckyGemResultToShow()
                && !luckyGemEffectState.isAnimating()) {
            LuckyGemEffect.stopSelecting(luckyGemEffectState);
            hasResumedFromServer = false;
        } else {
            // Selection mode starts once per activation; while the state stays active this is not
            // repeated.
            if (currentType == SpecialItemType.LUCKY_GEM && !luckyGemEffectState.isActive()) {
                LuckyGemEffect.startSelecting(luckyGemEffectState);
            }
            if (menu.hasLuckyGemResultToShow()) {
                // The flag is only ever raised here, never cleared. It comes down through reset or
                // the state's own logic.
                if (menu.isLuckyGemEmpowered()) {
                    luckyGemEffectState.setEmpowered(true);
                }

                // These three values describe the reroll the server decided on: which affix, the
                // final percent and how far the reel has progressed.
                int serverIndex = menu.getLuckyGemSelectedIndex();
                int serverRoll = menu.getLuckyGemFinalPercent();
                float serverProgress = menu.getLuckyGemProgress();
                // Resume from the server unless a local reel is already playing it.
                boolean shouldResume = !(luckyGemEffectState.isAnimating()
                        && !luckyGemEffectState.isWaitingForResult()
                        && (hasResumedFromServer || !(serverProgress > 0.01f)));
                // Resuming happens when the state is not animating, or is waiting for the result.
                // A reel already playing locally is resynced once, but only after the server
                // reports progress above 0.01. A negative index or roll means the server has no
                // usable result yet.
                if (shouldResume && serverIndex >= 0 && serverRoll >= 0) {
                    List<ArcaneAnvilScreenHandler.AffixDisplayData> apAffixes = menu.getAllAffixes();
                    // When the index is out of range, hasResumedFromServer stays as it was, so the
                    // next tick tries again.
                    if (serverIndex < apAffixes.size()) {
                        ArcaneAnvilScreenHandler.AffixDisplayData data = apAffixes.get(serverIndex);
                        // Set here as well because this formatting happens during the tick,
                        // outside extractRenderState, which sets the same precision for drawing.
                        AttributeFormat.setContextDecimals(SettingsManager.getAnvilDecimals());
                        String attrDisplayName = AttributeFormat.getDisplayName(data.attributeId());
                        String fullDisplay = AttributeFormat.getFullDisplay(data.attributeId(), data.rawValue(), data.isNegative(), data.operation());
                        // The reel is given both the bare attribute name and the full formatted
                        // line, and continues from the server's progress instead of starting over.
                        LuckyGemEffect.resumeAtProgress(luckyGemEffectState, serverProgress, serverRoll, attrDisplayName, fullDisplay, data.attributeId(), data.rawValue(), data.isNegative(), serverIndex);
                        hasResumedFromServer = true;
                    }
                }
            } else if (!luckyGemEffectState.isStillPlaying() && !luckyGemEffectState.isWaitingForResult()) {
                // Re-arm the selection unless a completed reel's result is still in the output slot.
                boolean hasResult = !menu.getSlot(2).getItem().isEmpty();
                // Selection re-arms unless a completed reel still has its result in slot 2, and
                // only while a Lucky Gem is in the slot.
                if ((!hasResult || !luckyGemEffectState.isCompleted())
                        && currentType == SpecialItemType.LUCKY_GEM) {
                    LuckyGemEffect.startSelecting(luckyGemEffectState);
                }
                hasResumedFromServer = false;
            } else if (!menu.hasLuckyGemResultToShow() && luckyGemEffectState.isAnimating()
                    && luckyGemEffectState.isCompleted()) {
                // A completed reel with no pending server result clears the resume flag, so a
                // later reroll can resync again.
                hasResumedFromServer = false;
            }

            // These are the same panel bounds drawAffixDisplay uses: 104 by 40 at offset (63, 6).
            int contentX = leftPos + 63;
            int contentY = topPos + 6;
            LuckyGemEffect.setPanelBounds(luckyGemEffectState, contentX, contentY, 104, 40);

            // This finds where the selected row sits among the visible rows. For example, with
            // rows 0 to 3, row 1 hidden and row 2 selected, visIdx is 1. Three rows give yOffset
            // (40 - 30) / 2 = 5, so rowY is contentY + 5 + 10.
            int selIdx = menu.getSelectedAffixIndex();
            if (selIdx >= 0) {
                List<ArcaneAnvilScreenHandler.AffixDisplayData> apAffixes = menu.getAllAffixes();
                int apVisible = 0;
                for (int i = 0; i < apAffixes.size(); i++) {
                    if (menu.shouldShowAffix(i)) apVisible++;
                }
                if (apVisible > 0) {
                    // The same layout rules as drawing, so the bounds the reel stores match the
                    // row on screen.
                    AttrRowLayout ra = AttrRowLayout.of(apVisible);
                    int apRowHeight = ra.rowHeight();
                    int apRowSpacing = ra.rowSpacing();
                    int apYOffset = ra.yOffset();

                    int visIdx = 0;
                    for (int i = 0; i < apAffixes.size(); i++) {
                        if (menu.shouldShowAffix(i)) {
                            if (i == selIdx) {
                                // The bounds are set once and the loop breaks; a selected row that
                                // is hidden gives no bounds.
                                int rowY = contentY + apYOffset + visIdx * apRowSpacing;
                                LuckyGemEffect.setSelectedRowBounds(luckyGemEffectState, selIdx, contentX, rowY,
                                        104, apRowHeight);
                                break;
                            }
                            visIdx++;
                        }
                    }
                }
            }
        }
        // Once the player has taken the result out of slot 2, a completed reel is cleared and the
        // resume flag dropped.
        if (luckyGemEffectState.isCompleted() && menu.getSlot(2).getItem().isEmpty()) {
            luckyGemEffectState.reset();
            hasResumedFromServer = false;
        }
        // The tick comes after every start, resume and reset above, so it runs on this tick's
        // final state. The sound flags are read after it.
        LuckyGemEffect.tick(luckyGemEffectState);
        if (LuckyGemEffect.shouldPlayReelSound(luckyGemEffectState)) {
            playLuckyReelSound();
        }
        if (LuckyGemEffect.shouldPlayLandSound(luckyGemEffectState)) {
            playLuckyLandSound();
        }
        if (LuckyGemEffect.shouldPlayOutcomeSound(luckyGemEffectState)) {
            playLuckyOutcomeSound();
        }
        if (LuckyGemEffect.shouldPlayScrollTickSound(luckyGemEffectState)) {
            playLuckyScrollTickSound();
        }
    }

    /** Starts the Nullifying Gem effect on the picked row of the kept rows. */
    private void triggerConsumeEffect() {
        // This running check keeps the button and the apply edge from starting two nullifying runs
        // for one apply.
        if (NullifyingGemEffect.isRunning(nullifyingGemEffectState)) return;
        if (!takeKeptRows()) return;

        // The layout comes from the frozen row count, so the starting position matches the rows
        // currently on screen.
        AttrRowLayout ra = AttrRowLayout.of(runRows.size());
        int contentX = leftPos + 63;
        // With 3 frozen rows and the third one picked, y is topPos + 6 + 5 + 2 × 10.
        int y = ra.rowY(topPos + 6, runPicked);

        KeptRow p = runRows.get(runPicked);
        // The pieces span the 84-pixel text cell that starts 20 pixels in, after the roll cell.
        // They use the nullifying highlight colour that drawAffixDisplay also gives a selected
        // row.
        List<AffixMarkRender.Piece> pieces = AffixMarkRender.layoutCentered(font, p.origin(), p.value(), p.name(),
                0xFFA3FFF5, contentX + 20, 84f, 0f, ra.affixScale());

        // The effect is given the material slot's position at (39, 20).
        NullifyingGemEffect.setGemSlot(nullifyingGemEffectState, leftPos + 39, topPos + 20);
        // y is the row top and y + textYOffset the text line. keptGem is the single-count copy
        // taken at the last snapshot.
        NullifyingGemEffect.start(nullifyingGemEffectState, font, pieces, ra.affixScale(),
                contentX, y, ra.rowHeight(), y + ra.textYOffset(), keptGem);
    }

    /**
     * Starts the Echo Gem effect on the picked row. An infused gem shows the colour of its stored
     * attribute; an empty one shows the row's category colour and the gem as it will look once the
     * row's modifier is extracted into it.
     */
    private void triggerEchoGemEffect() {
        if (EchoGemEffect.isRunning(echoGemEffectState)) return;
        if (!takeKeptRows()) return;

        AttrRowLayout ra = AttrRowLayout.of(runRows.size());
        int contentX = leftPos + 63;
        int y = ra.rowY(topPos + 6, runPicked);

        KeptRow p = runRows.get(runPicked);
        // keptGem comes from the snapshot, so infused means the gem held data before this apply,
        // not after it.
        ModComponents.EchoGemData echoData = keptGem.get(ModComponents.ECHO_GEM_DATA);
        boolean infused = echoData != null;
        // emptyGem is the gem with its stored attribute removed, and filledGem starts as a plain
        // copy. The effect can then show the gem changing between the two.
        ItemStack emptyGem = keptGem.copy();
        emptyGem.remove(ModComponents.ECHO_GEM_DATA);
        ItemStack filledGem = keptGem.copy();
        int color;
        if (infused) {
            // An infused gem is coloured by the category of the attribute it stores, not by the
            // row it is applied to.
            color = AttributeCategory.fromAttributeId(echoData.storedAffix().attributeId()).getArgbColor();
        } else {
            // An empty gem extracts, so the colour follows the picked row's attribute category.
            // The category colour falls back to grey when the id does not parse.
            color = categoryColor(p.attributeId());
            ModComponents.ClassData cls = keptItem.get(ModComponents.CLASS_DATA);
            // p.index() is the full-list index, so it addresses the class modifier list directly.
            // When the item has fewer modifiers, filledGem stays identical to the gem as it was.
            if (cls != null && p.index() < cls.modifiers().size()) {
                filledGem.set(ModComponents.ECHO_GEM_DATA,
                        new ModComponents.EchoGemData(cls.modifiers().get(p.index())));
            }
        }
        // The echo highlight colour is the same one drawAffixDisplay uses for an echo-selected
        // row, so the hand-over is seamless.
        List<AffixMarkRender.Piece> pieces = AffixMarkRender.layoutCentered(font, p.origin(), p.value(), p.name(),
                0xFFF2FAF8, contentX + 20, 84f, 0f, ra.affixScale());

        // The Warp and Echo starts also pass the roll text, its colour and its scale, so the roll
        // cell travels with the row.
        EchoGemEffect.setGemSlot(echoGemEffectState, leftPos + 39, topPos + 20);
        EchoGemEffect.start(echoGemEffectState, font, infused, color, pieces, ra.affixScale(), p.roll(),
                p.rollColor(), ra.rollScale(), contentX, y, ra.rowHeight(), y + ra.textYOffset(),
                emptyGem, filledGem);
    }

    /** Starts the Warp Gem effect on the picked row of the kept rows. */
    private void triggerWarpGemEffect() {
        // A second start while running is ignored, as with the other row gems.
        if (WarpGemEffect.isRunning(warpGemEffectState)) return;
        if (!takeKeptRows()) return;

        AttrRowLayout ra = AttrRowLayout.of(runRows.size());
        int contentX = leftPos + 63;
        int y = ra.rowY(topPos + 6, runPicked);

        // The picked row is drawn by the effect in the warp highlight colour, matching the idle
        // selected-row colour.
        KeptRow p = runRows.get(runPicked);
        List<AffixMarkRender.Piece> pieces = AffixMarkRender.layoutCentered(font, p.origin(), p.value(), p.name(),
                0xFFF0E4FF, contentX + 20, 84f, 0f, ra.affixScale());

        WarpGemEffect.setGemSlot(warpGemEffectState, leftPos + 39, topPos + 20);
        WarpGemEffect.start(warpGemEffectState, font, pieces, ra.affixScale(), p.roll(), p.rollColor(),
                ra.rollScale(), contentX, y, ra.rowHeight(), y + ra.textYOffset(), keptGem);
    }

    /**
     * Freezes the kept rows for a starting run. Refreshes the snapshot first unless the
     * operation has already been applied; fails when no row is picked.
     */
    private boolean takeKeptRows() {
        // Once applied, the menu already holds the new rows, so the snapshot from before the apply
        // is kept instead of refreshed.
        if (!menu.hasAppliedOperation()) {
            snapshotRows();
        }
        // keptPicked is -1 when nothing is selected or the selected row is hidden, and then no run
        // starts.
        if (keptPicked >= 0 && keptPicked < keptRows.size()) {
            // Sharing the list reference is enough here: snapshotRows always assigns a freshly
            // built list rather than changing the old one, so runRows cannot change under a
            // running effect.
            runRows = keptRows;
            runPicked = keptPicked;
            return true;
        }
        return false;
    }

    /**
     * Hands the rewritten picked row to a run once the result is in the output slot.
     */
    private void handNewLine(GemRun run) {
        // Runs that do not rewrite their picked row never get a new line.
        if (!run.rewritesPicked()) return;
        ItemStack output = menu.getOutputStack();
        // An empty output means the result is not in yet, so there is nothing to lay out.
        if (output.isEmpty()) return;

        KeptRow p;
        if (runPicked >= 0 && runPicked < runRows.size()) {
            p = runRows.get(runPicked);
        } else {
            return;
        }
        List<ArcaneAnvilScreenHandler.AffixDisplayData> now = menu.getAllAffixes();
        // The full-list index is used rather than the visible position, because visibility can
        // differ once the item has changed.
        int scanIdx = p.index();
        if (scanIdx >= now.size()) return;
        // The row is recaptured from the current affix list, so it carries the new value, roll and
        // colour.
        p = keptRow(scanIdx, now.get(scanIdx));

        // The new line uses the frozen row count for its scale, so it fits the layout the run is
        // still drawing.
        AttrRowLayout ra = AttrRowLayout.of(runRows.size());
        run.setNewLine(font, AffixMarkRender.layoutCentered(font, p.origin(), p.value(), p.name(),
                0xFFFFFFFF, leftPos + 63 + 20, 84f,
                0f, ra.affixScale()), p.roll(), p.rollColor());
    }

    /** The category colour of an attribute id, grey when the id does not parse. */
    private static int categoryColor(String attributeId) {
        // tryParse returns null for a malformed id, which gives the grey fallback instead of an
        // exception.
        Identifier id = Identifier.tryParse(attributeId);
        return id == null ? 0xFFAAAAAA
                : AttributeCategory.fromAttributeId(id).getArgbColor();
    }

    /** The gem run currently in progress, if any. */
    private GemRun activeRun() {
        // The checks run in a fixed order, so if several states report running, the nullifying one
        // wins, then echo, then warp, then sigil.
        if (nullifyingGemEffectState.isRunning()) return nullifyingGemEffectState;
        if (echoGemEffectState.isRunning()) return echoGemEffectState;
        if (warpGemEffectState.isRunning()) return warpGemEffectState;
        if (sigilSetEffectState.isRunning()) return sigilSetEffectState;
        return null;
    }

    /**
     * One attribute row, captured with its strings and colours as drawn.
     */
    private record KeptRow(
            int index, String attributeId, double raw,
            String roll, int rollColor,
            String origin, String value, String name, int textColor,
            boolean negative) {}

    /**
     * Captures one row. {@code index} is its place in the full affix list, not among the visible rows.
     */
    private KeptRow keptRow(int index, ArcaneAnvilScreenHandler.AffixDisplayData affix) {
        // Rows that cannot be selected for the current gem are greyed out.
        boolean ghosted = !menu.isAffixSelectable(index)
                && menu.getSpecialType().requiresAffixSelection();
        // The roll text rounds the percent: a roll of 0.754 becomes 75.4, rounds to 75 and shows
        // "75%".
        return new KeptRow(index,
                affix.attributeId(), affix.rawValue(),
                (int) Math.round(affix.rollPercent() * 100.0) + "%",
                ArcaneAnvilVisuals.getRollQualityColor(affix.rollPercent(), affix.isNegative()),
                affix.origin(),
                AttributeFormat.formatValue(affix.attributeId(), affix.rawValue(), affix.isNegative(),
                        affix.operation()),
                AttributeFormat.getDisplayName(affix.attributeId()),
                ghosted ? 0xFF666666 : 0xFFFFFFFF,
                affix.isNegative());
    }

    /** Every row the box shows right now, in display order. */
    private List<KeptRow> visibleRows() {
        // Hidden rows are skipped, but each kept row still records its full-list index.
        List<ArcaneAnvilScreenHandler.AffixDisplayData> affixes = menu.getAllAffixes();
        List<KeptRow> rows = new ArrayList<>();
        for (int i = 0; i < affixes.size(); i++) {
            if (!menu.shouldShowAffix(i)) continue;
            rows.add(keptRow(i, affixes.get(i)));
        }
        return rows;
    }

    /**
     * Remembers the visible rows, which of them is selected, the gem in the material slot and
     * the input item.
     */
    private void snapshotRows() {
        List<ArcaneAnvilScreenHandler.AffixDisplayData> affixes = menu.getAllAffixes();
        int selected = menu.getSelectedAffixIndex();

        // picked becomes the selected row's visible position. With rows 0 to 3, row 1 hidden and
        // row 2 selected, picked is 1. It stays -1 when the selection is hidden or absent.
        int picked = -1;
        int visibleIdx = 0;
        for (int i = 0; i < affixes.size(); i++) {
            if (!menu.shouldShowAffix(i)) continue;
            if (i == selected) picked = visibleIdx;
            visibleIdx++;
        }

        keptRows = visibleRows();
        keptPicked = picked;
        // A single copy is taken, so a stack of gems is kept and drawn as one gem.
        keptGem = menu.getSlot(1).getItem().copyWithCount(1);
        // The input is copied so the Echo and Sigil starts can read its class data as it was
        // before the apply.
        keptItem = menu.getItemStack().copy();
    }

    /**
     * Draws a running gem effect over the attribute box. While closing, the current rows slide
     * from their old positions to the new layout; rows with no old counterpart fade in.
     */
    private void drawGemRun(GemRun run, GuiGraphicsExtractor g, int cx, int cy) {
        // Until the run reports closing, only the frozen rows are drawn; once it closes, the
        // menu's current rows slide or fade in.
        boolean closing = run.isClosing(frameDelta);
        // Current rows are built only while closing, the only phase that draws them.
        List<KeptRow> outgoing = closing ? visibleRows() : List.of();
        // The start layout uses the frozen count and the end layout the current count, so rows can
        // move and rescale between the two.
        AttrRowLayout fromLayout = AttrRowLayout.of(runRows.size());
        AttrRowLayout toLayout = AttrRowLayout.of(outgoing.size());

        // A run that clears the field needs the new boxes drawn under it, or the placeholder when
        // no rows remain.
        if (closing && run.clearsField()) {
            if (outgoing.isEmpty()) {
                drawEmptyPlaceholder(g, cx, cy, "No applicable attributes");
            }
            for (int i = 0; i < outgoing.size(); i++) {
                int y = toLayout.rowY(cy, i);
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, cx, y, 20, toLayout.rowHeight());
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, cx + 20, y, 84, toLayout.rowHeight());
            }
        }
        // Field and halo are drawn before the rows so the text lands on top of them.
        run.renderField(g, frameDelta);
        run.renderHalo(g, frameDelta);

        // Before closing, every frozen row except the picked one is drawn as captured; the picked
        // row is drawn by the run itself.
        if (!closing) {
            for (int i = 0; i < runRows.size(); i++) {
                if (i == runPicked) continue;
                drawKeptRow(g, runRows.get(i), cx, fromLayout.rowY(cy, i),
                        fromLayout.rollScale(), fromLayout.affixScale(), fromLayout.textYOffset(), 1f);
            }
            run.renderPicked(g, font, frameDelta);
            run.renderOver(g, font, frameDelta);
            return;
        }

        // handoff moves matched rows from old to new positions, and arrival fades in rows that
        // have no old counterpart.
        float handoff = run.slideProgress(frameDelta);
        float arrival = run.newRowAlpha(frameDelta);
        // Old rows already matched to a new row.
        boolean[] claimed = new boolean[runRows.size()];
        // This is the picked row's full-list index, used to recognise its rewritten version among
        // the current rows.
        int clearedIndex = runPicked >= 0 && runPicked < runRows.size()
                ? runRows.get(runPicked).index() : -1;
        for (int i = 0; i < outgoing.size(); i++) {
            KeptRow later = outgoing.get(i);
            int opposite = -1;
            // A rewritten picked row slides from the picked position; others match an unclaimed
            // old row with the same attribute and raw value.
            if (run.rewritesPicked() && later.index() == clearedIndex) opposite = runPicked;
            // Old rows are tried in order, and the first unclaimed one with the same attribute and
            // an exactly equal raw value wins. claimed stops two identical new rows from sliding
            // out of the same old row.
            for (int j = 0; j < runRows.size() && opposite < 0; j++) {
                KeptRow earlier = runRows.get(j);
                // The picked old row is excluded from plain matching; it can only be claimed
                // through the rewrite rule above.
                if (j == runPicked || claimed[j] || !earlier.attributeId().equals(later.attributeId())) continue;
                if (earlier.raw() != later.raw()) continue;
                opposite = j;
            }
            float endY = toLayout.rowY(cy, i);
            if (opposite >= 0) {
                claimed[opposite] = true;
                // Example: with 2 frozen rows and 1 current row, old row 1 starts at cy + 20 and
                // the single new row ends at cy + 15. At handoff 0.5 it is drawn at cy + 17.5.
                float startY = fromLayout.rowY(cy, opposite);
                // Scale and text offset are blended with the same handoff, so size and position
                // change together.
                drawKeptRow(g, later, cx, startY + (endY - startY) * handoff,
                        Mth.lerp(handoff, fromLayout.rollScale(), toLayout.rollScale()),
                        Mth.lerp(handoff, fromLayout.affixScale(), toLayout.affixScale()),
                        Mth.lerpInt(handoff, fromLayout.textYOffset(), toLayout.textYOffset()), 1f);
            } else {
                // An unmatched row appears in place at its final position, and only its alpha
                // changes.
                drawKeptRow(g, later, cx, endY,
                        toLayout.rollScale(), toLayout.affixScale(), toLayout.textYOffset(), arrival);
            }
        }
        // renderOver is drawn last, on top of the rows in both phases.
        run.renderOver(g, font, frameDelta);
    }

    /**
     * Captures the drawn attribute rows as pixels, split per row, and hands them to the chaos effect.
     */
    private void chaosRows(int cx, int cy, int h) {
        // The rows and layout are captured outside the callbacks, so both draw and split use the
        // same row count.
        List<KeptRow> rows = visibleRows();
        AttrRowLayout ra = AttrRowLayout.of(rows.size());
        // The GUI scale is rounded to a whole pixel factor. It converts GUI offsets into the
        // captured image's pixel rows.
        int scale = Math.round((float) minecraft.getWindow().getGuiScale());

        // The state is told the rows were requested before capture begins; the pixels arrive later
        // through the second callback.
        ChaosOrbEffect.rowsAsked(chaosOrbEffectState);
        TextPixels.capture(cx, cy, 104, h,
                g -> {
                    // The first callback draws the rows exactly as drawAffixDisplay would, at full
                    // opacity, into the captured 104 by h region.
                    for (int i = 0; i < rows.size(); i++) {
                        drawKeptRow(g, rows.get(i), cx, ra.rowY(cy, i),
                                ra.rollScale(), ra.affixScale(), ra.textYOffset(), 1f);
                    }
                },
                pixels -> {
                    ChaosOrbEffect.Rows out = new ChaosOrbEffect.Rows(rows.size(), ra.rowHeight());
                    int[] tops = new int[rows.size()];
                    for (int i = 0; i < rows.size(); i++) {
                        // Example: 2 rows at GUI scale 3 lie 10 and 20 units below cy, so their
                        // pixel tops are 30 and 60, and each slice is 10 × 3 = 30 pixels tall.
                        tops[i] = (ra.rowY(cy, i) - cy) * scale;
                    }
                    TextPixels.Pixels[] read = TextPixels.split(pixels, tops, ra.rowHeight() * scale);
                    for (int i = 0; i < rows.size(); i++) {
                        KeptRow row = rows.get(i);
                        // Each row's pixels are stored with its negative flag and its GUI y, so
                        // the effect can treat negative rows differently and place each slice
                        // back.
                        out.set(i, ChaosOrbEffect.pixOf(read[i]), row.negative(), ra.rowY(cy, i));
                    }
                    // The filled rows are handed over once, inside the callback, after every slice
                    // is set.
                    ChaosOrbEffect.giveRows(chaosOrbEffectState, out);
                });
    }

    /** {@code alpha} fades the whole line -- text and roll. */
    private void drawKeptRow(GuiGraphicsExtractor g, KeptRow row, int cx, float y,
                             float rollScale, float affixScale, float textYOffset, float alpha) {
        // Example: alpha 0.5 gives 127. Alpha 0.01 gives 2, which is under 5, so the row is
        // skipped entirely.
        int a = Mth.clamp((int) (alpha * 255f), 0, 255);
        if (a < 5) return;
        // The roll is centred in the 20-pixel roll cell. An 18-pixel roll text at scale 0.59 is
        // 10.62 wide, so it starts at cx + 4.69.
        float rolled = font.width(row.roll()) * rollScale;
        g.pose().pushMatrix();
        g.pose().translate(cx + (20f - rolled) / 2f, y + textYOffset);
        g.pose().scale(rollScale, rollScale);
        // The computed alpha replaces the colour's top byte, keeping only its low 24 bits of
        // colour.
        g.text(font, row.roll(), 0, 0, TextInk.opaque((a << 24) | (row.rollColor() & 0xFFFFFF)), true);
        g.pose().popMatrix();
        // Pieces are laid out from the row's captured strings, so a faded row looks the same as
        // when it was captured.
        for (AffixMarkRender.Piece piece : AffixMarkRender.layoutCentered(font,
                row.origin(), row.value(), row.name(),
                row.textColor(), cx + 20,
                84f, 0f, affixScale)) {
            g.pose().pushMatrix();
            g.pose().translate(piece.x(), y + textYOffset);
            g.pose().scale(affixScale, affixScale);
            g.text(font, piece.text(), 0, 0, TextInk.opaque((a << 24) | (piece.color() & 0xFFFFFF)), true);
            g.pose().popMatrix();
        }
    }

    /**
     * The attribute box's row geometry. Beyond four rows everything shrinks, down to half size.
     */
    private record AttrRowLayout(int rowHeight, int rowSpacing, int yOffset, float rollScale, float affixScale, int textYOffset) {
        /**
         * Up to four rows keep full size. Five rows give shrink 0.8, so rows are 8 high, the roll
         * scale is 0.472, the affix scale 0.488 and the text offset 2. From eight rows upwards the
         * shrink stays at 0.5.
         */
        static AttrRowLayout of(int visibleCount) {
            float shrink = visibleCount > 4
                    ? Math.max(0.5f, 4f / visibleCount) : 1f;

            // Casting truncates: 10 × 0.8 is 8, and 3 × 0.8 = 2.4 becomes a text offset of 2.
            int rowH = (int) (10f * shrink);
            int rowGap = (int) (10f * shrink);
            float rollS = 0.59f * shrink;
            float affixS = 0.61f * shrink;
            int textY = (int) (3f * shrink);
            int usedH = visibleCount * rowH;
            // Centres the rows in the 40-pixel box. With 2 rows, usedH is 20 and yOff is 10; with
            // 4 or more rows at their shrunken size it is 0.
            int yOff = (40 - usedH) / 2;
            return new AttrRowLayout(rowH, rowGap, yOff, rollS, affixS, textY);
        }

        int rowY(int contentY, int visibleIdx) {
            // Spacing equals row height, so rows touch with no gap.
            return contentY + yOffset + visibleIdx * rowSpacing;
        }
    }

    /**
     * The reroll starts by waiting for the server's result on the selected affix; the reel itself
     * is resumed in containerTick once the menu reports it.
     */
    private void triggerLuckyRerollEffect() {
        int idx = menu.getSelectedAffixIndex();
        if (idx < 0) return;
        LuckyGemEffect.startWaitingForResult(luckyGemEffectState, idx);
        // The empowered flag is read from the gem still in slot 1 at click time.
        luckyGemEffectState.setEmpowered(LuckyGemItem.isEmpowered(menu.getSlot(1).getItem()));
    }

    private void triggerChaosCreateEffect() {
        // Only the start happens here; containerTick later tells the effect that the result
        // arrived.
        ChaosOrbEffect.start(chaosOrbEffectState);
    }

    private void triggerVoidAbsorbEffect() {
        // Refresh the snapshot unless the result is already in.
        if (!menu.hasAppliedOperation()) snapshotVoidRows();
        // No running check is made here, so the apply edge calls startSnuff again with the same
        // pre-apply snapshot.
        VoidOrbEffect.startSnuff(voidOrbEffectState, voidSnapStars, voidSnapRaws, voidSnapRedRow);
    }

    private void snapshotVoidRows() {
        // Takes per-row star counts and the red-star row for the visible rows only, so they line
        // up with the box's visible order.
        List<ArcaneAnvilScreenHandler.AffixDisplayData> all = menu.getAllAffixes();
        List<Integer> allStars = menu.getAffixStarCounts();
        int redAbs = menu.getAffixRedStar();

        int visible = 0;
        for (int i = 0; i < all.size(); i++) if (menu.shouldShowAffix(i)) visible++;

        int[] stars = new int[visible];
        double[] raws = new double[visible];
        int redIdx = -1;
        for (int i = 0, v = 0; i < all.size(); i++) {
            if (!menu.shouldShowAffix(i)) continue;
            // A row with no entry in the star list gets 0 stars.
            stars[v] = i < allStars.size() ? allStars.get(i) : 0;
            raws[v] = all.get(i).rawValue();
            // The red-star index is converted to a visible position; it stays -1 when that row is
            // hidden or no row is marked.
            if (i == redAbs) redIdx = v;
            v++;
        }
        voidSnapStars = stars;
        voidSnapRaws = raws;
        voidSnapRedRow = redIdx;
    }

    /**
     * Caches the pre-upgrade item so its ghost can fade out during the unlock animation.
     */
    private void triggerConstellationWarpEffect() {
        // The item is cached before startUnlock so the first unlock frame already has its ghost.
        constellationCachedItem = menu.getItemStack().copy();
        ConstellationCoreEffect.startUnlock(constellationCoreEffectState);
    }

    private boolean hasEnoughXp() {
        // Without a client player the button stays inactive.
        if (minecraft == null || minecraft.player == null) return false;
        // The level is compared against the cost as is; a cost of 0 passes for any player level of
        // 0 or more.
        return minecraft.player.experienceLevel >= menu.getXpCost();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // frameDelta is stored here, early in the frame, and read by every effect drawn later in
        // the same frame.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        frameDelta = partialTick;

        int x = leftPos;
        int y = topPos;
        // Slot backgrounds start one pixel up and left of each slot's item position to frame it:
        // the item slot at (10, 20), the material slot at (39, 20) and the result at (25, 53).
        ArcaneAnvilVisuals.drawVanillaBackground(g, x, y, imageWidth, imageHeight);
        ArcaneAnvilVisuals.drawPlayerInventorySlots(g, x, y);
        ArcaneAnvilVisuals.drawSlotBackground(g, x + 10 - 1, y + 20 - 1);
        ArcaneAnvilVisuals.drawSlotBackground(g, x + 39 - 1, y + 20 - 1);
        ArcaneAnvilVisuals.drawSlotBackground(g, x + 25 - 1, y + 53 - 1);

        drawGhostSlotIcons(g, x, y);

        // The "+" sits between the item and material slots, at offset (30, 24).
        int plusX = x + 32 - 2;
        int plusY = y + 20 + 4;
        g.text(font, "+", plusX, plusY, 0xFF404040, false);

        // The arrow sits above the result slot, at offset (30, 40).
        int arrowX = x + 25 + 5;
        int arrowY = y + 44 - 4;
        g.text(font, "↓", arrowX, arrowY, 0xFF404040, false);

        // The attribute box is drawn at offset (63, 6), and the XP cost and description sit below
        // it.
        drawAffixDisplay(g, x + 63, y + 6, mouseX, mouseY);
        drawXpCost(g, x, y);
        drawOperationDescription(g, x, y);

        // The ghost preview is drawn last in the background so it sits over the result slot's
        // background.
        drawGhostPreview(g, x, y);
    }

    /**
     * Ghost icons only hint at what belongs in each empty slot; once a slot is filled its icon
     * disappears.
     */
    private void drawGhostSlotIcons(GuiGraphicsExtractor g, int x, int y) {
        if (!menu.hasItem()) {
            ArcaneAnvilVisuals.drawItemSlotGhost(g, x + 10, y + 20);
        }
        if (!menu.hasMaterial()) {
            ArcaneAnvilVisuals.drawMaterialSlotGhost(g, x + 39, y + 20);
        }
    }

    /**
     * Draws the 104 by 40 attribute box, choosing one owner in this order: a running gem effect,
     * the empty placeholder, the chaos idle or running view, the no-attributes placeholder, the
     * constellation view, the lucky-gem reel, and finally the ordinary rows with any gem field,
     * highlights and void overlays.
     */
    private void drawAffixDisplay(GuiGraphicsExtractor g, int contentX, int contentY, int mouseX, int mouseY) {
        boolean hasItem = menu.hasItem();
        // An output counts as content, so the box stays populated while the result waits in slot 2
        // even after the input slot empties.
        boolean hasApplied = !menu.getOutputStack().isEmpty();

        int h = 40;
        // Bounds and gem slot positions are set every frame, before any early return, so the
        // states always hold the current screen coordinates, including after a resize.
        NullifyingGemEffect.setPanelBounds(nullifyingGemEffectState, contentX, contentY, 104, h);
        VoidOrbEffect.setPanelBounds(voidOrbEffectState, contentX, contentY, 104, h);
        ConstellationCoreEffect.setPanelBounds(constellationCoreEffectState, contentX, contentY, 104, h);
        EchoGemEffect.setPanelBounds(echoGemEffectState, contentX, contentY, 104, h);
        LuckyGemEffect.setFrameDelta(luckyGemEffectState, frameDelta);
        int gemSlotX = leftPos + 39;
        int gemSlotY = topPos + 20;
        NullifyingGemEffect.setGemSlot(nullifyingGemEffectState, gemSlotX, gemSlotY);
        EchoGemEffect.setGemSlot(echoGemEffectState, gemSlotX, gemSlotY);
        WarpGemEffect.setPanelBounds(warpGemEffectState, contentX, contentY, 104, h);
        WarpGemEffect.setGemSlot(warpGemEffectState, gemSlotX, gemSlotY);
        SigilSetEffect.setPanelBounds(sigilSetEffectState, contentX, contentY, 104, h);
        SigilSetEffect.setGemSlot(sigilSetEffectState, gemSlotX, gemSlotY);

        // A running gem effect takes over the whole box.
        GemRun flying = activeRun();
        // A gem run owns the whole box and returns early, so nothing else below draws during a
        // run.
        if (flying != null) {
            drawGemRun(flying, g, contentX, contentY);
            return;
        }

        if (!hasItem && !hasApplied) {
            drawEmptyPlaceholder(g, contentX, contentY, "Insert a class item");
            return;
        }

        SpecialItemType gemType = menu.getSpecialType();
        // The chaos idle view shows only while the orb is in the slot and not yet applied; once it
        // fires, the running view takes over.
        boolean chaosClickTarget = gemType == SpecialItemType.CHAOS_ORB && !menu.hasAppliedOperation();
        boolean chaosFiring = ChaosOrbEffect.isRunning(chaosOrbEffectState);
        boolean voidClickTarget = gemType == SpecialItemType.VOID_ORB
                && !menu.hasAppliedOperation();
        boolean voidAbsorbing = voidOrbEffectState.isAbsorbing();
        boolean constellationClickTarget = gemType == SpecialItemType.CONSTELLATION_CORE
                && !menu.hasAppliedOperation();
        boolean constellationUnlocking = constellationCoreEffectState.isUnlocking();

        ChaosOrbEffect.setPanelBounds(chaosOrbEffectState, contentX, contentY, 104, h);
        if (chaosClickTarget && !chaosFiring) {
            ChaosOrbEffect.renderIdle(chaosOrbEffectState, g, font, frameDelta);
            return;
        }
        if (chaosFiring) {
            // Row pixels are captured only on frames where the effect asks for them, not every
            // frame.
            if (ChaosOrbEffect.wantsRows(chaosOrbEffectState)) {
                chaosRows(contentX, contentY, h);
            }
            ChaosOrbEffect.renderRunning(chaosOrbEffectState, g, font, frameDelta);
            return;
        }

        List<ArcaneAnvilScreenHandler.AffixDisplayData> allAffixes = menu.getAllAffixes();

        int totalVisible = 0;
        for (int i = 0; i < allAffixes.size(); i++) {
            if (menu.shouldShowAffix(i)) totalVisible++;
        }

        // This placeholder shows when an item is present but every row is hidden.
        if (totalVisible == 0) {
            drawEmptyPlaceholder(g, contentX, contentY, "No applicable attributes");
            return;
        }

        AttrRowLayout ra = AttrRowLayout.of(totalVisible);
        int rowHeight = ra.rowHeight();
        int rowSpacing = ra.rowSpacing();
        float scale = ra.rollScale();
        float affixScale = ra.affixScale();
        int textYOffset = ra.textYOffset();
        int yOffset = ra.yOffset();

        int selectedIdx = menu.getSelectedAffixIndex();
        // This reset happens only when drawing reaches this point; the earlier returns leave the
        // previous value in place.
        hoveredAffixIndex = -1;

        // Each flag says whether that gem's field is showing; the four drive which backgrounds,
        // highlights and colours are used below.
        boolean nullifyReveal = NullifyingGemEffect.showsField(nullifyingGemEffectState);
        boolean echoReveal = EchoGemEffect.showsField(echoGemEffectState);
        boolean warpReveal = WarpGemEffect.showsField(warpGemEffectState);
        boolean sigilReveal = SigilSetEffect.showsField(sigilSetEffectState);

        boolean renderVoid = voidClickTarget || voidAbsorbing;
        boolean renderConstellation = constellationClickTarget || constellationUnlocking;

        // The constellation view returns before the row loop, so while it shows, the rows
        // themselves are not drawn.
        if (renderConstellation) {
            ConstellationCoreEffect.renderBackground(constellationCoreEffectState, g);
            ConstellationCoreEffect.renderStars(constellationCoreEffectState, g);
            ItemStack current = menu.getItemStack();
            ConstellationCoreEffect.renderItemWithStar(constellationCoreEffectState, g, font, current);
            int itemCenterX = ConstellationCoreEffect.getItemCenterX(constellationCoreEffectState);
            int itemCenterY = ConstellationCoreEffect.getItemCenterY(constellationCoreEffectState);
            if (constellationUnlocking) {
                ItemStack ghost = constellationCachedItem.isEmpty() ? current : constellationCachedItem;
                // The ghost fades linearly and is gone at 75 % progress: at progress 0.3 it is 1 -
                // 0.3 / 0.75 = 0.6.
                float ghostFade = Math.max(0f, 1f - constellationCoreEffectState.getUnlockProgress() / 0.75f);
                if (ghostFade > 0.01f && !ghost.isEmpty()) {
                    GhostItems.draw(g, ghost, itemCenterX, itemCenterY, 1.0f, 1.0f, 1.0f, ghostFade);
                }
            } else {
                // Outside the unlock animation the current item is drawn normally at the effect's
                // centre point.
                g.item(current, itemCenterX, itemCenterY);
            }
            if (constellationUnlocking) {
                ConstellationCoreEffect.renderUnlockEffect(constellationCoreEffectState, g);
            }
            return;
        }

        // Selecting covers the gem being in the slot and the states still selecting or waiting, so
        // the highlight outlives the gem's removal.
        boolean luckyGemSelecting = gemType == SpecialItemType.LUCKY_GEM
                    || luckyGemEffectState.isSelecting()
                    || luckyGemEffectState.isWaitingForResult();
        // The reel takes over while it plays, while it holds a completed result, or while it is
        // waiting and the server already has a result to show.
        boolean luckyGemReel = luckyGemEffectState.isStillPlaying()
                || luckyGemEffectState.isCompleted()
                || (luckyGemEffectState.isWaitingForResult() && menu.hasLuckyGemResultToShow());
        LuckyGemEffect.setPanelBounds(luckyGemEffectState, contentX, contentY, 104, h);
        if (luckyGemReel) {
            int reelSelectedIdx = luckyGemEffectState.getSelectedAffixIndex();
            String attrDisplay = "";
            // The reel's own selected index is used rather than the menu's, and an out-of-range
            // index leaves the text empty.
            if (reelSelectedIdx >= 0 && reelSelectedIdx < allAffixes.size()) {
                ArcaneAnvilScreenHandler.AffixDisplayData reelAffix = allAffixes.get(reelSelectedIdx);
                attrDisplay = AttributeFormat.getFullDisplay(reelAffix.attributeId(), reelAffix.rawValue(), reelAffix.isNegative(), reelAffix.operation());
            }
            // The reel owns the whole box while it plays or holds its result.
            LuckyGemEffect.renderReelAnimation(luckyGemEffectState, g, font, attrDisplay,
                    contentX, contentY, 104, h);
            return;
        }

        // Read once per frame rather than per row.
        List<Integer> voidStars = renderVoid ? menu.getAffixStarCounts() : Collections.emptyList();
        // The red-star row is a full-list index here and is compared with i further down.
        int voidRed = renderVoid ? menu.getAffixRedStar() : -1;

        if (renderVoid) {
            VoidOrbEffect.renderField(voidOrbEffectState, g, frameDelta);

            // The y positions are computed from the same layout as the row loop, so the void
            // effect's fading boxes sit exactly under the rows.
            int[] rowYs = new int[totalVisible];
            for (int v = 0; v < totalVisible; v++) {
                rowYs[v] = contentY + yOffset + v * rowSpacing;
            }
            // 20 and 84 are the roll cell and text cell widths, matching the normal row
            // backgrounds.
            VoidOrbEffect.renderBoxesFading(voidOrbEffectState, g, rowYs, rowHeight, 20, 84, frameDelta);
        }

        // Row boxes are drawn unless a gem field hides them or the void effect draws its own.
        boolean holdNullify = nullifyReveal && !NullifyingGemEffect.boxesShowThrough(nullifyingGemEffectState, frameDelta);
        boolean holdEcho = echoReveal && !EchoGemEffect.boxesShowThrough(echoGemEffectState, frameDelta);
        boolean holdWarp = warpReveal && !WarpGemEffect.boxesShowThrough(warpGemEffectState, frameDelta);
        boolean holdSigil = sigilReveal && !SigilSetEffect.boxesShowThrough(sigilSetEffectState, frameDelta);

        // Plain row backgrounds are drawn only when no gem field hides them and the void effect is
        // not drawing its own.
        if (!holdNullify && !holdEcho && !holdWarp && !holdSigil && !renderVoid && !renderConstellation) {
            int cellX = contentX;
            int cellW = 20;
            int textCellX = contentX + 20;
            int textCellW = 84;
            for (int rowIdx = 0; rowIdx < totalVisible; rowIdx++) {
                int rowY = contentY + yOffset + rowIdx * rowSpacing;
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, cellX, rowY, cellW, rowHeight);
                ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, textCellX, rowY, textCellW, rowHeight);
            }
        }

        if (nullifyReveal) {
            NullifyingGemEffect.renderField(nullifyingGemEffectState, g, frameDelta);
        }

        if (echoReveal || warpReveal || sigilReveal) {
            // pickedY stays -1 when the selected row is hidden or absent, and the effects receive
            // that value.
            int pickedY = -1;
            int visIdx = 0;
            for (int i = 0; i < allAffixes.size(); i++) {
                if (!menu.shouldShowAffix(i)) continue;
                if (i == selectedIdx) pickedY = contentY + yOffset + visIdx * rowSpacing;
                visIdx++;
            }
            if (echoReveal) {
                ModComponents.EchoGemData echoData = menu.getSlot(1).getItem().get(ModComponents.ECHO_GEM_DATA);
                int storedColor = echoData != null
                        ? AttributeCategory.fromAttributeId(echoData.storedAffix().attributeId()).getArgbColor() : 0;
                // An infused gem colours the field with its stored category. An empty gem uses the
                // selected row's category, or a fixed pale tint when no row is selected.
                int fieldColor = echoData != null ? storedColor
                        : selectedIdx >= 0 && selectedIdx < allAffixes.size()
                        ? categoryColor(allAffixes.get(selectedIdx).attributeId()) : 0xFFC9DBD6;
                EchoGemEffect.setIdle(echoGemEffectState, pickedY, rowHeight, fieldColor, echoData != null, storedColor);
                echoGemEffectState.renderField(g, frameDelta);
            }
            if (warpReveal) {
                WarpGemEffect.setIdle(warpGemEffectState, pickedY, rowHeight);
                warpGemEffectState.renderField(g, frameDelta);
            }
            if (sigilReveal) {
                SigilSetEffect.setIdle(sigilSetEffectState, pickedY, rowHeight);
                sigilSetEffectState.renderField(g, frameDelta);
            }
        }

        for (int visibleIdx = 0, i = 0; i < allAffixes.size(); i++) {
            if (!menu.shouldShowAffix(i)) continue;
            int rowY = contentY + yOffset + visibleIdx * rowSpacing;
            if (renderConstellation) {
                int lineColor = 0x20102030;
                g.fill(contentX, rowY - 1, contentX + 104, rowY, lineColor);
                g.fill(contentX, rowY + rowHeight - 2, contentX + 104, rowY + rowHeight - 1, lineColor);
            }
            visibleIdx++;
        }

        // visibleIdx advances only for shown rows, so positions stay packed while i keeps the
        // full-list index for the menu calls.
        for (int visibleIdx = 0, i = 0; i < allAffixes.size(); i++) {
            if (!menu.shouldShowAffix(i)) continue;
            ArcaneAnvilScreenHandler.AffixDisplayData affix = allAffixes.get(i);

            int slotY = contentY + yOffset + visibleIdx * rowSpacing;
            int slotX = contentX;
            int slotWidth = 104;
            int slotHeight = rowHeight;
            int rollSlotWidth = 20;
            int textSlotX = contentX + 20;
            int textSlotWidth = 84;

            // Hit tests are half-open: a row 10 high starting at y 16 covers mouse y 16 to 25.
            boolean hovered = mouseX >= slotX && mouseX < slotX + slotWidth
                    && mouseY >= slotY && mouseY < slotY + slotHeight;
            // Only selectable rows can become the right-click target.
            if (hovered && menu.isAffixSelectable(i)) {
                hoveredAffixIndex = i;
            }
            boolean selected = i == selectedIdx;
            boolean selectable = menu.isAffixSelectable(i);

            // A selected row's highlight comes from whichever gem field is showing; otherwise the
            // default cyan pulse is drawn.
            if (selected) {
                if (nullifyReveal) {
                    NullifyingGemEffect.renderPickedBand(nullifyingGemEffectState, g, slotX, slotY, slotWidth, slotHeight, frameDelta);
                } else if (luckyGemSelecting) {
                    LuckyGemEffect.setSelectedRowBounds(luckyGemEffectState, i, slotX, slotY, slotWidth, slotHeight);
                    LuckyGemEffect.renderSelectionHighlight(luckyGemEffectState, g, slotX, slotY, slotWidth, slotHeight);
                } else if (echoReveal) {
                    EchoGemEffect.renderPickedBand(echoGemEffectState, g, slotX, slotY, slotWidth, slotHeight, frameDelta);
                } else if (warpReveal) {
                    WarpGemEffect.renderPickedBand(warpGemEffectState, g, slotX, slotY, slotWidth, slotHeight, frameDelta);
                } else if (sigilReveal) {
                    SigilSetEffect.renderPickedBand(sigilSetEffectState, g, slotX, slotY, slotWidth, slotHeight, frameDelta);
                } else {
                    // The pulse alpha swings between 40 and 120. At 0.4 radians per tick a full
                    // cycle takes about 15.7 ticks.
                    int alpha = (int) (80.0 + 40.0 * Math.sin(animationTime * 4.0f));
                    int activeColor = (alpha << 24) | 0x44DDFF;
                    int borderInset = 1;
                    // The inner fill is inset by one pixel, and solid one-pixel bars are drawn top
                    // and bottom, separately for the roll cell and the text cell.
                    g.fill(slotX + borderInset, slotY + borderInset, slotX + rollSlotWidth - borderInset, slotY + slotHeight - borderInset, activeColor);
                    g.fill(slotX, slotY, slotX + rollSlotWidth, slotY + borderInset, 0xFF44DDFF);
                    g.fill(slotX, slotY + slotHeight - borderInset, slotX + rollSlotWidth, slotY + slotHeight, 0xFF44DDFF);
                    g.fill(textSlotX + borderInset, slotY + borderInset, textSlotX + textSlotWidth - borderInset, slotY + slotHeight - borderInset, activeColor);
                    g.fill(textSlotX, slotY, textSlotX + textSlotWidth, slotY + borderInset, 0xFF44DDFF);
                    g.fill(textSlotX, slotY + slotHeight - borderInset, textSlotX + textSlotWidth, slotY + slotHeight, 0xFF44DDFF);
                }
            } else if (hovered && selectable) {
                // Hover tints follow the same gem priority as the selected highlight, and are
                // drawn only over selectable rows.
                if (nullifyReveal) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + slotHeight - 1, 0x5A1A4D5C);
                } else if (luckyGemSelecting) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + slotHeight - 1, 0x30FFD700);
                } else if (echoReveal) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + slotHeight - 1, 0x3C3E5E62);
                } else if (warpReveal) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + slotHeight - 1, 0x4647118B);
                } else if (sigilReveal) {
                    g.fill(slotX + 1, slotY + 1, slotX + slotWidth - 1, slotY + slotHeight - 1, 0x3C53408B);
                } else {
                    // The default hover tints both cells, leaving a one-pixel border around each.
                    int hoverColor = 0x4088AAFF;
                    g.fill(slotX + 1, slotY + 1, slotX + rollSlotWidth - 1, slotY + slotHeight - 1, hoverColor);
                    g.fill(textSlotX + 1, slotY + 1, textSlotX + textSlotWidth - 1, slotY + slotHeight - 1, hoverColor);
                }
            }

            // The roll is rounded the same way as in keptRow, so captured and live rows show the
            // same text.
            int displayRoll = (int) Math.round(affix.rollPercent() * 100);
            int rollColor = ArcaneAnvilVisuals.getRollQualityColor(affix.rollPercent(), affix.isNegative());
            String rollText = displayRoll + "%";
            float rollWidth = font.width(rollText) * scale;
            float rollX = slotX + (rollSlotWidth - rollWidth) / 2f;

            // In place of the roll text, a selected row shows the nullifying mark or, while lucky
            // selecting, a die.
            if (nullifyReveal && selected) {
                NullifyingGemEffect.renderMark(nullifyingGemEffectState, g, slotX, slotY, slotHeight, frameDelta);
            } else if (luckyGemSelecting && selected) {
                float pipCenterX = slotX + rollSlotWidth / 2f;
                float pipCenterY = slotY + slotHeight / 2f;
                LuckyGemEffect.renderDie(g, pipCenterX, pipCenterY, false);
            } else {
                g.pose().pushMatrix();
                g.pose().translate(rollX, slotY + textYOffset);
                g.pose().scale(scale, scale);
                g.text(font, rollText, 0, 0, TextInk.opaque(rollColor), true);
                g.pose().popMatrix();
            }

            // The selected-row text colours match the colours each trigger method lays its pieces
            // out in, so the start of a run does not jump in colour.
            int textColor;
            if (selected) {
                if (nullifyReveal) {
                    textColor = 0xFFA3FFF5;
                } else if (luckyGemSelecting) {
                    textColor = 0xFFFFD85C;
                } else if (echoReveal) {
                    textColor = 0xFFF2FAF8;
                } else if (warpReveal) {
                    textColor = 0xFFF0E4FF;
                } else if (sigilReveal) {
                    textColor = 0xFFFFF0C8;
                } else {
                    textColor = 0xFF44DDFF;
                }
            } else if (renderVoid) {
                textColor = VoidOrbEffect.getAffixTextColor(voidOrbEffectState, affix.isNegative(), frameDelta);
            } else if (renderConstellation) {
                textColor = ConstellationCoreEffect.getAffixTextColor(constellationCoreEffectState, affix.isNegative());
            } else if (!selectable && gemType.requiresAffixSelection()) {
                textColor = 0xFF666666;
            } else {
                textColor = 0xFFFFFFFF;
            }

            String attrName = AttributeFormat.getDisplayName(affix.attributeId());
            // While the lucky-gem result is awaited, the selected row shows a die and the name only.
            boolean waitingLuckyPip = luckyGemSelecting && selected && luckyGemEffectState.isWaitingForResult();
            String formattedValue;
            String passedName;
            if (waitingLuckyPip) {
                formattedValue = "";
                passedName = attrName;
            } else if (renderVoid) {
                // The void effect can show an animated raw value for each visible row, and that
                // value is what gets formatted.
                double shown = VoidOrbEffect.displayedRaw(voidOrbEffectState, visibleIdx, affix.rawValue(), frameDelta);
                formattedValue = AttributeFormat.formatValue(affix.attributeId(), shown, affix.isNegative(), affix.operation());
                passedName = attrName;
            } else {
                formattedValue = AttributeFormat.formatValue(affix.attributeId(), affix.rawValue(), affix.isNegative(), affix.operation());
                passedName = attrName;
            }

            // Space kept free for the void stars on this row.
            float voidReserve = renderVoid
                    ? VoidOrbEffect.starReserve(voidOrbEffectState, visibleIdx, frameDelta) : 0f;
            if (waitingLuckyPip) {
                // The name and a 10-pixel die area are centred together. A 50-pixel name at scale
                // 0.61 is 30.5 wide, so pendingX is textSlotX + (84 - 30.5 - 10) / 2 = textSlotX +
                // 21.75.
                float pendingX = textSlotX + (textSlotWidth - font.width(passedName) * affixScale - 10f) / 2f;
                float dieCenterY = slotY + slotHeight / 2f;
                LuckyGemEffect.renderDie(g, pendingX + 3.5f,
                        dieCenterY, LuckyGemEffect.dieTurned(luckyGemEffectState));
                g.pose().pushMatrix();
                g.pose().translate(pendingX + 10f, slotY + textYOffset);
                g.pose().scale(affixScale, affixScale);
                g.text(font, passedName, 0, 0, TextInk.opaque(textColor), true);
                g.pose().popMatrix();
            } else {
                // voidReserve keeps space free on the right for the void stars, and the pieces are
                // centred in what is left.
                AffixMarkRender.drawCentered(g, font, affix.origin(), formattedValue, passedName,
                        textColor, textSlotX, textSlotWidth, voidReserve, slotY + textYOffset, affixScale, true);
            }

            if (renderVoid) {
                // A row missing from the star list gets 0 stars, and the red star is matched by
                // full-list index.
                int stars = i < voidStars.size() ? voidStars.get(i) : 0;
                VoidOrbEffect.renderStars(voidOrbEffectState, g, font, visibleIdx, stars,
                        i == voidRed, textSlotX, slotY, textSlotWidth, frameDelta);
            }
            visibleIdx++;
        }

        if (renderVoid) {
            // The wave is drawn after all rows so it passes over them.
            VoidOrbEffect.renderWave(voidOrbEffectState, g, frameDelta);
        }

        // Halos and dice particles come last, above the rows and highlights.
        if (nullifyReveal) {
            NullifyingGemEffect.renderHalo(nullifyingGemEffectState, g, frameDelta);
        }

        if (luckyGemSelecting && selectedIdx >= 0) {
            LuckyGemEffect.renderDiceParticles(luckyGemEffectState, g, font);
        }

        if (echoReveal) {
            echoGemEffectState.renderHalo(g, frameDelta);
        }
        if (warpReveal) {
            warpGemEffectState.renderHalo(g, frameDelta);
        }
        if (sigilReveal) {
            sigilSetEffectState.renderHalo(g, frameDelta);
        }
    }

    /**
     * The message is drawn at scale 0.61 around the box's centre line. Offsetting by half its
     * unscaled width inside the scaled pose centres it.
     */
    private void drawEmptyPlaceholder(GuiGraphicsExtractor g, int x, int y, String message) {
        int w = 104;
        int h = 40;
        ArcaneAnvilVisuals.drawEnchantingSlotBackground(g, x, y, w, h);
        float textCenterX = x + 52f;
        float textCenterY = y + h / 2f - 4f;
        g.pose().pushMatrix();
        g.pose().translate(textCenterX, textCenterY);
        g.pose().scale(0.61f, 0.61f);
        int textWidth = font.width(message);
        g.text(font, message, -textWidth / 2, 0, 0xFF666666, false);
        g.pose().popMatrix();
    }

    private void drawGhostPreview(GuiGraphicsExtractor g, int x, int y) {
        // The ghost is drawn only when the menu asks for it and provides a non-empty item.
        if (!menu.shouldShowGhostPreview()) return;
        ItemStack ghost = menu.getGhostPreviewItem();
        if (ghost.isEmpty()) return;
        ArcaneAnvilVisuals.drawGhostPreviewItem(g, ghost, x + 25, y + 53, animationTime);
    }

    private void drawXpCost(GuiGraphicsExtractor g, int x, int y) {
        // Without an input item there is no cost to show.
        if (!menu.hasItem()) return;

        int xpCost = menu.getXpCost();
        int textCenterX = x + 63 + 54 + 4;
        int textCenterY = y + 54 + 2;
        // A negative cost shows the red "Too Expensive!" warning; a cost of 0 draws nothing.
        if (xpCost < 0) {
            // Too expensive — show red warning
            g.pose().pushMatrix();
            g.pose().translate(textCenterX, textCenterY);
            g.pose().scale(0.68f, 0.68f);
            g.text(font, "Too Expensive!", 0, 0, 0xFFFF5555, true);
            g.pose().popMatrix();
            return;
        }
        if (xpCost <= 0) return;

        // A positive cost is green when the player's level covers it and red otherwise, as in "5
        // Levels".
        int color = hasEnoughXp() ? 0xFF55FF55 : 0xFFFF5555;
        String text = xpCost + " Levels";
        g.pose().pushMatrix();
        g.pose().translate(textCenterX, textCenterY);
        g.pose().scale(0.78f, 0.78f);
        g.text(font, text, 0, 0, TextInk.opaque(color), true);
        g.pose().popMatrix();
    }

    private void drawOperationDescription(GuiGraphicsExtractor g, int x, int y) {
        SpecialItemType type = menu.getSpecialType();
        if (type == SpecialItemType.NONE) return;

        String description = type.getDescription();
        int color = 0xFF888888;

        // An infused Echo Gem over an item that already received an echo cannot be applied.
        if (type == SpecialItemType.ECHO_GEM
                && menu.getSlot(1).getItem().has(ModComponents.ECHO_GEM_DATA)) {
            ModComponents.AnvilUsesData usesData = menu.getItemStack().get(ModComponents.ANVIL_USES);
            if (usesData != null && usesData.echoApplied()) {
                description = "Already echo-infused";
                color = 0xFFDD6633;
            }
        }

        int textX = x + 63;
        int textY = y + 54 + 12 + 4;

        // Lines wrap at 167 unscaled pixels, about 107 pixels on screen at scale 0.64.
        List<FormattedCharSequence> lines = this.font.split(Component.literal(description), 167);
        float descScale = 0.64f;

        g.pose().pushMatrix();
        g.pose().translate(textX, textY);
        g.pose().scale(descScale, descScale);
        for (int i = 0; i < lines.size(); i++) {
            // Each line is 9 unscaled pixels below the last, so about 5.76 pixels on screen.
            g.text(font, lines.get(i), 0, i * 9, TextInk.opaque(color), false);
        }
        g.pose().popMatrix();
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The title is drawn here with its own text and centring at y -12; the inventory caption
        // uses the vanilla label position.
        String titleText = "Arcane Anvil";
        int titleWidth = this.font.width(titleText);
        g.text(this.font, titleText, (imageWidth - titleWidth) / 2, -12, 0xFF404040, false);
        g.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Attribute values on this screen use the anvil's decimal precision.
        AttributeFormat.setContextDecimals(SettingsManager.getAnvilDecimals());
        // Vanilla rendering runs between the precision setting and the lucky-gem particles, so the
        // particles draw over the screen.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (luckyGemEffectState.isStillPlaying()) {
            LuckyGemEffect.renderTrailParticles(luckyGemEffectState, g, font);
        }
        // Celebration particles are drawn every frame; the state decides whether any exist.
        LuckyGemEffect.renderCelebrationParticles(luckyGemEffectState, g, font);

        // Custom tooltips come last, after all screen content.
        drawCustomTooltips(g, mouseX, mouseY);
    }

    /**
     * Suppresses the vanilla tooltip over the result slot while the lucky-gem reel is playing,
     * waiting or completed; {@link #drawCustomTooltips} draws its own there.
     */
    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // While the reel is playing, waiting or completed, the vanilla result-slot tooltip is
        // skipped.
        if ((luckyGemEffectState.isStillPlaying() || luckyGemEffectState.isWaitingForResult()
                || luckyGemEffectState.isCompleted())
                && this.hoveredSlot != null && this.hoveredSlot.index == 2) return;
        super.extractTooltip(g, mouseX, mouseY);
    }

    /** Slots are locked while the reel plays or waits, or while the menu locks the item. */
    private boolean areSlotsLocked() {
        // A lock covers the reel playing, the reel waiting, or the menu locking the item.
        return luckyGemEffectState.isStillPlaying() || luckyGemEffectState.isWaitingForResult()
                || menu.isItemLocked();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (areSlotsLocked()) {
            // While locked, a right-click on a selectable row is swallowed, and other clicks go to
            // vanilla handling, where slotClicked filters the anvil slots.
            if (button == 1 && hoveredAffixIndex >= 0) return true;
            return super.mouseClicked(event, doubleClick);
        }
        // Button 1 on a hovered selectable row selects it. The id is offset by 100 from the affix
        // index, so row 3 sends 103, keeping it clear of apply id 0.
        if (button == 1 && hoveredAffixIndex >= 0) {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + hoveredAffixIndex);
                playSelectSound();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.keycode();
        int modifiers = event.modifiers();
        if (areSlotsLocked()) {
            // While locked every key is consumed except key code 41, which is passed on to the
            // vanilla handler.
            if (keyCode == 41) {
                return super.keyPressed(event);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ContainerInput containerInput) {
        // Swallow clicks on the anvil's slots (0-2) while they are locked.
        if (areSlotsLocked() && slotId >= 0 && slotId <= 2) return;
        // Player inventory slots stay clickable during a lock.
        super.slotClicked(slot, slotId, mouseButton, containerInput);
    }

    private void drawCustomTooltips(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Tooltips are tried in priority order and the first match returns, so at most one tooltip
        // is set per frame.
        int gx = leftPos;
        int gy = topPos;

        // Preview tooltip when hovering ghost
        if (menu.shouldShowGhostPreview()) {
            int ghostSlotX = gx + 25;
            int ghostSlotY = gy + 53;
            // Slot hit boxes are 18 by 18, starting at the slot's item position.
            if (mouseX >= ghostSlotX && mouseX < ghostSlotX + 18 && mouseY >= ghostSlotY && mouseY < ghostSlotY + 18) {
                ItemStack ghostItem = menu.getGhostPreviewItem();
                if (!ghostItem.isEmpty()) {
                    // Chaos and Lucky Gem previews get custom text; any other special item shows
                    // the ghost item's normal tooltip.
                    if (menu.getSpecialType() == SpecialItemType.CHAOS_ORB) {
                        drawChaosPreviewTooltip(g, ghostItem, mouseX, mouseY);
                    } else if (menu.getSpecialType() == SpecialItemType.LUCKY_GEM) {
                        drawLuckyGemPreviewTooltip(g, ghostItem, mouseX, mouseY);
                    } else {
                        g.setTooltipForNextFrame(font, ghostItem, mouseX, mouseY);
                    }
                    return;
                }
            }
        }

        // While the reel is playing, waiting or completed, the result slot gets the lucky-gem tooltip.
        if ((luckyGemEffectState.isStillPlaying() || luckyGemEffectState.isWaitingForResult()
                || luckyGemEffectState.isCompleted())
                && hoveredSlot != null && hoveredSlot.index == 2) {
            // An empty slot 2 falls through to the later tooltips.
            ItemStack resultItem = menu.getSlot(2).getItem();
            if (!resultItem.isEmpty()) {
                drawLuckyGemPreviewTooltip(g, resultItem, mouseX, mouseY);
                return;
            }
        }

        // The hint tooltips for empty slots appear only when the cursor carries nothing.
        boolean cursorEmpty = menu.getCarried().isEmpty();

        // Item slot tooltip when hovering over input slot showing what items are accepted
        if (cursorEmpty && !menu.hasItem()) {
            int itemSlotX = gx + 10;
            int itemSlotY = gy + 20;
            if (mouseX >= itemSlotX && mouseX < itemSlotX + 18 && mouseY >= itemSlotY && mouseY < itemSlotY + 18) {
                List<Component> tooltipLines = new ArrayList<>();
                tooltipLines.add(Component.literal("§eThe item"));
                tooltipLines.add(Component.literal("§7Place a class weapon or armor"));
                g.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
                return;
            }
        }

        // Material slot tooltip when hovering over gem slot
        if (cursorEmpty && !menu.hasMaterial()) {
            int gemSlotX = gx + 39;
            int gemSlotY = gy + 20;
            if (mouseX >= gemSlotX && mouseX < gemSlotX + 18 && mouseY >= gemSlotY && mouseY < gemSlotY + 18) {
                List<Component> tooltipLines = new ArrayList<>();
                tooltipLines.add(Component.literal("§eThe gem or orb"));
                tooltipLines.add(Component.literal("§7Place a gem or orb:"));
                tooltipLines.add(Component.literal("§8Nullifying Gem: Remove negative attribute"));
                tooltipLines.add(Component.literal("§8Lucky Gem: Reroll attribute value"));
                tooltipLines.add(Component.literal("§8Echo Gem: Copy a positive attribute (extract, then apply)"));
                tooltipLines.add(Component.literal("§8Warp Gem: Overwrite a positive attribute"));
                tooltipLines.add(Component.literal("§8Chaos Orb: Reroll all attributes"));
                tooltipLines.add(Component.literal("§8Void Orb: Reset to level 0"));
                tooltipLines.add(Component.literal("§8Constellation Core: Unlock level 4"));
                g.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
                return;
            }
        }

        // Output slot tooltip when empty
        if (cursorEmpty && menu.getOutputStack().isEmpty() && !menu.shouldShowGhostPreview()) {
            int outputSlotX = gx + 25;
            int outputSlotY = gy + 53;
            if (mouseX >= outputSlotX && mouseX < outputSlotX + 18 && mouseY >= outputSlotY && mouseY < outputSlotY + 18) {
                List<Component> tooltipLines = new ArrayList<>();
                tooltipLines.add(Component.literal("§eThe result"));
                tooltipLines.add(Component.literal("§7Result will appear here"));
                g.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
                return;
            }
        }

        boolean hasItem = menu.hasItem();
        boolean hasApplied = !menu.getOutputStack().isEmpty();
        SpecialItemType currentType = menu.getSpecialType();
        boolean isConstellationCore = currentType == SpecialItemType.CONSTELLATION_CORE;
        boolean luckyGemPanelActive = currentType == SpecialItemType.LUCKY_GEM
                || luckyGemEffectState.isStillPlaying()
                || luckyGemEffectState.isWaitingForResult()
                || luckyGemEffectState.isCompleted();

        // Row tooltips are skipped while a mystery view, the constellation core or the lucky-gem
        // panel owns the box.
        if ((hasItem || hasApplied) && !menu.shouldShowMystery() && !isConstellationCore && !luckyGemPanelActive) {
            List<ArcaneAnvilScreenHandler.AffixDisplayData> allAffixes = menu.getAllAffixes();

            int totalVisible = 0;
            for (int i = 0; i < allAffixes.size(); i++) {
                if (menu.shouldShowAffix(i)) totalVisible++;
            }

            // The same layout as drawAffixDisplay, so tooltip hit boxes line up with the drawn
            // rows.
            AttrRowLayout ra = AttrRowLayout.of(totalVisible);
            int rowHeight = ra.rowHeight();
            int rowSpacing = ra.rowSpacing();
            int yOffset = ra.yOffset();
            int itemX = gx + 63;
            int itemY = gy + 6;

            int visibleIdx = 0;
            for (int i = 0; i < allAffixes.size(); i++) {
                if (!menu.shouldShowAffix(i)) continue;
                int slotY = itemY + yOffset + visibleIdx * rowSpacing;
                int slotX = itemX;

                // Row hit boxes cover both cells, 104 wide and one row high.
                if (mouseX >= slotX && mouseX < slotX + 104 && mouseY >= slotY && mouseY < slotY + rowHeight) {
                    ArcaneAnvilScreenHandler.AffixDisplayData affix = allAffixes.get(i);
                    List<Component> tooltipLines = new ArrayList<>();

                    String attrName = AttributeFormat.getDisplayName(affix.attributeId());
                    String formattedValue = AttributeFormat.formatValue(affix.attributeId(), affix.rawValue(), affix.isNegative(), affix.operation());

                    tooltipLines.add(Component.literal("§e" + attrName));
                    tooltipLines.add(Component.literal("§7Value: §f" + formattedValue));

                    // The quality line reuses the roll colour from the row, applied as a style
                    // colour.
                    int displayRoll = (int) Math.round(affix.rollPercent() * 100);
                    int rollColor = ArcaneAnvilVisuals.getRollQualityColor(affix.rollPercent(), affix.isNegative());
                    tooltipLines.add(Component.literal("§7Quality: ").append(Component.literal(displayRoll + "%").setStyle(Style.EMPTY.withColor(rollColor))));

                    // The click hint is added only for rows the menu marks as selectable.
                    if (menu.isAffixSelectable(i)) {
                        tooltipLines.add(Component.literal(""));
                        tooltipLines.add(Component.literal("§8Click to select"));
                    }

                    g.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
                    return;
                }
                visibleIdx++;
            }
        }

        // Fall back to the hovered slot's item tooltip.
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            // The result slot shows the vanilla item tooltip only when no ghost preview is
            // showing.
            if (hoveredSlot.index == 2) {
                if (!menu.shouldShowGhostPreview()) {
                    g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
                }
            } else {
                g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
            }
        }
    }

    private void drawChaosPreviewTooltip(GuiGraphicsExtractor g, ItemStack ghostItem, int mouseX, int mouseY) {
        List<Component> tooltipLines = new ArrayList<>();
        tooltipLines.add(Component.literal("§d" + ghostItem.getHoverName().getString()));
        tooltipLines.add(Component.literal("§8Chaos Orb preview"));
        tooltipLines.add(Component.literal(""));

        // One to four mystery lines are rolled again on every frame the tooltip is shown, so its
        // text keeps changing while hovered.
        int affixCount = 1 + random.nextInt(4);
        for (int i = 0; i < affixCount; i++) {
            String mysteryText = ChaosOrbEffect.generateMysteryAffixText(random);
            // The line colours alternate between light purple and aqua.
            String color = (i % 2 == 0) ? "§d" : "§b";
            tooltipLines.add(Component.literal(color + mysteryText));
        }

        tooltipLines.add(Component.literal(""));
        tooltipLines.add(Component.literal("§7Attributes will be randomized"));

        g.setComponentTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
    }

    private void drawLuckyGemPreviewTooltip(GuiGraphicsExtractor g, ItemStack ghostItem,
                                             int mouseX, int mouseY) {
        // Tooltip lines need a player, so without one the plain item tooltip is used.
        if (minecraft == null || minecraft.player == null) {
            g.setTooltipForNextFrame(font, ghostItem, mouseX, mouseY);
            return;
        }

        // Once the reel has completed, the plain item tooltip is shown.
        if (luckyGemEffectState.isCompleted()) {
            g.setTooltipForNextFrame(font, ghostItem, mouseX, mouseY);
            return;
        }

        int targetAffixIdx;
        // During the reel the state's affix is preferred, falling back to its pending index;
        // otherwise the menu's selection decides.
        if (luckyGemEffectState.isStillPlaying() || luckyGemEffectState.isWaitingForResult()) {
            targetAffixIdx = luckyGemEffectState.getSelectedAffixIndex();
            if (targetAffixIdx < 0) {
                targetAffixIdx = luckyGemEffectState.getPendingAffixIndex();
            }
        } else {
            targetAffixIdx = menu.getSelectedAffixIndex();
        }

        List<ArcaneAnvilScreenHandler.AffixDisplayData> allAffixes = menu.getAllAffixes();
        // An unknown target shows the plain tooltip.
        if (targetAffixIdx < 0 || targetAffixIdx >= allAffixes.size()) {
            g.setTooltipForNextFrame(font, ghostItem, mouseX, mouseY);
            return;
        }

        ArcaneAnvilScreenHandler.AffixDisplayData targetAffix = allAffixes.get(targetAffixIdx);
        String targetName = AttributeFormat.getDisplayName(targetAffix.attributeId());

        // The tooltip is built like the vanilla item tooltip, including the advanced flag from the
        // options.
        Item.TooltipContext tooltipContext = Item.TooltipContext.of(minecraft.level);
        TooltipFlag tooltipFlag = minecraft.options.advancedItemTooltips
                ? TooltipFlag.ADVANCED
                : TooltipFlag.NORMAL;
        List<Component> baseLines = ghostItem.getTooltipLines(tooltipContext, minecraft.player, tooltipFlag);
        List<Component> customLines = new ArrayList<>();
        boolean replaced = false;
        for (Component line : baseLines) {
            String lineStr = line.getString();
            // A stat line is recognised by its leading " +" or " -", and the target is found by
            // its display name appearing in the line.
            boolean isStatLine = lineStr.startsWith(" +") || lineStr.startsWith(" -");
            if (!replaced && isStatLine && lineStr.contains(targetName)) {
                // The first stat line of the target attribute is replaced by a die and a rerolling marker.
                customLines.add(Component.literal(" ")
                        .append(Icons.of(Icons.Icon.DIE))
                        .append(Component.literal(" " + targetName).setStyle(
                                Style.EMPTY.withColor(0xFFD700)))
                        .append(Component.literal(" (rerolling...)").setStyle(
                                Style.EMPTY.withColor(0x888888))));
                replaced = true;
            } else {
                // Every other line passes through unchanged, including later lines that mention
                // the same attribute.
                customLines.add(line);
            }
        }

        g.setComponentTooltipForNextFrame(font, customLines, mouseX, mouseY);
    }

    private void playSelectSound() {
        if (this.minecraft != null) {
            // A quieter UI click confirms a row selection sent to the menu.
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.0f));
        }
    }

    private void playApplySound() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ANVIL_USE, 1.0f, 1.0f));
        }
    }

    private void playConsumeSound() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EVOKER_CAST_SPELL, 1.4f, 1.0f));
        }
    }

    /** Lower-pitched follow-up to {@link #playConsumeSound}, played six ticks after it. */
    private void playConsumeSound2() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EVOKER_CAST_SPELL, 0.6f, 1.0f));
        }
    }

    private void playChaosSound() {
        // This needs a player because the particles are placed at the player's position.
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 2.0f, 0.6f));
            spawnChaosParticlesAtPlayer();
        }
    }

    private void spawnChaosParticlesAtPlayer() {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) return;
        double px = this.minecraft.player.getX();
        // Particles centre one block above the player's position.
        double py = this.minecraft.player.getY() + 1.0;
        double pz = this.minecraft.player.getZ();

        // 50 dragon breath particles fill a one-block cube, each drifting at up to 0.05 per axis.
        for (int i = 0; i < 50; i++) {
            double ox = (random.nextDouble() - 0.5) * 1.0;
            double oy = (random.nextDouble() - 0.5) * 1.0;
            double oz = (random.nextDouble() - 0.5) * 1.0;
            double vx = (random.nextDouble() - 0.5) * 0.1;
            double vy = (random.nextDouble() - 0.5) * 0.1;
            double vz = (random.nextDouble() - 0.5) * 0.1;
            this.minecraft.level.addParticle(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f),
                    px + ox, py + oy, pz + oz, vx, vy, vz);
        }
    }

    private void playVoidAbsorbSound() {
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.ENDERMAN_TELEPORT, 1.0f, 0.5f));
            spawnVoidAbsorbParticlesAtPlayer();
        }
    }

    private void spawnVoidAbsorbParticlesAtPlayer() {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) return;
        double px = this.minecraft.player.getX();
        double py = this.minecraft.player.getY() + 1.0;
        double pz = this.minecraft.player.getZ();

        // 40 reverse portal particles start within a 1.5-block cube. Each velocity is the offset
        // times -0.1, so every particle heads back toward the centre.
        for (int i = 0; i < 40; i++) {
            double ox = (random.nextDouble() - 0.5) * 1.5;
            double oy = (random.nextDouble() - 0.5) * 1.5;
            double oz = (random.nextDouble() - 0.5) * 1.5;
            this.minecraft.level.addParticle(ParticleTypes.REVERSE_PORTAL,
                    px + ox, py + oy, pz + oz,
                    -ox * 0.1, -oy * 0.1, -oz * 0.1);
        }
    }

    private void playConstellationWarpSound() {
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.PLAYER_LEVELUP, 1.0f, 0.5f));
            spawnConstellationParticlesAtPlayer();
        }
    }

    private void spawnConstellationParticlesAtPlayer() {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) return;
        double px = this.minecraft.player.getX();
        double py = this.minecraft.player.getY() + 1.0;
        double pz = this.minecraft.player.getZ();

        // 60 end rod particles burst from the centre in random directions. Speed is 0.1 to 0.3,
        // with an extra 0.05 upward on y.
        for (int i = 0; i < 60; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double elevation = (random.nextDouble() - 0.5) * Math.PI;
            double speed = 0.1 + random.nextDouble() * 0.2;
            double vx = Math.cos(angle) * Math.cos(elevation) * speed;
            double vy = Math.sin(elevation) * speed + 0.05;
            double vz = Math.sin(angle) * Math.cos(elevation) * speed;
            this.minecraft.level.addParticle(ParticleTypes.END_ROD,
                    px, py, pz, vx, vy, vz);
        }
    }

    private void playLuckyReelSound() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.5f, 0.5f));
            // Two sounds are layered for each reel cue.
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BEACON_ACTIVATE, 1.75f, 0.4f));
        }
    }

    private void playLuckyLandSound() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.NOTE_BLOCK_CHIME.value(), 1.0f, 0.75f));
        }
    }

    private void playLuckyOutcomeSound() {
        if (this.minecraft == null) return;
        // The outcome chooses the cue: three layered sounds for JACKPOT, one for OKAY, one for
        // SAD, and silence for anything else.
        switch (luckyGemEffectState.getOutcome()) {
            case JACKPOT:
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.8f));
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 0.9f, 0.9f));
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, 1.0f, 1.2f));
                break;
            case OKAY:
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.8f));
                break;
            case SAD:
                this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.ANVIL_LAND, 0.5f, 0.2f));
                break;
            default:
                break;
        }
    }

    private void playLuckyScrollTickSound() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.COPPER_BULB_TURN_ON, 1.2f, 0.44f));
        }
    }

    /**
     * Starts the Sigil effect on the picked row. The row's value is shown followed by
     * " → " and the value it will have once the sigil is socketed.
     */
    private void triggerSigilSetEffect() {
        // Runs and guards like the other row gems: no second start, and none without a picked row.
        if (SigilSetEffect.isRunning(sigilSetEffectState)) return;
        if (!takeKeptRows()) return;

        AttrRowLayout ra = AttrRowLayout.of(runRows.size());
        int contentX = leftPos + 63;
        int y = ra.rowY(topPos + 6, runPicked);

        KeptRow p = runRows.get(runPicked);

        // Price the row against a copy of the item with the sigil's socket already set.
        String before = p.value();
        // The projected value is computed only when the gem carries sigil data, the item carries
        // class data and the row index fits its modifiers. Otherwise the arrow repeats the current
        // value.
        ModComponents.SigilData held = keptGem.get(ModComponents.SIGIL_DATA);
        ModComponents.ClassData cls = keptItem.get(ModComponents.CLASS_DATA);
        if (held != null && cls != null && p.index() < cls.modifiers().size()) {
            ModComponents.AttributeModifierData mod = cls.modifiers().get(p.index());
            ItemStack dry = keptItem.copy();
            // The charge derived from the potency is passed twice, filling both charge fields of
            // the socket data.
            int charge = SigilSocket.chargeFor(held.potency());
            dry.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(
                    p.index(), held.attributeId(), SigilSocket.capped(held.potency()),
                    charge, charge));
            // The value is computed on a copy of the snapshotted item, so the real item is left
            // alone; the level may be null when no client world exists.
            double shown = SigilSocket.valueOf(dry, p.index(), mod,
                    this.minecraft != null ? this.minecraft.level : null);
            before = AttributeFormat.formatValue(mod.attributeId(), shown, mod.isNegative(), mod.operation());
        }
        // The arrow text is the value the row will have once socketed, appended after the current
        // value.
        String arrow = " → " + before;
        int textX = contentX + 20;
        // Two layouts are made, one without the arrow and one with it, so the effect can move from
        // the plain row to the row with the projection.
        List<AffixMarkRender.Piece> pieces = AffixMarkRender.layoutCentered(font, p.origin(),
                p.value(), p.name(), 0xFFFFF0C8, textX, 84f, 0f, ra.affixScale());
        List<AffixMarkRender.Piece> arrowPieces = AffixMarkRender.layoutCentered(font, p.origin(),
                p.value() + arrow, p.name(), 0xFFFFF0C8, textX, 84f, 0f, ra.affixScale());
        SigilSetEffect.setGemSlot(sigilSetEffectState, leftPos + 39, topPos + 20);
        // The letter counts let the effect pace the arrow text against the original value. For
        // example, " → 12%" counts 4.
        SigilSetEffect.start(sigilSetEffectState, font, pieces, arrowPieces,
                letterCount(p.value()), letterCount(arrow),
                ra.affixScale(), p.roll(), p.rollColor(), ra.rollScale(),
                contentX, y, ra.rowHeight(), y + ra.textYOffset(), keptGem);
    }

    /** Number of characters that are not spaces. */
    private static int letterCount(String text) {
        // Only the plain space character is skipped; other whitespace still counts as a letter.
        int letters = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != ' ') letters++;
        }
        return letters;
    }

    private void playEchoGemSound1() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.BEACON_ACTIVATE, 0.4f, 0.5f));
        }
    }

    private void playEchoGemSound2() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.ENDERMAN_TELEPORT, 0.5f, 0.8f));
        }
    }

    /**
     * Also used by the Sigil effect for its first cue, alongside playWarpGemSound2 for its second.
     */
    private void playWarpGemSound1() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.9f, 0.8f));
        }
    }

    private void playWarpGemSound2() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 0.7f));
        }
    }

}
