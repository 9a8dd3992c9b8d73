package com.melvinia.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvinia.MelviNia;
import com.melvinia.platform.fabric.resource.SimpleSynchronousResourceReloadListener;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/**
 * The Kobalos pose driver.
 *
 * <p>Keyframe clips are read from {@code kobalos.json} on every resource reload.
 * Each frame the driver picks a clip from the entity's state, samples it, blends
 * over {@value #BLEND}s from what was last shown, and applies the result onto the
 * model's parts, followed by an optional head follow.
 */
public final class KobalosAnimations implements SimpleSynchronousResourceReloadListener {
    public static final KobalosAnimations INSTANCE = new KobalosAnimations();

    private static final Identifier FILE = Identifier.fromNamespaceAndPath("melvinia", "animations/kobalos.json");
    private static final float[] NONE = new float[0];

    /** Cross-fade time between two clips, in seconds. */
    private static final float BLEND = 0.15F;
    private static final float DEG = 0.017453292F;

    /** Movement speeds at which the walk and flee clips play at rate 1. */
    private static final float WALK_CLIP_SPEED = 1.86F;
    private static final float FLEE_CLIP_SPEED = 2.64F;

    /** One bone's channels, as key times plus interleaved x, y, z values. */
    private static final class Track {
        float[] rT = NONE, rV = NONE; // rotation, degrees (x, y, z interleaved)
        float[] pT = NONE, pV = NONE; // position
        float[] sT = NONE, sV = NONE; // scale (multiply-onto-1)
    }

    /**
     * A parsed clip. {@code tracks} is slot-indexed against the model's bone
     * order; bones the clip has no keys for are null.
     */
    private static final class Clip {
        float length;
        boolean loop;
        Track[] tracks;
    }

    static final class Play {
        String clip = "";

        /** Age in ticks observed at the last pose; negative before the first one. */
        float lastAP = -1.0F;
        /** Smoothed movement speed. */
        float speed;
        /** Playback clock for looping clips. */
        float loopClock;
        float blendStart = -10.0F;

        // Flat [bone * 9 + c]: rx ry rz, px py pz, sx sy sz — degrees, block units.
        final float[] prev, cur, shown; // shown = what was last applied (blend base next cycle)

        Play(int bones) {
            prev = new float[bones * 9];
            cur = new float[bones * 9];
            shown = new float[bones * 9];
        }
    }

    private static volatile Map<String, Clip> clips = Map.of();
    private static volatile int boneCount;
    /** Slots moved by lookAround. */
    private static volatile int headIndex, torsoIndex;

    private KobalosAnimations() {
    }

    /**
     * Play arrays are sized by the bone count known when this is called.
     */
    static Play newPlay() {
        return new Play(boneCount);
    }

    @Override
    public Identifier getFabricId() {
        return Identifier.fromNamespaceAndPath("melvinia", "kobalos_animations");
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Optional<Resource> resource = manager.getResource(FILE);
        if (resource.isEmpty()) {
            MelviNia.LOGGER.error("{} is missing; the Kobalos is not animated", FILE);
            clips = Map.of();
            return;
        }

        // Errors are logged rather than thrown; the Kobalos then stays unanimated.
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray names = root.getAsJsonArray("bones");
            String[] order = KobalosEntityModel.boneNames();
            // Tracks and pose arrays are laid out in the model's bone order, so the file must list
            // the same names in the same order.
            if (names.size() != order.length) {
                throw new IllegalStateException("kobalos.json lists " + names.size() + " bones, the model has " + order.length);
            }
            for (int i = 0; i < order.length; i++) {
                if (!order[i].equals(names.get(i).getAsString())) {
                    throw new IllegalStateException("bone " + i + " is " + names.get(i) + " in kobalos.json and " + order[i] + " in the model");
                }
            }

            Map<String, Clip> parsed = new HashMap<>();
            Map<String, Integer> slot = new HashMap<>();
            for (int i = 0; i < order.length; i++) slot.put(order[i], i);
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("clips").entrySet()) {
                JsonObject clipJson = entry.getValue().getAsJsonObject();
                Clip clip = new Clip();
                clip.length = clipJson.get("length").getAsFloat();
                clip.loop = clipJson.get("loop").getAsBoolean();
                clip.tracks = new Track[order.length];
                for (Map.Entry<String, JsonElement> bone : clipJson.getAsJsonObject("tracks").entrySet()) {
                    Track track = new Track();
                    JsonObject tracks = bone.getValue().getAsJsonObject();
                    if (tracks.has("r")) {
                        float[][] t = pack(tracks.getAsJsonArray("r"));
                        track.rT = t[0];
                        track.rV = t[1];
                    }
                    if (tracks.has("p")) {
                        float[][] t = pack(tracks.getAsJsonArray("p"));
                        track.pT = t[0];
                        track.pV = t[1];
                    }
                    if (tracks.has("s")) {
                        float[][] t = pack(tracks.getAsJsonArray("s"));
                        track.sT = t[0];
                        track.sV = t[1];
                    }
                    // A bone name the model lacks unboxes null here and throws. The catch then
                    // leaves no clips.
                    clip.tracks[slot.get(bone.getKey())] = track;
                }
                parsed.put(entry.getKey(), clip);
            }

