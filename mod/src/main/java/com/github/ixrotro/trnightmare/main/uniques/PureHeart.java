/*
 * Defines a three-mode unique skill, with modes cycled by nextMode and the active one read back
 * from the skill instance. onPressed first checks magicule availability, then runs the active
 * mode's action and adds mastery. Purify damages an undead or majin target or heals any other
 * target, and Pure Body cleanses, extends and heals the user. Liberation strips a nameable majin
 * of its owners, name, part of its EP and majin status. Each action runs only on the server and
 * sets its own cooldown when it completes. A persistent data flag on the target stops Liberation
 * from working twice on the same entity.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PureHeart extends Skill {
    /**
     * The indices 0 to 2 are shared by nextMode, getModeName, magiculeCost and onPressed, so
     * adding a mode means changing all four.
     */
    private static final int NUM_MODES = 3; // 0: Purify, 1: Pure Body, 2: Liberation
    /**
     * Key in the target's persistent data; liberate sets it on success and checks it before any
     * other eligibility rule.
     */
    private static final String LIBERATED_TAG = "liberated"; // Custom persistent tag

    public PureHeart() {
        super(SkillType.UNIQUE);
    }

    public int getModes(ManasSkillInstance instance) {
        return NUM_MODES;
    }

    public double getObtainingEpCost() {
        return 25000;
    }

    @Override
    public net.minecraft.resources.ResourceLocation getSkillIcon() {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/pure_heart.png");
    }

    @Override
    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps at both ends: with three modes, going back from 0 gives 2 and going forward
            // from 2 gives 0.
            return mode == 0 ? NUM_MODES - 1 : mode - 1;
        }
        return mode == NUM_MODES - 1 ? 0 : mode + 1;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.pure_heart.purify");
            case 1 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.pure_heart.pure_body");
            case 2 -> net.minecraft.network.chat.Component.translatable("trnightmare.skill.mode.pure_heart.liberation");
            default -> net.minecraft.network.chat.Component.empty();
        };
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The mode is read from the instance with a null entity, and any value outside 0 to 2
        // costs nothing.
        int mode = SkillInstanceCompat.getActiveMode(null, instance);
        return switch (mode) {
            case 0 -> 500;      // Purify (damage or heal)
            case 1 -> 2000;     // Pure Body (status cleanse + full heal)
            case 2 -> 5000;     // Liberation
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Nothing runs, and no mastery is added, when this check reports a lack of magicules.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // The keyNumber and mode arguments are not read; the instance's stored active mode decides
        // the action.
        int activeMode = SkillInstanceCompat.getActiveMode(null, instance);
        switch (activeMode) {
            case 0 -> {
                // Purify - Damage undead/majin enemies or heal others
                purify(instance, entity);
                // Mastery is added after each mode call even when that call returned early, for
                // example with no target found.
                addMasteryPoint(instance, entity);
            }
            case 1 -> {
                // Pure Body - Remove bad status, extend good status, restore HP
                pureBody(instance, entity);
                addMasteryPoint(instance, entity);
            }
            case 2 -> {
                liberate(instance, entity);
                addMasteryPoint(instance, entity);
            }
        }
    }

    /**
     * Purify - Damage undead/majin enemies or heal other targets
     */
    private void purify(ManasSkillInstance instance, LivingEntity caster) {
        if (caster.level().isClientSide()) return;

        // No target in reach ends Purify before any cooldown is set.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(caster, 5, false);
        if (target == null) return;

        if (isUndeadOrMajin(target)) {
            // Deal spiritual damage equivalent to 50% of current HP, max 2000
            float damage = Math.min(target.getHealth() / 2.0f, 2000.0f);
            TensuraDamageHelper.directSpiritualHurt(target, caster, damage);
        } else {
            // Heal for 50% and remove all bad effects
            float healAmount = target.getMaxHealth() * 0.5f;
            target.heal(healAmount);

            // Remove all bad effects
            removeEffects(target, net.minecraft.world.effect.MobEffectCategory.HARMFUL);
        }

        // The same 10-tick cooldown applies to both the damage and the heal branch.
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * Pure Body - Remove all bad effects, extend vanilla good effects 2x, restore HP, grant resistance
     */
    private void pureBody(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Remove all bad effects
        removeEffects(entity, net.minecraft.world.effect.MobEffectCategory.HARMFUL);

        // Extend vanilla good effects by 2x
        for (net.minecraft.world.effect.MobEffectInstance effect : entity.getActiveEffects()) {
            // Only beneficial effects whose registry key has the minecraft namespace are extended;
            // modded and unregistered effects keep their time.
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) {
                // Only extend vanilla effects (namespace == "minecraft")
                net.minecraft.resources.ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value());
                if (id == null || !id.getNamespace().equals("minecraft")) {
                    continue; // Skip non-vanilla effects
                }

                // Doubling stops at 6000 ticks: 1200 becomes 2400, while 4000 would be 8000 and is
                // cut to 6000.
                int newDuration = Math.min(effect.getDuration() * 2, 6000); // Cap at 5 minutes
                // A new instance with the doubled time and the same amplifier, ambient, visible
                // and icon flags is added in place of the old one.
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        effect.getEffect(),
                        newDuration,
                        effect.getAmplifier(),
                        effect.isAmbient(),
                        effect.isVisible(),
                        effect.showIcon()
                ));
            }
        }

        // Restore full HP
        entity.heal(entity.getMaxHealth());

        // Grant absorption and resistance
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.ABSORPTION,
                60,  // 3 seconds
                10    // Amplifier 10
        ));
        // Both protective effects last only 60 ticks at amplifier 10, so the strong buff is short.
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE,
                60,  // 3 seconds
                10    // Amplifier 10
        ));

        // Grant presence sense
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_SENSE),
                20,
                5,
                false,
                false,
                false
        ));

        // Cooldown
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * Liberation - Frees a nameable majin from its owners and name, reduces its EP and removes its majin status.
     * Awakened players (true demon lords and true heroes) cannot be liberated.
     */
    private void liberate(ManasSkillInstance instance, LivingEntity caster) {
        if (caster.level().isClientSide()) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(caster, 5, false);
        // The caster cannot liberate itself.
        if (target == null || target == caster) return;

        // Already liberated targets are rejected
        if (target.getPersistentData().getBoolean(LIBERATED_TAG)) {
            // Only a player caster gets the gray action-bar message, but the block sound plays for
            // any caster.
            if (caster instanceof Player player) {
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.already_liberated")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            }
            caster.level().playSound(
                    null,
                    target.blockPosition(),
                    SoundEvents.SHIELD_BLOCK,
                    SoundSource.PLAYERS,
                    0.6F,
                    0.5F
            );
            return;
        }

        // True demon lords and true heroes are refused here, before the majin and nameable checks
        // run.
        if (target instanceof Player p) {
            if (TensuraPlayerCapability.isTrueDemonLord(p) || TensuraPlayerCapability.isTrueHero(p)) {
                if (caster instanceof Player playerCaster) {
                    playerCaster.displayClientMessage(
                            net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.blocked_by_awakened")
                                    .withStyle(net.minecraft.ChatFormatting.RED),
                            true
                    );
                }
                // The refusal sound plays at the caster, while the other refusals play at the
                // target.
                caster.level().playSound(
                        null,
                        caster.blockPosition(),
                        SoundEvents.SHIELD_BREAK,
                        SoundSource.PLAYERS,
                        1.0F,
                        0.8F
                );
                return;
            }
        }

        // Is MAJIN
        if (!TensuraEPCapability.isMajin(target)) return;

        // Only nameable targets can be liberated
        boolean isNameable = TensuraEPCapability.getFrom(target).map(cap -> cap.isNameable()).orElse(false);
        // A non-nameable majin gets a message and sound; a non-majin target is dropped above with
        // no feedback at all.
        if (!isNameable) {
            if (caster instanceof Player player) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("trnightmare.skill.pure_heart.not_nameable")
                                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY),
                        true
                );
            }
            caster.level().playSound(
                    null,
                    target.blockPosition(),
                    SoundEvents.VILLAGER_NO,
                    SoundSource.PLAYERS,
                    0.6F,
                    1.0F
            );
            return;
        }

        // Clear owners and name
        TensuraEPCapability.getFrom(target).ifPresent(cap -> {
            // Both owner links are cleared and nameability is switched off, then synced so clients
            // see the change.
            cap.setTemporaryOwner(null);
            cap.setPermanentOwner(null);
            cap.setNameable(false);
            TensuraEPCapability.sync(target);
        });

        // Hide nameplate and clear custom name
        target.setCustomName(null);
        // The name is cleared after the capability change, so the target loses both its nameplate
        // and its custom name.
        target.setCustomNameVisible(false);

        // If player, mark them as nameable again
        if (target instanceof Player playerTarget) {
            // For players this reverses the setNameable(false) just above, leaving a liberated
            // player nameable again.
            TensuraEPCapability.getFrom(playerTarget).ifPresent(cap -> {
                cap.setNameable(true);
                TensuraEPCapability.sync(playerTarget);
            });
        }

        // Reduce EP
        double currentEP = TensuraEPCapability.getEP(target);

        // 50% chance: keep 50% EP
        // 49% chance: keep 49% EP
        //  1% chance: keep 1% EP
        double roll = caster.getRandom().nextDouble(); // 0.0 - 1.0
        // With 10000 EP the outcomes are 5000 below roll 0.50, 4900 from 0.50 up to 0.99, and 100
        // above that.
        double newEP;

        if (roll < 0.50) {
            newEP = currentEP * 0.5;
        } else if (roll < 0.99) {
            newEP = currentEP * 0.49;
        } else {
            newEP = currentEP * 0.01;
        }

        TensuraEPCapability.setLivingEP(target, newEP);

        TensuraEPCapability.getFrom(target).ifPresent(cap -> {
            // Majin status is removed only after the EP change, and the flag write below marks the
            // target so later attempts stop at the liberated check.
            cap.setMajin(false);
            TensuraEPCapability.sync(target);
        });

        // Mark target as liberated
        target.getPersistentData().putBoolean(LIBERATED_TAG, true);

        // Flavor + cooldown
        caster.level().playSound(
                null,
                target.blockPosition(),
                SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS,
                1.0F,
                0.5F
        );
        TensuraParticleHelper.addServerParticlesAroundSelf(target, net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING, 1.0);

        // The long 250-tick cooldown is set only on success; every early return above leaves the
        // skill without a cooldown.
        SkillInstanceCompat.setCooldownForInstance(instance, 250);
    }

    /**
     * Remove all effects of a given category
     */
    private void removeEffects(LivingEntity entity, net.minecraft.world.effect.MobEffectCategory category) {
        // Iterates a copy because removeEffect changes the live effect collection, which would
        // break a direct loop over it.
        for (net.minecraft.world.effect.MobEffectInstance effect : List.copyOf(entity.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == category) {
                entity.removeEffect(effect.getEffect());
            }
        }
    }

    /**
     * Check if target is undead or majin
     */
    private boolean isUndeadOrMajin(LivingEntity entity) {
        // Check for undead type
        if (entity.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD)) return true;

        // Entities outside the undead tag still count when the EP capability marks them as majin.
        return isMajin(entity);
    }

    /**
     * Check if target is majin
     */
    private boolean isMajin(LivingEntity entity) {
        // Same check that liberate calls directly, so Purify and Liberation agree on who is majin.
        return io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability.isMajin(entity);
    }
}
