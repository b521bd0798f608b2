/*
 * A regeneration effect that, every 10 ticks, heals the missing part of max health after severance
 * is taken off. From amplifier 1 it also restores spiritual health. Each heal is first capped by
 * HealFatigue at a tier set by the amplifier, and health heals are recorded against that tier.
 * Players pay magicule for what is healed. If they can't pay in full, they get the part they can
 * afford, the source skill is turned off, the effect is removed and a red message is sent.
 * canStopDeath is a separate static check of whether Haniel or Hamiel can prevent a death from a
 * given source.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.HamielSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.HanielSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.GloriousSkill;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.HealFatigue;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class GloriousRegenEffect extends TensuraMobEffect {

    public GloriousRegenEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Severance lowers the usable max health. If nothing remains, this tick heals nothing, but
        // returning true keeps the effect.
        double maxHealth = entity.getMaxHealth() - TensuraEffectsCompat.getSeverance(entity);
        if (maxHealth <= 0) return true;

        // failed is set only when a skill is turned off for lack of magicule, and it skips the
        // spiritual step on the same tick.
        boolean failed = false;
        boolean inUltimo = false;

        float lackedHealth = (float) maxHealth - entity.getHealth();
        // The fatigue cap is applied before the cost is worked out, so players pay only for health
        // that is actually restored.
        lackedHealth = HealFatigue.capHealth(entity, fatigueTier(amplifier), lackedHealth, maxHealth);
        if (lackedHealth > 0 && !SkillUtils.shouldCancelHealing(entity)) {
            if (entity instanceof Player player) {
                // The base cost is 100 magicule per health point, scaled by the config multiplier
                // of the toggled source skill. From amplifier 1, Hamiel goes before Haniel, then
                // Glorious.
                float skillMultiplier = 100f;

                if (amplifier > 0 && SkillUtils.isSkillToggled(entity, UltimateSkills.HAMIEL.get()))
                    skillMultiplier *= (float) HamielSkill.CONFIG.regenCostMultiplier;
                else if (amplifier > 0 && SkillUtils.isSkillToggled(entity, UltimateSkills.HANIEL.get()))
                    skillMultiplier *= (float) HanielSkill.CONFIG.regenCostMultiplier;
                else if (SkillUtils.isSkillToggled(entity, UniqueSkills.GLORIOUS.get()))
                    skillMultiplier *= (float) GloriousSkill.CONFIG.regenCostMultiplier;

                // The skill turned off on a shortfall is Haniel from amplifier 1 and Glorious at
                // 0, whichever skill set the multiplier.
                Skill toggledSkill = amplifier > 0 ? UltimateSkills.HANIEL.get() : UniqueSkills.GLORIOUS.get();
                Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(toggledSkill);

                // The call returns the magicule still lacking after it has spent what it can, and
                // a positive value means a shortfall. The last argument is 0 for the player entity
                // type and 10 for others. For example, missing 6 health at multiplier 100 asks for
                // 600. If 150 is lacking, 6 - 150/100 = 4.5 health is healed.
                double lackedMagicule = (float) EnergyHelper.isOutOfMagiculeConsuming(entity,
                        (int) ((double) lackedHealth * skillMultiplier),
                        entity.getType().equals(EntityType.PLAYER) ? 0 : 10);
                if (lackedMagicule > 0) {
                    // Convert lacking magicule back into health
                    lackedHealth = (float) (lackedHealth - lackedMagicule / skillMultiplier);
                    if (instance.isPresent() && instance.get().isToggled()) {
                        instance.get().setToggled(false);
                        SkillAPI.getSkillsFrom(entity).markDirty();

                        failed = true;
                        player.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
                        player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", toggledSkill.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                    }
                }
            }

            // Non-players heal the full capped amount at no cost. A player who ran short still
            // heals the affordable part here.
            entity.heal(lackedHealth);
            HealFatigue.recordHeal(entity, fatigueTier(amplifier), lackedHealth, maxHealth);
        }

        // Spiritual healing runs only from amplifier 1 and when nothing was turned off this tick,
        // even if health was already full.
        if (!failed && amplifier > 0) {
            this.healSHP(entity, amplifier);
        }
        return true;
    }

    /**
     * Works like the health step with a base of 240 magicule per spiritual point. Here the
     * multiplier depends on whether the entity has Hamiel or Haniel at all, not on whether it is
     * toggled.
     */
    private void healSHP(LivingEntity entity, int amplifier) {
        if (amplifier >= 1) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            double SHP = existence.getSpiritualHealth();
            double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            double lackedSHP = maxSHP - SHP;
            lackedSHP = HealFatigue.capSpiritual(entity, fatigueTier(amplifier), lackedSHP, maxSHP);

            // Stops when fatigue or full spiritual health leaves nothing to restore, so the check
            // below is always true.
            if (lackedSHP <= 0) return;

            if (lackedSHP > 0.0D) {
                if (entity instanceof Player player) {
                    float skillMultiplier = 240.0F;
                    Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.HANIEL.get());
                    Optional<ManasSkillInstance> hamielInstance = SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.HAMIEL.get());

                    // Owning Hamiel takes precedence over Haniel when choosing the multiplier.
                    if (hamielInstance.isPresent()) {
                        skillMultiplier *= (float) HamielSkill.CONFIG.regenCostMultiplier;
                    } else if (instance.isPresent()) {
                        skillMultiplier *= (float) HanielSkill.CONFIG.regenCostMultiplier;
                    }

                    double lackedMagicule = EnergyHelper.isOutOfMagiculeConsuming(entity, (int) (lackedSHP * (double) skillMultiplier), entity.getType().equals(EntityType.PLAYER) ? 0 : 10);
                    if (lackedMagicule > 0.0D) {
                        // For example, 2 missing points at 240 ask for 480 magicule. If 120 is
                        // lacking, 2 - 120/240 = 1.5 points remain to restore.
                        lackedSHP -= lackedMagicule / (double) skillMultiplier;

                        // On a shortfall, the toggled skill, Hamiel first, gets the partial heal
                        // and is turned off. If neither is toggled, control falls through to the
                        // partial heal at the end.
                        if (hamielInstance.isPresent() && hamielInstance.get().isToggled()) {
                            existence.setSpiritualHealth(Math.min(SHP + lackedSHP, maxSHP));

                            // Only the player entity type has the skill turned off and gets the
                            // message; other Player types stop after the partial heal.
                            if (!entity.getType().equals(EntityType.PLAYER)) return;

                            hamielInstance.get().setToggled(false);
                            SkillAPI.getSkillsFrom(entity).markDirty();

                            player.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
                            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", hamielInstance.get().getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                            return;
                        } else if (instance.isPresent() && instance.get().isToggled()) {
                            existence.setSpiritualHealth(Math.min(SHP + lackedSHP, maxSHP));

                            if (!entity.getType().equals(EntityType.PLAYER)) return;
                            instance.get().setToggled(false);

                            SkillAPI.getSkillsFrom(entity).markDirty();

                            player.removeEffect(NightmareMobEffects.GLORIOUS_REGEN);
                            player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.get().getSkill().getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                            return;
                        }
                    }
                }

                // Math.min keeps spiritual health from going over its maximum.
                existence.setSpiritualHealth(Math.min(SHP + lackedSHP, maxSHP));
            }
        }
    }

    /**
     * Amplifier 1 and above uses the INFINITE fatigue tier, and amplifier 0 uses ULTRASPEED.
     */
    private static HealFatigue.Tier fatigueTier(int amplifier) {
        return amplifier >= 1 ? HealFatigue.Tier.INFINITE : HealFatigue.Tier.ULTRASPEED;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 10 == 0;
    }

    /**
     * Returns false if fatigue blocks death saves, if neither Haniel nor Hamiel is toggled, or if
     * the source bypasses invulnerability. It also returns false for a Tensura source with barrier
     * bypass level 1.75 or more, so 1.5 passes and 1.75 doesn't. Otherwise the death can be
     * stopped only while max health is above severance.
     */
    public static boolean canStopDeath(DamageSource source, LivingEntity entity) {
        if (HealFatigue.blocksDeathSave(entity)) return false;
        if (!SkillUtils.isSkillToggled(entity, UltimateSkills.HANIEL.get()) &&
        !SkillUtils.isSkillToggled(entity, UltimateSkills.HAMIEL.get())) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if ((source instanceof TensuraDamageSource damageSource) && damageSource.tensura$getBarrierBypassLevel() >= 1.75F) return false;

        return entity.getMaxHealth() > TensuraEffectsCompat.getSeverance(entity);
    }
}
