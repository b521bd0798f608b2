/*
 * An ultimate skill that, while toggled, cancels poison and cuts natural-effect damage, multiplies
 * physical, spiritual, fire and spatial damage taken by four, wears down attacker and target gear,
 * and grants a list of effect immunities. A key press flips armor, attack damage and movement
 * speed boosts scaled by the user's EP, all under one shared modifier id that onPressed,
 * onToggleOff and canTick look up. For players, each onTakenDamage call also adds the final damage
 * to a 60-second tally in the skill instance tag. Once the tally, EP, required skills and consumed
 * essence counts all meet their thresholds, Survivor and Berserker are forgotten and the essence
 * costs are taken off the usage stats.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import org.jetbrains.annotations.NotNull;

public class VehementSkill extends Skill {
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/vehement.png");
    }

    public VehementSkill() {
        super(SkillType.ULTIMATE);
    }
    /**
     * Presence of a modifier with this id on an attribute is what marks that boost as active, so
     * adding and removing always go through this same id.
     */
    public static final ResourceLocation VEHEMENT_BERSERKER_ATTR = ResourceLocation.fromNamespaceAndPath("trnightmare", "vehement_berserker");
    /**
     * Held on the skill object, not in the instance tag; set on toggle on and cleared in
     * onToggleOff only when a weak instant regeneration effect is removed.
     */
    private boolean isVehementBoosted = false;
    /**
     * Set to the evolving player's UUID when evolution succeeds in onTakenDamage.
     */
    private UUID skillOwner = null;
    private boolean messageSent = false;

    /**
     * Returns false whenever the ULTIMATED_SKILLS gamerule is off; otherwise true only if the
     * player holds both Survivor and Berserker and both are mastered, since a missing skill maps
     * to false through orElse. The newEP argument is not read.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        var survivorSKill = ManasSkillRegistryCompat.get(UniqueSkills.SURVIVOR.getId());
        var berserkerSkill = ManasSkillRegistryCompat.get(UniqueSkills.BERSERKER.getId());

        return storage.getSkill(survivorSKill).map(instance -> instance.isMastered(entity)).orElse(false) &&
                storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    /**
     * Fixed at 9.5 million EP, well above the 2.5 million EP that the damage-driven evolution path
     * in onTakenDamage checks.
     */
    public double getObtainingEpCost(){
        return 9500000;
    }
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity){return true;}

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            // When the attacker bypasses nullification, the poison and natural-effect reductions
            // are skipped, but the fourfold multiplier below still applies.
            if (!this.isNullificationBypass(source)) {
                if (TensuraDamageHelper.isPoison(source)) {
                    amount.set(0.0F);
                }

                // Large natural-effect hits are halved and small ones cancelled: with 20 health, a
                // 12 damage hit exceeds 10 and becomes 6, while an 8 damage hit becomes 0.
                if (TensuraDamageHelper.isNaturalEffects(source) && !this.isResistanceBypass(source)) {
                    if (amount.get() > entity.getHealth() / 2.0F) {
                        amount.set(amount.get() / 2.0F);
                    } else {
                        amount.set(0.0F);
                    }
                }
            }
            // Runs after the reductions above, so poison already set to 0 stays 0; otherwise a 10
            // damage physical hit becomes 40.
            if (TensuraDamageHelper.isPhysicalAttack(source) || TensuraDamageHelper.isSpiritual(source) || TensuraDamageHelper.isFireDamage(source) || TensuraDamageHelper.isSpatialDamage(source)) {
                amount.set(amount.get() * 4);

                // Gear wear only happens while the skill sits in a slot; the attacker's main-hand
                // item loses 25 durability per qualifying hit.
                if (isInSlot(entity)) {
                    Entity attacker = source.getEntity();
                    if (attacker instanceof LivingEntity livingEntity) {
                        livingEntity.getMainHandItem().hurtAndBreak(25, livingEntity, EquipmentSlot.MAINHAND);
                    }
                }
            }
        }

        // Evolution tracking runs for any player whether or not the skill is toggled, and uses the
        // amount as changed above.
        if (entity instanceof Player player) {
            net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();

            // ==============================================
            // 1. Damage taken is accumulated in the skill instance tag over a 60-second window.
            long currentTime = player.level().getGameTime();
            long firstHitTime = tag.getLong("vehement_first_hit_time");
            float accumulatedDamage = tag.getFloat("vehement_accumulated_damage");

            // A stored time of 0 means no window is open yet; a window also restarts once more
            // than 1200 ticks have passed, e.g. first hit at tick 1000 and a new hit at 2300 gives
            // 1300, so the tally resets.
            if (currentTime - firstHitTime > 20 * 60 || firstHitTime == 0) {
                tag.putLong("vehement_first_hit_time", currentTime);
                accumulatedDamage = 0.0F;
            }

            // Counts damage after the multiplier, so a 10 damage physical hit adds 40 toward the
            // 25000 threshold.
            accumulatedDamage += amount.get();
            tag.putFloat("vehement_accumulated_damage", accumulatedDamage);

            // 检查伤害是否达标
            boolean enoughDamage = accumulatedDamage >= 25000.0F;

            // Check EP
            double currentEP = TensuraEPCapability.getEP(player);
            boolean enoughEP = currentEP >= 2500000.0D; // 2.5M

            SkillStorage storage = SkillAPI.getSkillsFrom(player);

            Skill survivor = UniqueSkills.SURVIVOR.get();
            Skill berserker = UniqueSkills.BERSERKER.get();

            List<io.github.manasmods.tensura.ability.TensuraSkill> requiredSkills = List.of(survivor, berserker);
            boolean hasRequiredSkills = TRNHelper.ultimateEvolution(player, requiredSkills);

            // 检查是否已进化
            boolean alreadyEvolved = SkillUtils.hasSkillFully(player, this);

            // ==============================================
            // 2. 检查消耗品数量是否达标
            int soulUsed = 0;
            // These stay 0 outside a server player, so the essence check there can pass only if
            // every configured cost is 0 or less.
            int elderUsed = 0;
            int lifeUsed = 0;

            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // 从统计数据中提取玩家使用过的物品总数
                soulUsed = serverPlayer.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.SOUL_ESSENCE.get()));
                elderUsed = serverPlayer.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.ELDER_ESSENCE.get()));
                lifeUsed = serverPlayer.getStats().getValue(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.LIFE_ESSENCE.get()));
            }

            // Costs are read from config on every call, so config changes apply to the next hit.
            int soulCost = com.github.ixrotro.trnightmare.config.NightmareUltimateConfig.INSTANCE.VehementSoulCost.get();
            int elderCost = com.github.ixrotro.trnightmare.config.NightmareUltimateConfig.INSTANCE.VehementElderCost.get();
            int lifeCost = com.github.ixrotro.trnightmare.config.NightmareUltimateConfig.INSTANCE.VehementLifeCost.get();

            // All three essence totals must reach their costs.
            boolean hasEssences = soulUsed >= soulCost && elderUsed >= elderCost && lifeUsed >= lifeCost;

            // ==============================================
            // 3. 满足条件后执行进化并回收非持久化记录
            if (enoughDamage && enoughEP && hasRequiredSkills && hasEssences && !alreadyEvolved) {

                // 重置暂时性的伤害数据
                tag.putFloat("vehement_accumulated_damage", 0.0F);
                // Writing 0 makes the next hit open a fresh window through the firstHitTime == 0
                // case.
                tag.putLong("vehement_first_hit_time", 0L);

                // Each source skill is forgotten only if present in storage.
                storage.getSkill(survivor).ifPresent(storage::forgetSkill);
                storage.getSkill(berserker).ifPresent(storage::forgetSkill);

                // 执行进化后扣除/重置消耗品的统计记录
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    // 覆盖（减去）所需的消耗数值
                    serverPlayer.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.SOUL_ESSENCE.get()), -soulCost);
                    // Awarding the negative cost lowers each usage stat, so the same consumed
                    // essences cannot count toward another evolution.
                    serverPlayer.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.ELDER_ESSENCE.get()), -elderCost);
                    serverPlayer.awardStat(net.minecraft.stats.Stats.ITEM_USED.get(com.github.ixrotro.trnightmare.registry.NightmareMobDrops.LIFE_ESSENCE.get()), -lifeCost);
                }

                player.displayClientMessage(net.minecraft.network.chat.Component.translatable("trnightmare.skill.evolution_success").withStyle(net.minecraft.ChatFormatting.GOLD), false);
                skillOwner=player.getUUID();
                messageSent=false;
            }
        }
        // Returns true on every path, whether or not damage was changed or evolution happened.
        return true;
    }
    @Override
    public void onTick(ManasSkillInstance instance,LivingEntity entity){
        if(entity instanceof Player){
            CompoundTag tag = instance.getOrCreateTag();

            // The counter lives in the instance tag and starts at 0, so mastery is added on the
            // first tick and then on every sixth tick after it.
            int time = tag.getInt("activatedTimes");
            if (time % 6 == 0) {
                addMasteryPoint(instance, entity);
            }

            tag.putInt("activatedTimes", time + 1);

            // Refreshed on each tick for players: level 4 Costless for 240 ticks, with the
            // ambient, particle and icon flags all false.
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 240, 4, false, false, false));
        }
            // Particles are spawned for any living entity, not only players.
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
    }
    @Override
    public void onToggleOn(ManasSkillInstance instance,LivingEntity entity){
        // Clears Chill and any abnormal-condition immunity effect the entity already has when the
        // skill is switched on.
        LegacySkillHelper.removePredicateEffect(entity,effect -> effect == TensuraMobEffects.CHILL.get() || TensuraResistCompat.isAbnormalImmunityEffect(effect));
        isVehementBoosted=true;
    }
    @Override
    public void onToggleOff(ManasSkillInstance instance,LivingEntity entity){
        // Only an instant regeneration effect at amplifier 0 is removed; stronger ones stay and
        // leave the boosted flag set.
        MobEffectInstance effectInstance = entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        if (effectInstance != null) {
            if (effectInstance.getAmplifier() < 1) {
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
                isVehementBoosted = false;
            }
        }
        // Each boost is removed only if its modifier exists, so toggling off with no boosts active
        // changes nothing.
        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if(damage!=null){
            if(damage.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                damage.removeModifier(VEHEMENT_BERSERKER_ATTR);
            }
        }


        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if(speed!=null){
            if(speed.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                speed.removeModifier(VEHEMENT_BERSERKER_ATTR);
            }
        }

        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if(armor!=null){
            if(armor.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                armor.removeModifier(VEHEMENT_BERSERKER_ATTR);
                // The deactivation sound is tied to the armor modifier only.
                entity.level().playSound(null,entity.getX(),entity.getY(),entity.getZ(),SoundEvents.BEACON_DEACTIVATE,SoundSource.PLAYERS,1,1);
            }
        }
    }
    @Override
    public void onPressed(ManasSkillInstance instance,LivingEntity entity,int keyNumber,int mode){
        // EP is read once and shared by all three boost formulas.
        double EP = TensuraEPCapability.getEP(entity);

        AttributeInstance armor = entity.getAttribute(Attributes.ARMOR);
        if(armor!=null){
            // Each of the three attributes checks its own modifier separately: present means
            // remove, absent means add.
            if(armor.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                armor.removeModifier(VEHEMENT_BERSERKER_ATTR);
                entity.level().playSound(null,entity.getX(),entity.getY(),entity.getZ(),SoundEvents.BEACON_DEACTIVATE,SoundSource.PLAYERS,1,1);
            }else{
                // Mastery, the 10 cooldown, sounds and particles are all tied to adding the armor
                // boost; e.g. EP 2,000,000 adds 200 armor.
                armor.addPermanentModifier(new AttributeModifier(VEHEMENT_BERSERKER_ATTR,getArmor(EP),AttributeModifier.Operation.ADD_VALUE));
                addMasteryPoint(instance,entity);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                entity.level().playSound(null,entity.getX(),entity.getY(),entity.getZ(),SoundEvents.BEACON_ACTIVATE,SoundSource.PLAYERS,1,1);
                entity.level().playSound(null, entity.getX(),entity.getY(),entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.SOLAR_FLASH.get(),2.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),3.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),2.0);
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions)TensuraParticleTypes.PURPLE_LIGHTNING_SPARK.get(), entity.getX(), entity.getY()+ entity.getBbHeight() / 2.0F, entity.getZ(),100, 0.08, 0.08, 0.08, 0.2, true);
            }
        }


        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if(damage!=null){
            if(damage.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                damage.removeModifier(VEHEMENT_BERSERKER_ATTR);
            }else{
                // Mastery doubles the boost: EP 1,000,000 gives 100 + 50 = 150 attack, or 300 once
                // mastered.
                double attackBoost = instance.isMastered(entity) ? getAttack(EP) * 2.0 : getAttack(EP);
                damage.addPermanentModifier(new AttributeModifier(VEHEMENT_BERSERKER_ATTR,attackBoost,AttributeModifier.Operation.ADD_VALUE));
            }
        }

        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if(speed!=null){
            if(speed.getModifier(VEHEMENT_BERSERKER_ATTR)!=null){
                speed.removeModifier(VEHEMENT_BERSERKER_ATTR);
            }else{
                // The speed value is divided by 100 before use: EP 500,000 gives 20, so 0.2
                // movement speed is added.
                speed.addPermanentModifier(new AttributeModifier(VEHEMENT_BERSERKER_ATTR,getSpeed(EP)/100,AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }
    /**
     * Returns true only while the attack damage boost modifier is present.
     */
    public boolean canTick(ManasSkillInstance instance,LivingEntity entity){
        AttributeInstance damage = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        return (damage!=null && damage.getModifier(VEHEMENT_BERSERKER_ATTR)!=null);
    }
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Durability damage to the target only happens while the skill is in a slot.
        if (!isInSlot(entity)) return true;

        // Only direct physical hits by the user count, not hits passed through another entity.
        if (source.getDirectEntity() == entity && TensuraDamageHelper.isPhysicalAttack(source)) {
            // The amount is divided by 4 and truncated, with a floor of 1: 30 damage gives 7, and
            // 2 damage gives 1.
            int durabilityBreak = (int) Math.max(1, amount.get() / 4.0F);

            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Hand slots are skipped unless they hold a shield, so armor pieces and held
                // shields are damaged.
                if (slot.getType().equals(EquipmentSlot.Type.HAND) && !(target.getItemBySlot(slot).getItem() instanceof ShieldItem)) {
                    continue;
                }
                ItemStack slotStack = target.getItemBySlot(slot);

                slotStack.hurtAndBreak(durabilityBreak, target, slot);
            }
        }
        return true;
    }
    /**
     * Empty when the skill is not toggled; otherwise the abnormal-condition immunity holders plus
     * ten listed effects.
     */
    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        if (!instance.isToggled()) return list;

        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());

        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
        return list;
    }

    /**
     * True when a living attacker has Anti Skill in a slot, or when the source is a Tensura damage
     * source with a resistance bypass level above 2; any other attacker, or none, gives false.
     */
    public boolean isNullificationBypass(DamageSource damageSource) {
        Entity source = damageSource.getEntity();
        if (source instanceof LivingEntity) {
            LivingEntity entity = (LivingEntity)source;
            if (TensuraSkillCompat.isSkillInSlot(entity, UniqueSkills.ANTI_SKILL.get())) {
                return true;
            } else if (damageSource instanceof TensuraDamageSource) {
                TensuraDamageSource tSource = (TensuraDamageSource)damageSource;
                return tSource.tensura$getResistanceBypassLevel() > 2.0F;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when a living attacker's Tensura damage source has a bypass level above 1, or when the
     * attacker is reducing resistances; any other attacker, or none, gives false.
     */
    public boolean isResistanceBypass(DamageSource damageSource) {
        Entity source = damageSource.getEntity();
        if (source instanceof LivingEntity) {
            LivingEntity entity = (LivingEntity)source;
            if (damageSource instanceof TensuraDamageSource tSource && tSource.tensura$getResistanceBypassLevel() > 1.0F) {
                return true;
            } else {
                return LegacySkillHelper.reducingResistances(entity);
            }
        } else {
            return false;
        }
    }
    /**
     * Armor grows linearly as EP / 10000, e.g. 2,000,000 EP gives 200, and is fixed at 500 from
     * 5,000,000 EP upward.
     */
    public static double getArmor(double EP){
        if(EP>=5000000){
            return 500;
        }else{
            return EP/10000;
        }
    }

    /**
     * Attack is 100 up to 40,000 EP and then 100 + EP / 20000, capped at 250 by Math.min from
     * 3,000,000 EP, e.g. 1,000,000 EP gives 150.
     */
    public static double getAttack(double EP){
        if(EP<=40000){
            return 100;
        }else if(EP>=5000000){
            return 250;
        }else{
            return Math.min(250, 100+(EP/20000));
        }
    }

    /**
     * Speed is EP / 25000 below 2,000,000 EP, e.g. 500,000 gives 20, and a flat 40 from 2,000,000
     * EP upward.
     */
    public static double getSpeed(double EP){
        if(EP>=2000000){
            return 40;
        }else{
            return EP/25000;
        }
    }
}
