// Small working replacement for DataFixerUpper: only what MelviNia calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Gson trees. A JSON null in an object reads as an absent key. */
public class JsonOps implements DynamicOps<JsonElement> {
    /**
     * Only this plain instance exists; DataFixerUpper's JsonOps also has a compressed one.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(p -> object.add(p.getFirst().getAsString(), p.getSecond()));
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON boolean is not a number here; DataFixerUpper's JsonOps reads true as 1 and false
        // as 0.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a json array: " + input);
    }

    @Override
    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(o.entrySet().stream().filter(e -> !e.getValue().isJsonNull())
                .map(e -> Pair.of(new JsonPrimitive(e.getKey()), e.getValue())));
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return out.createBoolean(p.getAsBoolean());
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            // Gson reads numbers lazily: whole numbers become int or long, the rest double.
            String text = p.getAsString();
            // DataFixerUpper instead picks the smallest fitting type: byte, short, int or long for
            // whole values, and float or double for the rest.
            if (text.matches("-?\\d+")) {
                long l = p.getAsLong();
                return l == (int) l ? out.createInt((int) l) : out.createLong(l);
            }
            return out.createDouble(p.getAsDouble());
        }
        return DynamicOps.super.convertTo(out, input);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
