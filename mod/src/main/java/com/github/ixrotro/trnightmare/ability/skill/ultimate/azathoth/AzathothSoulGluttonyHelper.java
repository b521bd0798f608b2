package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.NodensSkill;
import com.github.ixrotro.trnightmare.util.NightmarePredationHelper;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.GluttonySkill;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.magic.beam.GluttonyMistProjectile;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Azathoth / Nodens</b> alternate Soul Gluttony — {@link PredatorMistProjectile} devour path.
 *
 * <p>Prey is drained and destroyed with {@link VoidDamageHelper#spiritualThenVoidBypassesAnti}.</p>
 *
 * <p><b>Instakill:</b> target EP &lt; 60% of owner's EP, or target has any learned Ultimate skill.</p>
 *
 * <p><b>Nightmare:</b> independent roll {@link UniqueSkillConfig.Gluttony#predationSkillChance}
 * via {@link NightmarePredationHelper}; if the target dies, always runs.</p>
 */
public final class AzathothSoulGluttonyHelper {

    public static final String TAG_AZATHOTH_SOUL_GLUTTONY = "trnightmare.azathoth_soul_gluttony";

    public static final ThreadLocal<Boolean> FINISHING_VANILLA_DEVOUR = ThreadLocal.withInitial(() -> false);

    private AzathothSoulGluttonyHelper() {
    }

    /**
     * True if <b>instance</b> is Azathoth or Nodens.
     */
    public static boolean isAzathothSoulGluttony(@Nullable ManasSkillInstance instance) {
        return instance != null
                && (instance.getSkill() instanceof AzathothSkill || instance.getSkill() instanceof NodensSkill);
    }

    /**
     * True if <b>mist</b> was fired through the Azathoth Soul Gluttony path.
     */
    public static boolean isAzathothSoulGluttony(PredatorMistProjectile mist) {
        // The persistent tag keeps the mist recognised even when its skill instance is null or of
        // another kind.
        return mist.getPersistentData().getBoolean(TAG_AZATHOTH_SOUL_GLUTTONY)
                || isAzathothSoulGluttony(mist.getSkill());
    }

    /**
     * True if <b>mist</b> was fired through <b>Nodens</b> Soul Gluttony.
     */
    public static boolean isNodensSoulGluttony(PredatorMistProjectile mist) {
        ManasSkillInstance instance = mist.getSkill();
        return instance != null && instance.getSkill() instanceof NodensSkill;
    }

    public static void markAzathothSoulGluttony(PredatorMistProjectile mist) {
        mist.getPersistentData().putBoolean(TAG_AZATHOTH_SOUL_GLUTTONY, true);
    }

    /**
     * Drains EP, destroys target via void/spiritual damage, then runs nightmare predation when rules allow.
     */
    public static void devourTarget(GluttonyMistProjectile mist, LivingEntity target, LivingEntity owner) {
        // A mist fired through the Nodens path also lands here. Both skills share the Gluttony
        // config for drain amount, skill chance and skill count.
        UniqueSkillConfig.Gluttony config = GluttonySkill.CONFIG;

        // Targets tagged NO_ENERGY_DRAIN lose no EP here. shouldInstakill also refuses them, so
        // they always take the damage path.
        if (!target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) {
            EnergyHelper.drainEnergy(target, owner, config.predationEPDrain,
                    false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        }

        // An instakill skips the damage entirely. Otherwise the target may survive the damage, and
        // the roll below decides predation.
        if (shouldInstakill(owner, target)) {
            target.kill();
        } else {
            VoidDamageHelper.spiritualThenVoidBypassesAnti(target, owner, 450.0F, 150.0F);
        }

        // A dead target always gets predation and returns early, so the chance roll only ever
        // applies to survivors.
        if (!target.isAlive()) {
            runNightmarePredation(mist, target, owner, config);
            return;
        }

        // The config chance is a percent, e.g. 25 becomes 0.25, so about one surviving target in
        // four is devoured.
        if (target.getRandom().nextFloat() < config.predationSkillChance / 100.0F) {
            runNightmarePredation(mist, target, owner, config);
        }
    }

    private static void runNightmarePredation(GluttonyMistProjectile mist, LivingEntity target, LivingEntity owner,
                                              UniqueSkillConfig.Gluttony config) {
        // GluttonyMistProjectile is passed where the predation helper expects a
        // PredatorMistProjectile.
        PredatorMistProjectile predator = mist;
        NightmarePredationHelper.devourRandomSkills(predator, target, owner, config.predationSkillNumber, 0.0F, true);

        ManasSkillInstance skill = mist.getSkill();
        // A mist with no skill instance still devours random skills, but has no unique-skill
        // plunder.
        if (skill != null) {
            NightmarePredationHelper.tryUniquePlunderOnKill(skill, owner, target, true);
        }

        AzathothExclusiveAcquisitionHelper.onKill(owner, target);
    }

    /**
     * Weak prey (&lt; 60% of owner EP) or any learned Ultimate on target — config-free rules.
     */
    private static boolean shouldInstakill(LivingEntity owner, LivingEntity target) {
        if (target.getType().is(TensuraEntityTags.NO_ENERGY_DRAIN)) return false;

        IExistence ex = TensuraStorages.getExistenceFrom(target);
        IExistence ownerEx = TensuraStorages.getExistenceFrom(owner);
        double ownerEp = ownerEx.getEP();
        // Example: owner at 1000 EP instakills any target under 600 EP. An owner at 0 EP never
        // passes this check.
        if (ex.getEP() < ownerEp * 0.6) return true;

        // A target at or above the EP threshold still dies if it has learned any skill of type
        // ULTIMATE.
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (inst.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }
}
