package com.github.ixrotro.trnightmare.ability.magic.water.poison;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmarePoisonMagicConfig;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Force: a toggled self-buff. Turning it on costs a one-time activation charge; while it stays on, poison is
 * stripped (when the immunity option is set), the Dragon Slayer kit keeps tracking the holder, magicule drains every
 * second, and mastery accrues for the time spent active.
 */
public class PoisonDragonForceMagic extends AbstractPoisonMagic implements EveryTickSkill {
    /** NBT: seconds spent active — a mastery point is added each time the count crosses a multiple of {@code masteryIntervalSeconds}. */
    private static final String TAG_AWAKE = "PoisonDragonForceSeconds";

    public PoisonDragonForceMagic() {
        super("poison_dragon_force");
    }

    private static NightmarePoisonMagicConfig.PoisonDragonForce cfg() {
        return config().PoisonDragonForce;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // No per-cast cost. Force is paid through the activation charge and the per-second drain
        // instead.
        return 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only the server side acts. On the client the toggle is left as it is and no charge is
        // taken.
        if (!(entity.level() instanceof ServerLevel level)) return;
        double activation = cfg().activationCost;
        // The activation charge is only checked when it is positive. If it can't be paid, the
        // toggle is switched back off and marked dirty, and only the fail sound plays. onToggleOff
        // is not called on this path.
        if (activation > 0 && EnergyHelper.isOutOfEnergy(entity, 0, activation)) {
            instance.setToggled(false);
            instance.markDirty();
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1F, 1F);
            return;
        }
        cleanse(entity);
        DragonSlayerKit.track(entity);
        Vec3 c = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        PoisonMagic.impact(level, c, 1.8F, 0, entity.getRandom().nextLong());
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 1.4F, 0.8F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), PoisonMagic.breath(), SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), PoisonMagic.sizzle(), SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, 1F, 0.6F);
    }

    /** Strips poison when the immunity option is on. */
    private static void cleanse(LivingEntity entity) {
        if (cfg().poisonImmunity && entity.hasEffect(MobEffects.POISON)) entity.removeEffect(MobEffects.POISON);
    }

    /** Charges magicule for the given seconds, toggling the buff off when out of energy. Returns whether it stays on. */
    private static boolean drain(ManasSkillInstance instance, LivingEntity entity, double seconds) {
        // The charge scales with the seconds covered. For example, 4 per second over a 5-second
        // call costs 20. A zero or negative rate never turns the buff off.
        double required = cfg().magiculePerSecond * seconds;
        if (required > 0 && EnergyHelper.isOutOfEnergy(entity, 0, required)) {
            instance.setToggled(false);
            // Calling onToggleOff here means running out of energy plays the same sound as a
            // manual toggle-off.
            instance.onToggleOff(entity);
            instance.markDirty();
            return false;
        }
        return true;
    }

    /** Counts active seconds, adding a mastery point as the count crosses {@code masteryIntervalSeconds}. */
    private static void awakeFor(ManasSkillInstance instance, LivingEntity entity, int seconds) {
        int interval = cfg().masteryIntervalSeconds;
        // A non-positive interval turns mastery counting off. The stored count then stops
        // advancing, and the division below never sees zero.
        if (interval <= 0) return;
        CompoundTag nbt = instance.getOrCreateTag();
        int before = nbt.getInt(TAG_AWAKE);
        int after = before + seconds;
        nbt.putInt(TAG_AWAKE, after);
        // Integer division compares interval buckets. With interval 60, before 58 and after 63,
        // the buckets are 0 and 1, so one point is added. A call gives at most one point, even if
        // it crosses several multiples.
        if (after / interval > before / interval) {
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide() || !instance.isToggled()) return;
        // Cleansing and tracking run every tick. The energy drain runs only once per 20 ticks.
        cleanse(entity);
        DragonSlayerKit.track(entity);
        if (entity.tickCount % 20 != 0) return;
        // The drain comes first, so a second that can't be paid turns the buff off and earns no
        // mastery.
        if (!drain(instance, entity, 1)) return;
        awakeFor(instance, entity, 1);
    }

    /** Non-player holders are charged five seconds at a time. */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players are skipped here. Other holders pay five seconds per call.
        if (entity.level().isClientSide() || entity instanceof ServerPlayer || !instance.isToggled()) return;
        // If the drain turns the buff off, this call does no cleansing, tracking or mastery
        // counting.
        if (!drain(instance, entity, 5)) return;
        cleanse(entity);
        DragonSlayerKit.track(entity);
        awakeFor(instance, entity, 5);
    }
}
