/*
 * Iron Dragon's Club is a chanted spell with zero cast time, so it fires on release once the
 * cooldown, blocked and energy checks pass. cast traces a segment from just below the eyes along
 * the look direction. Its length is the config reach plus DualDragon.steelReach, and it stops at
 * the first solid block. Each enemy whose box, widened by the config radius, touches that segment
 * is hurt, pushed along the look direction and marked with an impact. The client packet and the
 * closing sound reuse the segment's end and whether anything was hit.
 */
package com.github.ixrotro.trnightmare.ability.magic.earth.steel;

import com.github.ixrotro.trnightmare.ability.magic.dualdragon.DualDragon;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Iron Dragon's Club</b> — a steel club thrust forward along the look direction, hitting and
 * knocking back every enemy along its path.
 */
public class IronDragonClubMagic extends ChantedSteelMagic {
    /** Duration of the thrust visual in ticks. */
    public static final int THRUST_TICKS = 14;

    public IronDragonClubMagic() {
        super("iron_dragon_club");
    }

    private static NightmareSteelMagicConfig.IronDragonClub cfg() {
        return config().IronDragonClub;
    }

    /**
     * With zero cast time, onHeld never draws a circle, and any release passes the ticksHeld
     * check.
     */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster, int mode) {
        NightmareSteelMagicConfig.IronDragonClub c = cfg();
        // Normalized so the scale below is exactly the reach in blocks.
        Vec3 dir = caster.getLookAngle().normalize();
        Vec3 from = caster.getEyePosition().add(0.0, -0.35, 0.0);
        // For example, a config reach of 6 plus a steelReach of 2 gives a segment 8 blocks long.
        Vec3 reach = from.add(dir.scale(c.reach + DualDragon.steelReach(caster)));

        // Stop the thrust at the first solid block.
        BlockHitResult wall = level.clip(new ClipContext(from, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // If nothing is hit, the full reach is used; otherwise the segment ends at the wall
        // surface.
        Vec3 end = wall.getType() == HitResult.Type.MISS ? reach : wall.getLocation();

        float damage = instance.isMastered(caster) ? c.masteredDamage : c.damage;
        DamageSource source = steelSource(instance, caster, mode);
        // This is a loose broad-phase box, padded by radius + 1 so that any enemy the exact test
        // below could accept falls inside it.
        AABB sweep = new AABB(from, end).inflate(c.radius + 1.0);
        boolean hit = false;
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, sweep,
                e -> SteelMagic.enemy(caster, e))) {
            AABB reachBox = victim.getBoundingBox().inflate(c.radius);
            // An enemy passes if the padded box already contains the start point, such as one
            // pressed against the caster, or if the segment crosses it. With radius 0.5, a target
            // whose box edge is 0.4 from the line still counts.
            if (!reachBox.contains(from) && reachBox.clip(from, end).isEmpty()) continue;
            SteelMagic.hurt(victim, source, damage);
            SteelMagic.pushAlong(victim, dir, c.knockback);
            SteelMagic.impact(level, victim.getBoundingBox().getCenter(), 1.0F, 2, victim.getId() * 13L + level.getGameTime());
            // Records that at least one enemy was struck, which picks the end sound.
            hit = true;
        }
        if (wall.getType() != HitResult.Type.MISS) {
            // The wall impact appears only when a block actually stopped the thrust.
            SteelMagic.impact(level, end, 0.8F, 0, level.getGameTime() * 7L);
        }

        // The visual length is the clipped distance, so a thrust stopped by a wall is drawn
        // shorter.
        SteelMagic.fx(level, from, new SteelMagicFxPacket(2, caster.getId(), -1, from, end, THRUST_TICKS,
                (float) from.distanceTo(end), caster.getRandom().nextLong()));
        caster.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.PISTON_EXTEND, SoundSource.PLAYERS, 1.2F, 0.6F);
        // The sound is an iron golem attack if any enemy was struck, otherwise an anvil landing.
        level.playSound(null, end.x, end.y, end.z, hit ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        // The cooldown is set even if no enemy was hit.
        instance.setCoolDown(c.cooldown, mode);
    }
}
