/*
 * Client screen for the inscription table. It draws a tabbed panel around a 3x3 glyph grid (menu
 * slots 0-8), an output slot (9) and a sample slot (10), and turns clicks into network payloads
 * for the server. In the attribute tab the player picks a sigil from a searchable list. Each frame
 * the laid glyphs are compared with that sigil's pattern: right and wrong rows and columns are
 * outlined, revealed cells show faint hint glyphs, and Inscribe sends the selected id. The drain
 * and summon tabs instead derive a required potency from the chosen tier and a cost (a mob's cost,
 * the sample item's value, or zero for drain) and compare it with the grid's mean potency.
 * extractRenderState refreshes the match, the button states and the discovery and reveal tracking
 * before the superclass renders, and the drawing methods then read that state through millisecond
 * timestamps kept in fields.
 */
package com.melvinia.screen;

import com.melvinia.client.RitualClientState;
import com.melvinia.client.SigilClientState;
import com.melvinia.client.UiSound;
import com.melvinia.client.panel.PlaqueInk;
import com.melvinia.client.render.GhostItems;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiQuads;
import com.melvinia.client.render.TextInk;
import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.item.GlyphItem;
import com.melvinia.item.LoreLines;
import com.melvinia.item.ModItems;
import com.melvinia.mixin.client.HandledScreenAccessor;
import com.melvinia.network.AutoFillSigilPayload;
import com.melvinia.network.InscribeSigilPayload;
import com.melvinia.network.RitualInscribePayload;
import com.melvinia.network.RitualMobCostsPayload;
import com.melvinia.network.SigilHintPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.screen.InfusionVisuals.BeveledButton;
import com.melvinia.sigil.GlyphPotency;
import com.melvinia.sigil.InkPalette;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.sigil.SigilForce;
import com.melvinia.sigil.SigilPatternManager;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.Icons;
import com.melvinia.value.ValueTables;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The 276x219 size passed to the superclass is the same size every background routine assumes. All
 * pixel offsets below are relative to leftPos/topPos inside that rectangle.
 */
public class InscriptionTableScreen extends AbstractContainerScreen<InscriptionTableScreenHandler> {
   /**
    * Packed ARGB inks shared by the drawing code. GREEN has no alpha byte of its own, so
    * drawLineBorder ORs a shifted alpha into it at each use.
    */
   private static final int DIVIDER = -12964792;
   private static final int GOLD = -7459998;
   private static final int TXT = -1513762;
   private static final int MUTED = -4874322;
   private static final int LOCKED = -11910056;
   private static final int LOCK = -9740408;
   private static final int SEL_BG = -14542800;
   private static final int CELL_BG = -1442380784;
   private static final int CELL_BORDER = -1724240824;
   private static final int GREEN = 6738042;
   private static final int RED = 15493730;
   private static final int SCROLL_HINT = -4874322;
   private static final boolean SHOW_PENTAGRAM = true;
   /**
    * Length of the pulse that follows a row or column first turning correct. drawPentagram uses it
    * to brighten the rim, and drawPentagramGeometry uses it to grow an expanding ring.
    */
   private static final long STEP_PULSE_MS = 520L;
   
   /**
    * Sentinel id. Sent in AutoFillSigilPayload it asks for the grid to be emptied; as a selection
    * it is treated like "no sigil" wherever a reveal mask is looked up.
    */
   private static final String CLEAR_ID = "__none__";
   /**
    * Static, so the highlighted sigil outlives a single screen instance and init restores it on
    * the next open. removed() resets it to null when the grid is left empty.
    */
   private static String LAST_HIGHLIGHT = null;

   /**
    * ITEMS and MOBS are both sub-tabs of the SUMMON leaf (see leafOf and subRect). DRAIN and
    * ATTRIBUTES each have a leaf of their own.
    */
   private enum Tab {
      ATTRIBUTES,
      MOBS,
      ITEMS,
      DRAIN
   }

   private Tab tab = Tab.ATTRIBUTES;
   private ItemStack lastSample = ItemStack.EMPTY;
   /**
    * Deadline before which a negative sample value is shown as an ellipsis instead of an error
    * text. It is reset whenever the sample item changes.
    */
   private long sampleSettleUntil = 0L;
   private int mobScroll = 0;
   private String selectedMob = null;
   private int tier = 1;
   private BeveledButton[] tierButtons;
   /**
    * Index of the first visible attribute row. Row 0 is the synthetic "None" entry, so sigil ids
    * start at index 1.
    */
   private int scroll = 0;
   private String selected = null;
   /**
    * Pattern id that the current grid matches, or null. It is recomputed at the start of every
    * extractRenderState and compared with selected to decide whether the grid is complete.
    */
   private String frameMatch = null;
   private BeveledButton inscribeButton;
   private BeveledButton fillButton;
   private BeveledButton hintButton;
   private EditBox searchField;
   /**
    * One timestamp per line (0-2 rows, 3-5 columns) recording when the line became correct. It is
    * 0 while the line is not correct, which is what makes the rising-edge chime work.
    */
   private final long[] lineOkSince = new long[6];
   /**
    * Set once the bass cue has played for a wrong line, and cleared when the line stops being
    * wrong. A line that stays wrong therefore sounds only once.
    */
   private final boolean[] lineWrongFired = new boolean[6];
   /**
    * Start time of the inscribe burst. It is 0 when idle and is set by extractRenderState when the
    * output slot becomes filled.
    */
   private long inscribeAnimStart = 0L;
   /**
    * Whether slot 9 held an item on the previous frame, used to detect the empty-to-filled edge.
    */
   private boolean hadOutput = false;
   /**
    * False until drawStage has run once. Lines that are already correct when the screen opens
    * therefore record their timestamps silently instead of chiming.
    */
   private boolean stageSeeded = false;
   private long outClickAnim = 0L;
   /**
    * Time the grid last came to match the selected sigil. It drives a 600 ms brightening of every
    * correct line outline.
    */
   private long fullPulseSince = 0L;
   private boolean prevMatchedSel = false;
   /**
    * Line sounds are suppressed until this time. Fill, Empty and selection changes set it 800 ms
    * ahead, so the burst of slot updates from the server does not play a chord of cues.
    */
   private long rowSoundMuteUntil = 0L;
   private static final long DISCOVER_ANIM_MS = 1100L;
   /**
    * Sigil ids already seen as discovered. Growth of SigilClientState beyond this set is what
    * triggers a discovery flash in the list.
    */
   private final Set<String> knownDiscovered = new HashSet<>();
   private final Map<String, Long> discoverFlash = new HashMap<>();
   private static final long CELL_REVEAL_ANIM_MS = 1500L;
   private static final long REVEAL_CHARGE_MS = 280L;
   private static final long REVEAL_BURST_MS = 430L;
   /**
    * Selection and reveal mask seen on the previous frame. trackCellReveals diffs against them to
    * find newly revealed cells.
    */
   private String revealTrackSelected = null;
   private int revealTrackMask = 0;
   /**
    * Per-cell start time of the reveal effect; an entry is removed once CELL_REVEAL_ANIM_MS has
    * passed. revealBurstChimed marks cells whose burst chime has already played.
    */
   private final Map<Integer, Long> cellRevealFlash = new HashMap<>();
   private final Set<Integer> revealBurstChimed = new HashSet<>();
   private long lastRevealChimeMs = 0L;
   /**
    * Rotation already added by finished inscribe animations, kept modulo 360. Because of it the
    * circle does not snap back when the extra spin ends.
    */
   private float spinOffset = 0.0F;
   private static final int INSCRIBE_ANIM_MS = 820;
   private static final float EXTRA_SPIN_DEG = 150.0F;

   public InscriptionTableScreen(InscriptionTableScreenHandler handler, Inventory inventory, Component title) {
      super(handler, inventory, title, 276, 219);
   }

   /**
    * Pattern data must be loaded before ids() and matched() are used below. The selection is
    * restored from the static highlight, and the match is computed once so the first frame has a
    * value.
    */
   protected void init() {
      super.init();
      SigilPatternManager.INSTANCE.ensureLoaded();
      this.selected = LAST_HIGHLIGHT;
      this.frameMatch = this.matched();

      // Seeding the discovered set with sigils already known stops them from flashing as new
      // discoveries on the first frame.
      for (String id : this.ids()) {
         if (SigilClientState.has(id)) {
            this.knownDiscovered.add(id);
         }
      }
      // Seeded from slot 9 so that an output already present on open does not start the inscribe
      // animation.
      this.hadOutput = !this.menu.slots.get(9).getItem().isEmpty();
      this.tab = Tab.ATTRIBUTES;
      this.inscribeButton = new BeveledButton(
         this.leftPos + 212,
         this.topPos + 86,
         52,
         16,
         Component.literal("Inscribe"),
         b -> {
            // The attribute tab sends the selected id, or an empty string when nothing is
            // selected. The other tabs send the ritual kind, the chosen tier and, only in MOBS,
            // the selected mob id.
            if (this.tab == Tab.ATTRIBUTES) {
               ClientPlayNetworking.send(new InscribeSigilPayload(this.selected == null ? "" : this.selected));
            } else {
               String kind = switch (this.tab) {
                  case MOBS -> "mob";
                  case DRAIN -> "drain";
                  default -> "item";
               };
               ClientPlayNetworking.send(
                  new RitualInscribePayload(kind, this.tab == Tab.MOBS && this.selectedMob != null ? this.selectedMob : "", this.tier)
               );
            }

            UiSound.play(this.minecraft, SoundEvents.ENCHANTMENT_TABLE_USE, 1.0F, 0.7F);
            // Timestamp read by drawOutputClick to pulse the output slot outline for 500 ms.
            this.outClickAnim = System.currentTimeMillis();
         },
         BeveledButton.Style.MAGENTA
      );
      this.inscribeButton.active = this.canInscribe();
      this.addRenderableWidget(this.inscribeButton);
      // The action depends on the grid. With glyphs present it asks the server to clear the grid
      // (the label then reads "Empty"). In ritual tabs it requests "__ritual__" plus the required
      // potency, for example "__ritual__35". In the attribute tab it fills the selected sigil, but
      // only once some of its cells are revealed.
      this.fillButton = new BeveledButton(this.leftPos + 212, this.topPos + 103, 52, 16, Component.literal("Fill"), b -> {
         if (this.gridHasGlyphs()) {
            ClientPlayNetworking.send(new AutoFillSigilPayload(CLEAR_ID));
         } else if (this.tab != Tab.ATTRIBUTES) {
            Integer req = this.requiredPotency();
            ClientPlayNetworking.send(new AutoFillSigilPayload("__ritual__" + (req == null ? 0 : req)));
         } else if (this.selected != null && SigilClientState.mask(this.selected) != 0) {
            ClientPlayNetworking.send(new AutoFillSigilPayload(this.selected));
         }

         // The mute window is set even when nothing was sent; it only delays line sounds.
         this.rowSoundMuteUntil = System.currentTimeMillis() + 800L;
      }, BeveledButton.Style.MAGENTA);
      this.addRenderableWidget(this.fillButton);
      this.hintButton = new BeveledButton(this.leftPos + 222, this.topPos + 39, 32, 12, Component.literal("Hint"), b -> {
         if (this.hasUsefulHint()) {
            ClientPlayNetworking.send(new SigilHintPayload(this.selected));
            UiSound.play(this.minecraft, SoundEvents.ENCHANTMENT_TABLE_USE, 1.5F, 0.5F);
         }
      }, BeveledButton.Style.GOLD);
      this.addRenderableWidget(this.hintButton);
      // The field sits inside the well drawn by drawSearchWell at (10, 27), offset by 4 and 3
      // pixels, and is borderless because the well provides the frame.
      this.searchField = new EditBox(this.font, this.leftPos + 10 + 4, this.topPos + 27 + 3, 64, 8, Component.literal("Search"));
      this.searchField.setMaxLength(32);
      this.searchField.setBordered(false);
      this.searchField.setHint(Component.literal("Search...").withStyle(ChatFormatting.DARK_GRAY));
      // Any edit resets both list offsets, so a narrowed result set is shown from its first row.
      this.searchField.setResponder(s -> {
         this.scroll = 0;
         this.mobScroll = 0;
      });
      this.addRenderableWidget(this.searchField);
      // Four 13-pixel buttons laid side by side from x 212 select tiers 1 to 4. tierUnder and the
      // gold underline in extractRenderState repeat this geometry.
      this.tierButtons = new BeveledButton[4];

      for (int t = 0; t < 4; t++) {
         final int tv = t + 1;
         this.tierButtons[t] = new BeveledButton(
            this.leftPos + 212 + t * 13,
            this.topPos + 73,
            13,
            12,
            Component.literal(String.valueOf(tv)),
            b -> this.tier = tv,
            BeveledButton.Style.MAGENTA
         );
         this.addRenderableWidget(this.tierButtons[t]);
      }

      this.updateTabWidgets();
   }

   /**
    * True for every tab that inscribes a ritual rather than an attribute sigil.
    */
   private static boolean ritual(Tab t) {
      return t == Tab.MOBS || t == Tab.ITEMS || t == Tab.DRAIN;
   }

   /**
    * Switching to a ritual tab is refused while rites are locked, and only an overlay message is
    * shown. Otherwise the summon sub-tab is remembered for the SUMMON leaf, the search text is
    * cleared, focus is dropped and the widgets are refreshed.
    */
   private void switchTab(Tab t) {
      if (t != this.tab) {
         if (ritual(t) && !RitualClientState.ritesUnlocked()) {
            if (this.minecraft != null && this.minecraft.player != null) {
               this.minecraft
                  .player
                  .sendOverlayMessage(
                     Component.translatable("message.melvinia.ritual.rites_locked").withStyle(ChatFormatting.DARK_RED)
                  );
            }
         } else {
            this.tab = t;
            if (t == Tab.MOBS || t == Tab.ITEMS) {
               this.lastSummon = t;
            }
            if (this.searchField != null) {
               this.searchField.setValue("");
            }

            this.setFocused(null);
            this.updateTabWidgets();
         }
      }
   }

