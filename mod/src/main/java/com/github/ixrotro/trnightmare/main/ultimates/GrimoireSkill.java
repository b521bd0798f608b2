/*
 * Implements an ultimate skill that players earn by mastering thirteen spiritual spells, using
 * enough essence items and holding a per-server claim, and which then offers seven cast modes.
 * onLearnSkill runs that unlock path: it checks the existing skills and the claim, compares
 * essence-use stats with the configured costs, then forgets the spells and claims the skill once
 * TRNHelper reports a successful evolution. onPressed and onHeld route the active mode to the cast
 * methods. The barrier attribute modifier is shared by castDimensionalBarrier, onToggleOff and
 * onTakenDamage. The instance tag's StormingTick counter links castLimitedHellFlare to onTick,
 * which strikes targets only after that cast has set it.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BlackLightningBlastProjectile;
import io.github.manasmods.tensura.entity.magic.beam.BloodRayProjectile;
import io.github.manasmods.tensura.entity.magic.beam.DarknessCannonProjectile;
import io.github.manasmods.tensura.entity.magic.beam.ElectroBlastProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SolarBeamProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.entity.magic.field.Hellfire;
import io.github.manasmods.tensura.entity.magic.lightning.BlackLightningBolt;
import io.github.manasmods.tensura.entity.magic.misc.DeathTornadoEntity;
import io.github.manasmods.tensura.entity.projectile.LightArrowProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.ChaosEaterProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.HellFlareProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.magic.SpiritualMagics;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

/**
 * A Tensura Skill whose ULTIMATE type matches what the ultimate-skill checks in onLearnSkill and
 * castMentalCrush look for among learned skills.
 */
public class GrimoireSkill extends Skill {

    /**
     * One modifier id serves several places: castDimensionalBarrier adds or removes the modifier
     * under it, onToggleOff strips it, and hasDimensionalBarrier tests it. Renaming it in only one
     * place would leave barriers that can no longer be found or removed.
     */
    private static final ResourceLocation DIMENSIONAL_BARRIER_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dimensional_barrier");

