/*
 * Defines the render layers the sky show draws with, as static values built from inherited
 * render-phase fields. The three textured layers are functions from a texture id to a layer,
 * wrapped by class_156.method_34866. DOME and LIGHT are single untextured layers sharing the
 * vertex format field_1576, and SkyBackdrop feeds DOME only a position and a color per vertex.
 * GLASS_FADE repeats GLASS_OPAQUE but takes the transparency phase DOME uses and adds the
 * method_23616 phase that the blended layers share. GLOW passes false as the last texture flag
 * where both glass layers pass true.
 */
package com.melvinia.gate.client;

import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/** Render layers of the sky show. */
public final class GateLayers extends class_4668 {

    /** Subclassed only to reach the protected render phases. */
    private GateLayers(String name, Runnable begin, Runnable end) {
        // Each layer gets a distinct name and the same buffer size of 1536, and each passes false
        // for both flags after that size.
        super(name, begin, end);
    }

    /** Textured sky glass, unblended. */
    public static final Function<class_2960, class_1921> GLASS_OPAQUE =
            class_156.method_34866(texture -> class_1921.method_24049("melvinia_gate_glass",
                    class_290.field_1590,
                    class_293.class_5596.field_27382, 1536, false, false,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29409)
                            .method_34577(new class_4668.class_4683(texture, true, true))
                            .method_23615(field_21364)
                            .method_23603(field_21345)
                            .method_23617(true)));

    /** Textured sky glass blended over the scene, without depth writes. */
    public static final Function<class_2960, class_1921> GLASS_FADE =
            class_156.method_34866(texture -> class_1921.method_24049("melvinia_gate_glass_fade",
                    class_290.field_1590,
                    class_293.class_5596.field_27382, 1536, false, false,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29409)
                            .method_34577(new class_4668.class_4683(texture, true, true))
                            .method_23615(field_21370)
                            .method_23603(field_21345)
                            .method_23616(field_21350)
                            .method_23617(true)));

    /** Untextured, blended dome, without depth writes. */
    public static final class_1921 DOME = class_1921.method_24049("melvinia_gate_dome",
            class_290.field_1576, class_293.class_5596.field_27382, 1536, false, false,
            class_1921.class_4688.method_23598()
                    .method_34578(field_29442)
                    .method_23615(field_21370)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));

    /** Untextured additive light, without depth writes. */
    public static final class_1921 LIGHT = class_1921.method_24049("melvinia_gate_light",
            class_290.field_1576, class_293.class_5596.field_27382, 1536, false,
            false,
            class_1921.class_4688.method_23598()
                    .method_34578(field_29429)
                    .method_23615(field_21367)
                    .method_23603(field_21345)
                    .method_23616(field_21350)
                    .method_23617(false));

    /** Textured additive glow billboards, without depth writes. */
    public static final Function<class_2960, class_1921> GLOW = class_156.method_34866(texture ->
            class_1921.method_24049("melvinia_gate_glow",
                    class_290.field_1590,
                    class_293.class_5596.field_27382, 1536, false, false,
                    class_1921.class_4688.method_23598()
                            .method_34578(field_29409)
                            .method_34577(new class_4668.class_4683(texture, true, false))
                            .method_23615(field_21367)
                            .method_23603(field_21345)
                            .method_23616(field_21350)
                            .method_23617(true)));
}
