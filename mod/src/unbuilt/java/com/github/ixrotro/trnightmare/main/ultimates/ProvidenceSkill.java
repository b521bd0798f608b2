/*
 * Defines an ultimate skill with three modes that nextMode cycles and onPressed dispatches: mode 1
 * copies eligible skills from a targeted subordinate, mode 2 puts INFINITE_IMPRISONMENT on
 * entities found around the user, and mode 3 hits entities around the user with holy and spatial
 * damage. While ticking, it gives effects to qualifying nearby entities and counts its calls in
 * the instance tag to pace mastery gain. Toggling on adds thought acceleration and an effect to
 * players, and toggling off removes both. The damage hooks multiply outgoing holy damage, add
 * spiritual damage, and can cancel incoming hits and projectiles. The mastered flag raises most of
 * the numbers.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.ability.skill.unique.StarvedSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class ProvidenceSkill extends Skill {
    /**
     * The same constant goes to ThoughtAccelerationSkill.onToggle in both onToggleOn and
     * onToggleOff, which keeps the on and off calls paired.
     */
    protected static final UUID ACCELERATION = UUID.fromString("938a8a15-6c6e-4344-aac3-c8f94e17b720");

    public ProvidenceSkill(){
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/providence.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 100000000;
    }
    /**
     * Matches getObtainingEpCost, so learning and obtaining both cost 100000000.
     */
    public double learningCost(){
        return 100000000;
    }
    public int getMaxMastery() {
        return 500;
    }

    /**
     * Must agree with nextMode and getModeName, which both treat 1 and 3 as the ends of the range.
     */
    public int modes(){
        return 3;
    }

    /**
     * Wraps at both ends. For example, mode 1 reversed gives 3, mode 3 forward gives 1, and mode 2
     * forward gives 3.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse){
        if(reverse){
            return instance.getMode() == 1 ? 3 : instance.getMode() - 1;
        }else{
            return instance.getMode() == 3 ? 1 : instance.getMode() + 1;
        }
    }

    /**
     * Any mode outside 1 to 3 falls to the default branch.
     */
    public Component getModeName(int mode){
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.providence.holy_request");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.providence.divine_order");
            case 3 -> Component.m_237115_("trnightmare.skill.mode.providence.divine_slash");
            default -> Component.m_237119_();
        };
    }
    /**
     * The value is also passed to the spatial damage source in mode 3, so changing it changes that
     * source as well.
     */
    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double d = 0;
        switch(instance.getMode()){
            case 3:
                break;
            default:
                d = instance.isMastered(entity) ? 100000 : 300000;
        }
        // the cost is the same for every mode
        double cost = 300000.0;
        return cost;
    }

    /**
     * Toggling is refused only while mastery is negative.
     */
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Always true, so onTick runs whenever the framework ticks the skill.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // activatedTimes persists in the instance tag and counts calls, starting from 0 when the
        // key is absent.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.m_128451_("activatedTimes");
        // Mastery is granted on counts 0, 6, 12 and so on, which is once in every six calls.
        if(time % 6 == 0){
            this.addMasteryPoint(instance, entity);
        }
        tag.m_128405_("activatedTimes", time + 1);
        List<LivingEntity> list = entity.m_9236_().m_6443_(
                LivingEntity.class,
                entity.m_20191_().m_82400_(45.0),
                target -> {
                    return !target.m_7306_(entity) && target.m_6084_() && target.m_7307_(entity);
                });
        if(!list.isEmpty()) {
            // Mastered gives level 18 instead of 12 for INSPIRATION, and the second effect uses 18
            // instead of 15. Both last 240.
            int level = instance.isMastered(entity) ? 18 : 12;
            for(LivingEntity target : list) {
                // Subordinates of the user are skipped, so only the other entities that pass the
                // filter get the effects.
                if (SkillHelper.isSubordinate(target, entity)) {
                    continue;
                }
                target.m_147207_(new MobEffectInstance(TensuraMobEffects.INSPIRATION.get(), 240, level, false, false, false), entity);
                target.m_147207_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19621_, 240, instance.isMastered(entity) ? 18 : 15, false, false, false), entity);
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // No mode does anything when the user lacks the magicules for magiculeCost, which is
        // 300000 in every mode.
        if(!SkillHelper.outOfMagicule(entity, instance)) {
            switch (instance.getMode()) {
                case 1:
                    // The target must be within a distance of 5.0, be found, and pass the check on
                    // the next line, otherwise nothing happens.
                    LivingEntity living = SkillHelper.getTargetingEntity(entity, 5.0, false);
                    if(living != null && living.m_6084_()){
                    // Continues only when isSubordinate(entity, living) holds and the target's
                    // type is not tagged NO_SKILL_PLUNDER. Note that the argument order here is
                    // the reverse of the one in onTick.
                    if (!SkillHelper.isSubordinate(entity, living)) {
                        return;
                    }else if(living.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_SKILL_PLUNDER)) {
                        return;
                    }
                    // Keeps only the skills that StarvedSkill.canGain accepts. The loop then also
                    // drops temporary skills, skills with negative mastery, and this skill itself.
                    List<ManasSkillInstance> targets = SkillAPI.getSkillsFrom(living).getLearnedSkills().stream().filter(sub -> StarvedSkill.canGain(sub.getSkill())).toList();
                    for(ManasSkillInstance targetInstance : targets) {
                        if(!targetInstance.isTemporarySkill() && targetInstance.getMastery() >= 0 && targetInstance.getSkill() != this){
                            // Listeners may cancel the event or change its skill, so the learned
                            // skill is read back from event.getSkill() rather than from
                            // targetInstance.
                            SkillPlunderEvent event = new SkillPlunderEvent(living, entity, false, targetInstance.getSkill());
                            // The post returns true when the event is cancelled, so learning
                            // proceeds only if no listener cancelled it. The copy takes its
                            // removal time from this skill's instance.
                            if (!MinecraftForge.EVENT_BUS.post(event) && SkillUtils.learnSkill(entity, event.getSkill(), instance.getRemoveTime())) {
                                if (entity instanceof Player player) {
                                    player.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{event.getSkill().getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                                }
                                // Sound and particles play once for each skill actually learned.
                                // The cast below assumes this code runs on the server side.
                                level.m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                                ((ServerLevel) level).m_8767_(ParticleTypes.f_175828_, entity.m_20185_(), entity.m_20186_() + (double) entity.m_20206_() / 2.0, entity.m_20189_(), 20, 0.08, 0.08, 0.08, 0.15);
                            }
                        }
                    }
                    }
                    break;
                case 2:
                    // Repeats the magicule check made at the top of onPressed, so it has the same
                    // outcome.
                    if (SkillHelper.outOfMagicule(entity, instance)) {
                        return;
                    }
                    // Mastered widens the search from 20.0 to 30.0.
                    float radius = instance.isMastered(entity) ? 30.0F : 20.0F;
                    List<LivingEntity> list = level.m_6443_(
                            LivingEntity.class,
                            entity.m_20191_().m_82400_((double) radius),
                            livingEntity -> !livingEntity.m_7306_(entity) && livingEntity.m_6084_() && !livingEntity.m_7307_(entity)
                    );

                    if (!list.isEmpty()) {
                        // The cooldown (40, or 20 when mastered) and the single mastery point
                        // apply only when at least one entity was found, so a press that hits
                        // nobody costs no cooldown.
                        instance.setCoolDown(instance.isMastered(entity) ? 20 : 40);
                        addMasteryPoint(instance, entity);
                        for (LivingEntity target : list) {
                            // Players whose m_150110_().f_35934_ flag is set are skipped.
                            if (target instanceof Player player && player.m_150110_().f_35934_) {
                                continue;
                            }
                            // Imprisonment lasts 12000, or 20000 when mastered. Because the user's
                            // immune list contains this effect, the user cannot be held by it.
                            int duration = instance.isMastered(entity) ? 20000 : 12000;
                            SkillHelper.checkThenAddEffectSource(
                                    target,
                                    entity,
                                    TensuraMobEffects.INFINITE_IMPRISONMENT.get(),
                                    duration,
                                    1,
                                    false,
                                    false,
                                    false,
                                    true
                            );
                            DamageSourceHelper.markHurt(target, entity);
                            entity.m_21011_(InteractionHand.MAIN_HAND, true);
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123762_, 1.0);
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123808_, 1.0);
                            // This call is inside the loop, so the sound plays once per affected
                            // target.
                            entity.f_19853_.m_6263_(
                                    null,
                                    entity.m_20185_(),
                                    entity.m_20186_(),
                                    entity.m_20189_(),
                                    SoundEvents.f_11705_,
                                    SoundSource.PLAYERS,
                                    1.0F,
                                    1.0F
                            );

                        }
                    }
                    break;
                case 3:
                    if (SkillHelper.outOfMagicule(entity, instance)) {
                    }
                // Every found target takes this amount twice, once from each source below. For
                // example, unmastered gives 2000 holy plus 2000 spatial.
                double damageAmount = instance.isMastered(entity) ? 3000 : 2000;

                List<LivingEntity> divineSlash = entity.m_9236_().m_6443_(
                        LivingEntity.class,
                        entity.m_20191_().m_82400_(25.0),
                        candidate -> !candidate.m_7306_(entity)
                                && candidate.m_6084_()
                                && !candidate.m_7307_(entity)
                );

                if (!divineSlash.isEmpty()) {
                    // Both sources are built once and shared by all targets in the loop.
                    DamageSource holySource = sourceWithMP(TensuraDamageSources.holyDamage(entity), entity, instance);
                    DamageSource spatialSource = TensuraDamageSources.elementalAttack(
                            "tensura.space_attack",
                            entity,
                            magiculeCost(entity, instance),
                            instance,
                            true
                    );
                    for (LivingEntity target : divineSlash) {
                        target.m_6469_(holySource, (float) damageAmount);

                        target.m_6469_(spatialSource, (float) damageAmount);
                    }

                }
                // Mode 3 has no break and continues into this empty default.
                default:
            }
        }
    }


    /**
     * Two independent parts run here. The slot part acts on holy damage, and the toggle part is a
     * chance-based dodge. Both check the event's cancelled state only once, on entry.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event){
        if(!event.isCanceled()) {
            LivingEntity entity = event.getEntity();
            if(isInSlot(entity)) {
                DamageSource damageSource = event.getSource();
                // Sources flagged by m_19378_ skip this reaction.
                if (!damageSource.m_19378_()) {
                    Entity player = damageSource.m_7639_();
                    if (player instanceof LivingEntity) {
                        if (DamageSourceHelper.isHoly(event.getSource())) {
                            // Passes 15% of the amount to the causing entity through m_5634_ and
                            // cancels the hit. For example, 200 incoming gives 30.
                            double healHolyTaken = event.getAmount() * 0.15;
                            ((LivingEntity) player).m_5634_((float) healHolyTaken);
                            event.setCanceled(true);
                        }
                    }
                }
            }
            if (SkillUtils.isSkillToggled(instance)) {
                DamageSource damageSource = event.getSource();
                if (!damageSource.m_19378_()) {
                    // Sources flagged by m_19387_ are never dodged.
                    if (damageSource.m_19387_()) {
                        return;
                    }
                    // A dodge needs the source's two entity getters to return the same non-null
                    // entity and a random roll no higher than 0.45 (0.85 when mastered). So
                    // mastery makes a dodge more likely.
                    if (damageSource.m_7640_() != null && damageSource.m_7640_() == damageSource.m_7639_() && !(entity.m_217043_().m_188501_() > (instance.isMastered(entity) ? 0.85 : 0.45))) {
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                        event.setCanceled(true);
                        // Undoes the dodge when SkillUtils says this source can get past it. The
                        // sound has already played by then.
                        if (SkillUtils.canNegateDodge(entity, damageSource)) {
                            event.setCanceled(false);
                        }
                    }
                }
            }
        }
    }
    /**
     * Unlike the chance-based dodge, every projectile impact is cancelled while the skill is
     * toggled, unless the projectile is marked always-hit.
     */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event){
         if(SkillUtils.isSkillToggled(instance) && !SkillUtils.isProjectileAlwaysHit(event.getProjectile())){
             entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
             event.setCanceled(true);
         }

    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
            // While toggled, holy damage dealt is multiplied and grants a mastery point. For
            // example, 50 becomes 1000, or 1500 when mastered.
            if(instance.isToggled() && DamageSourceHelper.isHoly(e.getSource())){
                float damageMultiplier = instance.isMastered(entity) ? 30.0F : 20.0F;
                e.setAmount(e.getAmount() * damageMultiplier);
                this.addMasteryPoint(instance, entity);
            }
            // When the skill is in a slot, extra spiritual damage is added unless the target's EP
            // is more than twice the user's. For example, with user EP 1000, a target with 2000 is
            // hit but one with 2500 is not.
            if(TensuraSkillCapability.isSkillInSlot(entity, this)) {
                LivingEntity target = e.getEntity();
                if (TensuraEPCapability.getEP(target) > TensuraEPCapability.getEP(entity) * 2.0) {
                }else{
                    // The damage is a share of the user's own spiritual health. For example, 400
                    // times 0.05 gives 20, or 32 with the mastered rate of 0.08.
                    double damage = TensuraEPCapability.getSpiritualHealth(entity) * (instance.isMastered(entity) ? 0.08 : 0.05);
                    DamageSourceHelper.directSpiritualHurt(target, entity, (float)damage);
                }
            }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        if (entity instanceof Player player) {
            // Only players receive the effect, with duration 10 and amplifier 14, or 20 when
            // mastered.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 10, instance.isMastered(entity) ? 20 : 14));
        }
    }
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        if (entity instanceof Player player) {
            // Removes every instance of the effect type, not only the one added by onToggleOn.
            player.m_21195_(MobEffects.f_19621_);
        }
    }
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // Returns the shared static list, so every holder gets the same immunities.
        return UNDETERRED;
    }

    /**
     * Holds the effects that getImmuneEffects reports for this skill's holder.
     */
    public static final ImmutableList<MobEffect> UNDETERRED = ImmutableList.of(
            TensuraMobEffects.INFINITE_IMPRISONMENT.get(),
            TensuraMobEffects.BURDEN.get(), MobEffects.f_19597_,
            MobEffects.f_19599_, TensuraMobEffects.OPPRESSION.get(),
            TensuraMobEffects.ANTI_SKILL.get(),
            TensuraMobEffects.MAGIC_INTERFERENCE.get());
    /**
     * Accepts any ManasSkill that is a Skill and rejects everything else.
     */
    public static boolean canGain(ManasSkill manasSkill) {
        if(manasSkill instanceof Skill skill) {
            return true;
        }
        return false;
    }
}
