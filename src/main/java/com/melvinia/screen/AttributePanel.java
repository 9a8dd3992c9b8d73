/*
 * Builds and draws the attribute handbook page for the local player. collectAttributes turns the
 * player's attribute totals into AttributeEntry values; render and renderTooltip take that list,
 * rebuild the same grouped rows and clamp the scroll offset the same way, so a mouse position maps
 * to the row that was drawn. Each total combines three separate sums: item data read from the
 * player's class stacks (with sigil values and set multipliers applied), live modifiers from other
 * namespaces, and live temporary melvinia modifiers. Curated attributes come first in CATEGORIES
 * order, then unlisted attributes from other mods under "Others". The hover tooltip lists every
 * source line with its item icon in a custom-drawn frame.
 */
package com.melvinia.screen;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.component.ModComponents;
import com.melvinia.config.SettingsManager;
import com.melvinia.data.SetBonusHelper;
import com.melvinia.item.ModItems;
import com.melvinia.sigil.SigilSocket;
import com.melvinia.util.AttributeFormat;
import com.melvinia.util.AttributeLookup;
import com.melvinia.util.Icons;
import com.melvinia.util.ModifierColorUtil;
import com.melvinia.util.StarMarks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AttributePanel {

    private AttributePanel() {}

    // ==================== DATA RECORDS ====================

    public record AttributeEntry(
        Identifier attributeId,
        String displayName,
        String formattedValue,
        double rawValue,
        boolean isNegative,
        String category,
        double averageRollPercent
    ) {}

    /**
     * One tooltip line per contribution to an attribute. rollPercent is -1 and stars is 0 for
     * lines without a roll: the critical base, static modifiers, temp buffs and the "Other
     * sources" total. sourceStack is ItemStack.EMPTY when no item is shown, but the line still
     * reserves the icon indent.
     */
    public record SourceEntry(
        Component itemName,
        String contribution,
        int itemColor,
        double rollPercent,
        int stars,
        boolean redStar,
        ItemStack sourceStack
    ) {}

    // ==================== LAYOUT CONSTANTS ====================

    // Book texture: 148x182 image
    private static final Identifier BOOK_TEXTURE =
        Identifier.fromNamespaceAndPath("melvinia", "textures/gui/attribute_book.png");

    /**
     * Texture size passed to blit; it equals BOOK_WIDTH and BOOK_HEIGHT, so the image is drawn 1:1
     * without stretching.
     */
    private static final int TEX_WIDTH = 148;
    private static final int TEX_HEIGHT = 182;

    public static final int BOOK_WIDTH = 148;
    public static final int BOOK_HEIGHT = 182;

    /**
     * Text area inside the book margins: x from 14 to 140 (14 + 126) and y from 8 to 174 (8 +
     * 166). The list's lower edge is 174 minus BOTTOM_MARGIN, i.e. panelY + 159.
     */
    private static final int TEXT_AREA_X = 14;
    private static final int TEXT_AREA_Y = 8;
    private static final int TEXT_AREA_WIDTH = 126;
    private static final int TEXT_AREA_HEIGHT = 166;

    public static final int PANEL_WIDTH = BOOK_WIDTH;
    public static final int PANEL_HEIGHT = BOOK_HEIGHT;

    /**
     * With 11 visible rows the list spans 121 px, from panelY + 32 to panelY + 153, which stays
     * inside the scissor ending at panelY + 159.
     */
    public static final int ROW_HEIGHT = 11;
    public static final int TITLE_HEIGHT = 14;
    /**
     * Equals 24 px from the panel top. The scissor starts here and the first row starts 8 px
     * lower, leaving room for the up-scroll hint.
     */
    public static final int CONTENT_TOP = TITLE_HEIGHT + 10;

    /**
     * The title is drawn at panelY + TOP_MARGIN + 2 = panelY + 10, and the divider 10 px below it
     * at panelY + 20.
     */
    private static final int TOP_MARGIN = 8;
    private static final int BOTTOM_MARGIN = 15;

    // Colors for fantasy book (dark text on parchment)
    private static final int COLOR_TITLE = 0xFF3B2710;             // Dark brown
    private static final int COLOR_CATEGORY = 0xFF6B5A42;          // Dark tan
    private static final int COLOR_CATEGORY_BOLD = 0xFF4A3520;     // Dark brown for headers
    private static final int COLOR_ATTR_NAME = 0xFF4A3B28;         // Dark ink
    private static final int COLOR_POSITIVE = 0xFF1A6B1A;          // Forest green
    private static final int COLOR_NEGATIVE = 0xFFAA2020;          // Dark red
    /**
     * ARGB colors. The hover and alternating-row tints use low alpha (0x18 and 0x0C), so they
     * blend over the parchment rather than covering it.
     */
    private static final int COLOR_HOVER_BG = 0x18704020;          // Subtle tan overlay
    private static final int COLOR_DIVIDER = 0xFF9B8A6E;           // Tan divider line
    private static final int COLOR_ALT_ROW = 0x0C6B5A42;           // Very subtle alternating tan
    private static final int COLOR_SECTION_BG = 0x1F6B5A42;        // Light section tint

    /**
     * Category label for attributes from other mods. getCategoryIndex maps it to index 7, right
     * after the seven CATEGORIES, which is where CATEGORY_ICONS keeps its eighth icon.
     */
    private static final String OTHERS_CATEGORY = "Others";

    // ==================== CATEGORY DEFINITIONS ====================

    private static final Icons.Icon[] CATEGORY_ICONS = {
        Icons.Icon.SWORDS,        // Combat
        Icons.Icon.ARROW,         // Ranged
        Icons.Icon.SHIELD,        // Defense
        Icons.Icon.STAR4,         // On Hit
        Icons.Icon.DIAMOND,       // On Hurt
        Icons.Icon.SKULL_BONES,   // On Kill
        Icons.Icon.WINE,          // Utility
        Icons.Icon.FOUR_DIAMONDS, // Others
    };

    /**
     * The array order fixes row order inside a category. A CategoryDef's position in CATEGORIES
     * must match the icon at the same index in CATEGORY_ICONS.
     */
    private record CategoryDef(String name, Holder<Attribute>[] attributes) {}

    /**
     * Generic arrays cannot be created directly, so raw Holder arrays are built and the unchecked
     * assignment is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final CategoryDef[] CATEGORIES = {
        new CategoryDef("Combat", new Holder[]{
            Attributes.ATTACK_DAMAGE,
            Attributes.ATTACK_SPEED,
            Attributes.ATTACK_KNOCKBACK,
            ModAttributes.CRITICAL_RATE,
            ModAttributes.CRITICAL_DAMAGE,
            ModAttributes.SUPER_CRIT,
            ModAttributes.LIFESTEAL,
            ModAttributes.ARMOR_PENETRATION,
            ModAttributes.BACKSTAB_DAMAGE,
            ModAttributes.EXECUTION_DAMAGE,
            ModAttributes.LOW_HP_DAMAGE,
            ModAttributes.COMBO_DAMAGE,
            ModAttributes.FURY,
            ModAttributes.BLEED_ON_HIT,
            ModAttributes.SPELLSURGE,
            ModAttributes.DOUBLE_HIT,
            Attributes.SWEEPING_DAMAGE_RATIO,
            // Mob type damage
            ModAttributes.UNDEAD_DAMAGE,
            ModAttributes.ARTHROPOD_DAMAGE,
            ModAttributes.AQUATIC_DAMAGE,
            ModAttributes.ILLAGER_DAMAGE,
            ModAttributes.AIRBORNE_DAMAGE
        }),
        new CategoryDef("Ranged", new Holder[]{
            ModAttributes.DRAW_SPEED,
            ModAttributes.ACCURACY,
            ModAttributes.ARROW_VELOCITY,
            ModAttributes.ARROW_DAMAGE,
            ModAttributes.PIERCE,
            ModAttributes.EXPLOSIVE_ARROW,
            ModAttributes.LIGHTNING_ARROW,
            ModAttributes.GRAVITY_ARROW
        }),
        new CategoryDef("Defense", new Holder[]{
            Attributes.MAX_HEALTH,
            Attributes.ARMOR,
            Attributes.ARMOR_TOUGHNESS,
            Attributes.KNOCKBACK_RESISTANCE,
            Attributes.MAX_ABSORPTION,
            Attributes.EXPLOSION_KNOCKBACK_RESISTANCE,
            ModAttributes.DODGE,
            ModAttributes.BLOCK_CHANCE,
            ModAttributes.MAGIC_RESIST,
            ModAttributes.RIPOSTE
        }),
        new CategoryDef("On Hit", new Holder[]{
            ModAttributes.POISON_ON_HIT,
            ModAttributes.WITHER_ON_HIT,
            ModAttributes.SLOWNESS_ON_HIT,
            ModAttributes.WEAKNESS_ON_HIT,
            ModAttributes.FREEZE_ON_HIT,
            ModAttributes.FIRE_ON_HIT,
            ModAttributes.DISORIENT_ON_HIT,
            ModAttributes.LIFE_ON_HIT,
            ModAttributes.WHIRLWIND,
            ModAttributes.CHAIN_LIGHTNING,
            ModAttributes.BLIGHT,
            ModAttributes.PLAGUE,
            ModAttributes.NECROMANCY,
            ModAttributes.ELEMENTALIST,
            ModAttributes.STAT_STEAL
        }),
        new CategoryDef("On Hurt", new Holder[]{
            ModAttributes.RECKONING,
            ModAttributes.FREEZE_ATTACKER,
            ModAttributes.FIRE_ATTACKER,
            ModAttributes.WITHER_ATTACKER,
            ModAttributes.POISON_ATTACKER,
            ModAttributes.THORNS,
            ModAttributes.HEAL_ON_HURT,
            ModAttributes.PERCENT_HEAL_ON_HURT,
            ModAttributes.REGEN_ON_HURT,
            ModAttributes.RESIST_ON_HURT,
            ModAttributes.SPEED_ON_HURT,
            ModAttributes.POISON_IMMUNITY,
            ModAttributes.CLEANSE_ON_HURT,
            ModAttributes.BARRIER
        }),
        new CategoryDef("On Kill", new Holder[]{
            ModAttributes.LIFE_ON_EXECUTE,
            ModAttributes.BONUS_XP,
            ModAttributes.BLOODLUST
        }),
        new CategoryDef("Utility", new Holder[]{
            Attributes.MOVEMENT_SPEED,
            Attributes.FLYING_SPEED,
            Attributes.SNEAKING_SPEED,
            ModAttributes.DIG_SPEED,
            Attributes.BLOCK_BREAK_SPEED,
            Attributes.MINING_EFFICIENCY,
            Attributes.SUBMERGED_MINING_SPEED,
            Attributes.MOVEMENT_EFFICIENCY,
            Attributes.WATER_MOVEMENT_EFFICIENCY,
            ModAttributes.SWIM_SPEED,
            ModAttributes.WATER_GRAVITY,
            Attributes.LUCK,
            Attributes.BLOCK_INTERACTION_RANGE,
            Attributes.ENTITY_INTERACTION_RANGE,
            Attributes.JUMP_STRENGTH,
            Attributes.STEP_HEIGHT,
            Attributes.SAFE_FALL_DISTANCE,
            Attributes.FALL_DAMAGE_MULTIPLIER,
            Attributes.GRAVITY,
            Attributes.SCALE,
            Attributes.OXYGEN_BONUS,
            Attributes.BURNING_TIME,
            ModAttributes.BONUS_XP_MINING_ORE,
            ModAttributes.BONUS_DURABILITY,
            ModAttributes.PACK_LEADER
        })
    };

    // Set of all curated attribute IDs (to detect "Others")
    private static final Set<Identifier> CURATED_IDS = new HashSet<>();
    static {
        // This block must stay below CATEGORIES, because static initializers run in textual order.
        // Every id collected here is kept out of the Others scan.
        for (CategoryDef cat : CATEGORIES) {
            for (Holder<Attribute> attr : cat.attributes) {
                CURATED_IDS.add(getAttributeId(attr));
            }
        }
    }

    // Base stats that use absolute ADD_VALUE display instead of % base
    private static final Set<Identifier> ABSOLUTE_ADD_VALUE_IDS = Set.of(
        getAttributeId(Attributes.ATTACK_DAMAGE),
        getAttributeId(Attributes.ATTACK_SPEED),
        getAttributeId(Attributes.MOVEMENT_SPEED)
    );

    // Vanilla gear base modifiers that should be hidden from the handbook
    private static final Set<Identifier> HIDDEN_MODIFIER_IDS = Set.of(
        Item.BASE_ATTACK_DAMAGE_ID,
        Item.BASE_ATTACK_SPEED_ID
    );

    // Color for temporary buff display
    private static final int TEMP_BUFF_COLOR = 0xFF6FE86F;         // Soft green

    // ==================== INTERNAL TYPES ====================

    private static final double EPSILON = 0.0001;

    /** Sum accumulators for ADD_VALUE and ADD_MULTIPLIED_BASE contributions */
    private record OpSums(double add, double mult) {
        /**
         * Identity value for folding sums with plus; records are immutable, so one instance can be
         * shared.
         */
        static final OpSums ZERO = new OpSums(0, 0);

        OpSums plus(OpSums other) {
            return new OpSums(this.add + other.add, this.mult + other.mult);
        }

        /**
         * A sum counts as absent when both parts are within 0.0001 of zero. This way floating
         * residue such as 0.1 + 0.2 - 0.3 does not produce a row.
         */
        boolean isEmpty() {
            return Math.abs(add) < EPSILON && Math.abs(mult) < EPSILON;
        }
    }

    /**
     * A header has a non-null categoryHeader, and the spacer between groups uses "". An attribute
     * row has a non-null entry and categoryIndex -1. Callers branch on isHeader before reading
     * entry, because headers carry none.
     */
    private record PanelRow(
        String categoryHeader,
        AttributeEntry entry,
        int categoryIndex
    ) {
        static PanelRow header(String name, int categoryIndex) {
            return new PanelRow(name, null, categoryIndex);
        }

        static PanelRow attribute(AttributeEntry entry) {
            return new PanelRow(null, entry, -1);
        }

        boolean isHeader() {
            return categoryHeader != null;
        }
    }

    // ==================== ATTRIBUTE COLLECTION ====================

    public static List<AttributeEntry> collectAttributes(LocalPlayer player) {
        // Sets the decimal count from the handbook setting before anything in this pass is
        // formatted. The stored strings keep those decimals until the list is collected again.
        AttributeFormat.setContextDecimals(SettingsManager.getHandbookDecimals());
        List<AttributeEntry> entries = new ArrayList<>();

        // Walks categories and their attributes in declaration order. buildRows keeps groups in
        // first-seen order, so headers follow CATEGORIES.
        for (CategoryDef category : CATEGORIES) {
            for (Holder<Attribute> holder : category.attributes) {
                AttributeEntry entry = checkAttribute(player, holder, category.name);
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }

        // Attributes from other mods are appended after all curated ones, so their Others group
        // appears at the bottom.
        collectOtherModAttributes(player, entries);
        return entries;
    }

    private static AttributeEntry checkAttribute(
            LocalPlayer player, Holder<Attribute> holder, String category) {
        // Key used for item data lookups, the format helpers and the returned entry. Holders
        // without a registry key fall back to minecraft:unknown.
        Identifier attrId = getAttributeId(holder);

        // Our contribution and combined contribution (incl. temp buffs) for the honest sign
        OpSums ourSums = sumOurContributions(player, attrId);
        // Temp buffs are summed apart from the other sources. sumOtherContributions skips every
        // melvinia modifier, and sumOurContributions reads item data rather than live
        // modifiers. So each live modifier lands in exactly one of the three sums.
        OpSums totalSums = ourSums
            .plus(sumOtherContributions(player, holder))
            .plus(sumTempBuffContributions(player, holder));

        // CRIT_RATE base is 0.2 (20%), we add our contribution to it
        if (holder == ModAttributes.CRITICAL_RATE) {
            // Critical rate always gets a row, even with no contribution, because its base is part
            // of the number shown. The total is the base plus every ADD_VALUE: base 0.2 with +0.05
            // from gear gives 0.25. The value 0.2 is used when the player has no instance. A
            // multiplier part is appended as separate text rather than folded into the total.
            AttributeInstance inst = player.getAttribute(holder);
            double baseValue = (inst != null) ? inst.getBaseValue() : 0.2;
            double totalValue = baseValue + totalSums.add();
            String formatted = AttributeFormat.formatValue(attrId, totalValue, false);
            if (Math.abs(totalSums.mult()) >= EPSILON) {
                formatted += ", " + AttributeFormat.formatValue(
                    attrId, totalSums.mult(), totalSums.mult() < 0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            }
            String name = AttributeFormat.getDisplayName(attrId);
            double avgRollPercent = computeAverageRollPercent(player, attrId);
            // Here rawValue is the full total and isNegative is always false. Other rows store the
            // sign tendency in rawValue instead.
            return new AttributeEntry(attrId, name, formatted, totalValue, false, category, avgRollPercent);
        }

        // Any other attribute with nothing from gear, other sources or temp buffs produces no row.
        if (totalSums.isEmpty()) {
            return null;
        }

        // isNegative reflects the combined effect: a temp buff can turn a slowdown
        // from our set back into an upside (or vice versa).
        boolean negative = AttributeFormat.isInvertedAttribute(attrId)
            ? signTendency(player, holder, ourSums, totalSums) > 0
            : signTendency(player, holder, ourSums, totalSums) < 0;
        String valueStr = formatSums(attrId, totalSums, negative);

        // Add diminishing returns display for dodge and block
        if ((holder == ModAttributes.DODGE || holder == ModAttributes.BLOCK_CHANCE) && totalSums.add() > 0) {
            // Diminishing returns: each whole point of the summed ADD_VALUE halves the remaining
            // miss chance. A sum of 1.0 reads 50%, 2.0 reads 75%, and 0.5 reads about 29.3%. Zero
            // or negative sums skip this note.
            double effective = (1.0 - Math.pow(2.0, -totalSums.add())) * 100.0;
            int dp = SettingsManager.getHandbookDecimals();
            // Builds the pattern at runtime, e.g. "%.2f" for two decimals. String.format uses the
            // default locale, so the decimal separator can be a comma.
            valueStr += " (" + String.format("%." + dp + "f", effective) + "% effective)";
        }

        String name = AttributeFormat.getDisplayName(attrId);
        double avgRollPercent = computeAverageRollPercent(player, attrId);
        // rawValue stores the sign tendency rather than the total, so it is the same number whose
        // sign decided isNegative.
        return new AttributeEntry(attrId, name, valueStr, signTendency(player, holder, ourSums, totalSums), negative, category, avgRollPercent);
    }

    /** Our contribution drives negativity only when present; otherwise external bonuses do. */
    private static double signTendency(LocalPlayer player, Holder<Attribute> holder, OpSums ourSums, OpSums totalSums) {
        // When item data contributes, only its own add plus mult decides the sign. A +0.1 flat
        // part and a -0.3 multiplier give -0.2, however large the outside bonuses are.
        if (!ourSums.isEmpty()) return ourSums.add() + ourSums.mult();
        AttributeInstance inst = player.getAttribute(holder);
        // Without item data, the multiplier is scaled by the base value so both parts compare in
        // the same units. With base 0.1, add 0 and mult 0.5, the result is 0.05. A zero or missing
        // base leaves the raw multiplier.
        double base = (inst != null) ? inst.getBaseValue() : 0.0;
        return totalSums.add() + (base != 0.0 ? base * totalSums.mult() : totalSums.mult());
    }

    /**
     * Emits up to two parts, the flat part first, joined by ", ". When both are below EPSILON the
     * result is an empty string; checkAttribute tests isEmpty before calling this.
     */
    private static String formatSums(Identifier attrId, OpSums sums, boolean negative) {
        List<String> parts = new ArrayList<>(2);
        if (Math.abs(sums.add()) >= EPSILON) {
            // Attack damage, attack speed and movement speed print their flat part through
            // formatAbsolute as plain signed numbers. Every other curated attribute goes through
            // AttributeFormat with the negative flag.
            parts.add(ABSOLUTE_ADD_VALUE_IDS.contains(attrId)
                ? formatAbsolute(sums.add())
                : AttributeFormat.formatValue(attrId, sums.add(), negative));
        }
        if (Math.abs(sums.mult()) >= EPSILON) {
            parts.add(AttributeFormat.formatValue(
                attrId, sums.mult(), negative, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        return String.join(", ", parts);
    }

    /** Magnitude-only formatting that preserves a negative ADD_VALUE as "-x". */
    private static String formatAbsolute(double value) {
        // Negative values keep their own minus sign: -2.0 gives "-2", and 1.5 with two decimals
        // gives "+1.50".
        String sign = (value < 0) ? "-" : "+";
        double abs = Math.abs(value);
        // Whole numbers print without decimals. The 1e10 bound keeps the cast to long well inside
        // its range.
        if (abs == Math.floor(abs) && abs < 1e10) {
            return sign + (long) abs;
        }
        // Locale-dependent in the same way as the effective-chance text.
        return sign + String.format("%." + SettingsManager.getHandbookDecimals() + "f", abs);
    }

    /**
     * Scans every registered attribute. It keeps only those outside the minecraft and melvinia
     * namespaces that are not curated, that the player has an instance for, and whose sum is
     * non-empty.
     */
    private static void collectOtherModAttributes(LocalPlayer player, List<AttributeEntry> entries) {
        List<AttributeEntry> otherEntries = new ArrayList<>();

        BuiltInRegistries.ATTRIBUTE.listElements().forEach(holder -> {
            Identifier id = holder.key().identifier();
            String namespace = id.getNamespace();
            if (namespace.equals("minecraft") || namespace.equals("melvinia")) return;
            if (CURATED_IDS.contains(id)) return;
            if (player.getAttribute(holder) == null) return;

            OpSums ourSums = sumOurContributions(player, id);
            // The Others path sums only item data and non-melvinia modifiers.
            OpSums totalSums = ourSums.plus(sumOtherContributions(player, holder));
            if (totalSums.isEmpty()) return;

            // Others rows never treat an attribute as inverted; a negative tendency always marks
            // the row negative.
            double tendency = signTendency(player, holder, ourSums, totalSums);
            boolean negative = tendency < 0;
            otherEntries.add(new AttributeEntry(
                id, foreignDisplayName(holder), formatForeignSums(id, totalSums, negative),
                tendency, negative, OTHERS_CATEGORY,
                computeAverageRollPercent(player, id)));
        });

        // Sorted by display name with case-sensitive String order before appending, so the group
        // reads alphabetically regardless of registry order.
        otherEntries.sort(Comparator.comparing(AttributeEntry::displayName));
        entries.addAll(otherEntries);
    }

    /** Resolves a mod attribute's localized name instead of a registry path. */
    private static String foreignDisplayName(Holder<Attribute> holder) {
        // Uses the attribute's translation key when the current language has an entry for it;
        // otherwise falls back to AttributeFormat's name for the id.
        String descriptionId = holder.value().getDescriptionId();
        if (Language.getInstance().has(descriptionId)) {
            return I18n.get(descriptionId);
        }
        return AttributeFormat.getDisplayName(getAttributeId(holder));
    }

    /** Foreign ADD_VALUE stays in the attribute's own units. */
    private static String formatForeignSums(Identifier attrId, OpSums sums, boolean negative) {
        // The flat part never goes through AttributeFormat, so it prints as a plain signed number.
        // Only the multiplier part is passed to AttributeFormat.
        List<String> parts = new ArrayList<>(2);
        if (Math.abs(sums.add()) >= EPSILON) {
            parts.add(formatAbsolute(sums.add()));
        }
        if (Math.abs(sums.mult()) >= EPSILON) {
            parts.add(AttributeFormat.formatValue(
                attrId, sums.mult(), negative, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        return String.join(", ", parts);
    }

    /**
     * The single place that decides which stacks count as the player's gear. Every sum, roll
     * average and source list goes through it, so all of them see the same stacks.
     */
    private static List<ItemStack> getAllClassStacks(LocalPlayer player) {
        return SetBonusHelper.getEquippedClassStacks(player);
    }

    /**
     * Averages rollPercent over class modifiers on this attribute, weighted by the absolute stored
     * value. For example, roll 0.8 on value 2 and roll 0.4 on value -6 give (1.6 + 2.4) / 8 = 0.5.
     * Static modifiers and values within EPSILON of zero are skipped, and weights ignore sigil
     * adjustments. With nothing to weigh the result is -1, which callers read as "no roll" and
     * color by sign.
     */
    private static double computeAverageRollPercent(LocalPlayer player, Identifier attrId) {
        double totalWeighted = 0;
        double totalWeight = 0;
        for (ItemStack stack : getAllClassStacks(player)) {
            ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
            if (data == null || !data.hasModifiers()) continue;
            for (ModComponents.AttributeModifierData mod : data.modifiers()) {
                // Ids are compared after AttributeLookup.canonical, the same matching rule the sum
                // helpers use.
                if (AttributeLookup.canonical(mod.attributeId()).equals(attrId)) {
                    double absValue = Math.abs(mod.value());
                    if (absValue > EPSILON) {
                        totalWeighted += mod.rollPercent() * absValue;
                        totalWeight += absValue;
                    }
                }
            }
        }
        return (totalWeight > EPSILON) ? (totalWeighted / totalWeight) : -1;
    }

    // ==================== SOURCE COLLECTION ====================

    public static List<SourceEntry> collectSources(LocalPlayer player, Identifier attrId) {
        // Display order: the critical base, then for each stack its class modifiers followed by
        // its static modifiers, then each temporary buff, then one "Other sources" total. Each
        // item modifier gets its own line, so two matching modifiers on one item give two lines.
        List<SourceEntry> sources = new ArrayList<>();

        // Critical rate lists a fixed 0.2 base line first, in gray and with no item.
        if (attrId.equals(getAttributeId(ModAttributes.CRITICAL_RATE))) {
            sources.add(new SourceEntry(Component.literal("Base"), AttributeFormat.formatValue(attrId, 0.2, false),
                0xAAAAAAAA, -1, 0, false, ItemStack.EMPTY));
        }

        // Set piece counts are computed once per call and reused for every stack's static
        // modifiers.
        Map<String, Integer> counts = SetBonusHelper.countSetPieces(player);

        for (ItemStack stack : getAllClassStacks(player)) {
            ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
            if (data == null) continue;
            ModComponents.ItemInfusionData infusion = stack.get(ModComponents.ITEM_INFUSION);

            // Class modifiers use sigil-adjusted values, roll and infusion stars. They are passed
            // multiplier 1.0, so set bonuses never scale them.
            checkModifierListWithDetails(data.modifiers(), attrId, stack, data.color(), infusion, true, 1.0, sources);

            double multiplier = 1.0;
            // Only stacks flagged setBonus scale their static modifiers. The multiplier depends on
            // how many pieces share this classId; a missing count is treated as 0.
            if (data.setBonus()) {
                int count = counts.getOrDefault(data.classId(), 0);
                multiplier = SetBonusHelper.getMultiplier(count);
            }
            // Static modifiers pass no infusion and applyBaseEnchantments false. They therefore
            // show the raw stored value, no roll and no stars.
            checkModifierListWithDetails(data.staticModifiers(), attrId, stack, data.color(), null, false, multiplier, sources);
        }

        // Show temporary buff sources
        BuiltInRegistries.ATTRIBUTE.get(attrId).ifPresent(holder -> {
            AttributeInstance inst = player.getAttribute(holder);
            if (inst == null) return;
            for (AttributeModifier mod : inst.getModifiers()) {
                // Uses the same classification as sumTempBuffContributions, so these lines list
                // exactly the modifiers that fed the temp-buff sum.
                String tempSource = tempBuffSource(mod.id());
                if (tempSource == null) continue;

                // Each buff is split into a flat or multiplier part by its operation; any
                // operation other than ADD_VALUE is shown as a multiplier.
                OpSums sums = (mod.operation() == AttributeModifier.Operation.ADD_VALUE)
                    ? new OpSums(mod.amount(), 0) : new OpSums(0, mod.amount());
                boolean negative = (sums.add() + sums.mult()) < 0;
                // Curated attributes use the curated formatter and all others use the foreign one,
                // matching how the row itself was formatted.
                String contribution = CURATED_IDS.contains(attrId)
                    ? formatSums(attrId, sums, negative) : formatForeignSums(attrId, sums, negative);

                // Grimoire buffs show a grimoire icon. Other buffs get an empty stack, which keeps
                // the indent but draws no item.
                ItemStack srcStack = mod.id().getPath().startsWith("grimoire_")
                        ? new ItemStack(ModItems.GRIMOIRE) : ItemStack.EMPTY;
                sources.add(new SourceEntry(Component.literal(tempSource), contribution,
                    TEMP_BUFF_COLOR, -1, 0, false, srcStack));
            }
        });

        // Show total from vanilla/enchants/etc (excluding melvinia)
        BuiltInRegistries.ATTRIBUTE.get(attrId).ifPresent(holder -> {
            // All non-melvinia modifiers are merged into a single line, with the sign taken from
            // add plus mult.
            OpSums otherSums = sumOtherContributions(player, holder);
            if (!otherSums.isEmpty()) {
                boolean negative = (otherSums.add() + otherSums.mult()) < 0;
                String contribution = CURATED_IDS.contains(attrId)
                    ? formatSums(attrId, otherSums, negative) : formatForeignSums(attrId, otherSums, negative);
                sources.add(new SourceEntry(Component.literal("Other sources"), contribution,
                    0xAAAAAAAA, -1, 0, false, ItemStack.EMPTY));
            }
        });

        return sources;
    }

    // ==================== SUM HELPERS ====================

    private static OpSums sumOurContributions(LocalPlayer player, Identifier attrId) {
        // Applies the same rules as collectSources' item loop. Class modifiers read live sigil
        // values through their stack; static modifiers pass null and use the set multiplier. If
        // the two diverge, a row's total disagrees with its tooltip lines.
        Map<String, Integer> counts = SetBonusHelper.countSetPieces(player);
        OpSums total = OpSums.ZERO;

        for (ItemStack stack : getAllClassStacks(player)) {
            ModComponents.ClassData data = stack.get(ModComponents.CLASS_DATA);
            if (data == null) continue;

            total = total.plus(sumFromModifierList(data.modifiers(), attrId, 1.0, stack));

            double multiplier = 1.0;
            if (data.setBonus()) {
                int count = counts.getOrDefault(data.classId(), 0);
                multiplier = SetBonusHelper.getMultiplier(count);
            }
            total = total.plus(sumFromModifierList(data.staticModifiers(), attrId, multiplier, null));
        }

        return total;
    }

    private static OpSums sumOtherContributions(LocalPlayer player, Holder<Attribute> holder) {
        AttributeInstance inst = player.getAttribute(holder);
        // An attribute the player lacks contributes zero.
        if (inst == null) return OpSums.ZERO;

        double add = 0;
        double mult = 0;

        for (AttributeModifier mod : inst.getModifiers()) {
            if (mod.id().getNamespace().equals("melvinia")) continue;
            // HIDDEN_MODIFIER_IDS drops the base damage and speed modifiers that vanilla weapons
            // attach, so holding a weapon is not listed as an outside bonus.
            if (HIDDEN_MODIFIER_IDS.contains(mod.id())) continue;
            // ADD_MULTIPLIED_BASE and ADD_MULTIPLIED_TOTAL both land in mult; the panel does not
            // tell them apart.
            if (mod.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add += mod.amount();
            } else {
                mult += mod.amount();
            }
        }

        return new OpSums(add, mult);
    }

    /**
     * Sums the live temporary {@code melvinia:} modifiers for one attribute instance,
     * so a buff can flip the sign of a contribution in {@link #checkAttribute}.
     */
    private static OpSums sumTempBuffContributions(LocalPlayer player, Holder<Attribute> holder) {
        AttributeInstance inst = player.getAttribute(holder);
        if (inst == null) return OpSums.ZERO;

        double add = 0;
        double mult = 0;

        for (AttributeModifier mod : inst.getModifiers()) {
            // The filter is tempBuffSource, so any melvinia modifier outside its excluded prefixes
            // counts here, including those given the generic name.
            if (tempBuffSource(mod.id()) == null) continue;
            if (mod.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add += mod.amount();
            } else {
                mult += mod.amount();
            }
        }

        return new OpSums(add, mult);
    }

    /**
     * Friendly source name for a temporary {@code melvinia:} buff, or {@code null} if the
     * modifier isn't a temporary buff. Derived from the path prefix or exact path.
     */
    private static String tempBuffSource(Identifier id) {
        // Ids from other namespaces return null here and are counted by sumOtherContributions
        // instead. The checks run in order, so the exclusion prefixes win over the named prefixes
        // below.
        if (!id.getNamespace().equals("melvinia")) return null;
        if (HIDDEN_MODIFIER_IDS.contains(id)) return null;
        String path = id.getPath();
        // Class, static, set bonus and accessory modifiers are not temporary buffs
        if (path.startsWith("class_") || path.startsWith("static_") || path.startsWith("setbonus_")
                || path.startsWith("acc/") || path.startsWith("acc_static/")) {
            return null;
        }
        // Prefix checks run before the exact-path switch, so any path starting with one of these
        // maps to a single label whatever follows the prefix.
        if (path.startsWith("grimoire_")) return "Grimoire";
        if (path.startsWith("statsteal_")) return "Stat Steal";
        if (path.startsWith("pack_buff_")) return "Pack Leader";
        return switch (path) {
            case "draw_speed_movement" -> "Draw Speed";
            case "water_gravity_water" -> "Water Gravity";
            case "beam_swiftness_attack_speed" -> "Beam Swiftness";
            case "bloodlust_speed" -> "Bloodlust";
            case "whirlwind_power" -> "Whirlwind";
            // Any other melvinia modifier counts as a temporary buff under a generic name.
            default -> "Infused Power";
        };
    }

    /** {@code stack} is non-null only for our own class modifiers so we can read their sigils live; static modifiers pass null. */
    private static OpSums sumFromModifierList(List<ModComponents.AttributeModifierData> modifiers,
            Identifier attrId, double multiplier, ItemStack stack) {
        // A null list contributes zero.
        if (modifiers == null) return OpSums.ZERO;

        double add = 0;
        double mult = 0;

        // An index loop is used because SigilSocket.valueOf takes the modifier's position i in the
        // list, so positions must match the stored list order.
        for (int i = 0; i < modifiers.size(); i++) {
            ModComponents.AttributeModifierData mod = modifiers.get(i);
            if (!AttributeLookup.canonical(mod.attributeId()).equals(attrId)) continue;
            double sigilNet = stack == null ? mod.value()
                : SigilSocket.valueOf(stack, i, mod, Minecraft.getInstance().level);
            double baseValue = sigilNet;
            // The set multiplier only boosts eligible modifiers not flagged isNegative, and only
            // when it is above 1.0. A value of 4 with multiplier 1.5 becomes 6. Flagged modifiers,
            // and any multiplier of 1.0 or less, leave the value unchanged.
            if (mod.setBonusEligible()) {
                if (!mod.isNegative() && multiplier > 1.0) {
                    baseValue = sigilNet * multiplier;
                }
            }
            // ADD_VALUE goes to add; every other operation goes to mult.
            if (mod.operation() == AttributeModifier.Operation.ADD_VALUE) {
                add += baseValue;
            } else {
                mult += baseValue;
            }
        }

        return new OpSums(add, mult);
    }

    private static void checkModifierListWithDetails(
            List<ModComponents.AttributeModifierData> modifiers,
            Identifier attrId,
            ItemStack stack, int color,
            ModComponents.ItemInfusionData infusion,
            boolean applyBaseEnchantments,
            double multiplier,
            List<SourceEntry> sources) {
        // Produces one SourceEntry per matching modifier with the same value rules as
        // sumFromModifierList, so the tooltip lines carry the numbers that built the row's
        // item-data sum.
        if (modifiers == null) return;

        for (int i = 0; i < modifiers.size(); i++) {
            ModComponents.AttributeModifierData mod = modifiers.get(i);
            if (!AttributeLookup.canonical(mod.attributeId()).equals(attrId)) continue;

            double baseValue = mod.value();
            if (applyBaseEnchantments) {
                baseValue = SigilSocket.valueOf(stack, i, mod, Minecraft.getInstance().level);
            }
            if (mod.setBonusEligible()) {
                if (!mod.isNegative() && multiplier > 1.0) {
                    baseValue = baseValue * multiplier;
                }
            }

            // Formats with the modifier's stored attribute id, its own isNegative flag and its
            // operation, rather than the canonical id or the row's sign.
            String formattedValue = AttributeFormat.formatValue(
                    mod.attributeId(), baseValue, mod.isNegative(), mod.operation());

            double rollPercent = applyBaseEnchantments ? mod.rollPercent() : -1;
            // Stars and the red mark are read from the infusion at the same index i, so infusion
            // data follows the modifier's slot in the list.
            int stars = (applyBaseEnchantments && infusion != null) ? infusion.getStars(i) : 0;
            boolean redStar = applyBaseEnchantments && infusion != null && infusion.isRed(i);

            // The stack is copied so the tooltip icon holds its own stack rather than the equipped
            // one.
            sources.add(new SourceEntry(
                stack.getHoverName(),
                formattedValue,
                color,
                rollPercent,
                stars,
                redStar,
                stack.copy()
            ));
        }
    }

    // ==================== ROW BUILDING ====================

    public static List<PanelRow> buildRows(List<AttributeEntry> entries) {
        // Groups entries by category in first-seen order with a LinkedHashMap. It then emits a
        // header per group, the group's entries, and a spacer before every group except the first.
        // Two Combat entries and one Defense entry give: Combat header, 2 rows, spacer, Defense
        // header, 1 row, for 6 rows in total.
        List<PanelRow> rows = new ArrayList<>();
        Map<String, List<AttributeEntry>> grouped = new LinkedHashMap<>();

        for (AttributeEntry entry : entries) {
            grouped.computeIfAbsent(entry.category(), k -> new ArrayList<>()).add(entry);
        }

        boolean first = true;
        for (Map.Entry<String, List<AttributeEntry>> group : grouped.entrySet()) {
            if (!first) {
                // The spacer is a header with an empty name and index -1. The tooltip ignores it
                // and render draws a divider line.
                rows.add(PanelRow.header("", -1)); // spacer row
            }
            first = false;

            // The header index selects its icon. A name that is neither in CATEGORIES nor Others
            // gets -1 and is drawn without an icon.
            int catIdx = getCategoryIndex(group.getKey());
            rows.add(PanelRow.header(group.getKey(), catIdx));
            for (AttributeEntry entry : group.getValue()) {
                rows.add(PanelRow.attribute(entry));
            }
        }

        return rows;
    }

    /**
     * Rebuilds the rows only to count them. Headers and spacers are included, because the scroll
     * range is measured in rows.
     */
    public static int getTotalRows(List<AttributeEntry> entries) {
        return buildRows(entries).size();
    }

    /**
     * Fixed at 11, the number of 11 px rows that fit between contentTop (panelY + 32) and the
     * scissor bottom (panelY + 159); 12 rows would need 132 px. render and renderTooltip both use
     * it, so changing it changes the hover mapping too.
     */
    public static int getVisibleRows() {
        return 11;
    }

    // ==================== RENDERING ====================

    public static void render(GuiGraphicsExtractor extractor, int panelX, int panelY,
            int mouseX, int mouseY, int scrollOffset,
            List<AttributeEntry> entries, Font font) {
        AttributeFormat.setContextDecimals(SettingsManager.getHandbookDecimals());
        // Rows are rebuilt from the entries on every frame; nothing is cached between frames.
        List<PanelRow> rows = buildRows(entries);
        int visibleRows = getVisibleRows();

        // 1. Draw book background
        extractor.blit(RenderPipelines.GUI_TEXTURED, BOOK_TEXTURE,
                panelX, panelY, 0, 0, BOOK_WIDTH, BOOK_HEIGHT, TEX_WIDTH, TEX_HEIGHT);

        // 2. Title
        String title = "Attribute Stats (" + entries.size() + ")";
        int titleWidth = PanelText.width(font, title);
        int textX = panelX + TEXT_AREA_X;
        int textRight = textX + TEXT_AREA_WIDTH;
        // Centers the title inside the text area; a 60 px title starts at textX + 33.
        int titleCenterX = textX + (TEXT_AREA_WIDTH - titleWidth) / 2;
        int titleY = panelY + TOP_MARGIN + 2;
        PanelText.draw(extractor, font, title, titleCenterX, titleY, COLOR_TITLE);

        // 3. Ornamental divider under title
        renderOrnamentalDivider(extractor, textX, textRight, titleY + 10);

        // 4. Attribute rows
        int listTop = panelY + CONTENT_TOP;
        int contentTop = listTop + 8;
        int contentBottom = panelY + TEXT_AREA_Y + TEXT_AREA_HEIGHT - BOTTOM_MARGIN;

        // The scroll is clamped to [0, rows - visible]. With 20 rows and 11 visible, offsets run
        // 0..9, so an offset of 15 draws from row 9. When there are fewer rows than visible slots
        // the offset is 0.
        int effectiveMaxOffset = Math.max(0, rows.size() - visibleRows);
        int effectiveScroll = Math.max(0, Math.min(scrollOffset, effectiveMaxOffset));

        // The scissor runs from listTop, 8 px above the first row, down to contentBottom, and
        // clips anything drawn past the list, such as an overflowing value.
        extractor.enableScissor(textX, listTop, textRight, contentBottom);

        // Counter for the alternating tint. It resets at each header, so a category's first shown
        // attribute is untinted. When the view is scrolled into a group, counting starts from the
        // first visible row.
        int attrIdx = 0;
        for (int i = 0; i < visibleRows; i++) {
            int rowIdx = i + effectiveScroll;
            if (rowIdx >= rows.size()) break;

            PanelRow row = rows.get(rowIdx);
            int y = contentTop + i * ROW_HEIGHT;

            if (row.isHeader()) {
                if (row.categoryHeader().isEmpty()) {
                    // Spacer row - draw a subtle line
                    int lineY = y + ROW_HEIGHT / 2;
                    extractor.fill(textX + 4, lineY, textRight - 4, lineY + 1, COLOR_DIVIDER);
                } else {
                    // Category header - subtle section background + icon + bold brown text
                    extractor.fill(textX, y, textRight, y + ROW_HEIGHT, COLOR_SECTION_BG);
                    // The bounds check keeps index -1, or any index past CATEGORY_ICONS, from
                    // reaching the array; those headers draw text only.
                    if (row.categoryIndex() >= 0 && row.categoryIndex() < CATEGORY_ICONS.length) {
                        Icons.Icon icon = CATEGORY_ICONS[row.categoryIndex()];
                        PanelText.draw(extractor, font, icon, row.categoryHeader(), textX, y + 1, COLOR_CATEGORY_BOLD);
                    } else {
                        PanelText.draw(extractor, font, row.categoryHeader(), textX, y + 1, COLOR_CATEGORY_BOLD);
                    }
                }
                attrIdx = 0;
            } else {
                AttributeEntry entry = row.entry();

                // Alternating row background for readability
                if (attrIdx % 2 == 1) {
                    extractor.fill(textX, y, textRight, y + ROW_HEIGHT, COLOR_ALT_ROW);
                }

                // Hover highlight
                if (mouseX >= textX && mouseX < textRight && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                    extractor.fill(textX, y, textRight, y + ROW_HEIGHT, COLOR_HOVER_BG);
                }

                // Color based on roll quality (green->yellow->red for good, inverted for negative)
                int valueColor;
                // A row with rolled modifiers is colored by its average roll quality. When the
                // average is -1, it is plain green or red by isNegative.
                if (entry.averageRollPercent() >= 0) {
                    valueColor = ModifierColorUtil.getRollQualityColor(entry.averageRollPercent(), entry.isNegative());
                } else {
                    valueColor = entry.isNegative() ? COLOR_NEGATIVE : COLOR_POSITIVE;
                }
                String value = entry.formattedValue();

                // Allows 151 px (126 + 25), wider than the text area, so only very long values are
                // cut. A cut keeps 147 px and appends "..", and the scissor hides anything past
                // the right edge.
                int maxValueWidth = TEXT_AREA_WIDTH + 25;
                if (font.width(value) > maxValueWidth) {
                    value = font.plainSubstrByWidth(value, maxValueWidth - 4) + "..";
                }
                PanelText.draw(extractor, font, value, textX + 2, y + 2, valueColor);

                int valueWidth = PanelText.width(font, value);
                String displayName = entry.displayName();
                // The name starts 3 px after the value's drawn width.
                int nameX = textX + 2 + valueWidth + 3;
                // The name budget is the remaining width divided by 0.8; 60 px left allows a 75 px
                // name. Past that the name is cut 4 px short of the budget and ".." is appended.
                int maxNameWidth = (int) ((textRight - nameX) / 0.8f);
                if (font.width(displayName) > maxNameWidth) {
                    displayName = font.plainSubstrByWidth(displayName, maxNameWidth - 4) + "..";
                }
                PanelText.draw(extractor, font, displayName, nameX, y + 2, COLOR_ATTR_NAME);

                attrIdx++;
            }
        }

        // The scissor is closed before the hints, so they can sit over the list edges without
        // being clipped.
        extractor.disableScissor();

        // 5. Scroll hints (only when content exceeds visible area)
        float scrollHintScale = 0.7f;
        // The up hint shows only when scrolled down. The down hint shows only while rows remain
        // below the last visible one.
        if (effectiveScroll > 0) {
            String hint = "\u25B2 Scroll";
            int hintW = (int)(font.width(hint) * scrollHintScale);
            int hintH = (int)(font.lineHeight * scrollHintScale);
            int hintX = textX + (TEXT_AREA_WIDTH - hintW) / 2;
            int hintY = listTop - 1;
            // Dark background pill for visibility
            extractor.fill(hintX - 3, hintY - 2, hintX + hintW + 3, hintY + hintH + 2, 0xAA000000);
            // Translating before scaling to 0.7 keeps hintX and hintY in unscaled pixels. The
            // background pill uses the already-scaled width and height.
            extractor.pose().pushMatrix();
            extractor.pose().translate(hintX, hintY);
            extractor.pose().scale(scrollHintScale, scrollHintScale);
            extractor.text(font, hint, 0, 0, 0xFFDDCCAA, false);
            extractor.pose().popMatrix();
        }
        int effectiveMax = Math.max(0, rows.size() - visibleRows);
        if (effectiveScroll < effectiveMax) {
            String hint = "Scroll \u25BC";
            int hintW = (int)(font.width(hint) * scrollHintScale);
            int hintH = (int)(font.lineHeight * scrollHintScale);
            int hintX = textX + (TEXT_AREA_WIDTH - hintW) / 2;
            // Places the bottom hint so its text ends 2 px below contentBottom.
            int hintY = contentBottom - hintH + 2;
            // Dark background pill for visibility
            extractor.fill(hintX - 3, hintY - 2, hintX + hintW + 3, hintY + hintH + 2, 0xAA000000);
            extractor.pose().pushMatrix();
            extractor.pose().translate(hintX, hintY);
            extractor.pose().scale(scrollHintScale, scrollHintScale);
            extractor.text(font, hint, 0, 0, 0xFFDDCCAA, false);
            extractor.pose().popMatrix();
        }
    }

    // ==================== TOOLTIP ====================

    public static void renderTooltip(GuiGraphicsExtractor extractor, int mouseX, int mouseY,
            int panelX, int panelY, int scrollOffset,
            List<AttributeEntry> entries, LocalPlayer player, Font font) {
        // Must repeat render's layout math exactly: rows, scroll clamp, textX and contentTop. If
        // only one side changes, hovering shows the tooltip of a different row from the one under
        // the cursor.
        List<PanelRow> rows = buildRows(entries);
        int visibleRows = getVisibleRows();

        int effectiveMaxOffset = Math.max(0, rows.size() - visibleRows);
        int effectiveScroll = Math.max(0, Math.min(scrollOffset, effectiveMaxOffset));

        int textX = panelX + TEXT_AREA_X;
        int textRight = textX + TEXT_AREA_WIDTH;
        int contentTop = panelY + CONTENT_TOP + 8;

        if (mouseX < textX || mouseX >= textRight) return;
        // Only the 11 row slots respond; the title, hints and margins return without a tooltip.
        if (mouseY < contentTop || mouseY >= contentTop + visibleRows * ROW_HEIGHT) return;

        // A mouse 25 px below contentTop is slot 2 (25 / 11); with scroll 4 it resolves to row 6.
        int clickedIdx = (mouseY - contentTop) / ROW_HEIGHT + effectiveScroll;
        if (clickedIdx < 0 || clickedIdx >= rows.size()) return;

        PanelRow row = rows.get(clickedIdx);
        // Headers and spacers have no tooltip.
        if (row.isHeader()) return;

        AttributeEntry entry = row.entry();
        Identifier attrId = entry.attributeId();

        // Sources are recomputed from the player on every hover frame, so they follow live gear
        // and buffs. The header text comes from the entry collected earlier.
        List<SourceEntry> sources = collectSources(player, attrId);

        // Build tooltip lines as Components with their source ItemStacks
        List<Component> lines = new ArrayList<>();
        // lines and lineStacks must stay the same length and index-aligned. Every add to lines is
        // paired with an add here: null for text lines, a stack (possibly empty) for source lines.
        List<ItemStack> lineStacks = new ArrayList<>(); // parallel list: ItemStack, or null for non-source lines

        // Header: attribute name and value with quality color
        int headerColor;
        // Uses the same color rule as the row itself, so the header matches what was drawn in the
        // list.
        if (entry.averageRollPercent() >= 0) {
            headerColor = ModifierColorUtil.getRollQualityColor(entry.averageRollPercent(), entry.isNegative());
        } else {
            headerColor = entry.isNegative() ? COLOR_NEGATIVE : COLOR_POSITIVE;
        }
        lines.add(Component.literal(entry.displayName() + ": " + entry.formattedValue())
            .withStyle(s -> s.withColor(headerColor)));
        lineStacks.add(null);

        // With Shift held, quality percentages and the description are shown. Without it, a hint
        // line is added, but only when there are sources.
        boolean shiftHeld = Minecraft.getInstance().hasShiftDown();

        if (!sources.isEmpty()) {
            lines.add(Component.literal(""));
            lineStacks.add(null);

            lines.add(Component.literal("Sources:")
                .withStyle(s -> s.withColor(COLOR_CATEGORY)));
            lineStacks.add(null);

            for (SourceEntry src : sources) {
                StringBuilder sb = new StringBuilder();
                sb.append(" ").append(src.contribution());

                String qualPart = "";
                if (shiftHeld && src.rollPercent() >= 0) {
                    // Rounded to a whole percent; 0.734 gives 73%.
                    int pct = (int) Math.round(src.rollPercent() * 100);
                    qualPart = " Quality: " + pct + "%";
                }

                // Get color based on roll quality (green->yellow->red for good, inverted for negative)
                // Sources without a roll (negative rollPercent) get gray
                int qualityColor;
                if (src.rollPercent() >= 0) {
                    // Source colors never invert for negative modifiers, unlike the header, which
                    // passes the entry's isNegative.
                    qualityColor = ModifierColorUtil.getRollQualityColor(src.rollPercent(), false);
                } else {
                    qualityColor = 0xAAAAAA; // Gray for sources without a roll
                }
                final int finalColor = qualityColor;

                // copy gives a mutable component, so the appends here do not touch the stack's own
                // name. The item name keeps the item color; the contribution, stars and quality
                // text share the quality color.
                MutableComponent line = src.itemName().copy()
                    .withStyle(s -> s.withColor(src.itemColor()))
                    .append(Component.literal(sb.toString())
                        .withStyle(s -> s.withColor(finalColor)));

                if (src.stars() > 0) {
                    line.append(Component.literal(" ")
                        .withStyle(s -> s.withColor(finalColor)))
                        .append(StarMarks.stars(src.stars(), src.redStar(), finalColor));
                }

                if (!qualPart.isEmpty()) {
                    line.append(Component.literal(qualPart)
                        .withStyle(s -> s.withColor(finalColor)));
                }

                lines.add(line);
                lineStacks.add(src.sourceStack());
            }
        } else {
            // When no sources are listed, a single gray line takes the place of the source list.
            lines.add(Component.literal("Base attribute")
                .withStyle(s -> s.withColor(0x999999)));
            lineStacks.add(null);
        }

        // Description when shift held, otherwise shift hint
        if (shiftHeld) {
            String description = AttributeFormat.getDescription(attrId);
            if (!description.isEmpty()) {
                lines.add(Component.literal(""));
                lineStacks.add(null);
                // The italic description wraps at 170 px; an empty description adds nothing.
                int descMaxWidth = 170;
                List<String> wrapped = PanelText.wrap(description, font, descMaxWidth);
                for (String dLine : wrapped) {
                    lines.add(Component.literal(dLine)
                        .withStyle(s -> s.withColor(0x777777).withItalic(true)));
                    lineStacks.add(null);
                }
            }
        } else if (!sources.isEmpty()) {
            lines.add(Component.literal(""));
            lineStacks.add(null);
            lines.add(Component.literal("[Shift for quality & details]")
                .withStyle(s -> s.withColor(0x888888).withItalic(true)));
            lineStacks.add(null);
        }

        // Render tooltip with source item icons
        drawTooltipWithIcons(extractor, font, lines, lineStacks, mouseX, mouseY);
    }

    /**
     * Hand-rolled tooltip with small item icons on source lines.
     */
    private static void drawTooltipWithIcons(GuiGraphicsExtractor extractor, Font font,
            List<Component> lines, List<ItemStack> lineStacks, int mouseX, int mouseY) {
        // An empty list draws nothing; renderTooltip always passes at least the header line.
        if (lines.isEmpty()) return;

        // Reserve space for the icon on source lines
        int iconSize = ICON_INDENT;
        // The width is the widest line, with 10 px added to source lines for the icon.
        int maxWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            int lineWidth = font.width(lines.get(i));
            if (isSourceLine(lineStacks, i)) {
                lineWidth += iconSize;
            }
            maxWidth = Math.max(maxWidth, lineWidth);
        }

        // A single line is 8 px tall; n lines are n × 10 px, so 5 lines give 50.
        int totalHeight = lines.size() == 1 ? TT_LINE_HEIGHT - 2 : TT_LINE_HEIGHT + (lines.size() - 1) * TT_LINE_HEIGHT;
        int screenW = extractor.guiWidth();
        int screenH = extractor.guiHeight();

        // Position matching vanilla style: 12px right, 12px up
        int drawX = mouseX + 12;
        int drawY = mouseY - 12;

        // Clamp to screen bounds
        if (drawX + maxWidth + 8 > screenW) drawX = mouseX - maxWidth - 16;
        // Horizontally, the tooltip flips to the left of the cursor when it would pass the right
        // edge. Vertically, it is pushed up to fit 8 px above the bottom, then held at least 4 px
        // from the top, so the top bound wins on short screens.
        if (drawY + totalHeight + 8 > screenH) drawY = screenH - totalHeight - 8;
        if (drawY < 4) drawY = 4;

        // The outer push and pop wrap the whole tooltip, so the per-icon transforms inside are
        // undone before returning.
        extractor.pose().pushMatrix();

        // Draw tooltip background (vanilla dark + purple border)
        drawTooltipBackground(extractor, drawX, drawY, maxWidth, totalHeight);

        // Draw text lines and icons
        int cy = drawY;
        for (int i = 0; i < lines.size(); i++) {
            int tx = drawX;
            if (isSourceLine(lineStacks, i)) {
                ItemStack stack = lineStacks.get(i);
                // A source line with an empty stack keeps the indent but draws no item.
                if (!stack.isEmpty()) {
                    // Draw the source item at half scale
                    extractor.pose().pushMatrix();
                    extractor.pose().translate(tx, cy);
                    // Items render at 16 px, so half scale gives an 8 px icon inside the 10 px
                    // indent.
                    extractor.pose().scale(0.5f, 0.5f);
                    extractor.item(stack, 0, 0);
                    extractor.pose().popMatrix();
                }
                tx += iconSize;
            }
            extractor.text(font, lines.get(i), tx, cy, 0xFFFFFFFF, true);

            // The header line gets 2 extra px, so the second line sits 12 px below it and later
            // lines follow 10 px apart.
            if (i == 0) cy += TT_HEADER_GAP;
            cy += TT_LINE_HEIGHT;
        }

        extractor.pose().popMatrix();
    }

    /** True when line {@code i} is an attribute-source line (carries a source {@link ItemStack}). */
    private static boolean isSourceLine(List<ItemStack> lineStacks, int i) {
        // The bounds check treats lines beyond lineStacks as text lines instead of throwing.
        return i < lineStacks.size() && lineStacks.get(i) != null;
    }

    // ==================== TOOLTIP RENDERING ====================

    private static final int ICON_INDENT = 10;
    private static final int TT_LINE_HEIGHT = 10;   // matches vanilla LINE_HEIGHT
    private static final int TT_HEADER_GAP = 2;     // matches vanilla header gap

    private static void drawTooltipBackground(GuiGraphicsExtractor extractor, int x, int y, int width, int height) {
        // Five fills build a dark body whose corner pixels are left empty. Four 1 px borders
        // follow: the sides fade from BORDER_START to BORDER_END, the top edge is flat
        // BORDER_START and the bottom edge flat BORDER_END. The frame extends 3 to 4 px beyond the
        // content box on each side.
        final int BG_COLOR = 0xF0100010;
        final int BORDER_START = 0x505000FF;
        final int BORDER_END = 0x5028007F;

        extractor.fill(x - 3, y - 4, x + width + 3, y - 3, BG_COLOR);
        extractor.fill(x - 3, y + height + 3, x + width + 3, y + height + 4, BG_COLOR);
        extractor.fill(x - 3, y - 3, x + width + 3, y + height + 3, BG_COLOR);
        extractor.fill(x - 4, y - 3, x - 3, y + height + 3, BG_COLOR);
        extractor.fill(x + width + 3, y - 3, x + width + 4, y + height + 3, BG_COLOR);

        extractor.fillGradient(x - 3, y - 3 + 1, x - 3 + 1, y + height + 3 - 1, BORDER_START, BORDER_END);
        extractor.fillGradient(x + width + 2, y - 3 + 1, x + width + 3, y + height + 3 - 1, BORDER_START, BORDER_END);
        extractor.fillGradient(x - 3, y - 3, x + width + 3, y - 3 + 1, BORDER_START, BORDER_START);
        extractor.fillGradient(x - 3, y + height + 2, x + width + 3, y + height + 3, BORDER_END, BORDER_END);
    }

    // ==================== UTILITIES ====================

    private static void renderOrnamentalDivider(GuiGraphicsExtractor extractor, int x1, int x2, int y) {
        // Draws a 3 px center mark with a 1 px line on each side. The lines stop 4 px from the
        // center and start 2 px in from each edge.
        int centerX = x1 + (x2 - x1) / 2;
        int gemSize = 1;
        int lineGap = 4;
        extractor.fill(centerX - gemSize, y, centerX + gemSize + 1, y + 1, COLOR_DIVIDER);
        extractor.fill(x1 + 2, y, centerX - lineGap, y + 1, COLOR_DIVIDER);
        extractor.fill(centerX + lineGap, y, x2 - 2, y + 1, COLOR_DIVIDER);
    }

    private static Identifier getAttributeId(Holder<Attribute> holder) {
        // A holder with no registry key maps to minecraft:unknown, so several such holders would
        // share one id.
        return holder.unwrapKey().map(key -> key.identifier()).orElse(Identifier.withDefaultNamespace("unknown"));
    }

    /**
     * Linear search over the seven category names. Others maps to 7 (CATEGORIES.length), the
     * eighth icon; any other name returns -1.
     */
    private static int getCategoryIndex(String categoryName) {
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].name().equals(categoryName)) return i;
        }
        if (OTHERS_CATEGORY.equals(categoryName)) return CATEGORIES.length;
        return -1;
    }
}
