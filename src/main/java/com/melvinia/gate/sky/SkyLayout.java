/*
 * Reads and writes the sky layout blob: a magic and version check, the world names, then each
 * piece's scalar fields followed by its per-vertex arrays. read fills a fresh SkyLayout, calls
 * prepare on each piece once its fields are set, and derives levels from the pieces' level values.
 * write emits the same fields in the same order and widths, so a field added to one must be added
 * to the other at the same position.
 */
package com.melvinia.gate.sky;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sky layout blob: the world names and the pieces, read and written in one binary format.
 */
public final class SkyLayout {
    /**
     * Both are checked on read; any other value fails with IOException before any field is parsed.
     */
    private static final int MAGIC = 0x47534B59, VERSION = 1;

    public static final float R_BASE = 470f;

    public final List<String> worlds = new ArrayList<>();
    public final List<SkyPiece> pieces = new ArrayList<>();
    /** Number of depth levels: one more than the highest piece level. */
    public int levels;

    public static SkyLayout read(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw, 65536));
        if (in.readInt() != MAGIC) throw new IOException("not a sky layout");
        int ver = in.readInt();
        if (ver != VERSION) throw new IOException("sky layout version " + ver);
        SkyLayout L = new SkyLayout();
        int nWorlds = in.readInt();
        for (int w = 0; w < nWorlds; w++) L.worlds.add(in.readUTF());
        int np = in.readInt();
        for (int pi = 0; pi < np; pi++) {
            SkyPiece p = new SkyPiece();
            // cls goes through one signed byte, so only character values 0 to 127 read back
            // unchanged.
            p.cls = (char) in.readByte();
            p.light = in.readFloat();
            p.rot = in.readFloat();
            p.mscale = in.readFloat();
            p.area = in.readFloat();
            p.ox = in.readFloat();
            p.oy = in.readFloat();
            // A signed short, so the negative world values cut treats as plain pieces survive the
            // round trip.
            p.world = in.readShort();
            p.level = in.readByte();
            p.rd = in.readFloat();
            p.dxd = in.readFloat();
            p.dyd = in.readFloat();
            p.drotd = in.readFloat();
            p.dax = in.readFloat();
            p.day = in.readFloat();
            p.dpx = in.readFloat();
            p.dpy = in.readFloat();
            p.dar = in.readFloat();
            p.dpr = in.readFloat();
            for (int i = 0; i < 8; i++) p.rnd[i] = in.readFloat();
            // Vertex count is one byte; the five per-vertex arrays are sized to it before the loop
            // fills them.
            p.n = in.readByte();
            p.ax = new float[p.n];
            p.ay = new float[p.n];
            p.az = new float[p.n];
            p.bright = new float[p.n];
            p.crack = new int[p.n];
            for (int i = 0; i < p.n; i++) {
                p.ax[i] = in.readFloat();
                p.ay[i] = in.readFloat();
                p.az[i] = in.readFloat();
                p.bright[i] = in.readFloat();
                p.crack[i] = in.readInt();
            }
            // prepare runs only after every scalar and vertex array of the piece is filled.
            p.prepare();
            // Stays 0 with no pieces; a piece at level 3 makes it at least 4.
            L.levels = Math.max(L.levels, p.level + 1);
            L.pieces.add(p);
        }
        return L;
    }

    /** Writes the layout in the format {@link #read} reads. */
    public void write(OutputStream raw) throws IOException {
        // Each write call's width matches the read call at the same position: bytes for cls, level
        // and n, a short for world, ints for crack, floats elsewhere.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(raw, 65536));
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(worlds.size());
        // writeUTF throws UTFDataFormatException for a name whose encoding exceeds 65535 bytes.
        for (String w : worlds) out.writeUTF(w);
        out.writeInt(pieces.size());
        for (SkyPiece p : pieces) {
            out.writeByte(p.cls);
            out.writeFloat(p.light);
            out.writeFloat(p.rot);
            out.writeFloat(p.mscale);
            out.writeFloat(p.area);
            out.writeFloat(p.ox);
            out.writeFloat(p.oy);
            out.writeShort(p.world);
            out.writeByte(p.level);
            out.writeFloat(p.rd);
            out.writeFloat(p.dxd);
            out.writeFloat(p.dyd);
            out.writeFloat(p.drotd);
            out.writeFloat(p.dax);
            out.writeFloat(p.day);
            out.writeFloat(p.dpx);
            out.writeFloat(p.dpy);
            out.writeFloat(p.dar);
            out.writeFloat(p.dpr);
            for (int i = 0; i < 8; i++) out.writeFloat(p.rnd[i]);
            out.writeByte(p.n);
            for (int i = 0; i < p.n; i++) {
                out.writeFloat(p.ax[i]);
                out.writeFloat(p.ay[i]);
                out.writeFloat(p.az[i]);
                out.writeFloat(p.bright[i]);
                out.writeInt(p.crack[i]);
            }
        }
        // Flushing pushes the buffered bytes into raw; the stream is not closed, so the caller
        // keeps ownership of it.
        out.flush();
    }
}
