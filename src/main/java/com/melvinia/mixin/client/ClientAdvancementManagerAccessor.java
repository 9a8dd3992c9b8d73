/*
 * Exposes the client's map from each advancement holder to its progress, for other code to read.
 */
package com.melvinia.mixin.client;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAdvancements.class)
public interface ClientAdvancementManagerAccessor {
    @Accessor("progress")
    Map<AdvancementHolder, AdvancementProgress> melvinia$progresses();
}
