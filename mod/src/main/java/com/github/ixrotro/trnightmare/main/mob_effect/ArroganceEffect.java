/*
 * The caller chooses the category and color. The effect grants fixed armor, damage, attack speed
 * and knockback bonuses, then acts every 20 ticks of remaining duration. On a mob with no target
 * it picks one; on a player it drains health and spiritual health once the remaining duration
 * drops to 200 ticks or less. Landing hits through the DamageAction hook extends the effect, so
 * continuous fighting keeps a player above that threshold.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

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

public class ArroganceEffect extends TensuraMobEffect implements DamageAction {
    private static final ResourceLocation ARROGANCE = ResourceLocation.fromNamespaceAndPath("trnightmare","arrogance");

    public ArroganceEffect(MobEffectCategory category, int color) {
        super(category, color);
        addAttributeModifier(Attributes.ARMOR, ARROGANCE.withSuffix("/armor"), 10,
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_DAMAGE, ARROGANCE.withSuffix("/attack_damage"), 60,
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.ATTACK_SPEED, ARROGANCE.withSuffix("/attack_speed"), 0.3,
                AttributeModifier.Operation.ADD_VALUE);
        addAttributeModifier(Attributes.KNOCKBACK_RESISTANCE, ARROGANCE.withSuffix("/knockback_resistance"), 0.2,
                AttributeModifier.Operation.ADD_VALUE);
    }

    public boolean applyEffectTick(LivingEntity livingEntity, int amplifier) {
        LivingEntity target;
        // Mobs that already have a target, or carry the INSPIRATION effect, are left alone.
        // Otherwise the first living entity within 15 blocks of the bounding box that passes
        // targetFilter becomes the target, and an empty search just waits for the next pulse.
        if (livingEntity instanceof Mob mob) {
            if (mob.getTarget() != null) {
                return true;
            } else {
                if (mob.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION))) {
                    return true;
                }
                List<LivingEntity> list = mob.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(15.0D), (candidate) -> {
                    return this.targetFilter(mob, candidate, amplifier);
                });
                if (list.isEmpty()) {
                    return true;
                } else {
                    target = list.getFirst();
                    mob.setTarget(target);
                }
            }
        } else if (livingEntity instanceof Player player){
            // Above 200 ticks remaining the player is unharmed. At or below it, each pulse
            // requests min(10% of max health, health - 1). For example, with max 20 and health 5
            // it requests 2, and with health 1.5 it requests 0.5, so the request never goes past
            // leaving 1 health.
            MobEffectInstance instance = player.getEffect(NightmareMobEffects.ARROGANCE);
            if (instance == null) return false;
            if (instance.getDuration()> 200)
                return true;
            if (livingEntity.getHealth() > 1.0F) {
                player.hurt(LegacyTensuraDamageSources.insanity(player.level()), Math.min(player.getMaxHealth() * 0.1F, player.getHealth() - 1.0F));
            }
            // Spiritual health follows the same rule against its max attribute, capped so the
            // request at most brings it down to 1.
            if (TensuraEPCapability.getSpiritualHealth(player) > 1){
                double maxSHP = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                TensuraDamageHelper.directSpiritualHurt(player, player, (float) Math.min(maxSHP * 0.1, TensuraEPCapability.getSpiritualHealth(player) - 1));
            }
        }
        return true;
    }

    @Override
    public void onDamagingEntity(LivingEntity attacker, LivingIncomingDamageEvent e) {
        MobEffectInstance instance = attacker.getEffect(NightmareMobEffects.ARROGANCE);
        if (instance != null) {
            // The new duration is the larger of current + 60 and 600: 100 remaining becomes 600,
            // and 700 becomes 760. The source player, amplifier and display flags are carried over
            // when reapplying.
            int duration = Math.max(instance.getDuration()+60,600);
            Player source = TensuraEffectsCompat.getEffectSource(attacker, this);
            LegacySkillHelper.checkThenAddEffectSource(
                    attacker, source, this, duration, instance.getAmplifier(), instance.isAmbient(),
                    instance.isVisible(), instance.showIcon(), true);
        }
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        return Collections.emptyList();
    }

    /**
     * Excludes the mob itself, dead entities, creative or spectator players, and allies at
     * amplifier 0; from amplifier 1 upward, allies are valid targets.
     */
    private boolean targetFilter(Mob mob, LivingEntity target, int level) {
        if (mob == target) {
            return false;
        } else if (!target.isAlive()) {
            return false;
        } else if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        } else if (target.isAlliedTo(mob) && level < 1) {
            return false;
        }
        return true;
    }

}
