/*
 * Gives its holder a fire-themed ultimate skill. While slotted, it adds flat bonus damage to the
 * holder's own physical hits, with a chance to set the target burning. On key press it performs a
 * kick that teleports the holder a short way ahead and burns enemies around the landing spot.
 * Learning it checks a per-server claim record first, then needs a mastered Fighter skill and
 * enough used elemental and holy essence, counted from item-use statistics. Toggled ticks, hits
 * and kicks all add mastery, and being mastered doubles each damage figure.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

public class ShivaSkill extends Skill {
    public ShivaSkill() {
        super(SkillType.ULTIMATE);
    }

    public boolean canBeSlotted(ManasSkillInstance instance) {
        // Slotting is refused only when mastery is negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The counter lives in the instance tag, so it keeps counting across toggles; mastery is
        // added when it reads 0, 10, 20 and so on, so twenty ticks give two points.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (time % 10 == 0) {
            this.addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative mastery or a temporary grant skips both the claim check and the evolution.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill fighterSkill = UniqueSkills.FIGHTER.get();
            // Once another UUID has evolved this skill, any other learner loses Fighter and this
            // skill and gains 3,000,000 base magicule instead, and each one gets the red message.
            if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
                storage.getSkill(fighterSkill).ifPresent(storage::forgetSkill);
                storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setBaseMagicule(cap.getBaseMagicule() + 3_000_000.0, player);
                    // The capability is synced after the magicule change and EP is recomputed from
                    // it, so the client sees the new totals.
                    TensuraPlayerCapability.sync(player);
                    TensuraEPCapability.updateEP(player);
                });
                player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
                return;
            }
            // Without a mastered Fighter the method returns with this skill kept, nothing spent
            // and no claim recorded.
            if (!SkillUtils.isSkillMastered(player, fighterSkill)) return;
            int blazeEssence = 0;
            int holyEssence = 0;
            // Essence counts come from item-use statistics on either side; any other player type
            // leaves both at zero, so the cost checks below pass only for costs of zero or less.
            if (player instanceof ServerPlayer serverPlayer) {
                blazeEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                holyEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
            } else if ((Object) player instanceof LocalPlayer localPlayer) {
                blazeEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()));
                holyEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()));
            }
            int blazeCost = NightmareUltimateConfig.INSTANCE.ShivaBlazeCost.get();
            int holyCost = NightmareUltimateConfig.INSTANCE.ShivaHolyCost.get();
            boolean hasEnoughBlaze = blazeEssence >= blazeCost;
            boolean hasEnoughHoly = holyEssence >= holyCost;
            boolean evolvedSuccessfully = false;
            if (hasEnoughBlaze && hasEnoughHoly) {
                List<TensuraSkill> requiredSkills = List.of(fighterSkill);
                if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                    evolvedSuccessfully = true;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success").withStyle(ChatFormatting.GOLD), false);
                    if (player instanceof ServerPlayer serverPlayer) {
                        // A negative award lowers the statistic by the cost, clamped to what was
                        // used: 12 used with a cost of 10 gives max(-12, -10) = -10, leaving 2.
                        serverPlayer.awardStat(Stats.ITEM_USED.get(TensuraMobDropItems.ELEMENTAL_ESSENCE.get()), Math.max(-blazeEssence, -blazeCost));
                        serverPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.HOLY_ESSENCE.get()), Math.max(-holyEssence, -holyCost));
                    }
                } else {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed").withStyle(ChatFormatting.RED), false);
                }
            }
            // Missing essence or a failed evolution leaves Fighter in place and records no claim.
            if (evolvedSuccessfully) {
                Skill currentSkill = (Skill) instance.getSkill();
                storage.getSkill(fighterSkill).ifPresent(storage::forgetSkill);
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.shiva.obtainment", fighterSkill.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE),
                        false
                );
                // The claim is written only on the server; it is what heldByOther reads for every
                // later learner.
                if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
            }
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        // Bonuses apply only while the skill is slotted and only when the attacker is the damage
        // source's entity, not merely the one it is credited to.
        if(!isInSlot(attacker)) return;
        DamageSource source = e.getSource();
        if (source.getEntity() != attacker) return;
        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            // Clearing the target's invulnerability ticks lets the next hit land at once. A base
            // hit of 10 becomes 170, or 330 once mastered.
            e.getEntity().invulnerableTime = 0;
            float bonusDamage = instance.isMastered(attacker) ? 320F : 160F;
            e.setAmount(e.getAmount() + bonusDamage);
            this.addMasteryPoint(instance, attacker);
            // A quarter of qualifying hits also set 80 ticks of fire and deal a separate fire hit
            // of 80, or 160 when mastered.
            if (attacker.level().random.nextFloat() < 0.25F) {
                LivingEntity target = e.getEntity();
                target.setRemainingFireTicks(80);
                target.hurt(target.damageSources().onFire(), instance.isMastered(attacker) ? 160F : 80F);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The magicule check runs before any mode; the kick itself also checks aura.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        switch (mode) {
            case 0 -> useShivaKick(instance, entity);
        }
    }

    /**
     * There is only one mode, so the mode switch and nextMode always settle on 0.
     */
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return 0;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.shiva.kick");
            default -> Component.empty();
        };
    }

    private void useShivaKick(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        // The kick needs the entity on the ground or in water with enough aura; otherwise nothing
        // happens and no mastery is gained.
        if ((entity.onGround() || entity.isInWater()) && !LegacySkillHelper.outOfAura(entity, instance)) {
            addMasteryPoint(instance, entity);

            // The view ray reaches 2 blocks when mastered and 4 otherwise.
            int range = instance.isMastered(entity) ? 2 : 4;
            BlockHitResult hitResult = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE, range);

            // The landing point comes from the block beside the struck face, or from the block
            // below it when that block does not render solid.
            BlockPos resultPos = hitResult.getBlockPos().relative(hitResult.getDirection());
            Vec3 landingPos = LegacySkillHelper.getFloorPos(resultPos);
            if (!level.getBlockState(resultPos).isSolidRender(level, resultPos)) {
                landingPos = LegacySkillHelper.getFloorPos(resultPos.below());
            }

            // The border check returns before any particles, damage or teleport, but after the
            // mastery point has been added.
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(landingPos))) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.teleport.out_border").withStyle(ChatFormatting.RED), false);
                }
                return;
            }

            // Flames start 1.5 blocks above the entity's feet. The cast to ServerLevel assumes
            // this runs on the server.
            Vec3 launchPos = entity.position().add(0, 1.5, 0);
            ((ServerLevel) level).sendParticles(ParticleTypes.FLAME, launchPos.x, launchPos.y, launchPos.z, 20, 0.2, 0.5, 0.2, 0.01);
            level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1, 0.7F);

            Vec3 offset = landingPos.subtract(entity.position());
            // Lava particles mark each whole block along the path, skipping the start. A distance
            // of 4.7 places them at 1, 2 and 3 blocks, and a distance under 2 places none.
            for (int i = 1; i < Mth.floor(offset.length()); i++) {
                Vec3 step = entity.position().add(offset.normalize().scale(i));
                ((ServerLevel) level).sendParticles(ParticleTypes.LAVA, step.x, step.y, step.z, 2, 0., 0.1, 0., 0.);
            }

            // Inflating the landing block's one-block box by 2.5 on every side gives a 6-block
            // cube. Entities allied to the user are filtered out.
            AABB area = new AABB(BlockPos.containing(landingPos)).inflate(2.5);
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, e -> !e.isAlliedTo(entity));

            float flatBonus = instance.isMastered(entity) ? 300F : 150F;
            // Attack damage times the critical multiplier, plus the flat bonus, gives the hit.
            // With attack 20 and a multiplier of 1.5 that is 30 + 150 = 180 unmastered.
            float scaledDamage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * entity.getAttributeValue(ManasCoreAttributes.CRITICAL_DAMAGE_MULTIPLIER));

            for (LivingEntity target : targets) {
                // Fire, sound and the animation packet follow only when hurt reports that the
                // damage was applied.
                if (target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.elementalAttack("fire", entity, false), entity, instance), scaledDamage + flatBonus)) {
                    target.setRemainingFireTicks(120);
                    entity.level().playSound(null, target.blockPosition(), SoundEvents.BLAZE_HURT, SoundSource.PLAYERS, 1F, 1.2F);
                    if (level instanceof ServerLevel serverLevel) {
                        serverLevel.getChunkSource().broadcast(entity, new ClientboundAnimatePacket(target, 4));
                    }
                }
            }

            // The fall distance is reset and the entity marked for a motion update before
            // teleporting, so the jump does not carry earlier falling onto the landing.
            entity.resetFallDistance();
            entity.hurtMarked = true;
            entity.teleportTo(landingPos.x, landingPos.y, landingPos.z);
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.blockPosition(), SoundEvents.GENERIC_BURN, SoundSource.PLAYERS, 1F, 0.8F);
        }
    }
}
