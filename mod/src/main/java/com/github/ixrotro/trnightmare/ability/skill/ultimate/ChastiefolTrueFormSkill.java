/*
 * Implements an ultimate skill whose nine-slot wheel switches between a base set of forms and a
 * released set, with slot 0 turning the release on and off. A boolean and a start tick in the
 * skill tag mark the release; while it is set, the tick applies attribute boosts and an aura,
 * drains health unless the race is burden-free, and ends the release on death, timeout or
 * collapse. Each switch swaps cooldowns for slots 1 to 8: the hidden set's cooldowns are stored as
 * ready ticks under per-slot tag keys and turned back into seconds when that set returns. Casts go
 * through the Chastiefol unique skill for base forms and through the true-form entity for released
 * forms, and rest and restBase let other code put a form on cooldown in whichever set holds it.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.ChastiefolSkill;
import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * Ultimate form of Chastiefol. Slot 0 of the wheel toggles the release; while released
 * the wheel shows {@link #RELEASED_SET} instead of {@link #BASE_SET}, the wielder gets
 * attribute boosts and, unless burden-free, pays health over time and exhaustion when
 * the release ends.
 */
public class ChastiefolTrueFormSkill extends UltimateSkill implements EveryTickSkill {

    // ---- modes: one set before release, another after -------------------------------

    /** The release is itself a mode &mdash; the wheel toggles it. */
    public static final int MODE_RELEASE = 0;

    /** Wheel order before release. */
    private static final ChastiefolForm[] BASE_SET = {
            ChastiefolForm.RELEASE,
            ChastiefolForm.PILLOW,
            ChastiefolForm.CHASTIEFOL,
            ChastiefolForm.GUARDIAN,
            ChastiefolForm.FOSSILIZATION,
            ChastiefolForm.SUNFLOWER,
            ChastiefolForm.INCREASE,
            ChastiefolForm.LUMINOSITY,
            ChastiefolForm.POLLEN_GARDEN
    };

    /** Wheel order after release. */
    private static final ChastiefolForm[] RELEASED_SET = {
            ChastiefolForm.RELEASE,
            ChastiefolForm.YGGDRA_CLOTH,
            ChastiefolForm.TRUE_CHASTIEFOL,
            ChastiefolForm.TRUE_GUARDIAN,
            ChastiefolForm.SABAKI,
            ChastiefolForm.TRUE_SUNFLOWER,
            ChastiefolForm.TRUE_INCREASE,
            ChastiefolForm.TYRANT_TEMPEST,
            ChastiefolForm.TRUE_BUMBLEBEE
    };

    /** Wheel slots for legacy mode numbers that lie past the end of the wheel. */
    private static final int[] OLD_TRUE_MODES = {2, 8, 7, 4, 3, 5, 6, 1};

    /** Tag prefixes for the stored ready times of the set that is not on the wheel,
     *  suffixed by slot. */
    private static final String TAG_READY_BASE = "TrueFormReadyBase";
    /**
     * Ready-time keys are these prefixes followed by the slot number 1 to 8, e.g.
     * "TrueFormReadyReleased3"; slot 0 never gets one because swapCooldowns starts its loop at 1.
     */
    private static final String TAG_READY_RELEASED = "TrueFormReadyReleased";

    /**
     * Boolean tag key that released(instance) reads; a missing key reads as false, so a fresh
     * instance starts sealed.
     */
    private static final String TAG_RELEASED = "TrueFormReleased";
    /**
     * Game tick at which the release began; tick subtracts it from the current game time to get
     * the release age for the time limit and the once-a-second drain.
     */
    private static final String TAG_RELEASE_AT = "TrueFormReleaseAt";

