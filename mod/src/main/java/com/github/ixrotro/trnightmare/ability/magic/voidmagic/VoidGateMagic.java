/*
 * Void Gate: a blink along the look ray. It casts a collider ray up to the clamped range and backs
 * 0.8 off any struck face. It then converts that eye-level point to a feet position and searches
 * nearby spots for one where the caster's box fits. If no spot fits, or the spot is under 2 blocks
 * away, it shows a translatable message and returns false. Otherwise it places an effect at both
 * ends, teleports, clears fall distance and plays sounds.
 */
package com.github.ixrotro.trnightmare.ability.magic.voidmagic;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareVoidMagicConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Blinks the caster up to 128 blocks toward the aimed point —
 *  just short of the first block face hit, or to the end of the ray for a clear blink. */
public class VoidGateMagic extends VoidMagic {

    /**
     * Heights tried at each step in this order; the first that fits wins, so staying level is
     * preferred over rising or dropping.
     */
    private static final double[] LIFTS = {0, 1, -1, 2};

    public VoidGateMagic() {
        super(AspectualMagic.AspectualType.SPACE);
    }

    private static NightmareVoidMagicConfig.VoidGate c() {
        return cfg().VoidGate;
    }

    @Override protected int castSeconds() { return c().castTime; }
    @Override protected int cooldownSeconds() { return c().cooldown; }
    @Override protected double cost() { return c().magiculeCost; }

    @Override
    protected boolean cast(ServerLevel level, ManasSkillInstance instance, LivingEntity caster,
                           int mode, boolean mastered) {
        var cfg = c();
        // Mastery swaps in the longer range; both ranges are clamped to 2..128.
        double range = clampRange(mastered ? cfg.rangeMastered : cfg.range);
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(
                eye, eye.add(look.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss blinks to the full ray end. A hit backs 0.8 along the look direction so the spot
        // is not inside the block.
        Vec3 aim = hit.getType() == HitResult.Type.MISS
                ? eye.add(look.scale(range))
                : hit.getLocation().subtract(look.scale(0.8)); // back off the impact face
        // The aim is an eye-level point, so eye height is subtracted to put the eyes, not the
        // feet, there.
        Vec3 feet = aim.subtract(0, caster.getEyeHeight(), 0);
        Vec3 dest = null;
        // Nudge back along the look ray and try a few heights until the caster's box fits.
        for (int step = 0; step < 6 && dest == null; step++) {
            for (double lift : LIFTS) {
                // Candidates step back 0.8 per step over 6 steps, 0 to 4 blocks in all, giving 24
                // tries. For example, step 2 with lift −1 is feet − look × 1.6, one block lower.
                Vec3 candidate = feet.subtract(look.scale(step * 0.8)).add(0, lift, 0);
                // The box uses the current pose, so a crouching or swimming caster is tested with
                // that smaller box.
                AABB box = caster.getDimensions(caster.getPose()).makeBoundingBox(candidate);
                if (level.noCollision(caster, box)) {
                    dest = candidate;
                    break;
                }
            }
        }
        // A squared distance under 4 means under 2 blocks away. Returning false makes onRelease
        // skip the cooldown and mastery point.
        if (dest == null || dest.distanceToSqr(caster.position()) < 4) {
            fail(caster, "trnightmare.magic.void_gate.blocked");
            return false;
        }
        // The origin is captured before the teleport so the departure effect and sound stay at the
        // starting spot.
        Vec3 origin = caster.position();
        float bodyHeight = caster.getBbHeight();
        // Portal size is 0.75 × body height with a floor of 1.2; a 1.8-tall body gives 1.35.
        float size = Math.max(1.2f, bodyHeight * 0.75f);
        VoidFxEntity.spawn(level, 0,
                origin.add(0, bodyHeight * 0.5, 0), look, size, 20);
        VoidFxEntity.spawn(level, 0,
                dest.add(0, bodyHeight * 0.5, 0), look, size, 20);
        caster.teleportTo(dest.x, dest.y, dest.z);
        // Zeroing fall distance stops fall built up before the blink from being counted after
        // landing.
        caster.fallDistance = 0;
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, dest.x, dest.y, dest.z, SoundEvents.PORTAL_TRAVEL,
                SoundSource.PLAYERS, 0.4f, 1.6f);
        return true;
    }
}
