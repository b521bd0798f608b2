/*
 * Implements a toggled ultimate skill with two halves. While toggled, each tick checks sky
 * exposure and, when lit, keeps a set of mob effects topped up through applyOrRefreshEffect;
 * toggling also grants effect immunities and multiplies incoming light, heat, fire and holy
 * damage. Five modes are cycled by nextMode and dispatched from onPressed (modes 1, 2, 4, 5) or
 * from onHeld and onRelease (mode 3). Mode 3 keeps the UUIDs of its three spawned disintegration
 * entities in the instance tag, so later calls see the same pillars.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.entity.magic.barrier.DisintegrationEntity;
import com.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import com.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.SeveranceCutterProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.SolarGrenadeProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate skill whose per-entity state lives in the ManasSkillInstance, apart from the sunshine
 * flag and the three UUID fields on this object.
 */
public class SunshineGraceSkill extends Skill {
    public SunshineGraceSkill() {
        super(SkillType.ULTIMATE);
    }
    /**
     * Overwritten on each toggled tick by onTick and cleared in onToggleOff; the only read in this
     * code is onTick's own early return.
     */
    private boolean isSunshineBoosted = false;


    /**
     * Scratch copies of the tag entries loaded at the start of doDivineJudgement; the tag, not
     * these fields, is what carries the values between calls.
     */
    private UUID trinityDisintegration01UUID;
    private UUID trinityDisintegration02UUID;
    private UUID trinityDisintegration03UUID;

