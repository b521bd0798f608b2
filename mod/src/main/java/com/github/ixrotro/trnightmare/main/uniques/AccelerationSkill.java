/*
 * Defines a unique skill with three modes: a heat wave, Cardinal Pulse and Overdrive. It can only
 * be toggled once Flame Domination is mastered, and toggling it grants or removes three timed
 * effects. While the skill is toggled and held, modes 0 and 2 hurt nearby enemies every held tick.
 * In mode 1, players instead gain magicule and Rampage every 100 held ticks through
 * breederReactor. A key press casts a heat sphere, places a flare circle, or runs the same
 * magicule-and-Rampage boost, chosen by the active mode. The onDamageEntity hook reroutes fire
 * damage and punishes spiritual targets, but only while the skill is not toggled.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.entity.projectile.magic.HeatSphereProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AccelerationSkill extends Skill {
    public AccelerationSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Animation frames for the skill icon, in display order; getSkillIcon walks through them using
     * tickCounter.
     */
    private static final ResourceLocation[] ICON_FRAMES = {
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel1.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel2.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel3.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel4.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel5.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel6.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel7.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel8.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel9.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel10.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel11.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel12.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel13.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel14.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel15.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel16.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel17.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel18.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel19.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skills/accel20.png")
    };
    /**
     * Shared by every caller of getSkillIcon on this skill object and advanced once per call, so
     * the animation speed follows how often the icon is drawn, not world time.
     */
    private int tickCounter = 0;
    @Override
    public ResourceLocation getSkillIcon() {
        // With no client world loaded, the first frame is returned and the counter is left
        // unchanged.
        if (Minecraft.getInstance().level == null) return ICON_FRAMES[0];
        // Each frame is shown for 4 calls, so one cycle of the 20 frames takes 80 calls; for
        // example, a counter of 37 gives 37 / 4 = 9, which is accel10.png.
        int frame = (tickCounter / 4) % ICON_FRAMES.length;
        tickCounter++;
        return ICON_FRAMES[frame];
    }

    public double getObtainingEpCost() {
        return 150000D;
    }

    @Override
    public int getMaxMastery() {
        return 3000;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    // 0 = Base Mode
    // 1 = Cardinal Pulse
    // 2 = Overdrive
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Modes wrap around in both directions; with 3 modes, forward from 2 gives 0 and reverse
        // from 0 gives 2.
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode outside 0 to 2 gets an empty name rather than an error.
        MutableComponent component = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.acceleration.base");
            case 1 -> Component.translatable("trnightmare.skill.mode.acceleration.cardinal");
            case 2 -> Component.translatable("trnightmare.skill.mode.acceleration.overdrive");
            default -> Component.empty();
        };
        return component;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The cost depends only on the mode read from the instance, and the entity is not used.
        // For example, a press in Cardinal Pulse costs 5000 while Overdrive is free.
        return switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> 100d;
            case 1 -> 5000d;
            case 2 -> 0d;
            default -> 0;
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Toggling, and through onHeld every held effect, stays locked until Flame Domination is
        // mastered.
        return SkillUtils.isSkillMastered(living, ExtraSkills.FLAME_DOMINATION.get());
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity){
        // Each effect lasts 20 * 60 = 1200 ticks (60 seconds); amplifier 1 means level II for
        // Overdrive and Speed, and Fire Resistance is level I.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.ACCELERATION_OVERDRIVE, 20 * 60, 1));
        entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20 * 60, 0));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,20 * 60, 1));
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.BLAZE_SHOOT,
                SoundSource.PLAYERS,
                1f,
                0.95f
        );
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity){
        // All three effects are removed outright, including any copies of them that came from
        // somewhere other than this skill.
        entity.removeEffect(NightmareMobEffects.ACCELERATION_OVERDRIVE);
        entity.removeEffect(MobEffects.FIRE_RESISTANCE);
        entity.removeEffect(MobEffects.MOVEMENT_SPEED);
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                SoundEvents.FIRE_EXTINGUISH,
                SoundSource.PLAYERS,
                1f,
                1.2f
        );
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Held behaviour only runs while the skill is toggled on; returning false here reports
        // that the hold did nothing.
        if (!instance.isToggled()) {
            return false;
        }

        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            // Base Mode and Overdrive share this heat wave; only the pressed action tells them
            // apart.
            case 0, 2 -> // Heat wave around the user
            {
                // Magicule is checked on held ticks 0, 15, 30 and so on, and running out ends the
                // hold with false before any damage is dealt on that tick.
                if (heldTicks % 15 == 0) {
                    if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                        return false;
                    }
                }
                // One mastery point per 100 held ticks, starting at tick 0.
                if (heldTicks % 100 == 0) {
                    this.addMasteryPoint(instance, entity);
                }
                float radius = 6.0f;
                // Unlike the cost and mastery steps, the wave runs on every held tick. Each
                // living, non-allied entity other than the user whose hitbox meets the user's box
                // grown by 6 blocks takes 10 heat-wave damage per tick.
                entity.level()
                        .getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(radius))
                        .stream()
                        .filter(target -> target != entity && !target.isAlliedTo(entity) && target.isAlive())
                        .forEach(target -> {
                            target.hurt(LegacyTensuraDamageSources.heatWave(entity), 10);
                            // 60 ticks is 3 seconds of burning, reset on each tick of the wave.
                            target.setRemainingFireTicks(60);
                            // Spiritual targets also take 100 ticks of Nausea and 5 extra magic
                            // damage on each tick.
                            if (RaceUtils.isSpiritual(target)) {
                                target.addEffect(new MobEffectInstance(MobEffects.CONFUSION,100,0));
                                target.hurt(target.damageSources().magic(), 5f);
                            }
                                });
                entity.level().playSound(
                        null,
                        entity.getX(),
                        entity.getY(),
                        entity.getZ(),
                        SoundEvents.BLAZE_HURT,
                        SoundSource.PLAYERS,
                        0.8f,
                        1f
                );
                // Flame particles and a sound mark each wave tick; they are sent from the server
                // side.
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.FLAME, 1.0D);
                return true;
            }
            case 1 -> // Cardinal Pulse
            {
                // Cardinal Pulse holding only works for players, because breederReactor needs the
                // player capability; other entities get false.
                if (entity instanceof Player player) {
                    if (heldTicks % 100 == 0) {
                        this.addMasteryPoint(instance, entity);
                        // Every 100 held ticks this grants a mastery point and then a magicule and
                        // Rampage boost, so a hold of 300 ticks gives four boosts, at ticks 0,
                        // 100, 200 and 300.
                        breederReactor(player, instance);
                    }
                    // Sound and particles play every 10 held ticks and are only for show.
                    if (heldTicks % 10 == 0) {
                        player.playSound(
                                SoundEvents.BLAZE_AMBIENT,
                                1.5f,
                                0.95f
                        );
                        TensuraParticleHelper.addServerParticlesAroundSelf(
                                entity,
                                ParticleTypes.ANGRY_VILLAGER,
                                0.6f);
                        TensuraParticleHelper.addServerParticlesAroundSelf(
                                entity,
                                ParticleTypes.FLAME,
                                1.2f);
                    }
                    return true;
                }
                return false;
            }
        }
        // Reached for any active mode other than 0, 1 or 2.
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        // The mode's magicule cost is charged before anything else; if it cannot be paid the press
        // does nothing, not even grant mastery.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        // Mastery is granted before the mode switch, so every paid press counts in all three
        // modes.
        this.addMasteryPoint(instance, entity);
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {// Shoots a heat sphere
                HeatSphereProjectile sphere = new HeatSphereProjectile(level, entity);
                // The sphere hits for 150 damage with a 3.5 block effect range and sets 60 burn
                // ticks; the mode's cost is passed along with the skill instance.
                sphere.setDamage(150f);
                sphere.setEffectRange(3.5f);
                sphere.setBurnTicks(60);
                sphere.setSkill(instance);
                sphere.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                sphere.setPosAndShoot(entity);
                level.addFreshEntity(sphere);
                // Base Mode gets a short cooldown of 4, against 15 for Cardinal Pulse.
                SkillInstanceCompat.setCooldownForInstance(instance, 4);
            }
            case 1 -> {
                FlareCircleEntity pulse = new FlareCircleEntity(level, entity);
                // A 7-wide, 6-tall flare circle dealing 300 damage, placed at the user's own
                // position rather than thrown.
                pulse.setSize(7.0f);
                pulse.setHeight(6.0f);
                pulse.setDamage(300.0f);
                pulse.setSkill(instance);
                pulse.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                pulse.setPos(entity.getX(), entity.getY(), entity.getZ());
                level.addFreshEntity(pulse);
                SkillInstanceCompat.setCooldownForInstance(instance, 15);
                level.playSound(
                        null,
                        entity.getX(),
                        entity.getY(),
                        entity.getZ(),
                        SoundEvents.BLAZE_SHOOT,
                        SoundSource.PLAYERS,
                        1f,
                        1f
                );
            }
            case 2 -> {
                // Overdrive only affects players; other entities have already paid the cost of 0
                // and received mastery, then stop here.
                if (!(entity instanceof Player player)) return;
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    // The gain is 5% of the maximum magicule attribute; for example, a maximum of
                    // 200000 adds 10000. It is added to the current amount as is, with no cap
                    // applied here.
                    double mpGain = maxMP * 0.05;
                    cap.setMagicule(cap.getMagicule() + mpGain);

                    MobEffectInstance existing = player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
                    // Each use raises Rampage by one level over whatever the player already has,
                    // so repeated presses stack amplifiers 0, 1, 2 and so on.
                    int effect = (existing != null) ? existing.getAmplifier() + 1 : 0;
                    // Rampage lasts 600 ticks (30 seconds) and is recorded as coming from the
                    // player itself.
                    LegacySkillHelper.addEffectWithSource(
                            player,
                            player,
                            TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                            600,
                            effect,
                            false,
                            false,
                            false,
                            true);
                });
                // Syncs the capability once the magicule change is made.
                TensuraPlayerCapability.sync(player);
                int m = SkillInstanceCompat.getActiveMode(null, instance);
                // The cooldown of 2 is set on the currently active mode, which is 2 here.
                instance.setCoolDown(2, m);
            }
        }
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity attacker,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount
    ){
        // While toggled, damage passes through unchanged; the reroute below only happens while the
        // skill is toggled off.
        if (instance.isToggled()) return true;
        if (TensuraDamageHelper.isFireDamage(source)) {
            // Fire damage is scaled by 1.5, the original hit is zeroed, and the scaled amount is
            // dealt again as nuclear damage from the attacker; a 20-point fire hit becomes a
            // 30-point nuclear hit.
            float newAmount = amount.get() * 1.5f;
            amount.set(0f);
            target.hurt(NightmareDamageSources.nuclearDamage(attacker), newAmount);
            return true;
        }
        // For non-fire hits on spiritual targets, the hit is kept and Rampage is added for 60
        // ticks, plus 40 extra magic damage.
        if (RaceUtils.isSpiritual(target)) {
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),60,0));
            target.hurt(target.damageSources().magic(), 40f);
        }
        return true;
    }

    /**
     * Same boost as Overdrive's pressed action: 5% of maximum magicule added, Rampage stacked one
     * level higher for 600 ticks, then a capability sync.
     */
    private void breederReactor(Player player, ManasSkillInstance instance) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                double mpGain = maxMP * 0.05;
                cap.setMagicule(cap.getMagicule() + mpGain);

                MobEffectInstance existing = player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
                int level = (existing != null) ? existing.getAmplifier() + 1 : 0;
                LegacySkillHelper.addEffectWithSource(
                        player,
                        player,
                        TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                        600,
                        level,
                        false,
                        false,
                        false,
                        true);
            });
        TensuraPlayerCapability.sync(player);
        int m = SkillInstanceCompat.getActiveMode(null, instance);
        // When reached from Cardinal Pulse holding, the active mode is 1, so this cooldown of 2
        // lands on the Cardinal Pulse mode.
        instance.setCoolDown(2, m);
    }
}
