/*
 * Builds a data export subcommand whose handler writes the data tables through DataTable.exportAll
 * and reports the written count to the sender.
 */
package com.melvinia.value;

import com.melvinia.data.DataTable;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public final class ValueCommands {

    private ValueCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.literal("data")
                .then(Commands.literal("export")
                        .executes(context -> export(context.getSource())));
    }

    private static int export(CommandSourceStack source) {
        // Any exception becomes a failure message and command result 0; success returns 1.
        try {
            int written = DataTable.exportAll(source.getServer().getResourceManager());
            line(source, Component.literal("Exported " + written
                    + " files to config/melvinia/export/").withStyle(ChatFormatting.GOLD));
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("Could not export: " + e.getMessage()));
            return 0;
        }
    }

    private static void line(CommandSourceStack source, Component text) {
        // Passing false sends the message only to the sender and does not broadcast it to other
        // operators.
        source.sendSuccess(() -> text, false);
    }
}
