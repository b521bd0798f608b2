/*
 * Implements a fire magic with two modes. In normal mode, holding the key charges levels after the
 * cast time, and releasing fires one projectile scaled by the charge. In array mode, holding the
 * key periodically locks onto nearby enemies in view, and releasing launches several staggered
 * projectiles that home on them. onHeld writes the charge level or the locked entity ids into the
 * skill instance tag on each tick, and onRelease reads that tag back, so the tag is the only state
 * carried from hold to release. A release in normal mode while the previous projectile is still in
 * flight detonates that projectile instead of firing a new one.
 */
package com.github.ixrotro.trnightmare.ability.magic.nuclear;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareNuclearMagicConfig;
import com.github.ixrotro.trnightmare.entity.projectile.NuclearFlameProjectile;
import com.github.ixrotro.trnightmare.network.play2client.NuclearFxPacket;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.demon.DaemonLordRace;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class NuclearFlameMagic extends NuclearMagic {

    /**
     * Mode indices; nextMode only ever yields these two values.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ARRAY = 1;
    /**
     * Tag key holding the ids of entities locked by holdArray, read back by the HUD and by
     * releaseArray.
     */
    private static final String TAG_TARGETS = "ArrayTargets";

    private NightmareNuclearMagicConfig.NuclearFlame cfg() {
        return DefaultConfig().NuclearFlame;
    }

    /**
     * Charge is clamped to 1..maxChargeLevels and gives 16 blocks per level, so charge 0 or 1
     * gives 16 and charge 3 gives 48.
     */
    private float getScaledRadius(int charge) {
        int clampedCharge = Math.max(1, Math.min(charge, cfg().maxChargeLevels));
        return 16.0F * clampedCharge;
    }

    /**
     * Size grows by 0.5 per level above the first, so charge 1 gives 3.0 and charge 5 gives 5.0;
     * unlike the radius it has no upper clamp.
     */
    private float getScaledProjectileSize(int charge) {
        return 3.0F + (Math.max(1, charge) - 1) * 0.5F;
    }

    /**
     * Config values are in seconds; multiplying by 20 converts them to game ticks.
     */
    public int getDefaultCastTime() {
        return cfg().castTime * 20;
    }

    @Override
    public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
        // Daemon lords use their own set of four cast times, and mastery and chant annulment each
        // choose a shorter variant, with the "Both" entry used when both apply.
        boolean isDaemonLord = RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.getRace() instanceof DaemonLordRace).orElse(false);
        boolean isMastered = instance.isMastered(entity);
        boolean hasChantAnnulment = SkillUtils.isSkillToggled(entity, ExtraSkills.CHANT_ANNULMENT.get());
        NightmareNuclearMagicConfig.NuclearFlame c = cfg();
        int seconds;
        if (isDaemonLord) {
            seconds = isMastered && hasChantAnnulment ? c.daemonCastTimeBoth
                    : isMastered ? c.daemonCastTimeMastered
                    : hasChantAnnulment ? c.daemonCastTimeAnnuled : c.daemonCastTime;
        } else {
            seconds = isMastered && hasChantAnnulment ? c.castTimeBoth
                    : isMastered ? c.castTimeMastered
                    : hasChantAnnulment ? c.castTimeAnnuled : c.castTime;
        }
        return seconds * 20;
    }

    private int arrayCastTime(ManasSkillInstance instance, LivingEntity entity) {
        // The array mode never casts faster than arrayMinCastTime; for example, a 2 second normal
        // cast (40 ticks) with a 5 second minimum gives 100 ticks.
        return Math.max(getCastingTime(instance, entity), cfg().arrayMinCastTime * 20);
    }

    @Override
    public int getMaxMastery() {
        return MAGIC_CONFIG.AspectualMagic.masteryHigh;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Unmastered casters stay in normal mode; with only two modes, toggling covers both
        // directions, so reverse is not needed.
        if (!instance.isMastered(entity)) return MODE_NORMAL;
        return mode == MODE_NORMAL ? MODE_ARRAY : MODE_NORMAL;
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int mode) {
        return net.minecraft.network.chat.Component.translatable(mode == MODE_ARRAY
                ? "trnightmare.skill.mode.nuclear_flame.array"
                : "trnightmare.skill.mode.nuclear_flame.normal");
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The array mode has a flat cost, while the normal cost is magiculeCost times the charge
        // that onHeld stored, counted as at least 1; charge 4 with a cost of 1000 gives 4000.
        if (mode == MODE_ARRAY) return cfg().arrayMagiculeCost;
        int charge = instance.getOrCreateTag().getInt("Charge");
        return Math.max(1, charge) * cfg().magiculeCost;
    }

    public boolean isInstantCast(ManasSkillInstance instance, LivingEntity entity) { return false; }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Only entities whose race is a daemon lord race can acquire this magic.
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(race -> race.getRace() instanceof DaemonLordRace).orElse(false);
    }

    public boolean canCastArray(ManasSkillInstance instance, LivingEntity entity) {
        // The EP check is strict, so max EP equal to the requirement is not enough.
        return instance.isMastered(entity) && EnergyHelper.getMaxEP(entity) > cfg().arrayEpRequirement;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, Player entity,
                                      int heldTicks, int mode, int castTime) {
        // The HUD refreshes only every fourth tick, plus the exact tick the cast completes, so the
        // switch to the charged display is not missed.
        if (heldTicks % 4 != 0 && heldTicks != castTime) return;

        // While casting, it shows elapsed and total cast time in seconds.
        if (heldTicks < castTime) {
            String maxStr = SkillUtils.ROUND_DOUBLE.format(castTime / 20.0F);
            String curStr = SkillUtils.ROUND_DOUBLE.format(heldTicks / 20.0F);
            entity.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable(
                            "tensura.magic.cast_time.max", curStr, maxStr
                    ).setStyle(net.minecraft.network.chat.Style.EMPTY
                            .withColor(net.minecraft.ChatFormatting.GOLD)), true);
            return;
        }

        if (mode == MODE_ARRAY) {
            // After the cast, the array HUD shows how many targets holdArray currently has locked.
            int locked = instance.getOrCreateTag().getIntArray(TAG_TARGETS).length;
            entity.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable(
                            "trnightmare.skill.nuclear_flame.hud.array", locked
                    ).setStyle(net.minecraft.network.chat.Style.EMPTY
                            .withColor(net.minecraft.ChatFormatting.RED)), true);
            return;
        }

        // The shown charge is at least 1 and turns red at max; the damage figure is charge times
        // nuclearDamage truncated to an int, matching what onRelease deals.
        int charge = Math.max(1, instance.getOrCreateTag().getInt("Charge"));
        int maxCharge = cfg().maxChargeLevels;
        net.minecraft.ChatFormatting color = charge >= maxCharge
                ? net.minecraft.ChatFormatting.RED
                : net.minecraft.ChatFormatting.GOLD;
        entity.displayClientMessage(
                net.minecraft.network.chat.Component.translatable(
                        "trnightmare.skill.nuclear_flame.hud.charge",
                        charge, maxCharge, (int) (charge * cfg().nuclearDamage)
                ).setStyle(net.minecraft.network.chat.Style.EMPTY.withColor(color)), true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // A cooldown blocks every tick, but isCastingBlocked is checked only on the first tick of
        // the hold.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && isCastingBlocked(instance, entity)) return false;
        if (mode == MODE_ARRAY) return holdArray(instance, entity, heldTicks, mode);

        int castTime = getCastingTime(instance, entity);

        // On the first tick an effect packet is sent whose fourth value packs chargeTicksPerLevel
        // times 16 plus the level count capped at 15, with a seed built from the entity id and
        // game time.
        if (heldTicks == 0 && entity.level() instanceof ServerLevel level) {
            NuclearFxPacket.send(level, entity.position(), NuclearFxPacket.of(
                    0, entity.getId(), castTime,
                    cfg().chargeTicksPerLevel * 16 + Math.min(15, cfg().maxChargeLevels),
                    entity.getId() * 7919L + level.getGameTime()));
        }

        // Charge gains one level per chargeTicksPerLevel ticks past the cast time, capped at the
        // max; with 20 ticks per level and 30 ticks past the cast, 30/20+1 gives 2. Before the
        // cast completes it is reset to 0, which onRelease rejects through its held-time check.
        if (heldTicks >= castTime) {
            int elapsed = heldTicks - castTime;
            int charge = Math.min(elapsed / cfg().chargeTicksPerLevel + 1, cfg().maxChargeLevels);
            instance.getOrCreateTag().putInt("Charge", charge);
        } else {
            instance.getOrCreateTag().putInt("Charge", 0);
        }

        if (entity instanceof Player player) applyCastingVisual(instance, player, heldTicks, mode, castTime);
        return true;
    }

    private boolean holdArray(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Mastery and EP are checked only on the first tick; returning false ends the hold.
        if (heldTicks == 0 && !canCastArray(instance, entity)) {
            if (entity instanceof Player player) player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.nuclear_flame.array_locked",
                    String.format("%,.0f", cfg().arrayEpRequirement)).withStyle(ChatFormatting.RED), true);
            return false;
        }
        int castTime = arrayCastTime(instance, entity);
        CompoundTag tag = instance.getOrCreateTag();

        if (entity.level() instanceof ServerLevel level) {
            // Clearing the stored ids at the start keeps locks from an earlier hold from carrying
            // over.
            if (heldTicks == 0) {
                tag.putIntArray(TAG_TARGETS, new int[0]);
                NuclearFxPacket.send(level, entity.position(), NuclearFxPacket.of(
                        3, entity.getId(), castTime, 0,
                        entity.getId() * 131L + level.getGameTime()));
            }
            // From tick 10, targets are rescanned every 5 ticks and the stored list is replaced,
            // so entities that leave the cone or line of sight drop out. The cap is arrayFlames,
            // at least 1 and at most the number of orbs.
            if (heldTicks >= 10 && heldTicks % 5 == 0) {
                List<LivingEntity> targets = lockTargets(entity, cfg().arrayRange,
                        Math.min(GrandFlameArray.orbs(), Math.max(1, cfg().arrayFlames)));
                int[] ids = targets.stream().mapToInt(Entity::getId).toArray();
                tag.putIntArray(TAG_TARGETS, ids);

                // Only players receive the list of locked ids.
                if (entity instanceof ServerPlayer player) {
                    NuclearFxPacket.sendTo(player, new NuclearFxPacket(
                            5, entity.getId(), 0, 0, 0L, ids));
                }
            }
        }

        if (entity instanceof Player player) applyCastingVisual(instance, player, heldTicks, mode, castTime);
        return true;
    }

    /**
     * It gathers candidates in a box inflated by range, then keeps those whose bounding-box center
     * is within range of the eye, inside a cone (dot product with the look vector above 0.55) and
     * in line of sight. Self, dead, spectator, invisible and creative-player entities are
     * excluded, as are allies in either direction and subordinates. Sorting by descending dot puts
     * the targets nearest the crosshair first before truncating to max.
     */
    private List<LivingEntity> lockTargets(LivingEntity caster, double range, int max) {
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle().normalize();
        List<LivingEntity> found = new ArrayList<>(caster.level().getEntitiesOfClass(
                LivingEntity.class, caster.getBoundingBox().inflate(range), target -> {
            if (target == caster || !target.isAlive() || target.isSpectator() || target.isInvisible()) return false;
            if (target instanceof Player player && player.isCreative()) return false;
            if (caster.isAlliedTo(target) || target.isAlliedTo(caster)
                    || OwnershipCompatHelper.isSubordinate(caster, target)) return false;
            Vec3 to = target.getBoundingBox().getCenter().subtract(eye);
            if (to.lengthSqr() > range * range) return false;
            return to.normalize().dot(look) > 0.55 && caster.hasLineOfSight(target);
        }));
        found.sort(Comparator.comparingDouble(target -> -target.getBoundingBox().getCenter()
                .subtract(eye).normalize().dot(look)));
        // The sublist is copied into a new list so the returned list does not depend on the
        // backing list.
        return found.size() > max ? new ArrayList<>(found.subList(0, max)) : found;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTime, int keyNumber, int mode) {
        // Release logic runs only on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;

        if (mode == MODE_ARRAY) { releaseArray(instance, entity, level, heldTime, mode); return; }

        // The stored UUID is removed before the check, so a projectile that has despawned or
        // already hit is forgotten. Because this runs before the cast-time check, even a short tap
        // detonates a flying projectile.
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID("flame")) {
            UUID flameUUID = tag.getUUID("flame");
            Entity existing = level.getEntity(flameUUID);
            tag.remove("flame");
            if (existing instanceof NuclearFlameProjectile proj && !proj.isRemoved() && !proj.hasHit()) {
                proj.detonate(createSource(instance, entity, NightmareDamageTypes.NUCLEAR, mode));
                NuclearFxPacket.send(level, entity.position(),
                        NuclearFxPacket.of(1, entity.getId(), 0, 0, 0L));
                entity.swing(InteractionHand.MAIN_HAND, true);
                return;
            }
        }

        int castTime = getCastingTime(instance, entity);
        // Releasing before the cast completes, or without enough energy, only sends an effect
        // packet: nothing is fired and no cooldown or mastery is applied.
        if (heldTime < castTime || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            NuclearFxPacket.send(level, entity.position(),
                    NuclearFxPacket.of(1, entity.getId(), 0, 0, 0L));
            return;
        }

        // Damage is linear in charge; charge 3 deals three times nuclearDamage and, through
        // getScaledRadius, has a 48-block radius.
        int charge = Math.max(1, tag.getInt("Charge"));
        float damage = charge * cfg().nuclearDamage;
        float radius = getScaledRadius(charge);

        NuclearFlameProjectile nukaBall = new NuclearFlameProjectile(level, entity);
        nukaBall.setSize(getScaledProjectileSize(charge));
        nukaBall.setDamage(damage); nukaBall.setSkill(entity, instance, this, mode);
        nukaBall.setExplosionRadius(radius); nukaBall.setHitRadius(radius);
        nukaBall.setNoGravity(true); nukaBall.setSpeed(1.5f);
        nukaBall.setBurnTicks(100); nukaBall.setImpactParticleCount(4);
        nukaBall.setStoredDamage(damage); nukaBall.setStoredRadius(radius);
        nukaBall.setCharge(charge);
        // The spawn point comes from GrandFlameArray's charge point in front of the eye, and
        // subtracting half the projectile's height centres it vertically on that point.
        Vec3 sun = GrandFlameArray.chargePoint(entity.getEyePosition(), entity.getLookAngle(),
                entity.getBbHeight() / 1.8F);
        nukaBall.setPos(sun.subtract(0D, nukaBall.getBbHeight() * 0.5D, 0D));
        nukaBall.shootFromRot(entity.getLookAngle());
        level.addFreshEntity(nukaBall);

        NuclearFxPacket.send(level, entity.position(), NuclearFxPacket.of(
                2, entity.getId(), 0, 0, 0L));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(), TensuraSkill.ABILITY_SOUND, 1f, 1f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, TensuraSkill.ABILITY_SOUND, 1.2f, 0.5f);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The new projectile's UUID is stored so that the next release can detonate it, and the
        // charge is reset for the next hold.
        instance.addMasteryPoint(entity);
        tag.putUUID("flame", nukaBall.getUUID());
        tag.putInt("Charge", 0);
    }

    private void releaseArray(ManasSkillInstance instance, LivingEntity entity,
                              ServerLevel level, int heldTime, int mode) {
        // Ids are read and removed before any check, so a failed release also clears the locks.
        CompoundTag tag = instance.getOrCreateTag();
        int[] ids = tag.getIntArray(TAG_TARGETS);
        tag.remove(TAG_TARGETS);
        // canCastArray is checked again at release, not only on the first held tick.
        if (heldTime < arrayCastTime(instance, entity) || !canCastArray(instance, entity)
                || EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            NuclearFxPacket.send(level, entity.position(),
                    NuclearFxPacket.of(1, entity.getId(), 0, 0, 0L));
            return;
        }

        List<LivingEntity> targets = new ArrayList<>();
        // Ids are resolved now; entities that despawned, died or are no longer living are skipped.
        for (int id : ids) if (level.getEntity(id) instanceof LivingEntity target && target.isAlive())
            targets.add(target);

        // This uses the same flame count that capped lockTargets, so each locked target can
        // receive at least one flame.
        int flames = Math.min(GrandFlameArray.orbs(), Math.max(1, cfg().arrayFlames));
        float radius = cfg().arrayRadius;
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle();

        for (int i = 0; i < flames; i++) {
            NuclearFlameProjectile sun = new NuclearFlameProjectile(level, entity);
            sun.setSize(2.0f);
            sun.setDamage(cfg().arrayDamage); sun.setSkill(entity, instance, this, mode);
            sun.setExplosionRadius(radius); sun.setHitRadius(radius);
            sun.setNoGravity(true); sun.setSpeed(1.6f); sun.setBurnTicks(100);
            sun.setImpactParticleCount(4); sun.setStoredDamage(cfg().arrayDamage);
            sun.setStoredRadius(radius); sun.setCharge(1);
            sun.setOwnerOffset(GrandFlameArray.orbOffset(i));
            // Launches are staggered by 3 ticks each, so five flames wait 8, 11, 14, 17 and 20
            // ticks.
            sun.setDelayTick(8 + i * 3);
            sun.setLookDistance((float) cfg().arrayRange);

            // Targets are assigned round-robin; five flames on two targets go to targets 0, 1, 0,
            // 1, 0. With no targets the flames get no homing target.
            if (!targets.isEmpty()) sun.setHomingTarget(targets.get(i % targets.size()));

            // Each flame starts at its orb offset, rotated into world space by the caster's eye,
            // look and rotation.
            Vec3 orb = GrandFlameArray.toWorld(eye, look, entity.getXRot(), entity.getYRot(),
                    GrandFlameArray.orbOffset(i));
            sun.setPos(orb.subtract(0D, sun.getBbHeight() * 0.5D, 0D));
            sun.shootFromRot(look);
            level.addFreshEntity(sun);
        }
        // The array mode sets a cooldown here, while the normal release sets none.
        instance.setCoolDown(cfg().arrayCooldown, mode);
        instance.addMasteryPoint(entity);

        // The duration value equals the last launch delay, 8+3*(flames-1), plus 27 ticks; for five
        // flames this gives 47.
        NuclearFxPacket.send(level, entity.position(), NuclearFxPacket.of(
                4, entity.getId(), 8 + flames * 3 + 24, 0, 0L));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, TensuraSkill.ABILITY_SOUND, 2f, 0.5f);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BLAZE_SHOOT, TensuraSkill.ABILITY_SOUND, 2f, 0.4f);
        entity.swing(InteractionHand.MAIN_HAND, true);
    }
}
