/*
 * Daemon-Lord-only spell that banishes a target. While the key is held, onHeld draws a demon magic
 * circle and pins the caster in place. On release, once the cast time is reached and energy
 * suffices, a ray picks a living target within 10 blocks. If one is found, a
 * NihilisticBanishEntity is spawned on it for 160 ticks with SHP and magic damage amounts from
 * config, and the caster is frozen for the same time. Cast time and magicule cost switch to their
 * mastered config values once the instance is mastered, and the same configuration object supplies
 * the cooldown.
 */
package com.github.ixrotro.trnightmare.main.magic.nihile;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarkMagicConfig;
import com.github.ixrotro.trnightmare.main.entity.mysticism.NihilisticBanishEntity;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Nihilistic Banish — spawns a banish entity on a targeted entity that deals shp and magic damage.
 * Only Daemon Lords can acquire it.
 *
 * <p>Target selection uses a view ray of up to 10 blocks. If no valid target is found on cast release,
 * the magic does nothing (no cooldown).</p>
 */
public class NihilisticBanishMagic extends Magic {

    /**
     * Read once when the class loads. Every cast time, cost, damage and cooldown below comes from
     * this object.
     */
    public static final NightmareDarkMagicConfig.NihilisticBanish CONFIG =
            ConfigRegistry.getConfig(NightmareDarkMagicConfig.class).NihilisticBanish;

    public NihilisticBanishMagic() {
        super(MagicType.MISC);
    }

    // =========================================================================
    // Constraints
    // =========================================================================

    @Override
    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) {
        // Never instant, so the spell always goes through the onHeld charge and the onRelease
        // checks below.
        return false;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Both conditions must hold: the entity has a race at all, and that race is a
        // DaemonLordRace. The newEP argument plays no part in the decision.
        return RaceAPI.getRaceFrom(entity).getRace().isPresent()
                && RaceAPI.getRaceFrom(entity).getRace().get().getRace() instanceof io.github.manasmods.tensura.race.demon.DaemonLordRace;
    }


    @Override
    public int getDefaultCastTime() {
        // Config values are in seconds and are multiplied by 20 to get ticks. For example, a
        // castTime of 3 gives 60 ticks.
        return CONFIG.castTime * 20;
    }

    public int getMasteryCastTime() {
        return CONFIG.castTimeMastered * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // onRelease compares held ticks with this value, so mastery shortens the hold needed when
        // the mastered config is smaller.
        return instance.isMastered(entity) ? getMasteryCastTime() : getDefaultCastTime();
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost also feeds the magic circle drawn while charging, so the circle reflects the
        // mastered cost once mastery is reached.
        return instance.isMastered(entity) ? CONFIG.magiculeCostMastered : CONFIG.magiculeCost;
    }

    // =========================================================================
    // VFX
    // =========================================================================

    /**
     * Draws a demon-variant magic circle on the caster while charging.
     */
    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, net.minecraft.world.entity.player.Player player,
                                      int heldTicks, int mode, int castTime) {
        super.applyCastingVisual(instance, player, heldTicks, mode, castTime);
        // Draws the circle on top of the parent visual. The pair passed in is 0.0 together with
        // the current magicule cost.
        MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.DEMON, player, instance.getOrCreateTag(),
                1.0F, 20.0F, new Vec3(0, 0, 0), instance, mode,
                Pair.of(0.0, this.getMagiculeCost(player, instance, mode)));
    }

    // =========================================================================
    // Casting lifecycle
    // =========================================================================

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A cooldown stops charging unless the instance is allowed to ignore it. Returning false
        // ends the hold.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        // The blocked-casting check runs only on the first held tick, so a cast already under way
        // is not cut off by it.
        if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) return false;

        int castTime = getCastingTime(instance, entity);
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            applyCastingVisual(instance, player, heldTicks, mode, castTime);
        }

        // Prevent movement while charging
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;
        // A 2-tick Movement Interference effect at amplifier 9 is reapplied on every held tick. It
        // therefore lasts exactly as long as the key is held and ends shortly after release.
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                        io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MOVEMENT_INTERFERENCE),
                2, 9, false, false, false));

        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity)) return;
        // Both release checks return before any target search, so an early or underpowered release
        // spends nothing and sets no cooldown.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Target selection: view ray up to 10 blocks
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, entity, 10.0,
                2.5, true, true, true);
        if (target == null) {
            return; // no valid target — magic fizzles, no cooldown
        }

        NihilisticBanishEntity banish = new NihilisticBanishEntity(
                NightmareEntityTypes.NIHILISTIC_BANISH_ENTITY.get(), entity.level());
        banish.setSkill(instance);
        banish.setTarget(target);
        banish.setOwner(entity);
        // 160 ticks is 8 seconds. The caster lock further below uses the same duration.
        banish.setLife(160); // 8 seconds
        // The damage-over-time source and the burst source are built by two separate createSource
        // calls. Both use the generic magic type and the same mode.
        banish.setDotDamageSource(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode));
        banish.setBurstDamageSource(createSource(instance, entity, TensuraDamageTypes.MAGIC_GENERIC, mode));
        // Passes the configured SHP and magic damage amounts to the banish entity.
        banish.setDamageAmounts(CONFIG.shpDamage, CONFIG.magicDamage);

        // Spawn at the target's position
        banish.setPos(target.getX(), target.getY(), target.getZ());
        // The entity is positioned on the target before it is added to the level, so it appears
        // there immediately.
        entity.level().addFreshEntity(banish);

        // Lock the caster in place for the entity's lifetime
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0;
        // Extends the charging lock to 160 ticks at the same amplifier, keeping the caster still
        // for the banish entity's lifetime.
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                        io.github.manasmods.tensura.registry.effect.TensuraMobEffects.MOVEMENT_INTERFERENCE),
                160, 9, false, false, false));


        // VFX
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // Mastery and the cooldown are given only when a banish was actually spawned.
        instance.addMasteryPoint(entity);
        // The configured cooldown is applied to the mode that was cast.
        instance.setCoolDown(CONFIG.cooldown, mode);
    }

}
