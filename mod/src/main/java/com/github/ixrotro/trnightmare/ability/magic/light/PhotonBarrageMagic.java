package com.github.ixrotro.trnightmare.ability.magic.light;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLuminMagicConfig;
import com.github.ixrotro.trnightmare.entity.lumin.PhotonBoltEntity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Photon Barrage: HOLD to stream photons instead of chanting to cast. Each bolt is a
 * {@link PhotonBoltEntity}, fired every {@code fireInterval} ticks with a small random spread.
 * The cooldown is set when the stream ends -- on release, or when the magicules run out.
 */
public class PhotonBarrageMagic extends AbstractLuminMagic {
    /** Tag flag: set while the stream is firing. */
    private static final String TAG_FIRING = "LuminBarrageFiring";

    public PhotonBarrageMagic() {
        super("photon_barrage");
    }

    private static NightmareLuminMagicConfig.PhotonBarrage cfg() {
        return config().PhotonBarrage;
    }

    public int getDefaultCastTime() {
        // No chant: the first held tick, heldTicks 0, already fires a bolt.
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int keyNumber) {
        // The cost is per bolt, not per second or per hold.
        return cfg().magiculePerBolt;
    }

    @Override
    public boolean onHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber) {
        if (skill.onCoolDown(keyNumber) && !skill.canIgnoreCoolDown(entity, keyNumber)) return false;
        if (heldTicks == 0 && this.isCastingBlocked(skill, entity)) return false;
        // On the client the hold stays alive, but nothing is fired there.
        if (!(entity.level() instanceof ServerLevel level)) return true;

        NightmareLuminMagicConfig.PhotonBarrage c = cfg();
        // An interval below 1 fires every tick. For example, fireInterval 4 fires at ticks 0, 4, 8
        // and so on.
        if (heldTicks % Math.max(1, c.fireInterval) != 0) return true;

        boolean creative = entity instanceof Player player && player.isCreative();
        if (!creative && EnergyHelper.isOutOfEnergy(entity, 0.0D, c.magiculePerBolt)) {
            //Out of magicules: the stream ends (cooldown armed) and the hold is dead
            this.stop(skill, entity, keyNumber);
            return false;
        }
        CompoundTag nbt = skill.getOrCreateTag();
        // Set only after the energy check passes. If the very first bolt can't be paid for, stop()
        // sees no flag and sets no cooldown.
        nbt.putBoolean(TAG_FIRING, true);
        this.fire(level, skill, entity, keyNumber, c);

        //One mastery point per second of held fire
        if (heldTicks % 20 == 0) {
            skill.addMasteryPoint(entity);
        }
        return true;
    }

    private void fire(ServerLevel level, ManasSkillInstance skill, LivingEntity entity, int keyNumber, NightmareLuminMagicConfig.PhotonBarrage c) {
        Vec3 look = entity.getLookAngle().normalize();
        //Muzzle: in front of the eyes, nudged to the main hand's side and slightly down
        Vec3 side = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        // Looking straight up or down makes the cross product near zero. Falling back to +X avoids
        // normalising a zero vector into NaN.
        if (side.lengthSqr() < 1.0e-4D) side = new Vec3(1.0D, 0.0D, 0.0D);
        side = side.normalize();
        // A left-handed caster gets the offset mirrored.
        double hand = entity.getMainArm() == HumanoidArm.RIGHT ? 0.35D : -0.35D;
        // The muzzle sits 0.7 ahead of the eyes, 0.35 to the side and 0.25 down.
        Vec3 muzzle = entity.getEyePosition().add(look.scale(0.7D))
                .add(side.scale(hand)).add(0.0D, -0.25D, 0.0D);

        //Aim from the muzzle, then spread the direction in a cone
        Vec3 to = LuminMagic.aimDirection(entity, muzzle, c.range);
        RandomSource random = entity.getRandom();
        // The spread in degrees becomes a tangent, so for a unit aim vector the Gaussian offsets
        // are about that angle at one sigma, e.g. 3 degrees gives about 0.052. A negative spread
        // becomes 0, which fires straight.
        double spread = Math.tan(Math.toRadians(Math.max(0.0D, c.spread)));
        Vec3 dir = to.add(random.nextGaussian() * spread, random.nextGaussian() * spread,
                random.nextGaussian() * spread).normalize();

        // The mastery multiplier is read for each bolt, so mastery gained mid-stream takes effect
        // on the next shot.
        PhotonBoltEntity.fire(level, entity, skill, this, keyNumber,
                scaled(skill, entity, c.damage), muzzle, dir, c.speed, c.range);

        entity.swing(InteractionHand.MAIN_HAND, true);
        //Firing sounds
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.8F + random.nextFloat() * 0.2F);
        level.playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, SoundSource.PLAYERS, 0.35F, 1.9F);
    }

    @Override
    public void onRelease(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel)) return;
        // Cooldown is keyed by mode here, as in ChantedLuminMagic's release.
        this.stop(skill, entity, mode);
    }

    /** Ends the stream (if it was running) and arms the cooldown -- released keys and spent magicules alike. */
    private void stop(ManasSkillInstance skill, LivingEntity entity, int keyNumber) {
        CompoundTag nbt = skill.getOrCreateTag();
        // The cooldown is armed only if at least one bolt fired. Releasing a blocked or unpaid
        // hold costs nothing.
        if (nbt.getBoolean(TAG_FIRING)) {
            nbt.remove(TAG_FIRING);
            skill.setCoolDown(cfg().cooldown, keyNumber);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.6F, 2.0F);
        }
        // Marked dirty on every stop, even when no flag was set.
        skill.markDirty();
    }
}
