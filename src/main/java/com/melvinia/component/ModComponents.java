/*
 * Defines the mod's item data components: each record pairs a Codec for saved item data with a
 * StreamCodec that syncs the same value to clients, and each DataComponentType constant registers
 * a persistent codec and a network codec under the melvinia namespace through Reg.register.
 * Registration runs in the static field initializers, in declaration order, the first time the
 * class is initialized, and register() exists to trigger that. Saved forms use named keys with
 * defaults for optional fields, while packet forms write every field by position, so each encode
 * and decode pair must keep the same order. The records' with-methods return new instances instead
 * of changing the receiver, and some values are derived on read, such as a legacy sigil potency or
 * a cell's worth, through InkPotencyManager.
 */
package com.melvinia.component;

import com.google.common.base.Strings;
import com.melvinia.data.InkPotencyManager;
import com.melvinia.platform.Reg;
import com.melvinia.reveal.Clarity;
import com.melvinia.util.AttributeLookup;
import com.melvinia.util.LuckyGemConstants;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * All registration happens in the static field initializers, which the JVM runs top to bottom
 * once, the first time the class is initialized; nothing here runs per item or per call.
 */
public class ModComponents {

    /**
     * Stored under melvinia:class_data; the same ClassData value is written to disk through CODEC
     * and sent to clients through PACKET_CODEC, so both codecs must cover every field for the
     * value to survive a save and a sync intact.
     */
    public static final DataComponentType<ClassData> CLASS_DATA = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "class_data"),
        DataComponentType.<ClassData>builder()
            .persistent(ClassData.CODEC)
            .networkSynchronized(ClassData.PACKET_CODEC)
            .build()
    );

    /**
     * ClassData - the class carried by an item: display info, name affixes and
     * its attribute modifiers.
     *
     * Two types of modifiers:
     * - modifiers: random perks
     * - staticModifiers: fixed class bonuses
     */
    public record ClassData(
        String classId,              // The class ID
        String displayName,          // The class name
        int color,                   // Color for tooltip (RGB integer)
        boolean usesWeaponPool,      // Whether the weapon attribute pool is used
        String namePrefix,           // Prefix before the item name
        String nameSuffix,           // Suffix after the item name
        List<AttributeModifierData> modifiers,        // Random perks
        List<AttributeModifierData> staticModifiers,  // Static class bonuses
        String source,               // Where this class came from ("unknown" by default)
        boolean setBonus             // Whether this class is a set bonus
    ) {
        /**
         * Only class_id, display_name and color are required; a missing optional key decodes to
         * its default, e.g. an entry without name_prefix gets "" so hasNamePrefix() is false, and
         * one without source gets "unknown". The snake_case keys are what saved data depends on,
         * not the record component names.
         */
        public static final Codec<ClassData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.STRING.fieldOf("class_id").forGetter(ClassData::classId),
                Codec.STRING.fieldOf("display_name").forGetter(ClassData::displayName),
                Codec.INT.fieldOf("color").forGetter(ClassData::color),
                Codec.BOOL.optionalFieldOf("uses_weapon_pool", false).forGetter(ClassData::usesWeaponPool),
                Codec.STRING.optionalFieldOf("name_prefix", "").forGetter(ClassData::namePrefix),
                Codec.STRING.optionalFieldOf("name_suffix", "").forGetter(ClassData::nameSuffix),
                AttributeModifierData.CODEC.listOf().optionalFieldOf("modifiers", List.of()).forGetter(ClassData::modifiers),
                AttributeModifierData.CODEC.listOf().optionalFieldOf("static_modifiers", List.of()).forGetter(ClassData::staticModifiers),
                Codec.STRING.optionalFieldOf("source", "unknown").forGetter(ClassData::source),
                Codec.BOOL.optionalFieldOf("set_bonus", false).forGetter(ClassData::setBonus)
            ).apply(instance, ClassData::new)
        );
        
        /**
         * Written by hand so the network form carries all ten fields by position, with no keys and
         * no defaults; decode must read exactly the order encode writes, and a field added to the
         * record has to go into both at the same position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ClassData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public ClassData decode(RegistryFriendlyByteBuf buf) {
                // This first read pairs with the first write in encode; reordering on one side
                // only would shift every later field and misread the rest of the buffer.
                String classId = ByteBufCodecs.STRING_UTF8.decode(buf);
                String displayName = ByteBufCodecs.STRING_UTF8.decode(buf);
                // Color travels as a fixed four-byte int, so any RGB value, including one with the
                // high byte set, comes back unchanged.
                int color = ByteBufCodecs.INT.decode(buf);
                boolean usesWeaponPool = ByteBufCodecs.BOOL.decode(buf);
                String namePrefix = ByteBufCodecs.STRING_UTF8.decode(buf);
                String nameSuffix = ByteBufCodecs.STRING_UTF8.decode(buf);
                // Each modifier list is read as a length-prefixed list of AttributeModifierData
                // packets; an empty list arrives as a zero count, never as null.
                List<AttributeModifierData> modifiers = AttributeModifierData.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf);
                List<AttributeModifierData> staticModifiers = AttributeModifierData.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf);
                String source = ByteBufCodecs.STRING_UTF8.decode(buf);
                boolean setBonus = ByteBufCodecs.BOOL.decode(buf);
                return new ClassData(classId, displayName, color, usesWeaponPool, namePrefix, nameSuffix, modifiers, staticModifiers, source, setBonus);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ClassData data) {
                ByteBufCodecs.STRING_UTF8.encode(buf, data.classId);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.displayName);
                ByteBufCodecs.INT.encode(buf, data.color);
                ByteBufCodecs.BOOL.encode(buf, data.usesWeaponPool);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.namePrefix);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.nameSuffix);
                // modifiers is written before staticModifiers; both use the same element codec, so
                // swapping the order on one side would silently exchange random perks and class
                // bonuses on the client instead of failing.
                AttributeModifierData.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, data.modifiers);
                AttributeModifierData.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, data.staticModifiers);
                ByteBufCodecs.STRING_UTF8.encode(buf, data.source);
                ByteBufCodecs.BOOL.encode(buf, data.setBonus);
            }
        };
        
        /**
         * Check if this class has random perks
         */
        public boolean hasModifiers() {
            // The null check covers a ClassData built directly with a null list; both codecs
            // always decode to a list, so for decoded data this is only an emptiness test.
            return modifiers != null && !modifiers.isEmpty();
        }
        
        /**
         * Check if this class has static bonuses
         */
        public boolean hasStaticModifiers() {
            // Same rule as hasModifiers, applied to the fixed class bonuses.
            return staticModifiers != null && !staticModifiers.isEmpty();
        }
        
        /**
         * Check if this class has a name prefix
         */
        public boolean hasNamePrefix() {
            // Strings.isNullOrEmpty treats null and "" alike, and the codec default for a missing
            // name_prefix is "", so an absent key and an empty prefix behave the same; a prefix of
            // only spaces still counts as present.
            return !Strings.isNullOrEmpty(namePrefix);
        }
        
        /**
         * Check if this class has a name suffix
         */
        public boolean hasNameSuffix() {
            return !Strings.isNullOrEmpty(nameSuffix);
        }
        
        /**
         * Create a copy with new modifiers
         */
        public ClassData withModifiers(List<AttributeModifierData> newModifiers) {
            // Only the random perks change; static bonuses, name affixes, source and setBonus
            // carry over, and the new list is stored as passed, so a caller that keeps changing a
            // mutable list also changes this copy.
            return new ClassData(classId, displayName, color, usesWeaponPool, namePrefix, nameSuffix, newModifiers, staticModifiers, source, setBonus);
        }
        
        /** Index of the first warped modifier, or -1 if there is none */
        public int findWarpedIndex() {
            // Linear scan over modifiers only; staticModifiers are never checked. Example: origins
            // none, warped, warped give 1, the first match, while an empty list or one with no
            // warped entry gives -1.
            for (int i = 0; i < modifiers.size(); i++) {
                if (modifiers.get(i).isWarped()) return i;
            }
            return -1;
        }
    }
    
    /**
     * AttributeModifierData - Describes one attribute with its target value and operation.
     * 
     * - baseValue: The attribute's base value (used for roll calculation)
     * - value: The target value
     * - operation: The attribute modifier operation
     * - rollPercent: The roll percentage (0-1)
     * - isNegative: Whether this is a negative effect
     */
    public record AttributeModifierData(
        Identifier attributeId,     // Attribute id
        double baseValue,           // Base value
        double value,               // Target value
        AttributeModifier.Operation operation,
        double rollPercent,         // The roll percentage (0-1)
        boolean isNegative,         // Whether this is a negative effect
        boolean setBonusEligible,   // Whether this modifier is eligible for a set bonus
        String origin               // "none" / "warped" / "echoed"
    ) {
        /**
         * Values for origin; origin is a free string, so any other text read from data simply
         * matches neither isWarped nor isEchoed.
         */
        public static final String ORIGIN_NONE = "none";
        public static final String ORIGIN_WARPED = "warped";
        public static final String ORIGIN_ECHOED = "echoed";

        /**
         * Seven-argument form for modifiers with no special origin; it fills origin with
         * ORIGIN_NONE, the same value the codec uses when the origin key is missing.
         */
        public AttributeModifierData(Identifier attributeId, double baseValue, double value,
                                     AttributeModifier.Operation operation, double rollPercent, boolean isNegative,
                                     boolean setBonusEligible) {
            this(attributeId, baseValue, value, operation, rollPercent, isNegative, setBonusEligible, ORIGIN_NONE);
        }

        /**
         * Comparing from the constant's side means a null origin returns false instead of
         * throwing.
         */
        public boolean isWarped() {
            return ORIGIN_WARPED.equals(origin);
        }

        /**
         * Same null-tolerant comparison as isWarped, against the echoed marker.
         */
        public boolean isEchoed() {
            return ORIGIN_ECHOED.equals(origin);
        }
        
        /**
         * Create a copy with a new target value
         */
        public AttributeModifierData withValue(double newValue) {
            // Changes only the target value; baseValue and rollPercent are kept as they were,
            // unlike withRoll, which replaces all three together.
            return new AttributeModifierData(attributeId, baseValue, newValue, operation, rollPercent, isNegative, setBonusEligible, origin);
        }
        
        /**
         * Create a copy with a new roll
         */
        public AttributeModifierData withRoll(double newBaseValue, double newValue, double newRoll) {
            // Replaces base, value and roll in one step; attribute, operation, sign flag, set
            // bonus eligibility and origin carry over, so a warped or echoed modifier keeps its
            // origin after a reroll.
            return new AttributeModifierData(attributeId, newBaseValue, newValue, operation, newRoll, isNegative, setBonusEligible, origin);
        }

        /**
         * attribute_id, base_value, value and operation are required; a missing roll_percent
         * decodes as 0.5, the middle of the documented 0 to 1 range, and a missing origin as
         * ORIGIN_NONE.
         */
        public static final Codec<AttributeModifierData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Identifier.CODEC.fieldOf("attribute_id").forGetter(AttributeModifierData::attributeId),
                Codec.DOUBLE.fieldOf("base_value").forGetter(AttributeModifierData::baseValue),
                Codec.DOUBLE.fieldOf("value").forGetter(AttributeModifierData::value),
                AttributeModifier.Operation.CODEC.fieldOf("operation").forGetter(AttributeModifierData::operation),
                Codec.DOUBLE.optionalFieldOf("roll_percent", 0.5).forGetter(AttributeModifierData::rollPercent),
                Codec.BOOL.optionalFieldOf("is_negative", false).forGetter(AttributeModifierData::isNegative),
                Codec.BOOL.optionalFieldOf("set_bonus_eligible", false).forGetter(AttributeModifierData::setBonusEligible),
                Codec.STRING.optionalFieldOf("origin", ORIGIN_NONE).forGetter(AttributeModifierData::origin)
            ).apply(instance, AttributeModifierData::new)
        );
        
        /**
         * The field order here is the wire format; ClassData's two lists and EchoGemData nest this
         * codec, so any change here changes all of their packets too.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AttributeModifierData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public AttributeModifierData decode(RegistryFriendlyByteBuf buf) {
                Identifier attributeId = Identifier.STREAM_CODEC.decode(buf);
                double baseValue = ByteBufCodecs.DOUBLE.decode(buf);
                double value = ByteBufCodecs.DOUBLE.decode(buf);
                // The operation is sent as its enum ordinal in a plain int, so both sides must
                // declare AttributeModifier.Operation in the same order; the bounds check below
                // keeps a bad ordinal from throwing ArrayIndexOutOfBoundsException.
                int opOrdinal = ByteBufCodecs.INT.decode(buf);
                AttributeModifier.Operation[] ops = AttributeModifier.Operation.values();
                // Out-of-range ordinals fall back to the first operation
                if (opOrdinal < 0 || opOrdinal >= ops.length) opOrdinal = 0;
                AttributeModifier.Operation operation = ops[opOrdinal];
                double rollPercent = ByteBufCodecs.DOUBLE.decode(buf);
                boolean isNegative = ByteBufCodecs.BOOL.decode(buf);
                boolean setBonusEligible = ByteBufCodecs.BOOL.decode(buf);
                String origin = ByteBufCodecs.STRING_UTF8.decode(buf);
                return new AttributeModifierData(attributeId, baseValue, value, operation, rollPercent, isNegative, setBonusEligible, origin);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, AttributeModifierData data) {
                Identifier.STREAM_CODEC.encode(buf, data.attributeId);
                ByteBufCodecs.DOUBLE.encode(buf, data.baseValue);
                ByteBufCodecs.DOUBLE.encode(buf, data.value);
                // Pairs with the checked ordinal lookup in decode; the enum's own named codec is
                // used only on the persistent side.
                ByteBufCodecs.INT.encode(buf, data.operation.ordinal());
                ByteBufCodecs.DOUBLE.encode(buf, data.rollPercent);
                ByteBufCodecs.BOOL.encode(buf, data.isNegative);
                ByteBufCodecs.BOOL.encode(buf, data.setBonusEligible);
                // origin goes last; an ordinary modifier still sends "none" as text, since the
                // packet form has no defaults to omit.
                ByteBufCodecs.STRING_UTF8.encode(buf, data.origin);
            }
        };
        
        /**
         * Resolve this modifier's attribute via AttributeLookup. Empty when the
         * id cannot be resolved.
         */
        public Optional<Holder<Attribute>> getAttribute() {
            return AttributeLookup.holder(this.attributeId);
        }

        /**
         * Get the effective base value for this modifier (the anchor for roll calculation)
         * This is the baseValue field
         */
        public double getEffectiveBaseValue() {
            // Returns the stored field unchanged; no operation or roll adjustment is applied.
            return baseValue;
        }
    }
    
    // The sunstone's clarity
    public static final DataComponentType<Clarity.Light> SUNSTONE_CLARITY = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "sunstone_clarity"),
        DataComponentType.<Clarity.Light>builder()
            .persistent(Clarity.Light.CODEC)
            .networkSynchronized(Clarity.Light.PACKET_CODEC)
            .build()
    );

    // Item Infusion -- infusion level and star slots of a gear piece
    public static final DataComponentType<ItemInfusionData> ITEM_INFUSION = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "item_infusion"),
        DataComponentType.<ItemInfusionData>builder()
            .persistent(ItemInfusionData.CODEC)
            .networkSynchronized(ItemInfusionData.PACKET_CODEC)
            .build()
    );

    /**
     * Infusion level, star count per slot, whether level 4 is unlocked and the
     * index of the red star slot (or one of the sentinels below).
     */
    public record ItemInfusionData(int level, List<Integer> starCounts, boolean level4Unlocked, int redStar) {
        /** No red star. */
        public static final int NONE = -1;
        /** Red star position unknown (the codec default). */
        public static final int UNKNOWN = -2;

        /**
         * star_counts is required, even when empty; a missing red_star decodes as UNKNOWN rather
         * than NONE, so data written without the key stays apart from items known to have no red
         * star.
         */
        public static final Codec<ItemInfusionData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.INT.fieldOf("level").forGetter(ItemInfusionData::level),
                Codec.INT.listOf().fieldOf("star_counts").forGetter(ItemInfusionData::starCounts),
                Codec.BOOL.optionalFieldOf("level4_unlocked", false).forGetter(ItemInfusionData::level4Unlocked),
                Codec.INT.optionalFieldOf("red_star", UNKNOWN).forGetter(ItemInfusionData::redStar)
            ).apply(instance, ItemInfusionData::new)
        );

        /**
         * composite writes level, starCounts, level4Unlocked and redStar in that order and
         * rebuilds through the canonical constructor; the ints go as fixed four-byte values, so
         * the negative sentinels travel unchanged.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ItemInfusionData> PACKET_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ItemInfusionData::level,
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()), ItemInfusionData::starCounts,
            ByteBufCodecs.BOOL, ItemInfusionData::level4Unlocked,
            ByteBufCodecs.INT, ItemInfusionData::redStar,
            ItemInfusionData::new
        );

        /** Is slot {@code slot} the red star (and does it still hold stars)? */
        public boolean isRed(int slot) {
            // Three conditions: redStar must be a real index (NONE and UNKNOWN are negative and
            // fail), it must equal slot, and that slot must hold at least one star. Example:
            // redStar 1 with starCounts [3, 0] makes isRed(1) false because slot 1 is empty.
            return redStar >= 0 && redStar == slot && getStars(slot) > 0;
        }

        /** Whether the red star points at a slot that holds stars; sentinels never match. */
        public boolean hasRedStar() {
            // Passes redStar as its own slot, so the result reduces to whether redStar is
            // non-negative and its slot holds stars; an index past the end of starCounts gives
            // false because getStars returns 0 there.
            return isRed(redStar);
        }

        /** Star count for slot {@code slot}; 0 for out-of-range slots, never negative. */
        public int getStars(int slot) {
            // Out-of-range slots, the negative sentinels included, read as 0 instead of throwing.
            if (slot < 0 || slot >= starCounts.size()) return 0;
            // Clamps stored negatives, so a count of -2 reads as no stars.
            return Math.max(0, starCounts.get(slot));
        }

        /** Level 4 is unlocked by the flag or by reaching level 4. */
        public boolean isLevel4Unlocked() { return level4Unlocked || level >= 4; }
    }

    // Lucky anvil uses -- how many times a Lucky Gem was used on an item
    // (drives the XP cost, see LuckyGemConstants) and whether an Echo Gem
    // has been applied.
    public static final DataComponentType<AnvilUsesData> ANVIL_USES = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "anvil_uses"),
        DataComponentType.<AnvilUsesData>builder()
            .persistent(AnvilUsesData.CODEC)
            .networkSynchronized(AnvilUsesData.PACKET_CODEC)
            .build()
    );

    /**
     * Lucky gem uses + echo state. luckyGemUses climbs with each Lucky Gem use
     * (usable while below 7); echoApplied marks an applied Echo Gem.
     */
    public record AnvilUsesData(int luckyGemUses, boolean echoApplied) {
        /**
         * Value for items with no recorded uses; it matches what CODEC yields from an empty map,
         * since both keys default to 0 and false.
         */
        public static final AnvilUsesData DEFAULT = new AnvilUsesData(0, false);

        /**
         * Both keys are optional, so any map decodes; nothing here checks that lucky_gem_uses is
         * at least 0.
         */
        public static final Codec<AnvilUsesData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.INT.optionalFieldOf("lucky_gem_uses", 0).forGetter(AnvilUsesData::luckyGemUses),
                Codec.BOOL.optionalFieldOf("echo_applied", false).forGetter(AnvilUsesData::echoApplied)
            ).apply(instance, AnvilUsesData::new)
        );

        /**
         * Writes the count as a fixed four-byte int followed by the echo flag; decode reads them
         * back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AnvilUsesData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public AnvilUsesData decode(RegistryFriendlyByteBuf buf) {
                int uses = ByteBufCodecs.INT.decode(buf);
                boolean applied = ByteBufCodecs.BOOL.decode(buf);
                return new AnvilUsesData(uses, applied);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, AnvilUsesData data) {
                ByteBufCodecs.INT.encode(buf, data.luckyGemUses);
                ByteBufCodecs.BOOL.encode(buf, data.echoApplied);
            }
        };

        /** The XP cost of the next Lucky Gem use. */
        public int getLuckyGemCost() {
            // Passes the current count, which is the number of uses already made, so the lookup is
            // for the next use; after two uses it passes 2 to LuckyGemConstants.
            return LuckyGemConstants.getXpCost(this.luckyGemUses);
        }

        /** A Lucky Gem can be used while fewer than 7 uses are recorded. */
        public boolean canUseLuckyGem() {
            // Counts 0 through 6 allow another gem, so at most seven uses pass this check; the
            // limit lives only here.
            return this.luckyGemUses < 7;
        }

        public AnvilUsesData withIncrementedLuckyGem() {
            // Adds one without consulting canUseLuckyGem and returns a new record, leaving this
            // one unchanged.
            return new AnvilUsesData(this.luckyGemUses + 1, this.echoApplied);
        }

        public AnvilUsesData withEchoApplied() {
            // Sets the flag whatever its current value, so applying twice equals applying once;
            // the use count is kept.
            return new AnvilUsesData(this.luckyGemUses, true);
        }

        /** Undo withEchoApplied. */
        public AnvilUsesData withEchoReset() {
            // Keeps luckyGemUses, so clearing the echo gives back no gem uses.
            return new AnvilUsesData(this.luckyGemUses, false);
        }
    }

    // Echo Gem -- stores one affix
    public static final DataComponentType<EchoGemData> ECHO_GEM_DATA = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "echo_gem_data"),
        DataComponentType.<EchoGemData>builder()
            .persistent(EchoGemData.CODEC)
            .networkSynchronized(EchoGemData.PACKET_CODEC)
            .build()
    );

    /**
     * Wraps one AttributeModifierData; the affix keeps its own origin, base, value and roll
     * exactly as stored.
     */
    public record EchoGemData(AttributeModifierData storedAffix) {
        /**
         * stored_affix is required, so an entry without it fails to decode instead of producing an
         * empty gem.
         */
        public static final Codec<EchoGemData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                AttributeModifierData.CODEC.fieldOf("stored_affix").forGetter(EchoGemData::storedAffix)
            ).apply(instance, EchoGemData::new)
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, EchoGemData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public EchoGemData decode(RegistryFriendlyByteBuf buf) {
                // No extra framing: the gem's packet is exactly the nested modifier's packet, in
                // both directions.
                return new EchoGemData(AttributeModifierData.PACKET_CODEC.decode(buf));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, EchoGemData data) {
                AttributeModifierData.PACKET_CODEC.encode(buf, data.storedAffix);
            }
        };
    }

    /**
     * Holds one sigil per item; both codecs build SigilData through its canonical constructor, so
     * decoded cells always pass through its null handling and copy.
     */
    public static final DataComponentType<SigilData> SIGIL_DATA = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "sigil_data"),
        DataComponentType.<SigilData>builder()
            .persistent(SigilData.CODEC)
            .networkSynchronized(SigilData.PACKET_CODEC)
            .build()
    );
    
    /**
     * Sigil data -- an attribute id, its potency and the ritual cells it was
     * made from.
     */
    public record SigilData(String attributeId, double potency, List<RitualSigilData.Cell> cells) {
        /** Sentinel for an unknown potency; potency() resolves it. */
        public static final double LEGACY_POTENCY = -1;

        /** Canonical ctor: null -> empty and defensive copy. */
        public SigilData(String attributeId, double potency, List<RitualSigilData.Cell> cells) {
            // Normalizes cells: null becomes an empty list, and anything else is copied with
            // List.copyOf, which also rejects null elements, so later changes to the caller's list
            // do not reach the record.
            List<RitualSigilData.Cell> safe = cells == null ? List.of() : List.copyOf(cells);
            this.attributeId = attributeId;
            // potency is stored raw, sentinel included; only the accessor below resolves it.
            this.potency = potency;
            this.cells = safe;
        }

        /** No cells. */
        public SigilData(String attributeId, double potency) {
            // Form with no cells; it still runs through the canonical constructor.
            this(attributeId, potency, List.of());
        }

        /** Legacy ctor: potency unknown. */
        public SigilData(String attributeId) {
            // Stores LEGACY_POTENCY, which potency() turns into the ink-3 potency whenever it is
            // read.
            this(attributeId, LEGACY_POTENCY);
        }

        /** The effective potency: a negative (legacy) potency resolves to the ink potency of 3. */
        public double potency() {
            // Any negative stored value takes the fallback, not only -1, while 0 is kept as 0.
            // Example: the one-argument constructor stores -1 and this reports
            // InkPotencyManager.potency(3), while a stored 2.5 comes back as 2.5.
            return potency < 0 ? InkPotencyManager.potency(3) : potency;
        }

        /**
         * The getter here is the overriding potency(), so a sentinel held in the record is saved
         * as its resolved value; only a save with the potency key absent decodes back to the
         * sentinel.
         */
        public static final Codec<SigilData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.STRING.fieldOf("attribute_id").forGetter(SigilData::attributeId),
                // A missing potency decodes as the legacy sentinel.
                Codec.DOUBLE.optionalFieldOf("potency", LEGACY_POTENCY).forGetter(SigilData::potency),
                RitualSigilData.Cell.CODEC.listOf().optionalFieldOf("cells", List.of()).forGetter(SigilData::cells)
            ).apply(instance, SigilData::new)
        );

        /**
         * Uses the buffer's own readUtf, readDouble and their write counterparts rather than
         * ByteBufCodecs; the byte order is attribute id, potency, then cells.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SigilData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public SigilData decode(RegistryFriendlyByteBuf buf) {
                String attr = buf.readUtf();
                double potency = buf.readDouble();
                // Cells follow as a length-prefixed list, and the canonical constructor then
                // copies them.
                List<RitualSigilData.Cell> cells = RitualSigilData.Cell.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf);
                return new SigilData(attr, potency, cells);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SigilData data) {
                buf.writeUtf(data.attributeId);
                // data.potency reads the field, not the resolving accessor, so the sentinel is
                // sent as is and the client resolves it through potency().
                buf.writeDouble(data.potency);
                RitualSigilData.Cell.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, data.cells);
            }
        };
    }

    /**
     * The blank grimoire: a force, its candidate attribute ids, a band and a
     * position within it.
     */
    public record BlankGrimoireData(String force, List<String> attributes, int band, float within) {
        /**
         * All four fields are required; a grimoire entry missing any of them fails to decode.
         */
        public static final Codec<BlankGrimoireData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.STRING.fieldOf("force").forGetter(BlankGrimoireData::force),
                Codec.STRING.listOf().fieldOf("attributes").forGetter(BlankGrimoireData::attributes),
                Codec.INT.fieldOf("band").forGetter(BlankGrimoireData::band),
                Codec.FLOAT.fieldOf("within").forGetter(BlankGrimoireData::within)
            ).apply(instance, BlankGrimoireData::new)
        );

        // Wire order: attributes first, then force, band, within
        public static final StreamCodec<RegistryFriendlyByteBuf, BlankGrimoireData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public BlankGrimoireData decode(RegistryFriendlyByteBuf buf) {
                // The count comes first, since encode writes the list before force.
                int n = buf.readVarInt();
                // Initial capacity is capped at the bytes left in the buffer, because each string
                // needs at least one byte for its length; a claimed count above that still fails
                // once the reads run out, without a large allocation first.
                List<String> attrs = new ArrayList<>(Math.min(n, buf.readableBytes()));
                for (int i = 0; i < n; i++) attrs.add(buf.readUtf());
                String force = buf.readUtf();
                // Java evaluates arguments left to right, so band is read before within, matching
                // encode; attrs is copied into an unmodifiable list.
                return new BlankGrimoireData(force, List.copyOf(attrs), buf.readVarInt(), buf.readFloat());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, BlankGrimoireData g) {
                // Writes the size, each string, then force, band as a varint and within as a
                // four-byte float; this order, not the record's, is the format decode expects.
                buf.writeVarInt(g.attributes.size());
                for (String s : g.attributes) buf.writeUtf(s);
                buf.writeUtf(g.force);
                buf.writeVarInt(g.band);
                buf.writeFloat(g.within);
            }
        };
    }

    /**
     * Naming BlankGrimoireData.CODEC here initializes that record class, so its codecs exist
     * before the builder receives them even though the constant sits below the record.
     */
    public static final DataComponentType<BlankGrimoireData> BLANK_GRIMOIRE = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "blank_grimoire"),
        DataComponentType.<BlankGrimoireData>builder()
            .persistent(BlankGrimoireData.CODEC)
            .networkSynchronized(BlankGrimoireData.PACKET_CODEC)
            .build()
    );

    /**
     * An unset grimoire's writing: the sigils it has taken, in order.
     */
    public record UnsetGrimoire(List<SigilData> written) {
        /**
         * written is required; each element decodes through SigilData.CODEC, so a sigil saved
         * without potency comes back holding the legacy sentinel.
         */
        public static final Codec<UnsetGrimoire> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                SigilData.CODEC.listOf().fieldOf("written").forGetter(UnsetGrimoire::written)
            ).apply(instance, UnsetGrimoire::new)
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, UnsetGrimoire> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public UnsetGrimoire decode(RegistryFriendlyByteBuf buf) {
                // Same bounded preallocation as BlankGrimoireData: capacity never exceeds the
                // remaining bytes, while the loop still tries to read all n sigils.
                int n = buf.readVarInt();
                List<SigilData> written = new ArrayList<>(Math.min(n, buf.readableBytes()));
                // Each sigil is decoded in list order with its full packet form, potency and cells
                // included.
                for (int i = 0; i < n; i++) written.add(SigilData.PACKET_CODEC.decode(buf));
                // The loop's working list is replaced by an unmodifiable copy before it goes into
                // the record.
                return new UnsetGrimoire(List.copyOf(written));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, UnsetGrimoire u) {
                buf.writeVarInt(u.written.size());
                for (SigilData s : u.written) SigilData.PACKET_CODEC.encode(buf, s);
            }
        };
    }

    /**
     * The unset grimoire's sigils under their own id; GRIMOIRE_EXTRA below stores a bare list of
     * sigils instead of a record wrapper, and decodes it on the network side into an ArrayList.
     */
    public static final DataComponentType<UnsetGrimoire> GRIMOIRE_UNSET = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "grimoire_unset"),
        DataComponentType.<UnsetGrimoire>builder()
            .persistent(UnsetGrimoire.CODEC)
            .networkSynchronized(UnsetGrimoire.PACKET_CODEC)
            .build()
    );

    /**
     * The grimoire's extra sigils, stored as a list.
     */
    public static final DataComponentType<List<SigilData>> GRIMOIRE_EXTRA = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "grimoire_extra"),
        DataComponentType.<List<SigilData>>builder()
            .persistent(SigilData.CODEC.listOf())
            .networkSynchronized(ByteBufCodecs.collection(ArrayList::new, SigilData.PACKET_CODEC))
            .build()
    );

    /**
     * A sigil socket: the affix slot, its attribute id and potency, and the
     * current and maximum charge.
     */
    public record SocketData(int affix, String attributeId, double potency, int charge, int chargeMax) {
        /**
         * Every field is required; no field is range-checked, so a charge above chargeMax decodes
         * as is.
         */
        public static final Codec<SocketData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.INT.fieldOf("affix").forGetter(SocketData::affix),
                Codec.STRING.fieldOf("attribute_id").forGetter(SocketData::attributeId),
                Codec.DOUBLE.fieldOf("potency").forGetter(SocketData::potency),
                Codec.INT.fieldOf("charge").forGetter(SocketData::charge),
                Codec.INT.fieldOf("charge_max").forGetter(SocketData::chargeMax)
            ).apply(instance, SocketData::new)
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, SocketData> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public SocketData decode(RegistryFriendlyByteBuf buf) {
                // Arguments evaluate left to right, so the reads run affix, attributeId, potency,
                // charge, chargeMax, the order encode writes.
                return new SocketData(buf.readVarInt(), buf.readUtf(), buf.readDouble(), buf.readVarInt(), buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SocketData s) {
                // The ints go as varints, which are short for small non-negative values; a
                // negative affix or charge still comes back intact but takes five bytes.
                buf.writeVarInt(s.affix);
                buf.writeUtf(s.attributeId);
                buf.writeDouble(s.potency);
                buf.writeVarInt(s.charge);
                buf.writeVarInt(s.chargeMax);
            }
        };
    }

    public static final DataComponentType<SocketData> SIGIL_SOCKET = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "sigil_socket"),
        DataComponentType.<SocketData>builder()
            .persistent(SocketData.CODEC)
            .networkSynchronized(SocketData.PACKET_CODEC)
            .build()
    );

    /**
     * Naming RitualSigilData.CODEC initializes that record first, and its codec in turn pulls in
     * the Cell, Extra, Echo and Charged codecs it refers to.
     */
    public static final DataComponentType<RitualSigilData> RITUAL_SIGIL_DATA = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "ritual_sigil_data"),
        DataComponentType.<RitualSigilData>builder()
            .persistent(RitualSigilData.CODEC)
            .networkSynchronized(RitualSigilData.PACKET_CODEC)
            .build()
    );

    /**
     * Ritual sigil data. type: "mob", "item" or "drain". Carries the subject,
     * cost, potency, tier, cells, priming state, declared value, extra items,
     * echoes and paid rungs.
     */
    public record RitualSigilData(String type, Identifier subjectId, double cost, double potency, int tier,
                                  List<Cell> cells, double primed, boolean activated, double declared,
                                  List<Extra> extras, List<Echo> echoes, List<Charged> paid) {
        /**
         * Values for type; isMob and isDrain compare against these, and a type string matching
         * neither gives false for both.
         */
        public static final String TYPE_MOB = "mob";
        public static final String TYPE_ITEM = "item";
        public static final String TYPE_DRAIN = "drain";

        /** Placeholder subject id ("minecraft:air"). */
        public static final Identifier NO_SUBJECT = Identifier.withDefaultNamespace("air");

        /**
         * type, subject_id and potency are required, and everything else has a default. The echoes
         * list is saved under the key "encore", not "echoes", so stored items keep their echoes
         * only while that key stays as it is.
         */
        public static final Codec<RitualSigilData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.STRING.fieldOf("type").forGetter(RitualSigilData::type),
                Identifier.CODEC.fieldOf("subject_id").forGetter(RitualSigilData::subjectId),
                Codec.DOUBLE.optionalFieldOf("cost", 0.0).forGetter(RitualSigilData::cost),
                Codec.DOUBLE.fieldOf("potency").forGetter(RitualSigilData::potency),
                Codec.INT.optionalFieldOf("tier", 1).forGetter(RitualSigilData::tier),
                Cell.CODEC.listOf().optionalFieldOf("cells", List.of()).forGetter(RitualSigilData::cells),
                Codec.DOUBLE.optionalFieldOf("primed", 0.0).forGetter(RitualSigilData::primed),
                Codec.BOOL.optionalFieldOf("activated", false).forGetter(RitualSigilData::activated),
                Codec.DOUBLE.optionalFieldOf("declared", 0.0).forGetter(RitualSigilData::declared),
                Extra.CODEC.listOf().optionalFieldOf("extras", List.of()).forGetter(RitualSigilData::extras),
                Echo.CODEC.listOf().optionalFieldOf("encore", List.of()).forGetter(RitualSigilData::echoes),
                Charged.CODEC.listOf().optionalFieldOf("paid", List.of()).forGetter(RitualSigilData::paid)
            ).apply(instance, RitualSigilData::new)
        );

        /**
         * ofMember takes the encoder as (value, buffer) and then the decoder; the decoder's
         * constructor arguments are evaluated left to right, which is what lines them up with the
         * twelve writes in the encoder.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RitualSigilData> PACKET_CODEC = StreamCodec.ofMember(
            (RitualSigilData d, RegistryFriendlyByteBuf buf) -> {
                // Every field is written, defaults included; tier goes as a fixed int and the four
                // lists as length-prefixed lists of their element codecs.
                ByteBufCodecs.STRING_UTF8.encode(buf, d.type());
                Identifier.STREAM_CODEC.encode(buf, d.subjectId());
                ByteBufCodecs.DOUBLE.encode(buf, d.cost());
                ByteBufCodecs.DOUBLE.encode(buf, d.potency());
                ByteBufCodecs.INT.encode(buf, d.tier());
                // Cells come right after tier; this position must match the sixth argument read by
                // the decoder.
                RitualSigilData.Cell.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, d.cells());
                ByteBufCodecs.DOUBLE.encode(buf, d.primed());
                ByteBufCodecs.BOOL.encode(buf, d.activated());
                ByteBufCodecs.DOUBLE.encode(buf, d.declared());
                RitualSigilData.Extra.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, d.extras());
                RitualSigilData.Echo.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, d.echoes());
                RitualSigilData.Charged.PACKET_CODEC.apply(ByteBufCodecs.list()).encode(buf, d.paid());
            },
            (RegistryFriendlyByteBuf buf) -> new RitualSigilData(
                ByteBufCodecs.STRING_UTF8.decode(buf),
                Identifier.STREAM_CODEC.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                ByteBufCodecs.INT.decode(buf),
                RitualSigilData.Cell.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                ByteBufCodecs.BOOL.decode(buf),
                ByteBufCodecs.DOUBLE.decode(buf),
                RitualSigilData.Extra.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                RitualSigilData.Echo.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf),
                RitualSigilData.Charged.PACKET_CODEC.apply(ByteBufCodecs.list()).decode(buf)
            )
        );

        /**
         * Exact, case-sensitive match with TYPE_MOB; a null type gives false.
         */
        public boolean isMob() { return TYPE_MOB.equals(type); }

        /** No extras, echoes or paid rungs. */
        public RitualSigilData(String type, Identifier subjectId, double cost, double potency, int tier,
                               List<Cell> cells, double primed, boolean activated, double declared) {
            // For data without extras, echoes or paid rungs; those three lists are filled with
            // List.of(), so their accessors return empty lists instead of null.
            this(type, subjectId, cost, potency, tier, cells, primed, activated, declared,
                List.of(), List.of(), List.of());
        }

        /** With extras, but no echoes or paid rungs. */
        public RitualSigilData(String type, Identifier subjectId, double cost, double potency, int tier,
                               List<Cell> cells, double primed, boolean activated, double declared,
                               List<Extra> extras) {
            // extras is stored as passed, while the echo and paid lists start empty.
            this(type, subjectId, cost, potency, tier, cells, primed, activated, declared,
                extras, List.of(), List.of());
        }

        /** Same data with the echoes replaced. */
        public RitualSigilData withEchoes(List<Echo> echoes) {
            // List.copyOf takes a snapshot of the argument and throws on a null list or null
            // elements; every other field, paid included, carries over unchanged.
            return new RitualSigilData(type, subjectId, cost, potency, tier, cells, primed, activated, declared, extras, List.copyOf(echoes), paid);
        }

        /** Same data with the paid rungs replaced. */
        public RitualSigilData withPaid(List<Charged> newPaid) {
            // Replaces the whole paid list rather than appending; to add a rung, pass the old
            // entries plus the new one.
            return new RitualSigilData(type, subjectId, cost, potency, tier, cells, primed, activated, declared, extras, echoes, List.copyOf(newPaid));
        }

        /** Same data with primed/activated replaced. */
        public RitualSigilData withPriming(double newPrimed, boolean newActivated) {
            // Sets both values at once; to change only one, pass the other's current value.
            return new RitualSigilData(type, subjectId, cost, potency, tier, cells, newPrimed, newActivated, declared, extras, echoes, paid);
        }

        /** Same data with a new cost. */
        public RitualSigilData withCost(double newCost) {
            // Only cost changes; potency, tier and all lists carry over.
            return new RitualSigilData(type, subjectId, newCost, potency, tier, cells, primed, activated, declared, extras, echoes, paid);
        }

        /** Same data with the extras replaced. */
        public RitualSigilData withExtras(List<Extra> newExtras) {
            // Same snapshot rule as withEchoes, applied to the extras.
            return new RitualSigilData(type, subjectId, cost, potency, tier, cells, primed, activated, declared, List.copyOf(newExtras), echoes, paid);
        }

        /** Same data with a new declared value. */
        public RitualSigilData withDeclared(double newDeclared) {
            // Only declared changes; priming state and the lists stay as they are.
            return new RitualSigilData(type, subjectId, cost, potency, tier, cells, primed, activated, newDeclared, extras, echoes, paid);
        }

        /**
         * Exact match with TYPE_DRAIN, with the same null handling as isMob.
         */
        public boolean isDrain() { return TYPE_DRAIN.equals(type); }

        /** An echo: a force, its potency and a strength. */
        public record Echo(String force, int potency, double strength) {
            /**
             * All three echo fields are required in saved data.
             */
            public static final Codec<Echo> CODEC = RecordCodecBuilder.create(i ->
                i.group(
                    Codec.STRING.fieldOf("force").forGetter(Echo::force),
                    Codec.INT.fieldOf("potency").forGetter(Echo::potency),
                    Codec.DOUBLE.fieldOf("strength").forGetter(Echo::strength)
                ).apply(i, Echo::new)
            );
            /**
             * Wire order force, potency, strength; composite rebuilds through the canonical
             * constructor.
             */
            public static final StreamCodec<RegistryFriendlyByteBuf, Echo> PACKET_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Echo::force,
                ByteBufCodecs.INT, Echo::potency,
                ByteBufCodecs.DOUBLE, Echo::strength,
                Echo::new
            );
        }

        /** A paid rung: a force and the potency paid for it. */
        public record Charged(String force, int potency) {
            /**
             * Both fields are required in saved data.
             */
            public static final Codec<Charged> CODEC = RecordCodecBuilder.create(i ->
                i.group(
                    Codec.STRING.fieldOf("force").forGetter(Charged::force),
                    Codec.INT.fieldOf("potency").forGetter(Charged::potency)
                ).apply(i, Charged::new)
            );
            /**
             * Wire order force, then potency as a fixed int.
             */
            public static final StreamCodec<RegistryFriendlyByteBuf, Charged> PACKET_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Charged::force,
                ByteBufCodecs.INT, Charged::potency,
                Charged::new
            );
        }

        /** An extra item: its id and count. */
        public record Extra(Identifier itemId, int count) {
            /**
             * The item id is saved under the key "item", not "item_id".
             */
            public static final Codec<Extra> CODEC = RecordCodecBuilder.create(i ->
                i.group(
                    Identifier.CODEC.fieldOf("item").forGetter(Extra::itemId),
                    Codec.INT.fieldOf("count").forGetter(Extra::count)
                ).apply(i, Extra::new)
            );
            /**
             * Wire order item id, then count as a fixed int.
             */
            public static final StreamCodec<RegistryFriendlyByteBuf, Extra> PACKET_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Extra::itemId,
                ByteBufCodecs.INT, Extra::count,
                Extra::new
            );
        }

        /**
         * One inscription cell: a force, its ink and an optional stamped
         * potency (-1 when none).
         */
        public record Cell(String force, int ink, int potency) {
            /**
             * Equals the marker that the two-argument constructor and the codec default store for
             * a cell without a stamped potency.
             */
            public static final int RUNG = -1;

            /** Cell without a stamped potency. */
            public Cell(String force, int ink) {
                // Fills potency with -1, which worth() treats as unset.
                this(force, ink, -1);
            }

            /** This cell's worth: the stamped potency, or the ink's potency for cells without one. */
            public int worth() {
                // Any potency above 0 wins; 0 and negatives fall back to the ink lookup. Example:
                // a cell with ink 2 and potency 5 is worth 5, while ink 2 with potency -1 or 0 is
                // worth InkPotencyManager.potency(2).
                return potency > 0 ? potency : InkPotencyManager.potency(ink);
            }

            /**
             * The explicit three-argument lambda picks the canonical constructor; a missing
             * potency key decodes as -1, the same as the two-argument constructor.
             */
            public static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                    Codec.STRING.fieldOf("force").forGetter(Cell::force),
                    Codec.INT.fieldOf("ink").forGetter(Cell::ink),
                    Codec.INT.optionalFieldOf("potency", -1).forGetter(Cell::potency)
                ).apply(instance, (f, i, p) -> new Cell(f, i, p))
            );

            /**
             * Potency is always sent, -1 included, so the client sees the same unset marker and
             * computes the same worth.
             */
            public static final StreamCodec<RegistryFriendlyByteBuf, Cell> PACKET_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Cell::force,
                ByteBufCodecs.INT, Cell::ink,
                ByteBufCodecs.INT, Cell::potency,
                Cell::new
            );
        }
    }

    // Rhabdos mode, carried as a data component
    public static final DataComponentType<Integer> RHABDOS_MODE = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rhabdos_mode"),
        DataComponentType.<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.INT)
            .build()
    );

    // Stylus mode, same principle as RHABDOS_MODE
    public static final DataComponentType<Integer> STYLUS_MODE = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "stylus_mode"),
        DataComponentType.<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.INT)
            .build()
    );

    // Whether the rhabdos is empowered
    public static final DataComponentType<Boolean> RHABDOS_EMPOWERED = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rhabdos_empowered"),
        DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build()
    );

    // Whether the rhabdos is consecrated
    public static final DataComponentType<Boolean> RHABDOS_CONSECRATED = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rhabdos_consecrated"),
        DataComponentType.<Boolean>builder()
            .persistent(Codec.BOOL)
            .networkSynchronized(ByteBufCodecs.BOOL)
            .build()
    );

    // Numen held by the item
    public static final DataComponentType<Double> NUMEN_HELD = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "numen_held"),
        DataComponentType.<Double>builder()
            .persistent(Codec.DOUBLE)
            .networkSynchronized(ByteBufCodecs.DOUBLE)
            .build()
    );

    /**
     * Plain int with no range limit in either codec.
     */
    public static final DataComponentType<Integer> MINECART_SPEED_LEVEL = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "minecart_speed_level"),
        DataComponentType.<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.INT)
            .build()
    );

    /**
     * The persistent codec rejects values outside 0 to 1 when saving or loading, while the network
     * codec sends any double, so the range is enforced on the persistent side only.
     */
    public static final DataComponentType<Double> LUCKY_FLOOR = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "lucky_floor"),
        DataComponentType.<Double>builder()
            .persistent(Codec.doubleRange(0.0, 1.0))
            .networkSynchronized(ByteBufCodecs.DOUBLE)
            .build()
    );

    // Potency glyph value
    public static final DataComponentType<Integer> GLYPH_POTENCY = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "glyph_potency"),
        DataComponentType.<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.INT)
            .build()
    );
    
    /**
     * Rift Key level.
     */
    public static final DataComponentType<Integer> RIFT_KEY_LEVEL = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_key_level"),
        DataComponentType.<Integer>builder()
            .persistent(Codec.INT)
            .networkSynchronized(ByteBufCodecs.INT)
            .build()
    );
    
    /**
     * RiftKeyWaveData -- rift wave progress.
     * - wavesCleared: Number of completed waves.
     * - totalWaves: Total waves.
     * - completed: True when all waves are completed.
     */
    public record RiftKeyWaveData(int wavesCleared, int totalWaves, boolean completed) {
        
        /** Convenience constructor that auto-computes completed */
        public RiftKeyWaveData(int wavesCleared, int totalWaves) {
            // completed is derived as wavesCleared >= totalWaves: 3 of 4 gives false, while 4 of
            // 4, 5 of 4 and 0 of 0 all give true.
            this(wavesCleared, totalWaves, wavesCleared >= totalWaves);
        }
        
        /**
         * Check if all waves are completed.
         */
        public boolean isComplete() {
            // Returns the stored flag without recomputing it from the counts, so data built with
            // the three-argument constructor, or decoded from a save lacking completed (which
            // defaults to false), can report incomplete at 4 of 4.
            return this.completed;
        }
        
        /**
         * Get the reward multiplier based on completion.
         * Partial completion gives partial rewards, e.g. with 4 waves:
         * - 0/4 waves: 10% rewards
         * - 1/4 waves: 25% rewards
         * - 2/4 waves: 40% rewards
         * - 3/4 waves: 55% rewards
         * - 4/4 waves: 100% rewards
         */
        public double getRewardMultiplier() {
            // Share paid even when no wave is cleared.
            double base = 0.10;
            // A totalWaves of 0 gives progress 0 instead of dividing by zero; progress is not
            // clamped, so 6 cleared of 4 gives 1.5.
            double progress = totalWaves > 0 ? (double) wavesCleared / totalWaves : 0;
            // Bonus for full completion
            double bonus = completed ? 0.30 : 0;
            // Worked values: 2 of 4, not completed, gives 0.10 + 0.5 * 0.6 = 0.40; 4 of 4,
            // completed, gives 0.10 + 0.6 + 0.30 = 1.00; 0 of 0 made with the two-argument
            // constructor is completed with progress 0, giving 0.40.
            return base + progress * 0.6 + bonus;
        }
        
        // === Codec / StreamCodec ===
        
        public static final Codec<RiftKeyWaveData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.INT.fieldOf("waves_cleared").forGetter(RiftKeyWaveData::wavesCleared),
                Codec.INT.fieldOf("total_waves").forGetter(RiftKeyWaveData::totalWaves),
                Codec.BOOL.optionalFieldOf("completed", false).forGetter(RiftKeyWaveData::completed)
            ).apply(instance, RiftKeyWaveData::new)
        );
        
        /**
         * Sends completed as stored instead of recomputing it, since composite calls the
         * three-argument canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RiftKeyWaveData> PACKET_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, RiftKeyWaveData::wavesCleared,
            ByteBufCodecs.INT, RiftKeyWaveData::totalWaves,
            ByteBufCodecs.BOOL, RiftKeyWaveData::completed,
            RiftKeyWaveData::new
        );
    }
    
    // Rift Key wave progress component
    public static final DataComponentType<RiftKeyWaveData> RIFT_KEY_WAVE = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_key_wave"),
        DataComponentType.<RiftKeyWaveData>builder()
            .persistent(RiftKeyWaveData.CODEC)
            .networkSynchronized(RiftKeyWaveData.PACKET_CODEC)
            .build()
    );

    /**
     * Backed by MobLootData's codecs; RIFT_KEY_CHEST_LOOT below reuses the same type and codecs
     * under another id, so the two are separate components with one data shape.
     */
    public static final DataComponentType<MobLootData> MOB_LOOT = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "mob_loot"),
        DataComponentType.<MobLootData>builder()
            .persistent(MobLootData.CODEC)
            .networkSynchronized(MobLootData.PACKET_CODEC)
            .build()
    );
    
    // Rift chest loot storage
    public static final DataComponentType<MobLootData> RIFT_KEY_CHEST_LOOT = Reg.register(
        BuiltInRegistries.DATA_COMPONENT_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_key_chest_loot"),
        DataComponentType.<MobLootData>builder()
            .persistent(MobLootData.CODEC)
            .networkSynchronized(MobLootData.PACKET_CODEC)
            .build()
    );
    
    /**
     * Calling this forces the class to initialize, which runs every Reg.register call above in
     * declaration order; later calls do nothing more, since static initializers run only once.
     */
    public static void register() {
        // Components are registered via static initialization
    }
}
