/*
 * A unique skill that, while toggled, turns thought acceleration on and off, and grants the Sage
 * skill when learned. While the skill sits in a slot, it adds flat bonus damage to the holder's
 * own direct physical or magic hits. A press runs one of two modes. Destruction is a bare-handed
 * strike that spends aura and deals split physical and magic damage. Clear switches the
 * future-vision effect on or off. Hits and Destruction strikes both feed mastery, and mastery
 * raises most of the numbers used here.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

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

public class ArjunaASkill extends Skill {
    private static final double OBTAINING_EP_COST = 60000.0;
    private static final double LEARNING_COST = 1750.0;

    public ArjunaASkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/arjuna.png");
    }

    public double getObtainingEpCost() {
        return OBTAINING_EP_COST;
    }

    public double learningCost() {
        return LEARNING_COST;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Passes the same acceleration value that InfinitySkill defines, so both skills speed up
        // thought by the same amount.
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    /**
     * Skips the grant for temporary skill instances and for negative mastery. Players are marked
     * blessed and synced before the Sage is learned. Non-players still receive the Sage but get no
     * chat message.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living, SkillEvents.UnlockSkillEvent event) {
        if (instance.getMastery() >= 0.0 && !instance.isTemporarySkill()) {
            Skill sage = ExtraSkills.SAGE.get();
            if (living instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBlessed(true);
                    TensuraPlayerCapability.sync(player);
                });
            }

            TensuraSkillInstance sageInstance = new TensuraSkillInstance(sage);
            // The tag marks this Sage copy as free of magicule cost, which sets it apart from a
            // Sage learned the normal way.
            sageInstance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            // The gold acquisition message is only sent when learnSkill reports success, so no
            // message appears if the entity already has Sage.
            if (LegacySkillHelper.learnSkill(living, sageInstance) && living instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.acquire", sage.getName()).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), false);
            }
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Cycles with wrap-around over getModes(): with 2 modes, stepping back from 0 gives 1,
            // and stepping forward from 1 gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        component = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.arjuna.destruction");
            case 1 -> Component.translatable("trnightmare.skill.mode.arjuna.clear");
            // Any mode outside 0 and 1 gets an empty name rather than an error.
            default -> Component.empty();
        };
        return component;
    }

    /** Destruction's base aura cost; a player's press may spend less of it (see Destruction). */
    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Clear (mode 1) costs nothing. Destruction costs 2000, or 4000 once mastered.
        return mode == 0 ? (instance.isMastered(entity) ? 4000.0 : 2000.0) : 0.0;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Always returns true, so the hit is never cancelled here. The bonus only applies while
        // the skill is in a slot.
        if (!isInSlot(attacker)) return true;
        // Guard flag prevents the bonus from being applied re-entrantly
        if (attacker.getPersistentData().getBoolean("ARJUNA_APPLYING_DAMAGE")) {
            return true;
        }
        // Only hits whose direct entity is the attacker qualify, so a source whose direct entity
        // is something else, such as a projectile, gets no bonus.
        boolean isFromAttacker = source.getDirectEntity() == attacker;
        if (isFromAttacker) {
            float bonusDamage = 0.0f;
            // Physical is tested first, so a source that counts as both physical and magic gets
            // the physical bonus of 60 or 120, not 100 or 200.
            if (TensuraDamageHelper.isPhysicalAttack(source)) {
                bonusDamage = instance.isMastered(attacker) ? 120.0f : 60.0f;
            } else if (DamageSourceCompat.isMagic(source)) {
                bonusDamage = instance.isMastered(attacker) ? 200.0f : 100.0f;
            }
            if (bonusDamage > 0) {
                attacker.getPersistentData().putBoolean("ARJUNA_APPLYING_DAMAGE", true);
                try {
                    // Raises the incoming damage in place. For example, a 10-damage punch becomes
                    // 70 while the skill is unmastered. Each boosted hit also adds one mastery
                    // point.
                    amount.set(amount.get() + bonusDamage);
                    this.addMasteryPoint(instance, attacker);
                } finally {
                    // Removing the flag in finally keeps it from staying set if the update throws,
                    // which would otherwise block every later bonus.
                    attacker.getPersistentData().remove("ARJUNA_APPLYING_DAMAGE");
                }
            }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The mode comes from the instance's active mode through SkillInstanceCompat, not from the
        // mode argument. Any value other than 0 or 1 does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> this.Destruction(instance, entity);
            case 1 -> this.Clear(instance, entity);
        }
    }

    private void Clear(ManasSkillInstance instance, LivingEntity entity) {
        Holder<MobEffect> futureVision = TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION);
        Level level = entity.level();
        // A second press while the effect is active cancels it early and sets only a short
        // cooldown of 10.
        if (entity.hasEffect(futureVision)) {
            entity.removeEffect(futureVision);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            level.playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            int duration = instance.isMastered(entity) ? 40 : 20;
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 30 : 20);
            // The effect is not ambient and shows no particles or icon. It lasts 20 ticks, or 40
            // once mastered.
            entity.addEffect(new MobEffectInstance(futureVision, duration, 0, false, false, false));
            level.playSound(null, entity.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0f, 1.0f);
        }
    }

    private void Destruction(ManasSkillInstance instance, LivingEntity entity) {
        // Destruction only works with an empty main hand, and it returns before any aura is spent.
        if (!entity.getMainHandItem().isEmpty()) {
            return;
        }
        double baseAuraCost = this.getAuraCost(entity, instance, 0);
        double auraCost = baseAuraCost;
        if (entity instanceof Player player) {
            // Players spend at most a tenth of their current aura
            auraCost = Math.min(TensuraPlayerCapability.getAura(player) * 0.1, baseAuraCost);
        }
        // An early return here means no aura is spent, no target is searched for, and no mastery
        // is gained.
        if (LegacySkillHelper.outOfAura(entity, auraCost)) {
            return;
        }
        // Uses the base interaction range, so modifiers on that attribute do not extend the reach.
        // A base of 3 gives a reach of 6.
        double reach = 3.0 + entity.getAttribute(Attributes.ENTITY_INTERACTION_RANGE).getBaseValue();
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, reach, false);
        if (target == null) {
            return;
        }
        // While mastered, adds one point per 10,000 EP. For example, 500,000 EP adds 50 to the
        // damage. The same amount is then also dealt as spiritual damage.
        float bonus = instance.isMastered(entity) ? (float) (TensuraEPCapability.getEP(entity) / 10_000.0) : 0.0F;
        // The spend over the base cost is at most 1: for example, spending all 2000 gives
        // 1 + 0 + 66 = 67 while unmastered.
        float damage = (float) (auraCost / LegacySkillHelper.auraCost(this, entity, instance)) + bonus + 66.0F;
        DamageSource physicalSource = LegacySkillHelper.sourceWithMP(entity.damageSources().mobAttack(entity), entity, instance);
        DamageSource magicSource = LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.genericMagic(entity), entity, instance);
        TensuraDamageHelper.hurtSplit(target, physicalSource, 0.5F, magicSource, damage);
        // While unmastered, bonus is 0, so this spiritual hit deals nothing extra.
        TensuraDamageHelper.directSpiritualHurt(target, entity, magicSource, bonus);
        // Knockback scales with damage. For example, 67 damage gives 1.005.
        LegacySkillHelper.knockBack(entity, target, 0.015F * damage);
        entity.swing(InteractionHand.MAIN_HAND, true);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        // Mastery is only gained after a target was found and hit.
        this.addMasteryPoint(instance, entity);
    }
}
