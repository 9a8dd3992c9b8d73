package com.melvinia.client.panel;
import com.melvinia.client.BackdropBlur;
import com.melvinia.client.EndBackdrop;
import com.melvinia.client.render.GlowLayers;
import com.melvinia.client.render.GuiStage;
import com.melvinia.client.render.MarkBlockEntityRenderer;
import com.melvinia.client.render.OrderedGeometry;
import com.melvinia.client.render.RitualEntityRenderer;
import com.melvinia.config.SettingsManager;
import com.melvinia.entity.RitualEntity;
import com.melvinia.util.NbtBridge;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SubjectPanelScreen extends Screen {

    /** The latest snapshot the map is drawn from. */
    private CompoundTag snapshot;
    // Map view: orbit centre in world coordinates, zoom, yaw and tilt.
    private double mapVcX = Double.NaN, mapVcZ;
    private float mapZoom = Float.NaN, mapFitZoom = 1f;
    private float mapYaw = 0f, mapTilt = 40f;
    private final Matrix4f sceneM = new Matrix4f(), sceneP = new Matrix4f();
    /** The map's rectangle for this frame, x y w h. */
    private int[] mapRect = null;
    private int lastMouseX, lastMouseY;
    // The tip for what the mouse is over.
    private Tip hoverTip = null;
    /** The position behind the hovered tip. */
    private long hoverGoto = Long.MIN_VALUE;
    private int hoverX, hoverY;
    // The map control currently pressed, or -1.
    private int pressedSeat = -1;

    // Parsed palette states, reparsed only when the palette list changes.
    private BlockState[] palCache = new BlockState[0];
    private Object palCacheFor = null;
    // A ring that fades out over a while after pulseStart.
    private double pulseX, pulseZ, pulseY, pulseR = -1;
    private long pulseStart = 0;
    // The map position the hover tip points at.
    private long hoverMapPos = Long.MIN_VALUE;
    // A highlighted ring at cardHoverPos while cardHoverR is positive.
    private long cardHoverPos;
    private double cardHoverR = -1;
    private float deskAnim = 0;
    // The horizontal centre of the device's footprint.
    private double mapCenX, mapCenZ;

    // The bounds of each map control, x y w h.
    private int[] fitBtn, torchBtn, blurBtn;
    /** Backdrop blur radii the blur control steps through. */
    private static final float[] BLUR_STEPS = { 0f, 1f, 2f, 3f, 4f, 6f, 8f, 12f };
    private static int blurIdx = 3;
    /** Light levels the stage light control steps through. */
    private static final int[] STAGE_LIGHT = { 15, 12, 9, 6, 3, 0 };
    private static int stageLightIdx = 0;
    /** Glyphs for the move and reset controls. */
    private static final String[] G_GRIP;
    private static final String[] G_RETICLE;

    private void drawClusterMap(GuiGraphicsExtractor g, int bX, int bY, int DX, int DY,
                                BlockPos devPos, String verdict) {
        ListTag clusters = snapshot.getListOrEmpty("map");
        if (clusters.isEmpty() || minecraft == null) { return; }
        g.fillGradient(bX, bY, bX + DX, bY + DY,
                0xFF0B0710, 0xFF0B0710);
        mapRect = new int[] { bX, bY, DX, DY };

        // The device's footprint: its exact centre and the span of what it owns.
        long[] gnd = snapshot.getLongArray("gndPos").orElse(new long[0]);
        long mnx = Long.MAX_VALUE, mxx = Long.MIN_VALUE, mnz = Long.MAX_VALUE, mxz = Long.MIN_VALUE;
        for (long g2 : gnd) {
            BlockPos q = BlockPos.of(g2);
            mnx = Math.min(mnx, q.getX()); mxx = Math.max(mxx, q.getX());
            mnz = Math.min(mnz, q.getZ()); mxz = Math.max(mxz, q.getZ());
        }
        // An empty gndPos leaves the minimum above the maximum, so hasBody is false. The map then
        // centres on the device block with a fixed radius of 5.
        boolean hasBody = mnx <= mxx;
        mapCenX = hasBody ? (mnx + mxx) / 2.0 + 0.5 : devPos.getX() + 0.5;
        mapCenZ = hasBody ? (mnz + mxz) / 2.0 + 0.5 : devPos.getZ() + 0.5;
        // The radius reaches each corner of the footprint's box, with one block of margin on each
        // axis. For example, x from 0 to 4 and z from 0 to 2 gives hypot(3, 2) ≈ 3.6.
        double radius = hasBody ? Math.hypot((mxx - mnx) / 2.0 + 1, (mxz - mnz) / 2.0 + 1) : 5.0;
        for (int i = 0; i < clusters.size(); i++) {
            CompoundTag c = clusters.getCompoundOrEmpty(i);
            BlockPos o = BlockPos.of(c.getLongOr("pos", 0));
            // Each cluster widens the radius to its own distance plus room for its ring. A tier 2
            // cluster adds 2 × 1.6 + 3 = 6.2 blocks.
            radius = Math.max(radius,
                    Math.hypot(o.getX() - mapCenX, o.getZ() - mapCenZ) + c.getIntOr("tier", 0) * 1.6 + 3);
        }
        // The zoom that fits every cluster into the view.
        mapFitZoom = (float) (radius / Math.tan(Math.toRadians(17.5)) * 1.08);
        // This runs only on the first draw, while mapZoom is still NaN. It opens no closer than 18
        // and centres the orbit on the footprint, and later frames keep whatever the user has
        // moved to.
        if (Float.isNaN(mapZoom)) { mapZoom = Math.max(mapFitZoom, 18f); mapVcX = mapCenX; mapVcZ = mapCenZ; }
        float sMapZ = 1f;
final float fZoom = mapZoom, fTilt = mapTilt, fYaw = mapYaw;
sceneP.identity().setPerspective((float) Math.toRadians(35), (float) DX / DY, 0.05f, 2048f);
final double panX = (mapVcX - hereX(devPos)) * sMapZ, panZ = (mapVcZ - hereZ(devPos)) * sMapZ;
PoseStack eye = new PoseStack();
eyeOf(eye, fZoom, fTilt, fYaw, panX, panZ);
sceneM.set(eye.last().pose());
// Two fixed lights, turned into the view's space.
final Vector3f lA = new Vector3f(0.2f, 1f, -0.7f).normalize();
final Vector3f lB = new Vector3f(-0.2f, 1f, 0.7f).normalize();
// A Matrix3f built from the view keeps only its rotation part. The light directions turn with the
// view and are not moved by the pan.
Matrix3f lMat = new Matrix3f(sceneM); lMat.transform(lA); lMat.transform(lB);
// The stage light, capped at 10 unless the verdict is LEGAL.
int stageBlock = verdict.equals("LEGAL")
        ? STAGE_LIGHT[stageLightIdx] : Math.min(10, STAGE_LIGHT[stageLightIdx]);
        // The stage level is packed into both the block-light and sky-light fields of the packed
        // light value. At the full level of 15 this is 15 << 20 | 15 << 4.
        final int markLight = stageBlock << 20 | stageBlock << 4;
        // These are final copies, because the stage lambda cannot capture the loop variables
        // above.
        final long fMnx = mnx, fMxx = mxx, fMnz = mnz, fMxz = mxz;
        final long[] fGnd = gnd;
GuiStage.perspective(g, bX, bY, DX, DY,
        (float) Math.toRadians(35), 0.05f, 2048f,
        bX + 1, bY + 1, bX + DX - 1, bY + DY - 1, stage -> {
    PoseStack sp = stage.pose();
    sp.pushPose();
    eyeOf(sp, fZoom, fTilt, fYaw, panX, panZ);
    stage.lights(lA, lB);
    // The End backdrop under the scene, blurred when a radius is set and blur is available.
    if (EndBackdrop.ready()) {
        sp.pushPose();
        sp.translate(0f, -36f * sMapZ, 0f);
        BackdropBlur.radius = BLUR_STEPS[blurIdx];
        // The blur needs a nonzero radius and blur support. The third argument to slices is the
        // opposite of this flag, and a null run is simply not drawn.
        boolean softSky = BLUR_STEPS[blurIdx] != 0f && BackdropBlur.available();
        OrderedGeometry.Run skyRun = EndBackdrop.slices(sp, 0.8f * sMapZ, !softSky);
        if (softSky) {
            BackdropBlur.paint(stage, skyRun, 0xFF0B0710, null);
        } else if (skyRun != null) {
            stage.buffers().draw(skyRun);
        }
        sp.popPose();
    }
    boolean wMaelstrom = hasBody && SettingsManager.isMaelstromEnabled()
            && GlowLayers.STAGE_MAELSTROM.live();
    if (wMaelstrom) {
        drawMaelstrom(stage, devPos, sMapZ, fMnx, fMxx, fMnz, fMxz, fGnd);
    }
    // The device's own blocks, dimmer on the outermost rows of its footprint.
    ListTag pal = snapshot.getListOrEmpty("gndPal");
    long[] gp = snapshot.getLongArray("gndPos").orElse(new long[0]);
    int[] gi = snapshot.getIntArray("gndIdx").orElse(new int[0]);
    int bxMin = Integer.MAX_VALUE, bxMax = Integer.MIN_VALUE,
        bzMin = Integer.MAX_VALUE, bzMax = Integer.MIN_VALUE;
    for (long g1 : gp) {
        int rx = BlockPos.getX(g1), rz = BlockPos.getZ(g1);
        bxMin = Math.min(bxMin, rx); bxMax = Math.max(bxMax, rx);
        bzMin = Math.min(bzMin, rz); bzMax = Math.max(bzMax, rz);
    }
    // The cache is checked by reference, so it is rebuilt only when the snapshot hands over a
    // different list instance.
    if (palCacheFor != pal) {
        palCache = new BlockState[pal.size()];
        for (int pi = 0; pi < pal.size(); pi++) {
            try { palCache[pi] = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                    pal.getStringOr(pi, ""), false).blockState(); }
            catch (CommandSyntaxException invalid) { palCache[pi] = null; }
        }
        palCacheFor = pal;
    }
    BlockState[] pst = palCache;
    // If gndPos and gndIdx differ in length, the extra entries of the longer one are ignored.
    for (int bi = 0; bi < gp.length && bi < gi.length; bi++) {
        // pst has exactly pal.size() slots, because the cache was built from this same list. That
        // makes this bounds check cover the array access.
        if (gi[bi] < 0 || gi[bi] >= pal.size() || pst[gi[bi]] == null) { continue; }
        BlockPos bp = BlockPos.of(gp[bi]);
        int bDepth = Math.min(Math.min(bp.getX() - bxMin, bxMax - bp.getX()),
                              Math.min(bp.getZ() - bzMin, bzMax - bp.getZ()));
        // bDepth is the distance to the nearest edge of the footprint's box. At a stage light of
        // 15, the edge row gets round(9.0) = 9, the next row gets round(12.75) = 13, and deeper
        // rows get 15.
        int depth = Math.round(stageBlock * (bDepth == 0 ? 0.6f : bDepth == 1 ? 0.85f : 1f));
        sceneBlock(stage, sp, depth << 20 | depth << 4, pst[gi[bi]], bp, devPos, sMapZ);
    }
    // Each cluster's marks.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        long[] mp = c.getLongArray("markPos").orElse(new long[0]);
        int[] md = c.getIntArray("markData").orElse(new int[0]);
        for (int k = 0; k < mp.length && k < md.length; k++) {
            sceneBlock(stage, sp, markLight, markState(md[k]),
                    BlockPos.of(mp[k]), devPos, sMapZ);
        }
    }
    // The block each thread comes from, as the world has it.
    if (minecraft != null && minecraft.level != null) {
        ListTag doors = snapshot.getListOrEmpty("threads");
        for (int i = 0; i < doors.size(); i++) {
            CompoundTag d = doors.getCompoundOrEmpty(i);
            if (!d.contains("from")) { continue; }
            BlockPos dp = BlockPos.of(d.getLongOr("from", 0));
            BlockState dst = minecraft.level.getBlockState(dp);
            if (!dst.isAir()) { sceneBlock(stage, sp, markLight, dst, dp, devPos, sMapZ); }
        }
    }
    // The solid blocks are flushed before the curtain, so the curtain draws against their depth.
    stage.flush();
    if (wMaelstrom) {
        drawMaelstromCurtain(stage, devPos, sMapZ, fMnx, fMxx, fMnz, fMxz, fGnd);
    }
    stage.flush();
    // What follows draws over everything built so far.
    stage.clearDepth();
    float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    for (int i = 0; i < clusters.size(); i++) {
        ListTag sats = clusters.getCompoundOrEmpty(i).getListOrEmpty("sats");
        for (int k = 0; k < sats.size(); k++) {
            CompoundTag sat = sats.getCompoundOrEmpty(k);
            if (!sat.contains("stack") || minecraft.level == null) { continue; }
            ItemStack item = NbtBridge.parseStack(minecraft.level.registryAccess(),
                    sat.getCompoundOrEmpty("stack"));
            if (item.isEmpty()) { continue; }
            BlockPos z = BlockPos.of(sat.getLongOr("pos", 0));
            // The phase comes from the position, so seats do not all animate in step. floorMod
            // keeps it between 0 and 359 even when hashCode is negative.
            float phase = Math.floorMod(z.hashCode(), 360);
            // Wrapping at 720720 keeps the float small enough to stay precise. That number is
            // divisible by every integer from 1 to 16, so any cycle of those tick lengths does not
            // jump at the wrap.
            float animTime = (minecraft.level.getGameTime() % 720720L) + partial + phase;
            sp.pushPose();
            seat(sp, z.getX(), z.getY(), z.getZ(), devPos, sMapZ);
            ItemStack stackA = sat.contains("stackA")
                    ? NbtBridge.parseStack(minecraft.level.registryAccess(),
                            sat.getCompoundOrEmpty("stackA"))
                    : ItemStack.EMPTY;
            MarkBlockEntityRenderer.drawContents(sp, stage.buffers(), minecraft.level, item, stackA, animTime, markLight);
            sp.popPose();
        }
    }
    // A line from each cluster to its parent.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        if (!c.contains("parentPos")) { continue; }
        BlockPos cpos = BlockPos.of(c.getLongOr("pos", 0));
        BlockPos cparent = BlockPos.of(c.getLongOr("parentPos", 0));
        VertexConsumer line = stage.buffers().getBuffer(RenderTypes.lines());
        float lw = minecraft.getWindow().getAppropriateLineWidth();
        sp.pushPose();
        seat(sp, cpos.getX() + 0.5, cpos.getY() + 0.1, cpos.getZ() + 0.5, devPos, sMapZ);
        PoseStack.Pose lp = sp.last();
        float lx = (cparent.getX() - cpos.getX()) * sMapZ;
        float ly = (cparent.getY() - cpos.getY()) * sMapZ;
        float lz = (cparent.getZ() - cpos.getZ()) * sMapZ;
        // The 1e-4 floor avoids dividing by zero when a parent sits on the cluster's own position.
        float ln = Math.max(1e-4f, (float) Math.sqrt(lx * lx + ly * ly + lz * lz));
        line.addVertex(lp, 0, 0, 0).setColor(0x3a, 0x2c, 0x48, 0xff)
                .setNormal(lp, lx / ln, ly / ln, lz / ln).setLineWidth(lw);
        line.addVertex(lp, lx, ly, lz).setColor(0x3a, 0x2c, 0x48, 0xff)
                .setNormal(lp, lx / ln, ly / ln, lz / ln).setLineWidth(lw);
        sp.popPose();
    }
    // Each cluster's ritual art on the ground.
    for (int i = 0; i < clusters.size(); i++) {
        CompoundTag c = clusters.getCompoundOrEmpty(i);
        if (!c.contains("art")) { continue; }
        BlockPos cpos = BlockPos.of(c.getLongOr("pos", 0));
        sp.pushPose();
        seat(sp, cpos.getX() + 0.5, cpos.getY() + 0.02, cpos.getZ() + 0.5, devPos, sMapZ);
        RitualEntityRenderer.drawArt(sp, stage.buffers(),
                cpos.hashCode(), cpos.hashCode(),
                c.getStringOr("art", ""), c.getStringOr("colors", ""),
                c.getIntOr("sticks", 0), Math.max(1, c.getIntOr("tier", 0)),
                c.getBooleanOr("sated", false), c.getFloatOr("chargeF", 0),
                minecraft.level != null ? minecraft.level.getGameTime() : 0.0, 0, false, "");
        sp.popPose();
    }
// The red used for errors and the seal's verdict.
final int MUSTER_DANGER = 0xE63C30;
// Each thread: a line from its sender to the device, and a small ring at the sender.
final int ATTENTION = 0x993FE0E4;
ListTag threads = snapshot.getListOrEmpty("threads");
for (int i = 0; i < threads.size(); i++) {
    CompoundTag th = threads.getCompoundOrEmpty(i);
    BlockPos a = BlockPos.of(th.getLongOr("from", 0));
    stageLine(stage, sp, a.getX() + 0.5, a.getY(), a.getZ() + 0.5,
            devPos.getX() + 0.5, devPos.getY(), devPos.getZ() + 0.5,
            devPos, sMapZ, ATTENTION);
    stageRing(stage, sp, a.getX() + 0.5, a.getZ() + 0.5, a.getY(),
            devPos, sMapZ, 0.6, ATTENTION, false);
}
// A pulsing ring around each cluster with an error.
ListTag errors = snapshot.getListOrEmpty("errors");
// The alpha swings between 0x96 - 0x46 = 80 and 0x96 + 0x46 = 220 as deskAnim advances. It is
// shared by the error rings and the verdict ring.
int danger = (int) (0x96 + 0x46 * Mth.sin(deskAnim * 0.12f)) << 24 | MUSTER_DANGER;
for (int i = 0; i < errors.size(); i++) {
    CompoundTag e = errors.getCompoundOrEmpty(i);
    BlockPos ep = BlockPos.of(e.getLongOr("pos", 0));
    stageRing(stage, sp, ep.getX() + 0.5, ep.getZ() + 0.5, ep.getY(),
            devPos, sMapZ,
            RitualEntity.ringRadius(Math.max(1, e.getIntOr("tier", 0))) + 0.5, danger, true);
}
// Where an illegal verdict points, in the same red.
if (verdict.equals("ILLEGAL") && snapshot.contains("verdictWhere")) {
    BlockPos vp = BlockPos.of(snapshot.getLongOr("verdictWhere", 0));
    stageRing(stage, sp, vp.getX() + 0.5, vp.getZ() + 0.5, vp.getY(),
            devPos, sMapZ, 1.3, danger, false);
}
// The pulse ring, fading over 1.1 seconds.
if (pulseR > 0) {
    long age = System.currentTimeMillis() - pulseStart;
    // Once it is older than 1100 ms, the pulse turns itself off by setting pulseR back to -1.
    // Halfway through, at 550 ms, the fade is 0.5, which gives an alpha of 127.
    if (age > 1100) { pulseR = -1; } else {
        double fade = 1 - age / 1100.0;
        stageRing(stage, sp, pulseX, pulseZ, pulseY, devPos, sMapZ, pulseR,
                ((int) (255 * fade)) << 24 | 0x3FE0E4, false);
    }
}
        if (cardHoverR > 0) {
            BlockPos zr = BlockPos.of(cardHoverPos);
            stageRing(stage, sp, zr.getX() + 0.5, zr.getZ() + 0.5, zr.getY(),
                    devPos, sMapZ, cardHoverR, 0x823FE0E4, false);
        }
sp.popPose();
});
// The scissor keeps the tips and controls inside the map's one-pixel border, the same box the
// stage was clipped to.
g.enableScissor(bX + 1, bY + 1, bX + DX - 1, bY + DY - 1);

