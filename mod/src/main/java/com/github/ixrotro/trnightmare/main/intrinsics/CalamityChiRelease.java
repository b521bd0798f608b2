/*
 * Makes an intrinsic skill that only listed races may toggle. While toggled it drains aura, raises
 * attack damage and heals on hits, both in proportion to aura. onToggleOn adds a transient
 * attack-damage modifier keyed by AURA_AD_MODIFIER. Each tick, onTick charges the configured aura
 * drain and re-applies the boost; when aura can no longer cover the drain, it untoggles the
 * instance and removes the modifier through onToggleOff. Mastery points come from a tick counter
 * stored in the instance tag and from every hit dealt while toggled.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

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

public class CalamityChiRelease extends Skill{
    /**
     * A fixed ID lets the attack modifier be found for the presence check and removed again on
     * toggle-off.
     */
    public static final ResourceLocation AURA_AD_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare", "calamity_chi_aura_attack");
    private static final NightmareIntrinsicSkillConfig.CalamityChiRelease FALLBACK_CC = new NightmareIntrinsicSkillConfig.CalamityChiRelease();

    private static NightmareIntrinsicSkillConfig.CalamityChiRelease cc() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root == null || root.CalamityChiRelease == null) {
            return FALLBACK_CC;
        }
        return root.CalamityChiRelease;
    }

    public CalamityChiRelease() {
        super(SkillType.INTRINSIC);
    }
    private boolean boosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/calamity_chi.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
            // A null race fails the check below, so entities without a race can never toggle the
            // skill.
            ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // Accepts exactly thirteen races, each looked up through the registry compat on every call
        // and compared with equals.
        return  (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAGE_BEAST)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SAINT_SAGE_BEAST)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DARK_SAGE_BEAST)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CALAMITY_SAGE_BEAST)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ENLIGHTENED_SAGE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.FLAME_KEEPER_SAGE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HOLY_GOAT_SAGE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.SHADOWED_SAGE))||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.BLACK_HEARTED_SAGE)) ||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LION_DEMON_SAGE))||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.CHAOS_BORN_SAGE))||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRICKSTER_SAGE))||
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MONKEY_KING_CALAMITY))));
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
            applyAuraAttackBoost(entity, instance);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
            removeAuraAttackBoost(entity);
    }

    private void applyAuraAttackBoost(LivingEntity entity, ManasSkillInstance instance) {
        // Only players get the attack boost, since the aura value is read from the player
        // capability.
        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
            // bonus attack damage scales with the player's current aura
            double aura = TensuraPlayerCapability.getAura(player);

            // The fraction depends on mastery; for example, an aura of 2000 and a fraction of 0.05
            // give a bonus of 100 attack damage.
            double bonus = aura * (instance.isMastered(player) ? c.attackFromAuraFractionMastered : c.attackFromAuraFractionNormal);
            AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_DAMAGE);

            // The modifier is added only when absent, so the bonus keeps the value computed when
            // it was first added; later calls from onTick compute a new bonus but leave the
            // existing modifier as it is.
            if (attr != null && attr.getModifier(AURA_AD_MODIFIER) == null) {
                attr.addTransientModifier(
                        new AttributeModifier(AURA_AD_MODIFIER, bonus, AttributeModifier.Operation.ADD_VALUE)
                );
            }
        }
    }
    /**
     * Runs for any entity type, so it clears the modifier even where applyAuraAttackBoost would
     * not have added it.
     */
    private void removeAuraAttackBoost(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attr != null) {
            attr.removeModifier(AURA_AD_MODIFIER);
        }
    }

    /**
     * Ticks only while toggled, so the aura drain and tick mastery stop once the instance is
     * untoggled.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // getInt gives 0 for a missing key, so the first tick counts as 0 and grants mastery at
        // once.
        int time = tag.getInt("activatedTimes");

        if (entity instanceof Player player) {
            NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
            double currentAura = TensuraPlayerCapability.getAura(player);
            double drain = instance.isMastered(player) ? c.auraDrainMastered : c.auraDrainNormal;

            // The check is strict: with an aura of 5 and a drain of 5 the skill switches off
            // instead of draining to zero.
            if (currentAura > drain) {
                TensuraPlayerCapability.setAura(player, currentAura - drain);
                applyAuraAttackBoost(entity, instance);
            } else {
                // Untoggles the instance and calls onToggleOff directly so the attack modifier is
                // removed in the same tick.
                instance.setToggled(false);
                onToggleOff(instance, entity);
            }
        }


        // The counter advances for every entity and also on the tick the skill switches off. With
        // an interval of 20, mastery is granted on counts 0, 20, 40 and so on.
        if (time % cc().masteryTickInterval == 0){
            addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Every path returns true; when the skill is untoggled the hit gives no heal and no
        // mastery.
        if (!instance.isToggled()) return true;

        NightmareIntrinsicSkillConfig.CalamityChiRelease c = cc();
        // Non-players count as having 0 aura, so they heal nothing but still earn a mastery point
        // per hit.
        double aura = entity instanceof Player player ? TensuraPlayerCapability.getAura(player) : 0;

        // For example, an aura of 1000 with a fraction of 0.01 heals 10 health per hit.
        float heal = (float)(aura * (instance.isMastered(entity) ? c.onDamageHealAuraFractionMastered : c.onDamageHealAuraFractionNormal));
        entity.heal(heal);
        addMasteryPoint(instance, entity);
        return true;
    }
}
