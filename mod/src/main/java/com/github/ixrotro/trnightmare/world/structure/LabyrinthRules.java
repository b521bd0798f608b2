/*
 * Enforces restrictions on survival and adventure players while they stand inside an active
 * labyrinth, as reported by LabyrinthProtection.activeStart. Every fifth player tick, refresh
 * decides membership in INSIDE and calls enter or leave, which send a flight packet, strip
 * barriers, and give back a taken mayfly. Event handlers for teleports, placement, item use,
 * joining entities, healing and effects consult that set and the live config. Static depth
 * counters and actor fields, set by begin/end pairs and cleared at the start of every server tick,
 * attribute a move, spawn or heal to a command, hostile mob, item or skill. Skills are sorted into
 * a cached bit mask, and notices to the player are rate-limited per rule.
 */
package com.github.ixrotro.trnightmare.world.structure;

import com.github.ixrotro.trnightmare.config.world.LabyrinthConfig;
import com.github.ixrotro.trnightmare.entity.voidserpent.VoidFxEntity;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.LabyrinthFlightPacket;
import com.github.ixrotro.trnightmare.util.NightmareBalance;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.barrier.BarrierMagic;
import io.github.manasmods.tensura.ability.magic.aspectual.barrier.MagicBarrierMagic;
import io.github.manasmods.tensura.ability.magic.aspectual.barrier.ReinforcedBarrierMagic;
import io.github.manasmods.tensura.ability.skill.common.RangedBarrierSkill;
import io.github.manasmods.tensura.ability.skill.extra.MultilayerBarrierSkill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.entity.magic.barrier.BarrierEntity;
import io.github.manasmods.tensura.entity.magic.barrier.RangedBarrierEntity;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.ShoulderRidingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rules for players standing inside an active labyrinth: teleportation, block placement, entity
 * creation, barriers, flight and healing are restricted, nullification and resistance skills can be
 * disabled, and mounted players are moved to the labyrinth's exit.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LabyrinthRules {
    /**
     * Static holder only; nothing creates instances.
     */
    private LabyrinthRules() {
    }

    /**
     * Id of the transient creative-flight modifier; groundFlight adds it once and leave removes
     * it.
     */
    private static final ResourceLocation FLIGHT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "labyrinth_no_flight");
    /** Minimum gap between two entry notices for the same player. */
    private static final long ENTER_NOTICE_TICKS = 6000L;
    /**
     * onPlayerTick calls refresh only when tickCount is a multiple of this, so entering or leaving
     * is noticed up to four ticks late.
     */
    private static final int REFRESH_TICKS = 5;

    /**
     * One constant per kind of notice; the ordinal indexes each player's cooldown array in
     * NOTICES.
     */
    private enum Rule {
        TELEPORT, PLACE, ENTITY, MOUNT, BARRIER, FLIGHT, HEAL;

        /**
         * Builds the translation key from the lowercased constant name, so HEAL gives
         * trnightmare.labyrinth.rule.heal; Locale.ROOT keeps the result the same under any server
         * locale.
         */
        String key() {
            return "trnightmare.labyrinth.rule." + name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Bit flags that classify ORs into a skill's kind and that disables and refuseSkill test with
     * &. One skill can carry several, e.g. a barrier that is also a resistance is 1 | 4 | 16 = 21.
     */
    private static final int BARRIER = 1, NULLIFICATION = 2, RESISTANCE = 4, FLIGHT = 8;
    /** Set on every classified skill; a kind of exactly this value concerns no rule. */
    private static final int CLASSIFIED = 16;

    // ----------------------------------------------------------------- state

    /** Players currently standing inside a labyrinth bounds. */
    private static final Set<UUID> INSIDE = ConcurrentHashMap.newKeySet();
    /** Players whose mayfly was taken away inside, to be given back on leaving. */
    private static final Set<UUID> STRIPPED_FLIGHT = new HashSet<>();
    /** Per-player notice cooldowns: last tick each rule spoke. */
    private static final Map<UUID, long[]> NOTICES = new HashMap<>();
    /** The tick of each player's latest entry notice. */
    private static final Map<UUID, Long> ENTERED = new HashMap<>();

    /**
     * Memoised classify result per skill. It is cleared when tags reload and when the server
     * stops; a config change alone does not rebuild it.
     */
    private static final Map<ManasSkill, Integer> KINDS = new ConcurrentHashMap<>();

    // ---------------------------------------------------- attributed contexts

    private static int permitDepth;
    /**
     * Nesting depth of privileged commands between beginCommand and endCommand; while it is
     * positive, teleportsBypass lets every teleport through.
     */
    private static int commandDepth;
    /** Depth of hostile mob ticks; teleports happening during them bypass the rules. */
    private static int hostileTickDepth;
    /**
     * Player of the outermost item use now in progress; nested begins by other players do not
     * replace it.
     */
    private static ServerPlayer itemActor;
    /**
     * Counts only begins by server players, matching endItemUse, which also ignores non-players.
     */
    private static int itemDepth;
    /**
     * Player of the outermost skill use now in progress; creator falls back to it, and
     * denySkillPlacement needs it to refuse anything.
     */
    private static ServerPlayer skillActor;
    /**
     * Nesting depth for skillActor, kept the same way as itemDepth.
     */
    private static int skillDepth;
    /**
     * The entity whose current heal is natural regeneration; onHeal lets heals of exactly this
     * entity through. This is a single slot, so a second mark overwrites the first.
     */
    private static Entity naturalHealer;
    /**
     * Same single-slot mark for Self Regeneration heals.
     */
    private static Entity selfRegenHealer;

    // ----------------------------------------------------------------- seal

    /** Refuses barrier and flight skills inside, and teleports caused by anything but hostile mobs. */
    public static void registerArchitecturyHooks() {
        // Casting a barrier or flight skill inside is interrupted; an empty instance passes.
        SkillEvents.ACTIVATE_SKILL.register((changeable, owner, keyNumber, mode) -> {
            ManasSkillInstance instance = changeable.get();
            return instance != null && refuseSkill(owner, instance)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        // Switching on goes through the same refuseSkill test as casting.
        SkillEvents.TOGGLE_SKILL.register((changeable, owner) -> {
            ManasSkillInstance instance = changeable.get();
            // Only turning a skill on is refused; turning it off is always allowed.
            return instance != null && !instance.isToggled() && refuseSkill(owner, instance)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        // Only player targets are checked. A warp done by a hostile mob passes; otherwise
        // denyTeleport decides, using the destination when one is given.
        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((target, warper, position, type) -> {
            // The holder may itself be null or hold null; either way the target stays unknown and
            // only the starting point is checked.
            Vec3 to = position == null ? null : position.get();
            return target instanceof ServerPlayer player && !hostile(warper) && denyTeleport(player, to)
                    ? EventResult.interruptFalse() : EventResult.pass();
        });
        // Dimension travel gives no destination point, so only the player's current position
        // decides.
        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((entity, warper, dimension) ->
                entity instanceof ServerPlayer player && !hostile(warper) && denyTeleport(player, null)
                        ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** Permission to move regardless of origin, e.g. the forced ejection itself. */
    public static void permit(Runnable action) {
        // Counting depth lets permit calls nest; finally keeps the depth balanced even when the
        // action throws.
        permitDepth++;
        try {
            action.run();
        } finally {
            permitDepth--;
        }
    }

    private static LabyrinthConfig config() {
        return LabyrinthConfig.get();
    }

    /**
     * Creative and spectator players are outside every rule; refresh also treats them as not
     * inside.
     */
    private static boolean exempt(Player player) {
        return player.isCreative() || player.isSpectator();
    }

    /** Enemies and labyrinth floor mobs, unless they have an owner. */
    private static boolean hostile(Entity entity) {
        // Only mobs count, so a warp by any other entity, or with no warper at all, is not
        // hostile.
        if (!(entity instanceof Mob mob)) return false;
        // An owned mob is never hostile, even when it is an Enemy.
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerUUID() != null) return false;
        // Otherwise any Enemy, or any mob with a positive floorOf value, is hostile.
        return mob instanceof Enemy || LabyrinthMobBuffs.floorOf(mob) > 0;
    }

    /**
     * Null means no active labyrinth at pos; refresh, denyTeleport, interceptTeleport and inScope
     * all decide inside or outside through this.
     */
    private static StructureStart activeAt(ServerLevel level, BlockPos pos) {
        return LabyrinthProtection.activeStart(level, pos);
    }

    /**
     * isEmpty is tested first, so when nobody is inside the lookup is skipped; only server players
     * are ever put in the set.
     */
    public static boolean isInside(Entity entity) {
        return !INSIDE.isEmpty() && entity instanceof ServerPlayer && INSIDE.contains(entity.getUUID());
    }

    /** Shows the rule's message on the action bar, at most once per configured cooldown. */
    private static void notice(ServerPlayer player, Rule rule) {
        long now = player.serverLevel().getGameTime();
        // One timestamp per Rule, created on the player's first notice.
        long[] last = NOTICES.computeIfAbsent(player.getUUID(), id -> {
            long[] fresh = new long[Rule.values().length];
            // Far enough in the past that the first notice always shows, without overflowing.
            Arrays.fill(fresh, Long.MIN_VALUE / 2);
            return fresh;
        });
        // Example: with a cooldown of 40 and a last notice at tick 100, a call at tick 139 is
        // dropped and one at tick 140 shows. A negative cooldown counts as 0, so every call shows.
        if (now - last[rule.ordinal()] < Math.max(0, config().ruleMessageCooldownTicks)) return;
        last[rule.ordinal()] = now;
        // true puts the message on the action bar, not in chat.
        player.displayClientMessage(Component.translatable(rule.key()).withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /** Privileged commands bypass the teleport rules. */
    public static void beginCommand(boolean privileged) {
        // Non-privileged commands change nothing, so endCommand must be passed the same flag as
        // its begin.
        if (privileged) commandDepth++;
    }

    public static void endCommand(boolean privileged) {
        // The > 0 guard keeps an unmatched end from driving the depth below zero.
        if (privileged && commandDepth > 0) commandDepth--;
    }

    /** Tracks which player, if any, is using an item. */
    public static void beginItemUse(Entity entity) {
        // Non-players are ignored; only the player who opens the outermost use is recorded.
        if (entity instanceof ServerPlayer player) {
            if (itemDepth == 0) itemActor = player;
            itemDepth++;
        }
    }

    public static void endItemUse(Entity entity) {
        if (!(entity instanceof ServerPlayer)) return;
        // The actor is cleared only when the outermost use ends and the depth returns to zero.
        if (itemDepth > 0 && --itemDepth == 0) itemActor = null;
    }

    /** Tracks which player, if any, is using a skill. */
    public static void beginSkill(LivingEntity entity) {
        // Same nesting scheme as beginItemUse: the outermost player is kept until the depth
        // returns to zero.
        if (entity instanceof ServerPlayer player) {
            if (skillDepth == 0) skillActor = player;
            skillDepth++;
        }
    }

    public static void endSkill(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer)) return;
        // An unmatched end leaves the depth at zero; resetContexts clears any leftover at the next
        // server tick.
        if (skillDepth > 0 && --skillDepth == 0) skillActor = null;
    }

    /** Marks natural regeneration, which the healing rule lets through. */
    public static void beginNaturalHeal(Entity entity) {
        // Not a counter: a second begin replaces the entity and any end clears it.
        naturalHealer = entity;
    }

    public static void endNaturalHeal() {
        naturalHealer = null;
    }

    /** Marks Self Regeneration healing, which the healing rule lets through. */
    public static void beginSelfRegeneration(Entity entity) {
        selfRegenHealer = entity;
    }

    public static void endSelfRegeneration() {
        selfRegenHealer = null;
    }

    /** True while a player inside a labyrinth is using a skill. */
    public static boolean skillPlacing() {
        // False when no skill use is in progress, or when its player is not in INSIDE.
        return skillActor != null && isInside(skillActor);
    }

    /**
     * Refuses a block a player's skill would put into replaceable, locked ground, unless the same
     * block is already there.
     */
    public static boolean denySkillPlacement(ServerLevel level, BlockPos pos, BlockState state) {
        // Relies on beginSkill having set skillActor; outside any skill use nothing is refused.
        ServerPlayer player = skillActor;
        // Air is never refused, so a skill can still remove blocks; exempt players and a disabled
        // placement switch also pass.
        if (player == null || state.isAir() || exempt(player) || !config().blockPlacement) return false;
        BlockState previous = level.getBlockState(pos);
        // Only replaceable ground is guarded, and putting the same block back is allowed, e.g.
        // water onto water; the position must also be locked.
        if (previous.canBeReplaced() && !previous.is(state.getBlock())
                && LabyrinthProtection.locked(level, pos)) {
            notice(player, Rule.PLACE);
            return true;
        }
        return false;
    }

    // ----------------------------------------------------------- classification

    private static boolean matches(ManasSkillInstance instance, List<String> selectors) {
        // A null list matches nothing. Blank entries are skipped; an entry starting with # names a
        // skill tag, any other entry an exact skill id; an unparseable entry is skipped rather
        // than failing.
        if (selectors == null) return false;
        for (String raw : selectors) {
            if (raw == null || raw.isBlank()) continue;
            String selector = raw.trim();
            boolean tag = selector.startsWith("#");
            // tryParse returns null for malformed ids, which the next line skips.
            ResourceLocation id = ResourceLocation.tryParse(tag ? selector.substring(1) : selector);
            if (id == null) continue;
            if (tag ? instance.is(TagKey.create(SkillAPI.getSkillRegistryKey(), id))
                    : id.equals(instance.getSkillId())) return true;
        }
        return false;
    }

    /**
     * Builds the kind mask. A barrier is found by class, by the config list, or by a keyword in
     * the id path; nullification or resistance comes from the ResistSkill type or from path words;
     * flight comes only from the config list.
     */
    private static int classify(ManasSkillInstance instance) {
        ManasSkill skill = instance.getSkill();
        ResourceLocation id = instance.getSkillId();
        // Without an id the path is empty, so no keyword or path word can match and only class and
        // config-list tests apply.
        String path = id == null ? "" : id.getPath();
        LabyrinthConfig cfg = config();

        // Starts at CLASSIFIED so a classified skill with no rule bit still differs from 0, the
        // value kind gives when there is no skill.
        int kind = CLASSIFIED;
        boolean barrier = skill instanceof MultilayerBarrierSkill
                || skill instanceof RangedBarrierSkill
                || skill instanceof BarrierMagic
                || skill instanceof MagicBarrierMagic
                || skill instanceof ReinforcedBarrierMagic
                || matches(instance, cfg.extraBarrierSkills);
        // Keywords are only searched when nothing else already marked a barrier; they are trimmed,
        // lowercased and looked for anywhere in the path, e.g. barrier matches a path such as
        // magic_barrier_wall.
        if (!barrier && cfg.barrierSkillKeywords != null) {
            for (String word : cfg.barrierSkillKeywords) {
                if (word == null || word.isBlank()) continue;
                if (path.contains(word.trim().toLowerCase(java.util.Locale.ROOT))) {
                    barrier = true;
                    break;
                }
            }
        }
        if (barrier) kind |= BARRIER;

        // A ResistSkill is decided by its resist type alone; for any other skill the path words
        // are a fallback, and nullification is tested first, so a path containing both words gets
        // only NULLIFICATION.
        if (skill instanceof ResistSkill resist) {
            kind |= resist.getResistType() == ResistSkill.ResistType.NULLIFICATION
                    ? NULLIFICATION : RESISTANCE;
        } else if (path.contains("nullification")) {
            kind |= NULLIFICATION;
        } else if (path.contains("resistance")) {
            kind |= RESISTANCE;
        }
        if (matches(instance, cfg.flightSkills)) {
            kind |= FLIGHT;
        }
        return kind;
    }

    /**
     * Memoised per skill, not per instance, so the first instance judged decides for every
     * instance of that skill until the cache is cleared.
     */
    private static int kind(ManasSkillInstance instance) {
        ManasSkill skill = instance.getSkill();
        // A null skill yields 0, which matches no rule bit and is not cached.
        if (skill == null) return 0;
        Integer memo = KINDS.get(skill);
        if (memo == null) {
            memo = classify(instance);
            KINDS.put(skill, memo);
        }
        return memo;
    }

    // --------------------------------------------------------- skill disabling

    /**
     * Whether the skill is disabled for its user, who must be inside a labyrinth. Covers barrier,
     * flight, nullification and resistance skills, each per its config switch.
     */
    public static boolean disables(LivingEntity user, ManasSkillInstance instance) {
        // Only players in INSIDE are affected; anyone else keeps every skill.
        if (!isInside(user)) return false;
        int kind = kind(instance);
        if (kind <= CLASSIFIED) return false; // Fast path: not a skill any rule cares about.
        LabyrinthConfig cfg = config();
        // Each bit counts only with its own switch, e.g. a kind of 16 | 2 = 18 passes the fast
        // path but returns false while disableNullifications is off.
        return ((kind & BARRIER) != 0 && cfg.blockBarriers)
                || ((kind & FLIGHT) != 0 && cfg.blockFlight)
                || ((kind & NULLIFICATION) != 0 && cfg.disableNullifications)
                // Resistances stay active while NightmareBalance is enabled.
                || ((kind & RESISTANCE) != 0 && cfg.disableResistances
                && !NightmareBalance.enabled());
    }

    // ------------------------------------------------------- toggle/cast gates

    /** Refuses a barrier or flight skill outright inside the bounds and says so. */
    private static boolean refuseSkill(LivingEntity owner, ManasSkillInstance instance) {
        // Only barrier and flight are refused here; nullification and resistance are left to
        // disables. When both bits are set, barrier is tested first and only its notice shows.
        if (!(owner instanceof ServerPlayer player) || !isInside(player)) return false;
        int kind = kind(instance);
        LabyrinthConfig cfg = config();
        if ((kind & BARRIER) != 0 && cfg.blockBarriers) {
            notice(player, Rule.BARRIER);
            return true;
        }
        if ((kind & FLIGHT) != 0 && cfg.blockFlight) {
            notice(player, Rule.FLIGHT);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------ barrier magic

    /** The Magic and Physical Barrier effects, and any effect whose id contains a barrier keyword. */
    private static boolean barrierEffect(Holder<MobEffect> effect) {
        // Tested by identity against the two registered Tensura effects before any keyword search.
        if (effect.value() == TensuraMobEffects.MAGIC_BARRIER.get()
                || effect.value() == TensuraMobEffects.PHYSICAL_BARRIER.get()) return true;
        // An effect with no registry key is matched only by the identity test above.
        ResourceLocation id = effect.unwrapKey().map(net.minecraft.resources.ResourceKey::location).orElse(null);
        if (id == null || config().barrierSkillKeywords == null) return false;
        for (String word : config().barrierSkillKeywords) {
            if (word != null && !word.isBlank()
                    && id.getPath().contains(word.trim().toLowerCase(java.util.Locale.ROOT))) return true;
        }
        return false;
    }

    private static boolean barrierEntity(Entity entity) {
        // The manifested barrier itself, by exact class. Projectiles are read by their type's name,
        // boss projectiles excepted.
        if (entity instanceof RangedBarrierEntity || entity.getClass() == BarrierEntity.class) return true;
        // Entities that are neither the barrier classes nor projectiles never count.
        if (!(entity instanceof Projectile) || config().barrierSkillKeywords == null) return false;
        // The type's registry path is searched, and a path containing boss is excluded before any
        // keyword is tried.
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        if (path.contains("boss")) return false;
        for (String word : config().barrierSkillKeywords) {
            if (word != null && !word.isBlank()
                    && path.contains(word.trim().toLowerCase(java.util.Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Removes the player's barrier effects, barrier layers, toggled barrier skills and own barrier
     * projectiles nearby; returns whether anything was removed.
     */
    private static boolean stripBarriers(ServerPlayer player) {
        // Four passes (effects, layer modifiers, switched-on skills, projectiles) each set
        // removed, so a single notice from the caller covers them all.
        boolean removed = false;
        // Walks a copy because removeEffect changes the map being iterated.
        for (Holder<MobEffect> effect : new ArrayList<>(player.getActiveEffectsMap().keySet())) {
            if (barrierEffect(effect)) {
                player.removeEffect(effect);
                removed = true;
            }
        }
        // Multilayer barrier is an attribute modifier, not an effect.
        AttributeInstance layers = player.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        if (layers != null) {
            for (net.minecraft.world.entity.ai.attributes.AttributeModifier modifier
                    : new ArrayList<>(layers.getModifiers())) {
                // Every modifier whose id path contains barrier is removed, whichever code added
                // it.
                if (modifier.id().getPath().contains("barrier")) {
                    layers.removeModifier(modifier.id());
                    removed = true;
                }
            }
        }
        // Barrier skills that are toggled on are switched off.
        Skills storage = SkillAPI.getSkillsFrom(player);
        // Walks a copy so switching skills off cannot disturb the iteration.
        for (ManasSkillInstance instance : new ArrayList<>(storage.getLearnedSkills())) {
            // Only skills that are switched on and have a resolvable skill are touched.
            if (!instance.isToggled() || instance.getSkill() == null) continue;
            if ((kind(instance) & BARRIER) == 0) continue;
            // The flag is cleared before onToggleOff runs, and both dirty marks follow so the
            // change is recorded for the instance and its storage.
            instance.setToggled(false);
            instance.onToggleOff(player);
            instance.markDirty();
            storage.checkAndMarkDirty(instance);
            removed = true;
        }
        // Barrier projectiles the player owns within 32 blocks are discarded.
        ServerLevel level = player.serverLevel();
        // Only projectiles owned by this very player and accepted by barrierEntity are discarded;
        // barriers of others within the 32-block box stay.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(32.0),
                shot -> shot.getOwner() == player && barrierEntity(shot))) {
            projectile.discard();
            removed = true;
        }
        return removed;
    }

    // ---------------------------------------------------------------- flight

    /**
     * Takes away mayfly and flying (remembering a taken mayfly for the way out), stops elytra
     * flight and blocks creative flight through the attribute.
     */
    private static void groundFlight(ServerPlayer player) {
        // Runs every tick while inside, so it must be repeatable: once mayfly and flying are false
        // and the modifier exists, it only checks and changes nothing.
        Abilities abilities = player.getAbilities();
        // Read before anything changes, so the notice reflects whether the player really was in
        // the air.
        boolean airborne = abilities.flying || player.isFallFlying();
        if (abilities.mayfly || abilities.flying) {
            // Only a real mayfly is remembered for leave; flying without mayfly is just cancelled.
            if (abilities.mayfly) {
                STRIPPED_FLIGHT.add(player.getUUID());
            }
            abilities.mayfly = false;
            abilities.flying = false;
            // Sends the changed abilities to the client.
            player.onUpdateAbilities();
        }
        if (player.isFallFlying()) {
            player.stopFallFlying();
        }
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // Added once. A value of -1 with ADD_MULTIPLIED_TOTAL multiplies the final value by (1 -
        // 1) = 0, so the attribute ends at 0 whatever other modifiers give.
        if (flight != null && flight.getModifier(FLIGHT_ID) == null) {
            flight.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    FLIGHT_ID, -1.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // A player who was already grounded gets no notice, so the per-tick call stays silent.
        if (airborne) notice(player, Rule.FLIGHT);
    }

    // ----------------------------------------------------------- enter / leave

    private static void enter(ServerPlayer player) {
        // The player joins INSIDE before the rest, so isInside already holds for anything
        // triggered below.
        INSIDE.add(player.getUUID());
        LabyrinthConfig cfg = config();
        // Tells the client whether flight is blocked for this stay.
        NightmareNetwork.sendTo(new LabyrinthFlightPacket(cfg.blockFlight), player);
        // Barriers are stripped once on entry; refresh repeats this once a second.
        if (cfg.blockBarriers && stripBarriers(player)) notice(player, Rule.BARRIER);
        // The entry message shows at most once per ENTER_NOTICE_TICKS.
        long now = player.serverLevel().getGameTime();
        Long heard = ENTERED.get(player.getUUID());
        // Shows when the player was never noticed, when at least 6000 ticks have passed, or when
        // the game time is lower than the stored tick. Example: entered at 1000, a re-entry at
        // 6999 stays quiet and one at 7000 shows.
        if (heard == null || now - heard >= ENTER_NOTICE_TICKS || now < heard) {
            ENTERED.put(player.getUUID(), now);
            player.displayClientMessage(
                    Component.translatable("trnightmare.labyrinth.rule.entered")
                            .withStyle(ChatFormatting.DARK_PURPLE), false);
        }
    }

    /**
     * The client is always told flight is free and the modifier is removed, even when none was
     * added.
     */
    private static void leave(ServerPlayer player) {
        INSIDE.remove(player.getUUID());
        NightmareNetwork.sendTo(new LabyrinthFlightPacket(false), player);
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) flight.removeModifier(FLIGHT_ID);
        // remove reports whether a mayfly was taken and clears the record in any case; mayfly
        // returns only for a living, non-exempt player whom SkillUtils.canFlyLegit allows.
        if (STRIPPED_FLIGHT.remove(player.getUUID())
                && !exempt(player) && player.isAlive()
                && SkillUtils.canFlyLegit(player)) {
            player.getAbilities().mayfly = true;
            player.onUpdateAbilities();
        }
    }

    // -------------------------------------------------------------- mounts

    /** Only vehicles that are not hostile cause an ejection. */
    private static boolean ejectable(Entity vehicle) {
        // Riding a hostile mob never ejects, and neither does a null vehicle.
        if (vehicle == null) return false;
        return !hostile(vehicle);
    }

    /**
     * Moves the player to the labyrinth's exit: together with the root vehicle unless that is a
     * player, otherwise dismounted on his own.
     */
    private static void eject(ServerPlayer player, StructureStart start) {
        ServerLevel level = player.serverLevel();
        BlockPos exit = LabyrinthModifiers.exitPoint(level, start);
        double x = exit.getX() + 0.5;
        double y = exit.getY();
        double z = exit.getZ() + 0.5;
        // The bottom of a mount stack is moved. If that is the player himself or another player,
        // only this player dismounts and is moved.
        Entity seat = player.getRootVehicle();
        // Effects play at both ends, and the move itself runs under permit so the teleport rules
        // do not refuse it.
        VoidFxEntity.spawn(level, 15, player.position(),
                new Vec3(3.0, 0.0, 0.0), 1.8f, 26);
        permit(() -> {
            if (seat == player || seat instanceof Player) {
                player.stopRiding();
                player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
            } else {
                // An empty relative-flag set means the coordinates are absolute.
                seat.teleportTo(level, x, y, z, java.util.Set.of(), seat.getYRot(), seat.getXRot());
                seat.resetFallDistance();
            }
        });
        // Fall distance is cleared for the player as well as the seat, so arriving at the exit
        // from a height does no fall damage.
        player.resetFallDistance();
        VoidFxEntity.spawn(level, 15, Vec3.atBottomCenterOf(exit),
                new Vec3(3.0, 0.0, 0.0), 1.8f, 26);
        level.playSound(null, exit, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.5f);
        notice(player, Rule.MOUNT);
    }

    /** Updates whether the player is inside and applies the mount and barrier rules while he is. */
    private static void refresh(ServerPlayer player) {
        // Dead or exempt players are looked up as not inside, which makes a member leave.
        StructureStart here = player.isAlive() && !exempt(player)
                ? activeAt(player.serverLevel(), player.blockPosition()) : null;
        // Compares against the previous state, so enter and leave run only on a change.
        boolean was = INSIDE.contains(player.getUUID());
        if (here == null) {
            if (was) leave(player);
            return;
        }
        // enter runs only on the transition; later refreshes only check mounts and barriers.
        if (!was) enter(player);
        LabyrinthConfig cfg = config();
        // Checked on every refresh, so mounting a vehicle that is not hostile while inside leads
        // to ejection within five ticks.
        if (cfg.ejectMounted && player.isPassenger() && ejectable(player.getVehicle())) {
            eject(player, here);
            // The player is at the exit now, so he leaves at once; the next refresh tests his
            // position again anyway.
            leave(player);
            return;
        }
        // tickCount % 20 together with the % 5 test in onPlayerTick means this runs on every
        // fourth refresh, about once a second.
        if (cfg.blockBarriers && player.tickCount % 20 == 0 && stripBarriers(player)) {
            notice(player, Rule.BARRIER);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // LOWEST priority makes this run after the other Post handlers of the player tick.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.tickCount % REFRESH_TICKS == 0) refresh(player);
        // Flight is forced down every tick, not only on refresh, so flight switched back on is
        // cancelled within a tick.
        if (isInside(player) && config().blockFlight && !exempt(player)) groundFlight(player);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Pre event) {
        // Pre fires at the start of each server tick, so every tick begins with clean contexts.
        resetContexts();
    }

    /** Context counters are per-tick: an unbalanced begin/end must not leak into the next one. */
    private static void resetContexts() {
        permitDepth = 0;
        commandDepth = 0;
        hostileTickDepth = 0;
        itemDepth = 0;
        itemActor = null;
        skillDepth = 0;
        skillActor = null;
        naturalHealer = null;
        selfRegenHealer = null;
    }

    /** Counts hostile mob ticks on the server. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        // Pre and Post fire around a single entity's tick, so the depth is raised only while a
        // hostile mob ticks; while it is positive, teleportsBypass lets every player teleport
        // through.
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob) || entity.level().isClientSide()) return;
        if (hostile(entity)) hostileTickDepth++;
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // hostile is judged again and the > 0 guard keeps an unmatched Post from taking the depth
        // below zero; any mismatch is wiped at the next server tick.
        if (hostileTickDepth > 0 && entity instanceof Mob && !entity.level().isClientSide()
                && hostile(entity)) {
            hostileTickDepth--;
        }
    }

    // ------------------------------------------------------------- teleportation

    private static boolean teleportsBypass(ServerPlayer player) {
        // Any active permit, privileged command or hostile mob tick, an exempt player, or teleport
        // blocking switched off lets the move through.
        return permitDepth > 0 || commandDepth > 0 || hostileTickDepth > 0 || exempt(player)
                || !config().blockTeleportation;
    }

    /**
     * Refuses a teleport starting or, when the target is known, ending inside an active labyrinth.
     * Moves shorter than the configured minimum distance are allowed.
     */
    static boolean denyTeleport(ServerPlayer player, Vec3 target) {
        // A dead player is never refused.
        if (teleportsBypass(player) || !player.isAlive()) return false;
        ServerLevel level = player.serverLevel();
        if (target != null) {
            // Example: with a minimum of 4, a move of 3 blocks gives 9 < 16 and passes without any
            // bounds check; comparing squares avoids a square root, and a negative minimum counts
            // as 0.
            double min = Math.max(0.0, config().teleportMinDistance);
            if (player.position().distanceToSqr(target) < min * min) return false;
        }
        // Refused when the player starts inside, or when a known target lies inside.
        boolean blocked = activeAt(level, player.blockPosition()) != null
                || (target != null && activeAt(level, BlockPos.containing(target)) != null);
        if (blocked) notice(player, Rule.TELEPORT);
        return blocked;
    }

    /** Returns true when the teleport was refused or replaced. */
    public static boolean interceptTeleport(ServerPlayer player, double x, double y, double z, float yaw, float pitch) {
        // A null player, any bypass or a non-server level lets the move through unchanged.
        if (player == null || teleportsBypass(player) || !(player.level() instanceof ServerLevel level)) return false;
        if (player.isChangingDimension()) {
            // During a dimension change a target inside a labyrinth is replaced by its exit.
            StructureStart start = activeAt(level, BlockPos.containing(x, y, z));
            if (start == null) return false;
            BlockPos exit = LabyrinthModifiers.exitPoint(level, start);
            // The replacement move runs under permit so these same checks let it pass.
            permit(() -> player.connection.teleport(exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5, yaw, pitch));
            notice(player, Rule.TELEPORT);
            return true;
        }
        return denyTeleport(player, new Vec3(x, y, z));
    }

    /**
     * HIGH priority makes the cancel happen before handlers of normal priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (denyTeleport(player, event.getTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (denyTeleport(player, null)) event.setCanceled(true);
    }

    // ------------------------------------------------------------- placement

    /** The placing player, or the player owning the placing entity. */
    private static ServerPlayer placer(Entity entity) {
        // Only direct ownership counts; a deeper owner chain is not followed.
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner) return owner;
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement by an entity that is neither a player nor player-owned is never refused here.
        if (!(event.getLevel() instanceof ServerLevel level) || !config().blockPlacement) return;
        ServerPlayer player = placer(event.getEntity());
        if (player == null || exempt(player)) return;
        // Only placements at locked positions are cancelled, whether or not the player stands
        // inside.
        if (!LabyrinthProtection.locked(level, event.getPos())) return;
        event.setCanceled(true);
        notice(player, Rule.PLACE);
    }

    // -------------------------------------------------------------- item use

    @SubscribeEvent
    public static void onChangeDimension(
            net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        // Membership is re-evaluated at once, without waiting for the next fifth tick.
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    /**
     * Items whose use creates an entity; onUseItem, onUseItemOnBlock and onUseItemOnEntity check
     * them against blockEntityCreation.
     */
    private static boolean spawnsEntity(Item item) {
        return item instanceof net.minecraft.world.item.SpawnEggItem
                || item instanceof net.minecraft.world.item.BoatItem
                || item instanceof net.minecraft.world.item.MinecartItem
                || item instanceof net.minecraft.world.item.ArmorStandItem
                || item instanceof net.minecraft.world.item.HangingEntityItem
                || item instanceof net.minecraft.world.item.EndCrystalItem;
    }

    /** The player's position, the clicked block, or the looked-at block or its face neighbour is locked. */
    private static boolean lockedAround(ServerPlayer who, BlockPos clicked) {
        // Any one locked position is enough: the player's own block, the clicked block, or the
        // block looked at.
        ServerLevel level = who.serverLevel();
        if (LabyrinthProtection.locked(level, who.blockPosition())
                || (clicked != null && LabyrinthProtection.locked(level, clicked))) return true;
        // Ray cast up to the player's block reach, stopping at fluids as well, with a partial tick
        // of 0.
        HitResult hit = who.pick(who.blockInteractionRange(), 0.0f, true);
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            // Also tests the neighbour on the hit face, e.g. looking at the top of a block at y 64
            // also tests y 65, where something placed there would go.
            return LabyrinthProtection.locked(level, block.getBlockPos())
                    || LabyrinthProtection.locked(level, block.getBlockPos().relative(block.getDirection()));
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        Item item = event.getItemStack().getItem();
        LabyrinthConfig cfg = config();
        // A filled bucket placing a source IS a block placement; an empty one is a scooping.
        boolean emptying = cfg.blockPlacement && item instanceof BucketItem bucket
                && bucket.content != net.minecraft.world.level.material.Fluids.EMPTY;
        boolean spawning = cfg.blockEntityCreation && spawnsEntity(item);
        // Nothing happens unless one of the two restrictions applies and some position around the
        // player is locked.
        if (!(emptying || spawning) || !lockedAround(player, null)) return;
        event.setCanceled(true);
        // A filled bucket reports the PLACE notice and a spawning item reports ENTITY.
        notice(player, emptying ? Rule.PLACE : Rule.ENTITY);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItemOnBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        if (!config().blockEntityCreation || !spawnsEntity(event.getItemStack().getItem())) return;
        if (!lockedAround(player, event.getPos())) return;
        // Only the item side of the click is denied; the clicked block itself can still respond.
        event.setUseItem(net.neoforged.neoforge.common.util.TriState.FALSE);
        notice(player, Rule.ENTITY);
    }

    /** Entity-spawning items used on an entity. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItemOnEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)) return;
        if (!config().blockEntityCreation || !spawnsEntity(event.getItemStack().getItem())) return;
        // The target entity's position serves as the clicked position for lockedAround.
        if (!lockedAround(player, event.getTarget().blockPosition())) return;
        event.setCanceled(true);
        notice(player, Rule.ENTITY);
    }

    // -------------------------------------------------------------- creation

    /** A player-like body with anything in any equipment slot. */
    private static boolean equippedBody(Entity entity) {
        // Any non-empty slot makes the body count as equipped, which createdThing then never
        // blocks.
        if (!(entity instanceof PlayerLikeEntity body)) return false;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!body.getItemBySlot(slot).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Entities that count as created: living things, vehicles, attached decorations, end crystals,
     * primed TNT and falling blocks. Players, projectiles, shoulder riders, equipped bodies and the
     * labyrinth's own mobs never count.
     */
    private static boolean createdThing(Entity entity) {
        // Exclusions come before the inclusions, so a floor mob or one tagged as guardian or
        // hunter is never blocked even though it is living.
        if (entity instanceof Player || entity instanceof Projectile
                || entity instanceof ShoulderRidingEntity || equippedBody(entity)) return false;
        if (entity instanceof Mob mob
                && (LabyrinthMobBuffs.floorOf(mob) > 0 || mob.getTags().contains("trnightmare_labyrinth_guardian")
                || mob.getTags().contains("trnightmare_labyrinth_hunter"))) return false;
        // Anything outside these kinds, such as item entities or experience orbs, never counts as
        // created.
        return entity instanceof LivingEntity || entity instanceof VehicleEntity
                || entity instanceof BlockAttachedEntity || entity instanceof EndCrystal
                || entity instanceof PrimedTnt || entity instanceof FallingBlockEntity;
    }

    /** The player owning the entity, its owner as a traceable entity, or its summoner or temporary owner. */
    private static ServerPlayer playerOwner(ServerLevel level, Entity entity) {
        // Tried in order: OwnableEntity owner, then TraceableEntity owner, then Tensura existence
        // data.
        if (entity instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof TraceableEntity traceable && traceable.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof LivingEntity living) {
            // The summoner wins over the temporary owner, and the UUID must belong to a server
            // player in this same level.
            try {
                IExistence existence = TensuraStorages.getExistenceFrom(living);
                UUID id = existence.getSummoner();
                if (id == null) id = existence.getTemporaryOwner();
                if (id != null && level.getPlayerByUUID(id) instanceof ServerPlayer player) return player;
            } catch (RuntimeException ignored) {
                // No readable existence data: no owner.
            }
        }
        return null;
    }

    /**
     * The player answerable for a new entity: its owner, else the player using an item, else the
     * player using a skill unless the entity is an enemy.
     */
    private static ServerPlayer creator(ServerLevel level, Entity entity) {
        // The item actor is preferred over the enemy check, so an enemy spawned during an item
        // use, e.g. from a spawn egg, is blamed on the player, while one spawned during a skill
        // use is not.
        ServerPlayer owner = playerOwner(level, entity);
        if (owner != null) return owner;
        if (itemActor != null) return itemActor;
        if (entity instanceof net.minecraft.world.entity.monster.Enemy) return null;
        return skillActor;
    }

    /** Entity types (or #tags) players may still create inside. */
    private static boolean allowedType(EntityType<?> type) {
        // Same selector syntax as matches, but for entity types; a null or empty list allows
        // nothing.
        List<String> allowed = config().allowedPlayerEntities;
        if (allowed == null || allowed.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        for (String raw : allowed) {
            if (raw == null || raw.isBlank()) continue;
            String selector = raw.trim();
            boolean tag = selector.startsWith("#");
            ResourceLocation location = ResourceLocation.tryParse(tag ? selector.substring(1) : selector);
            if (location == null) continue;
            if (tag ? type.is(TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, location))
                    : location.equals(id)) return true;
        }
        return false;
    }

    /** The entity or its creator stands inside an active labyrinth. */
    private static boolean inScope(ServerLevel level, Entity entity, ServerPlayer creator) {
        // Either position counts, so spawning from inside to outside, or from outside into a
        // labyrinth, is both refused.
        return activeAt(level, entity.blockPosition()) != null
                || (creator.level() instanceof ServerLevel home
                && activeAt(home, creator.blockPosition()) != null);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities loaded from disk are never refused.
        if (event.loadedFromDisk()) return;
        // Quick exit when nobody is inside and no player is using an item or skill.
        if (INSIDE.isEmpty() && itemActor == null && skillActor == null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        LabyrinthConfig cfg = config();
        // Barrier projectiles are judged by their owner alone, and before the creation rule, so
        // they get the BARRIER notice.
        if (cfg.blockBarriers && entity instanceof Projectile
                && ((Projectile) entity).getOwner() instanceof ServerPlayer player
                && isInside(player) && !exempt(player) && barrierEntity(entity)) {
            event.setCanceled(true);
            notice(player, Rule.BARRIER);
            return;
        }
        if (!cfg.blockEntityCreation || !createdThing(entity)) return;
        ServerPlayer owner = creator(level, entity);
        // Entities with no answerable player, or one that is exempt, are left alone.
        if (owner == null || exempt(owner)) return;
        // Allowed types pass before the costlier bounds lookup.
        if (allowedType(entity.getType())) return;
        if (!inScope(level, entity, owner)) return;
        event.setCanceled(true);
        notice(owner, Rule.ENTITY);
    }

    // -------------------------------------------------------------- healing

    /** Cancels healing of players inside, apart from natural regeneration and Self Regeneration. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeal(LivingHealEvent event) {
        // isInside has already required a ServerPlayer, so the casts to Player and ServerPlayer
        // hold.
        LivingEntity healed = event.getEntity();
        if (!isInside(healed) || healed == naturalHealer || healed == selfRegenHealer
                || !config().restrictHealing || exempt((Player) healed)) return;
        // The amount is zeroed as well as the event being cancelled.
        event.setCanceled(true);
        event.setAmount(0.0f);
        notice((ServerPlayer) healed, Rule.HEAL);
    }

    /** Barrier effects cannot be applied to players inside. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // The effect is refused only for members of INSIDE, only while barrier blocking is on, and
        // only for barrier effects.
        if (!isInside(event.getEntity()) || !config().blockBarriers
                || !barrierEffect(event.getEffectInstance().getEffect())) return;
        // DO_NOT_APPLY keeps the effect from being added; isInside has already required a
        // ServerPlayer for the cast below.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        notice((ServerPlayer) event.getEntity(), Rule.BARRIER);
    }

    /** A respawned player counts as outside until the next refresh. */
    @SubscribeEvent
    public static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // The player is removed without calling leave, so a recorded mayfly stays in
        // STRIPPED_FLIGHT until a later leave or logout.
        if (event.getEntity() instanceof ServerPlayer player && INSIDE.remove(player.getUUID())) {
            NightmareNetwork.sendTo(new LabyrinthFlightPacket(false), player);
        }
    }

    @SubscribeEvent
    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // leave runs first while the player still counts as inside, then every per-player record
        // is dropped so nothing carries over to the next login.
        UUID id = event.getEntity().getUUID();
        if (event.getEntity() instanceof ServerPlayer player && INSIDE.contains(id)) leave(player);
        INSIDE.remove(id);
        STRIPPED_FLIGHT.remove(id);
        NOTICES.remove(id);
        ENTERED.remove(id);
    }

    /** Tags can change a skill's classification; the cache is rebuilt as skills are judged. */
    @SubscribeEvent
    public static void onTagsUpdated(net.neoforged.neoforge.event.TagsUpdatedEvent event) {
        // The next kind call for each skill classifies it again against the new tags.
        KINDS.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Static state can outlive a server within the same process, so everything is cleared,
        // including the skill cache and the context counters.
        INSIDE.clear();
        STRIPPED_FLIGHT.clear();
        NOTICES.clear();
        ENTERED.clear();
        KINDS.clear();
        resetContexts();
    }
}
