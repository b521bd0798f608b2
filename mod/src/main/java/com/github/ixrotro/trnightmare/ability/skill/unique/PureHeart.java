package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import java.util.ArrayList;

/**
 * 純心 / Pure Heart
 * <p>
 * A unique holy/support skill offering three modes:
 * <ul>
 *   <li><b>污れを祓う / Purify</b> (500 Magicule) — heal the target 50% or injure undead/Majin</li>
 *   <li><b>潔白の身 / Pure Body</b> (2000 Magicule) — doubles vanilla buff durations, cures debuffs, full heal and resistance</li>
 *   <li><b>開釈 / Liberation</b> (5000 Magicule) — frees a nameable Majin from its owners and strips its Majin status at a cost of EP</li>
 * </ul>
 */
public class PureHeart extends Skill {

    /**
     * Mode count shared by getModes and the wrap-around in nextMode; indices 0 to 2 also key
     * getModeName, magiculeCost and onPressed.
     */
    private static final int NUM_MODES = 3;

    public PureHeart() {
        super(SkillType.UNIQUE);
    }

    // ─── Modes ────────────────────────────────────────────────────────────────

    @Override
    public int getModes(ManasSkillInstance instance) {
        return NUM_MODES;
    }

    public double getObtainingEpCost() {
        return 25000.0;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/pure_heart.png");
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean direction) {
        if (direction) {
            // Steps through 0..2 with wrap-around: direction true goes backwards (0 becomes 2),
            // false goes forwards (2 becomes 0).
            return currentMode == 0 ? NUM_MODES - 1 : currentMode - 1;
        } else {
            return currentMode == NUM_MODES - 1 ? 0 : currentMode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.pure_heart.purify");
            case 1 -> Component.translatable("trnightmare.skill.mode.pure_heart.pure_body");
            case 2 -> Component.translatable("trnightmare.skill.mode.pure_heart.liberation");
            default -> Component.empty();
        };
    }

