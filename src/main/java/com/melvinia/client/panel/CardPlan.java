package com.melvinia.client.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape of a card: its stack of rows, rules, air and framed blocks. Heights and
 * placements are computed through the card's {@link Folio} tree, so there is one way to
 * measure a card.
 */
public final class CardPlan {

    /** The card's margin. */
    static final int PAD = 4;

    /** The title row's height. */
    static final int HEAD = 13;

    /** The inset between the card's face and its content, above and below. */
    public static final int FACE_PAD = 4;

    /** The kinds of piece a card is made of. */
    public enum Kind {
        /** One line of the card face. */
        ROW,
        /** A rule inset from the card's margins. */
        RULE,
        /** Deliberate air between content. */
        GAP,
        /** A framed block carrying its own content. */
        BLOCK
    }

    /** One piece of the card: its kind and height. */
    public record Piece(Kind kind, int h) {

        /**
         * Zero height is allowed; only negative heights are rejected.
         */
        public Piece {
            if (h < 0) {
                throw new IllegalArgumentException("a piece cannot be " + h + " tall");
            }
        }
    }

    /** A placed piece: its kind, top and height. */
    public record Placed(Kind kind, int y, int h) {

        public int bottom() {
            return y + h;
        }
    }

    private final List<Piece> pieces;

    private CardPlan(List<Piece> pieces) {
        // copyOf takes a snapshot, so later additions to the builder's list do not reach this
        // plan. A null piece throws here.
        this.pieces = List.copyOf(pieces);
    }

    /** The plan as a {@link Folio} tree: the pieces stacked without gaps inside a card frame. */
    public Folio.Node node() {
        List<Folio.Node> kids = new ArrayList<>(pieces.size());
        for (Piece p : pieces) {
            kids.add(Folio.line(null, p.h(), p.kind()));
        }

        // Each piece's kind is carried as its line payload so place() can read it back. With a gap
        // of 0 the pieces touch.
        return Folio.card(null, Folio.stack(null, 0, kids), null);
    }

    /** Build a plan from the given pieces, in face order. */
    public static CardPlan of(List<Piece> pieces) {
        return new CardPlan(pieces);
    }

    /** Fluent builder for a plan. */
    public static final class Build {
        private final List<Piece> out = new ArrayList<>();

        /** A row {@code h} pixels tall. */
        public Build row(int h) {
            out.add(new Piece(Kind.ROW, h));

            return this;
        }

        /** {@code count} rows of the same height. */
        public Build rows(int count, int h) {
            // A count of zero or less adds no rows.
            for (int i = 0; i < count; i++) {
                row(h);
            }

            return this;
        }

        /** A rule of {@code h} tall, inset from the margins. */
        public Build rule(int h) {
            out.add(new Piece(Kind.RULE, h));

            return this;
        }

        /** {@code h} pixels of air. */
        public Build gap(int h) {
            out.add(new Piece(Kind.GAP, h));

            return this;
        }

        /** A framed block taking {@code h} pixels of the face. */
        public Build block(int h) {
            out.add(new Piece(Kind.BLOCK, h));

            return this;
        }

        public CardPlan done() {
            return new CardPlan(out);
        }
    }

    public static Build build() {
        return new Build();
    }

    /** The frame's total height around the content: margins, title row and face pads. */
    public static int chrome() {
        // With PAD 4, HEAD 13 and FACE_PAD 4 this is 8 + 13 + 4 + 4 + 4 = 33, the same as
        // Chrome.CARD.total(). These constants must stay equal to Chrome.CARD's, or this result
        // disagrees with height().
        return PAD * 2 + HEAD + FACE_PAD + FACE_PAD + PAD;
    }

    /** The distance from the card's top to its first piece. */
    public static int firstPieceOffset() {
        // This is 25 with the current constants, matching Chrome.CARD.top().
        return PAD * 2 + HEAD + FACE_PAD;
    }

    /** The total content height, the sum of the pieces. */
    public int contentH() {
        int sum = 0;
        for (Piece p : pieces) {
            sum += p.h();
        }

        return sum;
    }

    /** The card's full height, frame and content. */
    public int height() {
        // The result equals chrome() + contentH(); two 10-pixel rows give 33 + 20 = 53.
        return Folio.measure(node());
    }

    /** The top of the face for a card whose top is at {@code y}, below the margins and title row. */
    public int faceTop(int y) {
        // The first piece sits FACE_PAD below this point, at y + 25.
        return y + PAD * 2 + HEAD;
    }

    /** The face's full height: the content plus the face pad above and below. */
    public int faceH() {
        return contentH() + FACE_PAD + FACE_PAD;
    }

    /** The pieces placed for a card whose top is at {@code y}, in order. */
    public List<Placed> place(int y) {
        // the width does not affect vertical placement
        Folio.Laid root = Folio.layout(node(), 0, y, 100);
        List<Placed> out = new ArrayList<>(pieces.size());
        // The root is the card frame, its single child is the stack, and the stack's children are
        // the pieces. The cast holds because node() stores each piece's Kind as its payload.
        for (Folio.Laid l : root.kids().get(0).kids()) {
            out.add(new Placed((Kind) l.payload(), l.y(), l.h()));
        }

        return out;
    }

    public List<Piece> pieces() {
        return pieces;
    }
}
