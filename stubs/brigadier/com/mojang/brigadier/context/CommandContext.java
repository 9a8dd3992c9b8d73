// Small working replacement for Brigadier: only what MelviNia calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

/** A parsed command: who runs it and the command to run. */
public class CommandContext<S> {
    private final S source;
    private final Command<S> command;

    public CommandContext(S source, Command<S> command) {
        this.source = source;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }
}
