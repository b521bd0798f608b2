/*
 * Implements a Tensura effect with two audiences. The player recorded as its source gets all four
 * registered modifiers in full. Any other affected entity gets only those not on f_22284_ or
 * f_22278_, with the f_22281_ amount cut to a twentieth. Whenever the remaining duration is a
 * multiple of 20, the tick hook either makes an untargeted Mob pick a nearby target or, during a
 * player's last 200 ticks, lowers health and spiritual health toward 1. Hurting something through
 * DamageAction lengthens the effect and records its source again.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.effect.template.DamageAction;
import com.github.manasmods.tensura.effect.template.TensuraMobEffect;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ArroganceEffect extends TensuraMobEffect implements DamageAction {

    /**
     * One UUID string is shared by all four modifiers; each sits on a different attribute.
     */
    protected static final String BLESS = "f3c3e634-6bfe-11ee-b962-0242ac120002";
    public ArroganceEffect(MobEffectCategory category, int color) {
        super(category, color);
        this.m_19472_(Attributes.f_22284_, BLESS, 10.0D, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22281_, BLESS, 60.0D, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22283_, BLESS, 0.3D, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22278_, BLESS, 0.2D, AttributeModifier.Operation.ADDITION);

    }

    @Override
    public void m_6385_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
        //get player
        Player source = TensuraEffectsCapability.getEffectSource(livingEntity, this);
        //if livingEntity equals source
        if (livingEntity.equals(source)) {
            // The source keeps the parent class's plain modifier handling.
            super.m_6385_(livingEntity, attributeMap, amplifier);
        } else {
            // Other entities get the bonuses except armor and knockback resistance, with attack damage reduced
            if (source == null) {
                // With no recorded source, an entity that is not the source gets no modifiers at
                // all.
                return;
            }

            for(Map.Entry<Attribute, AttributeModifier> entry : this.m_19485_().entrySet()) {
                AttributeInstance attributeinstance = attributeMap.m_22146_((Attribute)entry.getKey());//AttributeInstance
                //if not null and is neither armor nor knockback resistance
                if (attributeinstance != null &&
                        attributeinstance.m_22099_() != Attributes.f_22284_ &&
                        attributeinstance.m_22099_() != Attributes.f_22278_) {
                    AttributeModifier modifier = entry.getValue();//AttributeModifier

                    // Any modifier already present is removed before the recomputed one is added,
                    // so reapplying at a new amplifier replaces it instead of stacking.
                    attributeinstance.m_22130_(modifier);
                    double amount = this.m_7048_(amplifier, modifier);
                    if (attributeinstance.m_22099_() == Attributes.f_22281_) {
                        // If m_7048_ returns 60 for the f_22281_ modifier, the other entity gets
                        // 3.
                        amount = amount / 20;
                    }

                    // The new modifier keeps the registered UUID and operation; its name joins
                    // m_19481_ with the amplifier.
                    attributeinstance.m_22125_(new AttributeModifier(modifier.m_22209_(), this.m_19481_() + " " + amplifier, amount, modifier.m_22217_()));
                }
            }

        }
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        if(livingEntity instanceof Mob mob) {
            // A mob that already has a target, or that carries INSPIRATION, is left as it is.
            if (mob.m_5448_() != null) {
                return;
            }
            if (mob.m_21023_(TensuraMobEffects.INSPIRATION.get())) {
                return;
            }

            // Searches a box grown by 15 in every direction from the mob's bounds, keeping only
            // entities that pass targetFilter.
            List<LivingEntity> list = mob.m_9236_().m_6443_(LivingEntity.class, mob.m_20191_().m_82400_((double)15.0F), (candidate) -> this.targetFilter(mob, candidate, amplifier));
            if (list.isEmpty()) {
                return;
            }

            // The break means only the first candidate becomes the target, in whatever order
            // m_6443_ returned them.
            for(LivingEntity target : list) {
                mob.m_6710_(target);
                break;
            }
        } else if (livingEntity instanceof Player player) {
            // Players are hurt only when the instance exists and has 200 or fewer ticks left.
            MobEffectInstance instance = player.m_21124_(this);
            //if instance is null or instance remaining time is > 200
            if (instance == null || instance.m_19557_() > 200) {
                return;
            }
            //if living entity health is > 1 then player takes 10% damage, but keeps at least 1 health
            if (livingEntity.m_21223_() > 1.0F) {
                // Takes 10% of max health, but never more than health minus 1. For example, with
                // max 20 and health 1.5 the hit is min(2, 0.5) = 0.5.
                player.m_6469_(TensuraDamageSources.INSANITY, Math.min(player.m_21233_() * 0.1F, player.m_21223_() - 1.0F));
            }

            // The same rule applies to spiritual health, with the 10% taken from the
            // MAX_SPIRITUAL_HEALTH attribute.
            if (TensuraEPCapability.getSpiritualHealth(player) > 1.0D) {
                double maxSHP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
                DamageSourceHelper.directSpiritualHurt(player, player,
                        (float)Math.min(maxSHP * 0.1F, TensuraEPCapability.getSpiritualHealth(player) - 1.0D));
            }
        }
    }


    @Override
    public void onDamagingEntity(LivingEntity livingEntity, LivingHurtEvent livingHurtEvent) {
        MobEffectInstance instance = livingEntity.m_21124_(this);
        //if instance is null
        if (instance == null) {
            return;
        }
        //set duration to remaining time + 60, at least 600
        int duration = Math.max(instance.m_19557_() + 60, 600);
        Player source = TensuraEffectsCapability.getEffectSource(livingEntity, this);
        // Remaining 100 becomes 600, and remaining 700 becomes 760. The effect is re-added with
        // the old amplifier and instance flags and with the source read from the capability, which
        // may be null.
        SkillHelper.checkThenAddEffectSource(livingEntity, source, this, duration,
                instance.m_19564_(), instance.m_19571_(),
                instance.m_19572_(), instance.m_19575_(),
                true);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // m_6742_ runs whenever the duration is a multiple of 20, for example at 200, 180 and 160.
        return duration % 20 == 0;
    }

    public List<ItemStack> getCurativeItems() {
        // The empty list means no item cures the effect.
        return Collections.emptyList();
    }

    /**
     * Besides excluding the mob itself, dead entities, and players in creative or spectator mode,
     * amplifier 0 also spares the mob's allies, while 1 or more lets allies be chosen.
     */
    private boolean targetFilter(Mob mob, LivingEntity target, int level) {
        if (mob == target) {//if mob is same to target
            return false;
        } else if (!target.m_6084_()) {//true if target is not alive
            return false;
        } else {
            if (target instanceof Player player) {
                if (player.m_7500_() || player.m_5833_()) {//is creative player or spectator
                    return false;
                }
            }
            //true if target is not allied with mob or level is at least 1
            return !target.m_7307_(mob) || level >= 1;
        }
    }




}
