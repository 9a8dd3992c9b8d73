package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.melvinia.book.BookLoader;
import com.melvinia.network.RiftLootPreviewCache;
import com.melvinia.platform.fabric.screenhandler.v1.ExtendedScreenHandlerType;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.junit.jupiter.api.Test;

/** J02: the client half of the start leaves screens, renderers, layers, particles, the key, the receivers and the books in place. */
class J02ClientStartTest extends GameTest {

    @Test
    void theClientStartRegistersWhatTheClientShows() {
        var mc = game.minecraft;
        var lp = game.clientPlayer;
        // Each plain menu of the mod opens its screen on the client (the extended ones need the server's data: J38).
        try {
            BuiltInRegistries.MENU.entrySet().stream().filter(e -> e.getKey().identifier().getNamespace().equals("melvinia"))
                    .filter(e -> !(e.getValue() instanceof ExtendedScreenHandlerType)).forEach(e ->
                            assertTrue(MenuScreens.create(e.getValue().create(90, lp.getInventory()), mc, Component.empty()),
                                    "no screen for " + e.getKey()));
        } finally {
            mc.gui.setScreen(null);
            lp.containerMenu = lp.inventoryMenu;
        }
        // Every entity of the mod has its renderer; the model layers bake.
        var renderers = game.posted(EntityRenderersEvent.RegisterRenderers.class);
        BuiltInRegistries.ENTITY_TYPE.entrySet().stream().filter(e -> e.getKey().identifier().getNamespace().equals("melvinia"))
                .forEach(e -> assertTrue(renderers.getEntityRenderers().containsKey(e.getValue()), "no renderer for " + e.getKey()));
        assertTrue(renderers.getBlockEntityRenderers().keySet().stream()
                .anyMatch(t -> BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(t).getNamespace().equals("melvinia")));
        var layers = game.posted(EntityRenderersEvent.RegisterLayerDefinitions.class).getLayerDefinitions();
        assertFalse(layers.isEmpty());
        layers.keySet().forEach(l -> assertNotNull(mc.getEntityModels().bakeLayer(l), l.toString()));
        // The six particles of the mod can be made.
        BuiltInRegistries.PARTICLE_TYPE.entrySet().stream().filter(e -> e.getKey().identifier().getNamespace().equals("melvinia"))
                .forEach(e -> assertNotNull(mc.particleEngine.createParticle((SimpleParticleType) e.getValue(), mc.level,
                        0, 80, 0, 0, 0, 0), "no particle for " + e.getKey()));
        // The panel key, the receivers (the login's loot preview arrived) and the client reload listeners (the books).
        assertTrue(game.posted(RegisterKeyMappingsEvent.class).getMappings().stream().anyMatch(k -> k.getName().equals("key.melvinia.open_panel")));
        game.tick(1); // the client handles what it was sent
        assertTrue(RiftLootPreviewCache.isPopulated(), "the loot preview sent at login reached the client");
        for (String id : new String[] {"guidebook", "packbook", "kobalos_animations"})
            assertTrue(game.clientListeners.contains(Identifier.fromNamespaceAndPath("melvinia", id)), id);
        assertFalse(BookLoader.book().categories().isEmpty(), "the guidebook was read");
        assertFalse(BookLoader.PACK.current().categories().isEmpty(), "the pack book was read");
        // The language file names every item, block, entity, effect and attribute of the mod.
        Map<Registry<?>, Function<Identifier, String>> names = Map.of(
                BuiltInRegistries.ITEM, id -> BuiltInRegistries.ITEM.getValue(id).getDescriptionId(),
                BuiltInRegistries.BLOCK, id -> BuiltInRegistries.BLOCK.getValue(id).getDescriptionId(),
                BuiltInRegistries.ENTITY_TYPE, id -> "entity.melvinia." + id.getPath(),
                BuiltInRegistries.MOB_EFFECT, id -> "effect.melvinia." + id.getPath(),
                BuiltInRegistries.ATTRIBUTE, id -> BuiltInRegistries.ATTRIBUTE.getValue(id).getDescriptionId());
        names.forEach((r, key) -> r.keySet().stream().filter(id -> id.getNamespace().equals("melvinia"))
                .forEach(id -> assertTrue(Language.getInstance().has(key.apply(id)), "no name for " + id + " in " + r.key())));
    }
}
