/*
 * Implements an ultimate skill that a player unlocks by evolving a mastered Lust skill, after
 * which its six selectable modes drain, heal, revive, learn and apply effects. onLearnSkill checks
 * that Lust is mastered, compares three essence stat counters against configured costs, runs
 * TRNHelper.ultimateEvolution, and on success takes the essences and forgets Lust. onPressed sends
 * modes 1 to 5 to their own methods, and onHeld runs mode 6 (death2) every tick the key stays
 * down. onSubordinateDeath leaves LingeringSoulEntity objects behind when mobs die while the skill
 * is toggled, and rebirth later turns one of those souls back into a living mob. Modes 4 and 6
 * first need 100 points in the instance tag under the keys that modeLearningId returns.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.uniques.HeavenlyKingSkill;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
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
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.DirewolfEntity;
import com.github.manasmods.tensura.entity.SissieEntity;
import com.github.manasmods.tensura.entity.multipart.EvilCentipedeBody;
import com.github.manasmods.tensura.entity.multipart.TempestSerpentBody;
import com.github.manasmods.tensura.entity.template.HumanoidNPCEntity;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import io.github.Memoires.trmysticism.entity.skill.LingeringSoulEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Registered as SkillType.ULTIMATE. Its per-mode magicule prices come from magiculeCost, and its
 * fixed obtaining cost is 2,500,000 EP.
 */
public class AsmodeusSkill extends Skill {

