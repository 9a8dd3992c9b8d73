// Stand-in for Minecraft 26.x (common side): only what the stand-in's /place calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/** An id read as a key of one registry; whether the registry holds it is asked when the command runs. */
public class ResourceKeyArgument<T> implements ArgumentType<ResourceKey<T>> {
    private final ResourceKey<? extends Registry<T>> registry;

    private ResourceKeyArgument(ResourceKey<? extends Registry<T>> registry) { this.registry = registry; }

    public static <T> ResourceKeyArgument<T> key(ResourceKey<? extends Registry<T>> registry) { return new ResourceKeyArgument<>(registry); }

    /** The characters up to the next space, as an id. */
    @Override public ResourceKey<T> parse(StringReader reader) throws CommandSyntaxException {
        // The game reads only id characters and stops at the first other one; this stub takes
        // everything up to a space and fails if that is no id.
        String rest = reader.getRemaining();
        String word = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
        Identifier id = Identifier.tryParse(word);
        if (id == null || word.isEmpty()) throw new SimpleCommandExceptionType(new LiteralMessage("Invalid id: " + word)).createWithContext(reader);
        reader.setCursor(reader.getCursor() + word.length());
        return ResourceKey.create(registry, id);
    }

    @SuppressWarnings("unchecked")
    public static Holder.Reference<Structure> getStructure(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        ResourceKey<Structure> key = context.getArgument(name, ResourceKey.class);
        return context.getSource().getServer().registryAccess().lookupOrThrow(Registries.STRUCTURE).get(key).orElseThrow(() ->
                new SimpleCommandExceptionType(new LiteralMessage(
                        Component.translatable("commands.place.structure.invalid", key.identifier().toString()).getString())).create());
    }
}
