/*
 * Casts a white flare burst on the server: picks an aim point, spawns a Hellfire sphere there with
 * the given damage, radius and skill data, then hits nearby living entities directly. Each
 * qualifying entity takes nuclear damage, spiritual damage and a paradox hit. A soul bonus is
 * granted when the nuclear hit kills it.
 */
package com.github.ixrotro.trnightmare.ability.flame;

import com.github.ixrotro.trnightmare.util.damage.NuclearDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.field.Hellfire;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class WhiteFlareHelper {
    private WhiteFlareHelper() {
    }

    public static void castBurst(Player player, ManasSkillInstance instance, TensuraSkill skill, int mode, float nuclearDamage, float spiritDamage, float radius, float range) {
        Level level = player.level();
        // Client calls do nothing, so sphere spawning and damage happen once on the server.
        if (!level.isClientSide()) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, (double)range, false, true);
            Vec3 pos;
            if (target != null) {
                // A targeted entity is aimed at mid-height of its bounding box; otherwise the aim
                // point is half a block above the looked-at block hit.
                pos = target.position().add(0.0, (double)target.getBbHeight() * 0.5, 0.0);
            } else {
                BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE, (double)range);
                pos = hit.getLocation().add(0.0, 0.5, 0.0);
            }

            Hellfire sphere = new Hellfire(level, player);
            sphere.setBurnTicks(0);
            sphere.setDamage(nuclearDamage);
            sphere.setSkill(player, instance, skill, mode);
            sphere.setLife(80);
            sphere.setSize(radius);
            // The sphere is lowered by half its size, which centers it vertically on the aim
            // point.
            sphere.setPos(pos.x, pos.y - (double)sphere.getSize() * 0.5, pos.z);
            level.addFreshEntity(sphere);
            level.playSound((Player)null, pos.x, pos.y, pos.z, TensuraSoundEvents.CAST_FIRE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            player.swing(InteractionHand.MAIN_HAND, true);
            // Direct damage covers a cube reaching twice the radius from the aim point on every
            // axis, e.g. radius 3 hits up to 6 blocks away.
            AABB box = (new AABB(pos, pos)).inflate(radius * 2.0);
            DamageSource nSrc = NuclearDamageHelper.nuclearSource(player, null);
            DamageSource spiritSrc = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.SOUL_SCATTER, player);

            for(LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
                // The caster and entities allied to the caster are skipped.
                if (t != player && !t.isAlliedTo(player)) {
                    // The soul bonus needs the hurt call to succeed and the target to be dead
                    // right after it.
                    if (nuclearDamage > 0.0F && t.hurt(nSrc, nuclearDamage) && !t.isAlive()) {
                        SoulBankHelper.grantWhiteFlareBonus(player, t);
                    }

                    if (spiritDamage > 0.0F) {
                        TensuraDamageHelper.directSpiritualHurt(t, player, spiritSrc, spiritDamage, 0.0F);
                    }

                    // Applied to every hit target, even when both damage amounts are zero.
                    ParadoxFlameHelper.applyParadoxOnHit(t, player);
                }
            }

        }
    }
}
