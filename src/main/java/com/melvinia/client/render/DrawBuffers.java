/*
 * Records geometry for deferred, ordered submission. Callers write vertices through getBuffer or
 * add prebuilt runs with draw, and both land in one ordered step list. A later flush or
 * flushClipped turns each step into an OrderedGeometry.Run and submits the runs in issue order to
 * the target collector, then flushes the after-terrain buffers that late() may have created. Runs
 * are routed by phase and blending unless the buffers are held, in which case they wait in
 * heldRuns until takeHeld. Writes, draws and model handouts belong between flushes, since submit
 * resets all of this per-flush state.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.ARGB;
import net.neoforged.neoforge.client.submit.RenderPhaseKey;
import net.neoforged.neoforge.client.submit.RenderPhaseKeys;

import org.jspecify.annotations.Nullable;

/**
 * Records vertex writes and already-built runs in issue order, and on flush submits them as ordered geometry:
 * to the given phase if one is set, otherwise opaque runs to the solid phase and blended runs to the
 * translucent custom geometry phase. Held buffers keep their runs for {@link #takeHeld} instead of submitting.
 */
public final class DrawBuffers {
    /**
     * Used for model submits handed out by collector(); it can differ from target when an order is
     * applied.
     */
    private final SubmitNodeCollector collector;
    /**
     * Receives every submitSpecial of recorded runs.
     */
    private final OrderedSubmitNodeCollector target;
    /**
     * When non-null, every run goes to this one phase regardless of blending.
     */
    private final @Nullable RenderPhaseKey<SubmitNode> phase;

    /** The recorded writes and runs, flushed in order. */
    private final List<Step> steps = new ArrayList<>();

    /** The run still open, which consecutive writes of the same type may keep adding to. */
    private @Nullable RenderType lastType;
    /**
     * Non-null only while a Pending run is open; draw, discard and submit reset it so later writes
     * start fresh.
     */
    private @Nullable Kept lastKept;

    /** Buffers for submits that must come after terrain, created on first use. */
    private @Nullable DrawBuffers late;
    /**
     * Set by collector() and cleared by submit, so callers can tell whether models were routed
     * around the recorded steps.
     */
    private boolean models;

    /** Held buffers collect their runs here instead of submitting them. */
    private final boolean held;
    /**
     * Clip applied by flush; null for buffers built through the public constructors.
     */
    private final int @Nullable [] heldClip;
    private final List<OrderedGeometry.Run> heldRuns = new ArrayList<>();

    public DrawBuffers(SubmitNodeCollector collector, @Nullable RenderPhaseKey<SubmitNode> phase) {
        this(collector, 0, phase);
    }

    /** Submits through the collector's ordered view for a non-zero order. */
    public DrawBuffers(SubmitNodeCollector collector, int order, @Nullable RenderPhaseKey<SubmitNode> phase) {
        // An order of 0 submits straight to the collector, since it serves as its own ordered
        // target.
        this(order == 0 ? collector : collector.order(order), collector, phase);
    }

    /**
     * Submits the recorded geometry to {@code target}, while models are drawn through {@code collector}.
     */
    public DrawBuffers(
        OrderedSubmitNodeCollector target, SubmitNodeCollector collector, @Nullable RenderPhaseKey<SubmitNode> phase
    ) {
        this(target, collector, phase, false, null);
    }

    private DrawBuffers(
        OrderedSubmitNodeCollector target,
        SubmitNodeCollector collector,
        @Nullable RenderPhaseKey<SubmitNode> phase,
        boolean held,
        int @Nullable [] heldClip
    ) {
        this.collector = collector;
        this.target = target;
        this.phase = phase;
        this.held = held;
        this.heldClip = heldClip;
    }

    /**
     * Buffers that keep their runs, clipped to {@code clip}, instead of submitting them.
     * {@link #takeHeld} hands them over.
     */
    public static DrawBuffers held(SubmitNodeCollector collector, int @Nullable [] clip) {
        // The same collector serves as target and model collector, and no phase is set because
        // held runs are never submitted here.
        return new DrawBuffers(collector, collector, null, true, clip);
    }

    /**
     * Returns a copy and empties the list, so each held run is handed over once.
     */
    public List<OrderedGeometry.Run> takeHeld() {
        var out = new ArrayList<>(this.heldRuns);
        this.heldRuns.clear();
        return out;
    }

