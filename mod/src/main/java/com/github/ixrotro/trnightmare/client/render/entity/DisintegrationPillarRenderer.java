package com.github.ixrotro.trnightmare.client.render.entity;

import com.github.ixrotro.trnightmare.client.event.DisintegrationClient;
import com.github.ixrotro.trnightmare.client.event.SpellCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Thin carrier — the pillar itself is drawn by {@link VFXHelper.Firing#disintegrationPillar}.
 * It reads the {@link DisintegrationClient.PillarInfo} recorded for the entity and aims a beam
 * at each known caster's chest, keeping a gap in front of a caster viewed in first person.
 */
public class DisintegrationPillarRenderer extends EntityRenderer<DisintegrationEntity> {
    /** Gap (blocks) kept between a first-person caster's chest and the start of their beam. */
    private static final double FIRST_PERSON_GAP = 3.0D;

    public DisintegrationPillarRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow, since the pillar is pure effect.
        this.shadowRadius = 0F;
    }

    @Override
    public boolean shouldRender(DisintegrationEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Always rendered, with no frustum test: the pillar and its beams can reach far beyond the
        // entity's box.
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public ResourceLocation getTextureLocation(DisintegrationEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    @Override
    public void render(DisintegrationEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        // Everything below is relative to the entity, which is the origin of the dispatcher's
        // pose.
        Vec3 entityPos = entity.getPosition(partialTick);
        Vec3 toCam = entityRenderDispatcher.camera.getPosition().subtract(entityPos);
        // Falls back to variant 0 if no pillar info is known for this entity id.
        DisintegrationClient.PillarInfo info = DisintegrationClient.pillarInfo(entity.getId());
        int brand = info == null ? 0 : info.variant();
        // Stays +Z when there is no pillar info or the primary caster can't be found.
        Vec3 fireDir = new Vec3(0, 0, 1);
        Vec3[] firing = null;
        if (info != null) {
            int[] casterIds = info.casters();
            firing = new Vec3[casterIds.length];
            Minecraft mc = Minecraft.getInstance();
            boolean firstPerson = !entityRenderDispatcher.camera.isDetached();
            // Point up the column that a first-person caster's beam is pulled towards.
            Vec3 offBeam = new Vec3(0.0D, Math.min(Math.max(8.0F, entity.getHeight()) * 0.45D, 12.0D + Math.max(1.0F, entity.getSize())), 0.0D);
            for (int i = 0; i < casterIds.length; i++) {
                // A negative id marks an empty caster slot.
                Entity caster = casterIds[i] < 0 ? null : entity.level().getEntity(casterIds[i]);
                if (caster == null) continue;                        // unknown caster: its entry stays null
                Vec3 chest = caster.getPosition(partialTick).add(0.0D, caster.getBbHeight() * 0.6D, 0.0D);
                firing[i] = chest.subtract(entityPos);
                if (firstPerson && caster == mc.getCameraEntity()) {
                    Vec3 d = offBeam.subtract(firing[i]);
                    // A chest within the gap of that point gets no beam at all; otherwise the beam
                    // start moves 3 blocks towards it.
                    firing[i] = d.length() <= FIRST_PERSON_GAP ? null : firing[i].add(d.normalize().scale(FIRST_PERSON_GAP));
                }
                if (i == 0) fireDir = entityPos.subtract(caster.getPosition(partialTick)); // direction follows the primary caster
            }
        }
        // Cosmetics are picked from the primary caster, else the owner, else -1 when neither is
        // known.
        int casterIdRaw = info != null && info.casters()[0] >= 0 ? info.casters()[0]
                : entity.getOwner() == null ? -1 : entity.getOwner().getId();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        VFXHelper.Firing.disintegrationPillar(layers, null,
                toCam, Vec3.ZERO,
                entity.getSize(), entity.getHeight(),
                entity.getAge() + partialTick, entity.getLife(),
                brand, fireDir, firing, entity.getId(),
                info == null ? 1.0F : info.power(),
                SpellCosmeticsClient.disintegration(casterIdRaw));
        layers.emit(buffers, poseStack.last().pose());
    }
}
