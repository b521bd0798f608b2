/*
 * Runs the server-side mechanics of the True Hero ultimate skill: area buffs around the holder, a
 * three-step courage progression, friend-memories stored in a banner, and a true-love marker set
 * on certain kills. Damage, death and player-tick events arrive on the NeoForge event bus, while
 * tickPlayer, tickFurther, tickHeroBoons, clearHeroBoons, syncMemoryBonusesOnRespawn and
 * tryCaptureLookedAtAsMemory are public entry points. The static BOONS_ALLIES map remembers which
 * allies hold the boons crit/dodge modifiers, so the modifiers can be taken off again later. The
 * courage step and the stand-tick counter live in skill-instance tags through
 * TrueHeroCourageTracker. Config values are fetched again through cfg() on every use.
 */
package com.github.ixrotro.trnightmare.feature.truehero;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.TrueHeroSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.friendship.DragonBondData;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.ChosenOneSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.TensuraStats;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Mechaniek rond &lt;&lt;TrueHeroSkill&gt;&gt;: Lucky Field, Hero's Boons, courage-tracking,
 * friend-memories (einherjar + banner) en de echte-liefde-trigger.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class TrueHeroHandler {

    /**
     * All members are static, so the class is never instantiated.
     */
    private TrueHeroHandler() {
    }

    /** Vereiste loyalty voor een friend-memory. */
    private static final int FRIEND_MEMORY_REQUIRED_LOYALTY = 400;

    /** Vereiste friendship voor het opslaan van een levend vriend-doel. */
    private static final int FRIEND_MEMORY_REQUIRED_FRIENDSHIP = 400;

    /**
     * Fixed modifier ids let addOrReplacePermanentModifier overwrite the same modifier on each
     * tick instead of stacking it, and let removeModifier find it again by id.
     */
    private static final ResourceLocation BOONS_CRIT = ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_boons_crit");
    private static final ResourceLocation BOONS_DODGE = ResourceLocation.fromNamespaceAndPath("trnightmare", "true_hero_boons_dodge");

    /** Allies per player that currently carry the boons crit/dodge-modifiers. */
    private static final Map<UUID, Set<UUID>> BOONS_ALLIES = new HashMap<>();

    /* ------------------------------------------------------------------ */
    /*  Tick hooks                                                         */
    /* ------------------------------------------------------------------ */

    public static void tickPlayer(ServerPlayer player, ManasSkillInstance instance) {
        // Lucky Field runs only while it is active, and charisma and memory-bonus syncing run on
        // every call. Pending revivals are checked only when tickCount is a multiple of 20, which
        // is once a second at the normal 20 ticks per second.
        if (TrueHeroSkill.isLuckyFieldActive(player)) tickLuckyField(player);
        TrueHeroCharismaHelper.tickInSlot(player, instance);
        TrueHeroMemoryHelper.syncActiveMemoryBonuses(player, instance);
        if (player.tickCount % 20 == 0) TrueHeroEinherjarHelper.tickPendingRevivals(player);
    }

    public static void tickFurther(Player player, ManasSkillInstance instance) {
        // Nothing happens unless the instance is a Tensura Skill that sits in one of the player's
        // slots.
        if (!(instance.getSkill() instanceof Skill skill) || !skill.isInSlot(player)) return;
        if (TensuraStorages.getAbilityFrom(player).isAbilityInActivePreset(
                TensuraStorages.getAbilityFrom(player).getActivePreset(), instance.getSkill(), 3)) {
            // The radius comes from ChosenOneSkill's blessing radius. The filter keeps the player
            // itself (living.is(player)) as well as allied living entities, so the holder also
            // gets the boost.
            var list = player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(ChosenOneSkill.CONFIG.blessingRadius),
                    living -> living.isAlive() && (living.isAlliedTo(player) || living.is(player)));
            for (var target : list) {
                // ALLY_BOOST lasts 240 ticks at amplifier 1 and has no ambient flag, particles or
                // icon. The cast exposes tensura$setOverride on the vanilla instance, and the flag
                // is set before addEffect so that the added instance carries it.
                var allyBoost = new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST), 240, 1, false, false, false);
                ((TensuraMobEffectInstance) allyBoost).tensura$setOverride(true);
                TensuraMobEffect.addEffect(target, allyBoost, player, instance.getSkill(), 3);
            }
        }
    }

    /**
     * Na respawn: herteken de actieve memory-bonussen
     * ([[TrueHeroMemoryHelper.syncActiveMemoryBonuses]]) als de speler True Hero heeft.
     */
    public static void syncMemoryBonusesOnRespawn(ServerPlayer player) {
        // Returns early for players without True Hero. The ifPresent below also covers a storage
        // lookup that finds no instance.
        if (!SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get())) return;
        SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.TRUE_HERO.get())
                .ifPresent(inst -> TrueHeroMemoryHelper.syncActiveMemoryBonuses(player, inst));
    }

    /* ------------------------------------------------------------------ */
    /*  Hero's Boons                                                       */
    /* ------------------------------------------------------------------ */

    /** Geeft HotV, Luck en crit/dodge-bonus aan de speler en bondgenoten binnen straal. */
    public static void tickHeroBoons(Player player) {
        // HotV and Luck are ambient, hidden effects that last 220 ticks, so they lapse about 11
        // seconds after the last call.
        var config = cfg();
        player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 220, config.heroBoonsHotvLevel, true, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, config.heroBoonsLuckLevel, true, false, false));
        AABB box = player.getBoundingBox().inflate(config.heroBoonsRadius);
        Set<UUID> current = new HashSet<>();
        // isAlly excludes the player itself and dead entities, which is why the player's own
        // modifiers are applied separately after the loop.
        for (LivingEntity ally : player.level().getEntitiesOfClass(LivingEntity.class, box, e -> isAlly(player, e))) {
            ally.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 220, config.heroBoonsHotvLevel, true, false, false));
            ally.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, config.heroBoonsLuckLevel, true, false, false));
            // Allies get the same permanent modifiers. They are removed once the ally leaves the
            // radius or clearHeroBoons runs.
            applyBoonsCombat(ally, true, config);
            current.add(ally.getUUID());
        }
        // The player receives the same crit/dodge modifiers as its allies.
        applyBoonsCombat(player, true, config);
        // On the client, effects and modifiers are still applied, but the BOONS_ALLIES bookkeeping
        // is skipped, so the map is only touched on the server.
        if (player.level().isClientSide) return;
        // put stores current and returns the last set. Example: previous {A,B} and current {B,C}
        // leave previous as {A}, and A's modifiers are removed if A can be found. An A that cannot
        // be found stays in previous and is merged into the stored set (now {B,C,A}), so it is
        // tried again on the next call.
        Set<UUID> previous = BOONS_ALLIES.put(player.getUUID(), current);
        if (previous != null) {
            previous.removeAll(current);
            clearAllyBoons(player, previous, config);
            current.addAll(previous);
        }
    }

    /** Verwijdert de crit/dodge-modifiers van de speler. */
    public static void clearHeroBoons(Player player) {
        // Removes the player's own modifiers on both sides. Only the server then clears the
        // tracked allies and drops the player's map entry.
        applyBoonsCombat(player, false, cfg());
        if (player.level().isClientSide) return;
        Set<UUID> allies = BOONS_ALLIES.remove(player.getUUID());
        if (allies != null) clearAllyBoons(player, allies, cfg());
    }

    /** Removes the modifiers from every ally found; ids that are not found stay in the set. */
    private static void clearAllyBoons(Player player, Set<UUID> allies,
                                       NightmareUltSkillConfig.TrueHero config) {
        // Without a server reference, no ally is looked up and the set is left unchanged.
        if (player.getServer() == null) return;
        // removeIf drops each id whose entity was found and cleared. Ids that cannot be found stay
        // in the set for the caller to handle.
        allies.removeIf(id -> {
            LivingEntity living = CommandmentCommon.findLiving(player.getServer(), id);
            if (living != null) applyBoonsCombat(living, false, config);
            return living != null;
        });
    }

    /**
     * Both attributes are null-checked because an entity may not have them. With on true, an
     * ADD_VALUE modifier set to the configured chance is added or replaced; with on false, it is
     * removed by id.
     */
    private static void applyBoonsCombat(LivingEntity entity, boolean on, NightmareUltSkillConfig.TrueHero config) {
        AttributeInstance crit = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        if (crit != null) applyModifier(crit, BOONS_CRIT, on, config.heroBoonsCritChance);
        AttributeInstance dodge = entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge != null) applyModifier(dodge, BOONS_DODGE, on, config.heroBoonsDodgeChance);
    }

    /* ------------------------------------------------------------------ */
    /*  Lucky Field                                                        */
    /* ------------------------------------------------------------------ */

    /** Geeft Luck aan de speler en Inspiration aan bondgenoten met genoeg EP. */
    private static void tickLuckyField(Player player) {
        var config = cfg();
        // A food level of 16 or more adds the happy bonus to the Luck amplifier. Example: base 1,
        // bonus 2 and food 18 give amplifier 3, while food 15 gives amplifier 1.
        int bonus = player.getFoodData().getFoodLevel() >= 16 ? config.luckyFieldHappyBonus : 0;
        player.addEffect(new MobEffectInstance(MobEffects.LUCK, 220, config.luckyFieldBaseLuck + bonus, true, false, false));
        AABB box = player.getBoundingBox().inflate(config.luckyFieldRadius);
        for (LivingEntity ally : player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> isAlly(player, e))) {
            // Allies whose max EP is below the configured minimum get no Inspiration.
            if (EnergyHelper.getMaxEP(ally) < config.luckyFieldAllyMinEp) continue;
            // Inspiration is a non-ambient, hidden effect at amplifier 1 that lasts 220 ticks.
            ally.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION), 220, 1, false, false, false));
        }
    }

    /**
     * Modifiers are keyed by id, so calling this with on true on every tick keeps a single
     * modifier whose amount follows the current config value.
     */
    private static void applyModifier(AttributeInstance attr, ResourceLocation id, boolean on, double amount) {
        if (on) {
            attr.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        } else {
            attr.removeModifier(id);
        }
    }

    /**
     * Event-hook voor magicule-poison-immuniteit, courage-tracking en Lucky Field-bescherming.
     */
    @SubscribeEvent
    public static void onDamagePre(LivingDamageEvent.Pre event) {
        // The order of the steps matters. Poison immunity returns early, so a nullified poison hit
        // triggers neither courage tracking nor Lucky Field.
        LivingEntity victim = event.getEntity();
        Entity attackerEntity = event.getSource().getEntity();
        if (victim instanceof ServerPlayer player && SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get())) {
            DamageSource source = event.getSource();
            // True Hero is immuun voor magicule-poison.
            if (source.is(TensuraDamageTypes.MAGICULE_POISON)) {
                // Damage is set to zero, and the return skips all later checks for this hit.
                event.setNewDamage(0f);
                return;
            }
        }
        // Damage-taken tracking applies to any server player that is hit by a living attacker,
        // whether or not it has True Hero.
        if (victim instanceof ServerPlayer victimPlayer && attackerEntity instanceof LivingEntity attacker) {
            trackCourageDamageTaken(victimPlayer, attacker);
        }
        // Hit tracking reads the event's current damage, so it must run after the immunity check
        // above.
        if (attackerEntity instanceof ServerPlayer attackerPlayer && victim instanceof LivingEntity target) {
            trackCourageHit(attackerPlayer, target, event);
        }
        // Lucky Field protection runs last and for every victim. It can still zero a hit that
        // trackCourageHit has already counted.
        applyLuckyFieldProtection(event);
    }

    /** Stap 0: geraakt worden door een sterkere aanvaller, na genoeg raid-overwinningen. */
    private static void trackCourageDamageTaken(ServerPlayer player, LivingEntity attacker) {
        // Step 0 needs progress to be allowed, enough raid wins, and an attacker that counts as
        // stronger under the EP multiplier. Meeting all of these records the attacker's id and
        // position as the courage target.
        if (!TrueHeroCourageTracker.canProgress(player) || TrueHeroCourageTracker.getStep(player) != 0) return;
        if (!TrueHeroCourageTracker.hasRaidWins(player, cfg().courageRaidWinsRequired)) return;
        if (!TrueHeroCourageTracker.isStrongerThan(attacker, player, cfg().courageEpMultiplier)) return;
        TrueHeroCourageTracker.setCourageTarget(player, attacker.getUUID(), attacker.blockPosition());
        TrueHeroCourageTracker.onStepComplete(player, 1);
    }

    /** Stap 1: een sterker doel raken terwijl de eigen HP laag is. */
    private static void trackCourageHit(ServerPlayer player, LivingEntity target, LivingDamageEvent.Pre event) {
        // Step 1 only counts hits that the player lands on a target that is stronger under the
        // same multiplier.
        if (!TrueHeroCourageTracker.canProgress(player) || TrueHeroCourageTracker.getStep(player) != 1) return;
        if (!TrueHeroCourageTracker.isStrongerThan(target, player, cfg().courageEpMultiplier)) return;
        // Health must be at most max health times the ratio. Example: max 20 and ratio 0.3 allow
        // at most 6 health.
        if (player.getHealth() > player.getMaxHealth() * cfg().courageLowHpRatio) return;
        // Hits already cancelled by earlier handlers do not advance the step.
        if (event.getNewDamage() <= 0f) return;
        // The target recorded in step 0 is replaced by the entity hit here.
        TrueHeroCourageTracker.setCourageTarget(player, target.getUUID(), target.blockPosition());
        // Stand-ticks voor stap 2 beginnen opnieuw.
        resetStandTicks(player);
        TrueHeroCourageTracker.onStepComplete(player, 2);
    }

    /** Per-tick grond-handhaving: in stap 2 moet de speler N ticks binnen afstand van het doel blijven. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only server players are handled. The step check in tickCourageStandGround makes this a
        // no-op outside step 2.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        tickCourageStandGround(player);
    }

    private static void tickCourageStandGround(ServerPlayer player) {
        if (!TrueHeroCourageTracker.canProgress(player) || TrueHeroCourageTracker.getStep(player) != 2) return;
        UUID targetId = TrueHeroCourageTracker.getCourageTarget(player);
        // With no stored target there is nothing to measure, and the step stays at 2.
        if (targetId == null) return;
        // The lookup only searches the player's current level, so a target in another dimension
        // counts as gone and completes the step.
        LivingEntity target = findLiving(player, targetId);
        if (target == null || !target.isAlive()) {
            // Doel dood of verdwenen: stap telt als voltooid.
            TrueHeroCourageTracker.onStepComplete(player, 3);
            return;
        }
        // While the target is not stronger, the tick neither counts nor resets the counter.
        if (!TrueHeroCourageTracker.isStrongerThan(target, player, cfg().courageEpMultiplier)) return;
        double distance = player.position().distanceTo(target.position());
        // Going beyond the retreat distance resets the counter, so the ticks must be consecutive.
        // Example: with 200 required and a limit of 8 blocks, 150 ticks in range followed by one
        // tick at 9 blocks starts over from 0.
        if (distance > cfg().courageMaxRetreatBlocks) {
            resetStandTicks(player);
            return;
        }
        // Returns 0 when no chosen instance exists, so the count cannot then reach a positive
        // requirement.
        int ticks = incrementStandTicks(player);
        if (ticks >= cfg().courageStandTicksRequired) {
            TrueHeroCourageTracker.onStepComplete(player, 3);
        }
    }

    private static void resetStandTicks(ServerPlayer player) {
        // The counter is kept in the tag of the instance from chosenInstance, and markDirty flags
        // that tag as changed.
        TrueHeroCourageTracker.chosenInstance(player).ifPresent(inst -> {
            inst.getOrCreateTag().putInt(TAG_STAND_TICKS, 0);
            inst.markDirty();
        });
    }

    private static int incrementStandTicks(ServerPlayer player) {
        return TrueHeroCourageTracker.chosenInstance(player).map(inst -> {
            // Reads, increments and writes the same key, so a missing key starts the count at 1.
            int next = inst.getOrCreateTag().getInt(TAG_STAND_TICKS) + 1;
            inst.getOrCreateTag().putInt(TAG_STAND_TICKS, next);
            inst.markDirty();
            return next;
        }).orElse(0);
    }

    /**
     * The tag key is shared by resetStandTicks and incrementStandTicks.
     */
    public static final String TAG_STAND_TICKS = "TrueHeroCourageStandTicks";

    /* ------------------------------------------------------------------ */
    /*  Sterf-composer (einherjar + friend-memory)                         */
    /* ------------------------------------------------------------------ */

    /**
     * Stuurt einherjar terug naar de banner, legt friend-memories vast en volgt de
     * echte-liefde-trigger bij een kill door een speler.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Een einherjar die terugkeert naar de banner wordt verder niet verwerkt.
        if (TrueHeroMemoryHelper.tryReturnEinherjarToBanner(victim)) return;
        // Memories are captured for every qualifying owner before the kill is checked for true
        // love.
        captureFriendDataMemories(victim);

        DamageSource source = event.getSource();

        // Only kills by a server player are considered for true love.
        if (source.getEntity() instanceof ServerPlayer killer) {
            trackTrueLove(killer, victim);
        }
    }

    private static void captureFriendDataMemories(LivingEntity victim) {
        // Runs only on the server, where the level's player list is available.
        if (!(victim.level() instanceof ServerLevel level)) return;
        // Each player in the victim's level is checked separately, so one death can produce a
        // memory for several owners.
        for (ServerPlayer owner : level.players()) {
            var trueHero = TrueHeroMemoryHelper.trueHeroInstance(owner);
            // The owner's True Hero must be present and toggled on.
            if (trueHero.isEmpty() || !trueHero.get().isToggled()) continue;
            if (owner == victim) continue;
            // A death capture only needs the loyalty threshold, unlike the looked-at capture,
            // which also needs friendship.
            if (resolveFriendLoyalty(owner, victim) < FRIEND_MEMORY_REQUIRED_LOYALTY) continue;
            // Eén memory per slachtoffer per owner.
            if (TrueHeroMemoryHelper.hasMemoryInBanner(owner, trueHero.get(), victim.getUUID())) continue;
            if (!TrueHeroEinherjarHelper.canStorePlayerMemory(victim)) continue;
            // The memory is created before any cost is paid, so an empty stack skips the owner
            // without reducing magicule or storing anything.
            ItemStack memory = TrueHeroMemoryHelper.createMemory(victim, owner);
            if (memory.isEmpty()) continue;
            TrueHeroMemoryHelper.reduceOwnerMaxMagicule(owner, victim);
            TrueHeroMemoryHelper.storeMemoryInBanner(owner, trueHero.get(), memory);
            owner.displayClientMessage(
                    Component.translatable("trnightmare.true_hero.memory_stored", victim.getName()),
                    false);
        }
    }

    /**
     * Leest hoogste van generieke loyalty en dragon-bond-loyalty (dragons); zie
     * [[FriendshipData]] en [[DragonBondData]].
     */
    public static int resolveFriendLoyalty(ServerPlayer owner, LivingEntity victim) {
        // The direct loyalty is looked up by the victim's UUID. For dragon types, the owner's
        // virtual dragon-bond id is also checked and the higher value wins. Example: direct 150
        // and bond 420 give 420, which meets the 400 threshold.
        int loyalty = FriendshipData.getLoyalty(owner, victim.getUUID());
        var dragonType = resolveDragonType(victim.getType());
        if (dragonType == null) return loyalty;
        UUID dragonBondId = DragonBondData.virtualDragonUuid(owner.getUUID(), dragonType);
        return Math.max(loyalty, FriendshipData.getLoyalty(owner, dragonBondId));
    }

    /** Zie [[resolveFriendLoyalty]]. */
    public static int resolveFriendship(ServerPlayer owner, LivingEntity victim) {
        // Same as resolveFriendLoyalty, but it reads friendship values.
        int friendship = FriendshipData.getFriendship(owner, victim.getUUID());
        var dragonType = resolveDragonType(victim.getType());
        if (dragonType == null) return friendship;
        UUID dragonBondId = DragonBondData.virtualDragonUuid(owner.getUUID(), dragonType);
        return Math.max(friendship, FriendshipData.getFriendship(owner, dragonBondId));
    }

    /**
     * Exposes the loyalty threshold used by both capture paths.
     */
    public static int requiredFriendMemoryLoyalty() {
        return FRIEND_MEMORY_REQUIRED_LOYALTY;
    }

    /**
     * Exposes the friendship threshold that only the looked-at capture checks.
     */
    public static int requiredFriendMemoryFriendship() {
        return FRIEND_MEMORY_REQUIRED_FRIENDSHIP;
    }

    /* ------------------------------------------------------------------ */
    /*  Levende doelen als memory opslaan                                  */
    /* ------------------------------------------------------------------ */

    /** Slaat het bekeken subordinate- of vriend-doel op als memory en verwijdert het uit de wereld. */
    public static void tryCaptureLookedAtAsMemory(ServerPlayer player, ManasSkillInstance instance) {
        // The target is the entity the player is looking at within ChosenOneSkill's control
        // radius.
        LivingEntity lookedAt =
                ObjectSelectionHelper.getTargetingEntity(player, ChosenOneSkill.CONFIG.controlRadius, false);
        // Each failure shows the same red action-bar message and stores nothing.
        if (lookedAt == null || lookedAt == player || !lookedAt.isAlive() || lookedAt.isRemoved()) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // A target qualifies as a subordinate, or when both loyalty and friendship reach 400.
        // Example: loyalty 450 with friendship 300 fails for a non-subordinate.
        boolean subordinateTarget = SubordinateHelper.isSubordinate(player, lookedAt);
        boolean friendshipTarget = resolveFriendLoyalty(player, lookedAt) >= FRIEND_MEMORY_REQUIRED_LOYALTY
                && resolveFriendship(player, lookedAt) >= FRIEND_MEMORY_REQUIRED_FRIENDSHIP;
        if (!subordinateTarget && !friendshipTarget) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // At most one memory per entity is kept in the banner.
        if (TrueHeroMemoryHelper.hasMemoryInBanner(player, instance, lookedAt.getUUID())) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (!TrueHeroEinherjarHelper.canStorePlayerMemory(lookedAt)) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        ItemStack memory = TrueHeroMemoryHelper.createMemory(lookedAt, player);
        if (memory.isEmpty()) {
            player.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The cost is paid and the memory stored only after every check has passed and a non-empty
        // memory exists.
        TrueHeroMemoryHelper.reduceOwnerMaxMagicule(player, lookedAt);
        TrueHeroMemoryHelper.storeMemoryInBanner(player, instance, memory);
        // discard removes the entity without a death, so onDeath does not capture a second memory
        // for it.
        lookedAt.discard();
        player.displayClientMessage(Component.translatable("trnightmare.true_hero.memory_stored",
                lookedAt.getName()).withStyle(ChatFormatting.GOLD), false);
    }

    @Nullable
    private static DragonType resolveDragonType(EntityType<?> type) {
        // Both the boss and the clone entity types map to the same DragonType, and the first
        // matching constant is returned. A null result means the entity is not a dragon.
        for (var dragonType : DragonType.values()) {
            if (dragonType.bossType() != null && dragonType.bossType() == type) return dragonType;
            if (dragonType.cloneType() != null && dragonType.cloneType() == type) return dragonType;
        }
        return null;
    }

    /* ------------------------------------------------------------------ */
    /*  Echte liefde                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * Markeert echte liefde wanneer de held, na stap 3 en met genoeg benoemde entiteiten, een
     * benoemde speler-subordinate dichtbij doodt. Niet in singleplayer.
     */
    private static void trackTrueLove(ServerPlayer owner, LivingEntity victim) {
        // Singleplayer servers never mark true love.
        if (owner.server.isSingleplayer()) return;
        // Needs step 3 or later and a true love that is not yet complete, so the marker is set at
        // most once.
        if (!TrueHeroCourageTracker.canProgress(owner) || TrueHeroCourageTracker.getStep(owner) < 3) return;
        if (TrueHeroCourageTracker.isTrueLoveComplete(owner)) return;
        // The player's ENTITY_NAMED statistic must reach the configured minimum.
        if (owner.getStats().getValue(Stats.CUSTOM.get(TensuraStats.ENTITY_NAMED)) < cfg().trueLoveMinSubordinates) return;
        if (!isNamedPlayerSubordinate(owner, victim)) return;
        // Squared distances are compared. Example: a configured 100 means within 10 blocks.
        if (owner.distanceToSqr(victim) > cfg().trueLoveNearDistanceSq) return;
        TrueHeroCourageTracker.markTrueLove(owner);
    }

    private static boolean isNamedPlayerSubordinate(LivingEntity owner, LivingEntity victim) {
        // The victim must be a player with a non-blank existence name and this owner as its
        // permanent owner.
        if (!(victim instanceof Player)) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(victim);
        if (existence.getName() == null || existence.getName().isBlank()) return false;
        if (!OwnershipCompatHelper.hasPermanentOwner(victim, owner.getUUID())) return false;
        // Entity types tagged NO_EP_PLUNDER are excluded.
        return !victim.getType().is(TensuraEntityTags.NO_EP_PLUNDER);
    }

    /* ------------------------------------------------------------------ */
    /*  Lucky Field (bescherming)                                          */
    /* ------------------------------------------------------------------ */

    private static void applyLuckyFieldProtection(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        Player owner = findLuckyFieldOwner(victim);
        // Victims with no protecting owner nearby take normal damage.
        if (owner == null) return;
        Entity attacker = event.getSource().getEntity();
        // Only living attackers can be nullified, so damage with no living source passes through.
        if (attacker instanceof LivingEntity livingAttacker) {
            double ownerEp = EnergyHelper.getMaxEP(owner);
            // Attackers at or above the ratio of the owner's max EP are not blocked. Example:
            // owner 10000 and ratio 0.5 mean an attacker with 5000 or more still deals damage.
            if (EnergyHelper.getMaxEP(livingAttacker) >= ownerEp * cfg().luckyFieldNullifyEpRatio) return;
            // Any attacker holding an ultimate skill also bypasses the field.
            if (attackerHasUltimate(livingAttacker)) return;
            event.setNewDamage(0F);
        }
    }

    @Nullable
    private static Player findLuckyFieldOwner(LivingEntity victim) {
        // The search is centered on the victim, so an owner counts if it is within the field
        // radius of the victim.
        AABB search = victim.getBoundingBox().inflate(cfg().luckyFieldRadius);
        var players = victim.level().getEntitiesOfClass(Player.class, search);
        for (Player player : players) {
            if (!TrueHeroSkill.isLuckyFieldActive(player)) continue;
            // The owner can protect itself if its own max EP meets the minimum. Otherwise the
            // search moves on to the next player, and the first qualifying player is returned.
            if (victim == player) {
                if (EnergyHelper.getMaxEP(player) >= cfg().luckyFieldAllyMinEp) return player;
                continue;
            }
            if (!isAlly(player, victim)) continue;
            if (EnergyHelper.getMaxEP(victim) >= cfg().luckyFieldAllyMinEp) return player;
        }
        return null;
    }

    private static boolean attackerHasUltimate(LivingEntity attacker) {
        // Returns true as soon as any learned skill is of the ULTIMATE type.
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(attacker).getLearnedSkills()) {
            if (inst.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAlly(Player player, LivingEntity other) {
        // Dead entities and the player itself are never counted as allies.
        if (!other.isAlive()) return false;
        if (other == player) return false;
        // Team alliance or subordinate status both count as allied.
        return other.isAlliedTo(player) || SubordinateHelper.isSubordinate(player, other);
    }

    /* ------------------------------------------------------------------ */
    /*  Helpers                                                            */
    /* ------------------------------------------------------------------ */

    @Nullable
    private static LivingEntity findLiving(Player player, UUID id) {
        // On the client, and for ids that resolve to non-living entities, the result is null.
        if (player.level() instanceof ServerLevel level) {
            var entity = level.getEntity(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    /**
     * The config is fetched again on every call, so changes take effect on the next use.
     */
    private static NightmareUltSkillConfig.TrueHero cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueHero;
    }
}
