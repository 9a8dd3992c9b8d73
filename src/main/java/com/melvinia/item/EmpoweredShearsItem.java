package com.melvinia.item;

import net.minecraft.world.item.ShearsItem;

/**
 * Shears without durability (ModItems gives them no max damage). Loot gated on shears treats them
 * as shears through MatchToolShearMixin, and dispensers shear with them (MelviNia).
 */
public class EmpoweredShearsItem extends ShearsItem {
    public EmpoweredShearsItem(Properties props) {
        super(props);
    }
}
