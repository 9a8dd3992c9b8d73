// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.List;
import java.util.Optional;

/** Translation, left rotation, scale, right rotation; the matrix is T * L * S * R. */
public final class Transformation {
    private static final Codec<Vector3f> VEC3 = Codec.FLOAT.listOf()
            .xmap(l -> new Vector3f(l.get(0), l.get(1), l.get(2)), v -> List.of(v.x, v.y, v.z));
    private static final Codec<Quaternionf> QUAT = Codec.FLOAT.listOf()
            .xmap(l -> new Quaternionf(l.get(0), l.get(1), l.get(2), l.get(3)), q -> List.of(q.x, q.y, q.z, q.w));
    // Only the decomposed form is read and written (the 16-number matrix form is not).
    public static final Codec<Transformation> EXTENDED_CODEC = RecordCodecBuilder.create(i -> i.group(
            VEC3.fieldOf("translation").forGetter(t -> t.translation),
            QUAT.fieldOf("left_rotation").forGetter(t -> t.leftRotation),
            VEC3.fieldOf("scale").forGetter(t -> t.scale),
            QUAT.fieldOf("right_rotation").forGetter(t -> t.rightRotation)
    ).apply(i, Transformation::new));

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;
    private final Matrix4f matrix;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
        this.matrix = new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }

    /** The base matrix followed by the transformation, or the base alone when there is none. */
    public static Matrix4fc compose(Matrix4fc base, Optional<Transformation> transformation) {
        return transformation.isEmpty() ? base : new Matrix4f(base).mul(transformation.get().matrix);
    }
}
