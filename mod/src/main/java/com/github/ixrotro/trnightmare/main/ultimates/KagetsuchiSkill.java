/*
 * Defines an ultimate skill that can only be gained once the ultimate-skills gamerule is on and
 * Berserk is mastered, and that replaces Berserk when it is learned. Learning checks a server-wide
 * claim record, spends essence-use stats and calls a shared evolution helper. Mode 1 toggles a
 * Strengthen buff. Mode 2 starts a Mad Ogre state with Rampage, and later presses in that state
 * either detonate the owner's orbs or end it. The active effects (Mad Ogre, Rampage) decide what
 * onTick, onPressed and canTick do, and summonOrbs creates the orbs that onTick and onPressed
 * later find by owner within 32 blocks.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.misc.MadOrbsEntity;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class KagetsuchiSkill extends Skill {
    public KagetsuchiSkill() {
        super(SkillType.ULTIMATE);
    }
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/kagetsuchi.png");
    }
    /**
     * EP a player must reach to obtain this skill, here two million.
     */
    public double getObtainingEpCost() {
        return 2000000;
    }
    /**
     * Gains nothing unless the ULTIMATED_SKILLS gamerule is on; after that, the answer depends
     * only on whether the entity holds Berserk and has mastered it, so a missing Berserk yields
     * false through the empty Optional.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.BERSERK.getId());
        return storage.getSkill(PrideSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }
    /**
     * Negative mastery or a temporary copy skips every step, so claims, Berserk and essence stats
     * are touched only for a real learn.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        if (instance.getMastery() < 0
                || instance.isTemporarySkill()) return;
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill berserkSkill = UniqueSkills.BERSERK.get();
            // The claim check needs a server, so on a client-side player this block is skipped and
            // the flow goes straight to the mastery check.
            if (player.getServer() != null) {
                // If another player already holds the claim for this skill, both Berserk and this
                // skill are taken away and 9,500,000 base magicules are added, then synced and EP
                // recalculated, before the failure message ends the method.
                if (RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                    storage.getSkill(berserkSkill).ifPresent(storage::forgetSkill);
                    storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                    TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                        cap.setBaseMagicule(cap.getBaseMagicule() + 9500000.0,player);
                        TensuraPlayerCapability.sync(player);
                        TensuraEPCapability.updateEP(player);
                    });
                    player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed")
                            .withStyle(ChatFormatting.RED), false);
                    return;
                }
            }
            // Berserk must be mastered here as well as in meetEPRequirement; without it the method
            // stops and no essence is spent.
            if (!SkillUtils.isSkillMastered(player, berserkSkill)) return;
            int blazeEssence = 0;
            int holyEssence = 0;
            // Essence counts are the ITEM_USED statistics, not items in the inventory, read from
            // whichever side's stat holder the player has.
            if (player instanceof ServerPlayer serverPlayer) {
                blazeEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                blazeEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                holyEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
            }
            int blazeCost = NightmareUltimateConfig.INSTANCE.KagetsuchiBlazeCost.get();
            int holyCost = NightmareUltimateConfig.INSTANCE.KagetsuchiHolyCost.get();
            boolean hasEnoughBlaze = blazeEssence >= blazeCost;
            boolean hasEnoughHoly = holyEssence >= holyCost;
            boolean evolvedSuccessfully = false;
            // Both thresholds must be met before evolution is tried; failing either one exits with
            // no message and no change.
            if (hasEnoughBlaze && hasEnoughHoly) {
                List<TensuraSkill> requiredSkills = List.of(berserkSkill);
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success")
                            .withStyle(ChatFormatting.GOLD), false);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // A negative award lowers the usage counter; Math.max(-have, -cost) takes
                        // off min(have, cost), e.g. 70 used with cost 50 gives -50 and leaves 20.
                        serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()),
                                Math.max(-blazeEssence, -blazeCost));
                        serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()),
                                Math.max(-holyEssence, -holyCost));
                    }
                } else {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                            .withStyle(ChatFormatting.RED), false);
                }
            }
            // Berserk is forgotten only after a successful evolution, and on a server the player
            // then records the claim that later learners are checked against in the block above.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(berserkSkill).ifPresent(storage::forgetSkill);
                player.displayClientMessage(Component.translatable("trnightmare.skill.kage.obtainment",
                                berserkSkill.getName(), currentSkill.getName())
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
            }
        }
    }
    //MODE SHIFTING
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Switches between the two modes no matter which way the player cycles; any active mode
        // other than 1 leads to 1.
        return SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.translatable("trnightmare.skill.mode.berserk.rage");
            case 2 -> component = Component.translatable("trnightmare.skill.mode.berserk.mad_ogre");
            default -> component = Component.empty();
        }
        return component;
    }

    /**
     * For example, mode 1 costs 300 and mode 2 costs 5000. Any other mode costs 0.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double magiculeCost;
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 1 -> magiculeCost = 300;
            case 2 -> magiculeCost = 5000;
            default -> magiculeCost = 0;
        }
        return magiculeCost;
    }

    /**
     * Returns true while Mad Ogre is active, which is the same state in which a press detonates
     * orbs or ends the effect.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        return canTick(instance, entity);
    }

    /**
     * Ticking depends only on the Mad Ogre effect and not on the mode.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // A mastered owner gets a new set of orbs whenever none of theirs are in range, so orbs
        // used up by a detonation come back on a later tick.
        if (instance.isMastered(entity)) {
            // Orbs within 32 blocks around the owner's box count, the same range used for
            // detonation.
            List<MadOrbsEntity> orbsList = entity.level().getEntitiesOfClass(MadOrbsEntity.class, entity.getBoundingBox().inflate(32.0), orb -> orb.getOwner() == entity);
            if (orbsList.isEmpty()) {
                summonOrbs(entity, entity.level(), instance);
            } else return;
        } else if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
            CompoundTag tag = instance.getOrCreateTag();
            int time = tag.getInt("activatedTimes");
            if (time % 6 == 0) {
                addMasteryPoint(instance, entity);
            }
            tag.putInt("activatedTimes", time + 1);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the skill off ends Mad Ogre, which also makes canTick false from then on.
        if (canTick(instance, entity)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        // Has no effect unless the skill is in a slot of the attacking entity.
        if (!isInSlot(living)) return;
        // Fire damage is multiplied by 12, e.g. 5 becomes 60.
        if (TensuraDamageHelper.isFireDamage(e.getSource())) {
            e.setAmount(e.getAmount() * 12.0F);
        }
        // The event's entity is the one being hit, not the skill owner.
        LivingEntity target = e.getEntity();
        // A physical hit spends 200 magicules for a second hit of the same amount as fire, with
        // barrier and resistance bypass level 10; if the 12x rule already applied, the amount is
        // the multiplied one.
        if (TensuraDamageHelper.isPhysicalAttack(e.getSource())) {
            if (!LegacySkillHelper.outOfMagicule(living, 200.0)) {
                DamageSource fireSrc = LegacyTensuraDamageSources.elementalAttack("fire", living, false);
                ((TensuraDamageSource)fireSrc).tensura$setBarrierBypassLevel(10.0F);
                ((TensuraDamageSource)fireSrc).tensura$setResistanceBypassLevel(10.0F);
                target.hurt(fireSrc, e.getAmount());
                // Set after the extra hurt call, so the invulnerability frames left on the target
                // become 10 ticks, and hurtDuration is cleared.
                target.invulnerableTime = 10;
                target.hurtDuration = 0;
                // Black Burn lasts 200 ticks at amplifier 1.
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 200, 1, false, false, true));
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        // In mode 1 a press toggles Strengthen: if it is present it is removed at no cost,
        // otherwise it is applied for 6000 ticks.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN))) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.5F);
            } else {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                // A mastered owner gets amplifier 30 instead of 10.
                int strength = instance.isMastered(entity) ? 30 : 10;
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 6000, strength, false, false, true));
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_HURT, SoundSource.PLAYERS, 0.5F, 0.5F);
            }
        } else if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE))) {
            // Holding an item in use, or not having mastered the skill, makes the press end
            // Rampage and Mad Ogre and sets a 600-tick cooldown.
            if (entity.isUsingItem() || !instance.isMastered(entity)) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
                SkillInstanceCompat.setCooldownForInstance(instance, 600);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                // Uses the same 32-block search and owner test as onTick, so the orbs detonated
                // here are the ones summoned there.
                List<MadOrbsEntity> list = level.getEntitiesOfClass(MadOrbsEntity.class, entity.getBoundingBox().inflate(32.0), orbs -> orbs.getOwner() == entity);
                if (list.isEmpty()) {
                    summonOrbs(entity, level, instance);
                } else {
                    for (MadOrbsEntity orbs : list) {
                        // Each orb hits living targets within 4 blocks of its box for 350,
                        // skipping the owner, dead entities and allies, and is then discarded.
                        AABB blast = orbs.getBoundingBox().inflate(4.0D);
                        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, blast,
                                t -> t != entity && t.isAlive() && !t.isAlliedTo(entity))) {
                            le.hurt(LegacySkillHelper.sourceWithMP(level.damageSources().indirectMagic(orbs, entity), entity, instance), 350.0F);
                        }
                        orbs.discard();
                    }
                    entity.swing(InteractionHand.MAIN_HAND, true);
                }
            }
        } else {
            // With Mad Ogre not active, the press starts it; a lack of magicules stops it before
            // any effect, mastery or cooldown is applied.
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), 600, 0, false, false));
            // Mad Ogre lasts 12000 ticks against Rampage's 600, at amplifier 8 when mastered and 4
            // otherwise.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE), 12000, instance.isMastered(entity) ? 8 : 4, false, false));
            // Each activation gives a base of 5 mastery points plus any bonus the helper computes
            // from the same 5.
            addMasteryPoint(instance, entity, 5 + LegacySkillHelper.getBonusMasteryPoint(instance, entity, 5));
            // The 1200-tick cooldown set here does not block the next press in this state, because
            // canIgnoreCoolDown is true while Mad Ogre lasts.
            SkillInstanceCompat.setCooldownForInstance(instance, 1200);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.5F, 0.5F);
            if (instance.isMastered(entity)) {
                summonOrbs(entity, level, instance);
            }
        }
    }

    /**
     * Creates one orb at the owner's position, which carries the owner and skill instance, floats
     * with no gravity and holds a set damage of 350.
     */
    public MadOrbsEntity summonOrbs(LivingEntity entity, Level level, ManasSkillInstance instance) {
        MadOrbsEntity orbs = new MadOrbsEntity(level, entity);
        orbs.setOwner(entity);
        orbs.setNoGravity(true);
        orbs.setDamage(350.0F);
        // The orb's magicule cost is taken from this skill's cost for the current active mode.
        orbs.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        orbs.setSkill(instance);
        orbs.setNoGravity(true);
        orbs.setPos(entity.position());
        level.addFreshEntity(orbs);
        return orbs;
    }
}
