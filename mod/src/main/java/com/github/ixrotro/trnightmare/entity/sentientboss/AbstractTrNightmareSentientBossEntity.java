/*
 * Server-side base for player-like boss mobs that carry a boss bar, a skill loadout and
 * ownership-aware targeting. Each server tick first runs one-time setup and the signature-skill
 * grant, each guarded by a persistent-data flag. It then clears ownership data, refreshes the boss
 * bar and drops stale grudges or invalid targets. After that it hands control to the shared AI
 * helper, subclass extras, mobility settling, the signature-spell caster and a random fallback
 * autocast, in that order. Every targeting decision runs through shouldTargetLiving,
 * shouldTargetPlayer and shouldTargetMob, which consult the tick-cached effective owners,
 * ownedTargetDecision, grudges and the definition's behavior string, while threat scoring can swap
 * the current target for a stronger candidate.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueDragonBlessingsTag;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FollowAskOwnerGoal;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import dev.architectury.registry.registries.Registrar;
import dev.shadowako.nightmareutils.api.EntitySkillUsePolicy;
import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;
import dev.shadowako.nightmareutils.integration.ReflectiveManascoreMobSkillAdapter;
import dev.shadowako.nightmareutils.service.SentientSkillService;
import dev.shadowako.nightmareutils.service.SkillUseChatLogService;
import dev.shadowako.nightmareutils.service.ownership.OwnershipTreeService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Concrete bosses supply definition() and texturePathUnderHumanoids() and may override the
 * protected hooks below. The constructor already calls definition() and useGroundDoorNavigation(),
 * before a subclass's own field initializers have run, so those two must not rely on subclass
 * instance fields.
 */
public abstract class AbstractTrNightmareSentientBossEntity extends PlayerLikeEntity implements ISubordinate {
    /**
     * Persistent-data key holding a game time. Bootstrap sets it 240 ticks ahead, and the fallback
     * autocast and the AI trace both compare it with the current game time.
     */
    public static final String SPAWN_PARTICLE_GUARD_UNTIL = "nightmareutils_spawn_particle_guard_until";
    /**
     * Set to true right after bootstrap() returns. If bootstrap throws, the flag stays unset and
     * setup is tried again on the next tick.
     */
    private static final String INIT_TAG = "trnightmare_sentient_boss_init";
    /**
     * Persistent-data key holding the game time before which tryFallbackSentientAutocast will not
     * try again.
     */
    private static final String FALLBACK_SENTIENT_AUTOCAST_AT = "trnightmare_fallback_sentient_autocast_at";
    /**
     * Compared with SIGNATURE_VERSION each tick. A missing key reads as 0, so a new boss, or one
     * stored with a lower number, gets grantSignatureSkills() once. Raising the constant re-runs
     * the grant for every existing boss.
     */
    private static final String SIGNATURE_VERSION_TAG = "trnightmare_signature_skills_version";
    private static final int SIGNATURE_VERSION = 2;
    /**
     * traceSentientAiState only logs on ticks where tickCount is a multiple of this value.
     */
    private static final int AI_DEBUG_INTERVAL_TICKS = 40;
    /**
     * Caps how many canUse probes one trace runs, so a large skill list does not make each debug
     * tick expensive.
     */
    private static final int AI_DEBUG_CAN_USE_CHECK_LIMIT = 8;
    /**
     * Used only by traceSentientAiState. It accepts every living entity and every non-null skill
     * id except the Sentient and Sentient Disintegrate ids, so the trace reports what the fallback
     * autocast could pick.
     */
    private static final ReflectiveManascoreMobSkillAdapter SENTIENT_AI_DEBUG_ADAPTER = new ReflectiveManascoreMobSkillAdapter(
            living -> true,
            id -> id != null
                    && !SentientSkillService.SENTIENT_ID.equals(id)
                    && !SentientSkillService.SENTIENT_DISINTEGRATE_ID.equals(id)
    );
    /**
     * Built with the same filters as the debug adapter, but this instance is the one that actually
     * fires skills in tryFallbackSentientAutocast.
     */
    private static final ReflectiveManascoreMobSkillAdapter SENTIENT_FALLBACK_AUTOCAST_ADAPTER = new ReflectiveManascoreMobSkillAdapter(
            living -> true,
            id -> id != null
                    && !SentientSkillService.SENTIENT_ID.equals(id)
                    && !SentientSkillService.SENTIENT_DISINTEGRATE_ID.equals(id)
    );

    /**
     * Red progress bar named after the definition's display name. Its viewers are managed in
     * startSeenByPlayer and stopSeenByPlayer, and its progress is refreshed every server tick.
     */
    private final ServerBossEvent bossEvent;
    /**
     * Stays null until spellCaster() is first called, so isCastingSignatureSpell can answer false
     * without building the caster.
     */
    @Nullable
    private SentientBossSpellCaster spellCaster;

