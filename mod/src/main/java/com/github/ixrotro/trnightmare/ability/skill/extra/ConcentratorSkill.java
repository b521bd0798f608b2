/*
 * A toggleable extra skill that refills the owner's magicule by a configured percentage of their
 * maximum magicule. While it is toggled, onTick regenerates on every call. Holding the skill adds
 * an extra regeneration every 100 held ticks, but only when the instance tag has "Handled" set.
 * The Handled flag is read from the instance tag, which this skill never writes. Acquiring the
 * skill requires base max magicule above a configured threshold and the skill not already being
 * learned.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ConcentratorSkill extends Skill {
    public ConcentratorSkill(){
        super(SkillType.EXTRA);
    }


    /**
     * Read once when the class loads and shared by every instance of the skill.
     */
    public static final NightmareExtraSkillConfig.Concentrator CONFIG = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Concentrator;

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/extra/concentrator.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (!instance.isToggled()) return;
        // Handled is read from the tag on every tick, so a change to it applies from the next
        // tick.
        regenerate(instance, living, instance.getOrCreateTag().getBoolean("Handled"));
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        // The burst fires on held ticks 100, 200, 300 and so on; tick 0 is excluded because 0 %
        // 100 is also 0. Both paths return true, so this method never ends the hold.
        if (!(heldTicks % 100 == 0 && heldTicks!=0 && instance.isToggled()
                && instance.getOrCreateTag().getBoolean("Handled"))) return true;
        regenerate(instance, living, true);
        return true;
    }

    /**
     * With magiculeRegenPercent 1, handled gives 0.02 and unhandled gives 0.01 of max magicule per
     * call. The increment always uses the full max, even when the cap is the base pool. For
     * example, with max 10000, base 9000 and current 8950 unhandled: 8950 + 100 = 9050, which is
     * clamped to 9000. A later call then returns early because current has reached the cap.
     */
    private static void regenerate(ManasSkillInstance instance, LivingEntity living, boolean handled) {
        IExistence existence = TensuraStorages.getExistenceFrom(living);
        // Entities without existence storage are skipped without any effect.
        if (existence == null) return;

        // Handled regenerates at twice the configured rate.
        double percent = handled ? CONFIG.magiculeRegenPercent / 50.0 : CONFIG.magiculeRegenPercent / 100.0;
        // While unhandled, regen stops at the base magicule pool.
        double cap = handled ? EnergyHelper.getMaxMagicule(living) : TRNHelper.getBaseMaxMagicule(living);
        double current = existence.getMagicule();
        if (current >= cap) return;

        existence.setMagicule(Math.min(cap, current + EnergyHelper.getMaxMagicule(living) * percent));
        existence.markDirty();
    }


    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery stops the skill from ticking, and with it the toggled regeneration.
        return instance.getMastery() >= 0;
    }


    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Returns false when this skill is already among the learned skills. The magicule test is
        // strict, so base max magicule equal to epRequirement also fails.
        var skills = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList();
        if (skills.contains(this)) return false;
        return EnergyHelper.getBaseMaxMagicule(entity)>CONFIG.epRequirement;
    }

}
