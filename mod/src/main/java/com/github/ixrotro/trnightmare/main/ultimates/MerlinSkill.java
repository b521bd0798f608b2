/*
 * Defines an ultimate skill that a player gains by evolving a mastered Infinity skill, and then
 * uses as a five-mode active ability with passive effects while toggled on. onLearnSkill runs the
 * evolution: it checks a server-wide ownership claim, the player's elemental essence usage stat
 * and Infinity's mastery, and on success removes Infinity and records the claim. While toggled,
 * onTick refills magicule and counts ticks toward mastery, getImmuneEffects grants effect
 * immunities, and onDamageEntity multiplies elemental damage. onPressed sends each key press to
 * one of five mode handlers by the instance's active mode, and nextMode and getModeName cycle
 * through and label those same indices.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.mojang.datafixers.util.Pair;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierPart;
import io.github.manasmods.tensura.entity.magic.barrier.RangedBarrierEntity;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.beam.SpatialRayProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Merlin ultimate; the class also exposes a spatial storage container backed by the skill
 * instance's NBT tag.
 */
public class MerlinSkill extends Skill implements ISpatialStorage {
    private static final String CORROSION = "8c4fec2d-6913-4353-b78e-394e109e9f4c";

    public MerlinSkill() {
        // Registers the skill under the ULTIMATE tier.
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/merlin.png");
    }

