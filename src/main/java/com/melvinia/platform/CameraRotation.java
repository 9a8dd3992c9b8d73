package com.melvinia.platform;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;

/**
 * The camera rotation, turned half a turn around the Y axis.
 */
public final class CameraRotation {

    private CameraRotation() {
    }

    public static Quaternionf of(Camera camera) {
        return of(camera.m_253121_());
    }

    public static Quaternionf of(Quaternionf cameraRotation) {
        // Rotates a copy, so the quaternion passed in is left unchanged.
        return new Quaternionf(cameraRotation).rotateY((float) Math.PI);
    }
}
