/*
 * Connects the Fabric API to the mod's own platform events and does Fabric-side item and recipe
 * setup. init registers one listener on each Fabric event it uses, and each listener re-fires the
 * matching event under com.melvinia.platform.fabric with the same arguments, so mod code
 * subscribes to those copies instead. Because Fabric events keep every registered listener, init
 * must run once, before the server fires these events; a second call would forward each event
 * twice. synchronizeRecipes does not depend on init and only marks serializers for client sync.
 */
package com.melvinia.platform;

import com.melvinia.data.LootRolls;
import com.melvinia.platform.fabric.command.v2.CommandRegistrationCallback;
import com.melvinia.platform.fabric.entity.event.v1.ServerLivingEntityEvents;
import com.melvinia.platform.fabric.entity.event.v1.ServerPlayerEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.CommonLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerChunkEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerEntityEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;
import com.melvinia.platform.fabric.event.player.PlayerBlockBreakEvents;
import com.melvinia.platform.fabric.event.player.UseBlockCallback;
import com.melvinia.platform.fabric.event.player.UseEntityCallback;
import com.melvinia.platform.fabric.loot.v3.LootTableEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.registry.FuelRegistry;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.fabricmc.fabric.api.recipe.v1.sync.RecipeSynchronization;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.storage.loot.providers.number.floats.ContextFloatProviders;
import net.minecraft.world.level.storage.loot.providers.number.floats.ResolvableFloat;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

public final class FabricBridge {
    private FabricBridge() {
    }

    // Forwards Fabric API events to the mod's own platform event layer.
    public static void init() {
        // Reads FuelRegistry when the default-component event fires, so only entries present at
        // that moment are covered; an item registered with 200 ticks gets a COOKING_FUEL component
        // with a constant burn time of 200 and the default cooking speed multiplier.
        DefaultItemComponentEvents.MODIFY.register(builder -> FuelRegistry.INSTANCE.forEach((item, ticks) -> builder.modify(item, (DataComponentMap.Builder component) -> component.set(DataComponents.COOKING_FUEL, new CookingFuel(new ResolvableInt.Constant(ticks), ResolvableFloat.fromKey(ContextFloatProviders.COOKING_DEFAULT_SPEED_MULTIPLIER))))));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.register(server -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server));
        // Fabric's level tick is forwarded as the mod's END_WORLD_TICK event.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_LEVEL_TICK.register(level -> ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STARTED.register(server -> ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(server, resources, success));
        // The generated flag Fabric passes is dropped, so the mod's CHUNK_LOAD listeners see only
        // the level and chunk.
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level));
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level));
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseAmount, amount, blocked) -> ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(entity, source, baseAmount, amount, blocked));
        net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(entity, source));
        // The alive flag is passed through unchanged to the mod's COPY_FROM listeners.
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> ServerPlayerEvents.COPY_FROM.invoker().copyFromPlayer(oldPlayer, newPlayer, alive));
        net.fabricmc.fabric.api.event.player.UseBlockCallback.EVENT.register((player, level, hand, hit) -> UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit));
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> UseEntityCallback.EVENT.invoker().interact(player, level, hand, entity, hit));
        // Asks the mod's own BEFORE listeners in turn and returns false to Fabric at the first
        // refusal, so later listeners are not consulted; with no listeners, or all agreeing, the
        // break goes ahead.
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) -> {
            for (PlayerBlockBreakEvents.Before listener : PlayerBlockBreakEvents.BEFORE.listeners()) {
                if (!listener.beforeBlockBreak(level, player, pos, state, entity)) {
                    return false;
                }
            }
            return true;
        });
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) -> {
            // Every mod AFTER listener is called; nothing here ends the loop early.
            for (PlayerBlockBreakEvents.After listener : PlayerBlockBreakEvents.AFTER.listeners()) {
                listener.afterBlockBreak(level, player, pos, state, entity);
            }
        });
        net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registry, environment));
        net.fabricmc.fabric.api.event.lifecycle.v1.CommonLifecycleEvents.TAGS_LOADED.register((access, client) -> CommonLifecycleEvents.TAGS_LOADED.invoker().onTagsLoaded(access, client));
        // The Fabric table builder and source are wrapped in the mod's own TableBuilder and
        // LootTableSource types before forwarding, so mod listeners receive the mod's types rather
        // than Fabric's.
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY.register((key, builder, source, context) -> LootTableEvents.MODIFY.invoker().modifyLootTable(key, new LootTableEvents.TableBuilder(builder), LootTableEvents.LootTableSource.of(source), context));
        // Class rolls run in their own phase, after the default drop modifications.
        Identifier lootOrder = Identifier.fromNamespaceAndPath("melvinia", "class_added_loot");
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.addPhaseOrdering(Event.DEFAULT_PHASE, lootOrder);
        // rollAll works on the stacks already in drops and never adds or removes entries, so the
        // list size stays the same.
        net.fabricmc.fabric.api.loot.v3.LootTableEvents.MODIFY_DROPS.register(lootOrder, (key, context, drops) -> LootRolls.rollAll(context, drops));
        // packetSender::sendPacket adapts Fabric's packet sender to the sending callback the mod's
        // onPlayReady expects.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.JOIN.register((handler, packetSender, server) -> ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, packetSender::sendPacket, server));
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server));
    }

    /**
     * Queues recipe sync only for serializers under the minecraft or melvinia namespace.
     * Serializers from any other namespace are skipped.
     */
    public static void synchronizeRecipes() {
        // Every registered serializer is checked, and the namespace test is an exact,
        // case-sensitive match, so for example minecraft:crafting_shaped is queued while a
        // serializer under another mod's namespace is not.
        for (RecipeSerializer<?> serializer : BuiltInRegistries.RECIPE_SERIALIZER) {
            String namespace = BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer).getNamespace();
            if (namespace.equals("minecraft") || namespace.equals("melvinia")) {
                RecipeSynchronization.synchronizeRecipeSerializer(serializer);
            }
        }
    }
}
