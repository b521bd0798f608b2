/*
 * Ties six numbered modes to their handlers: modes 4 and 5 run GideonCombat attacks with costs and
 * cooldowns read from config, and every other mode is handed to CreationKit along with a Tier
 * built from Gideon's config. Config is re-read through cfg() on each use, so edits take effect on
 * the next call. The Grace-of-EARTH authority is applied on learn, refreshed every 20 ticks in
 * tickEveryTick, and applied again from onTick for non-player holders. Forgetting the skill clears
 * the CreationKit stone guard and removes that authority.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.gideon.GideonCombat;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.grace.GraceAuthority;
import com.github.ixrotro.trnightmare.ability.skill.unique.creation.CreationKit;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Gideon — ultimate of the unique skill Creation.
 *
 * Modes 0-3 are the Creation kit attacks (double hammer, sand whirl, rush rock, jet hammer);
 * 4 Mother Catastrophe and 5 Ground Gladius are Gideon's own.
 */
public class GideonSkill extends UltimateSkill implements EveryTickSkill {

    /**
     * These values must match positions in MODE_IDS (index 4 is "mother_catastrophe", index 5 is
     * "ground_gladius"), because getMagiculeCost and onPressed switch on them.
     */
    public static final int MODE_CATASTROPHE = 4;
    public static final int MODE_GLADIUS = 5;

    /**
     * The array order sets the mode numbering, and getModes returns its length (6); any entry
     * added here would fall into the CreationKit default branches unless it is also given a case.
     */
    private static final String[] MODE_IDS = {"double_hammer", "sand_whirl", "rush_rock", "jet_hammer",
            "mother_catastrophe", "ground_gladius"};

