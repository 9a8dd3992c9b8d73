/*
 * Drives the client screen of the rift altar container, where the player picks a level, pays XP
 * and essence, and starts, closes or resumes a rift, and which previews the level's boss, up to
 * four theme mobs and its loot. Every player action goes out through handleInventoryButtonClick
 * with a numeric id, while all shown state is read back from the menu's accessors. watchForChanges
 * polls the menu on every tick and every frame and rebuilds preview entities, widget visibility
 * and tear animation state when something differs. Drawing runs extractBackground, then
 * extractLabels in container-local coordinates, then extractRenderState, which adds the level box,
 * the entity preview, the stat rows and finally one tooltip chain. getTier (cleared, attempted or
 * unknown) decides how much of a level is revealed.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.client.render.TextInk;
import com.melvinia.config.SettingsManager;
import com.melvinia.mixin.LivingEntityHurtSoundAccessor;
import com.melvinia.mixin.client.LivingEntitySwingAccessor;
import com.melvinia.network.RiftLootPreviewCache;
import com.melvinia.rift.RiftAmplifier;
import com.melvinia.rift.RiftBossPool;
import com.melvinia.rift.RiftDifficulty;
import com.melvinia.rift.RiftExpectedMobs;
import com.melvinia.rift.RiftLootTable;
import com.melvinia.rift.RiftMobPool;
import com.melvinia.rift.RiftSupplements;
import com.melvinia.rift.RiftTheme;
import com.melvinia.util.Icons;
import com.melvinia.util.LootTableWalker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Most values are read from the menu when they are needed. Fields hold only what is costly to
 * rebuild, such as preview entities and loot lists, or what has to survive between frames, such as
 * animation counters, scroll offsets and the claim button's hit box.
 */
public class RiftAltarScreen extends AbstractContainerScreen<RiftAltarScreenHandler> {

    // ── Left panel (larger) ──
    private static final int LEFT_PANEL_X = 5, LEFT_PANEL_Y = 14, LEFT_PANEL_W = 80, LEFT_PANEL_H = 82;
    /**
     * 45 is LEFT_PANEL_X + LEFT_PANEL_W / 2 (5 + 40), so every centred string in the left panel
     * shares the panel's middle axis.
     */
    private static final int LEFT_CENTER_X = 45;
    private static final int BOSS_NAME_Y = 17;
    /**
     * The bar is centred on that same axis: 21 + 48 / 2 = 45.
     */
    private static final int HP_BAR_W = 48, HP_BAR_H = 7, HP_BAR_X = 21, HP_BAR_Y = 23;
    private static final float HP_TEXT_SCALE = 0.67F;
    private static final int STATS_ROW_Y = 31;
    /**
     * The view sits 2 px inside the left panel (7 against 5) and is 4 px narrower. Theme mob
     * anchors, the boss hover square and the click square are all measured inside this box.
     */
    private static final int BOSS_VIEW_X = 7, BOSS_VIEW_Y = 38, BOSS_VIEW_W = 76, BOSS_VIEW_H = 54;
    private static final int THEME_NAME_Y = 89;

    // Per-type visual scale applied on top of the bounding box size
    private static final Map<EntityType<?>, Float> VISUAL_SCALE = Map.of(
            EntityTypes.SPIDER, 1.5f,
            EntityTypes.CAVE_SPIDER, 1.8f,
            EntityTypes.HOGLIN, 1.4f,
            EntityTypes.ZOGLIN, 1.4f,
            EntityTypes.ENDERMAN, 0.85f,
            EntityTypes.RAVAGER, 1.1f,
            EntityTypes.WARDEN, 0.9f
    );

    /**
     * Uses the larger side of the bounding box, so tall and wide mobs both fill the preview, and
     * then applies the per-type factor. For example, a SPIDER whose box were 0.9 high and 1.4 wide
     * gives 1.4 × 1.5 = 2.1. Unlisted types keep a factor of 1.0. Callers divide a fixed pixel
     * budget by this value, so a larger factor draws the mob smaller.
     */
    private static float getVisualMaxDim(LivingEntity entity) {
        float base = Math.max(entity.getBbHeight(), entity.getBbWidth());
        return base * VISUAL_SCALE.getOrDefault(entity.getType(), 1.0f);
    }

    // Base melee damage used in DMG labels
    private static final Map<EntityType<?>, Integer> MOB_BASE_DAMAGE = Map.ofEntries(
            Map.entry(EntityTypes.ZOMBIE, 3),
            Map.entry(EntityTypes.HUSK, 3),
            Map.entry(EntityTypes.DROWNED, 3),
            Map.entry(EntityTypes.SPIDER, 2),
            Map.entry(EntityTypes.CAVE_SPIDER, 2),
            Map.entry(EntityTypes.SKELETON, 4),
            Map.entry(EntityTypes.STRAY, 4),
            Map.entry(EntityTypes.BOGGED, 4),
            Map.entry(EntityTypes.WITHER_SKELETON, 8),
            Map.entry(EntityTypes.ZOMBIFIED_PIGLIN, 8),
            Map.entry(EntityTypes.PIGLIN, 8),
            Map.entry(EntityTypes.PIGLIN_BRUTE, 13),
            Map.entry(EntityTypes.HOGLIN, 6),
            Map.entry(EntityTypes.ZOGLIN, 8),
            Map.entry(EntityTypes.PILLAGER, 4),
            Map.entry(EntityTypes.VINDICATOR, 13),
            Map.entry(EntityTypes.RAVAGER, 12),
            Map.entry(EntityTypes.WITCH, 0),
            Map.entry(EntityTypes.ENDERMAN, 7),
            Map.entry(EntityTypes.WARDEN, 30),
            Map.entry(EntityTypes.EVOKER, 5),
            Map.entry(EntityTypes.BREEZE, 2)
    );

    // Ranged mobs
    private static final Set<EntityType<?>> RANGED_MOBS = Set.of(
            EntityTypes.SKELETON, EntityTypes.STRAY, EntityTypes.BOGGED, EntityTypes.PILLAGER
    );

    // Theme mob offsets as percentages of boss box for 4 positions: TL, TR, BL, BR
    private static final float[][] THEME_MOB_OFFSETS = {
            {0.15f, 0.23f}, {0.85f, 0.23f}, {0.15f, 0.56f}, {0.85f, 0.56f}
    };
    // Hover radius (pixels) for theme mob tooltips
    private static final int THEME_MOB_HOVER_RADIUS = 8;

    // ── Right panel (setup state) ──
    private static final int RIGHT_X = 89, RIGHT_CENTER_X = 129;
    /**
     * All Y offsets are relative to the container's top edge. The XP text is drawn at COST_ROW_Y +
     * 8 and the essence count at ESSENCE_ROW_Y + 5, with "Cost:" left on COST_ROW_Y itself.
     */
    private static final int COST_ROW_Y = 6, XP_ROW_Y = 14, ESSENCE_ROW_Y = 23;
    private static final int PER_LEVEL_STATS_Y = 43;
    /**
     * Besides the stats text, this scale also sizes the claim button, whose width is derived from
     * its label width at this scale.
     */
    private static final float PER_LEVEL_SCALE = 0.58F;
    /**
     * The face icon and the lightning box share x = 161 and a 10 px size. mouseClicked repeats
     * 161, 18 and 10 as literals for the lightning right-click test, so moving the box means
     * changing both places.
     */
    private static final int FACE_ICON_X = 161, FACE_ICON_Y = 5, FACE_ICON_SIZE = 10;
    private static final int LIGHTNING_BOX_X = 161, LIGHTNING_BOX_Y = 18, LIGHTNING_BOX_SIZE = 10;
    /**
     * The 71 px width matches START_BTN_W and the dividers. drawDifficultyTooltip tests against
     * the literal 94 and 71 rather than these names.
     */
    private static final int DIFF_BAR_Y = 57, DIFF_BAR_W = 71, DIFF_BAR_H = 9;
    private static final int LEVEL_ROW_Y = 67;
    private static final int LEVEL_SEL_X = 94;
    /**
     * The Close Rift button uses this same rectangle, and Continue sits 18 px above it. Which one
     * shows is decided only by updateWidgetVisibility.
     */
    private static final int START_BTN_X = 94, START_BTN_Y = 81, START_BTN_W = 71, START_BTN_H = 15;

    // ── Scale constants ──
    private static final float TINY_ICON_SCALE = 1.0F;
    /**
     * Scales below 1 shrink 8 px font glyphs. At 0.75, for example, a 24 px wide string is drawn
     * 18 px wide, and the centring and hit-box code multiplies widths by the same factor.
     */
    private static final float LABEL_SCALE = 0.75F;
    private static final float SMALL_SCALE = 0.65F;
    private static final float STATS_SCALE = 0.60F;


    /**
     * Start, Cancel and Continue are created once in init and never replaced. They are only shown
     * or hidden as the rift state changes.
     */
    private InfusionVisuals.BeveledButton startButton;
    private InfusionVisuals.BeveledButton cancelButton;
    private InfusionVisuals.BeveledButton continueButton;
    private InfusionVisuals.BeveledButton minLevelButton;
    private InfusionVisuals.BeveledButton decrementButton;
    private InfusionVisuals.BeveledButton incrementButton;
    private InfusionVisuals.BeveledButton maxLevelButton;
    /**
     * Registered with addWidget rather than addRenderableWidget, so it takes focus, typed text and
     * cursor position, but the box and its text are painted by hand in extractRenderState.
     */
    private EditBox levelInput;

    /**
     * A client-side entity made by GuiEntities for display only, kept across frames. Its rotation
     * fields are overwritten just for each draw and restored afterwards, and containerTick
     * advances its hurt and swing timers.
     */
    @Nullable
    private LivingEntity previewEntity;
    /**
     * The boss type previewEntity was built for. Only a change of this type, or a missing entity,
     * causes a new entity to be made, so switching between levels that share a boss keeps the same
     * instance.
     */
    @Nullable
    private EntityType<?> lastPreviewType;

    // Boss mount preview tracking
    @Nullable
    private LivingEntity previewMount;
    /**
     * Mount type the current previewMount was made for. It is reset to null whenever the boss type
     * changes, so a new boss always gets a fresh mount.
     */
    @Nullable
    private EntityType<?> lastPreviewMountType;

    /**
     * Increases by 2 degrees per tick in containerTick and is set back to 200 when a new boss
     * entity is made. Both the boss and its mount are posed at this yaw while drawn.
     */
    private float bossRotation = 200F;

    /**
     * These four lists are parallel: index i in each describes the same theme mob. updateThemeMobs
     * appends to all four in the same step, so they keep equal length, and the render and tick
     * loops use only the first four entries.
     */
    private final List<LivingEntity> themeMobEntities = new ArrayList<>();
    private final List<String> themeMobNames = new ArrayList<>();
    private final List<Double> themeMobWeights = new ArrayList<>();
    private final List<@Nullable LivingEntity> themeMobMounts = new ArrayList<>();

    // Corner deco icons (bottom ones cycle for tier 1)
    @Nullable private ItemStack cornerTopLeft;    // budget rep
    @Nullable private ItemStack cornerTopRight;   // supplement rep
    @Nullable private ItemStack cornerBottomLeft; // mob drop (live)
    @Nullable private ItemStack cornerBottomRight; // chest key loot (live)
    /**
     * Counts ticks since the bottom corner icons were last re-rolled. It is reset whenever the
     * icons are rebuilt or cleared, so a level change restarts the cycle.
     */
    private int cornerCycleTicks = 0;
    private static final int CORNER_CYCLE_INTERVAL = 100; // 5 seconds
    /**
     * Mob drops merged across the theme's mobs, sorted by descending chance. It feeds both the
     * bottom-left icon's random picks and its scrolling tooltip.
     */
    private List<LootTableWalker.WeightedItem> cachedMobLoot = List.of();
    /**
     * Key loot list for the shown level as given by RiftLootPreviewCache. It feeds the
     * bottom-right icon and its tooltip.
     */
    private List<LootTableWalker.WeightedItem> cachedChestLoot = List.of();
    /**
     * Index of the first visible line in each loot tooltip. It is changed by mouseScrolled and
     * clamped again each time the tooltip is built, in case the list has shrunk.
     */
    private int mobTooltipScroll = 0;
    private int chestTooltipScroll = 0;
    private static final int TOOLTIP_MAX_VISIBLE = 12; // max lines per tooltip before scrolling

    // Stat row icons
    @Nullable private ItemStack swordIcon;
    /**
     * Created together with swordIcon in ensureIcons the first time the stats row is drawn.
     */
    @Nullable private ItemStack chestplateIcon;

    /**
     * Values seen on the previous watchForChanges call. Widget visibility is recomputed only when
     * one of the three differs from the menu.
     */
    private boolean wasRiftActive = false;
    private boolean wasRiftSuspended = false;
    private boolean wasViewerOwner = false;
    /**
     * The rift-active state last reported to RiftAltarTear, kept apart from wasRiftActive so the
     * tear gets exactly one opened or closed call per transition.
     */
    private boolean tearKnowsRiftActive = false;
    /**
     * Starts at -1 so the first watchForChanges call always counts as a level change. The -1 also
     * keeps that first sync from playing a tear level-change animation.
     */
    private int lastSelectedLevel = -1;
    /**
     * Ticks left before the boss preview reacts to another right-click.
     */
    private int bossClickCooldown = 0;
    /**
     * Focus state on the previous tick, used to spot the tick on which the level box gains focus.
     */
    private boolean wasLevelInputFocused = false;

    // Visual tiers of the shown level
    private static final int TIER_CLEARED = 1;   // level cleared
    private static final int TIER_SEEN = 2;       // level attempted
    private static final int TIER_UNKNOWN = 3;   // never seen

    // Claim rewards button hit box
    private int claimBtnX, claimBtnY, claimBtnW, claimBtnH;

