/*
 * Cuts a box along the caster's view. It runs from 0.2 below the eye out to the configured length,
 * with width and height taken along the two axes from GreatTomb.basis. Each enemy, and when
 * enabled each non-friendly shield, that inside() places in the box is struck or cut once. A tear
 * from one block ahead to the far end then goes to GreatTomb.openTear with the same damage source,
 * so tear hits keep the barrier and dodge bypass and also fall under GreatTomb's armour-ignoring
 * handler. Learning follows the tenth-tier rule of GreatTombLearning.
 */
package com.github.ixrotro.trnightmare.ability.magic.greattomb;

import com.github.ixrotro.trnightmare.ability.magic.dark.DarknessMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareGreatTombMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.GreatTombFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Reality Slash - a space cut along the caster's view that strikes every enemy
 * in its box, bypasses dodging and barriers up to the configured level, can cut
 * shields, and leaves a tear that keeps striking anything inside it.
 */
public class RealitySlashMagic extends AbstractGreatTombMagic {

    public RealitySlashMagic() {
        super("reality_slash", AspectualMagic.AspectualType.SPACE);
    }

    private static NightmareGreatTombMagicConfig.RealitySlash cfg() {
        return config().RealitySlash;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return GreatTombLearning.tenthTier(entity);
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.0f;
    }

    @Override
    protected MagicCircleVariant circleVariant() {
        return MagicCircleVariant.SPACE;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareGreatTombMagicConfig.RealitySlash c = cfg();
        Vec3 forward = entity.getLookAngle().normalize();
        Vec3 origin = entity.getEyePosition().add(0, -0.2, 0);
        // The length is at least 1 and each half extent at least 0.5; a width of 0.4 gives 0.5 and
        // a width of 6 gives 3.
        double length = Math.max(1, c.length);
        double halfWidth = Math.max(0.5, c.width * 0.5);
        double halfHeight = Math.max(0.5, c.height * 0.5);
        Vec3 end = origin.add(forward.scale(length));
        Vec3[] axes = GreatTomb.basis(forward);

        // Space damage that bypasses dodging and barriers up to the configured level.
        DamageSource source = createSource(instance, entity, TensuraDamageTypes.SPACE_ELEMENTAL, mode);
        if (source instanceof TensuraDamageSource tds) {
            // Raises the barrier bypass to the configured level but never lowers a higher level
            // already on the source.
            tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(), c.barrierBypass));
            tds.tensura$setDodgeBypass();
        }

        // The sweep is the origin-to-end box grown by halfWidth + 2 on every side, a broad query
        // that inside() then narrows.
        AABB sweep = new AABB(origin, end).inflate(halfWidth + 2.0);
        long seed = entity.getRandom().nextLong();
        // Strike every enemy inside the cut box oriented along the view.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, sweep,
                target -> DarknessMagic.enemy(entity, target));
        for (LivingEntity target : hit) {
            if (inside(target.getBoundingBox(), origin, forward, axes, length, halfWidth, halfHeight)) {
                GreatTomb.strike(target, source, c.damage);
            }
        }
        // Cut any non-friendly shield inside the box.
        if (c.cutsShields) {
            List<ShieldEntity> shields = level.getEntitiesOfClass(ShieldEntity.class, sweep,
                    shield -> shield.isAlive() && !DarknessMagic.friendlyOwner(entity, shield));
            for (ShieldEntity shield : shields) {
                if (inside(shield.getBoundingBox(), origin, forward, axes, length, halfWidth, halfHeight)) {
                    DarknessMagic.cutShield(level, shield);
                }
            }
        }

        // forward is a unit vector, so the tear starts one block ahead of the origin.
        Vec3 tearStart = origin.add(forward);
        GreatTomb.fx(level, tearStart, new GreatTombFxPacket(2, entity.getId(), -1,
                tearStart, end, Math.max(0, c.tearTicks), (float) (halfWidth * 2.0), seed));
        // The hit delay is clamped to at least 1, so a tear strikes an entity at most once per
        // tick; a non-positive tearTicks is left to openTear, which then opens nothing.
        GreatTomb.openTear(level, entity, tearStart, end, source, c.tearDamage, Math.max(1, c.tearHitDelay), c.tearTicks);

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.6f, 1.3f);
        level.playSound(null, end.x, end.y, end.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 2.0f, 0.5f);
        instance.setCoolDown(c.cooldown, mode);
    }

    private static boolean inside(AABB bounds, Vec3 origin, Vec3 forward, Vec3[] axes,
                                  double length, double halfWidth, double halfHeight) {
        // The box centre's offset is projected onto forward and the two axes. The horizontal
        // checks are padded by half the larger horizontal size and the vertical check by half the
        // height. With length 10, halfWidth 2 and a 0.6-wide body (pad 0.3), a centre 10.2 ahead
        // and 2.1 to the side still counts.
        Vec3 rel = bounds.getCenter().subtract(origin);
        double pad = Math.max(bounds.getXsize(), bounds.getZsize()) * 0.5;
        double ahead = rel.dot(forward);
        return ahead >= -pad && ahead <= length + pad
               && Math.abs(rel.dot(axes[0])) <= halfWidth + pad
               && Math.abs(rel.dot(axes[1])) <= halfHeight + bounds.getYsize() * 0.5;
    }
}
