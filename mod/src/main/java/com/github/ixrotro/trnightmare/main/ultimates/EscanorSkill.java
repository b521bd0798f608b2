/*
 * Defines an ultimate skill that evolves from the Sunshine unique skill. Learning needs the
 * ultimate-skills gamerule and a mastered Sunshine; onLearnSkill then checks the one-holder claim,
 * spends essence usage stats, runs the evolution, removes Sunshine and records the claim. While
 * toggled on, onTick grants sunlight buffs, onDamageEntity multiplies several damage kinds and
 * getImmuneEffects lists blocked effects, with canBeToggled limiting use to certain races in
 * daytime or while holding Rhitta. Five press modes are cycled by nextMode and dispatched in
 * onPressed; state is kept in the isSunshineBoosted field and the instance tag key "HellFlare".
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
    public EscanorSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Set to true in onTick on any daylight tick and back to false in onToggleOff.
     */
    private boolean isSunshineBoosted = false;

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/escanor.png");
    }


    /**
     * Same 4,500,000 figure that onLearnSkill gives back as base magicule when the claim check
     * fails.
     */
    public double getObtainingEpCost() {
        return 4500000D;
    }

    public double learningCost() {
        return 4500000D;
    }

    /**
     * Returns true only when the ULTIMATED_SKILLS gamerule is on and the player holds a mastered
     * Sunshine; newEP is not consulted, so the EP amount plays no part here.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        // Check if the game rule for ultimate skills is enabled
        if(!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        // Get skill storage of the player
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.SUNSHINE.getId());

        // A player without Sunshine yields an empty Optional, which orElse turns into false.
        return storage.getSkill(PrideSkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Return early if mastery is negative or the skill is temporary
        if(instance.getMastery() < 0.0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill sunshineSkill = UniqueSkills.SUNSHINE.get();

        // Check for a skill owner conflict
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            storage.getSkill(sunshineSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);

            // Restore the EP that would have been spent
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // 4.5E06 equals learningCost, so the base magicule goes back to its value before
                // the unlock; sync and updateEP then push the change to the client and recompute
                // EP.
                cap.setBaseMagicule(cap.getBaseMagicule() + 4.5E06, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
            return;
        }

        // Ensure the player has already mastered the source skill (Sunshine)
        if (!SkillUtils.isSkillMastered(player, sunshineSkill)) return;

        // Get essence counts from player stats
        int blazeEssence = 0;
        int holyEssence = 0;
        // Essences are counted by how many times each item has been used, read from the player's
        // statistics; the server and client players each keep their own copy, and any other Player
        // subtype keeps both counts at 0.
        if (player instanceof ServerPlayer serverPlayer) {
            blazeEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            blazeEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            holyEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
        }

        // Costs come from the config each call, so a config change affects the next unlock attempt
        // without a restart.
        int blazeCost = NightmareUltimateConfig.INSTANCE.EscanorBlazeCost.get();
        int holyCost = NightmareUltimateConfig.INSTANCE.EscanorHolyCost.get();

        boolean hasEnoughBlaze = blazeEssence >= blazeCost;
        boolean hasEnoughHoly = holyEssence >= holyCost;

        boolean evolvedSuccessfully = false;

        // If either essence falls short, no message is shown and evolvedSuccessfully stays false,
        // so Sunshine is kept.
        if (hasEnoughBlaze && hasEnoughHoly) {
            List<TensuraSkill> requiredSkills = List.of(sunshineSkill);

            // ultimateEvolution is given only Sunshine as the required skill; a false result
            // leaves every stat untouched.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);

                // Deduct essences after successful evolution
                if (player instanceof ServerPlayer serverPlayer) {
                    // Negative awards lower the usage stat; since hasEnoughBlaze already holds,
                    // Math.max always picks -blazeCost, e.g. 12 used with a cost of 10 leaves 2.
                    // Only the server player is charged, so the client copy is left alone.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-blazeEssence, -blazeCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
            }
        }

        // Remove the source skill after the upgrade
        if (evolvedSuccessfully) {
            // The cast assumes this instance's skill is a Skill, which holds because it is this
            // class.
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(sunshineSkill).ifPresent(storage::forgetSkill);
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.upgrade_success", sunshineSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
            // Recording the claim after the evolution lets the heldByOther check above reject any
            // later player who tries to learn this skill.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer); // Mark player as skill holder
        }

    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All buffs depend on the toggle; when off, nothing is refreshed and the last applied
        // effects run out on their own timers.
        if (!instance.isToggled()) return;

        Level level = entity.level();

        // Runs only on the server and only in dimensions with a sky, so dimensions without
        // skylight never grant the boost.
        if (!level.isClientSide && level.dimensionType().hasSkyLight()) {
            BlockPos pos = entity.blockPosition();
            // Requires an open sky above the block and full sky light of 15; a block under a roof
            // or in shadow fails even at noon.
            boolean hasDaylight = level.canSeeSky(pos) && level.getBrightness(LightLayer.SKY, pos) >= 15;

            if (hasDaylight) {
                // Set here and cleared only in onToggleOff. It lives on the skill object rather
                // than the instance.
                isSunshineBoosted = true;

                // Play ambient fiery sound, once when the boost starts
                if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)))
                    level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.5F, 0.75F);

                // Amplifiers grow with mastery and are capped; e.g. mastery 350 gives Strengthen
                // 3, Resistance 1 and COSTLESS 1, while mastery 1000 or more reaches the caps 4, 2
                // and 2; amplifier 0 is level I.
                int mastery = (int) instance.getMastery();
                int strengthAmp = Math.min(4, mastery / 100);
                int resistanceAmp = Math.min(2, mastery / 200);
                int regenAmp = Math.min(2, mastery / 250);

                // Base buffs
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 1200, strengthAmp));
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, resistanceAmp));
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 1200, 0));
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 1200, regenAmp));

                ItemStack mainHand = entity.getMainHandItem();
                ItemStack offHand = entity.getOffhandItem();

                // The axe counts in either hand; an axe in neither hand only withholds the two
                // extra effects, not the base buffs.
                boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get()
                        || offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();

                if (hasRhitta) {
                    // Additional buffs with holy axe
                    entity.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0));
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 1));
                }
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removal does not check the effect source, so the same effects granted by anything else
        // are also stripped when the skill turns off.
        isSunshineBoosted = false;
        Level level = entity.level();

        // Play fire extinguished sound
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.2F);

        // Remove all effects
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN));
        entity.removeEffect(MobEffects.DAMAGE_RESISTANCE);
        entity.removeEffect(MobEffects.GLOWING);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSTANT_REGENERATION));
        entity.removeEffect(NightmareMobEffects.COSTLESS);
        entity.removeEffect(MobEffects.FIRE_RESISTANCE);
        entity.removeEffect(MobEffects.MOVEMENT_SPEED);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // An entity with no race cannot toggle the skill at all.
        ManasRace playerRace = TensuraPlayerCapability.getRace(living);
        if (playerRace == null) return false;

        // Eligible races are the six Nightmare goddess and angel races plus the four Tensura human
        // stages; any other race is refused before time or items are looked at.
        boolean isEligibleRace =
                playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LOWER_CLASS_GODDESS)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.MEDIUM_CLASS_GODDESS)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.HIGHER_CLASS_GODDESS)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.DIVINE_SOLDIER)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.LANCE_CORPORAL)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ARCHANGEL)) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.HUMAN.getId())) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.ENLIGHTENED_HUMAN.getId())) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.HUMAN_SAINT.getId())) ||
                        playerRace.equals(ManasRaceRegistryCompat.get(TensuraRaces.DIVINE_HUMAN.getId()));

        if (!isEligibleRace) return false;

        // Check if it's daytime
        long timeOfDay = living.level().getDayTime() % 24000;
        boolean isDaytime = timeOfDay >= 0 && timeOfDay < 12000;

        // Check if the Holy Axe (Rhitta) is in either hand
        ItemStack mainHand = living.getMainHandItem();
        ItemStack offHand = living.getOffhandItem();
        boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get()
                || offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();

        // Holding Rhitta lets the skill toggle at night as well; either condition alone is enough.
        return isDaytime || hasRhitta;
    }

    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The next mode is computed from the instance's stored active mode, not from the mode
        // argument, and wraps over 0 to 4: forward from 4 gives 0, reverse from 0 gives 4.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        if (reverse) {
            return current <= 0 ? 4 : current - 1;
        } else {
            return current >= 4 ? 0 : current + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Numbers outside 0 to 4 give an empty name rather than failing.
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.sunshine.roar");
            case 1 -> Component.translatable("trnightmare.skill.mode.sunshine.sun");
            case 2 -> Component.translatable("trnightmare.skill.mode.sunshine.stroke");
            case 3 -> Component.translatable("trnightmare.skill.mode.sunshine.spiral");
            case 4 -> Component.translatable("trnightmare.skill.mode.sunshine.sword");
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        Level level = entity.level();
        CompoundTag tag = instance.getOrCreateTag();

        // The dispatch also reads the stored active mode, so the mode argument does not affect
        // which attack fires.
        switch(SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                // The press stops when magicule runs out.
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                // Mastery is only added for modes 0 and 1; the other modes do not call
                // addMasteryPoint.
                addMasteryPoint(instance, entity);
                SolarGrenadeProjectile ball = new SolarGrenadeProjectile(level, entity);
                ball.setDamage(250.0F);
                ball.setExplosionRadius(10.0F);
                ball.setSize(13.0F);
                // The projectile is handed the magicule cost and the skill instance so the cost
                // and skill link travel with it after it is spawned.
                ball.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);
                // Each branch sets its own cooldown after firing, so a press that returns early on
                // low magicule leaves the cooldown as it was.
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

            }
            case 1 -> {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                addMasteryPoint(instance, entity);
                FlameOrbProjectile ball = new FlameOrbProjectile(level, entity);
                ball.setDamage(500.0F);
                ball.setExplosionRadius(15.0F);
                ball.setSize(15.0F);
                ball.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                ball.setSkill(instance);
                ball.setPosAndShoot(entity);
                level.addFreshEntity(ball);
                SkillInstanceCompat.setCooldownForInstance(instance, 5);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

            }
            case 2 -> {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                // The "HellFlare" tag value serves as a single counter: below 100 it gains
                // learning points, and below 200 it also gains mastery points below.
                int learnPoint = tag.getInt("HellFlare");
                if (learnPoint < 100) {
                    // Points are added before the threshold check, so a press can cross 100; e.g.
                    // 95 plus 10 gives 105, which prints the acquire message instead of the
                    // penalty path.
                    tag.putInt("HellFlare", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, entity, true));
                    instance.markDirty();
                    if (entity instanceof Player player) {
                        if (tag.getInt("HellFlare") >= 100) {
                            player.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", getModeName(instance, 3)).withStyle(ChatFormatting.GOLD), false);
                        } else {
                            // A press that stays under 100 sets a cooldown of 10 and applies the
                            // learning penalty, yet the projectile below still fires.
                            SkillInstanceCompat.setCooldownForInstance(instance, 10);
                            LegacySkillHelper.learningFailPenalty(entity);
                            player.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", getModeName(instance, 3)).withStyle(ChatFormatting.GREEN), true);
                        }

                        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }
                }

                // Cooldown is set three times in this branch, ending at 150 once the projectile
                // has been launched.
                SkillInstanceCompat.setCooldownForInstance(instance, 1);
                int masteryPoint = tag.getInt("HellFlare");
                // Continuing the example, 105 is under 200 so bonus mastery points are added again
                // on the same press; once the counter reaches 200 neither block changes it.
                if (masteryPoint < 200) {
                    tag.putInt("HellFlare", masteryPoint + LegacySkillHelper.getBonusMasteryPoint(instance, entity, 1));
                    instance.markDirty();
                    // The acquire and mastery messages name modes 3 and 4, not this mode.
                    if (tag.getInt("HellFlare") >= 200 && entity instanceof Player player) {
                        player.displayClientMessage(Component.translatable("tensura.skill.mastery", getModeName(instance, 4)).withStyle(ChatFormatting.GOLD), false);
                    }
                }

                // Fired on every press of this mode, regardless of the counter, with far higher
                // damage and explosion radius than modes 0 and 1.
                FlameOrbProjectile projectile = new FlameOrbProjectile(level, entity);
                projectile.setDamage(35750.0F);
                projectile.setSkill(instance);
                projectile.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                projectile.setPosAndShoot(entity);
                projectile.setSize(12.0F);
                projectile.setExplosionRadius(250.0F);
                level.addFreshEntity(projectile);
                SkillInstanceCompat.setCooldownForInstance(instance, 150);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
            }
            case 3 -> {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                // The cooldown is set before the barrier is built, so it applies even on the
                // client, where no barrier is spawned.
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                FlareCircleEntity barrier = new FlareCircleEntity(level, entity);
                barrier.setDamage(3500.0F);
                barrier.setSize(3.5F);
                barrier.setHeight(10.0F);
                barrier.setOwner(entity);
                barrier.setSkill(instance);
                barrier.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
                // The circle is placed at the caster's feet rather than shot, so it surrounds the
                // caster.
                barrier.setPos(entity.getX(), entity.getY(), entity.getZ());
                // Only the server adds the entity, which keeps the circle from being spawned twice
                // on a client-side press.
                if (!level.isClientSide) {
                    level.addFreshEntity(barrier);
                }

                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

            }
            case 4 -> {
                if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
                // Looks for a living target up to 8 blocks away; with no target nothing happens
                // and no cooldown is set.
                LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 8.0, false);
                SkillStorage targetStorage = target != null ? SkillAPI.getSkillsFrom(target) : null;
                if (target != null && targetStorage != null) {
                    // Players with invulnerable abilities, such as those in creative mode, are
                    // skipped without cost or cooldown.
                    if(target instanceof Player player && player.getAbilities().invulnerable) return;

                    // Only learned skills of type Skill are checked; the target counts as an
                    // ultimate holder if any one of them has type ULTIMATE.
                    boolean hasUltimateSkill = targetStorage.getLearnedSkills().stream()
                            .map(ManasSkillInstance::getSkill)
                            .filter(skill -> skill instanceof Skill)
                            .map(skill -> (Skill) skill)
                            .anyMatch(skill -> skill.getType() == Skill.SkillType.ULTIMATE);

                    if (hasUltimateSkill) {
                        // Ultimate holders take 350000 spiritual damage and a smaller explosion of
                        // 12, while others take 50000 and an explosion of 22; both get Anti-Skill
                        // and Black Burn for 300 ticks at amplifier 5.
                        TensuraDamageHelper.directSpiritualHurt(target, entity, 350000.0F, 0.0F);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);

                        SkillInstanceCompat.setCooldownForInstance(instance, 300);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.SOLAR_FLASH.get(), 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.RED_FIRE.get(), 1.0);
                        Vec3 lookVec = target.getLookAngle().normalize();
                        // The explosion is centred 2.5 blocks behind the target, opposite its look
                        // direction, with no source entity passed to the explosion.
                        Vec3 explosionPos = target.position().add(lookVec.scale(-2.5));
                        level.explode(null, explosionPos.x, explosionPos.y, explosionPos.z, 12.0F, Level.ExplosionInteraction.TNT);

                    } else {
                        TensuraDamageHelper.directSpiritualHurt(target, entity, 50000.0F, 0.0F);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 300, 5, false, false, false, true);
                        LegacySkillHelper.checkThenAddEffectSource(target, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 300, 5, false, false, false, true);

                        SkillInstanceCompat.setCooldownForInstance(instance, 300);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_DEATH, SoundSource.PLAYERS, 1.0F, 1.0F);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.WHITE_ASH, 1.0);
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLAME, 1.0);
                        Vec3 lookVec = target.getLookAngle().normalize();
                        Vec3 explosionPos = target.position().add(lookVec.scale(-2.5));
                        level.explode(null, explosionPos.x, explosionPos.y, explosionPos.z, 22.0F, Level.ExplosionInteraction.TNT);
                    }
                }
            }
        }
    }

    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // With the skill off the list is empty, so immunities last only while toggled.
        if (!instance.isToggled()) return list;

        // Adds the shared abnormal-condition set plus five Tensura effects, including Black Burn
        // and Anti-Skill, which mode 4 inflicts on others.
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));

        return list;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Returning true leaves the damage event to proceed; when toggled off the amount is left
        // unchanged.
        if (!instance.isToggled()) return true;

        if (TensuraDamageHelper.isPhysicalAttack(source)
                || TensuraDamageHelper.isLightDamage(source)
                || TensuraDamageHelper.isFireDamage(source)
                || TensuraDamageHelper.isHeat(source)) {

            // Physical, light, fire and heat damage are multiplied; e.g. 20 damage becomes 200, or
            // 600 with Rhitta.
            float multiplier = 10.0F;

            // The axe check reads the damage source's entity, not owner, so it applies when that
            // attacker holds Rhitta in either hand; a source with no living entity keeps the
            // multiplier at 10.
            if (source.getEntity() instanceof LivingEntity attacker) {
                ItemStack mainHand = attacker.getMainHandItem();
                ItemStack offHand = attacker.getOffhandItem();

                boolean hasRhitta = mainHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get()
                        || offHand.getItem() == NightmareTools.DIVINE_AXE_RHITTA.get();

                if (hasRhitta) {
                    multiplier = 30.0F;
                }
            }

            amount.set(amount.get() * multiplier);
        }

        return true;
    }
}
