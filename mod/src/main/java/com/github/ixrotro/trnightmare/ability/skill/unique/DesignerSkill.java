/*
 * Implements a unique skill with five modes, cycled in a ring by nextMode. Presses act on modes 0,
 * 1 and 3: modes 0 and 1 open menus through SkillMenuHelper, and mode 3 toggles Apocrypha. Holds
 * act on modes 2 and 4: Furnace restores magicule and Divine Darkness fires beams, each working
 * once every 20 held ticks. Apocrypha's on/off state is a boolean under
 * "designer_apocrypha_active" in the instance tag, shared by onTick, onPressed, onDamageEntity and
 * onForgetSkill. While the skill is slotted, onTick keeps the learning bonus applied and, when
 * Apocrypha is on, re-applies its attribute modifiers and drains magicule every tick; unslotting
 * removes all of these.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.beam.BeamProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Designer. Opens the skill-evolution and recycle menus, restores magicule
 * while Furnace is held, toggles Apocrypha Mode (attack/armor bonus with a
 * magicule drain and barrier bypass on physical hits) and fires Divine
 * Darkness beams while held. Also runs the By Design learning passive.
 */
public class DesignerSkill extends Skill {

    /**
     * Texture handed out by getSkillIcon.
     */
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath(
                    "trnightmare",
                    "textures/ability/skill/unique/designer.png");

    public DesignerSkill() {
        super(SkillType.UNIQUE);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The acquiring cost comes from DesignerHelper's config rather than a constant, so it
        // changes with that config.
        return DesignerHelper.cfg().mpAcquirement;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players get their recycled lists synced on learn; any other entity learns
        // the skill with no sync.
        if (entity instanceof ServerPlayer sp) {
            SkillMenuHelper.syncRecycledLists(sp, instance);
        }
    }