    /**
     * Fixed modifier ids, one per attribute, so boost replaces or removes its own modifier by id
     * instead of stacking a new one on each call.
     */
    private static final ResourceLocation BOOST_ATTACK = rl("sacred_release_attack");
    private static final ResourceLocation BOOST_ARMOR = rl("sacred_release_armor");
    private static final ResourceLocation BOOST_FLY = rl("sacred_release_fly");
    private static final ResourceLocation BOOST_SPEED = rl("sacred_release_speed");

    /**
     * Registers the skill with the ULTIMATE skill type.
     */
    public ChastiefolTrueFormSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    // ---- config ---------------------------------------------------------------------

    private static ResourceLocation rl(String path) {
        // Every id built here lives in the "trnightmare" namespace.
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /**
     * Looks up the registered NightmareUltSkillConfig on each call and returns its
     * ChastiefolTrueForm section, so callers read current values rather than a cached copy.
     */
    public static NightmareUltSkillConfig.ChastiefolTrueForm cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ChastiefolTrueForm;
    }

    /**
     * Hands the same true-form section to the base class as this skill's default config.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Fixed icon texture path inside the mod's namespace.
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/chastiefol_true_form.png");
    }

    // ---- acquisition ----------------------------------------------------------------

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs the nightmare-ultimates gamerule, evolution enabled in config, and full
        // ownership of the unique Chastiefol skill.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.CHASTIEFOL.get());
    }

    /**
     * Automatic evolution check, run with the new EP value; each guard below returns false early,
     * and only when all pass does UltimateEvolutionHelper decide whether the unique skill is
     * evolved into this one.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Skips the check if this skill is already among the learned skills, so evolution cannot
        // fire twice.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CHASTIEFOL.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // The evolution condition may be null, in which case evolution is refused rather than
        // passed to the helper.
        if (EvolutionConditions.CHASTIEFOL_TO_TRUE_FORM == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.CHASTIEFOL_TRUE_FORM.get(),
                EvolutionConditions.CHASTIEFOL_TO_TRUE_FORM,
                Component.translatable("trnightmare.evolution.chastiefol_true_form"),
                UniqueSkills.CHASTIEFOL.get());
    }

    // ---- mode table -----------------------------------------------------------------

    /** Map a mode onto a wheel slot. Legacy modes go through {@link #OLD_TRUE_MODES};
     *  anything else out of range falls back to the release slot. */
    private static int slotIndex(int mode) {
        // Legacy modes occupy 9 to 16, past the nine wheel slots. For example mode 9 maps to
        // OLD_TRUE_MODES[0], slot 2, and mode 16 to slot 1.
        if (mode >= BASE_SET.length && mode < BASE_SET.length + OLD_TRUE_MODES.length) {
            return OLD_TRUE_MODES[mode - BASE_SET.length];
        }
        // In-range modes 0 to 8 pass through unchanged; negatives and anything from 17 up fall to
        // slot 0, the release.
        return (mode >= 0 && mode < BASE_SET.length) ? mode : 0;
    }

    /**
     * The current release flag picks the array, so the same mode number names a base form while
     * sealed and a released form while released.
     */
    private static ChastiefolForm slot(ManasSkillInstance instance, int mode) {
        return (released(instance) ? RELEASED_SET : BASE_SET)[slotIndex(mode)];
    }

    /** Which wheel slot holds a given form in either set. Forms that are not true forms
     *  are looked up by their parent. */
    public static int modeOf(ChastiefolForm form) {
        // A true form is searched for as itself; any other form is searched for as its parent.
        ChastiefolForm base = form.trueForm() ? form : form.parent();
        for (int i = 0; i < BASE_SET.length; i++) {
            // Both arrays are checked at each index, so the result is the slot in whichever set
            // holds the form; the first match wins.
            if (BASE_SET[i] == base || RELEASED_SET[i] == base) return i;
        }
        // A form found in neither set maps to the release slot.
        return MODE_RELEASE;
    }

