package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.NoblePhantasmCombatHooks;
import com.github.ixrotro.trnightmare.network.play2client.KingInYellowFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.shadowako.nightmareutils.registry.NightmareUtilsSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.monster.OrcLordEntity;
import io.github.manasmods.tensura.entity.monster.SupermassiveSlimeEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers for King in Yellow: the config accessor, ally and affliction helpers,
 * Yellow Sign, Avatar assignment and transfer, possession, Phantom of Truth and Twin Suns.
 */
public final class KingInYellowHelper {

    /** Mob-side mark: the UUID of the King in Yellow user this mob is the Avatar of. */
    public static final String AVATAR_MARK = "trnightmareKingInYellowAvatar";

    /** Stored on King in Yellow: the UUID of the mob currently designated as the Avatar. */
    public static final String TAG_AVATAR = "king_in_yellow_avatar";
    /** Stored on King in Yellow: the overworld game time before which Avatar Transfer is unavailable. */
    public static final String TAG_AVATAR_READY_AT = "king_in_yellow_avatar_ready_at";
    /** Persistent-data key for when Memory Loss was cleared. */
    public static final String MEMORY_LOSS_CLEARED_AT = "trnightmareMemoryLossClearedAt";
    /** Persistent-data key for when Madness was cleared. */
    public static final String MADNESS_CLEARED_AT = "trnightmareMadnessClearedAt";

    /** Twin Suns casts still waiting for their impacts. */
    private static final List<SunSlam> SUN_SLAMS = new ArrayList<>();

    private KingInYellowHelper() {
    }

    public static NightmareUltSkillConfig.KingInYellow cfg() {
        // Read on every call, so config changes apply on the next use.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).KingInYellow;
    }

    /** True if the entity is living and has Madness. */
    public static boolean isMaddened(@Nullable Entity entity) {
        // Each effect holder is checked for being bound before it is queried.
        return entity instanceof LivingEntity living
                && NightmareMobEffects.MADNESS.isBound()
                && living.hasEffect(NightmareMobEffects.MADNESS);
    }

    /** True if the entity has Memory Loss. */
    public static boolean hasMemoryLoss(@Nullable LivingEntity entity) {
        return entity != null
                && NightmareMobEffects.MEMORY_LOSS.isBound()
                && entity.hasEffect(NightmareMobEffects.MEMORY_LOSS);
    }

    /** True if the target is the owner, allied with them, or their subordinate. */
    public static boolean isOwnerAlly(LivingEntity owner, LivingEntity target) {
        // The owner counts as its own ally, so Twin Suns refuses a self target and the splash
        // never hits the caster.
        return target == owner || target.isAlliedTo(owner) || SubordinateHelper.isAlly(owner, target);
    }

