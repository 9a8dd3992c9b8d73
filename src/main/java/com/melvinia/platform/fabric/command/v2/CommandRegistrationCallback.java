package com.melvinia.platform.fabric.command.v2;

import com.melvinia.platform.fabric.event.Event;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Replacement for {@code net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback}.
 *
 * <p>Every listener is called once per registration pass in registration order.
 */
public interface CommandRegistrationCallback {

    /**
     * Every listener registers into the same dispatcher. Environment tells which command selection
     * is being built, so a listener can skip commands outside it. A throw stops later listeners.
     */
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, buildContext, environment) -> {
        for (CommandRegistrationCallback l : listeners) l.register(dispatcher, buildContext, environment);
    });

    /**
     * Invoked once per listener during command registration.
     *
     * @param dispatcher   the command dispatcher to register against
     * @param buildContext the {@link CommandBuildContext} for argument parsers
     * @param environment  which command environment is currently registering
     */
    void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext buildContext,
            Commands.CommandSelection environment);
}
