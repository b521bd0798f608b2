/*
 * An ultimate skill with four fixed modes (soul transmogrification, soul storage, skill
 * transmogrification, soul mimicry), followed by one extra mode per equipped sub-slot. Modes from
 * 4 upward forward presses, holds, scrolls and cooldowns to the matching sub-skill instance. Most
 * combat and status hooks walk the sub-slots and stop at the first one that vetoes. Learning and
 * automatic evolution are gated by gamerules, hardcore mode and god-class ownership, and the skill
 * is forgotten on tick outside hardcore. A toggled instance can spend a soul shield to cancel a
 * player's death, and shareTenebrosum splits an energy cost between an owner and its subordinates.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.menu.TenebrosumMimicryMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Mode numbers 0 to 3 are fixed; any mode at or above getSubModeOffset maps to sub-slot index mode
 * minus 4, so these constants, getModes and getSubModeOffset must stay in agreement.
 */
public class TenebrosumSkill extends UltimateSkill implements ISubAbilityModeHolder {
    public static final int MODE_SOUL_TRANSMOGRIFICATION = 0;
    public static final int MODE_SOUL_STORAGE = 1;
    public static final int MODE_SKILL_TRANSMOGRIFICATION = 2;
    public static final int MODE_SOUL_MIMICRY = 3;

