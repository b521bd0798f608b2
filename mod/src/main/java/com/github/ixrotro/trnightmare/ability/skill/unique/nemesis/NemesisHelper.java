/*
 * Server-side rules for the Nemesis skill: it keeps its holder Majin-aligned and able to fly,
 * gathers living things into a covenant kept by NemesisCovenant, and lets the holder summon
 * members or pass skills to them. While the key is held, channel runs each tick and pins a target
 * in CHANNELS; problem screens the target first, and complete then enlists it, blesses it and
 * opens naming, invites it, or force-tames it under a magicule toll. Work that must wait is queued
 * in four static collections: channels, invites, post-tame checks and chunk-loading summons. These
 * live only in memory, and tick(server) must run every server tick to drain them. tickOwner, learn
 * and forget apply or undo the holder's own changes.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.nemesis;

import com.github.ixrotro.trnightmare.config.ability.skill.NemesisConfig;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.NemesisCovenantSnapshotPacket;
import com.github.ixrotro.trnightmare.network.play2client.NemesisFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import dev.architectury.event.EventResult;
import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.menu.NamingMenu;
import io.github.manasmods.tensura.network.c2s.RequestNamingKeyPacket;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Covenant mechanics of the Nemesis skill: alignment, flight, the magicule
 * toll, channelling, membership, summoning and bestowal.
 */
public final class NemesisHelper {
    // ── Skill instance tag keys ───────────────────────────────────────────────
    public static final String TAG_PREV_ALIGNMENT = "NemesisPrevAlignment";
    /**
     * Overworld game time, in ticks, at which the force-tame toll ends; a missing key reads as 0,
     * which counts as no toll.
     */
    public static final String TAG_TOLL_UNTIL = "NemesisTollUntil";
    /**
     * Boolean summon mode chosen by toggleSummonAll; a missing key reads as false, meaning one
     * member is picked at a time.
     */
    public static final String TAG_SUMMON_ALL = "NemesisSummonAll";

    // ── Entity-held blessing, expiring at an overworld game time ──────────────
    private static final String BLESSED = "trnightmare_nemesis_blessed";
    /**
     * Overworld game time in ticks; blessed compares it with >= now, so the blessing still holds
     * on its final tick.
     */
    private static final String BLESSED_UNTIL = "trnightmare_nemesis_blessed_until";

