/*
 * Drives a neutral dragon boss whose hostility is a state machine kept in the entity's persistent
 * data: ally, spar, calm, frenzy, trusted-player suppression, and a default rampage that grows
 * over time. Each server tick, tickSentientBossExtras picks the first of these states that applies
 * and runs its maintain method. The targeting and boss-bar overrides read the same flags, so a
 * state change also changes who she attacks and whether the bar shows. Player interactions and
 * public entry points such as calmWith, becomeAlly, startSpar and the awakening methods write
 * those flags. Each entry point clears the states it replaces, so at most one of ally, spar or
 * calm is normally set at a time.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.event.NightmareAwakeningEvents;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class TrSentientBossMilimWrathEntity extends AbstractTrNightmareSentientBossEntity implements GeoAnimatable, StagedBoss {
    /** Boss stages: the normal Wrath form, then Frenzy. */
    public static final List<String> STAGES = List.of("wrath", "frenzy");

    /**
     * Every state key below lives in the entity's persistent data tag, so it is saved with the
     * entity. The *_UNTIL keys hold absolute level game times, so deadlines keep counting
     * correctly after a reload.
     */
    private static final String CALMED_KEY = "trnightmare_milim_calmed";
    private static final String CALMED_UNTIL_KEY = "trnightmare_milim_calmed_until";
    private static final String CALMED_OWNER_KEY = "trnightmare_milim_calmed_owner";
    private static final String ALLY_KEY = "trnightmare_milim_ally";
    private static final String ALLY_OWNER_KEY = "trnightmare_milim_ally_owner";
    private static final String SPAR_KEY = "trnightmare_milim_spar";
    private static final String SPAR_OWNER_KEY = "trnightmare_milim_spar_owner";
    private static final String SPAR_COOLDOWN_UNTIL_KEY = "trnightmare_milim_spar_cooldown_until";
    private static final String SLIME_GIVEN_KEY = "trnightmare_milim_slime_given";
    private static final String FRENZY_UNTIL_KEY = "trnightmare_milim_frenzy_until";

    /** Standard calm duration, in ticks. */
    private static final int CALM_DURATION_TICKS = 12_000;
    /** Friendship a nearby player needs to count as trusted. */
    private static final int FRIENDSHIP_CALM_THRESHOLD = 30;
    /** Loyalty a nearby player needs to count as trusted. */
    private static final int LOYALTY_CALM_THRESHOLD = 10;
    /** Radius used when looking for a trusted player nearby. */
    private static final double TRUST_RADIUS = 24.0;
    /** Standard frenzy duration, in ticks. */
    private static final int FRENZY_DURATION_TICKS = 12_000;
    /** Extended frenzy window used after an awakening. */
    private static final int AWAKENING_FRENZY_DURATION_TICKS = 24_000;
    /** Initial frenzy roll cooldown, in ticks. */
    private static final int FRENZY_ROLL_INTERVAL = 200;

    /**
     * Counts down only on ticks that reach the default rampage branch. Starting at 0 means the
     * first such tick bumps Rampage right away.
     */
    private int rampageTryCooldown = 0;

    private int frenzyRollCooldown = FRENZY_ROLL_INTERVAL;

    private static final ResourceLocation DRAGON_KNUCKLE_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle");

    private static final ResourceLocation SLIME_BUCKET_ID =
            ResourceLocation.fromNamespaceAndPath("tensura", "slime_in_a_bucket");

    /**
     * Its attack damage is also the value clearSparState restores after a spar has lowered it to
     * 1.0.
     */
    private static final SentientBossDefinition DEF =
            new SentientBossDefinition(
                    "Dragon Princess - Milim Nava",
                    "neutral",
                    10_000,
                    18_000,
                    15,
                    7_000_000,
                    7_600_000,
                    List.of(
                            "tensura:infinite_regeneration",
                            "tensura:spatial_manipulation",
                            "tensura:wrath",
                            "tensura:law_manipulation",
                            "tensura:violent_break",
                            "tensura:magic_bullet",
                            "tensura:maximum_magic_bullet",
                            "tensura:multilayer_barrier",
                            "tensura:abnormal_condition_nullification",
                            "tensura:holy_attack_resistance",
                            "tensura:magic_resistance",
                            "tensura:pain_nullification",
                            "tensura:spiritual_attack_nullification",
                            "tensura:physical_attack_nullification"
                    ),
                    List.of(),
                    false,
                    null,
                    75.0,
                    0.30,
                    96.0,
                    5,
                    "bruiser"
            );

    public TrSentientBossMilimWrathEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Milim Wrath");
    }

    /**
     * Starts from the shared base attributes built from DEF and adds this boss's Tensura-specific
     * extras on top.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(
                DEF.maxHealth(),
                DEF.armor(),
                DEF.attackDamage(),
                DEF.movementSpeed(),
                DEF.followRange()
        )
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20.0)
                .add(TensuraAttributes.CHANT_SPEED, 3.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/milim.png";
    }

    @Override
    protected boolean usesTensuraMobilityAssist() {
        return false;
    }

    @Override
    protected boolean shouldTraceSentientAi() {
        return true;
    }

    @Override
    protected boolean useSentientSkillFallbackAutocast() {
        return true;
    }

    @Override
    protected int fallbackSentientAutocastCooldownTicks() {
        return 25;
    }

    @Override
    protected String sentientAiDebugState() {
        // Amplifier -1 in the output means no Rampage effect at all. Calling isCalmed here can
        // also clear an expired calm as a side effect.
        MobEffectInstance rampage = getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        int rampageAmp = rampage == null ? -1 : rampage.getAmplifier();
        return "calmed=" + isCalmed() +
                " ally=" + isAllyActive() +
                " spar=" + isSparActive() +
                " frenzy=" + isFrenzyActive() +
                " trusted=" + hasTrustedPlayerNearby() +
                " rampageAmp=" + rampageAmp +
                " rampageCd=" + rampageTryCooldown +
                " frenzyRollCd=" + frenzyRollCooldown;
    }

    /** Starts Milim off in Rampage once her skills are set up. */
    @Override
    protected void afterSkillBootstrap() {
        applyRampage();
    }

    @Override
    protected void grantSignatureSkills() {
        TrueDragonBossSpells.grantStar(this);
    }

    @Override
    protected List<SentientBossSpellCaster.Spell> signatureSpells() {
        return TrueDragonBossSpells.star();
    }

    /** Applies an infinite, hidden Rampage IV. */
    private void applyRampage() {
        // Duration -1 makes the effect infinite and amplifier 3 is level IV. The ambient and
        // visible flags are off, but the icon is still shown. Vanilla keeps the higher amplifier
        // when effects merge, so this call cannot lower a Rampage that was already bumped above
        // IV.
        addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                -1, 3, false, false, true));
    }

    // ── GeckoLib animation ─────────────────────────────────────────────────────

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The checks run in order of priority: a swing plays the attack animation, otherwise
        // movement plays the walk loop, otherwise idle loops. A transition length of 0 switches
        // between them instantly.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            if (this.swinging) {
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
        return cache;
    }

    @Override
    public double getTick(Object o) {
        // GeckoLib drives animation time from the entity's own tick counter.
        return this.tickCount;
    }

    // ── Calm / Rampage / Frenzy state machine ──────────────────────────────────

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // The state machine runs only on the server and only while she is alive; the client just
        // renders what the server decides.
        if (level().isClientSide() || !isAlive()) return;

        // An alliance outranks everything else, but a running frenzy still takes over while the
        // alliance flag stays set.
        if (isAllyActive()) {
            if (isFrenzyActive()) {
                maintainFrenzyState();
                return;
            }
            clearRampage();
            maintainAllyState();
            return;
        }

        if (isSparActive()) {
            clearRampage();
            maintainSparState();
            return;
        }

        // A calm only holds while no frenzy runs. If both are set, frenzy falls through to the
        // branch below.
        if (isCalmed() && !isFrenzyActive()) {
            clearRampage();
            maintainCalmProtection();
            return;
        }

        // Frenzy ignores trusted-player suppression.
        if (isFrenzyActive()) {
            maintainFrenzyState();
            return;
        }

        // With a trusted player nearby she never stays locked onto a target.
        if (hasTrustedPlayerNearby()) {
            clearRampage();
            setTarget(null);
            setLastHurtByMob(null);
            return;
        }

        Holder<MobEffect> ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        MobEffectInstance inst = getEffect(ref);
        // Restores the Rampage IV floor if the effect was removed or is weaker. A higher, bumped
        // amplifier is left alone.
        if (inst == null || inst.getAmplifier() < 3) {
            applyRampage();
        }

        // Every 600 ticks, raise Rampage by a random 1–3 levels.
        if (rampageTryCooldown > 0) {
            // The countdown only runs on ticks that reach this far, so time spent calmed,
            // sparring, allied or near a trusted player does not count toward the next bump.
            rampageTryCooldown--;
            return;
        }

        tryIncreaseRampageRandomly();
        // The interval restarts at 600 ticks after each bump.
        rampageTryCooldown = 600;
    }

    private void maintainFrenzyState() {
        Holder<MobEffect> ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        MobEffectInstance inst = getEffect(ref);
        if (inst == null || inst.getAmplifier() < 3) {
            applyRampage();
        }

        // Both conditions must hold to end the frenzy: the window has passed and her health is at
        // least 80%. For example, with a max of 1000 and the window over, 790 health keeps her in
        // frenzy and 800 ends it.
        if (level().getGameTime() >= getPersistentData().getLong(FRENZY_UNTIL_KEY) &&
                getHealth() >= getMaxHealth() * 0.80F) {
            endFrenzy();
        }
    }

    private void tryIncreaseRampageRandomly() {
        Holder<MobEffect> ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        MobEffectInstance inst = getEffect(ref);

        // Random bump of 1–3 levels on top of the current amplifier.
        int extra = 1 + random.nextInt(3);

        int newLevel = extra;
        if (inst != null) {
            // The bump adds to the current amplifier, so levels pile up across bumps. For example,
            // 3 plus 2 gives 5, and a later bump of 3 gives 8. Because the new amplifier is
            // higher, addEffect replaces the old instance.
            newLevel = inst.getAmplifier() + extra;
        }
        addEffect(new MobEffectInstance(ref, -1, newLevel, false, false, true));
    }

    // ── Interaction ────────────────────────────────────────────────────────────

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // --- Client-side: predict success for our overrides so the hand swing animation plays correctly ---
        if (level().isClientSide()) {
            // The client cannot see the server-side flags, so it reports success for either
            // offering item whatever the state. The server may still fall through to the default
            // handling.
            if (isSlimeOffering(stack) || isDragonKnuckle(stack)) {
                return InteractionResult.SUCCESS;
            }
            return super.mobInteract(player, hand);
        }

        // --- Server-side: offering flow (only while not yet calmed) ---
        if (!isCalmed()) {
            // Phase 1: first offering — consume one slime item.
            if (!getPersistentData().getBoolean(SLIME_GIVEN_KEY) && isSlimeOffering(stack)) {
                consumeSlimeOffering(player, hand, stack);
                getPersistentData().putBoolean(SLIME_GIVEN_KEY, true);
                return InteractionResult.SUCCESS;
            }

            // Phase 2: second offering — dragon knuckles, after slime.
            if (getPersistentData().getBoolean(SLIME_GIVEN_KEY) && isDragonKnuckle(stack)) {
                calmWith(player, stack);
                return InteractionResult.SUCCESS;
            }
        }

        return super.mobInteract(player, hand);
    }

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        // The checks run in order. Frenzy targets anyone the base check allows. Ally or calm
        // blocks every player. During a spar, only the spar owner counts as a target.
        if (!canTargetPlayer(player)) return false;
        if (isFrenzyActive()) return true;
        if (isAllyActive() || isCalmed()) return false;
        if (isSparActive()) {
            UUID sparOwner = resolveSparOwnerId();
            return sparOwner != null && sparOwner.equals(player.getUUID());
        }
        // Provocation outweighs a trusted player nearby, but not the post-spar cooldown.
        if (!isCalmed() && !isInSparCooldown() && isProvokedBy(player)) return true;
        if (isCalmed() || hasTrustedPlayerNearby() || isInSparCooldown()) return false;
        return true;
    }

    @Override
    protected boolean shouldTargetMob(Mob mob) {
        if (mob == null || mob == this || !mob.isAlive()) return false;
        if (isFrenzyActive()) return true;
        // Unlike players, every mob is ignored during a spar or its cooldown, as well as while
        // allied or calmed.
        if (isAllyActive() || isCalmed() || isSparActive() || isInSparCooldown()) return false;
        if (isProvokedBy(mob)) return true;
        if (hasTrustedPlayerNearby()) return false;
        return true;
    }

    @Override
    protected boolean isBossBarVisible() {
        // A frenzy forces the bar visible even while allied or calmed. Sparring and the default
        // hostile state also show it.
        return isFrenzyActive() || (!isAllyActive() && !isCalmed());
    }

    @Override
    protected boolean showsBossBarTo(net.minecraft.server.level.ServerPlayer player) {
        // Every player gets the same answer; the player argument is not consulted.
        return isBossBarVisible();
    }

    private void maintainCalmProtection() {
        LivingEntity owner = resolveCalmedOwner();
        // Without a living owner she simply drops her target. The calm itself runs until its timer
        // ends.
        if (owner == null || !owner.isAlive()) {
            setTarget(null);
            return;
        }

        LivingEntity aggressor = owner.getLastHurtByMob();
        // Falls back to the owner's last damage source when no last-hurt-by mob is recorded, so
        // indirect attackers are caught too.
        if (aggressor == null && owner.getLastDamageSource() != null &&
                owner.getLastDamageSource().getEntity() instanceof LivingEntity attacker) {
            aggressor = attacker;
        }

        // She never targets herself or anything she counts as an ally, even if it hurt the owner.
        if (aggressor != null && aggressor.isAlive() && aggressor != this && !isAlliedTo(aggressor)) {
            setTarget(aggressor);
            return;
        }

        // A target that is the owner is kept. Any other target is dropped once no aggressor
        // remains.
        if (getTarget() != null && getTarget() != owner) {
            setTarget(null);
        }
        setLastHurtByMob(null);
    }

    private void maintainAllyState() {
        Player owner = resolveAllyOwner();
        if (owner == null || !owner.isAlive()) {
            clearAllyState();
            return;
        }

        int friendship = FriendshipData.getFriendship(owner, getUUID());
        int loyalty = FriendshipData.getLoyalty(owner, getUUID());
        int dislike = FriendshipData.getDislike(owner, getUUID());
        // The alliance breaks if friendship or loyalty falls below 500, or dislike rises above
        // 100.
        if (friendship < 500 || loyalty < 500 || dislike > 100) {
            clearAllyState();
            return;
        }

        // These are re-applied every tick, so following, the cleared target and the short name are
        // restored even if something else changes them.
        FriendshipAskState.setFollow(this, owner);
        setTarget(null);
        setLastHurtByMob(null);
        setCustomName(Component.literal("Milim Nava"));
        setCustomNameVisible(true);
    }

    private void maintainSparState() {
        Player sparOwner = resolveSparOwner();
        // A spar whose owner is offline or dead ends at once, which also starts the 200-tick spar
        // cooldown.
        if (sparOwner == null || !sparOwner.isAlive()) {
            clearSparState();
            return;
        }

        setTarget(sparOwner);
        getLookControl().setLookAt(sparOwner, 40.0F, 40.0F);

        float maxHealth = sparOwner.getMaxHealth();
        float currentHealth = sparOwner.getHealth();
        // Once the owner falls to 20% or less, their health is raised back to exactly 20% and she
        // wins. For a 20-health player at 3, health is set to 4.
        if (currentHealth <= maxHealth * 0.20F) {
            sparOwner.setHealth(Math.max(currentHealth, maxHealth * 0.20F));
            endSparWon(sparOwner);
            return;
        }

        float selfHealth = getHealth();
        float selfMax = getMaxHealth();
        // startSpar fully heals her, so the spar must bring her down into the 40–60% band for this
        // rewarded, neutral ending. For example, with 1000 max, 550 health ends the spar with +25
        // friendship and +10 loyalty.
        if (selfHealth >= selfMax * 0.40F && selfHealth <= selfMax * 0.60F) {
            FriendshipData.addFriendship(sparOwner, getUUID(), 25, 500);
            FriendshipData.addLoyalty(sparOwner, getUUID(), 10, 500);
            endSparNeutral(sparOwner);
            return;
        }

        // A hit that drops her from above 40% straight to below 35% skips the reward band and ends
        // the spar with penalties. Between 35% and 40%, or above 60%, the spar goes on.
        if (selfHealth < selfMax * 0.35F) {
            FriendshipData.addFriendship(sparOwner, getUUID(), -200, 500);
            FriendshipData.addLoyalty(sparOwner, getUUID(), -100, 500);
            FriendshipData.addDislike(sparOwner, getUUID(), 100, 500);
            endSparNeutral(sparOwner);
        }
    }

    public boolean isSparringWith(Player player) {
        UUID owner = resolveSparOwnerId();
        // Also requires the stored flag, so a stale owner UUID alone does not count as sparring.
        return getPersistentData().getBoolean(SPAR_KEY) && owner != null && owner.equals(player.getUUID());
    }

    public void endSparWon(Player player) {
        // A win differs from a neutral ending only by the loyalty penalty; both then calm her
        // toward this player.
        FriendshipData.addLoyalty(player, getUUID(), -15, 500);
        endSparNeutral(player);
    }

    private void endSparNeutral(Player player) {
        // Clears the spar first, which also starts the spar cooldown. She is then calmed and bound
        // to the player for the standard calm duration.
        clearSparState();
        getPersistentData().putBoolean(CALMED_KEY, true);
        getPersistentData().putLong(CALMED_UNTIL_KEY, level().getGameTime() + CALM_DURATION_TICKS);
        getPersistentData().putUUID(CALMED_OWNER_KEY, player.getUUID());
        clearRampage();
    }

    private void maybeTriggerFrenzy() {
        // Enters frenzy once health falls to 25% or less of max. enterFrenzy fully heals, so this
        // cannot repeat right away.
        if (getHealth() <= getMaxHealth() * 0.25F) {
            enterFrenzy();
            return;
        }

        if (frenzyRollCooldown > 0) {
            frenzyRollCooldown--;
            return;
        }
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        // Stage 1 follows only the time window. After the window passes, isFrenzyActive can still
        // be true while her health is under 80%, even though the stage reads 0.
        return getPersistentData().getLong(FRENZY_UNTIL_KEY) > level().getGameTime() ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        if (level().isClientSide()) return;
        // Only moves forward into frenzy. Asking for stage 0 never ends one.
        if (stage >= 1 && bossStage() < 1) enterFrenzy();
    }

    private void enterFrenzy() {
        // Fully heal and start a Frenzy window with Rampage IV.
        getPersistentData().putLong(FRENZY_UNTIL_KEY, level().getGameTime() + FRENZY_DURATION_TICKS);
        // Heals to full on entry. applyRampage cannot lower an amplifier that has already been
        // bumped.
        setHealth(getMaxHealth());
        applyRampage();
    }

    /**
     * Entered after Milim's awakening: clears ally, calm and spar state, fully heals her and starts
     * the extended Frenzy window with a fresh Rampage IV.
     */
    public void startAwakeningFrenzy() {
        clearAllyState();
        clearCalmedState();
        clearSparState();
        // The window is twice the standard frenzy length.
        getPersistentData().putLong(FRENZY_UNTIL_KEY, level().getGameTime() + AWAKENING_FRENZY_DURATION_TICKS);
        setHealth(getMaxHealth());
        setTarget(null);
        setLastHurtByMob(null);
        // Removing Rampage first lets applyRampage set a fresh level IV. Otherwise a higher bumped
        // amplifier would survive the merge.
        clearRampage();
        applyRampage();
    }

    private void endFrenzy() {
        getPersistentData().putLong(FRENZY_UNTIL_KEY, 0L);
        clearRampage();
        setTarget(null);
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void calmWith(Player player, ItemStack stack) {
        // The calm is bound to this player. It also ends any frenzy, alliance or spar, fully heals
        // her and puts the offered knuckle in her main hand. The offered stack loses one unless the
        // player is in creative.
        getPersistentData().putBoolean(CALMED_KEY, true);
        // Resetting the slime flag means a later calm needs both offerings again. Zeroing the
        // frenzy deadline ends any frenzy at once.
        getPersistentData().putLong(CALMED_UNTIL_KEY, level().getGameTime() + CALM_DURATION_TICKS);
        getPersistentData().putBoolean(SLIME_GIVEN_KEY, false);
        getPersistentData().putLong(FRENZY_UNTIL_KEY, 0L);
        getPersistentData().putUUID(CALMED_OWNER_KEY, player.getUUID());
        clearAllyState();
        clearSparState();
        clearRampage();
        setTarget(null);
        setLastHurtByMob(null);
        setHealth(getMaxHealth());
        equipDragonKnuckle();

        // Creative players keep their knuckle.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    private void clearRampage() {
        removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
    }

    private void consumeSlimeOffering(Player player, InteractionHand hand, ItemStack stack) {
        // Creative players lose nothing and get no bucket.
        if (player.getAbilities().instabuild) return;

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A slime bucket returns an empty bucket. It replaces the hand stack if that stack is used
        // up; otherwise it goes to the inventory or is dropped when the inventory is full.
        if (SLIME_BUCKET_ID.equals(id)) {
            stack.shrink(1);
            if (stack.isEmpty()) {
                player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            } else if (!player.getInventory().add(new ItemStack(Items.BUCKET))) {
                player.drop(new ItemStack(Items.BUCKET), false);
            }
            return;
        }

        stack.shrink(1);
    }

    private void equipDragonKnuckle() {
        Item item = BuiltInRegistries.ITEM.get(DRAGON_KNUCKLE_ID);
        // An unknown registry id resolves to air here, so nothing is equipped when the knuckle
        // item isn't registered.
        if (item != Items.AIR) {
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        }
    }

    public void equipDragonKnuckles() {
        Item item = BuiltInRegistries.ITEM.get(DRAGON_KNUCKLE_ID);
        // Fills both hands, unlike the calm offering, which only fills the main hand.
        if (item != Items.AIR) {
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            setItemInHand(InteractionHand.OFF_HAND, new ItemStack(item));
        }
    }

    public void returnDragonKnuckles(ServerPlayer player) {
        if (player == null) return;

        ItemStack main = getMainHandItem();
        ItemStack off = getOffhandItem();
        // Both hands must hold knuckles. With only one, nothing is returned and no penalty
        // applies.
        if (!isDragonKnuckle(main) || !isDragonKnuckle(off)) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.return_dragon_knuckles.none"), true);
            return;
        }

        // Copies are handed over before the hands are emptied, so the player does not get the same
        // stacks she keeps.
        giveBackItem(player, main.copy());
        giveBackItem(player, off.copy());
        setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);

        FriendshipData.addDislike(player, getUUID(), 15, 500);
        FriendshipData.addLoyalty(player, getUUID(), -15, 500);
        player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.return_dragon_knuckles.returned"), true);
    }

    public void showSoulCount(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.soul_count.unknown"), true);
            return;
        }

        int soulPoints = existence.getSoulPoints();
        player.displayClientMessage(
                Component.translatable("trnightmare.friendship.milim.ask.soul_count.result", soulPoints, soulPoints / 1000),
                true
        );
    }

    /**
     * Returns a translation key describing why {@link #growStronger(ServerPlayer)} cannot run right
     * now, or {@code null} once every requirement (not already awakened yet, the
     * {@code entityAwakening} game rule enabled, and EP/soul thresholds both met) is satisfied.
     */
    @Nullable
    public String growStrongerBlocker() {
        // Checks run in a fixed order and the first failure wins, so a missing existence hides
        // every later reason.
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            return "trnightmare.friendship.milim.grow_stronger.failed";
        }
        if (existence.isTrueDemonLord()) {
            return "trnightmare.friendship.milim.grow_stronger.already";
        }
        if (!level().getGameRules().getBoolean(TRNightmareGamerules.ENTITY_AWAKENING)) {
            return "trnightmare.friendship.milim.grow_stronger.disabled";
        }
        if (existence.getSoulPoints() < NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(level())) {
            return "trnightmare.friendship.milim.grow_stronger.souls";
        }
        if (existence.getEP() < NightmareAwakeningEvents.getEntityAwakeningEpThreshold(level())) {
            return "trnightmare.friendship.milim.grow_stronger.ep";
        }
        return null;
    }

    public void growStronger(ServerPlayer player) {
        // Any blocker shows the generic failure message; the specific key is only available to
        // callers of growStrongerBlocker.
        if (growStrongerBlocker() != null) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.failed"), true);
            return;
        }

        NightmareAwakeningEvents.setMajin(this, true);
        // Majin is set before awakening is attempted and stays set even if the attempt fails.
        if (NightmareAwakeningEvents.enforceEntityAwakening(this)) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.awakened"), true);
            startAwakeningFrenzy();
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.failed"), true);
        }
    }

    public void askToAwaken(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.awaken.not_ready"), true);
            return;
        }

        SkillStorage skills = SkillAPI.getSkillsFrom(this);
        // Counts as already awakened only with both the true demon lord flag and Satanael learned.
        // A lord without the skill goes through again.
        if (existence.isTrueDemonLord() && skills.getSkill(UltimateSkills.SATANAEL.get()).isPresent()) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.awaken.already"), true);
            return;
        }

        double epThreshold = NightmareAwakeningEvents.getEntityAwakeningEpThreshold(level());
        int soulThreshold = NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(level());
        // Raises EP and soul points to the thresholds without ever lowering them. This lets the
        // awakening skip the checks that growStronger enforces.
        if (existence.getEP() < epThreshold) {
            existence.setEP(epThreshold);
        }
        if (existence.getSoulPoints() < soulThreshold) {
            existence.setSoulPoints(soulThreshold);
        }

        NightmareAwakeningEvents.setMajin(this, true);
        existence.setDemonLordSeed(true);
        existence.setTrueDemonLord(true);
        existence.markDirty();
        // Syncs after all existence flags are set, so clients get one consistent update.
        TensuraPlayerCapability.sync(this);

        evolveWrathIntoSatanael();
        startAwakeningFrenzy();
        player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.awaken.started"), true);
    }

    private void evolveWrathIntoSatanael() {
        SkillStorage skills = SkillAPI.getSkillsFrom(this);
        ManasSkill wrath = UniqueSkills.WRATH.get();
        // Wrath is forgotten before Satanael is learned, so she never holds both skills.
        skills.getSkill(wrath).ifPresent(skills::forgetSkill);

        ManasSkill satanael = UltimateSkills.SATANAEL.get();
        if (skills.getSkill(satanael).isEmpty()) {
            // A missing Satanael is learned fresh at zero mastery and tagged to cost no magicules.
            // An existing instance is kept as it is.
            ManasSkillInstance instance = satanael.createDefaultInstance();
            instance.setMastery(0.0);
            instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            skills.learnSkill(instance);
        }

        skills.getSkill(satanael).ifPresent(satanaelInstance -> {
            // Toggles the skill on only if it is off and the skill allows it, and runs its
            // toggle-on hook right away.
            if (!satanaelInstance.isToggled() && satanael.canBeToggled(satanaelInstance, this)) {
                satanaelInstance.setToggled(true);
                satanaelInstance.onToggleOn(this);
            }
        });
        skills.markDirty();
    }

    private void giveBackItem(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Items that don't fit in the inventory are dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private boolean isDragonKnuckle(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The registry key is checked for null before comparing.
        return id != null && id.equals(DRAGON_KNUCKLE_ID);
    }

    private boolean isSlimeOffering(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        // A null id means no offering. Otherwise a slime bucket or a vanilla slime ball counts.
        return id.equals(SLIME_BUCKET_ID) || stack.is(Items.SLIME_BALL);
    }

    private boolean isCalmed() {
        // Both the flag and a positive deadline are needed to count as calmed.
        if (!getPersistentData().getBoolean(CALMED_KEY)) return false;
        long until = getPersistentData().getLong(CALMED_UNTIL_KEY);
        if (until <= 0L) return false;
        // An expired calm is cleared here as a side effect. The owner UUID is left in place and is
        // overwritten by the next calm.
        if (level().getGameTime() >= until) {
            getPersistentData().putBoolean(CALMED_KEY, false);
            getPersistentData().putLong(CALMED_UNTIL_KEY, 0L);
            return false;
        }
        return true;
    }

    private boolean isFrenzyActive() {
        long until = getPersistentData().getLong(FRENZY_UNTIL_KEY);
        // Stays active after the window while her health is under 80%, matching the exit condition
        // in maintainFrenzyState. A zero deadline always means no frenzy.
        return until > 0L
                && (level().getGameTime() < until || getHealth() < getMaxHealth() * 0.80F);
    }

    private LivingEntity resolveCalmedOwner() {
        if (!(level() instanceof ServerLevel server) || !getPersistentData().hasUUID(CALMED_OWNER_KEY)) return null;
        UUID ownerId = getPersistentData().getUUID(CALMED_OWNER_KEY);
        // Returns null when the owner can't be found as a player, which maintainCalmProtection
        // treats like a dead owner.
        return server.getPlayerByUUID(ownerId);
    }

    /** True when a nearby player has met both Milim's friendship and loyalty thresholds. */
    private boolean hasTrustedPlayerNearby() {
        if (!(level() instanceof ServerLevel server)) return false;

        // Searches the bounding box inflated by 24 blocks on each axis, so the area is a box
        // rather than a sphere.
        for (ServerPlayer player : server.getEntitiesOfClass(
                ServerPlayer.class,
                getBoundingBox().inflate(TRUST_RADIUS)
        )) {
            if (!player.isAlive()) continue;
            int friendship = FriendshipData.getFriendship(player, getUUID());
            int loyalty = FriendshipData.getLoyalty(player, getUUID());
            // Both thresholds must be met together. For example, friendship 40 with loyalty 5 does
            // not count as trusted.
            if (friendship >= FRIENDSHIP_CALM_THRESHOLD && loyalty >= LOYALTY_CALM_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    public void calmFromHoneyOffering(Player player) {
        // Binds the calm like the knuckle offering, but she is not healed and gets no item.
        getPersistentData().putBoolean(CALMED_KEY, true);
        getPersistentData().putLong(CALMED_UNTIL_KEY, level().getGameTime() + CALM_DURATION_TICKS);
        getPersistentData().putBoolean(SLIME_GIVEN_KEY, false);
        getPersistentData().putLong(FRENZY_UNTIL_KEY, 0L);
        getPersistentData().putUUID(CALMED_OWNER_KEY, player.getUUID());
        clearAllyState();
        clearSparState();
        clearRampage();
        setTarget(null);
        setLastHurtByMob(null);
    }

    public void becomeAlly(Player player) {
        // Any frenzy is left running; the tick keeps the frenzy branch going while the alliance
        // flag stays set.
        getPersistentData().putBoolean(ALLY_KEY, true);
        getPersistentData().putUUID(ALLY_OWNER_KEY, player.getUUID());
        clearCalmedState();
        clearSparState();
        clearRampage();
        FriendshipAskState.setFollow(this, player);
        setTarget(null);
        setCustomName(Component.literal("Milim Nava"));
        setCustomNameVisible(true);
        setHealth(getMaxHealth());
    }

    public void startSpar(Player player) {
        getPersistentData().putBoolean(SPAR_KEY, true);
        getPersistentData().putUUID(SPAR_OWNER_KEY, player.getUUID());
        // Clears any leftover cooldown so the spar owner can be targeted at once.
        getPersistentData().putLong(SPAR_COOLDOWN_UNTIL_KEY, 0L);
        clearAllyState();
        clearCalmedState();
        clearRampage();
        if (getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            // A base attack damage of 1.0 keeps spar hits light. clearSparState restores the
            // damage from DEF.
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
        }
        setTarget(player);
        getLookControl().setLookAt(player, 40.0F, 40.0F);
        setHealth(getMaxHealth());
    }

    private void clearCalmedState() {
        getPersistentData().putBoolean(CALMED_KEY, false);
        getPersistentData().putLong(CALMED_UNTIL_KEY, 0L);
        // Removes the owner as well, unlike the lazy expiry in isCalmed.
        getPersistentData().remove(CALMED_OWNER_KEY);
    }

    private void clearAllyState() {
        getPersistentData().putBoolean(ALLY_KEY, false);
        getPersistentData().remove(ALLY_OWNER_KEY);
        FriendshipAskState.clear(this);
        // Always brings back the full title and clears the target, even when no alliance was set.
        setCustomName(Component.literal("Dragon Princess - Milim Nava"));
        setCustomNameVisible(true);
        setTarget(null);
    }

    private void clearSparState() {
        clearGrudges();
        setLastHurtByMob(null);
        getPersistentData().putBoolean(SPAR_KEY, false);
        getPersistentData().remove(SPAR_OWNER_KEY);
        // Every call starts a 200-tick spar cooldown, including calls from calmWith, becomeAlly
        // and the awakening, not just the end of a real spar.
        getPersistentData().putLong(SPAR_COOLDOWN_UNTIL_KEY, level().getGameTime() + 200L);
        if (getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(DEF.attackDamage());
        }
        setTarget(null);
        setLastHurtByMob(null);
    }

    private boolean isAllyActive() {
        if (!getPersistentData().getBoolean(ALLY_KEY)) return false;
        // An offline owner makes the alliance inactive without clearing the flag, so it resumes
        // when the owner can be found again.
        return resolveAllyOwner() != null;
    }

    private boolean isSparActive() {
        if (!getPersistentData().getBoolean(SPAR_KEY)) return false;
        // Unlike isSparringWith, this needs the owner online, so maintainSparState only ends a
        // spar while it is active.
        return resolveSparOwner() != null;
    }

    private boolean isInSparCooldown() {
        // Uses an absolute game time; 0 is always in the past, so it never blocks targeting.
        return getPersistentData().getLong(SPAR_COOLDOWN_UNTIL_KEY) > level().getGameTime();
    }

    private Player resolveAllyOwner() {
        if (!(level() instanceof ServerLevel server) || !getPersistentData().hasUUID(ALLY_OWNER_KEY)) return null;
        return server.getPlayerByUUID(getPersistentData().getUUID(ALLY_OWNER_KEY));
    }

    private Player resolveSparOwner() {
        if (!(level() instanceof ServerLevel server) || !getPersistentData().hasUUID(SPAR_OWNER_KEY)) return null;
        return server.getPlayerByUUID(getPersistentData().getUUID(SPAR_OWNER_KEY));
    }

    private UUID resolveSparOwnerId() {
        // Reads the stored UUID without looking up the player, so it works even while the owner is
        // offline.
        if (!getPersistentData().hasUUID(SPAR_OWNER_KEY)) return null;
        return getPersistentData().getUUID(SPAR_OWNER_KEY);
    }
}