    /** Resolve the form for a mode. While sneaking, a slot that is not a true form
     *  yields its sneak form if it has one. */
    private static ChastiefolForm resolve(ManasSkillInstance instance, int mode, boolean sneaking) {
        ChastiefolForm base = slot(instance, mode);
        // True forms never take a sneak variant, and a slot with no sneak form keeps its base form
        // even when sneaking.
        ChastiefolForm variant = base.trueForm() ? null : base.sneakForm();
        return (sneaking && variant != null) ? variant : base;
    }

    /** Store the leaving set's cooldowns as ready times and restore the entering set's
     *  cooldowns from theirs, rounded up to whole seconds. */
    private static void swapCooldowns(ManasSkillInstance instance, LivingEntity entity, boolean nowReleased) {
        // Runs on every switch of the release; both callers invoke it after writing the release
        // flag, and it never reads that flag itself.
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        String leaving = nowReleased ? TAG_READY_BASE : TAG_READY_RELEASED;
        String entering = nowReleased ? TAG_READY_RELEASED : TAG_READY_BASE;
        // Slot 0 is skipped so the release slot keeps a single cooldown across both sets.
        for (int i = 1; i < BASE_SET.length; i++) {
            // Stores the leaving set's cooldown as an absolute ready tick, e.g. 5 seconds left at
            // tick 1000 gives 1100.
            tag.putLong(leaving + i, now + instance.getCoolDown(i) * 20L);
            // The entering prefix differs from the leaving one, so this read never sees the value
            // just written. A key that was never stored reads 0, giving a negative remainder and
            // no cooldown.
            long left = tag.getLong(entering + i) - now;
            // Ticks are rounded up to whole seconds: 45 ticks left gives (45 + 19) / 20 = 3
            // seconds.
            instance.setCoolDown(left > 0 ? (int) ((left + 19) / 20) : 0, i);
        }
    }

    /** Whether the release is active. */
    public static boolean released(ManasSkillInstance instance) {
        // getOrCreateTag means calling this on an instance with no tag creates an empty one.
        return instance.getOrCreateTag().getBoolean(TAG_RELEASED);
    }

    /** Whether the entity's true-form skill is released. */
    public static boolean released(LivingEntity entity) {
        // An entity without this skill counts as not released.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.CHASTIEFOL_TRUE_FORM.get())
                .map(ChastiefolTrueFormSkill::released).orElse(false);
    }

    // ---- selection gates ------------------------------------------------------------

    /** Release is always selectable. Other slots need the wielder's rank to allow their
     *  form, unless they are true forms. */
    private boolean available(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Slot 0 is always selectable, which is what lets a release be ended.
        if (mode == MODE_RELEASE) return true;
        ChastiefolForm form = slot(instance, mode);
        // A null entity gives no rank to check, so any slot counts as available.
        if (form.trueForm() || entity == null) return true;
        // Base forms are gated by the wielder's rank; true forms skip the gate.
        return ChastiefolForm.rankOf(entity).allows(form);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Both sets have nine slots, so one count serves either state.
        return BASE_SET.length;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Walk around the wheel to the next slot the hand can hold.
        int next = slotIndex(mode);
        // At most nine steps are tried, enough to visit every slot once and come back to the
        // start. Since slot 0 is always available, the walk stops no later than when it reaches
        // the release slot; e.g. stepping forward from 8 wraps to 0 through floorMod.
        for (int i = 0; i < BASE_SET.length; i++) {
            next = Math.floorMod(next + (reverse ? -1 : 1), BASE_SET.length);
            if (available(entity, instance, next)) return next;
        }
        return slotIndex(mode);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode id comes from the form in the current set, so the label changes when the release
        // toggles.
        return slot(instance, mode).modeId();
    }