            boneCount = order.length;
            headIndex = slot.get("head");
            torsoIndex = slot.get("torso");
            clips = Map.copyOf(parsed); // last: the slot fields are set before any clips become visible
        } catch (Exception e) {
            MelviNia.LOGGER.error("{} could not be read; the Kobalos is not animated", FILE, e);
            // Only the clips are cleared; the bone count and slots keep their last values.
            clips = Map.of();
        }
    }

    /** [times, values interleaved x,y,z] from the file's {@code [t, x, y, z]} key arrays. */
    private static float[][] pack(JsonArray keys) {
        float[] times = new float[keys.size()];
        // Each key needs at least four numbers. Key times must ascend for the binary search in
        // sampleChannel.
        float[] values = new float[keys.size() * 3];
        for (int i = 0; i < keys.size(); i++) {
            JsonArray key = keys.get(i).getAsJsonArray();
            times[i] = key.get(0).getAsFloat();
            for (int c = 0; c < 3; c++) values[i * 3 + c] = key.get(c + 1).getAsFloat();
        }
        return new float[][]{times, values};
    }

    /** Every clip name in the file. */
    public static Set<String> clipNames() {
        return clips.keySet();
    }

    /** A clip's length in seconds; 0 if there is no such clip. */
    public static float length(String name) {
        Clip clip = clips.get(name);
        return clip == null ? 0.0F : clip.length;
    }

    /**
     * Binary-search + lerp one vec3 channel into slots [off, off+3), clamped at
     * both ends.
     */
    private static void sampleChannel(float[] times, float[] values, float t, float[] out, int off) {
        int n = times.length;
        if (n == 0) return; // channel absent: leave the identity value
        if (t <= times[0]) {
            copy(values, 0, out, off);
            return;
        }
        if (t >= times[n - 1]) {
            copy(values, (n - 1) * 3, out, off);
            return;
        }
        int lo = 0, hi = n - 1; // times[lo] <= t < times[hi]
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (times[mid] <= t) lo = mid;
            else hi = mid;
        }
        // times[lo] <= t < times[hi] keeps the divisor positive for ascending keys. For example,
        // times 0, 0.5, 1.0 at t = 0.75 give lo = 1, hi = 2 and w = 0.5.
        float w = (t - times[lo]) / (times[hi] - times[lo]);
        for (int c = 0; c < 3; c++) {
            out[off + c] = values[lo * 3 + c] + (values[hi * 3 + c] - values[lo * 3 + c]) * w;
        }
    }

    private static void copy(float[] src, int srcOff, float[] dst, int dstOff) {
        dst[dstOff] = src[srcOff];
        dst[dstOff + 1] = src[srcOff + 1];
        dst[dstOff + 2] = src[srcOff + 2];
    }

    /** Sample every bone slot of {@code clip} at {@code t} seconds into {@code out} (position/rotation zero, scale one). */
    private static void sample(Clip clip, float t, float[] out) {
        for (int i = 0; i < out.length; i += 9) {
            // cur is reused every frame, so every slot is reset. Bones or channels without keys
            // then stay at identity.
            out[i] = out[i + 1] = out[i + 2] = out[i + 3] = out[i + 4] = out[i + 5] = 0.0F;
            out[i + 6] = out[i + 7] = out[i + 8] = 1.0F;
        }
        for (int i = 0; i < clip.tracks.length; i++) {
            Track track = clip.tracks[i];
            if (track == null) continue;
            sampleChannel(track.rT, track.rV, t, out, i * 9);
            sampleChannel(track.pT, track.pV, t, out, i * 9 + 3);
            sampleChannel(track.sT, track.sV, t, out, i * 9 + 6);
        }
    }

    /**
     * Procedural glance for state 7: a tanh-shaped sine swings the head up to
     * 45 degrees and the torso up to 10 degrees of yaw, with a small head nod.
     */
    private static void lookAround(float[] pose, float ap) {
        // The sine runs at 5π/4 rad per second, a 1.6 s period. tanh(3·sin) nears ±1 for most of
        // it, so the head holds near ±45 degrees and swings quickly between sides. The nod uses
        // 5π/2, a 0.8 s period, at 5 degrees.
        float u = (float) Math.tanh(3.0 * Math.sin(ap * 3.9269908169872414));
        pose[headIndex * 9 + 1] += u * 45.0F;
        pose[torsoIndex * 9 + 1] += u * 10.0F;
        pose[headIndex * 9] += (float) Math.sin(ap * 7.853981633974483 + 1.0) * 5.0F;
    }

    /** The per-frame driver: picks the clip for the state, samples and blends it, and applies it to the model. */
    static void pose(KobalosEntityModel model, KobalosEntityRenderer.State state) {
        // Read clips before boneCount and the slot indices. The reload writes those first and
        // publishes clips last, so a non-empty map seen here comes with its matching bone count
        // and slots.
        Map<String, Clip> clips = KobalosAnimations.clips;
        if (clips.isEmpty()) return; // no clips loaded
        int bones = boneCount;
        Play play = state.play;
        if (play == null) return;
        float chain = state.ageInTicks;
        // There are 20 ticks per second.
        float ap = chain / 20.0F;
        // First observation: dt is 0.
        float dt = play.lastAP < 0.0F ? 0.0F : Mth.clamp((chain - play.lastAP) / 20.0F, 0.0F, 0.25F);
        play.lastAP = chain;

        int state7 = state.kState;
        float stateStart = ap - state.since / 20.0F;

        // Smooth the measured movement speed.
        play.speed += (state.moved - play.speed) * Math.min(1.0F, dt * 10.0F);

        // Pick the clip; walk and flee play faster the faster the Kobalos moves.
        String name;
        float clipSpeed = 1.0F;
        if (state.dead) name = "death";
        else switch (state7) {
            case 2 -> {
                if (play.speed > 0.5F) {
                    name = "flee";
                    // At speed 2.64 the rate is 1. At 1.32, half of that, the rate is clamped up
                    // to 0.7. Below 0.5 the idle clip plays instead.
                    clipSpeed = Mth.clamp(play.speed / FLEE_CLIP_SPEED, 0.7F, 2.6F);
                } else name = "idle";
            }
            case 3 -> name = "channel_start";
            case 4 -> name = "channel";
            case 5 -> name = "escape";
            case 1, 6 -> name = "alarm";
            case 7 -> name = "idle"; // with lookAround on top
            default -> {
                if (play.speed > 0.25F) {
                    name = "walk";
                    // At speed 0.93 the ratio is 0.5, which is clamped up to 0.6.
                    clipSpeed = Mth.clamp(play.speed / WALK_CLIP_SPEED, 0.6F, 1.8F);
                } else name = "idle";
            }
        }

        Clip clip = clips.get(name);
        if (clip == null) return;
        // Reselecting the same clip keeps its clock. Only a change of name restarts it and starts
        // a blend.
        if (!name.equals(play.clip)) {
            // Blend from what was last shown; the very first clip starts without a blend.
            if (!play.clip.isEmpty()) {
                // Snapshot into prev, because shown is overwritten at the end of every pose.
                // Without the copy, the blend base would change while blending.
                System.arraycopy(play.shown, 0, play.prev, 0, play.prev.length);
                play.blendStart = ap;
            } else play.blendStart = -10.0F;
            play.clip = name;
            play.loopClock = 0.0F;
        }
        float clipTime;
        if (state.dead) {
            // Death is timed by deathTime, not by state. sampleChannel holds the last key past the
            // end.
            clipTime = state.deathTime / 20.0F;
        } else if (clip.loop) {
            play.loopClock += dt * clipSpeed;
            // The length check avoids a NaN from % 0.
            clipTime = clip.length > 0.0F ? play.loopClock % clip.length : 0.0F;
        } else {
            // ap - stateStart is since / 20, the seconds spent in the current state.
            clipTime = Mth.clamp(ap - stateStart, 0.0F, clip.length); // one-shot: hold last frame
        }
        sample(clip, clipTime, play.cur);
        float[] pose = play.cur;

        // This is applied before the blend and copied into shown, so the glance fades in and out
        // with clip changes.
        if (state7 == 7 && !state.dead) lookAround(pose, ap - stateStart);

        // For example, 0.075 s after a switch the blend is 0.5, halfway from prev to the new pose.
        float blend = Mth.clamp((ap - play.blendStart) / BLEND, 0.0F, 1.0F);
        if (blend < 1.0F) {
            for (int i = 0; i < pose.length; i++) pose[i] = play.prev[i] + (pose[i] - play.prev[i]) * blend;
        }

        // Rotation and position add onto the part's current values; scale
        // multiplies onto them, so identity channels change nothing.
        System.arraycopy(pose, 0, play.shown, 0, pose.length);
        // The parts are slot-indexed in the same order as boneNames, which the reload checked
        // against the file.
        ModelPart[] parts = model.slots();
        for (int bone = 0; bone < bones; bone++) {
            ModelPart part = parts[bone];
            int i = bone * 9;
            // DEG is π/180 and turns the clip's degrees into radians.
            part.xRot += pose[i] * DEG;
            part.yRot += pose[i + 1] * DEG;
            part.zRot += pose[i + 2] * DEG;
            part.x += pose[i + 3];
            part.y += pose[i + 4];
            part.z += pose[i + 5];
            part.xScale *= pose[i + 6];
            part.yScale *= pose[i + 7];
            part.zScale *= pose[i + 8];
        }

        // Head follows the look angles, except when dead or in states 2, 5, 6 and 7.
        if (!state.dead && state7 != 2 && state7 != 5 && state7 != 6 && state7 != 7) {
            ModelPart head = model.bone("head");
            // A look yaw clamped to ±35 degrees, times 0.6, turns the head by at most 21 degrees.
            // The pitch limit works out to 15 degrees.
            head.yRot += Mth.clamp(state.yRot, -35.0F, 35.0F) * DEG * 0.6F;
            head.xRot += Mth.clamp(state.xRot, -25.0F, 25.0F) * DEG * 0.6F;
        }
    }
}