    /**
     * Modifier id on the creative-flight attribute; fly and ground test for its presence to decide
     * whether this skill is what grants flight.
     */
    private static final ResourceLocation FLIGHT_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nemesis_flight");
    /**
     * Modifier id on max magicule; payToll and applyToll look it up by this id to add, keep or
     * remove the toll.
     */
    private static final ResourceLocation TOLL_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "nemesis_covenant_toll");

    /** Keeps a summon target loaded while it is still streaming in. */
    private static final TicketType<ChunkPos> SUMMON_TICKET =
            TicketType.create("trnightmare_nemesis_summon",
                    Comparator.comparingLong(ChunkPos::toLong), 600);

    // Results of bringing a member to its owner.
    private static final int DONE = 0;
    /**
     * DONE and WAITING count as successes in summon; the other three codes are failures, and
     * summon reports only the last one seen.
     */
    private static final int WAITING = 1;
    private static final int OFFLINE = 2;
    private static final int BLOCKED = 3;
    private static final int LOST = 4;

    /**
     * Owner UUID to the UUID of the target of that owner's channel in progress, so each owner has
     * at most one channel; it is not saved and is cleared by endChannel.
     */
    private static final Map<UUID, UUID> CHANNELS = new HashMap<>();
    /**
     * Keyed by invitee, so a second invite to the same player replaces the first; until is an
     * overworld tick deadline that tick purges once a second.
     */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();
    /**
     * Filled by the tame and naming hooks and emptied by tick on the next server tick, once the
     * tame or name has taken effect.
     */
    private static final List<PostCheck> POST_CHECKS = new ArrayList<>();
    /**
     * Summons waiting for a chunk to load; tickPending walks the list every tick and removes each
     * entry once it arrives, fails or times out.
     */
    private static final List<PendingSummon> PENDING = new ArrayList<>();

    /**
     * owner is the inviting holder's UUID; until is the overworld tick after which answer treats
     * the invite as expired.
     */
    private record Invite(UUID owner, long until) {
    }

    /** A tame whose result is inspected on the next server tick. */
    private record PostCheck(UUID owner, UUID target, ResourceKey<Level> level) {
    }

    /** A summon target whose chunk is being loaded. */
    private static final class PendingSummon {
        final UUID owner;
        final UUID member;
        final ResourceKey<Level> level;
        final ChunkPos chunk;
        /**
         * Ring slot passed to spot, so a member that loads late still lands in its own place
         * around the owner.
         */
        final int index;
        /**
         * Magicule returned to the owner if this summon fails later; summon passes 0 when it
         * summons all members, so that case refunds nothing here.
         */
        final double refund;
        /**
         * Ticks left before the summon gives up; tickPending lowers it by one on each tick that
         * the entity is still absent.
         */
        int ticks;

        PendingSummon(UUID owner, UUID member, ResourceKey<Level> level, ChunkPos chunk,
                      int index, double refund, int ticks) {
            this.owner = owner;
            this.member = member;
            this.level = level;
            this.chunk = chunk;
            this.index = index;
            this.refund = refund;
            this.ticks = ticks;
        }
    }

    private NemesisHelper() {
    }

    /**
     * Reads the config again on every call, so a change to the config takes effect the next time a
     * rule uses it.
     */
    public static NemesisConfig cfg() {
        return NemesisConfig.get();
    }

    // ── Ownership ────────────────────────────────────────────────────────────

    @Nullable
    public static ManasSkillInstance skill(@Nullable LivingEntity entity) {
        if (entity == null) return null;
        var instance = SkillUtils.getSkillOrNull(entity, UniqueSkills.NEMESIS.get());
        // Negative mastery counts as not holding the skill, so every rule gated by has or skill
        // ignores such an instance.
        return instance != null && instance.getMastery() >= 0 ? instance : null;
    }

    public static boolean has(@Nullable LivingEntity entity) {
        return skill(entity) != null;
    }

    /** The nemesis this entity serves, or null; only valid once the state is loaded. */
    @Nullable
    public static UUID ownerOf(LivingEntity entity) {
        var server = entity.getServer();
        // Returns null on the client, or when the entity has no server, instead of touching
        // covenant data.
        if (server == null || entity.level().isClientSide()) return null;
        return NemesisCovenant.get(server).owner(entity.getUUID());
    }

    public static boolean isMember(LivingEntity entity) {
        return ownerOf(entity) != null;
    }

    private static long now(MinecraftServer server) {
        // All deadlines use overworld time, so a toll, blessing or invite runs out at the same
        // moment in every dimension.
        return server.overworld().getGameTime();
    }

    private static IExistence existence(LivingEntity entity) {
        return TensuraStorages.getExistenceFrom(entity);
    }

    // ── Mind: demonification ──────────────────────────────────────────────────

    /** Runs once a second while the owner holds the skill at all. */
    public static void tickOwner(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide() || owner.getServer() == null) return;
        // Limits the work to once every 20 ticks, which is one second at the normal tick rate.
        if (owner.tickCount % 20 != 0) return;
        demonify(instance, owner);
        payToll(instance, owner);
        if (owner instanceof Player player) fly(player);
        // This test is only reached when tickCount is a multiple of 20, so molecular manipulation
        // is rechecked every 200 ticks; for example tick 200 passes both tests, while tick 220
        // does not.
        if (owner.tickCount % 200 == 0) grantMolecular(owner);
    }

    public static void learn(ManasSkillInstance instance, LivingEntity owner) {
        // Temporary or negative-mastery instances change nothing, so borrowing the skill does not
        // shift alignment.
        if (owner.level().isClientSide() || instance.getMastery() < 0 || instance.isTemporarySkill()) return;
        grantMolecular(owner);
        demonify(instance, owner);
        if (owner instanceof Player player) fly(player);
    }

    private static void grantMolecular(LivingEntity owner) {
        var molecular = ExtraSkills.MOLECULAR_MANIPULATION.get();
        // Learns the skill only when it is missing, so calling this every ten seconds never grants
        // it twice.
        if (!SkillUtils.hasSkill(owner, molecular)) SkillHelper.learnSkill(owner, molecular);
    }

    /**
     * Makes the owner a Majin. The previous alignment is remembered so that
     * losing the skill restores it.
     */
    private static void demonify(ManasSkillInstance instance, LivingEntity owner) {
        var ex = existence(owner);
        // Returning here when the owner is already Majin means no alignment is recorded in that
        // case, and undemonify will then find nothing to restore.
        if (ex.getAlignment() == Alignment.MAJIN) return;
        var tag = instance.getOrCreateTag();
        // Only the first recorded alignment is kept, so later calls cannot overwrite the value
        // that losing the skill should bring back.
        if (!tag.contains(TAG_PREV_ALIGNMENT)) {
            tag.putString(TAG_PREV_ALIGNMENT, ex.getAlignment().name());
            instance.markDirty();
        }
        ex.setAlignment(Alignment.MAJIN);
        ex.markDirty();
    }

    private static void undemonify(ManasSkillInstance instance, LivingEntity owner) {
        var tag = instance.getTag();
        // Without a recorded alignment there is nothing to restore, and the current alignment is
        // left as it is.
        if (tag == null || !tag.contains(TAG_PREV_ALIGNMENT)) return;
        Alignment previous;
        try {
            previous = Alignment.valueOf(tag.getString(TAG_PREV_ALIGNMENT));
        } catch (IllegalArgumentException e) {
            // A stored name that no longer matches an Alignment constant falls back to DEFAULT
            // instead of throwing.
            previous = Alignment.DEFAULT;
        }
        tag.remove(TAG_PREV_ALIGNMENT);
        instance.markDirty();
        var ex = existence(owner);
        ex.setAlignment(previous);
        ex.markDirty();
    }

    /** Adds or removes the flight modifier according to the config. */
    private static void fly(Player player) {
        // Entities without the creative-flight attribute are skipped.
        var inst = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (inst == null) return;
        boolean want = cfg().flight;
        boolean have = inst.getModifier(FLIGHT_ID) != null;
        if (want && !have) {
            // The modifier is transient, so it is not saved; tickOwner adds it back within a
            // second after a reload.
            inst.addTransientModifier(new AttributeModifier(FLIGHT_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
        } else if (!want && have) {
            ground(player);
        }
    }

    private static void ground(Player player) {
        var inst = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (inst == null || inst.getModifier(FLIGHT_ID) == null) return;
        inst.removeModifier(FLIGHT_ID);
        // Flying is switched off only if nothing else still grants flight: not creative, not
        // spectator, and the attribute below 1 once this modifier is gone.
        if (!player.isCreative() && !player.isSpectator()
                && player.getAttributeValue(NeoForgeMod.CREATIVE_FLIGHT) < 1.0
                && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            // Sends the changed abilities to the client so its flight state matches the server's.
            player.onUpdateAbilities();
        }
    }

    // ── Magicule toll after a force-tame ──────────────────────────────────────

    private static AttributeModifier toll() {
        // Clamps the configured share to 0..0.95. For example, 0.5 gives a multiplier of -0.5,
        // which halves max magicule; 1.2 is clamped to 0.95 and leaves 5% of it.
        double share = Math.max(0, Math.min(0.95, cfg().forceMaxMagiculePenalty));
        return new AttributeModifier(TOLL_ID, -share, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static boolean tollActive(ManasSkillInstance instance, LivingEntity owner) {
        var server = owner.getServer();
        var tag = instance.getTag();
        // Active only while the stored deadline is still in the future; no tag, or a missing key
        // that reads as 0, means no toll.
        return server != null && tag != null && tag.getLong(TAG_TOLL_UNTIL) > now(server);
    }

    private static void payToll(ManasSkillInstance instance, LivingEntity owner) {
        var inst = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (inst == null || owner.getServer() == null) return;
        var tag = instance.getTag();
        long until = tag == null ? 0 : tag.getLong(TAG_TOLL_UNTIL);
        // While the toll lasts, the modifier is added back if it has gone missing, for example
        // after a reload.
        if (until > now(owner.getServer())) {
            if (inst.getModifier(TOLL_ID) == null) inst.addPermanentModifier(toll());
            return;
        }
        // The notice is sent only when a modifier was actually removed, so an owner who never had
        // the toll gets no message.
        if (inst.getModifier(TOLL_ID) != null) {
            inst.removeModifier(TOLL_ID);
            if (owner instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.nemesis.toll.paid")
                        .withStyle(ChatFormatting.DARK_AQUA), true);
        }
        // Clears the expired deadline so the tag no longer carries a stale time.
        if (tag != null && tag.contains(TAG_TOLL_UNTIL)) {
            tag.remove(TAG_TOLL_UNTIL);
            instance.markDirty();
        }
    }

    private static void applyToll(ManasSkillInstance instance, LivingEntity owner) {
        var inst = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (inst == null || owner.getServer() == null) return;
        instance.getOrCreateTag().putLong(TAG_TOLL_UNTIL,
                now(owner.getServer()) + Math.max(1, cfg().forcePenaltySeconds) * 20L);
        instance.markDirty();
        // Removing any toll already present lets a fresh modifier with the same id take its place.
        inst.removeModifier(TOLL_ID);
        inst.addPermanentModifier(toll());
        // Existing magicule cannot exceed the new ceiling.
        var ex = existence(owner);
        // Reads the cap after the toll modifier is applied, so it is the reduced ceiling.
        double cap = EnergyHelper.getMaxMagicule(owner);
        if (ex.getMagicule() > cap) {
            ex.setMagicule(cap);
            ex.markDirty();
        }
    }

    // ── Losing the skill ──────────────────────────────────────────────────────

    /** Undoes everything the skill granted its owner and dissolves the covenant. */
    public static void forget(ManasSkillInstance instance, LivingEntity owner) {
        if (owner.level().isClientSide()) return;
        // Ends any running channel first, so its effects stop before the covenant is taken apart.
        endChannel(owner);
        undemonify(instance, owner);
        var inst = owner.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (inst != null) inst.removeModifier(TOLL_ID);
        if (owner instanceof Player player) ground(player);
        if (owner instanceof ServerPlayer sp) {
            // Possession and the covenant are dismantled only for server players, since they are
            // the only kind of owner dissolve handles.
            NemesisPossession.release(sp, null);
            dissolve(sp);
        }
    }

    /** Dissolves the departing holder's covenant and releases every member that can be found. */
    private static void dissolve(ServerPlayer owner) {
        // NemesisCovenant.dissolve supplies the removed members; members that find cannot locate
        // are skipped by the loop and get no unbind.
        for (var member : NemesisCovenant.get(owner.server).dissolve(owner.getUUID())) {
            LivingEntity entity = find(owner.server, member);
            if (entity == null) continue;
            unbind(owner.getUUID(), member, entity);
        }
    }

    /** Frees a temporary member from this owner and tells a player member it was released. */
    private static void unbind(UUID owner, NemesisCovenant.Member member, LivingEntity entity) {
        if (member.temporary) {
            var ex = existence(entity);
            // Temporary ownership is cleared only if it still names this owner, so a claim made
            // later by someone else is left in place.
            if (owner.equals(ex.getTemporaryOwner())) {
                ex.setTemporaryOwner(null);
                ex.markDirty();
            }
        }
        if (entity instanceof ServerPlayer player)
            player.sendSystemMessage(Component.translatable("trnightmare.nemesis.covenant.released")
                    .withStyle(ChatFormatting.GRAY));
    }

    // ── Covenant protection ───────────────────────────────────────────────────

    /** Owners and covenant members are immune to fear and mind control. */
    public static boolean immune(LivingEntity target, MobEffectInstance effect) {
        var fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
        var mind = TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL);
        // Effects other than fear and mind control return false here, before any skill or covenant
        // lookup is made.
        if (!effect.is(fear) && !effect.is(mind)) return false;
        return has(target) || isMember(target);
    }

    /**
     * Refuses to let an owner be tamed by anyone else, and a covenant member
     * by anyone but its owner. A tame by an owner is inspected on the next
     * tick so the target can be enlisted.
     */
    public static EventResult onForceTame(LivingEntity target, @Nullable Entity candidate) {
        if (target.level().isClientSide() || target.getServer() == null) return EventResult.pass();
        // Tame attempts on a holder are refused unless the candidate is the holder itself.
        if (candidate != target && has(target)) return EventResult.interruptFalse();
        var owner = ownerOf(target);
        if (owner != null) {
            // A member can be tamed only by its own owner; a null candidate is refused.
            return candidate != null && owner.equals(candidate.getUUID())
                    ? EventResult.pass() : EventResult.interruptFalse();
        }
        // Only tames by a player holding the skill are queued; the check runs next tick because
        // the tame has not taken effect yet.
        if (candidate instanceof ServerPlayer player && has(player))
            POST_CHECKS.add(new PostCheck(player.getUUID(), target.getUUID(), target.level().dimension()));
        return EventResult.pass();
    }

    /**
     * Tensura's naming menu. For a target blessed by this owner, evolving and
     * endowing names are priced by the configured multipliers; the named
     * target is inspected on the next tick so it can be enlisted.
     */
    public static void onNaming(LivingEntity target, @Nullable Player caller, Changeable<Double> cost,
                                Changeable<RequestNamingMenuPacket.NamingType> type) {
        // Only server-player callers who hold the skill are handled; other naming passes through
        // unchanged.
        if (!(caller instanceof ServerPlayer owner) || target.level().isClientSide() || !has(owner)) return;
        if (blessed(target, owner)) {
            // A null cost is treated as 0, so the multiplier can do no harm.
            double base = cost.get() == null ? 0.0 : cost.get();
            var kind = type.get();
            // MEDIUM is the evolving name and HIGH is the endowing one; other naming types keep
            // their cost. For example, a base of 1000 with a multiplier of 0.5 becomes 500, and a
            // negative multiplier is clamped to 0, which makes it free.
            if (kind == RequestNamingMenuPacket.NamingType.MEDIUM)
                cost.set(base * Math.max(0.0, cfg().evolveCostMultiplier));
            else if (kind == RequestNamingMenuPacket.NamingType.HIGH)
                cost.set(base * Math.max(0.0, cfg().endowCostMultiplier));
        }
        // Queued whether or not the target is blessed, so any name this owner gives can lead to
        // enlistment.
        POST_CHECKS.add(new PostCheck(owner.getUUID(), target.getUUID(), target.level().dimension()));
    }

    // ── Blessing ──────────────────────────────────────────────────────────────

    private static void bless(LivingEntity target, ServerPlayer owner) {
        var data = target.getPersistentData();
        data.putUUID(BLESSED, owner.getUUID());
        // For example, blessing at tick 1000 with 60 seconds stores 2200, and blessed then holds
        // through tick 2200.
        data.putLong(BLESSED_UNTIL, now(owner.server) + Math.max(1, cfg().blessingSeconds) * 20L);
    }

    /** Whether the target still carries this owner's unexpired blessing. */
    private static boolean blessed(LivingEntity target, ServerPlayer owner) {
        var data = target.getPersistentData();
        // hasUUID is checked before getUUID, so an entity that was never blessed just returns
        // false.
        return data.hasUUID(BLESSED) && owner.getUUID().equals(data.getUUID(BLESSED))
                && data.getLong(BLESSED_UNTIL) >= now(owner.server);
    }

    private static void clearBlessing(LivingEntity target) {
        // Both keys are removed together, so a member keeps no leftover blessing after joining.
        var data = target.getPersistentData();
        data.remove(BLESSED);
        data.remove(BLESSED_UNTIL);
    }

    // ── Eligibility ───────────────────────────────────────────────────────────

    /** Whether {@code namer} may give {@code target} a name under Tensura's naming rules. */
    public static boolean nameable(LivingEntity target, Player namer) {
        if (!target.isAlive()) return false;
        var ex = existence(target);
        // An entity that already has a name cannot be named again.
        if (ex.getName() != null) return false;
        if (target instanceof Player) {
            // Players are nameable only when their own flag allows it and the player-naming game
            // rule is on.
            return ex.isNameable()
                    && target.level().getGameRules().getBoolean(TensuraGameRules.PLAYER_NAME);
        }
        if (!target.getType().is(TensuraEntityTags.NAMEABLE)) return false;
        // A summoned entity that still has summon time left cannot be named.
        if (ex.getSummoner() != null && ex.getSummonedSecond() > 0) return false;
        // Entities that implement INameEvolution decide for themselves; others that pass the tag
        // check are nameable.
        return !(target instanceof INameEvolution evo) || evo.canBeNamed(namer);
    }

    private static boolean ownedBy(LivingEntity target, LivingEntity owner) {
        // A target with no subordinate owner yields null, which never equals the owner's UUID.
        var master = SubordinateHelper.getSubordinateOwnerUUID(target);
        return owner.getUUID().equals(master);
    }

    // ── Channelling ───────────────────────────────────────────────────────────

    /**
     * Start or carry a covenant channel; called each tick while the activation
     * key is held. The return value says whether to keep holding.
     */
    public static boolean channel(ManasSkillInstance instance, ServerPlayer owner, int held) {
        var cfg = cfg();
        // Range is at least 1 block and the hold at least 1 tick, whatever the config says.
        double range = Math.max(1.0, cfg.covenantRange);
        int need = Math.max(1, cfg.covenantHoldTicks);

        // A running channel keeps its pinned target while it stays alive,
        // in sight and slightly beyond the acquiring range.
        UUID current = CHANNELS.get(owner.getUUID());
        // held == 0 marks a fresh press; a missing entry also restarts, for example after an
        // earlier failure. endChannel clears any stale effects first.
        if (held == 0 || current == null) {
            endChannel(owner);
            // Picks whatever the owner is looking at within range; a miss gives null, which
            // problem refuses as "none".
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(owner, range, false);
            String refusal = problem(instance, owner, target);
            if (refusal != null) {
                // The refusal code becomes the end of a translation key, such as
                // covenant.fail.full.
                fail(owner, "covenant.fail." + refusal);
                return false;
            }
            // Pins the target, so later ticks follow this UUID instead of picking again.
            CHANNELS.put(owner.getUUID(), target.getUUID());
            // Effects last 10 ticks longer than the hold, so they do not fade just before
            // completion.
            NemesisFxPacket.channel(target, need + 10);
            owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.6f, 0.6f);
            return true;
        }

        var candidate = owner.serverLevel().getEntity(current);
        // Allows 2 blocks of slack beyond the acquiring range; with range 8 the limit is 10
        // blocks, compared as a squared distance of 100.
        if (!(candidate instanceof LivingEntity target) || !target.isAlive()
                || target.distanceToSqr(owner) > (range + 2.0) * (range + 2.0)
                || !owner.hasLineOfSight(target)) {
            fail(owner, "covenant.fail.broken");
            endChannel(owner);
            return false;
        }
        if (held % 10 == 0) {
            // Pitch rises from 0.6 to 1.4 as the hold fills; with need 60 and held 30 it is 0.6 +
            // 0.8 × 0.5 = 1.0.
            float pitch = 0.6f + 0.8f * (float) Math.min(1.0, held / (float) need);
            owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 0.8f, pitch);
        }
        if (held < need) return true;
        // The channel is cleared before complete runs, so the entry is gone whichever branch
        // complete takes.
        endChannel(owner);
        complete(instance, owner, target);
        return false;
    }

    public static void endChannel(LivingEntity owner) {
        // Removing the entry comes first, so the owner's channel is cleared even when the effects
        // cannot be ended.
        var pending = CHANNELS.remove(owner.getUUID());
        if (pending != null && owner.level() instanceof ServerLevel level) {
            var target = level.getEntity(pending);
            if (target != null) NemesisFxPacket.end(target);
        }
    }

    /** Why a target cannot be channelled on, or null if it can. */
    @Nullable
    private static String problem(ManasSkillInstance instance, ServerPlayer owner,
                                  @Nullable LivingEntity target) {
        if (target == null || target == owner || !target.isAlive()) return "none";
        var covenant = NemesisCovenant.get(owner.server);
        var master = covenant.owner(target.getUUID());
        // A target already in a covenant is "already" if it is this owner's and "claimed" if it
        // belongs to someone else.
        if (master != null) return master.equals(owner.getUUID()) ? "already" : "claimed";
        // A cap of 0 or less refuses every new target as full.
        if (covenant.count(owner.getUUID()) >= Math.max(0, cfg().covenantCap)) return "full";
        // Non-spectator players pass here; the invite route does its own checks.
        if (target instanceof Player player) return player.isSpectator() ? "immune" : null;
        // Existing subordinates and nameable targets skip the force-tame rules below.
        if (ownedBy(target, owner) || nameable(target, owner)) return null;
        // From here on the target can only be force-tamed.
        if (target.getType().is(Tags.EntityTypes.BOSSES)) return "boss";
        var staff = SubordinateHelper.getSubordinateOwnerUUID(target);
        if (staff != null && !staff.equals(owner.getUUID())) return "owned";
        // With owner max EP 10000 and a share of 0.5, any target with 5000 EP or more is refused.
        if (EnergyHelper.getMaxEP(target) >= EnergyHelper.getMaxEP(owner) * Math.max(0.0, cfg().forceEpShare))
            return "too_strong";
        if (tollActive(instance, owner)) return "toll";
        return null;
    }

    /** Finishes a fully held channel on its target. */
    private static void complete(ManasSkillInstance instance, ServerPlayer owner, LivingEntity target) {
        NemesisFxPacket.burst(target);
        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.35f, 1.6f);

        // An existing subordinate joins as temporary if it has a temporary owner.
        if (ownedBy(target, owner)) {
            enlist(owner, target, existence(target).getTemporaryOwner() != null);
            return;
        }
        if (target instanceof ServerPlayer player) {
            // Nameable players are blessed and offered a name; the rest are invited.
            if (nameable(player, owner)) {
                bless(player, owner);
                openNaming(owner, player);
            } else {
                invite(owner, player);
            }
            return;
        }
        if (nameable(target, owner)) {
            bless(target, owner);
            openNaming(owner, target);
            return;
        }
        force(instance, owner, target);
    }

    /** Announces the blessing and opens Tensura's naming menu when the owner may name the target. */
    private static void openNaming(ServerPlayer owner, LivingEntity target) {
        owner.displayClientMessage(
                Component.translatable("trnightmare.nemesis.covenant.blessed", target.getDisplayName())
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
        // The blessing message is sent even if Tensura then refuses to open the menu.
        if (!RequestNamingKeyPacket.canName(owner, target)) return;
        int id = target.getId();
        // The entity id goes into the menu's extra data so the client menu can find the same
        // target.
        MenuRegistry.openExtendedMenu(owner,
                new SimpleMenuProvider((wid, inv, p) -> new NamingMenu(wid, inv, p, id), Component.empty()),
                buf -> buf.writeInt(id));
    }

    /**
     * Force-tames a target as a temporary member, at the cost of a magicule
     * toll lasting {@link NemesisConfig#forcePenaltySeconds}.
     */
    private static void force(ManasSkillInstance instance, ServerPlayer owner, LivingEntity target) {
        // Checked again because the toll may have begun during the hold, after problem ran at its
        // start.
        if (tollActive(instance, owner)) {
            fail(owner, "covenant.fail.toll");
            return;
        }
        // Fires Tensura's tame event with this owner as the candidate; a false result leaves the
        // target untouched.
        if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, owner, true).isFalse()) {
            fail(owner, "covenant.fail.resisted");
            return;
        }
        var ex = existence(target);
        ex.setTemporaryOwner(owner.getUUID());
        ex.markDirty();
        // Clearing the mob's target and taming it as a subordinate make ownedBy hold for it from
        // now on.
        if (target instanceof Mob mob) SubordinateHelper.removeTarget(mob);
        if (target instanceof ISubordinate subordinate) subordinate.tame(owner);
        // The toll is applied before join and regardless of what join returns.
        applyToll(instance, owner);
        if (join(owner, target, true)) {
            // Shows the penalty in minutes to two places with trailing zeros dropped: 90 seconds
            // shows 1.5, 300 shows 5, and 100 shows 1.67.
            owner.displayClientMessage(Component.translatable("trnightmare.nemesis.covenant.forced",
                            target.getDisplayName(), BigDecimal.valueOf(Math.max(1, cfg().forcePenaltySeconds))
                                    .divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)
                                    .stripTrailingZeros().toPlainString())
                    .withStyle(ChatFormatting.DARK_RED), false);
        }
    }

    /** Players must accept; everything else joins outright. */
    public static void enlist(ServerPlayer owner, LivingEntity target, boolean temporary) {
        // Players go through invite and are not added directly.
        if (target instanceof ServerPlayer player) {
            invite(owner, player);
        } else {
            join(owner, target, temporary);
        }
    }

    public static boolean join(ServerPlayer owner, LivingEntity target, boolean temporary) {
        var covenant = NemesisCovenant.get(owner.server);
        var existing = covenant.owner(target.getUUID());
        if (existing != null) {
            // Re-enlisting a member of the same owner fails silently; only someone else's claim
            // gets a message.
            if (!existing.equals(owner.getUUID())) {
                fail(owner, "covenant.fail.claimed");
            }
            return false;
        }
        int cap = Math.max(0, cfg().covenantCap);
        if (covenant.count(owner.getUUID()) >= cap) {
            fail(owner, "covenant.fail.full");
            return false;
        }
        // A false result from the covenant store ends the join without a message.
        if (!covenant.add(owner.getUUID(), NemesisCovenant.Member.of(target, temporary))) return false;
        clearBlessing(target);
        // Applies Inspiration right away instead of waiting for the next scan.
        refresh(target);
        owner.sendSystemMessage(Component.translatable("trnightmare.nemesis.covenant.joined",
                target.getDisplayName(), covenant.count(owner.getUUID()), cap).withStyle(ChatFormatting.DARK_PURPLE));
        if (target instanceof ServerPlayer player)
            player.sendSystemMessage(Component.translatable("trnightmare.nemesis.covenant.joined.member",
                    owner.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE));
        NemesisFxPacket.burst(target);
        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.PLAYERS, 0.9f, 0.6f);
        var inst = skill(owner);
        // Each successful join gives the owner's Nemesis instance one mastery point.
        if (inst != null) inst.addMasteryPoint(owner);
        return true;
    }

    private static void invite(ServerPlayer owner, ServerPlayer invitee) {
        // An owner can never invite itself.
        if (invitee == owner) return;
        var covenant = NemesisCovenant.get(owner.server);
        if (covenant.owner(invitee.getUUID()) != null) {
            fail(owner, "covenant.fail.claimed");
            return;
        }
        if (covenant.count(owner.getUUID()) >= Math.max(0, cfg().covenantCap)) {
            fail(owner, "covenant.fail.full");
            return;
        }
        // Deadline = now + seconds × 20 ticks, at least 1 second; a later invite to the same
        // player replaces this one.
        INVITES.put(invitee.getUUID(), new Invite(owner.getUUID(),
                now(owner.server) + Math.max(1, cfg().inviteSeconds) * 20L));
        // The owner's UUID is put into both click commands, so answer can check that the reply
        // matches the stored invite.
        String cmd = owner.getUUID().toString();
        var accept = Component.translatable("trnightmare.nemesis.invite.accept")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nemesis covenant accept " + cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.nemesis.invite.accept.tip"))));
        var refuse = Component.translatable("trnightmare.nemesis.invite.deny")
                .withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nemesis covenant deny " + cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.translatable("trnightmare.nemesis.invite.deny.tip"))));
        invitee.sendSystemMessage(Component.translatable("trnightmare.nemesis.invite.ask", owner.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE).append(" ").append(accept).append(" ").append(refuse));
        owner.displayClientMessage(Component.translatable("trnightmare.nemesis.invite.sent", invitee.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    /** Answers an invite from {@code owner}; false when it is missing, expired or could not be joined. */
    public static boolean answer(ServerPlayer invitee, UUID owner, boolean accept) {
        var invite = INVITES.get(invitee.getUUID());
        // A missing, mismatched or expired invite gets the same expired message, but only an
        // expired entry is deleted; a live invite from another owner stays.
        if (invite == null || !invite.owner.equals(owner) || invite.until < now(invitee.server)) {
            if (invite != null && invite.until < now(invitee.server)) INVITES.remove(invitee.getUUID());
            invitee.displayClientMessage(Component.translatable("trnightmare.nemesis.invite.expired")
                    .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        // Removed before any joining, so each invite can be answered only once.
        INVITES.remove(invitee.getUUID());
        var asker = invitee.server.getPlayerList().getPlayer(owner);
        if (!accept) {
            invitee.displayClientMessage(Component.translatable("trnightmare.nemesis.invite.declined")
                    .withStyle(ChatFormatting.GRAY), false);
            if (asker != null) asker.displayClientMessage(Component.translatable(
                            "trnightmare.nemesis.invite.declined.owner", invitee.getDisplayName())
                    .withStyle(ChatFormatting.GRAY), false);
            return true;
        }
        // Accepting needs the inviting owner to be online and still holding the skill.
        if (asker == null || !has(asker)) {
            invitee.displayClientMessage(Component.translatable("trnightmare.nemesis.invite.expired")
                    .withStyle(ChatFormatting.GRAY), false);
            return false;
        }
        // join checks the cap and any claim again, since these may have changed since the invite
        // was sent.
        return join(asker, invitee, false);
    }

    // ── Member upkeep ─────────────────────────────────────────────────────────

    /**
     * Keeps a member's Inspiration at the configured amplifier, re-applying it
     * before it runs out; a stronger Inspiration is left alone.
     */
    private static void refresh(LivingEntity member) {
        var cfg = cfg();
        int desired = Math.max(0, cfg.inspirationAmplifier);
        // The effect lasts three scan intervals and is renewed once less than two remain.
        int horizon = Math.max(1, cfg.memberScanTicks);
        var inspiration = TensuraMobEffects.getReference(TensuraMobEffects.INSPIRATION);
        var current = member.getEffect(inspiration);
        // A higher amplifier from elsewhere is left alone rather than replaced by a weaker one.
        if (current != null && current.getAmplifier() > desired) return;
        if (current == null || current.getAmplifier() < desired
                || (!current.isInfiniteDuration() && current.getDuration() < horizon * 2)) {
            member.addEffect(new MobEffectInstance(inspiration, horizon * 3 + 20,
                    desired, false, false, true));
        }
    }

    /**
     * Finds a member's entity: players by UUID, everything else in its
     * recorded dimension first and then in every other level.
     */
    @Nullable
    public static LivingEntity find(MinecraftServer server, NemesisCovenant.Member member) {
        // Players are looked up only in the player list, so an offline player member resolves to
        // null.
        if (member.player) return server.getPlayerList().getPlayer(member.id);
        var home = level(server, member.dimension);
        // The recorded dimension is searched first; the loop below skips it so it is not searched
        // twice.
        if (home != null && home.getEntity(member.id) instanceof LivingEntity found)
            return found;
        for (var level : server.getAllLevels()) {
            if (level == home) continue;
            if (level.getEntity(member.id) instanceof LivingEntity found) return found;
        }
        return null;
    }

    @Nullable
    private static ServerLevel level(MinecraftServer server, String dimension) {
        // A dimension string that cannot be parsed, or names no loaded level, gives null.
        var id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    public static void tick(MinecraftServer server) {
        if (!POST_CHECKS.isEmpty()) {
            // Iterates over a snapshot and empties the queue first, so anything queued while the
            // checks run waits for the next tick.
            var checks = List.copyOf(POST_CHECKS);
            POST_CHECKS.clear();
            for (var check : checks) postCheck(server, check);
        }
        if (!PENDING.isEmpty()) tickPending(server);
        // Expired invites are purged once a second, not on every tick.
        if (server.getTickCount() % 20 == 0 && !INVITES.isEmpty()) {
            long now = now(server);
            INVITES.values().removeIf(invite -> invite.until < now);
        }
        // Member upkeep runs every memberScanTicks ticks, at least 1; for example 100 means every
        // fifth second at 20 ticks a second.
        if (server.getTickCount() % Math.max(1, cfg().memberScanTicks) == 0) scan(server);
    }

    /** Enlists a target that ended up as the owner's subordinate once the tame has settled. */
    private static void postCheck(MinecraftServer server, PostCheck check) {
        var level = server.getLevel(check.level);
        var owner = server.getPlayerList().getPlayer(check.owner);
        // The check is dropped if the owner logged out, lost the skill, or the level is gone.
        if (level == null || owner == null || !has(owner)) return;
        if (!(level.getEntity(check.target) instanceof LivingEntity target) || !target.isAlive()) return;
        if (NemesisCovenant.get(server).owner(target.getUUID()) != null) return; // already in a covenant
        // A target that has a temporary owner, as after a force-tame, joins as a temporary member.
        if (ownedBy(target, owner)) enlist(owner, target, existence(target).getTemporaryOwner() != null);
    }

    private static void scan(MinecraftServer server) {
        var covenant = NemesisCovenant.get(server);
        for (var sp : server.getPlayerList().getPlayers()) {
            // Owners with no members, or who no longer hold the skill, are skipped; their members
            // get no Inspiration.
            if (covenant.count(sp.getUUID()) <= 0 || !has(sp)) continue;
            for (var member : covenant.members(sp.getUUID())) {
                var body = find(server, member);
                if (body == null || !body.isAlive()) continue;
                refresh(body);
                // track updates the member's recorded dimension and position, which later summons
                // rely on.
                covenant.track(member, body);
            }
        }
    }

    // ── Member entry hooks ────────────────────────────────────────────────────

    /** Records where a loading member is. */
    public static void onJoin(LivingEntity entity) {
        var server = entity.getServer();
        if (server == null) return;
        var covenant = NemesisCovenant.get(server);
        var member = covenant.member(entity.getUUID());
        // Entities that are not members are ignored.
        if (member != null) covenant.track(member, entity);
    }

    /**
     * Handle a non-player member leaving its level: follow it when it is only
     * unloaded or moved, but drop it from the covenant when it is destroyed.
     */
    public static void onLeave(LivingEntity entity) {
        var server = entity.getServer();
        // Player members are not handled here, so logging out does not remove them.
        if (server == null || entity instanceof Player) return;
        var covenant = NemesisCovenant.get(server);
        var member = covenant.member(entity.getUUID());
        if (member == null) return;
        var reason = entity.getRemovalReason();
        // A removal that does not destroy the entity, such as unloading or moving dimension, only
        // updates the recorded location.
        if (reason == null || !reason.shouldDestroy()) {
            covenant.track(member, entity);
            return;
        }
        UUID owner = covenant.owner(entity.getUUID());
        if (owner == null) return;
        covenant.remove(owner, entity.getUUID());
        var op = server.getPlayerList().getPlayer(owner);
        // KILLED is reported as fallen; any other destroying removal is reported as vanished.
        if (op != null) op.sendSystemMessage(Component.translatable(
                        reason == Entity.RemovalReason.KILLED
                                ? "trnightmare.nemesis.covenant.fallen" : "trnightmare.nemesis.covenant.vanished",
                        member.name).withStyle(ChatFormatting.GRAY));
    }

    public static void logout(ServerPlayer player) {
        // Clears the player's own channel and any invite addressed to them; invites they sent to
        // others stay until they expire.
        endChannel(player);
        INVITES.remove(player.getUUID());
        NemesisPossession.release(player, null);
    }

    // ── Summon ────────────────────────────────────────────────────────────────

    public static void toggleSummonAll(ManasSkillInstance instance, ServerPlayer owner) {
        var tag = instance.getOrCreateTag();
        // A missing key reads as false, so the first toggle switches to summon-all.
        boolean on = !tag.getBoolean(TAG_SUMMON_ALL);
        tag.putBoolean(TAG_SUMMON_ALL, on);
        instance.markDirty();
        owner.displayClientMessage(Component.translatable(on
                        ? "trnightmare.nemesis.summon.mode.all" : "trnightmare.nemesis.summon.mode.pick")
                .withStyle(ChatFormatting.DARK_PURPLE), true);
    }

    public static boolean summonAll(ManasSkillInstance instance) {
        var tag = instance.getTag();
        return tag != null && tag.getBoolean(TAG_SUMMON_ALL);
    }

    public static void summon(ManasSkillInstance instance, ServerPlayer owner, int subSlot, @Nullable UUID only) {
        // An active cooldown stops the summon unless the instance may ignore it.
        if (instance.onCoolDown(subSlot) && !instance.canIgnoreCoolDown(owner, subSlot)) {
            fail(owner, "summon.cooldown");
            return;
        }
        var cfg = cfg();
        var covenant = NemesisCovenant.get(owner.server);
        List<NemesisCovenant.Member> chosen;
        if (only == null) {
            chosen = covenant.members(owner.getUUID());
        } else {
            var single = covenant.member(owner.getUUID(), only);
            // A single member UUID that is not in this owner's covenant gives an empty list and
            // the "missing" message.
            chosen = single == null ? List.of() : List.of(single);
        }
        if (chosen.isEmpty()) {
            fail(owner, only == null ? "summon.none" : "summon.missing");
            return;
        }
        // The cost is a share of max magicule; it is refunded if nobody can come.
        double share = Math.max(0.0, only == null ? cfg.summonAllMagiculeShare : cfg.summonMagiculeShare);
        // With max magicule 10000 and a share of 0.1 the cost is 1000; negative shares count as 0.
        double cost = EnergyHelper.getMaxMagicule(owner) * share;
        // Returns with no message of its own when isOutOfEnergy reports true.
        if (EnergyHelper.isOutOfEnergy(owner, 0.0, cost)) return;
        int arrived = 0;
        int pending = 0;
        int spot = 0;
        int lastMiss = 0;
        for (var member : chosen) {
            // The slot advances for every member, including failures; only a single summon gives
            // its cost as the refund for a later delayed failure.
            int result = bring(owner, member, spot++, only == null ? 0.0 : cost);
            if (result == DONE) arrived++;
            else if (result == WAITING) pending++;
            else lastMiss = result;
        }
        // Refunds the whole cost when no member arrived or is on the way; the last failure code
        // picks the message, and LOST takes the default branch.
        if (arrived + pending == 0) {
            refund(owner, cost);
            fail(owner, switch (lastMiss) {
                case OFFLINE -> "summon.offline";
                case BLOCKED -> "summon.blocked";
                default -> "summon.lost";
            });
            return;
        }
        // The cooldown and mastery point are applied only when at least one member arrived or is
        // pending.
        instance.setCoolDown(Math.max(0, only == null ? cfg.summonAllCooldownSeconds : cfg.summonCooldownSeconds), subSlot);
        instance.addMasteryPoint(owner);
        if (only == null) {
            owner.displayClientMessage(Component.translatable("trnightmare.nemesis.summon.all", arrived, pending)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        } else if (arrived > 0) {
            // With one member, the message says it arrived or that it is still loading.
            owner.displayClientMessage(Component.translatable("trnightmare.nemesis.summon.done", chosen.get(0).name)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        } else {
            owner.displayClientMessage(Component.translatable("trnightmare.nemesis.summon.waiting", chosen.get(0).name)
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }
    }

    /**
     * Bring one member to the owner.
     * @return 0 arrived, 1 streaming in, otherwise why it could not be done.
     */
    private static int bring(ServerPlayer owner, NemesisCovenant.Member member, int spot, double refund) {
        var server = owner.server;
        // Players are never loaded by chunk tickets; an offline player is reported as OFFLINE.
        if (member.player) {
            var target = server.getPlayerList().getPlayer(member.id);
            if (target == null) return OFFLINE;
            return arrive(owner, target, spot) ? DONE : BLOCKED;
        }
        var body = find(server, member);
        if (body != null) return arrive(owner, body, spot) ? DONE : BLOCKED;

        // Out of reach: load its last known chunk and wait for it to stream in.
        for (var waiting : PENDING) if (waiting.member.equals(member.id)) return WAITING;
        var level = level(server, member.dimension);
        if (level == null) return LOST;
        // Loads the chunk at the member's last recorded position, as kept up to date by track.
        var chunk = new ChunkPos(BlockPos.containing(member.x, member.y, member.z));
        // Adds a region ticket of radius 2 around that chunk; each of the three removal paths in
        // tickPending takes it away again.
        level.getChunkSource().addRegionTicket(SUMMON_TICKET, chunk, 2, chunk);
        PENDING.add(new PendingSummon(owner.getUUID(), member.id, level.dimension(), chunk, spot,
                refund, Math.max(20, cfg().summonLoadTimeoutTicks)));
        return WAITING;
    }

    private static void tickPending(MinecraftServer server) {
        for (var it = PENDING.iterator(); it.hasNext(); ) {
            var pending = it.next();
            var level = server.getLevel(pending.level);
            var owner = server.getPlayerList().getPlayer(pending.owner);
            // If the level is gone, or the owner left or lost the skill, the entry is dropped with
            // no refund or message.
            if (level == null || owner == null || !has(owner)) {
                if (level != null) level.getChunkSource().removeRegionTicket(SUMMON_TICKET, pending.chunk, 2, pending.chunk);
                it.remove();
                continue;
            }
            var body = level.getEntity(pending.member);
            if (body instanceof LivingEntity target) {
                boolean ok = arrive(owner, target, pending.index);
                // The ticket is released whether or not the teleport succeeds.
                level.getChunkSource().removeRegionTicket(SUMMON_TICKET, pending.chunk, 2, pending.chunk);
                it.remove();
                if (ok) {
                    owner.displayClientMessage(Component.translatable("trnightmare.nemesis.summon.done",
                            target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), true);
                } else {
                    refund(owner, pending.refund);
                    fail(owner, "summon.blocked");
                }
            } else if (--pending.ticks <= 0) {
                level.getChunkSource().removeRegionTicket(SUMMON_TICKET, pending.chunk, 2, pending.chunk);
                it.remove();
                refund(owner, pending.refund);
                fail(owner, "summon.lost");
            }
        }
    }

    /** @return whether the member arrived. */
    private static boolean arrive(ServerPlayer owner, LivingEntity body, int spot) {
        // A dead body, or the owner itself, is never moved.
        if (!body.isAlive() || body == owner) return false;
        var to = owner.serverLevel();
        if (SkillUtils.shouldCancelTeleportation(body)
                || (body.level() != to && SkillUtils.shouldCancelDimensionTravel(body))) return false;

        var at = spot(owner, body, spot);
        // Slot 0 sits directly in front of the owner, and adding 180 degrees turns the member back
        // to face the owner.
        float face = owner.getYRot() + 180.0f;
        body.stopRiding();
        // Mounts are left behind; only non-players lose their passengers.
        if (!(body instanceof Player)) body.ejectPassengers();

        // Server players use their own teleport, which handles dimension changes.
        if (body instanceof ServerPlayer sp)
            sp.teleportTo(to, at.x, at.y, at.z, face, 0f);
        else if (body.level() == to) {
            body.teleportTo(at.x, at.y, at.z);
            body.setYRot(face);
            body.setYHeadRot(face);
        } else if (!body.teleportTo(to, at.x, at.y, at.z, Set.of(), face, 0f)) {
            return false;
        }
        // The body is looked up again by UUID in the target level, because a change of dimension
        // can give the entity a new object.
        var landed = to.getEntity(body.getUUID());
        if (landed == null) return false;
        landed.resetFallDistance();
        // Stopping navigation keeps a mob from walking straight back toward its old path.
        if (landed instanceof Mob mob) mob.getNavigation().stop();
        NemesisFxPacket.burst(landed);
        to.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 0.5f);
        return true;
    }

    /** Fan members out on a ring around the owner rather than stacking them. */
    private static Vec3 spot(ServerPlayer owner, LivingEntity body, int spot) {
        // Slots are 36 degrees apart, so ten fill the circle and slot 10 lands on slot 0.
        double angle = Math.toRadians(owner.getYRot() + 90.0 + spot * 36.0);
        // For a body 0.6 wide the radius is 1.6 + 0.3 = 1.9 blocks.
        double radius = 1.6 + body.getBbWidth() * 0.5;
        var ring = owner.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        var box = body.getDimensions(body.getPose()).makeBoundingBox(ring);
        // If the body would collide at its ring spot, it is put on the owner's own position
        // instead.
        return owner.serverLevel().noCollision(body, box) ? ring : owner.position();
    }

    private static void refund(LivingEntity owner, double amount) {
        // Zero or negative amounts do nothing; a refund never lifts magicule above the current
        // max.
        if (amount <= 0) return;
        var ex = existence(owner);
        ex.setMagicule(Math.min(EnergyHelper.getMaxMagicule(owner), ex.getMagicule() + amount));
        ex.markDirty();
    }

    // ── Bestowal ──────────────────────────────────────────────────────────────

    /** Only common, extra and resistance skills the owner holds permanently can be bestowed. */
    public static boolean bestowable(@Nullable ManasSkillInstance instance) {
        // Negative mastery and temporary instances are never bestowable.
        if (instance == null || instance.getMastery() < 0 || instance.isTemporarySkill()) return false;
        // Only skills of Tensura's Skill class have a type to check; any other skill is refused.
        if (!(instance.getSkill() instanceof Skill trSkill)) return false;
        var type = trSkill.getType();
        return type == Skill.SkillType.COMMON || type == Skill.SkillType.EXTRA
                || type == Skill.SkillType.RESISTANCE;
    }

    public static double bestowCost(ManasSkillInstance instance) {
        var cfg = cfg();
        // Base learn cost scaled by the configured share, never below the configured minimum.
        double base = instance.getSkill() instanceof TensuraSkill trSkill
                ? trSkill.getAcquiringMagiculeCost(instance) : 0;
        return Math.max(Math.max(0, cfg.bestowMinCost), base * Math.max(0, cfg.bestowCostShare));
    }

    private static void bestow(ServerPlayer owner, UUID memberId, String skillId) {
        var covenant = NemesisCovenant.get(owner.server);
        var member = covenant.member(owner.getUUID(), memberId);
        if (member == null) {
            fail(owner, "bestow.missing");
            return;
        }
        // Each member's bestowed list counts toward a cap; a cap of 0 or less refuses every
        // bestowal.
        if (member.bestowed.size() >= Math.max(0, cfg().bestowMaxPerMember)) {
            fail(owner, "bestow.full");
            return;
        }
        var rs = ResourceLocation.tryParse(skillId);
        var skill = rs == null ? null : SkillAPI.getSkillRegistry().get(rs);
        // The skill must be in the owner's own skill storage; one the owner does not hold gives
        // null and "invalid".
        var instance = skill == null ? null
                : SkillAPI.getSkillsFrom(owner).getSkill(skill).orElse(null);
        if (skill == null || !bestowable(instance)) {
            fail(owner, "bestow.invalid");
            return;
        }
        var target = find(owner.server, member);
        if (target == null || !target.isAlive()) {
            fail(owner, "bestow.unreachable");
            return;
        }
        // A target that already has the skill permanently is refused before any magicule is spent.
        if (SkillUtils.hasSkillPermanently(target, skill)) {
            fail(owner, "bestow.known");
            return;
        }
        double cost = bestowCost(instance);
        // Returns with no message of its own when isOutOfEnergy reports true.
        if (EnergyHelper.isOutOfEnergy(owner, 0.0, cost)) return;
        // If learning fails, the cost is refunded and the skill is reported as known.
        if (!SkillHelper.learnSkill(target, skill)) {
            refund(owner, cost);
            fail(owner, "bestow.known");
            return;
        }
        // Records the bestowal and marks the covenant dirty so the entry is saved with it.
        member.bestowed.add(skill.getRegistryName().toString());
        covenant.setDirty();
        owner.displayClientMessage(Component.translatable("trnightmare.nemesis.bestow.done",
                        skill.getName(), target.getDisplayName())
                .withStyle(ChatFormatting.DARK_PURPLE), true);
        owner.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 0.6f);
        NemesisFxPacket.burst(target);
        var inst = skill(owner);
        if (inst != null) inst.addMasteryPoint(owner);
    }

    private static void reject(ServerPlayer owner, UUID memberId) {
        var covenant = NemesisCovenant.get(owner.server);
        // remove gives the removed member, or null if the UUID was not in this owner's covenant.
        var member = covenant.remove(owner.getUUID(), memberId);
        if (member == null) {
            fail(owner, "bestow.missing");
            return;
        }
        var body = find(owner.server, member);
        // A member that cannot be found is still removed but is not unbound.
        if (body != null) {
            unbind(owner.getUUID(), member, body);
        }
        owner.displayClientMessage(Component.translatable("trnightmare.nemesis.covenant.rejected", member.name)
                .withStyle(ChatFormatting.GRAY), true);
    }

    // ── Menu dispatch ─────────────────────────────────────────────────────────

    /** Runs a covenant menu action (0 summon, 1 reject, 2 bestow) on a member. */
    public static void action(ServerPlayer owner, int action, UUID member, String skill) {
        // Actions from an owner who no longer holds the skill are ignored.
        var instance = skill(owner);
        if (instance == null) return;
        switch (action) {
            // A single summon uses sub-slot 1 for its cooldown and sends no fresh snapshot.
            case 0 -> summon(instance, owner, 1, member);
            case 1 -> {
                // After rejecting or bestowing, a new snapshot is sent so the client sees the
                // change.
                reject(owner, member);
                openMenu(owner, 0);
            }
            case 2 -> {
                bestow(owner, member, skill);
                openMenu(owner, 0);
            }
            // Unknown action codes just refresh the menu.
            default -> openMenu(owner, 0);
        }
    }

    /** Send the lightweight covenant/bestowal management snapshot to the client. */
    public static void openMenu(ServerPlayer owner, int view) {
        var instance = skill(owner);
        if (instance == null) return;
        var cfg = cfg();
        var covenant = NemesisCovenant.get(owner.server);
        var members = new ArrayList<NemesisCovenantSnapshotPacket.MemberView>();
        for (var member : covenant.members(owner.getUUID())) {
            var body = find(owner.server, member);
            if (body != null) covenant.track(member, body); // keep dimension fresh
            // body != null tells the client whether the member could be found right now.
            members.add(new NemesisCovenantSnapshotPacket.MemberView(member.id, member.name, member.player,
                    member.temporary, member.dimension, body != null, List.copyOf(member.bestowed)));
        }
        var skills = new ArrayList<NemesisCovenantSnapshotPacket.SkillView>();
        for (var other : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            if (!bestowable(other)) continue;
            skills.add(new NemesisCovenantSnapshotPacket.SkillView(
                    other.getSkill().getRegistryName().toString(), bestowCost(other)));
        }
        // Sorting by skill id gives the client a stable order.
        skills.sort(Comparator.comparing(NemesisCovenantSnapshotPacket.SkillView::id));
        // Sends the caps clamped at 0, the owner's current magicule and the summon mode along with
        // the lists.
        NightmareNetwork.sendTo(new NemesisCovenantSnapshotPacket(view,
                Math.max(0, cfg.covenantCap), Math.max(0, cfg.bestowMaxPerMember),
                existence(owner).getMagicule(), summonAll(instance),
                List.copyOf(members), List.copyOf(skills)), owner);
    }

    public static void fail(LivingEntity owner, String key) {
        // Only players get the message; the key gets the trnightmare.nemesis prefix and is shown
        // in red above the hotbar.
        if (owner instanceof Player player)
            player.displayClientMessage(Component.translatable("trnightmare.nemesis." + key).withStyle(ChatFormatting.RED), true);
    }
}
