/*
 * Implements a two-mode unique skill. Pressing mode 0 on the server spawns the After World at the
 * player's block position through VirtualWorldHelper, then sets a cooldown and adds a mastery
 * point. Pressing mode 1 flips a boolean in the instance tag and applies or removes the coating,
 * which is a White Flame effect plus an attack-damage modifier keyed by COATING_ATK. onTouchEntity
 * reads the same flag and applies Freezing Burn and the paradox effect on physical hits. Toggling
 * the skill off or forgetting it clears the regen field and the coating, and balance values come
 * from cfg() on each call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.flame.FlameAspectualHelper;
import com.github.ixrotro.trnightmare.ability.flame.ParadoxFlameHelper;
import com.github.ixrotro.trnightmare.ability.flame.VirtualWorldHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * Freezing Flame (unique). Two modes:
 *  - {@link #MODE_AFTER_WORLD} (slot 0): pressed — spawns the After World around the player.
 *  - {@link #MODE_WHITE_FLAME} (slot 1): toggles the White Flame coating, which applies the
 *    White Flame effect, adds flat attack damage and makes physical hits inflict Freezing Burn.
 *
 * Balance numbers live in {@link NightmareUniqueSkillConfig.FreezingFlame}.
 */
public class FreezingFlameSkill extends Skill {
    public static final int MODE_AFTER_WORLD = 0;
    public static final int MODE_WHITE_FLAME = 1;

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/freezing_flame.png");
    /**
     * Fixed modifier id, so applying the coating again replaces the earlier bonus instead of
     * stacking, and removeWhiteCoating can find it by id.
     */
    private static final ResourceLocation COATING_ATK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "freezing_flame_coating");

    /** Tag flag storing whether the White Flame coating is on. */
    private static final String TAG_WHITE_FLAME = "white_flame_active";

    /**
     * Default-constructed settings that cfg() returns when the registry has none.
     */
    private static final NightmareUniqueSkillConfig.FreezingFlame FALLBACK =
            new NightmareUniqueSkillConfig.FreezingFlame();

    public FreezingFlameSkill() {
        super(SkillType.UNIQUE);
    }

    static NightmareUniqueSkillConfig.FreezingFlame cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Falls back both when the root config is not registered and when its freezingFlame
        // section is null, so callers never get null.
        return root == null || root.freezingFlame == null ? FALLBACK : root.freezingFlame;
    }

    @Override
    @Nullable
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
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int getModes(ManasSkillInstance skillInstance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // With two modes, both directions simply swap; any other value steps to MODE_WHITE_FLAME
        // going forward and to MODE_AFTER_WORLD in reverse.
        if (reverse) return currentMode == MODE_AFTER_WORLD ? MODE_WHITE_FLAME : MODE_AFTER_WORLD;
        return currentMode == MODE_WHITE_FLAME ? MODE_AFTER_WORLD : MODE_WHITE_FLAME;
    }

    @Override
    public String getModeId(ManasSkillInstance skillInstance, int mode) {
        return switch (mode) {
            case MODE_AFTER_WORLD -> "freezing_flame.after_world";
            case MODE_WHITE_FLAME -> "freezing_flame.white_flame";
            default -> super.getModeId(skillInstance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance skillInstance, int mode) {
        return switch (mode) {
            case MODE_AFTER_WORLD -> Component.translatable(
                    "trnightmare.skill.mode.freezing_flame.after_world");
            case MODE_WHITE_FLAME -> Component.translatable(
                    "trnightmare.skill.mode.freezing_flame.white_flame");
            // Unknown modes get an empty name rather than the superclass's.
            default -> Component.empty();
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_AFTER_WORLD -> cfg().magiculeCostAfterWorld;
            case MODE_WHITE_FLAME -> cfg().magiculeCostWhiteFlame;
            // Modes other than the two cost nothing.
            default -> 0;
        };
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Pyromaniac is granted after super.onLearnSkill has run.
        FlameAspectualHelper.grantPyromaniac(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Clear the After World regen field and the white coating when the skill is toggled off.
        VirtualWorldHelper.clearRegen(entity);
        removeWhiteCoating(entity);
        // Resetting the flag means the next White Flame press starts from off and turns the
        // coating on.
        instance.getOrCreateTag().putBoolean(TAG_WHITE_FLAME, false);
        instance.markDirty();
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // No side check here, so this cleanup runs on whichever side calls it, before
        // super.onForgetSkill.
        removeWhiteCoating(entity);
        VirtualWorldHelper.clearRegen(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int modeSlot) {
        if (entity.level().isClientSide()) return;

        if (modeSlot == MODE_AFTER_WORLD) {
            // After World requires a ServerPlayer, and other entities get nothing; cooldown is
            // checked before energy, and the cooldown is set only after the world has spawned.
            if (!(entity instanceof ServerPlayer player)) return;
            if (instance.onCoolDown(modeSlot)) return;
            if (EnergyHelper.isOutOfEnergy(player, instance, modeSlot)) return;
            BlockPos center = player.blockPosition();
            VirtualWorldHelper.spawnAfterWorld((ServerLevel) player.level(), player, center);
            // Cooldown of 30 applies to this mode slot only; the White Flame branch never checks a
            // cooldown.
            instance.setCoolDown(30, modeSlot);
            instance.addMasteryPoint(player);
            player.swing(InteractionHand.MAIN_HAND, true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1F, 1F);
        } else if (modeSlot == MODE_WHITE_FLAME) {
            // Toggle the White Flame coating.
            if (EnergyHelper.isOutOfEnergy(entity, instance, modeSlot)) return;
            CompoundTag tag = instance.getOrCreateTag();
            // A missing key reads as false, so the first press turns the coating on.
            boolean on = !tag.getBoolean(TAG_WHITE_FLAME);
            tag.putBoolean(TAG_WHITE_FLAME, on);
            instance.markDirty();
            if (on) {
                applyWhiteCoating(instance, entity);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1F, 1F);
            } else {
                removeWhiteCoating(entity);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        TensuraSoundEvents.BUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1F, 1F);
            }
            entity.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    /** Coating: White Flame status + flat attack-damage bonus. */
    private void applyWhiteCoating(ManasSkillInstance instance, LivingEntity entity) {
        // Effect lasts 300 ticks at amplifier 1 when mastered and 0 otherwise, ambient with no
        // particles or icon; it is added once per toggle-on, while the attack modifier stays until
        // removeWhiteCoating.
        entity.addEffect(new MobEffectInstance(NightmareMobEffects.WHITE_FLAME, 300,
                instance.isMastered(entity) ? 1 : 0, true, false, false));
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) {
            // Mastery is checked at toggle time, so a later change in mastery only affects the
            // flat ADD_VALUE bonus after the coating is toggled again.
            double bonus = instance.isMastered(entity)
                    ? cfg().coatingDamageMastered : cfg().coatingDamage;
            atk.addOrReplacePermanentModifier(new AttributeModifier(
                    COATING_ATK, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private void removeWhiteCoating(LivingEntity entity) {
        entity.removeEffect(NightmareMobEffects.WHITE_FLAME);
        AttributeInstance atk = entity.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.removeModifier(COATING_ATK);
    }

    /** While coated, every physical hit inflicts Freezing Burn on the target
     *  (200 ticks; higher amplifier at mastery). */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                 DamageSource source, Changeable<Float> amount) {
        // Returns true on every path, so the hit itself is never cancelled; each early return only
        // skips the burn.
        if (!instance.getOrCreateTag().getBoolean(TAG_WHITE_FLAME)) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;   // physical attacks only
        // Targets with spiritual attack or thermal fluctuation nullification are unaffected.
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) return true;
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get()))
            return true;
        if (ParadoxFlameHelper.isFreezingBurnImmune(target))
            return true;
        // Amplifier 1 when mastered, otherwise 0; the burn lasts 200 ticks.
        int amp = instance.isMastered(owner) ? 1 : 0;
        MobEffectInstance burn = new MobEffectInstance(NightmareMobEffects.FREEZING_BURN,
                200, amp, false, false, false);
        // Owner and this skill are passed as the effect's source.
        TensuraMobEffect.addEffect(target, burn, owner, this, 0);
        // Mark the burn as applied only if it actually landed.
        if (target.hasEffect(NightmareMobEffects.FREEZING_BURN))
            ParadoxFlameHelper.markFreezingBurnApplied(target);
        // Freezing Burn puts out any fire on the target.
        target.setRemainingFireTicks(0);
        // Fire removal and the paradox effect run whether or not the burn landed, provided the
        // earlier checks passed.
        ParadoxFlameHelper.applyParadoxOnHit(target, owner);
        return true;
    }
}