    // ─── Magicule Cost ────────────────────────────────────────────────────────

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // An index outside 0 to 2 costs nothing.
        return switch (mode) {
            case 0 -> 500.0;
            case 1 -> 2000.0;
            case 2 -> 5000.0;
            default -> 0;
        };
    }

    // ─── Activation ───────────────────────────────────────────────────────────

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Stops before any mode runs or mastery is added when the caster lacks magicules.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        int currentMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (currentMode) {
            case 0 -> { purify(instance, entity); addMasteryPoint(instance, entity); }
            case 1 -> { pureBody(instance, entity); addMasteryPoint(instance, entity); }
            case 2 -> { liberate(instance, entity); addMasteryPoint(instance, entity); }
        }
    }

    // ─── Effects ──────────────────────────────────────────────────────────────

    /**
     * 污れを祓う / Purify:
     * - If the targeted entity is undead or Majin: deal holy damage (half its current health, up to 2000)
     * - If the targeted entity is anyone else: restore 50% HP to the target and remove all negative potion effects.
     * Does nothing if no entity is aimed at.
     */
    private void purify(ManasSkillInstance instance, LivingEntity caster) {
        // Damage, healing and cooldown are applied on the server only.
        if (caster.level().isClientSide()) return;

        // Use 5-block crosshair ray for targeting
        LivingEntity target = LegacySkillHelper.getTargetingEntity(caster, 5.0, false);
        // With no aimed entity nothing happens, and no cooldown starts.
        if (target == null) return;

        if (isUndeadOrMajin(target)) {
            // Holy damage: half their current health, capped at 2000
            float holyDmg = Math.min(target.getHealth() / 2f, 2000.0f);
            TensuraDamageHelper.directSpiritualHurt(target, caster, holyDmg);
        } else {
            // Healing
            target.heal(target.getMaxHealth() * 0.5f);
            // Remove all negative effects
            for (MobEffectInstance effect : new ArrayList<>(target.getActiveEffects())) {
                // The loop walks a copy because removeEffect changes the live effect map, which
                // would otherwise throw ConcurrentModificationException mid-loop.
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) target.removeEffect(effect.getEffect());
            }
        }

        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * 潔白の身 / Pure Body:
     * - Removes all negative potion effects
     * - Doubles the durations of beneficial vanilla potion effects on the entity (minecraft namespace only, max 6000 ticks = 5 min)
     * - Restores full health
     * - Grants heavy absorption and damage resistance
     * - Light presence detection
     */
    private void pureBody(ManasSkillInstance instance, LivingEntity entity) {
        // Server only; the client does nothing here.
        if (entity.level().isClientSide()) return;

        // Cure all negative effects first
        removeEffects(entity, MobEffectCategory.HARMFUL);

        // Double the duration of all currently active vanilla beneficial effects
        for (MobEffectInstance existing : new ArrayList<>(entity.getActiveEffects())) {
            // Only beneficial effects are re-applied; harmful ones were already removed above.
            if (existing.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                // The key can be null for an effect missing from the registry, so it is checked
                // before its namespace is read.
                ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(existing.getEffect().value());
                if (effectId != null && effectId.getNamespace().equals("minecraft")) {
                    // Example: 2000 ticks becomes 4000; 4000 ticks would be 8000 and is capped at
                    // 6000.
                    int doubledDuration = Math.min(existing.getDuration() * 2, 6000);
                    entity.addEffect(new MobEffectInstance(
                            existing.getEffect(),
                            doubledDuration,
                            existing.getAmplifier(),
                            existing.isAmbient(),
                            existing.isVisible(),
                            existing.showIcon()
                    ));
                }
            }
        }

        // Full heal
        entity.heal(entity.getMaxHealth());

        // Grant heavy absorption and damage resistance
        entity.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 60, 10));
        // Both last 60 ticks at amplifier 10, i.e. level 11; vanilla Resistance already blocks all
        // damage it covers from level 5.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 10));

        // Light presence detection (Presence Sense, no particles or icon)
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE), 20, 5, false, false, false));

        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * 開釈 / Liberation:
     * Frees a targeted, nameable Majin: clears its owners and name, cuts its EP and removes its Majin status.
     * Targets that were already liberated, true demon lords and true heroes are refused.
     */
    private void liberate(ManasSkillInstance instance, LivingEntity caster) {
        if (caster.level().isClientSide()) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(caster, 5.0, false);
        // Refuses self-targeting as well as an empty aim; neither case starts the cooldown.
        if (target == null || target == caster) return;

        // Checked first, so a liberated target is refused with feedback before the awakened-player
        // check. The flag lives in persistent data and is set only at the end of a full
        // liberation.
        if (target.getPersistentData().getBoolean(LIBERATED_TAG)) {
            if (caster instanceof Player player) player.displayClientMessage(net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.already_liberated").withStyle(net.minecraft.ChatFormatting.GRAY), true);
            caster.level().playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.SHIELD_BLOCK, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 0.5f);
            return;
        }
        // Only player targets can be refused as true demon lord or true hero; this sound plays at
        // the caster, not the target.
        if (target instanceof Player player && (io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability.isTrueDemonLord(player) || io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability.isTrueHero(player))) {
            if (caster instanceof Player casterPlayer) casterPlayer.displayClientMessage(net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.blocked_by_awakened").withStyle(net.minecraft.ChatFormatting.RED), true);
            caster.level().playSound(null, caster.blockPosition(), net.minecraft.sounds.SoundEvents.SHIELD_BREAK, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.8f);
            return;
        }
        // Non-Majin targets are skipped silently, with no message or sound.
        if (!isMajin(target)) return;
        
        // A target without the EP capability counts as not nameable.
        boolean isNameable = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getFrom(target)
                .map(cap -> cap.isNameable())
                .orElse(false);
        if (!isNameable) {
            if (caster instanceof Player player) player.displayClientMessage(net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.not_nameable").withStyle(net.minecraft.ChatFormatting.DARK_GRAY), true);
            caster.level().playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.VILLAGER_NO, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.0f);
            return;
        }

        // Un-name the Majin and release it from its owners.
        io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getFrom(target).ifPresent(cap -> {
            // Owners and nameability are cleared and synced before the EP cut and the Majin strip
            // below.
            cap.setTemporaryOwner(null);
            cap.setPermanentOwner(null);
            cap.setNameable(false);
            io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.sync(target);
        });
        target.setCustomName(null);
        target.setCustomNameVisible(false);

        // Player targets end up nameable again, overriding the false set just above; other targets
        // stay unnameable.
        if (target instanceof Player targetPlayer) {
            io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getFrom(targetPlayer).ifPresent(cap -> {
                cap.setNameable(true);
                io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.sync(targetPlayer);
            });
        }

        // Roll for resulting EP
        double baseEP = io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getEP(target);
        double roll = caster.getRandom().nextDouble();
        double newEP;
        // roll lies in [0, 1): below 0.5 keeps half, 0.5 up to 0.99 keeps 49%, 0.99 and above
        // keeps 1%. Example: 10000 EP becomes 5000, 4900 or 100.
        if (roll < 0.5) {
            newEP = baseEP * 0.5; // 50% chance: keep half
        } else if (roll < 0.99) {
            newEP = baseEP * 0.49; // 49% chance: keep 49%
        } else {
            newEP = baseEP * 0.01; // 1% chance: keep 1%
        }

        io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.setLivingEP(target, newEP);
        // Strip Majin status
        io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.getFrom(target).ifPresent(cap -> {
            cap.setMajin(false);
            io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.sync(target);
        });
        // Set last, so only a target that went through the whole release is marked and refused
        // later.
        target.getPersistentData().putBoolean(LIBERATED_TAG, true);
        caster.level().playSound(null, target.blockPosition(), net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, 1.0);

        // Far longer cooldown than the other two modes, 250 against 10.
        SkillInstanceCompat.setCooldownForInstance(instance, 250);
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    private void removeEffects(LivingEntity entity, MobEffectCategory category) {
        // Iterates a copy so removeEffect does not modify the map being walked.
        for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == category) {
                entity.removeEffect(effect.getEffect());
            }
        }
    }

    private boolean isUndeadOrMajin(LivingEntity entity) {
        // Undead comes from the vanilla entity type tag; Majin from the EP capability.
        return entity.getType().is(EntityTypeTags.UNDEAD) || isMajin(entity);
    }

    private boolean isMajin(LivingEntity entity) {
        return io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.isMajin(entity);
    }

    private static final String LIBERATED_TAG = "liberated";
}
