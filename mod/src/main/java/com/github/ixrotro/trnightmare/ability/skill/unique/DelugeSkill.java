/*
 * Implements a unique skill with three modes, cycled by nextMode: mist, rainfall and slip. Mist
 * forms a backup clone whose UUID is kept in the skill tag; later presses swap the holder with it,
 * and onDeath uses it to revive the holder. Rainfall sets a tick counter that onTick counts down
 * while spawning water decoys, which are discarded when the rain ends or their lifetime runs out,
 * or burst through detonateIllusion. Slip pushes a player along their look direction while held
 * over water or in rain. All state lives in the instance's CompoundTag and is followed by
 * markDirty, and onTouchEntity adds a water hit to non-magic attacks.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.aspect.DelugeAspectualHelper;
import com.github.ixrotro.trnightmare.compat.minecraft.DamageSourceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelugeSkill extends Skill {
    /**
     * Public, so code outside this class can recognise a rainfall decoy by this entity tag.
     */
    public static final String RAINFALL_ILLUSION_TAG = "trnightmare_rainfall_illusion";

    /**
     * Mode indices compared with the state passed to onPressed and onHeld; nextMode cycles them 0,
     * 1, 2 and back to 0.
     */
    private static final int MODE_MIST = 0;
    private static final int MODE_RAINFALL = 1;
    private static final int MODE_SLIP = 2;
    /**
     * Tag key under which the mist backup's UUID is stored.
     */
    private static final String TAG_MIST_BODY = "Backup";
    private static final String TAG_RAINFALL_TICKS = "RainfallTicks";
    /**
     * Tag key for a compound that maps each decoy's UUID string to the game time it was spawned.
     */
    private static final String TAG_RAINFALL_ILLUSIONS = "RainfallIllusions";
    /**
     * Decoy lifetime in game ticks, measured from the stored spawn time.
     */
    private static final int ILLUSION_LIFE_TICKS = 300;
    /**
     * At most one decoy spawns per raining tick, so this cap is reached within the first four
     * ticks of rain.
     */
    private static final int MAX_ILLUSIONS = 4;
    /**
     * The caster must have a quarter of maximum magicule available before a mist body forms; for
     * example 2000 max gives a 500 check.
     */
    private static final double MIST_MP_SHARE = 0.25;
    /**
     * Each decoy gets 5% of the caster's EP for both EP arguments of summonClone; 10000 EP gives
     * 500.
     */
    private static final double ILLUSION_EP_SHARE = 0.05;
    /**
     * Horizontal spread used for the rain particles around the caster.
     */
    private static final double RAIN_RADIUS = 7.0;

    /**
     * Static, so shared by every holder and thread of calls; true only while onTouchEntity's own
     * splash hit is being applied.
     */
    private static boolean splashing;

    public DelugeSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only the server side changes tag state or spawns entities.
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        int rainfallTicks = tag.getInt(TAG_RAINFALL_TICKS);
        boolean raining = rainfallTicks > 0;
        // Runs before the raining check so that, on the first call after the counter reaches zero,
        // every remaining decoy is discarded.
        tickRainfallIllusions(instance, level, raining);

        if (!raining) {
            return;
        }

        // Each tick takes one off the counter, so a 400-tick rainfall lasts 400 ticks. The call
        // that sees 1 still counts as raining and may spawn a decoy. The next call sees zero and
        // clears every decoy.
        tag.putInt(TAG_RAINFALL_TICKS, rainfallTicks - 1);
        instance.markDirty();
        // Only in dimensions with skylight, and only if the rain has stopped, the weather is set
        // again; Math.max keeps it at least 200 ticks, so 50 remaining ticks still give 200 ticks
        // of rain.
        if (level.dimensionType().hasSkyLight() && !level.isRaining()) {
            level.setWeatherParameters(0, Math.max(200, rainfallTicks), true, false);
        }
        // Falling water is spread around a point six blocks above the caster, with splashes at
        // foot level.
        level.sendParticles(ParticleTypes.FALLING_WATER, entity.getX(), entity.getY() + 6, entity.getZ(),
                30, RAIN_RADIUS, 1, RAIN_RADIUS, 0);
        level.sendParticles(ParticleTypes.SPLASH, entity.getX(), entity.getY() + 0.1, entity.getZ(),
                12, RAIN_RADIUS, 0, RAIN_RADIUS, 0);
        // A spawn is attempted on each raining tick; spawnRainfallIllusion returns early once the
        // cap is reached.
        spawnRainfallIllusion(instance, entity, level);
    }

    /** Plants a water decoy at a random spot around the caster. */
    private void spawnRainfallIllusion(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        // A missing key gives an empty compound here, so the size check passes with zero decoys.
        CompoundTag list = instance.getOrCreateTag().getCompound(TAG_RAINFALL_ILLUSIONS);
        if (list.size() >= MAX_ILLUSIONS) {
            return;
        }
        // The spot is a random point on a ring 3 to 7 blocks from the caster, at the caster's
        // height.
        double angle = entity.getRandom().nextDouble() * Math.PI * 2;
        double dist = 3.0 + entity.getRandom().nextDouble() * 4.0;
        Vec3 spot = entity.position().add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
        double ep = TensuraEPCapability.getEP(entity) * ILLUSION_EP_SHARE;
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level, ep, ep,
                CloneEntity.CopySkill.NONE, spot);
        // summonClone can return null, in which case nothing is recorded and the next tick tries
        // again.
        if (clone == null) {
            return;
        }
        // The decoy is an illusion wearing copies of the caster's equipment as fake items.
        clone.setIllusion(true);
        clone.addTag(RAINFALL_ILLUSION_TAG);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            clone.addFakeItem(slot, entity.getItemBySlot(slot).copy());
        }
        level.sendParticles(ParticleTypes.SPLASH, spot.x, spot.y + 1.0, spot.z, 20, 0.4, 0.6, 0.4, 0.05);
        level.sendParticles(ParticleTypes.CLOUD, spot.x, spot.y + 1.0, spot.z, 6, 0.3, 0.5, 0.3, 0.01);
        // The spawn game time is stored so tickRainfallIllusions can expire the decoy 300 ticks
        // later.
        list.putLong(clone.getUUID().toString(), level.getGameTime());
        // Writing the compound back matters when getCompound returned a new empty one for a
        // missing key.
        instance.getOrCreateTag().put(TAG_RAINFALL_ILLUSIONS, list);
        instance.markDirty();
    }

    /** Discards rainfall decoys once the rain ends or their lifetime expires. */
    private void tickRainfallIllusions(ManasSkillInstance instance, ServerLevel level, boolean raining) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_RAINFALL_ILLUSIONS)) {
            return;
        }
        CompoundTag list = tag.getCompound(TAG_RAINFALL_ILLUSIONS);
        // Iterates over a copy of the keys because entries are removed inside the loop.
        for (String key : List.copyOf(list.getAllKeys())) {
            UUID uuid = parse(key);
            // Entries with a malformed key, or whose entity is not found in this level, is not a
            // CloneEntity or is dead, are dropped without any particles.
            if (uuid == null || !(level.getEntity(uuid) instanceof CloneEntity clone) || !clone.isAlive()) {
                list.remove(key);
                continue;
            }
            // A decoy spawned at game time 1000 is dissipated at 1300 or later, or at once when
            // the rain has ended.
            if (!raining || level.getGameTime() - list.getLong(key) >= ILLUSION_LIFE_TICKS) {
                dissipate(level, clone);
                list.remove(key);
            }
        }
        // Removing the empty map lets later calls return at the contains check.
        if (list.isEmpty()) {
            tag.remove(TAG_RAINFALL_ILLUSIONS);
        } else {
            tag.put(TAG_RAINFALL_ILLUSIONS, list);
        }
        instance.markDirty();
    }

    @Nullable
    private static UUID parse(String id) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Splash particles at the clone's position, then the clone is removed from the world.
     */
    private static void dissipate(ServerLevel level, CloneEntity clone) {
        level.sendParticles(ParticleTypes.SPLASH, clone.getX(), clone.getY() + 1.0, clone.getZ(),
                16, 0.4, 0.6, 0.4, 0.02);
        clone.discard();
    }

    /**
     * Discards a rainfall decoy and sets off a water burst at its position,
     * damaging nearby non-allied entities other than the caster and clones.
     */
    public static void detonateIllusion(CloneEntity clone) {
        if (!(clone.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity caster = clone.getOwner();
        Vec3 spot = clone.position();
        clone.discard();
        if (caster == null) {
            return;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(caster)
                .getSkill(UniqueSkills.DELUGE.get()).orElse(null);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.contains(TAG_RAINFALL_ILLUSIONS)) {
            CompoundTag list = tag.getCompound(TAG_RAINFALL_ILLUSIONS);
            list.remove(clone.getUUID().toString());
            tag.put(TAG_RAINFALL_ILLUSIONS, list);
            instance.markDirty();
        }
        explodeRainfallIllusion(instance, caster, level, spot);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/deluge.png");
    }

    public double learningCost() {
        return 1000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Reverse from mode 0 wraps to getModes() - 1, which is 2; forward from 2 wraps to 0.
        if (reverse) {
            return mode == MODE_MIST ? instance.getModes() - 1 : mode - 1;
        }
        return mode == instance.getModes() - 1 ? MODE_MIST : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MIST -> Component.translatable("trnightmare.skill.mode.deluge.mist");
            case MODE_RAINFALL -> Component.translatable("trnightmare.skill.mode.deluge.rainfall");
            case MODE_SLIP -> Component.translatable("trnightmare.skill.mode.deluge.slip");
            default -> Component.empty();
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_MIST -> "trnightmare.skill.mode.deluge.mist";
            case MODE_RAINFALL -> "trnightmare.skill.mode.deluge.rainfall";
            case MODE_SLIP -> "trnightmare.skill.mode.deluge.slip";
            // Unknown modes fall back to the superclass id.
            default -> super.getModeId(instance, mode);
        };
    }

    public double getObtainingEpCost() {
        return 90000;
    }

    /**
     * Non-magic hits add a water splash as a second elemental hit on the target.
     */
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
                                 DamageSource source, Changeable<Float> damage) {
        // Skips client calls, magic sources and the splash hit itself, which would otherwise
        // re-enter this hook through target.hurt; the result is true in every case.
        if (splashing || entity.level().isClientSide() || DamageSourceCompat.isMagic(source)) {
            return true;
        }
        // A fixed 20 damage, independent of the original hit; the Changeable damage is not
        // modified.
        float water = 20.0F;
        DamageSource elemental = LegacyTensuraDamageSources.elementalAttack("tensura.water", entity, false);
        ((TensuraDamageSource) elemental).tensura$setBarrierBypassLevel(4.0F);
        DamageSource splash = LegacySkillHelper.sourceWithMP(elemental, entity, instance);
        // Keeps the splash hit from re-triggering this hook.
        splashing = true;
        // The finally block clears the flag even if hurt throws, so later hits are not blocked.
        try {
            target.hurt(splash, water);
        } finally {
            splashing = false;
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int button, int state) {
        // Dispatches on the state argument, matched against the mode constants; the button is
        // unused.
        switch (state) {
            case MODE_MIST -> mist(instance, entity);
            case MODE_RAINFALL -> rainfall(instance, entity);
            default -> {} // slip is a held ability
        }
    }

    /** Grants the Wet Like Water aspect on learning. */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        DelugeAspectualHelper.grantWetLikeWater(entity);
    }

    // ---- Slip: dash across water -----------------------------------------

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int modeState) {
        // Only players in slip mode dash; returning false in other cases leaves the held input
        // unhandled here.
        if (modeState != MODE_SLIP || !(entity instanceof Player player)) {
            return false;
        }
        if (!isOnWater(player)) {
            return false;
        }
        Vec3 look = player.getLookAngle();
        Vec3 motion = player.getDeltaMovement();
        // Horizontal motion is replaced by the look vector scaled by 1.0, or 1.35 once mastered,
        // while vertical motion is kept.
        double speed = instance.isMastered(player) ? 1.35 : 1.0;
        player.setDeltaMovement(look.x * speed, motion.y, look.z * speed);
        // Marks the player so the server sends the new velocity to the client.
        player.hurtMarked = true;
        // One mastery point every 10 held ticks, for example at 10, 20 and 30.
        if (heldTicks % 10 == 0) {
            addMasteryPoint(instance, player);
        }
        return true;
    }

    /** While toggled, grants immunity to abnormal conditions. */
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list each call, empty unless the skill is toggled on.
        List<Holder<MobEffect>> immune = new ArrayList<>();
        if (instance.isToggled()) {
            immune.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        }
        return immune;
    }

    /**
     * True in water or a bubble column, with any fluid in the block below, or where rain falls at
     * the player's block, so rainfall mode can enable slip on open ground.
     */
    private boolean isOnWater(Player player) {
        BlockPos pos = player.blockPosition();
        BlockPos below = player.blockPosition().below();
        return player.isInWaterOrBubble()
                || !player.level().getFluidState(below).isEmpty()
                || player.level().isRainingAt(pos);
    }

    /** Detonates a decoy: a burst of water damage around it. */
    private static void explodeRainfallIllusion(ManasSkillInstance instance, LivingEntity entity,
                                                ServerLevel level, Vec3 pos) {
        // The burst centre is raised half a block above the decoy's feet.
        pos = pos.add(0, 0.5, 0);
        // 50 damage, or 100 once the skill is mastered.
        float water = instance.isMastered(entity) ? 100.0F : 50.0F;
        DamageSource elemental = LegacyTensuraDamageSources.elementalAttack("tensura.water", entity, false);
        ((TensuraDamageSource) elemental).tensura$setBarrierBypassLevel(4.0F);
        DamageSource splash = LegacySkillHelper.sourceWithMP(elemental, entity, instance);
        // A box 5 blocks wide on both horizontal axes, spanning from 1.5 below to 2 above the
        // centre.
        AABB area = new AABB(pos.x - 2.5, pos.y - 1.5, pos.z - 2.5,
                pos.x + 2.5, pos.y + 2.0, pos.z + 2.5);
        // Excludes the caster, its allies, every CloneEntity (including other decoys and the mist
        // body) and dead entities.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && e != entity && !(e instanceof CloneEntity) && !e.isAlliedTo(entity))) {
            // Resetting the hurt cooldown lets the hit land even on a target hurt moments before,
            // such as by another burst in the same tick.
            target.invulnerableTime = 0; // ignore the hurt cooldown
            target.hurt(splash, water);
        }
        level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y, pos.z, 10, 0.5, 0.3, 0.5, 0.02);
        level.sendParticles(ParticleTypes.SPLASH, pos.x, pos.y, pos.z, 30, 0.9, 0.3, 0.9, 0.05);
        level.sendParticles(ParticleTypes.EXPLOSION, pos.x, pos.y, pos.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    private void rainfall(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Returns early when LegacySkillHelper.outOfMagicule reports too little magicule.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }
        // Lasts 400 ticks, or 600 once mastered; pressing again while it is raining restarts the
        // counter at full duration.
        int duration = instance.isMastered(entity) ? 600 : 400;
        if (level.dimensionType().hasSkyLight()) {
            level.setWeatherParameters(0, duration, true, false);
        }
        // The counter is set even without skylight, so decoys still spawn in dimensions whose
        // weather is not changed.
        instance.getOrCreateTag().putInt(TAG_RAINFALL_TICKS, duration);
        instance.markDirty();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WEATHER_RAIN_ABOVE, SoundSource.PLAYERS, 1.0F, 0.8F);
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.deluge.rainfall.start")
                    .withStyle(ChatFormatting.DARK_AQUA), true);
        }
        // The cooldown is 15, or 8 once mastered, in the unit setCooldownForInstance uses.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 8 : 15);
        addMasteryPoint(instance, entity);
    }

    // ---- Mist: a second self that you can switch into ---------------------

    private void mist(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // With no live backup a new one is formed; otherwise the holder swaps places with it.
        CloneEntity backup = mistBody(instance, entity, level);
        if (backup == null) {
            // Only the formation path checks magicule; swapping has no energy check here.
            double cost = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * MIST_MP_SHARE;
            if (EnergyHelper.isOutOfEnergy(entity, 0, cost)) {
                return;
            }
            if (!spawnMistBody(instance, entity, level)) {
                return;
            }
            message(entity, "trnightmare.skill.deluge.mist.formed", ChatFormatting.BLUE);
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
            addMasteryPoint(instance, entity);
        } else {
            // Swapping with a backup in another dimension requires mastery.
            if (backup.level() != entity.level() && !instance.isMastered(entity)) {
                message(entity, "trnightmare.skill.deluge.mist.other_dimension", ChatFormatting.RED);
                return;
            }
            // The position and rotation are captured before moveAcrossDimensionTo moves the
            // holder, because the backup is then sent to where the holder stood.
            ServerLevel from = level;
            Vec3 currentPosition = entity.position();
            float yaw = entity.getYRot();
            float pitch = entity.getXRot();
            LegacySkillHelper.moveAcrossDimensionTo(entity, backup);
            // A backup already in the holder's original level is teleported directly; otherwise it
            // is moved across into that level with the captured rotation.
            if (backup.level() == from) {
                backup.teleportTo(currentPosition.x, currentPosition.y, currentPosition.z);
            } else {
                backup.teleportTo(from, currentPosition.x, currentPosition.y, currentPosition.z,
                        Collections.emptySet(), yaw, pitch);
            }
            // Sound and cloud mark the spot the holder left, now occupied by the backup.
            level.playSound(null, currentPosition.x, currentPosition.y, currentPosition.z,
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
            from.sendParticles(ParticleTypes.CLOUD, currentPosition.x, currentPosition.y + 1, currentPosition.z,
                    20, 0.4, 0.8, 0.4, 0.02);
            message(entity, "trnightmare.skill.deluge.mist.swapped", ChatFormatting.BLUE);
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
        }
    }

    private static void message(LivingEntity entity, String key, ChatFormatting color) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(color), true);
        }
    }

    @Nullable
    private static CloneEntity mistBody(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_MIST_BODY)) {
            return null;
        }
        UUID id = tag.getUUID(TAG_MIST_BODY);
        for (ServerLevel search : level.getServer().getAllLevels()) {
            Entity candidate = search.getEntity(id);
            if (candidate instanceof CloneEntity clone && clone.isAlive() && entity.getUUID().equals(clone.getOwnerUUID())) {
                return clone;
            }
        }
        tag.remove(TAG_MIST_BODY);
        instance.markDirty();
        return null;
    }

    /**
     * The backup gets the holder's full EP for both EP arguments.
     */
    private boolean spawnMistBody(ManasSkillInstance instance, LivingEntity entity, ServerLevel level) {
        double budget = TensuraEPCapability.getEP(entity);
        // The cross product with up gives a horizontal side vector; when looking almost straight
        // up or down it is near zero, so +X is used instead.
        Vec3 side = entity.getLookAngle().cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 spawn = entity.position().add(side.scale(1.5));
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, level,
                budget, budget, CloneEntity.CopySkill.NONE, spawn);
        if (clone == null) {
            return false;
        }
        // The backup is set as a chunk loader and loadChunkHandler runs after the copies, keeping
        // it loaded while the holder is elsewhere.
        clone.setChunkLoader(true);
        // Health, equipment, effects and rotation are copied so the backup matches the holder at
        // the moment it forms.
        clone.setHealth(entity.getHealth());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            clone.addFakeItem(slot, entity.getItemBySlot(slot).copy());
        }
        CloneEntity.copyEffects(entity, clone);
        clone.loadChunkHandler();
        CloneEntity.copyRotation(entity, clone);
        level.sendParticles(ParticleTypes.CLOUD, spawn.x, spawn.y + 1, spawn.z, 30, 0.4, 0.9, 0.4, 0.02);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_SPLIT.get(), ABILITY_SOUND, 1.0F, 1.0F);
        // Storing the UUID is what later lets mistBody find the backup for swaps and revival.
        instance.getOrCreateTag().putUUID(TAG_MIST_BODY, clone.getUUID());
        instance.markDirty();
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returns true, without reviving, for clones, entities that are not dead, the client side
        // and Harpe executions; false is returned only after a revival.
        if (entity instanceof CloneEntity || entity.isAlive() || !(entity.level() instanceof ServerLevel level)) {
            return true;
        }
        if (NoblePhantasmCombatHooks.isHarpeExecution(source)) {
            return true;
        }
        CloneEntity backup = mistBody(instance, entity, level);
        if (backup == null) {
            return true;
        }
        // After the reset, a maximum EP of 0 or less becomes 100; otherwise current EP at 0 or
        // less is set to half the maximum, so 8000 EP gives 4000.
        TensuraEffectsCompat.resetEverything(entity, false, false);
        TensuraEPCapability.getFrom(entity).ifPresent(ep -> {
            if (ep.getEP() <= 0) {
                ep.setEP(100);
            } else if (ep.getCurrentEP() <= 0) {
                ep.setCurrentEP(entity, ep.getEP() * 0.5);
            }
            // Spiritual health is raised to at least half its maximum attribute value.
            double halfSpiritual = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * 0.5;
            if (ep.getSpiritualHealth() < halfSpiritual) {
                ep.setSpiritualHealth(halfSpiritual);
            }
        });
        TensuraEPCapability.sync(entity);
        CloneEntity.copyEffects(backup, entity);
        // Health takes the backup's value clamped to 1 at least and the holder's maximum at most:
        // 0.5 becomes 1, and 40 with a 20 maximum becomes 20.
        entity.setHealth(Math.min(entity.getMaxHealth(), Math.max(1, backup.getHealth())));
        // Sixty ticks of hurt cooldown after revival.
        entity.invulnerableTime = 60;
        // The holder is moved onto the backup, and particles are sent at its spot before it is
        // discarded.
        LegacySkillHelper.moveAcrossDimensionTo(entity, backup);
        if (backup.level() instanceof ServerLevel backupLevel) {
            backupLevel.sendParticles(ParticleTypes.CLOUD, backup.getX(), backup.getY() + 1, backup.getZ(),
                    30, 0.4, 0.9, 0.4, 0.02);
        }
        backup.discard();
        // Clearing the UUID means the next mist press forms a new body instead of swapping.
        instance.getOrCreateTag().remove(TAG_MIST_BODY);
        instance.markDirty();
        message(entity, "trnightmare.skill.deluge.mist.saved", ChatFormatting.AQUA);
        addMasteryPoint(instance, entity);
        return false;
    }
}
