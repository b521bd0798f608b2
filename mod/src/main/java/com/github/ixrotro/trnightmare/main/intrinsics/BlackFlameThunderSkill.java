/*
 * Defines an intrinsic skill whose costs, mastery cap, multipliers and effect levels all come from
 * the NightmareIntrinsicSkillConfig section, with a default section when that is missing.
 * Obtaining it needs the ultimated-skills gamerule, a demon or god slime race, and both Black
 * Flame and Black Lightning mastered; onLearnSkill checks the race and mastery again and forgets
 * the skill if they fail. While it is slotted and toggled, the holder's physical, arrow and
 * elemental hits are multiplied and set the target on fire. Touching a target applies black burn,
 * and toggling adds or removes a thought-acceleration modifier. The two bypass methods decide,
 * from the attacking entity and the damage source, whether nullification or resistance is ignored.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class BlackFlameThunderSkill extends Skill {

    /**
     * The same id goes to ThoughtAccelerationSkill.onToggle when toggling on and off, so both
     * calls refer to one modifier.
     */
    private static final ResourceLocation ACCELERATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "black_flame_thunder_acceleration");

    /**
     * Players already sent the learn-failure message, so it is sent at most once to each.
     */
    private final Set<UUID> messageSentTo = ConcurrentHashMap.newKeySet();

    /**
     * Used when the config registry returns null or its BlackFlameThunder section is null.
     */
    private static final NightmareIntrinsicSkillConfig.BlackFlameThunder FALLBACK =
            new NightmareIntrinsicSkillConfig.BlackFlameThunder();

    public BlackFlameThunderSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    /**
     * The config is looked up on every call rather than cached in a field.
     */
    private static NightmareIntrinsicSkillConfig.BlackFlameThunder cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.BlackFlameThunder != null) return root.BlackFlameThunder;
        return FALLBACK;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/blackflamethunder.png");
    }

    public double getObtainingEpCost() { return cfg().epAcquirement; }
    public double learningCost() { return cfg().learningCost; }
    @Override public int getMaxMastery() { return cfg().maxMastery; }

    /**
     * Gaining the skill through EP grants zero mastery.
     */
    public int getMasteryOnEPAcquirement(@NotNull Player entity) { return 0; }

    /**
     * Checks run in order: gamerule, then race, then mastery of both prerequisites; the first
     * failure returns false.
     */
    public boolean meetEPRequirement(Player player, double newEP) {
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        String race = String.valueOf(TensuraPlayerCapability.getRace(player));
        if (!TensuraRaces.DEMON_SLIME.equals(race) && !TensuraRaces.GOD_SLIME.equals(race)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkill blackFlame = ManasSkillRegistryCompat.get(ExtraSkills.BLACK_FLAME.getId());
        ManasSkill blackLightning = ManasSkillRegistryCompat.get(ExtraSkills.BLACK_LIGHTNING.getId());

        // A prerequisite the player does not have counts as not mastered through orElse(false),
        // and both must be mastered.
        return storage.getSkill(blackFlame).map(i -> i.isMastered(player)).orElse(false)
                && storage.getSkill(blackLightning).map(i -> i.isMastered(player)).orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Instances with negative mastery and temporary skills skip the requirement check
        // entirely.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill blackFlame = ExtraSkills.BLACK_FLAME.get();
        Skill blackLightning = ExtraSkills.BLACK_LIGHTNING.get();

        // Mastery is checked again here through SkillUtils, so a skill gained by another route is
        // still held to the same race and prerequisite rules.
        boolean hasFlame = SkillUtils.isSkillMastered(player, blackFlame);
        boolean hasLightning = SkillUtils.isSkillMastered(player, blackLightning);
        String race = String.valueOf(TensuraPlayerCapability.getRace(player));
        boolean correctRace = TensuraRaces.DEMON_SLIME.equals(race) || TensuraRaces.GOD_SLIME.equals(race);

        // If any requirement fails, this skill is forgotten again and both prerequisite skills are
        // kept. The race capability is then resynced and EP recomputed.
        if (!hasFlame || !hasLightning || !correctRace) {
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            // Set.add is true only the first time for a UUID, so each player sees the failure
            // message once for as long as this skill object lives; the set is never cleared.
            if (this.messageSentTo.add(player.getUUID())) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
            }
        } else {
            // The success message is built from Black Flame's name and this skill's own name.
            Skill currentSkill = (Skill) instance.getSkill();

            player.displayClientMessage(
                    Component.translatable(
                            "trnightmare.skill.thunder_evolution",
                            blackFlame.getName(),
                            currentSkill.getName()
                    ).withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        // Both conditions are required: slotted and toggled.
        if (!this.isInSlot(living) || !instance.isToggled()) return;

        // Physical or arrow-sourced hits that aren't fire damage are multiplied. Fire ticks are
        // set on the entity that was hit.
        if ((TensuraDamageHelper.isPhysicalAttack(e.getSource()) || e.getSource().getEntity() instanceof AbstractArrow)
                && !TensuraDamageHelper.isFireDamage(e.getSource())) {
            // Fire damage is left out of this branch; with a physical multiplier of 2, a 6-damage
            // hit becomes 12.
            e.setAmount(e.getAmount() * cfg().physicalHitMultiplier);
            // The hit entity's fire ticks are set to the config value, replacing any ticks it
            // already had.
            e.getEntity().setRemainingFireTicks(cfg().igniteTicks);
            TensuraParticleHelper.addServerParticlesAroundSelf(living,
                    (ParticleOptions) TensuraParticleTypes.RED_FIRE.get(), 1.0);
        }

        // Fire, lightning and light damage are boosted as well.
        if (TensuraDamageHelper.isFireDamage(e.getSource())
                || TensuraDamageHelper.isLightningDamage(e.getSource())
                || TensuraDamageHelper.isLightDamage(e.getSource())) {
            // The two branches stack, so a physical hit that also counts as lightning gets both
            // multipliers: 2 × 1.5 gives 3 times the damage.
            e.setAmount(e.getAmount() * cfg().elementalBoostMultiplier);
        }
    }

    /**
     * The skill can always be toggled, whatever its state.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Each toggle-on also adds a mastery point.
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        this.addMasteryPoint(instance, entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    /**
     * The skill ticks only while toggled.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return instance.isToggled(); }

    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        if (!instance.isToggled()) return;
        // The magicule check runs before the attack-type check, so a nonzero result stops every
        // later step.
        if (EnergyHelper.isOutOfMagiculeConsuming(attacker, cfg().touchOnHitMagiculeCost) != 0) return;
        if (!(TensuraDamageHelper.isPhysicalAttack(e.getSource()) || e.getSource().getEntity() instanceof AbstractArrow)) return;

        LivingEntity target = e.getEntity();
        boolean mastered = this.isMastered(instance, attacker);
        // The black burn amplifier comes from the mastered or normal config value; the duration is
        // the same for both.
        int level = mastered ? cfg().blackBurnLevelMastered : cfg().blackBurnLevelNormal;
        int dur = cfg().blackBurnDurationTicks;

        // Player attackers apply black burn through TensuraMobEffect with their UUID as the
        // source. Other attackers add black burn and BLACKPARA as plain effects with no particles
        // or icon.
        if (attacker instanceof Player player) {
            TensuraMobEffect.addEffect(target,
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    dur, level, false, true, true, player.getUUID(), null, 0);
        } else {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                    dur, level, false, false, false));
            target.addEffect(new MobEffectInstance(
                    NightmareMobEffects.BLACKPARA,
                    dur, level, false, false, false));
        }

        // The sound plays at the attacker's position, while the particles appear around the
        // target.
        attacker.level().playSound(null,
                attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 1.0F, 1.0F);

        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get(), 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), 1.0);
    }

    public boolean isNullificationBypass(DamageSource damageSource) {
        var source = damageSource.getEntity();
        // Damage without a living attacking entity never bypasses nullification.
        if (!(source instanceof LivingEntity living)) return false;
        // The attacker is checked through the registered skill object, so any slotted holder
        // bypasses nullification regardless of the damage source's level.
        if (((TensuraSkill) IntrinsicSkills.BLACK_FLAME_THUNDER.get()).isInSlot(living)) return true;
        // Otherwise only a Tensura damage source with a resistance-bypass level of 2 or more
        // bypasses.
        if (damageSource instanceof TensuraDamageSource tSource) return tSource.tensura$getResistanceBypassLevel() >= 2.0F;
        return false;
    }

    public boolean isResistanceBypass(DamageSource damageSource) {
        var source = damageSource.getEntity();
        if (!(source instanceof LivingEntity living)) return false;
        // A bypass level of exactly 1.0 counts; any other level falls through to
        // LegacySkillHelper.reducingResistances for the attacker.
        if (damageSource instanceof TensuraDamageSource tSource
                && tSource.tensura$getResistanceBypassLevel() == 1.0F) return true;
        return LegacySkillHelper.reducingResistances(living);
    }
}
