/*
 * Implements one ultimate skill as two variants chosen by the constructor flag: Judgment, which
 * can be acquired by evolving from a mastered Murderer unique skill, and Punishment, which cannot
 * be learned here. On the server each tick runs silent movement, self-dispel when the Dispel mode
 * sits in a preset, and, for a concealing Punishment instance, an energy drain that refreshes the
 * concealment effect. Only Punishment reacts to hotkeys: mode 6 fires Sure Hit, and mode 5 drives
 * Existence Concealment, held when unmastered and tapped to toggle when mastered. Hits on entities
 * are forwarded to the helper whenever any of modes 0–4 is in a preset.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SandalphonSkill extends UltimateSkill {

    /** {@code true} → Sandalphon : Punishment ; {@code false} → Sandalphon : Judgment. */
    private final boolean punishmentVariant;
    private final ResourceLocation skillId;
    private final ResourceLocation icon;

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Sandalphon;
    }

    /**
     * The flag fixes both the skill id and the icon path under the "trnightmare" namespace, so one
     * class backs two registered skills.
     */
    public SandalphonSkill(boolean punishmentVariant) {
        super(Skill.SkillType.ULTIMATE);
        this.punishmentVariant = punishmentVariant;
        if (punishmentVariant) {
            this.skillId = ResourceLocation.fromNamespaceAndPath("trnightmare", "sandalphon_punishment");
            this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/sandalphon_punishment.png");
        } else {
            this.skillId = ResourceLocation.fromNamespaceAndPath("trnightmare", "sandalphon_judgment");
            this.icon = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/sandalphon_judgment.png");
        }
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return icon;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return SandalphonHelper.cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryAngelicUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only the Judgment (base) variant is learnable.
        if (punishmentVariant) return false;
        // Learning needs the Judgment variant, the config switch on and the NIGHTMARE_ULTS
        // gamerule set; any failed check returns false before the final expression.
        if (!SandalphonHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        return instance.getMastery() < 0 || true;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Checks run cheapest-first: the automatic-evolution gamerule, then whether this exact
        // skill is already learned, then variant, config, gamerule and Murderer mastery. Only when
        // all pass is the evolution helper called, and its result becomes the answer.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        for (ManasSkillInstance skillInstance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (skillInstance.getSkill().equals(this)) return false;
        }
        if (punishmentVariant) return false;
        if (!SandalphonHelper.cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!SkillUtils.isSkillMastered(entity, UniqueSkills.MURDERER.get())) return false;
        // The helper receives the target skill, its evolution conditions, a gold acquisition
        // message and Murderer as the unique skill being evolved from.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.SANDALPHON_JUDGMENT.get(),
                EvolutionConditions.SANDALPHON_JUDGMENT_CONDITIONS,
                Component.translatable("trnightmare.ultimate.acquire.sandalphon_judgment").withStyle(ChatFormatting.GOLD),
                UniqueSkills.MURDERER.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Any mastery of zero or more allows toggling.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // A concealing Punishment instance keeps ticking even when untoggled, so the energy drain
        // and effect refresh below still run; otherwise ticking follows the toggle state.
        if (punishmentVariant && SandalphonHelper.isConcealing(instance)) return true;
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick logic is server-only; the client returns before touching effects or energy.
        if (entity.level().isClientSide()) return;
        SandalphonHelper.tickSilentMovement(instance, entity);

        // Dispel self only fires when Dispel is placed in a preset.
        if (SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_DISPEL)) {
            SandalphonHelper.tickDispelSelf(entity);
        }

        // Existence Concealment passive drain + auto-cancel when empty.
        if (punishmentVariant && SandalphonHelper.isConcealing(instance)) {
            // When energy runs out, concealment is turned off and the tick returns early so the
            // effect is not reapplied.
            if (EnergyHelper.isOutOfEnergy(entity, instance, 5, 5)) {
                SandalphonHelper.disableConcealment(instance, entity);
                return;
            }
            // Refresh concealment.
            entity.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT),
                    220,
                    SandalphonHelper.cfg().concealmentLevel - 1,
                    false, false, false));
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling on silences the entity at once; toggling off hands cleanup to the helper rather
        // than only clearing the flag.
        entity.setSilent(true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        SandalphonHelper.clearSilentMovement(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        if (!punishmentVariant) return; // Judgment is slot-only; no hotkey.
        // Mode 6 first offers learnMode a chance to consume the press; Sure Hit runs only if it
        // returns false.
        if (mode == 6) {
            if (learnMode(instance, entity, mode)) return;
            SandalphonHelper.executeSureHit(this, instance, entity);
        } else if (mode == 5 && instance.isMastered(entity)) {
            SandalphonHelper.toggleExistenceConcealment(instance, entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SandalphonHelper.isConcealing(instance)
                            ? TensuraSoundEvents.PRESENCE_CONCEALMENT.get()
                            : TensuraSoundEvents.GENERIC_UNCAST.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Held input applies only to the unmastered Punishment mode 5; returning false ends the
        // hold.
        if (!punishmentVariant || mode != 5) return false;
        if (instance.isMastered(entity)) return false; // mastered uses quick-tap toggle instead.
        // Energy is checked only on every twentieth tick (0, 20, 40, …), so the hold stops at the
        // first such check that reports empty.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) return false;
        // Concealment is enabled again on every held tick, while the sound plays only on the first
        // one.
        SandalphonHelper.enableConcealment(instance, entity, false);
        if (heldTicks == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.PRESENCE_CONCEALMENT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (!punishmentVariant || mode != 5) return;
        if (instance.isMastered(entity)) return;
        // Release undoes concealment only if the key was held for at least one tick.
        if (heldTicks > 0) {
            SandalphonHelper.disableConcealment(instance, entity);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Returns true on every path and never changes the damage amount; the hit handling only
        // adds mode effects.
        if (entity.level().isClientSide()) return true;
        // Dispatch all in-slot modes that fire on hit.
        if (hasAnyInSlotMode(entity, instance)) {
            SandalphonHelper.handleInSlotHit(this, instance, entity, target, source);
        }
        return true;
    }

    /** True when at least one of modes 0–4 is placed in a preset. */
    protected boolean hasAnyInSlotMode(LivingEntity entity, ManasSkillInstance instance) {
        // Any one of the five on-hit modes in a preset is enough to route the hit to the helper.
        return SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_REMOVE)
                || SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_DISPEL)
                || SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_ERASER)
                || SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_NECROSIS)
                || SandalphonHelper.isModeInPreset(entity, instance, SandalphonHelper.MODE_JUDGEMENT);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return punishmentVariant ? SandalphonHelper.punishmentModes() : SandalphonHelper.judgmentModes();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The index wraps in both directions: with 7 modes, max is 6, so forward from 6 gives 0
        // and reverse from 0 gives 6.
        int max = instance.getModes() - 1;
        return reverse ? ((mode == 0) ? max : mode - 1) : ((mode == max) ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes 0–4 share suffixes but take the variant's prefix. Modes 5 and 6 always use the
        // Punishment prefix, and other values fall back to the parent class.
        String prefix = punishmentVariant ? "sandalphon_punishment." : "sandalphon_judgment.";
        return switch (mode) {
            case 0 -> prefix + "remove";
            case 1 -> prefix + "dispel";
            case 2 -> prefix + "eraser";
            case 3 -> prefix + "necrosis";
            case 4 -> prefix + "judgement";
            case 5 -> "sandalphon_punishment.existence_concealment";
            case 6 -> "sandalphon_punishment.sure_hit";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        String key = punishmentVariant
                ? "trnightmare.skill.mode.sandalphon_punishment."
                : "trnightmare.skill.mode.sandalphon_judgment.";
        // The translation key ends in the raw mode number, so Judgment mode 3 becomes
        // "trnightmare.skill.mode.sandalphon_judgment.3".
        return Component.translatable(key + mode);
    }

}
