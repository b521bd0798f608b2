package com.github.ixrotro.trnightmare.ability.magic.truedragon.scorch;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.magic.ScorchMagics;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Burning Embrace — a single press that embraces an active Bloody Lava.
 *
 * <p>Learning it requires:
 *
 * <ul>
 *   <li>{@link ScorchMagics#BLOODY_LAVA} <b>mastered</b>, and</li>
 *   <li>either {@link UltimateSkills#RAGUEL} or {@link UltimateSkills#CTHUGHA}.</li>
 * </ul>
 *
 * <p>Each press needs an <b>active</b>, not yet embraced Bloody Lava; otherwise it only
 * tells the player so and spends nothing.
 */
public class BurningEmbraceMagic extends ScorchMagic {

    /**
     * Whether the caster meets the learning requirements.
     */
    public static boolean meetsRequirements(LivingEntity caster) {
        SkillStorage store = SkillAPI.getSkillsFrom(caster);
        // Only a mastered Bloody Lava counts; having learned it is not enough.
        boolean learnedBloodyLava = store.getSkill(ScorchMagics.BLOODY_LAVA.get())
                .map(inst -> inst.isMastered(caster))
                .orElse(false);
        // Holding either skill is enough; its mastery is not checked.
        boolean holdsTitle = store.getSkill(UltimateSkills.RAGUEL.get()).isPresent()
                || store.getSkill(UltimateSkills.CTHUGHA.get()).isPresent();
        return learnedBloodyLava && holdsTitle;
    }

    /** The usual learning conditions plus {@link #meetsRequirements}. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity caster) {
        return super.canLearnSkill(instance, caster) && meetsRequirements(caster);
    }

    private static NightmareTrueDragonMagicConfig.BurningEmbrace cfg() {
        return NightmareTrueDragonMagicConfig.get().Scorch.BurningEmbrace;
    }

    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity caster, int keyNumber, int mode) {
        if (caster.level().isClientSide() || isCastingBlocked(instance, caster)) return;

        // These checks run before any energy is spent, so a refused press costs nothing.
        ManasSkillInstance lake = SkillAPI.getSkillsFrom(caster)
                .getSkill(ScorchMagics.BLOODY_LAVA.get())
                .orElse(null);
        if (lake == null || !BloodyLavaMagic.isActive(lake, caster)
                // An already embraced lake cannot be embraced again.
                || BloodyLavaMagic.isEmbraced(lake)) {
            if (caster instanceof Player p) {
                p.displayClientMessage(Component.translatable("trnightmare.skill.burning_embrace.needs_lava")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }

        // If energy runs short, nothing is embraced and no mastery is granted.
        if (EnergyHelper.isOutOfEnergy(caster, instance, mode)) return;
        // The checks above mean the embrace takes on this tick. The lava's cost escalation starts
        // from its base here, and the ring stays embraced until released or lapsed.
        BloodyLavaMagic.embrace(lake, caster);
        instance.addMasteryPoint(caster);

        // Sears a disc of ground around the caster, when the grief gate allows it.
        if (caster.level() instanceof net.minecraft.server.level.ServerLevel level
                && TrueDragonGrief.allowed(level)) {
            // Melts from 0.6 to 1.0 as power rises, and never sets the boiling flag.
            TrueDragonGrief.job(level, caster, instance,
                    (ctx, pos, state, p) -> sear(ctx, pos, state, p, 0.6 + 0.4 * p, false))
                    .surfaceDisc(caster.position(), cfg().searRadius, 2, 3)
                    .submit();
        }

        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 2.0f, 0.5f);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 2.0f, 0.4f);
    }
}
