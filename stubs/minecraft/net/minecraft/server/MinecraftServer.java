// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The integrated server: constructed by the loader with the resource manager and the world folder (it makes the
 * overworld and reads the loot tables and recipes), then driven by tickServer(): queued tasks, each level's tick, the
 * server tick hook. It saves the players and the levels' saved data into the world folder (/save-all, the stop).
 */
public class MinecraftServer implements Executor, CommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final ResourceManager resourceManager;
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final LevelData levelData = new LevelData();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    private final StructureTemplateManager structureTemplates;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread serverThread = Thread.currentThread();
    private final PlayerList playerList;
    private ReloadableServerRegistries.Holder reloadableRegistries;
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(ResourceManager resourceManager, Path worldFolder) {
        this.resourceManager = resourceManager;
        this.worldFolder = worldFolder;
        this.playerList = new PlayerList(this);
        this.structureTemplates = new StructureTemplateManager(resourceManager, null, null, BuiltInRegistries.BLOCK);
        reloadResources();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD));
    }

    /** Re-reads the loot tables, recipes and advancements from the resource manager. */
    public void reloadResources() {
        reloadableRegistries = ReloadableServerRegistries.load(resourceManager, registryAccess());
        recipeManager.onResourceManagerReload(resourceManager);
        advancements.load(resourceManager);
    }

    /** What /reload does: the data is read again, every reload listener runs again (all prepare, then each applies), the tags are announced, then the players are sent it. */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        reloadResources();
        List<Runnable> release = new ArrayList<>();
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                CompletableFuture<T> f = new CompletableFuture<>();
                release.add(() -> f.complete(value));
                return f;
            }
        };
        var state = new PreparableReloadListener.SharedState(resourceManager);
        List<CompletableFuture<Void>> running = new ArrayList<>();
        CommonHooks.onAddServerReloadListeners().values().forEach(l -> running.add(l.reload(state, Runnable::run, barrier, Runnable::run)));
        release.forEach(Runnable::run);
        return CompletableFuture.allOf(running.toArray(CompletableFuture[]::new))
                .thenRun(() -> CommonHooks.onTagsUpdated(registryAccess())).thenRun(playerList::reloadResources);
    }

    public ResourceManager getResourceManager() { return resourceManager; }
    public RegistryAccess.Frozen registryAccess() { return BuiltInRegistries.ACCESS; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    /** The structure templates, read from data/<ns>/structure/ (there is no world folder to save them in). */
    public StructureTemplateManager getStructureManager() { return structureTemplates; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    /** Holds the dispatcher the loader fills through RegisterCommandsEvent. */
    public Commands getCommands() { return commands; }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public LevelData getWeatherData() { return levelData; }
    public int getTickCount() { return tickCount; }
    /** The world folder: each level's saved data under data/, the players under playerdata/. */
    public Path getWorldFolder() { return worldFolder; }
    public boolean isRunning() { return running; }

    /** The console: the overworld's origin, permission 4; what it is told goes to the log. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), 4, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }

    /** What /save-all and the stop save: every player's data, then each level's saved data that changed (not its chunks, entities or own data). */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : getAllLevels()) level.getDataStorage().saveAndJoin();
    }

    /** /stop: the stand-in server has no loop of its own to leave, so it stops at once. */
    public void halt() {
        if (running) stopServer();
    }

    /** The stop: the stopping hook, every player disconnected (each saved as it leaves), everything saved, then each level's chunks unloaded. */
    public void stopServer() {
        running = false;
        CommonHooks.onServerStopping(this);
        playerList.removeAll();
        saveEverything();
        for (ServerLevel level : getAllLevels()) level.unloadChunks();
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        levelData.setClearWeatherTime(clearTime);
        levelData.setRainTime(raining ? rainTime : 0);
        levelData.setThunderTime(thundering ? rainTime : 0);
        levelData.setRaining(raining);
        levelData.setThundering(thundering);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task; the next tickServer runs it (and whatever it queues in turn). */
    @Override public void execute(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    public void tickServer() { tickServer(() -> true); }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        Runnable task;
        while ((task = poll()) != null) task.run();
        levelData.tick();
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        if (tickCount % 20 == 0) for (net.minecraft.server.level.ServerPlayer player : playerList.getPlayers()) playerList.sendTime(player);
        CommonHooks.onServerTick(this);
    }

    private Runnable poll() { synchronized (tasks) { return tasks.poll(); } }
}
