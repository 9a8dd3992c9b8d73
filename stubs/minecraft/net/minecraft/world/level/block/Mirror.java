// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirroring a block facing d amounts to. */
    public Rotation getRotation(Direction d) {
        boolean flips = switch (this) {
            case LEFT_RIGHT -> d.getAxis() == Direction.Axis.Z;
            case FRONT_BACK -> d.getAxis() == Direction.Axis.X;
            default -> false;
        };
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
