// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.fog.FogData;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Quaternionf orientation = new Quaternionf();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
    public final FogData fogData = new FogData();
    public final CameraEntityRenderState entityRenderState = new CameraEntityRenderState();
}
