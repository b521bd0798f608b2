/*
 * Defines an ultimate skill that a player gets by evolving a mastered Sunshine skill, and the
 * attacks and buffs it grants. checkAcquiringRequirement decides whether the unlock may start, and
 * onLearnSkill then keeps or removes the new instance based on a world-wide owner claim, essence
 * item-use counters and the shared evolution helper. Once learned, canBeToggled limits activation
 * by race and by daytime or holding Rhitta. While toggled, onTick re-applies sunlight buffs,
 * onDamageEntity multiplies matching outgoing damage and getImmuneEffects reports immunities.
 * onPressed runs one of five attacks chosen by the active mode stored on the instance, the same
 * value nextMode cycles and getModeName labels.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.nextgeneration.NextGeneration;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NeoNightmareRaces;
import com.github.ixrotro.trnightmare.util.PlayerStats;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.FlareCircleEntity;
import io.github.manasmods.tensura.entity.projectile.magic.FlameOrbProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SolarGrenadeProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class EscanorSkill extends Skill {
    /**
     * Registers the skill as ULTIMATE, the same type the Sword mode looks for on a target to pick
     * its heavier branch.
     */
    public EscanorSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    private boolean isSunshineBoosted = false;

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/escanor.png");
    }

    public double getObtainingEpCost() {
        return 4500000;
    }

    /**
     * Equal to the amount credited back as base magicule when onLearnSkill rejects a player
     * because another player holds the claim, so the refund matches this cost only while both
     * numbers stay the same.
     */
    public double learningCost() {
        return 4500000;
    }

    /**
     * All four checks must pass. A false result from any of them stops the acquisition before
     * onLearnSkill runs, and they are ordered so the cheap gamerule read comes first.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution gamerule must be enabled
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Prevent relearning
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        // Ultimate skills gamerule must be enabled
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        // Must master Sunshine
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        // If the player has no Sunshine instance, the Optional is empty and orElse(false) refuses
        // the skill. Having Sunshine without mastering it also refuses it.
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.SUNSHINE.getId());
        return storage.getSkill(PrideSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

    /**
     * Runs after the unlock and decides whether the new instance stays. The claim check runs
     * first, then the Sunshine mastery check, then the essence and evolution checks. Only a
     * successful evolution keeps the skill and replaces Sunshine.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary grants and non-player entities skip all handling, so those
        // instances are left exactly as the unlock made them.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;
        // Skill was learned on another player, forget skill and return EP
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill sunshineSkill = UniqueSkills.SUNSHINE.get();

        // The owner is kept in the world's saved data. Once one player has evolved, every other
        // player reaching this point loses Sunshine and has the learning cost credited back as
        // base magicule.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Forget the Sunshine skill
            storage.getSkill(sunshineSkill).ifPresent(storage::forgetSkill);
            // The new instance is forgotten along with Sunshine, so a rejected player ends up with
            // neither skill and only the refund.
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);

            // Refund EP
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // Adds 4500000 to base magicule. For example, 1000000 becomes 5500000 before the
                // sync calls send the new totals to the client.
                cap.setBaseMagicule(cap.getBaseMagicule() + 4500000, player);

                // Sync data to client
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.learn_failed")
                            .withStyle(ChatFormatting.RED), false);
            return;
        }

        // Returning here leaves the unlocked instance in place. Nothing below this line runs for a
        // player whose Sunshine is not mastered.
        if (!SkillUtils.isSkillMastered(player, sunshineSkill)) return;
        int blazeEssence = 0;
        int holyEssence = 0;

        // Essence is measured by the player's item-used statistic, not by inventory contents.
        // Using an essence item raises the counter, and a successful evolution lowers it.
        blazeEssence = PlayerStats.value(player, Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        holyEssence = PlayerStats.value(player, Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        // Both costs come from the config at call time, so changing the config changes the
        // threshold without a restart of this code path.
        int blazeCost = NightmareUltimateConfig.INSTANCE.EscanorBlazeCost.get();
        int holyCost = NightmareUltimateConfig.INSTANCE.EscanorHolyCost.get();
        // The two comparisons are inclusive. With blazeCost 10, a counter of exactly 10 is enough.
        boolean hasEnoughBlaze = blazeEssence >= blazeCost;
        boolean hasEnoughHoly = holyEssence >= holyCost;
        boolean evolvedSuccessfully = false;

        // Check if merge conditions are possible
        if (hasEnoughBlaze && hasEnoughHoly) {
            // Sunshine is the only component passed to the evolution helper. Its return value
            // alone decides success once both essence amounts are met.
            List<TensuraSkill> requiredSkills = List.of(sunshineSkill);

            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;

                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_success")
                                .withStyle(ChatFormatting.GOLD), false
                );

                // Deduct the essence costs from the usage counters
                if (player instanceof ServerPlayer serverPlayer) {
                    // The max picks whichever negative number is closer to zero. Because this
                    // branch needs essence >= cost, it always equals -cost: with 12 used and a
                    // cost of 10, max(-12, -10) is -10, and the counter drops to 2.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-blazeEssence, -blazeCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution_failed")
                                .withStyle(ChatFormatting.RED), false
                );
            }
        }

        // This stays false when either essence amount is short or the helper fails, so both of
        // those cases fall through to forgetting the new skill.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();

            // Forget the components
            storage.getSkill(sunshineSkill).ifPresent(storage::forgetSkill);

            // Message
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.upgrade_success",
                            sunshineSkill.getName(),
                            currentSkill.getName()
                    ).withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );

            // The claim is what heldByOther checks for every later learner. It is recorded only
            // when the player is a ServerPlayer.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        } else {
            // Without the essence or a successful evolution the skill is not kept.
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Buffs are granted only while toggled on. Turning the skill off is handled by
        // onToggleOff, not by this method.
        if (!instance.isToggled()) return;

        Level level = entity.level();
        // Runs on the server only, and only in dimensions with skylight, so the sky checks below
        // have meaning.
        if (level.isClientSide || !level.dimensionType().hasSkyLight()) return;

        BlockPos pos = entity.blockPosition();
        // Needs an open view of the sky at the entity's block and a sky-light level of exactly 15,
        // the maximum, so standing under a roof or in a shaded block cancels the tick's buffs.
        boolean hasDaylight = level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) >= 15;

        if (!hasDaylight) return;

        isSunshineBoosted = true;

        // Sound feedback, once when the boost starts
        if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN))) {
            // STRENGTHEN is missing only before the first buff or after it has run out, so the
            // sound plays when the boost begins again, not on every tick.
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5F, 0.75F
            );
        }

        // Scaling effects
        int mastery = (int) instance.getMastery();
        // Amplifiers grow with mastery and are capped. Mastery 350 gives strength 3, resistance 1
        // and 1 for the COSTLESS amplifier. Caps are reached at 400, 400 and 500.
        int strengthAmp = Math.min(4, mastery / 100);
        int resistanceAmp = Math.min(2, mastery / 200);
        int regenAmp = Math.min(2, mastery / 250);

        // Each effect lasts 1200 ticks and is re-added on every qualifying tick. Leaving sunlight
        // therefore keeps the buffs for up to 60 seconds unless the skill is toggled off.
        entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 1200, strengthAmp));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, resistanceAmp));
        entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 1200, 0));

        entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS,  1200, regenAmp));

        ItemStack mainHand = entity.getMainHandItem();
        ItemStack offHand = entity.getOffhandItem();
        // Rhitta in either hand adds fire resistance and Speed II with the same 1200-tick
        // duration.
        boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get() ||
                offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();

        if (hasRhitta) {
            entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 1));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isSunshineBoosted = false;

        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.2F);

        // Removes every effect type onTick can grant, including fire resistance and speed,
        // whatever their source, so effects from other sources are cleared too.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
        entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        entity.removeEffect(MobEffects.GLOWING);
        entity.removeEffect(NightmareMobEffects.COSTLESS);
        entity.removeEffect(MobEffects.FIRE_RESISTANCE);
        entity.removeEffect(MobEffects.MOVEMENT_SPEED);
    }

    /**
     * A race outside the listed ones, including a null race, can never toggle the skill. An
     * allowed race still needs daytime or Rhitta.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(living);

        // Must have the required race
        if (playerRace != null && (playerRace.equals(NeoNightmareRaces.LOWER_GODDESS.get()) ||
                playerRace.equals(NeoNightmareRaces.MEDIUM_GODDESS.get()) ||
                playerRace.equals(NeoNightmareRaces.HIGH_GODDESS.get()) ||
                playerRace.equals(NeoNightmareRaces.DIVINE_SOLDIER.get()) ||
                playerRace.equals(NeoNightmareRaces.LANCE_CORPORAL.get()) ||
                playerRace.equals(NeoNightmareRaces.ARCHANGEL.get()) ||
                playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.HUMAN.getId())) ||
                playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.ENLIGHTENED_HUMAN.getId())) ||
                playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.HUMAN_SAINT.getId())) ||
                playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId())) ||
                NextGeneration.is(playerRace))){
            // Reduces the world time to a position in the day. 0 to 11999 counts as day, so 13000
            // counts only with Rhitta. A negative day time gives a negative remainder, which fails
            // the >= 0 test.
            long timeOfDay = living.level().getDayTime() % 24000;
            boolean isDaytime = timeOfDay >= 0 && timeOfDay < 12000;

            ItemStack mainHand = living.getMainHandItem();
            ItemStack offHand = living.getOffhandItem();
            boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get() ||
                    offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();
            // Rhitta in either hand lets the skill toggle at night as well.
            return isDaytime || hasRhitta;
        }

        return false;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode argument is ignored; the active mode is read from the instance. Reverse wraps
        // from 0 or lower to 4, and forward wraps from 4 or higher to 0.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        if (reverse) {
            return current <= 0 ? 4 : current - 1;
        } else {
            return current >= 4 ? 0 : current + 1;
        }
    }

    /**
     * Mode numbers outside 0 to 4 return an empty name rather than throwing an error.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent name = switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.sunshine.roar");
            case 1 -> Component.translatable("trnightmare.skill.mode.sunshine.sun");
            case 2 -> Component.translatable("trnightmare.skill.mode.sunshine.stroke");
            case 3 -> Component.translatable("trnightmare.skill.mode.sunshine.spiral");
            case 4 -> Component.translatable("trnightmare.skill.mode.sunshine.sword");
            default -> Component.empty();
        };
        return name;
    }

    /**
     * The attack is chosen from the active mode stored on the instance, as in nextMode, so the
     * mode and keyNumber arguments do not affect which branch runs.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        CompoundTag tag = instance.getOrCreateTag();

        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                // Roar
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

                // Mastery is added only after the magicule check passes, so a cast refused for
                // lack of magicule earns nothing.
                addMasteryPoint(instance, entity);

                // Launch a solar grenade
                SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
                // A grenade with damage 250, explosion radius 10 and size 13, on a 2-unit
                // cooldown. It is the cheapest, shortest-cooldown mode.
                ball.setDamage(250);
                ball.setExplosionRadius(10);
                ball.setSize(13);
                ball.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);

                SkillInstanceCompat.setCooldownForInstance(instance, 2);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 1 -> {
                // Sun
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

                addMasteryPoint(instance, entity);

                FlameOrbProjectile ball = new FlameOrbProjectile(level, entity);
                // The same pattern as Roar, with damage 500, radius 15 and size 15 on a 5-unit
                // cooldown.
                ball.setDamage(500);
                ball.setExplosionRadius(15);
                ball.setSize(15);
                ball.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);

                SkillInstanceCompat.setCooldownForInstance(instance, 5);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 2 -> {
                // Stroke
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

                // The "HellFlare" tag is a single counter. It first collects learning points up to
                // 100, and the mastery step below keeps adding to the same key up to 200.
                int learnPoint = tag.getInt("HellFlare");
                if (learnPoint < 100) {
                    tag.putInt("HellFlare", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));
                    instance.markDirty();
                    if (entity instanceof Player player) {
                        // Example: a counter of 95 plus 10 earned points gives 105. That crosses
                        // 100, so the acquire message shows; below 100, a 10-unit cooldown and the
                        // learning-fail penalty apply instead.
                        if (tag.getInt("HellFlare") >= 100) {
                            player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", getModeName(instance, 3)).withStyle(ChatFormatting.GOLD), false);
                        } else {
                            SkillInstanceCompat.setCooldownForInstance(instance, 10);
                            LegacySkillHelper.learningFailPenalty(entity);

                            player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", getModeName(instance, 3)).withStyle(ChatFormatting.GREEN), true);
                        }

                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }

                // The cooldowns set earlier in this branch are set again here and then at the end,
                // finishing with 150.
                SkillInstanceCompat.setCooldownForInstance(instance, 1);

                int masteryPoint = tag.getInt("HellFlare");
                // With the counter at 105 the bonus is added, and reaching 200 or more shows the
                // mastery message once. From 200 upward this block no longer changes the tag.
                if (masteryPoint < 200) {
                    tag.putInt("HellFlare", masteryPoint + LegacySkillHelper.getBonusMasteryPoint(instance, entity, 1));
                    instance.markDirty();
                    if (tag.getInt("HellFlare") >= 200) {
                        if (entity instanceof Player player) {
                            player.displayClientMessage(Component.translatable("tensura.skill.mastery", this.getModeName(instance, 4)).withStyle(ChatFormatting.GOLD), false);
                        }
                    }
                }

                // The projectile fires on every press that passes the magicule check, whatever the
                // learning counter holds. It has damage 35750 and explosion radius 250.
                FlameOrbProjectile projectile = new FlameOrbProjectile(level, entity);
                projectile.setDamage(35750);
                projectile.setSkill(instance);
                projectile.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                projectile.setPosAndShoot(entity);
                projectile.setSize(12);
                projectile.setExplosionRadius(250);
                level.addFreshEntity(projectile);

                SkillInstanceCompat.setCooldownForInstance(instance, 150);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 3 -> {
                // Spiral
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

                // The cooldown is set before the barrier spawns, so it applies even though the
                // rest of this branch runs.
                SkillInstanceCompat.setCooldownForInstance(instance, 10);

                // A flame circle with damage 3500, size 3.5 and height 10, owned by the caster and
                // placed at the caster's position.
                FlareCircleEntity barrier = new FlareCircleEntity(level, entity);
                barrier.setDamage(3500);
                barrier.setSize(3.5F);
                barrier.setHeight(10);
                barrier.setOwner(entity);
                level.addFreshEntity(barrier);
                barrier.setSkill(instance);
                barrier.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                barrier.setPos(entity.getX(), entity.getY(), entity.getZ());
                if (!level.isClientSide) {
                    level.addFreshEntity(barrier);
                }

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 4 -> {
                // Sword
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

                // Looks for a living target up to 8 blocks away. With no target, nothing further
                // happens and no cooldown is set.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 8, false);
                SkillStorage targetStorage = target != null ? SkillAPI.getSkillsFrom(target) : null;

                if (target != null && targetStorage != null) {
                    // An invulnerable player target ends the press with no damage and no cooldown.
                    if (target instanceof Player player && player.getAbilities().invulnerable) return;

                    // A target counts as an ultimate holder when any learned skill is a Skill of
                    // type ULTIMATE. Skills of other classes are filtered out, not counted.
                    boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                            .map(ManasSkillInstance::getSkill)
                            .filter(skill -> skill instanceof Skill)
                            .map(skill -> (Skill) skill)
                            .anyMatch(skill -> skill.getType() == SkillType.ULTIMATE);

                    if (hasUltimateSkill) {
                        // Ultimate holders take 350000 spiritual damage and an explosion of power
                        // 12. Others take 50000 and a larger power-22 explosion. Both branches
                        // apply level-5 ANTI_SKILL and BLACK_BURN for 300 ticks and set a 300-unit
                        // cooldown.
                        TensuraDamageHelper.directSpiritualHurt(target, entity, 350000, 0);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);
                        SkillInstanceCompat.setCooldownForInstance(instance, 300);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RAVAGER_ROAR,
                                SoundSource.PLAYERS, 1.0F, 1.0F);

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.SOLAR_FLASH.get(), 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.RED_FIRE.get(), 1.0);
                        // The explosion is placed 2.5 blocks behind the target, opposite the way
                        // it faces. A target looking along +X at x = 10 gets the blast at x = 7.5.
                        Vec3 lookVec = target.getLookAngle().normalize();
                        Vec3 explosionPos = target.position().add(lookVec.scale(-2.5));
                        level.explode(null, explosionPos.x, explosionPos.y, explosionPos.z, 12, Level.ExplosionInteraction.TNT);
                    } else {
                        // The non-ultimate branch differs only in damage, sound, particles and
                        // explosion power.
                        TensuraDamageHelper.directSpiritualHurt(target, entity, 50000, 0);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);
                        SkillInstanceCompat.setCooldownForInstance(instance, 300);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_DEATH,
                                SoundSource.PLAYERS, 1.0F, 1.0F);

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.0);
                        Vec3 lookVec = target.getLookAngle().normalize();
                        Vec3 explosionPos = target.position().add(lookVec.scale(-2.5));
                        level.explode(null, explosionPos.x, explosionPos.y, explosionPos.z, 22, Level.ExplosionInteraction.TNT);
                    }
                }
            }
            default -> {
            }
        }
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // An untoggled skill reports an empty list, so it grants no immunities while off.
        if (!instance.isToggled()) return list;

        // Abnormal-condition immunities are provided by the compat layer
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());

        // These five effects are added after the compat list. If that list already holds any of
        // them, the entry appears twice.
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));

        return list;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The method returns true on every path and only scales the amount. An untoggled skill
        // leaves the damage unchanged.
        if (!instance.isToggled()) return true;

        // Check if the damage source is any of the listed types
        if (TensuraDamageHelper.isPhysicalAttack(source) ||
                TensuraDamageHelper.isLightDamage(source) ||
                TensuraDamageHelper.isFireDamage(source) ||
                TensuraDamageHelper.isHeat(source)) {

            // Physical, light, fire and heat damage is multiplied by 10 by default. Other damage
            // types are never scaled.
            float multiplier = 10.0f;

            // Check if attacker is holding DIVINE_AXE_RHITTA
            if (source.getEntity() instanceof LivingEntity attacker) {
                // Rhitta is checked on the source's entity, not on the owner parameter. A source
                // with no living entity keeps the 10x multiplier.
                ItemStack mainHand = attacker.getMainHandItem();
                ItemStack offHand = attacker.getOffhandItem();
                boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get() ||
                        offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();

                if (hasRhitta) {
                    multiplier = 30.0f;
                }
            }

            // For example, 20 damage becomes 200, or 600 when the attacker holds Rhitta.
            amount.set(amount.get() * multiplier);
        }

        return true;
    }
}
