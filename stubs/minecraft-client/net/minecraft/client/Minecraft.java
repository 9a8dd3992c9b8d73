// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.common.CommonHooks;

// The one client: its gui (screen), level, player, game mode and a task queue that tick() runs.
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver(modelManager);
    private final BlockModelResolver blockModelResolver = new BlockModelResolver(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ClientPacketListener connection;
    private ResourceManager resourceManager;
    private MinecraftServer singleplayerServer;
    private Entity cameraEntity;

    public Minecraft() {
        instance = this;
        gui = new Gui(this);
        gameRenderer = new GameRenderer(this);
        mouseHandler = new MouseHandler(this);
        keyboardHandler = new KeyboardHandler(this);
        entityRenderDispatcher = new EntityRenderDispatcher(this, entityModels);
    }

    public static Minecraft getInstance() {
        // Here the first call builds a client if none exists. Minecraft's getInstance only returns
        // the instance its constructor stored.
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public BlockModelResolver getBlockModelResolver() { return blockModelResolver; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void setResourceManager(ResourceManager manager) { resourceManager = manager; }
    public ClientPacketListener getConnection() { return connection; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(MinecraftServer server) { singleplayerServer = server; }

    public boolean hasShiftDown() { return keyboardHandler.isShiftDown(); }
    public boolean hasControlDown() { return keyboardHandler.isControlDown(); }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    // Joins a world: the connection, level and player the loader built for this login.
    public void login(ClientPacketListener connection, ClientLevel level, LocalPlayer player, MultiPlayerGameMode gameMode) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = gameMode;
        cameraEntity = null;
        ClientHooks.onLoggingIn(player);
    }

    // Leaves the world: LoggingOut while the connection is still there, the screen closed, the level's chunks unloaded,
    // then no connection, level or player.
    public void disconnect() {
        ClientHooks.onLoggingOut(player);
        gui.setScreen(null);
        level.unloadChunks();
        connection = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        cameraEntity = null;
    }

    // Runs on the next tick (never re-entrantly).
    public void execute(Runnable task) {
        // This always queues the task. Minecraft's own execute runs a task at once when it is
        // called on the client thread outside a running task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    // The game's own keys pressed since the last tick: the camera's perspective, the inventory (the creative one in creative).
    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) options.setCameraType(options.getCameraType().cycle());
        while (options.keyInventory.consumeClick())
            gui.setScreen(player.hasInfiniteMaterials() ? new CreativeModeInventoryScreen(player) : new InventoryScreen(player));
    }

    // One client tick: queued tasks and packets, the screen (or the keys), the level and its blocks' animate tick around
    // the player, sounds, then ClientTickEvent.Post.
    public void tick() {
        runAllTasks();
        // What the crosshair is on (GameRenderer.pick): the block the camera looks at, within reach.
        if (level != null && player != null) hitResult = getCameraEntity().pick(player.blockInteractionRange(), 1.0F, false);
        if (gui.screen() != null) gui.screen().tick();
        else if (player != null) handleKeybinds();
        gui.tick();
        if (level != null) {
            level.tick();
            if (player != null) level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            CommonHooks.onLevelTick(level);
        }
        soundManager.tick();
        ClientHooks.onClientTick();
    }
}