// Hover tips for the seats, the circles and the senders on the map.
Tip tip = null; int[] tipAt = null; long tipGoto = Long.MIN_VALUE;
for (int i = 0; i < clusters.size(); i++) {
    CompoundTag c = clusters.getCompoundOrEmpty(i);
    BlockPos center = BlockPos.of(c.getLongOr("pos", 0));
    int[] cp = project(center, devPos, sMapZ, 0.1f);
    boolean self = c.getBooleanOr("me", false);
    ListTag sats = c.getListOrEmpty("sats");
    for (int k = 0; k < sats.size(); k++) {
        CompoundTag sat = sats.getCompoundOrEmpty(k);
        BlockPos at = BlockPos.of(sat.getLongOr("pos", 0));
        sat.getStringOr("force", "");
        int satCharges = sat.getIntOr("charges", 0);
        int[] sp = project(at, devPos, sMapZ, 0.15f);
        boolean gleam = sat.getBooleanOr("glyph", false);
        int[] lit = gleam && satCharges > 0
                ? project(at, devPos, sMapZ, 1f) : null;
        // The charge glyph is projected one block above the seat and tested first, so where the
        // two overlap it wins over the seat.
        if (lit != null && Math.hypot(lastMouseX - lit[0], lastMouseY - lit[1]) < 7
                && overMap(lastMouseX, lastMouseY)) {
            hoverTip = Tip.of((satCharges + (satCharges == 1 ? " charge held" : " charges held")),
                    "Spent 1 per act to enhance it.");
            hoverX = lit[0]; hoverY = lit[1];
        } else if (Math.hypot(lastMouseX - sp[0], lastMouseY - sp[1]) < 7
                && overMap(lastMouseX, lastMouseY)) {
            ItemStack inside = minecraft != null && minecraft.level != null
                    ? NbtBridge.parseStack(minecraft.level.registryAccess(),
                            sat.getCompoundOrEmpty("stack"))
                    : ItemStack.EMPTY;
            String name = inside.isEmpty() ? "A circle" : inside.getHoverName().getString();
            hoverTip = gleam
                    ? Tip.footed(name,
                            satCharges == 0 ? "Its charges are spent. It still writes, at its own strength." : null,
                            Tip.at(at))
                    : Tip.footed(name + " x" + satCharges,
                            "The ritual takes from it to feed its own acts.",
                            Tip.at(at));
            hoverGoto = at.asLong();
            hoverX = sp[0]; hoverY = sp[1];
        }
    }
    // The circle's ring projected to the screen: the mouse is over it when
    // inside the outline or within 4 pixels of its edge.
    double ringR = RitualEntity.ringRadius(Math.max(1, c.getIntOr("tier", 0))) + 0.5;
    double gy = center.getY() - devPos.getY() + 0.1;
    double[] ox = new double[32], oy = new double[32];
    boolean seen = true;
    for (int k = 0; k < 32 && seen; k++) {
        double a = k * Math.PI * 2 / 32;
        int[] p = projectD(center.getX() + 0.5 + ringR * Math.cos(a), gy,
                center.getZ() + 0.5 + ringR * Math.sin(a), devPos, sMapZ);
        // A projected x below -50000 is treated as off view. The outline is then dropped, and this
        // circle can't be hovered this frame.
        if (p[0] < -50_000) { seen = false; }
        ox[k] = p[0]; oy[k] = p[1];
    }
    boolean over = false;
    if (seen) {
        boolean inside = false;
        double edge = Double.MAX_VALUE;
        // This is an even-odd ray cast. j starts at 31, so the last point joins the first. The
        // division only runs when the edge crosses the mouse's row, so its two y values differ.
        for (int k = 0, j = 31; k < 32; j = k++) {
            if ((oy[k] > lastMouseY) != (oy[j] > lastMouseY)
                    && lastMouseX < (ox[j] - ox[k]) * (lastMouseY - oy[k]) / (oy[j] - oy[k]) + ox[k]) {
                inside = !inside;
            }
            // The edge distance lets the mouse count as over a thin or small ring when it is just
            // outside the outline.
            edge = Math.min(edge, segDist(lastMouseX, lastMouseY, ox[k], oy[k], ox[j], oy[j]));
        }
        over = inside || edge <= 4.0;
    }
    if (over && overMap(lastMouseX, lastMouseY)) {
        double asking = 0;
        ListTag ring = c.getListOrEmpty("rings");
        for (int ri = 0; ri < ring.size(); ri++) {
            CompoundTag rg = ring.getCompoundOrEmpty(ri);
            // asking adds up only the rings whose declared amount exceeds bar. Rings at or under
            // bar add nothing.
            asking += Math.max(0, rg.getDoubleOr("declared", 0) - rg.getDoubleOr("bar", 0));
        }
        tip = Tip.footed(cap(self ? "this circle" : circleName(center, devPos))
                        + ", tier " + c.getIntOr("tier", 0),
                c.contains("stored")
                        ? (long) c.getDoubleOr("stored", 0) + " banked"
                        + (asking > 0.5 ? ", asking " + (long) asking : "") : null,
                Tip.at(center));
        tipAt = new int[] { cp[0], cp[1] };
        tipGoto = center.asLong();
    }
}
// A hovered sender's name and rate.
ListTag senders = snapshot.getListOrEmpty("threads");
// Sender tips are set after the seat tips, so a sender under the mouse replaces a seat tip.
for (int i = 0; i < senders.size(); i++) {
    CompoundTag s = senders.getCompoundOrEmpty(i);
    if (s.contains("from")) {
        BlockPos door = BlockPos.of(s.getLongOr("from", 0));
        int[] dp = project(door, devPos, sMapZ, 0.5f);
        if (Math.hypot(lastMouseX - dp[0], lastMouseY - dp[1]) < 8 && overMap(lastMouseX, lastMouseY)) {
            hoverTip = Tip.footed(s.getStringOr("name", "").isEmpty() ? "A sender"
                    : s.getStringOr("name", ""),
                    s.contains("rate") ? "Sending " + nm(s.getDoubleOr("rate", 0)) + " a second." : null,
                    Tip.at(door));
            hoverGoto = door.asLong();
            hoverX = dp[0]; hoverY = dp[1];
        }
    }
}
// A circle's tip is used only when no seat or sender tip was set.
if (tip != null && hoverTip == null) {
    hoverTip = tip; hoverX = tipAt[0]; hoverY = tipAt[1]; hoverGoto = tipGoto;
    hoverMapPos = tipGoto;
}

