/*
 * An ultimate skill that a player gains by evolving a mastered FALLEN_ONE skill. The evolution
 * needs a gamerule and enough of three essence item stats, and the stat costs come from config.
 * While the skill is slotted it refreshes two effects every tick and makes physical hits much
 * stronger. A key press runs one of seven abilities, chosen by the instance's current mode. Two
 * pieces of state are shared: a kill leaves a ShadowSoulEntity that the "rise" mode can later turn
 * into a subordinate, and the "apostasy" mode sets an instance tag flag that the heal handler
 * reads from every nearby entity's skills.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.entity.barrier.BlackFlashEntity;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSources;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkill;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.MagicElemental;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.ITensuraEPCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.data.TensuraTags;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.items.TensuraMobDropItems;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import io.github.Memoires.trmysticism.entity.skill.ShadowSoulEntity;
import io.github.Memoires.trmysticism.entity.skill.ShadowSubordinateEntity;
import io.github.Memoires.trmysticism.util.TimerUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.EntityDamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;

public class BaelSkill extends Skill {
    /**
     * Used only as the id of the movement modifier that the constructor adds while the skill is
     * held.
     */
    private static final String BAEL_UUID = "2c49cbd2-13e6-4cf7-8b92-d0f1a7c64e92";
    /**
     * Stored on this skill object itself, not in any instance tag. It stays null until the first
     * successful evolution sets it to that player's UUID, and after that every other player who
     * learns the skill is turned away in onLearnSkill.
     */
    private UUID skillOwner = null;
    /**
     * Once set to true, no later learner gets the failure message from this object.
     */
    private boolean messageSent = false;

    /**
     * Both soul guard modifiers use this one id, so when the timer removes modifiers by this id it
     * clears the attack speed modifier and the attack damage modifier together.
     */
    protected static final UUID GUARDING = UUID.fromString("b3d093f5-c6d2-4e84-9c66-d9c3b36bcf88");

    /**
     * The amount the bounding box is grown on each side. Both spiritExecution and the heal handler
     * use it, so the two reach the same distance.
     */
    private static final double EXECUTION_RADIUS = 15.0;

    /**
     * The instance tag key toggled by apostasy and read by onEntityHeal.
     */
    private static final String APOSTASY_ACTIVE = "ApostasyActive";

    public BaelSkill() {
        // Giving the skill the ULTIMATE type is what hasUltimate and worldOfFear look for when
        // they scan other entities' learned skills. The held modifier uses MULTIPLY_TOTAL, which
        // scales the final value by 1 + amount, so a value of 0.1 drops to 0.025 while the skill
        // is held.
        super(SkillType.ULTIMATE);
        // Reduced movement speed while the skill is held
        this.addHeldAttributeModifier(Attributes.f_22279_, BAEL_UUID, -0.75, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/bael.png");
    }

    public double getObtainingEpCost() {
        return 150000.0;
    }

    public double learningCost() { return 750.0; }

    /**
     * The newEP argument is ignored. The check passes only when the ULTIMATED_SKILLS gamerule is
     * on and the player has FALLEN_ONE learned and mastered. If FALLEN_ONE is not learned, the
     * empty Optional gives false.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill fallenSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.FALLEN_ONE.getId());
        return storage.getSkill(fallenSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // After this block any entity that has the capability is majin. The flag is set unless the
        // entity is already both chaos and majin, and in that case it is majin anyway.
        TensuraEPCapability.getFrom(entity).ifPresent(capability -> {
            ITensuraEPCapability cap = (ITensuraEPCapability) capability;
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }
        });
        // Syncing here sends the majin change even when the player branch below returns early.
        TensuraEPCapability.sync(entity);
        // Only a permanent learning (mastery of zero or more, not temporary) by a player goes on
        // to the ownership and evolution checks.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill() && entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill fallenSkill = UniqueSkills.FALLEN_ONE.get();
            // Once an owner is recorded, any other player who learns the skill loses FALLEN_ONE.
            // That player gets 6.6666666E7 added to base magicule instead, with sync and an EP
            // update, and then returns before any essence is checked.
            if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
                storage.getSkill(fallenSkill).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                    cap.setBaseMagicule(cap.getBaseMagicule() + 6.6666666E7, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                // The flag is never cleared, so after the first rejected player, later rejected
                // players get no message from this object.
                if (!messageSent) {
                    player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
                    messageSent = true;
                }
                return;
            }
            // Without a mastered FALLEN_ONE the method stops here. No essence is read or spent and
            // the owner is not set.
            if (!SkillUtils.isSkillMastered(player, fallenSkill)) return;
            // The counts stay at zero unless the player is a ServerPlayer or a LocalPlayer, and
            // zero fails any positive cost.
            int elderEssence = 0, demonEssence = 0, soulEssence = 0;

            if (player instanceof ServerPlayer serverPlayer) {
                elderEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                demonEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
                soulEssence = serverPlayer.m_8951_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            } else if ((Object) player instanceof LocalPlayer localPlayer) {
                elderEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()));
                demonEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()));
                soulEssence = localPlayer.m_108630_().m_13015_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()));
            }

            // The costs are read from config on every call, so a config change takes effect at the
            // next learning attempt.
            int elderCost = NightmareUltimateConfig.INSTANCE.BaelElderCost.get();
            int demonCost = NightmareUltimateConfig.INSTANCE.BaelDemonCost.get();
            int soulCost = NightmareUltimateConfig.INSTANCE.BaelSoulCost.get();

            boolean hasEnoughElder = elderEssence >= elderCost;
            boolean hasEnoughDemon = demonEssence >= demonCost;
            boolean hasEnoughSoul = soulEssence >= soulCost;
            boolean evolvedSuccessfully = false;

            // All three essences must meet their cost. For example, with an elder cost of 10 and
            // only 5 elder essence, nothing evolves even if the other two are enough.
            if (hasEnoughElder && hasEnoughDemon && hasEnoughSoul) {
                List<TensuraSkill> requiredSkills = List.of(fallenSkill);
                // The essence is spent, the success message is sent, and the flag is set only when
                // TRNHelper.ultimateEvolution accepts the required skill list.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.m_5661_(Component.m_237115_("trnightmare.skill.bael.evolution_success").m_130940_(ChatFormatting.GOLD), false);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // Each counter is changed by a negative amount. Because have >= cost in
                        // this branch, Math.max(-have, -cost) equals -cost: with 12 essence and a
                        // cost of 10, max(-12, -10) is -10 and 2 are left. Counters change only
                        // for a ServerPlayer.
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.ELDER_ESSENCE.get()), Math.max(-elderEssence, -elderCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(TensuraMobDropItems.DEMON_ESSENCE.get()), Math.max(-demonEssence, -demonCost));
                        serverPlayer.m_6278_(Stats.f_12982_.m_12902_(NightmareMobDrops.SOUL_ESSENCE.get()), Math.max(-soulEssence, -soulCost));
                    }
                }
            }

            // The owner is recorded only on this path. A player who passes every check except the
            // essence or evolution step becomes no owner and keeps FALLEN_ONE.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(fallenSkill).ifPresent(storage::forgetSkill);
                player.m_5661_(Component.m_237110_("trnightmare.skill.bael.obtainment", fallenSkill.getName(), currentSkill.getName()).m_130940_(ChatFormatting.DARK_PURPLE), false);
                skillOwner = player.m_20148_();
            }
        }
    }

    public int modes() {
        return 7;
    }

    /**
     * Modes wrap within 1..7. Going forward from 7 gives 1, going backward from 1 gives 7, and a
     * stored mode of 0 moves forward to 1.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int current = instance.getMode();
        if (reverse) return current <= 1 ? modes() : current - 1;
        return current >= modes() ? 1 : current + 1;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The 240-tick effects are applied again on every tick while slotted, so they last as long
        // as the skill stays in a slot. The second effect's amplifier goes from 8 to 12 once the
        // skill is mastered.
        if (this.isInSlot(entity)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 240, 8, false, false));
            entity.m_7292_(new MobEffectInstance(TensuraMobEffects.STRENGTHEN.get(), 240, instance.isMastered(entity) ? 12 : 8, false, false));
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        // All boosting needs the skill to be slotted on the attacker and the source to count as a
        // physical attack according to DamageSourceHelper.
        if (!this.isInSlot(attacker)) return;
        if (!DamageSourceHelper.isPhysicalAttack(event.getSource())) return;

        LivingEntity target = event.getEntity();
        boolean isSpiritual = false;
        boolean isMajin = false;

        if (target instanceof Player playerTarget) {
            isSpiritual = TensuraPlayerCapability.isSpiritualForm(playerTarget);
            isMajin = TensuraEPCapability.isMajin(playerTarget);
        } else {
            isMajin = TensuraEPCapability.isMajin(target);
        }

        // Targets in spiritual form or marked majin are left alone: no shield wear, no multiplier,
        // no spiritual damage and no mastery point.
        if (isSpiritual || isMajin) return;

        float damage = event.getAmount();
        // Shield wear is half the incoming damage cut down to an int, with a floor of 2. A
        // 10-damage hit costs 5 durability and a 3-damage hit costs max(2, 1.5), which becomes 2.
        int durabilityBreak = (int) Math.max(2.0F, damage / 2.0F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only the HAND-type slots are checked, and only items that can perform SHIELD_BLOCK
            // take wear. The callback fires for the slot whose item breaks.
            if (slot.m_20743_() == EquipmentSlot.Type.HAND) {
                ItemStack slotStack = target.m_6844_(slot);
                if (!slotStack.m_41619_() && slotStack.canPerformAction(ToolActions.SHIELD_BLOCK)) {
                    slotStack.m_41622_(durabilityBreak, target, living -> living.m_21166_(slot));
                }
            }
        }

        // Both values come from the original amount. A 10-damage hit from a mastered user becomes
        // 60 physical plus 100 direct spiritual, and an unmastered user's hit becomes 35 plus 80.
        float physicalMultiplier = instance.isMastered(attacker) ? 6.0F : 3.5F;
        event.setAmount(damage * physicalMultiplier);
        float spiritualBonus = damage * (instance.isMastered(attacker) ? 10.0F : 8.0F);
        DamageSourceHelper.directSpiritualHurt(target, attacker, event.getSource(), spiritualBonus);
        // Every qualifying hit adds a mastery point, so many rapid hits add mastery quickly.
        this.addMasteryPoint(instance, attacker);
    }

    public boolean hasGuaranteeElemental() {
        return false; // No guaranteed elemental
    }

    public double getElementalSpiritsChance(MagicElemental elemental, SpiritualMagic.SpiritLevel level) {
        return 0.0; // No elemental spirit chance for Bael
    }

    /**
     * Any mode outside 1..7 gets an empty component, which matches the range that nextMode keeps.
     */
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.bael.fear_field");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.bael.soul_drain");
            case 3 -> component = Component.m_237115_("trnightmare.skill.mode.bael.rise");
            case 4 -> component = Component.m_237115_("trnightmare.skill.mode.bael.soul_guard");
            case 5 -> component = Component.m_237115_("trnightmare.skill.mode.bael.spirit_execution");
            case 6 -> component = Component.m_237115_("trnightmare.skill.mode.bael.apostasy");
            case 7 -> component = Component.m_237115_("trnightmare.skill.mode.bael.world");
            default -> component = Component.m_237119_();
        }
        return component;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // An out-of-range mode matches no case and does nothing. Each branch checks its own side,
        // cooldown and magicule rules.
        switch (instance.getMode()) {
            case 1 -> activateFearField(instance, entity);
            case 2 -> soulDrain(instance, entity);
            case 3 -> rise(instance, entity);
            case 4 -> soulGuard(instance, entity);
            case 5 -> spiritExecution(instance, entity);
            case 6 -> apostasy(instance, entity);
            case 7 -> worldOfFear(instance, entity, level);
        }
    }

    private void activateFearField(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // The return on f_46443_ keeps the effects, sound, swing and cooldown to one side.
        if (level.f_46443_) return;
        int radius = 20;
        AABB area = entity.m_20191_().m_82400_(radius);
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, area, target -> target.m_6084_() && target != entity);
        // allyCount starts at 1 because it counts the user. The fear level is max(1, enemies -
        // allies). For example, 6 non-subordinates and 2 subordinates give 6 - 3 = 3, so the
        // amplifier is 2. When allies match or outnumber enemies the level is 1 and the amplifier
        // is 0.
        int allyCount = 1;
        int enemyCount = 0;
        for (LivingEntity target : nearby) {
            if (SkillHelper.isSubordinate(entity, target)) {
                allyCount++;
                continue;
            }
            enemyCount++;
        }
        int fearLevel = Math.max(1, enemyCount - allyCount);
        for (LivingEntity target : nearby) {
            if (!SkillHelper.isSubordinate(entity, target) && !SkillHelper.isSubordinate(entity, target)) {
                // Each affected target gets a 100-tick fear effect. Amplifier is level minus one
                // because effect amplifiers count from zero.
                MobEffectInstance fearEffect = new MobEffectInstance(TensuraMobEffects.FEAR.get(), 100, fearLevel - 1, false, false, false);
                target.m_7292_(fearEffect);
            }
        }
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1, 0.8F);
        entity.m_6674_(InteractionHand.MAIN_HAND);
        // Cooldown is applied even when no entity was nearby, because the method does not return
        // early on an empty list.
        instance.setCoolDown(5);
    }

    private void soulDrain(ManasSkillInstance instance, LivingEntity entity) {
        // Soul drain acts only while the instance is toggled. It returns on f_46443_ before any
        // search.
        if (!instance.isToggled() || entity.m_9236_().f_46443_) return;
        List<LivingEntity> targets = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(10.0), e -> e != entity && !SkillHelper.isSubordinate(entity, e) && e.m_6084_() && !e.m_5833_());
        // With no targets it returns before the mastery point, so pressing the key with nobody in
        // range earns nothing.
        if (targets.isEmpty()) return;
        double epRestored = 0.0;
        float damageMultiplier = instance.isMastered(entity) ? 1.5F : 1.0F;
        for (LivingEntity target : targets) {
            // Every target takes 250.5 damage, or 375.75 when mastered, and adds 25 EP to the pool
            // no matter how much damage was actually dealt. Four targets restore 100 EP.
            float damage = 250.5F * damageMultiplier; // Higher base damage
            target.m_6469_(sourceWithMP(TensuraDamageSources.soulConsume(entity), entity, instance), damage);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.SOUL.get(), 1.0);
            epRestored += 25.0;
        }
        if (epRestored > 0) {
            double finalEpRestored = epRestored;
            TensuraEPCapability.getFrom(entity).ifPresent(capability -> {
                ITensuraEPCapability cap = (ITensuraEPCapability) capability;
                // The refill is capped at the entity's total EP. For example, 900 current EP out
                // of 1000 total plus 100 restored ends at 1000, not 1100.
                double newEP = Math.min(cap.getEP(), cap.getCurrentEP() + finalEpRestored);
                cap.setCurrentEP(entity, newEP);
            });
            entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        this.addMasteryPoint(instance, entity);
    }

    @SubscribeEvent
    public void onEntityKilled(LivingDeathEvent event, ManasSkillInstance instance, LivingEntity entity) {
        // A soul is spawned only when a player made the kill and the skill is slotted on the
        // entity passed in. Killed players and entity types tagged NO_MIND_CONTROL leave no soul.
        if (!(event.getSource().m_7639_() instanceof Player player)) return;
        if (!this.isInSlot(entity)) return;
        LivingEntity killed = event.getEntity();
        if (!(killed instanceof Player) && !killed.m_6095_().m_204039_(TensuraTags.EntityTypes.NO_MIND_CONTROL)) {
            ShadowSoulEntity soul = new ShadowSoulEntity(player.m_9236_(), killed.m_20183_());
            // The soul stores the dead mob's data at its death position. summonShadowWarrior later
            // reads it back to rebuild the mob.
            soul.setOriginalMobData(killed);
            player.m_9236_().m_7967_(soul);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void setStats(LivingEntity originalEntity, ShadowSubordinateEntity shadowSubordinate) {
        // Health is first set to the original's max health. summonShadowWarrior sets it again to
        // the shadow's own max after the attributes are copied and the entity is spawned.
        shadowSubordinate.m_21153_(originalEntity.m_21233_());
        shadowSubordinate.m_7910_(originalEntity.m_6113_());
        TensuraEPCapability.setSpiritualHealth(shadowSubordinate, TensuraEPCapability.getSpiritualHealth(originalEntity));
        // The shadow's living EP is set to the original's EP, which is the same value
        // summonShadowWarrior charges as magicule.
        TensuraEPCapability.setLivingEP(shadowSubordinate, TensuraEPCapability.getEP(originalEntity));
    }

    private void copySkills(LivingEntity originalEntity, ShadowSubordinateEntity shadowSubordinate) {
        SkillStorage originalStorage = SkillAPI.getSkillsFrom(originalEntity);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(shadowSubordinate);
        for (ManasSkillInstance instances : originalStorage.getLearnedSkills()) {
            // Temporary skills and skills with negative mastery are left out, matching the filter
            // onLearnSkill uses for a real learning.
            if (!instances.isTemporarySkill() && instances.getMastery() >= 0) {
                targetStorage.learnSkill(instances);
            }
        }
    }

    private void copyAttributes(LivingEntity original, LivingEntity shadow) {
        copyAttribute(original, shadow, Attributes.f_22276_);
        copyAttribute(original, shadow, Attributes.f_22281_);
        copyAttribute(original, shadow, Attributes.f_22284_);
        copyAttribute(original, shadow, Attributes.f_22277_);
        copyAttribute(original, shadow, Attributes.f_22279_);
        copyAttribute(original, shadow, Attributes.f_22285_);
        copyAttribute(original, shadow, ForgeMod.SWIM_SPEED.get());
        copyAttribute(original, shadow, Attributes.f_22278_);
        copyAttribute(original, shadow, ManasCoreAttributes.CRIT_MULTIPLIER.get());
        copyAttribute(original, shadow, ManasCoreAttributes.CRIT_CHANCE.get());
        copyAttribute(original, shadow, ManasCoreAttributes.FLYING_SPEED_MULTIPLIER.get());
        copyAttribute(original, shadow, ManasCoreAttributes.MINING_SPEED_MULTIPLIER.get());
        copyAttribute(original, shadow, ManasCoreAttributes.SPRINTING_SPEED_MULTIPLIER.get());
        copyAttribute(original, shadow, ManasCoreAttributes.JUMP_POWER.get());
        copyAttribute(original, shadow, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
        copyAttribute(original, shadow, TensuraAttributeRegistry.MAX_MAGICULE.get());
        copyAttribute(original, shadow, TensuraAttributeRegistry.MAX_AURA.get());
        copyAttribute(original, shadow, TensuraAttributeRegistry.SIZE.get());

        if (shadow.m_21204_().m_22171_(Attributes.f_22277_)) {
            // The value copied into f_22277_ is then replaced with a fixed 32.0 whenever the
            // shadow has that attribute.
            shadow.m_21051_(Attributes.f_22277_).m_22100_(32.0);
        }
    }

    private void copyAttribute(LivingEntity from, LivingEntity to, Attribute attribute) {
        // Copying is skipped when either entity lacks the attribute, so a shadow built from any
        // mob type copies only what both share.
        if (from.m_21204_().m_22171_(attribute) && to.m_21204_().m_22171_(attribute)) {
            to.m_21051_(attribute).m_22100_(from.m_21051_(attribute).m_22115_());
        }
    }

    private void summonShadowWarrior(ShadowSoulEntity target, ManasSkillInstance instance, Level level, Player player, CompoundTag tag) {
        // The method stops quietly on a missing target, a dead soul or a soul without stored mob
        // data, before any magicule is checked.
        if (target == null || !target.m_6084_() || !target.hasOriginalMobData()) return;
        CompoundTag mobData = target.getOriginalMobData();
        // The stored data's "id" string is looked up in the entity type registry, and the type is
        // used to create a fresh entity that then loads the full stored data.
        ResourceLocation id = new ResourceLocation(mobData.m_128461_("id"));
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        Entity recreated = type.m_20615_(level);
        // If the created entity is not living, nothing is charged and nothing is spawned.
        if (!(recreated instanceof LivingEntity originalEntity)) return;
        originalEntity.m_20258_(mobData);
        // The cost is the rebuilt mob's EP. For example, a mob with 5000 EP against 3000 player
        // magicule gets the fail message and nothing is deducted. With 8000 magicule, 5000 comes
        // off both current and base magicule.
        double magiculeCost = TensuraEPCapability.getEP(originalEntity);
        double playerMagicule = TensuraPlayerCapability.getMagicule(player);
        if (magiculeCost > playerMagicule) {
            player.m_5661_(Component.m_237115_("trmysticism.skill.mode.plunderer.shadow_warrior.fail").m_130948_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            return;
        }
        // The charged cost is written to the instance tag under SubordinateMPCost.
        tag.m_128347_("SubordinateMPCost", magiculeCost);
        TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
            ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
            cap.setMagicule(cap.getMagicule() - magiculeCost);
            cap.setBaseMagicule(cap.getBaseMagicule() - magiculeCost, player, false);
            TensuraPlayerCapability.sync(player);
        });
        // The spawn position and the later position and yaw come from the rebuilt entity, which
        // has the soul's stored coordinates.
        BlockPos spawnPos = new BlockPos(originalEntity.m_20185_(), originalEntity.m_20186_(), originalEntity.m_20189_());
        ShadowSubordinateEntity shadowEntity = new ShadowSubordinateEntity(level, spawnPos, originalEntity);
        // A fresh random UUID keeps the shadow from carrying the UUID loaded from the dead mob's
        // data.
        shadowEntity.m_20084_(UUID.randomUUID());
        shadowEntity.setOriginalMobData(originalEntity);
        shadowEntity.m_21828_(player);
        TensuraEPCapability.setMajin(shadowEntity, true);
        shadowEntity.m_6034_(originalEntity.m_20185_(), originalEntity.m_20186_(), originalEntity.m_20189_());
        shadowEntity.m_146922_(originalEntity.m_146908_());
        setStats(originalEntity, shadowEntity);
        shadowEntity.setHeight(originalEntity.m_20206_());
        shadowEntity.setWidth(originalEntity.m_20205_());
        // The attributes, skills, soul removal, full heal, effects and the 5 mastery points happen
        // only if the level accepts the new entity.
        if (level.m_7967_(shadowEntity)) {
            copyAttributes(originalEntity, shadowEntity);
            copySkills(originalEntity, shadowEntity);
            target.m_146870_();
            shadowEntity.m_21153_(shadowEntity.m_21233_());
            level.m_6269_(null, shadowEntity, SoundEvents.f_12404_, SoundSource.NEUTRAL, 2.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(shadowEntity, ParticleTypes.f_123746_, 2.0);
            this.addMasteryPoint(instance, player, 5);
        }
    }

    public void rise(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // Only players can raise shadows. The target is the ShadowSoulEntity the player is aiming
        // at within 5 blocks, and it may be null, which summonShadowWarrior handles.
        if (!(entity instanceof Player player)) return;
        CompoundTag tag = instance.getOrCreateTag();
        ShadowSoulEntity target = (ShadowSoulEntity) SkillHelper.getTargetingEntity(ShadowSoulEntity.class, (LivingEntity) player, 5.0, 0.0, true);
        this.summonShadowWarrior(target, instance, level, player, tag);
    }

    private void soulGuard(ManasSkillInstance instance, LivingEntity entity) {
        entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 0.5F);
        TimerUtils.Timer timer = TimerUtils.getOrCreateTimer("Gabriel");
        CompoundTag tag = instance.getOrCreateTag();
        // CounterActive stays true until the timer runs out. The -1000 ADDITION modifiers on
        // attack speed and attack damage hold for that time.
        tag.m_128379_("CounterActive", true);
        AttributeInstance atkSpeed = entity.m_21051_(Attributes.f_22283_);
        AttributeModifier atkSpeedMod = new AttributeModifier(GUARDING, "Countering", -1000.0, AttributeModifier.Operation.ADDITION);
        // The hasModifier check keeps a second press during an active guard from adding a modifier
        // with the same id again.
        if (atkSpeed != null && !atkSpeed.m_22109_(atkSpeedMod)) {
            atkSpeed.m_22118_(atkSpeedMod);
        }
        AttributeInstance atkDamage = entity.m_21051_(Attributes.f_22281_);
        AttributeModifier atkDamageMod = new AttributeModifier(GUARDING, "Countering", -1000.0, AttributeModifier.Operation.ADDITION);
        if (atkDamage != null && !atkDamage.m_22109_(atkDamageMod)) {
            atkDamage.m_22118_(atkDamageMod);
        }
        // After 60, the callback clears the flag, removes both modifiers by the shared GUARDING
        // id, and stops and resets the timer so the next guard can start it again.
        timer.start(60, () -> {
            tag.m_128379_("CounterActive", false);
            if (atkSpeed != null) atkSpeed.m_22120_(GUARDING);
            if (atkDamage != null) atkDamage.m_22120_(GUARDING);
            timer.stop();
            timer.reset();
        });
        // Cooldown and mastery are applied on every press, even though the press always sets up
        // the guard whatever the timer's state.
        instance.setCoolDown(20);
        instance.addMasteryPoint(entity);
    }

    private boolean hasUltimate(LivingEntity target) {
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        // Only skills that are Skill subclasses are checked. Any learned skill of type ULTIMATE,
        // including this one, makes the result true.
        return targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);
    }

    public static DamageSource directSpiritualHurt(LivingEntity attacker) {
        // Builds a damage source named direct_spiritual, owned by the attacker, with three flag
        // setters chained on it.
        return new EntityDamageSource("direct_spiritual", attacker).m_19380_().m_19382_().m_19381_();
    }

    private void spiritExecution(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.m_9236_();
        // When m_6144_ is true, only the user's subordinates are targeted. Otherwise only
        // non-subordinates within EXECUTION_RADIUS are targeted.
        boolean killAllies = entity.m_6144_();
        AABB area = entity.m_20191_().m_82400_(EXECUTION_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e.m_6084_() && e != entity &&
                        (killAllies ? SkillHelper.isSubordinate(entity, e) : !SkillHelper.isSubordinate(entity, e)));
        int killCount = 0;
        for (LivingEntity target : targets) {
            // Players whose m_7500_ is true are skipped entirely, with no damage and no particles.
            if (target instanceof Player player && player.m_7500_()) continue;

            // Enemies without an ultimate take Float.MAX_VALUE damage and count as kills. Enemies
            // with an ultimate take 10000 direct spiritual damage instead and are not counted. In
            // subordinate mode every target takes the maximal hit.
            if (!killAllies && !hasUltimate(target)) {
                target.m_6469_(DamageSource.f_19319_, Float.MAX_VALUE);
                killCount++;
            } else if (!killAllies && hasUltimate(target)) {
                DamageSourceHelper.directSpiritualHurt(target, entity, 10000, 0F);
            }else if (killAllies) {target.m_6469_(DamageSource.f_19319_, Float.MAX_VALUE);
                killCount++;
            }

            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123746_, 1.0);
        }
        if (killAllies && killCount > 0) {
            // For example, 3 subordinates killed give 600 + 600 = 1200 ticks at amplifier 3. Six
            // give 1800 ticks with the amplifier capped at 4. Regeneration always stays at
            // amplifier 0.
            int duration = 600 + (200 * killCount); // Base 30 seconds + 10 seconds per allied kill
            int amp = Math.min(4, killCount); // Amplifier based on number killed
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, duration, amp)); // Strength
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, duration, amp)); // Speed
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, duration, amp)); // Resistance
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, duration, 0)); // Regeneration

            // Revel sound and particles
            level.m_5594_(null, entity.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0F, 0.5F);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticles.SOUL.get(), 2.0);
        }
        // Mastery and the 200 cooldown apply on every press, even when nothing was in range.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(200);
    }

    private void apostasy(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as false, so the first press turns the flag on and each later press
        // flips it.
        tag.m_128379_(APOSTASY_ACTIVE, !tag.m_128471_(APOSTASY_ACTIVE));
    }

    @SubscribeEvent
    public void onEntityHeal(LivingHealEvent event) {
        // A heal is cancelled when the healed entity has FEAR or INSANITY and any entity within
        // EXECUTION_RADIUS of it, the healed entity included, has a learned skill whose tag sets
        // APOSTASY_ACTIVE. The first such match ends the search.
        LivingEntity target = event.getEntity();
        Level level = target.f_19853_;
        // It returns on f_46443_ before scanning, so the search runs on one side only.
        if (level.f_46443_) return;
        List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, target.m_20191_().m_82400_(EXECUTION_RADIUS), e -> e instanceof LivingEntity);
        for (LivingEntity nearbyEntity : nearby) {
            SkillStorage storage = SkillAPI.getSkillsFrom(nearbyEntity);
            for (ManasSkillInstance skill : storage.getLearnedSkills()) {
                CompoundTag tag = skill.getOrCreateTag();
                if (tag.m_128471_(APOSTASY_ACTIVE) && (target.m_21023_(TensuraMobEffects.FEAR.get()) || target.m_21023_(TensuraMobEffects.INSANITY.get()))) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    public void worldOfFear(ManasSkillInstance instance, LivingEntity entity, Level level) {
        // The magicule check comes first. The target is the entity being aimed at within 8 blocks,
        // and there is no cost or cooldown when nothing is aimed at.
        if (SkillHelper.outOfMagicule(entity, instance)) return;
        LivingEntity target2 = SkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target2 == null) return;
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target2);
        if (targetStorage == null) return;
        // Player targets whose ability flag f_35934_ is set are left untouched.
        if (target2 instanceof Player player && player.m_150110_().f_35934_) return;
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);
        // The BlackFlashEntity is spawned at the target's position before the branch, so both
        // outcomes show it.
        BlackFlashEntity flash = new BlackFlashEntity(level, entity, 0, instance.isMastered(entity));
        flash.m_146884_(target2.m_20182_());
        level.m_7967_(flash);
        // Ultimate holders take 7777 abyss damage with SLOWHEAL at amplifier 1 for 300 ticks and a
        // 10-tick ANTI_SKILL. Everyone else takes 777777 damage, a 30-tick ANTI_SKILL and SLOWHEAL
        // at amplifier 5. Both paths set a 300 cooldown.
        if (hasUltimateSkill) {
            target2.m_6469_(NightmareDamageSources.abyssDamage(entity), 7777.0F);
            SkillHelper.checkThenAddEffectSource(target2, entity, NightmareMobEffects.SLOWHEAL.get(), 300, 1, false, false, false, true);
            SkillHelper.checkThenAddEffectSource(target2, entity, TensuraMobEffects.ANTI_SKILL.get(), 10, 1, false, false, false, true);
            instance.setCoolDown(60 * 5);
            level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.0F, 1.0F);
            TensuraParticleHelper.addServerParticlesAroundSelf(target2, TensuraParticles.BLACK_LIGHTNING_EFFECT.get(), 1.0);
            TensuraParticleHelper.addServerParticlesAroundSelf(target2, TensuraParticles.DARK_RED_LIGHTNING_SPARK.get(), 1.0);
            return;
        }
        target2.m_6469_(NightmareDamageSources.abyssDamage(entity), 777777.0F);
        SkillHelper.checkThenAddEffectSource(target2, entity, TensuraMobEffects.ANTI_SKILL.get(), 30, 1, false, false, false, true);
        SkillHelper.checkThenAddEffectSource(target2, entity, NightmareMobEffects.SLOWHEAL.get(), 300, 5, false, false, false, true);
        instance.setCoolDown(60 * 5);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target2, ParticleTypes.f_123790_, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(target2, ParticleTypes.f_123746_, 1.0);
    }

}
