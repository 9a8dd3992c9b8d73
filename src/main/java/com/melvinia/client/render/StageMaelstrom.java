/*
 * Draws a vortex effect through a custom shader pipeline. When a Draw is prepared, it writes its
 * textured quad vertices into the frame's staged vertex buffer, an identity transform into the
 * dynamic uniforms and its Block into a lazily created shared storage, and it copies the current
 * scissor state. It then returns a deferred pass that binds those and issues one indexed draw, but
 * only when called with a null stage. endFrame forwards to the shared storage and does nothing
 * until the first Draw has been prepared.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.buffers.Std140SizeCalculator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureFrameContext;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Blended vortex effect drawn with its own shader pipeline and a per-draw
 * uniform block; only rendered outside of OIT stages.
 */
public final class StageMaelstrom {
	private StageMaelstrom() {
	}

	/**
	 * Declares the uniform slot named Maelstrom, which the pass fills with the Block slice through
	 * setUniform under the same name.
	 */
	private static final BindGroupLayout MAELSTROM = BindGroupLayout.builder()
			.withUniform("Maelstrom", UniformType.UNIFORM_BUFFER).build();

	/**
	 * The pipeline takes quads with only position and texture coordinates, blends color over the
	 * target, tests depth with greater-or-equal without writing it, and turns culling off so both
	 * faces draw.
	 */
	public static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("melvinia", "pipeline/stage_maelstrom"))
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withBindGroupLayout(MAELSTROM)
			.withVertexShader(Identifier.fromNamespaceAndPath("melvinia", "core/stage_maelstrom"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("melvinia", "core/stage_maelstrom"))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withColorTargetState(new ColorTargetState(new BlendFunction(
					BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
					BlendFactor.ONE, BlendFactor.ZERO)))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withCull(false)
			.build();

	/**
	 * Shared by every Draw; it stays null until the first prepare creates it.
	 */
	private static @Nullable DynamicGpuDataStorageMapped<Block> blocks;

	public static void endFrame() {
		if (blocks != null) blocks.endFrame();
	}

	/**
	 * Shader parameters in std140 layout: two vec4s, a vec2 and a float, in that order.
	 */
	public record Block(float speed, float wisps, float dark, float shades,
			float mode, float twistOrSeam, float alpha, float height,
			float rim, float reach, float time) implements DynamicGpuDataStorage.DynamicGpuData {
		@Override public void write(ByteBuffer b) {
			Std140Builder.intoBuffer(b).putVec4(speed, wisps, dark, shades)
					.putVec4(mode, twistOrSeam, alpha, height)
					.putVec2(rim, reach)
					.putFloat(time);
		}
	}

	/**
	 * quads is a flat vertex array with five floats per vertex (x, y, z, u, v), and each four
	 * consecutive vertices make one quad.
	 */
	public record Draw(Block block, float[] quads) implements OrderedGeometry.Run {
		@Override public boolean blended() {
			return true;
		}

		@Override public OrderedGeometry.Prepared prepare(FeatureFrameContext ff) {
			if (blocks == null)
				blocks = new DynamicGpuDataStorageMapped<>("melvinia maelstrom", UBO_SIZE, 128, 8);
			var staged = ff.stagedVertexBuffer();
			var id = staged.appendDraw(DefaultVertexFormat.POSITION_TEX,
					PrimitiveTopology.QUADS);
			var vc = staged.getVertexBuilder(id);
			// Steps five floats at a time, and the i+4 bound drops a trailing partial vertex; a
			// length of 23 writes 4 vertices and ignores the last 3 floats.
			for (int i = 0; i + 4 < quads.length; i += 5)
				vc.addVertex(quads[i], quads[i + 1], quads[i + 2]).setUv(quads[i + 3], quads[i + 4]);
			// Identity transform, so the quad coordinates reach the shader without any added model
			// transform.
			GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f());
			GpuBufferSlice uniform = blocks.writeData(block);
			// Copies the scissor state now, so the later pass uses the scissor active when the
			// draw was recorded rather than the one active when it runs.
			ScissorState scissor = new ScissorState(RenderSystem.getScissorStateForRenderTypeDraws());
			return (fc, stage, rp) -> {
				// Returns at once for any non-null stage, so the draw happens only in the call
				// without a stage.
				if (stage != null) return;
				var info = fc.stagedVertexBuffer().getExecuteInfo(id);
				// Skips the draw when the staged buffer has no execute info for this id.
				if (info == null) return;
				rp.pushDebugGroup(() -> "melvinia maelstrom");
				rp.setPipeline(RenderSystem.getCompiledPipeline(PIPELINE));
				if (scissor.enabled()) rp.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
				RenderSystem.bindDefaultUniforms(rp);
				rp.setUniform("DynamicTransforms", transform);
				rp.setUniform("Maelstrom", uniform);
				rp.setVertexBuffer(0, info.vertexBuffer().slice());
				rp.setIndexBuffer(info.indexBuffer(), info.indexType());
				// One instance, drawing the indices that the staged buffer reports for this draw's
				// vertices.
				rp.drawIndexed(info.indexCount(), 1, info.firstIndex(), info.baseVertex(), 0);
				rp.popDebugGroup();
			};
		}
	}

	/**
	 * Built from the same sequence as Block.write (vec4, vec4, vec2, float); changing one without
	 * the other leaves the uniform data misaligned.
	 */
	public static final int UBO_SIZE = new Std140SizeCalculator()
			.putVec4().putVec4().putVec2().putFloat().get();
}
