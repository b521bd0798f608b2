/*
 * Lets only a fixed set of sage-beast races toggle this intrinsic skill. While it is on, each tick
 * it takes a configured amount of aura from a player and rebuilds a transient attack-damage
 * modifier sized from the aura that is left. Turning it on applies the modifier at once, and
 * turning it off or running out of aura in onTick removes it by its fixed id. Hits heal from aura
 * without spending it, and both ticks and hits earn mastery, which picks between the mastered and
 * normal config fractions.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

// Intrinsic skill for the sage beast race line.
//  - While toggled, drains aura every tick and adds an aura-scaled bonus to attack damage.
//  - Each hit on another entity heals the user by a fraction of their aura.
public class CalamityChiRelease extends Skill {
    /**
     * Fixed id of the one attack-damage modifier; apply and remove both use it, so a refresh
     * replaces the old value instead of stacking a second one.
     */
    public static final ResourceLocation AURA_AD_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "calamity_chi_aura_attack");


    /** Fallback used if config is missing/unavailable. */
    private static final NightmareIntrinsicSkillConfig.CalamityChiRelease FALLBACK_CC =
            new NightmareIntrinsicSkillConfig.CalamityChiRelease();


    /**
     * Reads the registered config on every call, so changed values apply on the next tick or hit;
     * a null root or section falls back to the shared default-constructed instance.
     */
    private static NightmareIntrinsicSkillConfig.CalamityChiRelease cc() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.CalamityChiRelease != null) return root.CalamityChiRelease;
        return FALLBACK_CC;
    }



    public CalamityChiRelease() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/calamity_chi.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // A null race returns false before any comparison; otherwise the race must equal one of
        // the thirteen listed entries, each looked up again on every call.
        return (playerRace != null &&(playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE)) ||
        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY))));
    }

    /**
     * Add an aura-scaled bonus to attack damage while Calamity Chi Release is active.
     * Only applies to players; the bonus is refreshed every tick.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Applying here means the bonus exists before the first tick.
        applyAuraAttackBoost(entity, instance);

    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // onTick also calls this when aura runs out, so the modifier is dropped on both paths.
        removeAuraAttackBoost(entity);
    }

    /**
     * Non-players get no bonus. Example: with 1000 aura and a fraction of 0.02 the modifier adds a
     * flat 20 attack damage.
     */
    private void applyAuraAttackBoost(LivingEntity entity, ManasSkillInstance instance) {
        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
            double aura = TensuraPlayerCapability.getAura(player);
            double bonus = aura * (instance.isMastered(player) ? c.attackFromAuraFractionMastered : c.attackFromAuraFractionNormal);
            AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attr != null) {
                AttributeModifier current = attr.getModifier(AURA_AD_MODIFIER);
                // Rewrites only when the amount changed, so unchanged ticks leave the attribute
                // alone; a transient modifier is not saved with the entity.
                if (current == null || current.amount() != bonus) {
                    attr.removeModifier(AURA_AD_MODIFIER);
                    attr.addTransientModifier(new AttributeModifier(AURA_AD_MODIFIER, bonus, AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }
    }

    private void removeAuraAttackBoost(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attr != null) {
            attr.removeModifier(AURA_AD_MODIFIER);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Drain, bonus refresh and tick mastery stop as soon as the skill is switched off.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // The counter lives in the skill tag and nothing here resets it on toggle, so the mastery
        // cadence carries over between activations.
        int time = tag.getInt("activatedTimes");
        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
            double currentAura = TensuraPlayerCapability.getAura(player);
            double drain = instance.isMastered(player) ? c.auraDrainMastered : c.auraDrainNormal;
            // Aura equal to the drain also counts as too little: with 5 aura and a drain of 5 the
            // skill switches off and returns before mastery and the counter.
            if (currentAura <= drain) {
                instance.setToggled(false);
                this.onToggleOff(instance, entity);
                instance.markDirty();
                return;
            }
            // Drain comes before the refresh, so 100 aura with a drain of 2 sizes the bonus from
            // 98.
            TensuraPlayerCapability.setAura(player, currentAura - drain);
            applyAuraAttackBoost(entity, instance);
        }
        // An interval of zero or less gives mastery every tick; with an interval of 20, counts 0,
        // 20, 40 and so on each earn a point. Non-players skip the drain but still reach this.
        if (cc().masteryTickInterval <= 0 || time % cc().masteryTickInterval == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity,
                                  LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && target != entity) {
            NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
            // Non-players count as having no aura, so they heal 0 but still earn a mastery point
            // for each hit.
            double aura = entity instanceof Player player ? TensuraPlayerCapability.getAura(player) : 0D;
            float heal = (float) (aura * (instance.isMastered(entity) ? c.onDamageHealAuraFractionMastered : c.onDamageHealAuraFractionNormal));
            entity.heal(heal);
            this.addMasteryPoint(instance, entity);
        }
        // Always true, so the original hit goes through unchanged.
        return true;
    }
}
