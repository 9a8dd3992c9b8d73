// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.inventory;

/** A list of ints a menu syncs to the client (one data slot each). */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
