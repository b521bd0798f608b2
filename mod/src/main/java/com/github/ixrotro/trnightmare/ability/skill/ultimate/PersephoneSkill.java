/*
 * Defines an ultimate skill that keeps the four modes of the Concerto unique skill and appends
 * three of its own, giving seven modes that cycle in a ring. Evolution requires two game rules,
 * the config toggle and full possession of Concerto before the shared evolution helper is called.
 * On the server the Concerto and Persephone song heartbeats run from tickEveryTick for players and
 * from onTick for other entities. A key press is routed by mode index to ConcertoModes or to one
 * of three private casters, which share a ready-and-energy gate and a finish step that swings the
 * arm, sets the cooldown and adds mastery.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.persephone.PersephoneSongs;
import com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoModes;
import com.github.ixrotro.trnightmare.ability.skill.unique.concerto.ConcertoSongs;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.PersephoneConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.List;

/**
 * Ultimate evolution of Concerto. Modes 0–3 are Concerto's (see {@link ConcertoModes}); Persephone adds
 * Midsummer, Leap and SoundWaves as modes 4–6.
 *
 * <p>Evolution and balance settings are in {@link NightmareUltSkillConfig.Persephone}.
 */
public class PersephoneSkill extends UltimateSkill implements EveryTickSkill {

    /** Mode slots 0..3 are Concerto's (see {@link ConcertoModes}); Persephone's extras extend the list. */
    public static final int MODE_MIDSUMMER = 4;
    public static final int MODE_LEAP = 5;
    public static final int MODE_SOUNDWAVES = 6;
    /**
     * MODES is both the total count and the modulus for nextMode; it must stay one past the last
     * slot, or getModeId would index past the end of MODE_KEYS.
     */
    public static final int MODES = 7;

    /**
     * Indexed by mode minus MODE_MIDSUMMER, so order must match the constants: mode 5 gives index
     * 1, "leap", and getModeId yields "persephone.leap".
     */
    private static final String[] MODE_KEYS = {"midsummer", "leap", "soundwaves"};

