package com.melvinia.screen;

import com.melvinia.client.book.GuideBookScreen;
import com.melvinia.client.panel.MelviNiaPanelScreen;
import com.melvinia.config.ClientState;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.ClassManager;
import com.melvinia.item.ModItems;
import com.melvinia.update.UpdateChecker;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.Icons;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shared logic for the inventory book panel and its toggle buttons.
 */
public final class InventoryPanelHelper {

    /**
     * Counted in tickButton calls, not milliseconds.
     */
    private static final int CACHE_REFRESH_INTERVAL = 20;

    private static final Identifier ARROW_FORWARD = Identifier.withDefaultNamespace("widget/page_forward");
    private static final Identifier ARROW_FORWARD_HOVER = Identifier.withDefaultNamespace("widget/page_forward_highlighted");
    private static final Identifier ARROW_BACKWARD = Identifier.withDefaultNamespace("widget/page_backward");
    private static final Identifier ARROW_BACKWARD_HOVER = Identifier.withDefaultNamespace("widget/page_backward_highlighted");
    private static final int ARROW_WIDTH = 23;

    private static final int ARROW_HEIGHT = 13;
    private boolean panelOpen = false;

    /**
     * One-shot flag that forces the next {@link #isPanelOpen()} call to true
     * and opens on page 0 (Attributes). Static so it can be set without a
     * specific inventory screen instance. Cleared as soon as it's consumed.
     */
    private static boolean openHandbookNext = false;

    /**
     * Request that the panel auto-opens on the Attributes page the next time
     * {@link #isPanelOpen()} is read. The open is lazy; the flag is cleared
     * when consumed.
     */
    public static void openHandbookNext() {
        openHandbookNext = true;
    }
    /**
     * Page index 0..MAX_PAGES-1: 0 Attributes, 1 Class Browser, 2 Dissolution Preview.
     */
    private int currentPage = 0;
    private int attributeScrollOffset = 0;
    private List<AttributePanel.AttributeEntry> cachedAttributes = List.of();
    private int classListScrollOffset = 0;
    private int classDetailScrollOffset = 0;
    private String searchQuery = "";
    private boolean searchFocused = false;
    /**
     * null means the Class Browser shows its list view; non-null shows this class's detail view.
     */
    private ClassManager.ClassDef selectedClass = null;
    /**
     * Rows from earlier selections remain after selectedClass is reset to null, but they are only
     * read in the detail view.
     */
    private List<ClassBrowserPanel.DetailRow> cachedDetailRows = List.of();
    private int cacheTick = 0;
    private InfusionVisuals.BeveledButton statsButton = null;
    private InfusionVisuals.BeveledButton panelButton = null;
    /**
     * Button offset from the GUI anchor, in screen-coordinate units
     * (+26 right, +54 down by default). Hosts with a different layout
     * override it via {@link #setButtonOffset}.
     */
    private int buttonOffsetX = 26;
    private int buttonOffsetY = 54;

    public void setButtonOffset(int offsetX, int offsetY) {
        this.buttonOffsetX = offsetX;
        this.buttonOffsetY = offsetY;
    }

    /**
     * Resolve the handbook (magenta sparkle) button's screen position
     * given the GUI anchor, plus the offset and any user nudge. Both
     * {@link #createStatsButton} (initial placement) and
     * {@link #tickButton} (live updates) route through here so
     * the formula lives in exactly one place.
     */
    private int handbookBtnX(int baseX) {
        return baseX + buttonOffsetX + SettingsManager.getHandbookNudgeX();
    }

    private int handbookBtnY(int baseY) {
        return baseY + buttonOffsetY + SettingsManager.getHandbookNudgeY();
    }

    /**
     * Resolve the gold info-panel (what's-new) button's screen position. Sits
     * directly above the handbook button: same X offset, Y offset pulled up by
     * 15 (the 13-pixel button height plus a 2-pixel gap).
     */
    private int panelBtnX(int baseX) {
        return baseX + buttonOffsetX + SettingsManager.getPanelNudgeX();
    }

    private int panelBtnY(int baseY) {
        return baseY + buttonOffsetY - 15 + SettingsManager.getPanelNudgeY();
    }

    // Input on the host inventory screens is routed through the static entry
    // points below to the active instance. Routing is a no-op when no
    // instance is active.

    private static InventoryPanelHelper activeInstance;
    private static int activePanelX;
    private static int activePanelY;

    /**
     * Activate this helper for the current inventory screen, with the panel's
     * on-screen position.
     */
    public static void setActive(InventoryPanelHelper helper, int panelX, int panelY) {
        // Only one helper is active at a time, and the last setActive wins. The stored panel
        // position is what the static click and scroll routes hit-test against.
        activeInstance = helper;
        activePanelX = panelX;
        activePanelY = panelY;
    }

    /** Clear the active instance. */
    public static void clearActive() {
        // Coordinates are left in place but are only read while an instance is set.
        activeInstance = null;
    }

    /**
     * The active panel's on-screen bounds, or null when no instance is
     * active. Array is {x, y, width, height}.
     */
    public static int[] activeArea() {
        // A fresh array per call, so callers can keep or modify it.
        if (activeInstance == null) return null;
        return new int[]{activePanelX, activePanelY,
                ClassBrowserPanel.panelWidth(), ClassBrowserPanel.panelHeight()};
    }

