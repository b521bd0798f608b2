/*
 * Replaces Hero Haki's key handling so the skill gains a second mode once its instance tag has
 * "Handled" set. getModes and nextMode report one or two modes depending on that flag. onPressed
 * sends mode 1 to SkillUpgradeUtils' alteredHeroHaki and otherwise clears HakiID. onHeld runs the
 * original energy, mastery and activation path only for mode 0 or for instances without the flag.
 */
package com.github.ixrotro.trnightmare.mixin.alteredSkills;

import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = HeroHakiSkill.class, remap = false, priority = 917)
public class HHakiAltMixin extends Skill {

    public HHakiAltMixin()
    {
        // SkillType.UNIQUE is passed to satisfy the Skill superclass constructor.
        super(SkillType.UNIQUE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        if(instance.getOrCreateTag().getBoolean("Handled"))
        {
            return 2;
        }

        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean backward)
    {
        if(instance.getOrCreateTag().getBoolean("Handled"))
        {
            // Maps 0 to 1 and every other value to 0, so with only two modes the backward flag has
            // no effect.
            return currentMode == 0 ? 1 : 0;
        }

        return 0;
    }

    @Override
    @Overwrite
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {

        // A press in mode 0, or on an instance without the flag, resets HakiID to 0 and marks the
        // instance dirty.
        if(mode == 0 || !instance.getOrCreateTag().getBoolean("Handled"))
        {
            instance.getOrCreateTag().putInt("HakiID", 0);
            instance.markDirty();
            return;
        }

        if (mode == 1) {
            SkillUpgradeUtils.newSubSkills.alteredHeroHaki(instance, entity, keyNumber, mode);
        }

    }

    @Override
    @Overwrite
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {

        // Holding in any nonzero mode of a flagged instance returns false at once, because that
        // mode is handled by onPressed.
        if(mode != 0 && instance.getOrCreateTag().getBoolean("Handled"))
            return false;

        // Energy is checked once every 20 held ticks. For example, ticks 20, 40 and 60 are checked
        // and tick 21 is not.
        if(heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }

        // Mastery is awarded every masteryHoldTick held ticks; the heldTicks > 0 test excludes
        // tick 0.
        if(heldTicks % ConfigRegistry.getConfig(AbilityConfig.class).Mastery.masteryHoldTick == 0 && heldTicks > 0) {
            instance.addMasteryPoint(entity);
        }

        return HeroHakiSkill.activateHeroHaki(instance, entity, mode, heldTicks, (TensuraSkill) ExtraSkills.HERO_HAKI.get());

    }
}
