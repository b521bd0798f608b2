/*
 * Defines a unique skill with two modes that the user flips between. In mode 1, a press copies
 * every eligible skill from a subordinate the user is targeting, with each copy first posted as a
 * cancellable plunder event. In mode 2, holding the skill spends magicules, cleanses and heals
 * entities that count the user as an ally, and puts fear on weaker entities within 15 blocks. The
 * class also reacts to damage on its own. While it is in a slot it cancels holy attacks from
 * living attackers. While it is toggled it multiplies the holy damage the user deals, and toggling
 * adds or removes a thought-acceleration modifier and a potion effect.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class HeavenlyKingSkill extends Skill {

    /**
     * Key that both onToggleOn and onToggleOff pass to ThoughtAccelerationSkill.onToggle, so the
     * two calls refer to the same modifier entry.
     */
    public static final UUID ACCELERATION = UUID.fromString("65a0b8ed-0fbb-40af-8777-8da96158b432");

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare","textures/skill/heavenly_king.png");
    }

    public HeavenlyKingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getObtainingEpCost() {
        // Obtaining and learning each cost 60,000,000 EP.
        return 60000000;
    }

    @Override
    public double learningCost() {
        return 60000000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    public int modes(){
        // Two modes, matching the values that nextMode cycles through and getModeName labels.
        return 2;
    }

    @Override
    public int nextMode(LivingEntity livingEntity, TensuraSkillInstance tensuraSkillInstance, boolean reverse) {
        // Alternates between 1 and 2 and ignores reverse; any mode other than 1, such as 0, moves
        // to 1.
        return tensuraSkillInstance.getMode() == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent modeName;
        switch (mode) {
            case 1:
                modeName = Component.m_237115_("trnightmare.skill.mode.heavenly_king.emperor_request");
                break;
            case 2:
                modeName = Component.m_237115_("trnightmare.skill.mode.heavenly_king.holy_order");
                break;
            // Modes other than 1 and 2 get an empty name.
            default:
                modeName = Component.m_237119_();
        }
        return modeName;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity){
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity){
        Level level = entity.m_9236_();
        // Only mode 1 does anything on press; the mode 2 behaviour runs in onHeld.
        if(instance.getMode()==1) {
            // The target must be within 5 blocks, pass the m_6084_ check, be the user's
            // subordinate and lack the NO_SKILL_PLUNDER tag before any skills are considered.
            LivingEntity living = SkillHelper.getTargetingEntity(entity, 5, false);
            if (living == null || !living.m_6084_()) return;
            if (!SkillHelper.isSubordinate(entity, living)) return;
            if (living.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_SKILL_PLUNDER)) return;
            // canGain removes ultimate skills and any skill that is not a Skill before the loop
            // runs.
            List<ManasSkillInstance> list = SkillAPI.getSkillsFrom(living).getLearnedSkills().stream()
                    .filter((sub) -> HeavenlyKingSkill.canGain(sub.getSkill())).toList();
            for (ManasSkillInstance targetInstance : list) {
                // Skips temporary skills, skills with negative mastery and this skill itself, so
                // the user never copies Heavenly King from a subordinate.
                if (targetInstance.isTemporarySkill()) continue;
                if (targetInstance.getMastery() < 0) continue;
                if (targetInstance.getSkill() == this) continue;
                SkillPlunderEvent event = new SkillPlunderEvent(living, entity, false, targetInstance.getSkill());
                // A true result means a listener cancelled the event. Listeners may also change
                // the skill, which is why event.getSkill(), not targetInstance, is learned below.
                if (MinecraftForge.EVENT_BUS.post(event)) continue;
                // Sound, particles and the chat message are produced only for skills that were
                // actually learned; each learned skill uses this instance's remove time.
                if (SkillUtils.learnSkill(entity, event.getSkill(), instance.getRemoveTime())) {
                    if (entity instanceof Player player)
                        player.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{event.getSkill().getName()}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    ((ServerLevel) level).m_8767_(ParticleTypes.f_175828_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() / 2.0, entity.m_20189_(), 20, 0.08, 0.08, 0.08, 0.15);
                }
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks){
        // Holding only works in mode 2; returning false ends the hold.
        if(instance.getMode()!=2) return false;
        else {
            // The magicule check runs at ticks 0, 20, 40 and so on; running out stops the hold
            // before any effect is applied.
            if(heldTicks%20==0){
                if(SkillHelper.outOfMagicule(entity, instance)) return false;
            }
            // Mastery is awarded at ticks 60, 120 and so on, never at tick 0.
            if(heldTicks%60==0&&heldTicks>0){
                this.addMasteryPoint(instance, entity);
            }
            Level level = entity.m_9236_();
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215778_, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Sends the sacred haki effect packet every other tick to the user and to players
            // tracking the user.
            if (heldTicks % 2 == 0)
                TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), new RequestFxSpawningPacket(new ResourceLocation("tensura:sacred_haki"), entity.m_19879_(), 0.0, 1.0, 0.0, true));
            // The user's bounding box is grown by 15. The filter drops the user and every entity
            // the user itself counts as allied, so the ally branch below only reaches entities
            // that count the user as their ally.
            List<LivingEntity> list = entity.m_9236_().m_6443_(LivingEntity.class,entity.m_20191_().m_82400_(15),(entityData)-> !entityData.m_7306_(entity) && entityData.m_6084_() && !entity.m_7307_(entityData));
            if (!list.isEmpty()) {
                // A missing tag or a scale of 0 gives a factor of 1.0; any other scale is capped
                // at 1.0. For example, a scale of 0.5 halves the EP used to compare against
                // targets.
                double scale = instance.getTag() == null ? 0.0 : instance.getTag().m_128459_("scale");
                double multiplier = scale == 0.0 ? 1.0 : Math.min(scale, 1.0);
                double ownerEP =  TensuraEPCapability.getEP(entity)*multiplier;
                for (LivingEntity target : list) {
                    if (target.m_7307_(entity)){
                        // An ally counts as helped if it is below max health.
                        boolean success = target.m_21223_()< target.m_21233_();
                        if (heldTicks%100 == 0&&heldTicks>0){
                            // Every 100 ticks the ally heals 3% of max health; for example, 20 max
                            // health heals 0.6.
                            target.m_5634_(target.m_21233_()*0.03f);
                        }
                        Predicate<MobEffect> predicate = (effect)-> effect.m_19483_() == MobEffectCategory.HARMFUL;
                        // The removal call comes first so that || does not short-circuit and skip
                        // it when the ally is already injured.
                        success = SkillHelper.removePredicateEffect(target, predicate) || success;
                        if (success)
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123750_, 1.0);
                        continue;
                    }
                    if(target instanceof Player player){
                        if(player.m_150110_().f_35934_) continue;
                    }
                    double targetEP = TensuraEPCapability.getEP(target);
                    // A target with 0 EP gives an infinite ratio. The int cast then yields
                    // Integer.MAX_VALUE, which the config cap below limits.
                    double difference = ownerEP / targetEP;
                    // Fear only applies to targets with less than half the owner's EP
                    if(difference<=2) continue;
                    // For example, owner EP 1000 and target EP 200 give a ratio of 5, so 5*0.5-1 =
                    // 1.5, which truncates to level 1. A ratio of 3 gives level 0.
                    int fearLevel = (int)((difference)*0.5-1);
                    fearLevel = Math.min(fearLevel, (Integer) TensuraConfig.INSTANCE.mobEffectConfig.maxFear.get());
                    // Fear lasts 200 ticks at the capped level, and the target is pushed with the
                    // same level.
                    SkillHelper.checkThenAddEffectSource(target, entity,(MobEffect) TensuraMobEffects.FEAR.get(), 200, fearLevel);
                    HakiSkill.hakiPush(target, entity, fearLevel);
                }
            }
            return true;
        }
    }

    @Override
        public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent e) {
        // Attacks that are already cancelled are left alone.
        if (!e.isCanceled()) {
            LivingEntity entity = e.getEntity();
            if (this.isInSlot(entity)) {
                DamageSource source = e.getSource();
                // Sources for which m_19378_ is true are never cancelled. Otherwise, only holy
                // damage caused by a LivingEntity is cancelled, and it is cancelled outright.
                if (!source.m_19378_()) {
                    Entity player = source.m_7639_();
                    if (player instanceof LivingEntity) {
                        if (DamageSourceHelper.isHoly(source))
                        e.setCanceled(true);
                    }
                }
            }
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        // Needs the skill toggled, Providence not toggled and a holy source. Damage becomes ten
        // times as much, or fifteen times once mastered, and each such hit adds mastery.
        if (instance.isToggled()&&!(SkillUtils.isSkillToggled(entity, UltimateSkills.PROVIDENCE.get())) &&DamageSourceHelper.isHoly(e.getSource())){
            float dmgMulti = instance.isMastered(entity)? 15f : 10f;
            e.setAmount(e.getAmount() * dmgMulti);
            this.addMasteryPoint(instance, entity);
        }
        // This bonus does not depend on the toggle. It needs the skill in a slot and Providence
        // neither in a slot nor toggled; the return below comes after the multiplier above, so the
        // multiplier has already been applied.
        if(TensuraSkillCapability.isSkillInSlot(entity, this)){
            if((TensuraSkillCapability.isSkillInSlot(entity, UltimateSkills.PROVIDENCE.get()))||SkillUtils.isSkillToggled(entity, UltimateSkills.PROVIDENCE.get())) return;
            LivingEntity target = e.getEntity();
            // For example, with user EP 1000 and target EP 2500, the target exceeds 2000 and takes
            // 3% of the user's spiritual health as direct spiritual damage, or 5% once mastered.
            if(TensuraEPCapability.getEP(target)> TensuraEPCapability.getEP(entity)*2){
                double damage = TensuraEPCapability.getSpiritualHealth(entity)*(instance.isMastered(entity)? 0.05 : 0.03);
                DamageSourceHelper.directSpiritualHurt(target, entity, (float)damage);
            }
        }
    }


    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity){
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        if(entity instanceof Player player){
            // Applies the effect for 10 ticks, at amplifier 15 once mastered and 8 otherwise.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 10, instance.isMastered(entity)?15:8));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity){
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        if(entity instanceof Player player){
            // Removes the effect type entirely, including any instance of it that did not come
            // from this skill.
            player.m_21195_(MobEffects.f_19621_);
        }
    }

    @Override
    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity){
        // Returns the same immutable list of six effects for every instance and entity.
        return UNDETERRED;
    }

    public static final ImmutableList<MobEffect> UNDETERRED = ImmutableList.of((MobEffect) TensuraMobEffects.INFINITE_IMPRISONMENT.get(), (MobEffect) TensuraMobEffects.BURDEN.get(), MobEffects.f_19597_, MobEffects.f_19599_, (MobEffect)TensuraMobEffects.OPPRESSION.get(), (MobEffect)TensuraMobEffects.ANTI_SKILL.get());

    // Ultimate skills cannot be taken
    public static boolean canGain(ManasSkill manasSkill) {
        // Any ManasSkill that is not a Skill returns false; a Skill returns true unless its type
        // is ULTIMATE.
        boolean yes = false;
        if (manasSkill instanceof Skill skill) {
            if (!skill.getType().equals(SkillType.ULTIMATE))
                yes = true;
        }
        return yes;
    }
}