    /**
     * Forward a mouseClicked event into the active panel. Returns true when
     * the click was consumed. Returns false when no instance is active, the
     * action isn't 1, or the click was outside the panel area (so vanilla
     * handling proceeds).
     */
    public static boolean tryHandleClick(Minecraft client, int button, int action) {
        InventoryPanelHelper instance = activeInstance;
        if (instance == null) return false;
        // A non-1 action is passed through untouched and does not drop search focus.
        if (action != 1) return false;
        // Convert raw mouse position to GUI-scaled coords so the helper's
        // hit-detection matches what the renderer drew.
        double mouseX = client.mouseHandler.xpos()
                * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
        // Same scaling on the vertical axis. With a 1920-pixel-wide window and a GUI-scaled width
        // of 960, a raw x of 800 becomes 400.
        double mouseY = client.mouseHandler.ypos()
                * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight();
        // The hit-test uses the position stored by the last setActive call, so the host must
        // refresh it whenever the book moves. A click off the book still drops search focus, so
        // later keys go to the host again.
        if (!overBook((int) mouseX, (int) mouseY, activePanelX, activePanelY)) {
            instance.dropTextFocus();
            return false;
        }
        // Only button 1 reaches the panel's click handler; other buttons
        // over the book are still consumed.
        if (button == 1) {
            instance.handleClick((int) mouseX, (int) mouseY, activePanelX, activePanelY, client.font);
        }
        return true;
    }

    /**
     * Forward a keyPressed event to the active panel. Returns true to consume.
     * Used to drive the panel search box when it has focus, and to swallow
     * the clear/close key (41) when it should clear search text instead.
     */
    public static boolean tryHandleKey(int keyCode) {
        InventoryPanelHelper instance = activeInstance;
        if (instance == null) return false;
        // handleKeyPress runs first so 41 can still clear text or unfocus the search box. With
        // focus held, the first 41 clears non-empty text, the next drops focus, and only a later
        // one reaches the host.
        if (instance.handleKeyPress(keyCode)) return true;
        // If the search box is eating keys, swallow the rest of them too so
        // vanilla container shortcuts (E to close, drop, hotbar) don't fire
        // while typing "fire" or similar.
        return instance.isCapturingKeys() && keyCode != 41;
    }

    /** Forward a charTyped event. Only meaningful when search bar has focus. */
    public static boolean tryHandleChar(char c) {
        InventoryPanelHelper instance = activeInstance;
        return instance != null && instance.handleCharTyped(c);
    }

    /** Forward a mouseScrolled event. Returns true when the panel consumed the scroll. */
    public static boolean tryHandleScroll(Minecraft client, double scrollY) {
        InventoryPanelHelper instance = activeInstance;
        if (instance == null) return false;
        // Same raw-to-GUI scaling as tryHandleClick. The doubles are kept for handleScroll, which
        // casts them to int for the book test.
        double mouseX = client.mouseHandler.xpos()
                * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
        double mouseY = client.mouseHandler.ypos()
                * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight();
        // Round to +-1 on discrete-scroll setups so each notch moves the
        // panel one row. On smooth-scroll setups leave the value untouched
        // so velocity is preserved.
        double step = client.options.discreteMouseScroll().get() ? Math.signum(scrollY) : scrollY;
        // handleScroll casts the step to int, which truncates toward zero. On smooth-scroll setups
        // a step of 2.7 moves two rows and anything under 1.0 in magnitude moves none. Discrete
        // setups always pass -1, 0 or 1.
        return instance.handleScroll(mouseX, mouseY, step, activePanelX, activePanelY);
    }

    /**
     * Create the toggle button at the given inventory screen position.
     */
    public InfusionVisuals.BeveledButton createStatsButton(int baseX, int baseY) {
        int x = handbookBtnX(baseX);
        int y = handbookBtnY(baseY);
        // Magenta sigil style so the handbook button is recognizable at a
        // glance against the vanilla inventory chrome.
        statsButton = new InfusionVisuals.BeveledButton(
                x, y, 13, 13,
                Component.literal("\u2726"),
                button -> {
                    // Opening sets the page directly instead of going through onPageSwitch. No
                    // page sound plays, and the Class Browser selection, search and scroll survive
                    // until page 1 is next entered by arrow. Closing resets nothing.
                    panelOpen = !panelOpen;
                    if (panelOpen) {
                        // Opening the handbook marks it as used, which ends
                        // the first-use glow.
                        ClientState.INSTANCE.markHandbookOpened();
                        currentPage = 0;
                        attributeScrollOffset = 0;
                        refreshAttributeCache();
                    }
                },
                InfusionVisuals.BeveledButton.Style.MAGENTA
        );
        statsButton.setTooltip(Tooltip.create(Component.literal("Open Handbook")));
        statsButton.setFlat(true);
        statsButton.setSigil(true);
        statsButton.visible = SettingsManager.isHandbookButtonVisible();
        return statsButton;
    }

    /**
     * Create the gold info-panel (what's-new) button, sitting directly above
     * the handbook button. Opens the {@link MelviNiaPanelScreen}
     * with what's new and settings.
     */
    public InfusionVisuals.BeveledButton createPanelButton(int baseX, int baseY) {
        int x = panelBtnX(baseX);
        int y = panelBtnY(baseY);
        // Gold style + "i" glyph so it reads as "information / what's new"
        // at a glance, matching the handbook button's magenta idiom.
        panelButton = new InfusionVisuals.BeveledButton(
                x, y, 13, 13,
                Component.literal("i"),
                button -> MelviNiaPanelScreen.open(),
                InfusionVisuals.BeveledButton.Style.GOLD
        );
        panelButton.setTooltip(Tooltip.create(
                Component.literal("Infused Power: what's new and settings")));
        panelButton.setFlat(true);
        // Bordered ring around a serif "i" so the button reads as a
        // recognizable info glyph rather than a loose letter on stone.
        panelButton.setInfoSigil(true);
        panelButton.visible = SettingsManager.isPanelButtonVisible();
        return panelButton;
    }

