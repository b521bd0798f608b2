/*
 * Releasing a fully held cast inverts the caster's Holy/Demonic alignment through
 * AlignmentInversionHelper and charges a fixed magicule cost. A successful inversion then plays a
 * buff sound, tells a casting player, and adds a mastery point. Once mastery is complete,
 * onSkillMastered teaches the caster the inversion extra skill if they lack it.
 */
package com.github.ixrotro.trnightmare.ability.magic;

import com.github.ixrotro.trnightmare.ability.skill.extra.HolyDemonicInversionSkill;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.util.AlignmentInversionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Day & Night Inversion: a fully cast release inverts the caster's Holy/Demonic alignment.
 * Mastering it grants the Holy/Demonic Inversion skill.
 */
public class DayNightInversionMagic extends Magic {
    /**
     * The cast time is 100 ticks, which is 5 seconds at Minecraft's 20 ticks per second.
     */
    private static final int CAST_TICKS = 100;
    private static final double MAGICULE_COST = 45000.0D;

    public DayNightInversionMagic() {
        super(MagicType.MISC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/magic/aspectual/day_night_inversion.png");
    }

    public int getDefaultCastTime() {
        return CAST_TICKS;
    }

    @Override
    public double getMagiculeCost(LivingEntity self, ManasSkillInstance instance, int mode) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity self, int heldTicks, int keyNumber, int mode) {
        // An early release does nothing: there is no energy check, no inversion and no mastery.
        if (heldTicks < getCastingTime(instance, self)) return;
        if (EnergyHelper.isOutOfEnergy(self, instance, mode)) return;
        // If the helper reports no inversion, the cast ends here with no sound, message or mastery
        // point.
        if (!AlignmentInversionHelper.invertHolyDemonic(self)) return;

        // Passing null as the player sends the sound to every nearby listener, including the
        // caster.
        self.level().playSound(null, self.getX(), self.getY(), self.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (self instanceof Player player) {
            // Passing false shows the message in chat rather than on the action bar.
            player.displayClientMessage(Component.translatable("trnightmare.magic.day_night_inversion.cast"), false);
        }
        instance.addMasteryPoint(self);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity self) {
        // Only the main instance grants the skill.
        if (instance.isSubInstance()) return;
        ManasSkill inversion = ExtraSkills.HOLY_DEMONIC_INVERSION.get();
        // The skill is learned only when absent, so repeated mastery events never add a second
        // copy.
        if (SkillAPI.getSkillsFrom(self).getSkill(inversion).isEmpty()) {
            SkillHelper.learnSkill(self, ((HolyDemonicInversionSkill) inversion).createLearningInstance(self));
        }
    }
}
