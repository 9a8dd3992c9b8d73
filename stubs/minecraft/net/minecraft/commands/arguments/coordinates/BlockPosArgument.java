// Stand-in for Minecraft 26.x (common side): only what the stand-in's /place calls.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** Three block coordinates, each a whole number or "~" with an optional whole offset from the source's position. */
public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int[] value = new int[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw error("Incomplete (expected 3 coordinates)", reader);
                reader.skip();
            }
            String rest = reader.getRemaining();
            String word = rest.indexOf(' ') < 0 ? rest : rest.substring(0, rest.indexOf(' '));
            // Only "~" marks a relative axis, with a whole offset; the game also takes "^" local
            // coordinates and fractional "~" offsets, which fail here with "Expected integer".
            relative[i] = word.startsWith("~");
            String number = relative[i] ? word.substring(1) : word;
            try {
                value[i] = relative[i] && number.isEmpty() ? 0 : Integer.parseInt(number);
            } catch (NumberFormatException e) {
                throw error("Expected integer", reader);
            }
            reader.setCursor(reader.getCursor() + word.length());
        }
        return new Coordinates(value, relative);
    }

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /** Every chunk of a stand-in level is loaded, so the position is only resolved. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) {
        Coordinates c = context.getArgument(name, Coordinates.class);
        // Unlike the game, no out-of-world check is made.
        BlockPos from = BlockPos.containing(context.getSource().getPosition());
        return new BlockPos(c.resolve(0, from.getX()), c.resolve(1, from.getY()), c.resolve(2, from.getZ()));
    }

    public record Coordinates(int[] value, boolean[] relative) {
        int resolve(int axis, int from) { return relative[axis] ? from + value[axis] : value[axis]; }
    }
}
