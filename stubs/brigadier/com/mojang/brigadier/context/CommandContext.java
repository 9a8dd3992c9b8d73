// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

/** A parsed command: who runs it, the command to run and the argument values by name. */
public class CommandContext<S> {
    private final S source;
    private final Command<S> command;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Command<S> command, Map<String, Object> arguments) {
        this.source = source;
        this.command = command;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (!type.isInstance(value)) throw new IllegalArgumentException("No such argument '" + name + "' of " + type.getSimpleName());
        return type.cast(value);
    }
}
