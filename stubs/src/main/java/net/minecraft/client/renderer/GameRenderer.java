// Stand-in for Minecraft's GameRenderer: the main camera, the post effect in use, the built-in shaders by name and one frame's
// steps with the events NeoForge fires in them, where the pick finds what the player looks at; nothing is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance LIGHTNING = new ShaderInstance("rendertype_lightning", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance ENTITY_TRANSLUCENT_EMISSIVE = new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    /**
     * Fixed 70, where the game starts from the FOV option and changes it for effects and fluids.
     */
    public double fov = 70;

    public GameRenderer(Minecraft mc) { this.minecraft = mc; }

    /** One frame as the game draws it: the level (camera, its render stages, entities and hands), the HUD, the open screen. */
    public void render(net.minecraft.client.DeltaTracker delta, boolean renderLevel) {
        float partial = delta.getGameTimeDeltaPartialTick(false);
        net.minecraft.client.gui.GuiGraphics graphics = new net.minecraft.client.gui.GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
        if (renderLevel && minecraft.level != null && minecraft.getCameraEntity() != null) {
            renderLevel(delta);
            if (!minecraft.options.hideGui) minecraft.gui.render(graphics, delta);
        }
        net.minecraft.client.gui.screens.Screen screen = minecraft.screen;
        if (screen == null) return;
        // Raw window pixels, where the game scales the mouse position to GUI coordinates.
        int x = (int) minecraft.mouseHandler.xpos(), y = (int) minecraft.mouseHandler.ypos();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, x, y, partial)).isCanceled()) screen.renderWithTooltip(graphics, x, y, partial);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, x, y, partial));
    }

    public void renderLevel(net.minecraft.client.DeltaTracker delta) {
        float partial = delta.getGameTimeDeltaPartialTick(true);
        net.minecraft.world.entity.Entity entity = minecraft.getCameraEntity();
        pick(entity, partial);
        mainCamera.detached = !minecraft.options.getCameraType().isFirstPerson();
        mainCamera.setup(entity, entity.getEyePosition(partial), entity.getViewYRot(partial), entity.getViewXRot(partial));
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this, mainCamera, partial, mainCamera.getYRot(), mainCamera.getXRot(), 0f));
        // The event's roll is ignored here, where the game applies it to the view.
        mainCamera.setup(entity, mainCamera.getPosition(), angles.getYaw(), angles.getPitch());
        double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(this, mainCamera, partial, true, this.fov)).getFOV();
        Matrix4f modelView = new Matrix4f().rotation(mainCamera.rotation().conjugate(new org.joml.Quaternionf()));
        minecraft.levelRenderer.renderLevel(delta, mainCamera, this, modelView, getProjectionMatrix(fov));
        // No check on spectator mode, sleeping or a hidden GUI, which each skip the hands in the
        // game.
        if (!mainCamera.isDetached() && minecraft.player != null) minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderHandsWithItems(partial,
                new com.mojang.blaze3d.vertex.PoseStack(), minecraft.renderBuffers().bufferSource(), minecraft.player, minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partial));
    }
    /** The game's pick: the nearest pickable entity in the player's entity reach along its look, else the block it looks at (or a miss). */
    private void pick(net.minecraft.world.entity.Entity camera, float partial) {
        if (minecraft.player == null) return;
        double reach = minecraft.player.entityInteractionRange();
        net.minecraft.world.phys.HitResult block = camera.pick(minecraft.player.blockInteractionRange(), partial, false);
        net.minecraft.world.phys.Vec3 eye = camera.getEyePosition(partial), look = camera.getViewVector(1f);
        double max = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? reach * reach : Math.min(reach * reach, block.getLocation().distanceToSqr(eye));
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(camera, eye, eye.add(look.scale(reach)),
                camera.getBoundingBox().expandTowards(look.scale(reach)).inflate(1), e -> !e.isSpectator() && e.isPickable(), max);
        minecraft.hitResult = hit != null ? hit : block;
        minecraft.crosshairPickEntity = hit == null ? null : hit.getEntity();
    }
    public Camera getMainCamera() { return mainCamera; }
    public PostChain currentEffect() { return postEffect; }
    public void loadEffect(ResourceLocation id) { postEffect = new PostChain(id); }
    public void shutdownEffect() { postEffect = null; }
    /**
     * Fixed 16:9 aspect and a 1024 far plane, where the game uses the window's aspect and the
     * render distance.
     */
    public Matrix4f getProjectionMatrix(double fov) { return new Matrix4f().perspective((float) Math.toRadians(fov), 16f / 9f, 0.05f, 1024f); }
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getRendertypeLightningShader() { return LIGHTNING; }
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() { return ENTITY_TRANSLUCENT_EMISSIVE; }
}