PlaqueInk.gloom(g, bX, bY, DX, DY);

    // The map controls down the left edge: reset view, stage light, backdrop blur, move help.
    {
        int gx = bX + 4, gy = bY + 26;
        int seats = 4, seatS = 15, gap = 7;
        g.fill(gx, gy, gx + seatS + 4, gy + seats * (seatS + gap) + 4,
                0x26000000);
        g.fill(gx, gy, gx + seatS + 4, gy + 1,
                0xFF3A2C48);
        // These are exact float comparisons against the same values the first draw and the reset
        // set. Any drag or zoom away from them clears the flag.
        boolean atRest = mapZoom == Math.max(mapFitZoom, 18f) && mapYaw == 0f && mapTilt == 40f;
        for (int si = 0; si < seats; si++) {
            int bx = gx + 2, by = gy + 3 + si * (seatS + gap);
            int cx = bx + seatS / 2, cy = by + seatS / 2;
            boolean hot = lastMouseX >= bx && lastMouseX < bx + seatS && lastMouseY >= by && lastMouseY < by + seatS;
            boolean pushed = pressedSeat == si;
            // Reset lights up at rest, the torch at full stage light (index 0, level 15), and blur
            // at any nonzero radius.
            boolean active = (si == 0 && atRest) || (si == 1 && stageLightIdx == 0)
                    || (si == 2 && blurIdx > 0);
            PlaqueInk.face(g, bx, by, seatS, seatS, pushed ? 0.78f : 1f);
            PlaqueInk.barBead(g, bx, by, seatS, seatS, 1f, active ? 1f : 0f);
            int tint = pushed ? 0xFFE8B24A : hot ? 0xFFE8E6DE : 0xFFB59FAE;
            if (si == 0) {
                glyph(g, G_RETICLE, cx, cy, tint);
                if (hot) { hoverTip = Tip.of("Reset the view", "Puts the view back where it started."); hoverX = cx; hoverY = by; }
                fitBtn = new int[] { bx, by, seatS, seatS };
            } else if (si == 1) {
                // A torch whose flame grows with the stage light.
                int lit = STAGE_LIGHT[stageLightIdx];
                // Levels 15 to 0 give flames of 7 down to 2 pixels.
                int flame = 2 + lit / 3; // taller flame, more light
                g.fill(cx - 4, cy + 5, cx + 5, cy + 7, tint);
                g.fill(cx - 2, cy + 5 - flame, cx + 3, cy + 5, tint);
                if (lit > 0) {
                    int core = lit >= 11 ? 0xFFE8B24A : lit >= 6 ? 0xFFE63C30 : 0xFFB59FAE;
                    g.fill(cx, cy + 3 - flame, cx + 1, cy + 5 - flame, tint);
                    g.fill(cx - 1, cy + 2 - flame, cx + 2, cy + 4 - flame, core);
                    g.fill(cx, cy + 1 - flame, cx + 1, cy + 2 - flame, core);
                }
                if (hot) { hoverTip = Tip.of("Stage light: " + lit + " of 15", "Click to cycle it."); hoverX = cx; hoverY = by; }
                torchBtn = new int[] { bx, by, seatS, seatS };
            } else if (si == 2) {
                // A square with fading halos, more of them the stronger the blur.
                float rad = BLUR_STEPS[blurIdx];
                // Blur indices 1–2 draw one halo, 3–4 draw two, and 5 and above draw three.
                // spread/2 + steps is always 3, so the outer edge stays 3 pixels from centre while
                // the core square shrinks from 7 to 1 pixel.
                int steps = blurIdx == 0 ? 0 : Math.min(3, (blurIdx + 1) / 2);
                int spread = 7 - 2 * steps;
                for (int ks = steps; ks >= 1; ks--) {
                    int sr = spread / 2 + ks;
                    g.fill(cx - sr, cy - sr, cx + sr + 1, cy + sr + 1,
                            ((int) (255 * (0.34f - 0.07f * ks)) << 24) | (tint & 0xFFFFFF));
                }
                int half = spread / 2;
                g.fill(cx - half, cy - half, cx + half + 1, cy + half + 1, tint);
                if (hot) {
                    hoverTip = rad == 0f ? Tip.of("The End, sharp", "Click to soften it.")
                            : Tip.of("The End, soft: " + (int) rad, "Click to widen it, and round to sharp.");
                    hoverX = cx; hoverY = by;
                }
                blurBtn = new int[] { bx, by, seatS, seatS };
            } else {
                glyph(g, G_GRIP, cx, cy, tint);
                if (hot) {
                    hoverTip = Tip.of("Moving the view", "Drag to turn it. Right-drag to slide it.", "Wheel to come closer. The crosshair key puts the view back.");
                    hoverX = cx; hoverY = by;
                }
            }
        }
    }
g.disableScissor();
    }
}
