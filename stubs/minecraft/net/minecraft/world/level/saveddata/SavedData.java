// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.saveddata;

/** A level's saved store: setDirty marks it to be written when the server next saves. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }
}
