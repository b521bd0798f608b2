/*
 * Makes an intrinsic skill that, while toggled, turns a player's hits into an added elemental
 * strike. Each strike spends magicule, picks one of eight damage types at random, and deals damage
 * scaled by the target's EP. The toggle hooks are empty, so onDamageEntity does all the work by
 * checking isToggled itself. An "elemental_hits" counter in the instance tag caps the strikes at
 * hitsPerCycle; this class only ever raises it.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ChaosStrikes extends Skill {
    private static final NightmareIntrinsicSkillConfig.ChaosStrikes FALLBACK = new NightmareIntrinsicSkillConfig.ChaosStrikes();

    private static NightmareIntrinsicSkillConfig.ChaosStrikes cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.ChaosStrikes == null) {
            return FALLBACK;
        }
        return root.ChaosStrikes;
    }

    public ChaosStrikes() {
        super(SkillType.INTRINSIC);

    }

    /**
     * The EP needed to obtain the skill is read from config on each call.
     */
    public double getObtainingEpCost() {
        return cfg().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/chaos_strikes.png");
    }

    /**
     * Left empty because toggling has no setup; the damage hook checks the toggle state directly.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {

    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {

    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            CompoundTag tag = instance.getOrCreateTag();
            String key = "elemental_hits";
            int usedHits = tag.getInt(key);

            // Once the cap is reached, hits pass through unchanged and no magicule is spent.
            if (usedHits >= cfg().hitsPerCycle) return true;

            if (attacker instanceof Player player) {
                double BaseMagicule = TensuraPlayerCapability.getBaseMagicule(player);
                // The cost is the base magicule divided by the divisor, then clamped to the range
                // from min to max; for example, a base of 50000 with a divisor of 100 gives 500
                // before clamping.
                double EPCOST = Math.max(cfg().procMagiculeMin, Math.min((BaseMagicule / cfg().procMagiculeFromBaseDivisor), cfg().procMagiculeMax));
                double CurrentEP = TensuraPlayerCapability.getMagicule(player);

                // If the player lacks the magicule, there is no strike and the counter stays the
                // same, so the attempt does not use up a slot.
                if (CurrentEP >= EPCOST) {
                    TensuraPlayerCapability.setMagicule(player, CurrentEP - EPCOST);

                    String damageType = rollDamageType();
                    double scaledDamage = calculateDamageScaling(target);
                    target.hurt(LegacyTensuraDamageSources.elementalAttack(damageType, attacker, false), (float) scaledDamage);

                    // Only strikes that were paid for are counted toward hitsPerCycle.
                    tag.putInt(key, usedHits + 1);
                }
            }
        }
        return true;
    }
    /**
     * Each of the eight damage-type keys has an equal chance, and a new Random is created on every
     * call.
     */
    private String rollDamageType() {
        String[] damageTypes = {
                "tensura.dark_damage",
                "tensura.fire_damage",
                "tensura.wind_damage",
                "tensura.water_damage",
                "tensura.gravity_damage",
                "tensura.light_damage",
                "tensura.lightning_damage",
                "tensura.spatial_damage"
        };

        Random random = new Random();
        return damageTypes[random.nextInt(damageTypes.length)];
    }

    private double calculateDamageScaling(LivingEntity target) {
        double targetEP = TensuraEPCapability.getEP(target);
        double maxD = cfg().maxScaledDamage;
        double ref = cfg().scalingReferenceEp;
        // Damage grows linearly with the target's EP up to maxD; for example, with maxD 50 and a
        // reference of 100000, a target with 40000 EP takes 20, and any target at or above the
        // reference takes 50.
        return Math.min(maxD, (targetEP / ref) * maxD);
    }


}
