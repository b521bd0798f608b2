/*
 * Runs a flying, tameable boss angel whose form, skills, EP and behaviour come from a subclass's
 * definition. Each server tick first runs a one-time bootstrap, guarded by a persistent flag, that
 * sets the name, health, weapon and EP and grants skills. After that, the tick applies any queued
 * transform, enforces ownership rules and runs the angel AI. Every 100 ticks it refreshes the
 * default name and tries to ascend, then runs mobility assist and flight. Ascension and queued
 * transforms replace this entity with a new form built from its saved data, clearing the bootstrap
 * flag so the new form bootstraps again and carrying a kept name through persistent data.
 * Targeting combines goal priorities, a friendly filter in setTarget and isAlliedTo, and a
 * behaviour string of hostile, holy, demonic or neutral.
 */
package com.github.ixrotro.trnightmare.entity.angel;

import com.github.ixrotro.trnightmare.ability.skill.unique.triskelion.TriskelionGrace;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossCombatTraits;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossMobilityAssist;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientFlightAssist;

import dev.architectury.registry.registries.Registrar;
import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.entity.template.subclass.ISpiritual;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.handler.AttributeHandler;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base for the angel line entities: flying, Tensura-tameable sentient bosses with definition-driven
 * skills, EP, behaviour-based targeting and ascension into the next form.
 */
