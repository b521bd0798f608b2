/*
 * Defines an ultimate skill that requires a gamerule and three mastered unique skills, and is
 * obtained by spending three tracked essence stat counts, after which the three prerequisites are
 * forgotten and the evolving player's UUID is kept as owner. Once held, the skill guards its
 * holder through damage and attack handlers that spend magicule to cancel or shrink hits. A toggle
 * grants crit modifiers and keeps a barrier modifier present on every tick. Pressing the skill
 * dispatches on a six-step mode cycle to a barrier, an analysis toggle, a chance-based copy of a
 * configured unique skill, a crafting or refining storage screen, an area effect, or a single
 * heavy strike. The area effect's mob effect also drives a static player tick handler that prints
 * a random line to players who have it.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.ISpatialStorage;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.ITensuraSkillCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.event.SkillPlunderEvent;
import com.github.manasmods.tensura.menu.GreatSageCraftingMenu;
import com.github.manasmods.tensura.menu.GreatSageRefiningMenu;
import com.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.ClientboundSpatialStorageOpenPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import io.github.Memoires.trmysticism.registry.skill.UltimateSkills;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Also implements ISpatialStorage so that openGreatSageGUI can cast this skill and build the
 * storage container from the skill instance's tag.
 */
public class AdonaiSkill extends Skill implements ISpatialStorage {
    /**
     * Fixed modifier ids, so that a modifier added in one method can be found and removed by the
     * same UUID in another method (onToggleOff, onTick, useUniversalBarrier).
     */
    private static final UUID ADONAI_BARRIER = UUID.fromString("b0ac4147-00fe-4b0e-9d11-d7f5cb4f5b6e");
    private static final UUID ADONAI_CRIT_CHANCE = UUID.fromString("7f4e7e6c-04f1-48f6-bcde-32865ff9c100");
    private static final UUID ADONAI_CRIT_MULTIPLIER = UUID.fromString("d3f5fdc3-3e0b-4f6f-b6b7-4eae0e9bd070");
    /**
     * UUID of the player whose evolution succeeded in onLearnSkill; while it is set, any other
     * player's learn attempt on this object is undone.
     */
    private UUID skillOwner;
    /**
     * One-shot flag: it is set to true after the first rejected learn, so this object sends the
     * failure message at most once.
     */
    private boolean messageSent;

    public AdonaiSkill() {
        super(SkillType.ULTIMATE);
        this.skillOwner = null;
        this.messageSent = false;
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/adonai.png");
    }

