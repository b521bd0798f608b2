/*
 * Gives the holder of this toggleable unique skill, while it is on, a random chance to learn magic
 * that damages them or effects applied to them. It also adds a flat bonus to Tensura magic damage
 * the holder deals, and on a key press strips certain effects from a target, from nearby entities
 * or from the caster. The two learning handlers pass the incoming skill through a learnChance
 * helper that filters by tags and skill type, then roll against the normal or mastered chance and
 * add a mastery point on success. The key press runs onPressed, then handleAbsoluteCancel, then
 * cleanseAbsolute for each entity, and charges magicules and cooldown only when something was
 * removed. Configured values are read through cfg(), which falls back to default settings when no
 * config is registered.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class InfinitySkill extends Skill {
    /**
     * Default-constructed settings that cfg() returns when the registry has no config or no
     * infinity section, so callers never read fields from null.
     */
    private static final NightmareUniqueSkillConfig.InfinitySettings FALLBACK_CONFIG =
            new NightmareUniqueSkillConfig.InfinitySettings();

    public static final ResourceLocation INFINITY_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity");

    public static final ResourceLocation ACCELERATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity_thought_acceleration");

    public InfinitySkill() {
        super(Skill.SkillType.UNIQUE);
    }

    /**
     * Read from config on each call, so a reloaded config changes the cost without restarting.
     */
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can always be toggled; the event handlers check isToggled themselves, so the
        // toggle state alone gates learning and the damage bonus.
        return true;
    }

    // =========================================================
    // learning helpers
    // =========================================================

    private double learnChanceFromDamage(LivingEntity owner, ManasSkillInstance infinity, ManasSkillInstance sourceAbility, DamageSource source) {
        // Returns 0 unless the attacking instance is tagged both MAGIC and COPIABLE_MAGIC, is
        // neither temporary nor a sub-instance, and came from a non-ultimate source; callers treat
        // any value of 0 or less as "do not roll".
        if (!sourceAbility.is(TensuraSkillTags.MAGIC)) return 0.0;
        if (!sourceAbility.is(TensuraSkillTags.COPIABLE_MAGIC)) return 0.0;

        if (sourceAbility.isTemporarySkill() || sourceAbility.isSubInstance()) return 0.0;

        // RULE: cannot learn magic used in ultimate skills
        if (source instanceof TensuraDamageSource tensura) {
            // The ultimate check applies only when the source is a TensuraDamageSource; other
            // damage sources skip it.
            if (tensura.tensura$getSkillType() == Skill.SkillType.ULTIMATE) return 0.0;
        }

        return infinity.isMastered(owner) ? cfg().learnChanceMastered : cfg().learnChance;
    }

    /**
     * The effect path has only a skill, not an instance, so a default instance is built just to
     * test tags; unlike the damage path, skills with no MAGIC tag are not refused here.
     */
    private double learnChanceFromEffect(LivingEntity owner, ManasSkillInstance infinity, ManasSkill sourceAbility) {
        // If it has MAGIC tag and isn't COPIABLE_MAGIC => can't learn
        ManasSkillInstance copy = sourceAbility.createDefaultInstance();
        if (copy.is(TensuraSkillTags.MAGIC) && !copy.is(TensuraSkillTags.COPIABLE_MAGIC)) return 0.0;

        // RULE: cannot learn ultimate skills
        if (sourceAbility instanceof Skill s && s.getType() == Skill.SkillType.ULTIMATE) return 0.0;

        // For example, with learnChance 0.1 an unmastered holder learns on roughly one effect in
        // ten that passes the filters.
        return infinity.isMastered(owner) ? cfg().learnChanceMastered : cfg().learnChance;
    }

    /**
     * Red chat message plus fail sound; passing null as the player makes the sound audible to
     * everyone nearby, the entity included.
     */
    private void failLearn(LivingEntity entity, ManasSkillInstance targetInstance) {
        entity.sendSystemMessage(Component.translatable(
                "tensura.ability.activation_failed.plunder",
                targetInstance.getChatDisplayName(true)
        ).withStyle(ChatFormatting.RED));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // =========================================================
    // event 1: learn magic from applied effects
    // =========================================================

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        // Every path returns true, so whether learning happens never changes the handler's result.
        if (!instance.isToggled()) return true;

        MobEffectInstance eff = effect.get();
        if (eff == null) return true;

        // only from Tensura effect instances, which carry the ability that applied them
        if (!(eff instanceof TensuraMobEffectInstance tensuraEffect)) return true;

        AbilitySlot sourceAbility = tensuraEffect.tensura$getSourceAbility();
        if (sourceAbility == null || sourceAbility.getSkill() == null) return true;

        double chance = learnChanceFromEffect(entity, instance, sourceAbility.getSkill());
        if (chance <= 0.0) return true;

        // nextDouble is in [0, 1), so with chance 0.25 a roll of 0.3 skips and 0.2 learns; a
        // chance of 1 or more always learns.
        if (entity.getRandom().nextDouble() > chance) return true;

        // learn the skill (no instance cloning)
        SkillHelper.learnSkill(entity, sourceAbility.getSkill());

        // Mastery grows only from successful learns, not from failed rolls.
        instance.addMasteryPoint(entity);

        if (entity instanceof Player player) {
            // The second argument true shows the message on the action bar rather than in chat.
            player.displayClientMessage(
                    Component.literal("Learned Magic: ")
                            .append(sourceAbility.getSkill().getName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true
            );
        }

        return true;
    }

    // =========================================================
    // event 2: learn magic when hit by Tensura magic
    // =========================================================

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (!instance.isToggled()) return true;

        // Only Tensura damage sources carry the ability instance, so other damage never teaches
        // anything.
        if (!(source instanceof TensuraDamageSource tensuraSource)) return true;

        ManasSkillInstance sourceAbility = tensuraSource.tensura$getAbilityInstance();
        if (sourceAbility == null) return true;

        double chance = learnChanceFromDamage(entity, instance, sourceAbility, source);
        if (chance <= 0.0) return true;

        if (entity.getRandom().nextDouble() > chance) return true;

        SkillHelper.learnSkill(entity, sourceAbility.getSkill());
        instance.addMasteryPoint(entity);

        if (entity instanceof Player player) {
            // Uses a translation key here, while the effect path uses a literal prefix.
            player.displayClientMessage(Component.translatable(
                            "infinity.learn.magic"
                    ).append(sourceAbility.getSkill().getName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true);
        }
        return true;
    }

    // =========================================================
    // damage output
    // =========================================================

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        if (!instance.isToggled()) return;

        // The bonus is added, not multiplied: 10 incoming magic damage with a bonus of 5 becomes
        // 15.
        if (TensuraDamageHelper.isTensuraMagic(e.getSource())) {
            e.setAmount(e.getAmount() + cfg().tensuraMagicFlatBonus);
        }
    }

    // =========================================================
    // Absolute Cancel
    // =========================================================

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only mode 1 triggers the cancel; other modes do nothing.
        if (mode == 1) {
            double mp = cfg().absoluteCancelMagiculeCost;
            // A cost of zero or less skips the energy check entirely; if the holder lacks energy,
            // nothing is cleansed.
            if (mp > 0.0D && EnergyHelper.isOutOfEnergy(entity, instance, mode, (float) mp)) return;

            // Cost and cooldown are charged only after a successful cancel, so a cancel that
            // removes nothing costs only the fail sound.
            boolean ok = handleAbsoluteCancel(instance, entity);
            if (ok) {
                if (mp > 0.0D) {
                    LegacySkillHelper.outOfMagiculeStillConsume(entity, mp);
                }
                if (cfg().absoluteCancelCooldownTicks > 0) {
                    instance.setCoolDown(cfg().absoluteCancelCooldownTicks, mode);
                }
            }
        }
    }

    private boolean handleAbsoluteCancel(ManasSkillInstance instance, LivingEntity entity) {
        // The target is looked up before checking sneak, even though area mode does not use it.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, cfg().cancelRange, 0.75D, false, true, false);

        // Sneaking switches to area mode, which also covers the caster because its own box lies
        // inside the inflated box.
        boolean aoe = entity.isShiftKeyDown();
        boolean success = false;
        if (aoe) {
            for (LivingEntity nearby : entity.level().getEntitiesOfClass(LivingEntity.class,
                    entity.getBoundingBox().inflate(cfg().cancelRadius))) {
                // The non-short-circuit |= makes sure every nearby entity is cleansed even after
                // one succeeds.
                success |= cleanseAbsolute(nearby, instance, entity);
            }
        } else if (target != null) {
            success = cleanseAbsolute(target, instance, entity);
        } else {
            // no target: cleanse the caster
            success = cleanseAbsolute(entity, instance, entity);
        }

        // One mastery point per successful press, however many entities were cleansed.
        if (success) {
            instance.addMasteryPoint(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        }
        return success;
    }

    /**
     * All three removals run because |= does not short-circuit; the result is true if any of them
     * removed something, and effects and sound play only on the target that was cleansed.
     */
    private boolean cleanseAbsolute(LivingEntity target, ManasSkillInstance instance, LivingEntity caster) {
        boolean success = false;
        success |= EffectStorage.clearSeverance(target);
        success |= CookSkill.removeCookedHP(target);

        success |= TensuraMobEffect.removePredicateEffect(target, getCleansingEffect());
        if (success) {
            Level level = target.level();
            double x = target.getX();
            double y = target.getY();
            double z = target.getZ();

            level.playSound(null, x, y, z, TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

            // Three waves, three times the target's width, stacked at one third, one half and two
            // thirds of its height.
            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getPurpleWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.33, z);

            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getBlackWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.5, z);

            TensuraParticleHelper.spawnServerParticles(level,
                    TensuraParticleUtils.getPurpleWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.66, z);
        }
        return success;
    }
    /**
     * Matches magic interference or any effect tagged AFFECTED_BY_LAW_MANIPULATION;
     * cleanseAbsolute removes only effects this predicate accepts, not all effects.
     */
    public static Predicate<Holder<MobEffect>> getCleansingEffect() {
        return effect -> effect.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE)) || effect.is(TensuraTags.MobEffects.AFFECTED_BY_LAW_MANIPULATION);
    }

    /**
     * Broader variant that removes every effect through removeAllEffects; a mastered caster
     * triggers a second cooked-HP removal.
     */
    private boolean cleanse(LivingEntity target, ManasSkillInstance instance, LivingEntity caster) {
        boolean success = false;
        success |= EffectStorage.clearSeverance(target);
        success |= CookSkill.removeCookedHP(target);
        success |= target.removeAllEffects();
        if (instance.isMastered(caster)) {
            success |= CookSkill.removeCookedHP(target);
        }
        return success;
    }

    // =========================================================
    // config
    // =========================================================
    private static NightmareUniqueSkillConfig.InfinitySettings cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Either a missing config or a missing infinity section falls back, so field reads
        // elsewhere stay non-null.
        if (root == null || root.infinitySettings == null) {
            return FALLBACK_CONFIG;
        }
        return root.infinitySettings;
    }

}
