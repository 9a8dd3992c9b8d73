// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public final class KeyframeAnimations {
    private KeyframeAnimations() {}

    // Degrees in, radians out.
    public static Vector3f degreeVec(float x, float y, float z) {
        return new Vector3f(x * ((float) Math.PI / 180F), y * ((float) Math.PI / 180F), z * ((float) Math.PI / 180F));
    }

    // Model units, with y flipped to the model's downward axis.
    public static Vector3f posVec(float x, float y, float z) { return new Vector3f(x, -y, z); }
}
