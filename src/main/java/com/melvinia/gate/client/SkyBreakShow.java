package com.melvinia.gate.client;

import com.melvinia.MelviNia;
import com.melvinia.gate.sky.SkyCracks;
import com.melvinia.gate.sky.SkyCues;
import com.melvinia.gate.sky.SkyGeometry;
import com.melvinia.gate.sky.SkyLayout;
import com.melvinia.gate.sky.SkyMath;
import com.melvinia.gate.sky.SkyPiece;
import com.melvinia.gate.sky.SkyTimeline;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_638;

/** One sky-break show on the client: its clock, its prepared data and
 *  its teardown. */
public final class SkyBreakShow {

    private static final String NS = "melvinia";

    /** Seconds over which the sky fades out after a stop. */
    private static final float FADE_OUT = 1.5f;

    /** Single daemon thread that prepares shows. */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "gate-sky-prepare");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Written on the client thread and read by the preparing worker to notice a release.
     */
    private static volatile SkyBreakShow current;

    /** Fixed show time in seconds when non-negative; the world clock
     *  otherwise. */
    public static volatile float clockOverride = -1f;

    /** Darkness level of the show; reset to zero on release. */
    private static volatile float darkness;

    public static float darkness() {
        return darkness;
    }

    static void setDarkness(float value) {
        darkness = value;
    }

    final long startTick;
    final class_638 world;

    /** Set last in prepare, once every field is filled. */
    volatile boolean prepared;
    /**
     * Set by the worker. The next client tick releases the show.
     */
    volatile boolean failed;

    SkyLayout layout;
    SkyTimeline timeline;
    SkySounds sounds;
    SkyGeometry.Mesh[] mesh;
    SkyCracks[] cracks;
    /** One slot per crack surge id. */
    float[] surge;
    boolean surgeLit;
    SkyView view;
    float scale = 1f;

    int[][] byWorld;
    int[] plain;

    /* Per-piece buffers, allocated once in prepare. */
    SkyTimeline.State[] state;
    float[][] matrix;
    SkyTimeline.Scratch scratch;
    float[] center;
    float[] right;
    float[] up;
    boolean[] shown;

    int errors;

    /** Last show time handed out; the time never runs backwards. */
    private float lastT = Float.NEGATIVE_INFINITY;

    /** Show time at which a stop arrived; negative while running. */
    private float stopT = -1f;

    private SkyBreakShow(long startTick, class_638 world) {
        this.startTick = startTick;
        this.world = world;
    }

    public static SkyBreakShow current() {
        return current;
    }

    /* ------------------------------------------------------------------ */
    // Lifecycle of the show.

    public static void start(long startTick) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }
        // With no world, start returns above and the current show is left as it is. Otherwise the
        // old show's sounds and textures are freed before the new one exists.
        release();
        SkyBreakShow show = new SkyBreakShow(startTick, client.field_1687);
        // Set before queueing, so the new show's own prepare passes its current != this check.
        current = show;
        // A single worker runs preparations in order. A superseded show still finishes its
        // preparation but skips the texture request.
        WORKER.execute(show::prepare);
    }

    /** {@code dropAudio = true} releases at once; otherwise a ready show
     *  fades out and a show not yet ready is released. */
    public static void stop(boolean dropAudio) {
        SkyBreakShow show = current;
        if (show == null) {
            return;
        }
        if (!dropAudio && show.ready()) {
            // Only the first stop records a time, so repeated stops do not restart the fade.
            if (show.stopT < 0f) {
                // lastT is negative infinity before the first time() call; the max clamps it to 0.
                show.stopT = Math.max(0f, show.lastT);
            }
            return;
        }
        // A show that is still preparing or has failed is released at once.
        release();
    }

    /** Drops the current show, stops its sounds and frees the textures. */
    public static void release() {
        synchronized (SkyBreakShow.class) {
            SkyBreakShow show = current;
            // Cleared first, so a running prepare sees current != this.
            current = null;
            darkness = 0f;
            if (show != null && show.sounds != null) {
                show.sounds.stopAll();
            }
            GateTextures.release();
        }
    }

    /** Releases the show when the world changes or preparation failed. */
    public static void tick(class_310 client) {
        SkyBreakShow show = current;
        if (show == null) {
            return;
        }
        if (client.field_1687 == null || client.field_1687 != show.world || show.failed) {
            release();
            return;
        }
        /* Sounds are preloaded one per tick once the show is ready. */
        if (show.ready() && show.sounds != null && clockOverride < 0f) {
            show.sounds.preloadOne();
        }
    }

    public boolean ready() {
        return prepared && !failed;
    }

    /** Show time in seconds since the start tick, never going back. */
    float time(float partialTick) {
        float o = clockOverride;
        if (o >= 0f) {
            // The override also becomes lastT. Back on the world clock, time() cannot return less
            // than it.
            return lastT = o;
        }
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) {
            // With no world: the last time handed out, or -1 if none was ever computed.
            return lastT == Float.NEGATIVE_INFINITY ? -1f : lastT;
        }
        // 20 ticks per second. 50 ticks after the start with partialTick 0.5 gives 2.5 + 0.025 =
        // 2.525 s. Before the start tick the time is negative.
        float t = (client.field_1687.method_8510() - startTick) / 20f + partialTick / 20f;
        if (t < lastT) {
            t = lastT;
        }
        return lastT = t;
    }

    /** Opacity multiplier of the fade-out after a stop. */
    float fade(float t) {
        if (stopT < 0f) {
            return 1f;
        }
        // t - stopT is the time since the stop. fade() returns 1 until a stop arrives.
        return 1f - SkyMath.smooth(0f, FADE_OUT, t - stopT);
    }

    /** Sounds follow the world clock only, not an override. */
    void tickSounds(float t) {
        if (clockOverride < 0f && sounds != null) {
            sounds.tick(t);
        }
    }

    /* ------------------------------------------------------------------ */
    // Preparation, on the worker thread. {@link #prepared} is set last,
    // so a ready show always has all its fields filled.

    private void prepare() {
        // Any Throwable marks the show failed, and the client tick then releases it.
        try {
            SkyLayout layout;
            try (InputStream in = ((class_3298) class_310.method_1551()
                    .method_1478()
                    .method_14486(class_2960.method_60655(NS, "gate/sky/layout.bin"))
                    .orElseThrow()).method_14482()) {
                layout = SkyLayout.read(in);
            }
            SkyTimeline timeline = SkyTimeline.build(layout);
            List<SkyCues.Cue> cues = SkyCues.build(timeline);

            int n = layout.pieces.size();
            SkyGeometry.Mesh[] mesh = new SkyGeometry.Mesh[n];
            for (int i = 0; i < n; i++) {
                mesh[i] = SkyGeometry.cut(layout.pieces.get(i));
            }

            /* Pieces grouped by the world picture they show; the others
             * are plain. */
            List<List<Integer>> group = new ArrayList<>();
            for (int i = 0; i < layout.worlds.size(); i++) {
                group.add(new ArrayList<>());
            }
            List<Integer> other = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                SkyPiece p = layout.pieces.get(i);
                // A negative or out-of-range world index makes the piece plain instead of failing.
                if (p.world >= 0 && p.world < group.size()) {
                    group.get(p.world).add(i);
                } else {
                    other.add(i);
                }
            }
            int[][] byWorld = new int[group.size()][];
            for (int i = 0; i < byWorld.length; i++) {
                byWorld[i] = group.get(i).stream().mapToInt(Integer::intValue).toArray();
            }

            // The volatile write of prepared, made last, publishes these plain writes to any
            // thread that reads prepared as true.
            this.layout = layout;
            this.timeline = timeline;
            this.mesh = mesh;
            SkyCracks[] cracks = new SkyCracks[n];
            int surgeIds = 0;
            for (int i = 0; i < n; i++) {
                cracks[i] = SkyCracks.of(layout.pieces.get(i), i, timeline);
                for (int id : cracks[i].id) {
                    surgeIds = Math.max(surgeIds, id);
                }
            }
            this.cracks = cracks;
            // Sized to the largest id + 1, so ids must not be negative. With no ids at all the
            // length is 1.
            this.surge = new float[surgeIds + 1];
            this.byWorld = byWorld;
            this.plain = other.stream().mapToInt(Integer::intValue).toArray();
            this.state = new SkyTimeline.State[n];
            for (int i = 0; i < n; i++) {
                state[i] = new SkyTimeline.State();
            }
            this.matrix = new float[n][9];
            this.scratch = new SkyTimeline.Scratch();
            this.center = new float[n * 3];
            this.right = new float[n * 3];
            this.up = new float[n * 3];
            this.shown = new boolean[n];
            this.sounds = new SkySounds(cues);
            /* A show released meanwhile must not request textures. */
            synchronized (SkyBreakShow.class) {
                if (current != this) {
                    return;
                }
                // Textures are requested before prepared is set, so ready() does not wait for them;
                // allLoaded() tells when they are in.
                GateTextures.request(layout.worlds);
                this.prepared = true;
            }
        } catch (Throwable e) {
            failed = true;
            MelviNia.LOGGER.error(
                    "the sky could not be prepared", e);
        }
    }

}
