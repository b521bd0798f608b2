/*
 * Runs a two-stage boss whose stage, ally binding, memory unlock and true-hero state all live as
 * flags in the entity's persistent data, so they survive saving and reloading. The phase-two flag
 * drives definition() and bossStage(). It is set either when die() survives a lethal non-spiritual
 * hit or through enterBossStage, and both paths go through applyPhaseTwoStats, which rewrites base
 * attributes, refills health, grants skills and messages nearby players. Ally state is checked
 * each server tick to keep him following the owner, and it is dropped when friendship, loyalty or
 * dislike leave their limits; the targeting overrides use it to spare and defend the owner.
 * GeckoLib drives his attack, walk and idle animations.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Masayuuki across two stages:
 *
 * Phase 1. A neutral sentient boss. On his first non-spiritual death he has a chance to survive,
 * is restored to full health and becomes Rudra (phase 2) with new stats and skills. He can also
 * be bound to a player as an ally, which lasts while friendship and loyalty stay high and dislike
 * stays low.
 */
public class TrSentientBossMasayuukiEntity extends AbstractTrNightmareSentientBossEntity
        implements GeoAnimatable, StagedBoss {

    /**
     * Indexed by bossStage(): 0 maps to "phase_one" and 1 to "phase_two".
     */
    public static final List<String> STAGES = List.of("phase_one", "phase_two");

    /**
     * Each flag is read back with getBoolean, which yields false for a key never written, so a
     * fresh entity starts in phase one, not allied, without the memory and not a true hero.
     */
    private static final String PHASE_TWO_USED_KEY = "trnightmare_masayuuki_phase_two_used";
    private static final String ALLY_KEY = "trnightmare_masayuuki_ally";
    private static final String MEMORY_UNLOCKED_KEY = "trnightmare_masayuuki_memory_unlocked";
    private static final String ALLY_OWNER_KEY = "trnightmare_masayuuki_ally_owner";
    private static final String TRUE_HERO_KEY = "trnightmare_masayuuki_true_hero";

    /** Friendship and loyalty needed for Masayuuki to stay the owner's ally. */
    private static final int ALLY_REQUIREMENT = 500;
    /** Beyond this much dislike, the alliance ends. */
    private static final int ALLY_MAX_DISLIKE = 100;

    /**
     * Compared against nextDouble() in die(), which is uniform on 0 to 1, so a roll of 0.49
     * triggers phase two and a roll of 0.50 does not.
     */
    private static final double PHASE_TWO_SURVIVAL_CHANCE = 0.50;

    /**
     * Used for the registered attributes and returned by definition() until the phase-two flag is
     * set.
     */
    private static final SentientBossDefinition PHASE_ONE_DEF = new SentientBossDefinition(
            "Lightspeed Chosen Hero - Masayuki",
            "neutral",
            800.0, 4500.0, 80.0,
            400000.0, 400000.0,
            List.of(
                    "tensura:chosen_one",
                    "tensura:body_double",
                    "tensura:infinite_regeneration",
                    "tensura:self_regeneration"
            ),
            List.of("resistance", "nullification", "manipulation"),
            true, "tensura:hihiirokane_long_sword",
            15.0, 0.28, 96.0, 5);

    /**
     * On entering phase two, all of its skill ids are granted, its health, armor, damage, speed,
     * follow range and spiritual health overwrite the base values, and its display name becomes
     * his visible custom name.
     */
    private static final SentientBossDefinition PHASE_TWO_DEF = new SentientBossDefinition(
            "True Chosen Hero - Rudra",
            "hostile",
            6500.0, 20000.0, 80.0,
            10000000.0, 10000000.0,
            List.of(
                    "trnightmare:true_hero",
                    "trnightmare:uriel_lord_of_vow",
                    "trnightmare:michael",
                    "tensura:infinite_regeneration",
                    "trnightmare:holy_cannon",
                    "trnightmare:melt_strike",
                    "tensura:self_regeneration"
            ),
            List.of("resistance", "nullification", "manipulation"),
            true, "tensura:hihiirokane_long_sword",
            80.0, 0.28, 96.0, 5);

    public TrSentientBossMasayuukiEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Registers phase-one stats plus extra Tensura dodge, chant and sensing values;
     * applyPhaseTwoStats writes the same dodge, chant and sensing numbers again, so those stay
     * constant across stages.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(PHASE_ONE_DEF.maxHealth(), PHASE_ONE_DEF.armor(), PHASE_ONE_DEF.attackDamage(),
                PHASE_ONE_DEF.movementSpeed(), PHASE_ONE_DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 25.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 25.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0)
                .add(TensuraAttributes.CHANT_SPEED, 3.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        // The persistent flag is read on every call, so the switch takes effect as soon as the
        // flag is written.
        return isPhaseTwo() ? PHASE_TWO_DEF : PHASE_ONE_DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/masayuuki.png";
    }

    @Override
    protected boolean usesTensuraMobilityAssist() {
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // The survival attempt runs at most once per entity: the flag is set before returning and
        // this class never clears it, so a second lethal hit always reaches super.die.
        if (!this.level().isClientSide() && !this.getPersistentData().getBoolean(PHASE_TWO_USED_KEY)) {
            boolean spiritualDeath = this.isSpiritualDeath(source);
            // A spiritual death skips the roll entirely, e.g. a killing skill whose id contains
            // "soul" ends him in phase one even though survival was still available.
            if (!spiritualDeath && this.getRandom().nextDouble() < PHASE_TWO_SURVIVAL_CHANCE) {
                this.getPersistentData().putBoolean(PHASE_TWO_USED_KEY, true);
                // Returning without calling super.die leaves him alive, and applyPhaseTwoStats
                // refills his health to the new maximum.
                this.applyPhaseTwoStats();
                return;
            }
        }

        super.die(source);
    }

    /** Replaces Chosen One with True Hero. */
    public void evolveToTrueHero() {
        // Phase two already counts as true hero, so evolving is skipped for Rudra, whose phase-two
        // skills include True Hero anyway.
        if (this.level().isClientSide() || this.isTrueHero()) {
            return;
        }

        ResourceLocation chosenOne = ResourceLocation.fromNamespaceAndPath("tensura", "chosen_one");
        // Chosen One is forgotten only if he currently has it; True Hero is then granted unless
        // already known.
        SkillAPI.getSkillsFrom(this).getSkill(chosenOne).ifPresent(SkillAPI.getSkillsFrom(this)::forgetSkill);
        this.grantSkill("trnightmare:true_hero");
        this.getPersistentData().putBoolean(TRUE_HERO_KEY, true);
    }

    /** Binds this Masayuuki to the given player as a following ally. */
    public void markAsAlly(Player owner) {
        // The owner is stored by UUID and resolved again through the server level on each use, so
        // an owner the level cannot find counts as absent.
        this.getPersistentData().putBoolean(ALLY_KEY, true);
        this.getPersistentData().putUUID(ALLY_OWNER_KEY, owner.getUUID());
        FriendshipAskState.setFollow(this, owner);
        // Dropping the current target and last attacker stops him from carrying on a fight,
        // including one against the new owner.
        this.setTarget(null);
        this.setLastHurtByMob(null);
    }

    public boolean isAlly() {
        // Requires both the flag and a resolvable owner; on the client resolveAllyOwner returns
        // null, so this is always false there.
        return this.getPersistentData().getBoolean(ALLY_KEY) && this.resolveAllyOwner() != null;
    }

    public boolean isTrueHero() {
        return this.getPersistentData().getBoolean(TRUE_HERO_KEY) || this.isPhaseTwo();
    }

    @Override
    protected void tickSentientBossExtras() {
        // The base extras run first, so the ally checks come after them each tick.
        super.tickSentientBossExtras();
        if (this.level().isClientSide() || !this.isAlive() || !this.getPersistentData().getBoolean(ALLY_KEY)) {
            return;
        }

        Player owner = this.resolveAllyOwner();
        // A missing or dead owner pauses the checks without ending the alliance, and the flag and
        // owner UUID stay stored.
        if (owner == null || !owner.isAlive()) {
            return;
        }

        // Each limit is inclusive on the keeping side: friendship 500, loyalty 500 and dislike 100
        // keep him allied, while friendship 600 with loyalty 499 ends the alliance.
        if (FriendshipData.getFriendship(owner, this.getUUID()) < ALLY_REQUIREMENT
                || FriendshipData.getLoyalty(owner, this.getUUID()) < ALLY_REQUIREMENT
                || FriendshipData.getDislike(owner, this.getUUID()) > ALLY_MAX_DISLIKE) {
            this.clearAlly();
            return;
        }

        // Keep following the owner unless told to stay, and never target the owner.
        if (!FriendshipAskState.isStaying(this)) {
            FriendshipAskState.setFollow(this, owner);
        }
        // Drops any targeting of the owner on each tick, whichever code set it.
        if (this.getTarget() == owner) {
            this.setTarget(null);
        }
    }

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        // An ally refuses every player as a target, not only the owner.
        if (this.isAlly()) {
            return false;
        }

        return super.shouldTargetPlayer(player);
    }

    @Override
    protected boolean shouldTargetMob(Mob mob) {
        // While allied, he turns down every other mob instead of falling back to the base rules,
        // e.g. a hostile mob that is targeting another player is ignored.
        if (this.isAlly()) {
            Player owner = this.resolveAllyOwner();
            // Only mobs that are targeting the owner or last hurt the owner.
            return owner != null && mob != null && mob.isAlive()
                    && (mob.getTarget() == owner || owner.getLastHurtByMob() == mob);
        }

        return super.shouldTargetMob(mob);
    }

    private void clearAlly() {
        // Clearing the flag and UUID makes isAlly false and stops the tick checks; his
        // FriendshipAskState, which markAsAlly and the tick set to follow, is cleared as well.
        this.getPersistentData().putBoolean(ALLY_KEY, false);
        this.getPersistentData().remove(ALLY_OWNER_KEY);
        FriendshipAskState.clear(this);
    }

    @Nullable
    private Player resolveAllyOwner() {
        // Only a server level can look up the player, and only when an owner UUID was stored;
        // otherwise the result is null.
        if (this.level() instanceof ServerLevel serverLevel && this.getPersistentData().hasUUID(ALLY_OWNER_KEY)) {
            return serverLevel.getPlayerByUUID(this.getPersistentData().getUUID(ALLY_OWNER_KEY));
        }

        return null;
    }

    public void unlockRudraMemory() {
        if (this.level().isClientSide()) {
            return;
        }

        // grantSkill skips skills he already knows, so repeated calls only rewrite the flag.
        this.getPersistentData().putBoolean(MEMORY_UNLOCKED_KEY, true);
        this.grantSkill("trnightmare:michael");
        this.grantSkill("trnightmare:uriel_lord_of_vow");
    }

    public boolean hasUnlockedRudraMemory() {
        // Reports the flag only and does not check that the two skills are still held.
        return this.getPersistentData().getBoolean(MEMORY_UNLOCKED_KEY);
    }

    private boolean isPhaseTwo() {
        // Reads the same key that die() and applyPhaseTwoStats set.
        return this.getPersistentData().getBoolean(PHASE_TWO_USED_KEY);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return this.isPhaseTwo() ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        // Any stage of 1 or above means phase two; 0 and negative stages do nothing, and there is
        // no way back to phase one.
        if (this.level().isClientSide() || stage < 1) {
            return;
        }
        // This guard stops an already transformed boss from having his health refilled and the
        // transformation announced again.
        if (!this.isPhaseTwo()) {
            this.applyPhaseTwoStats();
        }
    }

    private void applyPhaseTwoStats() {
        SentientBossDefinition def = PHASE_TWO_DEF;
        // Set here as well as in die(), so the enterBossStage path also records phase two.
        this.getPersistentData().putBoolean(PHASE_TWO_USED_KEY, true);
        this.setCustomName(Component.literal(def.displayName()));
        this.setCustomNameVisible(true);
        // Max health must be raised before the setHealth call below, because health is capped at
        // the current maximum; filling it first would stop at the phase-one maximum.
        this.applyAttributeValue(Attributes.MAX_HEALTH, def.maxHealth());
        this.applyAttributeValue(Attributes.ARMOR, def.armor());
        this.applyAttributeValue(Attributes.ATTACK_DAMAGE, def.attackDamage());
        this.applyAttributeValue(Attributes.MOVEMENT_SPEED, def.movementSpeed());
        this.applyAttributeValue(Attributes.FOLLOW_RANGE, def.followRange());
        this.applyAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH, def.spiritualHealth());
        this.applyAttributeValue(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 25.0);
        this.applyAttributeValue(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 25.0);
        this.applyAttributeValue(TensuraAttributes.DODGE_NEGATE_CHANCE, 75.0);
        this.applyAttributeValue(TensuraAttributes.CHANT_SPEED, 3.0);
        this.applyAttributeValue(TensuraAttributes.PRESENCE_SENSE, 155.0);
        this.setHealth(this.getMaxHealth());
        // Each phase-two skill is granted unless already known; phase-one skills such as Chosen
        // One are kept.
        for (String skillId : PHASE_TWO_DEF.skillIds()) {
            this.grantSkill(skillId);
        }
        // Announce the transformation to players within 64 blocks.
        if (this.level() instanceof ServerLevel serverLevel) {
            // Compares squared distance against 64 × 64 = 4096, so no square root is needed; only
            // players in this same level are messaged.
            serverLevel.getPlayers(target -> target.distanceToSqr(this) <= 4096.0)
                    .forEach(player -> player.sendSystemMessage(
                            Component.translatable("trnightmare.boss.masayuuki.phase_two")));
        }
    }

    private void applyAttributeValue(Holder<Attribute> attribute, double value) {
        AttributeInstance instance = this.getAttribute(attribute);
        // Attributes the entity lacks are skipped; only the base value changes, so modifiers on
        // top of it still apply.
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    private void grantSkill(String skillId) {
        // A malformed id parses to null and is ignored.
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) {
            return;
        }
        // An already-known skill is left as it is rather than learned again.
        if (SkillAPI.getSkillsFrom(this).getSkill(id).isPresent()) {
            return;
        }
        // Ids missing from the skill registry return null and are skipped.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }

    /** Whether the killing blow came from a skill whose id mentions spiritual or soul. */
    private boolean isSpiritualDeath(DamageSource source) {
        // Only Tensura damage that carries a skill instance is checked; any other damage counts as
        // non-spiritual.
        if (source instanceof TensuraDamageSource tensuraDamageSource) {
            ManasSkillInstance ability = tensuraDamageSource.tensura$getAbilityInstance();
            if (ability != null) {
                ResourceLocation skillId = ability.getSkillId();
                if (skillId != null) {
                    // The whole id is lowercased, namespace included, so e.g. "example:soul_burst"
                    // contains "soul" and counts as spiritual.
                    String path = skillId.toString().toLowerCase();
                    return path.contains("spiritual") || path.contains("soul");
                }
            }
        }

        return false;
    }

    /**
     * One cache per entity, created from this instance; GeckoLib keeps the animation state there
     * and reads it back through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition of 0 ticks switches animations without blending; the checks run in priority
        // order, so swinging wins over moving, which wins over idle.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            if (this.swinging) {
                // thenPlay runs "attack" once, while walk and idle use thenLoop to repeat.
                state.setAnimation(RawAnimation.begin().thenPlay("attack"));
                return PlayState.CONTINUE;
            }
            if (state.isMoving()) {
                state.setAnimation(RawAnimation.begin().thenLoop("walk"));
                return PlayState.CONTINUE;
            }
            state.setAnimation(RawAnimation.begin().thenLoop("idle"));
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    public double getTick(Object o) {
        // The entity's own tick count serves as GeckoLib's animation clock.
        return this.tickCount;
    }
}
