package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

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

/**
 * Chaos Strikes — intrinsic skill that spends magicule on hit to deal an extra
 * random elemental strike, scaled by the target's EP. Invulnerability frames are reset for the strike.
 */


public class ChaosStrikes extends Skill {

    /**
     * Counts paid strikes since the last toggle. Cleared on both toggle on and toggle off.
     */
    private static final String TAG_HITS = "elemental_hits";

    /**
     * Set while the extra strike is dealt, so a hurt call that re-enters onDamageEntity cannot
     * chain another strike. Static, so one flag is shared by every instance.
     */
    private static boolean striking = false;

    /** Fallback used if config is missing/unavailable. */
    private static final NightmareIntrinsicSkillConfig.ChaosStrikes FALLBACK = new NightmareIntrinsicSkillConfig.ChaosStrikes();

    private static NightmareIntrinsicSkillConfig.ChaosStrikes cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.ChaosStrikes != null) return root.ChaosStrikes;
        return FALLBACK;
    }

    // EP cost to obtain this skill, from config
    public double getObtainingEpCost() {
        return cfg().epAcquirement;
    }

    public ChaosStrikes() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/chaos_strikes.png");
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        resetHits(instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        resetHits(instance);
    }

    private static void resetHits(ManasSkillInstance instance) {
        instance.getOrCreateTag().remove(TAG_HITS);
        instance.markDirty();
    }

    /**
     * Apply an additional random elemental damage source on top of the original hit.
     * The strike is skipped if the skill is off, the call is reentrant, the hits for this cycle are used up,
     * the attacker is not a player, or there is not enough magicule.
     * @return Always {@code true}; the original hit is never cancelled.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The returned true never cancels the original hit.
        if (!instance.isToggled() || striking || target == attacker) return true;

        CompoundTag tag = instance.getOrCreateTag();
        String key = TAG_HITS;
        int usedHits = tag.getInt(key);
        // The counter only resets on toggle, so at most hitsPerCycle strikes happen per
        // activation.
        if (usedHits >= cfg().hitsPerCycle) return true;

        if (attacker instanceof Player player) {
            // pull proc cost from config
            double BaseMagicule = TensuraPlayerCapability.getBaseMagicule(player);
            // scales with base magicule, clamped to the configured min/max
            double EPCOST = Math.max(cfg().procMagiculeMin, Math.min(BaseMagicule / cfg().procMagiculeFromBaseDivisor, cfg().procMagiculeMax));
            double CurrentEP = TensuraPlayerCapability.getMagicule(player);
            // Too little magicule: nothing is charged and the counter is unchanged.
            if(CurrentEP >= EPCOST){
                // Magicule and the hit counter are spent before the damage is dealt.
                TensuraPlayerCapability.setMagicule(player, CurrentEP - EPCOST);
                tag.putInt(key, usedHits + 1);
                instance.markDirty();

                String damageType = this.rollDamageType();
                double scaledDamage = this.calculateDamageScaling(target);

                // Fire the elemental damage. reset iframes so stacking is guaranteed.
                striking = true;
                try {
                    // Clears the invulnerability frames from the original hit, which would
                    // otherwise absorb the extra strike.
                    target.invulnerableTime = 0;
                    target.hurt(LegacyTensuraDamageSources.elementalAttack(damageType, attacker, false), (float) scaledDamage);
                } finally {
                    striking = false;
                }
            }
        }

        return true;
    }

    /** Roll a random TensuraDamageTypes key string. */
    private String rollDamageType() {
        String[] damageTypes = {"tensura.dark_damage", "tensura.fire_damage", "tensura.wind_damage",
                "tensura.water_damage", "tensura.gravity_damage", "tensura.light_damage",
                "tensura.lightning_damage", "tensura.spatial_damage"};
        Random random = new Random();
        // Each of the 8 types is equally likely.
        return damageTypes[random.nextInt(damageTypes.length)];
    }

    /**
     * Scale elemental strike damage by target's EP.
     * Linear in target EP relative to scalingReferenceEp, capped at maxScaledDamage.
     * @param target entity being hit
     * @return overall damage output based on targets EP.
     */
    private double calculateDamageScaling(LivingEntity target) {
        double targetEP = TensuraEPCapability.getEP(target);
        double maxD = cfg().maxScaledDamage;
        double ref  = cfg().scalingReferenceEp;
        // Linear up to the cap. E.g. max 50, ref 100000, target EP 40000 gives 20. Any EP at or
        // above ref gives 50.
        return Math.min(maxD, (targetEP / ref) * maxD);
    }
}