    /**
     * Drops unflushed work without submitting it; the models flag and any late buffers are left
     * untouched.
     */
    public void discard() {
        this.steps.clear();
        this.heldRuns.clear();
        this.lastType = null;
        this.lastKept = null;
    }

    public SubmitNodeCollector collector() {
        this.models = true;
        return this.collector;
    }

    /** Whether the collector was handed out since the last flush. */
    public boolean modelsPending() {
        return this.models;
    }

    public VertexConsumer getBuffer(RenderType type) {
        Kept kept;
        // Reuse needs the identical RenderType instance plus its consent to consolidate, so A, A
        // gives one run, while A, B, A gives three.
        if (this.lastKept != null && this.lastType == type && type.canConsolidateConsecutiveGeometry()) {
            kept = this.lastKept;
        } else {
            kept = new Kept();
            // The step is added before any vertex exists, so the run keeps its place in issue
            // order even if it is filled later.
            this.steps.add(new Pending(type, kept));
            this.lastType = type;
            this.lastKept = kept;
        }

        return kept;
    }

    /**
     * Adds an already-built run behind everything written so far; later writes start a new run.
     */
    public void draw(OrderedGeometry.Run run) {
        this.steps.add(new Own(run));
        this.lastType = null;
        this.lastKept = null;
    }

    /** Buffers submitted after terrain; held buffers return themselves. */
    public DrawBuffers late() {
        if (this.held) {
            return this;
        }

        if (this.late == null) {
            // Created lazily with the same collector at order 0, so only callers that ask pay for
            // a second list.
            this.late = new DrawBuffers(this.collector, RenderPhaseKeys.AFTER_TERRAIN);
        }

        return this.late;
    }

    public void flush() {
        this.submit(this.heldClip);
    }

    public void flushClipped(int[] clip) {
        this.submit(clip);
    }

    private void submit(int @Nullable [] clip) {
        var flat = new ArrayList<OrderedGeometry.Run>();
        var translucent = new ArrayList<OrderedGeometry.Run>();

        for (var step : this.steps) {
            OrderedGeometry.Run run = switch (step) {
                case Pending pending -> {
                    // Runs that got no vertices are dropped rather than submitted as empty
                    // geometry.
                    if (pending.kept().size == 0) {
                        yield null;
                    }

                    // Replay is deferred: the Kept data is read when the Vertices run is drawn,
                    // not now.
                    yield new OrderedGeometry.Vertices(pending.type(), pending.kept()::replay, clip);
                }
                case Own own -> own.run();
            };

            if (run == null) {
                continue;
            }

            if (this.held) {
                this.heldRuns.add(run);
            } else if (this.phase != null || run.blended()) {
                translucent.add(run);
            } else {
                flat.add(run);
            }
        }

        // Clearing happens before the submits, so the step list and open run are reset before
        // submitSpecial is called.
        this.steps.clear();
        this.lastType = null;
        this.lastKept = null;
        this.models = false;

        if (this.phase != null) {
            if (!translucent.isEmpty()) {
                // The boolean is false only for the solid phase, matching the false passed for
                // flat runs below.
                this.target.submitSpecial(this.phase, new OrderedGeometry.Submit(translucent, this.phase != RenderPhaseKeys.SOLID));
            }
        } else {
            if (!flat.isEmpty()) {
                this.target.submitSpecial(RenderPhaseKeys.SOLID, new OrderedGeometry.Submit(flat, false));
            }

            if (!translucent.isEmpty()) {
                this.target.submitSpecial(RenderPhaseKeys.TRANSLUCENT_CUSTOM_GEOMETRY, new OrderedGeometry.Submit(translucent, true));
            }
        }

        if (this.late != null) {
            // Late buffers are flushed with the same clip right after this one.
            this.late.submit(clip);
        }
    }

    /** Records vertices into packed arrays for later replay into a real consumer. */
    private static final class Kept implements VertexConsumer {
        /**
         * Slot offsets inside one vertex's STRIDE-int record; floats are stored as their raw int
         * bits.
         */
        private static final int X = 0, Y = 1, Z = 2, COLOR = 3, U = 4, V = 5,
            OVERLAY = 6, LIGHT = 7, NX = 8, NY = 9, NZ = 10, WIDTH = 11, U3 = 12, V3 = 13,
            STRIDE = 14;