    /**
     * Stored on the skill object rather than on the per-entity instance, so every learner of this
     * object shares it. It is set only after a successful evolution, and any later learner with a
     * different UUID is then refused.
     */
    private UUID skillOwner = null;
    /**
     * Also shared on the skill object and never set back to false in this code, so the refusal
     * message appears at most once for as long as this object exists.
     */
    private boolean messageSent = false;
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/asmodeus.png");
    }
    public AsmodeusSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public boolean meetEPRequirement(Player entity, double newEP) {
        // With the ULTIMATED_SKILLS gamerule off, no EP amount qualifies, whatever the player
        // owns.
        if(!(entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS))) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // Looks up the Lust skill through the registry by id. An entity that has never learned it
        // gets an empty Optional, so the method returns false.
        ManasSkill survivorSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.LUST.getId());
        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        TensuraEPCapability.getFrom(entity).ifPresent((given) -> {
            ITensuraEPCapability cap = (ITensuraEPCapability)given;
            // After this block majin is true in every case. setMajin(true) is skipped only when
            // chaos and majin both already hold.
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }

        });
        // Syncs right after the possible majin change, before any early return below, so the
        // client sees the flag even when evolution is refused.
        TensuraEPCapability.sync(entity);
        // Temporary copies, instances with negative mastery and non-player learners only receive
        // the majin change above.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player) {
            Player player = (Player) entity;
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill lustSkill = (Skill) UniqueSkills.LUST.get();

            // Once an owner is recorded, another player who gains this skill loses Lust, receives
            // 2,500,000 base magicule in exchange and goes no further. The owner can still pass
            // this check.
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                storage.getSkill(lustSkill).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent((given) -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
                    // Base magicule is raised, then the player capability is synced, and then EP
                    // is recalculated so that the new base counts in the total.
                    cap.setBaseMagicule(cap.getBaseMagicule() + 2_500_000, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                return;
            }

            // The evolution requires mastery of the prerequisite. Without it the method stops
            // here, before any essence is read.
            if (!SkillUtils.isSkillMastered(player, lustSkill)) return;

            // These counts stay at 0 for a Player that is neither a ServerPlayer nor a
            // LocalPlayer, so any positive configured cost then fails the check below.
            int soulEssence = 0;
            int elderEssence = 0;
            int lifeEssence = 0;

            if (player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                // Reads the server-side stat counter for each essence item. Each item acts as the
                // key into the same stat type Stats.f_12982_.
                soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
                elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
            } else if (player instanceof LocalPlayer) {
                LocalPlayer localPlayer = (LocalPlayer) player;
                soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
                elderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()));
            }

            // The three costs come from NightmareUltimateConfig on every call, so a config change
            // applies to the next attempt without a restart.
            int soulCost = NightmareUltimateConfig.INSTANCE.AsmodeusSoulCost.get();
            int elderCost = NightmareUltimateConfig.INSTANCE.AsmodeusElderCost.get();
            int lifeCost = NightmareUltimateConfig.INSTANCE.AsmodeusLifeCost.get();

            boolean hasEnoughSoul = soulEssence >= soulCost;
            boolean hasEnoughElder = elderEssence >= elderCost;
            boolean hasEnoughLife = lifeEssence >= lifeCost;

            boolean evolvedSuccessfully = false;

            // All three counts must reach their costs. For example, 12 soul, 5 elder and 9 life
            // essences against costs 10, 5 and 10 fail on life, and ultimateEvolution is never
            // called.
            if (hasEnoughSoul && hasEnoughElder && hasEnoughLife) {
                List<TensuraSkill> requiredSkills = List.of(lustSkill);

                // Only Lust is passed as the required skill. A false result sends the failure
                // message and leaves the counters untouched.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);

                    // Essences are deducted only on the server. On a LocalPlayer the evolution
                    // message can still appear, but no counter changes.
                    if (player instanceof ServerPlayer) {
                        ServerPlayer serverPlayer = (ServerPlayer) player;
                        // This branch runs only when each count is at least its cost, so Math.max
                        // always picks the negative cost. For example, 12 essences and a cost of
                        // 10 give max(-12, -10) = -10.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.LIFE_ESSENCE.get()), Math.max(-lifeEssence, -lifeCost));
                    }
                } else {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                }
            }

            // Lust is forgotten only after a successful evolution, so a refused or unaffordable
            // attempt leaves the player's Lust intact.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(lustSkill).ifPresent(storage::forgetSkill);
                player.m_5661_(Component.m_237110_("trnightmare.skill.asmodeus.obtainment", lustSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
                // Recording the UUID here arms the ownership check above for every later learner.
                skillOwner = player.m_20148_();
            }
        }
    }


    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling reuses ThoughtAccelerationSkill.onToggle with HeavenlyKingSkill.ACCELERATION,
        // adding that acceleration while toggled on and removing it when toggled off.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
    }

    public int modes() {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Modes wrap around within 1 to 6. Reverse from 1 gives 6, and forward from 6 gives 1.
        if (reverse) {
            return instance.getMode() == 1 ? 6 : instance.getMode() - 1;
        } else {
            return instance.getMode() == 6 ? 1 : instance.getMode() + 1;
        }
    }

    @Override
    public double getObtainingEpCost() {
        return 2500000.0;
    }


    @Override
    public Component getModeName(int mode) {
        MutableComponent name;
        // Any mode outside 1 to 6 gets an empty component instead of a translation key.
        switch (mode) {
            case 1 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.drain");
            case 2 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.invigorate");
            case 3 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.rebirth");
            case 4 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.embracing");
            case 5 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.memory");
            case 6 -> name = Component.m_237115_("trnighmare.skill.mode.asmodeus.death");
            default -> name = Component.m_237119_();
        }
        return name;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            // The tag is created before dispatch so that the modes that read or write instance NBT
            // always find one.
            instance.getOrCreateTag();
            // Mode 6 has no case here and does nothing on a press. It acts only through onHeld.
            switch (instance.getMode()) {
                case 1 -> drain(instance, entity, level);
                case 2 -> invigorate(instance, entity, level);
                case 3 -> rebirth(instance, entity);
                case 4 -> embracing(instance, entity, level);
                case 5 -> memory(instance, entity, level);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            // Only mode 6 does anything while the key is held. The result of death2 is not used,
            // because onHeld returns true on every path.
            switch (instance.getMode()) {
                case 6 -> {
                    death2(instance, entity, heldTicks);
                    return true;
                }
            }
        }
        return true;
    }


    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double result;
        // Per-use prices by mode: drain 100, rebirth 3000, embracing 500 and memory 7500.
        // Invigorate and death cost 0 here, although invigorate still charges per point of health
        // it heals.
        switch (instance.getMode()) {
            case 1 -> result = (double) 100;
            case 3 -> result = (double) 3000;
            case 4 -> result = (double) 500;
            case 5 -> result = (double) 7500;
            case 2 -> result = (double) 0;
            case 6 -> result = (double) 0;
            default -> result = 0;
        }
        return result;
    }

    public String modeLearningId(int mode) {
        String id;
        // The keys for modes 4 and 5 are the same tag entries that embracing and death2 read, so
        // learning points are counted under these names.
        switch (mode) {
            case 4 -> id = "EmbracingDrain";
            case 5 -> id = "DeathBlessing";
            case 1 -> id = "None";
            case 2 -> id = "None";
            case 3 -> id = "None";
            default -> id = "None";
        }
        return id;
    }


    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity) {
        // Negative mastery never bypasses cooldown. Otherwise every mode except 4 and 5 may.
        if (instance.getMastery() < 0) return false;
        return  instance.getMode() != 4 && instance.getMode() != 5;
    }

    public void drain(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance instanceof TensuraSkillInstance) {
            // The magicule check runs again here, as well as in onPressed.
            if (!SkillHelper.outOfMagicule(entity, instance)) {
                this.addMasteryPoint(instance, entity);
                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 5.0, false);
                if (target != null) {
                    if (target instanceof Player) {
                        Player player = (Player)target;
                        // Players for which m_150110_().f_35934_ is true are never drained, and on
                        // that path no cooldown or mastery change follows the early return.
                        if (player.m_150110_().f_35934_)
                            return;
                    }
                    // The cooldown, sound and sparks follow only when this 50,000 drain reports
                    // success. A mastered instance then makes a second drainEnergy call with 0.02
                    // and true.
                    if (SkillHelper.drainEnergy(target, entity, 50000.0, false)) {
                        if (isMastered(instance, entity))
                            SkillHelper.drainEnergy(target, entity, 0.02, true);
                        instance.setCoolDown(2);
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
                    }
                } else {
                    // Without a target the effect is applied to the caster instead
                    if (!entity.m_21023_(NightmareMobEffects.ASMODEUS.get())) {
                        instance.setCoolDown(2);
                        // The self effect lasts 200 ticks, which is 10 seconds at 20 ticks per
                        // second. Its amplifier is 4 when mastered and 2 otherwise, and it is
                        // applied only while the effect is absent, so repeated presses cannot
                        // stack it.
                        entity.m_7292_(new MobEffectInstance(NightmareMobEffects.ASMODEUS.get(), 200, isMastered(instance, entity) ? 4 : 2, false, false, false));
                        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.0F);
                        instance.setCoolDown(2);
                    }
                }
            }
        }
    }

    public void invigorate(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance instanceof TensuraSkillInstance) {
            boolean success;
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 5.0, false);
            // The target branch needs both a target within 5 blocks and entity.m_6144_() to be
            // true. In every other case the caster heals itself.
            if(target != null && entity.m_6144_()) {
                if(target instanceof Animal animal && entity instanceof Player player) {
                    // A player using this on an animal at full health whose m_146764_() is at
                    // least 0 gets m_146762_(0) and m_27595_(player) applied to that animal before
                    // it is healed.
                    if (animal.m_21223_() == animal.m_21233_() && animal.m_146764_() >= 0) {
                        animal.m_146762_(0);
                        animal.m_27595_(player);
                    }
                }
                // The predicate accepts every effect, so all removable effects are offered for
                // removal at this mode's cost, which is 0.
                success = SkillHelper.removePredicateEffect(target, effect -> true, magiculeCost(entity, instance));
                // Healing a target costs 5 magicule per missing health point, or 0 once mastered.
                int cost = instance.isMastered(entity) ? 0 : 5;
                float lackedHealth = target.m_21233_() - target.m_21223_();
                // Asks for the full healing price. A positive return means only part of it could
                // be paid, and the heal is reduced to match what was paid.
                double lackedMagicule = SkillHelper.outOfMagiculeStillConsume(entity, (int) (lackedHealth * cost));
                // For example, 8 missing health at 10 per point asks for 80. If 30 is returned as
                // lacking, the heal becomes 8 - 30 / 10 = 5.
                if (lackedMagicule > 0.0)
                    lackedHealth = (float) (lackedHealth - lackedMagicule / cost);
                // lackedHealth may be 0 at full health. In that case success depends only on
                // whether an effect was removed.
                target.m_5634_(lackedHealth);

                success = success || lackedHealth > 0.0f;
                if (success)
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)ParticleTypes.f_123750_, 1.0);
            } else {
                success = SkillHelper.removePredicateEffect(entity, effect -> true, magiculeCost(entity, instance));
                // Self-healing costs 10 magicule per point, or 5 once mastered, twice the rate of
                // healing a target.
                int cost = instance.isMastered(entity) ? 5 : 10;
                float lackedHealth = entity.m_21233_() - entity.m_21223_();
                double lackedMagicule = SkillHelper.outOfMagiculeStillConsume(entity, (int)(lackedHealth * cost));
                if (lackedMagicule > 0.0) lackedHealth = (float)(lackedHealth - lackedMagicule / cost);
                entity.m_5634_(lackedHealth);
                success = success || lackedHealth > 0.0F;
                if (success) {
                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) ParticleTypes.f_123750_, 1.0);
                }
            }
            if (success) {
                addMasteryPoint(instance, entity);
                // The cooldown is 5 when mastered and 3 otherwise. Mastery, the swing and the
                // sound are granted only when an effect was removed or health was restored.
                instance.setCoolDown(instance.isMastered(entity) ? 5 : 3);
                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    public void rebirth(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            Player player = (Player) entity;

            // Searches up to 20 blocks for a LingeringSoulEntity, usually one left by
            // onSubordinateDeath. It must pass m_6084_() and still hold its saved mob data.
            LingeringSoulEntity soul = SkillHelper.getTargetingEntity(LingeringSoulEntity.class, entity, 20.0D, 0, true);
            if (soul == null || !soul.m_6084_() || !soul.hasOriginalMobData()) {
                player.m_5661_(Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.no_valid_soul").m_130940_(ChatFormatting.RED), true);
                return;
            }

            CompoundTag mobData = soul.getOriginalMobData();
            // Without an "id" entry the saved tag cannot name the entity type to rebuild, so the
            // method stops before any magicule is spent.
            if (!mobData.m_128441_("id")) {
                player.m_5661_(Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.invalid_data").m_130940_(ChatFormatting.RED), false);
                return;
            }

            Level level = player.m_9236_();
            // This first copy is built only to read its EP for the price and is never added to the
            // level.
            LivingEntity dummyEntity = (LivingEntity) EntityType.m_20645_(mobData, level, e -> e);
            if (dummyEntity == null) {
                System.out.println("Failed to load dummy entity for EP calculation.");
                return;
            }

            // The price equals the soul's EP. For example, 40,000 EP against 50,000 magicule
            // leaves 10,000, while having exactly the price is enough.
            double cost = TensuraEPCapability.getEP(dummyEntity);
            double current = TensuraPlayerCapability.getMagicule(player);
            if (current < cost) {
                player.m_5661_(Component.m_237115_("trmysticism.skill.mode.sephirot.life_domination.not_enough_magicule").m_130940_(ChatFormatting.RED), false);
                return;
            }

            // Consume magicule
            TensuraPlayerCapability.setMagicule(player, current - cost);
            // The magicule is deducted and synced before the second copy is built, so it is
            // already spent if that build returns null.
            TensuraPlayerCapability.sync(player);

            // Revive entity
            LivingEntity revived = (LivingEntity) EntityType.m_20645_(mobData, level, e -> e);
            // A second copy is built from the same tag to be spawned, separate from the one used
            // for pricing.
            if (revived != null) {
                // The revived mob starts at one tenth of its maximum health. For example, a mob
                // with 40 maximum health comes back with 4.
                revived.m_21153_(revived.m_21233_() / 10.0F);

                level.m_5594_(null, revived.m_20183_(), SoundEvents.f_12404_, SoundSource.NEUTRAL, 2.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(revived, ParticleTypes.f_123746_, 2.0);

                // Add beneficial effects
                revived.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
                revived.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 3));
                revived.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 200, 5));
                revived.m_7292_(new MobEffectInstance(TensuraMobEffects.INSPIRATION.get(), 200, 2));

                CompoundTag revivedData = revived.getPersistentData();

                // Flags are stored on the revived entity's persistent data
                revivedData.m_128379_("no_skill_plunder", true);
                // These three persistent flags travel with the revived entity, so other code that
                // reads its persistent data can recognise it by them.
                revivedData.m_128379_("no_max_ep_plunder", true);
                revivedData.m_128379_("no_current_ep_drain", true);

                // Strip inventory and equipment from the revived entity
                clearInventory(revived);

                level.m_7967_(revived);

                // Cooldown is 20 when mastered and 60 otherwise. It is set only after the revived
                // entity has been added.
                instance.setCoolDown(instance.isMastered(player) ? 20 : 60);

                // Remove the LingeringSoulEntity completely
                if (!level.f_46443_) {
                    soul.m_146870_();
                }

                player.m_5661_(
                        Component.m_237110_("trmysticism.skill.mode.sephirot.life_domination.subordinate_revived", revived.m_5446_())
                                .m_130940_(ChatFormatting.GREEN),
                        false
                );

                // Mastery is granted only on a successful revival. The early-return paths above
                // grant nothing.
                instance.addMasteryPoint(entity);
            } else {
                System.out.println("Failed to revive entity from mobData: " + mobData);
            }
        }
    }

    public void embracing(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance instanceof TensuraSkillInstance) {
            if (!SkillHelper.outOfMagicule(entity, instance)) {
                CompoundTag tag = instance.getOrCreateTag();
                // A missing key reads as 0, so a new instance starts learning from zero.
                int learnPoint = tag.m_128451_("EmbracingDrain");
                if (learnPoint < 100) {
                    // Each press while under 100 adds points and returns. For example, 95 plus 10
                    // earned gives 105, which unlocks the mode on the next press.
                    tag.m_128405_("EmbracingDrain", learnPoint + SkillUtils.getEarningLearnPoint(instance, entity, true));
                    if (entity instanceof Player) {
                        Player player = (Player) entity;
                        if (tag.m_128451_("EmbracingDrain") >= 100)
                            player.m_5661_(Component.m_237110_("tensura.skill.acquire_learning", new Object[]{getModeName(4)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
                        else {
                            // Cooldown and the learning-failure penalty apply only on presses that
                            // still leave the total under 100, and only when the caster is a
                            // Player.
                            instance.setCoolDown(10);
                            SkillUtils.learningFailPenalty(entity);
                            player.m_5661_(Component.m_237110_("tensura.skill.learn_points_added", new Object[]{getModeName(4)}).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GREEN)), true);
                        }
                        player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                    // Marked dirty so that the updated tag is saved and synced. The learning press
                    // returns here without draining anything.
                    instance.markDirty();
                    return;
                }
                // Once learned, the mode reaches only 3 blocks, shorter than drain's 5.
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 3.0, false);
                if (target == null)
                    return;
                if (target instanceof Player) {
                    Player player = (Player)target;
                    if (player.m_150110_().f_35934_)
                        return;
                }
                if (SkillHelper.outOfMagicule(entity, instance))
                    return;
                this.addMasteryPoint(instance, entity);
                // Amplifier is 1 when mastered and 0 otherwise, and the same ASMODEUSD values go
                // to both target and caster.
                int embrace = instance.isMastered(entity) ? 1 : 0;
                SkillHelper.checkThenAddEffectSource(target, entity, NightmareMobEffects.ASMODEUSD.get(), 10, embrace);
                SkillHelper.checkThenAddEffectSource(entity, entity, NightmareMobEffects.ASMODEUSD.get(), 10, embrace);
                level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12053_, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }
    }

    public void memory(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // Memory reaches 8 blocks. A missing target or a missing skill storage ends the call with
        // no cooldown set.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null) return;

        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        if (targetStorage == null) return;

        if (target instanceof Player) {
            Player player = (Player)target;
            if (player.m_150110_().f_35934_) return;
        }

        // Only skills that are instances of Skill are checked. Any other ManasSkill in the storage
        // never counts as ultimate.
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

        if (hasUltimateSkill) {
            // A target holding an ultimate is drained by 1,000,000, gets ASMODEUS at amplifier 1
            // and a 10-length ANTI_SKILL, and is then given 500,000 back.
            SkillHelper.drainEnergy(target, entity, 1_000_000.0f, false);
            SkillHelper.checkThenAddEffectSource(target, entity, NightmareMobEffects.ASMODEUS.get(), 300, 1, false, false, false, true);
            SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.ANTI_SKILL.get(), 10, 1, false, false, false, true);
            // restoreEnergy gives MP to the target, not the caster, and only when the target is a
            // Player.
            restoreEnergy(target, entity, 500_000f);
            // Both branches set the same 300 cooldown, which is why mode 5 cannot ignore cooldown.
            instance.setCoolDown(300);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.BLACK_LIGHTNING_EFFECT.get(), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.DARK_RED_LIGHTNING_SPARK.get(), 1.0);
        } else {
            // Without an ultimate, the target is drained by Float.MAX_VALUE, gets a 30-length
            // ANTI_SKILL and ASMODEUS at amplifier 5, and a player target is then given 2,500,000
            // MP.
            SkillHelper.drainEnergy(target, entity, Float.MAX_VALUE, false);
            SkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.ANTI_SKILL.get(), 30, 1, false, false, false, true);
            SkillHelper.checkThenAddEffectSource(target, entity, NightmareMobEffects.ASMODEUS.get(), 300, 5, false, false, false, true);
            restoreEnergy(target, entity, 2_500_000f);
            instance.setCoolDown(300);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123790_, 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.0);
        }
    }

    // Death blessing aura while the skill is held
    public boolean death2(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // The aura does nothing until the DeathBlessing tag reaches 100, and returns false until
        // then.
        if (instance.getOrCreateTag().m_128451_("DeathBlessing") >= 100) {
            // Magicule is checked once every 20 ticks, on multiples of 20 including tick 0.
            // Running out stops the aura for that tick.
            if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(entity, instance))
                return false;
            // One mastery point per full 200 ticks held, skipping tick 0.
            if (heldTicks % 200 == 0 && heldTicks > 0) {
                addMasteryPoint(instance, entity);
            }

            // The sound plays on every held tick and is not limited to the intervals below.
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);

            // The effect packet goes every 10 ticks to clients tracking the caster and to the
            // caster itself.
            if (heldTicks % 10 == 0)
                TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                        new RequestFxSpawningPacket(
                                new ResourceLocation("tensura:death_blessing"), entity.m_19879_(), 0.0, 1.0, 0.0, true));

            // Collects living entities within 7 blocks of the caster's box, leaving out the caster
            // and those for which m_7307_(entity) holds or m_6084_() is false.
            List<LivingEntity> list = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(7.0), livingEntity -> (livingEntity != entity && !livingEntity.m_7307_((Entity)entity) && livingEntity.m_6084_()));
            // Damage happens only on multiples of 100 ticks after the start, and only if anyone is
            // inside the box.
            if (!list.isEmpty() && heldTicks > 0 && heldTicks % 100 == 0) {
                double ownerEP = TensuraEPCapability.getEP(entity);
                for (LivingEntity living : list) {
                    if (living instanceof Player) {
                        Player player = (Player)living;
                        if (player.m_150110_().f_35934_)
                            continue;
                    }
                    double targetEP = TensuraEPCapability.getEP(living);
                    // Ratio of target EP to caster EP. If the caster has 0 EP the ratio is
                    // infinite or NaN, which fails both thresholds and takes the 5% path.
                    double difference = targetEP / ownerEP;

                    // Targets with at most half the caster's EP take ten times their maximum
                    // health in damage. If the hit lands, the caster gains 75% of their EP as MP
                    // and 25% as AP.
                    if(difference <= 0.5) {
                        // The EP reward depends only on the damage call reporting success, and no
                        // EP is taken from the target on this path.
                        if(living.m_6469_(sourceWithMP(TensuraDamageSources.deathBless(entity), entity, instance), (float) (living.m_21233_() * 10))) {
                            SkillHelper.gainMP(entity, targetEP * 0.75, false);
                            SkillHelper.gainAP(entity, targetEP * 0.25, false);
                        }
                        continue;
                    }

                    // Stronger targets take half their maximum health. For example, an owner with
                    // 1,000,000 EP and a target with 600,000 gives a ratio of 0.6, so epGain is
                    // 150,000, split into 112,500 MP and 37,500 AP.
                    if(living.m_6469_(sourceWithMP(TensuraDamageSources.deathBless(entity), entity, instance), (float) (living.m_21233_() / 2))) {
                        double epGain;
                        // Ratios above 0.75 yield only 5% of the target's EP.
                        if (difference <= 0.75)
                            epGain = targetEP * 0.25;
                        else
                            epGain = targetEP * 0.05;
                        // The target's stats are reduced only if it survived the hit, but the
                        // caster gains epGain either way.
                        if (living.m_6084_())
                            reduceStat(living, epGain, entity);
                        SkillHelper.gainMP(entity, epGain * 0.75, false);
                        SkillHelper.gainAP(entity, epGain * 0.25, false);
                    }
                }
            } else if (entity instanceof Player) {
                Player player = (Player)entity;
                // Integer division groups the held time into 100-tick steps. For example, 250
                // ticks gives 3 + 2 * 5 = 13, shown beside 250 / 20 = 12 held seconds.
                int seconds = 3 + heldTicks / 100 * 5;
                player.m_5661_(Component.m_237110_("tensura.skill.time_held.max", new Object[] { Integer.valueOf(heldTicks / 20), Integer.valueOf(seconds) }).m_130948_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), true);
            }
            return true;
        }
        return false;
    }

    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent e) {
        // Souls are left only while the skill is toggled on.
        if (instance.isToggled()) {
            LivingEntity originalEntity = e.getEntity();

            // Only Mob deaths within 30 blocks of the owner count, and both clone entity types are
            // excluded.
            if (originalEntity instanceof Mob && !(originalEntity.m_20270_(owner) > 30.0F) &&
                    !originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_DEFAULT) &&
                    !originalEntity.m_6095_().equals(TensuraEntityTypes.CLONE_SLIM)) {

                Level level = owner.m_9236_();
                // Entities are spawned only on a ServerLevel, never on the client.
                if (level instanceof ServerLevel) {
                    ServerLevel serverLevel = (ServerLevel) level;

                    try {
                        LingeringSoulEntity soul = new LingeringSoulEntity(level, originalEntity.m_20183_());
                        soul.setOriginalMobData(originalEntity);
                        // A fresh random UUID is given so that the soul's own id is not taken from
                        // the dead mob.
                        soul.m_20084_(UUID.randomUUID());

                        // A false result from adding the soul is turned into an exception, so it
                        // reaches the catch below.
                        boolean added = serverLevel.m_7967_(soul);

                        if (!added) {
                            throw new RuntimeException("Failed to add LingeringSoulEntity to the server");
                        }

                        if (owner instanceof Player) {
                            Player player = (Player) owner;
                            player.m_5661_(Component.m_237110_("trmysticism.skill.mode.sephirot.life_domination.lingering_soul_spawned", originalEntity.m_7755_())
                                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.DARK_PURPLE)), false);
                        }
                    } catch (Exception ex) {
                        // Failures are only logged. The death event continues, and the owner gets
                        // no message.
                        System.err.println("Error spawning LingeringSoulEntity: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void clearInventory(LivingEntity revivedEntity) {
        // Each listed entity type has its own inventory field, so each one is cleared separately.
        // Other types only have their hand and armor slots reset below.
        if (revivedEntity instanceof HumanoidNPCEntity) {
            HumanoidNPCEntity humanoidNPCEntity = (HumanoidNPCEntity) revivedEntity;
            humanoidNPCEntity.inventory.m_6211_();
        } else if (revivedEntity instanceof DirewolfEntity) {
            DirewolfEntity direwolf = (DirewolfEntity) revivedEntity;
            direwolf.inventory.m_6211_();
        } else if (revivedEntity instanceof SissieEntity) {
            SissieEntity sissie = (SissieEntity) revivedEntity;
            sissie.inventory.m_6211_();
        } else if (revivedEntity instanceof EvilCentipedeBody) {
            EvilCentipedeBody evilCentipede = (EvilCentipedeBody) revivedEntity;
            evilCentipede.inventory.m_6211_();
        } else if (revivedEntity instanceof TempestSerpentBody) {
            TempestSerpentBody tempestSerpent = (TempestSerpentBody) revivedEntity;
            tempestSerpent.inventory.m_6211_();
        }

        // Both hands get a fresh stack of Items.f_41852_.
        revivedEntity.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41852_));
        revivedEntity.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_41852_));

        // Only slots whose type is ARMOR are reset. Hand slots were already handled above.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                revivedEntity.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
    public static void restoreEnergy(LivingEntity target, LivingEntity entity, float amount) {
        // Only players gain MP, and non-player targets get nothing back.
        if(target instanceof Player player) {
            SkillHelper.gainMP(player, amount, false);
        }
    }

    private void reduceStat(LivingEntity target, double amount, LivingEntity attacker) {
        // Non-players lose EP through SkillHelper.reduceEP, while players lose magicule and aura
        // directly.
        if (!(target instanceof Player)) SkillHelper.reduceEP(target, attacker, amount, false);
        else {
            Player playerTarget = (Player)target;
            TensuraPlayerCapability.getFrom(playerTarget).ifPresent(given -> {
                ITensuraPlayerCapability cap = (ITensuraPlayerCapability)given;
                // Splits the loss 75/25 between magicule and aura. For example, an amount of 100
                // removes 75 magicule and 25 aura, and the sync after this block sends the change
                // to the client.
                cap.setMagicule(cap.getMagicule() - amount * 0.75);
                cap.setAura(cap.getAura() - amount * 0.25);
            });
            TensuraPlayerCapability.sync((Player)target);
        }
    }
}
