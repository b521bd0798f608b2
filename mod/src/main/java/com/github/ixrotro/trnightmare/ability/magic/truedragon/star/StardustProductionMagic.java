package com.github.ixrotro.trnightmare.ability.magic.truedragon.star;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SatanaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareTrueDragonMagicConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.magic.StarMagics;
import com.github.ixrotro.trnightmare.util.StardustHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Stardust Production. Hold the bound key to convert Magicule into stardust
 * in the caster's reserve.
 *
 * Amplification: scroll up/down to raise or lower the production multiplier,
 * up to the base max, or the mastered max once this magic is mastered.
 * Mastery: one mastery point per configured interval of continuous holding.
 * Once mastered, a toggled Satanael reactor with enough output produces
 * stardust passively each tick instead.
 */
public class StardustProductionMagic extends StarMagic {

    /**
     * Stored production multiplier in the instance tag. An absent tag means 1, and every read is
     * clamped to the current maximum.
     */
    private static final String TAG_AMPLIFY = "stardust_amplify";

    private static NightmareTrueDragonMagicConfig.StardustProduction cfg() {
        return NightmareTrueDragonMagicConfig.get().Star.StardustProduction;
    }

    /** Hold-to-use, so there is no cast time. */
    public int getDefaultCastTime() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance magicInstance, int magicLevel) {
        return 0;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        return TrueDragonBlessingsTag.has(entity, "star_blessing");
    }

    /** Scrolling sets the amplification, so it is always allowed. */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int magicLevel) {
        return true;
    }

    /** Scroll up amplifies, scroll down de-amplifies, one step per notch. */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scroll, int magicLevel) {
        int before = amplify(instance, entity);
        // Any scroll value that is not positive counts as a step down. The result stays between 1
        // and the current maximum.
        int after = Mth.clamp(before + (scroll > 0 ? 1 : -1), 1, maxAmplify(instance, entity));
        // At either bound nothing is written and no message is shown.
        if (after == before) return;

        instance.getOrCreateTag().putInt(TAG_AMPLIFY, after);
        instance.markDirty();

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.stardust_production.amplify", after
            ).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int magicLevel) {
        if (entity.level().isClientSide()) return true;
        if (isCastingBlocked(instance, entity)) return false;

        // The reactor already produces each tick; the hold just passes through.
        if (isReactorFed(instance, entity)) return true;

        NightmareTrueDragonMagicConfig.StardustProduction c = cfg();

        // Continuous holding pays toward mastery.
        if (ticksHeld % c.masteryIntervalTicks == 0 && ticksHeld > 0) {
            // The check skips tick 0. With an interval of 100, points arrive on ticks 100, 200 and
            // so on.
            instance.addMasteryPoint(entity);
        }

        boolean mastered = instance.isMastered(entity);
        int perTick = mastered ? c.stardustPerTickMastered : c.stardustPerTick;
        int amplify = amplify(instance, entity);
        // A full reserve or too little Magicule makes this false.
        return produce(entity, perTick * amplify, ticksHeld, true);
    }

    /**
     * Passive production driven by the Satanael reactor. The per-tick rate
     * scales with the reactor's output; fractional rates accumulate across
     * ticks, granting whole stardust as the running total crosses each integer.
     */
    public static void tickReactor(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(StarMagics.STARDUST_PRODUCTION.get()).orElse(null);
        // Nothing is produced unless the magic is learned and can be used.
        if (instance == null || !instance.canInteractSkill(entity)) return;

        int output = reactorOutput(instance, entity);
        if (output < cfg().reactorOutputRequired) return;

        // Reactor output acts as a percentage of the mastered manual rate. For example, 2 per tick
        // with amplify 3 and output 50 gives 3.0 per tick.
        double tickRate = cfg().stardustPerTickMastered * amplify(instance, entity) * output / 100.0;
        // This takes the difference of floored running totals, so fractional rates still pay out
        // in whole stardust. At 2.5 per tick, tickCount 3 grants floor(10) - floor(7.5) = 3 and
        // tickCount 4 grants floor(12.5) - floor(10) = 2, which averages 2.5.
        int grant = (int) ((long) Math.floor(tickRate * (entity.tickCount + 1L))
                - (long) Math.floor(tickRate * entity.tickCount));
        if (grant <= 0) return;

        produce(entity, grant, entity.tickCount, false);
    }

    /** Whether the Satanael reactor's output meets the configured requirement. */
    public static boolean isReactorFed(ManasSkillInstance instance, LivingEntity entity) {
        return reactorOutput(instance, entity) >= cfg().reactorOutputRequired;
    }

    /** Satanael's current reactor output, or 0 when nothing is feeding. */
    private static int reactorOutput(ManasSkillInstance instance, LivingEntity entity) {
        // Only a mastered instance counts the reactor. An unmastered instance reads 0.
        if (!instance.isMastered(entity)) return 0;
        ManasSkillInstance satanael = SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.SATANAEL.get()).orElse(null);
        // Negative mastery, or a Satanael that is not toggled, counts as no output.
        if (satanael == null || satanael.getMastery() < 0 || !satanael.isToggled()) return 0;
        return SatanaelSkill.reactorOutput(satanael);
    }

    private static int maxAmplify(ManasSkillInstance instance, LivingEntity entity) {
        NightmareTrueDragonMagicConfig.StardustProduction c = cfg();
        int max = instance.isMastered(entity) ? c.maxAmplifyMastered : c.maxAmplify;
        // A configured max below 1 still yields 1, so the clamp range stays valid.
        return Math.max(1, max);
    }

    private static int amplify(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int stored = tag.contains(TAG_AMPLIFY) ? tag.getInt(TAG_AMPLIFY) : 1;
        return Mth.clamp(stored, 1, maxAmplify(instance, entity));
    }

    /** Grant stardust for Magicule, capacity-limited; returns false when nothing flowed. */
    private static boolean produce(LivingEntity entity, int wanted, int ticksHeld, boolean withFeedback) {
        // Rounded so that a fractional capacity can be compared against the integer reserve.
        int maxStardust = (int) Math.round(StardustHelper.maxStardust(entity));
        int room = maxStardust - StardustHelper.currentStardust(entity);
        if (room <= 0) {
            if (withFeedback && entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.stardust_production.full"
                ).withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return false;
        }

        int grant = Math.min(room, wanted);

        // Creative is exempt from the Magicule cost outright. Everyone else
        // pays Magicule and is limited by what they can afford.
        boolean creative = entity instanceof Player player && player.isCreative();
        if (!creative) {
            double perPoint = cfg().magiculePerStardust;
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (perPoint > 0) {
                // Only whole stardust can be afforded: 95 Magicule at 10 per point affords 9. A
                // rate of 0 or less skips this cap.
                int affordable = (int) Math.floor(existence.getMagicule() / perPoint);
                grant = Math.min(grant, affordable);
            }
            if (grant <= 0) {
                if (withFeedback && entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.skill.stardust_production.no_magicule"
                    ).withStyle(ChatFormatting.RED), true);
                }
                return false;
            }
            // Charged only for what is granted, after the capacity and affordability cuts.
            existence.setMagicule(existence.getMagicule() - grant * perPoint);
            existence.markDirty();
        }

        StardustHelper.increaseCurrent(entity, grant);

        // Keep a single indicator effect refreshed in place; amplifier 0 marks
        // manual production, 1 reactor-fed production.
        int flavor = withFeedback ? 0 : 1;
        MobEffectInstance current = entity.getEffect(NightmareMobEffects.STARDUST_PRODUCTION);
        // With an 8-tick duration refreshed once it drops below 3, the effect is re-added about
        // every 5 ticks. It lapses within 8 ticks after production stops.
        if (current == null || current.getDuration() < 3 || current.getAmplifier() != flavor) {
            if (current != null && current.getAmplifier() != flavor) {
                // Removed first so that a different amplifier replaces the old instance instead of
                // merging with it.
                entity.removeEffect(NightmareMobEffects.STARDUST_PRODUCTION);
            }
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.STARDUST_PRODUCTION,
                    8, flavor, true, false, false));
        }

        // Chimes once per 20 held ticks, including tick 0. Reactor production stays silent.
        if (withFeedback && ticksHeld % 20 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    0.6F, 1.4F + entity.getRandom().nextFloat() * 0.3F);
        }
        return true;
    }
}
