/*
 * An ultimate skill that, while slotted, boosts its holder's own physical hits with flat bonus
 * damage and a chance to ignite. On key press it performs a fire leap that teleports the user next
 * to the block they look at and burns non-allied living entities around the landing spot. On
 * learning, a server-wide claim lets only one player keep it, and the Fighter evolution step needs
 * Fighter mastered plus enough recorded uses of two essence items. Mastery grows from toggled
 * ticks, boosted hits and each kick.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.PlayerStats;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class ShivaSkill extends Skill {
    public ShivaSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Negative mastery blocks slotting; any mastery of zero or more is accepted.
     */
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity){
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * The counter lives in the instance tag, so it persists with the skill and keeps counting
     * across toggles.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        // getInt yields 0 for a missing key, so the first tick awards a point, and after that
        // every tenth tick does (0, 10, 20, ...).
        if (time % 10 == 0)
          addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", time + 1);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative-mastery and temporary copies, and non-player holders, skip both the claim check
        // and the evolution.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        Skill fighterSkill = UniqueSkills.FIGHTER.get();

        // Only one player may own this skill; anyone else loses Fighter and gets magicules instead
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Fighter is removed before this skill, so the losing player keeps neither. The
            // magicule payout is added to the base value, then synced and EP recomputed so the
            // client and EP reflect it.
            storage.getSkill(fighterSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 3e6, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
            return;
        }

        // Without mastered Fighter the method returns early, leaving this skill learned but not
        // consuming Fighter or registering a claim.
        if (!SkillUtils.isSkillMastered(player, fighterSkill))
            return;

        int blazeEssence = 0;
        int holyEssence = 0;

        // Essence amounts are not inventory counts but the ITEM_USED statistics, the number of
        // times the player has used each item.
        blazeEssence = PlayerStats.value(player, Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
        holyEssence = PlayerStats.value(player, Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));

        int blazeCost = NightmareUltimateConfig.INSTANCE.ShivaBlazeCost.get();
        int holyCost = NightmareUltimateConfig.INSTANCE.ShivaHolyCost.get();

        boolean hasEnoughBlaze = blazeEssence >= blazeCost;
        boolean hasEnoughHoly = holyEssence >= holyCost;

        boolean evolvedSuccessfully = false;

        if (hasEnoughBlaze && hasEnoughHoly) {
            List<TensuraSkill> requiredSkills = List.of(fighterSkill);
            // Both cost checks must pass before ultimateEvolution is even tried; it alone decides
            // success or failure.
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);

                if (player instanceof ServerPlayer serverPlayer) {
                    // Awarding a negative amount lowers the statistic. Math.max caps the deduction
                    // at the cost; with 25 uses and cost 20, max(-25, -20) = -20 leaves 5. It also
                    // never deducts more than the player has.
                    serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-blazeEssence, -blazeCost));
                    serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
            }
        }

        // Only a successful evolution consumes Fighter and records the claim that blocks other
        // players later.
        if (evolvedSuccessfully) {
            Skill currentSkill = (Skill) instance.getSkill();
            storage.getSkill(fighterSkill).ifPresent(storage::forgetSkill);

            player.displayClientMessage(Component.translatable("trnightmare.skill.shiva.obtainment", fighterSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE), false);

            // The claim is recorded only for a ServerPlayer.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount){
        // Every path returns true; the skill only alters the amount or adds effects and never
        // changes the return value.
        if(!isInSlot(attacker)) return true;
        // Only hits whose source entity is the holder itself are boosted.
        if(source.getEntity() != attacker) return true;
        if(TensuraDamageHelper.isPhysicalAttack(source)) {
            // Clearing the target's invulnerability window lets back-to-back hits land instead of
            // being absorbed by the hurt cooldown.
            target.invulnerableTime = 0;
            // Flat bonus added on top of the incoming amount: 160 normally, 320 once mastered.
            float bonusDamage = instance.isMastered(attacker) ? 320.0F : 160.0F;
            amount.set(amount.get() + bonusDamage);
            addMasteryPoint(instance, attacker);
            // A 25% roll sets 80 ticks of fire and deals a separate fire hit of 80, or 160 when
            // mastered.
            if(attacker.level().random.nextFloat() < 0.25F) {
                target.setRemainingFireTicks(80);
                target.hurt(target.damageSources().onFire(), instance.isMastered(attacker) ? 160F : 80F);
            }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Magicule is checked here for every mode; the kick checks aura separately.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        switch (mode) {
            case 0 -> useShivaKick(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Only one mode exists, so nextMode always stays on 0.
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return 0;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 0 -> component = Component.translatable("trnightmare.skill.mode.shiva.kick");
            default -> component = Component.empty();
        }
        return component;
    }

    private void useShivaKick(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        // The kick needs the user on the ground or in water; midair presses do nothing and cost no
        // aura.
        if (!entity.onGround() && !entity.isInWater()) return;

        if(LegacySkillHelper.outOfAura(entity, instance))
            return;

        this.addMasteryPoint(instance, entity);

        // Look distance used for the ray: 2 when mastered, 4 otherwise.
        int range = instance.isMastered(entity) ? 2 : 4;
        BlockHitResult hitResult = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);

        // The target is the block adjacent to the struck face, not the struck block itself.
        BlockPos resultPos = hitResult.getBlockPos().relative(hitResult.getDirection());
        Vec3 landingPos = LegacySkillHelper.getFloorPos(resultPos);

        // When that adjacent block does not render as solid, the floor is taken from the block
        // below it instead.
        if (!level.getBlockState(resultPos).isSolidRender(level, resultPos)) {
            landingPos = LegacySkillHelper.getFloorPos(resultPos.below());
        }

        // Border check happens before particles, damage or the teleport, so an out-of-bounds press
        // only shows the message.
        if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(landingPos))) {
            if (entity instanceof Player) {
                ((Player) entity).displayClientMessage(Component.translatable("tensura.skill.teleport.out_border").withStyle(ChatFormatting.RED), false);
            }
            return;
        }

        Vec3 launchPos = entity.position().add(0, 1.5, 0);
        ((ServerLevel)level).sendParticles(ParticleTypes.FLAME, launchPos.x, launchPos.y, launchPos.z, 20, 0.2, 0.5, 0.2, 0.01);
        level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0F, 0.7F);

        Vec3 offset = landingPos.subtract(entity.position());
        // Lava particles mark each whole block along the path, excluding both ends; a 3.7-block
        // offset floors to 3 and places steps at 1 and 2.
        for (int i = 1; i < Mth.floor(offset.length()); i++) {
            Vec3 step = entity.position().add(offset.normalize().scale(i));
            ((ServerLevel)level).sendParticles(ParticleTypes.LAVA, step.x, step.y, step.z, 2, 0.0, 0.1, 0.0, 0.0);
        }

        // The landing block's box grows by 2.5 on every side, giving a 6×6×6 region centered on
        // it.
        AABB area = new AABB(BlockPos.containing(landingPos)).inflate(2.5);
        // The caster and anyone allied with it are excluded from the strike.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && !e.isAlliedTo(entity));

        float flatBonus = instance.isMastered(entity) ? 300.0F : 150.0F;
        // Scaled part is attack damage times the critical multiplier; with 10 attack and 1.5
        // multiplier that gives 15, plus 150 flat, for 165 per target.
        float scaledDamage = (float)(entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));

        for(LivingEntity target : targets) {
            // Fire, sound and the crit animation follow only when hurt reports the damage was
            // applied.
            if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.elementalAttack("fire", entity, false), entity, instance), scaledDamage + flatBonus)) {
                target.setRemainingFireTicks(120);
                entity.level().playSound(null, target.blockPosition(), SoundEvents.BLAZE_HURT, SoundSource.PLAYERS, 1.0F, 1.2F);
                if (level instanceof ServerLevel serverLevel) {
                    // Action 4 shows the magic critical hit effect on the target to players watching
                    // the caster.
                    serverLevel.getChunkSource().broadcast(entity, new ClientboundAnimatePacket(target, 4));
                }
            }
        }

        // Fall distance is cleared and hurtMarked set before moving so the jump does not carry
        // stale fall damage and the position change is pushed to clients.
        entity.resetFallDistance();
        entity.hurtMarked = true;
        entity.teleportTo(landingPos.x, landingPos.y, landingPos.z);
        // The swing is broadcast to clients so the kick shows as an attack animation.
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_BURN, SoundSource.PLAYERS, 1.0F, 0.8F);
    }
}