    public GideonSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * If the registry returns null, or its Gideon section is null, a newly built Gideon config
     * supplies the field defaults, so callers never get null.
     */
    public static NightmareUltSkillConfig.Gideon cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Gideon != null ? root.Gideon : new NightmareUltSkillConfig.Gideon();
    }

    /** The Grace-of-EARTH authority settings Gideon applies through {@link GraceAuthority}. */
    public static GraceAuthority.Settings earthAuthority() {
        // A new Settings object is built on every call from the three EARTH authority fields, so
        // apply and remove both see the current config values.
        NightmareUltSkillConfig.Gideon c = cfg();
        return new GraceAuthority.Settings(c.earthAuthorityMultiplier,
                c.earthAuthorityDegrade, c.earthAuthorityDegradeMinEp);
    }

    /** Gideon's CREATION-kit tuning (power/area/cost/cooldown/extra rocks/guard/envy/mastered power). */
    private static CreationKit.Tier tier() {
        // Every CreationKit call receives this tier, so the kit attacks, guard and damage hooks
        // use Gideon's numbers.
        NightmareUltSkillConfig.Gideon c = cfg();
        return new CreationKit.Tier(c.creationPower, c.creationArea, c.creationCost,
                c.creationCooldown, c.creationExtraRocks, c.stoneGuardScale, c.envyScale, c.masteredPower);
    }

    /** The {@code power} multiplier — the configured mastered power (at least 1) once mastered,
     *  {@code 1} before. */
    public static double power(ManasSkillInstance instance, LivingEntity performer) {
        // The result never drops below 1: a mastered masteredPower of 0.5 gives 1.0, 2.5 gives
        // 2.5, and an unmastered skill gives 1.0 whatever the config says.
        return instance.isMastered(performer) ? Math.max(1.0D, cfg().masteredPower) : 1.0D;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/gideon.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning is allowed only when the nightmare-ults gamerule is on, the config evolution
        // switch is on, and the entity fully holds Creation.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.CREATION.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // The checks run in order: the automatic-evolution gamerule, Gideon not already held,
        // Creation fully held, then the nightmare-ults gamerule together with the config switch; a
        // false at any step stops evolution.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getSkill(this).isPresent()) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CREATION.get())) return false;
        if (entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                && cfg().enableUltimateEvolution) {
            // With no evolution condition set registered, the helper is never called and evolution
            // is refused.
            if (EvolutionConditions.CREATION_TO_GIDEON == null) return false;
            // The helper's result is returned as is; it is given Gideon as the target, Creation as
            // the unique skill to evolve from, and a gold announcement.
            return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.GIDEON.get(),
                    EvolutionConditions.CREATION_TO_GIDEON,
                    Component.translatable("trnightmare.evolution.gideon").withStyle(ChatFormatting.GOLD),
                    UniqueSkills.CREATION.get());
        }
        return false;
    }

    /* --------------------------------- Modes --------------------------------- */

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_IDS.length;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod wraps in both directions: reversing from 0 gives -1, which becomes 5, and going
        // forward from 5 gives 6, which becomes 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), MODE_IDS.length);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod also maps out-of-range input onto a valid id: mode 7 becomes index 1
        // ("gideon.sand_whirl") and -1 becomes index 5.
        return "gideon." + MODE_IDS[Math.floorMod(mode, MODE_IDS.length)];
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only modes 4 and 5 have their own config cost; modes 0-3 and any other value are priced
        // by CreationKit using the tier.
        return switch (mode) {
            case MODE_CATASTROPHE -> cfg().catastropheCost;
            case MODE_GLADIUS -> cfg().gladiusCost;
            default -> CreationKit.cost(mode, tier());
        };
    }

    /**
     * A negative mastery stops ticking; the same mastery threshold guards tickEveryTick,
     * onLearnSkill and onPressed.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0.0; }

    /* --------------------------- Continuous presence --------------------------- */

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Players and the client side are skipped here; players get the authority from
        // onLearnSkill and the 20-tick refresh in tickEveryTick.
        if (entity instanceof Player || entity.level().isClientSide()) return;
        // the Grace of EARTH as continuous presence for non-player holders.
        GraceAuthority.apply(entity, GraceAuthority.Element.EARTH, earthAuthority());
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs only on the server and only with non-negative mastery, so neither the guard nor the
        // authority refresh happens otherwise.
        if (entity.level().isClientSide() || instance.getMastery() < 0.0) return;
        // Creation-style persistent stone guard.
        CreationKit.tickGuard(instance, entity, tier());
        // Grace-of-EARTH refresh once a second.
        if (entity.tickCount % 20 == 0) {
            GraceAuthority.apply(entity, GraceAuthority.Element.EARTH, earthAuthority());
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Applying the authority at once on learn means it is present before the first 20-tick
        // refresh comes around.
        if (!entity.level().isClientSide() && instance.getMastery() >= 0.0) {
            GraceAuthority.apply(entity, GraceAuthority.Element.EARTH, earthAuthority());
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The guard that tickGuard keeps up is cleared first; the EARTH authority is then removed
        // with this skill and the current settings passed in.
        CreationKit.clearGuard(entity);
        GraceAuthority.remove(entity, GraceAuthority.Element.EARTH, this, earthAuthority());
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // CreationKit may change the damage through the Changeable; the method always returns
        // true.
        CreationKit.onDamageEntity(instance, owner, target, source, damage, tier());
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> damage) {
        if (!entity.level().isClientSide()) {
            // Damage adjustments from the stone guard are made only on the server, and true is
            // returned on both sides.
            CreationKit.onTakenDamage(source, damage, tier());
        }
        return true;
    }

    /* --------------------------------- Mechanics --------------------------------- */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Binding the ServerLevel supplies the level GideonCombat needs; on the client or any
        // non-server level the press is ignored.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (instance.getMastery() < 0) return;

        NightmareUltSkillConfig.Gideon c = cfg();
        switch (mode) {
            case MODE_CATASTROPHE -> {
                // CreationKit.ready gates the press per mode; cooldown and a mastery point are
                // given only when the attack reports success, so a failed cast leaves the mode
                // ready.
                if (!CreationKit.ready(instance, entity, mode)) return;
                if (GideonCombat.catastrophe(instance, entity, level, power(instance, entity))) {
                    // Math.max clamps a negative configured cooldown to 0.
                    instance.setCoolDown(Math.max(0, c.catastropheCooldown), mode);
                    instance.addMasteryPoint(entity);
                }
            }
            case MODE_GLADIUS -> {
                if (!CreationKit.ready(instance, entity, mode)) return;
                if (GideonCombat.gladius(instance, entity, level, power(instance, entity))) {
                    instance.setCoolDown(Math.max(0, c.gladiusCooldown), mode);
                    instance.addMasteryPoint(entity);
                }
            }
            // Modes 0-3, and any mode value not matched above, go to CreationKit.pressed with this
            // skill as the owner.
            default -> CreationKit.pressed(this, instance, entity, mode, tier());
        }
    }

    /**
     * The kit's return value is passed straight through as the held result.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdTicks, int mode) {
        // Delegate to Creation's kit.
        return CreationKit.held(instance, entity, holdTicks, mode, tier());
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int holdTicks, int keyNumber, int mode) {
        // Release is handled by Creation's kit.
        CreationKit.release(instance, entity, holdTicks, mode, tier());
    }

}
