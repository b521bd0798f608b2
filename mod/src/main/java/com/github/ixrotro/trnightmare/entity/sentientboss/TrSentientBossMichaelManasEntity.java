/*
 * A player-like boss that copies its strength and virtue skills from a host player, then turns on
 * that host. manifest spawns it six blocks in front of the host and stores the host's UUID in
 * persistent data, and every later host lookup reads that tag. In afterSkillBootstrap it copies
 * the host's max EP, floored at MIN_EP, into its own EP pools, and skillIdsForGrant adds the
 * host's learned virtue skills. Each server tick counts down three local cooldowns. It also checks
 * every 100 ticks that the entity is still the host's current manas, and hunts the host. It then
 * runs the Michael skill modes in a fixed order: Armageddon first, which can take the whole tick,
 * then Castle Guard, Regalia and Dominion.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MichaelDominionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DominatorHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.JusticeEgoRebellionHelper;
import com.github.ixrotro.trnightmare.registry.entity.SentientBossEntityRegistration;
import com.github.ixrotro.trnightmare.util.AngelSummonHelper;
import com.github.ixrotro.trnightmare.util.CastleGuardHelper;
import com.github.ixrotro.trnightmare.util.KingsAuthorityHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Justice ego — Michael manifested from the host player's Manas.
 * Player-like sentient boss whose EP is taken from the host and which uses the Michael skill.
 */
public class TrSentientBossMichaelManasEntity extends AbstractTrNightmareSentientBossEntity implements GeoAnimatable {

    /**
     * Persistent-data key for the host's UUID; host, isHost and speak all depend on it, and
     * without it the boss uses MIN_EP and only targets what provokes it.
     */
    public static final String TAG_HOST = "trnightmare_manas_host";
    private static final String MICHAEL_ID = "trnightmare:michael";
    /**
     * EP floor, used as the definition's EP and as the lower bound when copying the host's max EP.
     */
    private static final double MIN_EP = 1_000_000D;
    /**
     * Added on top of the configured guard duration; 1,200 ticks is 60 seconds at 20 ticks per
     * second.
     */
    private static final int CASTLE_GUARD_RETRY_TICKS = 1_200;
    /**
     * Wait after Regalia finds no candidate or fails to dominate.
     */
    private static final int REGALIA_RETRY_TICKS = 100;
    /**
     * Set before any Dominion check, so attempts happen at most once per 200 ticks whatever the
     * outcome.
     */
    private static final int DOMINION_RETRY_TICKS = 200;
    /**
     * Compared squared against distanceToSqr, so the limit is 96 × 96 = 9,216.
     */
    private static final int HUNT_RANGE = 96;

    /**
     * Lists only the Michael skill; the host's virtue skills are appended at grant time by
     * skillIdsForGrant.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Michael", "neutral",
            2500D, 10_000D,
            50D,
            MIN_EP, 1_000_000D,
            List.of(MICHAEL_ID),
            List.of(),
            false,
            null,
            40D,
            0.3,
            128D,
            6,
            "caster");

    /**
     * Server-tick countdowns; armageddonChannel counts channel ticks and is -1 while not channeling.
     */
    private int armageddonChannel = -1;
    /**
     * Cooldown counters in ticks; each drops by one per live server tick, and zero means the mode
     * may run.
     */
    private int castleGuardCooldown;
    private int regaliaCooldown;
    private int dominionCooldown;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public TrSentientBossMichaelManasEntity(EntityType<? extends PlayerLikeEntity> entityType, Level level) {
        super(entityType, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 20D)
                .add(TensuraAttributes.CHANT_SPEED, 6D)
                .add(TensuraAttributes.PRESENCE_SENSE, 128D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20D);
    }

