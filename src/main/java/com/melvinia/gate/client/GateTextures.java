/*
 * Loads the sky's world pictures and paints its generated textures. request() hands each unloaded
 * name to a lazily created pool of daemon threads, which read the .jpg resource, decode it to RGBA
 * with stb and queue the result. On each call, tick() uploads at most one queued picture and
 * records it in LOADED, which ready(), loadedCount() and allLoaded() read. A generation counter
 * ties each decode to its request, so release() can make in-flight workers drop their pixels and
 * then destroy every registered texture. The generated textures are painted on first use and again
 * after a release.
 */
package com.melvinia.gate.client;

import com.melvinia.MelviNia;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** The sky pictures: decoded off the render thread, uploaded in {@link
 *  #tick()}. */
public final class GateTextures {
    private static final String NS = "melvinia";
    private GateTextures() {
    }

    /**
     * Maps a picture name to the id its texture is registered under. It is locked on itself
     * because request() may run on SkyBreakShow's preparing thread while tick() and release()
     * change it.
     */
    private static final Map<String, class_2960> LOADED = new HashMap<>();
    /**
     * Besides being a concurrent queue, it is locked as a monitor, so a worker's generation check
     * and add cannot interleave with the drain in release().
     */
    private static final Queue<Decoded> PENDING = new ConcurrentLinkedQueue<>();

    /** Pictures asked for and not yet taken off the queue; reset to zero
     *  by {@link #release()}. */
    private static volatile int requested;

    /**
     * Only release() bumps this. A worker whose captured value differs belongs to a released show
     * and drops its work.
     */
    private static volatile int generation;
    /**
     * Created on the first request and kept for later ones.
     */
    private static ExecutorService pool;

    /**
     * A null pixels marks a picture that failed to load; such an entry still reaches tick(), so
     * the requested count comes back down.
     */
    private record Decoded(String name, ByteBuffer pixels, int width, int height) {
        void free() {
            if (pixels != null) {
                // stb allocated the pixels, so they go back through stbi_image_free. WorldTexture
                // frees them after the upload, and release() or a stale worker frees discarded
                // ones.
                STBImage.stbi_image_free(pixels);
            }
        }
    }

    /* ------------------------------------------------------------------ */
    // The pictures of the world.

    public static class_2960 worldId(String name) {
        return class_2960.method_60655(NS, "gate_world/" + name);
    }

    /**
     * Names already in LOADED are skipped. A name still decoding or queued is not in it yet, so
     * asking for it again starts a second decode.
     */
    public static synchronized void request(List<String> names) {
        if (pool == null) {
            /* Decoding is CPU-bound: up to three workers, leaving one
             * core free. */
            int workers = Math.max(1, Math.min(3, Runtime.getRuntime().availableProcessors() - 1));
            // The worker count is max(1, min(3, processors - 1)): 8 processors give 3, 2 give 1,
            // and 1 gives max(1, 0) = 1.
            pool = Executors.newFixedThreadPool(workers, runnable -> {
                Thread thread = new Thread(runnable, "gate-world-decoder");
                thread.setDaemon(true);
                return thread;
            });
        }
        /* The manager is fetched once here rather than on each worker
         * thread. */
        class_3300 resources = class_310.method_1551().method_1478();
        // Captured before any task is submitted, so every task of this call compares against the
        // generation in force when it was asked for.
        int mine = generation;
        for (String name : names) {
                synchronized (LOADED) {
                  if (LOADED.containsKey(name)) {
                        continue;
                  }
                }
            // Counted at submission, so allLoaded() stays false until tick() takes the result off
            // the queue.
            requested++;
            pool.execute(() -> {
                // A task starting after release() skips decoding. No decrement is needed, since
                // release() already reset requested to zero.
                if (mine != generation) {
                    return;
                }
                Decoded out;
                // A missing resource makes orElseThrow throw NoSuchElementException, a
                // RuntimeException, which the catch below turns into an empty result, like a read
                // or decode error.
                try (InputStream in = ((class_3298) resources.method_14486(
                        class_2960.method_60655(NS, "gate/sky/worlds/" + name + ".jpg"))
                        .orElseThrow()).method_14482()) {
                    out = decode(name, in.readAllBytes());
                } catch (IOException | RuntimeException e) {
                    MelviNia.LOGGER.warn(
                            "the sky picture {} could not be loaded: {}; the pieces that show it are not drawn",
                            name, e.toString());
                    out = new Decoded(name, null, 0, 0);
                }
                /* A show released meanwhile no longer wants the pixels. */
                synchronized (PENDING) {
                    // release() bumps generation before it locks PENDING to drain it. Under this
                    // lock, either the check sees the new value and frees the pixels here, or the
                    // entry is added in time for release() to drain and free it.
                    if (mine != generation) {
                        out.free();
                        return;
                    }
                    PENDING.add(out);
                }
            });
        }
    }

    /** Decodes a picture to RGBA on a worker thread. */
    private static Decoded decode(String name, byte[] data) throws IOException {
        // stb reads from a direct buffer, so the bytes are copied off-heap. The finally frees that
        // copy whether decoding succeeds or throws.
        ByteBuffer encoded = MemoryUtil.memAlloc(data.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // flip() sets the limit to the data length, so stb sees exactly the file's bytes.
            encoded.put(data).flip();
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer channels = stack.mallocInt(1);
            // Asking for 4 channels makes stb return RGBA whatever the source has, so the buffer
            // holds width × height × 4 bytes; channels only receives the source count.
            ByteBuffer pixels = STBImage.stbi_load_from_memory(encoded, w, h, channels, 4);
            if (pixels == null) {
                throw new IOException(STBImage.stbi_failure_reason());
            }
            return new Decoded(name, pixels, w.get(0), h.get(0));
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }

    /** Client tick: uploads at most one decoded picture. */
    public static void tick() {
        // The loop body runs once. A failed entry leaves through continue, which also ends the
        // loop, so it uses up that tick's upload.
        for (int i = 0; i < 1; i++) {
            Decoded decoded = PENDING.poll();
            if (decoded == null) {
                return;
            }
            // Balances the increment in request(), for failed entries as well.
            requested--;
            if (decoded.pixels() == null) {
                continue;
            }
            WorldTexture texture = new WorldTexture(decoded);
            class_2960 id = worldId(decoded.name());
            class_310.method_1551().method_1531().method_4616(id, texture);
            synchronized (LOADED) {
                // Recorded only after registration, so ready(name) turning true means the id can
                // be drawn.
                LOADED.put(decoded.name(), id);
            }
        }
    }

    public static boolean ready(String name) {
        synchronized (LOADED) {
            return LOADED.containsKey(name);
        }
    }

    public static int loadedCount() {
        synchronized (LOADED) {
            return LOADED.size();
        }
    }

    /**
     * This is also true when nothing was requested. Failed pictures count as done without entering
     * LOADED, so loadedCount() can stay below the number of names asked for.
     */
    public static boolean allLoaded() {
        return requested <= 0 && PENDING.isEmpty();
    }

    /** Destroys every texture of the show, the generated ones included,
     *  and drops pending decodes. */
    public static void release() {
        // Bumped first, so workers still running discard their results instead of queueing them.
        generation++;
        class_310 client = class_310.method_1551();
        synchronized (LOADED) {
            for (class_2960 id : LOADED.values()) {
                client.method_1531().method_4615(id);
            }
            LOADED.clear();
        }
        Decoded stray;
        synchronized (PENDING) {
            while ((stray = PENDING.poll()) != null) {
                stray.free();
            }
            /* Cancelled workers never reach tick(), so the count is reset
             * here. */
            requested = 0;
        }
        // The generated textures are destroyed and their fields cleared, so the next white(),
        // glow(), line() or streak() call paints and registers them again.
        for (class_2960 id : new class_2960[] { glow, streak, white, line }) {
            if (id != null) {
                client.method_1531().method_4615(id);
            }
        }
        line = null;
        white = null;
        streak = null;
        glow = null;
    }

    /* ------------------------------------------------------------------ */
    // Generated textures: painted once, white with the shape in alpha.

    public static class_2960 white() {
        if (white == null) {
            // A 4 × 4 picture in which every pixel is 0xFFFFFFFF.
            white = make("gate_white", 4, 4,
                    (x, y, width, height) -> 0xFFFFFFFF);
        }
        return white;
    }

    private static class_2960 white;

    /** Size of the glow texture. */
    private static final int RANGES = 256;

    /** Soft round spot, alpha falling off from the centre. */
    public static class_2960 glow() {
        if (glow == null) {
            glow = make("gate_glow", RANGES, RANGES, (x, y, w, h) -> {
                // These literals assume a 256-wide image: 127.5 is the centre and 128 the
                // half-width, so radius exceeds 1 in the corners, where alpha clamps to 0. At
                // pixel (127, 127), radius ≈ 0.0055 and core ≈ 0.9945^1.7 ≈ 0.991, giving alpha
                // 253.
                float radius = (float) Math.hypot(x - 127.5f, y - 127.5f) / 128f;
                float core = (float) Math.pow(Math.max(0f, 1f - radius), 1.7);
                // Alpha goes into the top byte over white RGB. core lies in [0, 1], so the rounded
                // alpha fits in 0–255.
                return Math.round(255f * core) << 24 | 0xFFFFFF;
            });
        }
        return glow;
    }

    private static class_2960 glow;

    /** Alpha falling off linearly from the centre column. */
    public static class_2960 line() {
        if (line == null) {
            line = make("gate_line", 65, 2, (x, y, w, h) -> {
                // u runs from -1 to 1 across the width. With the odd width 65, column 32 gets u =
                // 0 and alpha 255, while column 0 gets u ≈ -0.985 and alpha 4. Both rows match,
                // since y is unused.
                float u = (x + 0.5f - w / 2f) / (w / 2f);
                float alpha = Math.max(0f, 1f - Math.abs(u));
                return Math.round(255f * alpha) << 24 | 0xFFFFFF;
            });
        }
        return line;
    }

    private static class_2960 line;

    /** Long soft streak, falling off along both axes. */
    public static class_2960 streak() {
        if (streak == null) {
            streak = make("gate_streak", 512, 32, (x, y, w, h) -> {
                // With even sizes there is no exact centre pixel. At (255, 15), u ≈ -0.002 and v =
                // -0.03125, so core ≈ 0.996 × 0.909 ≈ 0.906, and the brightest alpha is 231.
                float u = (x + 0.5f - w / 2f) / (w / 2f);
                float v = (y + 0.5f - h / 2f) / (h / 2f);
                float core = (float) (Math.pow(Math.max(0f, 1f - Math.abs(u)), 2.0)
                        * Math.pow(Math.max(0f, 1f - Math.abs(v)), 3.0));
                return Math.round(255f * core) << 24 | 0xFFFFFF;
            });
        }
        return streak;
    }

    private static class_2960 streak;

    /**
     * Returns the packed pixel for (x, y) of an image of the given size; make() calls it once per
     * pixel, row by row.
     */
    private interface Painter {
        int paint(int x, int y, int width, int height);
    }

    private static class_2960 make(String name, int width, int height, Painter painter) {
        class_1043 texture = new class_1043(width, height, true);
        class_1011 image = texture.method_4525();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.method_4305(x, y, painter.paint(x, y, width, height));
            }
        }
        // Runs only once the whole image has been painted.
        texture.method_4524();
        class_2960 id = class_2960.method_60655(NS, name);
        // Registered under NS with the bare name; release() destroys it through the cached field.
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }

    /* ------------------------------------------------------------------ */

    /** A decoded world picture uploaded with a generated mipmap chain;
     *  the CPU pixels are freed right after the upload. */
    private static final class WorldTexture extends class_1044 {
        WorldTexture(Decoded decoded) {
            int width = decoded.width();
            int height = decoded.height();
            // Level 0 storage of width × height is prepared before anything is copied into it.
            TextureUtil.prepareImage(method_4624(), 0, width, height);
            /* The pixels are tightly packed: reset any unpack state left
             * behind. */
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            // stb rows are tightly packed RGBA at 4 bytes per pixel, so each row length is a
            // multiple of 4 and alignment 4 adds no padding.
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            GlStateManager._texSubImage2D(
                    GL11.GL_TEXTURE_2D, 0, 0, 0, width, height,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, MemoryUtil.memAddress(decoded.pixels()));
            // Freed right after the copy, so this Decoded must not be used again.
            decoded.free();
            method_23207();
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D,
                    GL12.GL_TEXTURE_MAX_LEVEL, 10);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        }

        @Override
        public void method_4625(class_3300 manager) {
            /* Already uploaded; nothing to load from resources. */
        }
    }
}
