package com.melvinia.client.panel;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Plain data carrier with no checks; the item and identifier are kept exactly as given.
 */
record Room(String name, String value, String why, Tip tip, Item item, Identifier mk) {}
