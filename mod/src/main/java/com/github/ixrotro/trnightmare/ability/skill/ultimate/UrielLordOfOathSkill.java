/*
 * An ultimate skill with three pressed modes: imprison one looked-at target, raise or dismiss a
 * barrier on yourself or an ally, or imprison every eligible entity nearby. Toggling it on adds
 * law degradation, and while toggled each tick it cleanses the holder and a looked-at subordinate.
 * Barrier state lives only in MULTILAYER_BARRIER attribute modifiers: castUniversalBarrier creates
 * them and onTakenDamage spends the self one. Prison state flows from applyPrison, which stores
 * target UUID and end time in the caster's skill NBT, to tickPrisons, which drains those targets
 * each server tick for player owners.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class UrielLordOfOathSkill extends UltimateSkill {

    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    /**
     * Returns the same UrielOath config section that cfg() reads.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielOath;
    }

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/uriel_oath.png");

    /**
     * Modifier id for the law degradation added on toggle-on; onToggleOff and onForgetSkill remove
     * it by this id.
     */
    private static final ResourceLocation LAW_URIEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "uriel_law");
    /**
     * Used on two different attributes, SPACE_BOOST and LAW_DEGRADATION. Because the attributes
     * differ, the ids don't collide, and the mastered law bonus survives toggle-off, which only
     * removes LAW_URIEL.
     */
    private static final ResourceLocation SPATIAL_URIEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "uriel_spatial_boost");
    /**
     * Barrier modifier ids: the self id is used when the barrier target is the caster, and the
     * ally id when it is another entity.
     */
    private static final ResourceLocation BARRIER_SELF_URIEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "uriel_multilayer_self");
    private static final ResourceLocation BARRIER_ALLY_URIEL = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "uriel_multilayer_ally");

    /**
     * NBT key on the skill instance for a list of compounds, each holding "Target" (UUID) and
     * "End" (absolute game time in ticks).
     */
    private static final String TAG_PRISONS = "UrielPrisons";

    public UrielLordOfOathSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Reads the registry on each call, so every use sees the current config values.
     */
    private NightmareUltSkillConfig.UrielOath cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).UrielOath;
    }

    @Override public ResourceLocation getSkillIcon() { return ICON; }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override public int getModes(ManasSkillInstance instance) { return 3; }

    /**
     * Cycles 0→1→2→0; with shift it runs backwards and wraps, e.g. 0→2 and 1→0.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean isShiftDown) {
        if (isShiftDown) {
            return currentMode == 0 ? 2 : currentMode - 1;
        }
        return currentMode == 2 ? 0 : currentMode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "trnightmare.uriel.imprison";
            case 1 -> "trnightmare.uriel.universal_barrier";
            case 2 -> "trnightmare.uriel.insulated_prison";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * The law power is chosen once, at toggle time, from max EP. An entity that crosses
     * lawPowerHighEpThreshold later keeps the old amount until it toggles off and on again.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        double maxEp = EnergyHelper.getMaxEP(entity);
        double lawPower = maxEp >= cfg().lawPowerHighEpThreshold
                ? cfg().lawPowerHighEp
                : cfg().lawPower;
        AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_URIEL,
                lawPower, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_URIEL);
    }

    /**
     * Returns false only when the incoming effect is Infinite Imprisonment, and true for every
     * other effect.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity effectSource, Changeable<MobEffectInstance> effect) {
        return !effect.get().getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Re-checked every tick, so gaining either spatial skill drops this skill's space boost on
        // the next tick, and losing both restores it.
        boolean hasSpatialStackingSkill = SkillUtils.hasSkill(entity, ExtraSkills.SPATIAL_DOMINATION.get())
                || SkillUtils.hasSkill(entity, ExtraSkills.SPATIAL_MANIPULATION.get());
        if (!hasSpatialStackingSkill) {
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.SPACE_BOOST, SPATIAL_URIEL,
                    cfg().spaceBoost, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        } else {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.SPACE_BOOST, SPATIAL_URIEL);
        }

        // Bonus law degradation is present only while the skill is mastered and max EP reaches
        // masteredLawPowerThreshold; it is re-evaluated each tick, so falling below the threshold
        // removes it.
        if (instance.isMastered(entity) && EnergyHelper.getMaxEP(entity) >= cfg().masteredLawPowerThreshold) {
            AttributeHelper.addPermanentAttribute(entity, TensuraAttributes.LAW_DEGRADATION, SPATIAL_URIEL,
                    cfg().masteredLawPower, AttributeModifier.Operation.ADD_VALUE);
        } else {
            AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, SPATIAL_URIEL);
        }

        if (instance.isToggled()) {
            cleanseHomeostasis(entity);

            // Subordinates are cleansed only while they are under the crosshair within 8 blocks;
            // nothing else is cleansed besides the owner.
            LivingEntity looked = ObjectSelectionHelper.getTargetingEntity(entity, 8.0, false);
            if (looked != null && looked.isAlive() && SubordinateHelper.isSubordinate(looked, entity)) {
                cleanseHomeostasis(looked);
            }
        }

        // Prison records are written only for ServerPlayer casters in applyPrison, so only players
        // need to drain them.
        if (!entity.level().isClientSide && entity instanceof ServerPlayer sp) {
            tickPrisons(instance, sp);
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, LAW_URIEL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.LAW_DEGRADATION, SPATIAL_URIEL);
        AttributeHelper.removeAttribute(entity, TensuraAttributes.SPACE_BOOST, SPATIAL_URIEL);
        // Both barrier ids are cleared from this entity's own MULTILAYER_BARRIER attribute.
        AttributeInstance barrier = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier != null) {
            barrier.removeModifier(BARRIER_SELF_URIEL);
            barrier.removeModifier(BARRIER_ALLY_URIEL);
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Any mode outside 0–2 does nothing.
        switch (mode) {
            case 0 -> castImprison(instance, entity);
            case 1 -> castUniversalBarrier(instance, entity, false, cfg().barrierCooldown);
            case 2 -> castInsulatedPrison(instance, entity);
        }
    }

    /**
     * Returns true when damage should still land, possibly reduced through amount, and false when
     * the self barrier absorbed all of it. Example: 30 barrier points and 50 incoming absorbs 30,
     * drains 30 × barrierMpPerDamage magicules, removes the modifier and lets 20 through. With 10
     * incoming, 20 points are re-added and false is returned.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 DamageSource damageSource, Changeable<Float> amount) {
        AttributeInstance barrier = owner.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return true;
        AttributeModifier m = barrier.getModifier(BARRIER_SELF_URIEL);
        // With no barrier up, raise one automatically unless the barrier mode is cooling down
        if (m == null || m.amount() <= 0) {
            // Cooldown slot 1 is the barrier mode's slot. The auto-raised barrier is forced onto
            // the owner and sets a 120-second cooldown, not barrierCooldown.
            if (instance.onCoolDown(1)) return true;
            castUniversalBarrier(instance, owner, true, 120);
            // Re-read because castUniversalBarrier may have returned without adding anything, for
            // example when the attribute is missing on the target.
            m = barrier.getModifier(BARRIER_SELF_URIEL);
            if (m == null || m.amount() <= 0) return true;
        }

        float incoming = amount.get();
        double points = m.amount();
        if (points <= 0 || incoming <= 0) return true;

        // The barrier absorbs damage up to its remaining points, paid for with magicules
        float absorbed = (float) Math.min(points, incoming);
        EnergyHelper.drainEnergy(owner, null, absorbed * cfg().barrierMpPerDamage, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        double left = Math.max(0.0, points - absorbed);
        // The old modifier is removed and a new one added with the remainder, since a modifier's
        // amount can't be changed in place.
        barrier.removeModifier(BARRIER_SELF_URIEL);
        if (left > 0.0) {
            barrier.addOrReplacePermanentModifier(new AttributeModifier(BARRIER_SELF_URIEL, left, AttributeModifier.Operation.ADD_VALUE));
        }

        // Partial absorption passes only the excess through; otherwise the hit is fully blocked.
        if (incoming > absorbed) {
            amount.set(incoming - absorbed);
            return true;
        }
        return false;
    }

    private void castImprison(ManasSkillInstance instance, LivingEntity caster) {
        // Picks the entity in the caster's line of sight within 12 blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class, caster, 12.0, 0.75, false, true, false);
        // One failure cooldown covers every failed path: no target, an immune target, or too few
        // magicules. It is 5 seconds once mastered and 10 before.
        int failCd = instance.isMastered(caster) ? 5 : 10;
        if (target == null || !target.isAlive()) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            instance.setCoolDown(failCd, 0);
            return;
        }
        // Invulnerable players and holders of either Uriel skill are refused before any
        // magicules are spent.
        if ((target instanceof Player p && p.getAbilities().invulnerable)
                || hasInfiniteImprisonmentImmunity(target)) {
            instance.setCoolDown(failCd, 0);
            return;
        }
        // Any failure to drain imprisonCost stops the cast before any effect is applied.
        if (!EnergyHelper.drainEnergy(caster, null, cfg().imprisonCost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            instance.setCoolDown(failCd, 0);
            return;
        }
        // Config durations are in seconds; ×20 converts them to ticks, e.g. 30 s → 600 ticks.
        int durationTicks = (instance.isMastered(caster)
                ? cfg().imprisonDurationMastered
                : cfg().imprisonDuration) * 20;
        applyPrison(caster, target, durationTicks, 0);
        instance.setCoolDown(cfg().imprisonCooldown, 0);
    }

    /**
     * Non-forced cast with the configured barrier cooldown, equivalent to what onPressed does for
     * mode 1.
     */
    private void castUniversalBarrier(ManasSkillInstance instance, LivingEntity caster) {
        castUniversalBarrier(instance, caster, false, cfg().barrierCooldown);
    }

    private void castUniversalBarrier(ManasSkillInstance instance, LivingEntity caster, boolean forceSelf, int cooldownSeconds) {
        // Sneaking aims at the entity looked at within 8 blocks, and the cast quietly ends if
        // there is none; otherwise the target is the caster.
        LivingEntity target = forceSelf ? caster
                : (caster.isShiftKeyDown() ? ObjectSelectionHelper.getTargetingEntity(caster, 8.0, false) : caster);
        if (target == null) return;
        if (target != caster && !SubordinateHelper.isAlly(caster, target)) {
            caster.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }
        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (barrier == null) return;
        ResourceLocation modifierId = (target == caster) ? BARRIER_SELF_URIEL : BARRIER_ALLY_URIEL;
        AttributeModifier existing = barrier.getModifier(modifierId);
        // Casting again on an active barrier dismisses it
        if (existing != null && existing.amount() > 0) {
            barrier.removeModifier(modifierId);
            target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        // Barrier points scale with the target's max health, e.g. 40 max health × a multiplier of
        // 0.5 gives 20 points.
        double points = target == caster
                ? target.getMaxHealth() * cfg().barrierSelfMultiplier
                : target.getMaxHealth() * cfg().barrierAllyMultiplier;
        barrier.addOrReplacePermanentModifier(new AttributeModifier(
                modifierId, points, AttributeModifier.Operation.ADD_VALUE));
        // The cooldown is placed on slot 1 only after a barrier is actually raised.
        instance.setCoolDown(cooldownSeconds, 1);
    }

    private void castInsulatedPrison(ManasSkillInstance instance, LivingEntity caster) {
        // The box is the caster's bounding box grown by 60 blocks on every side. It excludes
        // allies, subordinate allies, invulnerable players, entities already imprisoned and
        // holders of either Uriel skill.
        List<LivingEntity> targets = caster.level().getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(60.0),
                e -> !e.is(caster) && e.isAlive() && !e.isAlliedTo(caster)
                        && !(e instanceof Player p
                        && p.getAbilities().invulnerable)
                        && !SubordinateHelper.isAlly(caster, e)
                        && !e.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))
                        && !hasInfiniteImprisonmentImmunity(e));
        // Each target adds 30% of its own max EP to the base cost. For example, a base of 1000
        // with targets at 2000 and 500 max EP costs 1000 + 600 + 150 = 1750.
        double cost = cfg().insulatedPrisonCost + targets.stream().mapToDouble(e -> EnergyHelper.getMaxEP(e) * 0.3).sum();
        // If the drain fails, no cooldown is set. With no targets, only the base cost is drained
        // and the fail cooldown follows.
        if (!EnergyHelper.drainEnergy(caster, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) return;
        int durationTicks = (instance.isMastered(caster)
                ? cfg().insulatedPrisonDurationMastered
                : cfg().insulatedPrisonDuration) * 20;
        int count = 0;
        for (LivingEntity e : targets) {
            applyPrison(caster, e, durationTicks, 2);
            count++;
        }
        if (count > 0) {
            instance.setCoolDown(cfg().insulatedPrisonCooldown, 2);
        } else {
            instance.setCoolDown(cfg().insulatedPrisonFailCooldown, 2);
        }
    }

    /**
     * Immunity requires fully holding either this skill or the Lord of Vow skill, and it is
     * checked before any cost is paid.
     */
    private static boolean hasInfiniteImprisonmentImmunity(LivingEntity entity) {
        return SkillUtils.hasSkillFully(entity, UltimateSkills.URIEL_LORD_OF_OATH.get())
                || SkillUtils.hasSkillFully(entity, UltimateSkills.URIEL_LORD_OF_VOW.get());
    }

    private void applyPrison(LivingEntity caster, LivingEntity target, int durationTicks, int mode) {
        // The trailing false flags make the effect non-ambient, with no particles and no icon; the
        // visual cue comes from the particles spawned below.
        MobEffectInstance prison = new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT), durationTicks, 0, false, false, false);
        // The mode is passed with the effect so the source records which cast applied it: 0 for
        // single imprison, 2 for the area prison.
        TensuraMobEffect.addEffect(target, prison, caster, this, mode);
        TensuraDamageHelper.markHurt(target, caster);
        TensuraMobEffect.addEffect(target, new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), durationTicks, 0, false, false, false), caster, this, mode);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.EXPLOSION, 1.0);
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // Remember the prisoner so its energy can be drained while the prison lasts
        if (caster instanceof ServerPlayer sp) {
            // The record goes into the caster's own instance looked up through SkillAPI, because
            // this method receives no instance. Entries aren't deduplicated, so imprisoning the
            // same target twice stores two records.
            ManasSkillInstance inst = SkillAPI.getSkillsFrom(sp).getSkill(this).orElse(null);
            if (inst != null) {
                // Type 10 is the NBT compound type; the list is re-put after appending so a
                // freshly created list is stored too.
                ListTag prisons = inst.getOrCreateTag().contains(TAG_PRISONS)
                        ? inst.getOrCreateTag().getList(TAG_PRISONS, 10) : new ListTag();
                CompoundTag e = new CompoundTag();
                e.putUUID("Target", target.getUUID());
                e.putLong("End", sp.level().getGameTime() + durationTicks);
                prisons.add(e);
                inst.getOrCreateTag().put(TAG_PRISONS, prisons);
            }
        }
    }

    /**
     * Rebuilds the prison list each tick, keeping an entry only if it hasn't ended, its target is
     * loaded and alive, and it still has Infinite Imprisonment. Dropped entries never return, even
     * if the target reloads before "End".
     */
    private void tickPrisons(ManasSkillInstance instance, ServerPlayer owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_PRISONS)) return;
        ListTag prisons = tag.getList(TAG_PRISONS, 10);
        ListTag kept = new ListTag();
        long now = owner.level().getGameTime();

        for (int i = 0; i < prisons.size(); i++) {
            CompoundTag e = prisons.getCompound(i);
            long end = e.getLong("End");
            if (end <= now || !e.hasUUID("Target")) continue;
            Entity target = owner.serverLevel().getEntity(e.getUUID("Target"));
            if (!(target instanceof LivingEntity living && living.isAlive())) continue;
            if (!living.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT))) continue;

            // Drains imprisonDrainPerPulse × 10 magicules per kept entry on every tick this runs,
            // with the owner as the drain source.
            EnergyHelper.drainEnergy(living, owner, cfg().imprisonDrainPerPulse * 10.0, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
            kept.add(e);
        }

        tag.put(TAG_PRISONS, kept);
    }

    /**
     * The steps clear severance, cooked HP, law-affected effects and Magic Interference, then
     * strip every negative attribute modifier.
     */
    private void cleanseHomeostasis(LivingEntity target) {
        EffectStorage.clearSeverance(target);
        CookSkill.removeCookedHP(target);
        TensuraMobEffect.removePredicateEffect(target, getCleansingEffect());
        removeNegativeAttributeModifiers(target);
    }

    private void removeNegativeAttributeModifiers(LivingEntity target) {
        // Scale is skipped, so shrinking or growing modifiers with negative amounts survive the
        // cleanse.
        ResourceLocation scaleId = Attributes.SCALE.unwrapKey().orElseThrow().location();
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            ResourceLocation attributeId = BuiltInRegistries.ATTRIBUTE.getKey(attribute);
            if (attributeId == null || attributeId.equals(scaleId)) continue;
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            AttributeInstance inst = target.getAttribute(holder);
            if (inst == null) continue;
            // The loop iterates over a copy because removing modifiers while walking the live
            // collection would modify it mid-iteration.
            for (AttributeModifier modifier : new ArrayList<>(inst.getModifiers())) {
                // Any negative modifier is removed whatever its source, including modifiers added
                // by other skills or effects.
                if (modifier.amount() < 0) {
                    inst.removeModifier(modifier.id());
                }
            }
        }
    }

    /**
     * Matches Magic Interference, which applyPrison itself inflicts, plus every effect in the
     * law-manipulation tag.
     */
    private static Predicate<Holder<MobEffect>> getCleansingEffect() {
        TagKey<MobEffect> lawTag = TensuraTags.MobEffects.AFFECTED_BY_LAW_MANIPULATION;
        return effect -> effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE))
                || effect.is(lawTag);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The base cost for the mode is passed through the ego ultimate cost adjustment before it
        // is charged.
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, super.getMagiculeCost(entity, instance, mode));
    }
}
