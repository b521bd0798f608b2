/*
 * A Tensura humanoid layer that draws the mystic aura model over an entity only while it has the
 * MYSTIC_AURA mob effect. In render, shouldRender gates all the work. When it passes, the base
 * humanoid model, limb swing and head angles go to prepForRender, and then renderToBuffer draws
 * the layer. getTextureLocation hands out the aura texture only while a current entity exists and
 * carries the effect; otherwise it falls back to the superclass.
 */
package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.manasmods.tensura.client.layer.template.DefaultedHumanoidLayerModel;
import io.github.manasmods.tensura.client.layer.template.GeoHumanoidLayerRenderer;
import io.github.manasmods.tensura.client.layer.template.HandCoatGeo;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.texture.AnimatableTexture;

public class MysticAuraRenderLayer extends GeoHumanoidLayerRenderer<HandCoatGeo> {
    public MysticAuraRenderLayer() {
        super(new DefaultedHumanoidLayerModel<>(ResourceLocation.fromNamespaceAndPath("trnightmare", "mystic_aura")));
        // The aura texture is passed to GeckoLib's AnimatableTexture once, when the layer is
        // built, before anything is drawn.
        AnimatableTexture.setAndUpdate(ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/layers/mystic_aura.png"));
    }

    @Override
    public ResourceLocation getTextureLocation(HandCoatGeo animatable) {
        // getCurrentEntity can be null, for example outside a layer render; in that case, or when
        // the effect is absent, the superclass texture is used.
        if (this.getCurrentEntity() != null) {
            MobEffectInstance eInstance = this.getCurrentEntity().getEffect(NightmareMobEffects.MYSTIC_AURA);
            if (eInstance != null) {
                return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/layers/mystic_aura.png");
            }
        }

        return super.getTextureLocation(animatable);
    }

    public boolean shouldRender(LivingEntity entity) {
        // Only the presence of the effect counts; its duration and amplifier are not checked.
        MobEffectInstance eInstance = entity.getEffect(NightmareMobEffects.MYSTIC_AURA);
        entity.getAttribute(TensuraAttributes.PHYSICAL_RESIST_DEGRADATION);
        if (eInstance == null) {
            return false;
        } else {
            return true;
        }
    }

    public void render(PoseStack pMatrixStack, LivingEntity entity, GeoAnimatable animatable, HumanoidModel<?> baseModel, MultiBufferSource pBuffer, int pPackedLight, float pLimbSwing, float pLimbSwingAmount, float pPartialTicks, float pNetHeadYaw, float pHeadPitch) {
        // When the entity lacks the effect, nothing is prepared or drawn for this frame.
        if (this.shouldRender(entity)) {
            this.prepForRender(entity, animatable, baseModel, pBuffer, pPartialTicks, pLimbSwing, pLimbSwingAmount, pNetHeadYaw, pHeadPitch);
            this.renderToBuffer(pMatrixStack, pBuffer, (VertexConsumer) null, pPackedLight);
        }
    }
}
