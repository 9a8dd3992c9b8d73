// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** Text in its JSON shape: a plain string, or {"text"|"translate","with","fallback",style...,"extra"}. */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(Pair.of(fromJson(ops.convertTo(JsonOps.INSTANCE, input)), ops.empty()));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a text component: " + e.getMessage());
            }
        }

        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, toJson(input)));
        }
    };
    /**
     * Sends the JSON as a string of up to 262144 characters, while Minecraft writes components to
     * the network as NBT through its codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buf, c) -> buf.writeUtf(toJson(c).toString(), 262144),
            buf -> fromJson(JsonParser.parseString(buf.readUtf(262144))));

    private ComponentSerialization() {
    }

    public static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        if (c.getContents() instanceof TranslatableContents t) {
            o.addProperty("translate", t.getKey());
            if (t.getFallback() != null) o.addProperty("fallback", t.getFallback());
            if (t.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object a : t.getArgs()) {
                    if (a instanceof Component ac) with.add(toJson(ac));
                    else if (a instanceof Number n) with.add(n);
                    else if (a instanceof Boolean b) with.add(b);
                    else with.add(String.valueOf(a));
                }
                o.add("with", with);
            }
        } else {
            // Contents that are neither translatable nor plain text collapse to their plain string
            // here, while Minecraft keeps keybind, score, selector and NBT contents as their own
            // fields.
            o.addProperty("text", c.getContents() instanceof PlainTextContents p ? p.text() : c.getString());
        }
        // Click and hover events are neither written here nor read in fromJson, unlike Minecraft's
        // codec.
        Style s = c.getStyle();
        if (s.getColor() != null) o.addProperty("color", s.getColor().serialize());
        if (s.rawBold() != null) o.addProperty("bold", s.rawBold());
        if (s.rawItalic() != null) o.addProperty("italic", s.rawItalic());
        if (s.rawUnderlined() != null) o.addProperty("underlined", s.rawUnderlined());
        if (s.rawStrikethrough() != null) o.addProperty("strikethrough", s.rawStrikethrough());
        if (s.rawObfuscated() != null) o.addProperty("obfuscated", s.rawObfuscated());
        if (s.getInsertion() != null) o.addProperty("insertion", s.getInsertion());
        if (s.rawFont() instanceof FontDescription.Resource r) o.addProperty("font", r.id().toString());
        if (!c.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            for (Component sib : c.getSiblings()) extra.add(toJson(sib));
            o.add("extra", extra);
        }
        return o.size() == 1 && o.has("text") ? o.get("text") : o;
    }

    public static MutableComponent fromJson(JsonElement e) {
        if (e instanceof JsonPrimitive p) return Component.literal(p.getAsString());
        if (e instanceof JsonArray a) {
            MutableComponent first = fromJson(a.get(0));
            for (int i = 1; i < a.size(); i++) first.append(fromJson(a.get(i)));
            return first;
        }
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray with = o.getAsJsonArray("with");
                args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement w = with.get(i);
                    args[i] = w instanceof JsonPrimitive wp ? (wp.isNumber() ? wp.getAsNumber() : wp.isBoolean() ? (Object) wp.getAsBoolean() : wp.getAsString()) : fromJson(w);
                }
            }
            c = MutableComponent.create(new TranslatableContents(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args));
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        Style s = Style.EMPTY;
        if (o.has("color")) s = s.withColor(TextColor.parseColor(o.get("color").getAsString()).getOrThrow());
        if (o.has("bold")) s = s.withBold(o.get("bold").getAsBoolean());
        if (o.has("italic")) s = s.withItalic(o.get("italic").getAsBoolean());
        if (o.has("underlined")) s = s.withUnderlined(o.get("underlined").getAsBoolean());
        if (o.has("strikethrough")) s = s.withStrikethrough(o.get("strikethrough").getAsBoolean());
        if (o.has("obfuscated")) s = s.withObfuscated(o.get("obfuscated").getAsBoolean());
        if (o.has("insertion")) s = s.withInsertion(o.get("insertion").getAsString());
        if (o.has("font")) s = s.withFont(new FontDescription.Resource(Identifier.parse(o.get("font").getAsString())));
        c.setStyle(s);
        if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(fromJson(x));
        return c;
    }
}
