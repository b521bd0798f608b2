// Stand-in for Minecraft's EntityModel: the shared animation state of an entity model.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    public float attackTime;
    /**
     * Young starts false in this stub, unlike Minecraft's EntityModel, which starts it true.
     */
    public boolean riding, young = false;

    protected EntityModel() { this(RenderType::entityCutoutNoCull); }
    protected EntityModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }
    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}
    public void copyPropertiesTo(EntityModel<T> other) { other.attackTime = attackTime; other.riding = riding; other.young = young; }
}