    /**
     * Draw a pulsing two-ring magenta glow around the handbook button while
     * the player hasn't opened the handbook yet, or while an unlock glow is
     * pending.
     */
    public void renderHandbookGlow(GuiGraphicsExtractor ctx) {
        // Hidden only once the handbook has been opened and no unlock glow
        // is pending. Checked every frame, so the glow snaps off immediately.
        if (ClientState.INSTANCE.hasOpenedHandbook() && !HandbookClientState.shouldShowUnlockGlow()) return;
        if (statsButton == null || !statsButton.visible) return;
        int x = statsButton.getX();
        int y = statsButton.getY();
        int w = statsButton.getWidth();
        int h = statsButton.getHeight();
        // Slow sine pulse keeps the ring noticeable without strobing. The
        // inner ring rides a dimmer offset of the same pulse.
        double phase = System.currentTimeMillis() / 240.0;
        // The phase advances one radian every 240 ms, so a full pulse takes about 1.5 seconds (2π
        // × 240 ≈ 1508 ms). pulse stays in 0..1.
        float pulse = (float) (0.5 + 0.5 * Math.sin(phase));
        // Outer alpha ranges from 0x55 to 0xBB (85..187). At pulse 0.5 it is 0x88, which gives the
        // ARGB color 0x88AA44DD after the shift into the top byte.
        int outerAlpha = 0x55 + (int) (pulse * 0x66);
        int outerColor = (outerAlpha << 24) | 0xAA44DD;
        drawRing(ctx, x - 1, y - 1, w + 2, h + 2, 1, outerColor);
        // Inner alpha ranges from 0x20 to 0x60. This dimmer ring sits two pixels out and encloses
        // the one-pixel ring above, so the glow fades outward.
        int innerAlpha = 0x20 + (int) (pulse * 0x40);
        int innerColor = (innerAlpha << 24) | 0x9030AA;
        drawRing(ctx, x - 2, y - 2, w + 4, h + 4, 1, innerColor);
    }

    /**
     * Draw a pulsing golden glow around the info-panel button while the
     * running version differs from the last-seen what's-new version.
     */
    public void renderPanelGlow(GuiGraphicsExtractor ctx) {
        if (panelButton == null || !panelButton.visible) return;
        // Only the what's-new unseen condition triggers the golden glow.
        if (UpdateChecker.currentVersion().equals(SettingsManager.getWhatsNewLastSeen())) return;
        int x = panelButton.getX();
        int y = panelButton.getY();
        int w = panelButton.getWidth();
        int h = panelButton.getHeight();
        double phase = System.currentTimeMillis() / 240.0;
        float pulse = (float) (0.5 + 0.5 * Math.sin(phase));
        // Same pulse and alpha ranges as the handbook glow, with gold colors. Both buttons read
        // the same clock, so they pulse in step.
        int outerAlpha = 0x55 + (int) (pulse * 0x66);
        int outerColor = (outerAlpha << 24) | 0xE8B54A;
        drawRing(ctx, x - 1, y - 1, w + 2, h + 2, 1, outerColor);
        int innerAlpha = 0x20 + (int) (pulse * 0x40);
        int innerColor = (innerAlpha << 24) | 0xB8862F;
        drawRing(ctx, x - 2, y - 2, w + 4, h + 4, 1, innerColor);
    }

    /** Stroke a four-sided ring of thickness t at (x, y) sized (w, h). */
    private static void drawRing(GuiGraphicsExtractor ctx,
                                 int x, int y, int w, int h, int t, int color) {
        // The left and right strips run only between the top and bottom strips, so no corner pixel
        // is filled twice. With the translucent glow colors, a doubled corner would blend darker
        // than the rest of the ring.
        ctx.fill(x, y, x + w, y + t, color);                 // top
        ctx.fill(x, y + h - t, x + w, y + h, color);         // bottom
        ctx.fill(x, y + t, x + t, y + h - t, color);         // left
        ctx.fill(x + w - t, y + t, x + w, y + h - t, color); // right
    }

    // ===== Open-book panel =====

    private static final Identifier BOOK_TEXTURE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/gui/attribute_book.png");
    private static final int BOOK_WIDTH = 148;
    private static final int BOOK_HEIGHT = 182;

    /**
     * Used to decide whether a click is "over" the book and therefore
     * shouldn't be forwarded to the inventory underneath. Call with the
     * same (panelX, panelY) that the draw path uses.
     */
    public static boolean overBook(int mouseX, int mouseY, int panelX, int panelY) {
        // Half-open ranges: with BOOK_WIDTH 148, x from panelX to panelX + 147 counts as over the
        // book, and panelX + 148 does not.
        return mouseX >= panelX && mouseX < panelX + BOOK_WIDTH
                && mouseY >= panelY && mouseY < panelY + BOOK_HEIGHT;
    }

    // Guidebook tab geometry. The tab sticks up from the top-right corner so
    // it reads as a flagged cover edge instead of floating over the page.
    // Shared by hit-test and render so the two can never drift apart.
    private static final int TAB_W = 22, TAB_H = 14;
    private boolean guideTabHot = false;

    private static final int TAB_FACE     = 0xFFE8DCBE; // parchment face
    private static final int TAB_FACE_HOT = 0xFFF6ECD2; // lighter parchment on hover
    private static final int TAB_EDGE     = 0xFF6B5535; // dark outline

    /**
     * Number of handbook pages: Attributes, Class Browser and
     * Dissolution Preview.
     */
    private static final int MAX_PAGES = 3;