    /**
     * Icon path in the mod's own namespace, returned unchanged by getSkillIcon.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/tenebrosum.png");

    public TenebrosumSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Reads the same Tenebrosum section of the ultimate-skill config that getTenebrosumConfig
        // uses, typed here as the shared Default shape.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Tenebrosum;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    public int getModes(ManasSkillInstance instance) {
        // Four fixed modes plus one per sub-slot; for example, two sub-slots give six modes
        // numbered 0 to 5.
        return 4 + ISubAbilityModeHolder.getSubSlots(instance).size();
    }

    /**
     * Steps one mode forward or back and wraps at both ends, so forward from max returns to 0 and
     * reverse from 0 goes to max.
     */
    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = this.getModes(instance) - 1;
        if (!TenebrosumHelper.isHardcore(entity)) {
            // Soul storage is only available in hardcore, so it is skipped otherwise
            int next = reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
            if (next == MODE_SOUL_STORAGE) {
                return reverse ? MODE_SOUL_TRANSMOGRIFICATION : MODE_SKILL_TRANSMOGRIFICATION;
            }
            return next;
        }
        return reverse ? (mode == 0 ? max : mode - 1) : (mode == max ? 0 : mode + 1);
    }

    /**
     * Toggling only needs non-negative mastery.
     */
    public boolean canBeToggled(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    /**
     * Soul storage always accepts scrolling, because onScroll cycles stored souls. The other fixed
     * modes produce a negative sub-slot index and so return false. Sub-slot modes defer to the
     * sub-skill's own answer for that slot's mode.
     */
    public boolean canScroll(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) {
        if (mode == MODE_SOUL_STORAGE) {
            return true;
        } else {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return false;
            } else {
                // For example, mode 5 with offset 4 gives index 1, the second sub-slot.
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    return instance.getSubInstances().get(slot.getSkill()).canScroll(entity, slot.getMode());
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Sub-slot modes pass the scroll to their sub-skill. Soul storage on a server player cycles
     * the selected dead subordinate instead. The two branches never both run, because the first
     * one excludes MODE_SOUL_STORAGE.
     */
    public void onScroll(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, double delta, int mode) {
        if (mode != MODE_SOUL_STORAGE) {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (!slots.isEmpty()) {
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                    subInstances.get(slot.getSkill()).onScroll(entity, delta, slot.getMode());
                }
            }
        }
        if (mode == MODE_SOUL_STORAGE && entity instanceof ServerPlayer player) {
            // Only the sign of delta matters; a delta of exactly zero counts as a step backward.
            int step = delta > 0.0 ? 1 : -1;
            TenebrosumHelper.DeadSubordinate selected = TenebrosumHelper.cycleDeadSubordinate(instance, player, step);
            // A null selection means there is nothing to cycle through, so the player sees the
            // empty-storage message on the action bar.
            if (selected == null) {
                player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.empty")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.selected", selected.name())
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * The four fixed modes have their own translation keys; sub-slot modes fall back to the
     * parent's id.
     */
    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            case MODE_SOUL_TRANSMOGRIFICATION -> modeId = "trnightmare.skill.mode.tenebrosum.soul_transmogrification";
            case MODE_SOUL_STORAGE -> modeId = "trnightmare.skill.mode.tenebrosum.soul_storage";
            case MODE_SKILL_TRANSMOGRIFICATION -> modeId = "trnightmare.skill.mode.tenebrosum.skill_transmogrification";
            case MODE_SOUL_MIMICRY -> modeId = "trnightmare.skill.mode.tenebrosum.soul_mimicry";
            default -> modeId = super.getModeId(instance, mode);
        }
        return modeId;
    }

    /**
     * Sub-slot modes show the sub-skill's name, or its specific mode name when that mode's id is
     * not "default". Skills that are not Tensura skills show their plain name. A null skill or an
     * out-of-range index falls back to translating this skill's own mode id.
     */
    public Component getModeName(ManasSkillInstance instance, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - this.getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot abSlot = slots.get(index);
            ManasSkill manasSkill = abSlot.getSkill();
            if (manasSkill instanceof TensuraSkill tensuraSkill) {
                Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                ManasSkillInstance subInstance = subInstances.get(abSlot.getSkill());
                if (subInstance != null) {
                    if (Objects.equals(tensuraSkill.getModeId(subInstance, abSlot.getMode()), "default")) {
                        return tensuraSkill.getName();
                    } else {
                        return tensuraSkill.getModeName(subInstance, abSlot.getMode());
                    }
                } else {
                    return tensuraSkill.getName();
                }
            } else {
                return manasSkill != null ? manasSkill.getName() : Component.translatable(this.getModeId(instance, mode));
            }
        } else {
            return Component.translatable(this.getModeId(instance, mode));
        }
    }

    /**
     * Only sub-slot modes can skip the cooldown, and only when their sub-skill allows it for that
     * slot's mode. Fixed modes and an empty slot list always give false.
     */
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int mode) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        if (slots.isEmpty()) {
            return false;
        } else {
            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                return instance.getSubInstances().get(slot.getSkill()).canIgnoreCoolDown(entity, slot.getMode());
            } else {
                return false;
            }
        }
    }

    /**
     * Both nightmare-ultimate and god-skill gamerules must be on, and the learner must be a server
     * player in hardcore whom the god-class ownership record allows to take this skill. Every
     * other entity is refused.
     */
    public boolean canLearnSkill(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) {
            return false;
        } else if (entity instanceof ServerPlayer player) {
            if (!TenebrosumHelper.isHardcore(entity)) {
                return false;
            }
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
            return ownership.canAcquire(player.serverLevel(), player.getUUID(), player.isCreative(), UltimateSkills.TENEBROSUM.getId());
        } else {
            return false;
        }
    }

    /**
     * Magicule cost for acquiring the skill: 35,000,000.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return 3.5E7;
    }

    /**
     * Maximum mastery comes from the god-ultimate value in the shared mastery config.
     */
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryGodUlt;
    }

    /**
     * Each sub-slot is consulted only while it is currently bound, checked at mode index plus
     * offset. The first sub-skill that returns false ends the loop and that false is returned.
     * Because the position comes from indexOf, a slot equal to an earlier one is tested at the
     * earlier position.
     */
    public boolean onBeingDamaged(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, DamageSource source, float amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(entity, instance, slots.indexOf(slot) + this.getSubModeOffset(instance)) &&
                    !subInstances.get(slot.getSkill()).onBeingDamaged(entity, source, amount)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same veto loop as onBeingDamaged, passing the touch event to each bound sub-skill.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.entity.LivingEntity target, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(owner, instance, slots.indexOf(slot) + this.getSubModeOffset(instance)) &&
                    !subInstances.get(slot.getSkill()).onTouchEntity(owner, target, source, amount)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same veto loop, where each bound sub-skill may change the damage amount through the shared
     * Changeable.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(owner, instance, slots.indexOf(slot) + this.getSubModeOffset(instance)) &&
                    !subInstances.get(slot.getSkill()).onTakenDamage(owner, source, amount)) {
                return false;
            }
        }

        return true;
    }

    /**
     * There is no veto here: every bound sub-skill gets the projectile hit, and each can adjust
     * the same deflection and result holders in slot order.
     */
    public void onProjectileHit(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity living, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (this.isInSlot(living, instance, slots.indexOf(slot) + this.getSubModeOffset(instance))) {
                subInstance.onProjectileHit(living, hitResult, projectile, deflection, result);
            }
        }

    }

    /**
     * Equals the number of fixed modes, which is why sub-slot index 0 is mode 4.
     */
    public int getSubModeOffset(ManasSkillInstance manasSkillInstance) {
        return 4;
    }

    /**
     * Automatic evolution into this skill. The checks run cheapest first: the gamerule, not
     * already learned, both ultimate gamerules, hardcore, then god-class ownership. Only after all
     * of them pass is the evolution attempted.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        } else if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        } else if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) {
            return false;
        } else if (entity instanceof ServerPlayer player) {
            if (!TenebrosumHelper.isHardcore(entity)) {
                return false;
            }
            ServerLevel level = player.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(level, player.getUUID(), player.isCreative(), UltimateSkills.TENEBROSUM.getId())) {
                return false;
            }
            // Short-circuiting keeps completeEvolution, which receives the three predecessor
            // skills, from running until the entity has not evolved yet, is a true demon lord, and
            // meets every SHUB_TO_TENEBROSUM condition. The null check comes before checkAll so an
            // unset condition set simply fails.
            if (!UltimateEvolutionHelper.hasEvolved(entity, (ManasSkill) UltimateSkills.TENEBROSUM.get()) &&
                    TensuraPlayerCapability.isTrueDemonLord(entity) &&
                    EvolutionConditions.SHUB_TO_TENEBROSUM != null &&
            EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.SHUB_TO_TENEBROSUM) &&
            UltimateEvolutionHelper.completeEvolution(entity, (ManasSkill) UltimateSkills.TENEBROSUM.get(),
                    Component.translatable("trnightmare.evolution.tenebrosum").withStyle(ChatFormatting.DARK_PURPLE),
                    (ManasSkill) UniqueSkills.SPEARHEAD.get(), (ManasSkill) UniqueSkills.STARVED.get(), (ManasSkill)UltimateSkills.SHUB_NIGGURATH.get())) {
                // Ownership is claimed only after the evolution succeeded, using the same
                // arguments that canAcquire approved above.
                ownership.claimOwner(level, player.getUUID(), player.isCreative(), UltimateSkills.TENEBROSUM.getId());
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same veto loop for incoming mob effects; a bound sub-skill may replace the effect through
     * the Changeable or block it by returning false.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(entity, instance, slots.indexOf(slot) + this.getSubModeOffset(instance)) &&
                    !subInstances.get(slot.getSkill()).onEffectAdded(entity, source, effect)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Ticking, like toggling, only needs non-negative mastery.
     */
    public boolean canTick(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        return instance.getMastery() >= 0.0;
    }

    /**
     * This runs on the server only. While the world is not hardcore, a player holding the skill
     * has it removed on the next tick. Non-player entities keep it.
     */
    public void onTick(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (!TenebrosumHelper.isHardcore(entity) && entity instanceof Player player) {
            SkillAPI.getSkillsFrom(player).forgetSkill((ManasSkill) UltimateSkills.TENEBROSUM.get());
        }
    }


    /**
     * Splits an energy cost evenly between the owner and every living entity, in any loaded level,
     * that OwnershipCompatHelper reports as the owner's subordinate. Any part of a subordinate's
     * share that it cannot cover is added to the owner's portion. The method returns whether the
     * owner can cover its final portion.
     */
    public static boolean shareTenebrosum(LivingEntity owner, double mpCost, double apCost) {
        List<LivingEntity> suborind = new ArrayList<>();

        // Outside a server level the subordinate list stays empty, so the owner's portion is the
        // whole cost.
        if (owner.level() instanceof ServerLevel slevel) {
            MinecraftServer server = slevel.getServer();
            // Collect the owner's subordinates across all levels
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entra : level.getAllEntities()) {
                    LivingEntity livingEntity;
                    if (entra instanceof LivingEntity && OwnershipCompatHelper.isSubordinate(owner, (livingEntity = (LivingEntity) entra))) {
                        LivingEntity subordinate = livingEntity;
                        suborind.add(subordinate);
                    }
                }
            }
        }
        // Adding one for the owner keeps the divisor at least 1. For example, mpCost 1000 with 3
        // subordinates gives 250 each.
        double newMagicule = mpCost / (suborind.size() + 1);
        double newAura = apCost / (suborind.size() + 1);
        // The owner's own share is the starting value that shortfalls are added to.
        double leftoverMagicule = newMagicule;
        double leftoverAura = newAura;
        for (LivingEntity subordinate : suborind) {
            // The paired calls here and below show that the second argument is aura and the third
            // magicule. For example, a subordinate that fails the 250 share while holding 101
            // magicule gets toConsume 100; if it can cover 100, the owner takes on 150 more,
            // otherwise the full 250.
            if (io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(subordinate, 0.0, newMagicule)) {
                double toConsume = TensuraStorages.getExistenceFrom(subordinate).getMagicule() -1;
                if (!io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(subordinate, 0.0, toConsume)) {
                    leftoverMagicule += newMagicule - toConsume;
                } else {
                    leftoverMagicule += newMagicule;
                }
            }
            // Aura uses the same shortfall rule as magicule, using the subordinate's aura minus
            // one.
            if (io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(subordinate, newAura, 0.0)) {
                double toConsume = TensuraStorages.getExistenceFrom(subordinate).getAura() -1;
                if (!io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(subordinate, toConsume, 0.0)) {
                    leftoverAura += newAura - toConsume;
                } else {
                    leftoverAura += newAura;
                }
            }
        }

        // True when the owner can cover the leftover aura and magicule, including any shortfall
        // passed on from subordinates.
        return !io.github.manasmods.tensura.util.EnergyHelper.isOutOfEnergy(owner, leftoverAura, leftoverMagicule);
    }

    /**
     * Bound sub-skills get first refusal. After that, when this skill itself is slotted and the
     * user personally lands a physical hit, bonus spiritual damage is dealt from the user's soul
     * points. The method returns true on every path past the sub-skill loop.
     */
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (this.isInSlot(user, instance, slots.indexOf(slot) + this.getSubModeOffset(instance)) &&
                    !subInstances.get(slot.getSkill()).onDamageEntity(user, target, source, amount)) {
                return false;
            }
        }

        if (!this.isInSlot(user, instance)) {
            return true;
        } else if (source.getEntity() == user && TensuraDamageHelper.isPhysicalAttack(source)) {
            IExistence existence = TensuraStorages.getExistenceFrom(user);
            // A missing existence store is treated as zero souls, which skips the bonus.
            int souls = existence != null ? existence.getSoulPoints() : 0;
            if (souls <= 0) {
                return true;
            } else {
                // For example, 20,000 souls give 20,000 × 0.00005 = 1.0 bonus before the cap.
                float spiritualBonus = (float) souls * 5.0E-5F;
                if (spiritualBonus <= 0.0F) {
                    return true;
                } else {
                    // The config cap limits the bonus; a cap of zero or less makes damage
                    // non-positive and disables it.
                    float damage = Math.min(spiritualBonus, this.getTenebrosumConfig().soulCollectionDamageCap);
                    if (damage <= 0.0F) {
                        return true;
                    } else {
                        TensuraDamageHelper.directSpiritualHurt(target, user, source, damage);
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Sub-skills are asked first in every slot, whether bound or not, and any one of them can stop
     * the death. After that, a server player with this skill toggled may survive by spending a
     * soul shield.
     */
    public boolean onDeath(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, DamageSource source) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            if (!subInstances.get(slot.getSkill()).onDeath(entity, source)) {
                return false;
            }
        }

        if (entity instanceof ServerPlayer player) {
            if (!instance.isToggled()) {
                return true;
            }

            // Falling out of the world and generic kill damage bypass the shield, and no shield is
            // spent.
            if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) {
                return true;
            }

            // When no shield could be consumed, the death goes ahead.
            if (!TenebrosumHelper.tryConsumeSoulShield(player)) {
                return true;
            }

            // Health is restored to half of maximum, but never below 1; for example, 40 maximum
            // health gives 20.
            entity.setHealth(Math.max(1.0F, entity.getMaxHealth() * 0.5F));
            // Math.max keeps any longer invulnerability window already in place, and otherwise
            // grants 80 ticks.
            entity.invulnerableTime = Math.max(entity.invulnerableTime, 80);
            io.github.manasmods.tensura.storage.ep.IExistence ex = TensuraStorages.getExistenceFrom(entity);
            // Magicule and aura are only ever raised, to at least half of their maximum, never
            // lowered.
            ex.setMagicule(Math.max(ex.getMagicule(), io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(entity) * 0.5D));
            ex.setAura(Math.max(ex.getAura(), io.github.manasmods.tensura.util.EnergyHelper.getMaxAura(entity) * 0.5D));
            // Marks the existence store as changed once, after both energy writes.
            ex.markDirty();
            player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_shield.triggered")
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
            // Returning false is the same value the sub-skill loop uses to stop the death, which
            // matches the restored player.
            return false;
        } else {
            return true;
        }
    }

    /**
     * On a server player, soul storage revives the selected dead subordinate and soul mimicry
     * opens a menu of subordinates' ultimate skills. Sub-slot modes forward the press. Fixed modes
     * produce a negative index, so the forwarding block below skips them.
     */
    public void onPressed(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int keyNumber, int mode) {
        if (entity instanceof ServerPlayer player) {
            if (mode == MODE_SOUL_STORAGE) {
                if (!TenebrosumHelper.isHardcore(player)) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.hardcore_only")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }

                // Selection is checked before reviving so the failure message can name the
                // subordinate.
                TenebrosumHelper.DeadSubordinate selected = TenebrosumHelper.getSelectedDeadSubordinate(instance, player);
                if (selected == null) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.empty")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }

                if (!TenebrosumHelper.reviveSelectedDeadSubordinate(player, instance)) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.failed", selected.name())
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }

                player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_storage.success", selected.name())
                        .withStyle(ChatFormatting.GOLD), false);
            }
            if (mode == MODE_SOUL_MIMICRY) {
                if (entity instanceof ServerPlayer serverPlayer) {
                    // Collects the registry names of every ultimate skill that any subordinate has
                    // learned. The list can hold the same id more than once when several
                    // subordinates share a skill.
                    List<ResourceLocation> suborSkills = new ArrayList<>();
                    List<LivingEntity> suborind = new ArrayList<>();

                    if (entity.level() instanceof ServerLevel slevel) {
                        MinecraftServer server = slevel.getServer();
                        // Collect the owner's subordinates across all levels
                        for (ServerLevel level : server.getAllLevels()) {
                            for (Entity entra : level.getAllEntities()) {
                                LivingEntity livingEntity;
                                if (entra instanceof LivingEntity && OwnershipCompatHelper.isSubordinate(entity, (livingEntity = (LivingEntity) entra))) {
                                    LivingEntity subordinate = livingEntity;
                                    suborind.add(subordinate);
                                }
                            }
                        }

                        for (LivingEntity subordinate : suborind) {
                            // Only subordinates that have learned at least one ultimate
                            // contribute; the filter below then keeps just their ultimate skills.
                            if (SkillAPI.getSkillsFrom(subordinate).getLearnedSkills().stream().anyMatch(insa -> {
                                if (insa.getSkill() instanceof Skill skiru && skiru.getType() == Skill.SkillType.ULTIMATE) {
                                    return true;
                                } else {
                                    return false;
                                }
                            })) {
                                suborSkills.addAll(
                                        SkillAPI.getSkillsFrom(subordinate).getLearnedSkills().stream().map(ManasSkillInstance::getSkill)
                                                .filter(skill -> skill instanceof Skill skiru && skiru.getType() == Skill.SkillType.ULTIMATE)
                                                .map(ManasSkill::getRegistryName)
                                                .toList()
                                );
                            }
                        }
                    }

                    // The menu opens even when the list is empty. The server-side menu receives
                    // the list directly, while the client gets it through the buffer.
                    MenuRegistry.openExtendedMenu(serverPlayer,
                            new SimpleMenuProvider((i, inventory, slayer) -> new TenebrosumMimicryMenu(i, instance.getSkill(), mode, suborSkills),
                                    instance.getDisplayName()),
                            buf -> {
                                // The buffer carries the skill id, then the mode, then the
                                // collected skill ids, in that order.
                                buf.writeResourceLocation(instance.getSkillId());
                                buf.writeInt(mode);
                                buf.writeCollection(suborSkills,
                                        (given0, given1) -> given0
                                                .writeResourceLocation(given1));
                            });
                    // Notification sound played only to this player.
                    serverPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
                }
            }

            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return;
            }

            int index = mode - this.getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(index);
                // A slot whose sub-skill has no instance is ignored rather than pressed.
                ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
                if (sub == null) {
                    return;
                }

                sub.onPressed(entity, keyNumber, slot.getMode());
                // Held attribute modifiers are added here and removed again in onRelease.
                sub.addHeldAttributeModifiers(entity, slot.getMode());
                // The cooldown moves onto the parent's mode: for example, sub cooldown 100 with
                // parent 40 sets the parent to 100 and clears the sub-skill to 0.
                instance.setCoolDown(Math.max(sub.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
                sub.setCoolDown(0, slot.getMode());
                return;
            }
            return;
        }
    }

    /**
     * The two transmogrification modes charge for 600 ticks while showing progress. Sub-slot modes
     * forward the hold. Soul storage and mimicry produce a negative index and return false.
     */
    public boolean onHeld(ManasSkillInstance instance, net.minecraft.world.entity.LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_SOUL_TRANSMOGRIFICATION && mode != MODE_SKILL_TRANSMOGRIFICATION) {
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (slots.isEmpty()) {
                return false;
            } else {
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                    return subInstances.get(slot.getSkill()).onHeld(entity, heldTicks, slot.getMode());
                } else {
                    return false;
                }
            }
        } else {
            // At 600 ticks or more, the player sees a ready message instead of the timer.
            if (heldTicks >= 600) {
                if (entity instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_transmogrification.ready")
                            .withStyle(ChatFormatting.DARK_PURPLE), true);
                }
            } else if (entity instanceof ServerPlayer player) {
                // 30.0 seconds is the 600-tick threshold at 20 ticks per second; for example, 250
                // held ticks show 12.5 out of 30.
                String max = SkillUtils.ROUND_DOUBLE.format(30.0);
                String sec = SkillUtils.ROUND_DOUBLE.format((double) ((float) heldTicks / 20.0F));
                player.displayClientMessage(Component.translatable("tensura.magic.cast_time.max", sec, max)
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
            }

            // Returns true in both transmogrification modes so the hold keeps running.
            return true;
        }
    }

    /**
     * Every sub-slot's sub-skill is told about the respawn, whether it is bound or not.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer owner, boolean conqueredEnd) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();

        for (AbilitySlot slot : slots) {
            subInstances.get(slot.getSkill()).onRespawn(owner, conqueredEnd);
        }

    }

    /**
     * The transmogrification modes act only when released at 600 ticks or more. The flag passed to
     * doSoulTransmogrification separates the soul variant from the skill variant, and mastery is
     * added only on success. Sub-slot modes forward the release.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (entity instanceof ServerPlayer player) {

            if (mode == MODE_SOUL_TRANSMOGRIFICATION) {
                if (heldTicks < 600) {
                    return;
                }
                if (!TenebrosumHelper.doSoulTransmogrification(player, false)) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_transmogrification.fail")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.soul_transmogrification.success")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                instance.addMasteryPoint(entity);
            } else if (mode == MODE_SKILL_TRANSMOGRIFICATION) {
                if (heldTicks < 600) {
                    return;
                }
                if (!TenebrosumHelper.doSoulTransmogrification(player, true)) {
                    player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.skill_transmogrification.fail")
                            .withStyle(ChatFormatting.RED), true);
                    return;
                }
                player.displayClientMessage(Component.translatable("trnightmare.tenebrosum.skill_transmogrification.success")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                instance.addMasteryPoint(entity);
            }

            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            if (!slots.isEmpty()) {
                // Fixed modes give a negative index here, so after a transmogrification nothing
                // else runs.
                int index = mode - this.getSubModeOffset(instance);
                if (index >= 0 && index < slots.size()) {
                    AbilitySlot slot = slots.get(mode - this.getSubModeOffset(instance));
                    Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                    ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                    subInstance.onRelease(entity, heldTicks, keyNumber, slot.getMode());
                    // Removes the attribute modifiers that onPressed added for the same slot mode,
                    // then moves the cooldown onto the parent the same way onPressed does.
                    subInstance.removeAttributeModifiers(entity, slot.getMode());
                    instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
                    subInstance.setCoolDown(0, slot.getMode());
                }
            }
        }
    }

    /**
     * The returned list is empty, so no mode is listed here for learning.
     */
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    /**
     * Typed access to the Tenebrosum config section, used for soulCollectionDamageCap in
     * onDamageEntity.
     */
    private NightmareUltSkillConfig.Tenebrosum getTenebrosumConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Tenebrosum;
    }
}