    /**
     * The container image is 176 by 192 px, and all layout constants are offsets inside that
     * rectangle.
     */
    public RiftAltarScreen(RiftAltarScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 176, 192);
    }

    // ── Lifecycle ────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // Centres the title across the full image width.
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
        this.titleLabelY = 4;
        this.inventoryLabelY = 99;

        // Screen coordinates of the container's top-left corner. The same expression is recomputed
        // in each render and input method because the screen size can change between calls.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        int ladderX = x + LEVEL_SEL_X;
        // 67 is LEVEL_ROW_Y. The level controls are laid out left to right: < at 0 (7 px), ◄ at 7
        // (14 px), input at 21 (29 px), ► at 50 (14 px), > at 64 (7 px). That ends at 71, the same
        // width as the start button.
        int ladderY = y + 67;

        levelInput = new EditBox(font, ladderX + 21, ladderY, 29, 13, Component.literal("Level"));
        // Three digits caps typed levels at 999. The responder still rejects anything above the
        // unlocked maximum.
        levelInput.setMaxLength(3);
        levelInput.setValue(String.valueOf(menu.getSelectedLevel()));
        // Runs on every text change. A value is sent only if it parses, lies in 1..max unlocked
        // and differs from the menu's current selection. For example, typing "12" while level 5 is
        // selected sends 301 after "1" and then 312 after "12". Empty or partial text throws
        // NumberFormatException, which is ignored.
        levelInput.setResponder(text -> {
            try {
                int val = Integer.parseInt(text);
                int max = menu.getMaxUnlockedLevel();
                if (val >= 1 && val <= max) {
                    if (val != menu.getSelectedLevel() && minecraft != null && minecraft.gameMode != null) {
                        // Levels are encoded as 300 plus the level number, the same encoding the <
                        // and > buttons use.
                        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 300 + val);
                    }
                }
            } catch (NumberFormatException ignored) {}
        });
        addWidget(levelInput);

        minLevelButton = new InfusionVisuals.BeveledButton(ladderX, ladderY, 7, 13,
                Component.literal("<"), btn -> {
            // Each ladder button first drops focus and resets the text to the synced level, so a
            // half-typed value never stays in the box after a button press.
            commitLevelInput();
            if (minecraft != null && minecraft.gameMode != null) {
                // 301 is 300 + 1, which selects level 1.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 301);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        addRenderableWidget(minLevelButton);

        decrementButton = new InfusionVisuals.BeveledButton(ladderX + 7, ladderY, 14, 13,
                Component.literal("◄"), btn -> {
            commitLevelInput();
            if (minecraft != null && minecraft.gameMode != null) {
                // Id 200 steps the selection down and id 201 steps it up; the screen sends nothing
                // else for single steps.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 200);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        addRenderableWidget(decrementButton);

        incrementButton = new InfusionVisuals.BeveledButton(ladderX + 35 + 15, ladderY, 14, 13,
                Component.literal("►"), btn -> {
            commitLevelInput();
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 201);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        addRenderableWidget(incrementButton);

        maxLevelButton = new InfusionVisuals.BeveledButton(ladderX + 35 + 29, ladderY, 7, 13,
                Component.literal(">"), btn -> {
            commitLevelInput();
            if (minecraft != null && minecraft.gameMode != null) {
                // Jumps to the highest unlocked level, using the same 300 + level encoding.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 300 + menu.getMaxUnlockedLevel());
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        addRenderableWidget(maxLevelButton);

        startButton = new InfusionVisuals.BeveledButton(x + START_BTN_X, y + START_BTN_Y, START_BTN_W, START_BTN_H,
                Component.literal("Open Rift"), btn -> {
            if (minecraft != null && minecraft.gameMode != null) {
                // Id 0 belongs to the Open Rift button, id 1 to Close Rift, id 3 to Continue, id 2
                // to the claim button and id 4 to the lightning box.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        // Sets the initial enabled state only. containerTick refreshes it every tick while no rift
        // is active.
        startButton.active = menu.canStart();
        addRenderableWidget(startButton);

        cancelButton = new InfusionVisuals.BeveledButton(x + START_BTN_X, y + START_BTN_Y, START_BTN_W, START_BTN_H,
                Component.literal("Close Rift").withStyle(ChatFormatting.RED), btn -> {
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        // Hidden at creation. updateWidgetVisibility, called at the end of init, sets the real
        // state for every button.
        cancelButton.visible = false;
        addRenderableWidget(cancelButton);

        // Placed 18 px above the shared start/close rectangle: 15 px of button height plus a 3 px
        // gap.
        continueButton = new InfusionVisuals.BeveledButton(x + START_BTN_X, y + START_BTN_Y - 18, START_BTN_W, START_BTN_H,
                Component.literal("Continue").withStyle(ChatFormatting.GREEN), btn -> {
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3);
            }
        }, InfusionVisuals.BeveledButton.Style.MAGENTA);
        continueButton.visible = false;
        addRenderableWidget(continueButton);

        // Visibility and preview are set up directly here because watchForChanges only reacts to
        // differences, and its stored previous values all start as false and -1.
        updateWidgetVisibility();
        updatePreviewEntity();
        tearKnowsRiftActive = menu.isRiftActive();
        // Starts the tear effect in the state the rift is already in, so opening the screen during
        // an active rift does not play an opening transition.
        RiftAltarTear.reset(tearKnowsRiftActive);
    }

    @Override
    protected void containerTick() {
        // super runs first so the slot state is current before the checks below read the menu.
        super.containerTick();
        // Counts down the pause after a claim click. drawPerLevelStats keeps the claim button
        // hidden until it reaches zero.
        if (claimCooldownTicks > 0) claimCooldownTicks--;
        watchForChanges();
        if (!menu.isRiftActive()) {
            // While a rift is active the start button is hidden, so its enabled state is only
            // tracked during setup.
            startButton.active = menu.canStart();
        }

        // Select all text on focus so typing replaces it
        boolean focused = levelInput.isFocused();
        // Acts only on the tick focus is gained, so cursor moves the user makes afterwards are not
        // overwritten. The end-then-start order sets the selection anchor at the end and moves
        // only the cursor to 0, which spans the whole value.
        if (focused && !wasLevelInputFocused) {
            levelInput.moveCursorToEnd(false);
            levelInput.setCursorPosition(0);
        }
        wasLevelInputFocused = focused;

        // Spins the boss preview 2 degrees per tick, about 40 degrees per second at 20 ticks per
        // second.
        bossRotation += 2F;

        // Tick theme mob + mount animations
        int mobCount = themeMobEntities.size();
        // Keeps the theme mobs walking in place by feeding their walk animation a constant speed
        // every tick. Babies get 3.0 instead of 1.0 as the third argument. The bound of 4 matches
        // the four anchor slots in THEME_MOB_OFFSETS.
        for (int i = 0; i < mobCount && i < 4; i++) {
            LivingEntity mob = themeMobEntities.get(i);
            mob.walkAnimation.update(0.6f, 0.4f, mob.isBaby() ? 3.0f : 1.0f);
            if (i < themeMobMounts.size()) {
                LivingEntity mount = themeMobMounts.get(i);
                if (mount != null) {
                    mount.walkAnimation.update(0.6f, 0.4f, mount.isBaby() ? 3.0f : 1.0f);
                }
            }
        }
        // Counts down the boss right-click cooldown that mouseClicked sets to 10.
        if (bossClickCooldown > 0) bossClickCooldown--;

        // Corner deco icon cycling — only while setup screen is visible
        if (!menu.isRiftActive()) {
            // Only cleared levels show corner icons. Every CORNER_CYCLE_INTERVAL ticks each bottom
            // icon is re-rolled by drop weight, and an empty list leaves its icon as it was.
            int tickTier = getTier();
            if (tickTier == TIER_CLEARED) {
                cornerCycleTicks++;
                if (cornerCycleTicks >= CORNER_CYCLE_INTERVAL) {
                    cornerCycleTicks = 0;
                    if (!cachedMobLoot.isEmpty()) cornerBottomLeft = new ItemStack(weightedPick(cachedMobLoot).item());
                    if (!cachedChestLoot.isEmpty()) cornerBottomRight = new ItemStack(weightedPick(cachedChestLoot).item());
                }
            }
        }

        // Tick preview entity for swing/hurt animations
        if (previewEntity != null) {
            // hurtTime is set to 10 by a boss right-click and counted down here so the red flash
            // fades. The swing state is advanced through the mixin accessor because the preview
            // entity is never ticked by a level.
            if (previewEntity.hurtTime > 0) previewEntity.hurtTime--;
            ((LivingEntitySwingAccessor) previewEntity).melvinia$swingState().tick();
        }
    }

    /**
     * Called from containerTick and again at the start of every frame, so synced menu changes show
     * on the next frame rather than the next tick. The three checks below are independent edge
     * detectors over menu state.
     */
    private void watchForChanges() {
        boolean riftActive = menu.isRiftActive();
        boolean riftSuspended = menu.isRiftSuspended();
        boolean viewerOwner = menu.isViewerOwner();
        // Any change to active, suspended or viewer-ownership can change which buttons apply, so
        // all three are compared together.
        if (riftActive != wasRiftActive || riftSuspended != wasRiftSuspended || viewerOwner != wasViewerOwner) {
            wasRiftActive = riftActive;
            wasRiftSuspended = riftSuspended;
            wasViewerOwner = viewerOwner;
            updateWidgetVisibility();
        }

        // Notifies the tear effect once per transition. The direction of the change picks the
        // opened or closed call.
        if (riftActive != tearKnowsRiftActive) {
            tearKnowsRiftActive = riftActive;
            if (riftActive) RiftAltarTear.riftOpened();
            else RiftAltarTear.riftClosed();
        }

        int selected = menu.getSelectedLevel();
        // Runs when the synced selection differs from the last one seen, whether it changed
        // through this screen's buttons or from elsewhere.
        if (selected != lastSelectedLevel) {
            int oldSelected = lastSelectedLevel;
            lastSelectedLevel = selected;
            // Leaves the text alone while the user is typing. The equality check skips setValue
            // when the text already matches; if setValue does fire the responder, the value equals
            // the selection, so no button id is sent.
            if (!levelInput.isFocused()) {
                String text = String.valueOf(selected);
                if (!levelInput.getValue().equals(text)) {
                    levelInput.setValue(text);
                }
            }
            updatePreviewEntity();
            if (oldSelected >= 0) {
                // Passes only the direction: +1 when moving to a higher level and -1 when moving
                // lower. Skipped on the first sync, when the old value is the -1 sentinel.
                RiftAltarTear.levelChanged(Integer.signum(selected - oldSelected));
            }
        }
    }

    /**
     * Drops focus and throws away any typed text that was not applied, showing the synced level
     * instead.
     */
    private void commitLevelInput() {
        levelInput.setFocused(false);
        levelInput.setValue(String.valueOf(menu.getSelectedLevel()));
    }

    /**
     * Setup controls show only while no rift is active. Close Rift needs an active rift and a
     * viewer who owns it. Continue additionally needs the rift to be suspended. Start and Close
     * share one rectangle and are never visible together.
     */
    private void updateWidgetVisibility() {
        boolean rift = menu.isRiftActive();
        boolean suspended = rift && menu.isRiftSuspended();
        boolean isOwner = menu.isViewerOwner();
        startButton.visible = !rift;
        cancelButton.visible = rift && isOwner;
        continueButton.visible = suspended && isOwner;
        levelInput.visible = !rift;
        minLevelButton.visible = !rift;
        decrementButton.visible = !rift;
        incrementButton.visible = !rift;
        maxLevelButton.visible = !rift;
    }

    /**
     * Rebuilds the preview for shownLevel. The boss entity is remade only when its type changes,
     * the mount only when its type changes or it failed to be made, and theme mobs and corner
     * icons are rebuilt on every call. A level without a boss clears every preview list and the
     * corner icons.
     */
    private void updatePreviewEntity() {
        int level = shownLevel();
        RiftBossPool.FinalBossDef boss = RiftExpectedMobs.getBoss(level);
        if (boss == null) {
            previewEntity = null;
            lastPreviewType = null;
            previewMount = null;
            lastPreviewMountType = null;
            themeMobEntities.clear();
            themeMobNames.clear();
            themeMobWeights.clear();
            themeMobMounts.clear();
            clearCornerIcons();
            return;
        }

        EntityType<?> type = boss.type;
        // A null previewEntity forces a retry, for example when the client level was missing on
        // the previous call.
        if (type != lastPreviewType || previewEntity == null) {
            lastPreviewType = type;
            if (minecraft != null && minecraft.level != null) {
                var e = GuiEntities.make(type, minecraft.level);
                // GuiEntities.make may return an entity that is not a LivingEntity; in that case
                // there is no boss preview.
                previewEntity = e instanceof LivingEntity le ? le : null;
            } else {
                previewEntity = null;
            }
            // A new boss starts at the same yaw as the theme mobs (200).
            bossRotation = 200F;

            // Reset mount when the boss type changes
            previewMount = null;
            // Clearing the stored mount type here makes the mount check below rebuild whenever the
            // new boss has a mount.
            lastPreviewMountType = null;
        }

        // Boss mount preview
        EntityType<?> bossMountType = boss.hasMount() ? boss.mountType() : null;
        // Also retries when a mount type is expected but no mount exists, for instance because
        // previewEntity was still null on the earlier attempt.
        if (bossMountType != lastPreviewMountType || (bossMountType != null && previewMount == null)) {
            lastPreviewMountType = bossMountType;
            // The boss is made to ride the new mount so that positionRider in getMountPassengerY
            // has a real passenger relation to measure.
            if (bossMountType != null && minecraft != null && minecraft.level != null && previewEntity != null) {
                var me = GuiEntities.make(bossMountType, minecraft.level);
                previewMount = me instanceof LivingEntity le ? le : null;
                if (previewMount != null) {
                    previewEntity.startRiding(previewMount);
                }
            } else {
                previewMount = null;
            }
        }

        // Theme mobs are rebuilt even when the level's boss did not change, because different
        // levels can share a boss but not a mob list.
        updateThemeMobs(level);

        // Corner icons are filled only for cleared levels. Attempted and unknown levels get them
        // cleared, which also resets scroll and cycle state.
        int tier = getTier();
        if (tier == TIER_CLEARED) {
            updateCornerIcons(level);
        } else {
            clearCornerIcons();
        }
    }

    /**
     * Clears the lists first, so a missing client level leaves them empty rather than stale. Each
     * expected mob name that is found in the mob pool and yields a LivingEntity adds one entry to
     * all four lists. Unknown names are skipped without leaving a gap.
     */
    private void updateThemeMobs(int level) {
        themeMobEntities.clear();
        themeMobNames.clear();
        themeMobWeights.clear();
        themeMobMounts.clear();
        if (minecraft == null || minecraft.level == null) return;

        var weights = RiftTheme.getThemeWeights(level);
        List<String> expected = RiftExpectedMobs.getExpectedMobNames(level, 4);
        for (String mobName : expected) {
            var entry = findMobEntry(mobName);
            if (entry != null) {
                var e = GuiEntities.make(entry.entityType(), minecraft.level);
                if (e instanceof LivingEntity mob) {
                    themeMobEntities.add(mob);
                    themeMobNames.add(mobName);
                    // A missing theme-weights map or a missing name both give a spawn weight of
                    // 1.0, which the tooltip then shows as the spawn rate.
                    double w = weights != null ? weights.getOrDefault(mobName, 1.0) : 1.0;
                    themeMobWeights.add(w);
                    // Mount preview for jockey mobs
                    EntityType<?> mountType = resolveMountType(entry.variant());
                    // Jockey variants get a mount that the mob rides. A null is still added for
                    // mobs without a mount, or whose mount could not be made, so the lists stay
                    // index-aligned.
                    if (mountType != null) {
                        var me = GuiEntities.make(mountType, minecraft.level);
                        if (me instanceof LivingEntity mount) {
                            mob.startRiding(mount);
                            themeMobMounts.add(mount);
                        } else {
                            themeMobMounts.add(null);
                        }
                    } else {
                        themeMobMounts.add(null);
                    }
                }
            }
        }
    }

    /**
     * Linear scan of the mob pool that returns the first entry whose name matches exactly, or
     * null.
     */
    private static @Nullable RiftMobPool.MobEntry findMobEntry(String name) {
        for (var e : RiftMobPool.getPool()) {
            if (e.name().equals(name)) return e;
        }
        return null;
    }

    /**
     * Measures how high a rider sits by placing both entities at the origin and letting the mount
     * position its rider; the rider's resulting Y is the seat height. The passenger is moved back
     * to the origin afterwards, while the mount stays there.
     */
    private static float getMountPassengerY(LivingEntity mount, LivingEntity passenger) {
        try {
            mount.setPos(0, 0, 0);
            passenger.setPos(0, 0, 0);
            mount.positionRider(passenger);
            float y = (float) passenger.getY();
            passenger.setPos(0, 0, 0);
            return y;
        } catch (Exception e) {
            // If positioning throws, the seat height falls back to three quarters of the mount's
            // height: a 1.6 tall mount gives 1.2.
            return mount.getBbHeight() * 0.75f;
        }
    }

    /**
     * Maps the pool entry's variant string to the entity type the mob should ride. Null and
     * unrecognised variants return null, meaning no mount.
     */
    private static @Nullable EntityType<?> resolveMountType(@Nullable String variant) {
        if (variant == null) return null;
        return switch (variant) {
            case "jockey_spider" -> EntityTypes.SPIDER;
            case "jockey_skeleton_horse" -> EntityTypes.SKELETON_HORSE;
            case "jockey_hoglin" -> EntityTypes.HOGLIN;
            case "jockey_ravager" -> EntityTypes.RAVAGER;
            default -> null;
        };
    }


    // ── Corner deco icons ─────────────────────────────

    private void clearCornerIcons() {
        // Besides the icons, the loot caches, the cycle counter and both tooltip scroll offsets
        // are reset, so a later cleared level starts from the top of its lists.
        cornerTopLeft = null;
        cornerTopRight = null;
        cornerBottomLeft = null;
        cornerBottomRight = null;
        cachedMobLoot = List.of();
        cachedChestLoot = List.of();
        cornerCycleTicks = 0;
        mobTooltipScroll = 0;
        chestTooltipScroll = 0;
    }

    /**
     * The top corner icons are fixed per level band. The bottom ones are random picks from the
     * loot lists cached here, and the same lists also back the tooltips and the cycling in
     * containerTick.
     */
    private void updateCornerIcons(int level) {
        // Static icons
        cornerTopLeft = new ItemStack(getBudgetRepresentative(level));
        cornerTopRight = new ItemStack(getSupplementRepresentative(level));

        // Cache for tooltips + cycling
        cachedMobLoot = buildMobLootForLevel(level);
        // May be empty until the preview cache has data, in which case the icon stays null and the
        // tooltip shows "(waiting for data)".
        cachedChestLoot = RiftLootPreviewCache.getChestLoot(level);

        // Initial live-cycle picks
        if (!cachedMobLoot.isEmpty()) {
            // weightedPick would fail on an empty list because it ends with getLast, which is why
            // each pick is guarded by isEmpty.
            cornerBottomLeft = new ItemStack(weightedPick(cachedMobLoot).item());
        } else {
            cornerBottomLeft = null;
        }
        if (!cachedChestLoot.isEmpty()) {
            cornerBottomRight = new ItemStack(weightedPick(cachedChestLoot).item());
        } else {
            cornerBottomRight = null;
        }
        // Restarts the cycle so the first re-roll comes a full interval after these initial picks.
        cornerCycleTicks = 0;
    }

    /**
     * Merges every pool mob's drop list into one chance per item, weighting each mob by its share
     * of the theme's spawn weights. Mobs with weight 0 or less are left out entirely. The result
     * is sorted by descending chance.
     */
    private static List<LootTableWalker.WeightedItem> buildMobLootForLevel(int level) {
        // Returns an empty list until drop data has arrived, which the tooltip reports as waiting
        // for data.
        if (!RiftLootPreviewCache.isPopulated()) return List.of();
        // Weight each mob's standalone loot by theme frequency
        var themeWeights = RiftTheme.getThemeWeights(level);
        var pool = RiftMobPool.getPool();
        double totalWeight = 0;
        // First pass: only positive weights count towards the total, so that each mob's frequency
        // below is its share among the mobs that can spawn.
        for (var entry : pool) {
            double w = themeWeights != null ? themeWeights.getOrDefault(entry.name(), 1.0) : 1.0;
            if (w > 0) totalWeight += w;
        }
        // If no mob has a positive weight there is nothing to share out, which also avoids
        // dividing by zero.
        if (totalWeight <= 0) return List.of();

        Map<Item, Float> weighted = new LinkedHashMap<>();
        for (var entry : pool) {
            double w = themeWeights != null ? themeWeights.getOrDefault(entry.name(), 1.0) : 1.0;
            if (w <= 0) continue;
            // For example, weights 3 and 1 give frequencies 0.75 and 0.25.
            float frequency = (float) (w / totalWeight);
            var standalone = RiftLootPreviewCache.getMobDrops(
                    BuiltInRegistries.ENTITY_TYPE.getKey(entry.entityType()).toString());
            for (var item : standalone) {
                float contribution = frequency * item.chance();
                // Combines sources as independent chances. With an item already at 0.2 and a new
                // contribution of 0.5 × 0.4 = 0.2, the stored chance becomes 1 − 0.8 × 0.8 = 0.36.
                float current = weighted.getOrDefault(item.item(), 0f);
                // Probability that at least one spawn drops this item
                weighted.put(item.item(), 1f - (1f - current) * (1f - contribution));
            }
        }
        // The LinkedHashMap keeps first-seen order for equal chances, and the sort then puts the
        // most likely drops at the top of the tooltip.
        return weighted.entrySet().stream()
                .map(e -> new LootTableWalker.WeightedItem(e.getKey(), e.getValue()))
                .sorted(Comparator.comparingDouble(LootTableWalker.WeightedItem::chance).reversed())
                .toList();
    }

    /**
     * Picks the top-left icon from fixed level bands, ending with netherite above 121.
     */
    private static Item getBudgetRepresentative(int level) {
        if (level <= 4) return Items.LEATHER;
        if (level <= 19) return Items.LEATHER_CHESTPLATE;
        if (level <= 39) return Items.IRON_NUGGET;
        if (level <= 59) return Items.IRON_INGOT;
        if (level <= 64) return Items.GOLD_INGOT;
        if (level <= 121) return Items.DIAMOND;
        return Items.NETHERITE_INGOT;
    }

    /**
     * Same idea for the top-right supplies icon. The first band ends below 20, where the other
     * bands use inclusive upper limits.
     */
    private static Item getSupplementRepresentative(int level) {
        if (level < 20) return Items.APPLE;
        if (level <= 39) return Items.HONEY_BOTTLE;
        if (level <= 59) return Items.BEEF;
        if (level <= 63) return Items.COOKED_BEEF;
        if (level <= 121) return Items.GOLDEN_APPLE;
        return Items.ENCHANTED_GOLDEN_APPLE;
    }

    /**
     * Roulette selection over each item's chance, with no need for the chances to sum to 1. With
     * chances 0.5, 0.3 and 0.2 and a roll of 0.65, the cumulative sums are 0.5 then 0.8, so the
     * second item wins. The final getLast covers a roll that float rounding leaves at the very
     * top; it assumes a non-empty list.
     */
    private static LootTableWalker.WeightedItem weightedPick(List<LootTableWalker.WeightedItem> items) {
        float total = 0;
        for (var item : items) total += item.chance();
        float roll = ThreadLocalRandom.current().nextFloat() * total;
        float cumulative = 0;
        for (var item : items) {
            cumulative += item.chance();
            if (roll < cumulative) return item;
        }
        return items.getLast();
    }

    // ── Helpers ──────────────────────────────────────────

    private int shownLevel() {
        // During an active rift the screen describes the level being played; otherwise it
        // describes the level chosen on the ladder.
        return menu.isRiftActive() ? menu.getCurrentLevel() : menu.getSelectedLevel();
    }

    /**
     * Cleared is checked before attempted, so a cleared level counts as cleared even though it was
     * also attempted.
     */
    private int getTier() {
        if (menu.hasLevelCleared()) return TIER_CLEARED;
        if (menu.hasAttemptedLevel()) return TIER_SEEN;
        return TIER_UNKNOWN;
    }

    // ── Rendering ────────────────────────────────────────

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // super runs first; the custom panels are then drawn in screen coordinates from the
        // container origin.
        super.extractBackground(graphics, mouseX, mouseY, tickDelta);
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // The container frame comes first, then the left inset panel, then the theme terrain
        // inside it.
        ArcaneAnvilVisuals.drawVanillaBackground(graphics, x, y, this.imageWidth, this.imageHeight);

        // Boss preview panel (left, larger)
        RiftAltarVisuals.drawInsetPanel(graphics, x + LEFT_PANEL_X, y + LEFT_PANEL_Y, LEFT_PANEL_W, LEFT_PANEL_H);

        // Theme terrain background (tiled blocks + tint)
        int bgX = x + LEFT_PANEL_X + 1, bgY = y + LEFT_PANEL_Y + 1;
        // The terrain is inset by 1 px on each side so the panel's bevel stays visible.
        int bgW = LEFT_PANEL_W - 2, bgH = LEFT_PANEL_H - 2;
        drawThemeBackground(graphics, bgX, bgY, bgW, bgH);

        // Darken for unknown levels (???)
        if (getTier() == TIER_UNKNOWN) {
            // A translucent black layer over the terrain makes unknown levels look darker.
            graphics.fill(bgX, bgY, bgX + bgW, bgY + bgH, 0x50000000);
        }

        // Essence item slot shared background
        ArcaneAnvilVisuals.drawSlotBackground(graphics, x + 122 - 1, y + 23 - 1);

        // The -1 on each coordinate leaves room for the slot border around the 16 px item area.
        RiftAltarVisuals.drawPlayerInventorySlots(graphics, x + 7 - 1, y + 110 - 1);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Labels are drawn in container-local coordinates, which is why the numbers below carry no
        // x/y origin while extractRenderState adds it.
        graphics.text(font, this.playerInventoryTitle, 7, this.inventoryLabelY, 0xFF404040, false);

        int level = shownLevel();
        int tier = getTier();

        // Panel headers
        if (tier == TIER_UNKNOWN) {
            // Unknown levels hide the wave count behind the mystery colour.
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "Waves: ???", LEFT_CENTER_X, titleLabelY, RiftAltarVisuals.COLOR_MYSTERY, 0.85F);
        } else {
            int wc = RiftExpectedMobs.getWaveCount(level);
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "Waves: " + wc, LEFT_CENTER_X, titleLabelY, 0xFFFF55, 0.85F);
        }

        // Left panel content
        drawSetupLeftPanel(graphics, level);

        // Right panel
        drawSetupRightPanel(graphics, level);

        // Player face (setup only) + lightning toggle
        if (!menu.isRiftActive()) {
            // The face icon appears only during setup, matching drawFaceTooltip. The lightning box
            // appears in both states.
            drawPlayerFaceIcon(graphics);
        }
        drawLightningToggle(graphics);

        // Corner deco icons in the left panel corners
        if (tier == TIER_CLEARED) {
            // The icon centres land at (13, 28), (77, 28), (13, 83) and (77, 83).
            // drawCornerTooltips and mouseScrolled rebuild the same points from the panel
            // constants: 5 + 8 = 13, 5 + 80 − 8 = 77, 14 + 8 + 6 = 28 and 14 + 82 − 8 − 5 = 83.
            int iconOff = 8;
            int invBottom = 96; // bottom edge of the left panel
            int cornerY1 = invBottom - iconOff - 5; // center of the bottom corner icons
            drawCornerDecoIcon(graphics, cornerTopLeft, 5 + iconOff, 14 + iconOff + 6);
            drawCornerDecoIcon(graphics, cornerTopRight, 85 - iconOff, 14 + iconOff + 6);
            drawCornerDecoIcon(graphics, cornerBottomLeft, 5 + iconOff, cornerY1);
            drawCornerDecoIcon(graphics, cornerBottomRight, 85 - iconOff, cornerY1);
        }
    }

    // ── Left panel ──────────────────────────────────────

    private void drawSetupLeftPanel(GuiGraphicsExtractor graphics, int level) {
        // Draws the boss name and HP bar. The stats row and theme name are drawn later in
        // extractRenderState because they need screen coordinates.
        int tier = getTier();
        boolean unknown = tier == TIER_UNKNOWN;

        // Boss name
        RiftBossPool.FinalBossDef boss = RiftExpectedMobs.getBoss(level);
        if (unknown) {
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "???", LEFT_CENTER_X, BOSS_NAME_Y, RiftAltarVisuals.COLOR_MYSTERY, LABEL_SCALE);
        } else if (boss != null) {
            // The boss's legacy format code sets the name colour. An unrecognised code falls back
            // to red.
            TextColor nameColor = TextColor.fromLegacyFormat(boss.nameColor());
            int color = nameColor != null ? nameColor.getValue() : 0xFF5555;
            float scale = LABEL_SCALE;
            float w = font.width(boss.name) * scale;
            float maxW = LEFT_PANEL_W - 4;
            // Shrinks long names to fit 76 px. For example, a name 120 px wide at scale 1 would be
            // 90 px at 0.75, so the scale becomes 76 / 120 ≈ 0.63.
            if (w > maxW) scale = maxW / font.width(boss.name);
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, boss.name, LEFT_CENTER_X, BOSS_NAME_Y, color, scale);
        }

        // HP bar — matches boss HP overlay style
        String hpText;
        if (unknown) {
            hpText = "???";
        } else if (boss != null && previewEntity != null) {
            // Shown HP is the preview entity's maximum health times the boss multiplier,
            // truncated: 40 × 2.5 gives 100. Without a preview entity the number cannot be
            // computed and "HP: ???" is shown.
            hpText = "HP: " + (int) (previewEntity.getMaxHealth() * boss.hpMult());
        } else {
            hpText = "HP: ???";
        }
        drawHpBarCustom(graphics, HP_BAR_X, HP_BAR_Y, HP_BAR_W, HP_BAR_H, hpText);
    }

    /**
     * Draws a recessed bar with dark top and left edges and light bottom and right edges. The fill
     * is always full, since this is a preview and not live health.
     */
    private void drawHpBarCustom(GuiGraphicsExtractor graphics, int x, int y, int w, int h, String label) {
        int borderDark = RiftAltarVisuals.COLOR_INSET_SHADOW;
        int borderBright = RiftAltarVisuals.COLOR_INSET_HIGHLIGHT;
        graphics.fill(x, y, x + w, y + h, RiftAltarVisuals.COLOR_HP_BG);
        graphics.fill(x, y, x + w, y + 1, borderDark);
        graphics.fill(x, y, x + 1, y + h, borderDark);
        graphics.fill(x, y + h - 1, x + w, y + h, borderBright);
        graphics.fill(x + w - 1, y, x + w, y + h, borderBright);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, RiftAltarVisuals.COLOR_HP_FILL);
        String text = label;
        // Centres the scaled text vertically. With h = 7, (7 − 5.36) / 2 = 0.82, which truncates
        // to 0, so the text starts 1 px below the bar's top.
        int textY = y + (int) ((h - 5.36f) / 2f) + 1;
        RiftAltarVisuals.drawScaledCenteredText(graphics, font, text, x + w / 2, textY, 0xFFFFFF, HP_TEXT_SCALE);
    }

    // ── Right panel (setup state) ────────────────────────

    private void drawSetupRightPanel(GuiGraphicsExtractor graphics, int level) {
        // Draws the cost rows, which are hidden while a rift runs, the essence row, which is
        // always shown, and the stats and difficulty block, which is setup only.
        int tier = getTier();
        boolean unknown = tier == TIER_UNKNOWN;

        // ── XP cost ──
        if (!menu.isRiftActive()) {
            int xpCost = menu.getXpCost();
            // Green when the player's current XP level covers the cost, red otherwise, and also
            // red when no player is present.
            boolean canAffordXp = minecraft != null && minecraft.player != null
                    && minecraft.player.experienceLevel >= xpCost;
            int xpColor = canAffordXp ? 0x80FF80 : 0xFF5555;
            int xpTextY = COST_ROW_Y + 8;
            String xpStr = xpCost + " XP levels";
            RiftAltarVisuals.drawScaledOutlinedText(graphics, font, xpStr, RIGHT_X, xpTextY, xpColor, LABEL_SCALE);
            // Cost header centered above the XP label
            int xpLabelW = (int) (font.width(xpStr) * LABEL_SCALE);
            // Centres "Cost:" over the XP label by using half of that label's scaled width.
            RiftAltarVisuals.drawScaledCenteredOutlinedText(graphics, font, "Cost:", RIGHT_X + xpLabelW / 2, COST_ROW_Y, 0xFFFF55, LABEL_SCALE);
        }

        // ── Essence cost ──
        int essenceCost = menu.getEssenceCost();
        // Slot 0 holds the essence. The requirement counts as met only if the slot holds the
        // display item of the menu's essence type in at least the required number.
        ItemStack essenceStack = menu.getSlot(0).getItem();
        Item essenceItem = RiftAltarBlockEntity.getEssenceItemForDisplay(menu.getEssenceType());
        boolean hasEssence = !essenceStack.isEmpty() && essenceStack.getItem() == essenceItem && essenceStack.getCount() >= essenceCost;
        int reqColor = hasEssence ? 0xFFFF55 : 0xFF5555;
        int essenceTextY = ESSENCE_ROW_Y + 5;
        String reqStr = essenceCost + "x";
        RiftAltarVisuals.drawScaledOutlinedText(graphics, font, reqStr, RIGHT_X, essenceTextY, reqColor, LABEL_SCALE);
        // Icon position is fixed to the width of "10x"
        int reqW = (int) (font.width("10x") * LABEL_SCALE);
        // The icon's x is fixed by the width of "10x", so a one-digit cost such as "5x" does not
        // pull the icon left. drawEssenceIconTooltip uses the same offset for its hit area.
        drawTinyEssenceIcon(graphics, RIGHT_X + reqW + 2, ESSENCE_ROW_Y);

        // Gray preview icon
        drawEssenceGhostPreview(graphics);

        // ── Stats + difficulty (below essence bar) ──
        if (!menu.isRiftActive()) {
            // Divider
            drawGradientDivider(graphics, 94, 41, 71);

            drawPerLevelStats(graphics);

            // Purple divider between stats and difficulty
            drawGradientDivider(graphics, 94, 55, 71);

            // gameTime drives the difficulty bar's animated colour, and is 0 when there is no
            // client level.
            long gameTime = minecraft != null && minecraft.level != null
                    ? minecraft.level.getGameTime() : 0L;
            RiftDifficulty diff = RiftDifficulty.forLevel(level);
            // The bar takes the level directly; the RiftDifficulty looked up above only supplies
            // the label drawn over it.
            RiftAltarVisuals.drawDifficultyBar(graphics, 94, DIFF_BAR_Y, DIFF_BAR_W, DIFF_BAR_H, level, gameTime);
            // Difficulty label centered on bar
            RiftAltarVisuals.drawScaledCenteredOutlinedText(graphics, font, diff.getLabel(),
                    RIGHT_CENTER_X, DIFF_BAR_Y + 2, 0xFFFFFF, SMALL_SCALE);
        }

    }

    /**
     * Draws the essence item at full 16 px size. The pose is pushed and popped so the translate
     * does not leak into later drawing.
     */
    private void drawTinyEssenceIcon(GuiGraphicsExtractor graphics, int x, int y) {
        Item essenceItem = RiftAltarBlockEntity.getEssenceItemForDisplay(menu.getEssenceType());
        ItemStack icon = new ItemStack(essenceItem);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(TINY_ICON_SCALE, TINY_ICON_SCALE);
        graphics.item(icon, 0, 0);
        graphics.pose().popMatrix();
    }

    private void drawEssenceGhostPreview(GuiGraphicsExtractor graphics) {
        // The faded hint of the required essence appears only while slot 0 is empty.
        if (menu.getSlot(0).hasItem()) return;

        Item essenceItem = RiftAltarBlockEntity.getEssenceItemForDisplay(menu.getEssenceType());
        GhostItems.draw(graphics, new ItemStack(essenceItem), 122, 23,
                0.15F, 0.10F, 0.15F, 0.15F);
    }

    /**
     * Recomputed on every draw of the stats block and read by mouseClicked. The button therefore
     * only counts as clickable if it was drawn on the latest frame.
     */
    private boolean claimBtnVisible = false;
    /**
     * Hover blend from 0 (idle) to 1 (hovered), stepped once per frame and used to interpolate
     * every colour of the claim button.
     */
    private float claimBtnHoverAnim = 0;
    /**
     * Set to 10 by a claim click and counted down in containerTick, so the button stays hidden for
     * about half a second while the claim is synced.
     */
    private int claimCooldownTicks = 0;

    private void drawPerLevelStats(GuiGraphicsExtractor graphics) {
        // Reset first, so every early return below leaves the claim button non-clickable.
        claimBtnVisible = false;
        int tier = getTier();
        boolean unknown = tier == TIER_UNKNOWN;

        if (unknown) {
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "???", RIGHT_CENTER_X,
                    PER_LEVEL_STATS_Y + 3, RiftAltarVisuals.COLOR_MYSTERY, PER_LEVEL_SCALE);
            return;
        }

        // Show claim rewards button on level clear before fragments are claimed
        if (menu.hasLevelCleared() && !menu.hasClaimedFragments() && claimCooldownTicks <= 0) {
            // Claim button geometry is stored in container-local coordinates. mouseClicked
            // subtracts the container origin before testing it.
            String claimText = "Claim Rift Fragments";
            int btnPad = 5;
            // Width is the scaled label width plus 5 px padding on each side, and the button is
            // centred on RIGHT_CENTER_X.
            int btnW = (int) (font.width(claimText) * PER_LEVEL_SCALE) + btnPad * 2;
            int btnH = 11;
            int btnX = RIGHT_CENTER_X - btnW / 2;
            int btnY = PER_LEVEL_STATS_Y;
            claimBtnX = btnX;
            claimBtnY = btnY;
            claimBtnW = btnW;
            claimBtnH = btnH;
            claimBtnVisible = true;

            // This method receives no mouse position, so the cursor is read from the mouse handler
            // and divided by the GUI scale to convert window pixels to GUI pixels.
            int mx = (int) (Minecraft.getInstance().mouseHandler.xpos()
                    / Minecraft.getInstance().getWindow().getGuiScale());
            int my = (int) (Minecraft.getInstance().mouseHandler.ypos()
                    / Minecraft.getInstance().getWindow().getGuiScale());
            // Converts to container-local coordinates so the cursor can be compared with the
            // stored button box.
            int localX = mx - (this.width - this.imageWidth) / 2;
            int localY = my - (this.height - this.imageHeight) / 2;
            boolean hovered = localX >= btnX && localX < btnX + btnW && localY >= btnY && localY < btnY + btnH;
            // Brightens by 0.15 and dims by 0.1 per frame: from idle, full hover takes 7 frames,
            // and fading out again takes 10.
            if (hovered) claimBtnHoverAnim = Math.min(1.0f, claimBtnHoverAnim + 0.15f);
            else claimBtnHoverAnim = Math.max(0.0f, claimBtnHoverAnim - 0.1f);
            float h = claimBtnHoverAnim;

            // Purple/magenta bevelled button with hover brightening
            int bgHi = InfusionVisuals.lerpColor(0xFF3A1850, 0xFF5A2870, h);
            int bgLo = InfusionVisuals.lerpColor(0xFF200A30, 0xFF301545, h);
            int borderHi = InfusionVisuals.lerpColor(0xFF9030AA, 0xFFBB55DD, h);
            int borderLo = InfusionVisuals.lerpColor(0xFF150618, 0xFF200A25, h);
            int textCol = InfusionVisuals.lerpColor(0xFFBB77CC, 0xFFFFFFFF, h);

            // Drop shadow
            graphics.fill(btnX + 1, btnY + 1, btnX + btnW + 1, btnY + btnH + 1, 0x50000000);
            // Hover glow
            if (h > 0) {
                int glowA = (int)(25 * h);
                // The glow's alpha grows with hover up to 25 and is packed into the top byte of
                // the colour.
                graphics.fill(btnX - 1, btnY - 1, btnX + btnW + 1, btnY + btnH + 1, (glowA << 24) | 0xDD44FF);
            }
            // Gradient fill
            graphics.fill(btnX, btnY, btnX + btnW, btnY + btnH / 2 + 1, bgHi);
            // The two halves overlap on the middle row; drawn second, the lower colour wins there.
            graphics.fill(btnX, btnY + btnH / 2, btnX + btnW, btnY + btnH, bgLo);
            // Border
            graphics.fill(btnX, btnY, btnX + btnW, btnY + 1, borderHi);          // top
            graphics.fill(btnX, btnY, btnX + 1, btnY + btnH, InfusionVisuals.lerpColor(borderHi, bgHi, 0.4f)); // left
            graphics.fill(btnX, btnY + btnH - 1, btnX + btnW, btnY + btnH, borderLo); // bottom
            graphics.fill(btnX + btnW - 1, btnY, btnX + btnW, btnY + btnH, InfusionVisuals.lerpColor(borderLo, bgLo, 0.4f)); // right
            // Top highlight + rift shimmer
            graphics.fill(btnX + 2, btnY + 1, btnX + btnW - 2, btnY + 2, (int)(30 + 20 * h) << 24 | 0xFFFFFF);
            long shimmer = System.currentTimeMillis();
            // Pulses the overlay alpha between 15 and 35 on a sine of wall-clock time. The period
            // is 2π × 300 ms, about 1.9 seconds, independent of ticks.
            float flow = 0.5f + 0.5f * (float)Math.sin(shimmer / 300.0);
            int sh = 15 + (int)(20 * flow);
            graphics.fill(btnX + 1, btnY + 1, btnX + btnW - 1, btnY + btnH - 1, (sh << 24) | 0xDD88FF);
            // Text
            int textY = btnY + (int) ((btnH - 4.64f) / 2f);
            // A black copy 1 px down and right gives the label a drop shadow.
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, claimText, RIGHT_CENTER_X + 1, textY + 1, 0xFF000000, PER_LEVEL_SCALE);
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, claimText, RIGHT_CENTER_X, textY, textCol, PER_LEVEL_SCALE);
            return;
        }

        int y = PER_LEVEL_STATS_Y;
        int completions = menu.getLevelCompletionCount();
        String statusStr;
        int statusColor;
        if (menu.hasLevelCleared()) {
            // Picks singular or plural: 1 gives "1 time" and 3 gives "3 times".
            statusStr = "Cleared: " + completions + (completions == 1 ? " time" : " times");
            statusColor = 0x55FF55;
        } else {
            statusStr = "Not yet cleared";
            statusColor = 0xFF5555;
        }
        RiftAltarVisuals.drawScaledCenteredText(graphics, font, statusStr, RIGHT_CENTER_X, y, statusColor, PER_LEVEL_SCALE);
        // Lines are 6 px apart, which fits text at scale 0.58.
        y += 6;

        String timeStr = "Best Time: " + menu.getFormattedFastestTime();
        RiftAltarVisuals.drawScaledCenteredText(graphics, font, timeStr, RIGHT_CENTER_X, y, 0xFFFF55, PER_LEVEL_SCALE);
    }

    /**
     * Draws a 1 px line that fades in from both ends towards the middle, painting one pixel from
     * each end per step. With w = 71, half is 35 and the innermost pixels reach alpha 102 × 34 /
     * 35 = 99.
     */
    private static void drawGradientDivider(GuiGraphicsExtractor graphics, int x, int y, int w) {
        int half = w / 2;
        int col = 0x9030AA;
        for (int i = 0; i < half; i++) {
            float t = (float) i / half;
            int a = (int) (102 * t);
            int c = (a << 24) | col;
            graphics.fill(x + i, y, x + i + 1, y + 1, c);
            graphics.fill(x + w - 1 - i, y, x + w - i, y + 1, c);
        }
    }

    /**
     * The skin is 64 by 64. The 8 by 8 face region at (8, 8) is drawn scaled to 10 px, then the
     * hat layer region at (40, 8) is drawn over it so hats and hair show.
     */
    private void drawPlayerFaceIcon(GuiGraphicsExtractor graphics) {
        if (minecraft == null || minecraft.player == null) return;
        var skin = minecraft.player.getSkin();
        Identifier skinTexture = skin.body().texturePath();
        int fx = FACE_ICON_X;
        int fy = FACE_ICON_Y;
        int fs = FACE_ICON_SIZE;
        int borderColor = 0xFF222222;
        graphics.fill(fx - 1, fy - 1, fx + fs + 1, fy + fs + 1, borderColor);
        graphics.blit(RenderPipelines.GUI_TEXTURED, skinTexture, fx, fy, 8, 8, fs, fs, 8, 8, 64, 64);
        graphics.blit(RenderPipelines.GUI_TEXTURED, skinTexture, fx, fy, 40, 8, fs, fs, 8, 8, 64, 64);
    }

    /**
     * Shows only the state as synced from the menu. Toggling is done by a right-click in
     * mouseClicked, which sends id 4.
     */
    private void drawLightningToggle(GuiGraphicsExtractor graphics) {
        boolean showBar = menu.isLightningEnabled();
        int lx = LIGHTNING_BOX_X;
        int ly = LIGHTNING_BOX_Y;
        int ls = LIGHTNING_BOX_SIZE;
        int borderColor = 0xFF222222;
        graphics.fill(lx - 1, ly - 1, lx + ls + 1, ly + ls + 1, borderColor);
        int bgColor = showBar ? 0xFF3A2A5A : 0xFF161616;
        graphics.fill(lx, ly, lx + ls, ly + ls, bgColor);
        // The bolt glyph is yellow when enabled and grey when disabled, on a purple or near-black
        // square.
        graphics.text(font, Component.literal("⚡"), lx + 2, ly + 1, TextInk.opaque(showBar ? 0xFFFFE066 : 0xFF888888), false);
    }

    // ── Boss preview ────────────────────────────────────

    private void renderBossPreview(GuiGraphicsExtractor graphics, int x, int y, int mouseX, int mouseY) {
        // Draws theme mobs and then the boss, clipped to the preview box. Depth is cleared between
        // them so the boss always covers the mobs, and again at the end so later GUI layers are
        // not hidden behind entity depth.
        int ox = x + BOSS_VIEW_X, oy = y + BOSS_VIEW_Y;
        int areaRight = ox + BOSS_VIEW_W, areaBottom = oy + BOSS_VIEW_H;

        // The scissor stops large models and mobs anchored near the edge from spilling over the
        // panel border.
        graphics.enableScissor(ox, oy, areaRight, areaBottom);

        // Theme mobs FIRST (behind boss) — always visible
        renderThemeMobs(graphics, ox, oy, x, y, mouseX, mouseY);

        // Clear depth buffer so boss renders in front of theme mobs
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);

        // The preview is centred horizontally in the view and 27.1 px below its top;
        // drawBossTooltip and mouseClicked use the same point.
        if (previewEntity != null) {
            float centerX = (ox + areaRight) / 2f;
            float centerY = oy + 35.1f - 8f;

            // Model faces +Z at rotation 0 — flip 180° so it faces the viewer
            Quaternionf fixZ = new Quaternionf().rotateZ((float) Math.PI);

            // Save rotation state
            float savedBodyRot = previewEntity.yBodyRot;
            // All eight yaw and pitch fields, current and previous, are saved and later restored.
            // Rendering interpolates between each pair, so setting only one of them would make the
            // model twitch.
            float savedBodyRotO = previewEntity.yBodyRotO;
            float savedYRot = previewEntity.getYRot();
            float savedYRotO = previewEntity.yRotO;
            float savedXRot = previewEntity.getXRot();
            float savedXRotO = previewEntity.xRotO;
            float savedYHeadRotO = previewEntity.yHeadRotO;
            float savedYHeadRot = previewEntity.yHeadRot;

            // Set boss + mount to consistent facing angle
            previewEntity.yBodyRot = bossRotation;
            // Pitch is zeroed and head, body and entity yaw all share bossRotation, so the whole
            // model turns as one.
            previewEntity.yBodyRotO = bossRotation;
            previewEntity.setYRot(bossRotation);
            previewEntity.yRotO = bossRotation;
            previewEntity.setXRot(0F);
            previewEntity.xRotO = 0F;
            previewEntity.yHeadRot = bossRotation;
            previewEntity.yHeadRotO = bossRotation;

            // A mounted boss is fitted to the combined height of mount and rider instead of the
            // boss alone.
            if (previewMount != null) {
                // Save and set mount rotation to match boss
                float savedMBodyRot = previewMount.yBodyRot;
                float savedMBodyRotO = previewMount.yBodyRotO;
                float savedMYRot = previewMount.getYRot();
                float savedMYRotO = previewMount.yRotO;
                float savedMXRot = previewMount.getXRot();
                float savedMXRotO = previewMount.xRotO;
                float savedMYHeadRotO = previewMount.yHeadRotO;
                float savedMYHeadRot = previewMount.yHeadRot;
                previewMount.yBodyRot = bossRotation;
                previewMount.yBodyRotO = bossRotation;
                previewMount.setYRot(bossRotation);
                previewMount.yRotO = bossRotation;
                previewMount.setXRot(0F);
                previewMount.xRotO = 0F;
                previewMount.yHeadRot = bossRotation;
                previewMount.yHeadRotO = bossRotation;

                // Calculate mount-passenger layout
                float riderWorldY = getMountPassengerY(previewMount, previewEntity);
                // riderWorldY is the seat height. Adding the boss's own height gives the height of
                // the whole stack, e.g. 1.0 + 2.0 = 3.0.
                float bossHeight = previewEntity.getBbHeight();
                // Despite its name, mountHeight holds the height of the whole mount-plus-rider
                // stack.
                float mountHeight = riderWorldY + bossHeight;
                float mountRenderW = getVisualMaxDim(previewMount);
                float combinedH = Math.max(mountHeight, mountRenderW);
                float combinedW = Math.max(combinedH, previewEntity.getBbWidth());
                // The larger of stack height, mount size and boss width is fitted into 44 px, with
                // a floor of 0.8 blocks. A 3.0 tall stack gives 44 / 3 ≈ 14.7 px per block.
                float combinedScale = 44f / Math.max(combinedW, 0.8f);

                // Draw mount (centered)
                GuiEntities.draw(graphics, centerX, centerY, combinedScale,
                        new Vector3f(0, mountHeight / 2f, 0), fixZ, null, previewMount);
                // Draw boss riding (offset upward so it sits on mount's back)
                GuiEntities.draw(graphics, centerX, centerY, combinedScale,
                        new Vector3f(0, (bossHeight - riderWorldY) / 2f, 0), fixZ, null, previewEntity);

                // Restore mount rotation
                previewMount.yBodyRot = savedMBodyRot;
                // The mount's pose is restored inside this branch, before the boss's below, so
                // each shared entity leaves the draw in the state it came in.
                previewMount.yBodyRotO = savedMBodyRotO;
                previewMount.setYRot(savedMYRot);
                previewMount.yRotO = savedMYRotO;
                previewMount.setXRot(savedMXRot);
                previewMount.xRotO = savedMXRotO;
                previewMount.yHeadRotO = savedMYHeadRotO;
                previewMount.yHeadRot = savedMYHeadRot;
            } else {
                // Use visual max dim so differently-proportioned mobs
                // appear at similar sizes
                float vmd = getVisualMaxDim(previewEntity);
                // For example, a visual size of 2.0 gives 22 px per block, while anything under
                // 0.8 is treated as 0.8 and caps the scale at 55.
                float modelScale = 44f / Math.max(vmd, 0.8f);
                // The offset is half the box height, the same rule used for the mount and rider
                // above. In the mounted case both offsets name the stack's mid-height: mountHeight
                // / 2 above the mount's feet, and (bossHeight − riderY) / 2 above the rider's
                // feet, which sit riderY higher. With riderY 1.0 and height 2.0 that is 1.5 and
                // 0.5.
                Vector3f offset = new Vector3f(0, previewEntity.getBbHeight() / 2f, 0);
                GuiEntities.draw(graphics, centerX, centerY, modelScale, offset, fixZ, null, previewEntity);
            }

            // Restore boss rotation
            previewEntity.yBodyRot = savedBodyRot;
            // Restoring matters because the same entity object is drawn again next frame and its
            // animations are ticked in between.
            previewEntity.yBodyRotO = savedBodyRotO;
            previewEntity.setYRot(savedYRot);
            previewEntity.yRotO = savedYRotO;
            previewEntity.setXRot(savedXRot);
            previewEntity.xRotO = savedXRotO;
            previewEntity.yHeadRotO = savedYHeadRotO;
            previewEntity.yHeadRot = savedYHeadRot;
        }

        // Clearing depth before disabling the scissor only resets depth inside the preview
        // rectangle.
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        graphics.disableScissor();
    }

    /**
     * Draws up to four theme mobs at fixed fractions of the view, each facing the same way as the
     * boss's starting pose. Their heads follow the cursor while it is over the left panel.
     */
    private void renderThemeMobs(GuiGraphicsExtractor graphics, int ox, int oy, int panelX, int panelY, int mouseX, int mouseY) {
        Quaternionf fixZ = new Quaternionf().rotateZ((float) Math.PI);
        // A fixed yaw, unlike the spinning boss, so the surrounding mobs hold still while the boss
        // rotates.
        float facingYaw = 200F;

        // Player interaction: is cursor anywhere over the left panel?
        int lpX = panelX + LEFT_PANEL_X, lpY = panelY + LEFT_PANEL_Y;
        // Tested against the whole left panel, not just the view box, so heads start turning
        // before the cursor reaches the models.
        boolean playerInPanel = mouseX >= lpX && mouseX < lpX + LEFT_PANEL_W
                && mouseY >= lpY && mouseY < lpY + LEFT_PANEL_H;

        // The i < 4 bound matches the four rows of THEME_MOB_OFFSETS; indexing past them would
        // throw.
        for (int i = 0; i < themeMobEntities.size() && i < 4; i++) {
            LivingEntity mob = themeMobEntities.get(i);
            LivingEntity mount = i < themeMobMounts.size() ? themeMobMounts.get(i) : null;
            // The top-left anchor, for example, is 76 × 0.15 = 11.4 px right of and 54 × 0.23 =
            // 12.42 px below the view's corner.
            float cx = ox + BOSS_VIEW_W * THEME_MOB_OFFSETS[i][0];
            float cy = oy + BOSS_VIEW_H * THEME_MOB_OFFSETS[i][1];

            // Save states
            float savedBodyRot = mob.yBodyRot, savedBodyRotO = mob.yBodyRotO;
            float savedYRot = mob.getYRot(), savedYRotO = mob.yRotO;
            float savedXRot = mob.getXRot(), savedXRotO = mob.xRotO;
            float savedHeadRotO = mob.yHeadRotO, savedHeadRot = mob.yHeadRot;

            // Body faces straight (same as boss)
            mob.yBodyRot = facingYaw;
            mob.yBodyRotO = facingYaw;
            mob.setYRot(facingYaw);
            mob.yRotO = facingYaw;

            // Save mount state if present
            float savedMBodyRot = 0, savedMBodyRotO = 0, savedMYRot = 0;
            // Zero defaults keep the variables assigned for the compiler; they are only written
            // back when a mount exists.
            float savedMYRotO = 0, savedMXRot = 0, savedMXRotO = 0;
            float savedMHeadRotO = 0, savedMHeadRot = 0;
            if (mount != null) {
                savedMBodyRot = mount.yBodyRot; savedMBodyRotO = mount.yBodyRotO;
                savedMYRot = mount.getYRot(); savedMYRotO = mount.yRotO;
                savedMXRot = mount.getXRot(); savedMXRotO = mount.xRotO;
                savedMHeadRotO = mount.yHeadRotO; savedMHeadRot = mount.yHeadRot;
                mount.yBodyRot = facingYaw;
                mount.yBodyRotO = facingYaw;
                mount.setYRot(facingYaw);
                mount.yRotO = facingYaw;
                mount.setXRot(0F);
                mount.xRotO = 0F;
                mount.yHeadRot = facingYaw;
                mount.yHeadRotO = facingYaw;
            }

            // Head tracks cursor if over panel, otherwise facing straight
            if (playerInPanel) {
                // Head yaw is 180 plus twice the cursor's horizontal distance, negated and clamped
                // to ±35: a cursor 10 px right of the mob gives 180 − 20 = 160. Pitch is the
                // vertical distance clamped to ±25 degrees.
                float pitchScale = 1.0f;
                float realHeadOffset = Math.max(-35f, Math.min(35f, -(mouseX - cx) * 2f));
                mob.yHeadRot = 180f + realHeadOffset;
                mob.yHeadRotO = mob.yHeadRot;
                mob.setXRot(Math.max(-25f, Math.min(25f, (mouseY - cy) * pitchScale)));
                mob.xRotO = mob.getXRot();
            } else {
                mob.yHeadRot = facingYaw;
                mob.yHeadRotO = facingYaw;
                mob.setXRot(0F);
                mob.xRotO = 0F;
            }

            // Draw — handle mount-passenger layout
            if (mount != null) {
                // Uses the same stacking arithmetic as the mounted boss, with a smaller pixel
                // budget.
                float riderY = getMountPassengerY(mount, mob);
                float childHeight = mob.getBbHeight();
                float mountBoxHeight = riderY + childHeight;
                float mountVisH = getVisualMaxDim(mount);
                float combinedH = Math.max(mountBoxHeight, mountVisH);
                float combinedW = Math.max(combinedH, mob.getBbWidth());
                // Fits the stack into 15 px with a ceiling of 12 px per block. A 2.0 block stack
                // gives 7.5, while a 0.6 block one would give 25 and is capped at 12.
                float melScale = Math.min(12f, 15f / Math.max(combinedW, 0.5f));
                GuiEntities.draw(graphics, cx, cy, melScale,
                        new Vector3f(0, mountBoxHeight / 2f, 0), fixZ, null, mount);
                GuiEntities.draw(graphics, cx, cy, melScale,
                        new Vector3f(0, (childHeight - riderY) / 2f, 0), fixZ, null, mob);
            } else {
                float visDim = getVisualMaxDim(mob);
                // The 0.5 floor and the 12 cap keep tiny mobs from being drawn huge beside the
                // boss.
                float modelScale = Math.min(12f, 15f / Math.max(visDim, 0.5f));
                Vector3f offset = new Vector3f(0, mob.getBbHeight() / 2f, 0);
                GuiEntities.draw(graphics, cx, cy, modelScale, offset, fixZ, null, mob);
            }

            // Restore child rotation
            mob.yBodyRot = savedBodyRot;
            mob.yBodyRotO = savedBodyRotO;
            mob.setYRot(savedYRot);
            mob.yRotO = savedYRotO;
            mob.setXRot(savedXRot);
            mob.xRotO = savedXRotO;
            mob.yHeadRotO = savedHeadRotO;
            mob.yHeadRot = savedHeadRot;

            // Restore mount rotation
            if (mount != null) {
                mount.yBodyRot = savedMBodyRot;
                mount.yBodyRotO = savedMBodyRotO;
                mount.setYRot(savedMYRot);
                mount.yRotO = savedMYRotO;
                mount.setXRot(savedMXRot);
                mount.xRotO = savedMXRotO;
                mount.yHeadRotO = savedMHeadRotO;
                mount.yHeadRot = savedMHeadRot;
            }
        }
    }

    // ── Tooltips ─────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // Re-check synced screen state every frame as well as every tick
        watchForChanges();
        // watchForChanges, just above, runs before super so the buttons super draws already have
        // this frame's visibility.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Level input field — custom drawn before tooltips
        if (!menu.isRiftActive()) {
            // The level box is painted here, over the widgets, because levelInput is not a
            // renderable widget. It is drawn only while the ladder controls are visible.
            boolean focused = levelInput.isFocused();
            int boxX = x + LEVEL_SEL_X + 21;
            int boxY = y + 67;
            int boxW = 29, boxH = 13;

            // Soft drop shadow
            graphics.fill(boxX + 1, boxY + 1, boxX + boxW + 1, boxY + boxH + 1, 0x50000000);

            // Gradient fill — inactive uses magenta tones to match button
            int gradTop = focused ? 0xFF2A1040 : 0xFF200A30;
            int gradBot = focused ? 0xFF1A0828 : 0xFF150618;
            graphics.fill(boxX, boxY, boxX + boxW, boxY + boxH / 2 + 1, gradTop);
            graphics.fill(boxX, boxY + boxH / 2, boxX + boxW, boxY + boxH, gradBot);

            // Border — magenta on inactive, matching button family
            int borderHi = focused ? 0xFFBB55DD : 0xFF9030AA;
            int borderLo = focused ? 0xFF200A25 : 0xFF150618;
            graphics.fill(boxX, boxY, boxX + boxW, boxY + 1, borderHi);           // top
            graphics.fill(boxX, boxY, boxX + 1, boxY + boxH, InfusionVisuals.lerpColor(borderHi, gradTop, 0.4f));   // left
            graphics.fill(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, borderLo);         // bottom
            graphics.fill(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, InfusionVisuals.lerpColor(borderLo, gradBot, 0.4f)); // right

            // Top-edge white highlight
            graphics.fill(boxX + 2, boxY + 1, boxX + boxW - 2, boxY + 2, focused ? 0x40FFFFFF : 0x20FFFFFF);

            // Text — yellow when inactive
            String text = focused ? levelInput.getValue() : String.valueOf(menu.getSelectedLevel());
            // Shows the typed text while editing and the synced level otherwise, centred in the 29
            // px box.
            int textW = font.width(text);
            int textX = boxX + (boxW - textW) / 2;
            // Vertically centres 8 px glyphs in 13 px: (13 − 8) / 2 = 2, plus 1, gives 3 px from
            // the top.
            int textY = boxY + (boxH - 8) / 2 + 1;
            int textColor = focused ? 0xFFFFFFFF : 0xFFFFD700; // yellow when inactive
            graphics.text(font, text, textX + 1, textY + 1, 0xFF000000, false);
            graphics.text(font, text, textX, textY, TextInk.opaque(textColor), false);

            // Blinking cursor (vanilla-style)
            if (focused) {
                // The cursor index is clamped to the shown string's length so substring cannot go
                // out of range.
                int cursorPos = Math.min(levelInput.getCursorPosition(), text.length());
                // Toggles every 500 ms of wall-clock time: visible on even half-seconds and hidden
                // on odd ones.
                long blink = System.currentTimeMillis() / 500;
                if (blink % 2 == 0) {
                    int cx = textX + font.width(text.substring(0, cursorPos));
                    graphics.fill(cx, textY, cx + 1, textY + 8, 0xFFE0E0E0);
                }
            }
        }

        // Boss preview — drawn as a dark silhouette for unknown levels
        if (getTier() == TIER_UNKNOWN) {
            // Tints both boss and theme mobs to a dark translucent silhouette. The finally block
            // restores full colour even if drawing throws, so the tint never leaks into later
            // draws.
            GuiEntities.shaderColor(0.12f, 0.12f, 0.12f, 0.80f);
            try {
                renderBossPreview(graphics, x, y, mouseX, mouseY);
            } finally {
                GuiEntities.shaderColor(1, 1, 1, 1);
            }
        } else {
            renderBossPreview(graphics, x, y, mouseX, mouseY);
        }

        // Chest loot retention percentage on tier 1
        int tier = getTier();
        if (tier == TIER_CLEARED) {
            int shownLevel = shownLevel();
            // The percentage sits left of the bottom-right key loot icon and is coloured green at
            // 80 or more, yellow at 60 or more, orange at 40 or more and red below that.
            int pct = RiftLootTable.getChestRetentionPercent(shownLevel);
            String pctStr = pct + "%";
            int pctColor = pct >= 100 ? 0x55FF55 : pct >= 80 ? 0x55FF55
                    : pct >= 60 ? 0xFFFF55 : pct >= 40 ? 0xFFAA00 : 0xFF5555;
            // Right-aligned to the left of the key loot icon
            int iconOff = 8;
            int ly = 96 - iconOff - 5;
            // Starts from the icon centre at local x 77, moves 7 px left to the icon's edge, then
            // moves further left by the scaled text width plus 2. The text therefore ends just
            // before the icon.
            int lx = x + (85 - iconOff) - 7;
            lx -= (int) (font.width(pctStr) * LABEL_SCALE) + 2;
            RiftAltarVisuals.drawScaledOutlinedText(graphics, font, pctStr, lx, y + ly - 1, pctColor, LABEL_SCALE);
        }

        // Boss stats row (DMG/ARM/SPD)
        int previewLevel = shownLevel();
        int previewTier = getTier();
        // Unknown levels get three placeholders in place of the damage, armor and speed values.
        if (previewTier == TIER_UNKNOWN) {
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "??? | ??? | ???", x + LEFT_CENTER_X, y + STATS_ROW_Y, RiftAltarVisuals.COLOR_MYSTERY, STATS_SCALE);
        } else {
            var boss = RiftExpectedMobs.getBoss(previewLevel);
            if (boss != null && previewEntity != null) {
                drawStatsRow(graphics, x, y, boss);
            }
        }

        // Theme name — panel header style
        int themeLevel = shownLevel();
        int themeTier = getTier();
        if (themeTier == TIER_UNKNOWN) {
            RiftAltarVisuals.drawScaledCenteredText(graphics, font, "???", x + LEFT_CENTER_X, y + THEME_NAME_Y, RiftAltarVisuals.COLOR_MYSTERY, SMALL_SCALE);
        } else {
            String themeName = RiftExpectedMobs.getThemeName(themeLevel);
            if (themeName != null) {
                RiftAltarVisuals.drawScaledCenteredText(graphics, font, themeName, x + LEFT_CENTER_X, y + THEME_NAME_Y, 0xFFFF55, SMALL_SCALE);
            }
        }

        // The tear effect draws over everything except tooltips and error text, anchored to the
        // start button rectangle.
        RiftAltarTear.captureAndDraw(graphics, x, y, x + START_BTN_X, y + START_BTN_Y, START_BTN_W, START_BTN_H);

        // ── Tooltips — drawn last so they render on top of everything ──
        drawFaceTooltip(graphics, mouseX, mouseY, x, y);
        drawLightningTooltip(graphics, mouseX, mouseY, x, y);
        // Only one of these four hover tooltips is shown per frame. Each returns true once it has
        // claimed the cursor, so corner icons win over stat icons, stat icons over theme mobs, and
        // theme mobs over the boss.
        if (!drawCornerTooltips(graphics, mouseX, mouseY, x, y)) {
            if (!drawStatTooltips(graphics, mouseX, mouseY, x, y)) {
                if (!drawThemeMobTooltips(graphics, mouseX, mouseY, x, y)) {
                    drawBossTooltip(graphics, mouseX, mouseY, x, y);
                }
            }
        }
        // The remaining tooltips are checked regardless of the chain above, since their hit areas
        // are on the right panel.
        drawDifficultyTooltip(graphics, mouseX, mouseY, x, y);
        drawEssenceIconTooltip(graphics, mouseX, mouseY, x, y);

        // Error message (client-only)
        drawErrorMessage(graphics);
    }

    /**
     * Hidden for unknown levels. The hover square is ±20 px around the same centre the boss is
     * drawn at.
     */
    private void drawBossTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (getTier() == TIER_UNKNOWN) return;
        if (previewEntity == null) return;
        float boxCenterX = x + BOSS_VIEW_X + BOSS_VIEW_W / 2f;
        float boxCenterY = y + BOSS_VIEW_Y + 35.1f - 8f;
        // A cursor more than 20 px away on either axis gets no tooltip.
        if (Math.abs(mouseX - boxCenterX) > 20f || Math.abs(mouseY - boxCenterY) > 20f) return;

        int level = shownLevel();
        RiftBossPool.FinalBossDef boss = RiftExpectedMobs.getBoss(level);
        if (boss == null) return;

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(boss.name).withStyle(s -> {
            TextColor nc = TextColor.fromLegacyFormat(boss.nameColor());
            return s.withColor(nc != null ? nc.getValue() : 0xFF5555).withBold(true);
        }));
        lines.add(Component.literal("HP: " + (int)(previewEntity.getMaxHealth() * boss.hpMult()))
                .withStyle(s -> s.withColor(0xFF6666)));
        lines.add(Component.literal(computeDmgText(boss))
                .withStyle(s -> s.withColor(0xFFAAAA)));
        try {
            // Armor is the entity's armor attribute plus the boss bonus. If reading the attribute
            // throws, only a positive bonus is listed.
            int arm = (int) (previewEntity.getAttributeValue(Attributes.ARMOR) + boss.armorBonus());
            lines.add(Component.literal("ARM: " + arm).withStyle(s -> s.withColor(0x8888FF)));
        } catch (Exception ignored) {
            if (boss.armorBonus() > 0)
                lines.add(Component.literal("ARM: " + (int)boss.armorBonus()).withStyle(s -> s.withColor(0x8888FF)));
        }
        // Speed is shown with the user-configured number of decimals: 2 decimals and a multiplier
        // of 1.25 give "SPD: 1.25x".
        lines.add(Component.literal("SPD: " + String.format("%." + SettingsManager.getTooltipDecimals() + "fx", boss.speedMult()))
                .withStyle(s -> s.withColor(0x55FF55)));

        // The mount section needs both a mount in the definition and a mount entity that was
        // actually built, because its HP comes from that entity.
        if (boss.hasMount() && previewMount != null) {
            lines.add(Component.empty());
            lines.add(Component.literal("Mount: " + formatMountName(boss.mountType()))
                    .withStyle(s -> s.withColor(0xAAAAFF).withBold(true)));
            lines.add(Component.literal("HP: " + (int) (previewMount.getMaxHealth() * boss.mountHpMult()))
                    .withStyle(s -> s.withColor(0xFF6666)));
            // computeBossDamage is called again here only for its mount damage part; the boss part
            // was already shown through computeDmgText.
            BossDmgInfo mountDmg = computeBossDamage(boss);
            if (mountDmg.mountDamage() > 0) {
                lines.add(Component.literal("DMG: " + mountDmg.mountDamage())
                        .withStyle(s -> s.withColor(0xFFAAAA)));
            }
            try {
                int armor = (int) (previewMount.getAttributeValue(Attributes.ARMOR) + boss.mountArmorBonus());
                lines.add(Component.literal("ARM: " + armor).withStyle(s -> s.withColor(0x8888FF)));
            } catch (Exception ignored) {
                if (boss.mountArmorBonus() > 0)
                    lines.add(Component.literal("ARM: " + (int) boss.mountArmorBonus()).withStyle(s -> s.withColor(0x8888FF)));
            }
            lines.add(Component.literal("SPD: " + String.format("%." + SettingsManager.getTooltipDecimals() + "fx", boss.mountSpeedMult()))
                    .withStyle(s -> s.withColor(0x55FF55)));
        }

        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    /**
     * Builds a display name from the registry path by capitalising each underscore-separated word:
     * "skeleton_horse" becomes "Skeleton Horse". Null gives "Unknown".
     */
    private static String formatMountName(@Nullable EntityType<?> type) {
        if (type == null) return "Unknown";
        String key = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        StringBuilder sb = new StringBuilder();
        for (var w : key.split("_")) {
            if (!w.isEmpty()) {
                if (!sb.isEmpty()) sb.append(' ');
                sb.append(Character.toUpperCase(w.charAt(0)));
                if (w.length() > 1) sb.append(w.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * damage is the boss's hit, suffix names a special attack type ("Potions", "Bow" or
     * "Crossbow", null for melee), and mountDamage is 0 when there is no mount.
     */
    private record BossDmgInfo(int damage, @Nullable String suffix, int mountDamage) {
        /**
         * Shorthand for a result without mount damage.
         */
        BossDmgInfo(int damage, @Nullable String suffix) { this(damage, suffix, 0); }
    }

    /**
     * Cases are checked in order: witch, then any boss with a bow power level, then the fixed
     * ranged types, then melee. Mount damage is worked out first and attached to every result.
     */
    private BossDmgInfo computeBossDamage(RiftBossPool.FinalBossDef def) {
        EntityType<?> type = def.type;
        // Compute mount damage if boss has a mount
        int mountDmg = 0;
        // Mount damage is the table value times the mount multiplier, truncated. A mount type
        // missing from the table contributes nothing.
        if (def.hasMount() && def.mountType() != null) {
            int mountBase = MOB_BASE_DAMAGE.getOrDefault(def.mountType(), 0);
            if (mountBase > 0) {
                mountDmg = (int) (mountBase * def.mountDmgMult());
            }
        }
        // Witch — potions
        if (type == EntityTypes.WITCH) return new BossDmgInfo(0, "Potions", mountDmg);
        // Bow power tier
        if (def.bowPowerLevel() > 0) {
            // With power level 2: 1.6 × (2.5 + 2 × 0.5) = 5.6, rounded up to 6.
            int arrowDmg = (int) Math.ceil(1.6 * (2.5 + def.bowPowerLevel() * 0.5));
            return new BossDmgInfo(arrowDmg, "Bow", mountDmg);
        }
        // Ranged mobs
        if (RANGED_MOBS.contains(type)) {
            // Ranged types without a bow power level get a fixed 9, shown with a "~" as an
            // estimate.
            int arrowDmg = 9;
            return new BossDmgInfo(arrowDmg, "Crossbow", mountDmg);
        }
        // Melee — derive from registry; fall back to the preview entity if needed
        int base = getBaseDamageForType(type);
        // Melee damage is the base times the multiplier, truncated: base 8 at ×1.5 gives 12.
        int damage = (int) (base * def.dmgMult());
        return new BossDmgInfo(damage, null, mountDmg);
    }

    private int getBaseDamageForType(EntityType<?> type) {
        // Static registry
        Integer reg = MOB_BASE_DAMAGE.get(type);
        // The table takes priority over the entity's attribute, so it can set values the attribute
        // would not give.
        if (reg != null) return reg;
        // Preview entity fallback
        if (previewEntity != null) {
            // Falls back to the preview entity's attack attribute, which describes this type only
            // while the preview holds the same boss. Types without the attribute end at 0.
            try { return (int) previewEntity.getAttributeValue(Attributes.ATTACK_DAMAGE); }
            catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Composes the damage line from computeBossDamage. For example, a bow boss with a mount gives
     * "DMG: ~6 (Bow) + 4 (Mount)", and a witch gives just "DMG: Potions".
     */
    private String computeDmgText(RiftBossPool.FinalBossDef def) {
        BossDmgInfo result = computeBossDamage(def);
        if ("Potions".equals(result.suffix())) {
            return "DMG: Potions";
        }
        String text;
        if (result.suffix() != null) {
            text = "DMG: ~" + result.damage() + " (" + result.suffix() + ")";
        } else {
            text = "DMG: " + result.damage();
        }
        if (result.mountDamage() > 0) {
            text += " + " + result.mountDamage() + " (Mount)";
        }
        return text;
    }

    /**
     * Draws damage, armor and speed columns, each with a 6 px dimmed icon and scaled text. Armor
     * uses the same attribute-plus-bonus rule as the boss tooltip.
     */
    private void drawStatsRow(GuiGraphicsExtractor graphics, int x, int y, RiftBossPool.FinalBossDef def) {
        if (previewEntity == null) return;
        ensureIcons();

        BossDmgInfo dmgResult = computeBossDamage(def);
        int dmg = dmgResult.damage();
        int armor;
        try {
            armor = (int) (previewEntity.getAttributeValue(Attributes.ARMOR) + def.armorBonus());
        } catch (Exception e) {
            armor = (int) def.armorBonus();
        }
        // Unlike the tooltip, no "x" suffix is added here, which saves width in the 16 px column.
        String spdStr = String.format("%." + SettingsManager.getTooltipDecimals() + "f", def.speedMult());
        // 16 px items at 0.36 come out at 5.76 px, just under the 6 px cell the layout reserves.
        float iconScale = 0.36f;
        int iconSize = 6; // 16px scaled to 6px
        int rowY = y + STATS_ROW_Y;
        // Columns start 16 px into the left panel and sit 16 px apart. drawStatTooltips repeats
        // these offsets for its hit boxes.
        int dmgX = x + LEFT_PANEL_X + 16;
        int armX = dmgX + 16;
        int spdX = armX + 16;

        drawSmallIcon(graphics, swordIcon, dmgX, rowY - 1, iconScale);
        drawSmallIcon(graphics, chestplateIcon, armX, rowY - 1, iconScale);
        drawSmallEffectSprite(graphics, spdX, rowY - 1);

        // Witches show "?" because their damage comes from potions and has no number.
        String dmgStr = "Potions".equals(dmgResult.suffix()) ? "?" : String.valueOf(dmg);
        RiftAltarVisuals.drawScaledText(graphics, font, dmgStr, dmgX + iconSize + 1, rowY, 0xFF5555, STATS_SCALE);
        if (dmgResult.mountDamage() > 0) {
            String plusStr = "+";
            int plusW = (int)(font.width(plusStr) * STATS_SCALE);
            RiftAltarVisuals.drawScaledText(graphics, font, plusStr, dmgX + iconSize + 1 - plusW, rowY + 5, 0xFF8888, STATS_SCALE);
            RiftAltarVisuals.drawScaledText(graphics, font, String.valueOf(dmgResult.mountDamage()), dmgX + iconSize + 1, rowY + 5, 0xFF8888, STATS_SCALE);
        }
        RiftAltarVisuals.drawScaledText(graphics, font, String.valueOf(armor), armX + iconSize + 1, rowY, 0x8888FF, STATS_SCALE);
        RiftAltarVisuals.drawScaledText(graphics, font, spdStr, spdX + iconSize + 1, rowY, 0x55FF55, STATS_SCALE);
    }

    /**
     * Both stacks are made on first use and kept, so no new ItemStacks are allocated on every
     * frame.
     */
    private void ensureIcons() {
        if (swordIcon == null) {
            swordIcon = new ItemStack(Items.IRON_SWORD);
            chestplateIcon = new ItemStack(Items.IRON_CHESTPLATE);
        }
    }

    /**
     * Centres the scaled item inside the 6 px cell, then covers the cell with 50 % black so the
     * icon reads as a muted background to the number.
     */
    private void drawSmallIcon(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
        int iconSize = 6; // 16px scaled to 6px
        // (6 − 16 × 0.36) / 2 = 0.12 px of padding on each side.
        float offset = (iconSize - 16f * scale) / 2f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x + offset, y + offset);
        graphics.pose().scale(scale, scale);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
        graphics.fill(x, y, x + iconSize, y + iconSize, 0x80000000); // 50% black overlay
    }

    /**
     * The speed effect sprite is 18 px square, so scaling by 6 / 18 draws it at the same 6 px as
     * the item icons.
     */
    private void drawSmallEffectSprite(GuiGraphicsExtractor graphics, int x, int y) {
        if (minecraft == null) return;
        int iconSize = 6;
        var sprite = Hud.getMobEffectSprite(MobEffects.SPEED);
        float scale = iconSize / 18f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, 0, 0, 18, 18);
        graphics.pose().popMatrix();
        graphics.fill(x, y, x + iconSize, y + iconSize, 0x80000000);
    }

    /**
     * Draws a 14 px item centred on the given local point; empty or null stacks draw nothing.
     */
    private void drawCornerDecoIcon(GuiGraphicsExtractor graphics, @Nullable ItemStack stack,
                                    float cornerX, float cornerY) {
        if (stack == null || stack.isEmpty()) return;
        // 14px rendered, centered on corner point
        int renderSize = 14;
        float iconScale = renderSize / 16f;
        // A centre at (13, 28) puts the top-left corner at (6, 21), and the item is then scaled by
        // 14/16.
        int drawX = (int) (cornerX - renderSize / 2f);
        int drawY = (int) (cornerY - renderSize / 2f);
        graphics.pose().pushMatrix();
        graphics.pose().translate(drawX, drawY);
        graphics.pose().scale(iconScale, iconScale);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    /**
     * Only cleared levels have corner icons, so other tiers pass straight through to the next
     * tooltip in the chain. Each corner claims a 15 by 15 px square around its centre.
     */
    private boolean drawCornerTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (getTier() != TIER_CLEARED) return false;
        int px = x + LEFT_PANEL_X;
        int py = y + LEFT_PANEL_Y;
        int iconOff = 8;
        // The bottom centre comes out at y + 83, matching cornerY1 in extractLabels once the
        // container origin is added.
        int bottomY = py + LEFT_PANEL_H - iconOff - 5;
        int[] cornerLx = {px + iconOff, px + LEFT_PANEL_W - iconOff, px + iconOff, px + LEFT_PANEL_W - iconOff};
        int[] cornerLy = {py + iconOff + 6, py + iconOff + 6, bottomY, bottomY};
        for (int i = 0; i < 4; i++) {
            int lx = cornerLx[i];
            int ly = cornerLy[i];
            // hitR of 7 covers the 14 px icon plus its edge pixel, since both bounds are
            // inclusive.
            int hitR = 7;
            // Corner 3 = key loot icon + retention % on its left
            if (i == 3) {
                // Key loot icon hit
                if (mouseX >= lx - hitR && mouseX <= lx + hitR && mouseY >= ly - hitR && mouseY <= ly + hitR) {
                    // The key loot icon takes priority over the percentage strip beside it.
                    List<Component> tip = buildChestLootTooltip();
                    if (!tip.isEmpty()) graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
                    return true;
                }
                // Retention % hit area (24px left of the icon)
                int lvl = shownLevel();
                int pct = RiftLootTable.getChestRetentionPercent(lvl);
                // A 24 px strip to the left of the icon's hit square covers the retention text
                // drawn in extractRenderState.
                if (mouseX >= lx - hitR - 24 && mouseX < lx - hitR && mouseY >= ly - hitR && mouseY <= ly + hitR) {
                    List<Component> tip = buildRetentionTooltip(lvl, pct);
                    if (!tip.isEmpty()) graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
                    return true;
                }
                // Corner 3 never falls through to the generic test below.
                continue;
            }
            if (mouseX >= lx - hitR && mouseX <= lx + hitR && mouseY >= ly - hitR && mouseY <= ly + hitR) {
                List<Component> tip = switch (i) {
                    case 0 -> buildBudgetTooltip();
                    case 1 -> buildSupplementTooltip();
                    case 2 -> buildMobDropsTooltip();
                    default -> List.of();
                };
                if (!tip.isEmpty()) graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
                // Returns true even when the list is empty, so hovering any corner stops the chain
                // from showing a theme mob or boss tooltip underneath.
                return true;
            }
        }
        return false;
    }

    /**
     * Lists every budget row whose level range contains the shown level, as "name xcount".
     */
    private List<Component> buildBudgetTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Materials & Gear")
                .withStyle(s -> s.withColor(0xFFAA00).withBold(true)));
        lines.add(Component.literal("  Awarded randomly from pool")
                .withStyle(s -> s.withColor(0x888888)));
        int lvl = shownLevel();
        for (var row : RiftLootTable.getBudgetItems()) {
            if (lvl >= row.levelMin() && lvl <= row.levelMax()) {
                lines.add(Component.literal("  " + Component.translatable(row.item().getDescriptionId()).getString()
                        + " x" + row.count())
                        .withStyle(s -> s.withColor(0xCCCCCC)));
            }
        }
        // Two lines means only the heading and the subheading were added, so no row covered this
        // level.
        if (lines.size() == 2) {
            lines.add(Component.literal("  (none at this level)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        return lines;
    }

    private List<Component> buildSupplementTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Supplies")
                .withStyle(s -> s.withColor(0x55FF55).withBold(true)));
        int lvl = shownLevel();
        for (var row : RiftSupplements.rows()) {
            // Rows that do not cover the level are skipped. Random rows show their range,
            // collapsing to a single number when min equals max, for example "2-4" or "3".
            if (!row.covers(lvl)) continue;
            String countStr;
            if (row.random()) {
                countStr = row.randomMin() == row.randomMax()
                        ? String.valueOf(row.randomMax())
                        : row.randomMin() + "-" + row.randomMax();
            } else {
                // Fixed rows take a count that depends on the level, and rows whose count is zero
                // or less for this level are left out.
                int count = row.grownCount(lvl);
                if (count <= 0) continue;
                countStr = String.valueOf(count);
            }
            lines.add(Component.literal("  " + Component.translatable(row.item().getDescriptionId()).getString()
                    + " x" + countStr)
                    .withStyle(s -> s.withColor(row.color())));
        }
        // Only the heading means no row matched.
        if (lines.size() == 1) {
            lines.add(Component.literal("  (none at this level)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        return lines;
    }

    /**
     * Shows a window of at most TOOLTIP_MAX_VISIBLE lines with markers for hidden lines above and
     * below. With 20 items and a scroll of 3, items 3 to 14 are listed, with "3 more" above and "5
     * more" below.
     */
    private List<Component> buildMobDropsTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Drops from Displayed Mobs")
                .withStyle(s -> s.withColor(0xFF5555).withBold(true)));
        if (cachedMobLoot.isEmpty()) {
            lines.add(Component.literal("  (waiting for data)")
                    .withStyle(s -> s.withColor(0x888888)));
            return lines;
        }
        // The clamp is written back, so a stale offset left from a longer list cannot point past
        // the end.
        int maxScroll = Math.max(0, cachedMobLoot.size() - TOOLTIP_MAX_VISIBLE);
        mobTooltipScroll = Math.min(mobTooltipScroll, maxScroll);
        if (mobTooltipScroll > 0) {
            lines.add(Component.literal("  ▲ scroll up (" + mobTooltipScroll + " more)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        // end never exceeds the list size, so the loop stays in range for short lists.
        int end = Math.min(mobTooltipScroll + TOOLTIP_MAX_VISIBLE, cachedMobLoot.size());
        for (int i = mobTooltipScroll; i < end; i++) {
            var w = cachedMobLoot.get(i);
            lines.add(Component.literal("  " + Component.translatable(w.item().getDescriptionId()).getString() + "  " + formatChance(w.chance()))
                    .withStyle(s -> s.withColor(0xCCCCCC)));
        }
        // Lines still hidden below the window.
        int remaining = cachedMobLoot.size() - end;
        if (remaining > 0) {
            lines.add(Component.literal("  ▼ scroll down (" + remaining + " more)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        return lines;
    }

    /**
     * Same windowing as the mob drops tooltip, driven by chestTooltipScroll and cachedChestLoot,
     * with a key icon in the heading.
     */
    private List<Component> buildChestLootTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.empty()
                .append(Component.literal("Key Loot ")
                        .withStyle(s -> s.withColor(0x55FFFF).withBold(true)))
                .append(Icons.of(Icons.Icon.KEY))
                .append(Component.literal(" Drop Rates")
                        .withStyle(s -> s.withColor(0x55FFFF).withBold(true))));
        if (cachedChestLoot.isEmpty()) {
            lines.add(Component.literal("  (waiting for data)")
                    .withStyle(s -> s.withColor(0x888888)));
            return lines;
        }
        int maxScroll = Math.max(0, cachedChestLoot.size() - TOOLTIP_MAX_VISIBLE);
        chestTooltipScroll = Math.min(chestTooltipScroll, maxScroll);
        if (chestTooltipScroll > 0) {
            lines.add(Component.literal("  ▲ scroll up (" + chestTooltipScroll + " more)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        int end = Math.min(chestTooltipScroll + TOOLTIP_MAX_VISIBLE, cachedChestLoot.size());
        for (int i = chestTooltipScroll; i < end; i++) {
            var w = cachedChestLoot.get(i);
            lines.add(Component.literal("  " + Component.translatable(w.item().getDescriptionId()).getString() + "  " + formatChance(w.chance()))
                    .withStyle(s -> s.withColor(0xCCCCCC)));
        }
        int remaining = cachedChestLoot.size() - end;
        if (remaining > 0) {
            lines.add(Component.literal("  ▼ scroll down (" + remaining + " more)")
                    .withStyle(s -> s.withColor(0x888888)));
        }
        return lines;
    }

    /**
     * Explains the retention percentage and, when the level has a known range, says that all
     * rolled stacks are kept at the top of that range.
     */
    private List<Component> buildRetentionTooltip(int lvl, int pct) {
        List<Component> lines = new ArrayList<>();
        int[] rng = RiftLootTable.getChestRange(lvl);
        // A null range leaves rangeStr at "this range", though it is only used inside the
        // null-checked block below.
        String rangeStr = rng != null ? "L" + rng[0] + "-" + rng[1] : "this range";
        lines.add(Component.literal("Loot Retention")
                .withStyle(s -> s.withColor(0xFFFF55).withBold(true)));
        lines.add(Component.literal("").withStyle(s -> s.withColor(0x888888)));
        lines.add(Component.literal("§7Key loot items are rolled first, then")
                .withStyle(s -> s.withColor(0xAAAAAA)));
        lines.add(Component.literal("§e" + pct + "%§7 of rolled stacks are kept.")
                .withStyle(s -> s.withColor(0xAAAAAA)));
        lines.add(Component.literal("").withStyle(s -> s.withColor(0x888888)));
        if (rng != null) {
            // The "§" codes set legacy colours inside the literal text, which is why these lines
            // carry no withStyle.
            lines.add(Component.literal("§8At the top of " + rangeStr + " (L" + rng[1] + "),"));
            lines.add(Component.literal("§8all rolled stacks are kept."));
        }
        return lines;
    }

    /**
     * Chances are fractions. 0.25 gives "25%", 0.05 gives "5.0%", 0.005 gives "0.5%", and anything
     * below 0.001 gives "<0.1%". Negative values stand for unknown and give "?%".
     */
    private static String formatChance(float chance) {
        if (chance < 0) return "?%";
        float pct = chance * 100;
        if (pct >= 10) return String.format("%.0f%%", pct);
        if (pct >= 1) return String.format("%.1f%%", pct);
        if (pct >= 0.1f) return String.format("%.1f%%", pct);
        return "<0.1%";
    }

    /**
     * Hit boxes copy drawStatsRow's column x values. Each cell is 16 px wide, and since the
     * columns are 16 px apart the cells touch without overlapping.
     */
    private boolean drawStatTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (getTier() == TIER_UNKNOWN) return false;
        if (previewEntity == null) return false;
        // Stats row icon positions (matching drawStatsRow)
        int rowY = y + STATS_ROW_Y - 1;
        int dmgX = x + LEFT_PANEL_X + 16;
        int armX = dmgX + 16;
        int spdX = armX + 16;
        int iconSize = 16;
        int hitH = 8;
        // Get boss to check for mount (taller damage cell)
        int level = shownLevel();
        var boss = RiftExpectedMobs.getBoss(level);
        boolean hasMount = boss != null && boss.hasMount();
        // When the boss has a mount, the damage cell grows to 13 px tall to cover the "+N" mount
        // line drawn 5 px below the main row.
        int statsHeight = hasMount ? 13 : hitH;

        // The first match returns true, so only one stat label shows at a time.
        if (mouseX >= dmgX && mouseX < dmgX + iconSize && mouseY >= rowY && mouseY < rowY + statsHeight) {
            graphics.setTooltipForNextFrame(font, Component.literal("Attack Damage"), mouseX, mouseY); return true;
        }
        if (mouseX >= armX && mouseX < armX + iconSize && mouseY >= rowY && mouseY < rowY + hitH) {
            graphics.setTooltipForNextFrame(font, Component.literal("Armor"), mouseX, mouseY); return true;
        }
        if (mouseX >= spdX && mouseX < spdX + iconSize && mouseY >= rowY && mouseY < rowY + hitH) {
            graphics.setTooltipForNextFrame(font, Component.literal("Speed"), mouseX, mouseY); return true;
        }
        return false;
    }

    /**
     * Used only for theme mobs. Names containing "Trident" get 9, ahead of the type table, so they
     * need not share the table's value for their type. Otherwise the table is used, then the
     * attack attribute, then 0.
     */
    private static int getBaseDamage(LivingEntity entity, String mobName) {
        if (mobName.contains("Trident")) return 9;
        Integer reg = MOB_BASE_DAMAGE.get(entity.getType());
        if (reg != null) return reg;
        try { return (int) entity.getAttributeValue(Attributes.ATTACK_DAMAGE); }
        catch (Exception ignored) {}
        return 0;
    }

    /**
     * Hovering within 8 px of an anchor on both axes (strictly less) shows that mob's HP, damage,
     * mount and spawn weight. When the level's amplifier is active, HP and melee damage are scaled
     * by it.
     */
    private boolean drawThemeMobTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (getTier() == TIER_UNKNOWN) return false;
        if (themeMobEntities.isEmpty()) return false;
        int ox = x + BOSS_VIEW_X, oy = y + BOSS_VIEW_Y;
        // The amplifier is computed once per call for the shown level and shared by every line
        // below.
        var amp = RiftAmplifier.calculate(shownLevel());
        for (int i = 0; i < themeMobEntities.size() && i < 4; i++) {
            float cx = ox + BOSS_VIEW_W * THEME_MOB_OFFSETS[i][0];
            float cy = oy + BOSS_VIEW_H * THEME_MOB_OFFSETS[i][1];
            // Anchors are checked in index order, so where two hover squares overlap the lower
            // index wins.
            if (Math.abs(mouseX - cx) < THEME_MOB_HOVER_RADIUS && Math.abs(mouseY - cy) < THEME_MOB_HOVER_RADIUS) {
                LivingEntity mob = themeMobEntities.get(i);
                String name = themeMobNames.get(i);
                EntityType<?> type = mob.getType();
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(name).withStyle(s -> s.withColor(0xCCCCCC).withBold(true)));
                // HP with amplifier info
                int baseHp = (int) mob.getMaxHealth();
                if (amp.isActive()) {
                    // Base HP 20 with a multiplier of 1.5 gives "HP: 30  (x1.50)" when two
                    // decimals are configured.
                    int finalHp = (int) (baseHp * amp.hpMultiplier());
                    lines.add(Component.literal(String.format("HP: %d  (x%." + SettingsManager.getTooltipDecimals() + "f)", finalHp, amp.hpMultiplier()))
                            .withStyle(s -> s.withColor(0xFF6666)));
                } else {
                    lines.add(Component.literal("HP: " + baseHp).withStyle(s -> s.withColor(0xFF6666)));
                }
                // DMG
                boolean isRanged = RANGED_MOBS.contains(type);
                if (type == EntityTypes.WITCH) {
                    lines.add(Component.literal("DMG: Potions").withStyle(s -> s.withColor(0xFFAAAA)));
                } else {
                    int baseDmg = getBaseDamage(mob, name);
                    // Ranged damage is shown as an unscaled estimate even when the amplifier is
                    // active.
                    if (isRanged) {
                        lines.add(Component.literal("DMG: ~" + baseDmg + "  (Ranged)")
                                .withStyle(s -> s.withColor(0xFFAAAA)));
                    } else if (amp.isActive()) {
                        int finalDmg = (int) (baseDmg * amp.dmgMultiplier());
                        lines.add(Component.literal(String.format("DMG: %d  (x%." + SettingsManager.getTooltipDecimals() + "f)", finalDmg, amp.dmgMultiplier()))
                                .withStyle(s -> s.withColor(0xFFAAAA)));
                    } else {
                        lines.add(Component.literal("DMG: " + baseDmg).withStyle(s -> s.withColor(0xFFAAAA)));
                    }
                }
                // Mount info
                LivingEntity mount = i < themeMobMounts.size() ? themeMobMounts.get(i) : null;
                if (mount != null) {
                    lines.add(Component.literal("Mount: " + formatMountName(mount.getType()))
                            .withStyle(s -> s.withColor(0xAAAAFF)));
                    int mountHp = (int) mount.getMaxHealth();
                    if (amp.isActive()) {
                        int finalMountHp = (int) (mountHp * amp.hpMultiplier());
                        lines.add(Component.literal(String.format("  HP: %d  (x%." + SettingsManager.getTooltipDecimals() + "f)", finalMountHp, amp.hpMultiplier()))
                                .withStyle(s -> s.withColor(0xFF6666)));
                    } else {
                        lines.add(Component.literal("  HP: " + mountHp).withStyle(s -> s.withColor(0xFF6666)));
                    }
                    // Mount damage comes only from the table, with no attribute fallback, so
                    // mounts not listed there show no DMG line.
                    int mountDmg = MOB_BASE_DAMAGE.getOrDefault(mount.getType(), 0);
                    if (mountDmg > 0) {
                        if (amp.isActive()) {
                            int finalDmg = (int) (mountDmg * amp.dmgMultiplier());
                            lines.add(Component.literal(String.format("  DMG: %d  (x%." + SettingsManager.getTooltipDecimals() + "f)", finalDmg, amp.dmgMultiplier()))
                                    .withStyle(s -> s.withColor(0xFFAAAA)));
                        } else {
                            lines.add(Component.literal("  DMG: " + mountDmg).withStyle(s -> s.withColor(0xFFAAAA)));
                        }
                    }
                }
                // Spawn rate
                if (i < themeMobWeights.size()) {
                    // Shows the raw weight stored by updateThemeMobs, which is 1.0 when the theme
                    // gives none.
                    lines.add(Component.literal(String.format("Spawn Rate: %." + SettingsManager.getTooltipDecimals() + "f", themeMobWeights.get(i)))
                            .withStyle(s -> s.withColor(0xAAAAFF)));
                }
                graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /**
     * Only shown during setup, when the bar is drawn. The bounds are inclusive on all sides.
     */
    private void drawDifficultyTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (menu.isRiftActive()) return;
        int barLx = x + 94;
        if (mouseX >= barLx && mouseX <= barLx + 71
                && mouseY >= y + DIFF_BAR_Y && mouseY <= y + DIFF_BAR_Y + DIFF_BAR_H) {
            // Uses the selected level directly; during setup this equals shownLevel.
            int level = menu.getSelectedLevel();
            RiftDifficulty diff = RiftDifficulty.forLevel(level);
            List<String> lines = diff.getTooltipLines();
            List<Component> tip = new ArrayList<>();
            long gameTime = minecraft != null && minecraft.level != null
                    ? minecraft.level.getGameTime() : 0L;
            // ORing in 0xFF000000 forces full opacity on the animated colour.
            int diffColor = diff.getDisplayColor(gameTime) | 0xFF000000;
            tip.add(Component.literal(diff.getLabel())
                    .withStyle(style -> style.withColor(diffColor).withBold(true)));
            for (String line : lines) {
                tip.add(Component.literal("  " + line)
                        .withStyle(style -> style.withColor(0xAAAAAA)));
            }
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    private void drawEssenceIconTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (menu.isRiftActive()) return;
        // Essence icon position (matches drawSetupRightPanel)
        int reqW = (int) (font.width("10x") * LABEL_SCALE);
        // Matches the icon position in drawSetupRightPanel, converted to screen coordinates, over
        // the full 16 px icon.
        int iconLx = x + RIGHT_X + reqW + 2;
        int iconLy = y + ESSENCE_ROW_Y;
        int iconSize = 16;
        if (mouseX >= iconLx && mouseX <= iconLx + iconSize
                && mouseY >= iconLy && mouseY <= iconLy + iconSize) {
            Item essenceItem = RiftAltarBlockEntity.getEssenceItemForDisplay(menu.getEssenceType());
            List<Component> tip = getTooltipFromContainerItem(new ItemStack(essenceItem));
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    /**
     * Lists the menu's per-player rift statistics. Its visibility matches the face icon, which
     * only appears during setup.
     */
    private void drawFaceTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        if (menu.isRiftActive()) return;
        int fx = x + FACE_ICON_X, fy = y + FACE_ICON_Y;
        if (mouseX >= fx - 1 && mouseX <= fx + FACE_ICON_SIZE + 1
                && mouseY >= fy - 1 && mouseY <= fy + FACE_ICON_SIZE + 1) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal("Rift Stats")
                    .withStyle(s -> s.withColor(0xFFAA00).withBold(true)));
            tip.add(Icons.line(Icons.Icon.STAR5,
                    "Highest Cleared: " + menu.getHighestCleared())
                    .withStyle(s -> s.withColor(0xFFFF55)));
            tip.add(Component.literal("Completed: " + menu.getStatCompleted()).withStyle(s -> s.withColor(0x55FF55)));
            tip.add(Component.literal("Failed: " + menu.getStatFailed()).withStyle(s -> s.withColor(0xFF5555)));
            tip.add(Component.literal("Cancelled: " + menu.getStatCancelled()).withStyle(s -> s.withColor(0xAAAAAA)));
            tip.add(Component.literal("Boss Kills: " + menu.getStatBossKills()).withStyle(s -> s.withColor(0xFF55FF)));
            tip.add(Component.literal("Mobs Killed: " + menu.getStatMobsKilled()).withStyle(s -> s.withColor(0xFFFFFF)));
            tip.add(Component.literal("Deaths: " + menu.getStatDeaths()).withStyle(s -> s.withColor(0xAA0000)));
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    /**
     * The hit box starts 1 px outside the box on the top and left to include the border.
     */
    private void drawLightningTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y) {
        int lx = x + LIGHTNING_BOX_X, ly = y + LIGHTNING_BOX_Y;
        if (mouseX >= lx - 1 && mouseX <= lx + LIGHTNING_BOX_SIZE
                && mouseY >= ly - 1 && mouseY <= ly + LIGHTNING_BOX_SIZE) {
            List<Component> tip = new ArrayList<>();
            tip.add(Icons.line(Icons.Icon.BOLT, "Rift Lightning")
                    .withStyle(s -> s.withColor(0xFFFF66).withBold(true)));
            tip.add(Component.literal("When unchecked, hides the lightning")
                    .withStyle(s -> s.withColor(0xAAAAAA)));
            tip.add(Component.literal("bolts during rift opening and mob")
                    .withStyle(s -> s.withColor(0xAAAAAA)));
            tip.add(Component.literal("spawns. Does not affect storm weather.")
                    .withStyle(s -> s.withColor(0xAAAAAA)));
            graphics.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
    }

    /**
     * Code 0 means no error and codes 1 to 6 map to fixed messages, with 5 and 6 including the
     * current costs. Any other code produces an empty string and nothing is drawn.
     */
    private void drawErrorMessage(GuiGraphicsExtractor graphics) {
        int err = menu.getErrorCode();
        if (err == 0) return;
        String msg = switch (err) {
            case 1 -> "You already have an active rift!";
            case 2 -> "Too close to another active rift!";
            case 3 -> "You haven't unlocked this level!";
            case 4 -> "Not enough space to open a rift!";
            case 5 -> "Need " + menu.getEssenceCost() + "x " + getEssenceTypeName(menu.getEssenceType()) + "!";
            case 6 -> "Need " + menu.getXpCost() + " XP levels!";
            default -> "";
        };
        if (msg.isEmpty()) return;
        int msgW = font.width(msg);
        // Placed 6 px below the container's bottom edge and centred on the whole screen, not on
        // the container.
        int msgY = (this.height + this.imageHeight) / 2;
        int msgX = (this.width - msgW) / 2;
        graphics.text(font, Component.literal(msg).withStyle(ChatFormatting.RED), msgX, msgY + 6, 0xFFFF5555, true);
    }

    // ── Mouse / keyboard ─────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only right-clicks trigger the custom actions: toggling lightning, claiming fragments and
        // poking the boss preview. Left-clicks go straight to super so slots and buttons behave
        // normally.
        double mx = event.x(), my = event.y();
        int button = event.button();
        if (button == 1) {
            // Right-click lightning box to toggle rift lightning
            int x = (this.width - this.imageWidth) / 2;
            int y = (this.height - this.imageHeight) / 2;
            // 161, 18 and 10 are the values of LIGHTNING_BOX_X, LIGHTNING_BOX_Y and
            // LIGHTNING_BOX_SIZE.
            int lx = x + 161, ly = y + 18;
            if (mx >= lx - 1 && mx <= lx + 10 && my >= ly - 1 && my <= ly + 10) {
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4);
                }
                return true;
            }
        }
        // Claim rewards button (right-click)
        if (button == 1 && claimBtnVisible) {
            int x = (this.width - this.imageWidth) / 2;
            int y = (this.height - this.imageHeight) / 2;
            // The claim box is stored in container-local coordinates, so the click is converted
            // before testing.
            int rx = (int) mx - x;
            int ry = (int) my - y;
            if (rx >= claimBtnX && rx < claimBtnX + claimBtnW && ry >= claimBtnY && ry < claimBtnY + claimBtnH) {
                // Hidden at once and paused for 10 ticks, so a second click cannot send id 2 again
                // before the claimed state syncs back.
                claimBtnVisible = false;
                claimCooldownTicks = 10;
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
                }
                return true;
            }
        }

        // Right-click boss preview to make it flinch
        if (button != 1 || bossClickCooldown > 0 || menu.isRiftActive()) {
            // continue to super
        } else if (getTier() != TIER_UNKNOWN && previewEntity != null) {
            int x = (this.width - this.imageWidth) / 2;
            int y = (this.height - this.imageHeight) / 2;
            float bcx = x + BOSS_VIEW_X + BOSS_VIEW_W / 2f;
            float bcy = y + BOSS_VIEW_Y + 35.1f - 8f;
            if (Math.abs(mx - bcx) <= 20.0 && Math.abs(my - bcy) <= 20.0) {
                // The 10-tick cooldown limits flinches to two per second. The test square is the
                // same ±20 px used by drawBossTooltip.
                bossClickCooldown = 10;
                // hurtTime and hurtDuration make the preview flash, and containerTick counts
                // hurtTime back down to zero.
                previewEntity.hurtTime = 10;
                previewEntity.hurtDuration = 10;
                // Starts a main-hand swing locally; the final false argument is passed through as
                // is.
                previewEntity.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                if (minecraft != null && minecraft.level != null && minecraft.player != null) {
                    DamageSource dmgSrc = minecraft.level.damageSources().generic();
                    // Use actual entity's sound
                    SoundEvent actualSound = ((LivingEntityHurtSoundAccessor) previewEntity)
                            .invokeGetHurtSound(dmgSrc);
                    if (actualSound != null) {
                        minecraft.player.playSound(actualSound, 0.5f, 1.0f);
                    }
                }
            }
        }
        // Reached after a boss flinch as well, so the click still reaches the slots and widgets
        // below.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Casting the code point to char keeps only its low 16 bits, which is enough for the ASCII
        // digit test below.
        char codePoint = (char) event.codepoint();
        int modifiers = 0;
        if (levelInput.isFocused()) {
            // Only digits reach the EditBox. Anything else typed while it has focus is consumed
            // and dropped, so non-numeric text can never enter it.
            if (codePoint >= '0' && codePoint <= '9') {
                return super.charTyped(event); // let EditBox handle digits
            }
            return false; // block everything else
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // scanCode and modifiers are read but not used by this method.
        int keyCode = event.key();
        int scanCode = event.keycode();
        int modifiers = event.modifiers();

        if (levelInput.isFocused()) {
            // Escape and enter/numpad_enter commit the typed level
            if (keyCode == 41 /* KEY_ESCAPE */ || keyCode == 40 /* KEY_RETURN */ || keyCode == 88 /* KEY_NUMPADENTER */) {
                // Returns true so these keys go no further while the box is focused. In particular
                // Escape only ends the edit and does not close the screen.
                commitLevelInput();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling only moves the two loot tooltips. Active rifts and unknown levels hand the
        // event straight back to super.
        if (menu.isRiftActive() || getTier() == TIER_UNKNOWN) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // Corner icon positions
        int px5 = x + LEFT_PANEL_X;
        int py5 = y + LEFT_PANEL_Y;
        int iconOff = 8;
        // These are the same corner centres as in drawCornerTooltips, with the same 7 px
        // half-size.
        int bottomY = py5 + LEFT_PANEL_H - iconOff - 5;
        int hitR = 7;

        // Bottom-left corner — mob drops
        if (!cachedMobLoot.isEmpty()) {
            int clx = px5 + iconOff, cly = bottomY;
            if (mouseX >= clx - hitR && mouseX <= clx + hitR && mouseY >= cly - hitR && mouseY <= cly + hitR) {
                // Scrolling up (positive scrollY) lowers the first visible index. The result is
                // clamped to 0..size − 12: with 20 items the offset stays within 0..8.
                mobTooltipScroll = Math.max(0, Math.min(
                        Math.max(0, cachedMobLoot.size() - TOOLTIP_MAX_VISIBLE),
                        mobTooltipScroll - (int) scrollY));
                return true;
            }
        }
        // Bottom-right corner — chest loot
        if (!cachedChestLoot.isEmpty()) {
            int clx = px5 + LEFT_PANEL_W - iconOff, cly = bottomY;
            if (mouseX >= clx - hitR && mouseX <= clx + hitR && mouseY >= cly - hitR && mouseY <= cly + hitR) {
                chestTooltipScroll = Math.max(0, Math.min(
                        Math.max(0, cachedChestLoot.size() - TOOLTIP_MAX_VISIBLE),
                        chestTooltipScroll - (int) scrollY));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * A block named by the theme's background setting wins if its id parses and is registered;
     * otherwise the built-in mapping by theme name is used.
     */
    private static Block themeBackground(String theme) {
        String custom = RiftTheme.getBackground(theme);
        if (custom != null) {
            // tryParse returns null for malformed ids, and those fall through to the built-in
            // mapping like unknown blocks do.
            Identifier id = Identifier.tryParse(custom);
            if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
                return BuiltInRegistries.BLOCK.getValue(id);
            }
        }
        return getThemeBackground(theme);
    }

    /**
     * Maps theme display names to a terrain block. A null theme and any unlisted name both give
     * stone bricks.
     */
    private static Block getThemeBackground(String theme) {
        if (theme == null) return Blocks.STONE_BRICKS;
        return switch (theme) {
            case "Undead Horde" -> Blocks.MOSSY_STONE_BRICKS;
            case "Undead Horde Part 2" -> Blocks.MOSSY_STONE_BRICKS;
            case "Undead Horde (Husks)" -> Blocks.SANDSTONE;
            case "Spooky Skeletons" -> Blocks.CRACKED_STONE_BRICKS;
            case "Frozen Undead" -> Blocks.PACKED_ICE;
            case "Spider Nest" -> Blocks.COBBLESTONE;
            case "Cave Crawlers" -> Blocks.STONE_BRICKS;
            case "Nether Horde" -> Blocks.NETHER_BRICKS;
            case "Wither Legion" -> Blocks.BASALT;
            case "Beast Stampede" -> Blocks.CRIMSON_PLANKS;
            case "Illager Raid" -> Blocks.DARK_OAK_PLANKS;
            case "Illager Raid Part 2" -> Blocks.DARK_OAK_PLANKS;
            case "Hoglin Rush" -> Blocks.CRIMSON_NYLIUM;
            case "Piglin Army" -> Blocks.GILDED_BLACKSTONE;
            case "Poisoned Depths" -> Blocks.MOSSY_COBBLESTONE;
            case "Nether Uprising" -> Blocks.RED_NETHER_BRICKS;
            case "Beast Frenzy" -> Blocks.CRIMSON_PLANKS;
            case "Dark Coven" -> Blocks.DEEPSLATE_TILES;
            case "Iron Stampede" -> Blocks.IRON_BLOCK;
            case "Rift Storm" -> Blocks.END_STONE_BRICKS;
            case "Wither Dominion" -> Blocks.POLISHED_BASALT;
            case "Abyssal Stampede" -> Blocks.DEEPSLATE_BRICKS;
            case "Illager Vanguard" -> Blocks.DARK_OAK_PLANKS;
            case "Golden Legion" -> Blocks.GILDED_BLACKSTONE;
            case "Undying Horde" -> Blocks.MOSSY_STONE_BRICKS;
            case "The Abyss" -> Blocks.SCULK;
            case "Skittering Depths" -> Blocks.DEEPSLATE;
            case "Marauder's Siege" -> Blocks.DARK_OAK_PLANKS;
            case "Storm Rift" -> Blocks.END_STONE_BRICKS;
            case "Blight March" -> Blocks.POLISHED_BLACKSTONE_BRICKS;
            case "Frozen Venom" -> Blocks.PACKED_ICE;
            case "Void Coven" -> Blocks.DEEPSLATE_TILES;
            case "War Machine" -> Blocks.IRON_BLOCK;
            case "Venomous Swarm" -> Blocks.STONE_BRICKS;
            case "Nether Dominion" -> Blocks.RED_NETHER_BRICKS;
            case "Arcane Annihilation" -> Blocks.PURPUR_BLOCK;
            case "Abyssal Maelstrom" -> Blocks.DEEPSLATE_BRICKS;
            case "Rift's End" -> Blocks.OBSIDIAN;
            default -> Blocks.STONE_BRICKS;
        };
    }

    private void drawThemeBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        if (minecraft == null) return;
        int level = shownLevel();
        String theme = RiftExpectedMobs.getThemeName(level);
        Block bgBlock = themeBackground(theme);
        // Uses the block's particle texture, a single sprite per block state, for the tile.
        TextureAtlasSprite sprite = minecraft.getModelManager().getBlockStateModelSet()
                .getParticleMaterial(bgBlock.defaultBlockState()).sprite();

        // Scissor-clipped tiling
        graphics.enableScissor(x, y, x + w, y + h);
        // Tiles 16 px sprites across the area, and the scissor crops the last row and column. A 78
        // by 80 area takes 5 by 5 tiles, the last ones partly hidden.
        for (int tx = x; tx < x + w; tx += 16) {
            for (int ty = y; ty < y + h; ty += 16) {
                graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, tx, ty, 16, 16);
            }
        }
        graphics.disableScissor();

        // Transparent dark tint
        int tintColor = switch (theme != null ? theme : "") {
            // Four themes get a lighter 50 % tint. Every other theme, including a null one, gets
            // the darker 0xB0 alpha.
            case "Spider Nest" -> 0x80000000;
            case "Wither Legion" -> 0x80000000;
            case "Wither Dominion" -> 0x80000000;
            case "Blight March" -> 0x80000000;
            default -> 0xB0000000; // darker
        };
        // The tint goes over the tiles so the models and text drawn later stand out.
        graphics.fill(x, y, x + w, y + h, tintColor);
    }

    /**
     * Names for essence types 0 to 2, used by the missing-essence error message. Other values give
     * the generic "Essence".
     */
    private static String getEssenceTypeName(int type) {
        return switch (type) {
            case 0 -> "Pure Essence";
            case 1 -> "Greater Pure Essence";
            case 2 -> "Perfect Pure Essence";
            default -> "Essence";
        };
    }
}
