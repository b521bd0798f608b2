/*
 * A toggleable unique skill with three modes that spends the owner's magicules through
 * spendMagicule and applies its effects on the server side only. Mode 0 grants regeneration every
 * 100 ticks. Mode 1 gives nearby living entities an inspiration effect scaled by the owner's
 * magicule share. Mode 2 adds flat attack damage, speed and knockback modifiers while a boolean
 * tag on the skill instance is set; the toggle handlers and onPressed write that tag, and onTick
 * reads it to reapply the boost. Physical hits made while the skill is slotted are partly split
 * off as holy flame damage, and all tuning comes from cfg().
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;

public class ChangingStarSkill extends Skill {

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/whiteflame.png");

    /**
     * Fixed modifier ids let addOrReplaceAttribute and removeAttribute find this skill's own
     * modifiers, so repeated application replaces them instead of stacking.
     */
    private static final ResourceLocation DAMAGE_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_damage");
    private static final ResourceLocation SPEED_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_speed");
    private static final ResourceLocation KNOCKBACK_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_knockback");

    /**
     * Instance tag key shared by onToggleOn, onToggleOff, onPressed and onTick to record whether
     * the mode 2 boost is active.
     */
    private static final String TAG_AUGMENT = "changing_star_incandescent";

    /**
     * Default-constructed config used whenever the registry has no config or its changingStar
     * section is null.
     */
    private static final NightmareUniqueSkillConfig.ChangingStar FALLBACK = new NightmareUniqueSkillConfig.ChangingStar();

    public ChangingStarSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Re-reads the registry on every call, so each getter and handler sees the current config
     * values rather than a cached copy.
     */
    private static NightmareUniqueSkillConfig.ChangingStar cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root != null && root.changingStar != null) ? root.changingStar : FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? 2 : mode - 1;
        }
        return mode == 2 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.literal("Radiant Restoration");
            case 1 -> component = Component.literal("Aura of Inspiration");
            case 2 -> component = Component.literal("Incandescent Augment");
            // Any mode outside 0..2 gets an empty name.
            default -> component = Component.empty();
        }
        return component;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // The active mode chooses the handler below; nothing runs unless the instance is toggled
        // on.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        if (!instance.isToggled()) return;

        switch (mode) {
            case 0 -> handleRadiantRestoration(instance, entity);
            case 1 -> handleAuraOfInspiration(instance, entity);
            case 2 -> {
                // Reapplying every tick replaces the modifiers in place, so a change in mastery or
                // config shows up while the boost is active.
                if (instance.getOrCreateTag().getBoolean(TAG_AUGMENT)) {
                    applyIncandescentBoost(instance, entity);
                }
            }
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Modes 0 and 1 only record a flag here; their magicule costs are charged later by the
        // periodic tick handlers.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (mode) {
            case 0 -> instance.getOrCreateTag().putBoolean("changing_star_radiant_restoration", true);
            case 1 -> instance.getOrCreateTag().putBoolean("changing_star_aura_inspiration", true);
            case 2 -> {
                // Mode 2 charges its activation cost up front; if the owner cannot pay, the toggle
                // is switched back off before any tag or modifier is set.
                if (!spendMagicule(entity, cfg().incandescentActivationMagiculeCost)) {
                    instance.setToggled(false);
                    return;
                }
                instance.getOrCreateTag().putBoolean(TAG_AUGMENT, true);
                applyIncandescentBoost(instance, entity);
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Clears the state of whichever mode is active when the toggle goes off; for mode 2 that
        // means the flag and all three modifiers.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (mode) {
            case 0 -> instance.getOrCreateTag().putBoolean("changing_star_radiant_restoration", false);
            case 1 -> instance.getOrCreateTag().putBoolean("changing_star_aura_inspiration", false);
            case 2 -> {
                instance.getOrCreateTag().putBoolean(TAG_AUGMENT, false);
                removeIncandescentBoost(entity);
            }
        }
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Returning true in every path leaves the hit itself in place; only the amount may change.
        if (!isInSlot(owner, instance)) return true;

        // Part of a physical hit is converted into holy flame damage
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            // The value is the hit amount times the configured factor, so it is a half only when
            // that factor is 0.5; for example, 10 damage with factor 0.5 leaves the hit at 5.
            float halfDamage = amount.get() * (float) cfg().flameOfLongingConversion;
            amount.set(halfDamage);

            DamageSource holyFlame = TensuraDamageHelper.getAbilityDamageSource(
                    NightmareDamageTypes.HOLY_FLAME, owner, null
            );
            // The same reduced amount is then dealt again as a separate owner-attributed holy
            // flame hit, so with factor 0.5 the target takes 5 physical plus 5 holy flame.
            target.hurt(holyFlame, halfDamage);
        }

        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // The key press only acts in mode 2 and flips the augment flag on or off.
        if (mode != 2) return;
        boolean active = instance.getOrCreateTag().getBoolean(TAG_AUGMENT);
        // Pressing while the augment is active removes it without refunding the activation cost.
        if (active) {
            instance.getOrCreateTag().putBoolean(TAG_AUGMENT, false);
            removeIncandescentBoost(entity);
            return;
        }
        // Too few magicules makes the press do nothing, with no feedback.
        if (!spendMagicule(entity, cfg().incandescentActivationMagiculeCost)) return;
        instance.getOrCreateTag().putBoolean(TAG_AUGMENT, true);
        applyIncandescentBoost(instance, entity);
        if (entity.level() instanceof ServerLevel serverLevel) {
            // Thirty flame particles at eye height mark a successful activation.
            serverLevel.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getEyeY(), entity.getZ(), 30, 0.5, 0.5, 0.5, 0.05);
        }
    }

    private void handleRadiantRestoration(ManasSkillInstance instance, LivingEntity entity) {
        // Runs once every 100 ticks, when the entity's tick count is a multiple of 100.
        if (entity.tickCount % 100 != 0) return;

        double drain = cfg().radiantRestorationMagiculeCost;
        // Fire halves the drain and lava divides it by three; for example, a cost of 12 becomes 6
        // when on fire, and 2 when also in lava.
        if (entity.isOnFire()) drain *= 0.5;
        if (entity.isInLava()) drain /= 3.0;

        if (!spendMagicule(entity, drain)) {
            instance.setToggled(false);
            return;
        }

        // Regeneration at amplifier 2 for 80 ticks expires 20 ticks before the next 100-tick
        // refresh.
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 2, false, false, true));
    }

    private void handleAuraOfInspiration(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.tickCount % 100 != 0) return;

        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex == null) return;

        // Clamping the maximum to at least 1 avoids dividing by zero, and the percentage is capped
        // at 100.
        double max = Math.max(1.0, EnergyHelper.getMaxMagicule(entity));
        double ratio = Math.min(100.0, (ex.getMagicule() / max) * 100.0);
        // With no magicules left, nothing is charged and the toggle stays on.
        if (ratio <= 0) return;

        int amplifier;
        // The higher amplifiers apply only when the owner's magicules are at 100 percent.
        if (instance.isMastered(entity)) {
            amplifier = 4;
        } else {
            amplifier = 3;
        }

        // Below full magicules, the amplifier scales with the remaining share
        if (ratio < 100.0) {
            // The percentage is split into thirds and clamped to 1..3; for example, 50 percent
            // gives ceil(1.50)=2, 10 percent gives 1 and 99 percent gives 3.
            amplifier = (int) Math.max(1.0, Math.min(3.0, Math.ceil(ratio / 33.3)));
        }

        // The cost is charged after the amplifier is computed, so the amplifier reflects the
        // balance before payment.
        if (!spendMagicule(entity, cfg().auraOfInspirationMagiculeCost)) {
            instance.setToggled(false);
            return;
        }

        // The box grows by auraRadius on every side, and the loop affects every living entity in
        // it other than the owner, whatever its team.
        AABB area = entity.getBoundingBox().inflate(cfg().auraRadius);
        for (LivingEntity ally : entity.level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (ally == entity || !ally.isAlive()) continue;
            ally.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    cfg().inspirationDurationTicks,
                    amplifier,
                    false,
                    false,
                    true
            ));
        }
    }

    private void applyIncandescentBoost(ManasSkillInstance instance, LivingEntity entity) {
        // Each of the three bonuses picks its mastered or base config value separately.
        double damage = instance.isMastered(entity)
                ? cfg().incandescentDamageBonusMastered
                : cfg().incandescentDamageBonus;
        double speed = instance.isMastered(entity)
                ? cfg().incandescentAttackSpeedBonusMastered
                : cfg().incandescentAttackSpeedBonus;
        double knockback = instance.isMastered(entity)
                ? cfg().incandescentKnockbackBonusMastered
                : cfg().incandescentKnockbackBonus;

        // ADD_VALUE adds each bonus as a flat amount to the attribute's base value.
        addOrReplaceAttribute(entity, Attributes.ATTACK_DAMAGE, DAMAGE_MOD, damage, AttributeModifier.Operation.ADD_VALUE);
        addOrReplaceAttribute(entity, Attributes.ATTACK_SPEED, SPEED_MOD, speed, AttributeModifier.Operation.ADD_VALUE);
        addOrReplaceAttribute(entity, Attributes.ATTACK_KNOCKBACK, KNOCKBACK_MOD, knockback, AttributeModifier.Operation.ADD_VALUE);
    }

    private void removeIncandescentBoost(LivingEntity entity) {
        removeAttribute(entity, Attributes.ATTACK_DAMAGE, DAMAGE_MOD);
        removeAttribute(entity, Attributes.ATTACK_SPEED, SPEED_MOD);
        removeAttribute(entity, Attributes.ATTACK_KNOCKBACK, KNOCKBACK_MOD);
    }

    private void addOrReplaceAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                       double value, AttributeModifier.Operation op) {
        AttributeInstance attr = entity.getAttribute(attribute);
        // An entity without this attribute is skipped silently.
        if (attr == null) return;
        // Removing by id first keeps exactly one modifier per id instead of adding a second
        // modifier with the same id.
        attr.removeModifier(id);
        // Permanent modifiers are saved with the entity, so they stay until
        // removeIncandescentBoost clears them.
        attr.addPermanentModifier(new AttributeModifier(id, value, op));
    }

    private void removeAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr != null) {
            attr.removeModifier(id);
        }
    }

    private boolean spendMagicule(LivingEntity entity, double cost) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex == null) return false;
        // A balance exactly equal to the cost is accepted and leaves zero; a missing storage or a
        // short balance spends nothing.
        if (ex.getMagicule() < cost) return false;

        ex.setMagicule(ex.getMagicule() - cost);
        // Flags the storage as changed after the new balance is written.
        ex.markDirty();
        return true;
    }
}
