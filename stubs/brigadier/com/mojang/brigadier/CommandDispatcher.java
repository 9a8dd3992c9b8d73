// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/** The command tree (literals and arguments). Nodes whose requires() refuses the source are invisible to it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds (or merges) a top-level literal. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = parse(root, reader, source, null);
        if (reader.canRead()) {
            String message = context == null ? "Unknown or incomplete command" : "Incorrect argument for command";
            throw new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
        }
        if (context == null || context.getCommand() == null) {
            throw new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command")).createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    /**
     * Follows the tree node by node: the first usable child whose word or value fits at the cursor and ends there (at a space or
     * the end) is taken; the reader stops where no child fits. The deepest context reached, or null.
     */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, CommandContext<S> reached) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            reader.setCursor(start);
            Map<String, Object> arguments = new HashMap<>(reached == null ? Map.of() : reached.getArguments());
            if (!child.canUse(source) || !child.parse(reader, arguments) || reader.canRead() && reader.peek() != ' ') continue;
            CommandContext<S> context = new CommandContext<>(source, child.getCommand(), arguments);
            if (!reader.canRead()) return context;
            reader.skip();
            return parse(child, reader, source, context);
        }
        reader.setCursor(start);
        return reached;
    }
}