    /**
     * Any instance with non-negative mastery may toggle, so this only rules out a negative mastery
     * value.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return instance.getMastery() >= 0;
    }

    /**
     * Runs every tick but does nothing unless toggled; all effect upkeep below depends on the
     * sunlight test passing on that same tick.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;

        Level level = entity.m_9236_();
        BlockPos pos = entity.m_20183_();

        // All four conditions must hold, including a sky-light reading of at least 13 at the
        // entity's block position; a reading of 12 turns the boost off for that tick.
        boolean sunlightBoost = level.m_46461_()
                && !level.f_46443_
                && level.m_45527_(pos)
                && level.m_45517_(LightLayer.SKY, pos) >= 13;

        isSunshineBoosted = sunlightBoost;

        // Returning here skips both the sound and the effect refresh, so effects already applied
        // just run down while the entity stays out of the light.
        if (!isSunshineBoosted) return;

        // Play sound every 5 seconds (~100 ticks)
        if (entity.f_19797_ % 100 == 0) {
            level.m_6263_(
                    null,
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11874_,
                    SoundSource.PLAYERS,
                    1.75f,  // volume
                    0.6f    // pitch
            );
        }
        // duration
        int mastery = instance.getMastery();
        // 20 × 60 × 100 = 120000 ticks; with the half-duration rule in applyOrRefreshEffect, these
        // effects are reapplied once under 60000 ticks remain.
        int duration = 20 * 60 * 100;

        // Amplifier grows by one per 20 mastery and caps at 50; for example mastery 100 gives
        // min(50, 1 + 5) = 6, and mastery 0 gives 1.
        applyOrRefreshEffect(
                entity,
                TensuraMobEffects.STRENGTHEN.get(),
                duration,
                Math.min(50, 1 + mastery / 20)
        );
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19606_,
                duration,
                Math.min(3, 1 + (mastery / 100))
        );
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19605_,
                duration,
                Math.min(4, 1 + (mastery / 80))
        );
        applyOrRefreshEffect(
                entity,
                NightmareMobEffects.COSTLESS.get(),
                duration,
                1
        );
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19607_,
                duration,
                0
        );
        // Integer division keeps this at 0 until mastery reaches 150, then 1 at 150 and 2 from 300
        // onward.
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19596_,
                duration,
                Math.min(2, mastery / 150)
        );
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19619_,
                duration,
                1
        );
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19617_,
                duration,
                Math.min(4, mastery / 100)
        );
        // Unlike the others this uses 360 ticks, so it is reapplied whenever under 180 ticks
        // remain, roughly every 9 seconds while the boost lasts.
        applyOrRefreshEffect(
                entity,
                MobEffects.f_19618_,
                360,
                2
        );

    }

    /**
     * Avoids replacing an effect every tick: a new instance is added only when the entity lacks
     * the effect, has it at a lower amplifier, or has under half the requested duration left.
     */
    private void applyOrRefreshEffect(LivingEntity entity, MobEffect effect, int duration, int amplifier) {
        MobEffectInstance current = entity.m_21124_(effect);
        // Example: requested duration 120000 and amplifier 2 with a current effect at amplifier 2
        // and 70000 ticks left; none of the three tests holds, so nothing is added.
        if (current == null || current.m_19564_() < amplifier || current.m_19557_() < duration / 2) {
            entity.m_7292_(new MobEffectInstance(effect, duration, amplifier, true, true, true));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Clearing the flag here keeps it from reporting a boost after the skill is switched off,
        // since onTick returns before updating it once untoggled.
        isSunshineBoosted = false;
        Level level = entity.m_9236_();
        level.m_6263_(
                null,
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11935_,
                SoundSource.PLAYERS,
                1.0f,
                1.2f
        );
    }

    @Override
    public int modes() {
        return 5;
    }

    /**
     * Cycles through modes 1 to 5 with wrap-around; forward from 5 gives 1 and reverse from 1
     * gives 5, matching the count returned by modes().
     */
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) return instance.getMode() == 1 ? 5 : instance.getMode() - 1;
        return instance.getMode() == 5 ? 1 : instance.getMode() + 1;
    }

    @Override
    public Component getModeName(int mode) {
        // Each mode number maps to its translation key; any number outside 1–5 falls through to
        // the default component.
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.sunshine2.blade");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.sunshine2.beam");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.sunshine2.judge");
            case 4 -> Component.m_237115_("trnightmare.skill.mode.sunshine2.sun");
            case 5 -> Component.m_237115_("trnightmare.skill.mode.sunshine2.helios");

            default -> Component.m_237119_();
        };
    }

    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        // A new list is built on each call; untoggled it stays empty, and toggled it holds the
        // abnormal-condition set plus 18 further Tensura effects.
        if (!instance.isToggled()) return list;
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());
        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.BLACK_BURN.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.DISINTEGRATING.get());
        list.add(TensuraMobEffects.SOUL_DRAIN.get());
        list.add(TensuraMobEffects.FEAR.get());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.INFECTION.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SILENCE.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        list.add(TensuraMobEffects.DROWSINESS.get());
        list.add(TensuraMobEffects.CURSE.get());


        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        CompoundTag tag = instance.getOrCreateTag();

        // Mode 3 has no case here; it fires only through onHeld or onRelease.
        switch (instance.getMode()) {
            case 1 -> LightBladeAttack(instance, entity);
            case 2 -> SolarBeamProjectile(instance, entity);
            case 4 -> useGreatestSun(instance, level, entity);
            case 5 -> useHeliosFair(level, entity, instance);
        }

    }

    @Override
    public void onHeld(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        // Checked before the mode switch, so a held mode 3 stops as soon as magicule runs out.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        Level level = entity.m_9236_();
        CompoundTag tag = instance.getOrCreateTag();
        int heldTicks = tag.m_128451_("heldTicks");

        switch (instance.getMode()) {
            // Called on each held tick with the supplied target; doDivineJudgement's own spawn
            // test is what limits repeated casts.
            case 3 -> doDivineJudgement(instance, entity, target);
        }
    }

    /**
     * Mode 1: after the magicule check, swings the main hand, grants mastery, and launches a
     * severance cutter whose MP cost comes from magiculeCost.
     */
    public void LightBladeAttack(ManasSkillInstance instance, LivingEntity entity){
        if(SkillHelper.outOfMagicule(entity, instance)) return;
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        SeveranceCutterProjectile blade = new SeveranceCutterProjectile(entity.m_9236_(), entity);
        blade.setSpeed(6.5f);
        blade.setDamage(750f);
        blade.setKnockForce(3F);
        blade.setMpCost(magiculeCost(entity, instance));
        blade.setSkill(instance);
        blade.m_20242_(true);
        blade.setPosAndShoot(entity);

        entity.m_9236_().m_7967_(blade);
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS, 1f, 1f);


        // Cooldown is set after the spawn, so a cast that fails the magicule check at the top sets
        // no cooldown.
        instance.setCoolDown(5);
    }

    /**
     * Mode 4: spawns a solar grenade at the caster's position raised by a height offset; it grants
     * no mastery point, unlike modes 1 and 2.
     */
    public void useGreatestSun(ManasSkillInstance instance, Level level, LivingEntity caster) {
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        // Set the target position

        Vec3 position = caster.m_20182_().m_82520_(0, caster.m_20192_(), 0);

        // Create and configure the projectile
        SolarGrenadeProjectile sun = new SolarGrenadeProjectile(level, caster);
        // A 1000 damage orb with size 15, explosion radius 0.1 and a life of 20.
        sun.setDamage(1000f);
        sun.setExplosionRadius(0.1f);
        sun.setLife(20);
        sun.setSize(15f);

        // Set the projectile's position
        sun.m_146884_(position);

        // Spawn the projectile into the world
        int mastery = instance.getMastery();
        level.m_7967_(sun);

        // The 10 cooldown is applied after spawning, so it only follows casts that passed the
        // magicule check.
        instance.setCoolDown(10);

        // Play cast sound
        level.m_6263_(
                null,
                caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11705_,
                SoundSource.PLAYERS,
                1.5f,
                1.0f
        );
    }

    /**
     * Mode 2: like the blade attack but spawns a solar beam with 1750 damage aimed along the look
     * direction.
     */
    public void SolarBeamProjectile(ManasSkillInstance instance, LivingEntity entity){
        if(SkillHelper.outOfMagicule(entity, instance)) return;
        entity.m_21011_(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        SolarBeamProjectile blade = new SolarBeamProjectile(entity.m_9236_(), entity);
        blade.setSpeed(6.5f);
        blade.setDamage(1750f);
        blade.setKnockForce(3F);
        blade.setMpCost(magiculeCost(entity, instance));
        blade.setSkill(instance);
        blade.m_20242_(true);

        // 1. Calculate target position from player's look direction
        Vec3 look = entity.m_20154_().m_82541_();
        Vec3 eyePos = entity.m_20299_(1.0f);
        // Normalising the look vector first makes the offset exactly 10 blocks; with the eyes at
        // (0, 64, 0) looking along +X the target is (10, 64, 0).
        Vec3 targetPos = eyePos.m_82549_(look.m_82490_(10)); // distance in blocks

        // 2. Set beam start and target positions
        blade.m_146884_(eyePos); // start at player's eyes
        blade.setTargetPos(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);

        entity.m_9236_().m_7967_(blade);
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11687_, SoundSource.PLAYERS, 1f, 1f);

        // Cooldown is only set once the skill is mastered: 5 if it was still cooling down,
        // otherwise 2; before mastery this method sets none.
        if(instance.isMastered(entity)){
            if (instance.onCoolDown()) {
                instance.setCoolDown(5);
            }
            else instance.setCoolDown(2);
        }
    }


    // - - - - - - - DIVINE JUDGEMENT - - - - - //
    // Fires on release once the casting time has been held.
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Bails out on a hold shorter than castingTime, 40 ticks, or when magicule is out; holding
        // 39 ticks and releasing does nothing.
        super.onRelease(instance, entity, heldTicks);
        // The heldTicks argument is compared against the casting time of 40.
        if (heldTicks < castingTime(instance, entity) ||
                SkillHelper.outOfMagicule(entity, instance)) return;

        // Looks for a target within 11 blocks; with none found the release is spent without a cast
        // or cooldown.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 11, false, true);
        if (target != null) {
            doDivineJudgement(instance, entity, target);
        }
    }
    /**
     * Mode 3 body shared by onHeld and onRelease; it reads the stored UUIDs, decides whether to
     * spawn, and on success writes the new UUIDs back to the tag.
     */
    private void doDivineJudgement(ManasSkillInstance instance, LivingEntity entity, LivingEntity target) {
        int mode = instance.getMode();
        CompoundTag tag = instance.getOrCreateTag();
        // Each entry is loaded only if the tag has it, so an instance that never cast starts with
        // null UUIDs and enters the spawn branch.
        trinityDisintegration01UUID = tag.m_128403_("trinityDisintegration01") ? tag.m_128342_("trinityDisintegration01") : null;
        trinityDisintegration02UUID = tag.m_128403_("trinityDisintegration02") ? tag.m_128342_("trinityDisintegration02") : null;
        trinityDisintegration03UUID = tag.m_128403_("trinityDisintegration03") ? tag.m_128342_("trinityDisintegration03") : null;

        if (mode == 3) {
            // The entity lookups cast the level to ServerLevel, so this path assumes it runs on
            // the server.
            if (trinityDisintegration01UUID == null || ((ServerLevel) entity.m_9236_()).m_8791_(trinityDisintegration01UUID) == null
                    && trinityDisintegration02UUID == null || ((ServerLevel) entity.m_9236_())
                            .m_8791_(trinityDisintegration02UUID) == null
                    && trinityDisintegration03UUID == null || ((ServerLevel) entity.m_9236_())
                            .m_8791_(trinityDisintegration03UUID) == null) {

                // Three disintegration pillars, each radius 3, height 50, life 300 and damage 500,
                // all placed at the target's feet.
                DisintegrationEntity trinityDisintegration01 = new DisintegrationEntity(entity.m_9236_(), entity);
                DisintegrationEntity trinityDisintegration02 = new DisintegrationEntity(entity.m_9236_(), entity);
                DisintegrationEntity trinityDisintegration03 = new DisintegrationEntity(entity.m_9236_(), entity);

                trinityDisintegration01.setRadius(3f);
                trinityDisintegration01.setHeight(50f);
                trinityDisintegration01.setLife(300);
                trinityDisintegration01.setDamage(500f);

                trinityDisintegration02.setRadius(3f);
                trinityDisintegration02.setHeight(50f);
                trinityDisintegration02.setLife(300);
                trinityDisintegration02.setDamage(500f);

                trinityDisintegration03.setRadius(3f);
                trinityDisintegration03.setHeight(50f);
                trinityDisintegration03.setLife(300);
                trinityDisintegration03.setDamage(500f);

                Vec3 targetPos = new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
                trinityDisintegration01.m_146884_(targetPos);
                trinityDisintegration02.m_146884_(targetPos);
                trinityDisintegration03.m_146884_(targetPos);

                entity.m_9236_().m_7967_(trinityDisintegration01);
                entity.m_9236_().m_7967_(trinityDisintegration02);
                entity.m_9236_().m_7967_(trinityDisintegration03);

                // Storing the fresh UUIDs in the tag lets a later call, including one from onHeld
                // on the next tick, find these pillars.
                trinityDisintegration01UUID = trinityDisintegration01.m_20148_();
                trinityDisintegration02UUID = trinityDisintegration02.m_20148_();
                trinityDisintegration03UUID = trinityDisintegration03.m_20148_();
                tag.m_128362_("trinityDisintegration01", trinityDisintegration01UUID);
                tag.m_128362_("trinityDisintegration02", trinityDisintegration02UUID);
                tag.m_128362_("trinityDisintegration03", trinityDisintegration03UUID);

                // Two movement-interference effects are applied in order, the first for 120 ticks
                // at amplifier 29, the second for 220 ticks at amplifier 9.
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(),
                        20*6, 29, false, false, false));
                target.m_21335_(null);
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MOVEMENT_INTERFERENCE.get(),
                        20*11, 9, false, false, false));

                addMasteryPoint(instance, entity);
                // Cooldown of 150 is set only when pillars were spawned; a call that skips the
                // branch leaves the cooldown untouched.
                instance.setCoolDown(150);
            }
        }
    }
    /**
     * Fixed 40-tick threshold used by onRelease, independent of mastery or entity.
     */
    public int castingTime(ManasSkillInstance instance, LivingEntity entity){return 40;}
    /**
     * Reports the instance's maximum held time rather than a tick count from the tag.
     */
    public int getHeldTicks(ManasSkillInstance instance, LivingEntity entity){
        return instance.getMaxHeldTime(entity);
    }

    // - - - - - - - HELIOS FAIR - - - - - //
    public void useHeliosFair(Level level, LivingEntity caster, ManasSkillInstance instance) {
        // Mode 5: the cooldown of 10 is set right after the magicule check, before the flare is
        // built, so it applies even if the spawn below is skipped.
        if (SkillHelper.outOfMagicule(caster, instance)) return;
        instance.setCoolDown(10);

        // Create the flare circle
        FlareCircleEntity flare = new FlareCircleEntity(level, caster);

        flare.setDamage(3500f);
        flare.setRadius(3.50f);
        flare.setHeight(1.5f);
        flare.m_5602_(caster);

        flare.setSkill(instance);
        flare.setMpCost(magiculeCost(caster, instance));

        // Position ahead of player
        Vec3 look = caster.m_20154_();
        Vec3 eyePos = caster.m_146892_();
        // The flare centre sits 2.5 times the look vector ahead of the eyes; the Y value then adds
        // half the flare's own dimension and subtracts its configured height of 1.5.
        Vec3 flarePos = eyePos.m_82549_(look.m_82490_(2.5));
        double adjustedY = flarePos.f_82480_ + flare.m_20206_() / 2.0 - flare.getHeight();
        flare.m_6034_(flarePos.f_82479_, adjustedY, flarePos.f_82481_);

        // The flare is added only when the level flag is false, while the particle burst below
        // casts the level to ServerLevel.
        if (!level.f_46443_) level.m_7967_(flare);
        ((ServerLevel) level).m_8767_(ParticleTypes.f_123744_,
                flarePos.f_82479_, adjustedY, flarePos.f_82481_,
                30, 1.0D, 0.2D, 1.0D, 0.02D);

        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11874_, SoundSource.PLAYERS, 1f, 0.8f);
    }

    /**
     * Only scales damage while toggled; in the example a 5 damage light hit becomes 100, and a 5
     * damage holy hit becomes 50.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        if (instance.isToggled()) {
            DamageSource source = e.getSource();
            // Light, heat and fire are tested first and holy only in the else branch, so a source
            // matching both is scaled by 20 once, never by 200.
            if (DamageSourceHelper.isLightDamage(source) ||
                    DamageSourceHelper.isHeat(source) ||
                    DamageSourceHelper.isFireDamage(source)) {
                e.setAmount(e.getAmount() * (float) 20);

            } else if (DamageSourceHelper.isHoly(source)){
                e.setAmount(e.getAmount() * (float) 10);
            }
        }


    }

}
