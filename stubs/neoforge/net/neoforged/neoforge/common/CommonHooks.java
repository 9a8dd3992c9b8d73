// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.common;

import java.util.Collection;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Called by the vanilla stand-ins where the game posts NeoForge's common events (CONTRACT seam 3).
public final class CommonHooks {
    private CommonHooks() {}

    public static void onServerTick(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    public static void onLevelTick(Level level) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
    }

    public static void onServerStarted(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void onServerStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public static void onPlayerLoggedIn(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public static void onPlayerLoggedOut(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public static void onPlayerClone(ServerPlayer newPlayer, ServerPlayer oldPlayer, boolean wasDeath) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(newPlayer, oldPlayer, wasDeath));
    }

    /** Null lets the interaction go on as usual; otherwise the result a listener chose. */
    public static InteractionResult onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        return e.isCanceled() ? e.getCancellationResult() : null;
    }

    /** Null lets the interaction go on as usual; otherwise the result a listener chose. */
    public static InteractionResult onEntityInteract(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, target));
        return e.isCanceled() ? e.getCancellationResult() : null;
    }

    /** False when a listener cancelled the break. */
    public static boolean onBlockBreak(Level level, BlockPos pos, BlockState state, Player player) {
        return !NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled();
    }

    /** The speed listeners settled on; 0 (no progress) when one cancelled. */
    public static float getBreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
        PlayerEvent.BreakSpeed e = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player, state, original, pos));
        return e.isCanceled() ? 0f : e.getNewSpeed();
    }

    /** False when a listener cancelled the join. */
    public static boolean onEntityJoinLevel(Entity entity, Level level) {
        return !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, level)).isCanceled();
    }

    public static void onEntityLeaveLevel(Entity entity, Level level) {
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, level));
    }

    public static void onLivingDamagePost(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(entity, source, originalDamage, newDamage));
    }

    /** False when a listener cancelled the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource source) {
        return !NeoForge.EVENT_BUS.post(new LivingDeathEvent(entity, source)).isCanceled();
    }

    /** False when a listener cancelled the conversion of entity into outcome (LivingConversionEvent.Pre). */
    public static boolean canLivingConvert(LivingEntity entity, EntityType<?> outcome) {
        return !NeoForge.EVENT_BUS.post(new LivingConversionEvent.Pre(entity, outcome)).isCanceled();
    }

    /** Once outcome has replaced entity (LivingConversionEvent.Post). */
    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) {
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(entity, outcome));
    }

    /** False when a listener cancelled the drops (none are spawned); otherwise spawn what is left in drops. */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        return !NeoForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops)).isCanceled();
    }

    public static void onChunkLoad(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, chunk.getLevel()));
    }

    public static void onChunkUnload(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, chunk.getLevel()));
    }

    /** The listeners the mods add to a server data reload, in the order they were added. */
    public static Map<Identifier, PreparableReloadListener> onAddServerReloadListeners() {
        return NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners();
    }

    /** The server's tags after a data reload (TagsUpdatedEvent, cause SERVER_DATA_LOAD). */
    public static void onTagsUpdated(RegistryAccess registries) {
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registries, false));
    }

    /** The data sync to one player (login) or, with a null player, to all of them (after a reload). */
    public static OnDatapackSyncEvent onDatapackSync(PlayerList playerList, ServerPlayer player) {
        return NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, player));
    }

    /** The table as listeners left it; null when one cancelled (the table is dropped). */
    public static LootTable loadLootTable(HolderLookup.Provider registries, Identifier id, LootTable table) {
        LootTableLoadEvent e = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(registries, id, table));
        return e.isCanceled() ? null : e.getTable();
    }
}
