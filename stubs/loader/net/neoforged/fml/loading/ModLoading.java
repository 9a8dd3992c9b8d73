// The loader's part (what NeoForge's loader and the game's start do): starts the mod once the agent (mixin/LoaderAgent) has applied the mixins.
package net.neoforged.fml.loading;

import java.lang.reflect.*;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.*;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.*;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.commands.*;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.*;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.*;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.*;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.*;
import net.neoforged.fml.*;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.mixin.LoaderAgent;
import net.neoforged.neoforge.client.event.*;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.*;
import net.neoforged.neoforge.event.*;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.*;

public final class ModLoading {
    // What the game's Bootstrap touches: each class registers its minecraft: entries at class init.
    private static final String[] VANILLA = {"sounds.SoundEvents", "world.level.material.Fluids", "world.effect.MobEffects",
            "world.level.block.Blocks", "world.entity.EntityTypes", "world.item.Items", "world.entity.ai.attributes.Attributes",
            "core.particles.ParticleTypes", "core.component.DataComponents", "world.level.block.entity.BlockEntityType",
            "world.inventory.MenuType", "world.item.crafting.RecipeType", "world.item.crafting.RecipeSerializers",
            "world.item.crafting.RecipeBookCategories", "world.item.CreativeModeTabs"};
    private static final IEventBus GAME = NeoForge.EVENT_BUS;
    private static Game game;

    private ModLoading() { }

    /** What the start made: both sides, the mod bus, and what each step left for tests to look at. */
    public static final class Game {
        public final IEventBus modBus = BusBuilder.builder().setExceptionHandler((b, e, l, i, t) -> { })
                .markerType(IModBusEvent.class).allowPerPhasePost().build();
        public final List<String> mods = new ArrayList<>(), subscribers = new ArrayList<>();
        /** Each start-up event as the listeners left it, by class (the last one posted of that class). */
        public final Map<Class<?>, Event> posted = new LinkedHashMap<>();
        public final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();
        public final List<Identifier> serverListeners = new ArrayList<>(), clientListeners = new ArrayList<>();
        /** Steps that threw (root cause); the start goes on past them. */
        public final Map<String, String> failures = new LinkedHashMap<>();
        public MinecraftServer server;
        public ServerLevel level;
        public ServerPlayer player;
        public Minecraft minecraft;
        public LocalPlayer clientPlayer;

