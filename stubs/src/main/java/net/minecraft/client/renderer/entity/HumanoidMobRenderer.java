// Stand-in for Minecraft's HumanoidMobRenderer: a mob renderer over a humanoid model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius) { super(ctx, model, shadowRadius); }
    /**
     * Ignores the three scales and adds no layers, unlike Minecraft.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context ctx, M model, float shadowRadius, float sx, float sy, float sz) { super(ctx, model, shadowRadius); }
}