public abstract class AbstractAngelLineEntity extends PlayerLikeEntity implements INameEvolution, ISpiritual,
        ISubordinate {

    /**
     * Persistent-data key that bootstrap sets to the current game time plus 240 ticks.
     */
    public static final String SPAWN_PARTICLE_GUARD_UNTIL = "nightmareutils_spawn_particle_guard_until";
    /**
     * Persistent flag set after the first server tick's bootstrap; transformInto removes it from
     * the new form so that form bootstraps again.
     */
    private static final String INIT_TAG = "trnightmare_sentient_boss_init";
    private static final String VARIANT_TAG = "trnightmare_angel_variant";
    /**
     * Persistent-data key for a name kept across forms; bootstrap and refreshDefaultName prefer it
     * over the definition's display name.
     */
    private static final String KEPT_NAME_TAG = "trnightmare_angel_kept_name";

    /** EP required to ascend into the next form without an awakened owner. */
    private static final double ASCENSION_EP = 2_000_000.0D;

    /**
     * Names treated as auto-assigned: transformInto never carries one of these to the next form,
     * and refreshDefaultName replaces one of these when it differs from the wanted name.
     */
    private static final Set<String> DEFAULT_NAMES = Set.of(
            "Lesser Angel", "Greater Angel", "Arch Angel", "Cherub",
            "Lesser Fallen", "Greater Fallen", "Arch Fallen",
            "Fallen Lesser Angel", "Fallen Greater Angel", "Fallen Arch Angel", "Fallen Cherub",
            "Lesser Phantom", "Greater Phantom", "Arch Phantom", "Phantom",
            "Soldier", "General", "Staff Officer");

    /**
     * Synced variant index, defined as 0 in defineSynchedData and persisted under VARIANT_TAG.
     */
    private static final EntityDataAccessor<Integer> VARIANT = SynchedEntityData.defineId(
            AbstractAngelLineEntity.class, EntityDataSerializers.INT);

    /**
     * Flying navigation that may float on water; because this does not return a
     * GroundPathNavigation, the door setting in the constructor only takes effect if a subclass
     * also overrides this.
     */
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanFloat(true);
        return nav;
    }

    /**
     * Called once all skills are granted during bootstrap; enables no-gravity flight.
     */
    protected void afterSkillBootstrap() {
        this.setNoGravity(true);
    }

    public int getVariantId() {
        return this.entityData.get(VARIANT);
    }

    public void setVariantId(int variantId) {
        this.entityData.set(VARIANT, variantId);
    }

    @Override
    public List<EquipmentSlot> getAvailableSlots() {
        return List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
    }

    @Override
    public int getChestSlots() {
        return 18;
    }

    @Override
    public int getMenuRenderSize() {
        return 15;
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel pLevel, AgeableMob pOtherParent) {
        return null;
    }

    @Override
    public boolean isFood(ItemStack pStack) {
        // Only items in the spirit food tag count as food; applyFoodHeal then restores a fixed 5
        // health and calls ate().
        return pStack.is(TensuraItemTags.SPIRIT_FOOD);
    }

    /**
     * Only the owner of a tamed angel gets past the guard; golem interactions are tried first,
     * then the inventory. If neither consumes the action, it still returns success, so the owner's
     * click is consumed instead of passed on.
     */
    @Override
    public InteractionResult handleCommanding(Player player, InteractionHand hand, ItemStack stack) {
        if (!this.isTame() || !this.isOwnedBy(player)) {
            return InteractionResult.PASS;
        }
        InteractionResult golemInteraction = getGolemInteraction(player, hand, this);
        if (golemInteraction.consumesAction()) {
            return golemInteraction;
        }
        InteractionResult interaction = getInventoryInteraction(player, hand);
        if (interaction.consumesAction()) {
            return interaction;
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor pLevel, MobSpawnType pSpawnReason) {
        return super.checkSpawnRules(pLevel, pSpawnReason);
    }

    @Override
    public void applyFoodHeal(ItemStack stack, Player player, InteractionHand hand) {
        this.heal(5.0F);
        this.ate();
    }

    protected AbstractAngelLineEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        // Flying move control with a max turn of 10 degrees that does not hover in place, matching
        // the no-gravity flight toggled in tickFlightState.
        this.moveControl = new FlyingMoveControl(this, 10, false);
        if (useGroundDoorNavigation() && this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt(VARIANT_TAG, this.getVariantId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The key is checked first so saves without it keep the synced default of 0.
        if (tag.contains(VARIANT_TAG)) {
            this.setVariantId(tag.getInt(VARIANT_TAG));
        }
    }

    /** Whether ground navigation, if used, is allowed to open doors. */
    protected boolean useGroundDoorNavigation() {
        return false;
    }

    /** This angel's boss definition (form, skills, EP, behaviour). */
    protected abstract SentientBossDefinition definition();

    /** Public view of this form's static definition. */
    public final SentientBossDefinition publicDefinition() {
        return this.definition();
    }

    /** Texture path within the {@code trnightmare} namespace. */
    protected abstract String texturePathUnderHumanoids();

    /** Resolved skin texture for this angel. */
    public ResourceLocation sentientAngelTexture() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                texturePathUnderHumanoids());
    }

    /** Skin line selector; defaults to {@code normal}. */
    public String skinLine() {
        return "normal";
    }

    /**
     * Shared attribute builder for subclasses: mob defaults plus the given health, armor, speed,
     * attack and follow range.
     */
    protected static AttributeSupplier.Builder baseAttributes(double hp, double armor, double attack, double speed,
            double follow) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, hp)
                .add(Attributes.ARMOR, armor)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, attack)
                .add(Attributes.FOLLOW_RANGE, follow);
    }

    @Override
    public void tick() {
        super.tick();
        // All logic below is server-only; the client just runs the inherited tick.
        if (this.level().isClientSide()) {
            return;
        }
        var data = this.getPersistentData();
        // Bootstrap runs on the first server tick, not in the constructor, and the flag lives in
        // persistent data so reloading a saved angel does not bootstrap it again.
        if (!data.getBoolean(INIT_TAG)) {
            bootstrap();
            data.putBoolean(INIT_TAG, true);
        }
        // The transform is cleared before it runs so it is applied only once. The tick returns
        // right after because transformInto discards this entity.
        if (this.pendingTransform != null) {
            Transform transform = this.pendingTransform;
            this.pendingTransform = null;
            transformInto(transform.type(), transform.name(), transform.owner());
            return;
        }
        enforceExistenceRules(definition().charmableByEpRule());
        AngelAi.tick(this);
        // Every 100 ticks (five seconds) the name is checked and ascension is tried; a successful
        // ascension discards this entity, so the rest of the tick is skipped.
        if (this.tickCount % 100 == 0) {
            refreshDefaultName();
            if (tryAscend()) {
                return;
            }
        }
        tickSentientAngelExtras();
        tickFlightState();
    }

    /**
     * Per-tick extras; by default runs the Tensura mobility-skill assist against the current target.
     */
    protected void tickSentientAngelExtras() {
        // Skipped when a subclass opts out or there is no target; the assist receives the ids of
        // skills this angel has learned.
        if (!usesTensuraMobilityAssist()) {
            return;
        }
        LivingEntity target = this.getTarget();
        if (target != null) {
            SentientBossMobilityAssist.tick(this, target, knownSkillIds());
        }
    }

    /**
     * Whether learned Tensura skills are used for mobility assist while chasing a target.
     */
    protected boolean usesTensuraMobilityAssist() {
        return true;
    }

    /**
     * Decides flight toward a live, non-allied target. Example: a target 13 blocks away gives 169
     * > 144, so it flies; a target 1.0 higher that is airborne passes the 0.75 check. Once already
     * flying off the ground, it stays up for any rise above 0.35 or an airborne target, which
     * keeps it from toggling at the edges.
     */
    protected boolean shouldUseFlightForTarget(@Nullable LivingEntity target) {
        if (target == null || target == this || !target.isAlive() || this.isAlliedTo(target)) {
            return false;
        }

        double distanceSq = this.distanceToSqr(target);
        double dy = target.getEyeY() - this.getEyeY();
        boolean targetAirborne = SentientFlightAssist.isAirborneAnchor(this, target);

        // Fly to cover distance, climb to higher targets, or keep pace with airborne targets.
        if (distanceSq > 12.0D * 12.0D) {
            return true;
        }
        if (dy > 2.35D) {
            return true;
        }
        if (targetAirborne && dy > 0.75D) {
            return true;
        }
        // Once airborne, stay airborne while the anchor is still above or in the air.
        return this.isNoGravity() && !this.onGround() && (dy > 0.35D || targetAirborne);
    }

    /**
     * Same thresholds as shouldUseFlightForTarget, but spectators are excluded instead of allies.
     * The stay-airborne clause needs the owner to be more than 0.35 higher; an airborne owner
     * alone does not keep the angel up.
     */
    protected boolean shouldUseFlightForOwner(@Nullable LivingEntity owner) {
        if (owner == null || owner == this || !owner.isAlive() || owner.isSpectator()) {
            return false;
        }

        double distanceSq = this.distanceToSqr(owner);
        double dy = owner.getEyeY() - this.getEyeY();
        boolean ownerAirborne = SentientFlightAssist.isAirborneAnchor(this, owner);

        // Airborne or distant owners are followed by flight, like combat targets.
        if (distanceSq > 12.0D * 12.0D) {
            return true;
        }
        if (dy > 2.35D) {
            return true;
        }
        if (ownerAirborne && dy > 0.75D) {
            return true;
        }
        return this.isNoGravity() && !this.onGround() && dy > 0.35D;
    }

    /**
     * Ticks left before the next path request; counts down in repath.
     */
    private int repathCooldown;

    /**
     * Path requests are throttled: after a found path the wait is 10 plus the low two id bits,
     * after a failed one 40 plus the low three. Example: id 13 gives 13&3=1, so 11 ticks, or
     * 13&7=5, so 45 ticks. This spreads angels across ticks.
     */
    private void repath(double x, double y, double z, double speed) {
        if (this.repathCooldown > 0) {
            this.repathCooldown--;
            return;
        }
        boolean found = this.getNavigation().moveTo(x, y, z, speed);
        this.repathCooldown = found ? 10 + (this.getId() & 3) : 40 + (this.getId() & 7);
    }

    private void steerFlightToward(LivingEntity anchor, double speed) {
        if (anchor == null || !anchor.isAlive()) {
            return;
        }
        // The move control gets the target directly each tick, while repath updates the navigation
        // only when the cooldown allows.
        double desiredY = SentientFlightAssist.resolveFlightY(this, anchor);
        this.moveControl.setWantedPosition(anchor.getX(), desiredY, anchor.getZ(), speed);
        this.repath(anchor.getX(), desiredY, anchor.getZ(), speed);
        this.getLookControl().setLookAt(anchor, 30.0F, 30.0F);
    }

    /**
     * Glides toward a ground spot near the anchor so flyers land instead of stalling mid-air.
     */
    private void steerTowardLanding(@Nullable LivingEntity anchor, double speed) {
        // The anchor may be null here when there is neither a target nor an owner.
        Vec3 landing = SentientFlightAssist.resolveLandingPosition(this, anchor);
        this.moveControl.setWantedPosition(landing.x, landing.y, landing.z, speed);
        this.repath(landing.x, landing.y, landing.z, speed);
        // Until close enough to land, horizontal speed is damped by 0.92 each tick and vertical
        // speed drops 0.08, floored at -0.35. Example: y 0.0 becomes -0.08, and y -0.30 is clamped
        // to -0.35.
        if (!SentientFlightAssist.isCloseEnoughToLand(this, landing)) {
            Vec3 velocity = this.getDeltaMovement();
            this.setDeltaMovement(velocity.x * 0.92D, Math.max(velocity.y - 0.08D, -0.35D), velocity.z * 0.92D);
        }
        // Fall distance is reset every tick during the glide so touching down deals no fall
        // damage.
        this.fallDistance = 0.0F;
    }

    /**
     * Keeps angels airborne while chasing hostiles or following their owner; glides to the ground near
     * the anchor once pursuit/follow ends.
     */
    private void tickFlightState() {
        LivingEntity target = this.getTarget();
        // When the behaviour helper blocks following, the owner is ignored entirely, both for
        // flying and as the landing anchor.
        LivingEntity owner = SentientAiBehaviorHelper.blocksOwnerFollow(this)
                ? null
                : OwnershipCompatHelper.resolveStrongestEffectiveOwner(this);

        // A valid target takes precedence and is chased at 1.05; the owner is followed at 0.95
        // only when no valid target is present.
        boolean shouldFly = shouldUseFlightForTarget(target) || shouldUseFlightForOwner(owner);
        if (shouldFly) {
            if (!this.isNoGravity()) {
                this.setNoGravity(true);
            }
            this.fallDistance = 0.0F;
            if (target != null && target != this && target.isAlive() && !this.isAlliedTo(target)) {
                steerFlightToward(target, 1.05D);
            } else if (owner != null && owner != this && owner.isAlive() && !owner.isSpectator()) {
                steerFlightToward(owner, 0.95D);
            }
            return;
        }

        // The landing anchor is the valid target if any, else the owner, which may be null.
        LivingEntity landingAnchor = (target != null && target != this && target.isAlive() && !this.isAlliedTo(target))
                ? target
                : owner;
        // In the air, gravity is switched back on and the angel glides down near the anchor; on
        // the ground, gravity is simply restored.
        if (!this.onGround()) {
            if (this.isNoGravity()) {
                this.setNoGravity(false);
            }
            steerTowardLanding(landingAnchor, 0.95D);
            return;
        }

        if (this.isNoGravity()) {
            this.setNoGravity(false);
        }
    }

    /**
     * Collects registry ids of learned skills, skipping any skill the registry returns no id for.
     */
    private Set<ResourceLocation> knownSkillIds() {
        Set<ResourceLocation> ids = new HashSet<>();
        Registrar<ManasSkill> reg = SkillAPI.getSkillRegistry();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            ResourceLocation id = reg.getId(instance.getSkill());
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only angels whose behaviour resolves to neutral retaliate here, and only on a successful
        // server-side hit. The gates match the HurtByTargetGoal override: not staying, and not
        // owned with behaviour code 1. setTarget still refuses friendly attackers.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !this.level().isClientSide()
                && "neutral".equals(this.resolveBehavior())
                && source.getEntity() instanceof LivingEntity attacker
                && !AngelAi.isStaying(this)
                && !(AngelAi.hasOwner(this) && AngelAi.behaviour(this) == 1)
                && AngelAi.isValidEnemy(this, attacker)) {
            this.setTarget(attacker);
        }
        return hurt;
    }

    /**
     * Also treats entities that {@link AngelAi} considers friendly as allies (server side).
     */
    @Override
    public boolean isAlliedTo(Entity entity) {
        // Client side only the inherited alliance check applies, because the AngelAi friendliness
        // check runs server-side only.
        if (super.isAlliedTo(entity)) {
            return true;
        }
        return !this.level().isClientSide()
                && entity instanceof LivingEntity living
                && AngelAi.isFriendly(this, living);
    }

    /**
     * Refuses friendly targets, whichever path tries to set them.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Null always passes, so a target can always be cleared.
        if (target != null && !this.level().isClientSide() && AngelAi.isFriendly(this, target)) {
            return;
        }
        super.setTarget(target);
    }

    /**
     * Only entities in the angel package use {@code AngelFollowOwnerGoal}.
     */
    protected boolean shouldUseOwnerFollowGoal() {
        // A subclass outside this package gets no owner-follow goal unless it overrides this.
        return this.getClass().getPackageName().startsWith("com.github.ixrotro.trnightmare.entity.angel");
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Goals with lower numbers take precedence; regroup outranks melee, which outranks
        // following the owner and strolling.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new AngelAi.RegroupGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15D, false));
        if (shouldUseOwnerFollowGoal()) {
            this.goalSelector.addGoal(3, new AngelFollowOwnerGoal(this, 1.05D, 2.5F, 24.0F));
        }
        this.goalSelector.addGoal(4, new AngelAi.LeashedStrollGoal(this, 1.0D, 16.0D));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Vanilla retaliation, blocked while staying or while owned with behaviour code 1, the
        // same gates as in hurt.
        this.targetSelector.addGoal(0, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                if (AngelAi.isStaying(AbstractAngelLineEntity.this)) {
                    return false;
                }
                if (AngelAi.hasOwner(AbstractAngelLineEntity.this)
                        && AngelAi.behaviour(AbstractAngelLineEntity.this) == 1) {
                    return false;
                }
                return super.canUse();
            }
        });
        this.targetSelector.addGoal(1, new AngelAi.DefendOwnerGoal(this));
        this.targetSelector.addGoal(2, new AngelAi.AssistOwnerGoal(this));
        // Definition faction only auto-engages while no owner is set, or while explicitly aggressive.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                living -> living instanceof Player player && shouldTargetPlayer(player)));
        this.targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                living -> living instanceof Mob mob && shouldTargetMob(mob)));
    }

    /**
     * Unowned angels always use definition targeting; owned ones only when not staying and with
     * behaviour code 2.
     */
    private boolean ownerAllowsDefinitionTargeting() {
        if (!AngelAi.hasOwner(this)) {
            return true;
        }
        return !AngelAi.isStaying(this) && AngelAi.behaviour(this) == 2;
    }

    /**
     * Nameable unless tamed by a non-player.
     */
    @Override
    public boolean canBeNamed(Player player) {
        return !this.isTamedByNonPlayer();
    }

    @Override
    public int getMaxEvolutionState() {
        return 2;
    }

    /** Skill ids granted at bootstrap. */
    protected ArrayList<String> skillIdsForGrant() {
        // A fresh copy, so bootstrap can append the sentient ids without changing the definition's
        // list.
        return new ArrayList<>(definition().skillIds());
    }

    /**
     * Runs once per form. The kept name overrides the display name, health is set to max,
     * spiritual health is set only when positive, and a weapon is set only for a non-blank id. EP
     * is applied before skills are granted. The sentient skill is always added, plus disintegrate
     * when the definition asks. Drop chances are zeroed for every slot, and afterSkillBootstrap
     * runs last.
     */
    private void bootstrap() {
        SentientBossDefinition def = definition();
        this.setCustomName(Component.literal(def.displayName()));
        if (this.getPersistentData().contains(KEPT_NAME_TAG)) {
            this.setCustomName(Component.literal(this.getPersistentData().getString(KEPT_NAME_TAG)));
        }
        this.setCustomNameVisible(true);
        this.setHealth(this.getMaxHealth());

        AttributeInstance maxSpirit = this.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (maxSpirit != null && def.spiritualHealth() > 0) {
            maxSpirit.setBaseValue(def.spiritualHealth());
        }

        if (def.weaponItemId() != null && !def.weaponItemId().isBlank()) {
            trySetWeapon(def.weaponItemId());
        }

        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        profile.behavior = def.behavior();

        ArrayList<String> ids = skillIdsForGrant();
        ids.add("nightmareutils:sentient");
        if (def.sentientDisintegrate()) {
            ids.add("nightmareutils:sentientdisintegrate");
        }
        profile.skillIds = ids;
        profile.skillNameTokens = new ArrayList<>(def.skillNameTokens());

        // Null ranges, or a subclass that declines, leave Tensura's default EP alone.
        double[] energy = energyRanges();
        if (energy != null && appliesDefinitionEpOnBootstrap()) {
            applyEnergy(energy);
        }

        SentientBossSkillBootstrap.grantAndToggleAll(this, profile);
        SentientBossCombatTraits.applyMathematicianStyleDegradation(this);

        // 20 ticks times 12 gives a guard lasting 240 ticks.
        this.getPersistentData().putLong(SPAWN_PARTICLE_GUARD_UNTIL, this.level().getGameTime() + 20L * 12L);

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.setDropChance(slot, 0.0F);
        }
        afterSkillBootstrap();
    }

    /** Whether the definition's EP ranges are applied on bootstrap. */
    protected boolean appliesDefinitionEpOnBootstrap() {
        return true;
    }

    /** Whether existing temporary owner / summoner are kept even when the form is not charmable. */
    protected boolean preservesTensuraOwnership() {
        return false;
    }

    /** The next form this one ascends into, or null at the top of the line. */
    @Nullable
    protected EntityType<? extends AbstractAngelLineEntity> ascension() {
        return null;
    }

    /** Energy ranges, or null to leave the Tensura default untouched. */
    @Nullable
    protected double[] energyRanges() {
        // Order is min magicule, max magicule, min aura, max aura; both pairs reuse the
        // definition's min and max EP.
        SentientBossDefinition def = definition();
        return def.shouldApplyEp()
                ? new double[]{def.minEp(), def.maxEp(), def.minEp(), def.maxEp()}
                : null;
    }

    /**
     * Deferred: the next server tick consumes it before anything else runs.
     */
    protected void queueTransform(EntityType<? extends AbstractAngelLineEntity> type, @Nullable String name,
            @Nullable Player owner) {
        this.pendingTransform = new Transform(type, name, owner);
    }

    /** Advances to the next form once the EP threshold is reached or the owner is awakened. */
    private boolean tryAscend() {
        // No next form, a non-server level or a dead entity means no ascension. Example: an angel
        // with 1,500,000 EP and an ordinary or missing owner stays, while the same angel owned by
        // a True Hero or True Demon Lord ascends.
        EntityType<? extends AbstractAngelLineEntity> type = ascension();
        if (type == null || !(this.level() instanceof ServerLevel) || !this.isAlive()) {
            return false;
        }
        LivingEntity owner = AngelAi.owner(this);
        IExistence ownerExistence = owner == null ? null : TensuraStorages.getExistenceFrom(owner);
        boolean awakenedOwner = ownerExistence != null
                && (ownerExistence.isTrueDemonLord() || ownerExistence.isTrueHero());
        // Awakened owners (True Hero/Demon Lord) uplift at any EP; ordinary ones need the EP floor.
        if (!awakenedOwner && TensuraStorages.getExistenceFrom(this).getEP() < ASCENSION_EP) {
            return false;
        }
        return transformInto(type, null, null);
    }

    /**
     * Replaces this entity with the given angel form, carrying over saved data and a custom name,
     * and reapplies the new form's base attributes and existence.
     */
    private boolean transformInto(EntityType<? extends AbstractAngelLineEntity> type, @Nullable String name,
            @Nullable Player owner) {
        if (!(this.level() instanceof ServerLevel level) || !this.isAlive()) {
            return false;
        }
        // The type's factory may return null, in which case nothing changes.
        AbstractAngelLineEntity next = type.create(level);
        if (next == null) {
            return false;
        }

        String kept = name;
        Component current = this.getCustomName();
        // An explicit name wins. Otherwise the current custom name is kept only if it is not a
        // default, so a player-given name carries over but "Lesser Angel" does not.
        if ((kept == null || kept.isBlank()) && current != null && !DEFAULT_NAMES.contains(current.getString())) {
            kept = current.getString();
        }

        // Saved before discarding, so the old entity is removed before the new one, which loads
        // the same saved UUID, is added.
        CompoundTag tag = this.saveWithoutId(new CompoundTag());
        this.discard();

        next.load(tag);
        // Clearing INIT_TAG makes the new form bootstrap on its first tick; KEPT_NAME_TAG is
        // cleared and then rewritten only with the name chosen above.
        next.getPersistentData().remove(INIT_TAG);
        next.getPersistentData().remove(KEPT_NAME_TAG);
        if (kept != null && !kept.isBlank()) {
            next.getPersistentData().putString(KEPT_NAME_TAG, kept);
        }

        // Spawn finalisation uses the conversion reason. The new type's base attributes are
        // applied after adding, and health is then reset to the new maximum.
        next.finalizeSpawn(level, level.getCurrentDifficultyAt(next.blockPosition()), MobSpawnType.CONVERSION, null);
        level.addFreshEntity(next);
        RaceHelper.applyBaseAttribute(type, next);
        next.setHealth(next.getMaxHealth());

        IExistence existence = TensuraStorages.getExistenceFrom(next);
        AttributeHandler.updateEntityExistence(next, level, existence);
        // The existence name and permanent owner change only when passed explicitly, as a queued
        // transform can do; ascension passes neither.
        if (name != null && !name.isBlank()) {
            existence.setName(name);
        }
        if (owner != null) {
            existence.setPermanentOwner(owner.getUUID());
        }
        existence.markDirty();
        return true;
    }

    /** Keep a name across ascension into the next angel form; it is re-applied on bootstrap. */
    protected void keepName(String name) {
        if (name == null || name.isBlank()) {
            return;
        }
        this.getPersistentData().putString(KEPT_NAME_TAG, name);
        this.setCustomName(Component.literal(name));
    }

    /** Replaces a missing or stale default name with the kept name or this form's display name. */
    private void refreshDefaultName() {
        // Example: with no kept name and a display name of "Greater Angel", a current "Lesser
        // Angel" is replaced, "Greater Angel" is left as is, a player-given name is never touched,
        // and a missing name is always set.
        Component current = this.getCustomName();
        var data = this.getPersistentData();
        String wanted = data.contains(KEPT_NAME_TAG) ? data.getString(KEPT_NAME_TAG) : definition().displayName();
        if (current == null || (DEFAULT_NAMES.contains(current.getString()) && !current.getString().equals(wanted))) {
            this.setCustomName(Component.literal(wanted));
            this.setCustomNameVisible(true);
        }
    }

    /**
     * Each pool is uniform in its range, with a negative span treated as zero, and is raised to
     * the entity's base maximum. Example: min 1000, max 3000 and a roll of 0.5 give 2000, kept if
     * the base is lower. Max EP and current EP are both set to magicule plus aura.
     */
    private void applyEnergy(double[] ranges) {
        double minMagicule = ranges[0];
        double maxMagicule = ranges[1];
        double minAura = ranges[2];
        double maxAura = ranges[3];

        double magicule = minMagicule + this.getRandom().nextDouble() * Math.max(0, maxMagicule - minMagicule);
        magicule = Math.max(magicule, EnergyHelper.getBaseMaxMagicule(this));
        double aura = minAura + this.getRandom().nextDouble() * Math.max(0, maxAura - minAura);
        aura = Math.max(aura, EnergyHelper.getBaseMaxAura(this));

        EnergyHelper.setBaseMaxEP(this, magicule + aura);
        EnergyHelper.setMaxMagicule(this, magicule);
        EnergyHelper.setMaxAura(this, aura);

        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setEP(magicule + aura);
        existence.setMagicule(magicule);
        existence.setAura(aura);
        existence.markDirty();
        this.getPersistentData().putBoolean("applied", true);
    }

    /**
     * Unparseable ids and ids the item registry resolves to air leave the main hand unchanged.
     */
    private void trySetWeapon(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == Items.AIR) {
            return;
        }
        this.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    /**
     * Any exception here is swallowed, so existence storage problems never interrupt the tick.
     */
    private void enforceExistenceRules(boolean charmable) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            boolean dirty = false;
            // Non-charmable forms drop temporary owners and summoners unless ownership is preserved;
            // unowned angels are kept nameable.
            if (!charmable && !this.preservesTensuraOwnership()
                    && (existence.getTemporaryOwner() != null || existence.getSummoner() != null)) {
                existence.setTemporaryOwner(null);
                existence.setSummoner(null);
                dirty = true;
            }
            // Angels without a permanent owner are forced back to nameable.
            if (existence.getPermanentOwner() == null && !existence.isNameable()) {
                existence.setNameable(true);
                dirty = true;
            }
            if (dirty) {
                existence.markDirty();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null or blank behaviour means neutral; any other value is lower-cased and trimmed before
     * comparison.
     */
    private String resolveBehavior() {
        String b = definition().behavior();
        return b == null || b.isBlank() ? "neutral" : b.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Checks run in order: alive, Triskelion exemption, owner permission and valid enemy, then
     * behaviour. Hostile targets any remaining player, holy only majin players, and demonic only
     * non-majin players.
     */
    protected boolean shouldTargetPlayer(Player player) {
        if (player == null || !player.isAlive()) {
            return false;
        }
        // Triskelion Grace bearers are spared unless they were the last to hurt this angel.
        if (this.getLastHurtByMob() != player && TriskelionGrace.isBearer(player)) {
            return false;
        }
        if (!ownerAllowsDefinitionTargeting() || !AngelAi.isValidEnemy(this, player)) {
            return false;
        }
        String behavior = resolveBehavior();
        if ("hostile".equals(behavior)) {
            return true;
        }
        if ("holy".equals(behavior)) {
            return isMajin(player);
        }
        if ("demonic".equals(behavior)) {
            return !isMajin(player);
        }
        // neutral: no proactive player aggro (retaliation is handled in hurt)
        return false;
    }

    /**
     * Like shouldTargetPlayer without the Triskelion check; hostile angels skip every
     * PlayerLikeEntity, which includes other angels.
     */
    protected boolean shouldTargetMob(Mob mob) {
        if (mob == null || mob == this || !mob.isAlive()) {
            return false;
        }
        if (!ownerAllowsDefinitionTargeting() || !AngelAi.isValidEnemy(this, mob)) {
            return false;
        }
        String behavior = resolveBehavior();
        if ("hostile".equals(behavior)) {
            return !(mob instanceof PlayerLikeEntity);
        }
        if ("holy".equals(behavior)) {
            return isMajin(mob);
        }
        if ("demonic".equals(behavior)) {
            return !isMajin(mob);
        }
        return false;
    }

    /**
     * Reads the race reflectively. It first matches "majin" in the race instance's string form,
     * then in the string form of that instance's own getRace result. Any reflection failure gives
     * false, so if the race API cannot be reached nothing counts as majin: holy angels then target
     * no one and demonic ones target everyone.
     */
    private boolean isMajin(LivingEntity entity) {
        try {
            Class<?> raceApi = Class.forName("io.github.manasmods.manascore.race.api.RaceAPI");
            Object storage = raceApi.getMethod("getRaceFrom", LivingEntity.class).invoke(null, entity);
            Optional<?> raceOptional = (Optional<?>) storage.getClass().getMethod("getRace").invoke(storage);
            if (raceOptional.isEmpty()) {
                return false;
            }
            Object raceInstance = raceOptional.get();
            String idLike = String.valueOf(raceInstance).toLowerCase(Locale.ROOT);
            if (idLike.contains("majin")) {
                return true;
            }
            try {
                Object raceValue = raceInstance.getClass().getMethod("getRace").invoke(raceInstance);
                if (raceValue == null) {
                    return false;
                }
                return String.valueOf(raceValue).toLowerCase(Locale.ROOT).contains("majin");
            } catch (Throwable ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Angels use the vanilla player breath, hurt and death sounds.
        return SoundEvents.PLAYER_BREATH;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }

    /**
     * A queued form change: the target type plus an optional explicit name and permanent owner.
     */
    private record Transform(EntityType<? extends AbstractAngelLineEntity> type, @Nullable String name, @Nullable Player owner) {
    }

    /**
     * Set by queueTransform and cleared by tick just before transformInto runs.
     */
    @Nullable
    private Transform pendingTransform;
}