        /**
         * One bit per optional attribute, so replay sends only the setters that were actually
         * called for each vertex.
         */
        private static final byte HAS_COLOR = 1 << 0,
            HAS_UV = 1 << 1, HAS_OVERLAY = 1 << 2, HAS_LIGHT = 1 << 3,
            HAS_NORMAL = 1 << 4, HAS_WIDTH = 1 << 5, HAS_UV3 = 1 << 6;

        /**
         * Both arrays start at 64 vertices and grow together in addVertex.
         */
        private int[] data = new int[STRIDE * 64];
        private byte[] has = new byte[64];
        private int size;

        void replay(PoseStack.Pose pose, VertexConsumer vc) {
            for (int i = 0; i < this.size; i++) {
                int o = i * STRIDE;
                byte b = this.has[i];
                vc.addVertex(this.f(o + X), this.f(o + Y), this.f(o + Z));
                if ((b & HAS_COLOR) != 0) vc.setColor(this.data[o + COLOR]);
                if ((b & HAS_UV) != 0) vc.setUv(this.f(o + U), this.f(o + V));
                if ((b & HAS_OVERLAY) != 0) vc.setOverlay(this.data[o + OVERLAY]);
                if ((b & HAS_LIGHT) != 0) vc.setLight(this.data[o + LIGHT]);
                if ((b & HAS_NORMAL) != 0) vc.setNormal(this.f(o + NX), this.f(o + NY), this.f(o + NZ));
                if ((b & HAS_WIDTH) != 0) vc.setLineWidth(this.f(o + WIDTH));
                if ((b & HAS_UV3) != 0) vc.setUv3(this.f(o + U3), this.f(o + V3));
            }
        }

        private float f(int i) {
            return Float.intBitsToFloat(this.data[i]);
        }

        private void put(int offset, int value, byte flag) {
            // Attribute calls before the first addVertex have no vertex to attach to and are
            // ignored.
            if (this.size == 0) {
                return;
            }

            // Writes go to the newest vertex; a repeated setter call overwrites the earlier value.
            this.data[(this.size - 1) * STRIDE + offset] = value;
            this.has[this.size - 1] |= flag;
        }

        private void put(int offset, float value, byte flag) {
            this.put(offset, Float.floatToRawIntBits(value), flag);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // When full, capacity doubles, for example 64 to 128 vertices and 896 to 1792 ints.
            if (this.size == this.has.length) {
                this.has = Arrays.copyOf(this.has, this.size * 2);
                this.data = Arrays.copyOf(this.data, this.size * 2 * STRIDE);
            }

            int offset = this.size * STRIDE;

            this.data[offset + X] = Float.floatToRawIntBits(x);
            this.data[offset + Y] = Float.floatToRawIntBits(y);
            this.data[offset + Z] = Float.floatToRawIntBits(z);
            // Flags reset for the new slot, since a reused slot could hold bits from an earlier
            // vertex.
            this.has[this.size++] = 0;

            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.put(COLOR, ARGB.color(alpha, red, green, blue), HAS_COLOR);

            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            this.put(COLOR, color, HAS_COLOR);

            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.put(U, u, HAS_UV);
            this.put(V, v, HAS_UV);

            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Packs u into the low 16 bits and v into the high 16; u=10, v=240 stores 10 |
            // 240<<16. replay passes the packed int to setOverlay.
            this.put(OVERLAY, (u & 0xFFFF) | ((v & 0xFFFF) << 16), HAS_OVERLAY);

            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Same packing as the overlay, replayed through setLight.
            this.put(LIGHT, (u & 0xFFFF) | ((v & 0xFFFF) << 16), HAS_LIGHT);

            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            this.put(U3, u, HAS_UV3);
            this.put(V3, v, HAS_UV3);

            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.put(NX, x, HAS_NORMAL);
            this.put(NY, y, HAS_NORMAL);
            this.put(NZ, z, HAS_NORMAL);

            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            this.put(WIDTH, width, HAS_WIDTH);

            return this;
        }
    }

    private sealed interface Step permits Pending, Own {}

    private record Pending(RenderType type, Kept kept) implements Step {}

    private record Own(OrderedGeometry.Run run) implements Step {}
}