    /**
     * Registers the skill as ULTIMATE, so a player who already has it counts as holding an
     * ultimate skill in the checks below.
     */
    public GrimoireSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/grimoire.png");
    }

    @Override
    public int getMaxMastery() {
        // This cap matches the 5000 used in onDamageEntity, so at full mastery the bonus is at its
        // highest of ten steps.
        return 5000;
    }

    /**
     * Changes the outgoing damage event only while the instance is toggled on, and only for the
     * elemental, spatial, holy, corrosion, cold and heat sources tested below. Any other source
     * passes through unchanged.
     */
    public void onDamageEntity(@NotNull ManasSkillInstance instance, LivingEntity living, @NotNull LivingIncomingDamageEvent e) {
        if (!instance.isToggled()) return;

        DamageSource source = e.getSource();

        // Elemental damage types gain a mastery-based bonus
        if (TensuraDamageHelper.isEarthDamage(source) ||
            TensuraDamageHelper.isWindDamage(source) ||
            TensuraDamageHelper.isFireDamage(source) ||
            TensuraDamageHelper.isSpatialDamage(source) ||
            TensuraDamageHelper.isWaterDamage(source) ||
            TensuraDamageHelper.isDarkDamage(source) ||
            TensuraDamageHelper.isLightDamage(source) ||
            TensuraDamageHelper.isLightningDamage(source) ||
            TensuraDamageHelper.isSoundDamage(source) ||
            TensuraDamageHelper.isCorrosion(source) ||
            TensuraDamageHelper.isCold(source) ||
            TensuraDamageHelper.isHeat(source) ||
            TensuraDamageHelper.isHoly(source)) {
            // Mastery is truncated to an int, capped at 5000 and divided into 500-point steps,
            // each worth 100 damage. For example, 1234 mastery gives 2 steps and +200, while 7000
            // mastery is capped to 5000 and gives 10 steps and +1000.
            int mastery = (int) instance.getMastery();
            int cappedMastery = Math.min(mastery, 5000);
            int bonusSteps = cappedMastery / 500;
            float bonusDamage = bonusSteps * 100.0F;
            e.setAmount(e.getAmount() + bonusDamage);
        }
    }

    /**
     * Turning the skill off ends an active Dimensional Barrier, so barrier points cannot outlast
     * the toggle. The null and presence checks let this run on entities without the attribute or
     * without a barrier.
     */
    @Override
    public void onToggleOff(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr != null && attr.getModifier(DIMENSIONAL_BARRIER_MODIFIER) != null) {
            attr.removeModifier(DIMENSIONAL_BARRIER_MODIFIER);
        }
    }

    /**
     * True only when the entity has the multilayer barrier attribute and it carries this skill's
     * modifier. onTakenDamage uses it to decide whether to absorb damage.
     */
    public static boolean hasDimensionalBarrier(LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        return attr != null && attr.getModifier(DIMENSIONAL_BARRIER_MODIFIER) != null;
    }

    /**
     * Asks a race for divinity through reflection, looking for a public no-argument isDivine
     * method. A null race, a missing method, a failed call or a non-Boolean result all count as
     * not divine.
     */
    private static boolean raceReportsDivine(ManasRace race) {
        if (race == null) {
            return false;
        }
        try {
            Method m = race.getClass().getMethod("isDivine");
            Object out = m.invoke(race);
            // A null result or any non-Boolean value fails the instanceof test and yields false.
            return out instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Returns false whenever the ULTIMATED_SKILLS gamerule is off. Otherwise it returns true only
     * if every spell in the list is present in the player's storage and mastered. A spell the
     * player never learned counts as not mastered.
     */
    public boolean meetEPRequirement(@NotNull Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        List<ManasSkill> requiredSkills = List.of(
                SpiritualMagics.AERIAL_BLADE.get(),
                SpiritualMagics.BLIZZARD.get(),
                SpiritualMagics.DARKNESS_CANNON.get(),
                SpiritualMagics.EARTH_JAIL.get(),
                SpiritualMagics.ELECTRO_BLAST.get(),
                SpiritualMagics.FLARE_CIRCLE.get(),
                SpiritualMagics.HELLFIRE.get(),
                SpiritualMagics.MAGMA_SURGE.get(),
                SpiritualMagics.MEGIDDO.get(),
                SpiritualMagics.SOLAR_FLARE.get(),
                SpiritualMagics.SOLAR_RAIN.get(),
                SpiritualMagics.SWIPE.get(),
                SpiritualMagics.TRUE_DARKNESS.get()
        );

        // allMatch stops at the first spell that is missing or unmastered.
        return requiredSkills.stream().allMatch(skill ->
                storage.getSkill(skill).map(instance -> instance.isMastered(entity)).orElse(false)
        );
    }

    /**
     * Runs the unlock flow: majin flag, guard clauses, ultimate and claim checks, spell mastery,
     * essence costs, then evolution. Each failed check returns early, so later steps run only when
     * all earlier checks pass.
     */
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            // Whatever the prior flags, majin ends up true whenever the EP capability exists: it
            // is set unless the entity is already both chaos and majin. The sync on the following
            // line runs even when the capability is absent.
            if (!cap.isChaos() || !cap.isMajin()) {
                cap.setMajin(true);
            }
        });
        TensuraEPCapability.sync(entity);

        // The majin change above has already happened, but the rest applies only to non-temporary
        // instances with non-negative mastery held by a Player.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        // Only learned skills that are Tensura Skill subclasses are inspected. Any one of ULTIMATE
        // type blocks the unlock, and the red message explains why.
        boolean hasUltimateSkill = storage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);
        if (hasUltimateSkill) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.already_has_ultimate")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        // The same thirteen spells that meetEPRequirement demands. They are checked for mastery,
        // handed to the evolution helper and forgotten once the skill is gained or refused.
        List<ManasSkill> masteredSpells = List.of(
                SpiritualMagics.AERIAL_BLADE.get(),
                SpiritualMagics.BLIZZARD.get(),
                SpiritualMagics.DARKNESS_CANNON.get(),
                SpiritualMagics.EARTH_JAIL.get(),
                SpiritualMagics.ELECTRO_BLAST.get(),
                SpiritualMagics.FLARE_CIRCLE.get(),
                SpiritualMagics.HELLFIRE.get(),
                SpiritualMagics.MAGMA_SURGE.get(),
                SpiritualMagics.MEGIDDO.get(),
                SpiritualMagics.SOLAR_FLARE.get(),
                SpiritualMagics.SOLAR_RAIN.get(),
                SpiritualMagics.SWIPE.get(),
                SpiritualMagics.TRUE_DARKNESS.get()
        );

        // Runs only when a server is available. If another player's UUID already holds the claim
        // for this skill id, the learner loses the thirteen spells and this skill. As compensation
        // they gain 2,500,000 base magicule, and EP is recalculated.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            masteredSpells.forEach(skill -> storage.getSkill(skill).ifPresent(storage::forgetSkill));
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // The base magicule change is synced before updateEP so the recalculated EP sees
                // the new base value.
                cap.setBaseMagicule(cap.getBaseMagicule() + 2_500_000, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed")
                    .withStyle(ChatFormatting.RED), false);
            return;
        }

        // A spell that is missing or unmastered ends the flow silently, with no message.
        boolean allMastered = masteredSpells.stream().allMatch(skill ->
                storage.getSkill(skill).map(s -> s.isMastered(player)).orElse(false));
        if (!allMastered) return;

        // The config values are only a fallback. For server and local players they are replaced by
        // the use count of each essence item. The costs compared below are the configured values.
        int soulEssence = NightmareUltimateConfig.INSTANCE.GrimoireSoulCost.get();
        int elderEssence = NightmareUltimateConfig.INSTANCE.GrimoireElderCost.get();
        int elementalEssence = NightmareUltimateConfig.INSTANCE.GrimoireElementalCost.get();
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
            elementalEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
            elderEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()));
            elementalEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        }
        int soulCost = NightmareUltimateConfig.INSTANCE.GrimoireSoulCost.get();
        int elderCost = NightmareUltimateConfig.INSTANCE.GrimoireElderCost.get();
        int elementalCost = NightmareUltimateConfig.INSTANCE.GrimoireElementalCost.get();
        // For example, with a cost of 50, 49 Soul Essence uses fail this test, while exactly 50
        // passes.
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean hasEnoughElder = elderEssence >= elderCost;
        boolean hasEnoughElemental = elementalEssence >= elementalCost;
        boolean evolvedSuccessfully = false;

        // All three essence counts must meet their costs before evolution is attempted. Falling
        // short on any one skips both the success and failure messages.
        if (hasEnoughSoul && hasEnoughElder && hasEnoughElemental) {
            // Only spells that are TensuraSkill instances are passed on. Any other ManasSkill in
            // the list is dropped here.
            List<TensuraSkill> tensuraSkills = masteredSpells.stream()
                    .filter(skill -> skill instanceof TensuraSkill)
                    .map(skill -> (TensuraSkill) skill)
                    .toList();
            // The helper's boolean result alone decides success. On failure nothing is charged and
            // the spells are kept.
            if (TRNHelper.ultimateEvolution(player, tensuraSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success")
                        .withStyle(ChatFormatting.GOLD), false);
                if (player instanceof ServerPlayer serverPlayer) {
                    // The costs are charged by adding negative amounts to the ITEM_USED stats. For
                    // example, 70 recorded uses against a cost of 50 leave 20 for a later check.
                    // Only a ServerPlayer is charged, because the stats are changed only in this
                    // branch.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()), -soulCost);
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.ELDER_ESSENCE.get()), -elderCost);
                    serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), -elementalCost);
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                        .withStyle(ChatFormatting.RED), false);
            }
        }
        // Once evolution succeeds, the thirteen spells are forgotten and, for a ServerPlayer, the
        // claim is recorded, so a later learner on the same server is sent down the refusal branch
        // above.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            masteredSpells.forEach(skill -> storage.getSkill(skill).ifPresent(storage::forgetSkill));
            player.displayClientMessage(Component.translatable("trnightmare.skill.grimoire_book_of_magic.learned")
                    .withStyle(ChatFormatting.DARK_PURPLE), false);
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);

            // Sync and EP refresh run only if the player capability is present.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
        }
    }

    /**
     * Only damage that is not Tensura magic is absorbed, at 30 magicule per point. A helper return
     * of c is the unpaid magicule, and c / 30 damage goes through. For example, 10 damage asks for
     * 300; a return of 120 lets 4 through, so 6 is blocked. A return of zero or less sets the
     * damage to 0.
     */
    public void onTakenDamage(@NotNull ManasSkillInstance instance, @NotNull LivingDamageEvent.Pre dmgPre) {
        // Absorption applies only while the barrier modifier from castDimensionalBarrier is on the
        // entity. With the barrier down, all damage reaches the entity unchanged.
        LivingEntity entity = dmgPre.getEntity();
        if (hasDimensionalBarrier(entity)) {
            DamageSource source = dmgPre.getSource();
            boolean isSkillDamage = TensuraDamageHelper.isTensuraMagic(source);
            if (!isSkillDamage) {
                // The barrier absorbs non-magic damage at 30 magicule per point
                float blocked = dmgPre.getNewDamage();
                double cost = LegacySkillHelper.outOfMagiculeStillConsume(entity, blocked * 30);
                if (cost > 0) {
                    float reduced = (float) (cost / 30);
                    dmgPre.setNewDamage(reduced);
                } else {
                    dmgPre.setNewDamage(0);
                }
            }
        }
    }

    /**
     * StormingTick is set to 30 by Limited Hell Flare and drops by one on every tick while it is
     * above zero. Targets are struck only while the counter is above zero.
     */
    @Override
    public void onTick(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        // The counter is read from the instance tag, which also persists it. markDirty after each
        // write makes the change get saved and synced.
        CompoundTag tag = instance.getOrCreateTag();
        Level level = entity.level();
        int stormTick = tag.getInt("StormingTick");

        // If the weather stops thundering while the counter is still running, the counter is
        // cleared and nothing is spawned this tick. The weather is left as it is.
        if (stormTick > 0 && !level.isThundering()) {
            tag.putInt("StormingTick", 0);
            instance.markDirty();
            return;
        }

        if (stormTick <= 0) return;

        // Targets come from the caster's bounding box grown by 15 blocks and filtered by
        // deathStormTarget.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(15.0), (t) -> this.deathStormTarget(entity, t));
        if (!targets.isEmpty()) {
            for (LivingEntity target : targets) {
                // Only a ServerPlayer caster gets bolts, on odd counts or when a tornado is already
                // near the target. Every other caster always spawns tornadoes.
                if (entity instanceof ServerPlayer player && (stormTick % 2 != 0 || this.nearTornado(target))) {
                    BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
                    if (entity instanceof ServerPlayer serverPlayer) bolt.setOwner(serverPlayer);
                    // Each bolt's magicule cost is one fiftieth of the skill's cost for this
                    // caster, and each tornado below uses the same share.
                    bolt.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance) / 50);
                    bolt.setTensuraDamage(100.0F);
                    bolt.setAdditionalVisual(2);
                    bolt.setRadius(4.0F);
                    bolt.setSkill(instance);
                    bolt.setPos(target.position());
                    level.addFreshEntity(bolt);
                } else {
                    DeathTornadoEntity tornado = new DeathTornadoEntity(level, entity);
                    tornado.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance) / 50);
                    tornado.setDamage(50.0F);
                    tornado.setSize(4.0F);
                    tornado.setSkill(instance);
                    tornado.setPos(target.position());
                    level.addFreshEntity(tornado);
                }
            }
        } else {
            // With no targets in range, this sound plays on every storm tick.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // The decrement comes after the strikes. A counter set to 30 strikes at 30, 29 and so on
        // down to 1, giving thirty storm ticks while it keeps thundering. For a ServerPlayer
        // caster, the fifteen odd values get bolts.
        tag.putInt("StormingTick", stormTick - 1);
        instance.markDirty();
        // When the counter reaches zero on a thundering server level, the weather is set to not
        // raining and not thundering. This ends the thunder that castLimitedHellFlare started.
        if (tag.getInt("StormingTick") <= 0 && level instanceof ServerLevel serverLevel && serverLevel.isThundering()) {
            serverLevel.setWeatherParameters(0, 24000, false, false);
        }
    }

    /**
     * Target filter for the storm. It rejects the owner, allies, EP-neutral targets and dead
     * entities. Players count only outside creative and spectator. Any other entity counts only if
     * its sound source is HOSTILE or NEUTRAL.
     */
    private boolean deathStormTarget(LivingEntity owner, LivingEntity target) {
        if (target == owner) return false;
        if (target.isAlliedTo(owner)) return false;
        if (TensuraEPCapability.isTargetNeutral(target, owner)) return false;
        if (!target.isAlive()) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator();
        SoundSource source = target.getSoundSource();
        return source == SoundSource.HOSTILE || source == SoundSource.NEUTRAL;
    }

    /**
     * True if any DeathTornadoEntity lies within the target's bounding box grown by 15 blocks.
     * onTick then switches that target to bolts so tornadoes do not pile up.
     */
    private boolean nearTornado(LivingEntity entity) {
        return !entity.level().getEntitiesOfClass(DeathTornadoEntity.class, entity.getBoundingBox().inflate(15.0)).isEmpty();
    }

    /**
     * The same rules as deathStormTarget, checked in a different order, used by the spell book and
     * Storm of Judgement to pick targets.
     */
    private boolean isValidStrikeTarget(LivingEntity owner, LivingEntity target) {
        if (target == owner) return false;
        if (!target.isAlive()) return false;
        if (target.isAlliedTo(owner)) return false;
        if (TensuraEPCapability.isTargetNeutral(target, owner)) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator();
        return target.getSoundSource() == SoundSource.HOSTILE || target.getSoundSource() == SoundSource.NEUTRAL;
    }

    /**
     * Press handler for modes 0 to 5. Mode 6 only acts while held, so pressing in that mode falls
     * through to the empty default.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, @NotNull LivingEntity entity, int keyNumber, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        Level level = entity.level();

        // The branch comes from the instance's active mode, read through SkillInstanceCompat, not
        // from the mode argument. Each cast method checks magicule again.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> castDimensionalBarrier(instance, entity);
            case 1 -> castMentalCrush(instance, entity, level);
            case 2 -> castLimitedHellFlare(instance, entity);
            case 3 -> castSpellBook(instance, entity, level);
            case 4 -> castSolarFlameBurst(instance, entity, level);
            case 5 -> castStormOfJudgement(instance, entity, level);
            default -> {
            }
        }
    }

    /**
     * Always returns true, including when out of magicule, which only skips the cast.
     */
    @Override
    public boolean onHeld(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, int heldTicks, int mode) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return true;
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 6 -> castDeathStorm(instance, entity, heldTicks);
        }
        return true;
    }

    /**
     * Toggles the barrier. A second cast while it is up removes it, with no cooldown or mastery
     * gain.
     */
    public void castDimensionalBarrier(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (attr == null) return;

        if (attr.getModifier(DIMENSIONAL_BARRIER_MODIFIER) != null) {
            attr.removeModifier(DIMENSIONAL_BARRIER_MODIFIER);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            // Mastery and the 10 cooldown are granted only when the barrier is raised.
            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            // Barrier points equal three times max health, so a 20-health entity gets +60 added to
            // the multilayer barrier attribute. A transient modifier is not saved with the entity,
            // so the barrier does not survive a reload.
            double barrierPoints = entity.getMaxHealth() * 3.0F;
            attr.addTransientModifier(new AttributeModifier(DIMENSIONAL_BARRIER_MODIFIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * A single-target spiritual strike. It does nothing, and sets no cooldown, when there is no
     * target within 8 blocks or the target is invulnerable.
     */
    private void castMentalCrush(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, Level level) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 8.0, false);
        if (target == null) return;
        if (target.isInvulnerable()) return;
        // Base damage is 50000, lowered by 10000 for each of five conditions, so the result ranges
        // from 50000 down to 0. For example, a player in spiritual form who also holds an ultimate
        // skill takes 30000.
        float damage = 50000;
        if (target instanceof Player player && TensuraPlayerCapability.isSpiritualForm(player)) damage -= 10000;
        ManasRace race = TensuraPlayerCapability.getRace(target);
        if (race != null && raceReportsDivine(race)) damage -= 10000;
        // A player who is both a true demon lord and a true hero still loses only one 10000 step,
        // because both count as one condition.
        if (target instanceof Player player && (TensuraPlayerCapability.isTrueDemonLord(player) || TensuraPlayerCapability.isTrueHero(player))) damage -= 10000;
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill)
                .filter(skill -> skill instanceof Skill)
                .map(skill -> (Skill) skill)
                .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);
        if (hasUltimateSkill) damage -= 10000;
        double targetEP = TensuraEPCapability.getEP(target);
        double casterEP = TensuraEPCapability.getEP(entity);
        // This reduction applies only when the target's EP is strictly greater. Equal EP keeps
        // full damage.
        if (targetEP > casterEP) damage -= 10000;
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The damage goes through directSpiritualHurt, not a normal hurt call. The 60 cooldown is
        // set only after a hit is attempted.
        TensuraDamageHelper.directSpiritualHurt(target, entity, damage, 0);
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1.0);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1.0);
    }

    /**
     * Fires a Hell Flare and starts the storm that onTick consumes, so the tick-based strikes need
     * this cast to happen first.
     */
    private void castLimitedHellFlare(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity) {
        Level level = entity.level();
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 100);
        CompoundTag tag = instance.getOrCreateTag();
        // Setting the counter to 30 gives the thirty storm ticks traced in onTick.
        tag.putInt("StormingTick", 30);
        instance.markDirty();
        // Starting thunder here matters because onTick clears a running counter on any tick when
        // the level is not thundering.
        if (level instanceof ServerLevel serverLevel && !serverLevel.isThundering()) {
            serverLevel.setWeatherParameters(0, 24000, true, true);
        }
        // The projectile is created only on a ServerLevel. The swing and the closing blaze sound
        // run on any level.
        if (level instanceof ServerLevel) {
            HellFlareProjectile projectile = new HellFlareProjectile(level, entity);
            projectile.setDamage(2750.0F);
            projectile.setAreaLife(60);
            projectile.setAreaRadius(2.5F);
            projectile.setSkill(instance);
            projectile.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            projectile.setPosAndShoot(entity);
            level.addFreshEntity(projectile);
        }
        entity.swing(InteractionHand.MAIN_HAND, true);
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLAME, entity.getX(), entity.getY() + 1.0, entity.getZ(), 40, 2.0, 2.0, 2.0, 0.2);
            serverLevel.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 1.5F, 0.8F);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Each cast takes the next of the four spells in turn (1, 2, 3, 4, then 1 again), kept in the
     * instance's tag. Magicule check, mastery, cooldown and swing all happen before the spell
     * switch.
     */
    private void castSpellBook(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, Level level) {
        // Only Player casters do anything. The cast message at the end uses the spell chosen for
        // this cast.
        if (entity instanceof Player player) {
            // A missing tag value reads as 0 and maps to spell 1, and a stored 4 wraps back to 1.
            int mode = instance.getOrCreateTag().getInt("SpellBookSpell") % 4 + 1;
            // The next spell is computed before this check but stored only after it, so running
            // out of magicule does not advance the rotation.
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
            entity.swing(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 10);
            instance.getOrCreateTag().putInt("SpellBookSpell", mode);
            instance.markDirty();

            switch (mode) {
                case 1 -> {
                    // Spatial Grasp: every valid target within 10 blocks is first given a
                    // 1.2-scaled horizontal pull toward the caster plus a 0.30 upward push, then
                    // hit with a space-element attack.
                    List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(10.0), t -> this.isValidStrikeTarget(entity, t));
                    // Mastered instances deal 500, others 200.
                    float damage = instance.isMastered(entity) ? 500.0F : 200.0F;
                    for (LivingEntity target : targets) {
                        Vec3 pull = entity.position().subtract(target.position()).normalize().scale(1.2);
                        target.setDeltaMovement(pull.x, 0.30, pull.z);
                        DamageSource damageSource = LegacyTensuraDamageSources.elementalAttack("tensura.space_attack", entity, true);
                        boolean hurt = target.hurt(damageSource, damage);
                        if (hurt) {
                            // On a successful hit the pull is replaced with a unit-length vector
                            // toward the caster, vertical part included. hurtMarked flags the
                            // target's velocity change.
                            target.hurtMarked = true;
                            target.setDeltaMovement(entity.position().subtract(target.position()).normalize().scale(1.0));
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.PORTAL);
                            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.END_ROD);
                        }
                    }
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.2F);
                }

                case 2 -> {
                    // Thousand Thunder: each valid target within 15 blocks gets a vanilla
                    // lightning bolt plus a 50-damage black lightning bolt at its position.
                    List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(15.0), t -> this.isValidStrikeTarget(entity, t));
                    for (LivingEntity target : targets) {
                        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                        if (bolt != null) {
                            bolt.setPos(target.getX(), target.getY(), target.getZ());
                            // Only a ServerPlayer caster is recorded as the vanilla bolt's cause.
                            // Any other caster leaves it unset.
                            bolt.setCause(entity instanceof ServerPlayer serverPlayer ? serverPlayer : null);
                            level.addFreshEntity(bolt);
                        }
                        BlackLightningBolt proj = new BlackLightningBolt(level, entity);
                        proj.setTensuraDamage(50.0F);
                        proj.setSkill(instance);
                        proj.setPos(target.position());
                        level.addFreshEntity(proj);
                    }
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TRIDENT_THUNDER, SoundSource.PLAYERS, 1.0F, 1.0F);
                }

                case 3 -> {
                    // Blackout: one entity targeted within 20 blocks. Nothing happens if it is not
                    // a LivingEntity.
                    Entity target = LegacySkillHelper.getTargetingEntity(entity, 20.0, false, true);
                    if (target instanceof LivingEntity living) {
                        BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
                        bolt.setTensuraDamage(70.0F);
                        bolt.setSkill(instance);
                        bolt.setPos(target.position());
                        level.addFreshEntity(bolt);
                        // Slowness with amplifier 2, which is level III, for 100 ticks, which is 5
                        // seconds.
                        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
                        level.playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.WITHER_HURT, SoundSource.PLAYERS, 1.0F, 0.8F);
                    }
                }

                case 4 -> {
                    // Beam Breaker: seven beams, each set to 300 damage and a life of 2, fired
                    // side by side along the look direction.
                    List<@NotNull TensuraProjectile> beams = List.of(
                            new BloodRayProjectile(level, entity),
                            new BlackLightningBlastProjectile(level, entity),
                            new DarknessCannonProjectile(level, entity),
                            new ElectroBlastProjectile(level, entity),
                            new SolarBeamProjectile(level, entity),
                            new SpatialRayProjectile(level, entity),
                            new ChaosEaterProjectile(level, entity)
                    );
                    Vec3 look = entity.getLookAngle().normalize();

                    for (int i = 0; i < beams.size(); i++) {
                        TensuraProjectile beam = beams.get(i);
                        beam.setDamage(300.0F);
                        beam.setLife(2);
                        beam.setSkill(instance);
                        // Offsets run from -1.5 to +1.5 in steps of 0.5. Index 3 is centred on the
                        // caster, and 0 and 6 sit at the two edges.
                        double offset = (i - 3) * 0.5;
                        // The cross product with up gives the sideways axis. Its length shrinks as
                        // the look direction tilts up or down. Looking straight up or down, it
                        // becomes zero and all seven beams start at one point.
                        Vec3 right = look.cross(new Vec3(0, 1, 0)).scale(offset);
                        beam.setPos(entity.getX() + right.x, entity.getY() + 1.2, entity.getZ() + right.z);
                        beam.shoot(look.x, look.y, look.z, 2.0F, 0.0F);
                        level.addFreshEntity(beam);
                    }
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
                default -> player.displayClientMessage(Component.translatable("grimoire.spell.none"), true);
            }

            // Reports the chosen spell in the action bar after the switch, so it shows even when a
            // spell found no targets.
            player.displayClientMessage(Component.translatable("grimoire.spell.cast", Component.translatable(getSpellName(mode))), true);
        }
    }

    /**
     * Maps the rotation value 1 to 4 to the spell's translation key. Any other value gives the
     * unknown key.
     */
    private String getSpellName(int mode) {
        return switch (mode) {
            case 1 -> "grimoire.spell.spatial_grasp";
            case 2 -> "grimoire.spell.thousand_thunder";
            case 3 -> "grimoire.spell.blackout";
            case 4 -> "grimoire.spell.beam_breaker";
            default -> "grimoire.spell.unknown";
        };
    }

    /**
     * Drops a Hellfire sphere on the target point and rings it with light arrows. Mastery raises
     * damage, size, range and arrow count.
     */
    private void castSolarFlameBurst(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, Level level) {
        // The 60 cooldown and the explosion sound come before the magicule check, so a cast with
        // too little magicule still gets the long cooldown. A successful cast replaces it with 6
        // when mastered or 10 otherwise.
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 1.0F);
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);
        boolean mastered = instance.isMastered(entity);
        int effectiveCooldown = mastered ? 6 : 10;
        SkillInstanceCompat.setCooldownForInstance(instance, effectiveCooldown);

        // Range is 25 blocks when mastered, 18 otherwise, and it covers both the entity lookup and
        // the block ray fallback.
        int distance = mastered ? 25 : 18;
        Entity targetEntity = LegacySkillHelper.getTargetingEntity(entity, distance, false, true);
        Vec3 pos;
        if (targetEntity != null) {
            // An entity target is aimed at its vertical middle. Without one, the point is half a
            // block above where the view ray hits a block, ignoring fluids.
            pos = targetEntity.position().add(0.0, targetEntity.getBbHeight() / 2.0, 0.0);
        } else {
            BlockHitResult trace = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, distance);
            pos = trace.getLocation().add(0.0, 0.5, 0.0);
        }

        Hellfire fireSphere = new Hellfire(level, entity);
        fireSphere.setDamage(mastered ? 400.0F : 250.0F);
        fireSphere.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance) / 2);
        fireSphere.setSkill(instance);
        fireSphere.setLife(60);
        fireSphere.setSize(mastered ? 4.0F : 2.5F);
        // The sphere's y position is lowered by its own size.
        fireSphere.setPos(pos.x, pos.y - fireSphere.getSize(), pos.z);
        level.addFreshEntity(fireSphere);

        // Mastered casts ring 20 arrows at radius 4. Others ring 10 at radius 3.
        spawnLightArrows(instance, entity, pos, mastered ? 20 : 10, mastered ? 4.0 : 3.0);
        if (level instanceof ServerLevel server) {
            server.sendParticles(TensuraParticleTypes.RED_FIRE.get(), pos.x, pos.y, pos.z, 20, 0.3, 0.3, 0.3, 0.1);
        }
    }

    /**
     * Places count arrows on a horizontal circle around the centre, each aimed at the centre. The
     * skill's magicule cost is split evenly among them.
     */
    private void spawnLightArrows(ManasSkillInstance instance, @NotNull LivingEntity entity, Vec3 centerPos, int count, double ringRadius) {
        Level level = entity.level();
        // Integer degrees: 20 arrows give 18 degrees apart and 10 give 36. A count that does not
        // divide 360 leaves a larger gap at the end, and a count of 0 would divide by zero.
        int step = 360 / count;
        for (int i = 0; i < count; ++i) {
            double angle = Math.toRadians((step * i));
            Vec3 offset = new Vec3(Math.sin(angle) * ringRadius, 0.0, Math.cos(angle) * ringRadius);
            // Arrows start one block above the centre's height, so each one flies slightly
            // downward toward it.
            Vec3 spawnPos = centerPos.add(offset.x, 1.0, offset.z);
            LightArrowProjectile arrow = new LightArrowProjectile(level, entity);
            arrow.setPos(spawnPos);
            Vec3 direction = centerPos.subtract(spawnPos).normalize();
            arrow.shoot(direction.x, direction.y, direction.z, 2.0F, 0.0F);
            arrow.setLife(50);
            arrow.setDamage(30.0F);
            arrow.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance) / count);
            arrow.setSkill(instance);
            level.addFreshEntity(arrow);
        }
    }

    /**
     * Strikes every valid target within 15 blocks with a 150-damage black lightning bolt of radius
     * 4.
     */
    private void castStormOfJudgement(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, Level level) {
        // As in Solar Flame Burst, the 60 cooldown and sound apply before the magicule check, but
        // here the 60 stays on success. This cast gives no mastery point.
        SkillInstanceCompat.setCooldownForInstance(instance, 60);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(15.0), t -> this.isValidStrikeTarget(entity, t));
        for (LivingEntity target : targets) {
            BlackLightningBolt bolt = new BlackLightningBolt(level, entity);
            if (entity instanceof ServerPlayer serverPlayer) bolt.setOwner(serverPlayer);
            bolt.setTensuraDamage(150.0F);
            bolt.setAdditionalVisual(2);
            bolt.setRadius(4.0F);
            bolt.setSkill(instance);
            bolt.setPos(target.position());
            level.addFreshEntity(bolt);
        }
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * The only held-mode effect: a sound when heldTicks is a multiple of 20, so at 0, 20, 40 and
     * so on.
     */
    private void castDeathStorm(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, int heldTicks) {
        if (heldTicks % 20 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * Seven modes, numbered 0 to 6 to match the switches in onPressed, onHeld and getModeName.
     */
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    /**
     * Cycles through the instance's modes with wraparound. With seven modes, going forward from 6
     * gives 0, and going back from 0 gives 6.
     */
    @Override
    public int nextMode(LivingEntity entity, @NotNull ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    /**
     * Any mode outside 0 to 6 gets an empty name.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.grimoire.mode.dimensional_barrier");
            case 1 -> Component.translatable("trnightmare.skill.grimoire.mode.mental_crush");
            case 2 -> Component.translatable("trnightmare.skill.grimoire.mode.limited_hell_flare");
            case 3 -> Component.translatable("trnightmare.skill.grimoire.mode.spell_book");
            case 4 -> Component.translatable("trnightmare.skill.grimoire.mode.solar_flame_burst");
            case 5 -> Component.translatable("trnightmare.skill.grimoire.mode.storm_of_judgement");
            case 6 -> Component.translatable("trnightmare.skill.grimoire.mode.death_storm");
            default -> Component.empty();
        };
    }
}
