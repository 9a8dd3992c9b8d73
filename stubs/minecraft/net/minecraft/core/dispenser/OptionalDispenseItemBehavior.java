// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.dispenser;

public abstract class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {
    private boolean success = true;

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
}
