// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { }
}
