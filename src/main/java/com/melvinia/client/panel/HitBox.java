package com.melvinia.client.panel;

/** A panel rectangle that can tell whether a point falls inside it. */
public interface HitBox {
    int x(); int y(); int w(); int h();
    /**
     * Left and top edges count as inside, right and bottom edges do not: x=10, w=5 hits 10 up to
     * but not 15.
     */
    default boolean hit(double px, double py) { return px >= x() && px < x() + w() && py >= y() && py < y() + h(); }
}
