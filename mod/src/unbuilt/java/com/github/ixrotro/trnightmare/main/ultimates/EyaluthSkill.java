/*
 * Defines an ultimate skill with five modes. Players unlock it by mastering three unique skills
 * while the ULTIMATED_SKILLS game rule check passes, and learning it removes those three skills.
 * Modes 1 to 4 act on a press: mode 1 toggles the BEASTGOD transformation, mode 2 spreads mind
 * control, mode 3 spreads rampage and mode 4 strikes one target. Mode 5 works only while held.
 * While the skill is toggled, onTick builds mastery, buffs subordinates and pushes rampage onto
 * other non-allied entities nearby. breederReactor is shared by mode 1's tick and mode 5's hold,
 * and it grows the player's magicule and may raise their rampage level.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import com.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.effect.template.Transformation;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Transformation is implemented next to Skill, and activateAscendantForm relies on its
 * failedToActivate check before it changes any state.
 */
public class EyaluthSkill extends Skill implements Transformation {
    /**
     * A fixed identifier, so the held modifier registered in the constructor carries the same key
     * each time the skill is built.
     */
    private static final UUID EYALUTH_MODIFIER = UUID.fromString("e7debbd5-327c-403c-994f-29e5c85d9f9e");

    public EyaluthSkill() {
        super(SkillType.ULTIMATE);
        // Adds 200 to Attributes.f_22281_ as a flat addition. It is registered as a held modifier
        // keyed by the UUID's string form.
        this.addHeldAttributeModifier(Attributes.f_22281_, EYALUTH_MODIFIER.toString(), 200, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public double getObtainingEpCost() {
        return 2000000;
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        return SkillUtils.isSkillMastered(entity, (ManasSkill) UniqueSkills.ROYAL_BEAST.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) UniqueSkills.CHOSEN_ONE.get())
                && SkillUtils.isSkillMastered(entity, (ManasSkill) UniqueSkills.WRATH.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, UnlockSkillEvent event) {
        // Only players lose the predecessor skills and get the message. For other entities
        // learning the skill has no side effect here.
        if(entity instanceof Player player){
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            List<Skill> previousSkills = List.of((Skill) UniqueSkills.ROYAL_BEAST.get(), (Skill) UniqueSkills.CHOSEN_ONE.get(), (Skill) UniqueSkills.WRATH.get());
            for (Skill prev : previousSkills) {
                // ifPresent skips any predecessor the player no longer holds, so a missing skill
                // does not stop the others from being forgotten.
                storage.getSkill(prev).ifPresent(storage::forgetSkill);
            }
            player.m_5661_(Component.m_237110_("trnightmare.skill.upgrade_success",
                    "Royal Beast, Chosen One, Wrath", this.getName()).m_130940_(ChatFormatting.GOLD), false);
        }
    }

    @Override
    public int modes() {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        return reverse
                ? (instance.getMode() == 1 ? 5 : instance.getMode() - 1)
                : (instance.getMode() == 5 ? 1 : instance.getMode() + 1);
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent name;
        switch (mode) {
            case 1 -> name = Component.m_237115_("trnightmare.skill.mode.eyaluth.ascendant");
            case 2 -> name = Component.m_237115_("trnightmare.skill.mode.eyaluth.command");
            case 3 -> name = Component.m_237115_("trnightmare.skill.mode.eyaluth.rampage");
            case 4 -> name = Component.m_237115_("trnightmare.skill.mode.eyaluth.judgement");
            case 5 -> name = Component.m_237115_("trnightmare.skill.mode.eyaluth.power");
            // Any number outside 1..5 falls to the default rather than throwing.
            default -> name = Component.m_237119_();
        }
        return name;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Reports the toggled state, so the per-tick behaviour in onTick is tied to the skill
        // being toggled on, which canBeToggled allows only once mastered.
        return instance.isToggled();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // Mode 5 has no case, so a press in that mode does nothing and its effect comes only from
        // onHeld.
        switch (instance.getMode()) {
            case 1 -> activateAscendantForm(instance, entity);
            case 2 -> commandSubordinates(instance, entity);
            case 3 -> unleashRampage(instance, entity);
            case 4 -> deliverJudgement(instance, entity);
        }
    }

    private void activateAscendantForm(ManasSkillInstance instance, LivingEntity entity) {
        if (failedToActivate(entity,NightmareMobEffects.BEASTGOD.get())) return;

        // Taken when m_21023_ reports no BEASTGOD. The else branch handles a press while it is
        // reported, removing the effect and playing a sound with no magicule check or cooldown.
        if (!entity.m_21023_(NightmareMobEffects.BEASTGOD.get())) {
            // The magicule check comes before every change below, so a failed check leaves health,
            // resources and effects untouched.
            if (SkillHelper.outOfMagicule(entity, instance)) return;

            // Grant mastery
            addMasteryPoint(instance, entity);
            // Apply cooldown
            instance.setCoolDown(1200);
            // Double current health
            entity.m_21153_(entity.m_21223_() * 2.0F);

            // Double magicule and aura
            if (entity instanceof Player player) {
                // The health doubling above applies to any living entity, but magicule and aura
                // are doubled only for players and then synced. For example, 50000 magicule
                // becomes 100000.
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                    cap.setMagicule(cap.getMagicule() * 2);
                    cap.setAura(cap.getAura() * 2D);
                    // Sync changes
                    TensuraPlayerCapability.sync(player);
                });
            }

            // Play transformation sound and effects
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);

            // Apply Eyaluth
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.BEASTGOD.get(),
                    this.isMastered(instance, entity) ? 7200 : 3600, 0, false, false, false));

            // Visual effects
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123790_, 3);
            // These particle calls run server-side after the effect is applied and are purely
            // visual.
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_175827_, 3);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.SOLAR_FLASH.get(), 2);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_,
                    (ParticleOptions) TensuraParticles.YELLOW_LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    55, 0.08, 0.08, 0.08, 0.5, true);
        } else {
            entity.m_21195_(NightmareMobEffects.BEASTGOD.get());
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12318_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void commandSubordinates(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check runs before the area search, so it is made even when no entity
        // qualifies.
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        List<LivingEntity> targets = entity.f_19853_.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(20.0),
                e -> !e.m_7307_(entity) && !SkillHelper.isSubordinate(e, entity));

        for (LivingEntity target : targets) {
            // Entities that canMindControl rejects are skipped. Each accepted one gets
            // MIND_CONTROL for 2400 ticks at amplifier 1 with the caster as source.
            if (CharmSkill.canMindControl(target, entity.f_19853_)) {
                SkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.MIND_CONTROL.get(), 2400, 1, false, false, false, true);
            }
        }
        // The cooldown is set after the loop whether or not any target was affected.
        instance.setCoolDown(1);
    }

    private void unleashRampage(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        List<LivingEntity> enemies = entity.f_19853_.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(15.0),
                e -> e != entity && !SkillHelper.isSubordinate(e, entity) && !e.m_7307_(entity));

        for (LivingEntity enemy : enemies) {
            // Each remaining entity gets RAMPAGE for 400 ticks at amplifier 2.
            SkillHelper.addEffectWithSource(enemy, entity,
                    TensuraMobEffects.RAMPAGE.get(), 20 * 20, 2);
        }
        instance.setCoolDown(10);
    }

    private void deliverJudgement(ManasSkillInstance instance, LivingEntity entity) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        // Looks for a targeted entity within 25 blocks. The magicule check above has already run,
        // so it happens even when nothing is targeted.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 25, false);
        // With no target, or when m_6084_ is false, nothing further happens and no cooldown is
        // set.
        if (target != null && target.m_6084_()) {
            DamageSource source = TensuraDamageSources.holyDamage(entity);
            // A flat 10000 holy damage sourced from the caster, followed by BLACK_BURN for 600
            // ticks at amplifier 3.
            target.m_6469_(source, 10000.0F);
            SkillHelper.addEffectWithSource(target, entity,
                    TensuraMobEffects.BLACK_BURN.get(), 30 * 20, 3);
            instance.setCoolDown(10);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // f_19797_ is the entity's tick counter, so a mastery point is added on every tenth
        // counter value. At 200 the mastery point, reactor and effect packet all fire, while at
        // 210 only the mastery point and packet do.
        if (entity.f_19797_ % 10 == 0) {
            this.addMasteryPoint(instance, entity);
        }

        if (instance.getMode() == 1 && entity instanceof Player player) {
            // In mode 1 the reactor runs every 100 ticks while toggled and the effect is sent every
            // 10, at the pace of mode 5's held charge.
            if (entity.f_19797_ % 100 == 0) this.breederReactor(player);
            if (entity.f_19797_ % 10 == 0)
                TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() ->
                                entity),
                        new RequestFxSpawningPacket(new ResourceLocation("tensura", "wrath_boost"),
                                entity.m_19879_(), 0.0, 1.0, 0.0, true));
        }

        // Apply area effects
        List<LivingEntity> nearby = entity.f_19853_.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(20.0),
                e -> e != entity && e.m_6084_());

        // Applied on every tick in every mode, and the caster is excluded by the filter.
        // Subordinates get ALLY_BOOST for 200 ticks at amplifier 3, and non-allied others get
        // RAMPAGE for 200 ticks at amplifier 1. Allied entities that are not subordinates get
        // nothing.
        for (LivingEntity target : nearby) {
            if (SkillHelper.isSubordinate(target, entity)) {
                SkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.ALLY_BOOST.get(), 10 * 20, 3);
            } else if (!target.m_7307_(entity)) {
                SkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.RAMPAGE.get(), 10 * 20, 1);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Only continuous effect in mode 5
        if (instance.getMode() == 5) {
            // When the skill is both toggled and mastered, holding in mode 5 does nothing and
            // reports false.
            if (instance.isToggled() && instance.isMastered(entity)) return false;

            if (entity instanceof Player player) {
                // heldTicks is the hold length, so the reactor and a mastery point fire every 100
                // held ticks, for example at 100 and 200.
                if (heldTicks % 100 == 0) {
                    this.breederReactor(player);
                    this.addMasteryPoint(instance, entity);
                }
                if (heldTicks % 10 == 0)
                    TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() ->
                            entity), new RequestFxSpawningPacket(new ResourceLocation("tensura", "wrath_boost"), entity.m_19879_(), 0.0, 1.0, 0.0, true));
                // The sound plays on every held tick, not only on the 10-tick beats.
                player.m_216990_(SoundEvents.f_215762_);
                // Only players in mode 5 report true. Non-players and other modes fall through to
                // false.
                return true;
            }
        }
        return false;
    }

    private void breederReactor(Player player) {
        // The whole reactor is skipped while the player is holding Wrath, so no magicule is gained
        // and no rampage is rolled.
        if (!((WrathSkill) UniqueSkills.WRATH.get()).isHeld(player)) {
            TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                double mpGain = maxMP * 0.07;
                // The gain is 7% of the MAX_MAGICULE attribute with no cap. With a max of 100000,
                // 98000 magicule becomes 105000.
                cap.setMagicule(cap.getMagicule() + mpGain);
                // The chance is read after the gain. In the example above 105000 exceeds 100000,
                // so the roll uses 0.3 rather than 0.15.
                double rampageChance = cap.getMagicule() > maxMP ? 0.3 : 0.15;
                if (player.m_217043_().m_188500_() < rampageChance) {
                    int rampageAmp = Optional.ofNullable(player.m_21124_((MobEffect) TensuraMobEffects.RAMPAGE.get())).map(MobEffectInstance::m_19564_).orElse(-1);
                    int luckAmp = Optional.ofNullable(player.m_21124_(MobEffects.f_19621_)).map(MobEffectInstance::m_19564_).orElse(-1);
                    int strengthenAmp = Optional.ofNullable(player.m_21124_((MobEffect) TensuraMobEffects.STRENGTHEN.get())).map(MobEffectInstance::m_19564_).orElse(-1);
                    // Each absent effect counts as -1, so the new level is one above the highest
                    // of RAMPAGE, f_19621_ and STRENGTHEN. With none present the level is 0, and
                    // with RAMPAGE at amplifier 2 it is 3.
                    int level = Math.max(rampageAmp, Math.max(luckAmp, strengthenAmp)) + 1;
                    // Applies RAMPAGE to the player, sourced from the player, for 1200 ticks at
                    // the computed level.
                    SkillHelper.addEffectWithSource(player, player, TensuraMobEffects.RAMPAGE.get(), 60 * 20, level, false, false, false, true);
                }
                // The sync runs after every gain, whether or not the rampage roll succeeded.
                TensuraPlayerCapability.sync(player);
            });
        }
    }
}
