// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

// Writes floats into the buffer with std140 alignment (vec3/vec4 on 16 bytes, vec2 on 8).
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) { this.buffer = buffer; }

    public static Std140Builder intoBuffer(ByteBuffer buffer) { return new Std140Builder(buffer); }

    private Std140Builder align(int n) {
        int p = buffer.position();
        if (p % n != 0) buffer.position(p + n - p % n);
        return this;
    }

    public Std140Builder putFloat(float f) { align(4).buffer.putFloat(f); return this; }

    public Std140Builder putVec2(float x, float y) { align(8).buffer.putFloat(x).putFloat(y); return this; }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec3(Vector3fc v) { return putVec3(v.x(), v.y(), v.z()); }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec4(Vector4fc v) { return putVec4(v.x(), v.y(), v.z(), v.w()); }

    public Std140Builder putMat4f(Matrix4fc m) {
        align(16);
        m.get(buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }
}
