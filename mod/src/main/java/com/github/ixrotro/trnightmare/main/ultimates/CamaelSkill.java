/*
 * Defines an ultimate skill that a player gains by evolving a mastered Absolute Severance, paid
 * for with Holy Essence. Only one player in a world may hold it, and each mastery-gated number
 * doubles or grows once the instance is mastered. While toggled it drives thought acceleration,
 * refreshes a set of buffs each tick and grants a list of effect immunities. Six modes are
 * dispatched from onPressed and onHeld to projectile, line, storm and zone attacks, which all
 * share the out-of-magicule guard and the per-mode cost from magiculeCost. The storm mode alone
 * keeps state between calls, a per-caster counter in stormTickMap.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.main.entity.projectile.JudgmentCutterProjectile;
import com.github.ixrotro.trnightmare.main.uniques.InfinitySkill;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.DimensionCutProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.PoisonCutterProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.WaterBladeProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class CamaelSkill extends Skill {
    /**
     * Counts storm calls per caster, keyed by UUID so that several casters sharing this skill
     * object keep separate counters; entries are only ever written here, never removed, so each
     * counter keeps growing across uses.
     */
    private final Map<UUID, Integer> stormTickMap = new HashMap<>();

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/camael.png");
    }

    public CamaelSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Gates the EP-based unlock on two conditions, in order: the ULTIMATED_SKILLS gamerule must be
     * on, then the player must hold Absolute Severance and have it mastered; a missing Absolute
     * Severance instance yields false through orElse.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.ABSOLUTE_SEVERANCE.getId());
        return storage.getSkill(PrideSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }


    /**
     * Runs when the skill is unlocked, in three stages: reject the learner if another player
     * already owns the skill, stop unless Absolute Severance is mastered, then spend Holy Essence
     * on an evolution attempt and, on success, consume Absolute Severance and record this player
     * as owner.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Negative-mastery and temporary grants skip every step below, so they never trigger the
        // ownership check, the evolution or a claim.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (!(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill absoluteSeverance = UniqueSkills.ABSOLUTE_SEVERANCE.get();

        // The owner is kept in the world's saved data. Once an owner is set, any other
        // player who learns the skill loses it and Absolute Severance, gets 1,500,000 base magicule
        // and the failure notice, and returns here.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            storage.getSkill(absoluteSeverance).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 1_500_000D, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED),
                    false
            );
            return;
        }

        // Without a mastered Absolute Severance the method ends silently, leaving the newly
        // learned instance in place.
        if (!SkillUtils.isSkillMastered(player, absoluteSeverance)) return;

        // Holy Essence is counted as the ITEM_USED statistic for that item, read from the server
        // player's stats or, on the client, from the local player's copy; any other Player subtype
        // leaves the count at 0.
        int holyEssence = 0;
        if (player instanceof ServerPlayer serverPlayer) {
            holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if ((Object) player instanceof LocalPlayer localPlayer) {
            holyEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        }

        // The cost comes from the config at call time, so changing it takes effect on the next
        // unlock; with essence 7 and cost 5 the check passes.
        int holyCost =  NightmareUltimateConfig.INSTANCE.CamaelHolyCost.get();
        boolean hasEnoughHoly = holyEssence >= holyCost;
        boolean evolvedSuccessfully = false;

        if (hasEnoughHoly) {
            // Try full evolution path
            List<TensuraSkill> requiredSkills = List.of(absoluteSeverance);
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD),
                        false
                );
                if (player instanceof ServerPlayer awardedPlayer) {
                    // Because this branch runs only when essence >= cost, the max always picks
                    // -holyCost, so awarding a negative amount lowers the used count by exactly
                    // the cost: essence 7, cost 5 leaves 2. Only the server player is charged.
                    awardedPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED),
                        false
                );
            }
        }

        // With too little essence, or when ultimateEvolution returns false, no state changes here
        // and Absolute Severance is kept.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();

            // Absolute Severance is removed only after a successful evolution, which is why the
            // obtainment message can still read its name afterwards.
            storage.getSkill(absoluteSeverance).ifPresent(storage::forgetSkill);

            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.camael.obtainment",
                                    absoluteSeverance.getName(), currentSkill.getName())
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
            // The claim is written only on the server; it is what makes heldByOther above reject
            // every later learner.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }


    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is locked until this instance is mastered, so the passive buffs and immunities
        // below need mastery first.
        return instance.isMastered(entity);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Shares the thought-acceleration setting held on InfinitySkill; onToggleOff passes the
        // same constant with false so the two calls undo each other.
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // When the caster cannot afford upkeep the skill is switched off with a notice to players;
        // otherwise the buffs are refreshed.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            if (entity instanceof Player player) {
                player.displayClientMessage(
                        Component.translatable("tensura.skill.lack_magicule.toggled_off", instance.getSkill().getName())
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)),
                        false
                );
            }
            instance.setToggled(false);
        } else {
            // Each effect is reapplied at 240 ticks and amplifier 1 (level II) on every tick that
            // reaches this branch, so the buffs stay at full duration while it runs and wear off
            // within 240 ticks after it stops; both flags are false, hiding ambient styling and
            // particles.
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.SEVERANCE_BLADE), 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 240, 1, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 240, 1, false, false));
        }
    }

    /**
     * Flat EP price for obtaining the skill, 2,600,000, independent of the learner.
     */
    public double getObtainingEpCost() {
        return 2_600_000D;
    }

    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // Immunities exist only while toggled; an untoggled instance returns an empty, fresh list
        // each call.
        if (!instance.isToggled()) {
            return list;
        }
        // The shared abnormal-condition set is added first, then the skill's own extra effects are
        // appended after it.
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SOUL_DRAIN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
        return list;
    }

    /**
     * Six modes, numbered 0 to 5, matching the cases of getModeName and the dispatch in onPressed
     * and onHeld.
     */
    public int getModes(ManasSkillInstance instance) {
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Step to the previous mode when reversed, wrapping around at both ends
        if (reverse) return mode == 0 ? instance.getModes() - 1 : mode - 1;
        // Forward stepping wraps the last mode back to 0: with six modes, 5 goes to 0 and 2 goes
        // to 3.
        return mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Any mode outside 0 to 5 gets an empty name rather than a key.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.camael.sever");
            case 1 -> Component.translatable("trnightmare.skill.mode.camael.projectile");
            case 2 -> Component.translatable("trnightmare.skill.mode.camael.eclipse");
            case 3 -> Component.translatable("trnightmare.skill.mode.camael.thousand");
            case 4 -> Component.translatable("trnightmare.skill.mode.camael.zone");
            case 5 -> Component.translatable("trnightmare.skill.mode.camael.wcc");
            default -> Component.empty();
        };
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Cost depends only on the active mode: 2,500 for mode 0, 3,000 for mode 1, 10,000 for
        // mode 2, and 0 for modes 3, 4 and 5.
        return switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> 2500.0D;
            case 1 -> 3000.0D;
            case 2 -> 10_000D;
            default -> 0.0D;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        // Mode 3 has no case here, so a press in that mode does nothing; its attack runs from
        // onHeld instead.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> launchTrueSeverance(instance, entity);
            case 1 -> launchVoidProjectile(instance, entity);
            case 2 -> castEclipseCleave(instance, entity);
            case 4 -> castTotalCombatZone(instance, entity);
            case 5 -> WorldCuttingCleave(instance, entity);
        }
    }

    /**
     * Holding only does something in mode 3.
     */
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 3 -> castThousandCutterStorm(instance, entity);
        }
    }

    public void castThousandCutterStorm(ManasSkillInstance instance, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) {
            return;
        }
        // A mastered caster fires every 2nd call, others every 4th: an unmastered counter fires at
        // 0, 4, 8 and skips 1 to 3.
        int interval = instance.isMastered(caster) ? 2 : 4;
        UUID uuid = caster.getUUID();
        // A caster's first call reads 0, which is divisible by either interval, so the first held
        // call always fires.
        int ticks = stormTickMap.getOrDefault(uuid, 0);

        if (ticks % interval == 0) {
            spawnStormBlades(instance, caster);
        }

        // The counter advances on every call that passes the magicule check, whether or not blades
        // were fired.
        stormTickMap.put(uuid, ticks + 1);
    }

    /**
     * Spawns blades above random nearby enemies and aims each one at its target's centre; mastered
     * casters get 3 blades per firing, others 1.
     */
    private void spawnStormBlades(ManasSkillInstance instance, LivingEntity caster) {
        Level level = caster.level();
        RandomSource random = caster.getRandom();
        float radius = 16.0F;
        int projectilesPerTick = instance.isMastered(caster) ? 3 : 1;

        // Targets are living, alive, non-allied entities within 16 blocks of the caster's box,
        // excluding the caster; with none found, no blade spawns and no sound plays.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius),
                e -> e != caster && !e.isAlliedTo(caster) && e.isAlive());

        if (targets.isEmpty()) return;

        for (int i = 0; i < projectilesPerTick; i++) {
            // Each blade picks its target independently, so one target can draw several blades in
            // the same firing.
            LivingEntity target = targets.get(random.nextInt(targets.size()));

            // Each of the four projectile types has an equal 1 in 4 chance; the default branch
            // covers result 3.
            Projectile blade = switch (random.nextInt(4)) {
                case 0 -> new SeveranceCutterProjectile(level, caster);
                case 1 -> new PoisonCutterProjectile(level, caster);
                case 2 -> new WaterBladeProjectile(level, caster);
                default -> new DimensionCutProjectile(level, caster);
            };

            // Horizontal offsets fall in [-4, 4) blocks on each axis and the height offset in [2,
            // 8) above the target's feet, so blades always start above and around the target.
            double offsetX = (random.nextDouble() - 0.5) * 8.0;
            double offsetY = 2.0 + random.nextDouble() * 6.0; // Height variance
            double offsetZ = (random.nextDouble() - 0.5) * 8.0;

            double spawnX = target.getX() + offsetX;
            double spawnY = target.getY() + offsetY;
            double spawnZ = target.getZ() + offsetZ;

            blade.setPos(spawnX, spawnY, spawnZ);

            // Aiming at feet plus half the bounding-box height targets the body centre;
            // normalizing then scaling by 6 gives every blade a speed of 6 blocks per tick,
            // whatever its distance.
            Vec3 direction = new Vec3(
                    target.getX() - spawnX,
                    target.getY() + target.getBbHeight() / 2.0F - spawnY,
                    target.getZ() - spawnZ
            ).normalize().scale(6.0);

            blade.setDeltaMovement(direction);
            blade.setNoGravity(true);
            level.addFreshEntity(blade);
        }

        // The sound plays only when a firing call lands on a caster tick that is a multiple of 10,
        // which limits how often it repeats.
        if (caster.tickCount % 10 == 0) {
            level.playSound(null, caster.blockPosition(), SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 0.8F, 1.0F);
        }
    }

    /**
     * Fires one large severance cutter whose damage and lifetime scale with the instance's stored
     * PowerScale value.
     */
    public void castEclipseCleave(ManasSkillInstance instance, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) return;

        CompoundTag tag = instance.getOrCreateTag();

        // Integer division drops the ones digit: a PowerScale of 25 gives power 2, and a missing
        // tag reads as 0, giving power 0.
        int power = tag.getInt("PowerScale") / 10;

        Level level = caster.level();
        // From power 2 upward the cast earns the skill's own extra mastery point on top of the
        // instance point added after launch.
        if (power >= 2) {
            this.addMasteryPoint(instance, caster);
        }

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSize(instance.isMastered(caster) ? 10f : 6f);
        // Damage scales attack damage by 2500.5 + 8.5 × power: attack 10 with power 2 gives 10 ×
        // 2517.5 = 25,175.
        cutter.setDamage((float) caster.getAttributeValue(Attributes.ATTACK_DAMAGE) * (2500.5F + 8.5F * power));
        cutter.setKnockForce(4f);
        // Lifetime is 20 ticks per power level, so power 2 gives 40 ticks.
        cutter.setLife(20 * power);
        cutter.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));
        cutter.setNoGravity(true);
        cutter.setSize(15f);
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraFlyingProjectile.PositionDirection.MIDDLE);
        level.addFreshEntity(cutter);

        // Every successful cast adds an instance mastery point and sets a cooldown of 5 on the
        // instance.
        instance.addMasteryPoint(caster);
        SkillInstanceCompat.setCooldownForInstance(instance, 5);

        level.playSound(null, caster.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2f, 0.9f);

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.swing(InteractionHand.OFF_HAND, true);
    }

    /**
     * Damage for the world-cutting line is 8.5 × attack damage plus 5,475, with the flat part
     * doubled when mastered.
     */
    public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
        double baseDamage = 5475D;
        double multiplier = 8.5D;
        double attackDamage = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        int masteryMultiplier = instance.isMastered(entity) ? 2 : 1;
        // Example: attack 10, mastered, gives 8.5 × 10 + 2 × 5475 = 11,035; unmastered it gives
        // 5,560.
        float totalDamage = (float)(multiplier * attackDamage + masteryMultiplier * baseDamage);

        return totalDamage;
    }

    public void WorldCuttingCleave(ManasSkillInstance instance, LivingEntity entity) {
        // The cost is computed once and reused, both for the affordability check and to tag the
        // damage source below.
        double magiculeCost = LegacySkillHelper.magiculeCost(this, entity, instance);
        if (LegacySkillHelper.outOfMagicule(entity, magiculeCost))
            return;

        double length    = instance.isMastered(entity) ? 42.0 : 28.0;
        // Thickness never drops below 2: a width of 0.6 and an interaction range of 3 give 0.45 +
        // 0.75 = 1.2, raised to 2.0.
        double thickness = Math.max(2.0, entity.getBbWidth() * 0.75 + entity.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) * 0.25);

        List<Entity> hits = TRNShapeHelper.drawLine(entity, length, thickness, true);
        if (hits.isEmpty()) {
            // If the line hits nothing, the entity in the caster's sight up to 3 blocks past the
            // line becomes the single target, unless it is allied.
            LivingEntity t = LegacySkillHelper.getTargetingEntity(entity, (float) (length + 3.0), true);
            if (t != null && !t.isAlliedTo(entity))
                hits = List.of(t);
        }

        if (hits.isEmpty())
            return;

        // Particles and block destruction run only on a server level; damage below is applied on
        // either side.
        if (entity.level() instanceof ServerLevel sl) {

            TRNShapeHelper.TRNParticleShapeHelper.spawnLineParticles(entity, length, thickness, 80, ParticleTypes.SWEEP_ATTACK);

            // Blocks are cut along the look direction over the full length but at three quarters
            // of the hit thickness.
            TRNShapeHelper.TRNDestructionShapeHelper.destroyLine(sl, entity.position(), entity.getLookAngle(), length, thickness * 0.75);
        }

        // The source is cast to TensuraDamageSource to mark it as space element, set barrier
        // bypass level 2 and carry the computed magicule cost.
        DamageSource src = TensuraDamageTypes.getEntityDamageSource(entity.level(), TensuraDamageTypes.SPACE_ELEMENTAL, entity);
        TensuraDamageSource tds = (TensuraDamageSource) src;
        tds.tensura$setElement(Element.SPACE);
        tds.tensura$setBarrierBypassLevel(2);
        tds.tensura$setMagiculeCost(magiculeCost);

        float baseDamage = calculateDamage(entity, instance);

        Vec3 origin = entity.position();
        Vec3 dir = entity.getLookAngle().normalize();

        for (Entity e : hits) {
            if (!(e instanceof LivingEntity target))
                continue;

            // The target's distance along the look direction scales damage down by up to 25%:
            // length 28 with a target 14 blocks ahead gives 1 − 0.5 × 0.25 = 0.875, so 11,035
            // becomes about 9,656.
            double proj = target.position().subtract(origin).dot(dir);
            // Targets behind the caster count as distance 0 and take full damage; the clamp keeps
            // the factor between 0.75 and 1.0.
            double falloff = 1.0 - Math.max(0.0, proj) / length * 0.25;

            float dmg = (float) (baseDamage * Mth.clamp(falloff, 0.75, 1.0));
            target.hurt(src, dmg);

            LegacySkillHelper.knockBack(entity, target, 0.35f);
        }

        addMasteryPoint(instance, entity);

        // Mastery shortens the cooldown from 100 to 60; an empty hit list returns earlier, so a
        // miss sets no cooldown, costs no mastery and plays no sound.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 60 : 100);
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Fires a single severance cutter with fixed damage, 500 when mastered and 200 otherwise,
     * instead of scaling with attack damage.
     */
    public void launchTrueSeverance(ManasSkillInstance instance, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) return;

        Level level = caster.level();

        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSize(instance.isMastered(caster) ? 10f : 6f);
        cutter.setDamage(instance.isMastered(caster) ? 500.0F : 200.0F);
        cutter.setKnockForce(4f);
        cutter.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));
        cutter.setNoGravity(true);
        cutter.setSize(15f);
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraFlyingProjectile.PositionDirection.MIDDLE);
        level.addFreshEntity(cutter);

        instance.addMasteryPoint(caster);
        SkillInstanceCompat.setCooldownForInstance(instance, 5);

        level.playSound(null, caster.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2f, 0.9f);

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.swing(InteractionHand.OFF_HAND, true);
    }

    /**
     * Marks the caster with Courage for 12,000 ticks and, for about ten minutes, gives Coward to
     * living entities caught at cast time once they leave the zone.
     */
    public void castTotalCombatZone(ManasSkillInstance instance, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) return;

        Level level = caster.level();
        BlockPos center = caster.blockPosition();

        // The zone is a cube reaching 10 blocks from the caster's block corner on each axis, 20
        // blocks wide in all.
        AABB zoneBounds = new AABB(
                center.getX() - 10, center.getY() - 10, center.getZ() - 10,
                center.getX() + 10, center.getY() + 10, center.getZ() + 10
        );

        int duration = 12000; // 10 minutes in ticks
        // The trapped list is a snapshot taken at cast time, so entities that enter later are
        // never checked; it includes the caster unless it is a spectator.
        List<LivingEntity> trapped = level.getEntitiesOfClass(LivingEntity.class, zoneBounds)
                .stream().filter(e -> !e.isSpectator() && e.isAlive()).toList();

        // The caster's Courage is visible and at amplifier 0, lasting the same 12,000 ticks the
        // monitor loop counts.
        caster.addEffect(new MobEffectInstance(NightmareMobEffects.COURAGE, duration, 0, false, true));

        // Launch detached thread to monitor escape attempts
        level.getServer().execute(() -> new Thread(() -> {
            try {
                // The loop counts game ticks in steps of 20 while sleeping one second each time,
                // giving 600 checks over about ten minutes.
                for (int i = 0; i < duration; i += 20) {
                    Thread.sleep(1000);
                    level.getServer().execute(() -> {
                        for (LivingEntity entity : trapped) {
                            if (!entity.isAlive()) continue;
                            // Each check is posted back to the server thread; an escaped entity
                            // gets Coward for 1,200 ticks only when it has none, so an active
                            // Coward is not refreshed.
                            if (!zoneBounds.contains(entity.position()) && !entity.hasEffect(NightmareMobEffects.COWARD)) {
                                entity.addEffect(new MobEffectInstance(NightmareMobEffects.COWARD, 1200, 1, false, true));
                            }
                        }
                    });
                }
            } catch (InterruptedException ignored) {}
        }).start());

        instance.addMasteryPoint(caster);
        // Sets a cooldown of 60 on the instance, while the zone monitor itself keeps running for
        // its full span.
        SkillInstanceCompat.setCooldownForInstance(instance, 60);

        caster.swing(InteractionHand.MAIN_HAND, true);

        level.playSound(null, center, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0f, 0.75f);
    }

    /**
     * Mirrors launchTrueSeverance, including its 200/500 damage and cooldown of 5, but fires the
     * mod's own JudgmentCutterProjectile.
     */
    public void launchVoidProjectile(ManasSkillInstance instance, LivingEntity caster) {
        if (LegacySkillHelper.outOfMagicule(caster, instance)) return;

        Level level = caster.level();

        JudgmentCutterProjectile cutter = new JudgmentCutterProjectile(level, caster);
        cutter.setSkill(instance);
        cutter.setSize(instance.isMastered(caster) ? 10f : 6f);
        cutter.setDamage(instance.isMastered(caster) ? 500.0F : 200.0F);
        cutter.setKnockForce(4f);
        cutter.setMpCost(LegacySkillHelper.magiculeCost(this, caster, instance));
        cutter.setNoGravity(true);
        cutter.setSize(15f);
        cutter.setPosAndShoot(caster);
        cutter.setPosDirection(caster, TensuraFlyingProjectile.PositionDirection.MIDDLE);
        level.addFreshEntity(cutter);

        instance.addMasteryPoint(caster);
        SkillInstanceCompat.setCooldownForInstance(instance, 5);

        level.playSound(null, caster.blockPosition(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2f, 0.9f);

        caster.swing(InteractionHand.MAIN_HAND, true);
        caster.swing(InteractionHand.OFF_HAND, true);
    }
}
