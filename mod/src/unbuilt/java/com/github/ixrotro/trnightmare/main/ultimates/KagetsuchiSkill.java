/*
 * Defines an ultimate skill that a player reaches from a mastered BERSERK skill, with two modes.
 * onLearnSkill checks per-item essence statistics against configured costs, runs
 * TRNHelper.ultimateEvolution, removes BERSERK, and records the first owner in fields shared by
 * every learner. Mode 1 toggles a STRENGTHEN effect. Mode 2 starts or ends a RAMPAGE and MAD_OGRE
 * state, and onTick, canTick and onToggleOff all key off the MAD_OGRE check. Once mastered, the
 * skill keeps MadOgreOrbsEntity orbs near the user through summonOrbs, and onDamageEntity adds an
 * extra hit to physical attacks while the skill sits in a slot.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.entity.magic.misc.MadOgreOrbsEntity;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import io.github.Memoires.trmysticism.registry.items.MysticismMobDropItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class KagetsuchiSkill extends Skill {
    /**
     * Set to the UUID of the first player whose evolution succeeds. It lives on the skill object,
     * so onLearnSkill compares every later learner against it.
     */
    private UUID skillOwner = null;
    /**
     * Set once when the failure message is sent and never cleared, so that message reaches at most
     * one player for the life of this object.
     */
    private boolean messageSent = false;

    public KagetsuchiSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/kagetsuchi.png");
    }

    @Override
    public double getObtainingEpCost() {
        return 2000000;
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        // Refuses the skill unless the ULTIMATED_SKILLS game rule check passes. Beyond that, the
        // player only has to hold BERSERK and have it mastered; newEP is not used.
        if(!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill skill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.BERSERK.getId());
        return storage.getSkill(skill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event){
        // Only permanent learns by players with non-negative mastery go through the evolution
        // logic. Other entities learn the skill with no checks here.
        if (instance.getMastery()>=0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill baseSkill = UniqueSkills.BERSERK.get();

            // A player other than the recorded owner loses BERSERK and gets 9,500,000 added to
            // base magicule, synced with EP updated, instead of evolving. The method returns
            // before any essence is read.
            if (skillOwner !=null&&!skillOwner.equals(player.m_20148_())){
                storage.getSkill(baseSkill).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = capability;
                    cap.setBaseMagicule(cap.getBaseMagicule() + 9500000.0, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                return;
            }

            // Without a mastered BERSERK nothing further happens, so the skill stays learned and
            // no essence is spent.
            if (!SkillUtils.isSkillMastered(player, baseSkill)) return;

            int blazeEssence = 0;
            int holyEssence = 0;

            // Each side reads its own statistics. For any other Player type both counts stay 0,
            // which fails the check below unless the configured costs are 0 or less.
            if (player instanceof ServerPlayer serverPlayer) {
                blazeEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(MysticismMobDropItems.BLAZE_ESSENCE.get()));
                holyEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                blazeEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(MysticismMobDropItems.BLAZE_ESSENCE.get()));
                holyEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            }

            int blazeCost = NightmareUltimateConfig.INSTANCE.KagetsuchiBlazeCost.get();
            int holyCost = NightmareUltimateConfig.INSTANCE.KagetsuchiHolyCost.get();

            boolean hasEnoughBlaze = blazeEssence >= blazeCost;
            boolean hasEnoughHoly = holyEssence >= holyCost;

            boolean evolvedSuccessfully = false;
            // Both counts must reach their configured costs before TRNHelper.ultimateEvolution is
            // tried. Falling short on either sends no message at all.
            if (hasEnoughBlaze && hasEnoughHoly) {
                List<TensuraSkill> requiredSkills = List.of(baseSkill);
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;

                    player.m_5661_(
                            Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD),
                            false
                    );

                    if (player instanceof ServerPlayer serverPlayer) {
                        // The counts are already known to cover the costs, so Math.max yields the
                        // negative cost. For example, 12 blaze against a cost of 10 gives max(-12,
                        // -10) = -10, leaving 2. Only a server player's stats are reduced.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(MysticismMobDropItems.BLAZE_ESSENCE.get()), Math.max(-blazeEssence, -blazeCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                    }
                } else {
                    player.m_5661_(
                            Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED),
                            false
                    );
                }
            }

            // On success BERSERK is forgotten, a message names both skills, and the caller becomes
            // the owner that later learners are checked against.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(baseSkill).ifPresent(storage::forgetSkill);

                player.m_5661_(Component.m_237110_(
                        "trnightmare.skill.kage.obtainment",
                        baseSkill.getName(), currentSkill.getName()
                ).m_130940_(ChatFormatting.DARK_PURPLE), false);

                skillOwner = player.m_20148_();
            }
        }
    }

    @Override
    public int modes(){
        return 2;
    }
    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance skill, boolean isShiftDown) {
        // Any mode other than 1, including 0, moves to 1, and the shift state is ignored.
        return skill.getMode() == 1 ? 2 : 1;
    }
    @Override
    public Component getModeName(int mode){
        MutableComponent name;
        switch (mode) {
            case 1 -> name = Component.m_237115_("trnightmare.skill.mode.berserk.rage");
            case 2 -> name = Component.m_237115_("trnightmare.skill.mode.berserk.mad_ogre");
            default -> name = Component.m_237119_();
        }
        return name;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double mp;
        // Mode 2 costs far more because it starts the MAD_OGRE state. summonOrbs also copies this
        // value into each orb as its MP cost, so orbs spawned during a tick take the mode set at
        // that moment.
        switch (instance.getMode()){
            case 1 -> mp = 300;
            case 2 -> mp = 5000;
            default -> mp = 0;
        }
        return mp;
    }
    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        // Ties the cooldown bypass to the same MAD_OGRE check that enables ticking.
        return canTick(instance, entity);
    }
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity.m_21023_(TensuraMobEffects.MAD_OGRE.get());
    }
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // For mastered users, ticking only keeps orbs up. A new set is summoned whenever no orb
        // owned by the entity is found inside its bounding box, so orbs that drift out or are used
        // up are replaced on the next tick.
        if (instance.isMastered(entity)){
            List<MadOgreOrbsEntity> orbsList = entity.f_19853_.m_6443_(MadOgreOrbsEntity.class, entity.m_20191_(),
                    orb->orb.getOwner()==entity);
            if (!orbsList.isEmpty()) return;
            summonOrbs(entity, entity.f_19853_, instance);
            return;
        }

        // Unmastered users earn mastery while RAMPAGE is present. The counter is tested before it
        // is incremented, so points land on counts 0, 6, 12 and so on, one for every six tick
        // calls.
        if (entity.m_21023_(TensuraMobEffects.RAMPAGE.get())){
            CompoundTag tag = instance.getOrCreateTag();
            int i = tag.m_128451_("activatedTimes");
            if (i%6!=0){
                tag.m_128405_("activatedTimes", i+1);
                return;
            }
            addMasteryPoint(instance, entity);
            tag.m_128405_("activatedTimes", i+1);
        }
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the skill off clears MAD_OGRE only when that effect is present.
        if (canTick(instance, entity)) entity.m_21195_(TensuraMobEffects.MAD_OGRE.get());
    }
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // Nothing below applies unless the skill is in one of the attacker's slots.
        if (!isInSlot(attacker)) return;

        // Fire damage is multiplied first, so 5 becomes 60, and the extra hit below reuses that
        // scaled amount.
        if (DamageSourceHelper.isFireDamage(event.getSource())) event.setAmount(event.getAmount() * 12);

        LivingEntity target = (LivingEntity) event.getEntity();
        // Non-physical hits stop here after the multiplier. Physical ones also need 200 magicule
        // for the extra hit.
        if (!DamageSourceHelper.isPhysicalAttack(event.getSource())) return;
        if (SkillHelper.outOfMagicule(attacker, 200.0)) return;

        // The fireball serves only as the direct source of the extra hit, placed at the attacker.
        // It is never added to the level.
        SmallFireball fakeFireball = new SmallFireball(attacker.m_9236_(), attacker, 0, 0, 0);
        fakeFireball.m_6034_(attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_());

        target.m_6469_(TensuraDamageSource.m_19349_(fakeFireball, attacker).m_19380_().m_19381_(), event.getAmount());

        // Shorten the target's damage immunity
        target.f_19802_ = 10;
        target.f_20917_ = 0;
        // Apply the Black Burn effect to the target
        target.m_7292_(new MobEffectInstance(TensuraMobEffects.BLACK_BURN.get(), 200, 1, false, false, true));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.f_19853_;

        // Mode 1 toggles STRENGTHEN. A press while it is active removes it at no cost. Otherwise
        // magicule is spent and it is applied for 6000 ticks with amplifier 30 if mastered, 10 if
        // not.
        if (instance.getMode()==1){
            if (entity.m_21023_(TensuraMobEffects.STRENGTHEN.get())){
                entity.m_21195_(TensuraMobEffects.STRENGTHEN.get());
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                        SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5f, 0.5f);
                return;
            }
            if (SkillHelper.outOfMagicule(entity, instance)) return;
            int strength = instance.isMastered(entity) ? 30 : 10;
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 6000,  strength,
                    false,false, true));

            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11704_, SoundSource.PLAYERS, 0.5f, 0.5f);
            return;
        }

        // The first press in mode 2 pays magicule and applies RAMPAGE for 600 ticks and MAD_OGRE
        // for 12000 with amplifier 8 or 4. It also grants 5 mastery plus the bonus and sets a 1200
        // cooldown, and mastered users get orbs at once.
        if (!entity.m_21023_(TensuraMobEffects.MAD_OGRE.get())){
            if (SkillHelper.outOfMagicule(entity, instance)) return;
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.RAMPAGE.get(), 600,
                    0, false, false));

            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.MAD_OGRE.get(), 12000,
                    instance.isMastered(entity) ? 8 :4, false, false));

            addMasteryPoint(instance, entity, 5 + SkillUtils.getBonusMasteryPoint(instance, entity, 5));
            instance.setCoolDown(1200);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_11894_, SoundSource.PLAYERS, 0.5f, 0.5f);
            if (instance.isMastered(entity)) summonOrbs(entity, level, instance);
            return;
        }

        // While MAD_OGRE is active and the skill is mastered, a press fires every nearby owned
        // orb. If none is found, it summons one set and fires it, then swings the main hand.
        if (!entity.m_6117_() && instance.isMastered(entity)){
            List<MadOgreOrbsEntity> list = level.m_6443_(MadOgreOrbsEntity.class, entity.m_20191_(),
                    orb->orb.getOwner()==entity);
            if (list.isEmpty()){
                MadOgreOrbsEntity orbs = summonOrbs(entity, level, instance);
                orbs.shootOrbs(entity);
            } else {
                for (MadOgreOrbsEntity orbs : list){
                    orbs.shootOrbs(entity);
                }
            }
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }

        // In every other case the press ends the state, removing both effects and setting a
        // shorter 600 cooldown.
        entity.m_21195_(TensuraMobEffects.RAMPAGE.get());
        entity.m_21195_(TensuraMobEffects.MAD_OGRE.get());

        instance.setCoolDown(600);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * Creates one orb set owned by the entity at its position, with 350 damage, explosion radius 3
     * and the current mode's magicule cost, and adds it to the level. The returned orb lets
     * onPressed shoot it straight away.
     */
    public MadOgreOrbsEntity summonOrbs(LivingEntity entity, Level level, ManasSkillInstance skill){
        MadOgreOrbsEntity orbs = new MadOgreOrbsEntity(level, entity);
        orbs.setOwner(entity);
        orbs.m_20242_(true);
        orbs.m_7910_(1.5F);
        orbs.setDamage(350);
        orbs.setExplosionRadius(3);
        orbs.setMpCost(magiculeCost(entity, skill));
        orbs.setSkill(skill);
        orbs.m_20242_(true);
        orbs.m_146884_(entity.m_20182_());
        level.m_7967_(orbs);

        return orbs;
    }
}
