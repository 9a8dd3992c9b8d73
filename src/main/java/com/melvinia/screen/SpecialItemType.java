package com.melvinia.screen;

import com.melvinia.item.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Enum representing all special items that can be used with stats panel affixes.
 */
public enum SpecialItemType {

    /**
     * Normal gem: gives power.
     */
    NONE(null, false, "Normal gem: gives power"),

    /**
     * Nullifying Gem: Click a NEGATIVE affix to remove it.
     */
    NULLIFYING_GEM(ModItems.NULLIFYING_GEM, true, "Removes a negative attribute"),

    /**
     * Lucky Gem: Click any affix to reroll it.
     */
    LUCKY_GEM(ModItems.LUCKY_GEM, true, "Gives 1 attribute a new value"),

    /**
     * Chaos Orb: Rerolls all affixes but keeps the same class.
     */
    CHAOS_ORB(ModItems.CHAOS_ORB, false, "Keeps class, rerolls all attributes"),

    /**
     * Void Orb: Set item to level 0.
     */
    VOID_ORB(ModItems.VOID_ORB, false, "Resets item to level 0"),
    
    /**
     * Constellation Core: Unlocks level 4 infusion.
     */
    CONSTELLATION_CORE(ModItems.CONSTELLATION_CORE, false, "Unlocks level 4 infusion"),
    
    /**
     * Echo gem: extract or apply an affix.
     */
    ECHO_GEM(ModItems.ECHO_GEM, true, "Extract or apply an attribute"),
    
    /**
     * Warp Gem: Warp a single attribute onto gear.
     */
    WARP_GEM(ModItems.WARP_GEM, true, "Warp an attribute onto gear"),
    
    /**
     * Sigil: Set into gear that has its attribute.
     */
    SIGIL(ModItems.SIGIL, true, "Set the sigil into gear that has its attribute")
    ;

    private final Item item;
    /**
     * When true, the item acts on one affix that the player picks. When false, it acts on the
     * whole item.
     */
    private final boolean requiresAffixSelection;
    private final String description;

    SpecialItemType(Item item, boolean requiresAffixSelection, String description) {
        this.item = item;
        this.requiresAffixSelection = requiresAffixSelection;
        this.description = description;
    }

    public boolean requiresAffixSelection() {
        return requiresAffixSelection;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Determines the special item type from an ItemStack.
     * @param stack The item stack in the upgrade slot
     * @return The special item type, or NONE if it's just a normal gem
     */
    public static SpecialItemType fromStack(ItemStack stack) {
        // An empty slot counts as a normal gem rather than an error.
        if (stack.isEmpty()) {
            return NONE;
        }

        Item item = stack.getItem();
        for (SpecialItemType type : values()) {
            // NONE carries no item, so the null check keeps it from matching anything. The first
            // constant in declaration order whose item matches wins.
            if (type.item != null && type.item == item) {
                return type;
            }
        }

        return NONE;
    }

    /**
     * Checks if the given stack is any special item (not a normal gem).
     */
    public static boolean isSpecialItem(ItemStack stack) {
        // This is false for an empty stack and for any item not listed here.
        return fromStack(stack) != NONE;
    }

    /**
     * Get the appropriate button text for this item type.
     */
    public String getButtonText() {
        // A switch expression over the enum must cover every constant, so a new constant without a
        // case here fails to compile.
        return switch (this) {
            case NONE -> "Upgrade";
            case NULLIFYING_GEM -> "Remove";
            case LUCKY_GEM -> "Reroll";
            case CHAOS_ORB -> "Chaos";
            case VOID_ORB -> "Reset";
            case CONSTELLATION_CORE -> "Unlock";
            case ECHO_GEM -> "Extract";
            case WARP_GEM -> "Warp";
            case SIGIL -> "Set";
        };
    }

}
