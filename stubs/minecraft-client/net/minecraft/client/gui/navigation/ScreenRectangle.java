// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }

    public int bottom() { return top + height; }

    // The overlap of both rectangles, or null when they do not overlap.
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    public ScreenRectangle transformAxisAligned(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        return fromCorners(a, b);
    }

    // The axis-aligned bounds of the four transformed corners.
    public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left, top, new Vector2f());
        Vector2f b = pose.transformPosition(right(), top, new Vector2f());
        Vector2f c = pose.transformPosition(left, bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), bottom(), new Vector2f());
        float x0 = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), x1 = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float y0 = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)), y1 = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        return fromCorners(new Vector2f(x0, y0), new Vector2f(x1, y1));
    }

    private static ScreenRectangle fromCorners(Vector2f a, Vector2f b) {
        int x0 = (int) Math.floor(Math.min(a.x, b.x)), y0 = (int) Math.floor(Math.min(a.y, b.y));
        int x1 = (int) Math.ceil(Math.max(a.x, b.x)), y1 = (int) Math.ceil(Math.max(a.y, b.y));
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }
}
