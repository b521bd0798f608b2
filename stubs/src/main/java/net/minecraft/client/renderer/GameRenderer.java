// Stand-in for Minecraft's GameRenderer: the main camera, the post effect in use and the built-in shaders by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance LIGHTNING = new ShaderInstance("rendertype_lightning", DefaultVertexFormat.POSITION_COLOR);
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent", DefaultVertexFormat.NEW_ENTITY);
    private static final ShaderInstance ENTITY_TRANSLUCENT_EMISSIVE = new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;
    public double fov = 70;

    public GameRenderer(Minecraft mc) { this.minecraft = mc; }
    public Camera getMainCamera() { return mainCamera; }
    public PostChain currentEffect() { return postEffect; }
    public void loadEffect(ResourceLocation id) { postEffect = new PostChain(id); }
    public void shutdownEffect() { postEffect = null; }
    public Matrix4f getProjectionMatrix(double fov) { return new Matrix4f().perspective((float) Math.toRadians(fov), 16f / 9f, 0.05f, 1024f); }
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getRendertypeLightningShader() { return LIGHTNING; }
    public static ShaderInstance getRendertypeEntityTranslucentEmissiveShader() { return ENTITY_TRANSLUCENT_EMISSIVE; }
}
