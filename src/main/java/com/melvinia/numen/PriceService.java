/*
 * Builds the price list from the current recipes on a background thread, installs it on the server
 * thread, and sends it to players in parts, while clients install a table sent to them instead. A
 * shared build counter ties each build to the server that asked for it: start and reloaded take a
 * new number, stop bumps it, and a finished build installs only if its number is still the latest
 * and the same server is attached. The table, build result and server are volatile statics read
 * across threads. reloaded rebuilds only for the server that start attached.
 */
package com.melvinia.numen;

import com.melvinia.MelviNia;
import com.melvinia.numen.core.Engine;
import com.melvinia.numen.core.PriceList;
import com.melvinia.numen.core.Sources;
import com.melvinia.numen.game.GraphReader;
import com.melvinia.numen.game.PriceFiles;
import com.melvinia.numen.game.RecipeFormats;
import com.melvinia.numen.game.SourceReader;
import com.melvinia.numen.net.PriceListPayload;
import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.platform.fabric.resource.ResourceManagerHelper;
import com.melvinia.value.SummonCost;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Nullable;

/**
 * One process-wide domain service: datapack reading, price authority and network install.
 */
public final class PriceService {

    private PriceService() {
    }

    /**
     * Read by every price lookup; on a server it is the newest installed table, on a remote client
     * the last one received.
     */
    @Nullable private static volatile PriceTable table;
    @Nullable private static volatile Built built;
    @Nullable private static volatile MinecraftServer server;

    @Nullable public static PriceTable table() { return table; }
    @Nullable public static Built built() { return built; }

    public record Built(PriceList list, Sources sources, GraphReader.Read read,
                        List<String> unreadableItems, PriceTable table) {}

    /**
     * Each increment makes every earlier build number stale, so a result that finishes after a
     * newer build, or after stop, is dropped.
     */
    private static final AtomicInteger BUILDS = new AtomicInteger();
    /**
     * The number of the build behind table, handed to partsOf in join so a late joiner's parts
     * carry the same number as the broadcast did.
     */
    private static volatile int installed = 0;

    public static void register() {
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(PriceFiles.INSTANCE);
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(RecipeFormats.INSTANCE);
        PayloadTypeRegistry.playS2C().register(PriceListPayload.ID, PriceListPayload.CODEC);
    }

    /** Attach the server, make the first table and announce it to current players. */
    public static void start(MinecraftServer s) {
        server = s;
        Recipes.attach(s);
        build(s);
    }

    /** Rebuild after a data reload and notify connected players. */
    public static void reloaded(MinecraftServer s) {
        if (server == s) build(s);
    }

    public static void stop() {
        // Bumping first means a worker still running finds its number stale when its install task
        // runs, so it cannot refill the state cleared below.
        BUILDS.incrementAndGet();
        NAMED.clear();
        server = null;
        table = null;
        built = null;
        Recipes.detach();
        SummonCost.invalidate();
    }

    /** Compute price state on a daemon and install only if still the newest server build. */
    private static void build(MinecraftServer s) {
        // Taken on the calling thread, so numbers follow the order of start and reload calls.
        final int number = BUILDS.incrementAndGet();
        Thread worker = new Thread(() -> {
            Built result;
            try {
                result = compute();
            } catch (Throwable e) {
                MelviNia.LOGGER.error("[numen] the price list could not be built", e);
                return;
            }
            // Installing is posted to the server thread. If start takes number 1 and a reload
            // takes 2, and build 1 finishes last, then 1 != 2 and its result is thrown away.
            s.execute(() -> {
                if (number == BUILDS.get() && server == s) install(result, s, number);
            });
        }, "Infused Power price list");
        worker.setDaemon(true);
        worker.start();
    }

    static Built compute() {
        GraphReader.Read read = GraphReader.read(Recipes.current());
        SourceReader.Read sources = SourceReader.read(read.graph());
        PriceList list = Engine.build(read.graph(), sources.sources());
        return new Built(list, sources.sources(), read, sources.unreadable(), PriceTable.of(list));
    }

    static void install(Built result, MinecraftServer s, int number) {
        built = result;
        table = result.table();
        installed = number;
        SummonCost.invalidate();
        report(result);
        List<PriceListPayload> parts = PriceListPayload.partsOf(result.table(), number);
        for (ServerPlayer player : s.getPlayerList().getPlayers()) {
            for (PriceListPayload part : parts) ServerPlayNetworking.send(player, part);
        }
    }

    public static void join(ServerPlayer player) {
        PriceTable current = table;
        // A player joining before the first install gets nothing here; install sends to every
        // player listed at that moment.
        if (current == null) return;
        for (PriceListPayload part : PriceListPayload.partsOf(current, installed)) {
            ServerPlayNetworking.send(player, part);
        }
    }

    /**
     * Taking a number the same way build does also makes any pending build stale.
     */
    static int nextBuild() { return BUILDS.incrementAndGet(); }
    /**
     * Item ids already warned about; only stop clears it, so each item's craft gap is logged once
     * per server run rather than on every reload.
     */
    private static final Set<String> NAMED = ConcurrentHashMap.newKeySet();

    private static void report(Built result) {
        List<String> unknown = new ArrayList<>();
        // Collects class items left without an entry; only five ids are printed, so seven unknown
        // items print five followed by " and 2 more".
        for (int item = 0; item < result.list().graph().items(); item++) {
            if (result.sources().classItem(item) && result.list().entry(item) == null) {
                unknown.add(result.list().graph().id(item));
            }
        }
        if (!unknown.isEmpty()) {
            MelviNia.LOGGER.info("[numen] {} gear item{} no Numen value (no usable recipe, no priced similar item and no priced parts): {}{}",
                    unknown.size(), unknown.size() == 1 ? " has" : "s have",
                    String.join(", ", unknown.subList(0, Math.min(5, unknown.size()))),
                    unknown.size() > 5 ? " and " + (unknown.size() - 5) + " more" : "");
        }
        named("recipes could not be read and are left out of the price list",
                result.read().unreadable());
        named("items could not be read and have no price", result.unreadableItems());
        for (PriceList.WrittenAboveCraft gap : result.list().writtenAboveCraft()) {
            String id = result.list().graph().id(gap.item());
            if (!NAMED.add(id)) continue;
            MelviNia.LOGGER.warn("[numen] {} has a value of {} Numen but can be crafted for {}; summoning its parts, crafting it and draining it gains Numen",
                    id, gap.written(), gap.crafted());
        }
    }

    private static void named(String meaning, List<String> names) {
        if (names.isEmpty()) return;
        MelviNia.LOGGER.warn("[numen] {} {}: {}{}",
                names.size(), meaning,
                String.join(", ", names.subList(0, Math.min(5, names.size()))),
                names.size() > 5 ? " and " + (names.size() - 5) + " more" : "");
    }

    /**
     * Sets table only, leaving built and installed untouched; dropping client recipes and summon
     * costs makes them rebuild against the received table.
     */
    public static void installSent(PriceTable sent) {
        table = sent;
        Recipes.forgetClient();
        SummonCost.invalidate();
    }

    public static void disconnected() {
        PriceListPayload.forget();
        // Only a client with no attached server drops its table; a hosting client keeps its
        // integrated server's table.
        if (server == null) table = null;
        Recipes.forgetClient();
    }
}
