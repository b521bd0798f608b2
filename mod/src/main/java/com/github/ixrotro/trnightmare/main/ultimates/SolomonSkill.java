package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.projectile.magic.FireBallProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.FireBoltProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class SolomonSkill extends Skill {
    // Icon texture for this skill.
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/anos.png");
    }

    public SolomonSkill() {
        super(SkillType.ULTIMATE);
    }

    // Requires the ultimate skills gamerule and Merciless + Mathematician mastered before Solomon can be obtained.
    public boolean meetEPRequirement(Player entity, double newEP) {
        // With the gamerule off, mastery does not matter.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill survivorSkill = ManasSkillRegistryCompat.get(UniqueSkills.MERCILESS.getId());
        ManasSkill berserkerSkill = ManasSkillRegistryCompat.get(UniqueSkills.MATHEMATICIAN.getId());
        // A missing prerequisite maps to false through orElse.
        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false)
                && storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    // Only one Solomon owner is allowed.
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Negative mastery and temporary copies skip ownership handling entirely.
        if (instance.getMastery() < 0) return;
        if (instance.isTemporarySkill()) return;

        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill forbiddenSkill1 = UniqueSkills.MERCILESS.get();
            Skill forbiddenSkill2 = UniqueSkills.MATHEMATICIAN.get();

            // A different owner already exists. This player loses both prerequisites and gains
            // 66,666,666 base magicule instead. This check runs before the mastery check, so
            // unmastered prerequisites are removed too. Solomon itself is forgotten as well.
            if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                storage.getSkill(forbiddenSkill1).ifPresent(storage::forgetSkill);
                storage.getSkill(forbiddenSkill2).ifPresent(storage::forgetSkill);
                storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    // Slightly above the obtaining cost: 66,666,666 - 66,600,000 = 66,666.
                    cap.setBaseMagicule(cap.getBaseMagicule() + 66_666_666D, player);
                    // Sync the new base first, then recompute EP from it.
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });

                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Returning here records no owner, so a later player can still claim ownership.
            if (!SkillUtils.isSkillMastered(player, UniqueSkills.MERCILESS.get()) || !SkillUtils.isSkillMastered(player, UniqueSkills.MATHEMATICIAN.get())) {
                return;
            }

            Skill previousSkill = UniqueSkills.MERCILESS.get();
            Skill previousSkill2 = UniqueSkills.MATHEMATICIAN.get();
            Skill currentSkill = (Skill) instance.getSkill();

            storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(previousSkill2).ifPresent(storage::forgetSkill);

            player.displayClientMessage(
                    Component.translatable(
                            "trnightmare.skill.solomon.obtainment",
                            previousSkill.getName(),
                            currentSkill.getName()
                    ).withStyle(ChatFormatting.DARK_PURPLE), false
            );

            // Set only after the prerequisites are consumed. The same player learning again passes
            // the owner check above.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
            // The cast assumes this runs server-side with a ServerPlayer.
            TensuraAdvancements.grant((ServerPlayer) player, TensuraAdvancements.Adventure.MASTER_SMITH);
        }
    }

    // getObtainingEpCost(): 6.66E7 EP required to learn this ultimate skill.
    public double getObtainingEpCost() {
        return 6.66E7;
    }

    // getModes(): Solomon has 4 skill modes:
    //   0 = Mind Requiem: fires a soul wave that damages entities along a line using MP.
    //   1 = Magic Eye: toggles Analysis attributes (level 100 / 20 blocks when mastered, otherwise 50 / 10).
    //   2 = Firebolt: high-damage projectile.
    //   3 = SoulHarvest: consumes weakened nearby entities while held.
    // getModes(): cycle order is Mind Requiem -> Magic Eye -> Firebolt -> SoulHarvest.
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps at both ends. With 4 modes, reverse from 0 gives 3 and forward from 3 gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modesName;
        switch (mode){
            case 0:
                modesName = Component.translatable("trnightmare.skill.mode.solomon.heart");
                break;
            case 1:
                modesName = Component.translatable("trnightmare.skill.mode.solomon.eye");
                break;
            case 2:
                modesName = Component.translatable("trnightmare.skill.mode.solomon.fire");
                break;
            case 3:
                modesName = Component.translatable("trnightmare.skill.mode.solomon.harvest");
                break;
            default:
                // An unknown mode shows an empty name.
                modesName = Component.empty();
                break;
        }
        return modesName;
    }

    // getImmuneEffects(): while toggled, Solomon is immune to the abnormal conditions plus
    // Chill, Black Burn, Magic Interference, Spatial Blockade, True Blindness,
    // Anti-Skill, Magicule Poison, Disintegrating, Soul Drain, Fear,
    // Infinite Imprisonment, Infection, Energy Blockade, Silence, Rest, Sleep,
    // Drowsiness, and Curse.
    public @NotNull List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // A fresh list is built on every call. While untoggled it stays empty.
        if (!instance.isToggled()) return list;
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

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Checked before dispatch, so pressing in SoulHarvest mode still needs magicule even
        // though the press does nothing. That mode's work happens in onHeld.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        Level level = entity.level();
        instance.getOrCreateTag();
        // Dispatches on the stored active mode, not on the mode parameter.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                mindRequiem(instance, entity, level);
                break;
            case 1:
                magicEye(instance, entity, level);
                break;
            case 2:
                firebolt(instance, entity, level);
                break;
            case 3:
                break;
            default:
                break;
        }
    }

    // Mind Requiem: fires a soul wave from roughly eye height toward where the caster is looking.
    // The wave travels up to 15 blocks; at each block step it spawns a SOUL particle and
    // deals 3500.0F damage using MP to entities within 5 blocks, plus 35000.0F spiritual damage if the hit lands.
    public void mindRequiem(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 1) {

        }
        this.addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 1);

        // The target is taken from the feet, while the source sits 1.6 above them. Looking level,
        // the offset is about 15.09 long, giving steps 1 to 14. Looking straight down, it is 16.6
        // long, giving steps 1 to 15.
        Vec3 target = entity.position().add(entity.getLookAngle().scale(15));
        Vec3 source = entity.position().add(0, 1.6F, 0);

        Vec3 offSetToTarget = target.subtract(source);
        Vec3 normalizes = offSetToTarget.normalize();

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 5.0F, 1.0F);

        // Starting at 1 puts no step at the source itself.
        for (int particleIndex = 1; particleIndex < Mth.floor(offSetToTarget.length()); ++particleIndex) {
            Vec3 particlePos = source.add(normalizes.scale((double) particleIndex));
            ((ServerLevel)level).sendParticles(TensuraParticleTypes.SOUL.get(), particlePos.x, particlePos.y, particlePos.z, 1, 0.0, 0.0, 0.0, 0.0);
            // This is the block cell holding the point, grown by 5 on every side into an 11x11x11
            // box. Boxes of neighbouring steps overlap, so one entity can be hit at several steps
            // in a single cast.
            AABB aabb = new AABB(BlockPos.containing(particlePos.x, particlePos.y, particlePos.z));
            aabb = aabb.inflate(5.0D);
            List<LivingEntity> livingEntityList = level.getEntitiesOfClass(LivingEntity.class, aabb, (entityData) -> {
                return !entityData.is(entity);
            });
            if (!livingEntityList.isEmpty()) {
                for(LivingEntity living : livingEntityList) {
                    DamageSource damagesource = (LegacyTensuraDamageSources.mindRequiem(entity));
                    // Spiritual damage follows only when the normal hit is accepted.
                    if (living.hurt(LegacySkillHelper.sourceWithMP(damagesource, entity, instance), 3500.0F)) {
                        TensuraDamageHelper.directSpiritualHurt(living, entity, 35000.0F);
                    }
                }
            }
        }
    }

    // Magic Eye: only works for server players.
    // If the player is crouching, it cycles the analysis mode:
    //   0 = Both, 1 = Entity only, 2 = Block only.
    // Otherwise it toggles the Analysis attributes: level 100 with 20 block range when mastered,
    // level 50 with 10 block range otherwise. Pressing again at the same level removes them.
    public void magicEye(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) {

        }

        if (entity instanceof ServerPlayer serverPlayer) {
            Player player = serverPlayer;
            ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);

            if (player.isCrouching()) {
                int mode = data.getAnalysisMode();
                // The cycle goes entity (1), then block (2), then both (0). Any other stored value
                // restarts at entity.
                switch(mode) {
                    case 1:
                        data.setAnalysisMode(2);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.block").setStyle(Style.EMPTY.withColor(ChatFormatting.BLACK)), true);
                        break;
                    case 2:
                        data.setAnalysisMode(0);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.both").setStyle(Style.EMPTY.withColor(ChatFormatting.BLACK)), true);
                        break;
                    default:
                        data.setAnalysisMode(1);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.entity").setStyle(Style.EMPTY.withColor(ChatFormatting.BLACK)), true);
                }
                player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                // Mark dirty before syncing so the new mode is both saved and sent.
                data.markDirty();
                TensuraPlayerCapability.sync(player);
            }
            else {
                int wantLevel = instance.isMastered(entity) ? 100 : 50;
                int wantDist = instance.isMastered(entity) ? 20 : 10;

                AttributeInstance levelAttr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
                // The toggle-off test needs our modifier present and the full attribute value to
                // truncate to the wanted level. If mastery changed since the last press, the
                // wanted level differs. For example, 50 was active and 100 is now wanted, so the
                // press swaps levels instead of turning analysis off.
                boolean hasAnalysis = levelAttr != null && levelAttr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
                double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
                if (hasAnalysis && (int) curLevel == wantLevel) {
                    AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                } else {
                    // Clear before adding so a new level replaces the old one instead of stacking
                    // with it.
                    AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                    AttributeHelper.addAnalysisAttributes(serverPlayer, wantLevel, wantDist);
                }
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    // Firebolt: launches a fire ball projectile with 1750.0F damage.
    // The projectile carries the skill instance and MP cost.
    // Can only be used in Firebolt mode.
    public void firebolt(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) {
            return;
        }
        this.addMasteryPoint(instance, entity);
        SkillInstanceCompat.setCooldownForInstance(instance, 1);

        FireBoltProjectile projectile = new FireBallProjectile(level, entity);
        projectile.setDamage(1750.0F);
        projectile.setSkill(instance);
        // The MP cost is computed at launch and travels with the projectile.
        projectile.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        projectile.setPosAndShoot(entity);
        level.addFreshEntity(projectile);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // SoulHarvest: while held, consumes weakened living entities nearby.
    // Magicule is checked every 20 ticks; mastery is gained every 60 ticks.
    // Entities allied to the caster and players with invulnerable abilities are ignored.
    // Detection radius: entities within a 35 block inflate around the caster.
    // Threshold check: any entity below 30% max HP, below 50% of the caster's EP,
    // with FEAR amplifier >= 2, or INSANITY amplifier >= 2 is considered to have passed
    // the threshold and receives 10.0F * max HP of damage as SoulConsume.
    // Entities that pass the threshold also get SOUL particles spawned around them.
    // Can only be used in SoulHarvest mode (mode 3).
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        if (SkillInstanceCompat.getActiveMode(null, instance) != 3) {
            return false;
        }

        // Magicule is checked only when heldTicks is a multiple of 20, including tick 0.
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(living, instance)) {
            return false;
        }
        // Excluding tick 0 puts the first point at 60, then at 120, 180 and so on.
        if (heldTicks % 60 == 0 && heldTicks > 0) {
            this.addMasteryPoint(instance, living);
        }

        // Sound and particles play on every handled tick, whether or not anything is in range.
        living.level().playSound(null, living.getX(), living.getY(), living.getZ(), SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(living, TensuraParticleTypes.SOUL.get(), 1.0D);
        // The 35 is added to each side of the caster's bounding box, so this is a box, not a
        // sphere.
        List<LivingEntity> list = living.level().getEntitiesOfClass(LivingEntity.class, living.getBoundingBox().inflate(35.0), (entity) -> !entity.is(living) && entity.isAlive() && !entity.isAlliedTo(living));
        if (!list.isEmpty()) {
            // Read once per tick and shared by every target.
            double ownerEP = TensuraEPCapability.getEP(living);
            for (LivingEntity target : list) {
                // Players with the invulnerable ability are never consumed. Allies were already
                // filtered out above.
                if (target instanceof Player player && player.getAbilities().invulnerable) continue;

                MobEffectInstance fear = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
                MobEffectInstance insanity = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
                // Any single condition is enough. For example, with owner EP 1,000,000, a target
                // under 500,000 EP is consumed even at full health. Amplifier 2 means level III.
                boolean shouldConsume = target.getHealth() < target.getMaxHealth() * 0.3
                        || TensuraEPCapability.getEP(target) < ownerEP * 0.5
                        || (fear != null && fear.getAmplifier() >= 2)
                        || (insanity != null && insanity.getAmplifier() >= 2);
                if (!shouldConsume) continue;

                // Damage is ten times max health, e.g. 200 for a 20 HP target. It is applied on
                // every tick the target still qualifies, and the hurt result is ignored.
                target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.soulConsume(living), living, instance), target.getMaxHealth() * 10.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.SOUL.get(), 1.0D);
            }
        }
        return true;
    }
}
