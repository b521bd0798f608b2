/*
 * Implements an ultimate skill with nine pressable modes, a passive aura and damage hooks, limited
 * to one owner through the god-class helpers. Learning goes through the event overload of
 * onLearnSkill, which checks ownership, consumes essence stats and the two predecessor skills, and
 * records the owner. onPressed dispatches on the instance mode to one private routine per mode,
 * each setting its own cooldown and most awarding mastery. State is kept in the skill instance tag
 * (stored damage, counter flag), the entity's persistent data (remaining barrier points) and
 * attribute modifiers keyed by the two UUID constants. onTick, onBeingDamaged and onDamageEntity
 * act passively: damage taken is stored and healed back on the next tick, nearby creatures are
 * debuffed, and some damage types are multiplied.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.handler.GodClassSkillHandler;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.util.NightmareHelper;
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
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.ability.skill.unique.CookSkill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.smithing.ISmithingCapability;
import com.github.manasmods.tensura.capability.smithing.SmithingCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.item.templates.custom.SmithingSchematicItem;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import io.github.Memoires.trmysticism.ability.skill.ultimate.SusanooSkill;
import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;
import io.github.Memoires.trmysticism.util.TimerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class CthulhuSkill extends Skill {
    /**
     * Modifier id on the BARRIER attribute. activateBarrier adds and removes the modifier by this
     * id, and onLivingHurt ignores any entity lacking a modifier with it, even if the points tag
     * is present.
     */
    public static final UUID CTHULHU_BARRIER = UUID.fromString("f14ab7a1-8213-443a-a8b7-2c82e4f4211c");
    /**
     * One id shared by the counter's attack-speed and attack-damage modifiers; they sit on
     * different attributes, so they don't collide, and the timer callback removes both by this id.
     */
    protected static final UUID COUNTERINGCHU = UUID.fromString("7469ab52-812e-4f4b-870f-79d0f3da9999");

    private UUID skillOwner = null;
    private boolean isCthuBoosted = false;


    public CthulhuSkill() {super(SkillType.ULTIMATE);}

    /**
     * Persistent-data key for the barrier points still left. The attribute modifier keeps its full
     * amount while this value counts down, so only this tag tracks what remains.
     */
    private static final String BARRIER_TAG = "cthulhu_barrier_points";

    /**
     * EP needed to obtain the skill: 15,500,000.
     */
    @Override
    public double getObtainingEpCost() {
        return 15500000L;
    }

    public double onLearnSkill(Player player, LivingEntity target) {
        if (target instanceof Player)
            SmithingCapability.getFrom(player).ifPresent(capability -> {
                // Auto unlocks all forgeable schems
                ISmithingCapability cap = capability;
                for (Item item : ForgeRegistries.ITEMS) {
                    if (item instanceof SmithingSchematicItem schematic) {
                        ItemStack schemStack = new ItemStack(schematic);
                        // The hasSchematic check skips schematics already held, so repeated learns
                        // do not unlock anything twice.
                        if (!cap.hasSchematic(item)) cap.unlockSchematic(schemStack);
                    }
                }
                SmithingCapability.sync(player);
                if (player instanceof ServerPlayer serverPlayer)
                    TensuraAdvancementsHelper.grant((ServerPlayer)serverPlayer, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
            });
        return 0;
    }

    /**
     * Only the recorded god-class owner may interact with the skill.
     */
    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        return TRNHelper.GodClassUtils.isOwner(instance, entity);
    }

    /**
     * Slotting is refused whenever the god-class handler lists the instance's skill.
     */
    public boolean canBeSlotted(ManasSkillInstance instance) {
        return !GodClassSkillHandler.isGodClassSkill(instance.getSkill());
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Non-owners get a message and return before the acceleration and super call, so none of
        // the toggle-on effects apply to them.
        if (!TRNHelper.GodClassUtils.isOwner(instance, entity)) {
            entity.m_213846_(Component.m_237113_("You are not chosen to wield this God-Class Skill."));
            return;
        }

        // Uses ProvidenceSkill's acceleration id, so this skill and that one write the same
        // thought-acceleration modifier.
        ThoughtAccelerationSkill.onToggle(instance, entity, ProvidenceSkill.ACCELERATION, true);
        isCthuBoosted = true;
        super.onToggleOn(instance, entity);
    }

    /**
     * Removes the acceleration added in onToggleOn under the same Providence id and clears the
     * boost flag.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ProvidenceSkill.ACCELERATION, false);
        isCthuBoosted = false;
    }

    @Override
    public ResourceLocation getSkillIcon(){
        return new ResourceLocation("trnightmare", "textures/skill/cthulhu.png");
    }

    /**
     * EP-based learning needs the GOD_SKILLS gamerule and both Gabriel and Leviathan mastered; a
     * skill the player lacks maps to false through orElse, so either one missing fails. newEP is
     * not read.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.GOD_SKILLS)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill GabrielSkill = SkillAPI.getSkillRegistry().getValue(UltimateSkills.GABRIEL.getId());
        ManasSkill LeviathanSkill = SkillAPI.getSkillRegistry().getValue(UltimateSkills.LEVIATHAN.getId());
        return storage.getSkill(GabrielSkill).map(inst -> inst.isMastered(entity)).orElse(false) &&
                storage.getSkill(LeviathanSkill).map(inst -> inst.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary copies and non-players return at once, so they get the skill
        // without any of the god-class checks below.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;

        ResourceLocation skillId = instance.getSkillId();
        Level level = entity.m_9236_();

        // Casts the level to ServerLevel, so this path must run on the server. The ownership check
        // comes first, so a skill held by someone else is refused before any predecessor skill is
        // touched.
        if (TRNHelper.GodClassUtils.isTakenByOther(skillId, player.m_20148_(), (ServerLevel) level)) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("trnightmare.skill.godclass.limit_reached").m_130940_(ChatFormatting.RED), false);
            return;
        }
        
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill gabrielSkill = UltimateSkills.GABRIEL.get();
        Skill leviathanSkill = UltimateSkills.LEVIATHAN.get();
        
        // When the helper refuses, both predecessors are forgotten and the player gets 55,500,000
        // base magicule before the learn is cancelled.
        if (!TRNHelper.GodClassUtils.canLearnGodClassSkill(player, skillId)) {
            storage.getSkill(gabrielSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(leviathanSkill).ifPresent(storage::forgetSkill);

            TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                ITensuraPlayerCapability cap = capability;
                // Sync and the EP update follow the change so the client and the EP capability see
                // the new base value.
                cap.setBaseMagicule(cap.getBaseMagicule() + 55500000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
            event.setCanceled(true);
            return;
        }
        
        // Evolution requires both Gabriel and Leviathan to be mastered
        if (!SkillUtils.isSkillMastered(player, gabrielSkill) || !SkillUtils.isSkillMastered(player, leviathanSkill)) {
            // Returning here does not cancel the event: the learn goes ahead, but no evolution,
            // essence cost or owner registration happens.
            return;
        }
        
        // Evo Behavior
        
        int holyEssence = 0;
        // Essence counts come from the server player's item stats; for any other player object
        // they stay 0, so the essence check fails unless every configured cost is 0 or less.
        int soulEssence = 0;
        int elderEssence = 0;
        int enderEssence = 0;

        if (player instanceof ServerPlayer serverPlayer) {
            holyEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()));
            soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
            enderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ENDER_ESSENCE.get()));
        }
        
        // All four costs are read from config on each call.
        int holyCost = NightmareUltimateConfig.INSTANCE.CthulhuHolyCost.get();
        int soulCost = NightmareUltimateConfig.INSTANCE.CthulhuSoulCost.get();
        int elderCost = NightmareUltimateConfig.INSTANCE.CthulhuElderCost.get();
        int enderCost = NightmareUltimateConfig.INSTANCE.CthulhuEnderCost.get();

        // Every stat must reach its cost; e.g. holy 12 against cost 10 passes, but holy 9 fails
        // the whole check.
        boolean hasAllEssence = holyEssence >= holyCost &&
                                soulEssence >= soulCost &&
                                elderEssence >= elderCost &&
                                enderEssence >= enderCost;
                                
        boolean evolvedSuccessfully = false;

        if (hasAllEssence) {
            List<TensuraSkill> requiredSkills = List.of(gabrielSkill, leviathanSkill);
            // ultimateEvolution decides success from the two required skills; essence is taken
            // only when it returns true.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);

                if (player instanceof ServerPlayer serverPlayer) {
                    // Lowers each stat by its cost: Math.max(-have, -cost) cannot fall below
                    // -have, and since have is at least cost here it gives -cost, e.g. have 12 and
                    // cost 10 give -10, leaving 2.
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                    serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ENDER_ESSENCE.get()), Math.max(-enderEssence, -enderCost));
                }
            }
            else {
                player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
            }
        }

        // Only a successful evolution removes Gabriel and Leviathan and records the owner; a
        // failed or unaffordable one leaves both skills and all essence in place.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(gabrielSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(leviathanSkill).ifPresent(storage::forgetSkill);

            player.m_5661_(Component.m_237110_("trnightmare.skill.upgrade_success_cthulhu", gabrielSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);

            if (player instanceof ServerPlayer serverPlayer) {
                // Records skillId against the player's UUID in the level's god-class handler.
                GodClassSkillHandler.get(serverPlayer.f_19853_).addSkill(skillId, serverPlayer.m_20148_());
            }
        }
    }

    /**
     * Nine modes, numbered 1 to 9 to match getModeName and onPressed.
     */
    public int modes() {
        return 9;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // Wraps around 1..9: forward from 9 gives 1, reverse from 1 gives 9. An out-of-range mode
        // such as 0 goes to 1 forward and 9 in reverse.
        return reverse ? (mode <= 1 ? 9 : mode - 1) : (mode >= 9 ? 1 : mode + 1);
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.fixation_core");
            case 2 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.eldritch_drain");
            case 3 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.pulse");
            case 4 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.barrier");
            case 5 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.whiteout");
            case 6 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.world");
            case 7 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.counter");
            case 8 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.mirror");
            case 9 -> Component.m_237115_("trnightmare.skill.modes.cthulhu.misfortune");
            // Any other mode number yields an empty name.
            default -> Component.m_237119_();
         };
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        // This magicule check runs before dispatch, so an empty pool blocks every mode; the
        // eldritch drain mode runs the check again inside.
        if(SkillHelper.outOfMagicule(entity, instance)) return;
        Level level = player.f_19853_;

        switch (instance.getMode()) {
            case 1 -> activateFixation(entity, instance, level);
            case 2 -> activateEldritchDrain(entity, instance);
            case 3 -> activateAbyssPulse(entity, instance, level);
            case 4 -> activateBarrier(entity, instance);
            case 5 -> whiteout(instance, entity);
            case 6 -> {
                // Mode 6 needs a server player in a server level; otherwise the press does
                // nothing, not even a cooldown.
                if (entity instanceof ServerPlayer serverPlayer && entity.f_19853_ instanceof ServerLevel serverLevel) {
                    world(instance, serverPlayer, serverLevel);
                }
            }
            case 7 -> counter(instance, entity);
            case 8 -> mirror(instance, entity);
            case 9 -> misfortune(instance, entity);
        }
    }

    private void activateFixation(LivingEntity entity, ManasSkillInstance instance, Level level) {
        // The caster gets the core effect for 420 ticks with particles and icon hidden, while
        // every other living entity within 30 blocks of its box, allies included, gets TIMESTOP
        // for the same time. Cooldown is 80 when mastered, else 120.
        entity.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP_CORE.get(), 420, 1, false, false, false));

        for (Entity target : level.m_6249_(entity, entity.m_20191_().m_82400_(30.0), e -> e instanceof LivingEntity && e != entity)) {
            ((LivingEntity) target).m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), 420, 1));
        }

        instance.setCoolDown(instance.isMastered(entity) ? 80 : 120);
    }

    /**
     * Non-player targets give up all of targetEP. For players with more EP than the user, the gap
     * is taken, halved when nextFloat is 0.4 or more (60% of rolls), then capped at the config
     * maximum; e.g. user 100, target 300 gives 100 or 200. Otherwise a share is taken: 40%, or 55%
     * when mastered, so target 100 gives 40 or 55.
     */
    private double calculateDrainAmount(double userEP, double targetEP, boolean isMastered, RandomSource random, boolean isPlayer) {
        if (!isPlayer) return targetEP;

        if (targetEP > userEP) {
            double rawDiff;
            if (random.m_188501_() >= 0.4) {
                rawDiff = (targetEP - userEP) / 2.0;
            } else {
                rawDiff = targetEP - userEP;
            }
            return Math.min(rawDiff, TensuraConfig.INSTANCE.skillsConfig.maximumEPSteal.get());
        } else {
            return targetEP * (isMastered ? 0.55 : 0.4);
        }
    }

    private void activateEldritchDrain(LivingEntity entity, ManasSkillInstance instance) {
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        Level level = entity.f_19853_;
        // Looks for a target within 5 blocks; a missing or dead target only produces a message,
        // and only for a player caster.
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 5.0, false);

        if(target == null || !target.m_6084_()){
        if(entity instanceof Player player)
            player.m_213846_(Component.m_237115_("tensura.targeting.not_targeted").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)));
        return;}
        // Prevent manipulating godlike beings in creative evaporating them
        if (target instanceof Player player && player.m_150110_().f_35934_) return;

        double userEP = TensuraEPCapability.getEP(entity);
        // targetEP is the gain SkillUtils computes for this caster and target pair, while userEP
        // is the caster's own EP.
        double targetEP = SkillUtils.getEPGain(target, entity);

        // Make npc drains simpler
        boolean isPlayer = target instanceof Player;

        double diff = calculateDrainAmount(userEP, targetEP, instance.isMastered(entity), target.m_217043_(), isPlayer);
        // Clamped so a negative result can never turn into negative gains or added EP for the
        // target.
        diff = Math.max(0, diff);

        // Mastery and the hurt mark are applied before the gamerule check, so they still happen
        // when EP stealing is off, and in that case no cooldown is set.
        addMasteryPoint(instance, entity);
        DamageSourceHelper.markHurt(target, entity);

        if (!TensuraGameRules.canEpSteal(level)) return;

        if (target instanceof Player playerTarget) {
            // Player targets: the caster gains diff/2 max MP and diff/3.5 MP and AP, e.g. diff 100
            // gives 50, about 28.6 and about 28.6. The target loses diff/2 from base and current
            // magicule and aura, each floored at 0.
            SkillHelper.gainMaxMP(entity, diff / 2.0);
            SkillHelper.gainMP(entity, diff / 3.5, false);
            SkillHelper.gainAP(entity, diff / 3.5, false);

            final double half = diff / 2.0;
            TensuraPlayerCapability.getFrom(playerTarget).ifPresent(capability -> {
                ITensuraPlayerCapability cap = capability;
                cap.setBaseMagicule(Math.max(0, cap.getBaseMagicule() - half), playerTarget);
                cap.setBaseAura(Math.max(0, cap.getBaseAura() - half), playerTarget);
                cap.setMagicule(Math.max(0, cap.getMagicule() - half));
                cap.setAura(Math.max(0, cap.getAura() - half));
            });
            TensuraPlayerCapability.sync(playerTarget);

            target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 200, 9));
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.CTHULHUDRAIN.get(), 200, 9));
            // Player drains use the shorter cooldown: 10 when mastered, 30 otherwise.
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 30);


        }
        else {
            // Entity types tagged NO_EP_PLUNDER stop here with no cooldown, sound or particles,
            // though mastery was already awarded.
            if (target.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_EP_PLUNDER)) {
                return;}
            // Non-player gains: diff/1.333 max MP and diff/2 MP and AP, e.g. diff 100 gives about
            // 75, 50 and 50; the target's EP is then lowered by the full diff, floored at 0.
            SkillHelper.gainMaxMP(entity, diff / 1.3329999446868896);
            SkillHelper.gainMP(entity, diff / 2.0, false);
            SkillHelper.gainAP(entity, diff / 2.0, false);

            final double finalDiff = diff;
            TensuraEPCapability.getFrom(target).ifPresent(capability -> {
                ITensuraEPCapability cap = capability;
                cap.setEP(target, Math.max(0, cap.getEP() - finalDiff));
            });
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 200, 5));
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.CTHULHUDRAIN.get(), 200, 10));
            instance.setCoolDown(instance.isMastered(entity) ? 45 : 60);
        }

        entity.m_21011_(InteractionHand.MAIN_HAND, true);

        level.m_6263_(null,
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS,
                1.0F, 1.0F
        );

        // Particles spawn around the target, not the caster.
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123748_, 1.0D);
    }

    private void activateAbyssPulse(LivingEntity entity, ManasSkillInstance instance, Level level) {
        // Hits every living non-allied entity other than the caster within 30 blocks with eight
        // effects for 420 ticks, at amplifier 9 when mastered and 4 otherwise.
        int amplifier = instance.isMastered(entity) ? 9 : 4;
        int duration = 420;
        double radius = 30.0;

        AABB area = entity.m_20191_().m_82400_(radius);

        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, candidate -> candidate.m_6084_() && !candidate.m_7306_(entity) && !candidate.m_7307_(entity));

        // Sound and particles play only when something was hit, but cooldown (20 mastered, 35
        // otherwise) and mastery apply either way.
        if (!targets.isEmpty()) {
            for (LivingEntity target : targets) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.SPATIAL_BLOCKADE.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.ANTI_SKILL.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.ENERGY_BLOCKADE.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MAGIC_INTERFERENCE.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.MAGICULE_POISON.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(NightmareMobEffects.CTHULHUDRAIN.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), duration, amplifier));
                target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), duration, amplifier));
            }
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 0.75F);

            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123813_, 1.5D);

            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123799_, 1.2F);
        }

        instance.setCoolDown(instance.isMastered(entity) ? 20 : 35);
        instance.addMasteryPoint(entity);
    }

    // <-------Handling The Actual Barrier Points Effect-------->

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        // Lets barrier points soak damage before it lands. Acts only when the entity has both the
        // CTHULHU_BARRIER modifier and the points tag; with absorbRatio 1 each point blocks one
        // damage. E.g. 400 points and a 30 hit: 30 absorbed, 370 left, damage 0. 10 points and a
        // 30 hit: 10 absorbed, damage 20, barrier ends.
        LivingEntity entity = event.getEntity();
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());

        // Ward stealing (or the unlawful sort of getting a barrier) won't work
        if (attr == null || attr.m_22111_(CTHULHU_BARRIER) == null) return;

        // Only barriers created by this skill carry the points tag
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(BARRIER_TAG)) return;

        double currentBarrier = data.m_128459_(BARRIER_TAG);
        float damage = event.getAmount();
        float absorbRatio = 1.00f;

        double absorbed = Math.min(currentBarrier, damage * absorbRatio);
        currentBarrier -= absorbed;

        data.m_128347_(BARRIER_TAG, currentBarrier);
        event.setAmount(damage - (float) absorbed);

        entity.m_9236_().m_6263_(null,
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS,
                0.3F, 1.4F
        );

        // At zero both the modifier and the tag are removed, so later hits pass untouched and the
        // next barrier press counts as an activation.
        if (currentBarrier <= 0) {
            attr.m_22120_(CTHULHU_BARRIER); // removes attribute modifier
            data.m_128473_(BARRIER_TAG); // cleans tag

            // Sfx for busted shield
            entity.m_9236_().m_6263_(null,
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                    SoundEvents.f_12347_, SoundSource.PLAYERS,
                    1.0F, 0.6F
            );
        }
    }


    /**
     * Toggles the barrier. If the modifier exists it is removed with its points tag; otherwise a
     * BARRIER modifier and an equal points tag are set to 20 times max health, e.g. 20 health
     * gives 400. Only activation awards mastery; cooldown is 10 either way.
     */
    private void activateBarrier(LivingEntity entity, ManasSkillInstance instance) {
        AttributeInstance attr = entity.m_21051_(TensuraAttributeRegistry.BARRIER.get());
        if (attr == null) return;

        AttributeModifier existing = attr.m_22111_(CTHULHU_BARRIER);
        if (existing != null) {
            // removing shield
            attr.m_22120_(CTHULHU_BARRIER);
            entity.getPersistentData().m_128473_(BARRIER_TAG);

            entity.m_5496_(SoundEvents.f_12347_, 1.0F, 0.5F == 0.5F ? 0.6F : 0.6F);
        } else {
            // Code for activating shield
            double barrierPoints = entity.m_21233_() * 20.0;
            // Added as a permanent modifier, so it stays until this method or onLivingHurt removes
            // it.
            attr.m_22125_(new AttributeModifier(CTHULHU_BARRIER, "Cthulhu Barrier", barrierPoints, AttributeModifier.Operation.ADDITION));

            entity.getPersistentData().m_128347_(BARRIER_TAG, barrierPoints);

            entity.m_5496_(SoundEvents.f_12346_, 1.0F, 0.5F);

            instance.addMasteryPoint(entity);
        }

        instance.setCoolDown(10);
    }

    private void whiteout(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery and the 2500 cooldown apply even when the TIME_STOP gamerule is off and nothing
        // else happens.
        instance.addMasteryPoint(entity);

        if(entity.f_19853_.m_46469_().m_46207_(TRNightmareGamerules.TIME_STOP)) {
            // The caster gets the core effect for 2400 ticks; each other living entity returned by
            // DrawCircle with 160 gets TIMESTOP for the same time.
            entity.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP_CORE.get(), 2400, 1, true, true, true));
            for (Entity e : NightmareHelper.DrawCircle(entity, 160, false)) {
                if (e instanceof LivingEntity) {
                    if (e != entity) {
                        ((LivingEntity) e).m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), 2400, 1, true, true, true));
                    }
                }
            }
        }

        instance.setCoolDown(2500);
    }

    private void counter(ManasSkillInstance instance, LivingEntity entity) {
        // Opens a counter window: sets CounterActive in the instance tag and adds transient -1000
        // attack speed and damage modifiers, which a timer later removes while clearing the flag.
        // The timer is fetched by the fixed name "Gabriel", so other code using that name gets the
        // same timer.
        entity.m_9236_().m_6263_(null,
                entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS,
                0.5F, 0.5F);
        TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("Gabriel");
        CompoundTag tag = instance.getOrCreateTag();
        tag.m_128379_("CounterActive", true);
        AttributeInstance atkSpeed = entity.m_21051_(Attributes.f_22283_); //Bundling attackspeed present mod to a timer to last 3 seconds
        AttributeModifier atkSpeedMod = new AttributeModifier(COUNTERINGCHU, "Countering", -1000, AttributeModifier.Operation.ADDITION);
        // The hasModifier check stops the same id being added twice when the mode is pressed again
        // before the timer fires.
        if (atkSpeed != null && !atkSpeed.m_22109_(atkSpeedMod))
            atkSpeed.m_22118_(atkSpeedMod);

        AttributeInstance atkDamage = entity.m_21051_(Attributes.f_22281_); //Do the same for atkdamage
        AttributeModifier atkDamageMod = new AttributeModifier(COUNTERINGCHU, "Countering", -1000, AttributeModifier.Operation.ADDITION);
        if (atkDamage != null && !atkDamage.m_22109_(atkDamageMod))
            atkDamage.m_22118_(atkDamageMod);
        // The callback holds the tag and attribute instances from this press; stop and reset leave
        // the named timer ready for the next press.
        timer.start(60, () ->{
            tag.m_128379_("CounterActive", false);
            if (atkSpeed != null)
                atkSpeed.m_22120_(COUNTERINGCHU);
            if (atkDamage != null)
                atkDamage.m_22120_(COUNTERINGCHU);

            timer.stop();
            timer.reset();
        });
        instance.setCoolDown(20);
        instance.addMasteryPoint(entity);
    }

    /**
     * Needs mastery, else it returns silently, and the Cessation unique skill fully held. Chills
     * living non-allied entities within 50 blocks at amplifier 3 for 200 ticks, then, when the
     * 200-count timer fires, gives each TIMESTOP for a time set by its chill.
     */
    private void world(ManasSkillInstance instance, LivingEntity entity, ServerLevel serverLevel){
        if (!instance.isMastered(entity)) return;
        if(entity instanceof ServerPlayer serverPlayer){
        boolean hasCreatorSkill = SkillUtils.fullyHasSkill(serverPlayer, UniqueSkills.CESSATION.get());
        if (!hasCreatorSkill) {
            serverPlayer.m_5661_(Component.m_237115_("trnightmare.skill.cess_required")
                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            return;
        }
        // Client-side levels stop here before any entity search.
        if (entity.f_19853_.f_46443_) return;
        List<LivingEntity> targets = entity.f_19853_.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(50.0D),
                candidate -> candidate != entity && candidate.m_6084_() && !candidate.m_7307_(entity));

        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.CHILL.get(), 200, 3, false, false));
        }

        entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12474_, SoundSource.AMBIENT, 2.0F, 1.0F);
        for(int i = 0; i < 200; ++i) {
            // Spreads 200 particles over a 50 by 50 square centred on the caster and up to 5
            // blocks above it, since (nextDouble - 0.5) * 50 spans -25 to 25.
            double dx = entity.m_20185_() + (double)(entity.m_217043_().m_188500_() - 0.5F) * 50.0D;
            double dy = entity.m_20186_() + (double)entity.m_217043_().m_188500_() * 5.0D;
            double dz = entity.m_20189_() + (double)(entity.m_217043_().m_188500_() - 0.5F) * 50.0D;
            serverLevel.m_8767_(ParticleTypes.f_175821_, dx, dy, dz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        int cd = instance.isMastered(entity) ? 200 : 300;
        instance.setCoolDown(cd);
        // The timer is shared by the name EternalWorld, and it uses the target list captured at
        // the press, so entities that left range still get the effect.
        TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("EternalWorld");
        timer.start(200, () -> {
            for(LivingEntity candidate : targets) {
                MobEffectInstance chill = candidate.m_21124_(TensuraMobEffects.CHILL.get());
                // Chill is read when the callback runs: amplifier 3 or more gives 8400 ticks of
                // TIMESTOP, anything else, including no chill, gives 2400.
                int duration = (chill != null && chill.m_19564_() >= 3) ? 8400 : 2400;
                candidate.m_7292_(new MobEffectInstance(MysticismMobEffects.TIMESTOP.get(), duration, 0, false, false, true));
            }

            timer.stop();
            timer.reset();
        });}
    }

    /**
     * Toggles the Envious Mirror effect. If absent it is added for 100 ticks when mastered or 60
     * otherwise, with cooldown 120, and a player's magicule and aura are refilled; if present it
     * is removed with a sound and no cooldown.
     */
    public void mirror(ManasSkillInstance instance, LivingEntity entity){
        if(!entity.m_21023_(NightmareMobEffects.ENVIOUS_MIRROR.get())){
            if(SkillHelper.outOfMagicule(entity, instance)) {}
            instance.setCoolDown(120);
            entity.m_21011_(entity.m_7655_(), true);
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.0F, 1.0F);
            int duration = this.isMastered(instance, entity) ? 100 : 60;
            entity.m_7292_(new MobEffectInstance(NightmareMobEffects.ENVIOUS_MIRROR.get(), duration, 1, false, false, false));
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    boolean shouldSync = false;
                    // Current magicule and aura are raised to at least the attribute maximum;
                    // values above it are kept, and sync runs whenever either value was not
                    // exactly at the maximum.
                    double maxMagicule = entity.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                    if (capability.getMagicule() !=  maxMagicule) {
                        capability.setMagicule(Math.max(maxMagicule, capability.getMagicule()));
                        shouldSync = true;
                    }
                    double maxAura =  entity.m_21133_(TensuraAttributeRegistry.MAX_AURA.get());
                    if ( capability.getAura() != maxAura) {
                        capability.setAura(Math.max(maxAura, capability.getAura()));
                        shouldSync = true;
                    }
                    if (shouldSync) TensuraPlayerCapability.sync(player);
                });
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123810_);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55,
                    0.08, 0.08, 0.08, 0.5, true);
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, TensuraParticles.YELLOW_LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55,
                    0.08, 0.08, 0.08, 0.5, true);
        }
        else {
            entity.m_21195_(NightmareMobEffects.ENVIOUS_MIRROR.get());
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12347_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Gives each living non-allied entity within 20 blocks a 600-tick effect, then gives the
     * caster an effect at amplifier count-1 capped at 3, e.g. 1 target gives 0 and 5 give 3. No
     * cooldown is set; mastery and the sound apply even with no targets.
     */
    private void misfortune(ManasSkillInstance instance, LivingEntity caster) {
        Level level = caster.f_19853_;
        final double radius = 20.0;

        AABB area = caster.m_20191_().m_82400_(radius);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != caster && e.m_6084_() && !caster.m_7307_(e));

        int affectedCount = 0;

        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19590_, 600, 0));
            affectedCount++;
        }

        if (affectedCount > 0) {
            int resistanceLevel = Math.min(affectedCount - 1, 3);
            caster.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 600, resistanceLevel));
        }

        addMasteryPoint(instance, caster);

        // Pitch varies randomly from 0.6 up to just under 1.0.
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS,
                1.0F, 0.6F + (caster.m_217043_().m_188501_() * 0.4F));
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // timeWinder runs first on every tick, whether or not the skill is toggled. Then each
        // other living entity within 20 blocks, allies included, gets 60-tick chill, paralysis,
        // fragility and slow heal, plus insanity on a 50% roll per target.
        timeWinder(instance, entity);     //This allows for healing time reversal to exist.
        List<LivingEntity> targets = entity.f_19853_.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(20.0D),
                e -> e != entity && e.m_6084_());
        for (LivingEntity target : targets) {
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.CHILL.get(), 60, 1));
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.PARALYSIS.get(), 60, 1));
            target.m_7292_(new MobEffectInstance(TensuraMobEffects.FRAGILITY.get(), 60, 1));
            target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 60, 1));
            if (entity.m_217043_().m_188501_() < 0.5F)
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.INSANITY.get(), 60, 1));

            if (entity instanceof Player player) {
                // Water freezing and slowness only run for a player holder while the skill is
                // toggled.
                if (!instance.isToggled()) return;
                freezeWaterAround(player, 15);
                applySlownessToEnemies(player, instance, 6.0D);
                continue;
            }
        }
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Adds every incoming attack amount to TimeWinderHP before any cancel check, so even
        // cancelled hits are healed back by timeWinder on the next tick. While toggled and not
        // already cancelled, sources matching either of the two DamageSource checks are cancelled.
        CompoundTag tag = instance.getOrCreateTag();
        DamageSource damageSource = event.getSource();
        float prev = tag.m_128457_("TimeWinderHP");
        float taken = event.getAmount();
        tag.m_128350_("TimeWinderHP", prev + taken);
        if (!event.isCanceled() && instance.isToggled()) {
            if (event.getSource().m_146707_()) {
                event.setCanceled(true);
            } else if (event.getSource().m_19360_()) {
                event.setCanceled(true);
                boolean isMagic = damageSource.m_19387_();
                boolean isSpiritual = DamageSourceHelper.isSpiritual(damageSource);
                if (isMagic || isSpiritual) {
                    if (isMagic) {
                        event.setCanceled(true);
                    } else if (isSpiritual) {
                        event.setCanceled(true);
                    }
                }
            }
        }
    }

    /**
     * Heals by the stored TimeWinderHP, capped at max health, e.g. 15 health, 20 max and 8 stored
     * gives 20. Also removes the Cook, Beleth and Susanoo max-health modifiers, grants an
     * amplifier-4 effect for 100 ticks and sets the invulnerability counter to 100. Since onTick
     * calls it, the sound, particles and mastery point repeat each tick.
     */
    private void timeWinder(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag tag = instance.getOrCreateTag();
        float hpHeal = tag.m_128457_("TimeWinderHP");
        entity.m_21153_(Math.min(entity.m_21223_() + (float) hpHeal, entity.m_21233_()));
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null) {
            if (health.m_22111_(CookSkill.COOK) != null) {
                health.m_22120_(CookSkill.COOK);
            }
            if (health.m_22111_(BelethSkill.BELETH) != null) {
                health.m_22120_(BelethSkill.BELETH);
            }
            if(health.m_22111_(SusanooSkill.SUSANOO) != null){
                health.m_22120_(SusanooSkill.SUSANOO);}
        }
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 4, false, false, true));
        entity.f_19802_ = 100;
        // Zeroing after the heal means each stored point heals only once.
        tag.m_128350_("TimeWinderHP", 0F);
        tag.m_128347_("WinderCookTotal", 0D);
        tag.m_128347_("WinderSevTotal", 0D);
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11748_, SoundSource.PLAYERS, 1.0F, 1.5F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123748_, 1.0D);
        this.addMasteryPoint(instance, entity);
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> effects = new ArrayList<>();
        effects.addAll(AbnormalConditionNullification.getAbnormalEffects());
        effects.add(TensuraMobEffects.CHILL.get());
        effects.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        effects.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        effects.add(TensuraMobEffects.ENERGY_BLOCKADE.get());

        effects.add(NightmareMobEffects.SLOWHEAL.get());
        effects.add(MysticismMobEffects.TIMESTOP.get());

        return effects;
    }

    /**
     * Runs only while the player is on the ground. Scans a square one block below the feet, (2r+1)
     * squared columns, so 961 for radius 15; water with air above becomes frosted ice with a block
     * tick scheduled 60 to 120 ticks later.
     */
    private void freezeWaterAround(Player player, int radius) {
        BlockPos center = player.m_20183_();
        Level level = player.f_19853_;
        if (!player.m_20096_()) return;

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                mutablePos.m_122178_(center.m_123341_() + dx, center.m_123342_() - 1, center.m_123343_() + dz);
                BlockState state = level.m_8055_(mutablePos);

                if (state.m_60734_() == Blocks.f_49990_) {
                    BlockState above = level.m_8055_(mutablePos.m_7494_());
                    if (above.m_60795_()) {
                        BlockState ice = Blocks.f_50449_.m_49966_();
                        level.m_46597_(mutablePos, ice);
                        int meltDelay = Mth.m_216271_(player.m_217043_(), 60, 120);
                        level.m_186460_(mutablePos, Blocks.f_50449_, meltDelay);
                    }
                }
            }
        }
    }

    /**
     * Refreshes four effects on each living non-allied entity within radius: each is reapplied
     * when missing, below amplifier 1 or with under 20 ticks left. Slow heal is applied at
     * amplifier 0, so its amplifier check passes and it is reapplied on every call.
     */
    private void applySlownessToEnemies(Player source, ManasSkillInstance instance, double radius) {
        Level level = source.f_19853_;
        AABB area = source.m_20191_().m_82400_(radius);

        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                candidate -> candidate != source && candidate.m_6084_() && !candidate.m_7307_(source)
        );

        for (LivingEntity target : targets) {
            // Reapply each effect if it is missing, too weak or about to run out
            MobEffectInstance currentSlowness = target.m_21124_(MobEffects.f_19597_);
            MobEffectInstance currentSlowHeal = target.m_21124_(NightmareMobEffects.SLOWHEAL.get());
            MobEffectInstance currentBlock1 = target.m_21124_(TensuraMobEffects.ENERGY_BLOCKADE.get());
            MobEffectInstance currentBlock2 = target.m_21124_(TensuraMobEffects.SPATIAL_BLOCKADE.get());
            if (currentSlowness == null || currentSlowness.m_19564_() < 1 || currentSlowness.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1, false, false, true));
            }

            if (currentSlowHeal == null || currentSlowHeal.m_19564_()< 1 || currentSlowHeal.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(NightmareMobEffects.SLOWHEAL.get(), 60, 0, false, false, true));
            }
            if (currentBlock1 == null || currentBlock1.m_19564_()< 1 || currentBlock1.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.ENERGY_BLOCKADE.get(), 40, 1, false, false, true));
            }
            if(currentBlock2 == null || currentBlock2.m_19564_()< 1 || currentBlock2.m_19557_() < 20) {
                target.m_7292_(new MobEffectInstance(TensuraMobEffects.SPATIAL_BLOCKADE.get(), 40, 1, false, false, true));
            }
        }
    }

    /**
     * While toggled, wind, cold, spiritual, spatial or water damage is multiplied by 16 when
     * mastered, else 12; e.g. 5 becomes 80 or 60. If the skill is in the attacker's slot, the
     * target also gets Mammon Flare for 160 ticks at amplifier 8: player attackers only when
     * outOfMagicule returns false, other attackers always.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e, LivingEntity attacker) {
        if (!instance.isToggled()) return;
        if (DamageSourceHelper.isWindDamage(e.getSource()) || DamageSourceHelper.isCold(e.getSource())
         || DamageSourceHelper.isSpiritual(e.getSource()) || DamageSourceHelper.isSpatialDamage(e.getSource()) ||
                DamageSourceHelper.isWaterDamage(e.getSource())){
        // Mastery is checked on the living parameter, not on attacker.
        float multiplier = instance.isMastered(living) ? 16.0F : 12.0F;
        e.setAmount(e.getAmount() * multiplier);
        if(this.isInSlot(attacker)){
            LivingEntity target = e.getEntity();
        if(attacker instanceof Player player) {
            if (!SkillHelper.outOfMagicule(player, instance)){
                SkillHelper.addEffectWithSource(target, player, NightmareMobEffects.MAMMON_FLARE.get(), 160, 8);
                target.m_9236_().m_5594_((Player)null, target.m_20183_(), SoundEvents.f_11878_, SoundSource.AMBIENT, 6.5F, 1.0F);
            }} else {
        target.m_147207_(new MobEffectInstance(NightmareMobEffects.MAMMON_FLARE.get(), 160, 8, false, false), attacker);
            target.m_9236_().m_5594_((Player)null, target.m_20183_(), SoundEvents.f_11878_, SoundSource.AMBIENT, 6.5F, 1.0F);
        }
    }}}
}
