/*
 * A toggleable unique skill: while it is on, it refills the player's magicule every tick and adds
 * 50 damage to poison, wind, water, cold and corrosion hurt events routed through it. When
 * pressed, it runs one of two modes. One raises the amplifier of harmful effects already on nearby
 * entities. The other grows bonemealable blocks and heals nearby entities. Physical hits by the
 * holder switch off the target's poison, paralysis, corrosion and abnormal-condition resistances
 * and apply debuffs gated by mastery. Both the tick path and the hit path award mastery from one
 * shared "activatedTimes" counter in the instance tag. Toggling off clears two vanilla effects
 * from entities within 50 blocks.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.ResistanceSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class DisasterSkill extends Skill {
    /**
     * Set by onToggleOn and cleared by onToggleOff.
     */
    private boolean isDisasterActive = false;
    public DisasterSkill() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/disaster.png");
    }

    public double learningCost() {
        return 2000;
    }

    public int getMaxMastery() {
        // The mastery thresholds in onTouchEntity (334, 667, 1000) divide this range into rough
        // thirds.
        return 1000;
    }

    public double getObtainingEpCost() {
        return 25000000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }


    /**
     * Does nothing unless the instance is toggled on. Mastery is counted every tick, but a
     * magicule refill happens only for players; other living entities get only the mastery
     * progress.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            gainMastery(instance, entity);
            if (entity instanceof Player player) {
                // Regenerate magicule each tick while toggled, capped at the player's maximum
                TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                    ITensuraPlayerCapability cap = capability;
                    double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                    // Mastering the skill doubles the refill. For example, with a maximum of
                    // 1,000,000 and a current value of 900,000, adding 140,000 gives 1,040,000,
                    // which is clamped to 1,000,000.
                    double regen = instance.isMastered(entity) ? 280000 : 140000;
                    cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
                });
                // Runs after the capability lambda so the changed magicule value is pushed out. It
                // is called every toggled tick even when the capability is absent.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    /**
     * A missing key reads as 0, so the very first call awards a point. After that, a point is
     * awarded when the count is 0, 12, 24 and so on, which is once every 12 ticks while the skill
     * is on.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int count = tag.m_128451_("activatedTimes");
        if (count % 12 == 0) {
            addMasteryPoint(instance, entity);
        }

        // The counter is written after the check. onTouchEntity uses the same key with modulo 10,
        // so hits landed while the skill is toggled shift the spacing of tick-based awards, and
        // the reverse is also true.
        tag.m_128405_("activatedTimes", count + 1);
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        isDisasterActive = true;
        activateDisasterEffects(instance, entity, true);
    }

    /**
     * The flag and reset run on both sides. The area cleanup runs only on a server level.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isDisasterActive = false;
        activateDisasterEffects(instance, entity, false);
        Level level = entity.f_19853_;
        if(level instanceof ServerLevel serverLevel ){
            removeLingeringDisasterEffects(entity, serverLevel);
        }
    }

    /**
     * Only sources matching one of these five DamageSourceHelper checks qualify, and only while
     * the skill is toggled on.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent event) {
        if (instance.isToggled() && (
                DamageSourceHelper.isPoison(event.getSource())
                        || DamageSourceHelper.isWindDamage(event.getSource())
                        || DamageSourceHelper.isWaterDamage(event.getSource())
                        || DamageSourceHelper.isCold(event.getSource())
                        || DamageSourceHelper.isCorrosion(event.getSource()))) {
            // A flat bonus that does not scale with the original amount. For example, an 8 damage
            // hit becomes 58.
            event.setAmount(event.getAmount() + 50.0F);
        }
    }

    /**
     * Passes control to the apply path on toggle-on and to the reset path on toggle-off.
     */
    private void activateDisasterEffects(ManasSkillInstance instance, LivingEntity entity, boolean isActive) {
        if (isActive) {
            applyDisasterEffects(instance, entity);
        } else {
            resetDisasterEffects(entity);
        }
    }

    private void applyDisasterEffects(ManasSkillInstance instance, LivingEntity entity) {
    }

    private void resetDisasterEffects(LivingEntity entity) {
    }

    /**
     * The search box is the entity's bounding box widened by 50 on every side. Nothing excludes
     * the entity itself, so the user is cleared too. Any match with either effect loses both.
     */
    private void removeLingeringDisasterEffects(LivingEntity entity, ServerLevel serverLevel) {
        serverLevel.m_45976_(LivingEntity.class, entity.m_20191_().m_82400_(50.0))
                .stream()
                .filter(target -> target.m_21023_(MobEffects.f_19614_) || target.m_21023_(MobEffects.f_19615_))
                .forEach(target -> {
                    target.m_21195_(MobEffects.f_19614_);
                    target.m_21195_(MobEffects.f_19615_);
                });
    }

    /**
     * Two modes, numbered 1 and 2, which getModeName, nextMode and onPressed all rely on.
     */
    public int modes(){
        return 2;
    }
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // The reverse flag is ignored. Mode 1 goes to 2, and any other value, including 2 or 0,
        // goes to 1.
        return instance.getMode() == 1 ? 2 : 1;
    }

    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.disaster.status");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.disaster.growth");
            // Values outside 1 and 2 get an empty component rather than a translation key.
            default -> component = Component.m_237119_();
        }

        return component;
    }
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The mode runs only when SkillHelper.outOfMagicule returns false. A mode value other than
        // 1 or 2 falls through without doing anything.
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            int mode = instance.getMode();
            switch (mode) {
                case 1 -> useStatusPromotion(instance, entity);
                case 2 -> useGrowth(instance, entity);
            }
        }
    }

    private void useStatusPromotion(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.f_19853_ instanceof ServerLevel serverLevel) {
            double radius = 20.0;
            // The box is the user's bounding box widened by 20 blocks. The predicate leaves the
            // user out, so only other entities are affected.
            List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(radius), other -> other != entity);

            for (LivingEntity target : targets) {
                amplifyStatusEffects(target);
            }
        }
    }

    // Raises the amplifier of each harmful effect the target already has by one, up to a per-effect cap
    private void amplifyStatusEffects(LivingEntity target) {
        if (target.m_21023_(MobEffects.f_19614_)) {
            int level = target.m_21124_(MobEffects.f_19614_).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, level + 1));
            }
        }

        if (target.m_21023_(MobEffects.f_19615_)) {
            int level = target.m_21124_(MobEffects.f_19615_).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200, level + 1));
            }
        }

        if (target.m_21023_(MobEffects.f_19613_)) {
            int level = target.m_21124_(MobEffects.f_19613_).m_19564_();
            // This effect has a lower cap: an amplifier of 1 can rise to 2, and nothing at 2 or
            // above is raised further.
            if (level < 2) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, level + 1));
            }
        }

        if (target.m_21023_(MobEffects.f_19597_)) {
            int level = target.m_21124_(MobEffects.f_19597_).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, level + 1));
            }
        }
        if (target.m_21023_(TensuraMobEffects.PARALYSIS.get())) {
            int level = target.m_21124_(TensuraMobEffects.PARALYSIS.get()).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.PARALYSIS.get(), 200, level + 1));
            }
        }

        if (target.m_21023_(TensuraMobEffects.FRAGILITY.get())) {
            int level = target.m_21124_(TensuraMobEffects.FRAGILITY.get()).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 200, level + 1));
            }
        }

        if (target.m_21023_(TensuraMobEffects.CORROSION.get())) {
            int level = target.m_21124_(TensuraMobEffects.CORROSION.get()).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.CORROSION.get(), 200, level + 1));
            }
        }
        if (target.m_21023_(TensuraMobEffects.FATAL_POISON.get())) {
            int level = target.m_21124_(TensuraMobEffects.FATAL_POISON.get()).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.FATAL_POISON.get(), 200, level + 1));
            }
        }
        if (target.m_21023_(TensuraMobEffects.INFECTION.get())) {
            int level = target.m_21124_(TensuraMobEffects.INFECTION.get()).m_19564_();
            if (level < 50) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.INFECTION.get(), 200, level + 1));
            }
        }
    }

    /**
     * Runs only on a server level. It affects blocks first, then entities.
     */
    private void useGrowth(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.f_19853_ instanceof ServerLevel serverLevel) {
            double radius = 5.0;
            BlockPos pos = entity.m_20183_();

            // Corners five blocks out on each axis from the user's position make an 11×11×11 cube,
            // which is 1331 positions. Each one is checked once per press.
            for (BlockPos offset : BlockPos.m_121940_(pos.m_7637_(-radius, -radius, -radius), pos.m_7637_(radius, radius, radius))) {
                BlockState blockState = serverLevel.m_8055_(offset);
                Block block = blockState.m_60734_();
                if (block instanceof BonemealableBlock) {
                    BonemealableBlock growable = (BonemealableBlock) block;
                    // Each bonemealable block gets exactly one growth call per press, using the
                    // level's own random source.
                    growable.m_214148_(serverLevel, serverLevel.f_46441_, offset, blockState);
                }
            }

            // The entity box uses the same 5-block radius but is measured from the user's bounding
            // box. The predicate leaves the user out.
            serverLevel.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(radius), target -> target != entity)
                    .forEach(target -> {
                        double currentHealth = target.m_21223_();
                        double maxHealth = target.m_21233_();
                        // Adds 1500 health, clamped to the maximum. For example, a target at 6 of
                        // 20 health ends at 20.
                        double newHealth = Math.min(currentHealth + 1500.0, maxHealth);
                        target.m_21153_((float) newHealth);
                    });
        }
    }


    /**
     * This hit path requires the skill to be in a slot, not toggled on. The direct source must be
     * the attacker, and the source must count as a physical attack.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e) {
        if (isInSlot(attacker)
                && e.getSource().m_7640_() == attacker
                && DamageSourceHelper.isPhysicalAttack(e.getSource())) {
            Level level = attacker.m_9236_();
            // The hurt entity is cast to LivingEntity with no check.
            LivingEntity target = (LivingEntity) e.getEntity();
            int mastery = instance.getMastery();
            // Resistances are switched off before any debuff is applied. The returned count is not
            // used here.
            toggleSpecificResistances(target);
            level.m_6263_(
                    (Player) null,
                    attacker.m_20185_(),
                    attacker.m_20186_(),
                    attacker.m_20189_(),
                    SoundEvents.f_12031_,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );

            if (level instanceof ServerLevel serverLevel) {
                Map<MobEffect, MobEffectInstance> effectsMap = target.m_21221_();
                // The thresholds add up. For example, mastery 500 applies fatal poison at
                // amplifier 9 and paralysis at amplifier 5. Mastery 1000 adds corrosion at 7 and
                // burden at 4.
                if (mastery >= 0) {
                    addEffect(target, effectsMap, TensuraMobEffects.FATAL_POISON.get(), 200, 9);
                    serverLevel.m_8767_(
                            (SimpleParticleType) TensuraParticles.POISON_BUBBLE.get(),
                            target.m_20182_().f_82479_,
                            target.m_20182_().f_82480_ + (double) (target.m_20206_() / 2.0F),
                            target.m_20182_().f_82481_,
                            20,
                            0.08,
                            0.08,
                            0.08,
                            0.15
                    );
                }

                if (mastery >= 334) {
                    addEffect(target, effectsMap, TensuraMobEffects.PARALYSIS.get(), 200, 5);
                    serverLevel.m_8767_(
                            (SimpleParticleType) TensuraParticles.PARALYSING_BUBBLE.get(),
                            target.m_20182_().f_82479_,
                            target.m_20182_().f_82480_ + (double) (target.m_20206_() / 2.0F),
                            target.m_20182_().f_82481_,
                            20,
                            0.08,
                            0.08,
                            0.08,
                            0.15
                    );
                }

                if (mastery >= 667) {
                    addEffect(target, effectsMap, TensuraMobEffects.CORROSION.get(), 200, 7);
                    serverLevel.m_8767_(
                            (SimpleParticleType) TensuraParticles.ACID_BUBBLE.get(),
                            target.m_20182_().f_82479_,
                            target.m_20182_().f_82480_ + (double) (target.m_20206_() / 2.0F),
                            target.m_20182_().f_82481_,
                            20,
                            0.08,
                            0.08,
                            0.08,
                            0.15
                    );
                }

                // Burden uses a vanilla particle type, while the other effects use Tensura
                // particle types.
                if (mastery >= 1000) {
                    addEffect(target, effectsMap, TensuraMobEffects.BURDEN.get(), 200, 4);
                    serverLevel.m_8767_(
                            ParticleTypes.f_123806_,
                            target.m_20182_().f_82479_,
                            target.m_20182_().f_82480_ + (double) (target.m_20206_() / 2.0F),
                            target.m_20182_().f_82481_,
                            20,
                            0.08,
                            0.08,
                            0.08,
                            0.15
                    );
                }

                // Per getMaxMastery the ceiling is 1000.
                if (mastery >= 1500) {
                    addEffect(target, effectsMap, TensuraMobEffects.FRAGILITY.get(), 200, 4);
                }

                // Whether the instance is mastered is checked separately from the mastery
                // thresholds. The marked-for-death effect from the mysticism registry is applied
                // at amplifier 0.
                if (instance.isMastered(attacker)) {
                    addEffect(target, effectsMap, (MobEffect) MysticismMobEffects.MARKED_FOR_DEATH.get(), 200, 0);
                }

                // The same counter that gainMastery uses. Here, a point is awarded on counts 0,
                // 10, 20 and so on, but only for hits landed on a server level.
                CompoundTag tag = instance.getOrCreateTag();
                int time = tag.m_128451_("activatedTimes");
                if (time % 10 == 0) {
                    addMasteryPoint(instance, attacker);
                }

                tag.m_128405_("activatedTimes", time + 1);
            }
        }
    }

    // Applies the effect directly through the active effect map, then re-applies it through the entity
    private void addEffect(
            LivingEntity target, Map<MobEffect, MobEffectInstance> activeEffects, MobEffect effect, int duration, int level
    ) {
        // When the effect is absent, the new instance is put into the map passed in, the effect's
        // m_6385_ hook runs with the target's attribute map and the new amplifier, and then
        // target.m_7292_ is called.
        MobEffectInstance instance = (MobEffectInstance) activeEffects.get(effect);
        MobEffectInstance newInstance = new MobEffectInstance(effect, duration, level);
        if (instance == null) {
            activeEffects.put(newInstance.m_19544_(), newInstance);
            newInstance.m_19544_().m_6385_(target, target.m_21204_(), newInstance.m_19564_());
            target.m_7292_(newInstance);
        } else if (instance.m_19558_(newInstance)) {
            effect.m_6386_(target, target.m_21204_(), instance.m_19564_());
            effect.m_6385_(target, target.m_21204_(), instance.m_19564_());
            target.m_7292_(newInstance);
        }
    }

    /**
     * Takes any living entity, not only players. It goes through the learned skills and, for any
     * of the eight listed resistance or nullification skills that is currently toggled on, sets it
     * off and calls its onToggleOff hook.
     */
    private static int toggleSpecificResistances(LivingEntity player) {
        int toggledCount = 0;

        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getSkill().equals(ResistanceSkills.CORROSION_RESISTANCE.get()) || instance.getSkill().equals(ResistanceSkills.POISON_RESISTANCE.get()) || instance.getSkill().equals(ResistanceSkills.PARALYSIS_RESISTANCE.get()) || instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()) || instance.getSkill().equals(ResistanceSkills.CORROSION_NULLIFICATION.get())
                    || instance.getSkill().equals(ResistanceSkills.POISON_NULLIFICATION.get()) || instance.getSkill().equals(ResistanceSkills.PARALYSIS_NULLIFICATION.get()) || instance.getSkill().equals(ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get())) {
                if (instance.isToggled()) {
                    instance.setToggled(false);
                    instance.onToggleOff(player);
                    toggledCount++;
                }
            }
        }

        // Counts only the skills that were actually switched off. Skills that were learned but
        // already off are not counted.
        return toggledCount;
    }


}
