/*
 * Implements an intrinsic skill that toggles a player between a physical body and a spiritual
 * form, using the player capability's spiritual-form flag to choose the branch and syncing it
 * after each press. In body form, a press leaves a static, tamed CloneEntity behind that carries
 * the player's equipment, health, effects and intrinsic skills, empties the player's equipment
 * slots and turns the player into a flying spirit. In spirit form, a press targets an entity
 * within 5 blocks, checks canPossess and a veto event, then teleports onto it and copies its race
 * attribute modifiers, health, effects and permitted skills into the player. Afterwards a target
 * player is turned into a spirit, while any other target, including the player's own clone, is
 * killed and removed.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.RaceStatCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraAttributeModifierIds;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.util.TensuraLegacyConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.ITensuraPlayerCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.human.OtherworlderEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.dimension.TensuraDimensions;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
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

import org.apache.commons.lang3.tuple.Triple;

public class GoddessIncarnationSkill extends Skill {


    public GoddessIncarnationSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/incarnation.png");
    }

    /**
     * Reads the allow-list of unique skill registry names from the intrinsic skill config on every
     * call; a skill with no registry name is never allowed.
     */
    private static class ConfigHelper {
        static boolean isGoddessCopyAllowed(Skill skill) {
            NightmareIntrinsicSkillConfig full = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
            return skill.getRegistryName() != null && full.goddessAllowedUniqueSkills.contains(skill.getRegistryName().toString());
        }
    }

    // Players must meet two of the three weakness conditions, other entities only one
    private boolean canPossess(LivingEntity target, Player player) {
        // A player target that is already in spiritual form is rejected before any other rule is
        // checked.
        if (target instanceof Player tp && TensuraPlayerCapability.getFrom(tp).map(ITensuraPlayerCapability::isSpiritualForm).orElse(false))
            return false;

        // Otherworlders can be possessed with no weakness check at all.
        if (target instanceof OtherworlderEntity)
            return true;

        // A clone passes only if it was made by this skill and is owned by the caster, which is
        // how a spirit returns to the body it left; any other clone fails without reaching the
        // weakness checks.
        if (target instanceof CloneEntity clone)
            return clone.getSkill() != null
                    && clone.getSkill().getSkill() == this
                    && clone.isOwnedBy(player);

        if (target instanceof Player targetPlayer) {
            if (targetPlayer.isCreative() || targetPlayer.isSpectator())
                return false;
            int metConditions = 0;
            // Example: a player at 1.5 of 20 health (below 2.0) with 300 EP, against a caster with
            // 2000 EP (the limit is 500), meets two conditions and qualifies even at full
            // spiritual health.
            if (target.getHealth() < target.getMaxHealth() * 0.1f) metConditions++;
            if (TensuraEPCapability.getSpiritualHealth(target) < target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1f) metConditions++;
            if (TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25) metConditions++;
            return metConditions >= 2;
        }

        // For a mob with 40 max health, dropping below 4 health alone is enough, whatever its EP.
        return target.getHealth() < target.getMaxHealth() * 0.1f
                || TensuraEPCapability.getSpiritualHealth(target) < target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.1f
                || TensuraEPCapability.getEP(target) < TensuraEPCapability.getEP(player) * 0.25;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity owner, int keyNumber, int mode) {
        // Only players carry the spiritual-form capability this skill toggles, so other owners do
        // nothing.
        if (!(owner instanceof Player player)) return;
        Level level = owner.level();

        // Activation is refused in the Hell and Labyrinth dimensions, with a red failure message.
        if (level.dimension() == TensuraDimensions.HELL || level.dimension() == TensuraDimensions.LABYRINTH) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            return;
        }

        // Without a capability nothing happens; otherwise the current flag selects possession or
        // leaving the body.
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            if (cap.isSpiritualForm())
                handlePossession(instance, player, level, cap);
            else
                createClone(instance, player, level, cap);
            // Sends the changed spiritual-form flag to the client.
            TensuraPlayerCapability.sync(player);
        });
    }

    private void handlePossession(ManasSkillInstance instance, Player player, Level level, ITensuraPlayerCapability cap) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 5.0, false);
        // A missing, dead or too-strong target gives the red not-allowed message and changes
        // nothing.
        if (target == null || !target.isAlive() || !canPossess(target, player)) {
            player.displayClientMessage(Component.translatable("tensura.targeting.not_allowed").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
            return;
        }
        // A vetoing listener cancels quietly, without the not-allowed message.
        if (TensuraEventCompat.isPossessionVetoed(target, player)) {
            return;
        }


        ((ServerPlayer) player).teleportTo((ServerLevel) level, target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        player.hurtMarked = true;
        level.playSound(null, target.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.0f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 2.0, 20);

        // Stats and skills are copied before the target is killed or turned into a spirit, because
        // both later steps change what the target holds, such as its temporary skills and race
        // modifiers.
        copyStatsAndSkills(target, player);
        CloneEntity.copyEffects(target, player);

        // When re-entering one's own body, its stored equipment goes back onto the player and
        // ownership is cleared before the clone is removed like any mob.
        if (target instanceof CloneEntity clone && clone.isOwnedBy(player)) {
            clone.copyEquipmentsOntoOwner(player, false);
            clone.resetOwner(null);
        }

        if (target instanceof Player targetPlayer) {
            handleTargetPlayerAfterPossession(targetPlayer);
        } else {
            handleMobAfterPossession(target);
        }

        // Clearing the flag means the next press makes a new clone; flight is removed unless the
        // player is in creative or spectator mode.
        cap.setSpiritualForm(false);
        disableFlying(player);
    }

    /**
     * The displaced player becomes a spirit: the flag is set, base race modifiers are reapplied,
     * flight is forced on and temporary skills are forgotten, looping over a copy so that
     * forgetting does not change the list being iterated.
     */
    private void handleTargetPlayerAfterPossession(Player targetPlayer) {
        TensuraPlayerCapability.getFrom(targetPlayer).ifPresent(cap -> {
            cap.setSpiritualForm(true);
            cap.applyBaseAttributeModifiers(targetPlayer);
            targetPlayer.getAbilities().mayfly = true;
            targetPlayer.getAbilities().flying = true;
            targetPlayer.onUpdateAbilities();

            SkillStorage storage = SkillAPI.getSkillsFrom(targetPlayer);
            for (ManasSkillInstance temp : List.copyOf(storage.getLearnedSkills()))
                if (temp.isTemporarySkill()) storage.forgetSkill(temp);
        });
        TensuraPlayerCapability.sync(targetPlayer);
    }

    /**
     * The target takes soul-scatter damage of ten times its max health and drops no experience; if
     * the hit is refused it is killed and discarded directly, otherwise deathTime is set to 19 so
     * the death animation ends almost at once.
     */
    private void handleMobAfterPossession(LivingEntity target) {
        target.skipDropExperience();
        if (!target.hurt(LegacyTensuraDamageSources.soulScatter(target.level()), target.getMaxHealth() * 10.0f)) {
            target.die(LegacyTensuraDamageSources.soulScatter(target.level()));
            target.discard();
        } else {
            target.deathTime = 19;
        }
    }

    private void createClone(ManasSkillInstance instance, Player player, Level level, ITensuraPlayerCapability cap) {
        double ep = TensuraEPCapability.getEP(player);
        EntityType<CloneEntity> type = HumanEntityTypes.CLONE.get();
        CloneEntity clone = new CloneEntity(type, level);
        // The config value is multiplied by 20, so 300 gives a lifetime of 6000 ticks;
        // validateCloneModifiers may later change it to -1.
        clone.setLife(TensuraLegacyConfig.bodyDespawnTicks() * 20);
        clone.tame(player);
        // Binding the clone to this skill instance and to the player is what lets canPossess
        // accept it later.
        clone.setSkill(instance);
        clone.setStatic(true);
        clone.setHealth(player.getHealth());
        // Equipment is copied before the slots are emptied, so the items move to the body instead
        // of being lost.
        clone.copyEquipments(player);
        clearPlayerInventory(player);

        // The clone's EP is one hundredth of the player's, with a floor of 100: 50000 EP gives
        // 500, and 3000 EP gives 100.
        TensuraEPCapability.setLivingEP(clone, Math.max(ep / 100.0, 100.0));
        clone.copyStatsAndSkills(player, CloneEntity.CopySkill.INTRINSIC, true);
        clone.setRemainingFireTicks(player.getRemainingFireTicks());
        CloneEntity.copyEffects(player, clone);

        validateCloneModifiers(clone, player, instance);

        clone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addFreshEntity(clone);

        // The spirit flag is set only after the clone is in the world; flight is skipped for
        // creative and spectator players.
        cap.setSpiritualForm(true);
        enableFlying(player);
        cap.applyBaseAttributeModifiers(player);
        level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        removeTemporarySkills(player);
    }

    /**
     * Only when the clone's race base-health modifier equals the race's base health minus the
     * player's base max health does the clone become permanent (life -1) and have its UUID stored
     * under OriginalBody in the skill tag, which is marked dirty for saving; a missing attribute,
     * race or modifier, or any other amount, keeps the timed lifetime.
     */
    private void validateCloneModifiers(CloneEntity clone, Player player, ManasSkillInstance instance) {
        AttributeInstance cloneHP = clone.getAttribute(Attributes.MAX_HEALTH);
        ManasRace race = TensuraPlayerCapability.getRace(player);
        if (cloneHP == null || race == null) return;

        AttributeModifier mod = cloneHP.getModifier(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID);
        double expected = RaceStatCompat.getBaseHealth(race) - player.getAttributeBaseValue(Attributes.MAX_HEALTH);
        if (mod == null || mod.amount() != expected) return;

        clone.setLife(-1);
        instance.getOrCreateTag().putUUID("OriginalBody", clone.getUUID());
        instance.markDirty();
    }

    /**
     * Empties every equipment slot, including armor and both hands.
     */
    private void clearPlayerInventory(Player player) {
        for (EquipmentSlot slot : EquipmentSlot.values())
            player.setItemSlot(slot, ItemStack.EMPTY);
    }

    /**
     * Creative and spectator players keep their own flight settings, both here and in
     * disableFlying.
     */
    private void enableFlying(Player player) {
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = true;
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
    }

    private void disableFlying(Player player) {
        if (!player.isCreative() && !player.isSpectator()) {
            player.getAbilities().mayfly = false;
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    private void removeTemporarySkills(Player player) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance temp : List.copyOf(storage.getLearnedSkills()))
            if (temp.isTemporarySkill()) storage.forgetSkill(temp);
    }

    /**
     * Non-unique skills always pass, and unique skills pass only when their registry name is on
     * the config allow-list; the target and clone arguments are not read.
     */
    private boolean canCopySkill(ManasSkillInstance instance, LivingEntity target, boolean isClone) {
        Skill skill = (Skill) instance.getSkill();
        return skill.getType() != SkillType.UNIQUE || ConfigHelper.isGoddessCopyAllowed(skill);
    }

    /**
     * Health is clamped at zero, effects are added as fresh instances, and each skill is rebuilt
     * from its NBT so the player gets a separate instance; a gold message appears only when
     * learnSkill reports success.
     */
    public void copyStatsAndSkills(LivingEntity source, Player target) {
        applyBaseAttributeModifiers(target, source);
        target.setHealth(Math.max(source.getHealth(), 0.0f));

        source.getActiveEffects().forEach(effect -> target.addEffect(new MobEffectInstance(effect)));

        boolean isClone = source instanceof CloneEntity;

        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(source).getLearnedSkills())) {
            if (instance.getSkill() instanceof Magic) continue;
            if (!canCopySkill(instance, source, isClone)) continue;
            // A mastery of -100 is let through while other negative values are dropped: -50 is
            // skipped, while 0 and -100 are copied.
            if (instance.getMastery() < 0.0 && instance.getMastery() != -100.0) continue;

            ManasSkillInstance copy = TensuraSkillInstance.fromNBT(instance.toNBT());
            if (targetSkills.learnSkill(copy)) {
                target.displayClientMessage(Component.translatable("trnightmare.skill.intergrated", copy.getSkill().getName())
                        .setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
            }
        }
    }

    /**
     * For each listed stat, the value is the source's base plus its race modifier, or the triple's
     * default when the source lacks the attribute; it is then rescaled or capped and applied to
     * the target as an additive modifier equal to that value minus the target's own base.
     */
    public void applyBaseAttributeModifiers(LivingEntity target, LivingEntity source) {
        getStatList().forEach((attribute, triple) -> {
            double value;
            AttributeInstance attrInstance = source.getAttribute(attribute);
            if (attrInstance == null) {
                value = triple.getRight();
            } else {
                value = source.getAttributeBaseValue(attribute);
                AttributeModifier mod = attrInstance.getModifier(triple.getLeft());
                if (mod != null) value += mod.amount();
            }

            // Non-player speeds are rescaled to the player base speed
            if (attribute == Attributes.MOVEMENT_SPEED && !(source instanceof Player))
                value = value / 0.23 * 0.1;
            else if (attribute == Attributes.ATTACK_DAMAGE && !isOwnClone(target, source))
                value = Math.min(value, TensuraLegacyConfig.maxAttackPossession());
            else if (attribute == Attributes.MAX_HEALTH && !isOwnClone(target, source))

                value = Math.min(value, TensuraLegacyConfig.maxHealthPossession());

            // Example: a source attack of base 2 plus a modifier of 8 gives 10, capped by the
            // possession limit unless the source is the player's own clone, and a target base of 1
            // yields a modifier of 9; a mob speed of 0.46 becomes 0.2.
            applyAttributeModifier(target, attribute, new AttributeModifier(triple.getLeft(), value - target.getAttributeBaseValue(attribute), AttributeModifier.Operation.ADD_VALUE));
        });

        applyJumpModifier(target, source);
    }

    /**
     * Removing any modifier with the same id first makes repeated calls replace it instead of
     * stacking; transient modifiers are not saved with the entity.
     */
    private static void applyAttributeModifier(LivingEntity entity, Holder<Attribute> attribute, AttributeModifier modifier) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst != null) { inst.removeModifier(modifier.id()); inst.addTransientModifier(modifier); }
    }

    private void applyJumpModifier(LivingEntity target, LivingEntity source) {
        AttributeInstance srcJump = source.getAttribute(Attributes.JUMP_STRENGTH);
        // The source's jump base is rescaled from 0.7 to the player base of 0.42, with 0.42 as the
        // minimum: 1.4 gives 0.84, and a missing attribute gives 0.42.
        double jump = srcJump != null ? Math.max(srcJump.getBaseValue() / 0.7 * 0.42, 0.42) : 0.42;
        applyAttributeModifier(target, Attributes.JUMP_STRENGTH,
                new AttributeModifier(TensuraAttributeModifierIds.RACE_JUMP_HEIGHT_MODIFIER_ID, jump - target.getAttributeBaseValue(Attributes.JUMP_STRENGTH), AttributeModifier.Operation.ADD_VALUE));
    }

    private boolean isOwnClone(LivingEntity owner, LivingEntity target) {
        return target instanceof CloneEntity clone && clone.isOwnedBy(owner);
    }

    /**
     * Maps each copied attribute to its modifier id, a name string not read here, and the fallback
     * value used when the source lacks the attribute; a new map is built on each call.
     */
    private Map<Holder<Attribute>, Triple<ResourceLocation, String, Double>> getStatList() {
        return Map.of(
                Attributes.MAX_HEALTH,
                Triple.of(TensuraAttributeModifierIds.RACE_BASE_HEALTH_MODIFIER_ID, "tensura:race_base_health", 1.0),
                Attributes.ATTACK_DAMAGE,
                Triple.of(TensuraAttributeModifierIds.RACE_ATTACK_DAMAGE_MODIFIER_ID, "tensura:race_attack_damage", 0.1),
                Attributes.KNOCKBACK_RESISTANCE,
                Triple.of(TensuraAttributeModifierIds.RACE_KNOCKBACK_RESISTANCE_MODIFIER_ID, "tensura:race_knockback_resistance", 0.0),
                Attributes.MOVEMENT_SPEED,
                Triple.of(TensuraAttributeModifierIds.RACE_MOVEMENT_SPEED_MODIFIER_ID, "tensura:race_movement_speed", 0.1)
        );
    }
}
