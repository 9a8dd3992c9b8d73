/*
 * Brackets each parse of a loot table in ReloadableServerRegistries. At the start, the table's id
 * and its resource go to LootTableEvents.noteSource, and at the return the id is dropped with
 * forgetSource. The two injections must stay paired, so the noted source lasts only as long as
 * that one parse.
 */
package com.melvinia.mixin;

import com.melvinia.platform.fabric.loot.v3.LootTableEvents;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells LootTableEvents which pack each loot table comes from while it is parsed, so the
 * LootTableLoadEvent listener sees its real source.
 */
@Mixin(ReloadableServerRegistries.class)
public abstract class LootTableSourceMixin {

    @Inject(method = "parse", at = @At("HEAD"))
    private static void melvinia$noteSource(HolderLookup.Provider registries, Identifier id, Resource resource,
                                            CallbackInfoReturnable<LootTable> cir) {
        LootTableEvents.noteSource(id, resource);
    }

    /**
     * RETURN covers only normal returns; a parse that ends by throwing skips forgetSource for that
     * id.
     */
    @Inject(method = "parse", at = @At("RETURN"))
    private static void melvinia$forgetSource(HolderLookup.Provider registries, Identifier id, Resource resource,
                                              CallbackInfoReturnable<LootTable> cir) {
        LootTableEvents.forgetSource(id);
    }
}