    /**
     * The full King in Yellow affliction package on a target: Insanity and Fear at the
     * configured amplifiers, plus Madness and Memory Loss, all for the given duration.
     */
    public static void inflict(LivingEntity owner, ManasSkillInstance instance, int mode,
                               LivingEntity target, int duration) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        apply(owner, instance, mode, target, TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), duration, c.insanityAmplifier);
        apply(owner, instance, mode, target, TensuraMobEffects.getReference(TensuraMobEffects.FEAR), duration, c.fearAmplifier);
        // Madness and Memory Loss always use amplifier 0. Only Insanity and Fear take configured
        // amplifiers.
        apply(owner, instance, mode, target, NightmareMobEffects.MADNESS, duration, 0);
        apply(owner, instance, mode, target, NightmareMobEffects.MEMORY_LOSS, duration, 0);
    }

    private static void apply(LivingEntity owner, ManasSkillInstance instance, int mode,
                              LivingEntity target, Holder<MobEffect> effect, int duration, int amplifier) {
        // Not ambient, with particles and icon shown. The effect is credited to the owner, the
        // skill and the mode.
        TensuraMobEffect.addEffect(target,
                new MobEffectInstance(effect, duration, amplifier, false, true, true),
                owner, instance.getSkill(), mode);
    }

    /**
     * Yellow Sign: permanently claim the sight-locked target as a subordinate. Players are
     * only affected when the config allows it, bosses only when dominatable, and the target's
     * max EP must stay under the configured ratio of the user's (a lower ratio applies to
     * targets with Spiritual Attack Resistance).
     */
    public static boolean yellowSign(ServerPlayer player, ManasSkillInstance instance) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, c.yellowSignRange, false);
        if (target == null || !target.isAlive()) {
            fail(player, "tensura.targeting.not_targeted");
            return false;
        }
        if (target instanceof Player && !c.yellowSignAffectsPlayers) {
            fail(player, "tensura.targeting.not_allowed");
            return false;
        }
        // Bosses cannot be dominated unless they are one of the dominatable ones.
        if (BloodRite.isBoss(target) && !isDominatableBoss(target)) {
            fail(player, "trnightmare.skill.king_in_yellow.yellow_sign.boss");
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        // Checked before the resistance checks, so casting on one's own subordinate reports that
        // instead of a resistance message.
        if (Objects.equals(existence.getPermanentOwner(), player.getUUID())) {
            fail(player, "trnightmare.skill.king_in_yellow.yellow_sign.already");
            return false;
        }
        // Spiritual Attack Nullification makes the target untouchable to this kind of magic.
        if (SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get())) {
            fail(player, "trnightmare.skill.king_in_yellow.yellow_sign.nullified");
            return false;
        }
        double ratio = SkillUtils.isSkillToggled(target, ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get())
                ? c.yellowSignResistedEpRatio : c.yellowSignEpRatio;
        double targetEp = EnergyHelper.getMaxEP(target);
        // Targets must be strictly under the limit. With 10000 max EP and a ratio of 0.5, only
        // targets below 5000 pass. A toggled Spiritual Attack Resistance switches to the resisted
        // ratio.
        if (targetEp >= EnergyHelper.getMaxEP(player) * ratio) {
            fail(player, "tensura.targeting.ep_not_meet");
            return false;
        }
        // Listeners of the force-tame event may veto the taming.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, player, false).isFalse()) {
            fail(player, "tensura.targeting.not_allowed");
            return false;
        }
        // The energy cost is only charged once every check has passed.
        if (EnergyHelper.isOutOfEnergy(player, 0, targetEp)) {
            return false;
        }
        // Both the permanent and the temporary owner become the player, and the existence is
        // marked dirty afterwards.
        existence.setPermanentOwner(player.getUUID());
        existence.setTemporaryOwner(player.getUUID());
        existence.markDirty();
        if (target instanceof Mob mob) {
            // Drops the mob's current target once it has been claimed.
            SubordinateHelper.removeTarget(mob);
        }
        if (target instanceof ISubordinate subordinate) {
            subordinate.tame(player);
        }

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 40, target.getBbWidth() * 0.5, target.getBbHeight() * 0.5,
                    target.getBbWidth() * 0.5, 0.6);
        }
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.8f, 0.6f);
        player.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.yellow_sign.success",
                target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /** Bosses that Yellow Sign may still dominate. */
    private static boolean isDominatableBoss(LivingEntity target) {
        return target instanceof OrcLordEntity
                || target instanceof SupermassiveSlimeEntity;
    }

    /**
     * Pick a new Avatar from what the sight is on: a non-player entity permanently owned by
     * this player, marked with {@link #AVATAR_MARK} and given the Sentient skill. One Avatar
     * at a time; designating another removes the mark from the old one.
     */
    public static boolean assignAvatar(ServerPlayer player, ManasSkillInstance instance) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().yellowSignRange, false);
        if (target == null || !target.isAlive()) {
            fail(player, "tensura.targeting.not_targeted");
            return false;
        }
        if (target instanceof Player || !Objects.equals(
                TensuraStorages.getExistenceFrom(target).getPermanentOwner(), player.getUUID())) {
            fail(player, "trnightmare.skill.king_in_yellow.avatar.not_subordinate");
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_AVATAR)) {
            UUID previous = tag.getUUID(TAG_AVATAR);
            if (previous.equals(target.getUUID())) {
                fail(player, "trnightmare.skill.king_in_yellow.avatar.already");
                return false;
            }
            LivingEntity old = findLiving(player.getServer(), previous);
            // Only a previous Avatar found in a loaded level loses its mark. One that cannot be
            // found keeps it.
            if (old != null) {
                old.getPersistentData().remove(AVATAR_MARK);
            }
        }
        // The skill tag and the mob's mark point at each other: the tag holds the mob's UUID and
        // the mark holds the player's.
        tag.putUUID(TAG_AVATAR, target.getUUID());
        instance.markDirty();
        target.getPersistentData().putUUID(AVATAR_MARK, player.getUUID());

        // Grant Sentient, without magicule cost, if the Avatar lacks it.
        ManasSkill sentient = NightmareUtilsSkills.SENTIENT.get();
        if (SkillAPI.getSkillsFrom(target).getSkill(sentient).isEmpty()) {
            TensuraSkillInstance granted = new TensuraSkillInstance(sentient);
            // Learned at zero mastery and flagged to cost no magicules. A Sentient the Avatar
            // already has is left untouched.
            granted.setMastery(0);
            granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            SkillHelper.learnSkill(target, granted);
        }

        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 0.5f);
        player.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.avatar.assigned",
                target.getDisplayName()).withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * King in Yellow Possession: go spiritual like base Possession when not spiritual, or,
     * if already spiritual, possess what the sight is locked on, using the usual
     * {@link PossessionSkill} helpers and config.
     */
    public static boolean possess(ManasSkill skill, ManasSkillInstance instance, ServerPlayer player) {
        Level level = player.level();
        if (SkillUtils.inSpiritualWorld(level.dimension())) {
            fail(player, "tensura.ability.activation_failed.location");
            return false;
        }
        if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE))) {
            fail(player, "tensura.ability.activation_failed.status");
            return false;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The first use only turns the player spiritual and succeeds without needing a target.
        // Possessing something takes a second use while in spiritual form.
        if (!existence.isSpiritualForm()) {
            PossessionSkill.turnSpiritual(instance, player, existence, PossessionSkill.CONFIG.bodyDespawnTick);
            return true;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, PossessionSkill.CONFIG.range, false);
        if (target == null || !target.isAlive()) {
            fail(player, "tensura.targeting.not_targeted");
            return false;
        }
        if (!PossessionSkill.canPossess(target, player, skill,
                PossessionSkill.CONFIG.resistanceMultiplier, PossessionSkill.CONFIG.hpMultiplier,
                PossessionSkill.CONFIG.shpMultiplier, PossessionSkill.CONFIG.epMultiplier, true)) {
            fail(player, "tensura.targeting.not_allowed");
            return false;
        }
        PossessionSkill.possess(instance, player, existence, target,
                PossessionSkill.CONFIG.maxAttack, PossessionSkill.CONFIG.maxHealth);
        return true;
    }

    /**
     * Phantom of Truth: kill the sight-locked target outright with {@code tensura:insanity}
     * damage when their maximum EP falls under the configured ratio of the user's, otherwise
     * afflict them with the full King in Yellow package.
     */
    public static boolean phantomOfTruth(ManasSkillInstance instance, ServerPlayer player, int mode) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, c.phantomRange, false);
        if (target == null || !target.isAlive()) {
            fail(player, "tensura.targeting.not_targeted");
            return false;
        }
        // Energy is charged before the EP comparison, so the kill and the affliction cost the
        // same, and the cast counts as used either way.
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return false;
        }
        // The comparison is strict. With 10000 max EP and a ratio of 0.5, a target at 4999 dies
        // and one at exactly 5000 is only afflicted.
        if (EnergyHelper.getMaxEP(target) < EnergyHelper.getMaxEP(player) * c.phantomKillEpRatio) {
            executeTruth(player, instance, mode, target);
        } else {
            inflict(player, instance, mode, target, c.phantomAfflictionTicks);
        }

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SCULK_SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.5,
                    target.getZ(), 30, target.getBbWidth() * 0.5, target.getBbHeight() * 0.5,
                    target.getBbWidth() * 0.5, 0.05);
        }
        player.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2f, 0.5f);
        return true;
    }

    /**
     * The Phantom's instant kill, delivered as lethal {@code tensura:insanity} damage through
     * this ability's instance.
     */
    private static void executeTruth(LivingEntity owner, ManasSkillInstance instance, int mode,
                                     LivingEntity target) {
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return; // invulnerable players are spared
        }
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(
                owner.level(), TensuraDamageTypes.INSANITY, owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(instance);
            tensura.tensura$setAbilityMode(mode);
        }
        // Clears the hurt cooldown so this hit lands even on a target damaged moments ago.
        target.invulnerableTime = 0;
        // This amount is far above ordinary health pools. The check below still covers a hit that
        // was reduced or cancelled.
        target.hurt(source, 1E12F);
        if (target.isAlive()) {
            // Force the kill if the damage was not lethal.
            target.setHealth(0);
            target.die(source);
        }
    }

    /**
     * Twin Suns: queue two sun impacts on a non-allied sight-locked target, after the
     * configured fall time and gap, and send the visuals to nearby players.
     */
    public static boolean twinSuns(ManasSkillInstance instance, ServerPlayer player, int mode) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, c.twinSunsRange, false);
        if (target == null || !target.isAlive()) {
            fail(player, "tensura.targeting.not_targeted");
            return false;
        }
        if (isOwnerAlly(player, target)) {
            fail(player, "tensura.targeting.not_allowed");
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(player, instance, mode)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        SunSlam slam = new SunSlam(player, instance, mode, target.getId(), level,
                level.getServer().getTickCount(), target.position());
        SUN_SLAMS.add(slam);
        Vec3 at = target.position();
        // Visuals go to players within 256 blocks of the target. The packet carries the same fall
        // and gap timing the server queue uses, plus a fresh random value for each cast.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 256.0,
                new KingInYellowFxPacket(target.getId(), at, c.twinSunsFallTicks, c.twinSunsGapTicks,
                        level.getRandom().nextLong()));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 3f, 0.5f);
        player.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.twin_suns.cast")
                .withStyle(ChatFormatting.GOLD), true);
        return true;
    }

    /**
     * Advance the queued Twin Suns casts: follow the target while it lives, land the first
     * impact after the fall time and the second after the gap, and drop casts whose owner
     * is gone or changed level.
     */
    public static void tickSunSlams(MinecraftServer server) {
        if (SUN_SLAMS.isEmpty()) {
            return;
        }
        NightmareUltSkillConfig.KingInYellow c = cfg();
        long now = server.getTickCount();
        SUN_SLAMS.removeIf(slam -> {
            // A cast whose owner died, was removed or changed level is dropped at once, even
            // between the two impacts, and its second impact is then never delivered.
            if (slam.owner.isRemoved() || !slam.owner.isAlive() || slam.owner.level() != slam.level) {
                return true;
            }
            Entity tracked = slam.level.getEntity(slam.targetId);
            // Once the target dies or cannot be found, the position stops updating, so the
            // remaining impacts land on its last known spot.
            if (tracked instanceof LivingEntity living && living.isAlive()) {
                slam.at = living.position();
            }
            // Age is counted in server ticks from the cast, the same clock twinSuns stored in
            // start.
            long age = now - slam.start;
            if (slam.hits == 0 && age >= c.twinSunsFallTicks) {
                slam.hits = 1;
                sunImpact(slam);
            }
            // Checked right after the first impact, so if one call lands past both deadlines, or
            // the gap is zero, both impacts fire in the same tick. With a fall of 40 and a gap of
            // 10 ticks, the impacts land at ages 40 and 50.
            if (slam.hits == 1 && age >= c.twinSunsFallTicks + c.twinSunsGapTicks) {
                slam.hits = 2;
                sunImpact(slam);
            }
            return slam.hits >= 2;
        });
    }

    /** One sun impact: full damage on the aimed target, a fraction on non-allies in the splash radius. */
    private static void sunImpact(SunSlam slam) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        ServerPlayer owner = slam.owner;
        ServerLevel level = slam.level;
        DamageSource source = TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.INSANITY, owner);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(slam.instance);
            tensura.tensura$setAbilityMode(slam.mode);
        }
        Entity aimed = level.getEntity(slam.targetId);
        // The aimed target is hit at full strength only while alive. The splash still lands at the
        // tracked position either way.
        if (aimed instanceof LivingEntity living && living.isAlive()) {
            sunHit(owner, slam, living, source, 1f);
        }
        double radius = c.twinSunsSplashRadius;
        // The box is a cube; the distance check below trims it to a sphere. A radius of 6 compares
        // squared distances against 36.
        AABB box = new AABB(slam.at, slam.at).inflate(radius);
        // The aimed target is excluded here so it takes only the full hit, never the splash as
        // well. Allies of the owner are never splashed.
        for (LivingEntity near : level.getEntitiesOfClass(LivingEntity.class, box,
                other -> other != aimed && other.isAlive() && !isOwnerAlly(owner, other)
                        && other.position().distanceToSqr(slam.at) <= radius * radius)) {
            sunHit(owner, slam, near, source, (float) c.twinSunsSplashFraction);
        }
        level.playSound(null, slam.at.x, slam.at.y, slam.at.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 4f, 0.5f);
        level.playSound(null, slam.at.x, slam.at.y, slam.at.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3f, 0.6f);
    }

    /** Physical then spiritual damage, scaled, followed by the affliction package on survivors. */
    private static void sunHit(ServerPlayer owner, SunSlam slam, LivingEntity target, DamageSource source,
                               float scale) {
        NightmareUltSkillConfig.KingInYellow c = cfg();
        // Clears the hurt cooldown so each impact and splash lands even on a target hit moments
        // before.
        target.invulnerableTime = 0;
        // Damage is scaled per hit. With 100 damage and a splash fraction of 0.25, a bystander
        // takes 25.
        target.hurt(source, (float) c.twinSunsDamage * scale);
        // Spiritual damage and afflictions are skipped for anything the physical hit killed.
        if (!target.isAlive()) {
            return;
        }
        TensuraDamageHelper.directSpiritualHurt(target, owner, source, (float) c.twinSunsSpiritualDamage * scale);
        // Afflictions only go to targets that survived the spiritual damage too.
        if (target.isAlive()) {
            inflict(owner, slam.instance, slam.mode, target, c.phantomAfflictionTicks);
        }
    }

    /** A pending Twin Suns cast. */
    private static final class SunSlam {
        final ServerPlayer owner;
        final ManasSkillInstance instance;
        final int mode;
        final int targetId;
        final ServerLevel level;
        final long start;
        Vec3 at;
        int hits;

        SunSlam(ServerPlayer owner, ManasSkillInstance instance, int mode, int targetId, ServerLevel level,
                long start, Vec3 at) {
            this.owner = owner;
            this.instance = instance;
            this.mode = mode;
            this.targetId = targetId;
            this.level = level;
            this.start = start;
            this.at = at;
        }
    }

    /**
     * Avatar Transfer: on a would-be death, restore the player's health, spiritual health,
     * magicule and aura to the configured fraction, consume the Avatar and move the player
     * to its position. Returns true if the transfer happened.
     */
    public static boolean tryAvatarTransfer(ServerPlayer player, DamageSource source) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UltimateSkills.KING_IN_YELLOW.get()).orElse(null);
        // With no skill, negative mastery or the skill toggled off, this returns false and the
        // death goes ahead.
        if (instance == null || instance.getMastery() < 0.0 || !instance.isToggled()) {
            return false;
        }
        // A Harpe execution is never redirected to the Avatar.
        if (NoblePhantasmCombatHooks.isHarpeExecution(source)) {
            return false;
        }
        MinecraftServer server = player.getServer();
        if (server == null) {
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = server.overworld().getGameTime();
        // A missing ready time reads as 0, so a transfer is never on cooldown until one has
        // happened.
        if (!tag.hasUUID(TAG_AVATAR) || now < tag.getLong(TAG_AVATAR_READY_AT)) {
            return false;
        }
        LivingEntity avatar = findLiving(server, tag.getUUID(TAG_AVATAR));
        if (avatar == null || !avatar.isAlive() || avatar.isRemoved()) {
            return false;
        }
        NightmareUltSkillConfig.KingInYellow c = cfg();
        double fraction = c.avatarRestoreFraction;
        // Health is never restored below 1, even with a zero fraction. With 40 max health and a
        // fraction of 0.25, the player comes back at 10.
        player.setHealth((float) Math.max(1.0, player.getMaxHealth() * fraction));
        player.clearFire();
        // Keeps at least 20 ticks of hurt cooldown; a larger existing value is left alone.
        player.invulnerableTime = Math.max(player.invulnerableTime, 20);
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setSpiritualHealth(Math.max(1.0,
                player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) * fraction));
        existence.setMagicule(EnergyHelper.getMaxMagicule(player) * fraction);
        existence.setAura(EnergyHelper.getMaxAura(player) * fraction);
        existence.markDirty();

        // The Avatar's level, position and facing are copied before it is discarded, and the
        // deferred teleport uses only these copies.
        ResourceKey<Level> dimension = avatar.level().dimension();
        double x = avatar.getX();
        double y = avatar.getY();
        double z = avatar.getZ();
        float yaw = avatar.getYRot();
        float pitch = avatar.getXRot();
        avatar.getPersistentData().remove(AVATAR_MARK);
        avatar.discard();
        tag.remove(TAG_AVATAR);
        // The cooldown setting is in seconds and is converted to ticks. A setting of 300 makes the
        // next transfer available 6000 ticks from now. The clock is the overworld's, whatever
        // level the player dies in.
        tag.putLong(TAG_AVATAR_READY_AT, now + c.avatarCooldown * 20L);
        instance.markDirty();
        // Teleport on the next server task so the current damage handling finishes first.
        server.tell(new TickTask(server.getTickCount(),
                () -> SpawnPointHelper.teleportToAcrossDimensions(player, dimension, x, y, z, yaw, pitch)));
        player.displayClientMessage(Component.translatable("trnightmare.skill.king_in_yellow.avatar.transfer")
                .withStyle(ChatFormatting.GOLD), false);
        return true;
    }

    /** Resolve a living entity by UUID across every loaded level. */
    @Nullable
    public static LivingEntity findLiving(@Nullable MinecraftServer server, UUID id) {
        if (server == null) {
            return null;
        }
        // Returns the first living match among loaded levels. Returns null for a null server, or
        // when no level holds a living entity with that UUID.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Failure feedback is a red action-bar message plus a low note played at the player.
     */
    private static void fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.PLAYERS, 0.6f, 0.5f);
    }
}
