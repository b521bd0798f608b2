/*
 * Base class for dragon clone bosses. Each subclass returns a DragonType, which supplies the boss
 * definition and the texture id. Clone state lives in the entity's persistent data tag, under the
 * keys declared below. Both spawn and skill bootstrap turn off EP drop and plunder. Bootstrap also
 * loads the tagged EP, adds permanent effects and binds an online summoner as Tensura owner. A
 * clone is player-owned when it has a summoner and is not a trial clone. For such clones, server
 * ticks run bond expiry, owner protection and follow or sit movement, and the hurt, targeting and
 * interaction rules all spare the summoner.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.feature.dragon.DragonCloneSpawnHelper;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractTrDragonCloneEntity extends AbstractTrFlyingSentientBossEntity implements ISubordinate {
    /**
     * Holds a double that applySpawnEpFromTag reads. If the key is missing, zero or negative, the
     * clone's EP is left unchanged.
     */
    public static final String SPAWN_EP_KEY = "trnightmare_dragon_clone_spawn_ep";
    /** Clones never use Tensura death-plunder/remnant loot. */
    public static final String NO_PLUNDER_KEY = "trnightmare_dragon_clone_no_plunder";
    /** Summoned as a temporary trial challenge. */
    public static final String TRIAL_KEY = "trnightmare_dragon_clone_trial";
    /** Player UUID that summoned this clone (Tensura-bonded subordinate). */
    public static final String SUMMONER_KEY = "trnightmare_dragon_clone_summoner";
    /** Ally body-double clone. */
    public static final String ALLY_BODY_DOUBLE_KEY = "trnightmare_dragon_clone_ally";
    /** Marks a bond summon that is discarded once its expiry game time is reached. */
    public static final String DRAGON_BOND_SUMMON_KEY = "trnightmare_dragon_bond_summon";
    /**
     * Absolute level game time at which a bond summon is discarded. Zero or absent means
     * tickDragonBondLifetime never discards it.
     */
    public static final String DRAGON_BOND_EXPIRE_AT_KEY = "trnightmare_dragon_bond_expire_at";

    protected AbstractTrDragonCloneEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Both definition() and the texture path use this value directly, so it must not be null.
     */
    public abstract DragonType dragonType();

    @Override
    protected SentientBossDefinition definition() {
        return dragonType().definition();
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/" + dragonType().id() + ".png";
    }

    @Override
    protected boolean preservesTensuraOwnership() {
        // A stored summoner UUID is enough to keep ownership, even for trial clones.
        return getSummonerId() != null;
    }

    @Override
    public SpawnGroupData finalizeSpawn(
        ServerLevelAccessor level,
        DifficultyInstance difficulty,
        MobSpawnType reason,
        @Nullable SpawnGroupData spawnData
    ) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // These flags are set after the parent's spawn setup returns, so they are the values that
        // stand. afterSkillBootstrap sets them again.
        TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        getPersistentData().putBoolean(NO_PLUNDER_KEY, true);
        return data;
    }

    @Override
    protected boolean appliesDefinitionEpOnBootstrap() {
        // Returns false. EP comes from SPAWN_EP_KEY in afterSkillBootstrap instead.
        return false;
    }

    @Override
    protected boolean keepAirborneByDefault() {
        // False, so tickFlightState in the flying base decides each tick whether to fly, instead
        // of forcing no-gravity.
        return false;
    }

    @Override
    protected boolean shouldUseOwnerFollowGoal() {
        // Keeps the flying base from adding its follow-owner goal. Player-owned clones follow
        // through tickSubordinateMovement instead.
        return false;
    }

    @Override
    protected void afterSkillBootstrap() {
        // The flying parent turns gravity on here because keepAirborneByDefault is false. EP is
        // loaded before the summoner sync runs.
        super.afterSkillBootstrap();
        TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        getPersistentData().putBoolean(NO_PLUNDER_KEY, true);
        applySpawnEpFromTag();
        applyCloneImmunities();
        syncSubordinateOwnerFromSummoner();
    }

    public void applySpawnEpFromTag() {
        // getDouble returns 0 for a missing key, so a clone without a stored value keeps the EP it
        // already has.
        double ep = getPersistentData().getDouble(SPAWN_EP_KEY);
        if (ep > 0.0) {
            applyExistencePoints(ep, ep);
        }
    }

    protected void applyCloneImmunities() {
        // Duration -1 makes these effects permanent. The flags are ambient off, particles off and
        // icon shown.
        this.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), -1, 0, false, false, true));
        this.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON), -1, 0, false, false, true));
    }

    /** Sets max and current EP, aura and magicule through reflection; failures are ignored. */
    protected void applyExistencePoints(double ep, double maxEp) {
        try {
            Class<?> helper = Class.forName("io.github.manasmods.tensura.util.EnergyHelper");
            // Max aura and max magicule each get half of maxEp. For example, maxEp 1000 gives 500
            // and 500.
            helper.getMethod("setBaseMaxEP", net.minecraft.world.entity.LivingEntity.class, double.class).invoke(null, this, maxEp);
            helper.getMethod("setMaxAura", net.minecraft.world.entity.LivingEntity.class, double.class).invoke(null, this, maxEp / 2.0);
            helper.getMethod("setMaxMagicule", net.minecraft.world.entity.LivingEntity.class, double.class).invoke(null, this, maxEp / 2.0);

            Class<?> storages = Class.forName("io.github.manasmods.tensura.storage.TensuraStorages");
            Object existence = storages.getMethod("getExistenceFrom", net.minecraft.world.entity.LivingEntity.class).invoke(null, this);
            // Current EP, aura and magicule follow the same half split of ep, and markDirty then
            // records the change. All steps share one try block, so a failure partway through
            // keeps the setters that already ran and skips the rest.
            existence.getClass().getMethod("setEP", double.class).invoke(existence, ep);
            existence.getClass().getMethod("setAura", double.class).invoke(existence, ep / 2.0);
            existence.getClass().getMethod("setMagicule", double.class).invoke(existence, ep / 2.0);
            existence.getClass().getMethod("markDirty").invoke(existence);
        } catch (Throwable ignored) {
        }
    }

    public boolean isTrialClone() {
        return getPersistentData().getBoolean(TRIAL_KEY);
    }

    /**
     * No method here clears this flag. Once it is set, the clone stops counting as player-owned
     * even if a summoner is stored.
     */
    public void markTrialClone() {
        getPersistentData().putBoolean(TRIAL_KEY, true);
    }

    public boolean isAllyBodyDoubleClone() {
        return getPersistentData().getBoolean(ALLY_BODY_DOUBLE_KEY);
    }

    public void markAllyBodyDoubleClone() {
        getPersistentData().putBoolean(ALLY_BODY_DOUBLE_KEY, true);
    }

    @Nullable
    public UUID getSummonerId() {
        CompoundTag data = getPersistentData();
        // Null when the key is absent. Callers read null as "no summoner".
        return data.hasUUID(SUMMONER_KEY) ? data.getUUID(SUMMONER_KEY) : null;
    }

    /**
     * Works on any tag. isNoPlunder reads the same key from an entity's persistent data.
     */
    public static void markNoPlunder(CompoundTag tag) {
        tag.putBoolean(NO_PLUNDER_KEY, true);
    }

    public static boolean isNoPlunder(net.minecraft.world.entity.LivingEntity entity) {
        return entity.getPersistentData().getBoolean(NO_PLUNDER_KEY);
    }

    /** Summoner-owned clones that are not trial clones. */
    private boolean isPlayerOwnedClone() {
        return !isTrialClone() && getSummonerId() != null;
    }

    /**
     * Binds this clone to its online summoner as a Tensura subordinate and clears its target.
     */
    private void syncSubordinateOwnerFromSummoner() {
        // Returns early for trial clones, clones without a summoner and client-side levels. If the
        // summoner is offline, the clone stays unbound here.
        if (!isPlayerOwnedClone() || !(level() instanceof ServerLevel server)) {
            return;
        }
        Player owner = server.getPlayerByUUID(getSummonerId());
        if (owner != null) {
            DragonCloneSpawnHelper.applyTensuraSubordinateOwner(owner, this);
            // Clearing the target after binding drops any target the clone held before it had an
            // owner.
            SubordinateHelper.removeTarget(this);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !isPlayerOwnedClone()) {
            return;
        }
        // These three steps run only on the server and only for player-owned clones.
        tickDragonBondLifetime();
        tickProtectOwner();
        tickSubordinateMovement();
    }

    private void tickDragonBondLifetime() {
        CompoundTag tag = getPersistentData();
        if (!tag.getBoolean(DRAGON_BOND_SUMMON_KEY)) {
            return;
        }
        long expireAt = tag.getLong(DRAGON_BOND_EXPIRE_AT_KEY);
        // Example: expireAt 24000 discards the clone on the first tick where game time is at least
        // 24000. An expireAt of 0 never matches.
        if (expireAt > 0L && level().getGameTime() >= expireAt) {
            discard();
        }
    }

    private void tickSubordinateMovement() {
        if (this.isOrderedToSit()) {
            this.getNavigation().stop();
            this.setTarget((LivingEntity)null);
            // A sitting clone stops its path, drops its target and loses all horizontal motion.
            // Vertical speed is multiplied by 0.85 each tick, so a falling clone slows down
            // instead of freezing mid-air.
            this.setDeltaMovement(0.0, this.getDeltaMovement().y * 0.85, 0.0);
        } else {
            LivingEntity owner = SubordinateHelper.getSubordinateOwner(this);
            if (owner != null && !this.isWandering()) {
                double dist = (double)this.distanceTo(owner);
                // Between 6 and 14 blocks the current path is left alone, which gives a band in
                // between. For example, at 20 blocks the clone starts a path at speed 1.0, and at
                // 4 blocks it stops.
                if (dist > 14.0) {
                    this.getNavigation().moveTo(owner, 1.0);
                } else if (dist < 6.0) {
                    this.getNavigation().stop();
                }

            }
        }
    }

    private void tickProtectOwner() {
        if (this.isOrderedToSit()) {
            return;
        }
        LivingEntity owner = SubordinateHelper.getSubordinateOwner(this);
        if (owner == null || !owner.isAlive()) {
            return;
        }
        // Prefers the mob that last hurt the owner. If there is none, it falls back to the living
        // entity behind the owner's last damage source.
        LivingEntity aggressor = owner.getLastHurtByMob();
        if (aggressor == null && owner.getLastDamageSource() != null && owner.getLastDamageSource().getEntity() instanceof LivingEntity living) {
            aggressor = living;
        }
        if (aggressor == null || !aggressor.isAlive()) {
            return;
        }
        // The clone never turns on itself, the owner or the owner's allies. It also skips entities
        // that SubordinateHelper links to the owner in either direction.
        if (aggressor == this || aggressor == owner || aggressor.isAlliedTo(owner)) {
            return;
        }
        if (SubordinateHelper.isSubordinate(owner, aggressor) || SubordinateHelper.isSubordinate(aggressor, owner)) {
            return;
        }
        // The aggressor replaces only a missing, dead or owner-friendly target, so an ongoing
        // fight is not interrupted.
        if (this.getTarget() == null || !this.getTarget().isAlive() || this.getTarget() == owner || this.getTarget().isAlliedTo(owner)) {
            this.setTarget(aggressor);
        }
    }

    /**
     * Owning players cycle the clone's commands; everyone else gets the default interaction.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isPlayerOwnedClone() && SubordinateHelper.isSubordinate(player, this)) {
            cycleCommands(this, player);
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the parent
            // interaction never runs for the owner.
            return InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The summoner and attackers that SubordinateHelper reports as owning this clone are
        // refused before the parent runs, so their hits deal no damage.
        if (isPlayerOwnedClone() && source.getEntity() instanceof LivingEntity attacker) {
            UUID summoner = getSummonerId();
            if (summoner != null && summoner.equals(attacker.getUUID())) {
                return false;
            }
            if (SubordinateHelper.isSubordinate(attacker, this)) {
                return false;
            }
        }
        boolean hurt = super.hurt(source, amount);
        if (hurt && isPlayerOwnedClone() && source.getEntity() instanceof LivingEntity attacker) {
            UUID summoner = getSummonerId();
            if (summoner != null && summoner.equals(attacker.getUUID())) {
                this.setTarget(null);
            } else if (SubordinateHelper.isSubordinate(attacker, this)) {
                this.setTarget(null);
            }
        }
        return hurt;
    }

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        // For a player-owned clone, the summoner and any player that owns it as a subordinate are
        // never chosen as targets. Other players go to the parent rule.
        if (isPlayerOwnedClone()) {
            UUID summoner = getSummonerId();
            if (summoner != null && summoner.equals(player.getUUID())) {
                return false;
            }
            if (SubordinateHelper.isSubordinate(player, this)) {
                return false;
            }
        }
        return super.shouldTargetPlayer(player);
    }

    @Override
    protected boolean usesTensuraMobilityAssist() {
        // A sitting clone gets no mobility assist, whatever the parent allows.
        return !this.isOrderedToSit() && super.usesTensuraMobilityAssist();
    }
}