    // ---- 5 modes ----

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance,
                        int mode, boolean reverse) {
        // Highest mode index, 4 for five modes; forward from 4 wraps to 0 and reverse from 0 wraps
        // to 4.
        int max = getModes(instance) - 1;
        if (reverse) return mode == 0 ? max : mode - 1;
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent name;
        // Any mode outside 0 to 4 gets an empty name instead of an error.
        switch (mode) {
            case 0 -> name = Component.translatable("trnightmare.skill.mode.designer.skill_evolution");
            case 1 -> name = Component.translatable("trnightmare.skill.mode.designer.recycle");
            case 2 -> name = Component.translatable("trnightmare.skill.mode.designer.furnace");
            case 3 -> name = Component.translatable("trnightmare.skill.mode.designer.apocrypha");
            case 4 -> name = Component.translatable("trnightmare.skill.mode.designer.divine_darkness");
            default -> name = Component.empty();
        }
        return name;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is allowed whenever mastery is not negative.
        return instance.getMastery() >= 0;
    }

    /**
     * Designer is only acquirable once, and only when the Sloth-based
     * requirement in DesignerHelper is met.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Returning false when the player already owns this skill keeps it from being acquired a
        // second time.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        return DesignerHelper.canObtainDesignerFromSloth(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Grant Sloth once its requirements are met.
        if (DesignerHelper.canObtainSlothFromDesigner(entity)
                && entity instanceof ServerPlayer sp) {
            // Checked every tick whether or not the skill is slotted, so Sloth can be granted even
            // while Designer sits outside a slot.
            DesignerHelper.tryGrantSlothFromDesigner(sp);
        }

        // Outside a slot, the learning bonus and Apocrypha modifiers are removed, and an active
        // Apocrypha is switched off with its "off" message; nothing else in onTick runs.
        if (!isInSlot(entity, instance)) {
            removeByDesignModifiers(entity);
            if (isApocryphaActive(instance)) deactivateApocrypha(instance, entity);
            return;
        }

        // ---- Passive: By Design (ability learning gain bonus) ----
        AttributeInstance al = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        // The hasModifier guard adds the permanent modifier once rather than every tick; it stays
        // until removeByDesignModifiers takes it off.
        if (al != null && !al.hasModifier(DesignerHelper.BY_DESIGN_LEARNING)) {
            al.addOrReplacePermanentModifier(new AttributeModifier(
                    DesignerHelper.BY_DESIGN_LEARNING,
                    DesignerHelper.cfg().byDesignLearningBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }

        // ---- Apocrypha Mode: stat boost + per-tick magicule drain ----
        if (isApocryphaActive(instance)) {
            // Re-applied each tick so the bonuses come back if something removed them; modifiers
            // that are still present keep the value they were first given.
            applyApocryphaModifiers(instance, entity);
            // The per-tick drain is five times the activation step: with 10000 max magicule and a
            // 0.001 drain percent that is 50 per tick. A failed drain switches Apocrypha off, so
            // the next tick skips this block.
            drainApocryphaMagicule(instance, entity, 5.0D);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting clears both bonuses and the flag directly, without the "off" message that
        // deactivateApocrypha sends.
        removeByDesignModifiers(entity);
        instance.getOrCreateTag().putBoolean("designer_apocrypha_active", false);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        // Menus and messages need a server player, so every mode does nothing for other entities.
        if (!(entity instanceof ServerPlayer sp)) return;
        switch (mode) {
            case 0 -> {
                // An empty evolution list shows a red action-bar message and opens no menu.
                List<ResourceLocation> evoList = SkillMenuHelper.listEvolutionMenu(sp, instance);
                if (evoList.isEmpty()) {
                    sp.displayClientMessage(
                            Component.translatable("trnightmare.skill.designer.evolution.empty")
                                    .withStyle(ChatFormatting.RED), true);
                    return;
                }
                // Opens the menu over the list, with 4 as its menu argument.
                SkillMenuHelper.openMenu(instance, sp, 4, evoList);
            }
            case 1 -> {
                // Same empty-list guard as mode 0, but the list comes from DesignerHelper and is
                // opened with menu argument 2.
                List<ResourceLocation> recycleList = DesignerHelper.listOwnedForRecycle(sp, instance);
                if (recycleList.isEmpty()) {
                    sp.displayClientMessage(
                            Component.translatable("trnightmare.skill.designer.recycle.empty")
                                    .withStyle(ChatFormatting.RED), true);
                    return;
                }
                SkillMenuHelper.openMenu(instance, sp, 2, recycleList);
            }
            // Mode 3 flips the stored flag; modes 2 and 4 are handled in onHeld.
            case 3 -> toggleApocrypha(instance, sp);
            default -> { /* Furnace and Divine Darkness act while held, not on press */ }
        }
    }

    /**
     * Long-hold modes: Furnace regenerates magicule up to a cap; Divine
     * Darkness fires a holy cannon + darkness cannon pair while enough
     * magicule remains.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity,
                          int heldTicks, int mode) {
        if (mode == 2) {
            // Works only on held ticks 20, 40, 60 and so on; the ticks in between return true so
            // the hold continues.
            if (heldTicks <= 0 || heldTicks % 20 != 0) return true;
            double maxMP = EnergyHelper.getMaxMagicule(entity);
            // Furnace never fills past this cap: with 10000 max magicule and a 0.5 cap percent, it
            // stops at 5000.
            double cap = maxMP * DesignerHelper.cfg().furnaceMaxMpPercent;
            IExistence ex = TensuraStorages.getExistenceFrom(entity);
            double current = ex.getMagicule();
            // Reaching the cap shows a yellow message to players and returns false, which ends the
            // hold.
            if (current >= cap) {
                if (entity instanceof ServerPlayer sp) {
                    sp.displayClientMessage(
                            Component.translatable("trnightmare.skill.designer.furnace.full")
                                    .withStyle(ChatFormatting.YELLOW), true);
                }
                return false; // cancel keybind hold
            }
            // The restore percent is larger or smaller depending on mastery, as set in config.
            double pct = instance.isMastered(entity)
                    ? DesignerHelper.cfg().furnaceRestorePercentMastered
                    : DesignerHelper.cfg().furnaceRestorePercent;
            double gain = maxMP * pct;
            // The gain is clamped to the cap: with current 4800, max 10000 and a 0.05 percent,
            // 4800 + 500 becomes 5000.
            ex.setMagicule(Math.min(current + gain, cap));
            // Marks the existence storage as changed after the direct setMagicule write.
            ex.markDirty();
            // One mastery point for each restore pulse, not for each held tick.
            instance.addMasteryPoint(entity);
            return true;
        }

        if (mode == 4) {
            // Same 20-tick cadence as Furnace.
            if (heldTicks <= 0 || heldTicks % 20 != 0) return true;
            double maxMP = EnergyHelper.getMaxMagicule(entity);
            double mpCost = maxMP * DesignerHelper.cfg().divineDarknessMpCostPercent;
            // The hold ends as soon as the energy check reports that mpCost, a fraction of max
            // magicule, cannot be met.
            if (EnergyHelper.isOutOfEnergy(entity, 0.0, mpCost)) return false;
            float dmg = (float) (instance.isMastered(entity)
                    ? DesignerHelper.cfg().divineDarknessDamageMastered
                    : DesignerHelper.cfg().divineDarknessDamage);
            // Both beams take the same view angles, so they fire along one line.
            float pitch = entity.getViewXRot(1.0F);
            float yaw = entity.getViewYRot(1.0F);
            // Two lasting beams: holy cannon first, darkness cannon second.
            Pair<Double, Double> zeroCost = Pair.of(0.0, 0.0);
            // The two beams share every argument except the entity type; the holy cannon is
            // spawned before the darkness cannon.
            BeamProjectile.spawnLastingBeam(
                    (EntityType) NightmareEntityTypes.HOLY_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, entity,
                    instance, 4, zeroCost, zeroCost, 1);
            BeamProjectile.spawnLastingBeam(
                    (EntityType) MiscEntityTypes.DARKNESS_CANNON.get(),
                    dmg, 2.5F, 40, yaw, pitch, Vec3.ZERO, entity,
                    instance, 4, zeroCost, zeroCost, 1);
            // One mastery point per pair of beams.
            instance.addMasteryPoint(entity);
            return true;
        }

        // Modes 0, 1 and 3 return false, so holding them ends at once.
        return false;
    }

    /**
     * Apocrypha Mode's physical hits get a fixed barrier bypass level.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> amount) {
        // All three conditions must hold: Apocrypha on, a physical attack, and a Tensura damage
        // source that can carry a bypass level.
        if (isApocryphaActive(instance)
                && TensuraDamageHelper.isPhysicalAttack(source)
                && source instanceof TensuraDamageSource tds) {
            tds.tensura$setBarrierBypassLevel(3.0F);
        }
        // Always lets the damage through and leaves amount unchanged.
        return true;
    }

    // ---- helpers ----

    private static boolean isApocryphaActive(ManasSkillInstance instance) {
        // A missing key reads as false, so a fresh instance starts with Apocrypha off.
        return instance.getOrCreateTag().getBoolean("designer_apocrypha_active");
    }

    /**
     * Switches Apocrypha to the opposite of its stored state.
     */
    private static void toggleApocrypha(ManasSkillInstance instance, LivingEntity entity) {
        if (isApocryphaActive(instance)) deactivateApocrypha(instance, entity);
        else activateApocrypha(instance, entity);
    }

    private static void activateApocrypha(ManasSkillInstance instance, LivingEntity entity) {
        // The flag is set before the drain so that a failed drain can clear it again through
        // deactivateApocrypha.
        instance.getOrCreateTag().putBoolean("designer_apocrypha_active", true);
        applyApocryphaModifiers(instance, entity);
        // Activation cost: one standard drain step up front.
        drainApocryphaMagicule(instance, entity, 1.0D);
        instance.markDirty();
        // The flag is read again because a failed drain has already turned Apocrypha off and sent
        // the "off" and "no_mp" messages; in that case the "on" message is skipped.
        if (isApocryphaActive(instance) && entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("trnightmare.skill.designer.apocrypha.on")
                            .withStyle(ChatFormatting.GOLD), true);
        }
    }

    private static void deactivateApocrypha(ManasSkillInstance instance, LivingEntity entity) {
        // Clears the flag, removes both Apocrypha modifiers and marks the instance changed; the
        // learning bonus is kept.
        instance.getOrCreateTag().putBoolean("designer_apocrypha_active", false);
        removeApocryphaModifiers(entity);
        instance.markDirty();
        if (entity instanceof ServerPlayer sp) {
            sp.displayClientMessage(
                    Component.translatable("trnightmare.skill.designer.apocrypha.off")
                            .withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void applyApocryphaModifiers(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery picks which pair of config bonuses is used.
        boolean mastered = instance.isMastered(entity);
        double atkBonus = mastered
                ? DesignerHelper.cfg().apocryphaAtkBonusMastered
                : DesignerHelper.cfg().apocryphaAtkBonus;
        double armorBonus = mastered
                ? DesignerHelper.cfg().apocryphaArmorBonusMastered
                : DesignerHelper.cfg().apocryphaArmorBonus;

        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        // Added only when absent, so repeated calls from onTick never stack the bonus.
        if (atk != null && !atk.hasModifier(DesignerHelper.APOCRYPHA_ATK_MOD)) {
            atk.addOrReplacePermanentModifier(new AttributeModifier(
                    DesignerHelper.APOCRYPHA_ATK_MOD, atkBonus, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null && !armor.hasModifier(DesignerHelper.APOCRYPHA_ARMOR_MOD)) {
            armor.addOrReplacePermanentModifier(new AttributeModifier(
                    DesignerHelper.APOCRYPHA_ARMOR_MOD, armorBonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * The drain is maxMP * pct * scalar, where pct depends on mastery.
     */
    private static void drainApocryphaMagicule(ManasSkillInstance instance, LivingEntity entity, double scalar) {
        double maxMP = EnergyHelper.getMaxMagicule(entity);
        double pct = instance.isMastered(entity)
                ? DesignerHelper.cfg().apocryphaDrainPercentMastered
                : DesignerHelper.cfg().apocryphaDrainPercent;
        double drain = maxMP * pct * scalar;
        // A zero or negative drain, such as a 0 percent in config, skips the drain and keeps
        // Apocrypha on.
        if (drain <= 0) return;
        boolean ok = EnergyHelper.drainEnergy(entity, null, drain,
                false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        // When drainEnergy returns false, Apocrypha is switched off and a red "no_mp" message
        // follows the "off" message.
        if (!ok) {
            deactivateApocrypha(instance, entity);
            if (entity instanceof ServerPlayer sp) {
                sp.displayClientMessage(
                        Component.translatable("trnightmare.skill.designer.apocrypha.no_mp")
                                .withStyle(ChatFormatting.RED), true);
            }
        }
    }

    /**
     * Removes the modifiers by id, whatever bonus values they held.
     */
    private static void removeApocryphaModifiers(LivingEntity entity) {
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(DesignerHelper.APOCRYPHA_ATK_MOD);
        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.removeModifier(DesignerHelper.APOCRYPHA_ARMOR_MOD);
    }

    /**
     * Also removes the Apocrypha modifiers but leaves the stored flag alone; callers reset the
     * flag themselves.
     */
    private static void removeByDesignModifiers(LivingEntity entity) {
        AttributeInstance al = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (al != null) al.removeModifier(DesignerHelper.BY_DESIGN_LEARNING);
        removeApocryphaModifiers(entity);
    }
}