    // ---- cost & toggling ------------------------------------------------------------

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The release slot costs releaseCost to start and nothing while released, since pressing
        // it then ends the release.
        if (slotIndex(mode) == MODE_RELEASE) {
            // Ending a release is free.
            return released(instance) ? 0 : cfg().releaseCost;
        }
        // The price follows the form actually cast, so sneaking onto a slot with a sneak form is
        // charged at the sneak form's price.
        ChastiefolForm form = resolve(instance, mode, entity != null && entity.isShiftKeyDown());
        // True forms read their price from this skill's config through trueCost; base forms use
        // the unique skill's ChastiefolConfig.
        return form.trueForm() ? trueCost(form) : form.cost(ChastiefolConfig.get());
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // While released, the release slot must stay usable so it can be ended.
        if (slotIndex(mode) == MODE_RELEASE) return released(instance);
        // Uses the unresolved slot form: a sneak cast skips the cooldown only when that slot is
        // not a true form and has a sneak form.
        ChastiefolForm form = slot(instance, mode);
        // Sneak casts of slots that have a sneak form skip this skill's cooldown.
        return entity != null && entity.isShiftKeyDown()
                && !form.trueForm() && form.sneakForm() != null;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Always allowed to toggle and to tick; the release state is kept in the tag, not in the
        // toggle.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    // ---- the ticks ------------------------------------------------------------------

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only non-players run the tick from here.
        if (!(entity instanceof Player)) {
            // For non-players this is the only call with the hover check forced on; players get
            // the tick only through tickEveryTick.
            tick(instance, entity, true);
        }
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on each tick but performs the hover check only on every tenth tick of the entity's
        // life.
        tick(instance, entity, entity.tickCount % 10 == 0);
    }

    private void tick(ManasSkillInstance instance, LivingEntity entity, boolean hoverCheck) {
        // All release bookkeeping is server side; the client only sees the synced tag and
        // attributes.
        if (entity.level().isClientSide()) return;
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();

        if (released(instance)) {
            // Death is checked before the timeout and the drain, so a dead wielder never gets the
            // exhaustion effects.
            if (!entity.isAlive()) {
                // A dead wielder loses the release without a burden.
                endRelease(instance, entity, false);
                return;
            }
            // The release ends once its time limit runs out.
            long age = entity.level().getGameTime() - instance.getOrCreateTag().getLong(TAG_RELEASE_AT);
            // Burden-free races use their own time limit and skip the health drain below.
            boolean free = burdenFree(entity);
            int limit = free ? cfg.burdenFreeReleaseSeconds : cfg.releaseSeconds;
            // A limit of 0 or less means no time limit. With releaseSeconds 60 the release ends
            // once age reaches 1200 ticks.
            if (limit > 0 && age >= limit * 20L) {
                endRelease(instance, entity, true);
                return;
            }
            // Unless burden-free, the release drains a share of max health each second.
            boost(entity, true);
            ChastiefolEntity.aura(entity);
            // Drains once per 20 ticks of release age, and not on the tick the release starts.
            if (!free && age > 0 && age % 20L == 0) {
                float drain = (float) (entity.getMaxHealth() * cfg.releaseDrainPercent);
                // With max health 40 and a drain share of 0.05 the drain is 2, so a wielder at 3
                // health collapses (3 - 2 = 1) instead of being left at 1 or below; the collapse
                // ends the release with the burden.
                if (entity.getHealth() - drain <= 1.0F) {
                    message(entity, "trnightmare.chastiefol_true_form.collapse", net.minecraft.ChatFormatting.RED);
                    endRelease(instance, entity, true);
                    return;
                }
                entity.setHealth(entity.getHealth() - drain);
            }
        } else {
            // Clear any leftover boost.
            if (entity.tickCount % 20 == 0) boost(entity, false);
        }

        if (hoverCheck) {
            // Hovering is live only while sealed and while the entity is in the slot that holds
            // the Pillow form.
            ChastiefolSkill.hoverTick(instance, entity, !released(instance)
                    && isInSlot(entity, instance, modeOf(ChastiefolForm.PILLOW)));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the skill off settles any Chastiefol on the server.
        if (!entity.level().isClientSide()) ChastiefolEntity.settle(entity);
    }

    // ---- the casts ------------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        // The release slot toggles the release.
        if (slotIndex(mode) == MODE_RELEASE) {
            // Slot 0 toggles the release whatever the form shown there.
            toggleRelease(instance, entity);
            return;
        }

        // Sneaking may pick the slot's sneak form; true forms cast on their own path.
        ChastiefolForm form = resolve(instance, mode, entity.isShiftKeyDown());
        if (form.trueForm()) {
            castTrue(instance, entity, mode, form);
            return;
        }
        // Base and sneak forms go through the unique skill's cast, with this skill's masteredPower
        // as the power factor.
        ChastiefolSkill.cast(this, instance, entity, mode, form,
                (float) cfg().masteredPower, 1.0F);
    }

    /** Manifest a true form, or dismiss it if it is already out. */
    private void castTrue(ManasSkillInstance instance, LivingEntity entity, int mode, ChastiefolForm form) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();
        ChastiefolForm.Rank rank = ChastiefolForm.rankOf(entity);
        // A wielder without a rank is told the form refuses them and the cast fails.
        if (rank == ChastiefolForm.Rank.NONE) {
            message(entity, Component.translatable("trnightmare.chastiefol.unworthy", form.title()),
                    net.minecraft.ChatFormatting.RED);
            ChastiefolSkill.fail(entity);
            return;
        }
        ChastiefolEntity current = ChastiefolEntity.active(entity);
        // Pressing the slot of the form already out dismisses it; this runs before the energy
        // check, so dismissing never needs energy.
        if (current != null && current.form() == form) {
            current.dismiss();
            return;
        }
        // The bumblebee needs prey within beeRange before any energy is taken.
        if (form == ChastiefolForm.TRUE_BUMBLEBEE && ChastiefolEntity.findPrey(entity, cfg.beeRange) == null) {
            message(entity, "trnightmare.chastiefol_true_form.no_target", net.minecraft.ChatFormatting.RED);
            ChastiefolSkill.fail(entity);
            return;
        }
        // Stops without manifesting when EnergyHelper reports the wielder is out of energy for
        // this mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;

        // Power is rank power times masteredPower if mastered, times releasePower; e.g. 2 × 1.5 ×
        // 1.25 = 3.75.
        float power = rank.power(ChastiefolConfig.get())
                * (instance.isMastered(entity) ? (float) cfg.masteredPower : 1.0F)
                * (float) cfg.releasePower;
        ChastiefolEntity.manifestTrue(entity, form, power);
        if (entity instanceof Player player) {
            player.displayClientMessage(form.title().copy().withStyle(net.minecraft.ChatFormatting.GREEN), true);
        }
        addMasteryPoint(instance, entity);
    }

    // ---- the release ----------------------------------------------------------------

    private void toggleRelease(ManasSkillInstance instance, LivingEntity entity) {
        // Pressing slot 0 while released ends the release with its burden.
        if (released(instance)) {
            endRelease(instance, entity, true);
            return;
        }
        // Starting a release needs a rank, like casting a true form.
        if (ChastiefolForm.rankOf(entity) == ChastiefolForm.Rank.NONE) {
            message(entity, Component.translatable("trnightmare.chastiefol.unworthy", ChastiefolForm.RELEASE.title()),
                    net.minecraft.ChatFormatting.RED);
            ChastiefolSkill.fail(entity);
            return;
        }
        // The energy check uses the release slot, so the cost is releaseCost from getMagiculeCost.
        if (EnergyHelper.isOutOfEnergy(entity, instance, MODE_RELEASE)) return;

        CompoundTag tag = instance.getOrCreateTag();
        // The flag and start tick are written before the cooldown swap and the dirty marks, so the
        // synced state already holds both.
        tag.putBoolean(TAG_RELEASED, true);
        tag.putLong(TAG_RELEASE_AT, entity.level().getGameTime());
        // Swap the cooldowns over to the released set.
        swapCooldowns(instance, entity, true);
        // Marks both the instance and the entity's skill storage dirty so the change is saved and
        // synced.
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        // Any active Chastiefol is dismissed.
        ChastiefolEntity current = ChastiefolEntity.active(entity);
        // Any form that is out, base or true, is dismissed when the release begins.
        if (current != null) current.dismiss();

        // The boost and aura start at once instead of waiting for the next tick.
        boost(entity, true);
        ChastiefolEntity.aura(entity);
        play(entity, SoundEvents.BEACON_ACTIVATE, 2.0F, 0.6F);
        play(entity, SoundEvents.AMETHYST_BLOCK_RESONATE, 2.5F, 0.5F);
        play(entity, SoundEvents.AZALEA_LEAVES_PLACE, 2.0F, 0.5F);
        message(entity, "trnightmare.chastiefol_true_form.released", net.minecraft.ChatFormatting.GOLD);
        // Each successful release grants a mastery point.
        addMasteryPoint(instance, entity);
    }

    /**
     * End the release. With {@code burden}, a living wielder that is not burden-free
     * is exhausted; a burden-free one only gets the sealing message.
     */
    private static void endRelease(ManasSkillInstance instance, LivingEntity entity, boolean burden) {
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();
        // Cleared first, so released() reads false for the swap and everything after it.
        instance.getOrCreateTag().putBoolean(TAG_RELEASED, false);
        // Swap the cooldowns back to the base set.
        swapCooldowns(instance, entity, false);
        boost(entity, false);
        ChastiefolEntity.endAura(entity);
        // True forms leave with the release.
        ChastiefolEntity current = ChastiefolEntity.active(entity);
        // Only true forms are dismissed here; any other form that is out stays.
        if (current != null && current.form().trueForm()) current.dismiss();

        boolean free = burdenFree(entity);
        // The burden needs the flag, a race that is not burden-free and a living wielder, so death
        // and forgetting never exhaust.
        if (burden && !free && entity.isAlive()) {
            // Negative config values are clamped to 0. Exhaustion level 2 gives amplifier 1, i.e.
            // level II of each effect; level 0 or 1 gives amplifier 0.
            int ticks = Math.max(0, cfg.exhaustionSeconds) * 20;
            int amp = Math.max(0, cfg.exhaustionLevel - 1); // Slowness I = level 0
            // With a zero duration no effects are applied, but the exhaustion message is still
            // shown.
            if (ticks > 0) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amp, false, true, true));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, amp, false, true, true));
                entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, ticks, amp, false, true, true));
                entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, amp, false, true, true));
            }
            message(entity, "trnightmare.chastiefol_true_form.exhausted", net.minecraft.ChatFormatting.RED);
        } else if (burden) {
            message(entity, "trnightmare.chastiefol_true_form.sealed_again", net.minecraft.ChatFormatting.GREEN);
        }

        // The release slot cooldown is set after the swap, and on every end including death and
        // forgetting. Burden-free races use burdenFreeCooldownSeconds, others recoverySeconds,
        // with negatives clamped to 0.
        instance.setCoolDown(Math.max(0, free ? cfg.burdenFreeCooldownSeconds : cfg.recoverySeconds), MODE_RELEASE);
        instance.markDirty();
        SkillAPI.getSkillsFrom(entity).markDirty();
        // The deactivation sound plays on every end, even without a burden message.
        play(entity, SoundEvents.BEACON_DEACTIVATE, 1.6F, 0.7F);
    }

    /** Whether this wielder's race is listed as free of the release's burden. */
    public static boolean burdenFree(LivingEntity entity) {
        // An entity with no race, or a race whose id cannot be found, gives null and is never
        // burden-free.
        ResourceLocation id = RaceAPI.getRaceFrom(entity).getRace()
                .map(ManasRaceInstance::getRace)
                .map(ManasRaceRegistryCompat::getId)
                .orElse(null);
        // Matched by the full id string, namespace included, against the configured race list.
        return id != null && cfg().burdenFreeRaces.contains(id.toString());
    }

    // ---- boosts ---------------------------------------------------------------------

    private static void boost(LivingEntity entity, boolean on) {
        // Turning off passes 0 for each attribute, which modifier treats as removal.
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();
        // Attack, flight and movement boosts scale the base value; armor's boost uses
        // ADD_MULTIPLIED_TOTAL, scaling the total after other modifiers.
        modifier(entity, Attributes.ATTACK_DAMAGE, BOOST_ATTACK,
                on ? cfg.releaseAttackBoost : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(entity, Attributes.ARMOR, BOOST_ARMOR,
                on ? cfg.releaseArmorBoost : 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(entity, Attributes.FLYING_SPEED, BOOST_FLY,
                on ? cfg.releaseFlightBoost : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(entity, Attributes.MOVEMENT_SPEED, BOOST_SPEED,
                on ? cfg.releaseSpeedBoost : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount,
                                 AttributeModifier.Operation op) {
        // An entity lacking the attribute is skipped.
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        // Any amount within 1e-9 of zero removes the modifier instead of adding a zero one.
        if (Math.abs(amount) < 1e-9) {
            if (inst.getModifier(id) != null) inst.removeModifier(id);
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        // Rewrites only when missing or changed by more than 1e-6, so a config change takes effect
        // on the next boost call. The modifier is transient, so it is not written to saved entity
        // data and relies on these calls to be put back.
        if (current == null || Math.abs(current.amount() - amount) > 1e-6) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    // ---- plumbing -------------------------------------------------------------------

    private static void message(LivingEntity entity, String key, net.minecraft.ChatFormatting colour) {
        // Keyed messages are wrapped as translatable components.
        message(entity, Component.translatable(key), colour);
    }

    private static void message(LivingEntity entity, Component text, net.minecraft.ChatFormatting colour) {
        // Only players see messages, shown over the hotbar rather than in chat; other entities get
        // nothing.
        if (entity instanceof Player player) {
            player.displayClientMessage(text.copy().withStyle(colour), true);
        }
    }

    private static void play(LivingEntity entity, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // With no excluded player, the sound reaches everyone nearby, the wielder included, in the
        // players category.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- Increase's gestures: hold, scroll and release -------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding counts only on the Increase slot while sealed; returning true keeps the hold
        // going.
        return slotIndex(mode) == modeOf(ChastiefolForm.INCREASE) && !released(instance);
    }

    /**
     * Scrolling adjusts Increase only in the same slot and state as holding.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (slotIndex(mode) == modeOf(ChastiefolForm.INCREASE) && !released(instance)) {
            ChastiefolSkill.scrollIncrease(instance, entity, delta);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Letting go fires Increase with the held time, under the same slot and state rule.
        if (slotIndex(mode) == modeOf(ChastiefolForm.INCREASE) && !released(instance)) {
            ChastiefolSkill.releaseIncrease(instance, entity, heldTicks);
        }
    }

    // ---- forgetting -----------------------------------------------------------------

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs the base class cleanup first; the rest is server only.
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // Forgetting ends a release without the burden, but endRelease still sets the release slot
        // cooldown.
        if (released(instance)) endRelease(instance, entity, false);
        boost(entity, false);
        ChastiefolEntity.endAura(entity);
        // Unlike endRelease, any active form is dismissed here, not only true ones.
        ChastiefolEntity active = ChastiefolEntity.active(entity);
        if (active != null) active.dismiss();
        ChastiefolEntity.settle(entity);
        ChastiefolEntity.clearCloth(entity);
    }

    // ---- true-form costs and cooldowns ----------------------------------------------

    /** True-form magicule price, by form. */
    public static double trueCost(ChastiefolForm form) {
        // Config price for each of the eight released forms; any other form costs 0.
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();
        return switch (form) {
            case TRUE_CHASTIEFOL -> cfg.spearCost;
            case TYRANT_TEMPEST -> cfg.tempestCost;
            case SABAKI -> cfg.judgementCost;
            case TRUE_GUARDIAN -> cfg.guardianCost;
            case TRUE_SUNFLOWER -> cfg.sunflowerCost;
            case TRUE_INCREASE -> cfg.increaseCost;
            case TRUE_BUMBLEBEE -> cfg.beeCost;
            case YGGDRA_CLOTH -> cfg.yggdraCost;
            default -> 0;
        };
    }

    /** True-form cooldown in seconds, by form. */
    public static int trueCooldown(ChastiefolForm form) {
        // Config cooldown in seconds for each released form; any other form gives 0.
        NightmareUltSkillConfig.ChastiefolTrueForm cfg = cfg();
        return switch (form) {
            case TRUE_CHASTIEFOL -> cfg.spearCooldown;
            case TYRANT_TEMPEST -> cfg.tempestCooldown;
            case SABAKI -> cfg.judgementCooldown;
            case TRUE_GUARDIAN -> cfg.guardianCooldown;
            case TRUE_SUNFLOWER -> cfg.sunflowerCooldown;
            case TRUE_INCREASE -> cfg.increaseCooldown;
            case TRUE_BUMBLEBEE -> cfg.beeCooldown;
            case YGGDRA_CLOTH -> cfg.yggdraCooldown;
            default -> 0;
        };
    }

    /**
     * Put a true form on cooldown. Server side only; does nothing for forms without
     * a cooldown.
     */
    public static void rest(LivingEntity owner, ChastiefolForm form) {
        // Forms without a cooldown, and client calls, return before storage is touched.
        int seconds = trueCooldown(form);
        if (owner.level().isClientSide() || seconds <= 0) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        storage.getSkill(UltimateSkills.CHASTIEFOL_TRUE_FORM.get()).ifPresent(instance -> {
            if (released(instance)) {
                // While released, the slot cooldown in the released set is set directly.
                instance.setCoolDown(seconds, modeOf(form));
            } else {
                // While sealed, store the ready time for when the released set returns.
                instance.getOrCreateTag().putLong(
                        TAG_READY_RELEASED + modeOf(form), owner.level().getGameTime() + seconds * 20L);
            }
            instance.markDirty();
            storage.markDirty();
        });
    }

    /** Put a base form on cooldown for the given number of ticks. */
    public static void restBase(LivingEntity owner, ChastiefolForm form, int ticks) {
        // ticks are game ticks, added directly to the current game time for ready times.
        long now = owner.level().getGameTime();
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        // Variants keep their own ready tag; while released the slot's base-set ready
        // time is stored, otherwise the slot's own cooldown is set.
        storage.getSkill(UltimateSkills.CHASTIEFOL_TRUE_FORM.get()).ifPresent(instance -> {
            if (form.variant()) {
                // Variant forms keep a per-form ready tick under "ChastiefolReady." plus the form
                // id, whatever the release state.
                instance.getOrCreateTag().putLong("ChastiefolReady." + form.id(), now + ticks);
            } else if (released(instance)) {
                // While released the base set is hidden, so its ready tick is stored for the swap
                // back.
                instance.getOrCreateTag().putLong(TAG_READY_BASE + modeOf(form), now + ticks);
            } else {
                // Sealed base forms get whole seconds rounded up with a floor of 1: 30 ticks gives
                // 2 seconds, and 0 ticks still gives 1.
                instance.setCoolDown(Math.max(1, (ticks + 19) / 20), modeOf(form));
            }
            // Both dirty marks are needed so the tag or cooldown change is saved and synced.
            instance.markDirty();
            storage.markDirty();
        });
    }
}