    /**
     * The newEP argument is not read. The requirement passes only when the ULTIMATED_SKILLS
     * gamerule is on and every listed skill is present and mastered.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        } else {
            SkillStorage storage = SkillAPI.getSkillsFrom(entity);
            // A skill that is missing from storage maps to an empty Optional, and orElse(false)
            // treats it as unmastered, so the loop returns false at the first missing or
            // unmastered entry.
            Skill[] requiredSkills = new Skill[]{(Skill)UniqueSkills.GREAT_SAGE.get(), (Skill)com.github.ixrotro.trnightmare.registry.main.UniqueSkills.TYRANT.get(), (Skill)UniqueSkills.INFINITY_PRISON.get()};
            Skill[] skillArray = requiredSkills;
            int count = requiredSkills.length;

            for(int i = 0; i < count; ++i) {
                Skill skill = skillArray[i];
                if (!(Boolean)storage.getSkill(skill).map((instance) -> {
                    return instance.isMastered(entity);
                }).orElse(false)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Runs only for non-temporary instances with non-negative mastery held by a Player. It has two
     * outcomes: reject a second owner, or attempt the essence-paid evolution.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player) {
            Player player = (Player)entity;
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill greatSage = (Skill)UniqueSkills.GREAT_SAGE.get();
            Skill tyrant = (Skill)com.github.ixrotro.trnightmare.registry.main.UniqueSkills.TYRANT.get();
            Skill infinityPrison = (Skill)UniqueSkills.INFINITY_PRISON.get();
            // A different player than the recorded owner: the just-learned instance is forgotten
            // again and 9,500,000 base magicule is added in its place, then synced and EP
            // recomputed.
            if (this.skillOwner != null && !this.skillOwner.equals(player.m_20148_())) {
                storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                // The lambda runs only if the player has the capability; without it the skill is
                // still forgotten but no magicule is added.
                TensuraPlayerCapability.getFrom(player).ifPresent((capability) -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability)capability;
                    cap.setBaseMagicule(cap.getBaseMagicule() + 9500000.0, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                // Guarded by messageSent, so a third or later rejected player on the same object
                // gets no chat message.
                if (!this.messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    this.messageSent = true;
                }

            } else if (SkillUtils.isSkillMastered(player, greatSage) && SkillUtils.isSkillMastered(player, tyrant) && SkillUtils.isSkillMastered(player, infinityPrison)) {
                // Reached when there is no owner yet (or the owner is learning again) and all
                // three prerequisites are mastered. Essence counts are read from the item stat
                // Stats.f_12982_ for each essence item, from the server or local player's stat
                // holder. Any other Player subtype leaves all three counts at zero.
                int soulEssence = 0;
                int elderEssence = 0;
                int enderEssence = 0;
                if (player instanceof ServerPlayer) {
                    ServerPlayer serverPlayer = (ServerPlayer)player;
                    soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.SOUL_ESSENCE.get()));
                    elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ELDER_ESSENCE.get()));
                    enderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ENDER_ESSENCE.get()));
                } else if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer)player;
                    soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.SOUL_ESSENCE.get()));
                    elderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ELDER_ESSENCE.get()));
                    enderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ENDER_ESSENCE.get()));
                }

                // Costs come from config on every call. All three counts must meet their cost, or
                // nothing happens and no message is sent.
                int soulCost = (Integer)NightmareUltimateConfig.INSTANCE.AdonaiSoulCost.get();
                int elderCost = (Integer)NightmareUltimateConfig.INSTANCE.AdonaiElderCost.get();
                int enderCost = (Integer)NightmareUltimateConfig.INSTANCE.AdonaiEnderCost.get();
                boolean hasEnoughSoul = soulEssence >= soulCost;
                boolean hasEnoughElder = elderEssence >= elderCost;
                boolean hasEnoughEnder = enderEssence >= enderCost;
                boolean evolvedSuccessfully = false;
                if (hasEnoughSoul && hasEnoughElder && hasEnoughEnder) {
                    List<TensuraSkill> requiredSkills = List.of(greatSage, tyrant, infinityPrison);
                    // TRNHelper.ultimateEvolution decides the outcome. A false result only prints
                    // the failure message, and no essence is deducted.
                    if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                        evolvedSuccessfully = true;
                        player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_success").m_130940_(ChatFormatting.GOLD), false);
                        if (player instanceof ServerPlayer) {
                            ServerPlayer serverPlayer = (ServerPlayer)player;
                            // Deducts by awarding a negative stat amount. Here count >= cost
                            // always holds, so Math.max(-count, -cost) is -cost. For example, a
                            // count of 12 with a cost of 10 gives max(-12, -10) = -10, leaving 2.
                            // The deduction happens only for ServerPlayer.
                            serverPlayer.m_6278_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                            serverPlayer.m_6278_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                            serverPlayer.m_6278_(Stats.f_12982_.m_12902_((Item)NightmareMobDrops.ENDER_ESSENCE.get()), Math.max(-enderEssence, -enderCost));
                        }
                    } else {
                        player.m_5661_(Component.m_237115_("trnightmare.skill.evolution_failed").m_130940_(ChatFormatting.RED), false);
                    }
                }

                // Only the successful evolution path removes the prerequisites and records
                // ownership. The owner is recorded last, so the ownership check above did not
                // block this player.
                if (evolvedSuccessfully) {
                    Skill currentSkill = (Skill)instance.getSkill();
                    // Each forget is wrapped in getSkill(...).ifPresent, so a prerequisite already
                    // absent from storage is skipped without error.
                    storage.getSkill(greatSage).ifPresent(storage::forgetSkill);
                    storage.getSkill(tyrant).ifPresent(storage::forgetSkill);
                    storage.getSkill(infinityPrison).ifPresent(storage::forgetSkill);
                    player.m_5661_(Component.m_237110_("trnightmare.skill.adonai.obtainment", new Object[]{Component.m_237115_("trnightmare.skill.requirements_met"), currentSkill.getName()}).m_130940_(ChatFormatting.DARK_PURPLE), false);
                    this.skillOwner = player.m_20148_();
                }

            }
        }
    }

    /**
     * Fixed magicule and EP costs and the mastery cap, used by the skill framework.
     */
    public double learningCost() {
        return 1000000.0;
    }

    public double getObtainingEpCost() {
        return 5000000.0;
    }

