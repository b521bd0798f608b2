package com.github.ixrotro.trnightmare.gear;

import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.gear.LegendGunConfig;
import com.github.ixrotro.trnightmare.network.play2client.LegendGunFxPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Firing of the legend guns — an instant hitscan line, no projectile.
 *
 * <p>The line ends at the first block in range. CASULL hits only the nearest target on the line;
 * JACKAL pierces up to the configured number of targets. Undead take extra damage.
 */
public final class LegendGuns {
    private LegendGuns() {}

    public static void fire(ServerPlayer player, LegendWeaponItem item, InteractionHand hand) {
        LegendGunConfig cfg = LegendGunConfig.get();
        boolean jackal = item.legend() == LegendWeaponItem.Legend.JACKAL;
        ServerLevel level = player.serverLevel();

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The range is at least one block, even if the config holds 0 or less.
        Vec3 end = eye.add(look.scale(Math.max(1, cfg.range)));
        // a block inside the range ends the line there
        BlockHitResult walls = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (walls.getType() != HitResult.Type.MISS) end = walls.getLocation();

        // The list is sorted nearest first, so the limit below keeps the closest targets.
        List<LivingEntity> line = alongLine(player, eye, end);
        // A JACKAL pierce of 0 or less still hits one target.
        int limit = jackal ? Math.max(1, cfg.jackalPierce) : 1; // CASULL hits only the first target
        // Damage never goes negative. For example, 10 damage with an undead multiplier of 1.5
        // deals 15 to undead.
        double damage = Math.max(0, jackal ? cfg.jackalDamage : cfg.casullDamage);
        // For JACKAL this stays at the block hit or the end of the range.
        Vec3 impact = end; // where the shot's effect ends

        DamageSource source = player.damageSources().playerAttack(player);
        for (int i = 0; i < line.size() && i < limit; i++) {
            LivingEntity hit = line.get(i);
            double dealt = hit.getType().is(EntityTypeTags.UNDEAD)
                    ? damage * Math.max(0, cfg.undeadMultiplier) : damage;
            hit.invulnerableTime = 0; // ignore hurt cooldown so every shot lands
            hit.hurt(source, (float) dealt);
            // CASULL's effect ends at the body it hit
            if (!jackal) impact = hit.position().add(0, hit.getBbHeight() * 0.5, 0);
        }

        // muzzle position: beside the eye on the side of the hand holding the gun
        boolean mainArm = hand == InteractionHand.MAIN_HAND;
        // The gun is on the right when it is in the main hand of a right-handed player, or in the
        // offhand of a left-handed one.
        boolean rightArm = mainArm == (player.getMainArm() == HumanoidArm.RIGHT);
        // Look crossed with up points to the viewer's right.
        Vec3 toSide = look.cross(new Vec3(0, 1, 0));
        if (toSide.lengthSqr() < 1.0E-4) toSide = new Vec3(1, 0, 0); // pointing straight up or down
        else toSide = toSide.normalize();
        // The muzzle sits 1.1 ahead of the eye, 0.32 to the side and 0.22 below it.
        Vec3 muzzle = eye.add(look.scale(1.1)).add(toSide.scale(rightArm ? 0.32 : -0.32))
                .add(0, -0.22, 0);
        LegendGunFxPacket.send(level, muzzle, impact, jackal);

        // shot sounds, louder and deeper for JACKAL
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, jackal ? 0.7f : 0.4f, jackal ? 1.5f : 1.95f);
        level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.PLAYERS, jackal ? 1.3f : 1.0f, jackal ? 0.6f : 1.1f);

        // The cooldown is at least one tick and applies to the whole item type.
        player.getCooldowns().addCooldown(item,
                Math.max(1, jackal ? cfg.jackalCooldownTicks : cfg.casullCooldownTicks));
    }

    /** Valid living targets whose slightly inflated hitboxes the line passes through (or which
     *  contain its start), nearest first. */
    private static List<LivingEntity> alongLine(ServerPlayer player, Vec3 from, Vec3 to) {
        Vec3 span = to.subtract(from);
        double length2 = Math.max(1.0e-6, span.lengthSqr());
        List<LivingEntity> out = new ArrayList<>();
        // The search box is widened so bodies that straddle the line but sit past its corners are
        // still found.
        for (LivingEntity e : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(1.5), e -> ElectromasterWorld.valid(player, e))) {
            AABB box = e.getBoundingBox().inflate(0.3);
            // The contains check catches a target overlapping the eye, where the clip finds no
            // entry point.
            if (box.contains(from) || box.clip(from, to).isPresent()) out.add(e);
        }
        // Distance is to the entity's position, not to where the line enters its box.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(from)));
        return out;
    }
}