    /** X origin of the guidebook tab, 10 pixels in from the panel's right edge. */
    public static int guideTabX(int panelX) { return panelX + BOOK_WIDTH - TAB_W - 10; }
    /**
     * guideTabX gives panelX + 116 (148 − 22 − 10). With TAB_H 14, the tab top sits 11 pixels
     * above panelY and its bottom 3 pixels inside the book, so part of the tab lies outside the
     * overBook rect.
     */
    public static int guideTabY(int panelY) { return panelY - TAB_H + 3; }

    /**
     * Draw the tab off the panel's top-right corner that opens the
     * guidebook. Only shown once the guidebook is bound. Returns the hover
     * state for the tooltip.
     */
    private boolean drawGuideTab(GuiGraphicsExtractor ctx, int panelX, int panelY, int mouseX, int mouseY) {
        if (!HandbookClientState.isGuidebookBound()) return false;
        int tx = guideTabX(panelX);
        int ty = guideTabY(panelY);
        boolean hot = mouseX >= tx && mouseX < tx + TAB_W
                && mouseY >= ty && mouseY < ty + TAB_H;
        // Fill extends past the bottom by the cover thickness so the tab is
        // seated in the spine, then a 1px outline on the visible three sides.
        int h = TAB_H + 2;
        // The face fill is 16 rows, reaching panelY + 5. The side outlines stop at TAB_H, so the
        // seated part has no side edge.
        ctx.fill(tx, ty, tx + TAB_W, ty + h, hot ? TAB_FACE_HOT : TAB_FACE);
        ctx.fill(tx, ty, tx + TAB_W, ty + 1, TAB_EDGE);              // top
        ctx.fill(tx, ty, tx + 1, ty + TAB_H, TAB_EDGE);              // left
        ctx.fill(tx + TAB_W - 1, ty, tx + TAB_W, ty + TAB_H, TAB_EDGE); // right
        ctx.pose().pushMatrix();
        // At half scale the 16-pixel item draws 8 pixels wide. Offset 7 centers it in the 22-pixel
        // tab (7 + 8 + 7), and offset 3 keeps it within the 14-pixel height.
        ctx.pose().translate(tx + 7, ty + 3);
        ctx.pose().scale(0.5f, 0.5f);
        ctx.item(new ItemStack(ModItems.STARTER_GUIDE), 0, 0);
        ctx.pose().popMatrix();
        return hot;
    }

    /**
     * Click routing for the guidebook tab. Runs before the page buttons so
     * the tab sitting above the panel rect still receives input.
     */
    private boolean clickGuideTab(int mouseX, int mouseY, int panelX, int panelY) {
        if (!HandbookClientState.isGuidebookBound()) return false;
        int tx = guideTabX(panelX);
        int ty = guideTabY(panelY);
        if (mouseX >= tx && mouseX < tx + TAB_W && mouseY >= ty && mouseY < ty + TAB_H) {
            Minecraft mc = Minecraft.getInstance();
            // The current screen is handed to GuideBookScreen, and the click is consumed so the
            // host does not also act on it.
            mc.gui.setScreen(new GuideBookScreen(mc.gui.screen()));
            return true;
        }
        return false;
    }

    /** "Locked" placeholder frame drawn on any page whose feature hasn't
     *  been unlocked yet. Keeps the book's page count stable so arrow
     *  navigation doesn't jump. */
    private static void renderLockedPage(GuiGraphicsExtractor ctx, int panelX, int panelY,
                                         Font font, String title, String hintLine1, String hintLine2) {
        ctx.blit(RenderPipelines.GUI_TEXTURED, BOOK_TEXTURE,
                panelX, panelY, 0f, 0f, BOOK_WIDTH, BOOK_HEIGHT, BOOK_WIDTH, BOOK_HEIGHT);
        int cx = panelX + BOOK_WIDTH / 2;
        // Hint 1 sits at cy + 18 and hint 2 nine pixels lower. Both offsets are in unscaled units,
        // because each translate runs before its scale.
        int cy = panelY + BOOK_HEIGHT / 2 - 10;
        MutableComponent lockGlyph = Icons.of(Icons.Icon.LOCK);
        ctx.text(font, lockGlyph, cx - font.width(lockGlyph) / 2, cy - 14, 0xFFFFFFFF, true);
        String lockedLabel = "Locked";
        ctx.text(font, lockedLabel, cx - font.width(lockedLabel) / 2, cy + 2, 0xFF444444, false);
        // Two-line hint at 0.75x so the longer wording fits on the page.
        float hintScale = 0.75f;
        ctx.pose().pushMatrix();
        int hint1Width = font.width(hintLine1);
        // Centering uses the scaled width. A 120-pixel line draws 90 wide at 0.75, so its left
        // edge is cx − 45, and the text then draws at 0,0 in the scaled frame.
        ctx.pose().translate(cx - (hint1Width * hintScale) / 2f, cy + 18);
        ctx.pose().scale(hintScale, hintScale);
        ctx.text(font, hintLine1, 0, 0, 0xFF777777, false);
        ctx.pose().popMatrix();
        ctx.pose().pushMatrix();
        int hint2Width = font.width(hintLine2);
        ctx.pose().translate(cx - (hint2Width * hintScale) / 2f, cy + 18 + 9);
        ctx.pose().scale(hintScale, hintScale);
        ctx.text(font, hintLine2, 0, 0, 0xFF777777, false);
        ctx.pose().popMatrix();
    }

