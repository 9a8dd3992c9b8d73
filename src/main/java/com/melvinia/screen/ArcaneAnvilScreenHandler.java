/*
 * Server-and-client menu for the arcane anvil, with three machine slots (item, material, output)
 * followed by the player's inventory slots. The server passes in the real container and a
 * ContainerData, and the client rebuilds the same shape from the decoded Data record plus an empty
 * three-slot container. Eleven integer properties at fixed indices carry selection, cost, flags
 * and lucky-gem timing, and every getter here reads them by index. Button clicks are forwarded to
 * the block entity, which owns the actual operations. The ghost-preview methods replay those
 * operations on a copy of the input item so the screen can show the result before it is applied.
 */
package com.melvinia.screen;

import com.melvinia.block.entity.ArcaneAnvilBlockEntity;
import com.melvinia.component.ModComponents;
import com.melvinia.sigil.SigilAttributes;
import com.melvinia.sigil.SigilSocket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArcaneAnvilScreenHandler extends AbstractContainerMenu {

    // === Slot Indices ===
    public static final int ITEM_SLOT = 0;
    public static final int MATERIAL_SLOT = 1;
    public static final int OUTPUT_SLOT = 2;

    // === Button IDs ===
    public static final int BUTTON_APPLY = 0;
    /**
     * Affix buttons use ids from 100 up to but not including 200, so id 103 selects affix index 3
     * and only indices 0 to 99 can be addressed.
     */
    public static final int BUTTON_AFFIX_BASE = 100; // 100 + index = select affix
    /**
     * Also the exclusive upper bound of the affix-button id range checked in clickMenuButton.
     */
    public static final int BUTTON_CLEAR_SELECTION = 200;

    // === Slot Positions (Screen Coordinates) ===
    public static final int ITEM_SLOT_X = 10;
    public static final int ITEM_SLOT_Y = 20;

    public static final int MATERIAL_SLOT_X = 39;
    public static final int MATERIAL_SLOT_Y = 20;

    public static final int OUTPUT_SLOT_X = 25;
    public static final int OUTPUT_SLOT_Y = 53;

    /**
     * Backing three-slot container: on the server it is the one supplied by the caller, and on the
     * client it is a fresh SimpleContainer filled by slot sync.
     */
    private final Container inventory;
    /**
     * Property indices: 0 selected affix, 1 special-type ordinal, 2 xp cost, 3 can apply, 4 has
     * applied, 5 item locked, 6 to 10 lucky-gem ticks remaining, total ticks, selected index,
     * final percent and empowered. Flag properties are read as nonzero meaning true.
     */
    private final ContainerData propertyDelegate;
    /**
     * Null when no ArcaneAnvilBlockEntity is found at the position, in which case clickMenuButton
     * rejects every button.
     */
    private final ArcaneAnvilBlockEntity blockEntity;

    // Opening data sent to the client: block position plus the synced properties
    public record Data(
            BlockPos pos,
            int selectedAffix,
            int specialTypeOrdinal,
            int xpCost,
            int canApply,
            int hasApplied,
            int itemLocked,
            int luckyGemTicksRemaining,
            int luckyGemTotalTicks,
            int luckyGemSelectedIndex,
            int luckyGemFinalPercent,
            int luckyGemEmpowered
    ) {
        /**
         * Decode must read in exactly the order encode writes: the block position first, then the
         * eleven ints in record-component order. Reordering one side alone would shift every later
         * value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> PACKET_CODEC = new StreamCodec<>() {
            @Override
            public Data decode(RegistryFriendlyByteBuf buf) {
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                int selectedAffix = buf.readInt();
                int specialTypeOrdinal = buf.readInt();
                int xpCost = buf.readInt();
                int canApply = buf.readInt();
                int hasApplied = buf.readInt();
                int itemLocked = buf.readInt();
                int luckyGemTicksRemaining = buf.readInt();
                int luckyGemTotalTicks = buf.readInt();
                int luckyGemSelectedIndex = buf.readInt();
                int luckyGemFinalPercent = buf.readInt();
                int luckyGemEmpowered = buf.readInt();
                
                // The argument order matches the record declaration, so each decoded int lands in
                // the field it was written from.
                return new Data(pos, selectedAffix, specialTypeOrdinal, xpCost, canApply, hasApplied, itemLocked,
                        luckyGemTicksRemaining, luckyGemTotalTicks, luckyGemSelectedIndex, luckyGemFinalPercent, luckyGemEmpowered);
            }
            
            @Override
            public void encode(RegistryFriendlyByteBuf buf, Data data) {
                // The position is written first because decode reads it before any of the ints.
                BlockPos.STREAM_CODEC.encode(buf, data.pos());
                buf.writeInt(data.selectedAffix());
                buf.writeInt(data.specialTypeOrdinal());
                buf.writeInt(data.xpCost());
                buf.writeInt(data.canApply());
                buf.writeInt(data.hasApplied());
                buf.writeInt(data.itemLocked());
                buf.writeInt(data.luckyGemTicksRemaining());
                buf.writeInt(data.luckyGemTotalTicks());
                buf.writeInt(data.luckyGemSelectedIndex());
                buf.writeInt(data.luckyGemFinalPercent());
                buf.writeInt(data.luckyGemEmpowered());
            }
        };
    }

    // Client-side constructor
    public ArcaneAnvilScreenHandler(int syncId, Inventory inventory, Data data) {
        // The client has no access to the server container, so it starts empty and relies on slot
        // sync to fill it. The Data values seed the properties until data-slot updates overwrite
        // them.
        this(syncId, inventory, new SimpleContainer(3), createClientPropertyDelegate(data), data.pos());
    }

    private static ContainerData createClientPropertyDelegate(Data data) {
        // Each index set here must match the index read by the corresponding getter below and the
        // layout used by the server-side ContainerData.
        SimpleContainerData delegate = new SimpleContainerData(11); // 11 properties
        delegate.set(0, data.selectedAffix());
        delegate.set(1, data.specialTypeOrdinal());
        delegate.set(2, data.xpCost());
        delegate.set(3, data.canApply());
        delegate.set(4, data.hasApplied());
        delegate.set(5, data.itemLocked());
        delegate.set(6, data.luckyGemTicksRemaining());
        delegate.set(7, data.luckyGemTotalTicks());
        delegate.set(8, data.luckyGemSelectedIndex());
        delegate.set(9, data.luckyGemFinalPercent());
        delegate.set(10, data.luckyGemEmpowered());
        return delegate;
    }

    // Server-side constructor  
    public ArcaneAnvilScreenHandler(int syncId, Inventory playerInventory, Container inventory,
            ContainerData propertyDelegate, BlockPos pos) {
        // Shared by both sides. The client reaches it through the Data constructor, so the
        // block-entity lookup below runs against whichever level the player is in.
        super(ModScreenHandlers.ARCANE_ANVIL, syncId);
        this.inventory = inventory;
        this.propertyDelegate = propertyDelegate;

        // Try to get block entity
        Level level = playerInventory.player.level();
        // Pattern-matching instanceof also handles a missing block entity, which yields null
        // rather than failing.
        if (level.getBlockEntity(pos) instanceof ArcaneAnvilBlockEntity be) {
            this.blockEntity = be;
        } else {
            this.blockEntity = null;
        }

        // Fails early if the supplied container has fewer than three slots, since the slot indices
        // below assume 0 to 2.
        checkContainerSize(inventory, 3);
        // Paired with stopOpen in removed, so each open of the container is matched by a close.
        inventory.startOpen(playerInventory.player);

        // Registers the property delegate so its values are synced to the client menu.
        this.addDataSlots(propertyDelegate);

        // === ITEM SLOT ===
        this.addSlot(new Slot(inventory, ITEM_SLOT, ITEM_SLOT_X, ITEM_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only stacks carrying CLASS_DATA are accepted, which is the same test
                // quickMoveStack uses to route items here.
                return stack.has(ModComponents.CLASS_DATA);
            }

            @Override
            public int getMaxStackSize() {
                // Limited to one item, because operations act on a single item.
                return 1;
            }
        });

        // === MATERIAL SLOT ===
        this.addSlot(new Slot(inventory, MATERIAL_SLOT, MATERIAL_SLOT_X, MATERIAL_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Non-special items are rejected outright. The two checks below then add a
                // SIGIL_DATA requirement for warp gems and sigils, since both preview paths read
                // that component from the material.
                if (!SpecialItemType.isSpecialItem(stack))
                    return false;

                // Warp Gems need the SigilData component
                if (SpecialItemType.fromStack(stack) == SpecialItemType.WARP_GEM) {
                    if (stack.get(ModComponents.SIGIL_DATA) == null)
                        return false;
                }
                // Sigils need the SigilData component to be usable
                if (SpecialItemType.fromStack(stack) == SpecialItemType.SIGIL) {
                    if (stack.get(ModComponents.SIGIL_DATA) == null)
                        return false;
                }
                return true;
            }

            @Override
            public int getMaxStackSize() {
                // Unlike the item slot, materials may stack to a full 64.
                return 64;
            }
        });

        // === OUTPUT SLOT ===
        this.addSlot(new Slot(inventory, OUTPUT_SLOT, OUTPUT_SLOT_X, OUTPUT_SLOT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The output is produced by the block entity and never accepted from the player.
                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                // Item locked: no pickup
                if (propertyDelegate.get(5) != 0)
                    return false;
                return this.hasItem();
            }
        });

        // === PLAYER INVENTORY ===
        PlayerSlots.add(playerInventory, 8, 84, this::addSlot);
    }

    // === BUTTON HANDLING ===

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Without a block entity there is nothing to act on, so every id returns false.
        if (this.blockEntity == null)
            return false;

        if (id == BUTTON_APPLY) {
            // The result of the block entity's apply operation is passed straight back as the
            // click result.
            return this.blockEntity.applyOperation(player);
        }

        if (id >= BUTTON_AFFIX_BASE && id < BUTTON_CLEAR_SELECTION) {
            int affixIndex = id - BUTTON_AFFIX_BASE;
            // An unselectable affix falls through: because the id is below 200, it does not match
            // the clear check and ends at the final false.
            if (isAffixSelectable(affixIndex)) {
                this.blockEntity.setSelectedAffix(affixIndex);
                return true;
            }
        }

        if (id == BUTTON_CLEAR_SELECTION) {
            this.blockEntity.clearSelection();
            return true;
        }

        return false;
    }

    // === GETTERS ===

    public int getSelectedAffixIndex() {
        // Returns the raw property, which can be negative; the preview and ghost checks treat
        // values below 0 as no selection.
        return this.propertyDelegate.get(0);
    }

    public SpecialItemType getSpecialType() {
        // Converts the synced ordinal back to the enum. Any out-of-range value, such as -1, maps
        // to NONE instead of throwing.
        int ordinal = this.propertyDelegate.get(1);
        SpecialItemType[] values = SpecialItemType.values();
        if (ordinal >= 0 && ordinal < values.length) {
            return values[ordinal];
        }
        return SpecialItemType.NONE;
    }

    public int getXpCost() {
        return this.propertyDelegate.get(2);
    }

    public boolean canApply() {
        // Flag properties store 0 for false and any other value for true.
        return this.propertyDelegate.get(3) != 0;
    }

    public boolean hasAppliedOperation() {
        return this.propertyDelegate.get(4) != 0;
    }

    public boolean isItemLocked() {
        return this.propertyDelegate.get(5) != 0;
    }

    // ── Lucky Gem accessors ───────────────────────────────────────

    public int getLuckyGemTicksRemaining() {
        return this.propertyDelegate.get(6);
    }

    public int getLuckyGemTotalTicks() {
        return this.propertyDelegate.get(7);
    }

    public int getLuckyGemSelectedIndex() {
        return this.propertyDelegate.get(8);
    }

    public int getLuckyGemFinalPercent() {
        return this.propertyDelegate.get(9);
    }

    /**
     * Fraction of the lucky-gem timer already elapsed. For example, 40 total ticks with 10
     * remaining gives 1 - 10/40 = 0.75. A total of 0 or less returns 0 to avoid dividing by zero.
     */
    public float getLuckyGemProgress() {
        int total = getLuckyGemTotalTicks();
        if (total <= 0) return 0f;
        return 1f - (float) getLuckyGemTicksRemaining() / (float) total;
    }

    public boolean isLuckyGemEmpowered() {
        return this.propertyDelegate.get(10) != 0;
    }

    /**
     * True when there is a total tick count and a non-negative final percent to show.
     */
    public boolean hasLuckyGemResultToShow() {
        // A negative final percent counts as no result, even while a timer total is present.
        return getLuckyGemTotalTicks() > 0 && getLuckyGemFinalPercent() >= 0;
    }

    public boolean hasItem() {
        // Reads through the menu slot, while getItemStack below reads the container directly; both
        // address container index 0.
        return this.getSlot(ITEM_SLOT).hasItem();
    }

    public boolean hasMaterial() {
        return this.getSlot(MATERIAL_SLOT).hasItem();
    }

    public ItemStack getItemStack() {
        return this.inventory.getItem(ITEM_SLOT);
    }

    public ItemStack getOutputStack() {
        return this.inventory.getItem(OUTPUT_SLOT);
    }

    // === GHOST PREVIEW ===

    /**
     * True when the output slot is empty, the operation can be applied, both input
     * slots are populated, a special type is set and, if that type needs one, an
     * affix is selected.
     */
    public boolean shouldShowGhostPreview() {
        // The checks run cheapest first. An existing output means the real result is already
        // present, so no ghost is drawn over it.
        if (!inventory.getItem(OUTPUT_SLOT).isEmpty())
            return false;
        if (!canApply())
            return false;
        if (!hasItem() || !hasMaterial())
            return false;
        SpecialItemType type = getSpecialType();
        if (type == SpecialItemType.NONE)
            return false;
        // Types that need no affix preview as soon as the inputs are in place. The others
        // additionally need a non-negative selected index.
        if (!type.requiresAffixSelection())
            return true;

        return getSelectedAffixIndex() >= 0;
    }

    /**
     * Builds the preview item shown when {@link #shouldShowGhostPreview()} is true.
     * <p>
     * Covered operations:
     * - VOID_ORB: resets star counts and red star, and sets each modifier to its effective base value
     * - NULLIFYING_GEM: removes the selected downside affix
     * - CONSTELLATION_CORE: adds Level 4 unlock to the ghost's infusion data
     * - ECHO_GEM: writes the stored affix onto the selected affix, or takes it out with a blank gem
     * - WARP_GEM: replaces the selected affix with the sigil's attribute
     * - SIGIL: adds a charged socket on the selected affix
     * <p>
     * Other types return an unchanged copy of the input.
     */
    public ItemStack getGhostPreviewItem() {
        // All work is done on copies, so the real input stack in the container is never modified
        // by the preview.
        ItemStack source = inventory.getItem(ITEM_SLOT).copy();

        // Strip any sigil charge socket carried in on the input item.
        source.remove(ModComponents.SIGIL_SOCKET);
        if (source.isEmpty())
            return ItemStack.EMPTY;

        SpecialItemType type = getSpecialType();
        if (type == SpecialItemType.NONE)
            return ItemStack.EMPTY;

        // A second copy, so the stripped source is kept separate from the stack each simulation
        // mutates.
        ItemStack ghost = source.copy();
        switch (type) {
            case VOID_ORB -> simulateVoidOrbPreviewClient(ghost);
            case NULLIFYING_GEM -> {
                int idx = getSelectedAffixIndex();
                // A negative selection skips the simulation, and the unchanged copy is returned
                // instead.
                if (idx >= 0)
                    simulateNullifyingGemPreviewClient(ghost, idx);
            }
            case CONSTELLATION_CORE -> simulateConstellationCorePreviewClient(ghost);
            case ECHO_GEM -> {
                int idx = getSelectedAffixIndex();
                if (idx >= 0)
                    simulateEchoGemPreviewClient(ghost, idx);
            }
            case WARP_GEM -> {
                int idx = getSelectedAffixIndex();
                if (idx >= 0)
                    simulateWarpGemPreviewClient(ghost, idx);
            }
            case SIGIL -> {
                int idx = getSelectedAffixIndex();
                if (idx >= 0)
                    simulateSigilPreviewClient(ghost, idx);
            }
            default -> {
                // No local simulation — preview will render identical to input
            }
        }
        return ghost;
    }

    private void simulateVoidOrbPreviewClient(ItemStack ghost) {
        // Every star count is set to 0 while the list length is kept; for example, counts [3, 1,
        // 2] become [0, 0, 0]. The level becomes 0 and the red star becomes -1, but the Level 4
        // unlock is kept.
        ModComponents.ItemInfusionData infusion = ghost.get(ModComponents.ITEM_INFUSION);
        if (infusion != null) {
            java.util.List<Integer> zeros = new java.util.ArrayList<>();
            for (int i = 0; i < infusion.starCounts().size(); i++) zeros.add(0);
            ghost.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
                    0, zeros, infusion.level4Unlocked(), -1));
        }
        ModComponents.ClassData classData = ghost.get(ModComponents.CLASS_DATA);
        if (classData != null) {
            java.util.List<ModComponents.AttributeModifierData> stripped = new java.util.ArrayList<>();
            for (var mod : classData.modifiers()) {
                // Each modifier keeps its entry and position but takes its effective base value as
                // its current value.
                stripped.add(mod.withValue(mod.getEffectiveBaseValue()));
            }
            ghost.set(ModComponents.CLASS_DATA, classData.withModifiers(stripped));
        }
    }

    private void simulateNullifyingGemPreviewClient(ItemStack ghost, int idx) {
        // Shared helper keeps preview and server-commit paths in sync.
        ArcaneAnvilBlockEntity.removeDownside(ghost, idx);
    }

    private void simulateConstellationCorePreviewClient(ItemStack ghost) {
        ModComponents.ItemInfusionData infusion = ghost.get(ModComponents.ITEM_INFUSION);
        // An item without infusion data receives fresh data with level 0, no stars and Level 4
        // unlocked. An item already unlocked is left unchanged.
        if (infusion == null) {
            ghost.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
                    0, java.util.List.of(), true, -1));
        } else if (!infusion.isLevel4Unlocked()) {
            ghost.set(ModComponents.ITEM_INFUSION, new ModComponents.ItemInfusionData(
                    infusion.level(), infusion.starCounts(), true, infusion.redStar()));
        }
    }

    private void simulateEchoGemPreviewClient(ItemStack ghost, int idx) {
        ModComponents.ClassData classData = ghost.get(ModComponents.CLASS_DATA);
        // An out-of-range index or missing class data leaves the ghost unchanged instead of
        // throwing.
        if (classData == null || idx < 0 || idx >= classData.modifiers().size()) return;

        ModComponents.EchoGemData gemData = inventory.getItem(MATERIAL_SLOT)
                .get(ModComponents.ECHO_GEM_DATA);
        java.util.List<ModComponents.AttributeModifierData> mods =
                new java.util.ArrayList<>(classData.modifiers());

        // A gem without stored data previews taking the selected affix out through the shared
        // block-entity helper.
        if (gemData == null) {
            // Blank gem: preview taking the selected affix out.
            ArcaneAnvilBlockEntity.takeAffixOut(ghost, idx);
            return;
        }

        // Warped affixes can't be echoed; no preview change.
        var target = mods.get(idx);
        if (target.isWarped()) return;

        ModComponents.AttributeModifierData stored = gemData.storedAffix();
        // The level may be null when no block entity was found; computeInheritedValue is called
        // either way.
        net.minecraft.world.level.Level level = blockEntity != null ? blockEntity.getLevel() : null;
        // Preview uses the stored roll percent and base value.
        ArcaneAnvilBlockEntity.InheritedValue inherit =
                ArcaneAnvilBlockEntity.computeInheritedValue(
                        ghost, classData, stored.attributeId(),
                        stored.isNegative(), stored.rollPercent(), idx, level,
                        stored.baseValue());
        // The stored affix replaces the selected one. It keeps the stored operation, roll and
        // flags, takes the inherited base and value, and is marked with the origin "echoed".
        mods.set(idx, new ModComponents.AttributeModifierData(
                stored.attributeId(), inherit.baseValue(), inherit.value(),
                stored.operation(), stored.rollPercent(),
                stored.isNegative(), stored.setBonusEligible(), "echoed"));
        ghost.set(ModComponents.CLASS_DATA, classData.withModifiers(mods));
    }

    private void simulateSigilPreviewClient(ItemStack ghost, int idx) {
        ModComponents.SigilData sigil = inventory.getItem(MATERIAL_SLOT).get(ModComponents.SIGIL_DATA);
        if (sigil == null) return;
        // Only the affix index the sigil feeds on this item gets a socket, so any other selection
        // previews no change.
        if (SigilSocket.fedIndex(ghost, sigil.attributeId()) != idx) return;
        int max = SigilSocket.chargeFor(sigil.potency());
        // The preview socket is created fully charged, with current and maximum charge both set
        // from the potency.
        ghost.set(ModComponents.SIGIL_SOCKET, new ModComponents.SocketData(
                idx, sigil.attributeId(),
                SigilSocket.capped(sigil.potency()), max, max));
    }

    private void simulateWarpGemPreviewClient(ItemStack ghost, int idx) {
        ModComponents.ClassData classData = ghost.get(ModComponents.CLASS_DATA);
        if (classData == null || idx < 0 || idx >= classData.modifiers().size()) return;

        ModComponents.SigilData sigil = inventory.getItem(MATERIAL_SLOT).get(ModComponents.SIGIL_DATA);
        if (sigil == null) return;
        // An attribute id that does not resolve aborts the preview.
        Identifier newAttr = SigilAttributes.resolve(sigil.attributeId());
        if (newAttr == null) return;

        // Only one warped affix per item, and echoed affixes can't be warped.
        var target = classData.modifiers().get(idx);
        int existingWarp = classData.findWarpedIndex();
        // If another affix is already warped, warping a different index is rejected. Re-warping
        // the same index is allowed.
        if (existingWarp >= 0 && existingWarp != idx) return;
        if (target.isEchoed()) return;

        java.util.List<ModComponents.AttributeModifierData> mods =
                new java.util.ArrayList<>(classData.modifiers());
        var prev = mods.get(idx);
        net.minecraft.world.level.Level level = blockEntity != null ? blockEntity.getLevel() : null;
        // Preview keeps the selected affix's roll percent.
        ArcaneAnvilBlockEntity.InheritedValue inherit =
                ArcaneAnvilBlockEntity.computeInheritedValue(
                        ghost, classData, newAttr, false, prev.rollPercent(), idx, level, null);
        if (inherit == null) return;
        // The operation and set-bonus eligibility carry over from the replaced affix, and the
        // origin becomes "warped".
        mods.set(idx, new ModComponents.AttributeModifierData(
                newAttr, inherit.baseValue(), inherit.value(),
                prev.operation(), prev.rollPercent(),
                false, prev.setBonusEligible(), "warped"));
        ghost.set(ModComponents.CLASS_DATA, classData.withModifiers(mods));
    }

    // === AFFIX DATA ACCESS ===

    public record AffixDisplayData(
            String name, String formattedValue, double rawValue, int originalIndex, String attributeId,
            boolean isNegative, double rollPercent, AttributeModifier.Operation operation, String origin
    ) {
    }

    public List<AffixDisplayData> getAllAffixes() {
        List<AffixDisplayData> result = new ArrayList<>();

        // Check output slot first (for preview), then input slot
        ItemStack stack = inventory.getItem(OUTPUT_SLOT);
        if (stack.isEmpty()) {
            stack = inventory.getItem(ITEM_SLOT);
        }
        if (stack.isEmpty()) {
            return result;
        }

        // Read from CLASS_DATA component
        ModComponents.ClassData classData = stack.get(ModComponents.CLASS_DATA);
        if (classData == null) {
            return result;
        }

        // One entry per modifier in list order, so entry i always has originalIndex i.
        for (int i = 0; i < classData.modifiers().size(); i++) {
            ModComponents.AttributeModifierData mod = classData.modifiers().get(i);
            double value = mod.value();
            boolean isNegative = mod.isNegative();
            Identifier attrId = mod.attributeId();
            String attrIdStr = attrId.toString();

            result.add(new AffixDisplayData(
                    "",
                    "",
                    value,
                    i,
                    attrIdStr,
                    isNegative,
                    mod.rollPercent(),
                    mod.operation(),
                    mod.origin()));
        }

        return result;
    }

    public boolean isAffixSelectable(int affixIndex) {
        SpecialItemType type = getSpecialType();
        // Types that need no affix selection reject every index. This check also guards the
        // server-side click path in clickMenuButton.
        if (!type.requiresAffixSelection()) {
            return false;
        }

        // If output exists, don't allow reselection
        ItemStack output = inventory.getItem(OUTPUT_SLOT);
        if (!output.isEmpty()) {
            return false;
        }

        // If locked, don't allow reselection
        if (isItemLocked()) {
            return false;
        }

        List<AffixDisplayData> affixes = getAllAffixes();
        if (affixIndex < 0 || affixIndex >= affixes.size()) {
            return false;
        }

        AffixDisplayData affix = affixes.get(affixIndex);

        // Nullifying gems can only target negative affixes, while echo and warp gems can only
        // target non-negative ones. Lucky gems accept any in-range index.
        return switch (type) {
            case NULLIFYING_GEM -> affix.isNegative;
            case ECHO_GEM, WARP_GEM -> !affix.isNegative;
            // Only the affix the sigil feeds is selectable.
            case SIGIL -> {
                ModComponents.SigilData sigilData = inventory.getItem(MATERIAL_SLOT)
                        .get(ModComponents.SIGIL_DATA);
                // The fed index is computed against the input item rather than the affix source,
                // which may be the output. Selection is already refused while an output exists, so
                // the two agree here.
                yield sigilData != null
                        && SigilSocket.fedIndex(inventory.getItem(ITEM_SLOT),
                                sigilData.attributeId()) == affixIndex;
            }
            case LUCKY_GEM -> true;
            default -> false;
        };
    }

    /**
     * Whether the given affix row should be rendered in the affix panel, based on
     * the current special type.
     */
    public boolean shouldShowAffix(int affixIndex) {
        SpecialItemType type = getSpecialType();
        List<AffixDisplayData> affixes = getAllAffixes();
        if (affixIndex < 0 || affixIndex >= affixes.size()) return false;
        AffixDisplayData affix = affixes.get(affixIndex);
        // Visibility is looser than selectability. A sigil shows every non-negative affix even
        // though only the fed one can be selected, and types without a case show all rows.
        return switch (type) {
            case NULLIFYING_GEM -> affix.isNegative;
            case ECHO_GEM, WARP_GEM, SIGIL -> !affix.isNegative;
            case NONE -> true;
            default -> true;
        };
    }

    /**
     * True for a Chaos Orb operation that has not yet been applied, when the UI
     * should mask the real affix data.
     */
    public boolean shouldShowMystery() {
        // The mystery view ends as soon as the has-applied flag becomes nonzero.
        return getSpecialType() == SpecialItemType.CHAOS_ORB && !hasAppliedOperation();
    }

    /** Returns the red star index, or -1 if none. */
    public int getAffixRedStar() {
        // Uses the same output-then-input preference as getAllAffixes, so the star data lines up
        // with the listed affixes.
        ItemStack stack = inventory.getItem(OUTPUT_SLOT);
        if (stack.isEmpty()) {
            stack = inventory.getItem(ITEM_SLOT);
        }
        var infusion = stack.isEmpty() ? null : stack.get(ModComponents.ITEM_INFUSION);
        // Returns -1 whenever no item or no infusion data is present, or when the item has no red
        // star.
        return (infusion != null && infusion.hasRedStar()) ? infusion.redStar() : -1;
    }

    public List<Integer> getAffixStarCounts() {
        List<Integer> result = new ArrayList<>();

        ItemStack stack = inventory.getItem(OUTPUT_SLOT);
        if (stack.isEmpty()) {
            stack = inventory.getItem(ITEM_SLOT);
        }
        if (stack.isEmpty()) {
            return result;
        }

        ModComponents.ItemInfusionData infusion = stack.get(ModComponents.ITEM_INFUSION);
        if (infusion == null) {
            return result;
        }

        for (Integer starCount : infusion.starCounts()) {
            // Negative counts are clamped to 0 for display, so [-1, 2] becomes [0, 2].
            result.add(Math.max(0, starCount));
        }
        return result;
    }

    // === SHIFT-CLICK HANDLING ===

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack originalStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            originalStack = slotStack.copy();

            // Indices 0 to 2 are machine slots. Items leaving them are placed into player slots 3
            // to 38, filling from the end.
            if (index < 3) {
                // From machine slot to player inventory
                // OUTPUT SLOT: blocked while locked, notifies the slot via onQuickCraft
                if (index == OUTPUT_SLOT) {
                    // Mirrors mayPickup on the output slot: a locked output cannot be
                    // shift-clicked out either.
                    if (isItemLocked()) return ItemStack.EMPTY;
                    if (!this.moveItemStackTo(slotStack, 3, 39, true)) {
                        return ItemStack.EMPTY;
                    }
                    // Tells the output slot the stack was taken by a quick move, using the
                    // pre-move copy for comparison.
                    slot.onQuickCraft(slotStack, originalStack);
                } else {
                    if (!this.moveItemStackTo(slotStack, 3, 39, true)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else {
                // From player inventory to machine
                // Do not allow moving items into the machine while locked
                if (isItemLocked()) {
                    // While locked, the machine is skipped and items only shuffle between the
                    // first 27 player slots (3 to 29) and the last nine (30 to 38).
                    if (index < 30) {
                        if (!this.moveItemStackTo(slotStack, 30, 39, false)) {
                            return ItemStack.EMPTY;
                        }
                    } else {
                        if (!this.moveItemStackTo(slotStack, 3, 30, false)) {
                            return ItemStack.EMPTY;
                        }
                    }
                } else if (slotStack.has(ModComponents.CLASS_DATA)) {
                    // Items with CLASS_DATA go only to the item slot. The slot's mayPlace and
                    // stack size of 1 still apply during the move.
                    if (!this.moveItemStackTo(slotStack, ITEM_SLOT, ITEM_SLOT + 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (SpecialItemType.isSpecialItem(slotStack)) {
                    // Special items go to the material slot. If it refuses, for example because a
                    // warp gem lacks SIGIL_DATA, the move fails and nothing changes.
                    if (!this.moveItemStackTo(slotStack, MATERIAL_SLOT, MATERIAL_SLOT + 1, false)) {
                        return ItemStack.EMPTY;
                    }
                } // Move between player inventory slots
                else if (index < 30) {
                    if (!this.moveItemStackTo(slotStack, 30, 39, false)) {
                        return ItemStack.EMPTY;
                    }
                } else {
                    if (!this.moveItemStackTo(slotStack, 3, 30, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }

            // A fully moved stack is cleared from its source slot; a partial move only marks the
            // slot changed.
            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        // Returns a copy of the stack as it was before the move, or EMPTY when nothing moved.
        return originalStack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is delegated entirely to the backing container.
        return this.inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closes the container opened in the constructor, after the superclass has run its own
        // cleanup.
        this.inventory.stopOpen(player);
    }
}
