package com.melvinia.client.panel;

import java.util.ArrayList;
import java.util.List;

/** The buttons under the ritual panel's setup page: what the picked mark can be told, laid out across the strip. */
final class SetupPlan {

    private SetupPlan() {}

    /** A button's action code (SubjectPanelScreen.stripAction: -10 find, -11 bind, -12 bind all, -14 still) and whether it is dead. */
    static final class Btn {
        final int code;
        final boolean dead;

        Btn(int code, boolean dead) {
            this.code = code;
            this.dead = dead;
        }
    }

    /** One placed button: x, width, its word and what it does. */
    record Slot(int x, int w, String word, Btn btn) {}

    /** Four equal buttons 3 px apart; all dead while no mark is picked, Still also on the centre column, which has no chalk. */
    static List<Slot> of(int x, int w, boolean none, boolean on, boolean allOn, boolean stilled, boolean centre) {
        String[] words = {"Find", on ? "Unbind" : "Bind", allOn ? "Unbind all" : "Bind all", stilled ? "Wake" : "Still"};
        int[] codes = {-10, -11, -12, -14};
        int bw = (w - 3 * (words.length - 1)) / words.length;
        List<Slot> out = new ArrayList<>();
        for (int i = 0; i < words.length; i++)
            out.add(new Slot(x + i * (bw + 3), bw, words[i], new Btn(codes[i], none || (codes[i] == -14 && centre))));
        return out;
    }
}