    /**
     * Reposition the buttons to track the current GUI offset; cheap and
     * safe every frame.
     *
     * <p>Also runs the panel-open cache refresh: every
     * {@link #CACHE_REFRESH_INTERVAL} calls, if the panel is open on the
     * Attributes page, repopulate {@link #cachedAttributes}.
     */
    public void tickButton(int baseX, int baseY) {
        if (statsButton != null) {
            statsButton.setX(handbookBtnX(baseX));
            statsButton.setY(handbookBtnY(baseY));
            // Re-read from settings on every call, so a settings change shows without reopening
            // the screen. A value set through setButtonVisible lasts only until the next call.
            statsButton.visible = SettingsManager.isHandbookButtonVisible();
        }
        if (panelButton != null) {
            panelButton.setX(panelBtnX(baseX));
            panelButton.setY(panelBtnY(baseY));
            panelButton.visible = SettingsManager.isPanelButtonVisible();
        }

        if (panelOpen) {
            // Counts calls to this method, not time. With the panel open, the cache refreshes on
            // every 20th call that lands on page 0, and the counter restarts either way. A closed
            // panel freezes the count rather than resetting it.
            cacheTick++;
            if (cacheTick >= CACHE_REFRESH_INTERVAL) {
                if (currentPage == 0) refreshAttributeCache();
                cacheTick = 0;
            }
        }
    }

    /** Show/hide the toggle button without detaching the widget. */
    public void setButtonVisible(boolean visible) {
        // Touches only the handbook button; the info-panel button's visibility follows settings
        // alone.
        if (statsButton != null) statsButton.visible = visible;
    }

    // ===== Host screen delegation methods =====

    /** Report a click over the open book as not outside the host screen. */
    public void onClickOutside(boolean open, double mouseX, double mouseY, int leftPos, int topPos,
                               int imageHeight, CallbackInfoReturnable<Boolean> cir) {
        // Sets a value only when the pointer is over the open book; everywhere else the host keeps
        // its own outside test. It uses the same panel rect as the draw path, so the two stay
        // aligned.
        if (open && overBook((int) mouseX, (int) mouseY, getPanelX(leftPos), getPanelY(topPos, imageHeight))) {
            cir.setReturnValue(false);
        }
    }

    public void onMouseClicked(boolean open, double mouseX, double mouseY, int leftPos, int topPos,
                               int imageHeight, Font font, CallbackInfoReturnable<Boolean> cir) {
        // Cancels the host's handling only when handleClick consumed the click. handleClick
        // returns false off the book (except on the guidebook tab) and on the locked Class Browser
        // page, so those clicks reach the host.
        if (open && handleClick((int) mouseX, (int) mouseY, getPanelX(leftPos),
                getPanelY(topPos, imageHeight), font)) {
            cir.setReturnValue(true);
        }
    }

    public void onKeyPressed(boolean open, int keyCode, CallbackInfoReturnable<Boolean> cir) {
        if (!open) return;
        // Same rule as tryHandleKey. Because && binds tighter than ||, this reads
        // handleKeyPress(keyCode) || (isCapturingKeys() && keyCode != 41).
        if (handleKeyPress(keyCode) || isCapturingKeys() && keyCode != 41) {
            cir.setReturnValue(true);
        }
    }

    public void onCharTyped(boolean open, char chr, CallbackInfoReturnable<Boolean> cir) {
        if (open && handleCharTyped(chr)) {
            cir.setReturnValue(true);
        }
    }

    /** Hook implemented by host screens to render the panel. */
    public interface Host {
        void melvinia$renderPanel(GuiGraphicsExtractor ctx, int mouseX, int mouseY);
    }

    // ===== Panel rect =====

    /**
     * Where to anchor the book on screen: just left of the inventory canvas.
     */
    public int getPanelX(int leftPos) {
        // The panel overlaps the container's left edge by 2 pixels so its
        // right edge stays visually attached to the container.
        return leftPos - BOOK_WIDTH + 2;
    }

    /** Center the book vertically against the inventory canvas. */
    public int getPanelY(int topPos, int imageHeight) {
        // Integer division centers the book. With imageHeight 166 the offset is (166 - 182) / 2 =
        // -8, so the book overhangs the canvas by 8 pixels above and below.
        return topPos + (imageHeight - BOOK_HEIGHT) / 2;
    }

    // ===== State accessors =====

    public boolean isPanelOpen() {
        // One-shot auto-open request. Consumed here so the flag
        // doesn't linger across inventory open/close cycles.
        if (openHandbookNext) {
            // Clearing the flag makes the request one-shot. Because the flag is static, whichever
            // helper instance reads isPanelOpen first consumes it. Reading this getter can
            // therefore open the panel and reset page and scroll.
            openHandbookNext = false;
            panelOpen = true;
            currentPage = 0;
            attributeScrollOffset = 0;
            refreshAttributeCache();
        }
        return panelOpen;
    }

    public void nextPage() {
        // Wraps from the last page to 0. The arrows never offer this step at the ends, so wrapping
        // only happens when nextPage or prevPage is called directly.
        currentPage = (currentPage + 1) % MAX_PAGES;
        onPageSwitch();
    }

    public void prevPage() {
        // Adding MAX_PAGES first keeps the operand non-negative, because Java's % keeps the
        // dividend's sign. From page 0, (0 - 1) % 3 would be -1, while (0 - 1 + 3) % 3 is 2.
        currentPage = (currentPage - 1 + MAX_PAGES) % MAX_PAGES;
        onPageSwitch();
    }

