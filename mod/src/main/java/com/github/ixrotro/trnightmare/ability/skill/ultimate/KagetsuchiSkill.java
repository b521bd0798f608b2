/*
 * Ultimate skill that evolves from a mastered Berserk skill. Acquisition is gated by gamerules,
 * essence-use statistics and a server-wide single-owner claim. checkAcquiringRequirement decides
 * eligibility. onLearnSkill either removes the skill and refunds magicules when another player
 * holds the claim, or runs the evolution, consumes the essence statistics, forgets Berserk and
 * records the claim. Two modes share onPressed: mode 1 toggles Strengthen, while mode 2 starts Mad
 * Ogre and Rampage and then, on later presses, summons or detonates orbs or ends the effects.
 * onTick grants mastery under Rampage before mastery and keeps an orb alive after it.
 * onDamageEntity boosts fire damage and adds a fire follow-up hit while the skill is slotted.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.PlayerStats;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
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

import org.jetbrains.annotations.NotNull;

public class KagetsuchiSkill extends Skill {
    public KagetsuchiSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/kagetsuchi.png");
    }

    public double getObtainingEpCost() {
        return 2_000_000;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {

        //Lock if Automatic Evolution Gamerule is set to false
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            // The checks run in order. A disabled automatic-evolution gamerule rejects acquisition
            // before anything else is looked at.
            return false;
        }

        //Skip if the skill is already learned
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            // A player who already has this skill learned can never be offered it again through
            // this check.
            return false;
        }

        //Do not allow normal users to gain ultimate skills if the Gamerule is set to false
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        // Eligibility then comes down to holding the Berserk skill and having mastered it. If the
        // player lacks Berserk, the Optional is empty and the result is false. The variable
        // PrideSkill holds that Berserk skill, looked up by id.
        var storage = SkillAPI.getSkillsFrom(entity);
        var PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.BERSERK.getId());
        return storage.getSkill(PrideSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }
    
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Negative mastery, temporary instances and non-player entities are ignored, so only a
        // real player acquisition goes through the claim and evolution logic.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;

        var storage = SkillAPI.getSkillsFrom(player);
        var BerserkSkill = UniqueSkills.BERSERK.get();

        // --- IF ULTIMATE SKILL ALREADY HAS ANOTHER OWNER ---
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Remove this player's Berserk skill and compensate with magicules
            storage.getSkill(BerserkSkill).ifPresent(storage::forgetSkill);
            // When another player holds the claim, both Berserk and this new instance are
            // forgotten. Then 9,500,000 base magicules are added, the capability is synced and EP
            // is recomputed.
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player)
                    .ifPresent(cap -> {
                        cap.setBaseMagicule(cap.getBaseMagicule() + 9_500_000, player);
                        TensuraPlayerCapability.sync(player);
                        TensuraEPCapability.updateEP(player);
                    });

            // Send feedback message to the failed user
            player.displayClientMessage(
                                    Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED),
                                    false
            );
            return;
        }

        // --- NO OWNER YET OR SAME OWNER (SKILL REACQUISITION) ---
        if (!SkillUtils.isSkillMastered(player, BerserkSkill)) return;

        int blazeEssence = 0;
        int holyEssence = 0;

        // Essence totals come from the player's ITEM_USED statistics rather than the inventory.
        // They measure how many of each essence item the player has used over time.
        blazeEssence = PlayerStats.value(player, Stats.ITEM_USED
                .get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));

        holyEssence = PlayerStats.value(player, Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));

        //Store item costs in local variables.
        int blazeCost = NightmareUltimateConfig.INSTANCE.KagetsuchiBlazeCost.get();
        int holyCost  = NightmareUltimateConfig.INSTANCE.KagetsuchiHolyCost.get();

        // Example: with a configured blaze cost of 50 and 60 elemental essences used,
        // hasEnoughBlaze is true. Both flags must be true before an evolution is attempted. If
        // either falls short, this method sends no message and changes nothing further.
        boolean hasEnoughBlaze = blazeEssence >= blazeCost;
        boolean hasEnoughHoly  = holyEssence  >= holyCost;

        // --- IF CONDITIONS MEET ---
        boolean evolvedSuccessfully = false;

        if (hasEnoughBlaze && hasEnoughHoly) {
            List<TensuraSkill> requiredSkills = List.of((TensuraSkill)BerserkSkill);

            // The required-skills list holds only Berserk. The result of ultimateEvolution alone
            // decides success, and only success leads to consumption, removal of Berserk and the
            // claim.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;

                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_success")
                                .withStyle(ChatFormatting.GOLD),
                        false
                );

                // Consume materials ONLY if evolution succeeded
                if (player instanceof ServerPlayer serverPlayer) {
                    // awardStat with a negative amount lowers the statistic. Math.max picks the
                    // smaller of the two subtractions. Example: 60 used with a cost of 50 gives
                    // max(-60, -50) = -50, leaving 10. The deduction is therefore never larger
                    // than the amount recorded.
                    serverPlayer.awardStat(
                            Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()),
                            Math.max(-blazeEssence, -blazeCost)
                    );

                    serverPlayer.awardStat(
                            Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()),
                            Math.max(-holyEssence, -holyCost)
                    );
                }

            } else {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_failed")
                                .withStyle(ChatFormatting.RED),
                        false
                );
            }
        }

        // --- APPLY SKILL TRANSFER & OWNERSHIP (ONLY IF EVOLVED SUCCESSFULLY) ---
        if (evolvedSuccessfully) {
            var currentSkill = (Skill)instance.getSkill();
            // Berserk is forgotten only after a successful evolution. A failed attempt leaves it
            // in place.
            storage.getSkill(BerserkSkill).ifPresent(storage::forgetSkill);
            player.displayClientMessage(
                            Component.translatable("trnightmare.skill.kage.obtainment", BerserkSkill.getName(), currentSkill.getName())
                                    .withStyle(ChatFormatting.DARK_PURPLE),
                            false
            );
            // Mark ownership only after successful evolution
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean fromMouse) {
        // The mode argument is ignored. The result flips on the instance's stored active mode: 1
        // becomes 2, and any other value becomes 1.
        return SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component = switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.berserk.rage");
            case 2 -> Component.translatable("trnightmare.skill.mode.berserk.mad_ogre");
            default -> Component.empty();
        };
        return component;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            // Mode 1 costs 300, mode 2 costs 5000, and any other mode costs nothing.
            case 1 -> 300;
            case 2 -> 5000;
            default -> 0;
        };
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The cooldown can be skipped exactly while Mad Ogre is active, which is the same test
        // canTick uses.
        return this.canTick(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isMastered(entity)) {
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE))) {
                CompoundTag tag = instance.getOrCreateTag();
                // activatedTimes counts ticks spent under Rampage before mastery. A mastery point
                // is added when the count is a multiple of 6, at counts 0, 6, 12 and so on, so one
                // point is earned per six such ticks.
                int time = tag.getInt("activatedTimes");
                if (time % 6 == 0) {
                    this.addMasteryPoint(instance, entity);
                }

                tag.putInt("activatedTimes", time + 1);
            }
        } else {
            // When mastered, this keeps one orb present. Orbs within 32 blocks around the owner's
            // box count, the same range used for detonation.
            List<MadOrbsEntity> orbsList = entity.level().
                    getEntitiesOfClass(MadOrbsEntity.class, entity.getBoundingBox().inflate(32.0), (orb) -> orb.getOwner() == entity);
            if (!orbsList.isEmpty()) {
                return;
            }

            // The orb is summoned on the ticking entity's current level and position, so a lost or
            // detonated orb reappears on the next tick.
            this.summonOrbs(entity, entity.level(), instance);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Only Mad Ogre is removed, and only when present. Rampage and Strengthen are left
        // untouched.
        if (this.canTick(instance, entity)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // All bonuses here apply only while the skill sits in a slot. Otherwise the damage passes
        // through unchanged.
        if (!isInSlot(living)) return true;

        if (TensuraDamageHelper.isFireDamage(source)) {
            // Example: a 5-point fire hit becomes 60.
            amount.set(amount.get() * 12f);
        }

        if (io.github.manasmods.tensura.damage.TensuraDamageHelper.isPhysicalAttack(source)
                && !LegacySkillHelper.outOfMagicule(living, 200.0)) {
            // A physical hit triggers a second, fire-element hit only when outOfMagicule reports
            // false for 200. That hit uses the already adjusted amount and has barrier and
            // resistance bypass levels of 10.
            DamageSource fireSrc = LegacyTensuraDamageSources.elementalAttack("fire", living, false);
            ((TensuraDamageSource) fireSrc).tensura$setBarrierBypassLevel(10.0F);
            ((TensuraDamageSource) fireSrc).tensura$setResistanceBypassLevel(10.0F);
            target.hurt(fireSrc, amount.get());
            // After the extra hit, the target's invulnerability window is set to 10 ticks and its
            // hurt duration is cleared. Black Burn is then applied for 200 ticks at amplifier 1.
            target.invulnerableTime = 10;
            target.hurtDuration = 0;
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 200, 1, false, false, true));
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode){
        Level level = entity.level();
        // Mode 1 toggles Strengthen. Removing it is free and plays a pickup sound, while applying
        // it first checks magicules against the instance.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 1) {
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN))) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5F, 0.5F);
            } else {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                    return;
                }
                // The amplifier is 30 when mastered and 10 otherwise, for 6000 ticks.
                int strength = instance.isMastered(entity) ? 30 : 10;
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 6000, strength, false, false, true));
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_HURT, SoundSource.PLAYERS, 0.5F, 0.5F);
            }

        } else if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE))) {
            // In mode 2 with Mad Ogre absent, the magicule check comes first. A successful press
            // applies Rampage for 600 ticks and Mad Ogre for 12000 ticks at amplifier 8 when
            // mastered or 4 otherwise, then adds 5 mastery points plus the bonus.
            if (LegacySkillHelper.outOfMagicule(entity, instance)) {
                return;
            }
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), 600, 0, false, false));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE), 12000, instance.isMastered(entity) ? 8 : 4, false, false));
            this.addMasteryPoint(instance, entity, 5 + LegacySkillHelper.getBonusMasteryPoint(instance, entity, 5));
            // This 1200-tick cooldown is set only on activation. canIgnoreCoolDown lets it be
            // skipped while Mad Ogre is active.
            SkillInstanceCompat.setCooldownForInstance(instance, 1200);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.PLAYERS, 0.5F, 0.5F);
            // A mastered user gets an orb right away instead of waiting for the next tick.
            if (instance.isMastered(entity)) {
                this.summonOrbs(entity, level, instance);
            }

        } else if (!entity.isUsingItem() && instance.isMastered(entity)) {
            // This branch applies only with Mad Ogre active, the user not using an item and the
            // skill mastered. Orbs are found in the same 32-block inflated box that onTick uses;
            // if none exist, one is summoned.
            List<MadOrbsEntity> list = level.getEntitiesOfClass(MadOrbsEntity.class, entity.getBoundingBox().inflate(32.0), (orb) -> orb.getOwner() == entity);
            if (list.isEmpty()) {
                this.summonOrbs(entity, level, instance);
            } else {
                // Detonate every orb, damaging nearby non-allied entities
                for (MadOrbsEntity orbs : list) {
                    // Each orb deals 350 damage, attributed as indirect magic from the orb and the
                    // owner, to every living target within 4 blocks of its box. The orb is then
                    // discarded.
                    AABB blast = orbs.getBoundingBox().inflate(4.0);
                    for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, blast,
                            t -> t != entity && t.isAlive() && !t.isAlliedTo(entity))) {
                        le.hurt(LegacySkillHelper.sourceWithMP(
                                level.damageSources().indirectMagic(orbs, entity), entity, instance), 350.0f);
                    }
                    orbs.discard();
                }
                entity.swing(InteractionHand.MAIN_HAND, true);
            }

        } else {
            // This branch is reached in mode 2 with Mad Ogre active and either the skill
            // unmastered or an item in use. It ends Rampage and Mad Ogre and sets a 600-tick
            // cooldown.
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAD_OGRE));
            SkillInstanceCompat.setCooldownForInstance(instance, 600);
            level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Creates one orb at the owner's position with the owner set, no gravity, 350 damage, an MP
     * cost taken from the magicule cost for this instance and the skill instance attached. The orb
     * is added to the level and returned.
     */
    public MadOrbsEntity summonOrbs(LivingEntity entity, Level level, ManasSkillInstance instance) {
        MadOrbsEntity orbs = new MadOrbsEntity(level, entity);
        orbs.setOwner(entity);
        orbs.setNoGravity(true);
        orbs.setDamage(350.0F);
        orbs.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        orbs.setSkill(instance);
        orbs.setNoGravity(true);
        orbs.setPos(entity.position());
        level.addFreshEntity(orbs);
        return orbs;
    }
}
