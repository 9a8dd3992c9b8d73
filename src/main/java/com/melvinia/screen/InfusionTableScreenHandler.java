/*
 * Runs the infusion table's menu on both sides: a gem slot and an item slot, the player's
 * inventory slots after them, and 20 synced data slots holding the table's state. On the server
 * the caller passes the table's container and data. On the client a Data packet is unpacked into
 * the same slot layout. The screen reads state through the getters, and button clicks are passed
 * to the table's block entity. A static, lazily built gem table decides which items fit the gem
 * slot and resolves the boosted gem index. The item slot reads a lock flag from data slot 7.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.InfusionTableBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.data.GemData;
import com.melvinia.data.TransformationRecipes;
import com.melvinia.item.GlyphInfusion;
import com.melvinia.util.PropertyWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class InfusionTableScreenHandler extends AbstractContainerMenu {

    /**
     * These are both container indices and menu slot indices, because the two machine slots are
     * added first. quickMoveStack assumes the player slots follow at 2–28 for the main inventory
     * and 29–37 for the hotbar.
     */
    public static final int GEM_SLOT = 0;
    public static final int ITEM_SLOT = 1;
    public static final int GEM_SLOT_X = 10;
    public static final int GEM_SLOT_Y = 24;
    public static final int ITEM_SLOT_X = 34;
    public static final int ITEM_SLOT_Y = 24;

    /**
     * Whatever container the caller supplies. The client constructor passes a fresh two-slot
     * SimpleContainer that the normal menu slot sync fills.
     */
    private final Container inventory;
    /**
     * Layout: 0/1 current power, 2/3 required power, 4 item level, 5 taint, 6 last winner, 7 lock
     * flag, 8/18 gem power, 9 level-4 flag, 10 bonus percent, 11/12 ticks remaining/total, 13
     * positive affix count, 14–17 boost state, 19 verdict ordinal.
     */
    private final ContainerData propertyDelegate;
    /**
     * This is null when no InfusionTableBlockEntity is at the position. Every mutation path here
     * checks for null first, so the menu still works without one.
     */
    private final InfusionTableBlockEntity blockEntity;

    // Lazy-initialized gem data
    private static Map<String, Integer> GEM_BASE_POWER = null;
    /**
     * Cache shared by every menu instance. GEM_BASE_POWER doubles as the "already built" flag.
     * Keys are "namespace:path" strings, the same form Identifier.toString() gives, which the
     * lookups rely on. BOOSTABLE_GEMS and BOOSTABLE_GEM_NAMES are parallel lists: entry i of one
     * matches entry i of the other.
     */
    private static Map<String, String> GEM_NAMES = null;
    private static List<Identifier> BOOSTABLE_GEMS = null;
    private static List<String> BOOSTABLE_GEM_NAMES = null;

    /**
     * Clears all four caches under the class lock, so the next getter rebuilds them from GemData
     * and the current item registry. Without this call, changed gem definitions stay cached.
     */
    public static synchronized void invalidateGemData() {
        GEM_BASE_POWER = null;
        GEM_NAMES = null;
        BOOSTABLE_GEMS = null;
        BOOSTABLE_GEM_NAMES = null;
    }

    /**
     * Builds the cache in three passes, and the order matters. Gems go first because the block
     * pass looks up each block's gem power. Only plain gems enter the boostable lists, so a boost
     * index counts gems only, never blocks or essences.
     */
    private static synchronized void initializeGemData() {
        // Skip if already initialized
        if (GEM_BASE_POWER != null) return;

        // The maps are assigned to the static fields at once. All readers go through synchronized
        // getters on the same class lock, so they only see them after the build finishes.
        GEM_BASE_POWER = new HashMap<>();
        GEM_NAMES = new HashMap<>();
        // The boostable lists are gathered in locals and published only at the end, as immutable
        // copies.
        java.util.List<Identifier> boostableGems = new ArrayList<>();
        List<String> boostableGemNames = new ArrayList<>();

        // Gems
        for (GemData.GemEntry g : GemData.gems()) {
            Identifier id = Identifier.fromNamespaceAndPath(g.namespace(), g.path());
            // A gem whose item isn't in the registry is left out of every map and list, so it can
            // never be placed in the gem slot.
            if (!BuiltInRegistries.ITEM.containsKey(id)) continue;
            String key = g.namespace() + ":" + g.path();
            GEM_BASE_POWER.put(key, g.power());
            GEM_NAMES.put(key, g.displayName());
            boostableGems.add(id);
            boostableGemNames.add(g.displayName());
        }

        // Gem blocks: power scaled by blockMultiplier()
        for (GemData.BlockEntry b : GemData.blocks()) {
            // Block power is the gem's power times blockMultiplier(), truncated toward zero by the
            // int cast. For example, gem power 7 with a multiplier of 9.5 gives 66.5, stored as
            // 66.
            Identifier blockId = Identifier.fromNamespaceAndPath(b.namespace(), b.path());
            String key = b.namespace() + ":" + b.path();
            String gemKey = b.gemNamespace() + ":" + b.gemPath();
            if (!BuiltInRegistries.ITEM.containsKey(blockId)) continue;
            // If the gem pass skipped this block's gem, there is no base power to scale, so the
            // block is skipped too.
            if (!GEM_BASE_POWER.containsKey(gemKey)) continue;
            int bp = (int) (GEM_BASE_POWER.get(gemKey) * GemData.blockMultiplier());
            GEM_BASE_POWER.put(key, bp);
            GEM_NAMES.put(key, b.displayName());
        }

        // Essences
        for (GemData.EssenceEntry e : GemData.essences()) {
            // Essence keys always use the melvinia namespace, and no registry check is made.
            // HashMap.put overwrites, so an essence whose key equals an earlier gem or block key
            // replaces that value.
            String key = "melvinia:" + e.path();
            GEM_BASE_POWER.put(key, e.power());
            GEM_NAMES.put(key, e.displayName());
        }

        // List.copyOf makes the published lists unmodifiable. The maps are not copied and are
        // shared as they are.
        BOOSTABLE_GEMS = List.copyOf(boostableGems);
        BOOSTABLE_GEM_NAMES = List.copyOf(boostableGemNames);
    }

    /**
     * Each getter triggers the build on first use, or on first use after invalidateGemData, so
     * callers never receive null.
     */
    private static synchronized Map<String, Integer> getGemBasePower() {
        initializeGemData();
        return GEM_BASE_POWER;
    }

    private static synchronized List<Identifier> getBoostableGems() {
        initializeGemData();
        return BOOSTABLE_GEMS;
    }

    private static synchronized List<String> getBoostableGemNames() {
        initializeGemData();
        return BOOSTABLE_GEM_NAMES;
    }

    /**
     * Snapshot sent to the client when the menu opens. Every field except pos ends up in one or
     * two data slots via createClientPropertyDelegate.
     */
    public record Data(
        BlockPos pos,
        int power,
        int requiredPower,
        int itemLevel,
        int taint,
        int lastWinnerIndex,
        int itemLocked,
        int gemPower,
        int level4Unlocked,
        int lastBonusPercent,
        int infusionTicksRemaining,
        int infusionTotalTicks,
        int positiveAffixCount,
        int isGemBoosted,
        int boostUsesRemaining,
        int boostMultiplier,
        int boostedGemIndex
    ) {
        /**
         * Hand-written codec. decode must read exactly what encode writes, in the same order: the
         * block position, then sixteen ints. Adding a field means changing both methods and the
         * Data constructor call at the same position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> PACKET_CODEC = new StreamCodec<RegistryFriendlyByteBuf, Data>() {
            @Override
            public Data decode(RegistryFriendlyByteBuf buf) {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int power = buf.readInt();
                int requiredPower = buf.readInt();
                int itemLevel = buf.readInt();
                int taint = buf.readInt();
                int lastWinnerIndex = buf.readInt();
                int itemLocked = buf.readInt();
                int gemPower = buf.readInt();
                int level4Unlocked = buf.readInt();
                int lastBonusPercent = buf.readInt();
                int infusionTicksRemaining = buf.readInt();
                int infusionTotalTicks = buf.readInt();
                int positiveAffixCount = buf.readInt();
                int isGemBoosted = buf.readInt();
                int boostUsesRemaining = buf.readInt();
                int boostMultiplier = buf.readInt();
                int boostedGemIndex = buf.readInt();
                return new Data(pos, power, requiredPower, itemLevel, taint, lastWinnerIndex, itemLocked, gemPower, level4Unlocked, lastBonusPercent, infusionTicksRemaining, infusionTotalTicks, positiveAffixCount, isGemBoosted, boostUsesRemaining, boostMultiplier, boostedGemIndex);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, Data data) {
                BlockPos.STREAM_CODEC.encode(buf, data.pos());
                buf.writeInt(data.power());
                buf.writeInt(data.requiredPower());
                buf.writeInt(data.itemLevel());
                buf.writeInt(data.taint());
                buf.writeInt(data.lastWinnerIndex());
                buf.writeInt(data.itemLocked());
                buf.writeInt(data.gemPower());
                buf.writeInt(data.level4Unlocked());
                buf.writeInt(data.lastBonusPercent());
                buf.writeInt(data.infusionTicksRemaining());
                buf.writeInt(data.infusionTotalTicks());
                buf.writeInt(data.positiveAffixCount());
                buf.writeInt(data.isGemBoosted());
                buf.writeInt(data.boostUsesRemaining());
                buf.writeInt(data.boostMultiplier());
                buf.writeInt(data.boostedGemIndex());
            }
        };
    }

    // Constructor for client-side
    public InfusionTableScreenHandler(int syncId, Inventory playerInventory, Data data) {
        // Client path. The container starts empty, and the real stacks arrive through the standard
        // menu slot sync.
        this(syncId, playerInventory, new SimpleContainer(2), createClientPropertyDelegate(data), data.pos());
    }

    /**
     * Fills the 20-slot layout the getters read. Vanilla syncs each data slot as a 16-bit value,
     * so ints that may be larger are split across two slots. Gem power takes slots 8 and 18
     * because 9–17 were already used. Slot 19, the verdict, is not in Data and stays zero until
     * the server's data sync updates it.
     */
    private static ContainerData createClientPropertyDelegate(Data data) {
        SimpleContainerData sprop = new SimpleContainerData(20);
        sprop.set(0, PropertyWords.low(data.power()));
        sprop.set(1, PropertyWords.high(data.power()));
        sprop.set(2, PropertyWords.low(data.requiredPower()));
        sprop.set(3, PropertyWords.high(data.requiredPower()));
        sprop.set(4, data.itemLevel());
        sprop.set(5, data.taint());
        sprop.set(6, data.lastWinnerIndex());
        sprop.set(7, data.itemLocked());
        sprop.set(8, PropertyWords.low(data.gemPower()));
        sprop.set(18, PropertyWords.high(data.gemPower()));
        sprop.set(9, data.level4Unlocked());
        sprop.set(10, data.lastBonusPercent());
        sprop.set(11, data.infusionTicksRemaining());
        sprop.set(12, data.infusionTotalTicks());
        sprop.set(13, data.positiveAffixCount());
        sprop.set(14, data.isGemBoosted());
        sprop.set(15, data.boostUsesRemaining());
        sprop.set(16, data.boostMultiplier());
        sprop.set(17, data.boostedGemIndex());
        return sprop;
    }

    /**
     * The order fixes the slot indices. Data slots are registered before any slot, the gem slot
     * becomes menu slot 0 and the item slot menu slot 1, and the player inventory follows.
     */
    public InfusionTableScreenHandler(int syncId, Inventory playerInventory, Container inventory, ContainerData propertyDelegate, BlockPos blockPos) {
        super(ModScreenHandlers.INFUSION_TABLE, syncId);
        this.inventory = inventory;
        this.propertyDelegate = propertyDelegate;
        
        // Get block entity for mutations (null if none at the position)
        if (playerInventory.player.level().getBlockEntity(blockPos) instanceof InfusionTableBlockEntity ite) {
            // On the client this lookup goes to the client level. So blockEntity there is the
            // client-side instance or null, never the server's.
            this.blockEntity = ite;
        } else {
            this.blockEntity = null;
        }

        // Vanilla's checkContainerSize throws if the container has fewer than two slots. startOpen
        // is paired with stopOpen in removed.
        checkContainerSize(inventory, 2);
        inventory.startOpen(playerInventory.player);

        // Add property delegate for syncing data between server and client
        addDataSlots(propertyDelegate);

        // Gem slot (left)
        this.addSlot(new Slot(inventory, GEM_SLOT, GEM_SLOT_X, GEM_SLOT_Y) {
            // Accepts any key in the gem power table, so gem blocks and essences fit here as well
            // as plain gems.
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isValidGem(stack);
            }
        });

        // Item slot (right, aligned with gem slot row)
        // Disabled when item is locked (QoL alt panel) — blocks
        // both insert and extract.
        this.addSlot(new Slot(inventory, ITEM_SLOT, ITEM_SLOT_X, ITEM_SLOT_Y) {
            // The lock comes from data slot 7, so on the client it reflects the last synced value.
            @Override
            public boolean mayPlace(ItemStack stack) {
                if (isItemLocked()) return false; // locked items can't be replaced either
                return feedable(stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return !isItemLocked(); // can't remove item while QoL lock is active
            }

            // Allow a full stack in the item slot.
            @Override
            public int getMaxStackSize() {
                // Sets this slot's own cap to 64. The gem slot keeps the default cap.
                return 64;
            }

            @Override
            public void setByPlayer(ItemStack stack) {
                super.setByPlayer(stack);
                // Each path that changes the item slot tells the block entity: placing, taking and
                // any generic change.
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }

            @Override
            public void setChanged() {
                super.setChanged();
                if (blockEntity != null) blockEntity.onInventoryChanged();
            }
        });

        PlayerSlots.add(playerInventory, 8, 84, this::addSlot);
    }

    /** Whether the item slot is QoL-locked. */
    public boolean isItemLocked() {
        // Any nonzero value counts as locked.
        return this.propertyDelegate.get(7) != 0;
    }

    /** Whether a stack may be fed into the infusion item slot: components
     *  (class items), purity-transformable blocks and infusable glyphs. */
    static boolean feedable(ItemStack stack) {
        // Matching any one of the three checks is enough. The mere presence of the CLASS_DATA
        // component qualifies, whatever it contains.
        return stack.has(ModComponents.CLASS_DATA)
                || isTransformableBlock(stack)
                || GlyphInfusion.infusable(stack);
    }

    /**
     * Items without a registry key are rejected. Otherwise the "namespace:path" string is looked
     * up, which may trigger the cache build.
     */
    private static boolean isValidGem(ItemStack stack) {
        Identifier id = stack.typeHolder().unwrapKey()
            .map(key -> key.identifier())
            .orElse(null);
        if (id == null) return false;
        
        return getGemBasePower().containsKey(id.toString());
    }

    /**
     * Button ids come from the client. Without a block entity every button is refused. Ids 0 and 3
     * report handled no matter what the block entity did, and ids outside 0–3 return false.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (blockEntity == null) return false;
        
        switch (id) {
            case 0 -> {
                // Consume gem
                blockEntity.consumeGem(player);
                return true;
            }
            case 1 -> {
                // Upgrade item
                int result = blockEntity.performUpgrade(player);
                // A negative result from performUpgrade means failure, and false tells the
                // framework the click wasn't handled.
                return result >= 0;
            }
            case 2 -> {
                // Unlock the input item
                if (!blockEntity.isItemLocked() && !blockEntity.isInfusionInProgress()) return false;
                // The guard uses the block entity's own state rather than the synced slot. It
                // refuses only when the item is neither locked nor infusing, so an infusion in
                // progress can be unlocked.
                blockEntity.unlockItem();
                return true;
            }
            case 3 -> {
                // Consume up to 10 gems at once
                blockEntity.consumeGemBulk(player, 10);
                // The cap of 10 is passed to the block entity, which decides how many gems are
                // actually consumed.
                return true;
            }
        }
        return false;
    }

    // Power progress (0 - totalPower)
    public int getCurrentPower() {
        // Rebuilds one int from the word pair in slots 0 and 1, the same pair
        // createClientPropertyDelegate fills.
        return PropertyWords.join(propertyDelegate, 0, 1);
    }

    public int getRequiredPower() {
        return PropertyWords.join(propertyDelegate, 2, 3);
    }

    public int getItemLevel() {
        return this.propertyDelegate.get(4);
    }

    public int getTaint() {
        return this.propertyDelegate.get(5);
    }

    public int getLastWinnerIndex() {
        return this.propertyDelegate.get(6);
    }

    public int getGemPower() {
        // Gem power's second word sits in slot 18, not 9, matching how
        // createClientPropertyDelegate stores it.
        return PropertyWords.join(propertyDelegate, 8, 18);
    }

    public int getBaseGemPower() {
        // Base power of the stack now in the gem slot. Returns 0 for an empty slot, an unkeyed
        // item, or an item missing from the table.
        ItemStack gem = inventory.getItem(GEM_SLOT);
        if (gem.isEmpty()) return 0;
        Identifier id = gem.typeHolder().unwrapKey()
            .map(key -> key.identifier())
            .orElse(null);
        if (id == null) return 0;
        return getGemBasePower().getOrDefault(id.toString(), 0);
    }

    public float getGemDegradationRatio() {
        // Example: synced gem power 30 with base 40 gives 0.75. A base of zero or less returns 1.0
        // instead of dividing by zero.
        int basePower = getBaseGemPower();
        if (basePower <= 0) return 1.0F;
        return (float) getGemPower() / basePower;
    }

    public boolean isLevel4Unlocked() {
        return this.propertyDelegate.get(9) != 0;
    }

    public int getLastBonusPercent() {
        return this.propertyDelegate.get(10);
    }

    public int getInfusionTicksRemaining() {
        return this.propertyDelegate.get(11);
    }

    public int getInfusionTotalTicks() {
        return this.propertyDelegate.get(12);
    }

    public boolean isCurrentGemBoosted() {
        // Only exactly 1 counts as boosted, unlike the lock and level-4 flags, which treat any
        // nonzero value as true.
        return this.propertyDelegate.get(14) == 1;
    }

    public int getBoostUsesRemaining() {
        return this.propertyDelegate.get(15);
    }

    public float getBoostMultiplier() {
        // The value is stored in hundredths. For example, 150 gives 1.5.
        return this.propertyDelegate.get(16) / 100.0f;
    }

    public String getBoostedGemName() {
        // Slot 17 indexes the boostable gem list. An index such as -1, or one past the end, falls
        // back to "Gem".
        int index = this.propertyDelegate.get(17);
        var names = getBoostableGemNames();
        if (index >= 0 && index < names.size()) {
            return names.get(index);
        }
        return "Gem";
    }

    public Identifier getBoostedGemId() {
        int index = this.propertyDelegate.get(17);
        // Same index as getBoostedGemName, but an invalid index yields null, so callers must check
        // for it.
        var gems = getBoostableGems();
        if (index >= 0 && index < gems.size()) {
            return gems.get(index);
        }
        return null;
    }

    public boolean hasActiveBoost() {
        return getBoostUsesRemaining() > 0;
    }

    public boolean isInfusionInProgress() {
        return getInfusionTicksRemaining() > 0;
    }

    public float getPowerProgress() {
        // Example: current 300 with required 200 clamps to 1.0. A required power of zero or less
        // reports 0, not a division.
        int required = getRequiredPower();
        if (required <= 0) return 0f;
        return Math.min(1f, (float) getCurrentPower() / required);
    }

    /** The server's verdict, mirrored to the client via slot 19. */
    public InfusionTableBlockEntity.InfuseVerdict getInfuseVerdict() {
        // The value is an ordinal into InfuseVerdict.values(), so reordering that enum changes
        // what each synced number means. Out-of-range values map to NOTHING.
        int i = this.propertyDelegate.get(19);
        InfusionTableBlockEntity.InfuseVerdict[] all = InfusionTableBlockEntity.InfuseVerdict.values();
        return (i >= 0 && i < all.length) ? all[i] : InfusionTableBlockEntity.InfuseVerdict.NOTHING;
    }

    public boolean canUpgrade() {
        return getInfuseVerdict() == InfusionTableBlockEntity.InfuseVerdict.READY;
    }

    public boolean hasGem() {
        // These read the menu slots, which on the client show the synced stacks.
        return getSlot(GEM_SLOT).hasItem();
    }

    public boolean hasItem() {
        return getSlot(ITEM_SLOT).hasItem();
    }

    public int getMaxLevel() {
        // Upgrades top out at level 3, or 4 once the flag in slot 9 is set.
        return isLevel4Unlocked() ? 4 : 3;
    }

    // Get the gem ItemStack for rendering
    public net.minecraft.world.item.ItemStack getGemStack() {
        // Container index 0 is GEM_SLOT.
        return inventory.getItem(0);
    }

    // Get item affixes for display
    public java.util.List<AffixDisplayData> getItemAffixes() {
        // Applies the configured infusion decimals to AttributeFormat before formatting. Modifiers
        // flagged negative are skipped, so list positions can differ from modifier indices. For
        // example, modifiers [A, B(negative), C] yield two entries with originalIndex 0 and 2.
        com.melvinia.util.AttributeFormat.setContextDecimals(com.melvinia.config.SettingsManager.getInfusionDecimals());
        java.util.List<AffixDisplayData> list = new java.util.ArrayList<>();
        ItemStack stack = inventory.getItem(1);
        if (stack.isEmpty()) return list;

        ModComponents.ClassData classData = stack.get(com.melvinia.component.ModComponents.CLASS_DATA);
        if (classData == null) return list;

        for (int i = 0; i < classData.modifiers().size(); i++) {
            ModComponents.AttributeModifierData other = classData.modifiers().get(i);
            if (other.isNegative()) continue;
            double value = other.value();
            // This sign comes from the value itself, not the isNegative flag checked above. A kept
            // modifier with a negative value still formats as negative.
            boolean isNegative = value < 0;

            Identifier attrId = other.attributeId();
            String formattedValue = com.melvinia.util.AttributeFormat.formatValue(attrId, value, isNegative, other.operation());
            String displayName = com.melvinia.util.AttributeFormat.getDisplayName(attrId);

            // Include original index for GUI sync
            list.add(new AffixDisplayData(displayName, formattedValue, value, i, attrId.toString(), other.origin()));
        }

        return list;
    }

    // Get the item's red star status (-1 = no red star)
    public int getItemRedStar() {
        // Returns -1 when the slot is empty, the ITEM_INFUSION component is absent, or
        // hasRedStar() is false.
        ItemStack stack = inventory.getItem(1);
        ModComponents.ItemInfusionData infusionData = stack.isEmpty() ? null : stack.get(com.melvinia.component.ModComponents.ITEM_INFUSION);
        return infusionData != null && infusionData.hasRedStar() ? infusionData.redStar() : -1;
    }

    // Get per-affix star tier counts
    public java.util.List<Integer> getItemStarCounts() {
        // Returns an empty list when there is no item or no infusion data. Otherwise it returns
        // the component's list as it is.
        ItemStack stack = inventory.getItem(1);
        ModComponents.ItemInfusionData infusionData = stack.isEmpty() ? null : stack.get(com.melvinia.component.ModComponents.ITEM_INFUSION);
        return infusionData == null ? java.util.List.of() : infusionData.starCounts();
    }

    // Data class for affix display
    public record AffixDisplayData(
        String name,           // Human-readable attribute name
        String formattedValue, // Formatted value like "+10%"
        double rawValue,       // Raw numeric value
        int originalIndex,     // Original index in ClassData for GUI sync
        String attributeId,    // Attribute identifier for sync
        String origin          // Modifier origin
    ) {
        /**
         * Plain accessor returning the same value as the record's formattedValue().
         */
        public String getFormattedValue() {
            return formattedValue;
        }
    }

    // Format value for an affix during hover preview (for renderer)
    public String formatAffixValue(int affixIndex, double value) {
        // Formats a caller-supplied preview value using the attribute and operation of the
        // modifier at affixIndex. affixIndex is a position in the full modifier list, the
        // originalIndex from getItemAffixes, not a position in that method's filtered list.
        // Out-of-range indices return an empty string.
        com.melvinia.util.AttributeFormat.setContextDecimals(com.melvinia.config.SettingsManager.getInfusionDecimals());
        ItemStack stack = inventory.getItem(ITEM_SLOT);
        ModComponents.ClassData classData = stack.isEmpty() ? null : stack.get(com.melvinia.component.ModComponents.CLASS_DATA);

        if (classData == null || affixIndex < 0 || affixIndex >= classData.modifiers().size()) {
            return "";
        }

        ModComponents.AttributeModifierData mod = classData.modifiers().get(affixIndex);
        return com.melvinia.util.AttributeFormat.formatValue(mod.attributeId(), value, value < 0, mod.operation());
    }

    /**
     * Quick-move stack from one slot to another.
     * Protects locked items from being moved/dropped.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Block shift-click on item slot if locked
        if (index == 1 && isItemLocked()) {
            // A locked item can't be shift-clicked out, and returning EMPTY reports that nothing
            // moved.
            return ItemStack.EMPTY;
        }

        ItemStack itemStack = ItemStack.EMPTY;
        // index is a menu slot index, so 0 and 1 are the machine slots and 2 onward the player's
        // slots.
        Slot slot = this.slots.get(index);

        if (slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            // moveItemStackTo shrinks slotStack in place. The copy keeps the slot's contents from
            // before the move, and that copy is what gets returned.
            itemStack = slotStack.copy();

            // Passing true fills from the end of the player range, so the hotbar is tried before
            // the main inventory.
            if (index < 2) {
                // Moving from machine slots to player inventory
                if (!this.moveItemStackTo(slotStack, 2, 38, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // Moving from player inventory to machine slots
                // Check if it's a valid gem
                if (this.isValidGem(slotStack)) {
                    // The gem check comes first, so an item that is both a gem and feedable goes
                    // to the gem slot.
                    if (!this.moveItemStackTo(slotStack, 0, 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (feedable(slotStack)) {
                    // Component-type items, purity-transformable blocks and infusable
                    // glyphs all go to the item slot.
                    // Blocked while the item is QoL-locked.
                    if (isItemLocked()) return ItemStack.EMPTY;
                    // moveItemStackTo returns false only when nothing moved. A partial move still
                    // counts as success.
                    if (!this.moveItemStackTo(slotStack, 1, 2, false)) {
                        return ItemStack.EMPTY;
                    }
                } else {
                    // For other items, move between player inventory and hotbar
                    if (index < 29) {
                        // Main inventory to hotbar
                        if (!this.moveItemStackTo(slotStack, 29, 38, false)) {
                            // Items that fit neither machine slot move between the main inventory
                            // (2–28) and the hotbar (29–37).
                            return ItemStack.EMPTY;
                        }
                    } else {
                        // Hotbar to main inventory
                        if (!this.moveItemStackTo(slotStack, 2, 29, false)) {
                            return ItemStack.EMPTY;
                        }
                    }
                }
            }

            if (slotStack.isEmpty()) {
                // Emptying through setByPlayer means the item slot's override notifies the block
                // entity. A partial move goes through setChanged instead.
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        return itemStack;
    }

    /**
     * The container decides validity. On the server that is whatever rules the supplied container
     * applies.
     */
    @Override
    public boolean stillValid(Player player) {
        return this.inventory.stillValid(player);
    }

    /**
     * super.removed runs first. Then the block entity hears of the close, and stopOpen comes last
     * to balance startOpen from the constructor.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Notify the block that the screen was closed
        if (blockEntity != null) blockEntity.onScreenClosed(player);
        this.inventory.stopOpen(player);
    }

    // Data class for transformation recipe display
    public record TransformationRecipe(
        String inputName,      // Input item display name
        String outputName,     // Output item display name
        int cost,              // Power cost
        int purityCost,        // Purity cost
        int displayColor,      // Display color for output name
        String inputItemId,    // Input item ID
        String outputItemId,   // Output item ID
        String outputTooltip   // Tooltip line for the output (e.g., "Requires 50 Purity")
    ) {
        /**
         * Returns the output name, not the input name.
         */
        public String displayName() { return outputName; }
    }

    // Check if block is a transformable block (for Purity)
    private static boolean isTransformableBlock(ItemStack stack) {
        // Transformability is judged only by the registry id string, through
        // TransformationRecipes.
        Identifier id = stack.typeHolder().unwrapKey()
            .map(key -> key.identifier())
            .orElse(null);
        if (id == null) return false;

        return TransformationRecipes.isTransformable(id.toString());
    }

    // Get transformation recipe for current item
    public TransformationRecipe getTransformationRecipe() {
        // Returns null when the slot is empty, the item has no key, or no recipe matches.
        ItemStack stack = inventory.getItem(1); // ITEM_SLOT
        if (stack.isEmpty()) return null;

        Identifier id = stack.typeHolder().unwrapKey()
            .map(key -> key.identifier())
            .orElse(null);
        if (id == null) return null;

        // Glyph amplification: not a data recipe; doubles the glyph's potency.
        if (GlyphInfusion.infusable(stack)) {
            // Glyphs are checked first, so a glyph never reaches the data recipe lookup. A missing
            // potency defaults to 0. Potency 5 shows "Glyph 5" to "Glyph 10". Input and output ids
            // are the same item, and the purity cost is 0.
            int potency = stack.getOrDefault(ModComponents.GLYPH_POTENCY, 0);
            return new TransformationRecipe(
                "Glyph " + potency, "Glyph " + potency * 2, GlyphInfusion.cost(stack), 0,
                -7459998, id.toString(), id.toString(),
                "Doubles the glyph's potency");
        }

        TransformationRecipes.Recipe recipe = TransformationRecipes.findByInput(id.toString());
        if (recipe == null) return null;

        // The tooltip is empty unless the purity cost is above zero.
        String purityDesc = recipe.purityCost() > 0 ? "Requires " + recipe.purityCost() + " Purity" : "";
        return new TransformationRecipe(recipe.inputName(), recipe.outputName(), recipe.powerCost(),
            recipe.purityCost(), recipe.displayColor(), id.toString(), recipe.outputItemId(), purityDesc);
    }

    // Convenience methods for screen
    public TransformationRecipe getCurrentTransformationRecipe() {
        // Same result as getTransformationRecipe, recomputed from the slot on every call.
        return getTransformationRecipe();
    }

    public boolean hasTransformationRecipe() {
        // Builds the whole recipe just to test it for null.
        return getTransformationRecipe() != null;
    }

    // Check if current item is a transformed result
    public boolean isTransformationOutput() {
        // Checks the reverse direction: whether the current item is any recipe's output. This is
        // independent of whether it is also an input.
        ItemStack stack = inventory.getItem(1); // ITEM_SLOT
        if (stack.isEmpty()) return false;

        Identifier id = stack.typeHolder().unwrapKey()
            .map(key -> key.identifier())
            .orElse(null);
        if (id == null) return false;

        // Check if it's an output from any recipe
        return TransformationRecipes.findByOutput(id.toString()) != null;
    }
}