    /** Shared handling when the page changes. */
    private void onPageSwitch() {
        playPageSound();
        // Every entry into page 1 starts on the list with an empty, unfocused search and the
        // scroll at the top. The detail scroll is reset when a class is picked instead, and page 0
        // keeps its attribute scroll offset.
        if (currentPage == 0) {
            refreshAttributeCache();
        } else if (currentPage == 1) {
            ClassBrowserPanel.refreshCache();
            selectedClass = null;
            classListScrollOffset = 0;
            searchQuery = "";
            searchFocused = false;
        } else if (currentPage == 2) {
            // Drop the Dissolution preview so every visit starts fresh.
            DissolutionPreviewPanel.clear();
        }
    }

    /**
     * Play the book page-turn UI sound on page/mode switches so the book
     * feels physical.
     */
    private static void playPageSound() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance
                        .forUI(SoundEvents.BOOK_PAGE_TURN, 1.0f));
    }

    // ===== Drawing =====

    /** Draw the book plus the current page's contents at (panelX, panelY). */
    public void drawPanel(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                          int panelX, int panelY, Font font) {
        guideTabHot = drawGuideTab(ctx, panelX, panelY, mouseX, mouseY);
        if (currentPage == 0) {
            AttributePanel.render(ctx, panelX, panelY, mouseX, mouseY,
                    attributeScrollOffset, cachedAttributes, font);
        } else if (currentPage == 1) {
            // Reference tab (slot 1). Stays locked until the class
            // browser is unlocked.
            if (!HandbookClientState.isClassBrowserUnlocked()) {
                renderLockedPage(ctx, panelX, panelY, font,
                        "Class Browser",
                        "Crouch and right click an",
                        "Attribute Guide to open this");
            } else if (selectedClass != null) {
                ClassBrowserPanel.renderDetailView(ctx, panelX, panelY,
                        mouseX, mouseY, classDetailScrollOffset, selectedClass,
                        cachedDetailRows, font);
            } else {
                ClassBrowserPanel.renderListView(ctx, panelX, panelY,
                        mouseX, mouseY, classListScrollOffset, searchQuery,
                        searchFocused, font);
            }
        } else if (currentPage == 2) {
            // Dissolution preview tab (slot 2). Locked the same way as
            // the Class Browser above.
            if (!HandbookClientState.isDissolutionUnlocked()) {
                renderLockedPage(ctx, panelX, panelY, font,
                        "Dissolution Preview",
                        "Crouch and right click a",
                        "Tome of Arcane Dissolution");
            } else {
                DissolutionPreviewPanel.render(ctx, panelX, panelY,
                        mouseX, mouseY, font);
            }
        }

        // Page-turn arrows. Rendered after the page contents so they
        // sit on top of any drawing.
        renderPageArrows(ctx, panelX, panelY, mouseX, mouseY, font);
    }

    /**
     * Draw hoverable forward/backward page-turn arrows at the bottom
     * of the book. Clicks are handled by {@link #isClickOnPageArrow}.
     * Hidden on the first / last respective pages.
     */
    private void renderPageArrows(GuiGraphicsExtractor ctx, int panelX, int panelY,
                                  int mouseX, int mouseY, Font font) {
        // Forward arrow right, back arrow left, page counter in the middle.
        // Back / forward are hidden at the extremes so the user can't
        // wrap around.
        int bottomY = panelY + BOOK_HEIGHT - ARROW_HEIGHT - 10;
        // bottomY is panelY + 159 (182 − 13 − 10). The back arrow starts at panelX + 14 and the
        // forward arrow at panelX + 115, both inside the 126-pixel band from panelX + 14 to panelX
        // + 140. isClickOnPageArrow repeats these numbers, so a change here must be made there
        // too.
        int backX = panelX + 14;
        int forwardX = panelX + 14 + 126 - ARROW_WIDTH - 2;
        // The back arrow is hidden in the class detail view so it cannot be confused with that
        // view's own back button. Clicks follow the same rule.
        if (currentPage > 0 && !(currentPage == 1 && selectedClass != null)) {
            int x = backX;
            boolean hover = mouseX >= x && mouseX < x + ARROW_WIDTH
                    && mouseY >= bottomY && mouseY < bottomY + ARROW_HEIGHT;
            ctx.blitSprite(RenderPipelines.GUI_TEXTURED,
                    hover ? ARROW_BACKWARD_HOVER : ARROW_BACKWARD, x, bottomY, ARROW_WIDTH, ARROW_HEIGHT);
        }
        if (currentPage < MAX_PAGES - 1) {
            int x = forwardX;
            boolean hover = mouseX >= x && mouseX < x + ARROW_WIDTH
                    && mouseY >= bottomY && mouseY < bottomY + ARROW_HEIGHT;
            ctx.blitSprite(RenderPipelines.GUI_TEXTURED,
                    hover ? ARROW_FORWARD_HOVER : ARROW_FORWARD, x, bottomY, ARROW_WIDTH, ARROW_HEIGHT);
        }
        // Page counter in the middle of the arrow band, in a muted brown.
        String counter = (currentPage + 1) + "/" + MAX_PAGES;
        // For example "2/3". The counter is centered in the band, and integer halving puts a
        // leftover pixel on the right.
        int cw = PanelText.width(font, counter);
        int bandLeft = panelX + 14;
        int bandRight = panelX + 14 + 126;
        int cx = bandLeft + ((bandRight - bandLeft) - cw) / 2;
        int cy = bottomY + 6;
        PanelText.draw(ctx, font, counter, cx, cy, 0xFF9B8A6E);
    }

    /**
     * Render the guidebook tab's or the current page's tooltip, meant to
     * sit above every page widget / overlay. On the Attributes page it is
     * a no-op when the mouse is off the book.
     */
    public void renderTooltip(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                              int panelX, int panelY, Font font) {
        // Apply the user's Handbook decimals preference to any tooltip
        // formatting that runs below, covering every handbook sub-panel
        // (Attribute / ClassBrowser / Dissolution).
        AttributeFormat.setContextDecimals(SettingsManager.getHandbookDecimals());
        // Guidebook tab labels itself with the localized book title, so it
        // takes priority over the per-page tooltip below.
        if (guideTabHot) {
            // guideTabHot comes from the last drawPanel call, so this must run after drawPanel in
            // the same frame to match the pointer.
            ctx.setComponentTooltipForNextFrame(font,
                    List.of(Component
                            .translatable("book.melvinia.title")), mouseX, mouseY);
            return;
        }
        if (currentPage == 0) {
            // Only page 0 checks the book bounds here.
            if (!overBook(mouseX, mouseY, panelX, panelY)) return;
            LocalPlayer player = getPlayer();
            // Without a player no tooltip is drawn.
            if (player == null) return;
            AttributePanel.renderTooltip(ctx, mouseX, mouseY, panelX, panelY,
                    attributeScrollOffset, cachedAttributes, player, font);
        } else if (currentPage == 1 && selectedClass != null) {
            // Class Browser detail view gets its own tooltip stage.
            // List view has no tooltip.
            ClassBrowserPanel.renderDetailTooltip(ctx, mouseX, mouseY, panelX, panelY,
                    classDetailScrollOffset, cachedDetailRows, font);
        } else if (currentPage == 2) {
            DissolutionPreviewPanel.renderTooltip(ctx, mouseX, mouseY, panelX, panelY, font);
        }
    }

    // ===== Input =====

    public boolean handleScroll(double mouseX, double mouseY, double scrollY, int panelX, int panelY) {
        // Scroll off the book returns false so the host can use it. Over the book it is always
        // consumed, even when the offset is already at a limit.
        if (!overBook((int) mouseX, (int) mouseY, panelX, panelY)) return false;
        if (currentPage == 0) {
            int totalRows = AttributePanel.getTotalRows(cachedAttributes);
            int maxOffset = Math.max(0, totalRows - AttributePanel.getVisibleRows());
            // Subtracting means a positive scrollY lowers the offset toward the top row. The clamp
            // keeps it in 0..maxOffset: with 30 rows and 12 visible, maxOffset is 18, and with
            // fewer rows than visible it stays 0.
            attributeScrollOffset -= (int) scrollY;
            attributeScrollOffset = Math.max(0, Math.min(attributeScrollOffset, maxOffset));
        } else if (currentPage == 1) {
            if (selectedClass != null) {
                // Detail scroll is clamped against the rows cached at selection time.
                int maxOffset = Math.max(0, cachedDetailRows.size() - ClassBrowserPanel.getDetailVisibleRows());
                classDetailScrollOffset -= (int) scrollY;
                classDetailScrollOffset = Math.max(0, Math.min(classDetailScrollOffset, maxOffset));
            } else {
                int maxOffset;
                if (ClassBrowserPanel.isTagSuggestionMode(searchQuery)) {
                    maxOffset = ClassBrowserPanel.getTagSuggestionMaxScroll();
                } else if (ClassBrowserPanel.isAttributeSuggestionMode(searchQuery)) {
                    maxOffset = ClassBrowserPanel.getAttributeSuggestionMaxScroll();
                } else {
                    List<ClassManager.ClassDef> filtered = ClassBrowserPanel.getFilteredClasses(searchQuery);
                    // Outside suggestion mode, the limit comes from the filtered class count for
                    // the current query, recomputed on each scroll.
                    maxOffset = Math.max(0, filtered.size() - ClassBrowserPanel.getListVisibleRows());
                }
                classListScrollOffset -= (int) scrollY;
                classListScrollOffset = Math.max(0, Math.min(classListScrollOffset, maxOffset));
            }
        } else if (currentPage == 2) {
            // Negated to match the subtract-on-positive direction used for the other pages.
            DissolutionPreviewPanel.scrollDropList(-(int) scrollY);
        }
        return true;
    }

    public boolean handleClick(int mouseX, int mouseY, int panelX, int panelY, Font font) {
        // The guidebook tab hangs off the panel's top edge, so it must be
        // tested before the in-panel overBook early-out below.
        if (clickGuideTab(mouseX, mouseY, panelX, panelY)) return true;
        // Everything below requires the pointer inside the book rect. The tab was tested above
        // because its upper 11 pixels lie above panelY.
        if (!overBook(mouseX, mouseY, panelX, panelY)) return false;
        // Page-turn arrows always take the click first, before any
        // page-specific branch. Matches the drawing order so hit-tests
        // line up exactly with what the user sees highlight on hover.
        if (isClickOnPageArrow(mouseX, mouseY, panelX, panelY, font)) return true;
        // Reference-page clicks are not consumed while the Class Browser
        // is locked.
        if (currentPage == 1 && !HandbookClientState.isClassBrowserUnlocked()) return false;
        if (currentPage == 1) {
            if (selectedClass != null) {
                if (ClassBrowserPanel.isClickOnBack(mouseX, mouseY, panelX, panelY, font)) {
                    selectedClass = null;
                    classDetailScrollOffset = 0;
                    playPageSound();
                    return true;
                }
            } else {
                if (ClassBrowserPanel.isClickOnSearchBar(mouseX, mouseY, panelX, panelY)) {
                    // Focus is gained only here. It is lost on a later unmatched list click, on
                    // 41, or on a click off the book through dropTextFocus. Clicking a suggestion
                    // or a class returns early and leaves focus as it was.
                    searchFocused = true;
                    return true;
                }
                if (ClassBrowserPanel.isTagSuggestionMode(searchQuery)) {
                    String tagId = ClassBrowserPanel.getClickedTagSuggestion(
                            mouseX, mouseY, panelX, panelY, classListScrollOffset, font);
                    if (tagId != null) {
                        // Replaces the whole query with the prefixed id. The scroll resets because
                        // the row set changes.
                        searchQuery = "@" + tagId;
                        classListScrollOffset = 0;
                        return true;
                    }
                } else if (ClassBrowserPanel.isAttributeSuggestionMode(searchQuery)) {
                    String attrId = ClassBrowserPanel.getClickedAttributeSuggestion(
                            mouseX, mouseY, panelX, panelY, classListScrollOffset, font);
                    if (attrId != null) {
                        searchQuery = "#" + attrId;
                        classListScrollOffset = 0;
                        return true;
                    }
                } else {
                    ClassManager.ClassDef clicked = ClassBrowserPanel.getClickedClass(
                            mouseX, mouseY, panelX, panelY, classListScrollOffset, searchQuery, font);
                    if (clicked != null) {
                        selectedClass = clicked;
                        classDetailScrollOffset = 0;
                        // Detail rows are built once on selection and reused by the detail render,
                        // its tooltip and the scroll clamp.
                        cachedDetailRows = ClassBrowserPanel.buildDetailRows(clicked, font);
                        playPageSound();
                        return true;
                    }
                }
                // Reached only when the click hit none of the list's targets, including an empty
                // spot in suggestion mode.
                searchFocused = false;
            }
        } else if (currentPage == 2 && HandbookClientState.isDissolutionUnlocked()) {
            // A click on a locked page 2 skips the panel but is still consumed by the return
            // below.
            DissolutionPreviewPanel.handleClick(mouseX, mouseY, panelX, panelY);
        }
        // Clicks inside the book that didn't match an interactive element
        // still consume so the vanilla inventory doesn't get a stealth
        // click through the panel.
        return true;
    }

    /** Hit-test the two page arrows. Returns true if either one was
     *  under the mouse; also advances/retreats the current page. */
    private boolean isClickOnPageArrow(int mouseX, int mouseY, int panelX, int panelY, Font font) {
        int bottomY = panelY + BOOK_HEIGHT - ARROW_HEIGHT - 10;
        // The vertical band is checked first, so a click outside the arrow row returns false
        // before either arrow's x range is tested.
        if (mouseY < bottomY || mouseY >= bottomY + ARROW_HEIGHT) return false;
        // Clicking the back arrow on a Reference sub-page (class list vs
        // detail) would fight with the ClassBrowserPanel back button;
        // only consume the arrow click when the page itself is flat.
        int backX = panelX + 14;
        int forwardX = panelX + 14 + 126 - ARROW_WIDTH - 2;
        // Same bounds and visibility conditions as renderPageArrows, so a hidden arrow never takes
        // a click.
        if (currentPage > 0 && !(currentPage == 1 && selectedClass != null)
                && mouseX >= backX && mouseX < backX + ARROW_WIDTH) {
            prevPage();
            return true;
        }
        if (currentPage < MAX_PAGES - 1
                && mouseX >= forwardX && mouseX < forwardX + ARROW_WIDTH) {
            nextPage();
            return true;
        }
        return false;
    }

    public boolean handleCharTyped(char chr) {
        if (currentPage == 1 && searchFocused && selectedClass == null) {
            // Only printable ASCII 32..126 is appended. Any other char is not consumed and reaches
            // the host.
            if (chr >= 32 && chr < 127) {
                searchQuery += chr;
                // The filtered list changes with each character, so the scroll restarts at the top
                // instead of pointing past the new end.
                classListScrollOffset = 0;
                return true;
            }
        }
        return false;
    }

    public boolean handleKeyPress(int keyCode) {
        // Only the Class Browser page reacts to keys; other pages always return false.
        if (currentPage != 1) return false;
        // 41 backs out / clears, 42 deletes the last search character.
        if (keyCode == 41) {
            // 41 unwinds one layer per press: the detail view first, then non-empty search text,
            // then search focus. With none of these it returns false and the host sees the key.
            if (selectedClass != null) {
                selectedClass = null;
                classDetailScrollOffset = 0;
                return true;
            }
            if (searchFocused && !searchQuery.isEmpty()) {
                searchQuery = "";
                classListScrollOffset = 0;
                return true;
            }
            if (searchFocused) {
                searchFocused = false;
                return true;
            }
        } else if (searchFocused && selectedClass == null) {
            // 42 on an empty query is not consumed here. While the box is focused, tryHandleKey
            // and onKeyPressed swallow it anyway through isCapturingKeys.
            if (keyCode == 42 && !searchQuery.isEmpty()) {
                searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                classListScrollOffset = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Remove focus from the Class Browser search bar. Called when the user
     * clicks outside the book so later keys don't stay captured by the panel.
     */
    public void dropTextFocus() {
        searchFocused = false;
    }

    /** @return true when the Class Browser search bar has focus and is
     *  eating keyboard input. */
    public boolean isCapturingKeys() {
        return panelOpen && currentPage == 1 && searchFocused && selectedClass == null;
    }

    // ===== Internals =====

    /**
     * Cache is refreshed against the player directly — no menu
     * required, so this works identically in survival and creative.
     */
    private void refreshAttributeCache() {
        LocalPlayer player = getPlayer();
        if (player != null) {
            // A missing player keeps the previous cache instead of emptying it. Before the first
            // refresh the list is the empty List.of().
            cachedAttributes = AttributePanel.collectAttributes(player);
        }
    }

    private static LocalPlayer getPlayer() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null ? mc.player : null;
    }
}
