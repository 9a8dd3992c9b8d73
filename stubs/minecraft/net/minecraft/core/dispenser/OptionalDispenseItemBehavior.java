// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.dispenser;

public abstract class OptionalDispenseItemBehavior extends DefaultDispenseItemBehavior {

    public void setSuccess(boolean success) { }
}