    public PersephoneSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Nothing is cached in this class; each call goes back to the config registry for the
     * Persephone section.
     */
    public static NightmareUltSkillConfig.Persephone cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Persephone;
    }

    /**
     * Supplies the per-mode balance values, cost and cooldownSeconds, read by getMagiculeCost and
     * by the three casters.
     */
    private static PersephoneConfig kit() {
        return PersephoneConfig.get();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/persephone.png");
    }

    /**
     * Learnable only with the Nightmare ults rule on, evolution enabled in config and Concerto
     * fully held; unlike checkAcquiringRequirement, the automatic-evolution rule is not consulted.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.CONCERTO.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        // The learned list is built only to return false when this skill is already learned.
        List<ManasSkill> skills = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList();
        if (skills.contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CONCERTO.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A null condition set is refused here so the helper is never called without one.
        if (EvolutionConditions.CONCERTO_TO_PERSEPHONE == null) return false;

        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity, UltimateSkills.PERSEPHONE.get(), EvolutionConditions.CONCERTO_TO_PERSEPHONE,
                Component.translatable("trnightmare.evolution.persephone"), UniqueSkills.CONCERTO.get());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        // Base toggle-off handling runs first; resonance is silenced only on the server.
        if (!entity.level().isClientSide()) ConcertoSongs.silenceResonance(entity);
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
        // floorMod wraps in both directions: from 6 forward gives 7 mod 7 = 0, and from 0 reversed
        // gives -1 mod 7 = 6.
        return Math.floorMod(mode + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes 0–3 use Concerto's ids, 4–6 become "persephone." plus their key, and anything
        // outside 0–6 falls back to the base class.
        if (mode >= 0 && mode < MODE_MIDSUMMER) return ConcertoModes.modeId(mode);
        if (mode >= 0 && mode < MODES) return "persephone." + MODE_KEYS[mode - MODE_MIDSUMMER];
        return super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode >= 0 && mode < MODE_MIDSUMMER) return ConcertoModes.modeName(instance, mode);
        // Midsummer shows the current vibes against the cap.
        Component name = Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
        // Vibes are floored and the cap truncated to ints before being passed as translation
        // arguments, e.g. 12.7 vibes with a cap of 50.0 shows as 12 and 50.
        if (mode == MODE_MIDSUMMER)
            return Component.empty().append(name).append(Component.translatable(
                    "trnightmare.persephone.mode_vibes",
                    (int) Math.floor(PersephoneSongs.vibes(instance)), (int) PersephoneSongs.cap()));
        return name;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        PersephoneConfig kit = kit();
        // Modes 4–6 read their cost from the kit; every other value, including out-of-range ones,
        // goes to ConcertoModes.cost.
        return switch (mode) {
            case MODE_MIDSUMMER -> kit.midsummer.cost;
            case MODE_LEAP -> kit.leap.cost;
            case MODE_SOUNDWAVES -> kit.soundwave.cost;
            default -> ConcertoModes.cost(mode);
        };
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server-only, and a negative mastery skips both heartbeats; Concerto's heartbeat always
        // runs before Persephone's.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        ConcertoSongs.heartbeat(instance, entity, 2);
        PersephoneSongs.heartbeat(instance, entity, 2);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players tick through EveryTickSkill; other entities get the heartbeat here.
        if (entity instanceof Player || entity.level().isClientSide() || instance.getMastery() < 0) return;
        // This path passes 110 where tickEveryTick passes 2, keeping the same
        // Concerto-then-Persephone order.
        ConcertoSongs.heartbeat(instance, entity, 110);
        PersephoneSongs.heartbeat(instance, entity, 110);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Base forget handling runs first, then both song helpers clean up on the server;
        // PersephoneSongs.forget takes only the entity.
        super.onForgetSkill(instance, entity);
        if (!entity.level().isClientSide()) {
            ConcertoSongs.forget(instance, entity);
            PersephoneSongs.forget(entity);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Returns on the client; the pattern variable hands the casters the ServerLevel they
        // require.
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Modes 3 and 6 are locked while a fever is active.
        if ((mode == 3 || mode == MODE_SOUNDWAVES)
                && PersephoneSongs.inFever(entity)) {
            ConcertoModes.message(entity, Component.translatable("trnightmare.persephone.fever_locked")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // Calm is read before the cast, so whether the melody plays depends on the state the press
        // started in, even if the cast changes it.
        boolean calm = PersephoneSongs.calm(entity);
        boolean played = false;
        // Modes below 4, including negative values, go to ConcertoModes.press; modes above 6 match
        // no case and leave played false.
        if (mode < MODE_MIDSUMMER) played = ConcertoModes.press(instance, entity, level, mode);
        else switch (mode) {
            case MODE_MIDSUMMER -> played = midsummer(instance, entity, level);
            case MODE_LEAP -> played = leap(instance, entity, level);
            case MODE_SOUNDWAVES -> played = soundwaves(instance, entity, level);
        }
        // A successful press while calm also plays the melody.
        if (played && calm) PersephoneSongs.melody(entity, level);
    }

    // --- Shared entry gates -------------------------------------------------------------------------------

    /** Mode readiness + magicule check for a mode. */
    private static boolean pay(ManasSkillInstance instance, LivingEntity entity, int mode, double cost) {
        // Readiness short-circuits, so the energy check runs only for a ready mode.
        return ConcertoModes.ready(instance, entity, mode) && !EnergyHelper.isOutOfEnergy(entity, 0, cost);
    }

    /**
     * Shared tail for the three casters, reached only after the song effect returned true; a
     * negative configured cooldown is clamped to 0.
     */
    private static void finish(ManasSkillInstance instance, LivingEntity entity, int mode, int cooldownSeconds) {
        entity.swing(InteractionHand.MAIN_HAND, true);
        instance.setCoolDown(Math.max(0, cooldownSeconds), mode);
        instance.addMasteryPoint(entity);
    }

    /**
     * A false from pay or from PersephoneSongs.midsummer returns before finish, so that press sets
     * no cooldown and gains no mastery.
     */
    private boolean midsummer(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        PersephoneConfig.MidsummerSettings cfg = kit().midsummer;
        if (!pay(instance, entity, MODE_MIDSUMMER, cfg.cost)) return false;
        if (!PersephoneSongs.midsummer(instance, entity, level)) return false;
        finish(instance, entity, MODE_MIDSUMMER, cfg.cooldownSeconds);
        return true;
    }

    private boolean leap(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        PersephoneConfig.LeapSettings cfg = kit().leap;
        // Unlike the other two casters, leap splits pay into its parts so the target check sits
        // between readiness and energy.
        if (!ConcertoModes.ready(instance, entity, MODE_LEAP)) return false;
        // Check the target before the energy check.
        if (!PersephoneSongs.hasLeapTarget(entity)) return false;
        if (EnergyHelper.isOutOfEnergy(entity, 0, cfg.cost)) return false;
        if (!PersephoneSongs.leap(instance, entity, level)) return false;
        finish(instance, entity, MODE_LEAP, cfg.cooldownSeconds);
        return true;
    }

    /**
     * Same gate, effect and finish sequence as midsummer with the soundwave settings; during a
     * fever onPressed has already refused mode 6 before this runs.
     */
    private boolean soundwaves(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        PersephoneConfig.SoundwaveSettings cfg = kit().soundwave;
        if (!pay(instance, entity, MODE_SOUNDWAVES, cfg.cost)) return false;
        if (!PersephoneSongs.soundwave(instance, entity, level)) return false;
        finish(instance, entity, MODE_SOUNDWAVES, cfg.cooldownSeconds);
        return true;
    }
}
