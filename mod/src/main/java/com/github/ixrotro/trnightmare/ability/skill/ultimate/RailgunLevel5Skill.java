/*
 * Implements the Railgun ultimate skill, which can be learned once Electromaster is fully held and
 * both a gamerule and a config switch allow it. Its five modes cycle in a ring, and each key
 * press, hold or release is sent by mode number to the Electromaster and Railgun helper classes
 * that keep the combat state. Players are ticked through tickEveryTick, which throttles upgrade
 * syncing and stale-state checks and runs shift, deflection and flight passives. Mobs get stale
 * checks and the shift tick through onTick. Electro-Body damage hooks are handed to
 * ElectromasterSkill.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunIronSand;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunPassives;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun.RailgunShift;
import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterBurst;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Ultimate evolution of Electromaster, with five modes and every-tick passives.
public class RailgunLevel5Skill extends UltimateSkill implements EveryTickSkill {
    /**
     * Must equal MODE_KEYS.length: nextMode wraps modulo this value and getModeId indexes
     * MODE_KEYS after checking against it.
     */
    private static final int MODES = 5;
    /**
     * Each index is the mode number, and getModeId prefixes "railgun_level_5.", so mode 3 becomes
     * "railgun_level_5.electromagnetic_burst".
     */
    private static final String[] MODE_KEYS = {
            "railgun",                  // 0
            "iron_sand",                // 1
            "billion_volt_spear",       // 2
            "electromagnetic_burst",    // 3
            "level_6_shift"             // 4
    };

    public RailgunLevel5Skill() { super(Skill.SkillType.ULTIMATE); }

    /**
     * Looks the config up in ConfigRegistry on every call, so each caller reads whatever the
     * registry holds at that moment.
     */
    public static NightmareUltSkillConfig.RailgunLevel5 cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).RailgunLevel5;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Hands back the RailgunLevel5 section itself as this skill's default config.
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/railgun_level_5.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // All three gates must pass: the NIGHTMARE_ULTS gamerule, the config switch, and full
        // possession of Electromaster.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, UniqueSkills.ELECTROMASTER.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Cheap rejections run first, and the evolution helper is reached only after every gate
        // passes, including the AUTOMATIC_EVOLUTION gamerule.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        var learned = SkillAPI.getSkillsFrom(entity).getLearnedSkills();
        // Rejects an entity that has already learned this skill, so evolution is not attempted
        // twice.
        if (learned.stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.ELECTROMASTER.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Keeps a null condition from reaching tryEvolveFromUnique.
        if (EvolutionConditions.ELECTROMASTER_TO_RAILGUN == null) return false;
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, UltimateSkills.RAILGUN_LEVEL_5.get(),
                EvolutionConditions.ELECTROMASTER_TO_RAILGUN, Component.translatable("trnightmare.evolution.railgun_level_5"),
                UniqueSkills.ELECTROMASTER.get());
    }

    @Override public int getModes(ManasSkillInstance i) { return MODES; }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int modeNumber, boolean reverse) {
        // floorMod keeps the result in 0..4 in both directions: mode 0 reversed gives -1, which
        // maps to 4, and mode 4 forward gives 5, which maps to 0.
        return Math.floorMod(modeNumber + (reverse ? -1 : 1), MODES);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Out-of-range modes fall back to the superclass id instead of indexing past the array.
        if (mode >= 0 && mode < MODES) return "railgun_level_5." + MODE_KEYS[mode];
        return super.getModeId(instance, mode);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode reports zero magicule cost from this method.
        return 0.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed whenever mastery is zero or more.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Server-side only, like every other handler in this class.
        if (entity.level().isClientSide()) return;
        // Players are handled in tickEveryTick.
        if (entity instanceof Player) return;
        // Mobs only: cancel stale states and advance the shift.
        ElectromasterCombat.checkStaleVolley(instance, entity);
        // Unlike the player path, these stale checks run on every onTick call with no
        // once-a-second throttle.
        RailgunIronSand.checkStale(instance, entity);
        ElectromasterBurst.checkStaleCharge(instance, entity);
        RailgunShift.tick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // There is no entity-type filter here, and only the flight tick is limited to
        // ServerPlayer.
        if (entity.level().isClientSide()) return;
        // Upgrade sync and stale-state checks run once a second.
        if (entity.tickCount % 20 == 0) {
            // Upgrades are synced before the stale checks run in the same tick. Example: tickCount
            // 40 passes, tickCount 41 skips the block.
            ElectromasterSkill.syncUpgrades(instance, entity);
            ElectromasterCombat.checkStaleVolley(instance, entity);
            RailgunIronSand.checkStale(instance, entity);
            ElectromasterBurst.checkStaleCharge(instance, entity);
        }
        // The shift and deflection ticks run on every call, outside the 20-tick throttle.
        RailgunShift.tick(instance, entity);
        RailgunPassives.tickDeflection(entity, instance);
        // Flight is ticked every 5 game-ticks.
        if (entity instanceof ServerPlayer sp && entity.tickCount % 5 == 0) {
            // Runs when tickCount is 0, 5, 10 and so on, so flight is refreshed four times a
            // second.
            RailgunPassives.tickFlight(sp, instance);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Only players have flight granted by this skill, so only they need it revoked.
        if (entity instanceof Player p) RailgunPassives.revokeFlight(p);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The superclass cleanup runs before the client check, so it happens on both sides.
        super.onForgetSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // End every active state.
        ElectromasterCombat.endVolley(instance, entity);
        // Iron sand, the burst charge and the shift are all torn down so no state outlives the
        // skill.
        RailgunIronSand.release(instance, entity);
        ElectromasterBurst.endCharge(instance, entity);
        RailgunShift.finish(instance, entity, false);
        if (entity instanceof Player p) RailgunPassives.revokeFlight(p);
    }

    // Modes 0/2/4 act on key-press; holds of modes 0/1/3 are handled in
    // onHeld()/onRelease() below.
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Modes 1 and 3 do nothing on press. Their effect starts in onHeld.
        switch (mode) {
            case 0 -> ElectromasterCombat.railgunPress(this, instance, entity);
            case 2 -> ElectromasterCombat.spear(this, instance, entity);
            case 4 -> RailgunShift.press(instance, entity);
            default -> {
            } // 1/3 act via onHeld()
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Modes 2 and 4 answer false because they act only on press. On the client, hold modes
        // answer true without running any logic.
        if (mode != 0 && mode != 1 && mode != 3) return false;
        if (entity.level().isClientSide()) return true;
        // Only modes 0, 1 and 3 get past the guard, so the default branch handles mode 3.
        return switch (mode) {
            case 0 -> ElectromasterCombat.railgunHeld(this, instance, entity, ticksHeld);
            case 1 -> RailgunIronSand.held(this, instance, entity, ticksHeld);
            default -> ElectromasterBurst.chargeTick(instance, entity, ticksHeld);
        };
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // Each hold mode ends its own state, and only the burst uses ticksHeld, passing the charge
        // length into the release.
        switch (mode) {
            case 0 -> ElectromasterCombat.endVolley(instance, entity);
            case 1 -> RailgunIronSand.release(instance, entity);
            case 3 -> ElectromasterBurst.release(this, instance, entity, ticksHeld);
            default -> {}
        }
    }

    // ── Electro-Body passive ──
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource source, float amount) {
        // The Electro-Body check alone decides the returned result.
        return ElectromasterSkill.electroBodyBlocks(instance, entity, source, amount);
    }

    /**
     * The damage is lowered in place through the Changeable amount, and the method returns true
     * whatever the reduction.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        ElectromasterSkill.electroBodyReduce(entity, source, amount);
        return true;
    }

}
