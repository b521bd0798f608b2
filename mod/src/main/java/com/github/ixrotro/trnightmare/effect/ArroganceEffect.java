/*
 * Ticks every 20 ticks. A mob with no target and no Inspiration picks the first living entity
 * within 15 blocks that passes targetFilter. A player in the last 10 seconds of the effect instead
 * loses a tenth of max health and of max spiritual health per tick, never dropping below 1. Each
 * outgoing hit re-applies the effect through LegacySkillHelper with a longer duration, keeping the
 * amplifier, display flags and source player, so a holder who keeps landing hits never reaches the
 * draining phase.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Arrogance: mobs pick a fight with anything nearby, players take insanity and spiritual
 * damage once the effect runs low, and landing hits keeps the effect going.
 */
public class ArroganceEffect extends TensuraMobEffect implements DamageAction {

    private static final ResourceLocation ARROGANCE = ResourceLocation.fromNamespaceAndPath("trnightmare", "arrogance");

    public ArroganceEffect(MobEffectCategory category, int color) {
        super(category, color);
        // Flat bonuses at amplifier 0: +10 armor, +60 damage, +0.3 attack speed and +0.2 knockback
        // resistance. Vanilla scales each by amplifier + 1.
        this.addAttributeModifier(Attributes.ARMOR, ARROGANCE.withSuffix("/armor"), 10D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE, ARROGANCE.withSuffix("/attack_damage"), 60D, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.ATTACK_SPEED, ARROGANCE.withSuffix("/attack_speed"), 0.3, AttributeModifier.Operation.ADD_VALUE);
        this.addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, ARROGANCE.withSuffix("/knockback_resistance"), 0.2, AttributeModifier.Operation.ADD_VALUE);
    }

    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        if (livingEntity instanceof Mob mob) {
            // A mob that already has a target keeps it; returning true keeps the effect.
            if (mob.getTarget() != null) return true;
            if (mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION))) return true;

            // Searches a box grown 15 blocks on every side of the mob's bounding box.
            List<LivingEntity> list = mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(15.0),
                    (target) -> targetFilter(mob, target, amplifier));
            if (list.isEmpty()) return true;

            // The first entity in the returned list, not the nearest one.
            LivingEntity target = list.getFirst();
            mob.setTarget(target);
        } else if (livingEntity instanceof Player player) {
            MobEffectInstance instance = player.getEffect(NightmareMobEffects.ARROGANCE);
            // The player drain starts only once 200 ticks or fewer remain, so with a tick every 20
            // ticks there are at most ten drains.
            if (instance == null || instance.getDuration() > 200) return true;
            // Takes 10% of max health but leaves at least 1. At 20 max and 1.5 health it deals
            // min(2, 0.5) = 0.5.
            if (livingEntity.getHealth() > 1) player.hurt(LegacyTensuraDamageSources.insanity(player.level()),
                    Math.min(player.getMaxHealth() * 0.1f, player.getHealth() - 1));
            if (TensuraEPCapability.getSpiritualHealth(player) > 1) {
                double maxSHP = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                // The same rule for spiritual health: 10% of the max spiritual health attribute,
                // capped so the current value stays at 1 or more.
                TensuraDamageHelper.directSpiritualHurt(player, player, (float) Math.min(maxSHP * 0.1, TensuraEPCapability.getSpiritualHealth(player) - 1));
            }
        }
        return true;
    }

    public void onDamagingEntity(LivingEntity attacker, LivingIncomingDamageEvent e) {
        MobEffectInstance instance = attacker.getEffect(NightmareMobEffects.ARROGANCE);
        if (instance != null) {
            // Never less than 600 ticks. A hit with 100 ticks left resets to 600, and one with 900
            // left extends to 960.
            int duration = Math.max(instance.getDuration() + 60, 600);

            // Keeps the original player credited as the effect's source when re-applying.
            Player source = TensuraEffectsCompat.getEffectSource(attacker, this);
            LegacySkillHelper.checkThenAddEffectSource(attacker, source, this, duration, instance.getAmplifier(), instance.isAmbient(), instance.isVisible(), instance.showIcon(), true);
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

    /**
     * level is the effect amplifier passed in from applyEffectTick.
     */
    private boolean targetFilter(Mob mob, LivingEntity target, int level) {
        if (mob == target) return false;
        if (!target.isAlive()) return false;
        if (target instanceof Player player) {
            // Creative and spectator players are never picked.
            if (player.isCreative() || player.isSpectator()) return false;
        }
        // At amplifier 0 the mob's allies are skipped; from amplifier 1 up, allies are targets
        // too.
        return !target.isAlliedTo(mob) || level >= 1;
    }

}
