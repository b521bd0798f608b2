/*
 * Drives a sentient boss whose hostility is set by modes stored in the entity's persistent data:
 * calmed (timed, guarding the player who calmed it), ally (follows an owner while friendship
 * holds), spar (fights one player with weak hits), frenzy (timed rampage) and a default wild state
 * with Rampage. Players enter these modes through mobInteract (a slime offering, then a dragon
 * knuckle) and through the public calm, ally, spar and awakening methods. The clear methods undo
 * the other modes' tags when a new mode starts. On the server, tickSentientBossExtras checks the
 * modes in a fixed priority each tick and runs the matching maintain method, while the targeting
 * and boss bar callbacks read the same checks. Friendship, loyalty and dislike values from
 * FriendshipData decide when ally mode ends and how a spar is scored.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.event.NightmareAwakeningEvents;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;
import com.github.ixrotro.trnightmare.friendship.FriendshipData;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements GeoAnimatable so GeckoLib drives its animations from the cache and controller below;
 * the tick hook, targeting callbacks and boss bar checks it overrides come from the abstract
 * sentient boss.
 */
public class TrSentientBossMilimWrathEntity extends AbstractTrNightmareSentientBossEntity implements GeoAnimatable {
    /**
     * Keys into the entity's persistent data tag, where each mode's flag, owner UUID and end time
     * are kept between ticks.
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

    /**
     * At 20 ticks per second, 20 * 60 * 10 = 12000 ticks, ten minutes of game time;
     * FRENZY_DURATION_TICKS below uses the same length.
     */
    private static final int CALM_DURATION_TICKS = 20 * 60 * 10;
    /**
     * A nearby player with at least 30 friendship and 10 loyalty counts as trusted and keeps the
     * boss out of the wild state; see hasTrustedPlayerNearby.
     */
    private static final int FRIENDSHIP_CALM_THRESHOLD = 30;
    private static final int LOYALTY_CALM_THRESHOLD = 10;
    /**
     * Blocks added on every side of the bounding box when searching for trusted players.
     */
    private static final double TRUST_RADIUS = 24.0;
    private static final int FRENZY_DURATION_TICKS = 20 * 60 * 10;
    /**
     * 20 * 60 * 20 = 24000 ticks, twenty minutes, used by startAwakeningFrenzy instead of the
     * normal frenzy length.
     */
    private static final int AWAKENING_FRENZY_DURATION_TICKS = 20 * 60 * 20;
    private static final int FRENZY_ROLL_INTERVAL = 200;
    /**
     * Ticks left before the next random Rampage increase in the wild state; reset to 600 after
     * each roll.
     */
    private int rampageTryCooldown = 0;
    private int frenzyRollCooldown = FRENZY_ROLL_INTERVAL;

