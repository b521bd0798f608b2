/*
 * Implements a two-mode unique skill whose behaviour runs through the skill framework's callbacks.
 * Toggling hands off to the thought-acceleration helper. Learning grants a blessing, extra base
 * magicules and the Sage skill. While the skill is in a slot, hits the holder deals directly gain
 * flat bonus damage. A key press runs the active mode: mode 0 is a bare-handed strike paid in
 * aura, and mode 1 switches a hidden future-vision effect on or off.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class ArjunaASkill extends Skill {
    private static final double OBTAINING_EP_COST = 60000.0 ;
    private static final double LEARNING_COST = 1750.0 ;

    public ArjunaASkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/arjuna.png");
    }

    /**
     * Returns the fixed EP price of obtaining this skill, 60000.
     */
    public double getObtainingEpCost() {
        return OBTAINING_EP_COST;
    }

    /**
     * Returns the fixed learning cost, 1750.
     */
    public double learningCost() {
        return LEARNING_COST;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the toggle off makes the same call with false, so both directions share one
        // helper with the InfinitySkill.ACCELERATION value.
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) {
        // Rewards are given only when mastery is not negative and the skill is not temporary.
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            Skill sage = ExtraSkills.SAGE.get();
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBlessed(true);
                    TensuraPlayerCapability.sync(player);
                });
                if (!player.isCreative()) {
                    // The Sage's obtaining cost is scaled by the MP_SKILL_COST game rule as a
                    // percentage. For example, a cost of 20000 with the rule at 50 gives 10000
                    // extra base magicules; creative players get none.
                    double cost = LegacySkillHelper.obtainingEpCostForSkill(sage) * (double) player.level().getGameRules().getInt(TensuraGameRules.MP_SKILL_COST) / 100.0;
                    TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                        cap.setBaseMagicule(cap.getBaseMagicule() + cost, player, false);
                        TensuraPlayerCapability.sync(player);
                    });
                }
            }

            // The Sage is offered to any entity, but only players are told, and only when
            // learnSkill reports success.
            if (LegacySkillHelper.learnSkill(entity, sage)) {
                if (entity instanceof Player) {
                    Player player = (Player) entity;
                    player.displayClientMessage(Component.translatable("tensura.skill.acquire", sage.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
                }
            }
        }

    }

    public int getModes(ManasSkillInstance skillInstance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance skillInstance, int currentMode, boolean back) {
        if (back) {
            // Modes wrap around in both directions. With two modes, stepping back from 0 gives 1
            // and stepping forward from 1 gives 0.
            return currentMode == 0 ? skillInstance.getModes() - 1 : currentMode - 1;
        } else {
            return currentMode == skillInstance.getModes() - 1 ? 0 : currentMode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance skillInstance, int modeNumber) {
        MutableComponent component;
        // Mode numbers outside 0 and 1 get an empty name.
        switch (modeNumber) {
            case 0:
                component = Component.translatable("trnightmare.skill.mode.arjuna.destruction");
                break;
            case 1:
                component = Component.translatable("trnightmare.skill.mode.arjuna.clear");
                break;
            default:
                component = Component.empty();
        }

        return component;
    }

    /**
     * Changes the outgoing damage event only while the skill is slotted.
     */
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        if (!this.isInSlot(living)) {
            return;
        } else if (living.getPersistentData().getBoolean("ARJUNA_APPLYING_DAMAGE")) {
            return;
        } else {
            DamageSource source = e.getSource();
            // Only hits whose direct entity is the holder count, so projectiles or other indirect
            // sources get no bonus.
            boolean isFromAttacker = source.getDirectEntity() == living;
            if (isFromAttacker) {
                float bonusDamage = 0.0F;

                // Handle the different damage types via helper methods
                if (TensuraDamageHelper.isPhysicalAttack(source)) {
                    // The physical check runs first, so a source that is both physical and magic
                    // gets the physical bonus (60, or 120 when mastered) instead of the magic one
                    // (100, or 200).
                    bonusDamage = instance.isMastered(living) ? 120.0F : 60.0F;
                } else if (DamageSourceCompat.isMagic(source)) {
                    bonusDamage = instance.isMastered(living) ? 200.0F : 100.0F;
                }

                if (bonusDamage > 0.0F) {
                    living.getPersistentData().putBoolean("ARJUNA_APPLYING_DAMAGE", true);

                    // The finally block clears the flag even if setting the amount or adding
                    // mastery throws, so later hits are not blocked.
                    try {
                        e.setAmount(e.getAmount() + bonusDamage);
                        this.addMasteryPoint(instance, living);
                    } finally {
                        living.getPersistentData().remove("ARJUNA_APPLYING_DAMAGE");
                    }
                }
            }

        }
    }

    @Override
    public void onPressed(ManasSkillInstance skillInstance, LivingEntity entity, int keyNumber, int mode) {
        // The branch follows the instance's active mode from SkillInstanceCompat, not the mode
        // argument.
        switch (SkillInstanceCompat.getActiveMode(null, skillInstance)) {
            case 0:
                this.Destruction(skillInstance,entity);
                break;
            case 1:
                this.Clear(skillInstance,entity);
                break;
            default:
                break;
        }

    }

    private void Clear(ManasSkillInstance skillInstance,LivingEntity entity) {
        Holder<MobEffect> futureVision = TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION);
        Level level=entity.level();
        // Pressing again while the effect is active cancels it and sets a short cooldown of 10.
        if(entity.hasEffect(futureVision)) {
            entity.removeEffect(futureVision);
            SkillInstanceCompat.setCooldownForInstance(skillInstance,10 );
            level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            // A fresh activation lasts 20 ticks (40 when mastered), with a cooldown of 20 (30 when
            // mastered). The effect instance hides its particles and icon.
            int duration = skillInstance.isMastered(entity) ? 40 : 20;
            SkillInstanceCompat.setCooldownForInstance(skillInstance,skillInstance.isMastered(entity) ? 30 : 20 );
            entity.addEffect(new MobEffectInstance(futureVision, duration, 0, false, false, false));
            level.playSound(null, entity.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void Destruction(ManasSkillInstance skillInstance,LivingEntity entity) {
        // The strike needs an empty main hand.
        if (!entity.getMainHandItem().isEmpty()) {
            return;
        } else {
            double baseAuraCost = skillInstance.isMastered(entity) ? 4000.0 : 2000.0;
            double auraCost = baseAuraCost;
            if (entity instanceof Player player) {
                // For players the cost is capped at a tenth of current aura. With 15000 aura and a
                // base of 2000, they pay 1500. Other entities always pay the full base.
                auraCost = Math.min(TensuraPlayerCapability.getAura(player) * 0.1, baseAuraCost);
            }

            if (LegacySkillHelper.outOfAura(entity, auraCost)) {
                return;
            } else {
                // Reach adds 3 to the base, unmodified interaction range attribute.
                double reach = 3.0 + entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE).getBaseValue();
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, reach, false);
                if (target == null) {
                    return;
                } else {
                    // The EP bonus applies only when mastered. For example, 500000 EP gives a
                    // bonus of 50.
                    float bonus = skillInstance.isMastered(entity) ? (float) (TensuraEPCapability.getEP(entity) / 10000.0) : 0.0F;
                    // Damage is the paid aura divided by the skill's nominal aura cost, plus the
                    // bonus, plus 66. Paying the full nominal cost with a bonus of 50 gives 1 + 50
                    // + 66 = 117.
                    float damage = (float) (auraCost / LegacySkillHelper.auraCost(this, entity, skillInstance)) + bonus + 66.0F;
                    DamageSource physicalSource = LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, skillInstance);
                    DamageSource magicSource = LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.genericMagic(entity), entity, skillInstance);
                    // Both sources carry the holder's MP through sourceWithMP, and hurtSplit takes
                    // the 0.5 fraction to divide the damage between them.
                    TensuraDamageHelper.hurtSplit(target, physicalSource, 0.5F, magicSource, damage);
                    // The EP bonus is dealt again as spiritual damage. It is zero when the skill
                    // is not mastered.
                    TensuraDamageHelper.directSpiritualHurt(target, entity, magicSource, bonus);
                    // Knockback grows with damage; 117 damage gives a strength of 1.755.
                    LegacySkillHelper.knockBack(entity, target, 0.015F * damage);
                    entity.swing(InteractionHand.MAIN_HAND, true);
                    entity.level().playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 1.0F, 1.0F);
                    // Mastery rises only after a target was found and hit.
                    this.addMasteryPoint(skillInstance, entity);
                }
            }
        }
    }
}
