/*
 * Sends scan rendering and card tick, render and push calls to one of two implementations, chosen
 * by the sci-fi flag from SettingsManager, which is read again on every call. When the flag is
 * true the Classic implementations are used; otherwise DiscoveryCards and DiscoveryReticleRenderer
 * are. Release, clear and reset calls go to both implementations, so no state from either style is
 * left behind.
 */
package com.melvinia.client;

import com.melvinia.client.render.ClassicScanRenderer;
import com.melvinia.client.render.DiscoveryReticleRenderer;
import com.melvinia.config.SettingsManager;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * Routes each scan and card call to the active art style. Every method
 * reads the style choice via {@link #sciFi()} and forwards to either the
 * classic or the reticle implementation.
 */
public final class DiscoveryLook {

    private DiscoveryLook() {}

    /**
     * Because the setting is read on each call, a style change takes effect on the next call with
     * no re-registration.
     */
    private static boolean sciFi() { return SettingsManager.isSciFiStyle(); }

    public static void renderScan(WorldRenderContext ctx) {
        if (sciFi()) ClassicScanRenderer.render(ctx);
        else DiscoveryReticleRenderer.render(ctx);
    }

    /** Stop highlighting the current scan (either style). */
    public static void releaseScan() {
        // Both renderers are released because a scan may have been started under either style.
        DiscoveryReticleRenderer.release();
        ClassicScanRenderer.release();
    }

    public static void cardsTick(Minecraft mc) {
        if (sciFi()) ClassicDiscoveryCards.tick(mc);
        else DiscoveryCards.tick(mc);
    }

    public static void cardsRender(GuiGraphicsExtractor g, DeltaTracker t) {
        if (sciFi()) ClassicDiscoveryCards.render(g, t);
        else DiscoveryCards.render(g, t);
    }

    public static void cardsClearAll() {
        DiscoveryCards.clearAll();
        ClassicDiscoveryCards.clearAll();
    }

    public static void pushItems(Item scanned, List<Item> derived, int[] paid) {
        if (sciFi()) ClassicDiscoveryCards.pushItems(scanned, derived, paid);
        else DiscoveryCards.pushItems(scanned, derived, paid);
    }

    /**
     * Builds one CardData from the payload and hands it to the active style; an id that fails to
     * parse or is not a registered entity type produces no card.
     */
    public static void pushMob(Minecraft mc, DiscoveryPayloads.DiscoverySyncPayload p, int unlocked) {
        Identifier rk = Identifier.tryParse(p.newMob());
        if (rk == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rk)) return;
        CardData data = new CardData(BuiltInRegistries.ENTITY_TYPE.getValue(rk).getDescription(),
                Math.max(1, unlocked), p.numen(), p.source(),
                p.health(), p.attack(), p.ability(), p.regenPerSec(),
                p.newStudies(), p.insight(), p.page(),
                p.paidLesser(), p.paidPure(), p.paidGreater(), p.paidXp());
        if (sciFi()) ClassicDiscoveryCards.pushMob(mc, p.newMob(), data);
        else DiscoveryCards.pushMob(mc, p.newMob(), data);
    }

    /** Art style flipped at runtime: drop in-flight visuals of the old look. */
    public static void onStyleChanged() {
        // Cards of both styles are cleared first, then both scan renderers are reset, so nothing
        // drawn in the old look survives the switch.
        cardsClearAll();
        DiscoveryReticleRenderer.reset();
        ClassicScanRenderer.reset();
    }
}