   /**
    * The menu is told whether the ITEMS tab is open. Search is hidden in ITEMS and DRAIN because
    * those tabs show no list. Tier buttons stay visible but are inactive in the attribute tab,
    * where sigils carry no tier.
    */
   private void updateTabWidgets() {
      boolean attr = this.tab == Tab.ATTRIBUTES;
      this.menu.setItemsTabOpen(this.tab == Tab.ITEMS);
      if (this.searchField != null) {
         this.searchField.visible = this.tab != Tab.ITEMS && this.tab != Tab.DRAIN;
      }

      if (this.fillButton != null) {
         this.fillButton.visible = true;
      }

      if (this.hintButton != null) {
         this.hintButton.visible = attr && this.hasUsefulHint();
      }

      if (this.tierButtons != null) {
         for (BeveledButton b : this.tierButtons) {
            b.visible = true;
            b.active = !attr;
         }
      }
   }

   /**
    * Checks only grid slots 0-8; the output and sample slots are ignored.
    */
   private boolean gridHasGlyphs() {
      for (int i = 0; i < 9; i++) {
         if (!this.menu.slots.get(i).getItem().isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * No hint applies without a real selection, once eight or more cells are already revealed, or
    * when the pattern is unknown. Otherwise a hint is useful if some unrevealed cell does not
    * already hold its target force. Example: mask 0b111 reveals cells 0-2, and if cell 3 is empty
    * while the pattern needs a force there, the result is true.
    */
   private boolean hasUsefulHint() {
      if (this.selected == null || CLEAR_ID.equals(this.selected)) {
         return false;
      } else {
         int mask = SigilClientState.mask(this.selected);
         if (Integer.bitCount(mask) >= 8) {
            return false;
         } else {
            List<SigilForce> target = SigilPatternManager.INSTANCE.gridFor(this.selected);
            if (target == null) {
               return false;
            } else {
               for (int i = 0; i < 9; i++) {
                  // Bit i of the mask marks cell i as revealed.
                  if ((mask & 1 << i) == 0 && GlyphItem.forceOf(this.menu.slots.get(i).getItem()) != target.get(i)) {
                     return true;
                  }
               }

               return false;
            }
         }
      }
   }

   /**
    * Whole days of the overworld clock (24000 ticks per day), or 0 with no level loaded. It keys
    * the daily hint count.
    */
   private long clientDay() {
      return this.minecraft != null && this.minecraft.level != null ? this.minecraft.level.getOverworldClockTime() / 24000L : 0L;
   }

   /**
    * A change of selection only resets the baseline and clears pending flashes, so switching
    * sigils never plays reveal effects. With the same selection, bits newly set in the mask start
    * a flash. Example: the previous mask is 0b0101 and the current one 0b0111, so gained is 0b0010
    * and only cell 1 flashes. Bits that disappear are simply dropped from the baseline.
    */
   private void trackCellReveals() {
      String sel = this.selected;
      int mask = sel != null && !CLEAR_ID.equals(sel) ? SigilClientState.mask(sel) : 0;
      if (!Objects.equals(sel, this.revealTrackSelected)) {
         this.revealTrackSelected = sel;
         this.revealTrackMask = mask;
         this.cellRevealFlash.clear();
      } else if (mask != this.revealTrackMask) {
         int gained = mask & ~this.revealTrackMask;
         long now = System.currentTimeMillis();

         for (int i = 0; i < 9; i++) {
            if ((gained & 1 << i) != 0) {
               this.cellRevealFlash.put(i, now);
               // Clearing the chimed marker lets a re-revealed cell play its burst chime again.
               this.revealBurstChimed.remove(i);
            }
         }

         this.revealTrackMask = mask;
         if (gained != 0) {
            UiSound.play(this.minecraft, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9F, 0.7F);
         }
      }
   }

   private List<String> ids() {
      return SigilPatternManager.INSTANCE.orderedIds();
   }

   private String searchQuery() {
      // Trimmed and lower-cased with the root locale, so matching does not depend on the player's
      // language settings.
      return this.searchField == null ? "" : this.searchField.getValue().trim().toLowerCase(Locale.ROOT);
   }

   /**
    * Filtering is done on the displayed attribute name, not on the raw id; an empty query returns
    * the full ordered list.
    */
   private List<String> filteredIds() {
      String q = this.searchQuery();
      if (q.isEmpty()) {
         return this.ids();
      } else {
         List<String> out = new ArrayList<>();

         for (String id : this.ids()) {
            if (displayName(id).toLowerCase(Locale.ROOT).contains(q)) {
               out.add(id);
            }
         }

         return out;
      }
   }

   /**
    * Number of whole rows that fit between the list's top and bottom bounds; any remainder is
    * dropped by integer division.
    */
   private int visibleRows() {
      return (InscriptionLayout.LIST_BOTTOM - InscriptionLayout.LIST_TOP) / InscriptionLayout.LIST_ROW_H;
   }

   /**
    * The +1 accounts for the "None" row. Example: 20 ids and 10 visible rows give 21 - 10 = 11.
    */
   private int maxScroll() {
      return Math.max(0, this.filteredIds().size() + 1 - this.visibleRows());
   }

   /**
    * One force per grid cell in slot order. A null entry is what drawStage treats as an empty
    * cell.
    */
   private List<SigilForce> placed() {
      List<SigilForce> out = new ArrayList<>(9);

      for (int i = 0; i < 9; i++) {
         out.add(GlyphItem.forceOf(this.menu.slots.get(i).getItem()));
      }

      return out;
   }

   private String matched() {
      return SigilPatternManager.INSTANCE.match(this.placed());
   }

   /**
    * A match only counts in the attribute tab and only when it is the sigil the player selected,
    * not merely any pattern.
    */
   private boolean matchesSelection() {
      return this.tab == Tab.ATTRIBUTES && this.frameMatch != null && this.frameMatch.equals(this.selected);
   }

   /**
    * The output can take another sigil when it is empty. If it is not full, the stack must be an
    * attribute sigil of the same id whose potency equals the current grade within 1e-6 and which
    * has no ritual data. A full stack always blocks.
    */
   private boolean outputAcceptsSigil(String attributeId) {
      ItemStack out = this.menu.slots.get(9).getItem();
      if (out.isEmpty()) {
         return true;
      } else if (out.getCount() >= out.getMaxStackSize()) {
         return false;
      } else {
         ModComponents.SigilData data = out.get(ModComponents.SIGIL_DATA);
         return data != null
            && data.attributeId().equals(attributeId)
            && Math.abs(data.potency() - GlyphPotency.grade(this.grid())) < 1.0E-6
            && out.get(ModComponents.RITUAL_SIGIL_DATA) == null;
      }
   }

   private boolean canInscribe() {
      return this.matchesSelection() && this.selected != null && this.outputAcceptsSigil(this.selected);
   }

   /**
    * Falls back to the raw id when the id resolves to no attribute.
    */
   private static String displayName(String id) {
      Identifier attrId = SigilAttributes.resolve(id);
      return attrId != null ? AttributeFormat.getDisplayName(attrId) : id;
   }

   private int haveMean() {
      return GlyphPotency.shownMean(this.grid());
   }

   /**
    * Uses the "mob" cost curve. It decides both the colour of a mob row and whether that row can
    * be selected.
    */
   private boolean reaches(double cost) {
      return this.haveMean() >= GlyphPotency.requiredMean("mob", cost);
   }

   /**
    * The larger of the tier floor and the mean needed for the cost; with no cost it is the floor
    * alone. Example: a floor of 20 and a needed mean of 35 give 35.
    */
   private Integer requiredPotency() {
      int floor = GlyphPotency.tierFloor(this.tier);
      Integer cost = this.ritualCost();
      return cost == null ? floor : Math.max(floor, GlyphPotency.requiredMean(this.ritualType(), cost));
   }

   private String ritualType() {
      return switch (this.tab) {
         case ITEMS -> "item";
         case DRAIN -> "drain";
         default -> "mob";
      };
   }

   private boolean hasAnyGlyph() {
      for (ItemStack s : this.grid()) {
         if (!s.isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * The raw stacks of slots 0-8; potency and fullness checks are computed from this list.
    */
   private List<ItemStack> grid() {
      List<ItemStack> out = new ArrayList<>(9);

      for (int i = 0; i < 9; i++) {
         out.add(this.menu.slots.get(i).getItem());
      }

      return out;
   }

   private boolean gridFull() {
      return GlyphPotency.gridFull(this.grid());
   }

   /**
    * Uses the entity registry's description when the id parses and is registered, otherwise shows
    * the raw id string.
    */
   private static String mobName(RitualMobCostsPayload.Entry e) {
      Identifier id = Identifier.tryParse(e.entityId());
      return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescription().getString() : e.entityId();
   }

   /**
    * Only unlocked mobs are listed, and search compares against their display names.
    */
   private List<RitualMobCostsPayload.Entry> filteredMobs() {
      String q = this.searchQuery();
      List<RitualMobCostsPayload.Entry> out = new ArrayList<>();

      for (RitualMobCostsPayload.Entry e : RitualClientState.mobs()) {
         if (e.unlocked() && (q.isEmpty() || mobName(e).toLowerCase(Locale.ROOT).contains(q))) {
            out.add(e);
         }
      }

      return out;
   }

   /**
    * Unlike maxScroll there is no "None" row here, so no +1 is added.
    */
   private int maxMobScroll() {
      return Math.max(0, this.filteredMobs().size() - this.visibleRows());
   }

   // Negative sample values mark an item without a usable cost.
   private Integer ritualCost() {
      // MOBS stays null until a mob is chosen, ITEMS forwards the menu's sample value, and DRAIN
      // is fixed at 0 so it only needs the tier floor.
      if (this.tab == Tab.MOBS) {
         return this.selectedMob == null ? null : RitualClientState.mobCost(this.selectedMob);
      } else if (this.tab == Tab.ITEMS) {
         int v = this.menu.getSampleValue();
         return v < 0 ? null : v;
      } else {
         return this.tab == Tab.DRAIN ? 0 : null;
      }
   }

   /**
    * Checks run in order: a full output stack, then a grid that is not full, then a known cost
    * (drain always passes this step), and finally mean potency against the requirement.
    */
   private boolean ritualCanInscribe() {
      ItemStack out = this.menu.slots.get(9).getItem();
      if (!out.isEmpty() && out.getCount() >= out.getMaxStackSize()) {
         return false;
      } else if (!this.gridFull()) {
         return false;
      } else if (this.tab == Tab.DRAIN || this.ritualCost() != null) {
         Integer req = this.requiredPotency();
         return req != null && this.haveMean() >= req;
      } else {
         return false;
      }
   }

   /**
    * Gives the reason the ritual Inscribe button is inactive, checking in the same order as
    * ritualCanInscribe so the text matches the first failing condition.
    */
   private List<Component> ritualInscribeBlocker() {
      ItemStack out = this.menu.slots.get(9).getItem();
      if (!out.isEmpty() && out.getCount() >= out.getMaxStackSize()) {
         return List.of(Component.literal("Take the finished sigil first").withStyle(ChatFormatting.RED));
      } else if (!this.gridFull()) {
         return List.of(Component.literal("Lay all 9 glyphs").withStyle(ChatFormatting.RED));
      } else if (this.tab == Tab.MOBS && this.selectedMob == null) {
         return List.of(Component.literal("Select a mob from the list").withStyle(ChatFormatting.RED));
      } else {
         if (this.tab == Tab.ITEMS) {
            // Sample values -2 and -3 have their own messages; any other negative value falls
            // through to "no Numen".
            if (this.menu.slots.get(10).getItem().isEmpty()) {
               return List.of(Component.literal("Insert a sample item").withStyle(ChatFormatting.RED));
            } else if (this.menu.getSampleValue() == -2) {
               return List.of(Component.literal("You have not discovered how this is made").withStyle(ChatFormatting.RED));
            } else if (this.menu.getSampleValue() == -3) {
               return List.of(Component.literal("This item cannot be summoned").withStyle(ChatFormatting.RED));
            } else if (this.menu.getSampleValue() < 0) {
               return List.of(Component.literal("This item has no Numen at all").withStyle(ChatFormatting.RED));
            }
         }

         // When every precondition holds, the shortfall is shown as both the required and the
         // current potency, formatted in tenths.
         Integer req = this.requiredPotency();
         return List.of(
            Component.literal("Needs " + (req == null ? "?" : GlyphPotency.tenths(req)) + " potency").withStyle(ChatFormatting.RED),
            Component.literal("Your glyphs give " + GlyphPotency.tenths(this.haveMean())).withStyle(ChatFormatting.GRAY)
         );
      }
   }

   /**
    * Layer order matters. The leaf panel and hole grounds come first, then the frame and banner,
    * then the tab column, stage, helper, result and potency line, and finally the transient
    * animations, so those paint over everything else.
    */
   public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
      super.extractBackground(gfx, mouseX, mouseY, partialTick);
      int x = this.leftPos;
      int y = this.topPos;
      long nowMs = System.currentTimeMillis();
      // The two hole rectangles are translated to screen space and shared between the grounds and
      // the frame so that both line up.
      int[] hl = this.hole(InscriptionLayout.HOLE_L);
      int[] hr = this.hole(InscriptionLayout.HOLE_R);
      PlaqueInk.leaf(gfx, x, y, 276, 219);
      PlaqueInk.cardGround(gfx, hl[0], hl[1], hl[2], hl[3]);
      PlaqueInk.cardGround(gfx, hr[0], hr[1], hr[2], hr[3]);
      PlaqueInk.frame(gfx, x, y, 276, 219, new int[][]{hl, hr});
      PlaqueInk.engravedBanner(gfx, this.font, "INSCRIPTION TABLE", x + 276 / 2, y);
      this.drawLeaves(gfx, mouseX, mouseY);
      if (this.tab == Tab.ATTRIBUTES) {
         this.drawList(gfx, x, y, mouseX, mouseY);
      } else if (this.tab == Tab.MOBS) {
         this.drawMobList(gfx, x, y, mouseX, mouseY);
      } else if (this.tab == Tab.ITEMS) {
         this.drawSampleColumn(gfx, x, y);
      } else {
         this.drawDrainColumn(gfx, x, y);
      }

      this.drawStage(gfx, x, y, nowMs);
      if (this.tab == Tab.ATTRIBUTES) {
         this.drawHelper(gfx, mouseX, mouseY);
      }

      this.drawResult(gfx, x, y);
      if (this.tab != Tab.ATTRIBUTES) {
         this.drawRitualPanel(gfx, x, y);
      } else {
         this.drawGradePanel(gfx, x, y);
      }

      this.drawInventoryFrames(gfx, x, y);
      this.drawInscribeAnim(gfx, x, y, nowMs);
      this.drawOutputClick(gfx, x, y, nowMs);
   }

   /**
    * A 500 ms ring around the output slot that grows with an ease-out curve and fades. Example: at
    * p = 0.5, e = 0.75, grow = 1 + 4 = 5 and alpha = 110; the second outline sits 3 pixels further
    * out at half that alpha.
    */
   private void drawOutputClick(GuiGraphicsExtractor gfx, int x, int y, double nowMs) {
      if (this.outClickAnim != 0L) {
         float p = (float)(nowMs - this.outClickAnim) / 500.0F;
         if (!(p < 0.0F) && !(p > 1.0F)) {
            int sx = x + 228;
            int sy = y + 52;
            float e = 1.0F - (1.0F - p) * (1.0F - p);
            int grow = 1 + (int)(e * 6.0F);
            int a = (int)(220.0F * (1.0F - p));
            gfx.outline(sx - grow, sy - grow, 20 + grow * 2, 20 + grow * 2, a << 24 | 0x8e2b62);
            int g2 = grow + 3;
            gfx.outline(sx - g2, sy - g2, 20 + g2 * 2, 20 + g2 * 2, a / 2 << 24 | 0x8e2b62);
         }
      }
   }

   /**
    * The header shows discovered sigils against the total, then draws the rows clipped to the list
    * bounds.
    */
   private void drawList(GuiGraphicsExtractor gfx, int x, int y, int mouseX, int mouseY) {
      int lx = x + InscriptionLayout.LIST_X;
      int w = InscriptionLayout.LIST_W;
      gfx.text(this.font, Component.literal("Sigils"), lx + 2, y + 12, MUTED, false);
      this.drawSmallCount(gfx, SigilClientState.count() + "/" + this.ids().size(), lx + 2 + this.font.width("Sigils") + 4, y + 12 + 2);
      gfx.fill(lx, y + 23, lx + w, y + 23 + 1, DIVIDER);
      this.drawSearchWell(gfx, x, y);
      int listTop = y + InscriptionLayout.LIST_TOP;
      int listBottom = y + InscriptionLayout.LIST_BOTTOM;
      int rows = this.visibleRows();
      List<String> ids = this.filteredIds();
      // Row 0 is the "None" entry.
      int count = ids.size() + 1;
      // Clamped each frame because the filtered list can shrink while the offset stays put.
      this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll()));
      gfx.enableScissor(lx, listTop, lx + w, listBottom);

      for (int row = 0; row < rows && this.scroll + row < count; row++) {
         int index = this.scroll + row;
         int ry = listTop + row * InscriptionLayout.LIST_ROW_H;
         boolean isNone = index == 0;
         String id = isNone ? null : ids.get(index - 1);
         // The "None" row reads as selected whenever there is no selection.
         boolean sel = isNone ? this.selected == null : id.equals(this.selected);
         boolean hover = mouseX >= lx && mouseX < lx + w && mouseY >= ry && mouseY < ry + InscriptionLayout.LIST_ROW_H;
         if (sel) {
            gfx.fill(lx, ry, lx + w, ry + InscriptionLayout.LIST_ROW_H, SEL_BG);
            gfx.fill(lx, ry, lx + 2, ry + InscriptionLayout.LIST_ROW_H, GOLD);
         } else if (hover) {
            gfx.fill(lx, ry, lx + w, ry + InscriptionLayout.LIST_ROW_H, 587202559);
         }

         if (isNone) {
            gfx.fill(lx + 3, ry + 1, lx + 12, ry + 10, -15594466);
            gfx.outline(lx + 3, ry + 1, 9, 9, -14016192);
            gfx.text(this.font, Component.literal("None"), lx + 15, ry + 2, TXT, false);
         } else {
            boolean known = SigilClientState.has(id);
            List<SigilForce> g = SigilPatternManager.INSTANCE.gridFor(id);
            // A discovered sigil with a known pattern shows its centre glyph (cell 4) as an icon;
            // other rows get an empty box.
            if (known && g != null) {
               this.drawGlyph(gfx, g.get(4), lx + 3, ry + 1, 9);
            } else {
               gfx.fill(lx + 3, ry + 1, lx + 12, ry + 10, -15594466);
               gfx.outline(lx + 3, ry + 1, 9, 9, -14016192);
            }

            // The name is cut to the width left after the 15-pixel icon gutter.
            String name = this.font.plainSubstrByWidth(displayName(id), w - 16);
            gfx.text(this.font, Component.literal(name), lx + 15, ry + 2, TextInk.opaque(known ? TXT : LOCK), false);
            // The discovery flash lasts 1100 ms. A tint fades out, a 2-pixel light bar sweeps left
            // to right with sine-shaped alpha, and a gold outline fades. Example: at p = 0.5 the
            // tint alpha is 45, the bar sits mid-row and its alpha peaks at 230.
            Long df = this.discoverFlash.get(id);
            if (df != null) {
               long age = System.currentTimeMillis() - df;
               if (age < DISCOVER_ANIM_MS) {
                  float p = (float)age / DISCOVER_ANIM_MS;
                  gfx.fill(lx, ry, lx + w, ry + InscriptionLayout.LIST_ROW_H, (int)((1.0F - p) * 90.0F) << 24 | 0x8e2b62);
                  int sx = lx + (int)(p * (w + 6)) - 3;
                  int fa = (int)(Math.sin(Math.min(1.0F, p) * Math.PI) * 230.0);
                  gfx.fill(sx, ry, sx + 2, ry + InscriptionLayout.LIST_ROW_H, fa << 24 | 0xfffff0);
                  gfx.fill(sx - 2, ry, sx, ry + InscriptionLayout.LIST_ROW_H, fa / 2 << 24 | 0xfffff0);
                  gfx.outline(lx, ry, w, InscriptionLayout.LIST_ROW_H, (int)((1.0F - p) * 210.0F) << 24 | 0xe7c879);
               }
            }
         }
      }

      gfx.disableScissor();
      // Scroll cues appear only when rows are hidden above or below.
      if (this.scroll > 0) {
         this.drawScrollHint(gfx, lx + w / 2, y + InscriptionLayout.LIST_TOP - 7, "▲ Scroll");
      }

      if (this.scroll < this.maxScroll()) {
         this.drawScrollHint(gfx, lx + w / 2, listBottom - 3, "Scroll ▼");
      }
   }

   /**
    * The header shows the count of filtered mobs plus a small right-aligned "Numen" label, drawn
    * at 0.75 scale over the cost column.
    */
   private void drawMobList(GuiGraphicsExtractor gfx, int x, int y, int mouseX, int mouseY) {
      int lx = x + InscriptionLayout.LIST_X;
      int nw = InscriptionLayout.LIST_W;
      gfx.text(this.font, Component.literal("Mobs"), lx + 2, y + 12, MUTED, false);
      String ncLabel = "Numen";
      float sc = 0.75F;
      int scw = Math.round(this.font.width(ncLabel) * sc);
      gfx.pose().pushMatrix();
      gfx.pose().translate(lx + nw - 2 - scw, y + 12 + 1);
      gfx.pose().scale(sc, sc);
      gfx.text(this.font, Component.literal(ncLabel), 0, 0, MUTED, false);
      gfx.pose().popMatrix();
      List<RitualMobCostsPayload.Entry> list = this.filteredMobs();
      this.drawSmallCount(gfx, String.valueOf(list.size()), lx + 2 + this.font.width("Mobs") + 4, y + 12 + 2);
      gfx.fill(lx, y + 23, lx + nw, y + 23 + 1, DIVIDER);
      this.drawSearchWell(gfx, x, y);
      int listTop = y + InscriptionLayout.LIST_TOP;
      int listBottom = y + InscriptionLayout.LIST_BOTTOM;
      int rows = this.visibleRows();
      this.mobScroll = Math.max(0, Math.min(this.mobScroll, this.maxMobScroll()));
      gfx.enableScissor(lx, listTop, lx + nw, listBottom);
      // The help text appears only when no mob is unlocked at all, not when a search merely finds
      // nothing. The wrap width is divided by the scale so the lines still fit once shrunk.
      if (list.isEmpty() && this.searchQuery().isEmpty()) {
         float hs = 0.75F;
         int hy = listTop + 6;
         gfx.pose().pushMatrix();
         gfx.pose().translate(lx + 3, hy);
         gfx.pose().scale(hs, hs);

         for (FormattedCharSequence seq : this.font
            .split(FormattedText.of("Nothing studied yet. Creatures unlock at the Table of Practice."), (int)((nw - 6) / hs))) {
            gfx.text(this.font, seq, 0, 0, MUTED, false);
            gfx.pose().translate(0.0F, 10.0F);
         }

         gfx.pose().popMatrix();
      }

      for (int row = 0; row < rows && this.mobScroll + row < list.size(); row++) {
         RitualMobCostsPayload.Entry entry = list.get(this.mobScroll + row);
         int ry = listTop + row * InscriptionLayout.LIST_ROW_H;
         // Unreachable mobs are drawn dimmed and get no hover highlight, which matches
         // mouseClicked refusing to select them.
         boolean reach = this.reaches(entry.cost());
         boolean sel = entry.entityId().equals(this.selectedMob);
         boolean hover = mouseX >= lx && mouseX < lx + nw && mouseY >= ry && mouseY < ry + InscriptionLayout.LIST_ROW_H;
         if (sel) {
            gfx.fill(lx, ry, lx + nw, ry + InscriptionLayout.LIST_ROW_H, SEL_BG);
            gfx.fill(lx, ry, lx + 2, ry + InscriptionLayout.LIST_ROW_H, GOLD);
         } else if (hover && reach) {
            gfx.fill(lx, ry, lx + nw, ry + InscriptionLayout.LIST_ROW_H, 587202559);
         }

         String costStr = String.valueOf(entry.cost());
         int costW = this.font.width(costStr);
         // The cost is right-aligned, and the name is truncated to the space left beside it.
         gfx.text(this.font, Component.literal(costStr), lx + nw - costW - 2, ry + 2, TextInk.opaque(reach ? GOLD : LOCK), false);
         gfx.text(
            this.font,
            Component.literal(this.font.plainSubstrByWidth(mobName(entry), nw - costW - 8)),
            lx + 3,
            ry + 2,
            TextInk.opaque(reach ? TXT : LOCK),
            false
         );
      }

      gfx.disableScissor();
      if (this.mobScroll > 0) {
         this.drawScrollHint(gfx, lx + nw / 2, y + InscriptionLayout.LIST_TOP - 7, "▲ Scroll");
      }

      if (this.mobScroll < this.maxMobScroll()) {
         this.drawScrollHint(gfx, lx + nw / 2, listBottom - 3, "Scroll ▼");
      }
   }

   /**
    * The sample slot is framed at x 38, and below it the appraised value or a reason why the item
    * has none.
    */
   private void drawSampleColumn(GuiGraphicsExtractor gfx, int x, int y) {
      int lx = x + 10;
      int w = 72;
      gfx.text(this.font, Component.literal("Sample"), lx + 2, y + 12, MUTED, false);
      gfx.fill(lx, y + 23, lx + w, y + 23 + 1, DIVIDER);
      int sx = x + 38;
      int sy = y + InscriptionLayout.SAMPLE_Y;
      PlaqueInk.slot(gfx, sx - 1, sy - 1);
      gfx.outline(sx - 1, sy - 1, 18, 18, GOLD);
      ItemStack sample = this.menu.slots.get(10).getItem();
      int value = this.menu.getSampleValue();
      String label = "Numen cost";
      gfx.text(this.font, Component.literal(label), lx + (w - this.font.width(label)) / 2, y + InscriptionLayout.SAMPLE_VALUE_Y, MUTED, false);
      // A new item (compared by item, not count) starts a 160 ms settle window and is stored as a
      // copy for the next comparison.
      if (!ItemStack.isSameItem(sample, this.lastSample)) {
         this.lastSample = sample.copy();
         this.sampleSettleUntil = System.currentTimeMillis() + 160L;
      }

      // Briefly hide a negative value right after the sample changes, until the server reports.
      boolean settling = !sample.isEmpty() && value < 0 && System.currentTimeMillis() < this.sampleSettleUntil;
      boolean undiscovered = value == -2;
      // Shows "-" for no sample, an ellipsis while settling, the value when it is non-negative,
      // "?" for undiscovered (-2) and "n/a" for other negatives.
      String big = sample.isEmpty() ? "-" : (settling ? "…" : (value >= 0 ? String.valueOf(value) : (undiscovered ? "?" : "n/a")));
      int numInk = !sample.isEmpty() && !settling ? (value < 0 ? (undiscovered ? MUTED : -2995638) : GOLD) : MUTED;
      gfx.text(this.font, Component.literal(big), lx + (w - this.font.width(big)) / 2, y + InscriptionLayout.SAMPLE_VALUE_Y + 11, TextInk.opaque(numInk), false);
      int mw = w - 6;
      // Explanatory lines start 26 pixels below the value label; the undiscovered case stacks a
      // second line under the height the first one returned.
      int hy = y + InscriptionLayout.SAMPLE_VALUE_Y + 26;
      if (sample.isEmpty()) {
         this.hint(gfx, "Insert an item to appraise it", lx + 3, hy, mw);
      } else if (undiscovered) {
         int h2 = this.hint(gfx, "Not discovered yet.", lx + 3, hy, mw);
         this.hint(gfx, "Raise a Sunstone and look at this item", lx + 3, hy + h2 + 3, mw);
      } else if (!settling && value == -3) {
         this.hint(gfx, "It cannot be summoned", lx + 3, hy, mw);
      } else if (!settling && value == -1) {
         this.hint(gfx, "It has no Numen at all", lx + 3, hy, mw);
      }
   }

   /**
    * Centres each wrapped line on a 9-pixel pitch and returns the height used, so callers can
    * place the next block.
    */
   private int hint(GuiGraphicsExtractor gfx, String text, int x, int y, int w) {
      int ly = 0;

      for (FormattedCharSequence line : this.font.split(FormattedText.of(text), w)) {
         gfx.text(this.font, line, x + (w - this.font.width(line)) / 2, y + ly, MUTED, false);
         ly += 9;
      }

      return ly;
   }

   /**
    * The blurb is drawn at 0.75 scale; it wraps at the unscaled width and advances round(10 x
    * 0.75) = 8 pixels per line.
    */
   private void drawDrainColumn(GuiGraphicsExtractor gfx, int x, int y) {
      int lx = x + 10;
      int w = 72;
      gfx.text(this.font, Component.literal("Drain"), lx + 2, y + 12, MUTED, false);
      gfx.fill(lx, y + 23, lx + w, y + 23 + 1, DIVIDER);
      float sc = 0.75F;
      int wrapW = (int)((w - 4) / sc);

      int ly = y + 23 + 5;
      for (FormattedCharSequence line : this.font.split(Component.translatable("gui.melvinia.inscription.drain_blurb"), wrapW)) {
         gfx.pose().pushMatrix();
         gfx.pose().translate(lx + 2, ly);
         gfx.pose().scale(sc, sc);
         gfx.text(this.font, line, 0, 0, MUTED, false);
         gfx.pose().popMatrix();
         ly += Math.round((9 + 1) * sc);
      }
   }

   /**
    * Shown only when some glyph is laid. The rounded grade is centred on x 164, with the centring
    * computed from the scaled width.
    */
   private void drawGradePanel(GuiGraphicsExtractor gfx, int x, int y) {
      if (this.hasAnyGlyph()) {
         String label = "Potency";
         String value = String.valueOf((int)Math.round(GlyphPotency.grade(this.grid())));
         float sc = 0.75F;
         int lw = this.font.width(label);
         int vw = this.font.width(value);
         int total = lw + 4 + vw;
         int sx = x + 164 - Math.round(total * sc) / 2;
         int sy = y + 123;
         gfx.pose().pushMatrix();
         gfx.pose().translate(sx, sy);
         gfx.pose().scale(sc, sc);
         gfx.text(this.font, Component.literal(label), 0, 0, MUTED, false);
         gfx.text(this.font, Component.literal(value), lw + 4, 0, GOLD, false);
         gfx.pose().popMatrix();
      }
   }

   /**
    * Draws "Needs X potency" and "This sigil Y" on one line, centred on x 164 but never starting
    * left of the right hole's edge plus 3. The required value switches ink depending on whether
    * the current mean reaches it.
    */
   private void drawRitualPanel(GuiGraphicsExtractor gfx, int x, int y) {
      Integer req = this.requiredPotency();
      int have = this.haveMean();
      String needsL = "Needs";
      String needsV = (req == null ? "?" : GlyphPotency.tenths(req)) + " potency";
      String hasL = "This sigil";
      String hasV = GlyphPotency.tenths(have);
      float sc = 0.75F;
      int lw = this.font.width(needsL + " ");
      // The three trailing spaces keep the two label/value pairs apart.
      int nvw = this.font.width(needsV + "   ");
      int hlw = this.font.width(hasL + " ");
      int vw = this.font.width(hasV);
      int total = lw + nvw + hlw + vw;
      int scaled = Math.round(total * sc);
      int minX = x + InscriptionLayout.HOLE_R[0] + 3;
      int sx = Math.max(minX, x + 164 - scaled / 2);
      int sy = y + 123;
      int vInk = req == null || have >= req ? -10039174 : -1283486;
      gfx.pose().pushMatrix();
      gfx.pose().translate(sx, sy);
      gfx.pose().scale(sc, sc);
      gfx.text(this.font, Component.literal(needsL), 0, 0, MUTED, false);
      gfx.text(this.font, Component.literal(needsV), lw, 0, TextInk.opaque(vInk), false);
      gfx.text(this.font, Component.literal(hasL), lw + nvw, 0, MUTED, false);
      gfx.text(this.font, Component.literal(hasV), lw + nvw + hlw, 0, GOLD, false);
      gfx.pose().popMatrix();
   }

   /**
    * Hit box for the potency tooltip, slightly padded around the text line at y 123.
    */
   private boolean overPotencyLine(int mx, int my) {
      int y = this.topPos + 123;
      return my >= y - 2 && my < y + 8 && mx >= this.leftPos + 125 - 20 && mx < this.leftPos + 125 + 78 + 20;
   }

   /**
    * Returns the tier (1-4) under the pointer, or 0. Example: mx = leftPos + 240 gives (240 - 212)
    * / 13 = 2, so tier 3. The mx >= bx test is needed because integer division rounds a small
    * negative offset to 0.
    */
   private int tierUnder(int mx, int my) {
      int bx = this.leftPos + 212;
      int by = this.topPos + 73;
      if (my >= by && my < by + 12) {
         int i = (mx - bx) / 13;
         return mx >= bx && i >= 0 && i < 4 ? i + 1 : 0;
      } else {
         return 0;
      }
   }

   private void drawScrollHint(GuiGraphicsExtractor gfx, int cx, int y, String s) {
      float sc = 0.7F;
      int w = (int)(this.font.width(s) * sc);
      gfx.pose().pushMatrix();
      gfx.pose().translate(cx - w / 2, y);
      gfx.pose().scale(sc, sc);
      gfx.text(this.font, s, 0, 0, SCROLL_HINT, false);
      gfx.pose().popMatrix();
   }

   /**
    * The distinct forces of the selected pattern, in order of first appearance; empty with no
    * selection or an unknown pattern.
    */
   private List<SigilForce> helperForces() {
      if (this.selected == null) {
         return List.of();
      } else {
         List<SigilForce> grid = SigilPatternManager.INSTANCE.gridFor(this.selected);
         if (grid == null) {
            return List.of();
         } else {
            List<SigilForce> out = new ArrayList<>();

            for (SigilForce f : grid) {
               if (!out.contains(f)) {
                  out.add(f);
               }
            }

            return out;
         }
      }
   }

   /**
    * Centres a column of n wells on an 18-pixel pitch around topPos + 80. Example: n = 3 gives
    * topPos + 80 - 27.
    */
   private int helperTopY(int n) {
      return this.topPos + 80 - n * 18 / 2;
   }

   private void drawHelper(GuiGraphicsExtractor gfx, int mx, int my) {
      List<SigilForce> forces = this.helperForces();
      SigilForce hit = this.helperForceAt(mx, my);
      int hx = this.leftPos + 102;
      int topY = this.helperTopY(forces.size());

      for (int i = 0; i < forces.size(); i++) {
         int iy = topY + i * 18;
         PlaqueInk.well(gfx, hx, iy, 16, 16);
         gfx.outline(hx, iy, 16, 16, forces.get(i) == hit ? GOLD : CELL_BORDER);
         this.drawGlyph(gfx, forces.get(i), hx + 2, iy + 2, 12);
      }
   }

   /**
    * Uses the same geometry as drawHelper, so the hovered well and the tooltip agree.
    */
   private SigilForce helperForceAt(double mx, double my) {
      List<SigilForce> forces = this.helperForces();
      int hx = this.leftPos + 102;
      int topY = this.helperTopY(forces.size());

      for (int i = 0; i < forces.size(); i++) {
         int iy = topY + i * 18;
         if (mx >= hx && mx < hx + 16 && my >= iy && my < iy + 16) {
            return forces.get(i);
         }
      }

      return null;
   }

   /**
    * Upper-cases the first character of the force id for the tooltip title.
    */
   private static String forceName(SigilForce f) {
      String p = f.id();
      return Character.toUpperCase(p.charAt(0)) + p.substring(1);
   }

   private void drawStage(GuiGraphicsExtractor gfx, int x, int y, double nowMs) {
      List<SigilForce> grid = this.placed();
      // A target pattern and reveal mask exist only in the attribute tab with a real selection;
      // otherwise the target is null and the mask is 0.
      List<SigilForce> target = this.tab == Tab.ATTRIBUTES && this.selected != null ? SigilPatternManager.INSTANCE.gridFor(this.selected) : null;
      int mask = this.tab == Tab.ATTRIBUTES && this.selected != null && !CLEAR_ID.equals(this.selected) ? SigilClientState.mask(this.selected) : 0;
      // The hint opacity setting is a percentage. opHi gives revealed hints a slightly brighter
      // grey than their alpha.
      float op = (float)SettingsManager.getInscriptionHintOpacity() / 100.0F;
      float opHi = Math.min(1.0F, op + 0.06F);
      // Oscillates between 0.25 and 0.85 and breathes the outlines of correct lines.
      float pulse = (float)(0.55 + 0.3 * Math.sin(nowMs / 480.0));
      boolean[] hasGlyph = new boolean[9];
      boolean[] okCell = new boolean[9];

      for (int k = 0; k < 9; k++) {
         hasGlyph[k] = grid.get(k) != null;
         // A cell counts as correct only when it holds a glyph equal to the target force at the
         // same index.
         okCell[k] = hasGlyph[k] && target != null && grid.get(k) == target.get(k);
      }

      // Indices 0-2 are rows, 3-5 are columns.
      boolean[] lineOk = new boolean[6];
      boolean[] lineWrong = new boolean[6];
      int satisfied = 0;
      // A line is wrong only when all three of its cells are occupied and at least one is
      // incorrect, so partly filled lines stay neutral.
      if (target != null) {
         for (int line = 0; line < 3; line++) {
            boolean full = hasGlyph[line * 3] && hasGlyph[line * 3 + 1] && hasGlyph[line * 3 + 2];
            boolean ok = okCell[line * 3] && okCell[line * 3 + 1] && okCell[line * 3 + 2];
            lineOk[line] = ok;
            lineWrong[line] = full && !ok;
            if (ok) {
               satisfied++;
            }
         }

         for (int colx = 0; colx < 3; colx++) {
            boolean full = hasGlyph[colx] && hasGlyph[3 + colx] && hasGlyph[6 + colx];
            boolean ok = okCell[colx] && okCell[3 + colx] && okCell[6 + colx];
            lineOk[3 + colx] = ok;
            lineWrong[3 + colx] = full && !ok;
            if (ok) {
               satisfied++;
            }
         }
      }

      boolean matched = this.matchesSelection();
      // When the grid matches, compliance is 1; otherwise it is the share of the six lines that
      // are correct. Ritual tabs replace it with the share of occupied cells (for example 6/9).
      float compliance = matched ? 1.0F : (target != null ? satisfied / 6.0F : 0.0F);
      int placedCount;
      if (this.tab != Tab.ATTRIBUTES) {
         placedCount = 0;

         for (int i = 0; i < 9; i++) {
            if (hasGlyph[i]) {
               placedCount++;
            }
         }

         compliance = placedCount / 9.0F;
      }

      long now = (long)nowMs;
      boolean muted = now < this.rowSoundMuteUntil;

      // Sounds fire only on rising edges. The bell rises in pitch with the number of correct lines
      // (the third gives 0.8 + 0.36 = 1.16). Timestamps are recorded even when unseeded or muted,
      // so those lines do not chime later.
      for (int i = 0; i < 6; i++) {
         if (lineOk[i]) {
            if (this.lineOkSince[i] == 0L) {
               this.lineOkSince[i] = now;
               if (this.stageSeeded && !muted) {
                  int ok = 0;

                  for (int j = 0; j < 6; j++) {
                     if (lineOk[j]) {
                        ok++;
                     }
                  }

                  UiSound.play(this.minecraft, SoundEvents.NOTE_BLOCK_BELL, 0.8F + 0.12F * ok, 0.8F);
               }
            }
         } else {
            this.lineOkSince[i] = 0L;
         }

         if (lineWrong[i]) {
            if (!this.lineWrongFired[i]) {
               this.lineWrongFired[i] = true;
               if (this.stageSeeded && !muted) {
                  UiSound.play(this.minecraft, SoundEvents.NOTE_BLOCK_BASS, 0.6F, 0.6F);
               }
            }
         } else {
            this.lineWrongFired[i] = false;
         }
      }

      // Set after the first pass so later frames play cues.
      this.stageSeeded = true;
      this.drawPentagram(gfx, x, y, nowMs, compliance, matched);

      // Each 24-pixel cell is drawn here rather than by the slot renderer; extractSlot skips slots
      // 0-8.
      for (int ix = 0; ix < 9; ix++) {
         int cx = x + InscriptionLayout.cellX(ix % 3);
         int cy = y + InscriptionLayout.cellY(ix / 3);
         gfx.fill(cx, cy, cx + 24, cy + 24, CELL_BG);
         gfx.outline(cx, cy, 24, 24, CELL_BORDER);
         Slot slot = this.menu.slots.get(ix);
         ItemStack display = slot.getItem();
         boolean willReceive = false;
         // While drag-splitting, preview the carried glyph in empty cells it would land in.
         if (display.isEmpty() && this.isQuickCrafting && this.quickCraftSlots.contains(slot)) {
            ItemStack carried = this.menu.getCarried();
            if (!carried.isEmpty() && AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && this.menu.canDragTo(slot)) {
               display = carried;
               willReceive = true;
            }
         }

         SigilForce f = GlyphItem.forceOf(display);
         if (f != null) {
            this.drawLaidGlyph(gfx, display, f, cx + 2, cy + 2, 20);
            if (willReceive) {
               int total = display.getCount();
               int share = Math.max(1, this.quickCraftSlots.size());
               // Estimates how many glyphs this cell would receive from the held drag button type:
               // type 1 gives one, type 2 the whole carried count, and anything else an even
               // split. Example: 10 glyphs over 3 cells give 3 each. The estimate is capped by the
               // slot limit, and a count is drawn only above 1.
               int perSlot = switch (((HandledScreenAccessor) this).melvinia$getHeldButtonType()) {
                  case 1 -> 1;
                  case 2 -> total;
                  default -> total / share;
               };
               int cap = Math.min(perSlot, slot.getMaxStackSize(display));
               if (cap > 1) {
                  this.drawCount(gfx, display.copyWithCount(cap), cx, cy, 24);
               }
            } else {
               this.drawCount(gfx, display, cx, cy, 24);
            }
         } else if (target != null && (mask & 1 << ix) != 0 && op > 0.001F && !this.revealCharging(ix, now)) {
            this.drawGlyphA(gfx, target.get(ix), cx + 2, cy + 2, 20, op, opHi);
         }

         // Expired reveals are purged here; live ones draw their effect over the cell.
         Long bs = this.cellRevealFlash.get(ix);
         if (bs != null) {
            long age = now - bs;
            if (age >= CELL_REVEAL_ANIM_MS) {
               this.cellRevealFlash.remove(ix);
               this.revealBurstChimed.remove(ix);
            } else {
               this.drawCellRevealFx(gfx, cx, cy, ix, age, f == null, target, mask, op, opHi);
            }
         }
      }

      // Decays from 1 to 0 over 600 ms after a full match; for example 300 ms gives 0.5.
      float fullPulse = this.fullPulseSince > 0L && now - this.fullPulseSince < 600L ? 1.0F - (now - this.fullPulseSince) / 600.0F : 0.0F;
      int extent = 82;

      // Row outlines span horizontally and column outlines vertically, and each uses its own
      // line's correct-since time.
      for (int lxLine = 0; lxLine < 3; lxLine++) {
         if (lineOk[lxLine] || lineWrong[lxLine]) {
            this.drawLineBorder(
               gfx,
               x + InscriptionLayout.cellX(0) - 2,
               y + InscriptionLayout.cellY(lxLine) - 2,
               extent,
               28,
               lineOk[lxLine],
               pulse,
               this.lineOkSince[lxLine],
               now,
               fullPulse
            );
         }
      }

      for (int lyLine = 0; lyLine < 3; lyLine++) {
         if (lineOk[3 + lyLine] || lineWrong[3 + lyLine]) {
            this.drawLineBorder(
               gfx,
               x + InscriptionLayout.cellX(lyLine) - 2,
               y + InscriptionLayout.cellY(0) - 2,
               28,
               extent,
               lineOk[3 + lyLine],
               pulse,
               this.lineOkSince[3 + lyLine],
               now,
               fullPulse
            );
         }
      }

      // Rising sparks around the grid are shown only while the grid matches the selection.
      if (matched) {
         this.drawPour(gfx, x + 125, y + 80 - 39, 78, nowMs);
      }
   }

   /**
    * Correct lines get a double green outline that widens by up to 2 pixels during the first 400
    * ms and during the full-match pulse. Two dots circle the perimeter half a lap apart on a 3800
    * ms period. Example: age 100 ms gives land 0.75, glow 0.525 and pad 1. Wrong lines get fixed
    * outlines with differently coloured dots.
    */
   private void drawLineBorder(GuiGraphicsExtractor gfx, int x, int y, int w, int h, boolean ok, float pulse, long okSince, long nowMs, float fullPulse) {
      double prog = (double)(nowMs % 3800L) / 3800.0;
      if (ok) {
         long age = Math.max(0L, nowMs - okSince);
         float land = age < 400L ? 1.0F - (float)age / 400.0F : 0.0F;
         float glow = Math.min(1.0F, land * 0.7F + fullPulse);
         int pad = Math.round(glow * 1.5F);
         int a = Math.min(255, (int)(36.0F + 34.0F * pulse + 80.0F * land + 40.0F * glow));
         int c = Math.min(255, (int)(200.0F + 55.0F * pulse + 55.0F * land + 40.0F * glow));
         gfx.outline(x - 1 - pad, y - 1 - pad, w + 2 + pad * 2, h + 2 + pad * 2, a << 24 | GREEN);
         gfx.outline(x - pad, y - pad, w + pad * 2, h + pad * 2, c << 24 | GREEN);
         travelDot(gfx, x - pad, y - pad, w + pad * 2, h + pad * 2, prog, 12124080);
         travelDot(gfx, x - pad, y - pad, w + pad * 2, h + pad * 2, prog + 0.5, 12124080);
      } else {
         gfx.outline(x - 1, y - 1, w + 2, h + 2, 871131746);
         gfx.outline(x, y, w, h, -571708830);
         travelDot(gfx, x, y, w, h, prog, 16748672);
         travelDot(gfx, x, y, w, h, prog + 0.5, 16748672);
      }
   }

   /**
    * Draws 14 single pixels trailing behind the position, each 0.007 of the perimeter further back
    * and 16 alpha lower (230 down to 22). The colour's own alpha byte is masked off first.
    */
   private static void travelDot(GuiGraphicsExtractor gfx, int x, int y, int w, int h, double prog, int color) {
      for (int trail = 0; trail < 14; trail++) {
         int alpha = 230 - trail * 16;
         if (alpha > 0) {
            int[] pt = PlaqueInk.perimeterPoint(x, y, w, h, prog - trail * 0.007);
            gfx.fill(pt[0], pt[1], pt[0] + 1, pt[1] + 1, alpha << 24 | color & 16777215);
         }
      }
   }

   /**
    * Ten sparks, five on each side of the grid, rise from below the cells to above them on an 1800
    * ms cycle. Phases are staggered by a tenth, alpha follows a sine of progress, and sparks are
    * drawn larger in the lower 45% of the climb.
    */
   private void drawPour(GuiGraphicsExtractor gfx, int xStart, int cellY, int side, double nowMs) {
      int perSide = 5;
      double periodMs = 1800.0;
      int pyBase = cellY + side + 4;
      int pyTop = cellY - 6;

      for (int si = 0; si < 2; si++) {
         int px = si == 0 ? xStart - 3 : xStart + side + 3;

         for (int i = 0; i < perSide; i++) {
            int globalIdx = si * perSide + i;
            double u = (nowMs / periodMs + (double)globalIdx / (perSide * 2)) % 1.0;
            int py = pyBase - (int)(u * (pyBase - pyTop));
            int px2 = px + (int)(Math.sin(u * Math.PI * 3.0 + globalIdx) * 2.0);
            int alpha = (int)((float)Math.sin(u * Math.PI) * 165.0F);
            if (alpha > 4) {
               this.drawSpark(gfx, px2, py, u < 0.45 ? 1 : 0, alpha << 24 | 0xffeab0);
            }
         }
      }
   }

   /**
    * During the 820 ms inscribe animation an ease-out cubic adds up to 150 degrees of spin and a
    * brightness burst. At the end the extra spin is folded into spinOffset so the angle continues
    * smoothly, and a negative elapsed time cancels the animation.
    */
   private void drawPentagram(GuiGraphicsExtractor gfx, int x, int y, double nowMs, float compliance, boolean matched) {
      int cx = x + 164;
      int cy = y + 80;
      float burst = 0.0F;
      float addSpin = 0.0F;
      if (this.inscribeAnimStart > 0L) {
         float t = (float)(nowMs - this.inscribeAnimStart) / INSCRIBE_ANIM_MS;
         if (t > 1.0F) {
            this.spinOffset = (this.spinOffset + EXTRA_SPIN_DEG) % 360.0F;
            this.inscribeAnimStart = 0L;
         } else if (t < 0.0F) {
            this.inscribeAnimStart = 0L;
         } else {
            float e = 1.0F - (1.0F - t) * (1.0F - t) * (1.0F - t);
            burst = 0.4F * (1.0F - t);
            addSpin = EXTRA_SPIN_DEG * e;
         }
      }

      long now = (long)nowMs;
      float okFlash = 0.0F;

      // okFlash comes from the most recent line to turn correct within STEP_PULSE_MS.
      for (int li = 0; li < 6; li++) {
         if (this.lineOkSince[li] > 0L) {
            long age = now - this.lineOkSince[li];
            if (age >= 0L && age < STEP_PULSE_MS) {
               float p = (float)age / STEP_PULSE_MS;
               okFlash = Math.max(okFlash, 1.0F - p);
            }
         }
      }

      float okBoost = 0.32F * okFlash;
      // While matched, the three bands breathe between 0.88 and 1.0 of their base level.
      float matchBreath = matched ? 0.94F + 0.06F * (float)Math.sin(nowMs / 220.0) : 1.0F;
      float rim = Math.min(1.0F, 1.0F * matchBreath + burst + okBoost);
      float midA = Math.min(1.0F, 0.85F * matchBreath + burst * 0.9F + okBoost * 0.9F);
      float ink = Math.min(1.0F, 0.5F * matchBreath + burst * 0.6F + okBoost * 0.6F);
      // The base rotation advances one degree every 140 ms, on top of the stored and animated
      // extra spin.
      double theta = nowMs / 140.0 % 360.0 + this.spinOffset + addSpin;
      gfx.pose().pushMatrix();
      gfx.pose().translate(cx, cy);
      gfx.pose().rotate((float)Math.toRadians(theta));
      this.drawPentagramGeometry(gfx, rim, midA, ink, now);
      gfx.pose().popMatrix();
   }

   /**
    * A filled diamond of radius r: one pixel for r = 0, five for r = 1, thirteen for r = 2.
    */
   private static void drawSpark(GuiGraphicsExtractor gfx, int x, int y, int r, int color) {
      for (int dy = -r; dy <= r; dy++) {
         int halfRow = r - Math.abs(dy);
         gfx.fill(x - halfRow, y + dy, x + halfRow + 1, y + dy + 1, color);
      }
   }

   /**
    * All geometry is emitted into one quad batch in rotated, centre-relative coordinates.
    * rimAlpha, midAlpha and inkAlpha are passed as the red, green and blue channels of every
    * vertex, while innerR (235) and 0 are passed as the vertex alpha.
    */
   private void drawPentagramGeometry(GuiGraphicsExtractor gfx, float rimBand, float midBand, float inkBand, long nowMs) {
      GuiQuads g = GuiQuads.colored(gfx, GlowLayers.GUI_NO_CULL);
      int rimAlpha = (int)(rimBand * 255.0F);
      int midAlpha = (int)(midBand * 255.0F);
      int inkAlpha = (int)(inkBand * 255.0F);
      float rimBandHalf = 40.5F;
      float band = 0.5F;
      float inkBandHalf = 0.5F;
      int innerR = 235;
      // Soft edge about 1.2 screen pixels wide.
      float inkW = (float)(1.2 / this.minecraft.getWindow().getGuiScale());
      int seg = 96;
      // The ring at radius 40.5 is three bands: an inner soft edge rising from alpha 0 to 235, a
      // 1-pixel solid core, and an outer soft edge falling back to 0.
      ringBand(g, rimBandHalf - band - inkW, 0, rimBandHalf - band, innerR, seg, rimAlpha, midAlpha, inkAlpha);
      ringBand(g, rimBandHalf - band, innerR, rimBandHalf + band, innerR, seg, rimAlpha, midAlpha, inkAlpha);
      ringBand(g, rimBandHalf + band, innerR, rimBandHalf + band + inkW, 0, seg, rimAlpha, midAlpha, inkAlpha);
      // n points sit on the ring starting at the top, and point i*step is joined to point
      // (i+1)*step. {5,2} draws a pentagram, {7,3} a seven-pointed star and {3,1} a triangle.
      int[] fig = this.tabFigure();
      int n = fig[0];
      int step = fig[1];
      float[] px = new float[n];
      float[] py = new float[n];

      for (int i = 0; i < n; i++) {
         double a = Math.toRadians(-90.0 + 360.0 * i / n);
         px[i] = (float)(rimBandHalf * Math.cos(a));
         py[i] = (float)(rimBandHalf * Math.sin(a));
      }

      for (int i = 0; i < n; i++) {
         int u = i * step % n;
         int v = (i + 1) * step % n;
         featherLine(g, px[u], py[u], px[v], py[v], inkBandHalf, inkW, rimAlpha, midAlpha, inkAlpha, innerR);
      }

      // Each line that turned correct in the last 520 ms adds a ring that grows 14 pixels outward
      // while its alpha falls as (1-p)^2 x 140.
      for (int li = 0; li < 6; li++) {
         if (this.lineOkSince[li] > 0L) {
            long age = nowMs - this.lineOkSince[li];
            if (age >= 0L && age < STEP_PULSE_MS) {
               float p = (float)age / STEP_PULSE_MS;
               float r = rimBandHalf + 1.5F + 14.0F * p;
               int a = (int)((1.0F - p) * (1.0F - p) * 140.0F);
               if (a > 2) {
                  ringBand(g, r - band - inkW, 0, r - band, a, seg, rimAlpha, midAlpha, inkAlpha);
                  ringBand(g, r - band, a, r + band, a, seg, rimAlpha, midAlpha, inkAlpha);
                  ringBand(g, r + band, a, r + band + inkW, 0, seg, rimAlpha, midAlpha, inkAlpha);
               }
            }
         }
      }

      // The whole batch is submitted once, after every quad has been added.
      g.submit();
   }

   /**
    * seg quads around a full circle, with the inner edge at alpha aIn and the outer at aOut, which
    * makes a radial gradient across the band.
    */
   private static void ringBand(VertexConsumer g, float rIn, int aIn, float rOut, int aOut, int seg, int r, int gr, int b) {
      for (int i = 0; i < seg; i++) {
         double a0 = Math.TAU * i / seg;
         double a1 = Math.TAU * (i + 1) / seg;
         float c0 = (float)Math.cos(a0);
         float s0 = (float)Math.sin(a0);
         float c1 = (float)Math.cos(a1);
         float s1 = (float)Math.sin(a1);
         g.addVertex(c0 * rIn, s0 * rIn, 0.0F).setColor(r, gr, b, aIn);
         g.addVertex(c0 * rOut, s0 * rOut, 0.0F).setColor(r, gr, b, aOut);
         g.addVertex(c1 * rOut, s1 * rOut, 0.0F).setColor(r, gr, b, aOut);
         g.addVertex(c1 * rIn, s1 * rIn, 0.0F).setColor(r, gr, b, aIn);
      }
   }

   /**
    * Builds a unit normal to the segment and strokes three strips: a soft edge fading in, a solid
    * core 2 x inkHalf wide, and a soft edge fading out. Near-zero lengths are skipped because the
    * normal would divide by zero.
    */
   private static void featherLine(VertexConsumer g, float x0, float y0, float x1, float y1, float inkHalf, float inkW, int r, int gr, int b, int alpha) {
      float dx = x1 - x0;
      float dy = y1 - y0;
      float len = (float)Math.sqrt(dx * dx + dy * dy);
      if (!(len < 1.0E-4F)) {
         float nx = -dy / len;
         float ny = dx / len;
         strokeBand(g, x0, y0, x1, y1, nx, ny, -(inkHalf + inkW), 0, -inkHalf, alpha, r, gr, b);
         strokeBand(g, x0, y0, x1, y1, nx, ny, -inkHalf, alpha, inkHalf, alpha, r, gr, b);
         strokeBand(g, x0, y0, x1, y1, nx, ny, inkHalf, alpha, inkHalf + inkW, 0, r, gr, b);
      }
   }

   /**
    * One quad between two offsets along the normal, with each offset edge carrying its own alpha.
    */
   private static void strokeBand(
      VertexConsumer g,
      float x0,
      float y0,
      float x1,
      float y1,
      float nx,
      float ny,
      float aOff,
      int aA,
      float bOff,
      int aB,
      int r,
      int gc,
      int b
   ) {
      g.addVertex(x0 + nx * aOff, y0 + ny * aOff, 0.0F).setColor(r, gc, b, aA);
      g.addVertex(x1 + nx * aOff, y1 + ny * aOff, 0.0F).setColor(r, gc, b, aA);
      g.addVertex(x1 + nx * bOff, y1 + ny * bOff, 0.0F).setColor(r, gc, b, aB);
      g.addVertex(x0 + nx * bOff, y0 + ny * bOff, 0.0F).setColor(r, gc, b, aB);
   }

   /**
    * The 820 ms inscribe effect. In the first half, eight sparks spread from the circle. Six
    * sparks then travel to the output slot in staggered 0.42-long windows, and after 60% the
    * output slot outlines fade. Example: for spark 0 at p = 0.43, burstP = 0.5, the smoothstep
    * gives 0.5, so it sits halfway with a 7-pixel arc offset at full alpha.
    */
   private void drawInscribeAnim(GuiGraphicsExtractor gfx, int x, int y, double nowMs) {
      if (this.inscribeAnimStart != 0L) {
         float p = (float)(nowMs - this.inscribeAnimStart) / INSCRIBE_ANIM_MS;
         if (!(p < 0.0F) && !(p > 1.0F)) {
            int cx = x + 164;
            int cy = y + 80;
            int tx = x + 228 + 10;
            int ty = y + 52 + 10;
            float burstP;
            if (p < 0.5F) {
               burstP = p / 0.5F;
               float be = 1.0F - (1.0F - burstP) * (1.0F - burstP);
               double rad = 84.0 * (0.3 + 0.42 * be);
               int a = (int)(255.0F * (1.0F - burstP));

               for (int i = 0; i < 8; i++) {
                  double ang = i * 0.7853981633974483 + burstP * 0.6;
                  this.drawSpark(gfx, cx + (int)(rad * Math.cos(ang)), cy + (int)(rad * Math.sin(ang)), burstP < 0.6F ? 2 : 1, a << 24 | 0xffe9b0);
               }
            }

            // Sparks travel from the circle to the output slot.
            for (int j = 0; j < 6; j++) {
               // Each travelling spark starts 0.05 later than the previous one, from p = 0.22
               // onward.
               burstP = (p - 0.22F - j * 0.05F) / 0.42F;
               if (!(burstP < 0.0F) && !(burstP > 1.0F)) {
                  float e = burstP * burstP * (3.0F - 2.0F * burstP);
                  float px = cx + (tx - cx) * e;
                  float py = cy + (ty - cy) * e + (float)Math.sin(e * Math.PI) * (j % 2 == 0 ? -7.0F : 7.0F);
                  float ga = 4.0F * Math.min(burstP, 1.0F - burstP);
                  int a = (int)(255.0F * Math.min(1.0F, 0.25F + ga));
                  this.drawSpark(gfx, (int)px, (int)py, 2, a << 24 | 0xffe4a0);
                  this.drawSpark(gfx, (int)(cx + (tx - cx) * e * 0.92F), (int)(cy + (ty - cy) * e * 0.92F), 1, a / 3 << 24 | 0xffe4a0);
               }
            }

            if (p > 0.6F) {
               float F = (p - 0.6F) / 0.4F;
               int sx = x + 228;
               int sy = y + 52;
               gfx.outline(sx - 1, sy - 1, 22, 22, (int)(230.0F * (1.0F - F)) << 24 | 0x8e2b62);
               int pad = 2 + (int)(F * 3.0F);
               gfx.outline(sx - pad, sy - pad, 20 + pad * 2, 20 + pad * 2, (int)(150.0F * (1.0F - F)) << 24 | 0x8e2b62);
            }
         }
      }
   }

   /**
    * The output well shows a faint attribute-sigil ghost while the grid matches and the slot is
    * empty. Otherwise, with the slot empty, it shows a ritual ghost whenever ritualCanInscribe
    * allows one.
    */
   private void drawResult(GuiGraphicsExtractor gfx, int x, int y) {
      drawArrow(gfx, x + 218, y + 58, GOLD);
      int ox = x + 228;
      int oy = y + 52;
      PlaqueInk.well(gfx, ox, oy, 20, 20);
      gfx.outline(ox, oy, 20, 20, DIVIDER);
      ItemStack out = this.menu.slots.get(9).getItem();
      if (out.isEmpty() && this.matchesSelection()) {
         GhostItems.draw(gfx, this.attributePreviewStack(), ox + 2, oy + 2, 0.18F, 0.18F, 0.18F, 0.28F);
      } else if (out.isEmpty()) {
         ItemStack ghost = this.ritualPreviewStack();
         if (ghost != null) {
            GhostItems.draw(gfx, ghost, ox + 2, oy + 2, 0.35F, 0.35F, 0.35F, 0.45F);
         }
      }
   }

   /**
    * Records each cell's force id, ink tier and raw potency (-1 when the stack has none) so the
    * ghost sigil mirrors the grid.
    */
   private ItemStack attributePreviewStack() {
      List<ModComponents.RitualSigilData.Cell> cells = new ArrayList<>(9);

      for (ItemStack s : this.grid()) {
         SigilForce f = GlyphItem.forceOf(s);
         Integer p = s.isEmpty() ? null : s.get(ModComponents.GLYPH_POTENCY);
         int tier = p != null ? InkPotencyManager.tierOf(p) : 0;
         cells.add(new ModComponents.RitualSigilData.Cell(f == null ? "" : f.id(), tier, p != null ? p : -1));
      }

      ItemStack ghost = new ItemStack(ModItems.SIGIL);
      ghost.set(ModComponents.SIGIL_DATA, new ModComponents.SigilData(this.frameMatch, GlyphPotency.grade(this.grid()), cells));
      return ghost;
   }

   /**
    * The subject is the drain placeholder, the selected mob id or the sample item's registry key,
    * and a missing or unparsable subject yields no ghost.
    */
   private @Nullable ItemStack ritualPreviewStack() {
      if (this.tab != Tab.ATTRIBUTES && this.ritualCanInscribe()) {
         String type = this.ritualType();
         Identifier subject;
         if ("drain".equals(type)) {
            subject = ModComponents.RitualSigilData.NO_SUBJECT;
         } else if (this.tab == Tab.MOBS) {
            if (this.selectedMob == null) {
               return null;
            }

            subject = Identifier.tryParse(this.selectedMob);
            if (subject == null) {
               return null;
            }
         } else {
            ItemStack sample = this.menu.slots.get(10).getItem();
            if (sample.isEmpty()) {
               return null;
            }

            subject = BuiltInRegistries.ITEM.getKey(sample.getItem());
         }

         List<ModComponents.RitualSigilData.Cell> cells = new ArrayList<>(9);

         for (ItemStack s : this.grid()) {
            SigilForce f = GlyphItem.forceOf(s);
            Integer p = s.isEmpty() ? null : s.get(ModComponents.GLYPH_POTENCY);
            int tier = p != null ? InkPotencyManager.tierOf(p) : 0;
            cells.add(new ModComponents.RitualSigilData.Cell(f == null ? "" : f.id(), tier, p != null ? p : -1));
         }

         Integer cost = this.ritualCost();
         ItemStack ghost = new ItemStack(ModItems.SIGIL);
         // The cost is widened to a double, with a missing cost recorded as 0.
         ghost.set(
            ModComponents.RITUAL_SIGIL_DATA,
            new ModComponents.RitualSigilData(
               type, subject, cost == null ? 0.0 : cost.intValue(), GlyphPotency.potency(this.grid()), this.tier, cells, 0.0, false, 0.0
            )
         );
         return ghost;
      } else {
         return null;
      }
   }

   /**
    * Frames for the 3x9 player inventory at y 134 and the hotbar row at y 192, each offset one
    * pixel to sit around the 16-pixel slots.
    */
   private void drawInventoryFrames(GuiGraphicsExtractor gfx, int x, int y) {
      for (int row = 0; row < 3; row++) {
         for (int col = 0; col < 9; col++) {
            PlaqueInk.slot(gfx, x + 104 + col * 18 - 1, y + 134 + row * 18 - 1);
         }
      }

      for (int col = 0; col < 9; col++) {
         PlaqueInk.slot(gfx, x + 104 + col * 18 - 1, y + 192 - 1);
      }
   }

   private void drawSmallCount(GuiGraphicsExtractor gfx, String s, int x, int y) {
      gfx.text(this.font, Component.literal(s), x, y - 2, GOLD, false);
   }

   private void drawSearchWell(GuiGraphicsExtractor gfx, int x, int y) {
      int l = x + 10;
      int t = y + 27;
      PlaqueInk.well(gfx, l, t, 72, 14);
      PlaqueInk.outline(gfx, l, t, 72, 14, DIVIDER);
   }

   /**
    * Converts a layout rectangle {x, y, w, h} relative to the panel into screen coordinates.
    */
   private int[] hole(int[] r) {
      return new int[]{this.leftPos + r[0], this.topPos + r[1], r[2], r[3]};
   }

   /**
    * Leaves are TAB_W wide with a 1-pixel gap between them.
    */
   private int[] tabRect(int i) {
      return new int[]{this.leftPos + InscriptionLayout.TAB_X + i * (InscriptionLayout.TAB_W + 1), this.topPos + InscriptionLayout.TAB_Y, InscriptionLayout.TAB_W, 15};
   }

   /**
    * TAB_NAMES follows leafOf's indices (0 attribute, 1 drain, 2 summon). SUB_NAMES follows
    * subRect's indices (0 ITEMS, 1 MOBS).
    */
   private static final String[] TAB_NAMES = new String[]{"ATTRIBUTE", "DRAIN", "SUMMON"};
   private static final String[] SUB_NAMES = new String[]{"ITEMS", "MOBS"};
   /**
    * The summon sub-tab that the SUMMON leaf reopens; switchTab updates it.
    */
   private Tab lastSummon = Tab.ITEMS;

   private static int leafOf(Tab t) {
      return switch (t) {
         case ATTRIBUTES -> 0;
         case DRAIN -> 1;
         default -> 2;
      };
   }

   private boolean summon() {
      return this.tab == Tab.MOBS || this.tab == Tab.ITEMS;
   }

   private int[] subRect(int i) {
      return new int[]{this.leftPos + InscriptionLayout.TAB_X + i * 46, this.topPos + InscriptionLayout.SUB_Y, 44, 10};
   }

   /**
    * Inactive leaves are drawn first and the active one last, so it overlaps its neighbours. The
    * two summon sub-tabs appear only while a summon tab is open.
    */
   private void drawLeaves(GuiGraphicsExtractor gfx, int mx, int my) {
      int[] r = this.hole(InscriptionLayout.HOLE_R);
      PlaqueInk.beadRule(gfx, r[0] + 2, this.topPos + InscriptionLayout.RULE_Y, r[2] - 4);
      int active = leafOf(this.tab);

      for (int i = 0; i < 3; i++) {
         if (i != active) {
            this.drawLeaf(gfx, i, false, mx, my);
         }
      }

      this.drawLeaf(gfx, active, true, mx, my);
      if (this.summon()) {
         for (int i = 0; i < 2; i++) {
            int[] rr = this.subRect(i);
            // Index 0 is lit exactly when the ITEMS tab is open, and index 1 otherwise.
            boolean on = (i == 0) == (this.tab == Tab.ITEMS);
            boolean hover = mx >= rr[0] && mx < rr[0] + rr[2] && my >= rr[1] && my < rr[1] + rr[3];
            PlaqueInk.face(gfx, rr[0], rr[1], rr[2], rr[3], on ? 1.0F : 0.35F);
            if (on) {
               gfx.fill(rr[0] + 2, rr[1] + rr[3] - 1, rr[0] + rr[2] - 2, rr[1] + rr[3], GOLD);
            }

            if (hover) {
               PlaqueInk.touch(gfx, new int[]{rr[0] + 1, rr[1] + 1, rr[2] - 2, rr[3] - 2});
            }

            int tw = PlaqueInk.spacedWidth(this.font, SUB_NAMES[i], 1);
            PlaqueInk.drawSpaced(gfx, this.font, SUB_NAMES[i], rr[0] + (rr[2] - tw) / 2, rr[1] + 1, on ? TXT : MUTED, 1);
         }
      }
   }

   private void drawLeaf(GuiGraphicsExtractor gfx, int i, boolean active, int mx, int my) {
      int[] r = this.tabRect(i);
      // Leaves 1 and 2 are locked until rites are unlocked; they are drawn dimmer and ignore
      // hover.
      boolean locked = i > 0 && !RitualClientState.ritesUnlocked();
      boolean hover = !locked && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
      PlaqueInk.face(gfx, r[0], r[1], r[2], r[3] + 1, active ? 1.0F : (locked ? 0.18F : 0.35F));
      PlaqueInk.leafBead(gfx, r[0], r[1], r[2], r[3] + 1, active ? 1.0F : (hover ? 0.45F : 0.0F), true);
      if (hover) {
         PlaqueInk.touch(gfx, new int[]{r[0] + 1, r[1] + 1, r[2] - 2, r[3] - 1});
      }

      String name = TAB_NAMES[i];
      float sc = 0.8F;
      int nw = PlaqueInk.spacedWidth(this.font, name, 1);
      gfx.pose().pushMatrix();
      // The label is centred at 0.8 scale using an 8-pixel glyph height, nudged down one pixel.
      gfx.pose().translate(r[0] + (r[2] - nw * sc) / 2.0F, r[1] + (r[3] - 8.0F * sc) / 2.0F + 1.0F);
      gfx.pose().scale(sc, sc);
      PlaqueInk.drawSpaced(gfx, this.font, name, 0, 0, active ? TXT : (locked ? LOCKED : MUTED), 1);
      gfx.pose().popMatrix();
   }

   /**
    * A right-pointing triangle of five columns, 9 pixels tall at k = 0 and 1 pixel at k = 4.
    */
   private static void drawArrow(GuiGraphicsExtractor gfx, int x, int y, int color) {
      for (int k = 0; k <= 4; k++) {
         gfx.fill(x + k, y + k, x + k + 1, y + 9 - k, color);
      }
   }

   private void drawGlyph(GuiGraphicsExtractor gfx, SigilForce f, int x, int y, int size) {
      this.drawGlyphA(gfx, f, x, y, size, 1.0F, 1.0F);
   }

   /**
    * Glyphs of ink tier 3 or higher use the 64-pixel coloured texture. Lower tiers use the
    * 16-pixel mono texture tinted by the stack's ink, with alpha forced opaque.
    */
   private void drawLaidGlyph(GuiGraphicsExtractor gfx, ItemStack stack, SigilForce f, int x, int y, int size) {
      Integer p = stack.get(ModComponents.GLYPH_POTENCY);
      int tier = p == null ? 0 : InkPotencyManager.tierOf(p);
      if (tier >= 3) {
         gfx.blit(
            RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND,
            Identifier.fromNamespaceAndPath("melvinia", "textures/item/glyph_" + f.id() + "_colored.png"),
            x,
            y,
            0.0F,
            0.0F,
            size,
            size,
            64,
            64,
            64,
            64
         );
      } else {
         int ink = GlyphItem.inkTint(stack);
         gfx.blit(
            RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND,
            Identifier.fromNamespaceAndPath("melvinia", "textures/item/glyph_" + f.id() + "_mono.png"),
            x,
            y,
            0.0F,
            0.0F,
            size,
            size,
            16,
            16,
            16,
            16,
            -16777216 | ink & 16777215
         );
      }
   }

   /**
    * Draws the coloured texture tinted with alpha a and grey level lit, so hint glyphs can be
    * faded and dimmed.
    */
   private void drawGlyphA(GuiGraphicsExtractor gfx, SigilForce f, int x, int y, int size, float a, float lit) {
      Identifier tex = Identifier.fromNamespaceAndPath("melvinia", "textures/item/glyph_" + f.id() + "_colored.png");
      gfx.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, tex, x, y, 0.0F, 0.0F, size, size, 64, 64, 64, 64, ARGB.colorFromFloat(a, lit, lit, lit));
   }

   /**
    * True during the first 280 ms of a cell's reveal, when the static hint glyph is held back.
    */
   private boolean revealCharging(int i, long now) {
      Long bs = this.cellRevealFlash.get(i);
      return bs != null && now - bs < REVEAL_CHARGE_MS;
   }

   // A newly revealed cell first charges inward, then bursts and fades in the hint glyph.
   private void drawCellRevealFx(
      GuiGraphicsExtractor gfx, int cx, int cy, int i, long age, boolean empty, List<SigilForce> target, int mask, float op, float opHi
   ) {
      // Phases run from the reveal start: 0-280 ms charge with six motes spiralling inward, a
      // one-off chime at the burst, a bright flash until 430 ms, then a fading glow. Spokes run
      // for 420 ms, an outline grows 7 pixels over 520 ms, and motes scatter outward. The fade
      // spans 1220 ms, ending at the 1500 ms total.
      int s = 24;
      float mx = cx + s / 2.0F;
      float my = cy + s / 2.0F;
      long seed = i * 7919L;
      if (age < REVEAL_CHARGE_MS) {
         float u = (float)age / REVEAL_CHARGE_MS;
         float c = u * u;
         gfx.fill(cx, cy, cx + s, cy + s, (int)(46.0F * u) << 24 | 0xffc96a);

         for (int k = 0; k < 6; k++) {
            double a = seed * 0.7 + k * 1.0471975511965976 + u * 2.2;
            float r = s * 0.72F * (1.0F - c) + 2.0F;
            int sx = Math.round(mx + (float)(Math.cos(a) * r));
            int sy = Math.round(my + (float)(Math.sin(a) * r));
            gfx.fill(sx - 1, sy - 1, sx + 1, sy + 1, Math.min(255, (int)(90.0F + 150.0F * u)) << 24 | 0xffe9b0);
         }
      } else {
         if (!this.revealBurstChimed.contains(i)) {
            this.revealBurstChimed.add(i);
            long nowMs = System.currentTimeMillis();
            // Chimes from cells revealed together are rate-limited to one every 120 ms.
            if (nowMs - this.lastRevealChimeMs > 120L) {
               this.lastRevealChimeMs = nowMs;
               UiSound.play(this.minecraft, SoundEvents.AMETHYST_BLOCK_CHIME, 1.7F, 0.9F);
            }
         }

         float bp = (float)(age - REVEAL_CHARGE_MS) / 1220.0F;
         float fade = 1.0F - bp;
         float e = 1.0F - (1.0F - bp) * (1.0F - bp);
         if (age < REVEAL_BURST_MS) {
            float fl = (float)(age - REVEAL_CHARGE_MS) / 150.0F;
            gfx.fill(cx, cy, cx + s, cy + s, (int)(170.0F * (1.0F - fl * 0.35F)) << 24 | 0xfff2c8);
         } else {
            int ga = (int)(80.0F * fade * fade);
            if (ga > 3) {
               gfx.fill(cx, cy, cx + s, cy + s, ga << 24 | 0xffd37f);
            }
         }

         float sp = Math.min(1.0F, (age - REVEAL_CHARGE_MS) / 420.0F);
         if (sp < 1.0F) {
            float arm = s * 0.85F * (0.35F + 0.65F * sp);
            int ra = (int)(235.0F * (1.0F - sp));

            for (int q = 0; q < 4; q++) {
               gfx.pose().pushMatrix();
               gfx.pose().translate(mx, my);
               gfx.pose().rotate((float)Math.toRadians(q * 45.0F + i % 3 * 10.0F));
               gfx.fill(Math.round(-arm), -1, Math.round(arm), 1, ra << 24 | 0xfff6dc);
               gfx.pose().popMatrix();
            }
         }

         float rg = Math.min(1.0F, (age - REVEAL_CHARGE_MS) / 520.0F);
         if (rg < 1.0F) {
            int grow = Math.round(rg * 7.0F);
            gfx.outline(cx - grow, cy - grow, s + 2 * grow, s + 2 * grow, (int)(220.0F * (1.0F - rg)) << 24 | 0xffe9b0);
         }

         if (bp > 0.05F) {
            for (int k = 0; k < 7; k++) {
               double a = seed * 1.3 + k * 0.8975979010256552;
               float r = 3.0F + e * (s * 0.85F);
               int sx = Math.round(mx + (float)(Math.cos(a) * r));
               int sy = Math.round(my + (float)(Math.sin(a) * r * 0.9F));
               int a2 = (int)(200.0F * fade * fade);
               if (a2 > 6) {
                  gfx.fill(sx, sy, sx + 1, sy + 1, a2 << 24 | 0xffefcf);
               }
            }
         }

         // The hint glyph starts at full alpha and brightness and settles to the normal hint
         // opacity as fade reaches 0. The hand-off to the static hint drawn after expiry is
         // therefore seamless.
         if (empty && target != null && (mask & 1 << i) != 0) {
            float ga = op + (1.0F - op) * fade * fade;
            float lit = opHi + (1.0F - opHi) * fade;
            this.drawGlyphA(gfx, target.get(i), cx + 2, cy + 2, s - 4, ga, lit);
         }
      }
   }

   /**
    * Only counts above 1 are drawn, as shadowed text in the bottom-right corner of the cell.
    */
   private void drawCount(GuiGraphicsExtractor gfx, ItemStack stack, int x, int y, int size) {
      int n = stack.getCount();
      if (n > 1) {
         String s = String.valueOf(n);
         gfx.pose().pushMatrix();
         gfx.text(this.font, Component.literal(s), x + size - this.font.width(s) - 1, y + size - 8, -1, true);
         gfx.pose().popMatrix();
      }
   }

   /**
    * Slots 0-8 are drawn by drawStage. The sample slot is drawn only in the ITEMS tab, and every
    * other slot goes through the superclass.
    */
   public void extractSlot(GuiGraphicsExtractor gfx, Slot slot, int mx, int my) {
      if (slot.index >= 9) {
         if (slot.index != 10 || this.tab == Tab.ITEMS) {
            super.extractSlot(gfx, slot, mx, my);
         }
      }
   }

   protected void extractTooltip(GuiGraphicsExtractor gfx, int mx, int my) {
      // Nothing is shown while the hidden sample slot is hovered outside the ITEMS tab. Otherwise
      // tier buttons explain tiers, the potency line lists the per-ink potencies for inks 0-3, and
      // anything else gets the default tooltip.
      if (this.tab == Tab.ITEMS || this.hoveredSlot == null || this.hoveredSlot.index != 10) {
         int tv = this.tierUnder(mx, my);
         if (tv > 0) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Tier " + tv).withStyle(ChatFormatting.WHITE));

            for (String ln : LoreLines.wrap(
               this.tab == Tab.ATTRIBUTES
                  ? "Attribute sigils carry no tier"
                  : "Tier 1 starts a ritual. Higher tiers add a ring onto the one below. Fixed once inscribed."
            )) {
               lines.add(Component.literal(ln).withStyle(ChatFormatting.GRAY));
            }

            gfx.setComponentTooltipForNextFrame(this.font, lines, mx, my);
         } else if (this.overPotencyLine(mx, my)) {
            IntFunction<?> pt = InkPotencyManager::potency;
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Potency").withStyle(ChatFormatting.WHITE));
            lines.add(Component.literal("The average of the 9 glyphs.").withStyle(ChatFormatting.GRAY));
            lines.add(
               Component.literal("Crude " + pt.apply(0) + ", glow " + pt.apply(1) + ", numen " + pt.apply(2) + ", arcane " + pt.apply(3) + ".")
                  .withStyle(ChatFormatting.GRAY)
            );
            lines.add(Component.literal("Mixed inks count a little under their average.").withStyle(ChatFormatting.GRAY));
            gfx.setComponentTooltipForNextFrame(this.font, lines, mx, my);
         } else {
            super.extractTooltip(gfx, mx, my);
         }
      }
   }

   /**
    * Left empty so no default title or inventory labels are drawn; the engraved banner serves as
    * the title.
    */
   protected void extractLabels(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
   }

   public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
      // The previous match is kept because starting the inscribe animation needs to know whether
      // the grid matched before the output appeared.
      String prevMatch = this.frameMatch;
      this.frameMatch = this.matched();
      boolean nowMatched = this.matchesSelection();
      // Sounds and the full-line pulse fire only on the frame the grid first matches the
      // selection.
      if (nowMatched && !this.prevMatchedSel) {
         UiSound.play(this.minecraft, SoundEvents.BEACON_ACTIVATE, 1.35F, 0.6F);
         UiSound.play(this.minecraft, SoundEvents.AMETHYST_BLOCK_CHIME, 1.7F, 0.6F);
         this.fullPulseSince = System.currentTimeMillis();
      }

      this.prevMatchedSel = nowMatched;
      // The id scan runs only when the discovered count differs from the local set. Batches of
      // more than two are recorded silently, without flashes or sounds.
      if (SigilClientState.count() != this.knownDiscovered.size()) {
         List<String> newly = new ArrayList<>();

         for (String id : this.ids()) {
            if (SigilClientState.has(id) && !this.knownDiscovered.contains(id)) {
               newly.add(id);
            }
         }

         // Only celebrate small batches of discoveries.
         if (newly.size() <= 2) {
            long nowMs = System.currentTimeMillis();

            for (String idx : newly) {
               this.discoverFlash.put(idx, nowMs);
               if (SettingsManager.isSigilDiscoverySound()) {
                  UiSound.play(this.minecraft, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 0.6F);
               }
            }
         }

         this.knownDiscovered.addAll(newly);
      }

      boolean hasOut = !this.menu.slots.get(9).getItem().isEmpty();
      // The inscribe animation starts on the frame the output slot fills, and only if the previous
      // frame had a matching pattern.
      if (hasOut && !this.hadOutput && prevMatch != null) {
         this.inscribeAnimStart = System.currentTimeMillis();
      }

      this.hadOutput = hasOut;
      if (this.inscribeButton != null) {
         this.inscribeButton.active = this.tab == Tab.ATTRIBUTES ? this.canInscribe() : this.ritualCanInscribe();
      }

      if (this.fillButton != null) {
         boolean hasAny = this.gridHasGlyphs();
         this.fillButton.visible = true;
         this.fillButton.setMessage(Component.literal(hasAny ? "Empty" : "Fill"));
         // Active whenever the grid holds glyphs or a ritual tab is open. In the attribute tab
         // with an empty grid it also needs a selection with at least one revealed cell.
         this.fillButton.active = hasAny || this.tab != Tab.ATTRIBUTES ? true : this.selected != null && SigilClientState.mask(this.selected) != 0;
      }

      // Runs before drawing so a newly revealed cell flashes on this very frame.
      this.trackCellReveals();
      boolean showHint = this.tab == Tab.ATTRIBUTES && this.hasUsefulHint();
      // Hints are counted per client day; the button is shown when a hint would help but is usable
      // only while one remains.
      int hintsLeft = SigilClientState.hints(this.clientDay());
      if (this.hintButton != null) {
         this.hintButton.visible = showHint;
         this.hintButton.active = showHint && hintsLeft > 0;
      }

      super.extractRenderState(gfx, mouseX, mouseY, partialTick);
      // A gold underline marks the chosen tier in ritual tabs.
      if (this.tierButtons != null) {
         if (this.tab != Tab.ATTRIBUTES) {
            int bx = this.leftPos + 212 + (this.tier - 1) * 13;
            gfx.fill(bx + 2, this.topPos + 73 + 12 - 2, bx + 13 - 2, this.topPos + 73 + 12 - 1, GOLD);
         }
      }

      // Bounds of the hints counter for the tooltip hit test below; they stay zero-sized when the
      // counter is hidden.
      int hx1 = 0;
      int hy1 = 0;
      int hx2 = 0;
      int hy2 = 0;
      if (showHint) {
         String s = hintsLeft + "/3";
         float sc = 0.75F;
         int w = Math.round(this.font.width(s) * sc);
         int hx = this.leftPos + 222 + 32 + 2;
         int hy = this.topPos + 39 + 3;
         gfx.pose().pushMatrix();
         gfx.pose().translate(hx, hy);
         gfx.pose().scale(sc, sc);
         gfx.text(this.font, s, 0, 0, TextInk.opaque(hintsLeft > 0 ? GOLD : MUTED), false);
         gfx.pose().popMatrix();
         hx1 = hx - 1;
         hx2 = hx + w + 1;
         hy1 = hy - 1;
         hy2 = hy + this.font.lineHeight + 1;
      }

      // While rites are locked, hovering a locked leaf explains why, and the loop stops at the
      // first leaf hit.
      if (!RitualClientState.ritesUnlocked()) {
         for (int t = 1; t < 3; t++) {
            int[] r = this.tabRect(t);
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
               gfx.setComponentTooltipForNextFrame(
                  this.font,
                  List.of(
                     Component.literal(t == 1 ? "Drain" : "Summon").withStyle(ChatFormatting.GRAY),
                     Component.translatable("tooltip.melvinia.rites_locked_1")
                        .withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}),
                     Component.translatable("tooltip.melvinia.rites_locked_2")
                        .withStyle(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC})
                  ),
                  mouseX,
                  mouseY
               );
               break;
            }
         }
      }

      if (showHint && mouseX >= hx1 && mouseX < hx2 && mouseY >= hy1 && mouseY < hy2) {
         gfx.setComponentTooltipForNextFrame(
            this.font,
            List.of(
               Component.literal("Sigil Hints").withStyle(ChatFormatting.GOLD),
               Component.literal("Reveals 1 unknown glyph.").withStyle(ChatFormatting.GRAY),
               Component.literal("You gain +1 hint each day")
                  .withStyle(ChatFormatting.YELLOW)
                  .append(Component.literal(" (max 3).").withStyle(ChatFormatting.GRAY))
            ),
            mouseX,
            mouseY
         );
      }

      int lx = this.leftPos + InscriptionLayout.LIST_X;
      int w = InscriptionLayout.LIST_W;
      int listTop = this.topPos + InscriptionLayout.LIST_TOP;
      int listBottom = this.topPos + InscriptionLayout.LIST_BOTTOM;
      // Uses the same row arithmetic as drawList, including the "None" row at index 0.
      if (this.tab == Tab.ATTRIBUTES && mouseX >= lx && mouseX < lx + w && mouseY >= listTop && mouseY < listBottom) {
         int row = (mouseY - listTop) / InscriptionLayout.LIST_ROW_H;
         List<String> ids = this.filteredIds();
         if (row < this.visibleRows() && this.scroll + row < ids.size() + 1) {
            int index = this.scroll + row;
            if (index == 0) {
               gfx.setTooltipForNextFrame(
                  this.font,
                  Component.literal("None")
                     .withStyle(ChatFormatting.GRAY)
                     .append(Component.literal("  (empty the grid)").withStyle(ChatFormatting.DARK_GRAY)),
                  mouseX,
                  mouseY
               );
            } else {
               String id = ids.get(index - 1);
               MutableComponent name = (
                  SigilClientState.has(id)
                     ? Component.literal(displayName(id)).withStyle(ChatFormatting.WHITE)
                     : Component.literal(displayName(id))
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal("  (undiscovered)").withStyle(ChatFormatting.DARK_GRAY))
               );
               gfx.setTooltipForNextFrame(this.font, name, mouseX, mouseY);
            }
         }
      }

      if (this.tab == Tab.MOBS && mouseX >= lx && mouseX < lx + w && mouseY >= listTop && mouseY < listBottom) {
         int row = (mouseY - listTop) / InscriptionLayout.LIST_ROW_H;
         List<RitualMobCostsPayload.Entry> mobs = this.filteredMobs();
         if (row < this.visibleRows() && this.mobScroll + row < mobs.size()) {
            RitualMobCostsPayload.Entry e = mobs.get(this.mobScroll + row);
            boolean reach = this.reaches(e.cost());
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(mobName(e)).withStyle(reach ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            // The shown price is the mob cost scaled by the summon cost dial, rounded and printed
            // with grouping separators.
            long price = Math.round(e.cost() * ValueTables.summonCostDial());
            lines.add(Component.literal("Summon price: " + String.format("%,d", price) + " Numen").withStyle(ChatFormatting.GOLD));
            lines.add(
               Component.literal("Needs " + GlyphPotency.tenths(GlyphPotency.requiredMean("mob", e.cost())) + " potency")
                  .withStyle(reach ? ChatFormatting.GREEN : ChatFormatting.RED)
            );
            gfx.setComponentTooltipForNextFrame(this.font, lines, mouseX, mouseY);
         }
      }

      // In the attribute tab, hovering Inscribe with any glyph laid previews the rounded grade the
      // sigil will carry.
      if (this.tab == Tab.ATTRIBUTES
         && this.inscribeButton != null
         && this.hasAnyGlyph()
         && mouseX >= this.leftPos + 212
         && mouseX < this.leftPos + 212 + 52
         && mouseY >= this.topPos + 86
         && mouseY < this.topPos + 86 + 16) {
         int level = (int)Math.round(GlyphPotency.grade(this.grid()));
         gfx.setComponentTooltipForNextFrame(
            this.font,
            List.of(
               Component.literal("Potency " + level).withStyle(ChatFormatting.GOLD),
               Component.literal("The sigil will carry this potency").withStyle(ChatFormatting.GRAY)
            ),
            mouseX,
            mouseY
         );
      }

      // The blocker text is shown only while the ritual Inscribe button is inactive.
      if (this.tab != Tab.ATTRIBUTES
         && this.inscribeButton != null
         && !this.inscribeButton.active
         && mouseX >= this.leftPos + 212
         && mouseX < this.leftPos + 212 + 52
         && mouseY >= this.topPos + 86
         && mouseY < this.topPos + 86 + 16) {
         gfx.setComponentTooltipForNextFrame(this.font, this.ritualInscribeBlocker(), mouseX, mouseY);
      }

      // In ritual tabs the Fill button area carries a tooltip describing the chosen tier.
      if (this.tab != Tab.ATTRIBUTES
         && mouseX >= this.leftPos + 212
         && mouseX < this.leftPos + 212 + 52
         && mouseY >= this.topPos + 103
         && mouseY < this.topPos + 103 + 16) {
         gfx.setComponentTooltipForNextFrame(
            this.font,
            List.of(
               Component.literal("Ritual level " + this.tier).withStyle(ChatFormatting.GOLD),
               Component.literal("A higher level draws more rings.").withStyle(ChatFormatting.GRAY)
            ),
            mouseX,
            mouseY
         );
      }

      // A helper well's tooltip shows the force name and its icon in three ink tints.
      SigilForce hf = this.tab == Tab.ATTRIBUTES ? this.helperForceAt(mouseX, mouseY) : null;
      if (hf != null) {
         MutableComponent tip = Component.literal("Can also use ").withStyle(ChatFormatting.GRAY);

         for (int v = 0; v < 3; v++) {
            tip.append(Icons.glyph(hf, InkPalette.tint(v)));
         }

         gfx.setComponentTooltipForNextFrame(this.font, List.of(Component.literal(forceName(hf)), tip), mouseX, mouseY);
      }

      int rx = this.leftPos + 228;
      int ry = this.topPos + 52;
      // Hovering the empty output while matched names the sigil that would be inscribed.
      if (this.menu.slots.get(9).getItem().isEmpty()
         && this.matchesSelection()
         && mouseX >= rx
         && mouseX < rx + 20
         && mouseY >= ry
         && mouseY < ry + 20) {
         gfx.setTooltipForNextFrame(this.font, Component.literal("Sigil of " + displayName(this.frameMatch)), mouseX, mouseY);
      }
   }

   /**
    * The remembered highlight is kept only while glyphs stay on the grid.
    */
   public void removed() {
      if (!this.gridHasGlyphs()) {
         LAST_HIGHLIGHT = null;
      }

      super.removed();
   }

   // Star polygon for the current tab: {points, step between connected points}.
   private int[] tabFigure() {
      return switch (this.tab) {
         case ATTRIBUTES -> new int[]{5, 2};
         case DRAIN -> new int[]{7, 3};
         default -> new int[]{3, 1};
      };
   }

   /**
    * While the search field has focus, every key except code 41 goes to the field and is reported
    * as handled, so the superclass does not see it.
    */
   public boolean keyPressed(KeyEvent keyEvent) {
      int kc = keyEvent.key();
      int sc = keyEvent.keycode();
      int mods = keyEvent.modifiers();
      if (this.searchField != null && this.searchField.isFocused() && kc != 41) {
         this.searchField.keyPressed(keyEvent);
         return true;
      }

      return super.keyPressed(keyEvent);
   }

   public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
      double mx = click.x();
      double my = click.y();
      int btn = click.button();
      // Clicking anywhere outside a focused search field drops its focus.
      if (this.searchField != null && this.searchField.isFocused() && !this.searchField.isMouseOver(mx, my)) {
         this.setFocused(null);
      }

      int lx = this.leftPos + InscriptionLayout.LIST_X;
      int w = InscriptionLayout.LIST_W;
      int listTop = this.topPos + InscriptionLayout.LIST_TOP;
      int listBottom = this.topPos + InscriptionLayout.LIST_BOTTOM;
      // Button 1 on a leaf switches tabs, with the SUMMON leaf reopening the last summon sub-tab.
      // Button 1 on a sub-tab picks ITEMS or MOBS.
      if (btn == 1) {
         for (int t = 0; t < 3; t++) {
            int[] r = this.tabRect(t);
            if (mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3]) {
               this.switchTab(t == 0 ? Tab.ATTRIBUTES : (t == 1 ? Tab.DRAIN : this.lastSummon));
               return true;
            }
         }

         if (this.summon()) {
            for (int i = 0; i < 2; i++) {
               int[] rr = this.subRect(i);
               if (mx >= rr[0] && mx < rr[0] + rr[2] && my >= rr[1] && my < rr[1] + rr[3]) {
                  this.switchTab(i == 0 ? Tab.ITEMS : Tab.MOBS);
                  return true;
               }
            }
         }
      }

      boolean inList = this.tab == Tab.ATTRIBUTES || this.tab == Tab.MOBS;
      // Clicks with button 1 inside the list are consumed even when they hit no row. A mob is
      // selected only if its cost is reachable.
      if (btn == 1 && inList && mx >= lx && mx < lx + w && my >= listTop && my < listBottom) {
         int row = (int)((my - listTop) / InscriptionLayout.LIST_ROW_H);
         if (this.tab == Tab.MOBS) {
            List<RitualMobCostsPayload.Entry> mobs = this.filteredMobs();
            if (row < this.visibleRows() && this.mobScroll + row < mobs.size()) {
               RitualMobCostsPayload.Entry e = mobs.get(this.mobScroll + row);
               if (this.reaches(e.cost())) {
                  this.selectedMob = e.entityId();
               }
            }

            return true;
         } else {
            List<String> ids = this.filteredIds();
            if (row < this.visibleRows() && this.scroll + row < ids.size() + 1) {
               int index = this.scroll + row;
               String clicked = index == 0 ? null : ids.get(index - 1);
               // Choosing a different sigil while glyphs are laid asks the server to empty the
               // grid, and line sounds are muted for the changes that follow.
               if (!Objects.equals(clicked, this.selected) && this.gridHasGlyphs()) {
                  ClientPlayNetworking.send(new AutoFillSigilPayload(CLEAR_ID));
                  this.rowSoundMuteUntil = System.currentTimeMillis() + 800L;
               }

               this.selected = clicked;
               // The selection is mirrored into the static highlight so it survives reopening.
               LAST_HIGHLIGHT = clicked;
            }

            return true;
         }
      } else {
         return super.mouseClicked(click, doubleClick);
      }
   }

   /**
    * Each scroll event moves one row whatever its magnitude; a positive v moves toward the top.
    * Both offsets are clamped to their list's range.
    */
   public boolean mouseScrolled(double mx, double my, double h, double v) {
      int lx = this.leftPos + InscriptionLayout.LIST_X;
      int w = InscriptionLayout.LIST_W;
      int listTop = this.topPos + InscriptionLayout.LIST_TOP;
      int listBottom = this.topPos + InscriptionLayout.LIST_BOTTOM;
      boolean inList = this.tab == Tab.ATTRIBUTES || this.tab == Tab.MOBS;
      if (inList && mx >= lx && mx < lx + w && my >= listTop && my < listBottom) {
         if (this.tab == Tab.MOBS) {
            this.mobScroll = Math.max(0, Math.min(this.mobScroll - (int)Math.signum(v), this.maxMobScroll()));
         } else {
            this.scroll = Math.max(0, Math.min(this.scroll - (int)Math.signum(v), this.maxScroll()));
         }

         return true;
      } else {
         return super.mouseScrolled(mx, my, h, v);
      }
   }
}
