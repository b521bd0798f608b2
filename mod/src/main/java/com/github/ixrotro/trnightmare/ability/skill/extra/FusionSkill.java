/*
 * Fuses the user with one unlocked spirit lord element by applying SpiritUnionEffect. Each mode is
 * an index into SPIRIT_LORDS, and an element counts as unlocked once the entity's spirit level for
 * it reaches lord. nextMode and onAbilityEquipped keep the selected mode on unlocked elements.
 * onPressed either starts a union, which costs energy and sets a cooldown, or ends any union
 * already running. While a union runs, onTick keeps counting activations in the instance tag to
 * grant mastery, and cost, duration and cooldown all come from the MagicElementalTransformSkill
 * config.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.effect.SpiritUnionEffect;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.ability.skill.MagicElementalTransformSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.ability.MagicElementalEffect;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class FusionSkill extends Skill implements ITransformation {
    /**
     * The list index is the mode number, and getModes, getUnionElement and nextMode all rely on
     * it. Reordering the list changes which mode picks which element.
     */
    public static final List<Element> SPIRIT_LORDS = List.of(
            Element.FLAME,
            Element.WATER,
            Element.EARTH,
            Element.WIND,
            Element.LIGHT,
            Element.DARKNESS,
            Element.SPACE
    );

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/extra/fusion.png");

    public FusionSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * An element is unlocked only if the entity has spirit storage and its level id for that
     * element is at least LORD's id. An entity without storage has no lords.
     */
    public static boolean hasSpiritLord(LivingEntity entity, Element element) {
        ISpiritWielder spiritWielder = TensuraStorages.getSpiritFrom(entity);
        return spiritWielder != null
                && spiritWielder.getSpiritLevelId(element) >= SpiritualMagic.SpiritLevel.LORD.getId();
    }

    /**
     * The result follows SPIRIT_LORDS order and is empty when no element is unlocked.
     */
    public static List<Element> unlockedSpiritLords(LivingEntity entity) {
        List<Element> unlocked = new ArrayList<>();
        for (Element element : SPIRIT_LORDS) {
            if (hasSpiritLord(entity, element)) {
                unlocked.add(element);
            }
        }
        return unlocked;
    }

    public static boolean hasAnySpiritLord(LivingEntity entity) {
        for (Element element : SPIRIT_LORDS) {
            if (hasSpiritLord(entity, element)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public static Element getUnionElement(int mode) {
        return mode >= 0 && mode < SPIRIT_LORDS.size() ? SPIRIT_LORDS.get(mode) : null;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return hasAnySpiritLord(entity);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return SPIRIT_LORDS.size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean backwards) {
        // The loop takes at most as many wrapping steps as there are elements and returns the
        // first unlocked element it finds. Forward from 6 goes to 0, and backward from 0 goes to
        // 6. The seventh step returns to the starting mode, so that mode is checked last. If
        // nothing is unlocked, the input comes back unchanged.
        int modes = SPIRIT_LORDS.size();
        int next = mode;
        for (int checked = 0; checked < modes; checked++) {
            next = backwards
                    ? (next - 1 < 0 ? modes - 1 : next - 1)
                    : (next + 1 >= modes ? 0 : next + 1);
            if (hasSpiritLord(entity, SPIRIT_LORDS.get(next))) {
                return next;
            }
        }
        return mode;
    }

    @Override
    public boolean onAbilityEquipped(
            Player player,
            Changeable<ManasSkillInstance> instance,
            Changeable<Integer> mode,
            Changeable<Integer> slot,
            Changeable<Integer> preset
    ) {
        // Starting one below the stored mode and stepping forward makes the stored mode the first
        // one checked, so mode 2 stays 2 when Earth is unlocked. If nothing is unlocked, nextMode
        // returns its input, mode - 1, which is -1 when the stored mode is 0.
        int correctMode = nextMode(player, instance.get(), mode.get() - 1, false);
        mode.set(correctMode);

        if (correctMode == -1) {
            // playNotifySound plays the failure sound only to this player before equipping is
            // refused.
            player.playNotifySound(
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    TensuraSkill.ABILITY_SOUND,
                    0.5F,
                    0.5F
            );
            return false;
        }

        return true;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is taken from MagicElementalTransformSkill's config and is the same for every
        // mode.
        return MagicElementalTransformSkill.CONFIG.magiculeCost;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Returns true only on the logical server and only while a union effect is present, which
        // is the same condition canTick checks.
        return !entity.level().isClientSide() && canTick(instance, entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking depends only on whether a union of any element is active, not on the current
        // mode.
        return SpiritUnionEffect.getUnionElement(entity) != null;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // activatedTimes persists in the instance tag and grows once per tick. Mastery is added
        // whenever the counter is a multiple of masteryActivateTime, including the first tick at
        // 0; a setting of 20 awards points at 0, 20 and 40.
        int time = tag.getInt("activatedTimes");
        if (time % BASE_CONFIG.Mastery.masteryActivateTime == 0) {
            instance.addMasteryPoint(entity);
        }

        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Forgetting the skill also ends any active union.
        entity.removeEffect(SpiritUnionEffect.holder());
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int slot, int mode) {
        Element element = getUnionElement(mode);
        // Presses on an out-of-range mode or on an element that is not yet at lord level do
        // nothing.
        if (element == null || !hasSpiritLord(entity, element)) {
            return;
        }

        if (failedToActivate(entity, SpiritUnionEffect.holder())) {
            return;
        }

        // Any active union, whatever its element, is ended by the press instead of starting a new
        // one. The cooldown is still set, and no energy is charged.
        if (SpiritUnionEffect.getUnionElement(entity) != null) {
            entity.removeEffect(SpiritUnionEffect.holder());
            entity.level().playSound(
                    null,
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    TensuraSkill.ABILITY_SOUND,
                    1.0F,
                    1.0F
            );
            instance.setCoolDown(MagicElementalTransformSkill.CONFIG.cooldown, mode);
            return;
        }

        // The energy check comes after the toggle-off branch, so ending a union never needs
        // energy.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }

        // The mastery point is added before isMastered is read, and that result picks the
        // duration.
        instance.addMasteryPoint(entity);
        int duration = instance.isMastered(entity)
                ? MagicElementalTransformSkill.CONFIG.transformationDurationMastered
                : MagicElementalTransformSkill.CONFIG.transformationDuration;
        // The duration is divided by 20 with integer division and added to the base cooldown. For
        // example, a duration of 1210 gives 60, and with a base cooldown of 30 the total is 90.
        instance.setCoolDown(
                duration / 20 + MagicElementalTransformSkill.CONFIG.cooldown,
                mode
        );

        entity.addEffect(SpiritUnionEffect.create(element, duration));
        SpiritUnionEffect.sync(entity, element);
        entity.level().playSound(
                null,
                entity.getX(),
                entity.getY(),
                entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(),
                TensuraSkill.ABILITY_SOUND,
                1.0F,
                1.0F
        );

        MagicElementalEffect.doVisualEffect(entity, element);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        Element element = getUnionElement(mode);
        if (element == null) {
            // Modes outside SPIRIT_LORDS fall back to the default name. Otherwise the lord spirit
            // name fills the translation and is coloured with the element's colour.
            return super.getModeName(instance, mode);
        }

        return Component.translatable(
                "trnightmare.skill.mode.fusion.spirit_union",
                SpiritualMagic.SpiritLevel.LORD.getSpiritName(element)
        ).withColor(element.getColor());
    }

    @Override
    public @Nullable MutableComponent getName() {
        return Component.translatable("trnightmare.skill.fusion");
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.fusion.description");
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }
}
