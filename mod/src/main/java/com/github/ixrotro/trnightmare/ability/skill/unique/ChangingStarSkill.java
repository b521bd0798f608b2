/*
 * Implements a three-mode toggled skill whose effects run from the server tick. While toggled,
 * Radiant Restoration pays magicule each tick for Regeneration. Aura of Inspiration pays for an
 * Inspiration effect on nearby allies, scaled by the caster's magicule fraction. Incandescent
 * Augment keeps three attack attribute modifiers applied while its NBT flag is set; toggling on or
 * pressing in mode 2 can set that flag, and each charges the activation cost. Toggling off clears
 * every mode flag and strips the modifiers, and onTouchEntity splits slotted physical hits into a
 * reduced hit plus a holy-flame hit.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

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
import io.github.manasmods.tensura.util.SubordinateHelper;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/whiteflame.png");
    /**
     * Fixed ids let apply and remove find the same three modifiers by id.
     */
    private static final ResourceLocation DAMAGE_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_damage");
    private static final ResourceLocation SPEED_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_speed");
    private static final ResourceLocation KNOCKBACK_MOD =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "changing_star_knockback");
    /**
     * NBT flag for an active augment; onTick reapplies the boost only while it is true.
     */
    private static final String TAG_AUGMENT = "changing_star_incandescent";
    /**
     * Defaults used when the config registry or its changingStar section is null.
     */
    private static final NightmareUniqueSkillConfig.ChangingStar FALLBACK = new NightmareUniqueSkillConfig.ChangingStar();

    public ChangingStarSkill() {
        super(SkillType.UNIQUE);
    }

    private static NightmareUniqueSkillConfig.ChangingStar cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return (root == null || root.changingStar == null) ? FALLBACK : root.changingStar;
    }

    public ResourceLocation getSkillIcon() { return ICON; }
    public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    public int getMaxMastery() { return cfg().maxMastery; }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Cycles forward 0, 1, 2, 0 and backward 0, 2, 1, 0, wrapping at both ends.
        if (reverse) return currentMode == 0 ? 2 : currentMode - 1;
        return currentMode == 2 ? 0 : currentMode + 1;
    }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Radiant Restoration");
            case 1 -> Component.literal("Aura of Inspiration");
            case 2 -> Component.literal("Incandescent Augment");
            default -> Component.empty();
        };
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        if (!instance.isToggled()) {
            return;
        }
        // Each tick runs only the current mode's effect. Switching modes while toggled stops the
        // previous mode's per-tick work but leaves its flag and any augment modifiers in place
        // until toggle-off.
        switch (mode) {
            case 0 -> handleRadiantRestoration(instance, entity);
            case 1 -> handleAuraOfInspiration(instance, entity);
            case 2 -> {
                // Reapplying every tick replaces the modifiers by id, so a change in mastery is
                // picked up without toggling again.
                if (instance.getOrCreateTag().getBoolean(TAG_AUGMENT)) applyIncandescentBoost(instance, entity);
            }
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (mode) {
            // The restoration and aura flags are written here and cleared on toggle-off; this
            // class never reads them back.
            case 0 -> instance.getOrCreateTag().putBoolean("changing_star_radiant_restoration", true);
            case 1 -> instance.getOrCreateTag().putBoolean("changing_star_aura_inspiration", true);
            case 2 -> {
                // Mode 2 pays the activation cost up front; if the caster cannot pay, the toggle
                // is undone and no flag or modifier is set.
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
        // Toggle-off clears every mode's flag and the modifiers, whatever the current mode.
        instance.getOrCreateTag().putBoolean("changing_star_radiant_restoration", false);
        instance.getOrCreateTag().putBoolean("changing_star_aura_inspiration", false);
        instance.getOrCreateTag().putBoolean(TAG_AUGMENT, false);
        removeIncandescentBoost(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The modifiers are added as permanent ones, so they are also stripped when the skill is
        // forgotten.
        removeIncandescentBoost(entity);
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // This only applies while the skill is slotted and only to physical attacks, never to its
        // own holy-flame hit. All paths return true.
        if (!this.isInSlot(owner, instance) || !TensuraDamageHelper.isPhysicalAttack(source)
                || source.is(NightmareDamageTypes.HOLY_FLAME)) return true;
        // Example: a 10-damage physical hit with flameOfLongingConversion 0.5 is cut to 5, and the
        // target then takes a separate 5-point holy-flame hit from the owner.
        float converted = amount.get() * (float) cfg().flameOfLongingConversion;
        amount.set(converted);
        DamageSource holyFlame = TensuraDamageHelper.getAbilityDamageSource(NightmareDamageTypes.HOLY_FLAME, owner, null);
        // The first hit's hurt cooldown would refuse this hit, so it is reset first.
        target.invulnerableTime = 0;
        // The HOLY_FLAME exclusion above keeps this extra hit from being converted again if it
        // reaches this method.
        target.hurt(holyFlame, converted);
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int button, int mode) {
        if (entity.level().isClientSide()) return;
        if (mode != 2) return;
        // Pressing in mode 2 flips the augment independently of the toggle: an active augment is
        // turned off for free, and an inactive one costs the activation magicule.
        boolean active = instance.getOrCreateTag().getBoolean(TAG_AUGMENT);
        if (active) {
            instance.getOrCreateTag().putBoolean(TAG_AUGMENT, false);
            removeIncandescentBoost(entity);
            return;
        }
        // If the caster cannot pay, nothing changes and no particles are shown.
        if (!spendMagicule(entity, cfg().incandescentActivationMagiculeCost)) return;
        instance.getOrCreateTag().putBoolean(TAG_AUGMENT, true);
        applyIncandescentBoost(instance, entity);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getEyeY(), entity.getZ(), 30, 0.5, 0.5, 0.5, 0.05);
        }
    }

    private void handleRadiantRestoration(ManasSkillInstance instance, LivingEntity entity) {
        // The multipliers stack: with a base of 12, being on fire gives 6, and also standing in
        // lava gives 2.
        double cost = cfg().radiantRestorationMagiculeCost;
        if (entity.isOnFire()) cost *= 0.5;
        if (entity.isInLava()) cost /= 3.0;
        // Failing to pay ends the toggle, so restoration switches itself off when magicule runs
        // out.
        if (!spendMagicule(entity, cost)) {
            instance.setToggled(false);
            return;
        }
        // Regeneration at amplifier 2 for 120 ticks, renewed on every tick that is paid for.
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 120, 2, false, false, true));
    }

    private void handleAuraOfInspiration(ManasSkillInstance instance, LivingEntity entity) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex == null) return;
        // The maximum is floored at 1 so the division never divides by zero, and the percentage is
        // capped at 100.
        double max = Math.max(1.0, EnergyHelper.getMaxMagicule(entity));
        double mp = Math.min(100.0, ex.getMagicule() / max * 100.0);
        // An empty pool returns before spending and without untoggling, so the skill stays on but
        // does nothing.
        if (mp <= 0.0) return;
        // Full magicule gives amplifier 3, or 4 when mastered. Below full, the amplifier follows
        // the fraction in thirds: 50% gives ceil(50 / 33.3) = 2, 99% gives 3 and 10% gives 1.
        int amplifier = instance.isMastered(entity) ? 4 : 3;
        if (mp < 100.0) amplifier = (int) Math.max(1.0, Math.min(3.0, Math.ceil(mp / 33.3)));
        // The amplifier comes from the magicule held before this tick's cost is taken.
        if (!spendMagicule(entity, cfg().auraOfInspirationMagiculeCost)) {
            instance.setToggled(false);
            return;
        }

        AABB area = entity.getBoundingBox().inflate(cfg().auraRadius);
        for (LivingEntity ally : entity.level().getEntitiesOfClass(LivingEntity.class, area)) {
            // Only living allies other than the caster, as judged by SubordinateHelper, within
            // auraRadius of the caster's bounding box receive the effect.
            if (ally == entity || !ally.isAlive() || !SubordinateHelper.isAlly(entity, ally)) continue;
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION),
                    cfg().inspirationDurationTicks, amplifier, false, false, true));
        }
    }

    private void applyIncandescentBoost(ManasSkillInstance instance, LivingEntity entity) {
        // Each bonus switches to its mastered value once the skill is mastered; all three are flat
        // ADD_VALUE modifiers.
        double damage = instance.isMastered(entity) ? cfg().incandescentDamageBonusMastered : cfg().incandescentDamageBonus;
        double speed = instance.isMastered(entity) ? cfg().incandescentAttackSpeedBonusMastered : cfg().incandescentAttackSpeedBonus;
        double knockback = instance.isMastered(entity) ? cfg().incandescentKnockbackBonusMastered : cfg().incandescentKnockbackBonus;
        addOrReplaceAttribute(entity, Attributes.ATTACK_DAMAGE, DAMAGE_MOD, damage, AttributeModifier.Operation.ADD_VALUE);
        addOrReplaceAttribute(entity, Attributes.ATTACK_SPEED, SPEED_MOD, speed, AttributeModifier.Operation.ADD_VALUE);
        addOrReplaceAttribute(entity, Attributes.ATTACK_KNOCKBACK, KNOCKBACK_MOD, knockback, AttributeModifier.Operation.ADD_VALUE);
    }

    private void removeIncandescentBoost(LivingEntity entity) {
        removeAttribute(entity, Attributes.ATTACK_DAMAGE, DAMAGE_MOD);
        removeAttribute(entity, Attributes.ATTACK_SPEED, SPEED_MOD);
        removeAttribute(entity, Attributes.ATTACK_KNOCKBACK, KNOCKBACK_MOD);
    }

    private void addOrReplaceAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value, AttributeModifier.Operation op) {
        AttributeInstance attr = entity.getAttribute(attribute);
        // Entities that lack the attribute are skipped silently.
        if (attr == null) return;
        // Vanilla refuses to add a modifier whose id is already present, so the old one is removed
        // first; this makes repeated applies replace rather than fail.
        attr.removeModifier(id);
        attr.addPermanentModifier(new AttributeModifier(id, value, op));
    }

    private void removeAttribute(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance attr = entity.getAttribute(attribute);
        if (attr != null) attr.removeModifier(id);
    }

    private boolean spendMagicule(LivingEntity entity, double cost) {
        IExistence ex = TensuraStorages.getExistenceFrom(entity);
        if (ex == null) return false;
        // Paying exactly the remaining magicule is allowed and leaves zero; a shortfall or a
        // missing storage returns false with nothing deducted.
        if (ex.getMagicule() < cost) return false;
        ex.setMagicule(ex.getMagicule() - cost);
        ex.markDirty();
        return true;
    }
}
