package com.melvinia;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.block.ModBlocks;
import com.melvinia.client.model.BlockLayers;
import java.util.*;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import org.junit.jupiter.api.Test;

/** J54: the client's resources give every block and item of the mod its blockstate, models, item definition and textures, join the mod's
 *  tints, properties and model type to items, and leave the cutout blocks' textures unmipped. */
class J54ClientResourcesTest extends GameTest {
    ResourceManager assets = game.minecraft.getResourceManager();

    @Test
    void everyBlockAndItemHasItsResourcesAndTheCutoutTexturesAreUnmipped() {
        // Each block's blockstate and each item's definition, and the models they name.
        Map<Block, Set<Identifier>> blockModels = new LinkedHashMap<>();
        for (Identifier id : ids(BuiltInRegistries.BLOCK))
            blockModels.put(BuiltInRegistries.BLOCK.getValue(id), strings(json(id.withPath("blockstates/" + id.getPath() + ".json")), "model"));
        Set<Identifier> models = new HashSet<>();
        blockModels.values().forEach(models::addAll);
        List<JsonElement> definitions = new ArrayList<>();
        for (Identifier id : ids(BuiltInRegistries.ITEM)) {
            JsonElement definition = json(id.withPath("items/" + id.getPath() + ".json"));
            models.addAll(strings(definition, "model"));
            definitions.add(definition);
        }
        assets.listResources("items", f -> !f.getNamespace().equals("melvinia")).keySet().forEach(f -> definitions.add(json(f))); // the mod's bow
        // Each model of the mod exists, and so does every texture it (or a parent of the mod) names, as does each particle's.
        Map<Identifier, Set<Identifier>> textures = new HashMap<>();
        for (Identifier model : models) textures.put(model, texturesOf(model));
        for (Identifier particle : assets.listResources("particles", f -> true).keySet())
            for (Identifier texture : strings(json(particle), "textures"))
                assertTrue(assets.getResource(texture.withPath("textures/particle/" + texture.getPath() + ".png")).isPresent(), texture.toString());

        // Each tint, property and item model type the client registers is named by an item definition; each the definitions name is registered.
        Set<Identifier> registered = new HashSet<>(game.posted(RegisterColorHandlersEvent.ItemTintSources.class).getCodecs().keySet());
        registered.addAll(game.posted(RegisterConditionalItemModelPropertyEvent.class).getCodecs().keySet());
        registered.addAll(game.posted(RegisterRangeSelectItemModelPropertyEvent.class).getCodecs().keySet());
        registered.addAll(game.posted(RegisterItemModelsEvent.class).getCodecs().keySet());
        Set<Identifier> named = new HashSet<>();
        for (JsonElement definition : definitions) {
            named.addAll(strings(definition, "type"));
            named.addAll(strings(definition, "property"));
        }
        named.removeIf(id -> !id.getNamespace().equals("melvinia"));
        assertEquals(registered, named);
        // The blocks with a block tint have a model face that takes it.
        game.posted(RegisterColorHandlersEvent.BlockTintSources.class).getSources().keySet().forEach(block -> assertTrue(blockModels.get(block).stream()
                .anyMatch(m -> chain(m).toString().contains("\"tintindex\":0")), block.toString()));

        // The textures of the cutout blocks' models are unmipped; the check: a texture that no model names is mipped as usual.
        for (Block block : new Block[] {ModBlocks.INFUSION_TABLE, ModBlocks.EMPOWERED_DOOR, ModBlocks.RIFT_ALTAR, ModBlocks.ARCANE_ANVIL,
                ModBlocks.ARCANE_CAULDRON, ModBlocks.CHALK_DUST})
            for (Identifier model : blockModels.get(block)) {
                assertFalse(textures.get(model).isEmpty(), model.toString());
                textures.get(model).forEach(t -> assertTrue(BlockLayers.unmipped(t), t + " of " + block));
            }
        assertFalse(BlockLayers.unmipped(Identifier.fromNamespaceAndPath("melvinia", "misc/white")));
    }

    static List<Identifier> ids(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals("melvinia")).toList();
    }

    /** A model of the mod and its parents of the mod (each exists); a model of another namespace is the game's. */
    List<JsonObject> chain(Identifier model) {
        List<JsonObject> out = new ArrayList<>();
        for (Identifier m = model; m != null && m.getNamespace().equals("melvinia"); ) {
            JsonObject json = json(m.withPath("models/" + m.getPath() + ".json")).getAsJsonObject();
            out.add(json);
            m = json.has("parent") ? Identifier.parse(json.get("parent").getAsString()) : null;
        }
        return out;
    }

    /** The textures of the mod that a model (with its parents) names; each exists. */
    Set<Identifier> texturesOf(Identifier model) {
        Set<Identifier> out = new HashSet<>();
        for (JsonObject json : chain(model))
            if (json.has("textures"))
                json.getAsJsonObject("textures").asMap().values().stream().map(JsonElement::getAsString).filter(t -> !t.startsWith("#"))
                        .map(Identifier::parse).filter(t -> t.getNamespace().equals("melvinia")).forEach(out::add);
        out.forEach(t -> assertTrue(assets.getResource(t.withPath("textures/" + t.getPath() + ".png")).isPresent(), t + " of " + model));
        return out;
    }

    JsonElement json(Identifier file) {
        Resource resource = assets.getResource(file).orElseThrow(() -> new AssertionError("missing " + file));
        try (var reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Every string under the key anywhere in the tree, as an id (a string array's items too). */
    static Set<Identifier> strings(JsonElement tree, String key) {
        Set<Identifier> out = new HashSet<>();
        if (tree.isJsonObject()) {
            tree.getAsJsonObject().asMap().forEach((k, v) -> {
                if (k.equals(key) && v.isJsonPrimitive()) out.add(Identifier.parse(v.getAsString()));
                else if (k.equals(key) && v.isJsonArray()) v.getAsJsonArray().forEach(e -> out.add(Identifier.parse(e.getAsString())));
                else out.addAll(strings(v, key));
            });
        } else if (tree.isJsonArray()) {
            tree.getAsJsonArray().forEach(e -> out.addAll(strings(e, key)));
        }
        return out;
    }
}
