package com.melvinia.client.render;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.model.quad.BakedNormals;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Drops the baked normals of quads whose geometric normal does not line up with their face
 * direction, so tilted faces are lit from their own geometry. Axis-aligned quads stay untouched.
 */
public final class TiltedFaceNormals {
    private TiltedFaceNormals() {}

    /**
     * @param bakedModel the model id; only models in the {@code melvinia} namespace are processed
     * @param baked      the quads to check; returned as is when nothing needs correcting
     */
    public static QuadCollection pin(Identifier bakedModel, QuadCollection baked) {
        // A null id or another namespace passes through unchanged.
        if (bakedModel == null || !"melvinia".equals(bakedModel.getNamespace())) {
            return baked;
        }
        QuadCollection.Builder out = new QuadCollection.Builder();
        boolean changed = false;
        // The unchecked cast lets the quads be read as BakedQuad.
        for (BakedQuad quad : (List<BakedQuad>) (List) baked.getQuads(null)) {
            BakedQuad corrected = byFace(quad);
            // byFace returns the same instance when it keeps a quad, so identity shows a change.
            changed |= corrected != quad;
            out.addUnculledFace(corrected);
        }
        for (Direction direction : Direction.values()) {
            for (BakedQuad quad : (List<BakedQuad>) (List) baked.getQuads(direction)) {
                BakedQuad corrected = byFace(quad);
                changed |= corrected != quad;
                out.addCulledFace(direction, corrected);
            }
        }
        // Models with nothing corrected keep their original collection.
        return changed ? out.build() : baked;
    }

    static BakedQuad byFace(BakedQuad quad) {
        Vector3fc a = quad.position0();
        // The normal comes from the first three vertices only.
        Vector3f normal = new Vector3f(quad.position1()).sub(a)
                .cross(new Vector3f(quad.position2()).sub(a));
        // Collinear or zero-size quads have no usable normal and are kept.
        if (normal.lengthSquared() < 1.0e-12F) return quad;
        normal.normalize();
        // abs also accepts faces pointing opposite their direction. 0.999 allows roughly 2.6
        // degrees of tilt.
        if (Math.abs(normal.dot(quad.direction().getUnitVec3f())) > 0.999F) return quad;

        return new BakedQuad(
                quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
                quad.direction(),
                quad.materialInfo(),
                BakedNormals.UNSPECIFIED,
                quad.bakedColors()
        );
    }
}
