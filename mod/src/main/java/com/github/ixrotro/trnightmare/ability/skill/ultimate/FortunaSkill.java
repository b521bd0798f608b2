/*
 * Defines an Ultimate skill that a player can evolve into from a fully held Mathematician, gated
 * by config and game rules. Toggling it on adds thought acceleration and permanent attribute
 * modifiers that all share one id. Toggling off or forgetting removes them through removeFates.
 * Mode 0 is a server-side hold handled by FortunaCore's domainHeld and domainReleased. Mode 1
 * forwards a press to the Multidimensional Barrier skill. Mode 2 opens a world through FortunaCore
 * once mastery, cooldown and the domain-tick count read from the instance tag all allow it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.fortuna.FortunaCore;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.UltimateSkillHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Fortuna — an Ultimate evolved from a fully held Mathematician, with three modes:
 *
 * <ul>
 *   <li>Mode 0 — <b>Calculation Domain</b>: hold to maintain the domain.</li>
 *   <li>Mode 1 — <b>Multidimensional Barrier</b>: forwards the press to the Multidimensional Barrier skill.</li>
 *   <li>Mode 2 — <b>Virtual World</b>: opens the virtual world once mastered and after enough
 *       accumulated domain time.</li>
 * </ul>
 *
 * While toggled on, it grants thought acceleration and a set of attribute bonuses.
 */
public class FortunaSkill extends UltimateSkill implements EveryTickSkill {

    /**
     * Mode indices run 0 to 2 to match getModes returning 3; the same numbers also key the
     * per-mode cooldown of the world mode.
     */
    public static final int MODE_DOMAIN  = 0;
    public static final int MODE_BARRIER = 1;
    public static final int MODE_WORLD   = 2;

