/*
 * Keeps a register of demon subordinates for a holder of the Solomon ultimate skill, stored
 * entirely as NBT under a root compound in that skill instance's tag, with a member list and a
 * pending-cleanup list. Client actions arrive through handle, which finds the member by its UUID
 * string, runs one of store, summon, rank, teach or forget, marks the instance dirty and replies
 * with a full snapshot packet built by send. Ranking records each skill it actually grants, so
 * strip and revoke can take back exactly those. When the member's entity is not loaded, its grants
 * are queued as pending entries, which processPending (called from tick and releaseAll) applies
 * once the entity is found. Stored members are removed from the world and kept as a saved entity
 * snapshot until summon or releaseAll spawns them near the lord.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.solomon;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SolomonSkill;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.play2client.KeyOfDemonsSnapshotPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SoulSkillGrants;

import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Key of Demons (Goetia): Solomon's register of demon subordinates. Members can be stored out of the world as an
 * NBT snapshot, summoned back, given a Goetic rank that bestows skills, and taught Solomon's spells. All member data
 * lives in the Solomon instance's {@link ManasSkillInstance#getOrCreateTag() tag}.
 */
public final class KeyOfDemons {
    /**
     * Action codes passed to handle; ACTION_OPEN is handled before any member lookup, and the rest
     * each select one member operation.
     */
    public static final int ACTION_OPEN = 0;
    public static final int ACTION_STORE = 1;
    public static final int ACTION_SUMMON = 2;
    public static final int ACTION_RANK = 3;
    public static final int ACTION_TEACH = 4;
    public static final int ACTION_FORGET = 5;
    /**
     * Per-member state written as "state" in the snapshot: stored members are STATE_STORED, and
     * the others are PRESENT when a living entity with their UUID is loaded and ABSENT otherwise.
     */
    public static final int STATE_PRESENT = 0;
    public static final int STATE_STORED = 1;
    public static final int STATE_ABSENT = 2;
    /**
     * Keys inside the Solomon instance tag: TAG_ROOT holds a compound with the TAG_MEMBERS and
     * TAG_PENDING lists, and root creates it on demand.
     */
    private static final String TAG_ROOT = "Goetia";
    private static final String TAG_MEMBERS = "Members";
    private static final String TAG_PENDING = "Pending";
    /**
     * MARKER is a compound in an entity's persistent data naming the lord and the rank;
     * MARKER_CANCEL holds a game-time deadline for the Earl's cancel cooldown.
     */
    private static final String MARKER = "trnightmare_goetia";
    private static final String MARKER_CANCEL = "trnightmare_goetia_cancel";
    /**
     * Prefixes put before a notice argument, e.g. KEY_ARG plus a rank's language key, so that
     * argument can be told apart from a plain name.
     */
    public static final String KEY_ARG = "#key:";
    public static final String SKILL_ARG = "#skill:";

    private KeyOfDemons() {}

    /** The entity's usable Solomon instance, or null. */
    @Nullable
    public static ManasSkillInstance solomonOf(LivingEntity entity) {
        // Instances with negative mastery count as unusable, so callers get null and handle then
        // does nothing at all.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.SOLOMON.get())
            .filter(s -> s.getMastery() >= 0).orElse(null);
    }

    // ------------------------------------------------------------------ packet handling (server)

