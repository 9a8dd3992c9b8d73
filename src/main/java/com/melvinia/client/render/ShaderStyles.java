package com.melvinia.client.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Shader-pack awareness for the mod's rendering styles. Detects a loaded shader pack through Iris
 * or OptiFine by reflection, holds draws to be replayed after the world with the projection they
 * were submitted under, and assigns the styles' pipelines to Iris programs when Iris is present.
 */
public final class ShaderStyles {

    private ShaderStyles() {}

    /** Shader-mod probes, built on first use. */
    private static MethodHandle[] questions;
    /** Iris's own pack-in-use question, and its shadow-pass question. */
    private static MethodHandle irisQuestion;
    private static MethodHandle irisShadowQuestion;

    /** True while any shader mod reports a pack in use; a probe that fails counts as in use. */
    public static boolean shaderPackInUse() {
        // The probes are built on the first call and never rebuilt, so the probe set stays fixed
        // afterwards.
        if (questions == null) questions = shaderModQuestions();
        for (MethodHandle question : questions) {
            // A probe that throws is read as pack-in-use.
            try {
                // invokeExact needs the call type to be exactly ()boolean. Each handle here is
                // bound or static with that type, and the cast supplies it.
                if ((boolean) question.invokeExact()) return true;
            } catch (Throwable t) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in probe that always answers "in use", for a shader mod whose API could not be bound. */
    private static final MethodHandle IN_USE = MethodHandles.constant(boolean.class, true);
    private static boolean afterLevelRuns;

    private static MethodHandle[] shaderModQuestions() {
        var out = new ArrayList<MethodHandle>(2);
        // Iris is probed first, then OptiFine. With neither loadable the array is empty and
        // shaderPackInUse answers false.
        Class<?> apiClass = shipped("net.irisshaders.iris.api.v0.IrisApi");
        if (apiClass != null) {
            try {
                Object api = apiClass.getMethod("getInstance").invoke(null);
                irisQuestion = MethodHandles.publicLookup()
                    .findVirtual(apiClass, "isShaderPackInUse", MethodType.methodType(boolean.class))
                    .bindTo(api);
                out.add(irisQuestion);
                // A missing shadow method leaves this null, which afterPackNow and
                // irisShadowPassNow both read as false.
                irisShadowQuestion = shadowQuestion(apiClass, api);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // irisQuestion stays unset on this path, so irisPackInUse answers false while
                // shaderPackInUse answers true.
                out.add(IN_USE);
            }
        }
        Class<?> optifine = shipped("net.optifine.Config");
        if (optifine != null) {
            try {
                out.add(MethodHandles.publicLookup()
                    .findStatic(optifine, "isShaders", MethodType.methodType(boolean.class)));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                out.add(IN_USE);
            }
        }
        return out.toArray(new MethodHandle[0]);
    }

    /** Iris's {@code isRenderingShadowPass} bound to the API instance, or null where it is missing. */
    private static MethodHandle shadowQuestion(Class<?> apiClass, Object api) {
        try {
            return MethodHandles.publicLookup()
                .findVirtual(apiClass, "isRenderingShadowPass", MethodType.methodType(boolean.class))
                .bindTo(api);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /** The named class if it can be loaded, else null. */
    private static Class<?> shipped(String name) {
        try {
            // Class.forName initialises the class as well as loading it.
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    /** Iris confirmed in use — the gate for anything that leans on Iris's own answers. */
    private static boolean irisPackInUse() {
        // Building the probes is what sets irisQuestion, so this must run before the null check.
        if (questions == null) questions = shaderModQuestions();
        if (irisQuestion == null) return false;
        try {
            // Unlike shaderPackInUse, a throwing probe here counts as not in use, which keeps
            // after-pack drawing off.
            return (boolean) irisQuestion.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Whether the pass now drawing is the after-pack pass: {@link #afterLevel} has run, an Iris
     * pack is in use, and Iris is not rendering its shadow pass.
     */
    public static boolean afterPackNow() {
        // afterLevelRuns is latched true by the first afterLevel call and is never reset.
        if (!afterLevelRuns || !irisPackInUse() || irisShadowQuestion == null) return false;
        try {
            return !(boolean) irisShadowQuestion.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether an Iris pack is in use and Iris is rendering its shadow pass. */
    public static boolean irisShadowPassNow() {
        if (!irisPackInUse() || irisShadowQuestion == null) return false;
        try {
            return (boolean) irisShadowQuestion.invokeExact();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Records that the after-level hook runs, then draws {@link AfterPackGlow}. */
    public static void afterLevel() {
        afterLevelRuns = true;
        AfterPackGlow.drawAll();
    }

    /** A draw and the projection that was live when it was submitted. */
    private record Held(Runnable draw, GpuBufferSlice projection, ProjectionType projectionType) {}

    /** Draws held for {@link #drawAfterPack()}. */
    private static final List<Held> HELD = new ArrayList<>();

    /** Holds a draw, with the current projection, to be replayed by {@link #drawAfterPack()}. */
    public static void afterPack(Runnable draw) {
        // The projection is captured now because the replay happens later, under whatever
        // projection is live at that point.
        HELD.add(new Held(draw, RenderSystem.getProjectionMatrixBuffer(), RenderSystem.getProjectionType()));
    }

    /**
     * Latches each style's compiled state, then replays the held draws under their own
     * projections, clears the hold and restores the current projection.
     */
    public static void drawAfterPack() {
        synchronized (STYLES) {
            // This runs before the empty check, so compiled state is refreshed on every call, even
            // with nothing held.
            for (Handle style : STYLES) style.compiledAfterWorld = style.loaded();
        }
        if (HELD.isEmpty()) return;
        GpuBufferSlice worldProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType worldProjectionType = RenderSystem.getProjectionType();
        try {
            for (Held held : HELD) {
                // A held draw with no captured projection runs under whatever the previous held
                // draw or the world left set.
                if (held.projection() != null) RenderSystem.setProjectionMatrix(held.projection(), held.projectionType());
                held.draw().run();
            }
        } finally {
            // Clearing in finally drops the rest of the hold if a draw throws, so no draw is
            // replayed twice.
            HELD.clear();
            if (worldProjection != null) RenderSystem.setProjectionMatrix(worldProjection, worldProjectionType);
        }
    }

    /** Every registered style. */
    private static final List<Handle> STYLES = new ArrayList<>();

    /**
     * A rendering style's pipelines and its own on/off switch, {@code enabled}.
     */
    public static final class Handle {
        final RenderPipeline[] pipelines;
        public volatile boolean enabled = true;

        /** Whether every pipeline was compiled at the last {@link ShaderStyles#drawAfterPack()}. */
        private boolean compiledAfterWorld;

        /**
         * The array is kept as given; program(stage) indexes it directly, so stage must lie in
         * 0..length-1.
         */
        Handle(RenderPipeline[] pipelines) {
            this.pipelines = pipelines;
        }

        /** Enabled, no shader pack in use, and every pipeline compiled; the shader check runs first. */
        public boolean live() {
            // When a pack is in use, the compiled-pipeline lookups are skipped.
            return enabled && !shaderPackInUse() && loaded();
        }

        /** Enabled, compiled at the last after-pack replay, and an Iris pack confirmed in use. */
        public boolean afterPack() {
            // compiledAfterWorld is refreshed only by drawAfterPack, so this stays false until
            // that has run once.
            return enabled && compiledAfterWorld && irisPackInUse();
        }

        /** True once every pipeline has compiled. */
        private boolean loaded() {
            for (RenderPipeline pipeline : pipelines) {
                if (RenderSystem.getCompiledPipelineNullable(pipeline) == null) return false;
            }
            return true;
        }

        public RenderPipeline program(int stage) {
            return pipelines[stage];
        }
    }

    /**
     * Every call adds a new handle, even for a name already used; nothing is deduplicated.
     */
    public static Handle style(String name, RenderPipeline... pipelines) {
        Handle handle = new Handle(pipelines);
        synchronized (STYLES) {
            STYLES.add(handle);
        }
        return handle;
    }

    /** Every style's every pipeline. */
    public static List<RenderPipeline> pipelines() {
        // Touching GlowLayers first registers its styles, so they are in STYLES before the copy is
        // taken.
        GlowLayers.touch();
        List<RenderPipeline> out = new ArrayList<>();
        synchronized (STYLES) {
            for (Handle handle : STYLES) out.addAll(List.of(handle.pipelines));
        }
        return out;
    }

    /**
     * Registers the glow styles, then assigns their pipelines to Iris programs, looked up by name.
     */
    public static void init() {
        GlowLayers.touch();
        assignPackPrograms(GlowLayers.PACK_PROGRAMS);
    }

    /** Pipeline → {@code IrisProgram} / {@code IrisShadowProgram}, by name, when Iris is present. */
    public record PackProgram(
        com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
        String world,
        String shadow
    ) {}

    /** Assigns each pipeline its Iris world and shadow program, when the Iris API is present. */
    private static void assignPackPrograms(List<PackProgram> programs) {
        Class<?> api = shipped("net.irisshaders.iris.api.v0.IrisApi");
        Class<?> program = shipped("net.irisshaders.iris.api.v0.IrisProgram");
        Class<?> shadow = shipped("net.irisshaders.iris.api.v0.IrisShadowProgram");
        // All three Iris API types must load, or no assignment is made at all.
        if (api == null || program == null || shadow == null) return;
        Object iris;
        Method assignWorld, assignShadow;
        try {
            iris = api.getMethod("getInstance").invoke(null);
            assignWorld = api.getMethod(
                "assignPipeline",
                com.mojang.renderpearl.api.pipeline.RenderPipeline.class,
                program
            );
            assignShadow = api.getMethod(
                "assignPipelineShadow",
                com.mojang.renderpearl.api.pipeline.RenderPipeline.class,
                shadow
            );
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return;
        }
        for (PackProgram pp : programs) {
            assign(iris, assignWorld, pp.pipeline(), program, pp.world());
            assign(iris, assignShadow, pp.pipeline(), shadow, pp.shadow());
        }
    }

    /** Invokes {@code method} with the enum constant named {@code constant}; a missing name or failing call is skipped. */
    private static void assign(
        Object iris,
        Method method,
        com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
        Class<?> enumClass,
        String constant
    ) {
        // This is a linear search by constant name, so an unknown name assigns nothing. The return
        // stops at the first match whether or not the call succeeded.
        for (Object c : enumClass.getEnumConstants()) {
            if (!((Enum<?>) c).name().equals(constant)) continue;
            try {
                method.invoke(iris, pipeline, c);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
            return;
        }
    }
}
