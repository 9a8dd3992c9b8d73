package com.melvinia.client.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * A small layout tree for panel-drawn pages: lines, air, vertical stacks and framed cards are
 * measured and laid out into {@link Laid} boxes that carry position, size and payload, and can
 * be searched by point or by key.
 */
public final class Folio {

    /**
     * The frame around a framed node's content.
     *
     * @param pad     the outer margin
     * @param head    the title row's height
     * @param facePad the inset between the face and its content
     */
    public record Chrome(int pad, int head, int facePad) {

        /** The frame of a standard card. */
        public static final Chrome CARD = new Chrome(4, 13, 4);

        /** The space above the content: two margins, the title row and the face pad. */
        public int top() {
            // For CARD this is 4 * 2 + 13 + 4 = 25.
            return pad * 2 + head + facePad;
        }

        /** The space below the content. */
        public int bottom() {
            // For CARD this is 4 + 4 = 8.
            return facePad + pad;
        }

        public int side() {
            // The margin is applied on both sides, so a body framed by CARD in a width of 100 is
            // laid out 92 wide.
            return pad;
        }

        public int total() {
            // For CARD this is 25 + 8 = 33, the height a card adds around its body.
            return top() + bottom();
        }
    }

    /** A node of the layout tree. */
    public sealed interface Node permits Line, Stack, Framed, Space {
    }

    /** A leaf of fixed height carrying a payload. */
    public record Line(String key, int h, Object payload) implements Node {

        /**
         * Zero height is allowed.
         */
        public Line {
            if (h < 0) {
                throw new IllegalArgumentException("a line cannot be " + h + " tall");
            }
        }
    }

    /** Children stacked vertically with {@code gap} pixels between each pair. */
    public record Stack(String key, List<Node> kids, int gap) implements Node {

        /**
         * The constructor is written out so that kids can be copied. The copy fixes the children
         * at construction and throws on a null child.
         */
        public Stack(String key, List<Node> kids, int gap) {
            if (gap < 0) {
                throw new IllegalArgumentException("air cannot be " + gap);
            }

            this.key = key;
            this.kids = List.copyOf(kids);
            this.gap = gap;
        }
    }

    /** A body wrapped in a {@link Chrome} frame. */
    public record Framed(String key, Chrome chrome, Node body, Object payload) implements Node {
    }

    /** {@code h} pixels of air. */
    public record Space(int h) implements Node {

        public Space {
            if (h < 0) {
                throw new IllegalArgumentException("air cannot be " + h);
            }
        }
    }

    /** A laid-out box: key, bounds, payload and laid-out children. */
    public record Laid(String key, int x, int y, int w, int h, Object payload, List<Laid> kids) {

        /**
         * Children are copied, so later changes to the list passed in do not change the laid tree.
         */
        public Laid(String key, int x, int y, int w, int h, Object payload, List<Laid> kids) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.payload = payload;
            this.kids = List.copyOf(kids);
        }

        public int bottom() {
            return y + h;
        }

        public int right() {
            return x + w;
        }

        /** Whether the point lies inside the box; the right and bottom edges are exclusive. */
        public boolean holds(int sx, int sy) {
            // A box at x 0 with w 10 holds x 0 to 9; a box of zero width or height holds nothing.
            return sx >= x && sx < right() && sy >= y && sy < bottom();
        }

        /**
         * The deepest box holding the point, later children first, or {@code null} when the
         * point is outside this box.
         */
        public Laid at(int sx, int sy) {
            // A point outside this box returns null even where a child's bounds would cover it.
            if (!holds(sx, sy)) {
                return null;
            }

            // Searching from the last child means the later sibling wins where siblings overlap.
            for (int i = kids.size() - 1; i >= 0; i--) {
                Laid deeper = kids.get(i).at(sx, sy);
                if (deeper != null) {
                    return deeper;
                }
            }

            return this;
        }

        /** The first box in pre-order whose key equals {@code key}, or {@code null}. */
        public Laid find(String key) {
            // A null key never matches, so unkeyed boxes and Space boxes cannot be found this way.
            if (key != null && key.equals(this.key)) {
                return this;
            }

            for (var child : kids) {
                Laid hit = child.find(key);
                if (hit != null) {
                    return hit;
                }
            }

            return null;
        }

        /** Every box in the tree, in pre-order. */
        public List<Laid> flatten() {
            List<Laid> out = new ArrayList<>();
            walk(out);

            return out;
        }

        private void walk(List<Laid> out) {
            out.add(this);
            for (var child : kids) {
                child.walk(out);
            }
        }
    }

    /** Lay the node out at {@code (x, y)} with width {@code w}. */
    public static Laid layout(Node node, int x, int y, int w) {
        return switch (node) {
            case Line l -> new Laid(l.key(), x, y, w, l.h(), l.payload(), List.of());

            // Space boxes have no key and no payload, so at() can return a box whose payload is
            // null.
            case Space s -> new Laid(null, x, y, w, s.h(), null, List.of());

            case Framed f -> {
                Chrome c = f.chrome();
                Laid inner = layout(f.body(), x + c.side(), y + c.top(), w - 2 * c.side());

                // The frame's height comes from measure(), which gives the same value as the laid
                // body's height; a 20-tall body in CARD makes a 53-tall box.
                yield new Laid(f.key(), x, y, w, c.total() + measure(f.body()), f.payload(), List.of(inner));
            }

            case Stack s -> {
                // each child below the last, with the stack's gap between
                int py = y;
                List<Laid> kids = new ArrayList<>(s.kids().size());

                for (int i = 0; i < s.kids().size(); i++) {
                    Laid child = layout(s.kids().get(i), x, py, w);

                    kids.add(child);
                    // The gap is also added after the last child, but py is not used after the
                    // loop, so the stack's height has no trailing gap.
                    py += child.h() + s.gap();
                }

                yield new Laid(s.key(), x, y, w, measure(s), null, kids);
            }
        };
    }

    /** The node's height without laying it out. */
    public static int measure(Node node) {
        return switch (node) {
            case Line l -> l.h();

            case Space s -> s.h();

            case Framed f -> f.chrome().total() + measure(f.body());

            case Stack s -> {
                int h = 0;

                for (Node kid : s.kids()) {
                    h += measure(kid);
                }

                // An empty stack measures 0; three 10-tall children with a gap of 2 measure 30 + 2
                // * 2 = 34.
                yield h + (s.kids().isEmpty() ? 0 : s.gap() * (s.kids().size() - 1));
            }
        };
    }

    public static Node line(String key, int h, Object payload) {
        return new Line(key, h, payload);
    }

    public static Node space(int h) {
        return new Space(h);
    }

    public static Node stack(String key, int gap, List<Node> kids) {
        return new Stack(key, kids, gap);
    }

    /** The body framed as a standard card. */
    public static Node card(String key, Node body, Object payload) {
        return new Framed(key, Chrome.CARD, body, payload);
    }
}