    public static void open(ServerPlayer player, ManasSkillInstance solomon) {
        // Scanning first means the menu opens on a register that already includes newly eligible
        // subordinates and has dropped former ones.
        scan(player, solomon);
        solomon.markDirty();
        // openScreen is true only here; handle's replies refresh the data without asking the
        // client to open the screen again.
        send(player, solomon, true, null);
        // spatial storage sound as the menu opens
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 0.7F);
    }

    public static void handle(ServerPlayer player, int action, String memberId, String arg) {
        ManasSkillInstance solomon = solomonOf(player);
        if (solomon == null) return;
        // The open action re-scans but needs no member and carries no notice, so it returns before
        // the member lookup.
        if (action == ACTION_OPEN) { scan(player, solomon); solomon.markDirty(); send(player, solomon, false, null); return; }
        // An id that matches no member yields the missing notice instead of running any action.
        CompoundTag member = member(solomon, memberId);
        Notice notice = member == null ? new Notice("trnightmare.solomon.key.missing", false) : switch (action) {
            case ACTION_STORE -> store(player, solomon, member);
            case ACTION_SUMMON -> summon(player, solomon, member);
            case ACTION_RANK -> rank(player, solomon, member, GoeticRank.byId(arg));
            case ACTION_TEACH -> teach(player, member, arg);
            case ACTION_FORGET -> forget(player, solomon, member);
            // Some actions return null when nothing changed (e.g. storing an already stored
            // member); the snapshot is then sent without a notice.
            default -> null /* ACTION_OPEN handled above */;
        };
        // Dirty marking and the snapshot follow every action, failed ones included, so the client
        // always gets the current register.
        solomon.markDirty();
        send(player, solomon, false, notice);
    }

    // ------------------------------------------------------------------ ticking (server)

    /** Applies pending cleanups and re-asserts the rank marker of every loaded ranked member. */
    public static void tick(ManasSkillInstance solomon, LivingEntity lord) {
        // Pending cleanups run first, so a member whose old grants are queued has them revoked
        // before its marker is re-asserted below.
        processPending(solomon, lord);
        for (Tag tag : members(solomon)) {
            CompoundTag member = (CompoundTag) tag;
            GoeticRank rank = GoeticRank.byId(member.getString("Rank"));
            // Unranked and stored members are skipped; byId gives null for an empty or unknown
            // rank string.
            if (rank == null || member.contains("Stored")) continue;
            LivingEntity entity = findLoaded(lord, uuidOf(member));
            if (entity == null || !entity.isAlive()) continue;
            // The marker is rewritten only when it is missing or names another rank, so an
            // unchanged entity costs just a read.
            if (rankOf(entity) != rank) mark(entity, lord.getUUID(), rank);
            // Dukes keep all their magic mastered
            if (rank == GoeticRank.DUKE) SolomonSkill.masterAllMagic(entity);
        }
    }

    /**
     * Releases every stored member at the lord's position, revokes the grants of every loaded member and clears the
     * whole register.
     */
    public static void releaseAll(ManasSkillInstance solomon, LivingEntity lord) {
        // Stored snapshots can only be spawned into a server level; on the client side nothing is
        // released or cleared.
        if (!(lord.level() instanceof ServerLevel level)) return;
        processPending(solomon, lord);
        for (Tag tag : members(solomon)) {
            CompoundTag member = (CompoundTag) tag;
            // Each stored member gets its own summonPosition search around the lord; that search
            // looks only at blocks, so several members can land on the same spot.
            if (member.contains("Stored")) spawnStored(level, member, summonPosition(level, lord.blockPosition()));
            LivingEntity entity = findLoaded(lord, uuidOf(member));
            // Only loaded members have their grants revoked here; unloaded ones are not queued,
            // and the pending list itself is deleted with the root below.
            if (entity != null) revoke(lord.getUUID(), entity, member.getList("Granted", 8));
        }
        // Removing the root drops members, ranks and pending entries at once; root recreates an
        // empty structure on its next use.
        solomon.getOrCreateTag().remove(TAG_ROOT);
        solomon.markDirty();
    }

    @Nullable
    public static GoeticRank rankOf(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // An entity without the marker, or whose marker holds an unknown rank string, has no rank.
        if (!tag.contains(MARKER, 10)) return null;
        return GoeticRank.byId(tag.getCompound(MARKER).getString("Rank"));
    }

    /**
     * The Earl cancels the ability behind an incoming ability hit, once per cooldown. Returns whether to negate the
     * hit.
     */
    public static boolean earlCancel(LivingEntity earl, DamageSource source) {
        // Only hits from a Tensura damage source with an attacking entity and a known ability
        // instance can be cancelled; every other hit returns false and goes through.
        if (!(source instanceof TensuraDamageSource tensura) || source.getEntity() == null) return false;
        ManasSkillInstance used = tensura.tensura$getAbilityInstance();
        if (used == null || used.getSkill() == null) return false;
        var cfg = SolomonSkill.cfg();
        // getLong returns 0 for a missing key, so the first cancel is never blocked; after that,
        // the stored deadline gates it.
        long now = earl.level().getGameTime();
        CompoundTag tag = earl.getPersistentData();
        if (now < tag.getLong(MARKER_CANCEL)) return false;
        SolomonSkill.cancelAbility(used, cfg.magicCancelDuration);
        // The configured cooldown is multiplied by 20 to turn seconds into game ticks: a cooldown
        // of 30 sets the deadline 600 ticks ahead.
        tag.putLong(MARKER_CANCEL, now + cfg.earlMagicCancelCooldown * 20L);
        earl.level().playSound(null, earl.getX(), earl.getY(), earl.getZ(),
            TensuraSoundEvents.DEBUFF_DEACTIVATE.get(), SoundSource.PLAYERS, 1.0F, 0.8F);
        // Whether the hit itself is negated is a separate config switch; the ability is cancelled
        // and the cooldown started in either case.
        return cfg.magicCancelNegatesHit;
    }

    /** Only daemons (and the configured demon types/races) can join the key. */
    public static boolean isDaemonOrDemon(LivingEntity entity) {
        var cfg = SolomonSkill.cfg();
        // Three checks run in order: the daemon entity tag, the configured entity type ids, then
        // the entity's race, by its tag or by the configured race ids.
        if (entity.getType().is(TensuraEntityTags.DAEMONS)) return true;
        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (cfg.demonEntities.contains(typeKey.toString())) return true;
        // Any runtime failure in the race lookup counts as not a demon, so one odd entity cannot
        // break a scan.
        try {
            return RaceAPI.getRaceFrom(entity).getRace()
                .map(r -> r.is(TensuraRaceTags.DAEMON) || (r.getRaceId() != null
                    && cfg.demonRaces.contains(r.getRaceId().toString())))
                .orElse(false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Nullable
    public static LivingEntity findLoaded(LivingEntity reference, @Nullable UUID id) {
        var server = reference.getServer();
        // A reference without a server (client side) or a missing id yields null.
        if (server == null || id == null) return null;
        // Online players are found directly by UUID; otherwise each loaded level is searched in
        // turn, and the first living match is returned.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            // An entity with this UUID that is not a LivingEntity is skipped, so the result can be
            // null even when something with that id is loaded.
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    // ------------------------------------------------------------------ pending cleanup

    static void addPending(ManasSkillInstance solomon, UUID id, @Nullable ListTag granted, boolean wasSealTarget) {
        // A pending entry records whose grants to revoke once that entity is loaded, and whether
        // it should also be unsealed.
        CompoundTag entry = new CompoundTag();
        entry.putUUID("Id", id);
        // The granted list is copied, so later edits to the member's own list leave the queued
        // entry unchanged; an empty list is left out.
        if (granted != null && !granted.isEmpty()) entry.put("Granted", granted.copy());
        entry.putBoolean("Seal", wasSealTarget);
        // root makes sure the pending list exists in the tag, so the list returned here is the
        // stored one and the append persists.
        root(solomon).getList(TAG_PENDING, 10).add(entry);
        solomon.markDirty();
    }

    private static void processPending(ManasSkillInstance solomon, LivingEntity lord) {
        ListTag pending = root(solomon).getList(TAG_PENDING, 10);
        // Walking backwards lets entries be removed without shifting the ones not yet visited.
        for (int i = pending.size() - 1; i >= 0; i--) {
            CompoundTag entry = pending.getCompound(i);
            // an entry without an id matches nothing -> just drop it
            LivingEntity entity = entry.hasUUID("Id") ? findLoaded(lord, entry.getUUID("Id")) : null;
            // Entries whose entity is still not loaded stay queued for a later call; only entries
            // without an id and entries already processed are removed.
            if (!entry.hasUUID("Id") || entity != null) {
                if (entity != null) cleanup(solomon, lord, entry, entity);
                pending.remove(i);                                  // clean -> drop
                solomon.markDirty();
            }
        }
    }

    /**
     * Unlike processPending, this handles only entries for one entity that is already loaded, and
     * it leaves marking the instance dirty to handle.
     */
    private static void flushPending(ManasSkillInstance solomon, LivingEntity lord, LivingEntity entity) {
        ListTag pending = root(solomon).getList(TAG_PENDING, 10);
        for (int i = pending.size() - 1; i >= 0; i--) {
            CompoundTag entry = pending.getCompound(i);
            // Several entries can exist for one entity, one for each strip while it was unloaded;
            // all of them are applied.
            if (entry.hasUUID("Id") && entry.getUUID("Id").equals(entity.getUUID())) {
                cleanup(solomon, lord, entry, entity);
                pending.remove(i);
            }
        }
    }

    private static void cleanup(ManasSkillInstance solomon, LivingEntity lord, CompoundTag entry, LivingEntity entity) {
        // Only the skills listed in the entry are taken back, and the rank marker only if it names
        // this lord.
        revoke(lord.getUUID(), entity, entry.getList("Granted", 8));
        // don't unseal the target that is currently sealed
        if (entry.getBoolean("Seal") && !entity.getUUID().equals(GoeticSeal.sealedTarget(solomon))) {
            GoeticSeal.unseal(lord.getUUID(), entity);
        }
    }

    // ------------------------------------------------------------------ scan

    private static void scan(ServerPlayer lord, ManasSkillInstance solomon) {
        // ids holds the id of every existing member, so an entity already in the register is never
        // added twice.
        ListTag members = members(solomon);
        Set<String> ids = new HashSet<>();
        for (Tag t : members) ids.add(((CompoundTag) t).getString("Id"));

        // The area search leaves out players, who are gathered server-wide below, so no entity
        // shows up in both.
        List<LivingEntity> alive = new ArrayList<>(lord.serverLevel().getEntitiesOfClass(LivingEntity.class,
            lord.getBoundingBox().inflate(SolomonSkill.cfg().keyScanRadius),
            e -> e != lord && e.isAlive() && !(e instanceof Player) && eligible(lord, e)));
        for (ServerPlayer other : lord.server.getPlayerList().getPlayers()) {     // players are gathered server-wide
            if (other != lord && other.isAlive() && eligible(lord, other)) alive.add(other);
        }
        for (LivingEntity entity : alive) {
            // Set.add returns false for an id already present, which skips existing members and
            // keeps their rank and grants.
            if (ids.add(entity.getUUID().toString())) {
                CompoundTag member = new CompoundTag();
                member.putString("Id", entity.getUUID().toString());
                member.putString("Name", entity.getName().getString());
                member.putString("Type", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
                // The Player flag is set once at registration, and store later refuses any member
                // that has it.
                member.putBoolean("Player", entity instanceof Player);
                members.add(member);
            }
        }
        // A loaded member that is no longer a subordinate loses its rank and is dropped from the key.
        for (int i = members.size() - 1; i >= 0; i--) {
            CompoundTag member = members.getCompound(i);
            // Stored members are out of the world and cannot be checked for subordination, so they
            // always stay.
            if (member.contains("Stored")) continue;
            LivingEntity entity = findLoaded(lord, uuidOf(member));
            if (entity == null || !entity.isAlive()) continue;                   // not loaded or dead: left intact
            if (!SubordinateHelper.isSubordinate(lord, entity)) {
                // strip revokes the grants on the loaded entity before the entry is removed, so no
                // rank outlives the removal.
                strip(lord, solomon, member, entity);
                members.remove(i);
            } else {
                member.putString("Name", entity.getName().getString());          // keep the label fresh
            }
        }
    }

    private static boolean eligible(LivingEntity lord, LivingEntity entity) {
        return SubordinateHelper.isSubordinate(lord, entity) && isDaemonOrDemon(entity);
    }

    // ------------------------------------------------------------------ member actions

    @Nullable
    private static Notice store(ServerPlayer lord, ManasSkillInstance solomon, CompoundTag member) {
        // Checks run from cheapest to costliest: already stored, player member, capacity, then the
        // loaded entity.
        if (member.contains("Stored")) return null;                  // already stored: no-op
        String name = member.getString("Name");
        if (member.getBoolean("Player")) return new Notice("trnightmare.solomon.key.cannot_store_player", false, name);
        // Capacity counts stored members across the whole register; e.g. with a limit of 5 and
        // five snapshots held, a sixth store is refused.
        if (storedCount(solomon) >= SolomonSkill.cfg().keyMaxStored) return new Notice("trnightmare.solomon.key.full", false);
        LivingEntity entity = findLoaded(lord, uuidOf(member));
        if (entity == null || !entity.isAlive() || entity instanceof Player) {
            return new Notice("trnightmare.solomon.key.absent", false, name);
        }
        // Dismounting and ejecting before the save keep mounts and riders out of the snapshot, so
        // only this entity is written and then discarded.
        entity.stopRiding();
        entity.ejectPassengers();                                    // passengers stay behind in the world
        CompoundTag nbt = new CompoundTag();
        // If save returns false, nothing is discarded and the member stays unstored.
        if (!entity.save(nbt)) return new Notice("trnightmare.solomon.key.failed", false, name);
        // The snapshot goes into the member before discard, so the entity's data lives on in the
        // instance tag.
        member.put("Stored", nbt);
        member.putString("Name", entity.getName().getString());
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.NEUTRAL, 1.0F, 0.6F);
        entity.discard();                                            // leaves the world; the snapshot persists in the instance
        return new Notice("trnightmare.solomon.key.stored", true, name);
    }

    @Nullable
    private static Notice summon(ServerPlayer lord, ManasSkillInstance solomon, CompoundTag member) {
        String name = member.getString("Name");
        ServerLevel level = lord.serverLevel();
        // The destination is picked before the branch, so stored and loaded members both arrive at
        // the spot found next to the lord.
        BlockPos pos = summonPosition(level, lord.blockPosition());
        if (member.contains("Stored")) {
            // A stored member whose UUID is already loaded is refused, since spawning the snapshot
            // would put two entities with the same id in the world.
            if (findLoaded(lord, uuidOf(member)) != null || !spawnStored(level, member, pos)) {
                return new Notice("trnightmare.solomon.key.failed", false, name);
            }
        } else {
            LivingEntity entity = findLoaded(lord, uuidOf(member));
            if (entity == null || !entity.isAlive()) return new Notice("trnightmare.solomon.key.absent", false, name);
            // Teleporting with a target level moves the member across dimensions too; its facing
            // is kept.
            entity.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, Set.of(), entity.getYRot(), entity.getXRot());
        }
        level.playSound(null, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
            SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.0F, 0.7F);
        // Mastery is gained only on a successful summon; the failure paths have already returned.
        solomon.addMasteryPoint(lord);
        return new Notice("trnightmare.solomon.key.summoned", true, name);
    }

    private static boolean spawnStored(ServerLevel level, CompoundTag member, BlockPos pos) {
        // The callback places the entity, and each passenger loaded with it, at the block centre
        // before it is added to the level.
        Entity entity = EntityType.loadEntityRecursive(member.getCompound("Stored"), level, e -> {
            e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, e.getYRot(), e.getXRot());
            return e;
        });
        // The snapshot is removed only after the entity was added, so a failed spawn leaves the
        // member stored.
        if (entity == null || !level.tryAddFreshEntityWithPassengers(entity)) return false;
        member.remove("Stored");
        return true;
    }

    @Nullable
    private static Notice rank(ServerPlayer lord, ManasSkillInstance solomon, CompoundTag member, @Nullable GoeticRank wanted) {
        String name = member.getString("Name");
        // A stored member, or one whose entity is not loaded and alive, cannot be ranked, because
        // grants need the live entity.
        LivingEntity entity = member.contains("Stored") ? null : findLoaded(lord, uuidOf(member));
        if (entity == null || !entity.isAlive()) return new Notice("trnightmare.solomon.key.must_be_present", false, name);
        // This matters because grant skips skills the entity already owns: if a former King was
        // stripped while unloaded and is made King again, the queued entry first removes the old
        // skill, then grant relearns and records it, so a later cleanup cannot remove the new
        // grant.
        flushPending(solomon, lord, entity);              // apply any pending cleanup for this entity first
        if (wanted == null) {                             // no rank: revoke the current one
            // Asking for no rank on an unranked member changes nothing and returns no notice.
            if (member.getString("Rank").isEmpty()) return null;
            strip(lord, solomon, member, entity);
            return new Notice("trnightmare.solomon.key.revoked", true, name);
        }
        if (wanted.id().equals(member.getString("Rank"))) return null; // already that rank: no-op
        // Each rank is held by one member at a time: strip it from any other holder first.
        for (Tag t : members(solomon)) {
            CompoundTag other = (CompoundTag) t;
            if (other == member || !wanted.id().equals(other.getString("Rank"))) continue;
            LivingEntity prev = other.contains("Stored") ? null : findLoaded(lord, uuidOf(other));
            // A holder that is stored or unloaded gets a null entity, so its grants are queued as
            // pending instead of revoked now.
            strip(lord, solomon, other, prev);
        }
        // Stripping the member's own previous rank also clears its marker, which mark sets anew
        // below.
        strip(lord, solomon, member, entity);             // revoke any previous rank
        // Only skills that grant actually taught are collected here, so a later strip removes
        // exactly these.
        ListTag granted = new ListTag();
        if (!(entity instanceof Player)) {                // non-players also gain sentience
            grant(entity, SkillAPI.getSkillRegistry().get(SentientSkillService.SENTIENT_ID), granted);
        }
        switch (wanted) {
            case KING -> grant(entity, ExtraSkills.LAW_DOMINATION.get(), granted);
            case MARQUIS -> SolomonSkill.allOfCreation(entity, granted);
            case PRESIDENT -> grant(entity, IntrinsicSkills.MATERIAL_CREATION.get(), granted);
            // Mastering magic adds nothing to granted, so revoking a Duke does not undo it; tick
            // and teach reapply it while the rank lasts.
            case DUKE -> SolomonSkill.masterAllMagic(entity);
            case KNIGHT -> grant(entity, ExtraSkills.MULTIDIMENSIONAL_BARRIER.get(), granted);
            default -> { /* other ranks grant no skill here */ }
        }
        member.putString("Rank", wanted.id());
        member.put("Granted", granted);
        // The marker on the entity lets rankOf and tick read the rank without going through the
        // lord's register.
        mark(entity, lord.getUUID(), wanted);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.6F);
        if (entity instanceof ServerPlayer target) {
            target.sendSystemMessage(Component.translatable("trnightmare.solomon.key.bestowed_you",
                lord.getName(), Component.translatable(wanted.langKey())));
        }
        solomon.addMasteryPoint(lord);
        // The rank goes out as a KEY_ARG-prefixed language key, while the name stays a plain
        // argument.
        return new Notice("trnightmare.solomon.key.bestowed", true, name, KEY_ARG + wanted.langKey());
    }

    @Nullable
    private static Notice teach(ServerPlayer lord, CompoundTag member, String skillId) {
        String name = member.getString("Name");
        LivingEntity entity = member.contains("Stored") ? null : findLoaded(lord, uuidOf(member));
        if (entity == null || !entity.isAlive()) return new Notice("trnightmare.solomon.key.must_be_present", false, name);
        // An unparseable id returns null, so the reply has no notice; the same holds for a spell
        // the lord lacks or cannot use.
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null) return null;
        // only a usable spell that Solomon himself holds can be taught
        ManasSkillInstance own = SkillAPI.getSkillsFrom(lord).getSkill(id)
            .filter(s -> s.getMastery() >= 0 && SolomonSkill.isSpell(s)).orElse(null);
        if (own == null) return null;
        // An already known spell is refused rather than overwritten, so the member's own mastery
        // of it is kept.
        if (SkillAPI.getSkillsFrom(entity).getSkill(id).isPresent()) {
            return new Notice("trnightmare.solomon.key.already_known", false, name);
        }
        // The member receives a copy of the lord's instance, reset to zero mastery and cooldown,
        // rather than a fresh instance.
        ManasSkillInstance copy = own.copy();
        copy.setMastery(0);
        copy.setCoolDowns(0);
        // the copy must not keep the free-cast marker
        copy.getOrCreateTag().remove("NoMagiculeCost");
        if (!SkillHelper.learnSkill(entity, copy)) return new Notice("trnightmare.solomon.key.failed", false, name);
        // A Duke keeps all magic mastered, so the new spell is mastered right away instead of
        // waiting for tick.
        if (rankOf(entity) == GoeticRank.DUKE) SolomonSkill.masterAllMagic(entity);
        return new Notice("trnightmare.solomon.key.taught", true, name, SKILL_ARG + id);
    }

    @Nullable
    private static Notice forget(ServerPlayer lord, ManasSkillInstance solomon, CompoundTag member) {
        String name = member.getString("Name");
        // Stored members must be summoned first, so their snapshot is never deleted along with the
        // entry.
        if (member.contains("Stored")) return new Notice("trnightmare.solomon.key.summon_first", false, name);
        // An unloaded member passes null here, which queues its grants as pending so they are
        // revoked once it loads.
        strip(lord, solomon, member, findLoaded(lord, uuidOf(member)));
        ListTag members = members(solomon);
        for (int i = 0; i < members.size(); i++) {                   // identity removal (list-equals compares content)
            if (members.get(i) == member) { members.remove(i); break; }
        }
        return new Notice("trnightmare.solomon.key.forgotten", true, name);
    }

    /**
     * Revokes a rank from {@code member}: strips its grants now if the host is loaded, otherwise queues them as
     * pending cleanup. Clears the rank either way.
     */
    private static void strip(LivingEntity lord, ManasSkillInstance solomon, CompoundTag member, @Nullable LivingEntity entity) {
        // Unranked members have nothing to revoke, so their Granted list is never read.
        if (member.getString("Rank").isEmpty()) return;
        ListTag granted = member.getList("Granted", 8);
        if (entity != null) {
            revoke(lord.getUUID(), entity, granted);
        } else {
            UUID id = uuidOf(member);
            // A member whose id is not a valid UUID could never be found later, so its grants are
            // not queued.
            if (id != null) addPending(solomon, id, granted, false);
        }
        member.remove("Rank");
        member.remove("Granted");
    }

    /** Removes the listed granted skills, and the rank marker if it belongs to this lord (or names none). */
    private static void revoke(UUID lord, LivingEntity entity, ListTag granted) {
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        // The skill storage is marked dirty only when at least one skill was actually forgotten.
        boolean removed = false;
        for (Tag t : granted) {
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            // Ids that fail to parse or are no longer registered are skipped.
            var skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill != null && skills.getSkill(skill).isPresent()) {
                skills.forgetSkill(skill);
                removed = true;
            }
        }
        if (removed) skills.markDirty();
        CompoundTag tag = entity.getPersistentData();
        if (tag.contains(MARKER, 10)) {
            CompoundTag marker = tag.getCompound(MARKER);
            // A marker set by a different lord is left alone, so one lord's revocation cannot
            // clear another lord's rank.
            if (!marker.hasUUID("Lord") || lord.equals(marker.getUUID("Lord"))) tag.remove(MARKER);
        }
    }

    private static void grant(LivingEntity entity, @Nullable ManasSkill skill, ListTag granted) {
        if (skill == null || SkillUtils.hasSkill(entity, skill)) return;   // never touch a skill they already own
        SoulSkillGrants.learnFree(entity, skill);
        // only record what was actually learned, so revoking removes nothing else
        if (SkillUtils.hasSkill(entity, skill)) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id != null) granted.add(StringTag.valueOf(id.toString()));
        }
    }

    private static void mark(LivingEntity entity, UUID lord, GoeticRank rank) {
        // The marker is replaced whole, so any earlier lord and rank on the entity are
        // overwritten.
        CompoundTag marker = new CompoundTag();
        marker.putUUID("Lord", lord);
        marker.putString("Rank", rank.id());
        entity.getPersistentData().put(MARKER, marker);
    }

    // ------------------------------------------------------------------ packet building (server)

    private static void send(ServerPlayer player, ManasSkillInstance solomon, boolean openScreen, @Nullable Notice notice) {
        // The snapshot is rebuilt on every call from the register and the live world; nothing is
        // cached between sends.
        CompoundTag snap = new CompoundTag();
        // the spells Solomon holds and may use (mastery >= 0)
        List<ResourceLocation> spells = new ArrayList<>();
        // Spells come from the lord's learned skills; this list drives both the teach options and
        // each member's knows list.
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (skill.getMastery() >= 0 && SolomonSkill.isSpell(skill) && skill.getSkillId() != null) {
                spells.add(skill.getSkillId());
            }
        }
        ListTag spellList = new ListTag();
        spells.forEach(id -> spellList.add(StringTag.valueOf(id.toString())));
        snap.put("spells", spellList);
        ListTag list = new ListTag();
        int storedCount = 0;
        for (Tag t : members(solomon)) {
            CompoundTag m = (CompoundTag) t;
            CompoundTag r = new CompoundTag();
            r.putString("id", m.getString("Id"));
            r.putString("name", m.getString("Name"));
            r.putString("type", m.getString("Type"));
            r.putBoolean("player", m.getBoolean("Player"));
            r.putString("rank", m.getString("Rank"));
            LivingEntity entity = null;
            int state;
            // Stored members skip the world lookup entirely and add to the stored total.
            if (m.contains("Stored")) { state = STATE_STORED; storedCount++; }
            else {
                entity = findLoaded(player, uuidOf(m));
                state = (entity != null && entity.isAlive()) ? STATE_PRESENT : STATE_ABSENT;
            }
            r.putInt("state", state);
            // EP, dimension and known spells are sent only for present members, because they read
            // the live entity.
            if (state == STATE_PRESENT) {
                r.putDouble("ep", EnergyHelper.getMaxEP(entity));
                r.putString("dim", entity.level().dimension().location().toString());
                // spells the member already knows, for the teach list
                SkillStorage eSkills = SkillAPI.getSkillsFrom(entity);
                ListTag knows = new ListTag();
                // Only spells the lord holds are checked, so knows is always a subset of spells.
                for (ResourceLocation id : spells) if (eSkills.getSkill(id).isPresent()) knows.add(StringTag.valueOf(id.toString()));
                r.put("knows", knows);
            }
            list.add(r);
        }
        snap.put("members", list);
        snap.putInt("stored", storedCount);
        // Both stored and maxStored are sent so the client can show capacity, e.g. 3 of 5.
        snap.putInt("maxStored", SolomonSkill.cfg().keyMaxStored);
        snap.putString("seal", GoeticSeal.sealedName(solomon));
        if (notice != null) {
            CompoundTag n = new CompoundTag();
            n.putString("key", notice.key());
            n.putBoolean("good", notice.good());
            ListTag args = new ListTag();
            // Arguments keep their order, so positional translation arguments line up with the
            // notice key.
            for (String arg : notice.args()) args.add(StringTag.valueOf(arg));
            n.put("args", args);
            snap.put("notice", n);
        }
        NightmareNetwork.sendTo(new KeyOfDemonsSnapshotPacket(openScreen, snap), player);
    }

    // ------------------------------------------------------------------ pieces

    private static int storedCount(ManasSkillInstance solomon) {
        // Counts by a linear pass over the register; store calls it to enforce the capacity limit.
        int n = 0;
        for (Tag t : members(solomon)) if (((CompoundTag) t).contains("Stored")) n++;
        return n;
    }

    @Nullable
    private static CompoundTag member(ManasSkillInstance solomon, String id) {
        // Returns the first member whose id string equals the given id; scan's id set keeps ids
        // unique.
        for (Tag t : members(solomon)) {
            CompoundTag m = (CompoundTag) t;
            if (m.getString("Id").equals(id)) return m;
        }
        return null;
    }

    @Nullable
    private static UUID uuidOf(CompoundTag member) {
        // A malformed or empty id gives null, which findLoaded treats as not loaded.
        try { return UUID.fromString(member.getString("Id")); } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * getList hands back a detached empty list when the key is missing, so both lists are created
     * here first; without that, appended members and pending entries would be lost.
     */
    private static CompoundTag root(ManasSkillInstance solomon) {
        CompoundTag tag = solomon.getOrCreateTag();
        if (!tag.contains(TAG_ROOT, 10)) tag.put(TAG_ROOT, new CompoundTag());
        CompoundTag root = tag.getCompound(TAG_ROOT);
        if (!root.contains(TAG_MEMBERS, 9)) root.put(TAG_MEMBERS, new ListTag());
        if (!root.contains(TAG_PENDING, 9)) root.put(TAG_PENDING, new ListTag());
        return root;
    }

    private static ListTag members(ManasSkillInstance solomon) {
        return root(solomon).getList(TAG_MEMBERS, 10);
    }

    /**
     * Searches square rings of radius 1 to 4 around the origin, nearest first, for a cell with a
     * non-air block below and air in it and the cell above.
     */
    private static BlockPos summonPosition(Level level, BlockPos origin) {
        for (int r = 1; r <= 4; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's edge are tried, since the inner cells belong to
                    // smaller rings already searched; ring 1 has 8 such cells and ring 4 has 32.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    // Each column tries one block above, then level with, then one block below the
                    // origin height.
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos at = origin.offset(dx, dy, dz);
                        BlockState below = level.getBlockState(at.below());
                        if (!below.isAir() && level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()) {
                            return at;
                        }
                    }
                }
            }
        }
        // With no spot found in any ring, the lord's own block is used.
        return origin;
    }

    /**
     * args is varargs, so a notice may carry no arguments or several, such as a name and a
     * prefixed key.
     */
    private record Notice(String key, boolean good, String... args) {}
}