    /**
     * Items are matched by comparing the held item's registry key with these ids, not by item
     * object.
     */
    private static final ResourceLocation DRAGON_KNUCKLE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "dragon_knuckle");
    private static final ResourceLocation SLIME_BUCKET_ID = ResourceLocation.fromNamespaceAndPath("tensura", "slime_in_a_bucket");

    /**
     * Boss stats handed to the base class; createAttributes reads health, armor, damage, speed and
     * follow range from it, and clearSparState restores attack damage from it.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Dragon Princess - Milim Nava", "neutral",
            10000.0, 18000.0, 15.0,
            7_000_000.0, 7_600_000.0,
            java.util.List.of(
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
            java.util.List.of(),
            false, null,
            75.0, 0.3, 96.0, 5, "bruiser"
    );

    public TrSentientBossMilimWrathEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
        TRNightmare.LOGGER.debug("Spawned sentient boss: Milim Wrath");
    }

    /**
     * Adds the Tensura-specific attributes on top of the base attributes built from DEF.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 20)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 20)
                .add(TensuraAttributes.CHANT_SPEED, 3)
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

    /**
     * Debug line for the sentient AI trace; rampageAmp is -1 when no Rampage effect is present, so
     * amplifier 0 stays distinct from absence.
     */
    @Override
    protected String sentientAiDebugState() {
        var rampage = getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        int rampageAmp = rampage == null ? -1 : rampage.getAmplifier();
        return "calmed=" + isCalmed()
                + " ally=" + isAllyActive()
                + " spar=" + isSparActive()
                + " frenzy=" + isFrenzyActive()
                + " trusted=" + hasTrustedPlayerNearby()
                + " rampageAmp=" + rampageAmp
                + " rampageCd=" + rampageTryCooldown
                + " frenzyRollCd=" + frenzyRollCooldown;
    }

    /**
     * Gives Rampage as soon as skills are set up, so a fresh boss starts in the wild state.
     */
    @Override
    protected void afterSkillBootstrap() {
        applyRampage();
    }

    /**
     * Duration -1 makes the effect infinite, and amplifier 3 is the floor the wild and frenzy
     * states restore; the flags make it non-ambient, hide particles and show the icon.
     */
    private void applyRampage() {
        addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE), -1, 3, false, false, true));
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * One controller named main with zero transition ticks; the attack swing wins over walking,
     * and walking over idle.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            if (swinging) {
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

    /**
     * GeckoLib animation time follows the entity's own tick count.
     */
    @Override
    public double getTick(Object object) {
        return this.tickCount;
    }

    /**
     * Checks modes in priority order and returns after the first match, so at most one maintain
     * method runs per tick. Ally beats spar, spar beats calm, calm beats frenzy unless a frenzy is
     * running, and a trusted player nearby beats the wild state. Example: an ally whose frenzy
     * timer is still live keeps Rampage through maintainFrenzyState; once the frenzy ends, the
     * next tick strips Rampage and resumes following.
     */
    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // Modes are handled on the server only; the client and dead entities skip all of it.
        if (level().isClientSide() || !isAlive()) return;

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
        // A running frenzy overrides calm here, so a calmed boss in frenzy falls through to
        // maintainFrenzyState below.
        if (isCalmed() && !isFrenzyActive()) {
            clearRampage();
            maintainCalmProtection();
            return;
        }
        if (isFrenzyActive()) {
            maintainFrenzyState();
            return;
        }

        // A trusted player in range pacifies the boss each tick without storing any mode: Rampage,
        // target and revenge target are cleared, and hostility returns once no such player is in
        // range.
        if (hasTrustedPlayerNearby()) {
            clearRampage();
            setTarget(null);
            setLastHurtByMob(null);
            return;
        }

        // Keep Rampage at level 3 or higher and roll a random increase on a long interval.
        var ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        var inst = getEffect(ref);
        if (inst == null || inst.getAmplifier() < 3) {
            applyRampage();
        }
        // Counts down one per tick; at zero a roll runs and the counter resets to 600, so while
        // the wild state holds a roll happens about every 601 ticks.
        if (rampageTryCooldown > 0) {
            rampageTryCooldown--;
        } else {
            tryIncreaseRampageRandomly();
            rampageTryCooldown = 600;
        }
    }

    /**
     * Holds Rampage at amplifier 3 or more during a frenzy, which ends only when the timer has
     * passed and health is at least 80% of max. Example: with a max of 1000, health 750 keeps the
     * frenzy past its timer, while 800 ends it.
     */
    private void maintainFrenzyState() {
        var ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        var inst = getEffect(ref);
        if (inst == null || inst.getAmplifier() < 3) {
            applyRampage();
        }
        if (level().getGameTime() >= getPersistentData().getLong(FRENZY_UNTIL_KEY)
                && getHealth() >= getMaxHealth() * 0.8F) {
            endFrenzy();
        }
    }

    /**
     * Adds 1 to 3 to the current amplifier and reapplies the effect with infinite duration.
     * Example: amplifier 3 plus a roll of 2 gives 5; with no effect present the result is just the
     * roll, and the floor check on the next tick lifts anything under 3 back to 3.
     */
    private void tryIncreaseRampageRandomly() {
        var ref = TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE);
        var inst = getEffect(ref);
        int extra = 1 + this.random.nextInt(3);
        int newLevel = extra;
        if (inst != null) {
            newLevel = inst.getAmplifier() + extra;
        }
        addEffect(new MobEffectInstance(ref, -1, newLevel, false, false, true));
    }

    /**
     * Taming takes two steps while the boss is not calmed: a slime offering sets SLIME_GIVEN_KEY,
     * then a dragon knuckle calms it. On the client both items return SUCCESS at once so the hand
     * swings without waiting for the server; any other item goes to the base class.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level().isClientSide()) {
            if (isSlimeOffering(stack) || isDragonKnuckle(stack)) {
                return InteractionResult.SUCCESS;
            }
            return super.mobInteract(player, hand);
        }

        if (!isCalmed()) {
            // The slime is taken once; a second offering falls through to the base class because
            // the flag is already set.
            if (!getPersistentData().getBoolean(SLIME_GIVEN_KEY) && isSlimeOffering(stack)) {
                consumeSlimeOffering(player, hand, stack);
                getPersistentData().putBoolean(SLIME_GIVEN_KEY, true);
                return InteractionResult.SUCCESS;
            }

            // The knuckle does nothing until a slime has been given; calmWith then clears the
            // flag, so the next taming starts again with a new slime.
            if (getPersistentData().getBoolean(SLIME_GIVEN_KEY) && isDragonKnuckle(stack)) {
                calmWith(player, stack);
                return InteractionResult.SUCCESS;
            }
        }

        return super.mobInteract(player, hand);
    }

    /**
     * After the base check passes, frenzy outranks every mode, so even an ally or calm owner
     * becomes a valid target during a frenzy. In spar mode only the stored spar owner can be
     * targeted; with no stored owner the answer is false.
     */
    @Override
    protected boolean shouldTargetPlayer(Player player) {
        if (!canTargetPlayer(player)) return false;
        if (isFrenzyActive()) return true;
        if (isAllyActive() || isCalmed()) return false;
        if (isSparActive()) {
            UUID sparOwner = resolveSparOwnerId();
            return sparOwner != null && sparOwner.equals(player.getUUID());
        }
        if (isCalmed()) return false;
        if (hasTrustedPlayerNearby()) return false;
        // After a spar ends, clearSparState sets a 200-tick cooldown during which no player is
        // targeted.
        if (isInSparCooldown()) return false;
        return true;
    }

    /**
     * Same priorities as shouldTargetPlayer, except that spar mode, like every peaceful mode, the
     * spar cooldown or a trusted player nearby, rules out all mobs.
     */
    @Override
    protected boolean shouldTargetMob(Mob mob) {
        if (mob == null || mob == this || !mob.isAlive()) return false;
        if (isFrenzyActive()) return true;
        if (isAllyActive() || isCalmed() || isSparActive() || isInSparCooldown() || hasTrustedPlayerNearby()) return false;
        return true;
    }

    /**
     * The bar shows during a frenzy, in spar and in the wild state, and hides while an ally or
     * calmed.
     */
    @Override
    protected boolean isBossBarVisible() {
        return isFrenzyActive() || (!isAllyActive() && !isCalmed());
    }

    /**
     * Every player gets the same answer, from the same visibility check.
     */
    @Override
    protected boolean showsBossBarTo(ServerPlayer player) {
        return isBossBarVisible();
    }

    /**
     * While calmed, the boss guards the player who calmed it by targeting whoever last hurt that
     * player, falling back to the entity behind the owner's last damage source. If the owner is
     * offline or dead it drops its target; with no aggressor it drops any target other than the
     * owner. Its own revenge target is cleared each tick, so hits on the boss leave no stored
     * attacker.
     */
    private void maintainCalmProtection() {
        LivingEntity owner = resolveCalmedOwner();
        if (owner == null || !owner.isAlive()) {
            setTarget(null);
            return;
        }
        LivingEntity aggressor = owner.getLastHurtByMob();
        if (aggressor == null && owner.getLastDamageSource() != null && owner.getLastDamageSource().getEntity() instanceof LivingEntity attacker) {
            aggressor = attacker;
        }
        // The boss itself and its allies are skipped even when they hurt the owner.
        if (aggressor != null && aggressor.isAlive() && aggressor != this && !isAlliedTo(aggressor)) {
            setTarget(aggressor);
            return;
        }
        if (getTarget() != null && getTarget() != owner) {
            setTarget(null);
        }
        setLastHurtByMob(null);
    }

    /**
     * Ally mode ends when the owner is offline or dead, when friendship or loyalty is below 500,
     * or when dislike is above 100. Example: friendship 520 with loyalty 490 ends it. While it
     * holds, the follow order, cleared targets and short name are reapplied every tick.
     */
    private void maintainAllyState() {
        Player owner = resolveAllyOwner();
        if (owner == null || !owner.isAlive()) {
            clearAllyState();
            return;
        }
        int friendship = FriendshipData.getFriendship(owner, this.getUUID());
        int loyalty = FriendshipData.getLoyalty(owner, this.getUUID());
        int dislike = FriendshipData.getDislike(owner, this.getUUID());
        if (friendship < 500 || loyalty < 500 || dislike > 100) {
            clearAllyState();
            return;
        }
        FriendshipAskState.setFollow(this, owner);
        setTarget(null);
        setLastHurtByMob(null);
        setCustomName(Component.literal("Milim Nava"));
        setCustomNameVisible(true);
    }

    /**
     * Scores the spar each tick and ends it on any outcome. The owner at 20% health or less loses
     * 15 loyalty; the boss between 40% and 60% of its own health gains the owner 25 friendship and
     * 10 loyalty; the boss under 35% costs 200 friendship and 100 loyalty and adds 100 dislike.
     */
    private void maintainSparState() {
        Player sparOwner = resolveSparOwner();
        if (sparOwner == null || !sparOwner.isAlive()) {
            clearSparState();
            return;
        }
        setTarget(sparOwner);
        this.getLookControl().setLookAt(sparOwner, 40.0F, 40.0F);
        float maxHealth = sparOwner.getMaxHealth();
        float currentHealth = sparOwner.getHealth();
        if (currentHealth <= maxHealth * 0.2F) {
            // Current health is at most the 20% mark here, so Math.max always sets the owner to
            // exactly that mark.
            sparOwner.setHealth(Math.max(currentHealth, maxHealth * 0.2F));
            FriendshipData.addLoyalty(sparOwner, this.getUUID(), -15, 500);
            clearSparState();
            return;
        }
        float selfHealth = this.getHealth();
        float selfMax = this.getMaxHealth();
        // The win window is checked before the loss case; between 35% and 40% nothing happens and
        // the fight goes on. Example: with a max of 1000, 500 health ends it as a win, 370 keeps
        // fighting, and 300 ends it as a loss.
        if (selfHealth >= selfMax * 0.4F && selfHealth <= selfMax * 0.6F) {
            FriendshipData.addFriendship(sparOwner, this.getUUID(), 25, 500);
            FriendshipData.addLoyalty(sparOwner, this.getUUID(), 10, 500);
            clearSparState();
            return;
        }
        if (selfHealth < selfMax * 0.35F) {
            FriendshipData.addFriendship(sparOwner, this.getUUID(), -200, 500);
            FriendshipData.addLoyalty(sparOwner, this.getUUID(), -100, 500);
            FriendshipData.addDislike(sparOwner, this.getUUID(), 100, 500);
            clearSparState();
        }
    }

    private void maybeTriggerFrenzy() {
        if (getHealth() <= getMaxHealth() * 0.25F) {
            enterFrenzy();
            return;
        }
        if (frenzyRollCooldown > 0) {
            frenzyRollCooldown--;
            return;
        }
    }

    private void enterFrenzy() {
        getPersistentData().putLong(FRENZY_UNTIL_KEY, level().getGameTime() + FRENZY_DURATION_TICKS);
        setHealth(getMaxHealth());
        applyRampage();
    }

    /**
     * Awakening entry point: drops ally, calm and spar modes, starts a twenty-minute frenzy at
     * full health, and removes Rampage before reapplying it so any higher amplifier from random
     * rolls resets to 3.
     */
    public void startAwakeningFrenzy() {
        clearAllyState();
        clearCalmedState();
        clearSparState();
        getPersistentData().putLong(FRENZY_UNTIL_KEY, level().getGameTime() + AWAKENING_FRENZY_DURATION_TICKS);
        setHealth(getMaxHealth());
        setTarget(null);
        setLastHurtByMob(null);
        clearRampage();
        applyRampage();
    }

    /**
     * Zero in FRENZY_UNTIL_KEY reads as no frenzy in isFrenzyActive, whatever the health.
     */
    private void endFrenzy() {
        getPersistentData().putLong(FRENZY_UNTIL_KEY, 0L);
        clearRampage();
        setTarget(null);
    }

    /**
     * Calms for ten minutes with the player as owner: sets the calm tags, resets the slime step,
     * cancels any frenzy, clears the other modes and Rampage, heals fully, puts a knuckle in the
     * main hand and takes one from the stack unless the player is in creative mode.
     */
    private void calmWith(Player player, ItemStack stack) {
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
        setHealth(getMaxHealth());
        equipDragonKnuckle();
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    private void clearRampage() {
        removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
    }

    /**
     * Creative players keep their item. A slime bucket leaves an empty bucket in the hand if it
     * was the last one, otherwise in the inventory, or dropped at the player when the inventory is
     * full. A slime ball just loses one from the stack.
     */
    private void consumeSlimeOffering(Player player, InteractionHand hand, ItemStack stack) {
        if (player.getAbilities().instabuild) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (SLIME_BUCKET_ID.equals(id)) {
            stack.shrink(1);
            if (stack.isEmpty()) {
                player.setItemInHand(hand, new ItemStack(net.minecraft.world.item.Items.BUCKET));
            } else if (!player.getInventory().add(new ItemStack(net.minecraft.world.item.Items.BUCKET))) {
                player.drop(new ItemStack(net.minecraft.world.item.Items.BUCKET), false);
            }
            return;
        }
        stack.shrink(1);
    }

    /**
     * Creates a new knuckle stack instead of moving the player's item; an id missing from the
     * registry resolves to air, and then nothing is equipped.
     */
    private void equipDragonKnuckle() {
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(DRAGON_KNUCKLE_ID);
        if (item == net.minecraft.world.item.Items.AIR) {
            return;
        }
        setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
    }

    // Public helper to fully equip both hands with dragon knuckles
    public void equipDragonKnuckles() {
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(DRAGON_KNUCKLE_ID);
        if (item == net.minecraft.world.item.Items.AIR) {
            return;
        }
        setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        setItemInHand(InteractionHand.OFF_HAND, new ItemStack(item));
    }

    /**
     * Gives back copies of the knuckles in either hand, empties those hands, and tells the player
     * on the action bar whether any were found.
     */
    public void returnDragonKnuckles(ServerPlayer player) {
        if (player == null) return;
        ItemStack main = this.getMainHandItem();
        ItemStack off = this.getOffhandItem();
        boolean returned = false;
        if (isDragonKnuckle(main)) {
            giveBackItem(player, main.copy());
            this.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            returned = true;
        }
        if (isDragonKnuckle(off)) {
            giveBackItem(player, off.copy());
            this.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            returned = true;
        }
        if (returned) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.return_dragon_knuckles.returned"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.return_dragon_knuckles.none"), true);
        }
    }

    /**
     * Reports soul points and that count divided by 1000 with integer division, so 2500 points
     * shows as 2.
     */
    public void showSoulCount(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.soul_count.unknown"), true);
            return;
        }
        int soulPoints = existence.getSoulPoints();
        player.displayClientMessage(Component.translatable(
                "trnightmare.friendship.milim.ask.soul_count.result",
                soulPoints,
                soulPoints / 1000
        ), true);
    }

    /**
     * Raises EP to the larger of the awakening threshold and the entity's max EP, and soul points
     * to the awakening threshold, never lowering either. It then marks storage dirty, sets majin
     * and syncs before trying the awakening. The message depends on whether enforceEntityAwakening
     * reports success, and a frenzy starts either way.
     */
    public void growStronger(ServerPlayer player) {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.failed"), true);
            return;
        }

        double epThreshold = NightmareAwakeningEvents.getEntityAwakeningEpThreshold(level());
        double targetEp = Math.max(epThreshold, EnergyHelper.getMaxEP(this));
        int soulThreshold = NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(level());

        if (existence.getEP() < targetEp) {
            existence.setEP(targetEp);
        }
        if (existence.getSoulPoints() < soulThreshold) {
            existence.setSoulPoints(soulThreshold);
        }
        existence.markDirty();

        NightmareAwakeningEvents.setMajin(this, true);
        TensuraPlayerCapability.sync(this);

        if (NightmareAwakeningEvents.enforceEntityAwakening(this)) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.awakened"), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.grow_stronger.ready"), true);
        }
        startAwakeningFrenzy();
    }

    /**
     * Unlike growStronger, raises no values: it refuses unless EP and soul points already meet
     * both thresholds, and it ignores the result of enforceEntityAwakening.
     */
    public void askToAwaken(ServerPlayer player) {
        if (!isAwakeningReady()) {
            player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.awaken.not_ready"), true);
            return;
        }
        NightmareAwakeningEvents.setMajin(this, true);
        NightmareAwakeningEvents.enforceEntityAwakening(this);
        startAwakeningFrenzy();
        player.displayClientMessage(Component.translatable("trnightmare.friendship.milim.ask.awaken.started"), true);
    }

    private boolean isAwakeningReady() {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence == null) {
            return false;
        }
        return existence.getEP() >= NightmareAwakeningEvents.getEntityAwakeningEpThreshold(level())
                && existence.getSoulPoints() >= NightmareAwakeningEvents.getEntityAwakeningSoulThresholdRaw(level());
    }

    /**
     * Tries the inventory first and drops the stack at the player if the inventory refuses it.
     */
    private void giveBackItem(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Compares registry keys; an empty stack has the air key and so never matches.
     */
    private boolean isDragonKnuckle(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && id.equals(DRAGON_KNUCKLE_ID);
    }

    /**
     * A slime bucket by id, or any slime ball, counts as an offering.
     */
    private boolean isSlimeOffering(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return false;
        return id.equals(SLIME_BUCKET_ID) || stack.is(net.minecraft.world.item.Items.SLIME_BALL);
    }

    /**
     * Expiry is checked on read: the first check at or after the end time clears both tags and
     * reports false, so calm ends without any timer. A calm flag with no end time also reads as
     * not calmed.
     */
    private boolean isCalmed() {
        if (!getPersistentData().getBoolean(CALMED_KEY)) return false;
        long until = getPersistentData().getLong(CALMED_UNTIL_KEY);
        if (until <= 0L) return false;
        if (level().getGameTime() >= until) {
            getPersistentData().putBoolean(CALMED_KEY, false);
            getPersistentData().putLong(CALMED_UNTIL_KEY, 0L);
            return false;
        }
        return true;
    }

    /**
     * Active while the timer runs, and after that while health stays under 80% of max; a stored 0
     * means none. Example: with a max of 1000, 700 health keeps a timed-out frenzy active.
     */
    private boolean isFrenzyActive() {
        long until = getPersistentData().getLong(FRENZY_UNTIL_KEY);
        return until > 0L && (level().getGameTime() < until || getHealth() < getMaxHealth() * 0.8F);
    }

    /**
     * Returns only a player online on this server; null on the client, when no owner is stored, or
     * when that player is offline.
     */
    private LivingEntity resolveCalmedOwner() {
        if (!(level() instanceof ServerLevel server)) return null;
        if (!getPersistentData().hasUUID(CALMED_OWNER_KEY)) return null;
        UUID ownerId = getPersistentData().getUUID(CALMED_OWNER_KEY);
        return server.getPlayerByUUID(ownerId);
    }

    /**
     * Scans players within TRUST_RADIUS of the bounding box and returns at the first living one
     * whose friendship and loyalty both meet the thresholds; false on the client.
     */
    private boolean hasTrustedPlayerNearby() {
        if (!(level() instanceof ServerLevel server)) return false;
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(TRUST_RADIUS))) {
            if (!player.isAlive()) continue;
            int friendship = FriendshipData.getFriendship(player, this.getUUID());
            int loyalty = FriendshipData.getLoyalty(player, this.getUUID());
            if (friendship >= FRIENDSHIP_CALM_THRESHOLD && loyalty >= LOYALTY_CALM_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same calm as calmWith, but without healing, equipping a knuckle or using up an item.
     */
    public void calmFromHoneyOffering(Player player) {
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

    /**
     * Sets the ally flag and owner, clears calm, spar and Rampage, follows the player and heals
     * fully; from then on maintainAllyState checks the friendship values each tick and can end it.
     */
    public void becomeAlly(Player player) {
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

    /**
     * Clears any old cooldown, drops ally and calm, weakens melee by setting base attack damage to
     * 1, targets and faces the player, and heals fully so the 40% to 60% window is measured from
     * full health.
     */
    public void startSpar(Player player) {
        getPersistentData().putBoolean(SPAR_KEY, true);
        getPersistentData().putUUID(SPAR_OWNER_KEY, player.getUUID());
        getPersistentData().putLong(SPAR_COOLDOWN_UNTIL_KEY, 0L);
        clearAllyState();
        clearCalmedState();
        clearRampage();
        // Spar mode: weak hits.
        if (this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) != null) {
            this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        }
        setTarget(player);
        this.getLookControl().setLookAt(player, 40.0F, 40.0F);
        setHealth(getMaxHealth());
    }

    private void clearCalmedState() {
        getPersistentData().putBoolean(CALMED_KEY, false);
        getPersistentData().putLong(CALMED_UNTIL_KEY, 0L);
        getPersistentData().remove(CALMED_OWNER_KEY);
    }

    /**
     * Drops the follow order and restores the full title as the custom name.
     */
    private void clearAllyState() {
        getPersistentData().putBoolean(ALLY_KEY, false);
        getPersistentData().remove(ALLY_OWNER_KEY);
        FriendshipAskState.clear(this);
        setCustomName(Component.literal("Dragon Princess - Milim Nava"));
        setCustomNameVisible(true);
        setTarget(null);
    }

    /**
     * Ending a spar starts a 200-tick cooldown, ten seconds, and puts base attack damage back to
     * the definition value.
     */
    private void clearSparState() {
        getPersistentData().putBoolean(SPAR_KEY, false);
        getPersistentData().remove(SPAR_OWNER_KEY);
        getPersistentData().putLong(SPAR_COOLDOWN_UNTIL_KEY, level().getGameTime() + 200L);
        if (this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE) != null) {
            this.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(DEF.attackDamage());
        }
        setTarget(null);
        setLastHurtByMob(null);
    }

    /**
     * An ally flag whose owner is offline reads as inactive, so the boss falls back to the other
     * modes while the tags stay in place until the owner returns.
     */
    private boolean isAllyActive() {
        if (!getPersistentData().getBoolean(ALLY_KEY)) return false;
        return resolveAllyOwner() != null;
    }

    /**
     * As with the ally check, a spar owner who is offline makes the spar read as inactive without
     * clearing its tags.
     */
    private boolean isSparActive() {
        if (!getPersistentData().getBoolean(SPAR_KEY)) return false;
        return resolveSparOwner() != null;
    }

    /**
     * A stored zero or a past time means no cooldown.
     */
    private boolean isInSparCooldown() {
        return getPersistentData().getLong(SPAR_COOLDOWN_UNTIL_KEY) > level().getGameTime();
    }

    private Player resolveAllyOwner() {
        if (!(level() instanceof ServerLevel server)) return null;
        if (!getPersistentData().hasUUID(ALLY_OWNER_KEY)) return null;
        return server.getPlayerByUUID(getPersistentData().getUUID(ALLY_OWNER_KEY));
    }

    private Player resolveSparOwner() {
        if (!(level() instanceof ServerLevel server)) return null;
        if (!getPersistentData().hasUUID(SPAR_OWNER_KEY)) return null;
        return server.getPlayerByUUID(getPersistentData().getUUID(SPAR_OWNER_KEY));
    }

    /**
     * Reads the stored id without looking up the player, so it answers whether or not the owner is
     * online.
     */
    private UUID resolveSparOwnerId() {
        if (!getPersistentData().hasUUID(SPAR_OWNER_KEY)) return null;
        return getPersistentData().getUUID(SPAR_OWNER_KEY);
    }
}
