/*
 * Pairs a rift's UUID with the key item stack owed for it.
 */
package com.melvinia.rift;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public record OwedRiftKey(UUID riftId, ItemStack key) {}
