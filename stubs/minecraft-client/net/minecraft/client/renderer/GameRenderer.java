// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.ClientHooks;

// One frame: the level (entities, block entities, custom geometry) into a submit storage, then the GUI.
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final GameRenderState gameRenderState = new GameRenderState();
    private final Lighting lighting = new Lighting();
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final GuiRenderer guiRenderer;
    private final Projection hudProjection = new Projection();
    private boolean useUiLightmap;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        Window window = minecraft.getWindow();
        mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), GpuFormat.RGBA8_UNORM, GpuFormat.DEPTH32_FLOAT);
        guiRenderer = new GuiRenderer(guiRenderState, featureRenderDispatcher, List.of());
    }

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public FeatureRenderDispatcher featureRenderDispatcher() { return featureRenderDispatcher; }
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public GameRenderState gameRenderState() { return gameRenderState; }
    public Lighting lighting() { return lighting; }
    public GuiRenderState guiRenderState() { return guiRenderState; }
    public GuiRenderer guiRenderer() { return guiRenderer; }

    /**
     * Empty in this stub, unlike the game, which applies its blur post effect here.
     */
    public void processBlurEffect() {}

    public void render(DeltaTracker delta, boolean renderLevel) {
        Window window = minecraft.getWindow();
        var ws = gameRenderState.windowRenderState;
        ws.width = window.getWidth();
        ws.height = window.getHeight();
        ws.guiScale = window.getGuiScale();
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        if (renderLevel && minecraft.level != null) renderLevel(partialTick);
        guiRenderState.reset();
        int mx = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int my = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, guiRenderState, mx, my);
        if (minecraft.level != null) {
            minecraft.gui.hud.extractRenderState(graphics, delta);
            ClientHooks.onRenderGui(graphics, delta);
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            graphics.nextStratum();
            screen.extractRenderState(graphics, mx, my, partialTick);
            ClientHooks.onScreenRender(screen, graphics, mx, my, partialTick);
            graphics.extractDeferredElements();
        }
        guiRenderer.render();
        ClientHooks.onRenderFramePost(delta);
    }

    // The local player's arms and held items as the first-person view shows them.
    private void submitHands(float partialTick, SubmitNodeStorage storage) {
        LocalPlayer player = minecraft.player;
        AvatarRenderState avatar = new AvatarRenderState();
        avatar.mainArm = player.getMainArm();
        avatar.isUsingItem = player.isUsingItem();
        avatar.useItemHand = player.getUsedItemHand();
        PlayerRenderState playerState = new PlayerRenderState();
        playerState.avatarRenderState = avatar;
        FirstPersonHandsAndItemsRenderState hands = new FirstPersonHandsAndItemsRenderState();
        hands.useItemRemainingTicks = player.getUseItemRemainingTicks();
        hands.mainHandUseDuration = player.getMainHandItem().getUseDuration(player);
        hands.offHandUseDuration = player.getOffhandItem().getUseDuration(player);
        boolean right = avatar.mainArm == HumanoidArm.RIGHT;
        var items = minecraft.getItemModelResolver();
        items.updateForTopItem(hands.mainHandRenderState, player.getMainHandItem(),
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, player.level(), player, 0);
        items.updateForTopItem(hands.offHandRenderState, player.getOffhandItem(),
                right ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, player.level(), player, 0);
        // In this stub the hands get a fixed full-bright light, whereas the game uses the light at
        // the player's position.
        minecraft.getEntityRenderDispatcher().getItemInHandRenderer().submitHands(playerState, hands, partialTick,
                player.getXRot(), player.getMainHandItem(), player.getOffhandItem(), new PoseStack(), storage, 0xF000F0);
    }

    /**
     * In this stub only entities, block entities, first-person hands and custom geometry reach the
     * main target. The game's level pass also draws terrain, sky, weather and particles.
     */
    private void renderLevel(float partialTick) {
        Entity cameraEntity = minecraft.getCameraEntity();
        mainCamera.setup(minecraft.level, cameraEntity, partialTick);
        CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        camera.orientation.set(mainCamera.rotation());
        camera.viewRotationMatrix.rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        Vec3 cam = mainCamera.position();
        SubmitNodeStorage storage = new SubmitNodeStorage();
        EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == cameraEntity && minecraft.options.getCameraType().isFirstPerson()) continue;
            var renderer = entities.getRenderer(entity);
            if (!renderer.shouldRender(entity, cam.x, cam.y, cam.z)) continue;
            var state = renderer.createRenderState(entity, partialTick);
            entities.submit(state, camera, state.x - cam.x, state.y - cam.y, state.z - cam.z, new PoseStack(), storage);
        }
        for (var blockEntity : minecraft.level.blockEntitiesForRendering())
            blockEntityRenderDispatcher.submit(blockEntity, partialTick, cam, camera, storage);
        if (minecraft.player != null && minecraft.options.getCameraType().isFirstPerson()) submitHands(partialTick, storage);
        ClientHooks.onSubmitCustomGeometry(gameRenderState.levelRenderState, storage);
        try (var frame = featureRenderDispatcher.prepareFrame(storage);
                RenderPass pass = com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder()
                        .createRenderPass(() -> "Level", mainRenderTarget.getColorTextureView(), java.util.Optional.empty())) {
            FeatureRenderDispatcher.renderAllFeatures(pass, frame);
        }
    }
}
