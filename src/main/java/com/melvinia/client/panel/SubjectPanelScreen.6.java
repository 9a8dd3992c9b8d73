package com.melvinia.client.panel;
import com.melvinia.client.NumenText;
import com.melvinia.client.UiSound;
import com.melvinia.client.render.GuiEntities;
import com.melvinia.network.PanelPayloads;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SubjectPanelScreen extends Screen {

    /**
     * NaN marks a map center that has not been set yet.
     */
    private double mapVcX = Double.NaN, mapVcZ;   // map pan center (world)
    // Projection matrices and the screen rect of the map, used by projectD.
    private final Matrix4f sceneM = new Matrix4f(), sceneP = new Matrix4f();
    private int[] mapRect = null;
    private Tip hoverTip = null;
    private int hoverX;
    private int hoverY;
    /**
     * -1 means nothing is selected.
     */
    private int setupSelKind = -1;
    private long setupSelPos = 0L;
    private boolean setupSelOn = false;
    private int pendingBindKind = -1;
    private long pendingBindPos = 0L;
    private long pendingBindAt = 0L;
    private boolean pendingBindOn = false;
    private boolean setupSelStl = false;
    private long pendingStlPos = -1L;
    private long pendingStlAt = 0L;
    private boolean pendingStlOn = false;
    private final List<long[]> setupRects = new ArrayList<>();
    private double pulseX;
    private double pulseZ;
    private double pulseY;
    /**
     * A negative radius means no pulse is showing.
     */
    private double pulseR = -1.0;
    private long pulseStart = 0L;
    private static final float[][] MOTES = new float[14][4];
    private static final String[] G_GRIP = {
            ".....#.....", "....###....", "...#.#.#...", ".....#.....", ".#..###..#.", "###.#.#.###",
            ".#..###..#.", ".....#.....", "...#.#.#...", "....###....", ".....#....."};
    private static final String[] G_RETICLE = {
            "....###....", "..##.#.##..", ".#...#...#.", ".#.......#.", "#.........#",
            "###..#..###", "#.........#", ".#.......#.", ".#...#...#.", "..##.#.##..", "....###...."};
    private static final String[] KIND_LABEL = {"OUTPUT", "INPUT", "GLYPH"};
    private static final Identifier[] MARK_TEX = {
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_dust_square.png"),
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_nota.png"),
            Identifier.fromNamespaceAndPath("melvinia", "textures/block/chalk_dust_diamond.png")};

    private void stripAction(int code, long col, long ln, int dur) {
        switch (code) {
            case -14 -> {
                boolean arm = !setupSelStl;
                send(col, ln, dur, arm ? 5 : 6);
                // Held as pending until the server reflects the new state.
                pendingStlPos = setupSelPos;
                pendingStlOn = arm;
                pendingStlAt = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.15f, 0.28f);
            }
            case -12 -> {
                // The op is base 48, or 56 once everything is bound, plus the kind capped at 3, so
                // it stays within 48..59 and fits the byte sent. Example: kind 2, all bound, gives
                // 58.
                send(0, ln, dur, (allBound() ? 56 : 48) + Math.min(3, setupSelKind));
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.25f, 0.28f);
            }
            case -11 -> {
                boolean to = !setupSelOn;
                // Turning on uses base 32 and off uses 40, plus the kind capped at 3, giving
                // 32..43.
                send(col, ln, dur, (to ? 32 : 40) + Math.min(3, setupSelKind));
                // pending bind until the server echoes it
                pendingBindKind = setupSelKind;
                pendingBindPos = setupSelPos;
                pendingBindOn = to;
                pendingBindAt = minecraft != null && minecraft.level != null ? minecraft.level.getGameTime() : 0;
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.3f, 0.28f);
            }
            case -10 -> {
                // A col of Long.MIN_VALUE means the target is in ln; that case also gets the wider
                // ring.
                BlockPos pp = col == Long.MIN_VALUE ? BlockPos.of(ln) : BlockPos.of(col);
                mapVcX = pp.getX() + 0.5;
                mapVcZ = pp.getZ() + 0.5;
                // center the map on the spot and start a pulse ring there
                pulseX = pp.getX() + 0.5; pulseZ = pp.getZ() + 0.5; pulseY = pp.getY();
                pulseR = col == Long.MIN_VALUE ? 2.6 : 1.1;
                pulseStart = System.currentTimeMillis();
                UiSound.play(minecraft, SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.30f);
            }
            default -> { }
        }
    }

    private void send(long col, long ln, int dur, int op) {
        ClientPlayNetworking.send(new PanelPayloads.WirePayload(col, ln, dur, (byte) op));
    }

    // One strip button: a dimmed well when dead, a clickable face otherwise.
    private void stripButton(GuiGraphicsExtractor g, SetupPlan.Slot sl, int y, long ln) {
        int x = sl.x(), w = sl.w(); boolean dim = sl.btn().dead;
        int[] sr = new int[]{x, y, w, 11};
        if (dim) PlaqueInk.well(g, x, y, w, 11); else { PlaqueInk.face(g, x, y, w, 11, 0.62f); g.outline(x, y, w, 11, 0xFF6A5B78); }
        if (over(sr, false)) {
            if (!dim) PlaqueInk.touch(g, sr);
            hoverTip = stripTip(sl.btn(), sl.word()); hoverX = x + w / 2; hoverY = y - 2;
        }
        int iw = inkW(sl.word(), 0.55f);
        inkText(g, sl.word(), x + (w - iw) / 2, y + 3, dim ? 0xFFB59FAE : 0xFFE8E6DE, false, 0.55f);
        // Only live buttons get a hit rect, laid out as {x, y, w, h, code, ln}; dead ones still
        // show their tip.
        if (!dim) setupRects.add(new long[]{x, y, w, 11, sl.btn().code, ln});
    }

    /**
     * Marks flagged "mid" are skipped. Kinds 0 and 3 count positions found in their array, kinds 1
     * and 2 count positions missing from theirs, and any other kind counts nothing.
     */
    private int countOn(int kind, long[] in, long[] rx, long[] out, long[] chal) {
        int n = 0;
        for (CompoundTag m : setupMarks(kind)) {
            if (m.getBooleanOr("mid", false))
                continue;
            long p = m.getLongOr("pos", 0L);
            if (kind == 0 && inArr(in, p))
                n++;
            else if (kind == 1 && !inArr(rx, p))
                n++;
            else if (kind == 2 && !inArr(out, p))
                n++;
            else if (kind == 3 && inArr(chal, p))
                n++;
        }
        return n;
    }

    /**
     * Kind 0 uses the square texture and kind 1 the nota. Kind 2 and above draw the nota twice, 11
     * px with a 5 px copy inset by 3 so it sits centered.
     */
    private void markGlyph(GuiGraphicsExtractor g, int kind, int x, int y, int color) {
        int c = color >>> 24 == 0 ? color | 0xFF000000 : color;   // no alpha given = opaque
        if (kind >= 2) {
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[1], x, y, 0f, 0f, 11, 11, 16, 16, 16, 16, c);
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[1], x + 3, y + 3, 0f, 0f, 5, 5, 16, 16, 16, 16, c);
        } else {
            g.blit(RenderPipelines.GUI_OPAQUE_TEXTURED_BACKGROUND, MARK_TEX[kind == 0 ? 0 : 1], x, y, 0f, 0f, 11, 11, 16, 16,
                    16, 16, c);
        }
    }

    private int[] project(BlockPos pos, BlockPos origin, float scale, float lift) {
        // Block x and z are centered (+0.5); y is measured from origin's height plus lift.
        return projectD(pos.getX() + 0.5, pos.getY() - origin.getY() + lift, pos.getZ() + 0.5, origin, scale);
    }

    // Distance from point (px, pz) to the segment (ax, az)-(bx, bz).
    private static double segDist(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double len2 = dx * dx + dz * dz;
        // Projection parameter t is clamped to 0..1 so the nearest point stays on the segment; a
        // segment shorter than about 1e-9 squared is treated as point a. Example: point (1, 1)
        // against (0, 0)-(2, 0) gives t = 0.5 and distance 1.
        double t = len2 <= 1e-09 ? 0.0 : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (pz - az) * dz) / len2));
        return Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
    }

    // World point to screen pixels inside mapRect; far off-screen when behind the camera or without a map.
    private int[] projectD(double wx, double wy, double wz, BlockPos origin, float scale) {
        // x and z are taken relative to the current view center; y arrives already relative to
        // origin.
        Vector4f v = new Vector4f((float) ((wx - hereX(origin)) * scale), (float) (wy * scale),
                (float) ((wz - hereZ(origin)) * scale), 1f);
        sceneM.transform(v);
        sceneP.transform(v);
        if (!(v.w() <= 0.001f) && mapRect != null) {
            float nx = v.x() / v.w();
            float ny = v.y() / v.w();
            // Normalized x and y of -1..1 map across mapRect; y is flipped because screen y grows
            // downward, so ny = 1 lands on the top edge and nx = 0 on the horizontal middle.
            return new int[]{Math.round(mapRect[0] + (nx * 0.5f + 0.5f) * mapRect[2]),
                    Math.round(mapRect[1] + (0.5f - ny * 0.5f) * mapRect[3])};
        }
        // This sentinel lies far outside any map rect, so bounds checks on the result reject it.
        return new int[]{-100000, -100000};
    }

    private final HashMap<String, LivingEntity> subjectMobs = new HashMap<>();

    static {
        // fixed-seed LCG so the motes are the same every time
        int seed = 11;
        // The int seed wraps on overflow, and >>> 16 keeps the draw non-negative. m[0] and m[1]
        // fall in 0..0.999, m[2] in 0.04..0.099, and m[3] in 0..6.27, just under 2π.
        for (float[] m : MOTES) {
            seed = seed * 1103515245 + 12345;
            m[0] = (seed >>> 16) % 1000 / 1000f;
            seed = seed * 1103515245 + 12345;
            m[1] = (seed >>> 16) % 1000 / 1000f;
            seed = seed * 1103515245 + 12345;
            m[2] = 0.04f + (seed >>> 16) % 60 / 1000f;
            seed = seed * 1103515245 + 12345;
            m[3] = (seed >>> 16) % 628 / 100f;
        }
    }

    private String drawSubjectSeal(GuiGraphicsExtractor g, String kind, String id, int sx, int sy, int S, String fb,
            float pt) {
        Identifier rl = Identifier.tryParse(id);
        if (rl == null)
            return fb;
        if (kind.equals("drain")) {
            // The art is 64 px square, so S = 32 gives u = 0.5.
            float u = S / 64f;
            g.pose().pushMatrix();
            g.pose().translate(sx, sy);
            g.pose().scale(u, u);
            g.blit(RenderPipelines.GUI_TEXTURED,
                    Identifier.fromNamespaceAndPath("melvinia", "textures/item/sigil_ritual_drain.png"), 0, 0, 0, 0, 64,
                    64, 64, 64);
            g.pose().popMatrix();
            return fb;                                                     // pure art, no name needed
        }
        if (kind.equals("item")) {
            Item it = BuiltInRegistries.ITEM.getValue(rl);
            if (it == Items.AIR)
                return fb;
            ItemStack st = new ItemStack(it);
            // Item icons are 16 px and are only shrunk, never enlarged. S = 12 gives sc 0.75; S =
            // 24 keeps sc 1 with a 4 px margin on each side.
            float sc = Math.min(1f, S / 16f);
            float iw = 16f * sc;
            g.pose().pushMatrix();
            g.pose().translate(sx + (S - iw) / 2f, sy + (S - iw) / 2f);
            g.pose().scale(sc, sc);
            g.item(st, 0, 0);
            g.pose().popMatrix();
            return st.getHoverName().getString();
        }
        Optional<EntityType<?>> et = BuiltInRegistries.ENTITY_TYPE.getOptional(rl);
        if (et.isEmpty())
            return fb;                                                     // unknown id — fall back
        String name = et.get().getDescription().getString();
        // Cached per id. A null result leaves no HashMap entry, so creation is retried on later
        // frames.
        LivingEntity ent = subjectMobs.computeIfAbsent(id,
                k -> minecraft != null && minecraft.level != null
                        && GuiEntities.make(et.get(), minecraft.level) instanceof LivingEntity le
                                ? le
                                : null);
        if (ent == null) { // no living entity to render — first letter instead
            String L = name.isEmpty() ? "?" : name.substring(0, 1);
            g.text(font, Component.literal(L), Math.round(sx + (S - font.width(L)) / 2f), Math.round(sy + S / 2f - 4),
                    0xFF3FE0E4, false);
            return name;
        }
        // Turns 2.5 degrees per game tick, smoothed by partial tick pt.
        float yo = (minecraft.level.getGameTime() + pt) * 2.5f;           // slow idle spin
        ent.yBodyRot = yo;
        ent.yBodyRotO = yo;
        ent.setYRot(yo);
        ent.yRotO = yo;
        ent.yHeadRot = yo;
        ent.yHeadRotO = yo;
        ent.setXRot(0f);
        ent.xRotO = 0f;
        // The larger bounding-box side, floored at 0.4, is fit into 92% of S, and the result is
        // clamped to 3..1.9·S. Example: S = 40 with a 0.6 × 1.8 box gives about 20.4.
        float size = Mth.clamp(S * 0.92f / Math.max(Math.max(ent.getBbWidth(), ent.getBbHeight()), 0.4f),
                3f, S * 1.9f);
        // Keeps the model from drawing outside the seal square.
        g.enableScissor(sx, sy, sx + S, sy + S);
        GuiEntities.draw(g, sx + S / 2f, sy + S / 2f, size,
                new Vector3f(0, ent.getBbHeight() / 2f, 0), new Quaternionf().rotateZ((float) Math.PI), null, ent);
        g.disableScissor();
        return name;
    }

    private static String nm(double n) {
        // Values of 10 or more, or whole values, are rounded with " NM": 12.4 gives "12 NM".
        // Others such as 2.5 go to NumenText.unit.
        return (n >= 10 || n == Math.floor(n)) ? Math.round(n) + " NM" : NumenText.unit(n);
    }
}