    /** Accumulated calculation domain ticks (gates the virtual world). */
    public static final String TAG_DOMAIN_TICKS = "fortuna_domain_ticks";

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/unused/fortuna.png");
    /**
     * One modifier id is reused on every bonus attribute; each attribute keeps its own modifiers,
     * so strip can remove each bonus by this single id.
     */
    private static final ResourceLocation FADES =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "fortuna_fates");
    /**
     * Passed to ThoughtAccelerationSkill.onToggle both when enabling and when disabling, so the
     * off call names the same id the on call used.
     */
    private static final ResourceLocation THOUGHT =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "fortuna_thought");

    public FortunaSkill() { super(Skill.SkillType.ULTIMATE); }

    /**
     * Looked up through ConfigRegistry on each call rather than kept in a field.
     */
    public static NightmareUltSkillConfig.Fortuna cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Fortuna;
    }

    @Override public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    @Nullable @Override public ResourceLocation getSkillIcon() { return ICON; }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    // ── Learning ─────────────────────────────────────────────────────────────

    /**
     * Requires ultimate evolution and the {@code NIGHTMARE_ULTS} game rule; a real copy
     * (mastery at or above zero) also requires that no other Ultimate is held.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The config switch and the NIGHTMARE_ULTS rule must both be on before mastery is even
        // checked.
        if (!cfg().enableUltimateEvolution ||
                !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        // Short-circuits: a copy with negative mastery passes without the other-Ultimate check
        // ever running.
        return instance.getMastery() < 0.0 || !UltimateSkillHelper.hasOtherUltimate(entity, UltimateSkills.FORTUNA.getId());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Evolution is refused unless both game rules and the config allow it, and also when the
        // player already holds this skill, so it cannot evolve twice.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION) ||
                !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS) ||
                !cfg().enableUltimateEvolution || SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;

        // Passes the Fortuna skill, its evolution conditions, a gold announcement and
        // Mathematician as the source unique to the shared helper, whose result becomes the
        // answer.
        if (SkillUtils.hasSkillFully(entity, UniqueSkills.MATHEMATICIAN.get()))
            return UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity, UltimateSkills.FORTUNA.get(), EvolutionConditions.MATHEMATICIAN_TO_FORTUNA,
                    Component.translatable("trnightmare.evolution.fortuna").withStyle(ChatFormatting.GOLD),
                    UniqueSkills.MATHEMATICIAN.get());

        // Without Mathematician fully held there is no other route to this skill.
        return false;
    }

    // ── Learn / forget: grant and strip the body bonuses ─────────────────────

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        if (!entity.level().isClientSide() && instance.getMastery() >= 0.0) {
            // Runs only on the server and only for copies with non-negative mastery, the same
            // copies that canBeToggled accepts.
            SolomonSkill.allOfCreation(entity, null);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Runs even if onToggleOff never fired, so forgetting the skill while it is toggled on
        // does not leave permanent modifiers behind.
        removeFates(instance, entity);
        FortunaCore.endWorld(entity); // close the virtual world along with the skill
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Copies with negative mastery cannot be toggled, so they never receive the bonuses from
        // onToggleOn.
        return instance.getMastery() >= 0.0;
    }

    /**
     * addOrReplacePermanentModifier swaps out any earlier FADES modifier, so toggling on twice
     * does not stack; entities without the attribute are skipped.
     */
    private static void bonus(LivingEntity entity, Holder<Attribute> attribute, double amount) {
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr != null) attr.addOrReplacePermanentModifier(new AttributeModifier(FADES, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void strip(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr != null) attr.removeModifier(FADES);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Fortuna c = cfg();
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT, true);
        bonus(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, c.fatesLearning);
        // Values come from config except the crit chance and resistance degradation below, which
        // are fixed.
        bonus(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, c.fatesMastery);
        bonus(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, c.fatesDodge);
        // The same fatesDodge value feeds both melee and projectile dodge.
        bonus(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, c.fatesDodge);
        bonus(entity, TensuraAttributes.DODGE_NEGATE_CHANCE, c.fatesDodgeNegate);
        // A flat 100.0 is added to critical attack chance whatever the config says.
        bonus(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, 100.0);
        bonus(entity, TensuraAttributes.RESISTANCE_DEGRADATION, 1);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        removeFates(instance, entity);
    }

    /**
     * Must mirror onToggleOn attribute for attribute, because a permanent modifier missing from
     * this list would stay after toggle-off and forget.
     */
    private static void removeFates(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, THOUGHT, false);
        strip(entity, TensuraAttributes.ABILITY_LEARNING_GAIN);
        strip(entity, TensuraAttributes.ABILITY_MASTERY_GAIN);
        strip(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        strip(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        strip(entity, TensuraAttributes.DODGE_NEGATE_CHANCE);
        strip(entity, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        strip(entity, TensuraAttributes.RESISTANCE_DEGRADATION);
    }

    // ── Modes ────────────────────────────────────────────────────────────────

    @Override public int getModes(ManasSkillInstance instance) { return 3; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        // Wraps at both ends: with max 2, forward from 2 gives 0 and reverse from 0 gives 2; a
        // forward step from any mode at or above max also lands on 0.
        return reverse ? (mode == 0 ? max : mode - 1) : (mode >= max ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DOMAIN  -> "fortuna.calculation_domain";
            case MODE_BARRIER -> "fortuna.multidimensional_barrier";
            case MODE_WORLD   -> "fortuna.virtual_world";
            // Unknown modes fall back to the parent class's id.
            default           -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DOMAIN  -> Component.translatable("trnightmare.skill.mode.fortuna.calculation_domain");
            case MODE_BARRIER -> Component.translatable("trnightmare.skill.mode.fortuna.multidimensional_barrier");
            case MODE_WORLD   -> Component.translatable("trnightmare.skill.mode.fortuna.virtual_world");
            default           -> Component.empty();
        };
    }

    @Override
    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        // Only the world mode has to be learned, which is what the learnMode call in pressWorld
        // relies on.
        return List.of(MODE_WORLD);
    }

    // ── Hold / release / press ───────────────────────────────────────────────

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_DOMAIN) return false; // only the domain mode is a hold
        // The client reports the hold as continuing; on the server, FortunaCore.domainHeld decides
        // whether it goes on.
        if (entity.level().isClientSide()) return true;
        return FortunaCore.domainHeld(this, instance, entity, heldTicks);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Releasing in the barrier or world mode does nothing.
        if (!entity.level().isClientSide() && mode == MODE_DOMAIN) FortunaCore.domainReleased(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // The barrier skill always gets mode 0 and the same key number; if the entity lacks that
        // skill, the press is silently ignored.
        if (mode == MODE_BARRIER) {
            // Forward the press to the Multidimensional Barrier skill, if held.
            SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.MULTIDIMENSIONAL_BARRIER.get())
                    .ifPresent(barrier -> barrier.getSkill().onPressed(barrier, entity, keyNumber, 0));
        } else if (mode == MODE_WORLD) {
            pressWorld(instance, entity);
        }
    }

    /**
     * Checks run in order: world already open, cooldown, mastery, domain time, learning, then
     * opening. Only the mastery and domain-time failures send a message.
     */
    private void pressWorld(ManasSkillInstance instance, LivingEntity entity) {
        if (FortunaCore.worldActive(entity)) return;
        if (instance.onCoolDown(MODE_WORLD)) return;
        if (!instance.isMastered(entity)) {
            message(entity, "trnightmare.skill.fortuna.world_needs_mastery");
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // getInt gives 0 for a missing key, so a fresh instance fails; if worldDomainSeconds were
        // 30, at least 600 ticks would be needed.
        if (tag.getInt(TAG_DOMAIN_TICKS) < cfg().worldDomainSeconds * 20) {
            message(entity, "trnightmare.skill.fortuna.world_needs_domain");
            return;
        }
        if (learnMode(instance, entity, MODE_WORLD)) return; // a press that learns the mode does not open the world
        // Mastery and cooldown are applied only when openWorld reports success, so a failed open
        // costs nothing.
        if (FortunaCore.openWorld(instance, entity)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(cfg().worldCooldown, MODE_WORLD);
        }
    }

    private static void message(LivingEntity entity, String key) {
        // Non-player entities get no feedback; the true flag shows the message on the action bar
        // instead of in chat.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Left empty: nothing is done per tick.
     */
    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {}
}
