/*
 * A misc spell that, once fully charged and paid for, flips the caster's holy/demonic alignment
 * through AlignmentInversionHelper, then plays a buff sound, messages a player caster and grants
 * mastery. When the spell is mastered on a non-sub instance, it teaches the
 * HolyDemonicInversionSkill extra skill if the caster lacks it.
 */
package com.github.ixrotro.trnightmare.main.magic;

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

public class DayNightInversionMagic extends Magic {
    /**
     * Cast time in ticks: 100 ticks is 5 seconds at the standard 20 ticks per second.
     */
    private static final int CAST_TICKS = 100;
    private static final double MAGICULE_COST = 45000.0D;

    public DayNightInversionMagic() {
        super(MagicType.MISC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/day_night_inversion.png");
    }

    @Override
    public int getDefaultCastTime() {
        return CAST_TICKS;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int modeInt) {
        return MAGICULE_COST;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int castingSlot, int modeInt) {
        // Releasing before the full cast time does nothing at all.
        if (ticksHeld < getCastingTime(instance, entity)) return;
        // Returns early whenever EnergyHelper.isOutOfEnergy reports true for this mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, modeInt)) return;

        // If the helper reports that no inversion happened, the cast stops here with no sound, no
        // message and no mastery point.
        if (!AlignmentInversionHelper.invertHolyDemonic(entity)) return;

        entity.level().playSound(null,
                entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.magic.day_night_inversion.cast"), false);
        }
        // Mastery is only gained by casts that got past every check above.
        instance.addMasteryPoint(entity);
    }
    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Sub-instances never grant the follow-up skill; only the main instance does.
        if (instance.isSubInstance()) {
            return;
        }
        ManasSkill holyDemonic = ExtraSkills.HOLY_DEMONIC_INVERSION.get();
        // The learned-skill lookup guards against learning it twice. The cast assumes the
        // registered skill is a HolyDemonicInversionSkill.
        if (SkillAPI.getSkillsFrom(entity).getSkill(holyDemonic).isEmpty()) {
            SkillHelper.learnSkill(entity, ((HolyDemonicInversionSkill) holyDemonic).createLearningInstance(entity));
        }
    }
}