        /** n game ticks: the server's tick (while it runs), then the client's. */
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                if (server.isRunning()) server.tickServer();
                minecraft.tick();
            }
        }

        @SuppressWarnings("unchecked")
        public <E extends Event> E posted(Class<E> type) { return (E) posted.get(type); }

        private <E extends Event> E post(IEventBus bus, E event) {
            step(event.getClass().getSimpleName(), () -> bus.post(event));
            posted.put(event.getClass(), event);
            return event;
        }

        private void step(String name, Runnable action) {
            try {
                action.run();
            } catch (Throwable t) {
                while (t.getCause() != null && t.getCause() != t) t = t.getCause();
                failures.merge(name, t.toString(), (a, b) -> a + "; " + b);
                org.slf4j.LoggerFactory.getLogger("ModLoading").error("{} failed", name, t);
            }
        }
    }

    /** The world folder in the game folder (an integrated server's world: saves/world). */
    public static Path worldFolder() { return FMLPaths.GAMEDIR.get().resolve("saves").resolve("world"); }

    /**
     * Starts the game once per JVM (payload types and registry entries cannot be registered twice); once its server has
     * stopped, opens the world again as the client does: a new server on the same world folder, and the player logs in.
     */
    public static synchronized Game start() {
        if (game != null && game.clientPlayer == null) throw new IllegalStateException("The start failed earlier in this JVM: " + game.failures);
        if (game != null && !game.server.isRunning()) openWorld(game);
        if (game != null) return game;
        if (!LoaderAgent.active()) throw new IllegalStateException("Mixin is not active: run with -javaagent:<the agent jar>");
        Game g = game = new Game();
        // The start option melvinia.mods names the other mods in the game (comma-separated, e.g. "accessories"); by default none.
        for (String id : System.getProperty("melvinia.mods", "").split(",")) if (!id.isBlank()) ModList.get().add(new ModContainer(id.strip(), "0.0.0"));
        constructMods(g);
        for (String c : VANILLA) g.step("bootstrap " + c, () -> load("net.minecraft." + c, true));
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        registries.sort(Comparator.comparing(r -> !r.key().equals(Registries.BLOCK))); // blocks first, as the game does
        for (Registry<?> r : registries) g.post(g.modBus, new RegisterEvent(r.key(), r));
        g.post(g.modBus, new RegisterPayloadHandlersEvent());
        g.post(g.modBus, new EntityAttributeCreationEvent()).getAttributes().forEach(DefaultAttributes::put);
        g.post(g.modBus, new ModifyDefaultComponentsEvent(BuiltInRegistries.ACCESS));
        var parameters = new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, BuiltInRegistries.ACCESS);
        for (var e : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            g.tabContents.put(e.getKey(), e.getValue().buildContents(parameters));
            g.post(g.modBus, new BuildCreativeModeTabContentsEvent(e.getKey(), g.tabContents.get(e.getKey())));
        }
        for (Field f : CreativeModeTabs.class.getFields()) { // the vanilla tabs are keys only: what is added to them is kept here
            ResourceKey<CreativeModeTab> key = get(f);
            if (g.tabContents.containsKey(key)) continue; // a registered one (the inventory's) had its event above
            g.tabContents.put(key, new ArrayList<>());
            g.post(g.modBus, new BuildCreativeModeTabContentsEvent(key, g.tabContents.get(key)));
        }
        startClient(g);
        ResourceManager data = serverData(g);
        g.step("structures", () -> loadStructures(data)); // before the tags that name them
        g.step("structure sets", () -> loadStructureSets(data));
        g.step("enchantments", () -> loadEnchantments(data));
        g.step("tags", () -> TagLoader.loadTagsForExistingRegistries(data, BuiltInRegistries.ACCESS));
        openWorld(g);
        return g;
    }

    /** The server starts on the world folder, then the player logs in. */
    private static void openWorld(Game g) {
        g.clientPlayer = null;
        startServer(g);
        g.step("login", () -> logIn(g, "Player"));
        if (g.clientPlayer == null) throw new IllegalStateException("The player could not join: " + g.failures.get("login"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void startClient(Game g) {
        Minecraft mc = g.minecraft = Minecraft.getInstance();
        IEventBus bus = g.modBus;
        g.post(bus, new RegisterMenuScreensEvent());
        g.post(bus, new EntityRenderersEvent.RegisterLayerDefinitions()).getLayerDefinitions().forEach(mc.getEntityModels()::register);
        var renderers = g.post(bus, new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach((t, p) -> mc.getEntityRenderDispatcher().register((EntityType) t, p));
        renderers.getBlockEntityRenderers().forEach((t, p) -> mc.gameRenderer.blockEntityRenderDispatcher()
                .register((BlockEntityType) t, (BlockEntityRendererProvider) p));
        g.post(bus, new RegisterParticleProvidersEvent()).getProviders().forEach((t, p) -> mc.particleEngine.register((ParticleType) t,
                p instanceof RegisterParticleProvidersEvent.SpriteParticleRegistration r ? r.create(mc.particleEngine.spritesFor(t)) : (ParticleProvider) p));
        // Kept in their events (nothing else in the stand-in client keeps them); a KeyMapping joins the list of keys when it is made.
        for (Event e : new Event[] {new RegisterKeyMappingsEvent(), new RegisterColorHandlersEvent.ItemTintSources(),
                new RegisterColorHandlersEvent.BlockTintSources(), new RegisterConditionalItemModelPropertyEvent(),
                new RegisterRangeSelectItemModelPropertyEvent(), new RegisterItemModelsEvent(), new RegisterRenderPipelinesEvent(),
                new RegisterRenderStateModifiersEvent()}) g.post(bus, e);
        g.post(bus, new RegisterPictureInPictureRenderersEvent()).getRenderers().values()
                .forEach(f -> g.step("picture renderer", () -> mc.gameRenderer.guiRenderer().addPictureRenderer(f.get())));
        g.post(bus, new RegisterFeatureRenderersEvent()).getRenderers().forEach((t, r) -> mc.gameRenderer.featureRenderDispatcher()
                .register((FeatureRendererType) t, (FeatureRenderer) r));
        var baked = new ModelBakery.BakingResult(new HashMap<>(), new HashMap<>());
        g.post(bus, new ModelEvent.ModifyBakingResult(baked));
        mc.getModelManager().apply(baked);
        ResourceManager assets = MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES);
        mc.setResourceManager(assets);
        reload(g, assets, g.post(bus, new AddClientReloadListenersEvent()).getListeners(), g.clientListeners);
    }

    private static void startServer(Game g) {
        MultiPackResourceManager data = serverData(g);
        MinecraftServer server = g.server = new MinecraftServer(data, worldFolder()); // reads loot tables, recipes, advancements; makes the overworld
        g.level = server.overworld();
        g.minecraft.setSingleplayerServer(server);
        g.serverListeners.clear();
        reload(g, data, g.post(GAME, new AddServerReloadListenersEvent()).getListeners(), g.serverListeners);
        g.post(GAME, new RegisterCommandsEvent(server.getCommands().getDispatcher(), Commands.CommandSelection.INTEGRATED,
                CommandBuildContext.simple(BuiltInRegistries.ACCESS, FeatureFlags.DEFAULT_FLAGS)));
        g.post(GAME, new TagsUpdatedEvent(BuiltInRegistries.ACCESS, false));
        g.step("server started", () -> CommonHooks.onServerStarted(server));
    }

    /** The server's data: the mods' packs, then the world's data packs on top. */
    private static MultiPackResourceManager serverData(Game g) {
        MultiPackResourceManager data = MultiPackResourceManager.fromClasspath(PackType.SERVER_DATA);
        g.step("world data packs", () -> addWorldPacks(data));
        return data;
    }

    /** The world's data packs: each folder in datapacks/ of the world folder that holds a pack.mcmeta, by name. */
    private static void addWorldPacks(MultiPackResourceManager data) {
        Path folder = worldFolder().resolve("datapacks");
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> packs = Files.list(folder)) {
            packs.filter(p -> Files.isRegularFile(p.resolve("pack.mcmeta"))).sorted().forEach(p -> data.push(new PathPackResources(
                    new PackLocationInfo("file/" + p.getFileName(), Component.literal(p.getFileName().toString()), PackSource.WORLD), p)));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The worldgen/structure registry, as the game fills it when a world loads: each file read by the codec of its "type". */
    private static void loadStructures(ResourceManager data) {
        loadRegistry(data, Registries.STRUCTURE, "worldgen/structure", (id, json) -> {
            String type = json.getAsJsonObject().get("type").getAsString();
            StructureType<?> structureType = BuiltInRegistries.STRUCTURE_TYPE.getOptional(Identifier.parse(type))
                    .orElseThrow(() -> new IllegalStateException(id + ": unknown structure type " + type));
            return structureType.codec().codec().parse(com.mojang.serialization.JsonOps.INSTANCE, json);
        });
    }

    /** The enchantment registry, as the game fills it when a world loads. */
    private static void loadEnchantments(ResourceManager data) {
        loadRegistry(data, Registries.ENCHANTMENT, "enchantment",
                (id, json) -> Enchantment.DIRECT_CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json));
    }

    /** A registry filled from data: each data/<ns>/<dir>/<path>.json decoded into the entry <ns>:<path>. */
    private static <T> void loadRegistry(ResourceManager data, ResourceKey<? extends Registry<T>> key, String dir,
            java.util.function.BiFunction<Identifier, com.google.gson.JsonElement, com.mojang.serialization.DataResult<? extends T>> decode) {
        Registry<T> registry = BuiltInRegistries.ACCESS.lookupOrThrow(key);
        FileToIdConverter files = FileToIdConverter.json(dir);
        files.listMatchingResources(data).forEach((file, resource) -> {
            Identifier id = files.fileToId(file);
            try (var reader = resource.openAsReader()) {
                Registry.register(registry, id, decode.apply(id, com.google.gson.JsonParser.parseReader(reader))
                        .getOrThrow(m -> new IllegalStateException(id + ": " + m)));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    /** The worldgen/structure_set registry: each data/<ns>/worldgen/structure_set/<path>.json, its placement's "type" random_spread. */
    private static void loadStructureSets(ResourceManager data) {
        loadRegistry(data, Registries.STRUCTURE_SET, "worldgen/structure_set", (id, json) -> {
            String type = json.getAsJsonObject().getAsJsonObject("placement").get("type").getAsString();
            if (!type.equals("minecraft:random_spread")) throw new IllegalStateException(id + ": unknown placement type " + type);
            return StructureSet.DIRECT_CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json);
        });
    }

    /** Logs a player in as the game does: the server side first, then the client handles the login. */
    private static void logIn(Game g, String name) {
        Minecraft mc = g.minecraft;
        ServerPlayer sp = g.player = new ServerPlayer(g.server, g.level, name);
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(g.server, sp);
        ClientPacketListener client = new ClientPacketListener(mc, BuiltInRegistries.ACCESS, connection::receive);
        connection.linkClient(client::receive);
        g.server.getPlayerList().placeNewPlayer(sp);
        var sync = g.post(GAME, new OnDatapackSyncEvent(g.server.getPlayerList(), sp));
        RecipeMap recipes = RecipeMap.create(g.server.getRecipeManager().getRecipes().stream()
                .filter(r -> sync.getRecipeTypesToSync().contains(r.value().getType())).toList());
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, BuiltInRegistries.ACCESS, new LevelData(), mc.particleEngine);
        LocalPlayer lp = new LocalPlayer(mc, level, client, name);
        lp.setId(sp.getId());
        lp.setPos(sp.getX(), sp.getY(), sp.getZ());
        level.addFreshEntity(lp);
        mc.login(client, level, lp, new MultiPlayerGameMode(mc, client));
        g.clientPlayer = lp;
        mc.execute(() -> GAME.post(new TagsUpdatedEvent(BuiltInRegistries.ACCESS, true))); // what the sync packets bring
        mc.execute(() -> GAME.post(new RecipesReceivedEvent(sync.getRecipeTypesToSync(), recipes)));
    }

    /** One reload: every listener prepares, then (past the barrier) each applies, in the order they were added. */
    private static void reload(Game g, ResourceManager resources, Map<Identifier, PreparableReloadListener> listeners, List<Identifier> run) {
        List<Runnable> release = new ArrayList<>();
        var barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                CompletableFuture<T> f = new CompletableFuture<>();
                release.add(() -> f.complete(value));
                return f;
            }
        };
        var state = new PreparableReloadListener.SharedState(resources);
        Map<Identifier, CompletableFuture<Void>> running = new LinkedHashMap<>();
        listeners.forEach((id, l) -> g.step("reload " + id, () -> running.put(id, l.reload(state, Runnable::run, barrier, Runnable::run))));
        release.forEach(Runnable::run);
        running.forEach((id, f) -> g.step("reload " + id, () -> {
            f.join();
            run.add(id);
        }));
    }

    /** Constructs the @Mod classes (every-side ones first) with the mod bus; registers the @EventBusSubscriber classes. */
    private static void constructMods(Game g) {
        Map<String, Map<String, Object>> mods = new TreeMap<>();
        for (Path root : roots()) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) scan(g, Files.readAllBytes(f), mods);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        mods.entrySet().stream().sorted(Comparator.comparing(e -> e.getValue().containsKey("dist"))).forEach(e -> g.step("construct " + e.getKey(), () -> {
            Constructor<?> c = load(e.getKey(), false).getConstructors()[0];
            Object[] args = Stream.of(c.getParameterTypes()).map(t -> t == IEventBus.class ? g.modBus : t == Dist.class ? Dist.CLIENT
                    : t == ModContainer.class ? ModList.get().getModContainerById((String) e.getValue().get("value")).orElseThrow() : null).toArray();
            try {
                c.newInstance(args);
            } catch (ReflectiveOperationException x) {
                throw new RuntimeException(x instanceof InvocationTargetException i ? i.getCause() : x);
            }
            g.mods.add(e.getKey());
        }));
        for (String cls : g.subscribers) g.step("subscribe " + cls, () -> subscribe(g, load(cls, false)));
    }

    /** Reads one class file with ASM (without loading it) for @Mod and @EventBusSubscriber whose dist includes the client. */
    @SuppressWarnings("unchecked")
    private static void scan(Game g, byte[] bytes, Map<String, Map<String, Object>> mods) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        for (AnnotationNode a : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
            boolean mod = a.desc.equals("Lnet/neoforged/fml/common/Mod;");
            if (!mod && !a.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) continue;
            Map<String, Object> values = new HashMap<>();
            for (int i = 0; a.values != null && i < a.values.size(); i += 2) values.put((String) a.values.get(i), a.values.get(i + 1));
            Object dist = values.get(mod ? "dist" : "value"); // enum arrays: {descriptor, name} pairs
            if (dist != null && ((List<String[]>) dist).stream().noneMatch(d -> d[1].equals("CLIENT"))) continue; // one JVM plays the client
            if (mod) mods.put(node.name.replace('/', '.'), values);
            else g.subscribers.add(node.name.replace('/', '.'));
        }
    }

    /** Each static @SubscribeEvent method goes on the mod bus when its event is a mod-bus event, else on the game bus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Game g, Class<?> cls) {
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class type = m.getParameterTypes()[0];
            m.setAccessible(true);
            Consumer<Event> call = e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    throw new RuntimeException(x.getCause());
                }
            };
            (IModBusEvent.class.isAssignableFrom(type) ? g.modBus : GAME).addListener(s.priority(), s.receiveCanceled(), type, call);
        }
    }

    /** The classpath roots (directories or jars) holding a mod, found as NeoForge does by their mods.toml. */
    private static List<Path> roots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (var url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String s = url.toURI().toString();
                roots.add(s.startsWith("jar:") ? FileSystems.newFileSystem(Path.of(URI.create(s.substring(4, s.indexOf("!/"))))).getPath("/")
                        : Path.of(url.toURI()).getParent().getParent());
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot find the mods on the classpath", e);
        }
        return roots;
    }

    private static Class<?> load(String name, boolean init) {
        try {
            return Class.forName(name, init, ModLoading.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Field f) {
        try {
            return (T) f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The example: the start (the update check answered by the stand-in server), 20 ticks, a short account, then /stop from the console. */
    public static void main(String[] args) throws java.io.IOException {
        try (var updates = updateserver.UpdateServer.pointSettingsAt(FMLPaths.CONFIGDIR.get().resolve("melvinia/settings.json"), "0.9.93")) {
            Game g = start();
            g.tick(20);
            Report.print(g);
            g.server.getCommands().performPrefixedCommand(g.server.createCommandSourceStack(), "/stop");
            g.tick(1); // the client handles its disconnect
            Report.printStop(g);
        }
    }
}
