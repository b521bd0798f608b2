/*
 * Stores blood charges on the caster for other attacks to spend. Each cast adds one charge through
 * BloodTechnique.addCharge, bounded by maxCharges and timed by chargeSeconds. canStart refuses
 * once the stored count reaches the cap. The static helpers are the spending side:
 * consumeForPiercing takes the stored charges on the server, and the three multiplier methods turn
 * a charge count into damage or range factors from the Convergence config.
 */
package com.github.ixrotro.trnightmare.ability.magic.blood;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareBloodTechniqueConfig;
import com.github.ixrotro.trnightmare.network.play2client.BloodTechniqueFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ConvergenceMagic extends ChantedBloodTechniqueMagic {
    public ConvergenceMagic() {
        super("convergence");
    }

    private static NightmareBloodTechniqueConfig.Convergence cfg() {
        return config().Convergence;
    }

    public static int consumeForPiercing(LivingEntity attacker) {
        // On the client nothing is consumed and 0 is returned, so the multipliers below fall back
        // to exactly 1.0.
        return attacker.level().isClientSide() ? 0 : BloodTechnique.consumeCharges(attacker);
    }

    public static double piercingDamage(int charges) {
        // The multiplier is 1 plus charges times the per-charge bonus, with negative counts
        // treated as 0; 3 charges at 0.25 per charge give 1.75. The range and melee versions below
        // follow the same formula.
        return 1.0 + Math.max(0, charges) * cfg().piercingDamagePerCharge;
    }

    public static double piercingRange(int charges) {
        return 1.0 + Math.max(0, charges) * cfg().piercingRangePerCharge;
    }

    public static double meleeDamage(int charges) {
        return 1.0 + Math.max(0, charges) * cfg().meleeDamagePerCharge;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float healthCost() {
        return cfg().healthCost;
    }

    @Override
    protected boolean canStart(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The cap is clamped to at least 1 here, so a maxCharges of 0 still allows one charge
        // before the full message.
        if (BloodTechnique.charges(entity) >= Math.max(1, cfg().maxCharges)) {
            fail(entity, "trnightmare.magic.convergence.full");
            return false;
        }
        return true;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareBloodTechniqueConfig.Convergence c = cfg();
        // count is the charge total returned by addCharge, and it drives the effect packet and the
        // pitches below; each charge lasts chargeSeconds, at least 1, times 20 ticks.
        int count = BloodTechnique.addCharge(entity, c.maxCharges, Math.max(1, c.chargeSeconds) * 20);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The effect point sits 0.6 blocks along the look direction from the eyes and 0.5 lower,
        // roughly at the swinging hand.
        Vec3 hand = entity.getEyePosition().add(entity.getLookAngle().scale(0.6)).subtract(0.0, 0.5, 0.0);
        BloodTechnique.fx(level, hand, new BloodTechniqueFxPacket(11, entity.getId(),
                count, hand, hand, 14, 1.0F, level.getGameTime() * 7L + entity.getId()));
        // The pitch climbs with the charge count: 1 charge gives 0.7 and 3 charges give 1.1.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.HONEY_BLOCK_PLACE, SoundSource.PLAYERS, 1.0F, 0.5F + 0.2F * count);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.5F, 1.4F + 0.15F * count);
        instance.setCoolDown(c.cooldown, mode);
    }
}
