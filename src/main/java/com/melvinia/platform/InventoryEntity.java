/*
 * Draws a living entity inside a GUI at a given screen position. It applies the position, scale,
 * offset and rotation to the graphics object's transform and sets up lighting. It can also aim the
 * dispatcher's camera from a given orientation, then draws the entity once through
 * RenderSystem.runAsFancy and undoes its setup in reverse order.
 */
package com.melvinia.platform;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders a {@link LivingEntity} into a GUI.
 */
public final class InventoryEntity {

    private InventoryEntity() {
    }

    /**
     * Each call before the draw has a counterpart after it, so the caller's transform and lighting
     * come back as they were; cameraOrientation may be null, which leaves the dispatcher's camera
     * untouched.
     */
    public static void render(GuiGraphics graphics, float x, float y, float scale,
                              Vector3f translation, Quaternionf rotation,
                              @Nullable Quaternionf cameraOrientation, LivingEntity entity) {
        graphics.m_280168_().m_85836_();
        // The fixed depth of 50 places the entity in front of whatever the GUI drew at depth zero.
        graphics.m_280168_().m_85837_(x, y, 50.0D);
        // Negating only the z scale flips depth while keeping x and y as given, so a scale of 30
        // maps one model unit to 30 GUI pixels.
        graphics.m_280168_().m_85841_(scale, scale, -scale);
        graphics.m_280168_().m_252880_(translation.x, translation.y, translation.z);
        graphics.m_280168_().m_252781_(rotation);
        Lighting.m_166384_();
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        if (cameraOrientation != null) {
            // Conjugating into a fresh quaternion leaves the caller's quaternion untouched, and
            // rotateY of pi adds a half turn so the camera faces the entity rather than away from
            // it.
            dispatcher.m_252923_(cameraOrientation.conjugate(new Quaternionf()).rotateY(3.1415927F));
        }
        dispatcher.m_114468_(false);
        RenderSystem.runAsFancy(() ->
                dispatcher.m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, graphics.m_280168_(),
                        graphics.m_280091_(), 15728880));
        graphics.m_280262_();
        dispatcher.m_114468_(true);
        graphics.m_280168_().m_85849_();
        Lighting.m_84931_();
    }
}