    @Nullable
    public static TrSentientBossMichaelManasEntity manifest(ServerPlayer host) {
        ServerLevel level = host.serverLevel();
        TrSentientBossMichaelManasEntity boss = SentientBossEntityRegistration.SENTIENT_BOSS_MICHAEL_MANAS.get().create(level);
        if (boss == null) {
            return null;
        }
        // Drops the vertical part so the boss spawns level with the host; a length below 0.01
        // (looking straight up or down) falls back to +Z.
        Vec3 look = host.getLookAngle().multiply(1, 0, 1);
        if (look.lengthSqr() < 1.0E-4) {
            look = new Vec3(0, 0, 1);
        }
        // For example, a host looking along +X at (0, 64, 0) gives a spawn point at (6, 64, 0).
        Vec3 pos = host.position().add(look.normalize().scale(6.0));
        // Yaw + 180 makes the boss face back toward the host.
        boss.moveTo(pos.x, host.getY(), pos.z, host.getYRot() + 180F, 0F);
        // The tag is written before addFreshEntity, so the first tick already sees the host.
        boss.getPersistentData().putUUID(TAG_HOST, host.getUUID());
        boss.setPersistenceRequired();
        level.addFreshEntity(boss);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 3F, 0.6F);
        level.playSound(null, boss.getX(), boss.getY(), boss.getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 2F, 0.5F);
        return boss;
    }

    /**
     * Read on every call, so config changes take effect on the next use.
     */
    private static NightmareUltSkillConfig.Michael michaelCfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Michael;
    }

    @Nullable
    public UUID hostUuid() {
        return getPersistentData().hasUUID(TAG_HOST) ? getPersistentData().getUUID(TAG_HOST) : null;
    }

    @Nullable
    private ServerPlayer host() {
        UUID id = hostUuid();
        if (id == null || !(level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return serverLevel.getServer().getPlayerList().getPlayer(id);
    }

    private boolean isHost(@Nullable LivingEntity entity) {
        UUID id = hostUuid();
        return entity != null && id != null && id.equals(entity.getUUID());
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/michael.png";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(SentientBossGeoAnimations.mainController(this));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object object) {
        return this.tickCount;
    }

    /**
     * EP comes from the host in afterSkillBootstrap instead of from DEF.
     */
    @Override
    protected boolean appliesDefinitionEpOnBootstrap() {
        return false;
    }

    @Override
    protected ArrayList<String> skillIdsForGrant() {
        ArrayList<String> ids = super.skillIdsForGrant();
        ServerPlayer host = host();
        if (host == null) {
            return ids;
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
            if (instance.getSkill() == null || instance.isTemporarySkill()) {
                continue;
            }
            if (MichaelDominionHelper.isVirtueSkill(instance.getSkill())) {
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
                if (id != null && !ids.contains(id.toString())) {
                    ids.add(id.toString());
                }
            }
        }
        return ids;
    }

    @Override
    protected void afterSkillBootstrap() {
        super.afterSkillBootstrap();
        ServerPlayer host = host();
        // Example: a host with 4,000,000 max EP gives 4,000,000 EP with 2,000,000 magicule and
        // 2,000,000 aura; a host with 200,000 gives the floor, 1,000,000, split 500,000 and
        // 500,000.
        double ep = host != null ? Math.max(MIN_EP, EnergyHelper.getMaxEP(host)) : MIN_EP;
        EnergyHelper.setBaseMaxEP(this, ep);
        EnergyHelper.setMaxMagicule(this, ep / 2);
        EnergyHelper.setMaxAura(this, ep / 2);
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setEP(ep);
        existence.setMagicule(ep / 2);
        existence.setAura(ep / 2);
        // Marks the storage dirty and then syncs the capability, so clients see the new EP.
        existence.markDirty();
        TensuraEPCapability.setLivingEP(this, ep);
        TensuraEPCapability.sync(this);
        if (host != null) {
            host.displayClientMessage(Component.translatable("trnightmare.ego.justice.rebellion.manifest")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        }
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (super.isAlliedTo(other)) {
            return true;
        }
        if (other instanceof LivingEntity living) {
            // The subordinate check runs only on the server, so on the client only the parent's
            // alliance answer counts.
            if (!level().isClientSide() && OwnershipCompatHelper.isSubordinate(this, living)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        if (!canTargetPlayer(player)) {
            return false;
        }
        // Neutral toward players except its host and whoever provokes it.
        return isHost(player) || isProvokedBy(player);
    }

    @Override
    protected boolean shouldTargetMob(Mob mob) {
        // Other mobs are attacked only if they provoked the boss or are targeting it.
        if (mob == null || mob == this || !mob.isAlive() || isAlliedTo(mob)) {
            return false;
        }
        return isProvokedBy(mob) || mob.getTarget() == this;
    }

    @Override
    protected boolean shouldRetaliateAgainst(LivingEntity attacker) {
        return attacker != null
                && attacker != this
                && attacker.isAlive()
                && !isAlliedTo(attacker)
                && (!(attacker instanceof Player player) || canTargetPlayer(player));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // No dialogue.
        return InteractionResult.PASS;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Together with setPersistenceRequired in manifest, the boss never despawns by distance.
        return false;
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (!(level() instanceof ServerLevel) || !isAlive()) {
            return;
        }

        if (castleGuardCooldown > 0) {
            castleGuardCooldown--;
        }
        if (regaliaCooldown > 0) {
            regaliaCooldown--;
        }
        if (dominionCooldown > 0) {
            dominionCooldown--;
        }

        ServerPlayer host = host();
        // Every 100 ticks the boss removes itself if the rebellion helper no longer lists it as
        // the host's current manas; the check is skipped while the host is offline.
        if (tickCount % 100 == 0 && host != null && !JusticeEgoRebellionHelper.isCurrentManas(host, getUUID())) {
            discard();
            return;
        }

        // Only fills an empty target, so a provoking attacker is not replaced by the host.
        if (host != null && getTarget() == null && canTargetPlayer(host)
                && host.level() == level() && distanceToSqr(host) <= HUNT_RANGE * HUNT_RANGE) {
            setTarget(host);
        }

        // Without the Michael skill, only the cooldowns and the host targeting run.
        ManasSkillInstance michael = findLearnedSkill(MICHAEL_ID).orElse(null);
        if (michael == null) {
            return;
        }

        if (tickArmageddon(michael)) {
            return;
        }
        tickCastleGuard(michael);
        tickRegalia(michael, host);
        tickDominion(michael);
    }

    /**
     * @return true when Armageddon channel owns this tick (no other skills).
     */
    private boolean tickArmageddon(ManasSkillInstance michael) {
        var cfg = michaelCfg();
        // While channeling, the counter grows by one each tick, movement stops and the summon
        // circle is drawn at that progress; at the hold length (the mastered value if mastered)
        // knights are summoned, mode 1 goes on cooldown and the counter returns to -1.
        if (armageddonChannel >= 0) {
            armageddonChannel++;
            getNavigation().stop();
            AngelSummonHelper.castSummonCircle(michael, this, armageddonChannel, 1);
            int required = michael.isMastered(this) ? cfg.armageddonHoldTicksMastered : cfg.armageddonHoldTicks;
            if (armageddonChannel >= required) {
                int count = michael.isMastered(this) ? cfg.armageddonSummonCountMastered : cfg.armageddonSummonCount;
                float hp = (float) (michael.isMastered(this) ? cfg.armageddonSummonHpMastered : cfg.armageddonSummonHp);
                AngelSummonHelper.summonAngelKnights(this, michael, count, hp, true);
                michael.setCoolDown(cfg.armageddonCooldownSeconds, 1);
                michael.markDirty();
                armageddonChannel = -1;
                speak("trnightmare.ego.justice.rebellion.armageddon");
            }
            return true;
        }

        // A channel starts only with a target, mode 1 off cooldown, and fewer subordinates than
        // CastleGuardHelper requires; for example, if the required count is 5 and the boss already
        // has 5, no channel starts.
        if (getTarget() != null && !michael.onCoolDown(1)) {
            if (DominatorHelper.countSubordinates(this) >= CastleGuardHelper.requiredSubordinates(michael)) {
                return false;
            }
            // Setting 0 starts the channel from the next tick; returning true still skips the
            // other modes this tick.
            armageddonChannel = 0;
            return true;
        }
        return false;
    }

    private void tickCastleGuard(ManasSkillInstance michael) {
        if (castleGuardCooldown > 0 || CastleGuardHelper.isCastleGuardActive(this)) {
            return;
        }
        // Activates once health is at or below 70% of max (700 of 1,000, say) or after any mob has
        // hurt the boss.
        if (getHealth() > getMaxHealth() * 0.7F && getLastHurtByMob() == null) {
            return;
        }
        // Only fires when Castle Guard sits in slot 0 of the Michael skill.
        if (!CastleGuardHelper.isCastleGuardInSlot(this, michael, 0)) {
            return;
        }
        CastleGuardHelper.activate(this, michael, 0);
        // The cooldown spans the guard's configured duration plus the 1,200-tick retry gap.
        castleGuardCooldown = michaelCfg().castleGuardDurationTicks + CASTLE_GUARD_RETRY_TICKS;
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2F, 0.8F);
        speak("trnightmare.ego.justice.rebellion.castle_guard");
    }

    private void tickRegalia(ManasSkillInstance michael, @Nullable ServerPlayer host) {
        if (regaliaCooldown > 0 || michael.onCoolDown(2) || getTarget() == null) {
            return;
        }
        var cfg = michaelCfg();
        double myEp = TensuraEPCapability.getEP(this);
        // Candidates are live, non-player, non-allied entities in range whose EP times the
        // dominance strength is at most the boss's EP; with 1,000,000 EP and a strength of 10,
        // that means at most 100,000 EP.
        LivingEntity candidate = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(cfg.regaliaTargetRange),
                        e -> e != this && e.isAlive() && !(e instanceof Player)
                                && !isAlliedTo(e)
                                && TensuraEPCapability.getEP(e) * cfg.regaliaDominanceStrength <= myEp)
                .stream()
                .max(Comparator.comparingDouble(e -> {
                    double ep = TensuraEPCapability.getEP(e);
                    // Adding 1e9 ranks the host's subordinates above every other candidate; among
                    // equals, the highest EP wins.
                    return (host != null && OwnershipCompatHelper.isSubordinate(host, e)) ? ep + 1e9 : ep;
                }))
                .orElse(null);
        if (candidate == null) {
            regaliaCooldown = REGALIA_RETRY_TICKS;
            return;
        }
        // On success, mode 2 goes on cooldown, a mastery point is added, and the local cooldown
        // matches the skill cooldown in ticks (seconds × 20).
        if (KingsAuthorityHelper.tryDominate(this, candidate, cfg.regaliaDominanceStrength,
                cfg.regaliaDominationTicks, false)) {
            michael.setCoolDown(cfg.regaliaCooldownSeconds, 2);
            michael.addMasteryPoint(this);
            michael.markDirty();
            regaliaCooldown = cfg.regaliaCooldownSeconds * 20;
            level().playSound(null, candidate.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 1F, 1F);
            speak("trnightmare.ego.justice.rebellion.regalia");
        } else {
            regaliaCooldown = REGALIA_RETRY_TICKS;
        }
    }

    private void tickDominion(ManasSkillInstance michael) {
        LivingEntity target = getTarget();
        if (dominionCooldown > 0 || target == null || !target.isAlive() || michael.onCoolDown(3)) {
            return;
        }
        dominionCooldown = DOMINION_RETRY_TICKS;
        if (!MichaelDominionHelper.canUseOnTarget(this, target)) {
            return;
        }
        // Dominion needs the boss's EP to be at least the target's EP times the multiplier; for
        // example, with a multiplier of 2, a 300,000 EP target needs 600,000.
        double mult = MichaelDominionHelper.requiredEpMultiplier(this, target);
        if (TensuraEPCapability.getEP(this) < TensuraEPCapability.getEP(target) * mult) {
            return;
        }
        // The boss speaks only when a virtue was actually taken.
        if (MichaelDominionHelper.plunderNextVirtue(michael, this, target)) {
            speak("trnightmare.ego.justice.rebellion.dominion");
        }
    }

    private void speak(String key) {
        ServerPlayer host = host();
        // Shown on the host's action bar, and only when the host is in the same level within 128
        // blocks.
        if (host != null && host.level() == level() && host.distanceToSqr(this) <= 128 * 128) {
            host.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide()) {
            // Runs only on the server, after the parent's death handling.
            JusticeEgoRebellionHelper.onManasDefeated(this);
        }
    }
}
