/*
 * An ultimate skill with four modes cycled by key, which evolves from the Royal Beast unique once
 * gamerules and config allow it. While held it keeps two passive extra skills granted; forgetting
 * it clears form and arts state and removes those passives. Key input is dispatched by mode to
 * press, hold and release handlers, and Nemean and Bennu behave differently while the true visage
 * is active. Every tick on the server it drives ChironForm and then ChironArts. Instances with
 * negative mastery are skipped by granting and ticking.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.chiron;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

public class ChironSkill extends UltimateSkill implements EveryTickSkill {
    public static final int MODE_VISAGE = 0;
    public static final int MODE_NEMEAN = 1;
    public static final int MODE_JORMUNGANDR = 2;
    public static final int MODE_BENNU = 3;
    public static final int MODES = 4;

    /**
     * Bennu hold threshold in the visage: releasing before 8 ticks casts flames, and holding past
     * it hands control to holdSun.
     */
    private static final int SUN_HOLD_TICKS = 8;
    /**
     * Indexed by the mode constants above, so the order must stay visage, nemean, jormungandr,
     * bennu.
     */
    private static final String[] MODE_KEYS = {"true_visage", "nemean", "jormungandr", "bennu"};

    /**
     * grantKit and onForgetSkill both read this list, so an entry added here is granted and
     * removed along with Chiron.
     */
    private static List<DeferredHolder<ManasSkill, ChironPassiveSkill>> passives() {
        return List.of(ExtraSkills.CHIRON_HEALERS_RESENTMENT, ExtraSkills.CHIRON_PRIMAL_RAGE);
    }

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/chiron.png");

    public ChironSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ChironCore.cfg();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return ChironCore.cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance skillInstance, LivingEntity entity) {
        if (!ChironCore.cfg().enableUltimateEvolution)
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        // An instance with negative mastery may be learned even alongside another ultimate;
        // otherwise any other ultimate blocks learning.
        if (skillInstance.getMastery() < 0.0)
            return true;
        return !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.CHIRON.getId());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS))
            return false;
        if (!ChironCore.cfg().enableUltimateEvolution)
            return false;
        if (EvolutionConditions.ROYAL_BEAST_TO_CHIRON == null)
            return false;
        // Every gate must pass. An entity that already has Chiron is refused, and Royal Beast must
        // be held fully before the evolution helper is tried.
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent())
            return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.ROYAL_BEAST.get()))
            return false;
        boolean evolved = UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.CHIRON.get(), EvolutionConditions.ROYAL_BEAST_TO_CHIRON,
                Component.translatable("trnightmare.evolution.chiron").withStyle(ChatFormatting.GOLD), UniqueSkills.ROYAL_BEAST.get());
        if (evolved) {
            // A successful evolution lowers base max aura by auraAcquirement, floored at zero:
            // 5000 minus 2000 leaves 3000, while 1000 minus 2000 leaves 0.
            EnergyHelper.setMaxAura(entity, Math.max(0.0, EnergyHelper.getBaseMaxAura(entity) - ChironCore.cfg().auraAcquirement));
        }
        return evolved;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Never toggled; the skill acts through its modes and through canTick, which is always
        // true.
        return false;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODES;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps both ways: reversing from mode 0 gives -1 and becomes 3, and advancing
        // from 3 gives 4 and becomes 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode < 0 || mode >= MODES)
            return super.getModeId(instance, mode);
        return "chiron." + MODE_KEYS[mode];
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode < 0 || mode >= MODES)
            return super.getModeName(instance, mode);
        return Component.translatable("trnightmare.skill.mode.chiron." + MODE_KEYS[mode]);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Bennu and Jormungandr always skip the cooldown; the visage mode skips it only while the
        // visage is already active.
        return mode == MODE_BENNU
                || mode == MODE_JORMUNGANDR
                || (mode == MODE_VISAGE && ChironCore.visage(entity));
    }

    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
        // 72000 ticks is one hour at 20 ticks per second.
        return 72000;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        NightmareUltSkillConfig.Chiron c = ChironCore.cfg();
        // Nemean costs no magicule here, since getAuraCost charges it in aura instead.
        return switch (mode) {
            case MODE_VISAGE -> c.visageCost;
            case MODE_BENNU -> c.bennuCost;
            case MODE_JORMUNGANDR -> c.serpentCost;
            default -> 0.0;
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (mode == MODE_NEMEAN)
            return ChironCore.cfg().nemeanAuraCost;
        return 0.0;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Granting happens only on the server and only for instances with mastery of zero or more.
        if (entity.level().isClientSide() || instance.getMastery() < 0.0)
            return;
        grantKit(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide())
            return;
        // The form and the per-UUID arts state are cleared before the passives are forgotten;
        // passives whose holders are unbound are skipped.
        ChironForm.clear(entity);
        ChironArts.forget(entity.getUUID());
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (var passive : passives()) {
            if (passive.isBound())
                storage.forgetSkill(passive.get());
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on each tick, so a passive lost on its own is granted again while Chiron is held;
        // grantKit skips passives already present.
        if (entity.level().isClientSide() || instance.getMastery() < 0.0)
            return;
        grantKit(entity);
    }

    private static void grantKit(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (var passive : passives()) {
            if (!passive.isBound() || storage.getSkill(passive.get()).isPresent())
                continue;
            ManasSkillInstance given = passive.get().createDefaultInstance();
            // Mastery 0.0 lets the passive pass its own canBeToggled check, which needs mastery of
            // zero or more.
            given.setMastery(0.0);
            // The storage is marked dirty only when learnSkill reports that the skill was added.
            if (storage.learnSkill(given))
                storage.markDirty();
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Form and arts tick only on the server and only for non-negative mastery, form first.
        if (!(entity.level() instanceof ServerLevel level) || instance.getMastery() < 0.0)
            return;
        ChironForm.tick(instance, entity);
        ChironArts.tick(instance, entity, level);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level))
            return;
        if (mode == MODE_VISAGE) {
            ChironForm.press(instance, entity, level);
            return;
        }
        // In the true visage these modes act through holding and releasing instead
        if (ChironCore.visage(entity))
            return;
        if (mode == MODE_NEMEAN) {
            ChironArts.lunge(instance, entity, level);
        } else if (mode == MODE_BENNU) {
            ChironArts.flames(instance, entity, level);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Jormungandr works in any form. Energy is checked when heldTicks is a multiple of 20,
        // including tick 0, and running out ends the hold by returning false. On the client the
        // hold is kept.
        if (mode == MODE_JORMUNGANDR) {
            if (entity.level() instanceof ServerLevel level) {
                if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode))
                    return false;
                ChironArts.breathe(instance, entity, level, heldTicks);
            }
            return true;
        }
        // Nemean and Bennu can be held only in the true visage; outside it any hold ends at once.
        if (!ChironCore.visage(entity))
            return false;
        if (mode == MODE_NEMEAN) {
            if (instance.onCoolDown(mode))
                return false;
            if (entity.level() instanceof ServerLevel level) {
                // With a nemeanHoldSeconds of 3 the limit is 60 ticks. Reaching it drops the
                // guard, lunges and ends the hold, so onRelease does not lunge a second time.
                if (heldTicks >= ChironCore.cfg().nemeanHoldSeconds * 20) {
                    ChironArts.releaseGuard(entity);
                    ChironArts.lunge(instance, entity, level);
                    return false;
                }
                ChironArts.holdNemean(instance, entity);
            }
            return true;
        }
        if (mode == MODE_BENNU) {
            // The first 8 ticks only keep the hold alive; after that holdSun's result decides
            // whether it goes on, and the client keeps holding.
            if (heldTicks < SUN_HOLD_TICKS)
                return true;
            return !(entity.level() instanceof ServerLevel level) || ChironArts.holdSun(instance, entity, level);
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level) || !ChironCore.visage(entity))
            return;
        // Short taps in the visage act here: a Nemean release before the hold limit lunges, and a
        // Bennu release before SUN_HOLD_TICKS casts flames.
        if (mode == MODE_NEMEAN && heldTicks < ChironCore.cfg().nemeanHoldSeconds * 20) {
            ChironArts.releaseGuard(entity);
            ChironArts.lunge(instance, entity, level);
        } else if (mode == MODE_BENNU && heldTicks < SUN_HOLD_TICKS) {
            ChironArts.flames(instance, entity, level);
        }
    }
}