    // =========================================================================
    // ULTIMATE SKILL LOGIC
    // =========================================================================

    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill PrideSkill = ManasSkillRegistryCompat.get(UniqueSkills.INFINITY.getId());
        return storage.getSkill(PrideSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    public double getObtainingEpCost() {
        // Matches the 9,500,000 base magicule refunded in onLearnSkill when the claim check
        // rejects the player.
        return 9500000F;
    }

    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative mastery and temporary copies skip the whole evolution, so only a real,
        // permanent unlock can consume Infinity or claim ownership.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill infinitySkill = UniqueSkills.INFINITY.get();

            // ====================================================================
            // PHẦN 1: KIỂM TRA SỞ HỮU 
            // ====================================================================
            if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                storage.getSkill(infinitySkill).ifPresent(storage::forgetSkill);
                storage.getSkill(this).ifPresent(storage::forgetSkill);
                
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 9500000D, player);
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player); 
                });
                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
                return;
            }

            // Without a mastered Infinity the method returns quietly, leaving this skill learned
            // but with no upgrade, no essence spent and no claim.
            if (!SkillUtils.isSkillMastered(player, infinitySkill)) return;

            // ====================================================================
            // PHẦN 2: THỰC HIỆN QUY TRÌNH NÂNG CẤP (UPGRADE)
            // ====================================================================

            // 2.1 Kiểm tra Elemental Essence
            int elementalEssence = 0;
            // The essence count comes from the ITEM_USED statistic, not the inventory; the
            // ServerPlayer and LocalPlayer branches read the same stat on whichever side runs, and
            // any other Player type keeps 0.
            if (player instanceof ServerPlayer serverPlayer) {
                elementalEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            } else if (player instanceof LocalPlayer localPlayer) {
                elementalEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
            }

            // The required count comes from config, so the threshold can change without touching
            // this code.
            int elementalCost = NightmareUltimateConfig.INSTANCE.MerlinElementalCost.get();
            boolean hasEnoughElemental = elementalEssence >= elementalCost;

            // 2.2 Đánh giá nguyên liệu và Thực hiện Upgrade
            boolean evolvedSuccessfully = false; // Khởi tạo: Upgrade thất bại
            
            if (hasEnoughElemental) {
                // Chỉ cần Infinity là đủ
                List<TensuraSkill> requiredSkills = List.of(infinitySkill);

                // The helper is given Infinity as the only required skill; a false result shows
                // the failure message and leaves every later step undone.
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);
                    
                    if (player instanceof ServerPlayer awardingPlayer) {
                        // Awarding a negative amount lowers the stat. Because hasEnoughElemental
                        // holds here, the max picks -elementalCost: with 30 used and a cost of 20,
                        // max(-30, -20) is -20, so the stat drops to 10.
                        awardingPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-elementalEssence, -elementalCost));
                    }
                } else {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
                }
            }

            // ====================================================================
            // 2.3 CẬP NHẬT KỸ NĂNG CUỐI CÙNG (CHỈ XẢY RA KHI SUCCESS)
            // ====================================================================
            if (evolvedSuccessfully) {
                
                Skill currentSkill = (Skill) instance.getSkill(); // Lấy Merlin Skill

                storage.getSkill(infinitySkill).ifPresent(storage::forgetSkill);
                
                player.displayClientMessage(Component.translatable("trnightmare.skill.upgrade_success", infinitySkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE), false);
                // The claim is stored only on the server side, which lets the check at the top of
                // this method turn away later learners.
                if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
            }

        }
    }

    @Override
    public int getMaxMastery() {
        return 1413;
    }

    /**
     * Fixed mastery granted when the skill is obtained through EP.
     */
    public int getMasteryOnEPAcquirement(Player entity) {
        return 5;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * Modifier id handed to ThoughtAccelerationSkill.onToggle, so the same key is used to add the
     * acceleration on toggle-on and remove it on toggle-off.
     */
    protected static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "merlin_thought_acceleration");
    
    /**
     * Set to true by onToggleOn and to false by onToggleOff.
     */
    private boolean isMerlinBoosted = false;

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        isMerlinBoosted = true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
        isMerlinBoosted = false;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is always permitted; onTick itself checks the toggle state before doing
        // anything.
        return true; // Always active
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick effects need the skill toggled on; untoggled ticks neither count toward mastery
        // nor restore magicule.
        if (instance.isToggled()) {
            gainMastery(instance, entity);

            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    // Regen per tick doubles once mastered. With max 10,000,000, current 9,000,000
                    // and regen 1,400,000, the sum 10,400,000 is capped to 10,000,000.
                    double regen = instance.isMastered(player) ? 2800000D : 1400000D; 

                    cap.setMagicule(Math.min(cap.getMagicule() + regen, maxMP));
                });
                // Sync runs after the update, even when getFrom is empty, so the client receives
                // the new magicule value.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    /**
     * Counts toggled ticks in the "activatedTimes" tag and adds a mastery point when the count
     * before incrementing is a multiple of 12: counts 0, 12, 24 grant points, so the first tick
     * grants one and then every twelfth after it.
     */
    private void gainMastery(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int count = tag.getInt("activatedTimes");
        if (count % 12 == 0) this.addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", count + 1);
    }

    public int getModes(ManasSkillInstance instance) {
        // Five modes, indexed 0 to 4, matching the cases in getModeName and onPressedInternal.
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: with 5 modes reported by the instance, forward from 4 gives 0
        // and reverse from 0 gives 4; any other mode just steps by one.
        return reverse ? mode == 0 ? instance.getModes() - 1 : mode - 1 : mode == instance.getModes() - 1 ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.mode.infinity.sin_of_gluttony");
            case 1 -> component = Component.translatable("trnightmare.skill.mode.infinity.extermination");
            case 2 -> component = Component.translatable("trnightmare.skill.mode.infinity.cube"); 
            case 3 -> component = Component.translatable("trnightmare.skill.mode.merlin.chrono");
            case 4 -> component = Component.translatable("trnightmare.skill.mode.merlin.cancel");
            // Indices outside 0 to 4 get an empty name instead of throwing.
            default -> component = Component.empty();
        }
        return component;
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();
        // Immunities apply only while toggled; otherwise a fresh empty list is returned.
        if (!instance.isToggled()) return list;
        // Adds the compat layer's abnormal-condition set, then six specific effects, including
        // Anti-Skill, which this skill's own modes apply to others.
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only a Player can be sneaking; any other entity always takes the non-shift branch.
        boolean shift = entity instanceof Player p && p.isShiftKeyDown();
        onPressedInternal(instance, entity, shift);
    }

    private void onPressedInternal(ManasSkillInstance instance, LivingEntity player, boolean shift) {
        // Dispatch uses the mode stored in the instance, not the mode argument of onPressed; an
        // index outside 0 to 4 matches no case and the press does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> SinOfGluttony(player, shift, instance);
            case 1 -> ExterminationRay(player, instance);
            case 2 -> PerfectCube(player, shift, instance);
            case 3 -> ChronoCoffin(player, shift, instance);
            case 4 -> AbsoluteCancel(player, instance);
        }
    }

    // Sin of Gluttony Summon
    private void SinOfGluttony(LivingEntity player, boolean shift, ManasSkillInstance instance) {
        Level level = player.level();
        // A plain press spawns a gluttony mist through the shared predation-mist spawner with a
        // fixed 50/50 cost pair; this branch sets no cooldown.
        if (!shift) {
            int mode = SkillInstanceCompat.getActiveMode(null, instance);
            var cost = Pair.of(50.0D, 50.0D);
            PredatorMistProjectile.spawnPredationMist(MiscEntityTypes.GLUTTONY_MIST.get(), player, instance, mode, 7.0F, cost, 50, 1, true);
            level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            // A shift press hits every living entity within 15 blocks of the user's bounding box,
            // leaving out the user, dead entities and creative players.
            List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(15),
                    e -> e != player && e.isAlive() && !(e instanceof Player p && p.isCreative()));

            for (LivingEntity target : nearby) {
                // Anti-Skill for 100 ticks at amplifier 0, half the duration ChronoCoffin and
                // AbsoluteCancel apply.
                LegacySkillHelper.checkThenAddEffectSource(
                        target,
                        player,
                        TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        100,
                        0,
                        false,
                        false,
                        false,
                        true
                );
                TensuraDamageHelper.markHurt(target, player);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANTED_HIT);
            }
            // Cooldown is halved once mastered, 10 instead of 20, and is set even when no entity
            // was nearby.
            SkillInstanceCompat.setCooldownForInstance(instance,  instance.isMastered(player) ? 10 : 20);
            player.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, player.blockPosition(), SoundEvents.WITCH_DRINK, SoundSource.PLAYERS, 1.0F, 1.0F);

        }
    }

    // Dimension Ray
    private void ExterminationRay(LivingEntity player, ManasSkillInstance instance) {
        Level level = player.level();
        CompoundTag tag = instance.getOrCreateTag();
        if (player instanceof Player realPlayer) {
            // Non-player users do nothing in this mode, and an out-of-magicule result stops before
            // any learning or firing.
            if (LegacySkillHelper.outOfMagicule(player, instance)) return;
            int learnPoint = tag.getInt("DimensionRay");
            // Below 100 learn points the press only adds progress to the "DimensionRay" tag;
            // reaching 100 shows the acquired message, otherwise a 10 cooldown and the learning
            // penalty are applied.
            if (learnPoint < 100) {
                tag.putInt("DimensionRay", learnPoint + LegacySkillHelper.getEarningLearnPoint(instance, player, true));
                if (tag.getInt("DimensionRay") >= 100) {
                    realPlayer.displayClientMessage(Component.translatable("tensura.skill.acquire_learning", this.getModeName(instance, 1)).withStyle(ChatFormatting.GOLD), false);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance,  10);
                    LegacySkillHelper.learningFailPenalty(player);
                    realPlayer.displayClientMessage(Component.translatable("tensura.skill.learn_points_added", this.getModeName(instance, 1)).withStyle(ChatFormatting.GREEN), true);
                }
                realPlayer.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0F, 1.0F);
                // Marks the instance changed so the updated learn points are saved and synced.
                instance.markDirty();
            } else {
                Entity target = LegacySkillHelper.getTargetingEntity(player, 30, false, false);
                // Aims at the targeted entity's eyes within 30 blocks, or else at the point the
                // user's view ray hits.
                Vec3 targetPos = target != null ? target.getEyePosition() : LegacySkillHelper.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE, 30).getLocation();
                SkillInstanceCompat.setCooldownForInstance(instance,  instance.isMastered(player) ? 5 : 10);
                level.playSound(null, targetPos.x(), targetPos.y(), targetPos.z(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 5.0F, 1.0F);
                ((ServerLevel) level).sendParticles(ParticleTypes.FLASH, targetPos.x(), targetPos.y(), targetPos.z(), 1, 0, 0, 0, 0);
                int rayAmount = instance.isMastered(player) ? 77 : 7;
                // Damage per ray: 300 unmastered or 1350 mastered, doubled for majin, so a
                // mastered majin deals 2700 per ray.
                float baseDamage = instance.isMastered(player) ? 1350 : 300;
                float finalDamage = TensuraEPCapability.isMajin(player) ? baseDamage * 2 : baseDamage;
                for (int i = 0; i < rayAmount; ++i) {
                    // Each ray starts from a 20-block vector with a random height component in
                    // (-1, 1], turned about the Y axis by 360*i/rayAmount degrees converted to
                    // radians; with 7 rays the step is about 51.4 degrees, placing them in a ring
                    // around the target.
                    Vec3 startOffset = new Vec3(0.0, 1 - (Math.random() * 2), 0.6).normalize().scale(20).yRot((float) (360 * i * Math.PI / 180 / rayAmount));
                    SpatialRayProjectile ray = new SpatialRayProjectile(level, player);
                    ray.setFollowingOwner(false);
                    ray.setLife(20);
                    ray.setSize(0.75F);
                    ray.setRange(10);
                    ray.setSkill(instance);
                    Vec3 rayPos = targetPos.add(startOffset);
                    // Moves the spawn point 10 blocks from the ring toward the target, so every
                    // ray starts 10 blocks from targetPos and aims at it.
                    ray.setPos(rayPos.add(targetPos.subtract(rayPos).normalize().scale(10)));
                    ray.setTargetPos(targetPos.x(), targetPos.y(), targetPos.z());
                    ray.setDamage(finalDamage);
                    ray.setMpCost(LegacySkillHelper.auraCost(this, player, instance));
                    level.addFreshEntity(ray);
                    TensuraParticleHelper.addServerParticlesAroundSelf(ray, ParticleTypes.FLASH);
                }
            }
        }
    }

    // Perfect Cube
    private void PerfectCube(LivingEntity player, boolean shift, ManasSkillInstance instance) {
        Level level = player.level();
        // Shift targets barrier parts so the user can remove an existing barrier; a plain press
        // targets living entities.
        Class<? extends Entity> targetClass = shift ? BarrierPart.class : LivingEntity.class;
        Entity target = LegacySkillHelper.getTargetingEntity(targetClass, player, 30, 0.1, false, false);
        Vec3 pos;
        if (target != null) {
            // Centres the barrier on the target's middle height rather than its feet.
            pos = target.position().add(0.0, target.getBbHeight() / 2.0, 0.0);
            if (shift && target instanceof BarrierPart part) {
                BarrierEntity barrier = part.getBarrier();
                // Only a ranged barrier owned by the user is discarded, and that return skips the
                // magicule check and cooldown; a barrier owned by anyone else falls through and
                // gets a new barrier placed at its position.
                if (barrier instanceof RangedBarrierEntity rangedBarrier && rangedBarrier.getOwner() == player) {
                    rangedBarrier.discard();
                    level.playSound(null, pos.x(), pos.y(), pos.z(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                    return;
                }
            }
        } else {
            BlockHitResult result = LegacySkillHelper.getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, 30);
            // With no target the barrier is placed half a block above the block hit within 30
            // blocks.
            pos = result.getLocation().add(0.0, 0.5, 0.0);
        }
        if (!LegacySkillHelper.outOfMagicule(player, instance)) {
            RangedBarrierEntity sphere = new RangedBarrierEntity(level, player);
            sphere.setPos(pos);
            sphere.setMpCost(LegacySkillHelper.magiculeCost(this, player, instance));
            sphere.setSkill(instance);
            // Barrier health scales with the user: 70 times max health, so 20 max health gives
            // 1400.
            sphere.setHealth(player.getMaxHealth() * 70);
            sphere.setLife(instance.isMastered(player) ? 140000 : 70000);
            // This handler runs only from mode 2, so getRadiusMode(2) sets the size to 5.
            sphere.setSize(this.getRadiusMode(SkillInstanceCompat.getActiveMode(null, instance)));
            level.addFreshEntity(sphere);
            // Mastery is earned only when an entity was targeted, not when casting at a block.
            if (target != null) this.addMasteryPoint(instance, player);
            // Long cooldown, 800, halved to 400 once mastered, set only after the barrier is
            // spawned.
            SkillInstanceCompat.setCooldownForInstance(instance,  instance.isMastered(player) ? 400 : 800);
            player.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.5F, 1.0F);
        }
    }

    // Applies Anti-Skill to a single targeted entity
    private void ChronoCoffin(LivingEntity player, boolean shift, ManasSkillInstance instance) {
        
        LivingEntity target = LegacySkillHelper.getTargetingEntity(LivingEntity.class, player, 30, 0.2, false, true);
        
        // A missed target still costs a cooldown but no magicule, since the magicule check comes
        // later.
        if (target == null) {
            if (player instanceof Player realPlayer) {
                realPlayer.displayClientMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED), false);
            }
            SkillInstanceCompat.setCooldownForInstance(instance,  instance.isMastered(player) ? 10 : 20);
            return;
        }

        // Creative players are skipped with no cooldown and no magicule spent.
        if (target instanceof Player p && p.isCreative()) {
            return;
        }

        // Checked only after a valid target is found, so failed aims never drain magicule.
        if (LegacySkillHelper.outOfMagicule(player, instance)) return;

        // Apply Anti_Skill
        LegacySkillHelper.checkThenAddEffectSource(
                target, 
                player, 
                TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 
                200, 
                0,       // Amplifier
                false, 
                false, 
                false, 
                true
        );
        
        // Marks the target as hurt by the user after the Anti-Skill is applied.
        TensuraDamageHelper.markHurt(target, player);

        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(player) ? 10 : 20);
        player.swing(InteractionHand.MAIN_HAND, true);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANTED_HIT);
        
        player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // Applies Anti-Skill to all living entities nearby
    private void AbsoluteCancel(LivingEntity player, ManasSkillInstance instance) {
        // Same filter as the shift branch of SinOfGluttony but a 10-block reach and 200-tick
        // Anti-Skill.
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(10),
                e -> e != player && e.isAlive() && !(e instanceof Player p && p.isCreative()));

        for (LivingEntity target : nearby) {
            LegacySkillHelper.checkThenAddEffectSource(
                    target,
                    player,
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    200,
                    0,
                    false,
                    false,
                    false,
                    true
            );
            TensuraDamageHelper.markHurt(target, player);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANTED_HIT);
        }
        // Cooldown is set even when no entity was found in range.
        SkillInstanceCompat.setCooldownForInstance(instance,  instance.isMastered(player) ? 10 : 20);
        player.swing(InteractionHand.MAIN_HAND, true);
        player.level().playSound(null, player.blockPosition(), SoundEvents.WITCH_DRINK, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // =========================================================================
    // STORAGE / HELPERS / EVENTS
    // =========================================================================

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // A new container is built on each call and filled from the instance's "SpatialStorage"
        // list; list type 10 is the NBT id for compound tags, so only compound entries are read.
        SpatialStorageContainer container = new SpatialStorageContainer(777, 999);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        // Only while toggled: incoming damage of any of the listed element types is multiplied by
        // 14, so 10 becomes 140.
        if (!instance.isToggled()) return;
        if (TensuraDamageHelper.isEarthDamage(e.getSource())
                || TensuraDamageHelper.isWindDamage(e.getSource())
                || TensuraDamageHelper.isFireDamage(e.getSource())
                || TensuraDamageHelper.isSpatialDamage(e.getSource())
                || TensuraDamageHelper.isWaterDamage(e.getSource())
                || TensuraDamageHelper.isDarkDamage(e.getSource())
                || TensuraDamageHelper.isLightDamage(e.getSource())
                || TensuraDamageHelper.isLightningDamage(e.getSource())
                || TensuraDamageHelper.isSoundDamage(e.getSource())
                || TensuraDamageHelper.isCorrosion(e.getSource())
                || TensuraDamageHelper.isCold(e.getSource())
                || TensuraDamageHelper.isHeat(e.getSource())
                || TensuraDamageHelper.isHoly(e.getSource())) {
            e.setAmount(e.getAmount() * 14.0F);
        }
    }

    /**
     * Maps a mode index to a barrier size: 1 gives 2, 2 gives 5, 3 gives 10, and any other mode
     * gives 0.
     */
    public int getRadiusMode(int mode) {
        return switch (mode) {
            case 1 -> 2;
            case 2 -> 5;
            case 3 -> 10;
            default -> 0;
        };
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // Magicule cost halves once mastered, 800 instead of 1600.
        return instance.isMastered(entity) ? 800.0 : 1600.0;
    }
}
