package com.github.ixrotro.trnightmare.ability.battlewill.killingarts;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonGrief;
import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.network.play2client.KillingArtsFxPacket;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Draconic Burst: with an empty main hand, the user gathers power for
 * {@link NightmareBattlewillConfig.KillingArts#draconicBurstChargeTicks} ticks and then releases a
 * blast at a point ahead of them. Every non-allied living entity within
 * {@link NightmareBattlewillConfig.KillingArts#draconicBurstRadius radius} takes attack damage times
 * {@link NightmareBattlewillConfig.KillingArts#draconicBurstMultiplier} (a separate multiplier at
 * mastery) and is knocked back; where allowed, True Dragon Grief breaks the surrounding blocks.
 *
 * <p>The charge is dropped if the user dies, changes level or takes an item into the main hand.
 * Charges are kept server-side and stepped once per server tick.
 */
public class DraconicBurstArt extends Battlewill implements KillingArt {

    /** Lifetime in ticks of the burst effect sent to clients. */
    public static final int BURST_LIFE = 26;

    /** Blocks with this explosion resistance or more survive the blast. */
    private static final float BLAST_PROOF = 1200.0F;

    /** One gathering charge. */
    private static final class Charge {
        final ServerLevel level;
        final LivingEntity user;
        final ManasSkillInstance art;
        final int artMode;
        final ManasSkillInstance style;
        final int styleMode;
        final DraconicBurstArt skill;
        int ticksLeft;

        Charge(ServerLevel level, LivingEntity user, ManasSkillInstance art, int artMode,
                ManasSkillInstance style, int styleMode, DraconicBurstArt skill, int ticks) {
            this.level = level;
            this.user = user;
            this.art = art;
            this.artMode = artMode;
            this.style = style;
            this.styleMode = styleMode;
            this.skill = skill;
            this.ticksLeft = ticks;
        }
    }

    /** Live gathering charges for the tick-stepped gather. */
    private static final List<Charge> CHARGES = new ArrayList<>();

    private static NightmareBattlewillConfig.KillingArts cfg() {
        return ConfigRegistry.getConfig(NightmareBattlewillConfig.class).KillingArts;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "killing_arts_style.draconic_burst"; }
    @Override public Component getModeName(ManasSkillInstance instance, int mode) { return Component.translatable("trnightmare.skill.mode.killing_arts_style.draconic_burst"); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0.0;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().draconicBurstAuraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        this.perform(instance, entity, mode, instance, mode);
    }

    @Override
    public void perform(ManasSkillInstance art, LivingEntity user, int artMode,
            ManasSkillInstance style, int styleMode) {
        if (!(user.level() instanceof ServerLevel level)) return;
        if (style.onCoolDown(styleMode) && !style.canIgnoreCoolDown(user, styleMode)) return;
        // Requires an empty main hand; only players are told why the press was refused.
        if (!user.getMainHandItem().isEmpty()) {
            if (user instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.skill.draconic_burst.hand_full")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // One charge per user at a time.
        if (isCharging(user) || EnergyHelper.isOutOfEnergy(user, art, artMode)) return;
        // At least one tick, even if the config gives 0 or less.
        int ticks = Math.max(1, cfg().draconicBurstChargeTicks);
        CHARGES.add(new Charge(level, user, art, artMode, style, styleMode, this, ticks));
        // Type 2 is the gathering effect, lasting the same number of ticks as the charge.
        KillingArtsFxPacket.send(level, user.position(), new KillingArtsFxPacket(
                2, user.getId(), 0, user.position(), Vec3.ZERO, ticks, user.getRandom().nextLong()));
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        level.playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /** Whether {@code entity} is still gathering. */
    public static boolean isCharging(LivingEntity entity) {
        for (Charge charge : CHARGES) if (charge.user == entity) return true;
        return false;
    }

    /** Counts every gathering charge down one tick and releases the ones that are complete. */
    public static void tickAll(MinecraftServer server) {
        if (CHARGES.isEmpty()) return;
        Iterator<Charge> it = CHARGES.iterator();
        while (it.hasNext()) {
            Charge charge = it.next();
            // The list is static; charges belonging to another server are left for that server's
            // tick, and dropped once that server has stopped.
            if (charge.level.getServer() != server) {
                if (!charge.level.getServer().isRunning()) it.remove();
                continue;
            }
            LivingEntity user = charge.user;
            // A dropped charge sets no cooldown and grants no mastery point.
            if (!user.isAlive() || user.level() != charge.level || !user.getMainHandItem().isEmpty()) {
                it.remove();
                continue;
            }
            // Pre-decrement: a charge of 20 ticks releases on the 20th call.
            if (--charge.ticksLeft > 0) continue;
            // Removed before release, so isCharging is already false while the blast runs.
            it.remove();
            // tickAll is static, so the owning skill instance is kept on the charge to call
            // release.
            charge.skill.release(charge);
        }
    }

    /**
     * The blast proper: hurts and knocks back everything within the radius of a point ahead of the
     * user, and lets True Dragon Grief break the blocks around it.
     */
    private void release(Charge charge) {
        NightmareBattlewillConfig.KillingArts cfg = cfg();
        LivingEntity user = charge.user;
        ServerLevel level = charge.level;
        Vec3 look = user.getLookAngle().normalize();
        Vec3 center = user.getEyePosition().add(look.scale(cfg.draconicBurstReach));
        double radius = cfg.draconicBurstRadius;
        double multiplier = charge.art.isMastered(user) ? cfg.draconicBurstMultiplierMastered : cfg.draconicBurstMultiplier;
        // Uses the attack damage attribute at release time, not at the press.
        float damage = (float) (user.getAttributeValue(Attributes.ATTACK_DAMAGE) * multiplier);
        DamageSource source = createSource(charge.art, user, DamageTypes.MOB_ATTACK, charge.artMode);

        user.swing(InteractionHand.MAIN_HAND, true);
        // The query box is a cube of side 2 × radius; the check below trims it to a sphere.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(radius),
                e -> e != user && e.isAlive() && !e.isSpectator() && !e.isAlliedTo(user))) {
            Vec3 offset = target.getBoundingBox().getCenter().subtract(center);
            // Distance is measured to the bounding-box centre. With radius 4, an entity in a cube
            // corner (about 6.9 away) is skipped.
            if (offset.lengthSqr() > radius * radius) continue;
            // Cleared so the blast lands even right after another hit.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
            // Adding half the radius along the look pushes entities behind the centre forward too,
            // and one at the centre straight along the look.
            Vec3 push = offset.add(look.scale(radius * 0.5)).normalize().scale(cfg.draconicBurstKnockback);
            // Vertical lift is fixed rather than taken from push.y: knockback 2 gives 0.35 + 0.24
            // = 0.59.
            target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.35 + cfg.draconicBurstKnockback * 0.12, push.z));
            // Flags the entity so the new velocity reaches clients.
            target.hurtMarked = true;
        }

        if (TrueDragonGrief.allowed(level)) {
            TrueDragonGrief.job(level, user, charge.art, (ctx, pos, state, power) -> {
                if (state.isAir()) return;
                // Only blocks below BLAST_PROOF can break. The chance is 45% at power 0 and 100%
                // at power 1.
                if (state.getBlock().getExplosionResistance() < BLAST_PROOF && ctx.chance(0.45 + 0.55 * power)) {
                    ctx.destroy(pos);
                }
            }).sphere(center, radius * 0.85).submit();
        }

        // Cooldown and mastery are applied only when a charge is actually released.
        charge.style.setCoolDown(cfg.draconicBurstCooldown, charge.styleMode);
        charge.style.markDirty();
        charge.art.addMasteryPoint(user);

        // Type 3 is the burst; the look scaled by the radius gives the effect its direction and
        // size.
        KillingArtsFxPacket.send(level, center, new KillingArtsFxPacket(3,
                user.getId(), 0, center, look.scale(radius), BURST_LIFE, user.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4.0F, 0.55F);
        level.playSound(null, center.x, center.y, center.z,
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 2.0F, 1.4F);
    }
}