    /**
     * Runs before any subclass field initializer. definition() is therefore already evaluated here
     * to name the boss bar.
     */
    protected AbstractTrNightmareSentientBossEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        SentientBossDefinition def = definition();
        this.bossEvent = new ServerBossEvent(
                Component.literal(def.displayName()),
                BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.PROGRESS
        );
        // Door opening is only switched on when the navigation is ground-based. Other navigation
        // types are left untouched even when the hook returns true.
        if (this.useGroundDoorNavigation() && this.getNavigation() instanceof GroundPathNavigation nav) {
            nav.setCanOpenDoors(true);
        }
    }

    /** Whether ground navigation may open doors. */
    protected boolean useGroundDoorNavigation() {
        return true;
    }

    protected final ServerBossEvent bossBar() {
        return this.bossEvent;
    }

    /**
     * Called many times per tick (tick, getAiLevel, resolveBehavior, targeting, range checks), so
     * implementations are expected to return the same definition cheaply each time.
     */
    protected abstract SentientBossDefinition definition();

    /** Override to force a specific shared sentient-boss AI level. */
    protected int getAiLevel() {
        // An explicit override is clamped by the helper. Otherwise the larger of minEp and maxEp
        // and the max health (at least 1) are checked against descending thresholds, and meeting
        // either one picks that level. For example, maxEp 450,000 with 250 health gives 5, and 700
        // health with 20,000 EP gives 4.
        SentientBossDefinition def = definition();
        if (def.aiLevelOverride() != null) return SentientAiBehaviorHelper.clampLevel(def.aiLevelOverride());
        double maxHealth = Math.max(def.maxHealth(), 1.0D);
        double ep = Math.max(def.minEp(), def.maxEp());
        if (ep >= 600_000.0D || maxHealth >= 1_200.0D) return 6;
        if (ep >= 400_000.0D || maxHealth >= 900.0D) return 5;
        if (ep >= 150_000.0D || maxHealth >= 600.0D) return 4;
        if (ep >= 50_000.0D || maxHealth >= 300.0D) return 3;
        if (ep >= 10_000.0D || maxHealth >= 180.0D) return 2;
        return 1;
    }

    public final SentientBossDefinition publicDefinition() {
        return this.definition();
    }

    /**
     * The subclass path is placed under the "trnightmare" namespace to form the texture location.
     */
    public ResourceLocation sentientBossTexture() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare",
                this.texturePathUnderHumanoids()
        );
    }

    protected abstract String texturePathUnderHumanoids();

    /**
     * A null role in the definition falls back to "default", which is passed to the shared AI
     * helper each tick.
     */
    protected String combatRole() {
        SentientBossDefinition def = definition();
        return def.combatRole() != null ? def.combatRole() : "default";
    }

    /**
     * Static helper for subclass attribute suppliers. Note the parameter order hp, armor, attack,
     * speed, follow, which differs from the order the attributes are added in.
     */
    protected static AttributeSupplier.Builder baseAttributes(
            double hp, double armor, double attack, double speed, double follow) {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, hp)
                .add(Attributes.ARMOR, armor)
                .add(Attributes.MOVEMENT_SPEED, speed)
                .add(Attributes.ATTACK_DAMAGE, attack)
                .add(Attributes.FOLLOW_RANGE, follow);
    }

    @Override
    public void tick() {
        // super.tick() runs on both sides; everything after the next line runs on the server only.
        super.tick();
        if (this.level().isClientSide()) return;
        CompoundTag data = this.getPersistentData();
        if (!data.getBoolean(INIT_TAG)) {
            this.bootstrap();
            data.putBoolean(INIT_TAG, true);
        }
        // Runs after bootstrap on the same tick, so signature skills are granted on top of the
        // bootstrap skill set.
        if (data.getInt(SIGNATURE_VERSION_TAG) < SIGNATURE_VERSION) {
            this.grantSignatureSkills();
            data.putInt(SIGNATURE_VERSION_TAG, SIGNATURE_VERSION);
        }
        // Friendship defaults and ownership rules are re-applied every tick, so external changes
        // to Tensura ownership data are undone on the next tick.
        FriendshipAskState.ensureMobDefaults(this);
        this.enforceExistenceRules(this.definition().charmableByEpRule());
        this.releaseStaleOrders();
        // Progress is current over max health, for example 150 / 600 = 0.25.
        this.bossEvent.setVisible(this.isBossBarVisible());
        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());
        // The target is cleared through super.setTarget, which skips this class's owner and player
        // checks and the target-change trace.
        if (this.isCommandedToStay()) {
            this.getNavigation().stop();
            if (this.getTarget() != null) super.setTarget(null);
        }
        // Grudges are pruned and an ineligible target dropped before the shared AI helper runs, so
        // the helper never acts on a target this class would reject.
        this.pruneGrudges();
        this.clearInvalidTarget();
        SentientAiBehaviorHelper.tickSentientAi(this, this.getTarget(), this.getAiLevel(), this.resolveBehavior(), this.combatRole());
        this.tickSentientBossExtras();
        // Mobility settling runs after tickSentientBossExtras, so it sees any target switch made
        // by threat reevaluation on this tick.
        SentientBossMobilityAssist.settle(this, this.getTarget());
        // The spell caster gets no target while the "stay" command is active.
        this.spellCaster().tick(this.isCommandedToStay() ? null : this.getTarget());
        // Runs after the spell caster has ticked, so isCastingSignatureSpell reflects this tick's
        // state and the fallback does not start a cast over a signature spell.
        this.tryFallbackSentientAutocast();
        this.traceSentientAiState();
        this.pulseHakiCoatIfEligible();
    }

    public boolean isCommandedToStay() {
        return SentientAiBehaviorHelper.isCommandedToStay(this);
    }

    /** Attackers keep a grudge until the stored game time (30 seconds after the last hit). */
    private final Map<UUID, Long> grudges = new HashMap<>();
    /**
     * 600 ticks, added to the current game time whenever a grudge is recorded or refreshed. The
     * map above is only held in memory; nothing here writes it to saved data.
     */
    private static final long GRUDGE_TICKS = 20L * 30L;

    /**
     * True for the source of the last hit taken, or for an attacker whose grudge has not yet expired.
     */
    public boolean isProvokedBy(@Nullable LivingEntity target) {
        // Always false on the client. The last attacker counts even without a grudge entry. An
        // entry counts only while its stored time is later than now: with until 1,600 the result
        // is true at game time 1,599 and false at 1,600.
        if (target == null || this.level().isClientSide()) return false;
        if (target == this.getLastHurtByMob()) return true;
        Long until = this.grudges.get(target.getUUID());
        return until != null && until > this.level().getGameTime();
    }

    protected void recordGrudge(LivingEntity attacker) {
        // Owners and allies never get a grudge, so they never become provoked targets through this
        // map. A repeated hit overwrites the entry with a fresh expiry.
        if (attacker == this || this.level().isClientSide()) return;
        if (this.effectiveOwners().contains(attacker.getUUID()) || this.isAlliedTo(attacker)) return;
        this.grudges.put(attacker.getUUID(), this.level().getGameTime() + GRUDGE_TICKS);
    }

    /** Forgets all grudges. */
    protected void clearGrudges() { this.grudges.clear(); }

    private void pruneGrudges() {
        // Runs every 100 ticks and only when the map is non-empty. Expired entries may sit in the
        // map until then, but isProvokedBy checks the expiry itself, so they have no effect.
        if (this.tickCount % 100 != 0 || this.grudges.isEmpty()) return;
        long now = this.level().getGameTime();
        this.grudges.values().removeIf(until -> until <= now);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // Only an existing grudge is extended; hitting a target without one does not create a
        // grudge.
        boolean hit = super.doHurtTarget(target);
        // Hitting a target this boss holds a grudge against refreshes the grudge.
        if (hit && target instanceof LivingEntity targetLiving && this.grudges.containsKey(targetLiving.getUUID())) {
            this.grudges.put(targetLiving.getUUID(), this.level().getGameTime() + GRUDGE_TICKS);
        }
        return hit;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        // Only damage that was actually applied to a living server-side boss, caused by another
        // living entity, is handled.
        if (hurt && !this.level().isClientSide() && this.isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            // Recording comes first, so isProvokedBy is already true for this attacker when
            // shouldRetaliateAgainst is checked. That lets an untamed, ownerless boss retaliate
            // even under "neutral" behavior.
            this.recordGrudge(attacker);
            if (this.shouldRetaliateAgainst(attacker)) {
                LivingEntity current = this.getTarget();
                // The boss switches only when it has no live target or the current one has not
                // provoked it. A live provoker is never dropped for a newer attacker here.
                if (current == null || !current.isAlive() || !this.isProvokedBy(current)) this.setTarget(attacker);
            } else if (this.getLastHurtByMob() == attacker) {
                // An attacker that the boss must not fight, such as an owner or an ally, is
                // dropped as the last attacker, so isProvokedBy and the hurt-by goal stop treating
                // it as a provoker.
                this.setLastHurtByMob(null);
            }
        }
        return hurt;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.15D, false));
        this.goalSelector.addGoal(2, new FollowAskOwnerGoal(this, 1.1D, 4.0F, 32.0F));
        this.goalSelector.addGoal(2, new SentientBossFollowOwnerGoal(this, 1.1D, 4.0F, 32.0F) {
            @Override
            public boolean canUse() {
                return SentientAiBehaviorHelper.isCommandedToFollow(
                        AbstractTrNightmareSentientBossEntity.this) && super.canUse();
            }
        });
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0D) {
            @Override
            public boolean canUse() {
                return !AbstractTrNightmareSentientBossEntity.this.isCommandedToStay() && super.canUse();
            }
        });
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(0, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                living -> living instanceof Player player && this.shouldTargetPlayer(player)));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                living -> living instanceof Mob mob && this.shouldTargetMob(mob)));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only owners, subordinates or a player sharing this entity's UUID get the special
        // handling; every other player falls through to the parent behavior.
        if (this.level().isClientSide()) return super.mobInteract(player, hand);
        if (!this.isSubordinateOrOwner(player)) return super.mobInteract(player, hand);

        InteractionResult inventoryResult = this.getInventoryInteraction(player, hand);
        // PASS and FAIL both let the shift-give logic below run; any other result from the
        // inventory interaction ends the call.
        if (inventoryResult != InteractionResult.PASS && inventoryResult != InteractionResult.FAIL) return inventoryResult;

        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty() && player.isShiftKeyDown()) {
            // Only a single item is offered, whatever the size of the held stack, so at most one
            // item moves per click.
            ItemStack offered = held.copyWithCount(1);
            ItemStack equipped = this.equipItemIfPossible(offered);
            if (!equipped.isEmpty()) {
                // Creative players keep their item. Otherwise one item is removed, and an emptied
                // stack is replaced with EMPTY in the hand.
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                    player.setItemInHand(hand, held.isEmpty() ? ItemStack.EMPTY : held);
                }
                this.updateContainerEquipment();
                return InteractionResult.SUCCESS;
            }

            // Reached when the item could not be equipped. Since the offer is a single item,
            // success here means the inventory took it.
            ItemStack remainder = this.inventory.addItem(offered);
            if (remainder.isEmpty() || remainder.getCount() < offered.getCount()) {
                if (!player.getAbilities().instabuild) {
                    held.shrink(1);
                    player.setItemInHand(hand, held.isEmpty() ? ItemStack.EMPTY : held);
                }
                this.updateContainerEquipment();
                return InteractionResult.SUCCESS;
            }
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Players for whom showsBossBarTo returns false are removed explicitly, so an earlier
        // addition does not linger.
        if (this.showsBossBarTo(player)) this.bossEvent.addPlayer(player);
        else this.bossEvent.removePlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    protected boolean showsBossBarTo(ServerPlayer player) { return true; }
    protected boolean isBossBarVisible() { return true; }

    /**
     * Returns a new list, so bootstrap can append the built-in skill ids without changing the
     * definition's own list.
     */
    protected ArrayList<String> skillIdsForGrant() {
        return new ArrayList<>(this.definition().skillIds());
    }

    /**
     * Order matters: name and full health first, then spiritual health and weapon, then the skill
     * grant, then EP, the spawn guard and drop chances. afterSkillBootstrap comes last so
     * subclasses see the finished state.
     */
    private void bootstrap() {
        SentientBossDefinition def = this.definition();
        this.setCustomName(Component.literal(def.displayName()));
        this.setCustomNameVisible(true);
        this.setHealth(this.getMaxHealth());

        AttributeInstance maxSpirit = this.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Spiritual health is only set when the attribute exists and the definition gives a
        // positive value; otherwise the attribute default stays.
        if (maxSpirit != null && def.spiritualHealth() > 0D) maxSpirit.setBaseValue(def.spiritualHealth());
        if (def.weaponItemId() != null && !def.weaponItemId().isBlank()) this.trySetWeapon(def.weaponItemId());

        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        profile.behavior = def.behavior();
        ArrayList<String> ids = this.skillIdsForGrant();
        // The Sentient skill is always added. Disintegrate and Demon Lord Haki are added only when
        // the definition or includeDemonLordHakiSkill allows them.
        ids.add("nightmareutils:sentient");
        if (def.sentientDisintegrate()) ids.add("nightmareutils:sentientdisintegrate");
        if (this.includeDemonLordHakiSkill()) ids.add("tensura:demon_lord_haki");
        profile.skillIds = ids;
        profile.skillNameTokens = new ArrayList<>(def.skillNameTokens());
        SentientBossSkillBootstrap.grantAndToggleAll(this, profile);
        SentientBossCombatTraits.applyMathematicianStyleDegradation(this);

        // EP is set only when both the definition and the subclass hook allow it. EP drop skipping
        // is enabled regardless.
        if (def.shouldApplyEp() && this.appliesDefinitionEpOnBootstrap()) this.trySetEpRange(def.minEp(), def.maxEp());
        TensuraStorages.getExistenceFrom(this).setSkippingEPDrop(true);
        // Spawn guard: the fallback autocast stays idle for 240 ticks after bootstrap.
        this.getPersistentData().putLong(SPAWN_PARTICLE_GUARD_UNTIL, this.level().getGameTime() + 240L);
        // Drop chance 0 for every slot, so a given weapon or equipped items are not dropped by the
        // equipment-drop logic.
        for (EquipmentSlot slot : EquipmentSlot.values()) this.setDropChance(slot, 0F);
        this.afterSkillBootstrap();
    }

    /** Called at the end of bootstrap, after shared setup, skill grants and EP. */
    protected void afterSkillBootstrap() {}

    protected boolean appliesDefinitionEpOnBootstrap() { return true; }

    /** Return true to keep Tensura ownership data instead of clearing it every tick. */
    protected boolean preservesTensuraOwnership() { return false; }

    /**
     * True when EP applies and maxEp reaches 400,000. For example, maxEp 500,000 adds the skill
     * and 300,000 does not.
     */
    protected boolean includeDemonLordHakiSkill() {
        SentientBossDefinition d = this.definition();
        return d.shouldApplyEp() && d.maxEp() >= 400_000.0D;
    }

    /**
     * An unparsable id or an id the item registry resolves to air leaves the boss unarmed. If the
     * item cannot be equipped normally, it is placed straight into the main hand.
     */
    private void trySetWeapon(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return;
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == Items.AIR) return;
        ItemStack stack = new ItemStack(item);
        ItemStack equipped = this.equipItemIfPossible(stack);
        if (equipped.isEmpty()) this.setItemInHand(InteractionHand.MAIN_HAND, stack);
        this.updateContainerEquipment();
    }

    /**
     * Called reflectively, so any missing class or method, or any other throwable, is ignored. The
     * value is drawn from min up to min plus a span of at least 1, and max is used as-is when max
     * is not above min. For example, min 100,000 and max 150,000 give a value such as 125,000,
     * with aura and magicule set to 62,500 each.
     */
    private void trySetEpRange(double min, double max) {
        try {
            Class<?> helper = Class.forName("io.github.manasmods.tensura.util.EnergyHelper");
            double span = Math.max(1.0D, max - min);
            double value = max <= min ? max : min + this.getRandom().nextDouble() * span;
            helper.getMethod("setBaseMaxEP", LivingEntity.class, double.class).invoke(null, this, value);
            helper.getMethod("setMaxAura", LivingEntity.class, double.class).invoke(null, this, value / 2D);
            helper.getMethod("setMaxMagicule", LivingEntity.class, double.class).invoke(null, this, value / 2D);
            Class<?> storages = Class.forName("io.github.manasmods.tensura.storage.TensuraStorages");
            Object existence = storages.getMethod("getExistenceFrom", LivingEntity.class).invoke(null, this);
            existence.getClass().getMethod("setEP", double.class).invoke(existence, value);
            existence.getClass().getMethod("setAura", double.class).invoke(existence, value / 2D);
            existence.getClass().getMethod("setMagicule", double.class).invoke(existence, value / 2D);
            existence.getClass().getMethod("markDirty").invoke(existence);
        } catch (Throwable ignored) {}
    }

    /**
     * Runs every tick. The permanent owner is cleared unless the subclass keeps ownership. The
     * temporary owner and summoner are cleared only when the boss is also not charmable, and
     * naming is always disabled. Any failure is ignored.
     */
    private void enforceExistenceRules(boolean charmable) {
        try {
            IExistence existence = TensuraStorages.getExistenceFrom(this);
            // Clear Tensura ownership unless the subclass keeps it.
            if (!this.preservesTensuraOwnership()) existence.setPermanentOwner(null);
            if (!charmable && !this.preservesTensuraOwnership()) {
                existence.setTemporaryOwner(null);
                existence.setSummoner(null);
            }
            existence.setNameable(false);
            existence.markDirty();
        } catch (Throwable ignored) {}
    }

    /**
     * Null or blank becomes "neutral", and other values are lowercased and trimmed. The targeting
     * methods only react to "hostile", "holy" and "demonic", so any other value means no
     * unprovoked targeting.
     */
    private String resolveBehavior() {
        String b = this.definition().behavior();
        return (b == null || b.isBlank()) ? "neutral" : b.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Dead, spectator and creative players are never valid targets.
     */
    protected final boolean canTargetPlayer(@Nullable Player player) {
        return player != null && player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        LivingEntity previous = this.getTarget();
        if (target != null && !this.level().isClientSide() && this.isCommandedToStay()) return;
        if (target != null && !this.level().isClientSide() && this.effectiveOwners().contains(target.getUUID())) {
            super.setTarget(null);
            this.traceTargetChange(previous, null);
            return;
        }
        if (target instanceof Player player && !this.canTargetPlayer(player)) {
            super.setTarget(null);
            this.traceTargetChange(previous, null);
            return;
        }
        super.setTarget(target);
        this.traceTargetChange(previous, target);
    }

    public void cycleBehaviour(Mob mob, LivingEntity owner) {
        SentientAiBehaviorHelper.cycleBehaviour(mob, owner);
    }

    public void cycleCommands(Mob mob, Player player) {
        SentientAiBehaviorHelper.cycleCommands(mob, player);
    }

    /**
     * Owners are excluded first, using a fresh ownership lookup rather than the tick cache. An
     * owned boss then follows ownedTargetDecision, and an unowned one attacks when provoked or
     * when its behavior matches the player's race check.
     */
    protected boolean shouldTargetPlayer(Player player) {
        if (!this.canTargetPlayer(player)) return false;
        if (OwnershipTreeService.collectEffectiveOwners(this).contains(player.getUUID())) return false;
        Boolean owned = this.ownedTargetDecision(player);
        if (owned != null) return owned;
        if (this.isProvokedBy(player)) return true;
        String behavior = this.resolveBehavior();
        if ("hostile".equals(behavior)) return true;
        if ("holy".equals(behavior)) return this.isMajin(player);
        if ("demonic".equals(behavior)) return !this.isMajin(player);
        return false;
    }

    // Players and mobs use their own checks; other living entities follow owner decision, grudges and behavior.
    protected boolean shouldTargetLiving(@Nullable LivingEntity target) {
        // Allies are rejected before provocation is checked, so an allied attacker is never a
        // target. Players and mobs are handed to their own checks, and only other living entities
        // use the rules below.
        if (target == null || target == this || !target.isAlive() || this.isAlliedTo(target)) return false;
        if (target instanceof Player player) return this.canTargetPlayer(player) && this.shouldTargetPlayer(player);
        if (target instanceof Mob mob) return this.shouldTargetMob(mob);
        Boolean owned = this.ownedTargetDecision(target);
        if (owned != null) return owned;
        if (this.isProvokedBy(target)) return true;
        String behavior = this.resolveBehavior();
        if ("hostile".equals(behavior)) return true;
        if ("holy".equals(behavior)) return this.isMajin(target);
        if ("demonic".equals(behavior)) return !this.isMajin(target);
        return false;
    }

    /**
     * Custom-named mobs are left alone unless provoked, except other sentient bosses. "Hostile"
     * behavior skips every PlayerLikeEntity, which includes other bosses of this type, while
     * "holy" and "demonic" decide by the race check.
     */
    protected boolean shouldTargetMob(Mob mob) {
        if (mob == null || mob == this || !mob.isAlive()) return false;
        Boolean owned = this.ownedTargetDecision(mob);
        if (owned != null) return owned;
        if (this.isProvokedBy(mob) && !this.isAlliedTo(mob)) return true;
        if (mob.hasCustomName() && !(mob instanceof AbstractTrNightmareSentientBossEntity)) return false;
        String behavior = this.resolveBehavior();
        if ("hostile".equals(behavior)) return !(mob instanceof PlayerLikeEntity);
        if ("holy".equals(behavior)) return this.isMajin(mob);
        if ("demonic".equals(behavior)) return !this.isMajin(mob);
        return false;
    }

    /**
     * Retaliation uses the same rules as normal targeting by default; subclasses may widen or
     * narrow it.
     */
    protected boolean shouldRetaliateAgainst(LivingEntity attacker) {
        return this.shouldTargetLiving(attacker);
    }

    /**
     * A player whose UUID matches this entity's counts as an owner here. Dead or null players
     * never count.
     */
    private boolean isSubordinateOrOwner(Player player) {
        if (player == null || !player.isAlive()) return false;
        if (player.getUUID().equals(this.getUUID())) return true;
        return OwnershipTreeService.collectEffectiveOwners(this).contains(player.getUUID())
                || OwnershipCompatHelper.isSubordinate(player, this);
    }

    /**
     * Reads the race reflectively. It returns true when the race object's string form contains
     * "majin", or failing that, when the string of its own getRace() value does. A missing race or
     * any failure gives false.
     */
    private boolean isMajin(LivingEntity entity) {
        try {
            Class<?> raceApi = Class.forName("io.github.manasmods.manascore.race.api.RaceAPI");
            Object storage = raceApi.getMethod("getRaceFrom", LivingEntity.class).invoke(null, entity);
            Optional<?> raceOptional = (Optional<?>) storage.getClass().getMethod("getRace").invoke(storage);
            if (raceOptional.isEmpty()) return false;
            Object raceInstance = raceOptional.get();
            String idLike = String.valueOf(raceInstance).toLowerCase(Locale.ROOT);
            if (idLike.contains("majin")) return true;
            try {
                Object raceValue = raceInstance.getClass().getMethod("getRace").invoke(raceInstance);
                if (raceValue == null) return false;
                return String.valueOf(raceValue).toLowerCase(Locale.ROOT).contains("majin");
            } catch (Throwable ignored) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when this entity has at least one effective owner. */
    public boolean hasEffectiveOwner() {
        return !this.effectiveOwners().isEmpty();
    }

    /** Tick-cached: the effective owners of this entity are computed at most once per game tick. */
    private Set<UUID> cachedOwners = Set.of();
    private long cachedOwnersTick = Long.MIN_VALUE;

    /**
     * Every owner this entity serves, as collected by OwnershipTreeService. Empty on the client.
     */
    public Set<UUID> effectiveOwners() {
        // Ownership is resolved only on the server, so every ownership-based check on the client
        // sees no owners.
        if (this.level().isClientSide()) return Set.of();
        long now = this.level().getGameTime();
        if (now == this.cachedOwnersTick) return this.cachedOwners;
        this.cachedOwnersTick = now;
        this.cachedOwners = OwnershipTreeService.collectEffectiveOwners(this);
        return this.cachedOwners;
    }

    @Override
    public boolean isOwnedBy(@Nullable LivingEntity entity) {
        // Extends the parent's ownership check with every owner found in the ownership tree.
        return super.isOwnedBy(entity) || (entity != null && this.effectiveOwners().contains(entity.getUUID()));
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Team alliances from the parent come first. After that, a boss with no effective owner
        // has no allies. Otherwise an entity is allied if it is an owner, if its vanilla owner or
        // Tensura subordinate owner is an owner, or if any of its own effective owners is one.
        if (super.isAlliedTo(other)) return true;
        if (!(other instanceof LivingEntity living) || other == this || this.level().isClientSide()) return false;
        Set<UUID> owners = this.effectiveOwners();
        if (owners.isEmpty()) return false;
        if (owners.contains(living.getUUID())) return true;
        if (living instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null && owners.contains(ownable.getOwnerUUID())) return true;
        UUID tensuraOwner = SubordinateHelper.getSubordinateOwnerUUID(living);
        if (tensuraOwner != null && owners.contains(tensuraOwner)) return true;
        for (UUID id : OwnershipTreeService.collectEffectiveOwners(living)) {
            if (owners.contains(id)) return true;
        }
        return false;
    }

    /** Owners and subordinates cycle the commands of an untamed boss. */
    @Override
    public InteractionResult handleCommanding(Player player, InteractionHand hand, ItemStack stack) {
        // Only an untamed boss is handled here, and the player whose UUID equals this entity's is
        // excluded. Tamed bosses use the parent's commanding.
        if (!this.isTame() && !this.level().isClientSide() && this.isSubordinateOrOwner(player) && !player.getUUID().equals(this.getUUID())) {
            this.cycleCommands(this, player);
            return InteractionResult.SUCCESS;
        }
        return super.handleCommanding(player, hand, stack);
    }

    /**
     * Targeting decision for an owned boss: never its owners or their allies, otherwise driven by the
     * commanded behaviour. Null means "apply the normal boss policy".
     */
    @Nullable
    private Boolean ownedTargetDecision(LivingEntity target) {
        // Null when there are no owners, so unowned bosses use the normal policy. Behaviour value
        // 1 never attacks. Value 0 only answers provocation or existing fights. Value 2 also joins
        // the owner's fights and attacks any Enemy. Other values attack only things threatening an
        // owner. For example, with value 2, a zombie ignoring the owner is still attacked because
        // it is an Enemy.
        if (this.level().isClientSide()) return null;
        Set<UUID> owners = this.effectiveOwners();
        if (owners.isEmpty()) return null;
        if (owners.contains(target.getUUID()) || this.isAlliedTo(target)) return false;
        int behaviour = SentientAiBehaviorHelper.behaviourOf(this);
        if (behaviour == 1) return false;
        if (this.isProvokedBy(target) || target == this.getLastHurtMob() || target.getLastHurtByMob() == this) return true;
        if (behaviour == 0) return false;
        boolean threatensOwner = false;
        boolean ownerEngaged = false;
        for (UUID id : owners) {
            // Owners that cannot be resolved as living entities in this level are skipped, so only
            // present owners count.
            LivingEntity owner = OwnershipCompatHelper.resolveLiving(this.level(), id);
            if (owner == null) continue;
            if (owner.getLastHurtByMob() == target || (target instanceof Mob mob && mob.getTarget() == owner)) threatensOwner = true;
            if (owner.getLastHurtMob() == target) ownerEngaged = true;
        }
        if (threatensOwner) return true;
        return behaviour == 2 && (ownerEngaged || target instanceof Enemy);
    }

    /**
     * An untamed boss without any effective owner goes back to following when left sitting or wandering.
     */
    private void releaseStaleOrders() {
        // Checked every 40 ticks, and only for an untamed boss with no effective owner. A sitting
        // or wandering order is switched back to follow.
        if (this.tickCount % 40 != 0 || this.hasEffectiveOwner() || this.isTame()) return;
        if (this.isOrderedToSit() || this.isWandering()) {
            SubordinateHelper.setFollow(this);
        }
    }

    /** Override to add class-specific behaviour after the base AI ticks. */
    protected void tickSentientBossExtras() {
        // Threat reevaluation runs whether or not the mobility assist is used. An override that
        // does not call super skips both.
        if (!this.usesTensuraMobilityAssist()) {
            this.reevaluateThreatTarget();
            return;
        }
        LivingEntity target = this.getTarget();
        if (target != null) {
            SentientBossMobilityAssist.tick(
                    this,
                    target,
                    this.knownSkillIds()
            );
        }
        this.reevaluateThreatTarget();
    }

    private void reevaluateThreatTarget() {
        if (this.level().isClientSide() || !this.isAlive()) return;
        // Runs every 7 ticks, or on any tick where there is no live target.
        if (this.tickCount % 7 != 0 && this.getTarget() != null && this.getTarget().isAlive()) return;

        LivingEntity current = this.getTarget();
        LivingEntity preferred = this.findPreferredThreatTarget(current);
        if (preferred != null && preferred != current) this.setTarget(preferred);
    }

    @Nullable
    private LivingEntity findPreferredThreatTarget(@Nullable LivingEntity current) {
        // Candidates are eligible entities inside the profile's target range. The current target
        // is kept in the pool even if it lies outside that box, and the highest threat score wins.
        SentientAiBehaviorHelper.AiProfile profile =
                SentientAiBehaviorHelper.profileFor(this, this.getAiLevel());
        List<LivingEntity> candidates = this.level().getEntitiesOfClass(
                LivingEntity.class,
                this.getBoundingBox().inflate(profile.targetRange()),
                this::isTargetEligible
        );
        if (current != null && current.isAlive() && this.isTargetEligible(current) && !candidates.contains(current)) {
            candidates.add(current);
        }
        if (candidates.isEmpty()) return null;

        LivingEntity selected = candidates.stream()
                .filter(this::isTargetEligible)
                .max(Comparator.comparingDouble(target -> this.threatScore(target, current, profile)))
                .orElse(null);
        // With no current target, an ineligible current target, or the current target already
        // winning, the best candidate is returned directly.
        if (selected == null || current == null || current == selected || !this.isTargetEligible(current)) return selected;

        // Both scores use the same current target, so the current one keeps its 72-point bonus.
        // For example, current 200 against a challenger at 227 keeps the current target (200 ≥
        // 199), while a challenger at 229 takes over (200 < 201).
        double currentScore = this.threatScore(current, current, profile);
        double selectedScore = this.threatScore(selected, current, profile);
        // Resist frivolous retargeting, but allow clearly overwhelming threats to pull aggro.
        return currentScore >= selectedScore - 28.0D ? current : selected;
    }

    /**
     * Combines the targeting policy with an invulnerability check, and is used for both candidates
     * and the existing target.
     */
    private boolean isTargetEligible(LivingEntity target) {
        return this.shouldTargetLiving(target) && !target.isInvulnerable();
    }

    /**
     * An ineligible target is dropped and also cleared as the last attacker, so isProvokedBy no
     * longer returns true for it through that path.
     */
    private void clearInvalidTarget() {
        LivingEntity current = this.getTarget();
        if (current == null || this.isTargetEligible(current)) return;
        this.setTarget(null);
        if (this.getLastHurtByMob() == current) this.setLastHurtByMob(null);
    }

    /**
     * Sums fixed bonuses and scaled terms. For example, a current target that last hit the boss,
     * at half health (44), 10 blocks away with range 32 (about 48.7), visible (18), a player (10),
     * with no other bonuses scores 72 + 155 + 44 + 48.7 + 10 + 18 = 347.7.
     */
    private double threatScore(
            LivingEntity target,
            @Nullable LivingEntity current,
            SentientAiBehaviorHelper.AiProfile profile
    ) {
        double score = 0.0D;
        if (target == current) score += 72.0D;
        if (target == this.getLastHurtByMob()) score += 155.0D;
        if (target == this.getLastHurtMob()) score += 42.0D;
        if (this.activelyThreatensBoss(target)) score += 104.0D;
        if (target.getMaxHealth() >= 200.0F || TensuraStorages.getExistenceFrom(target).getEP() >= 20_000.0D) score += 128.0D;
        double hpRatio = targetHpRatio(target);
        score += (1.0D - hpRatio) * 88.0D;
        // The distance factor is 1 at zero distance and falls to 0 at or beyond the target range,
        // so far candidates gain nothing from it.
        double distanceFactor = Math.max(0.0D, 1.0D - this.distanceToSqr(target) / (profile.targetRange() * profile.targetRange()));
        score += distanceFactor * 54.0D;
        if (target.getMaxHealth() >= 160.0F) score += 24.0D;
        if (target.getHealth() <= target.getMaxHealth() * 0.40F) score += 20.0D;
        if (target.getHealth() <= target.getMaxHealth() * 0.22F) score += 16.0D;
        if (target instanceof Player || target instanceof Mob) score += 10.0D;
        if (profile.level().atLeast(4) && target.getLastHurtByMob() == this) score += 28.0D;
        if (profile.level().atLeast(5) && target.getMaxHealth() >= 320.0F) score += 24.0D;
        score += this.learnedSkillThreatBonus(target);
        if (this.hasLineOfSight(target)) score += 18.0D; else score -= 14.0D;
        return score;
    }

    /**
     * True when the target's last hit landed on this boss, or when it is a mob currently targeting
     * this boss.
     */
    private boolean activelyThreatensBoss(LivingEntity target) {
        if (target.getLastHurtMob() == this) return true;
        if (target instanceof Mob mob) return mob.getTarget() == this;
        return false;
    }

    /**
     * Adds a bonus for each learned Tensura skill by type, plus substring bonuses on the skill id,
     * capped at 120. Learned skills that are not Tensura skills add nothing. For example, three
     * ultimate skills whose ids contain "beelz" give 3 × 50 = 150, which is capped to 120.
     */
    private double learnedSkillThreatBonus(LivingEntity target) {
        double score = 0.0D;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!(instance.getSkill() instanceof Skill skill)) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
            score += switch (skill.getType()) {
                case ULTIMATE -> 38.0D;
                case UNIQUE -> 18.0D;
                case EXTRA -> 8.0D;
                case RESISTANCE -> 4.0D;
                default -> 0.0D;
            };
            if (id == null) continue;
            String key = id.toString().toLowerCase(Locale.ROOT);
            if (key.contains("predat") || key.contains("glutton") || key.contains("beelz") || key.contains("azathoth")) score += 12.0D;
            if (key.contains("storm") || key.contains("circle") || key.contains("rain") || key.contains("megid")
                    || key.contains("beam") || key.contains("lance") || key.contains("lightning") || key.contains("bullet")) score += 6.0D;
            if (key.contains("barrier") || key.contains("resistance") || key.contains("nullification")
                    || key.contains("shield") || key.contains("protect")) score += 4.0D;
        }
        return Math.min(120.0D, score);
    }

    /**
     * Zero max health is treated as full health, so such entities get no low-health bonus.
     */
    private static double targetHpRatio(LivingEntity target) {
        return target.getMaxHealth() > 0.0F ? target.getHealth() / target.getMaxHealth() : 1.0D;
    }

    /** Enabled by default; subclasses may turn the mobility assist off. */
    protected boolean usesTensuraMobilityAssist() { return true; }

    /** Override in the boss being diagnosed; returns false and costs nothing in normal play. */
    protected boolean shouldTraceSentientAi() { return false; }

    protected String sentientAiDebugState() { return ""; }

    /**
     * Whether the boss randomly autocasts usable learned skills (other than Sentient ones) at its
     * target. Subclasses may disable it.
     */
    protected boolean useSentientSkillFallbackAutocast() { return true; }

    /** Cast/attempt cadence for the fallback only; EntitySkillUsePolicy's cast cooldown is checked too. */
    protected int fallbackSentientAutocastCooldownTicks() { return 40; }

    /** Keep the fallback from letting a boss cast unrelated long-range skills at another room/player. */
    protected double fallbackSentientAutocastMaxRangeSq() {
        // The range is at least 16 blocks and is returned squared for comparison with
        // distanceToSqr. For example, a follow range of 40 gives 1,600.
        double range = Math.max(16.0D, this.definition().followRange());
        return range * range;
    }

    /**
     * Registry ids of every learned skill; skills without a registry id are left out.
     */
    private Set<ResourceLocation> knownSkillIds() {
        Set<ResourceLocation> ids = new HashSet<>();
        var reg = SkillAPI.getSkillRegistry();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            ResourceLocation id = reg.getId(instance.getSkill());
            if (id != null) ids.add(id);
        }
        return ids;
    }

    /** Keeps Haki Coat applied once per second while any learned skill id mentions haki. */
    private void pulseHakiCoatIfEligible() {
        // Checked every 20 game ticks. The effect has infinite duration and amplifier 0, is not
        // ambient, hides particles and shows its icon.
        if (this.level().isClientSide() || !this.isAlive() || (this.level().getGameTime() % 20L) != 0L) return;
        if (!this.anyLearnedSkillIdContainsHaki()) return;
        this.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.HAKI_COAT),
                -1, 0, false, false, true));
    }

    private boolean anyLearnedSkillIdContainsHaki() {
        var reg = SkillAPI.getSkillRegistry();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            ResourceLocation id = reg.getId(instance.getSkill());
            if (id != null && skillIdLooksLikeHaki(id)) return true;
        }
        return false;
    }

    private static boolean skillIdLooksLikeHaki(ResourceLocation id) {
        // The namespace is included, so "haki" appearing in either namespace or path counts.
        String s = (id.getNamespace() + ":" + id.getPath()).toLowerCase(Locale.ROOT);
        return s.contains("haki");
    }

    /**
     * An unparsable id gives an empty result instead of an exception.
     */
    protected Optional<ManasSkillInstance> findLearnedSkill(String skillId) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return Optional.empty();
        return SkillAPI.getSkillsFrom(this).getSkill(id);
    }

    /** Grants signature skills; re-run whenever the stored signature version is outdated. */
    protected void grantSignatureSkills() {}

    /** The boss's signature spells. Empty means no signature-spell combat. */
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return List.of();
    }

    /** Spell-to-spell gap of the shared caster, in ticks. */
    protected int signatureSpellGapTicks() { return 40; }

    /** The shared signature-spell caster, lazily built over this boss's {@link #signatureSpells()}. */
    public SentientBossSpellCaster spellCaster() {
        if (this.spellCaster == null) {
            this.spellCaster = new SentientBossSpellCaster(this, this.signatureSpells(), this.signatureSpellGapTicks());
        }
        return this.spellCaster;
    }

    /** Whether the signature-spell caster handles this skill; the fallback autocast skips such skills. */
    public boolean managesSignatureSpell(ResourceLocation id) { return this.spellCaster().manages(id); }

    /** True while the signature-spell caster is casting. */
    public boolean isCastingSignatureSpell() { return this.spellCaster != null && this.spellCaster.isCasting(); }

    /** Learns the given skills at max mastery and marks them free of magicule cost. */
    protected void grantMasteredSkills(Collection<String> skillIds) {
        // Unknown ids are skipped, and missing skills are learned first. A skill still absent
        // after learning is skipped. Mastery is only ever raised to max, and storage is marked
        // dirty once if any skill was touched.
        SkillStorage storage = SkillAPI.getSkillsFrom(this);
        boolean changed = false;
        for (String skillId : skillIds) {
            ResourceLocation id = ResourceLocation.tryParse(skillId);
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            ManasSkillInstance instance = storage.getSkill(skill).orElse(null);
            if (instance == null) {
                SkillHelper.learnSkill(this, skill);
                instance = storage.getSkill(skill).orElse(null);
            }
            if (instance == null) continue;
            if (instance.getMastery() < instance.getMaxMastery()) instance.setMastery(instance.getMaxMastery());
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            changed = true;
        }
        if (changed) storage.markDirty();
    }

    protected void grantTrueDragonMagic(String blessing, Collection<String> skillIds) {
        // The blessing tag is granted only if it is absent; the skills are granted either way.
        if (!TrueDragonBlessingsTag.has(this, blessing)) TrueDragonBlessingsTag.grant(this, blessing);
        this.grantMasteredSkills(skillIds);
    }

    /** Presses a learned skill and marks the cast. */
    protected boolean triggerSkillPress(String skillId, int mode) {
        // The press uses key number 0 and records the cast at the current tickCount, which the
        // fallback's cast-cooldown check reads.
        Optional<ManasSkillInstance> opt = this.findLearnedSkill(skillId);
        if (opt.isEmpty()) { this.traceManualSkillAttempt("press", skillId, mode, "missing"); return false; }
        opt.get().onPressed(this, 0, mode);
        EntitySkillUsePolicy.markCast(this, this.tickCount);
        this.traceManualSkillAttempt("press", skillId, mode, "success");
        return true;
    }

    /** Hold update for hold-to-charge skills; marks the cast when the hold succeeds. */
    protected boolean triggerSkillHold(String skillId, int heldTicks, int mode) {
        // Unlike press and release, the cast is only recorded when the skill reports a successful
        // hold.
        Optional<ManasSkillInstance> opt = this.findLearnedSkill(skillId);
        if (opt.isEmpty()) { this.traceManualSkillAttempt("hold", skillId, mode, "missing held=" + heldTicks); return false; }
        boolean held = opt.get().onHeld(this, heldTicks, mode);
        if (held) EntitySkillUsePolicy.markCast(this, this.tickCount);
        this.traceManualSkillAttempt("hold", skillId, mode, "result=" + held + " held=" + heldTicks);
        return held;
    }

    /** Releases a learned skill after holding it and marks the cast. */
    protected boolean triggerSkillRelease(String skillId, int heldTicks, int mode) {
        // The release passes heldTicks with key number 0 and always records the cast once the
        // skill was found.
        Optional<ManasSkillInstance> opt = this.findLearnedSkill(skillId);
        if (opt.isEmpty()) { this.traceManualSkillAttempt("release", skillId, mode, "missing held=" + heldTicks); return false; }
        opt.get().onRelease(this, heldTicks, 0, mode);
        EntitySkillUsePolicy.markCast(this, this.tickCount);
        this.traceManualSkillAttempt("release", skillId, mode, "success held=" + heldTicks);
        return true;
    }

    private void traceSentientAiState() {
        // Skills are counted as usable or negative mastery by the use policy. Up to five
        // non-Sentient ids are previewed. canUse probes run only against a live target, after
        // preAutocast, and stop after the check limit.
        if (!this.isSentientAiTraceActive() || this.tickCount % AI_DEBUG_INTERVAL_TICKS != 0) return;

        List<String> learnedPreview = new ArrayList<>();
        int learnedCount = 0;
        int usableMasteryCount = 0;
        int negativeMasteryCount = 0;
        boolean hasSentient = false;
        boolean hasSentientDisintegrate = false;
        Registrar<ManasSkill> registry = SkillAPI.getSkillRegistry();

        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            learnedCount++;
            if (EntitySkillUsePolicy.isLearnedForUse(instance)) usableMasteryCount++;
            else negativeMasteryCount++;
            ResourceLocation id = registry.getId(instance.getSkill());
            if (id == null) continue;
            if (SentientSkillService.SENTIENT_ID.equals(id)) {
                hasSentient = true;
                continue;
            }
            if (SentientSkillService.SENTIENT_DISINTEGRATE_ID.equals(id)) {
                hasSentientDisintegrate = true;
                continue;
            }
            if (learnedPreview.size() < 5) learnedPreview.add(id + "@" + (int) instance.getMastery());
        }

        LivingEntity target = this.getTarget();
        Collection<ResourceLocation> autocastKnown = SENTIENT_AI_DEBUG_ADAPTER.knownSkills(this);
        List<String> autocastPreview = new ArrayList<>();
        int canUseChecked = 0;
        int canUseCount = 0;
        if (target == null || !target.isAlive()) {
            for (ResourceLocation id : autocastKnown) {
                if (autocastPreview.size() >= 5) break;
                autocastPreview.add(id.toString());
            }
        } else {
            SENTIENT_AI_DEBUG_ADAPTER.preAutocast(this, target);
            for (ResourceLocation id : autocastKnown) {
                if (autocastPreview.size() < 5) autocastPreview.add(id.toString());
                if (canUseChecked >= AI_DEBUG_CAN_USE_CHECK_LIMIT) continue;
                canUseChecked++;
                if (SENTIENT_AI_DEBUG_ADAPTER.canUse(this, target, id)) canUseCount++;
            }
        }

        // Reports whether the bootstrap spawn guard still blocks the fallback autocast.
        boolean spawnGuardActive = this.getPersistentData().getLong(SPAWN_PARTICLE_GUARD_UNTIL) > this.level().getGameTime();
        String extraState = this.sentientAiDebugState();
        StringBuilder detail = new StringBuilder("ai");
        detail.append(" target=").append(debugEntityName(target));
        detail.append(" los=").append(target != null && this.hasLineOfSight(target));
        detail.append(" dist=").append(target == null ? "-" : String.format(Locale.ROOT, "%.1f", this.distanceTo(target)));
        detail.append(" spawnGuard=").append(spawnGuardActive);
        detail.append(" sentient=").append(hasSentient);
        detail.append(" disintegrate=").append(hasSentientDisintegrate);
        detail.append(" learned=").append(learnedCount);
        detail.append(" usableMastery=").append(usableMasteryCount);
        detail.append(" negativeMastery=").append(negativeMasteryCount);
        detail.append(" autocastKnown=").append(autocastKnown.size());
        detail.append(" canUse=").append(canUseCount).append('/').append(canUseChecked);
        if (!learnedPreview.isEmpty()) detail.append(" learnedPreview=").append(learnedPreview);
        if (!autocastPreview.isEmpty()) detail.append(" autocastPreview=").append(autocastPreview);
        if (extraState != null && !extraState.isBlank()) detail.append(' ').append(extraState);
        // Sent through the skill-use chat log, one line per trace interval.
        SkillUseChatLogService.logDebug(this, detail.toString());
    }

    /**
     * Casts one random usable learned skill (excluding Sentient ones and signature spells) at a
     * visible target in range, then waits out the fallback cooldown.
     */
    private void tryFallbackSentientAutocast() {
        // Checks in order: feature on, server, alive, no signature spell being cast, a live
        // non-allied target, spawn guard over, fallback time reached, policy cooldown ready, and
        // target in range and visible.
        if (!this.useSentientSkillFallbackAutocast() || this.level().isClientSide() || !this.isAlive()
                || this.isCastingSignatureSpell()) return;
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive() || this.isAlliedTo(target)) return;

        long now = this.level().getGameTime();
        if (this.getPersistentData().getLong(SPAWN_PARTICLE_GUARD_UNTIL) > now) return;
        if (this.getPersistentData().getLong(FALLBACK_SENTIENT_AUTOCAST_AT) > now) return;
        // Do not cut into another cast that is still on its cooldown.
        if (!EntitySkillUsePolicy.castCooldownReady(this, this.tickCount)) return;
        if (this.distanceToSqr(target) > this.fallbackSentientAutocastMaxRangeSq() || !this.hasLineOfSight(target)) return;

        SENTIENT_FALLBACK_AUTOCAST_ADAPTER.preAutocast(this, target);
        List<ResourceLocation> known = new ArrayList<>(SENTIENT_FALLBACK_AUTOCAST_ADAPTER.knownSkills(this));
        // With nothing castable, the next attempt is pushed 20 ticks ahead instead of rescanning
        // every tick.
        if (known.isEmpty()) {
            this.getPersistentData().putLong(FALLBACK_SENTIENT_AUTOCAST_AT, now + 20L);
            return;
        }
        // The shuffle makes the pick random among usable skills. The first skill that is not
        // managed by the spell caster and passes canUse is cast, and the method stops there.
        Collections.shuffle(known);
        for (ResourceLocation skillId : known) {
            if (this.managesSignatureSpell(skillId) || !SENTIENT_FALLBACK_AUTOCAST_ADAPTER.canUse(this, target, skillId)) continue;
            SENTIENT_FALLBACK_AUTOCAST_ADAPTER.tryUse(this, target, skillId);
            EntitySkillUsePolicy.markCast(this, this.tickCount);
            // For example, a cast at game time 1,000 with the default 40-tick cooldown blocks the
            // fallback until 1,040.
            this.getPersistentData().putLong(FALLBACK_SENTIENT_AUTOCAST_AT, now + this.fallbackSentientAutocastCooldownTicks());
            if (this.isSentientAiTraceActive()) SkillUseChatLogService.logDebug(this, "fallback autocast " + skillId);
            return;
        }
        // When every known skill was rejected, the next try comes 10 ticks later.
        this.getPersistentData().putLong(FALLBACK_SENTIENT_AUTOCAST_AT, now + 10L);
    }

    private void traceTargetChange(@Nullable LivingEntity previous, @Nullable LivingEntity next) {
        // Logs nothing when tracing is off or the target did not change.
        if (!this.isSentientAiTraceActive() || previous == next) return;
        SkillUseChatLogService.logDebug(this, "target " + debugEntityName(previous) + " -> " + debugEntityName(next));
    }

    private void traceManualSkillAttempt(String action, String skillId, int mode, String detail) {
        if (!this.isSentientAiTraceActive()) return;
        SkillUseChatLogService.logDebug(this, "manual " + action + " skill=" + skillId
                + " mode=" + mode + " " + detail);
    }

    /**
     * The subclass hook is checked first, so with its default false the reflective log-flag lookup
     * never runs.
     */
    private boolean isSentientAiTraceActive() {
        return this.shouldTraceSentientAi() && !this.level().isClientSide() && isSkillChatLogEnabled();
    }

    /**
     * Static cache for the reflective lookup. A single failure keeps tracing off for every boss
     * from then on.
     */
    private static boolean skillChatLogLookupFailed;
    private static Field skillChatLogEnabledField;

    /**
     * Reads the private static "enabled" flag of the chat log service via reflection, looking the
     * field up once and reusing it.
     */
    private static boolean isSkillChatLogEnabled() {
        if (skillChatLogLookupFailed) return false;
        try {
            if (skillChatLogEnabledField == null) {
                skillChatLogEnabledField = SkillUseChatLogService.class.getDeclaredField("enabled");
                skillChatLogEnabledField.setAccessible(true);
            }
            return skillChatLogEnabledField.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            skillChatLogLookupFailed = true;
            return false;
        }
    }

    /**
     * "none" for null, otherwise the display name followed by the entity id, so entities with the
     * same name can be told apart.
     */
    private static String debugEntityName(@Nullable LivingEntity entity) {
        return entity == null ? "none" : entity.getName().getString() + "#" + entity.getId();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Player breath, hurt and death sounds match the player-like body.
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

    /** Marks boss damage to bypass dodge and to raise its resistance and barrier bypass levels to at least 10. */
    protected DamageSource bossBypassDamage(DamageSource source) {
        // Only Tensura damage sources are changed, in place, and the same object is returned.
        // Bypass levels are raised to at least 10 and never lowered, so a level of 15 stays 15.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), 10.0F));
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 10.0F));
        }
        return source;
    }

    protected DamageSource bossHeavyPierceDamage() {
        // A heavy magic pierce source caused by this boss, with the boss bypass settings applied.
        return this.bossBypassDamage(LegacyTensuraDamageSources.heavyMagicPierce(this));
    }

}