    public int getMaxMastery() {
        return 3000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The crit modifiers are added only if the instance is already mastered; an unmastered
     * toggle-on changes no attributes.
     */
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isMastered(entity)) {
            entity.m_21051_((Attribute)ManasCoreAttributes.CRIT_CHANCE.get()).m_22118_(new AttributeModifier(ADONAI_CRIT_CHANCE, "Adonai Crit Chance", 100.0, AttributeModifier.Operation.ADDITION));
            entity.m_21051_((Attribute)ManasCoreAttributes.CRIT_MULTIPLIER.get()).m_22118_(new AttributeModifier(ADONAI_CRIT_MULTIPLIER, "Adonai Crit Multiplier", 100.0, AttributeModifier.Operation.ADDITION));
        }

    }

    /**
     * Removes both crit modifiers and the barrier modifier by their fixed UUIDs. The null checks
     * cover entities lacking the attribute. Removing an absent modifier is harmless here, because
     * it happens whether or not onToggleOn added anything.
     */
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance critChance = entity.m_21051_((Attribute) ManasCoreAttributes.CRIT_CHANCE.get());
        AttributeInstance critMultiplier = entity.m_21051_((Attribute)ManasCoreAttributes.CRIT_MULTIPLIER.get());
        if (critChance != null) {
            critChance.m_22120_(ADONAI_CRIT_CHANCE);
        }

        if (critMultiplier != null) {
            critMultiplier.m_22120_(ADONAI_CRIT_MULTIPLIER);
        }

        // The barrier is removed here as well, since onTick re-adds it while toggled, and
        // useUniversalBarrier may also have added it under the same UUID.
        AttributeInstance barrier = entity.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
        if (barrier != null) {
            barrier.m_22120_(ADONAI_BARRIER);
        }

    }

    /**
     * False when entity.m_5833_() is true, or when the entity has the UNLIMITED_VOID effect, so a
     * holder caught in that effect cannot use this skill.
     */
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.m_5833_()) {
            return !entity.m_21023_((MobEffect)NightmareMobEffects.UNLIMITED_VOID.get());
        } else {
            return false;
        }
    }

    /**
     * Applies only while the skill is in a slot and the source's m_19378_() is false. Each whole
     * point of damage costs 30 magicule.
     */
    public void onTakenDamage(ManasSkillInstance instance, LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource damageSource = event.getSource();
        if (this.isInSlot(entity) && !damageSource.m_19378_()) {
            // The amount is truncated to an int first, so 10.7 damage is treated as 10 and 0.7
            // always remains as the fractional remainder when cancellation is partial.
            float damageCanceled = (float)((int)event.getAmount());
            // The return value is the magicule that could not be paid. Zero means the full 300 for
            // 10 damage was covered, and the whole event is cancelled.
            double lackedMagicule = SkillHelper.outOfMagiculeStillConsume(entity, (double)(damageCanceled * 30.0F));
            if (lackedMagicule > 0.0) {
                // On a shortfall, the cancelled damage shrinks by the lacked amount over 50. For
                // example, 10 damage with 100 lacked gives 10 - 2 = 8 cancelled, leaving 2 damage.
                damageCanceled = (float)((double)damageCanceled - lackedMagicule / 50.0);
                event.setAmount(event.getAmount() - damageCanceled);
            } else {
                event.setCanceled(true);
            }
        }
    }
    /**
     * Runs in a fixed order: the attacker-skill test, then the slot test, spiritual sources, the
     * m_19378_ passthrough, and finally the EP comparison against living sources.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();

        // A player attacker is let through only if Susanoo, Uriel, Beleth and Lucifer are all in
        // their slots; lacking any one cancels the attack.
        if (attacker instanceof Player player) {
            if (!(TensuraSkillCapability.isSkillInSlot(player, UltimateSkills.SUSANOO.get())) || !TensuraSkillCapability.isSkillInSlot(player, UltimateSkills.URIEL.get()) || !TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.BELETH.get()) || !(TensuraSkillCapability.isSkillInSlot(player, com.github.ixrotro.trnightmare.registry.main.UltimateSkills.LUCIFER.get()))) {
                // Cancel the attack if the attacking player lacks any of these skills in their slots
                event.setCanceled(true);
            }
        }
        // Already cancelled — skip
        if (event.isCanceled()) return;

        LivingEntity entity = event.getEntity();
        if (!this.isInSlot(entity)) return;

        // Final so that the later checks all read the same source object.
        final DamageSource damageSource = event.getSource();

        // 1) Cancel absolutely anything that is "spiritual"
        if (DamageSourceHelper.isSpiritual(damageSource)) {
            event.setCanceled(true);
            return;
        }

        // 2) Damage that bypasses invulnerability goes through
        if (damageSource.m_19378_()) return;

        // 3) TensuraDamageSource gets no special handling
        if (damageSource instanceof TensuraDamageSource) {
        }

        // 4) Only attacks from a *living* source are blocked
        Entity sourceEntity = damageSource.m_7639_();
        // A source with no entity, or with a non-living entity, falls through without
        // cancellation, so such damage reaches the holder.
        if (sourceEntity instanceof LivingEntity sourceLiving) {
            // EP is compared by ratio. With your EP at 1,000,000, a source at 8,000,000 or more
            // hits normally, while 7,999,999 is still blocked.
            double sourceEP = TensuraEPCapability.getEP(sourceLiving);
            double myEP     = TensuraEPCapability.getEP(entity);

            // 4.1) If the source's EP is at least 8x your EP, let it through normally
            if (sourceEP >= myEP * 8) return;

            // 4.2) If the target is a Player, use some magicule for the trick
            if (entity instanceof Player player) {
                // A player target pays 0.8 magicule per point of damage (for example, 50 for a
                // 62.5-point hit). If it cannot pay, the method returns and the hit lands;
                // non-player targets block for free.
                double cost = event.getAmount() * 0.8F;
                if (TensuraPlayerCapability.getMagicule(player) < cost) return;
                TensuraPlayerCapability.decreaseMagicule(player, cost);
            }

            // 4.3) Finally, cancel the original hit
            event.setCanceled(true);
        }
    }


    public int modes() {
        return 6;
    }

    /**
     * leftScroll is ignored, so scrolling either way advances. Mode 6 or above wraps to 1, and
     * mode 0 becomes 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean leftScroll) {
        int mode = instance.getMode();
        return mode >= 6 ? 1 : mode + 1;
    }

    /**
     * Mode numbers 1 to 6 match the dispatch in onPressed. Any other value gets an empty
     * component.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.barrier");
                break;
            case 2:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.scan");
                break;
            case 3:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.copy");
                break;
            case 4:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.construct");
                break;
            case 5:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.unlimited_void");
                break;
            case 6:
                component = Component.m_237115_("trnightmare.skill.mode.adonai.breaker");
                break;
            default:
                component = Component.m_237119_();
        }

        return component;
    }

    /**
     * Only barrier, scan and copy carry a magicule cost. Modes 4 to 6 return 0, so onPressed's
     * outOfMagicule check sees no cost for them.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 1:
                cost = 2500.0;
                break;
            case 2:
                cost = 3000.0;
                break;
            case 3:
                cost = 10000.0;
                break;
            default:
                cost = 0.0;
        }

        return cost;
    }

    /**
     * The cost for the current mode is checked through SkillHelper.outOfMagicule before dispatch.
     * A mode outside 1 to 6 matches no case and does nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            switch (instance.getMode()) {
                case 1:
                    this.useUniversalBarrier(entity, instance);
                    break;
                case 2:
                    this.useInfiniteApprasial(instance, entity);
                    break;
                case 3:
                    this.useInfiniteCopy(instance, entity);
                    break;
                case 4:
                    this.useInfiniteConstruction(instance, entity);
                    break;
                case 5:
                    this.useUnlimitedVoid(instance, entity);
                    break;
                case 6:
                    this.useInfiniteBreaker(instance, entity);
            }

        }
    }

    /**
     * A barrier is added only if none with ADONAI_BARRIER exists, so pressing while the barrier
     * from onTick or an earlier press is present does nothing: no cooldown, no mastery.
     */
    private void useUniversalBarrier(LivingEntity entity, ManasSkillInstance instance) {
        AttributeInstance attr = entity.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
        if (attr != null && attr.m_22111_(ADONAI_BARRIER) == null) {
            // Scales entity.m_21233_() by 10 when mastered and by 6 otherwise. For example, 20
            // gives 200 or 120.
            double barrierPoints = entity.m_21233_() * (instance.isMastered(entity) ? 10.0 : 6.0);
            attr.m_22125_(new AttributeModifier(ADONAI_BARRIER, "Adonai Barrier", barrierPoints, AttributeModifier.Operation.ADDITION));
            entity.m_5496_(SoundEvents.f_12346_, 1.0F, 0.5F);
            instance.setCoolDown(10);
            instance.addMasteryPoint(entity);
        }
    }

    /**
     * Copies one configured unique skill from the target being looked at within 10 blocks. Players
     * whose m_150110_().f_35934_ is true are exempt.
     */
    private void useInfiniteCopy(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = SkillHelper.getTargetingEntity(entity, 10.0, false);
        if (target != null && target.m_6084_()) {
            if (target instanceof Player) {
                Player player = (Player)target;
                if (player.m_150110_().f_35934_) {
                    return;
                }
            }

            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            // The cast assumes the caster's level is a ServerLevel, which is the case only on the
            // server.
            ServerLevel level = (ServerLevel)entity.f_19853_;
            // nextInt(100) yields 0 to 99 and the test is <=, so 25 succeeds on 26 of 100 rolls
            // and 50 on 51.
            int chance = instance.isMastered(entity) ? 50 : 25;
            boolean failed = true;
            if (entity.m_217043_().m_188503_(100) <= chance) {
                // Only the target's learned skills that pass canCopy are candidates. If none pass,
                // the attempt counts as failed.
                List<ManasSkillInstance> skills = (List) SkillAPI.getSkillsFrom(target).getLearnedSkills().stream().filter((skillInstance) -> {
                    return this.canCopy(skillInstance, entity);
                }).toList();
                if (!skills.isEmpty()) {
                    this.addMasteryPoint(instance, entity);
                    // A mastery point is awarded before the plunder event, so it is earned even if
                    // the event is cancelled or learning fails.
                    ManasSkill skill = ((ManasSkillInstance)skills.get(entity.m_217043_().m_188503_(skills.size()))).getSkill();
                    // The skill learned is read back from the event, so a listener that swaps the
                    // skill changes what is copied. The post returns true when a listener cancels
                    // it.
                    SkillPlunderEvent event = new SkillPlunderEvent(target, entity, false, skill);
                    if (!MinecraftForge.EVENT_BUS.post(event) && SkillUtils.learnSkill(entity, event.getSkill(), instance.getRemoveTime())) {
                        instance.setCoolDown(10);
                        failed = false;
                        if (entity instanceof Player) {
                            Player ePlayer = (Player)entity;
                            ePlayer.m_5661_(Component.m_237110_("tensura.skill.acquire", new Object[]{event.getSkill().getName()}).m_130940_(ChatFormatting.GOLD), false);
                        }

                        level.m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }
            }

            // The failure message, sound and 5-tick cooldown apply only to player casters; a
            // non-player caster that fails gets no cooldown.
            if (failed && entity instanceof Player) {
                Player failPlayer = (Player)entity;
                failPlayer.m_5661_(Component.m_237115_("tensura.ability.activation_failed").m_130940_(ChatFormatting.RED), false);
                level.m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_12507_, SoundSource.PLAYERS, 1.0F, 1.0F);
                instance.setCoolDown(5);
            }

        }
    }

    /**
     * Accepts only non-temporary, non-negative-mastery UNIQUE skills whose registry id string is
     * listed in AdonaiSkillConfig, and only if the copier does not already have the skill.
     */
    public boolean canCopy(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isTemporarySkill() && instance.getMastery() >= 0) {
            ManasSkill rawSkill = instance.getSkill();
            if (rawSkill instanceof Skill) {
                Skill skill = (Skill)rawSkill;
                if (skill.getType() == SkillType.UNIQUE) {
                    List<?> allowedSkills = (List) NightmareSkillsConfig.INSTANCE.AdonaiSkillConfig.get();
                    ResourceLocation skillRegistryName = SkillAPI.getSkillRegistry().getKey(skill);
                    if (skillRegistryName != null && allowedSkills.contains(skillRegistryName.toString())) {
                        return !SkillUtils.hasSkill(entity, skill);
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Player only. Sneaking (m_6144_) cycles the analysis mode; otherwise it toggles the analysis
     * level on or off. Either way the capability is synced afterwards.
     */
    private void useInfiniteApprasial(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            Player player = (Player)entity;
            TensuraSkillCapability.getFrom(player).ifPresent((capability) -> {
                ITensuraSkillCapability cap = (ITensuraSkillCapability)capability;
                // The mode cycles 1 to 2 to 0 and back to 1. Any value other than 1 or 2 also goes
                // to 1. Each message goes to the action bar because of the true flag.
                if (player.m_6144_()) {
                    int mode = cap.getAnalysisMode();
                    switch (mode) {
                        case 1:
                            cap.setAnalysisMode(2);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.block").m_130940_(ChatFormatting.DARK_PURPLE), true);
                            break;
                        case 2:
                            cap.setAnalysisMode(0);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.both").m_130940_(ChatFormatting.DARK_PURPLE), true);
                            break;
                        default:
                            cap.setAnalysisMode(1);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.entity").m_130940_(ChatFormatting.DARK_PURPLE), true);
                    }

                    player.m_5496_(SoundEvents.f_11871_, 1.0F, 1.0F);
                } else {
                    // The level toggles between 25 (mastered) or 10 and zero. A level that differs
                    // from the current target, such as 10 after mastering, is replaced by 25
                    // rather than switched off. The distance is set only when switching on.
                    int level = instance.isMastered(entity) ? 25 : 10;
                    if (cap.getAnalysisLevel() != level) {
                        cap.setAnalysisLevel(level);
                        cap.setAnalysisDistance(instance.isMastered(entity) ? 30 : 20);
                    } else {
                        cap.setAnalysisLevel(0);
                    }

                    player.m_5496_(SoundEvents.f_11871_, 1.0F, 1.0F);
                }

                TensuraSkillCapability.sync(player);
            });
        }
    }

    /**
     * Opens the storage screen, then always plays the sound, adds mastery and sets a 5-tick
     * cooldown, even for non-server players, for whom openGreatSageGUI does nothing.
     */
    private void useInfiniteConstruction(ManasSkillInstance instance, LivingEntity entity) {
        this.openSpatialStorage(entity, instance);
        entity.m_5496_(SoundEvents.f_11669_, 1.0F, 0.7F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(5);
    }

    /**
     * Sneaking selects type 2 (refining); otherwise type 1 (crafting).
     */
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        openGreatSageGUI(entity, instance, entity.m_6144_() ? 2 : 1);
    }

    /**
     * Acts only for a ServerPlayer. The instance's skill is cast to ISpatialStorage, so it must
     * implement that interface or the cast throws.
     */
    public static void openGreatSageGUI(LivingEntity entity, ManasSkillInstance instance, int type) {
        if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer)entity;
            player.m_6915_();
            player.m_9233_();
            player.m_216990_(SoundEvents.f_11889_);
            ManasSkill skill = instance.getSkill();
            // getSpatialStorage builds a fresh container from the instance tag on each call.
            SpatialStorageContainer container = ((ISpatialStorage)skill).getSpatialStorage(instance);
            // The open packet carries the same f_8940_ id that is given to the server menu below,
            // so the client and server screens refer to the same menu id.
            TensuraNetwork.INSTANCE.send(PacketDistributor.PLAYER.with(() -> {
                return player;
            }), new ClientboundSpatialStorageOpenPacket(player.m_19879_(), player.f_8940_, container.m_6643_(), container.m_6893_(), SkillUtils.getSkillId(skill), (byte)type));
            // Type 2 gives the refining menu; any other type gives the crafting menu.
            if (type == 2) {
                player.f_36096_ = new GreatSageRefiningMenu(player.f_8940_, player.m_150109_(), player, container, skill, ContainerLevelAccess.m_39289_(player.f_19853_, player.m_20183_()));
            } else {
                player.f_36096_ = new GreatSageCraftingMenu(player.f_8940_, player.m_150109_(), player, container, skill, ContainerLevelAccess.m_39289_(player.f_19853_, player.m_20183_()));
            }

            // The menu is assigned to f_36096_ before m_143399_ and the Forge open event, so both
            // see the new menu.
            player.m_143399_(player.f_36096_);
            MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, player.f_36096_));
        }
    }

    /**
     * Hits every living entity in the inflated box that is not the caster, passes m_6084_(), and
     * for which m_7307_(caster) is false.
     */
    private void useUnlimitedVoid(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.f_19853_;
            // Inflates the caster's bounding box by 30 blocks when mastered and 20 otherwise, on
            // every side.
            float radius = instance.isMastered(entity) ? 30.0F : 20.0F;
            AABB area = entity.m_20191_().m_82400_((double)radius);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area, (candidate) -> {
                return candidate != entity && candidate.m_6084_() && !candidate.m_7307_(entity);
            });
            // Cooldown and mastery are applied once per cast when the list is non-empty, even if
            // every target turns out to be an exempt player.
            if (!targets.isEmpty()) {
                instance.setCoolDown(instance.isMastered(entity) ? 20 : 40);
                this.addMasteryPoint(instance, entity);
                Iterator<LivingEntity> iterator = targets.iterator();

                while (iterator.hasNext()) {
                    LivingEntity target = iterator.next();
                    if (!(target instanceof Player) || !((Player) target).m_150110_().f_35934_) {
                        // The effect lasts 2000 ticks when mastered or 1200 otherwise, with
                        // amplifier 1. While it lasts, canInteractSkill blocks the target's own
                        // use of this skill and onPlayerTick shows the messages.
                        int duration = instance.isMastered(entity) ? 2000 : 1200;
                        SkillHelper.checkThenAddEffectSource(target, entity, (MobEffect) NightmareMobEffects.UNLIMITED_VOID.get(), duration, 1, false, false, false, true);
                        DamageSourceHelper.markHurt(target, entity);
                        entity.m_21011_(InteractionHand.MAIN_HAND, true);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123745_, 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123799_, 1.0);
                        level.m_5594_((Player) null, entity.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }

            }
        }
    }

    /**
     * Static player tick handler. It only acts when player.f_19853_.f_46443_ is true and the
     * player has the UNLIMITED_VOID effect.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player player = event.player;
        if (player.f_19853_.f_46443_) {
            if (player.m_21023_((MobEffect)NightmareMobEffects.UNLIMITED_VOID.get())) {
                // The interval varies by entity id, from 40 to 59 for non-negative ids. For
                // example, id 7 gives 47, so a message appears whenever f_19797_ + 7 is a multiple
                // of 47.
                int interval = 40 + player.m_19879_() % 20;
                // Adding the id offsets the phase, so players with the effect do not all receive
                // messages on the same tick.
                if ((player.f_19797_ + player.m_19879_()) % interval == 0) {
                    String scrambled = getScrambledMessage();
                    player.m_213846_(Component.m_237113_(scrambled).m_130940_(ChatFormatting.DARK_PURPLE));
                }
            }

        }
    }

    /**
     * Returns one entry of a fixed string array, chosen uniformly at random.
     */
    private static String getScrambledMessage() {
        String[] gibberish = new String[]{"\u29c9\u27ca\u2af7\u223e\u229b \ud80c\udd8f \u1d18\u1d00\u1d1b\u029c \u1d0f\ua730 \u1d1b\u029c\u1d07 \u1d20\u1d0f\u026a\u1d05 \u27c1 \u269b \u2205 \u2207 \u2234 \u2235 \u29dc \ud835\udd71\ud835\udd97\ud835\udd86\ud835\udd8c\ud835\udd92\ud835\udd8a\ud835\udd93\ud835\udd99 \ud835\udd94\ud835\udd8b \ud835\udd7f\ud835\udd97\ud835\udd9a\ud835\udd99\ud835\udd8d",
                "\ud83d\udf0f \u2205 \u260d \u269b \u25a3 \ud835\udd78\ud835\udd8a\ud835\udd99\ud835\udd86-\ud835\udd7d\ud835\udd8a\ud835\udd86\ud835\udd91\ud835\udd8e\ud835\udd99\ud835\udd9e | \ud835\udd7f\ud835\udd8d\ud835\udd8a \ud835\udd7b\ud835\udd86\ud835\udd99\ud835\udd8d \ud835\udd8d\ud835\udd86\ud835\udd98 \ud835\udd93\ud835\udd94 \ud835\udd8a\ud835\udd93\ud835\udd89 | \ua66e \ua785 \ua699 \ua788 \ud800\udf4a \ud808\udf63",
                "\u221e \u2206 \ua66e \u03a3 \u0298 \ud80c\udc80 Unbounded Thought... | MEMORY//LOOP::[RECURSION] \u2192 \u03c8\u29e3\u03df\u039e\u03b6\u03de",
                "\u221e\u221e\u221e Recalibrating Thought Structure \u221e\u221e\u221e || \ua9c1 ERROR: \u2211ubjective_Reality_Dissolved \ua9c2",
                "\u00a7\u03c8\u03c6\u039e\u03b6\u03de: SYSTEM CORRUPTION... \u00a7\u221e || !! THOUGHTform OVERFLOW !! || \ud835\udd6e\ud835\udd94\ud835\udd89\ud835\udd8a: \ud835\udd78\ud835\udd70\ud835\udd77\ud835\udd7f_\ud835\udd74\ud835\udd79\ud835\udd7f\ud835\udd70\ud835\udd77\ud835\udd77\ud835\udd70\u2115\u2102\ud835\udd3c",
                "\ud80c\ude8d \u2235 YOU ARE NOT YOU \u2234 \ud808\udd99 | \u29ec\u27df\u27d2 \u2207 SIGNAL LOST \u2207 \u27df\u23c3\u27d2 | MEMORY SCRAMBLE INITIATED",
                "\u26e7 \u22c6 \ud80c\udd3f THE VOID KNOWS \u22c6 \u26e7 :: [\u27c1 - INFORMATION COMPRESSION IN PROGRESS - \u27c1]",
                "\u2734\u2a33\u2a37\u22a1 SYSTEM OVERLAP DETECTED \u22a1\u2a37\u2a33\u2734 | \u2591\u2591\u2591 MIND-LINK SATURATED \u2591\u2591\u2591",
                "\ud808\udc77 REVERSE_TETHER ACTIVE | IDENTITY :: NULL | SIGMA EXCEEDS LIMIT \u2588\u2588\u2588\u2588\u2588",
                "\u22b9\u16c3\u232c \u2135\u03a9\ud835\udd6c\ud835\udd98\ud835\udd88\ud835\udd8a\ud835\udd93\ud835\udd98\ud835\udd8e\ud835\udd94\ud835\udd93 \ud835\udd6f\ud835\udd8a\ud835\udd93\ud835\udd8e\ud835\udd8a\ud835\udd89 \u232c\u16c3\u22b9 || ! ABANDON FORM ||"};
        // Math.random() is below 1.0, so the product floors to a valid index from 0 to length - 1.
        return gibberish[(int)(Math.random() * (double)gibberish.length)];
    }

    /**
     * Targets only the entity looked at within 8 blocks. Players whose m_150110_().f_35934_ is
     * true are exempt.
     */
    private void useInfiniteBreaker(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            LivingEntity target = SkillHelper.getTargetingEntity(entity, 8.0, false);
            if (target != null && target.m_6084_()) {
                if (target instanceof Player) {
                    Player player = (Player)target;
                    if (player.m_150110_().f_35934_) {
                        return;
                    }
                }

                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                // Three hits in sequence: a 5500 holy hit with two source flags set, a 3500 direct
                // spiritual hit, then a 1-point player or mob hit with its own flags.
                target.m_6469_(TensuraDamageSources.holyDamage(entity).m_19382_().m_19381_(), 5500.0F);
                DamageSourceHelper.directSpiritualHurt(target, entity, 3500.0F, 0.0F);
                // The last hit uses a player source when the caster is a Player and a mob source
                // otherwise.
                target.m_6469_((entity instanceof Player ? DamageSource.m_19344_((Player)entity) : DamageSource.m_19370_(entity)).m_19380_().m_19382_(), 1.0F);
                // Cooldown is 200 ticks, the longest of any mode.
                instance.setCoolDown(200);
                instance.addMasteryPoint(entity);
                Level level = entity.f_19853_;
                level.m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1.5F, 0.8F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123744_, 1.5);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123815_, 1.0);
            }
        }
    }

    /**
     * While toggled, the barrier modifier is re-added whenever it is missing, so a removed barrier
     * comes back on the next tick until toggled off.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled()) {
            AttributeInstance attr = entity.m_21051_((Attribute) TensuraAttributeRegistry.BARRIER.get());
            // It shares the ADONAI_BARRIER id with useUniversalBarrier, so only one barrier exists
            // at a time, and whichever is added first keeps its value.
            if (attr != null && attr.m_22111_(ADONAI_BARRIER) == null) {
                // Scales entity.m_21233_() by 8 when mastered and by 4 otherwise. For example, 20
                // gives 160 or 80.
                double value = entity.m_21233_() * (double)(instance.isMastered(entity) ? 8 : 4);
                attr.m_22125_(new AttributeModifier(ADONAI_BARRIER, "Adonai Barrier", value, AttributeModifier.Operation.ADDITION));
            }
        }

    }

    /**
     * Builds a new container on each call and fills it from the instance's persistent tag.
     */
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance) {
        SpatialStorageContainer container = new SpatialStorageContainer(135, 999);
        // Reads the "SpatialStorage" list of compound tags (NBT type 10). A missing list yields an
        // empty list, so a first open starts with an empty container.
        container.m_7797_(instance.getOrCreateTag().m_128437_("SpatialStorage", 10));
        return container;
    }
}
