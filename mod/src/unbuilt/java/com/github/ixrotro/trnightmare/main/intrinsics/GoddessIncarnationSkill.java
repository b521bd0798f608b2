/*
 * Swaps a player between their body and a spirit form. When pressed outside the hell and labyrinth
 * dimensions, it reads the player's capability. In body form, createClone leaves an immobile
 * CloneEntity with the player's equipment, health, effects and intrinsic skills, then sets
 * spiritual form and calls enableFlying. In spirit form, handlePossession moves the player into a
 * looked-at target that canPossess accepts and copies that target's stats, effects and skills onto
 * the player. It then either makes a target player the spirit or passes a mob to
 * handleMobAfterPossession. The capability is synced once after either branch.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.manasmods.manascore.api.attribute.AttributeModifierHelper;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.Magic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.entity.human.CloneEntity;
import com.github.manasmods.tensura.entity.human.OtherworlderEntity;
import com.github.manasmods.tensura.entity.human.ShizuEntity;
import com.github.manasmods.tensura.event.PossessionEvent;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.race.RaceHelper;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.dimensions.TensuraDimensions;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.util.attribute.TensuraAttributeModifierIds;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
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
import net.minecraftforge.common.MinecraftForge;

import org.apache.commons.lang3.tuple.Triple;

public class GoddessIncarnationSkill extends Skill {
    public GoddessIncarnationSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/incarnation.png");
    }

    /**
     * Decides whether the player may take over the target's body. This check does not change the
     * target.
     */
    private boolean canPossess(LivingEntity target, Player player) {
        // A Shizu target is decided by the config flag alone, before the spiritual-life-form test,
        // so that test never refuses Shizu.
        if (target instanceof ShizuEntity shizu) {
            return NightmareSkillsConfig.INSTANCE.allowShizuPossession.get();
        }
        if (RaceHelper.isSpiritualLifeForm(target)) return false;
        if (target instanceof OtherworlderEntity) return true;

        // Only a clone made by this very skill object and whose m_21826_ is this player qualifies;
        // any other clone gives false here.
        if (target instanceof CloneEntity clone) {
            return clone.getSkill() == this && clone.m_21826_() == player;
        }

        if (target instanceof Player targetPlayer) {
            if (targetPlayer.m_7500_() || targetPlayer.m_5833_()) return false;
            // A target player must meet at least two of three conditions. Example: m_21223_ at 1
            // against m_21233_ 20 (below 2), plus EP 100 against the possessor's 1000 (below 250),
            // counts 2 and passes even with full spiritual health.
            int metConditions = 0;
            if (target.m_21223_() < target.m_21233_() * 0.1F) metConditions++;
            if (TensuraEPCapability.getSpiritualHealth(target) < target.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * 0.1f) metConditions++;
            if (TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25) metConditions++;
            return metConditions >= 2;
        } else {
            // Any other entity needs just one of the same three conditions; the || stops at the
            // first true one.
            return target.m_21223_() < target.m_21233_() * 0.1F ||
                    TensuraEPCapability.getSpiritualHealth(target) < target.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get()) * 0.1f ||
                    TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25;
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner instanceof Player player)) return;
        Level level = owner.m_9236_();
        // Refused in these two dimensions before the capability is read, so neither branch runs
        // there.
        if (level.m_46472_() == TensuraDimensions.HELL || level.m_46472_() == TensuraDimensions.LABYRINTH) {
            player.m_5661_(Component.m_237115_("tensura.ability.activation_failed")
                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            return;
        }
        // Without a capability the press does nothing, and no sync happens.
        TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
            ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
            if (cap.isSpiritualForm()) {
                handlePossession(instance, player, level, (TensuraPlayerCapability) cap);
            } else {
                createClone(instance, player, level, (TensuraPlayerCapability) cap);
            }
            // Syncing here covers the spiritual-form flag that either branch changes.
            TensuraPlayerCapability.sync(player);
        });
    }

    private void handlePossession(ManasSkillInstance instance, Player player, Level level, TensuraPlayerCapability cap) {
        LivingEntity target = SkillHelper.getTargetingEntity(player, 5, false);
        if (target == null || !target.m_6084_() || !canPossess(target, player)) {
            player.m_5661_(Component.m_237115_("tensura.targeting.not_allowed")
                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.RED)), false);
            return;
        }
        // Forge's post returns true when a listener cancels the event, which stops the takeover
        // before anything is changed.
        if (MinecraftForge.EVENT_BUS.post(new PossessionEvent(target, player))) return;
        // Shizu is flagged dying with a transform tick of 200 and then still goes through the
        // common steps, including handleMobAfterPossession.
        if (target instanceof ShizuEntity shizu) {
            shizu.setDying(true);
            shizu.setTransformTick(200);
        }
        ((ServerPlayer)player).m_8999_((ServerLevel)level, target.m_20185_(), target.m_20186_(), target.m_20189_(), target.m_146908_(), target.m_146909_());
        player.f_19864_ = true;
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123790_, 2.0, 20);
        // Stats, effects and skills are copied while the target is still intact; only afterwards
        // is the target handled below.
        copyStatsAndSkills(target, player);
        CloneEntity.copyEffects(target, player);
        // When the player's own clone is entered, its equipment goes back onto the player and
        // resetOwner(null) detaches it from the player.
        if (target instanceof CloneEntity clone && clone.m_21830_(player)) {
            clone.copyEquipmentsOntoOwner(player, false);
            clone.resetOwner(null);
        }
        if (target instanceof Player targetPlayer) {
            handleTargetPlayerAfterPossession(targetPlayer);
        } else {
            handleMobAfterPossession(target);
        }
        // The possessor ends in body form; disableFlying clears the same two fields that
        // enableFlying set in createClone.
        cap.setSpiritualForm(false);
        disableFlying(player);
    }

    /**
     * The displaced player becomes the spirit. Its capability switches to spiritual form, its base
     * modifiers are reapplied, the two fields that enableFlying sets are set, and its temporary
     * skills are forgotten.
     */
    private void handleTargetPlayerAfterPossession(Player targetPlayer) {
        TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(capability -> {
            ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
            cap.setSpiritualForm(true);
            cap.applyBaseAttributeModifiers(targetPlayer);
            targetPlayer.m_150110_().f_35936_ = true;
            targetPlayer.m_150110_().f_35935_ = true;
            targetPlayer.m_6885_();
            SkillStorage storage = SkillAPI.getSkillsFrom(targetPlayer);
            // List.copyOf takes a snapshot, so forgetSkill can change the storage without
            // disturbing this loop.
            for (ManasSkillInstance temp : List.copyOf(storage.getLearnedSkills())) {
                if (temp.isTemporarySkill()) storage.forgetSkill(temp);
            }
        });
        TensuraPlayerCapability.sync(targetPlayer);
    }

    private void handleMobAfterPossession(LivingEntity target) {
        target.m_217045_();
        // Damage of ten times m_21233_ is tried first. When m_6469_ returns false, m_6667_ and
        // m_146870_ run instead; when it returns true, f_20919_ is set to 19.
        if (!target.m_6469_(TensuraDamageSources.SOUL_SCATTER, target.m_21233_() * 10.0F)) {
            target.m_6667_(TensuraDamageSources.SOUL_SCATTER);
            target.m_146870_();
        } else {
            target.f_20919_ = 19;
        }
    }

    private void createClone(ManasSkillInstance instance, Player player, Level level, TensuraPlayerCapability cap) {
        // EP is read before anything is copied. The clone gets ep / 100 but never less than 100:
        // 50,000 EP gives 500, while 5,000 gives 50, which is raised to 100.
        double ep = TensuraEPCapability.getEP(player);
        EntityType<CloneEntity> type = TensuraEntityTypes.CLONE_DEFAULT.get();
        CloneEntity clone = new CloneEntity(type, level);
        // bodyDespawnTick times 20 becomes the clone's life; validateCloneModifiers may replace it
        // with -1.
        clone.setLife(TensuraConfig.INSTANCE.skillsConfig.bodyDespawnTick.get() * 20);
        clone.m_21828_(player);
        clone.setSkill(this);
        clone.setImmobile(true);
        clone.m_21153_(player.m_21223_());
        // The copy is taken before clearPlayerInventory overwrites the player's slots, so the
        // clone ends up with the equipment.
        clone.copyEquipments(player);
        clearPlayerInventory(player);
        TensuraEPCapability.setLivingEP(clone, Math.max(ep / 100.0, 100.0));
        // CopySkill.INTRINSIC limits which of the player's skills the clone receives.
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.INTRINSIC, true);
        clone.m_7311_(player.m_20094_());
        CloneEntity.copyEffects(player, clone);
        // This reads a modifier on the clone's Attributes.f_22276_ instance, so it is called after
        // the copies above.
        validateCloneModifiers(clone, player, instance);
        clone.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        level.m_7967_(clone);
        // Set only after the clone is spawned; the next press reads this flag and takes the
        // handlePossession branch.
        cap.setSpiritualForm(true);
        enableFlying(player);
        cap.applyBaseAttributeModifiers(player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
        removeTemporarySkills(player);
    }

    /**
     * Checks whether the clone's race health modifier equals the race base health minus the
     * player's m_21172_ value for the same attribute. If it does, the clone's life becomes -1, and
     * its UUID is stored as OriginalBody in the instance tag, which is marked dirty. If either
     * lookup is null or the amounts differ, the clone keeps the life set in createClone.
     */
    private void validateCloneModifiers(CloneEntity clone, Player player, ManasSkillInstance instance) {
        AttributeInstance cloneHP = clone.m_21051_(Attributes.f_22276_);
        Race race = TensuraPlayerCapability.getRace(player);
        if (cloneHP == null || race == null) return;
        AttributeModifier mod = cloneHP.m_22111_(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID);
        double expected = race.getBaseHealth() - player.m_21172_(Attributes.f_22276_);
        if (mod != null && mod.m_22218_() == expected) {
            clone.setLife(-1);
            instance.getOrCreateTag().m_128362_("OriginalBody", clone.m_20148_());
            instance.markDirty();
        }
    }

    private void clearPlayerInventory(Player player) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            player.m_8061_(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Both flight helpers skip players for which m_7500_ or m_5833_ is true, the same test
     * canPossess uses to refuse target players.
     */
    private void enableFlying(Player player) {
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
        }
    }

    private void disableFlying(Player player) {
        if (!player.m_7500_() && !player.m_5833_()) {
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        }
    }

    /**
     * Iterates a snapshot so that forgetting skills does not disturb the loop;
     * handleTargetPlayerAfterPossession does the same for the displaced player.
     */
    private void removeTemporarySkills(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance temp : List.copyOf(storage.getLearnedSkills())) {
            if (temp.isTemporarySkill()) storage.forgetSkill(temp);
        }
    }

    /**
     * Only UNIQUE skills are filtered, by the config allow list; every other type passes.
     */
    private boolean canCopySkill(ManasSkillInstance instance, LivingEntity target, boolean isClone) {
        Skill skill = (Skill) instance.getSkill();
        if (skill.getType() == Skill.SkillType.UNIQUE) {
            if (!ConfigHelper.isGoddessCopyAllowed(skill)) return false;
        }
        return true;
    }

    /**
     * Applies base stats first, then health floored at 0, then each effect, then skills. Magic
     * skills are skipped, and so is a negative mastery unless it is exactly -100. Each kept skill
     * is rebuilt through NBT so the player gets a separate instance, and the gold message shows
     * only when learnSkill returns true.
     */
    public void copyStatsAndSkills(LivingEntity source, Player target) {
        applyBaseAttributeModifiers(target, source);
        target.m_21153_(Math.max(source.m_21223_(), 0.0F));
        source.m_21220_().forEach(effect -> target.m_7292_(new MobEffectInstance(effect)));
        boolean isClone = source instanceof CloneEntity;
        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(source).getLearnedSkills())) {
            if (instance.getSkill() instanceof Magic) continue;
            if (!canCopySkill(instance, source, isClone)) continue;
            if (instance.getMastery() < 0 && instance.getMastery() != -100) continue;
            ManasSkillInstance copy = TensuraSkillInstance.fromNBT(instance.toNBT());
            if (targetSkills.learnSkill(copy)) {
                target.m_5661_(Component.m_237110_("trnightmare.skill.intergrated", new Object[]{copy.getSkill().getName()})
                        .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)), false);
            }
        }
    }

    /**
     * For each stat, the wanted value is the source's m_21172_ value plus the amount of the
     * source's own modifier under that stat's id. The target gets a modifier under the same id
     * equal to the wanted value minus its current m_21172_ value. Example: source 10 plus modifier
     * 5 gives 15, so a target reading 4 gets 11.
     */
    public void applyBaseAttributeModifiers(LivingEntity target, LivingEntity source) {
        this.getStatList().forEach((attribute, triple) -> {
            double value = source.m_21172_(attribute);
            AttributeInstance attrInstance = source.m_21051_(attribute);
            if (attrInstance != null) {
                AttributeModifier mod = attrInstance.m_22111_((UUID) triple.getLeft());
                if (mod != null) value += mod.m_22218_();
            }
            // For a non-player source, Attributes.f_22279_ is rescaled by 0.1 / 0.23, so 0.23
            // becomes 0.1. The two config caps apply only when the source is not the target's own
            // clone.
            if (attribute == Attributes.f_22279_ && !(source instanceof Player)) {
                value = value / 0.23 * 0.1;
            } else if (attribute == Attributes.f_22281_ && !isOwnClone(target, source)) {
                value = Math.min(value, TensuraConfig.INSTANCE.racesConfig.maxAttackPossession.get());
            } else if (attribute == Attributes.f_22276_ && !isOwnClone(target, source)) {
                value = Math.min(value, TensuraConfig.INSTANCE.racesConfig.maxHeathPossession.get());
            }
            com.github.manasmods.manascore.api.attribute.AttributeModifierHelper.setModifier(
                    target, attribute,
                    new AttributeModifier((UUID) triple.getLeft(), (String) triple.getMiddle(),
                            value - target.m_21172_(attribute), AttributeModifier.Operation.ADDITION));
        });
        applyJumpModifier(target, source);
    }

    /**
     * If the source has an f_22288_ instance, its base is scaled by 0.42 / 0.7 with a floor of
     * 0.42: 0.7 gives 0.42 and 1.0 gives 0.6. Otherwise the source's JUMP_POWER base plus its race
     * jump modifier is used, or 0.42 when it has no JUMP_POWER. The target then gets the
     * difference from its current JUMP_POWER.
     */
    private void applyJumpModifier(LivingEntity target, LivingEntity source) {
        AttributeInstance srcJump = source.m_21051_(Attributes.f_22288_);
        double jump;
        if (srcJump != null) {
            jump = Math.max(srcJump.m_22115_() / 0.7 * 0.42, 0.42);
        } else {
            AttributeInstance jumpPower = source.m_21051_((Attribute) ManasCoreAttributes.JUMP_POWER.get());
            AttributeModifier raceJump = jumpPower != null
                    ? jumpPower.m_22111_(TensuraAttributeModifierIds.RACE_JUMP_HEIGHT_MODIFIER_ID)
                    : null;
            jump = jumpPower != null
                    ? jumpPower.m_22115_() + (raceJump != null ? raceJump.m_22218_() : 0.0)
                    : 0.42;
        }
        com.github.manasmods.manascore.api.attribute.AttributeModifierHelper.setModifier(
                target,
                (Attribute) ManasCoreAttributes.JUMP_POWER.get(),
                new AttributeModifier(
                        TensuraAttributeModifierIds.RACE_JUMP_HEIGHT_MODIFIER_ID,
                        "tensura:race_jump_power",
                        jump - target.m_21172_((Attribute) ManasCoreAttributes.JUMP_POWER.get()),
                        AttributeModifier.Operation.ADDITION));
    }

    /**
     * True only when target is a CloneEntity and m_21830_(owner) holds;
     * applyBaseAttributeModifiers uses this to skip the possession caps.
     */
    private boolean isOwnClone(LivingEntity owner, LivingEntity target) {
        return target instanceof CloneEntity clone && clone.m_21830_(owner);
    }

    /**
     * Each call builds a new Map.of, whose iteration order is unspecified, so the four stats are
     * applied in no fixed order.
     */
    private Map<Attribute, Triple<UUID, String, Double>> getStatList() {
        return Map.of(
                Attributes.f_22276_,                Triple.of(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID,           "tensura:race_base_health",           1.0),
                Attributes.f_22281_,                Triple.of(TensuraAttributeModifierIds.RACE_ATTACK_DAMAGE_MODIFIER_ID,         "tensura:race_attack_damage",         0.1),
                Attributes.f_22278_,                Triple.of(TensuraAttributeModifierIds.RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID,  "tensura:race_knockback_resistance",  0.0),
                Attributes.f_22279_,                Triple.of(TensuraAttributeModifierIds.RACE_MOVEMENT_SPEED_MODIFIER_ID,        "tensura:race_movement_speed",        0.1));
    }

    private static class ConfigHelper {
        static boolean isGoddessCopyAllowed(Skill skill) {
            // With no config instance, no unique skill may be copied. Otherwise the skill's
            // registry name, as a string, must appear in goddessAllowedUniqueSkills.
            if (NightmareSkillsConfig.INSTANCE == null) return false;
            List<? extends String> allowed = NightmareSkillsConfig.INSTANCE.goddessAllowedUniqueSkills.get();
            return skill.getRegistryName() != null && allowed.contains(skill.getRegistryName().toString());
        }
    }
}
