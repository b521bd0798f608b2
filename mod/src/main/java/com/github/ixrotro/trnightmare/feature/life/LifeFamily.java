package com.github.ixrotro.trnightmare.feature.life;

import com.github.ixrotro.trnightmare.config.mechanic.SubordinateLifeConfig;
import com.github.ixrotro.trnightmare.entity.lineage.LineageEntity;
import com.github.ixrotro.trnightmare.entity.lineage.LineageLook;
import com.github.ixrotro.trnightmare.entity.ogre.AbstractOgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OgreEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.github.ixrotro.trnightmare.feature.nation.NationHousing;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;
import com.github.ixrotro.trnightmare.registry.entity.LineageEntityRegistration;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;

import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;

import org.jetbrains.annotations.Nullable;

/**
 * Family ties for subordinates: parents and children are kept on the SUBORDINATE_LIFE attachment, together with
 * remembered names, so they persist while the relatives are unloaded. Covers births between two subordinates,
 * a player's child with their spouse, adoption, and the breeding of married couples.
 */
public final class LifeFamily {

    /**
     * Tag key holding the game time of the last roll. LifeRoller writes it, and adoptable reads it
     * to enforce the adoption window.
     */
    static final String ROLLED_AT = "RolledAt";
    /**
     * Compound tag mapping a UUID string to the last known display name.
     */
    static final String NAMES = "Names";
    /**
     * Game time of the last birth, stored on each parent's data. Both playerChild and tickCouple
     * write it, so a player's child also pushes back the couple's next breeding.
     */
    private static final String LAST_BIRTH = "LastBirth";
    /**
     * Compared against distanceToSqr, so the check uses 8 * 8 = 64.
     */
    private static final double COUPLE_RANGE = 8.0;

    private LifeFamily() {}

    private static SubordinateLifeConfig.Family cfg() { return SubordinateLife.config().family; }

    // ---- name memory (so a lost parent is still named) ----------------------------------------------------------------

    /** Remember an id-&gt;display-name pair on the holder (used when the partner/parent later goes unloaded). */
    static void remember(LifeData ld, UUID id, String name) {
        // The Names tag is stored before it is written to. getCompound on a missing key hands back
        // a detached empty tag, so a write into that tag would be lost.
        CompoundTag cu = ld.custom();
        if (!cu.contains(NAMES)) cu.put(NAMES, new CompoundTag());
        // Blank names are skipped so they never overwrite a name already known.
        if (!name.isBlank()) cu.getCompound(NAMES).putString(id.toString(), name);
    }

    /** Best available display name for someone by id: a live player or loaded entity first, then remembered names (neighbors too). */
    static String nameOf(@Nullable MinecraftServer server, LifeData ld, UUID id) {
        // With no server, only remembered names are consulted.
        if (server != null) {
            // Online player names are returned without being remembered.
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) return sp.getName().getString();
            // Every level is searched. A loaded entity's current name also refreshes the stored
            // one.
            for (ServerLevel l : server.getAllLevels()) {
                Entity e = l.getEntity(id);
                if (e != null) { String n = e.getDisplayName().getString(); remember(ld, id, n); return n; }
            }
        }
        String remembered = ld.custom().getCompound(NAMES).getString(id.toString());
        // Falls back to the Peers tag, and to "?" when neither tag has the id. Missing tags read
        // as empty, so this chain never fails.
        if (remembered.isEmpty()) remembered = ld.custom().getCompound("Peers").getString(id.toString());
        return remembered.isEmpty() ? "?" : remembered;
    }

    /** The {@link LifeData}s of this child's parents, resolved from the holder's level; unloaded parents are skipped. */
    static List<LifeData> parentData(LivingEntity holder, LifeData ld) {
        List<LifeData> out = new ArrayList<>();
        // Only the holder's own level is searched, so parents in another dimension count as
        // unloaded.
        if (ld.parents().isEmpty() || !(holder.level() instanceof ServerLevel level)) return out;
        for (UUID parentId : ld.parents()) {
            Entity e = level.getEntity(parentId);
            if (e instanceof LivingEntity le) {
                LifeData pl = SubordinateLife.get(le);
                if (pl != null) out.add(pl);
            }
        }
        return out;
    }

    /**
     * The child side is always recorded. The parent side is recorded only when its LifeData is
     * given, which is never the case for a player or an unloaded spouse.
     */
    private static void link(LifeData child, LivingEntity childE, UUID parentId, String parentName, @Nullable LifeData parentData) {
        child.addParent(parentId);
        remember(child, parentId, parentName);
        if (parentData != null) {
            parentData.addChild(childE.getUUID());
            remember(parentData, childE.getUUID(), childE.getDisplayName().getString());
        }
    }

    // ---- child of two subordinates ------------------------------------------------------------------------------------

    /** Two parents had a child: link both parents, tell the first parent's online owner, emotes, memories and gossip. */
    public static void born(LivingEntity first, LivingEntity second, LivingEntity child) {
        if (!SubordinateLife.config().enabled || !cfg().childrenEnabled) return;
        LifeData ld = child.getData(NightmareAttachments.SUBORDINATE_LIFE);
        // SubordinateLife.get may be null for a parent without life data, and then only the child
        // keeps the link.
        link(ld, child, first.getUUID(), first.getDisplayName().getString(), SubordinateLife.get(first));
        link(ld, child, second.getUUID(), second.getDisplayName().getString(), SubordinateLife.get(second));
        // Only the first parent's owner is told.
        ServerPlayer owner = LifeConsequences.onlineOwner(first);
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.born",
                    first.getDisplayName(), second.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        LifeConsequences.emote(first, 0);
        LifeConsequences.emote(second, 0);
        // Each parent's memory records the other parent's name.
        LifeData md = SubordinateLife.get(first), fd = SubordinateLife.get(second);
        if (md != null) LifeMemories.add(first, md, LifeMemories.Kind.CHILD, second.getDisplayName().getString(), false);
        if (fd != null) LifeMemories.add(second, fd, LifeMemories.Kind.CHILD, first.getDisplayName().getString(), false);
        // One gossip entry per birth, seeded from the first parent.
        LifeGossip.seed(first, SubordinateLife.ownerId(first), LifeGossip.Kind.BIRTH,
                first.getDisplayName().getString(), first.getUUID(), second.getDisplayName().getString(), false, false);
    }

    // ---- player's child -----------------------------------------------------------------------------------------------

    /** An adult ogre or lineage spouse can have a child while children are enabled. */
    static boolean canHaveChild(LivingEntity spouse) {
        return SubordinateLife.config().enabled && cfg().childrenEnabled
                && familyParent(spouse) && !spouse.isBaby();
    }

    private static boolean familyParent(LivingEntity e) {
        return e instanceof AbstractOgreEntity || e instanceof LineageEntity;
    }

    /**
     * Two lineage entities must share a tier family. Any two ogre kinds match. An ogre and a
     * lineage entity never match.
     */
    private static boolean sameBreed(LivingEntity a, LivingEntity b) {
        if (a instanceof LineageEntity la) {
            return b instanceof LineageEntity lb
                    && la.tier().family() == lb.tier().family();
        }
        return a instanceof AbstractOgreEntity && b instanceof AbstractOgreEntity;
    }

    /**
     * Anything that is not a LineageEntity is cast to AbstractOgreEntity. Callers must pass only
     * entities that pass familyParent.
     */
    private static int sexOf(LivingEntity e) {
        return e instanceof LineageEntity lineage
                ? lineage.sex() : ((AbstractOgreEntity) e).sex();
    }

    /**
     * A freshly randomized gene set takes the second parent's place, since the player has no
     * genes. An ogre spouse always yields a plain OGRE child. A lineage spouse yields the type of
     * its tier's first entry, or null when that type does not create a LineageEntity.
     */
    @Nullable
    private static Animal createChild(ServerLevel level, LivingEntity spouse) {
        if (spouse instanceof AbstractOgreEntity ogre) {
            OgreEntity child = OgreEntityRegistration.OGRE.get().create(level);
            if (child != null) child.setGenes(OniBloodline.inherit(ogre.genes(),
                    OniBloodline.complete(new CompoundTag(), level.getRandom()), level.getRandom()));
            return child;
        }
        if (spouse instanceof LineageEntity lineage) {
            var type = LineageEntityRegistration.type(lineage.tier().first());
            if (type.create(level) instanceof LineageEntity child) {
                child.setGenes(LineageLook.inherit(lineage.genes(),
                        LineageLook.complete(new CompoundTag(), level.getRandom()), level.getRandom()));
                return child;
            }
        }
        return null;
    }

    /**
     * "Ask to have a child": spawn a baby of the spouse's kind at the spouse, parented by both the player and the spouse.
     * A per-player cooldown and the housing rules gate it.
     * Null when no child can be made, so the romance falls back to the normal line.
     */
    @Nullable
    static LifeRomance.Act playerChild(ServerPlayer player, LivingEntity spouse, LifeData ld) {
        // The spouse must be an Animal for the housing check. Null here lets the romance fall back
        // to its normal line.
        if (!familyParent(spouse) || !(spouse instanceof Animal parent)
                || !(spouse.level() instanceof ServerLevel level)) return null;
        long now = level.getGameTime();
        long last = LifeRomance.lastChild(player);
        // A negative value means no child yet. now >= last ignores a mark in the future. Example:
        // cooldown 24000, last 1000, now 5000 leaves 20000 ticks to wait.
        if (last >= 0L && now >= last && now - last < cfg().playerChildCooldownTicks) {
            player.displayClientMessage(Component.translatable("trnightmare.sublife.msg.child_wait",
                    SubordinateLife.time(cfg().playerChildCooldownTicks - (now - last))).withStyle(ChatFormatting.GRAY), true);
            return new LifeRomance.Act(false, "too_soon", 0, 0, 0, 0, -1, "");
        }
        // housing must allow the birth
        if (!NationHousing.allowBirth(player, parent)) {
            return new LifeRomance.Act(false, "no_bed", 0, 0, -2, 0, 3, "");
        }
        Animal child = createChild(level, spouse);
        if (child == null) return null;
        child.moveTo(spouse.getX(), spouse.getY(), spouse.getZ(), spouse.getYRot(), 0);
        // finalizeSpawn can set a baby age of its own, so the configured age is applied after it.
        child.finalizeSpawn(level, level.getCurrentDifficultyAt(spouse.blockPosition()),
                MobSpawnType.BREEDING, null);
        // A negative age is the number of ticks until adulthood. The max keeps it at least -1,
        // because 0 would spawn an adult.
        child.setAge(-Math.max(1, cfg().childGrowthTicks));
        // Keeps the child from despawning.
        child.setPersistenceRequired();
        var ex = TensuraStorages.getExistenceFrom(child);
        // The child is owned by the player, not by the spouse's owner.
        if (ex != null) { ex.setPermanentOwner(player.getUUID()); ex.markDirty(); }
        LifeData cdata = child.getData(NightmareAttachments.SUBORDINATE_LIFE);
        // The player has no LifeData, so only the child records this parent.
        link(cdata, child, player.getUUID(), player.getName().getString(), null);
        link(cdata, child, spouse.getUUID(), spouse.getDisplayName().getString(), ld);
        // The links are set on the attachment before the child enters the world.
        level.addFreshEntityWithPassengers(child);
        LifeRomance.setLastChild(player, now);
        // Stamped on the spouse so tickCouple's birth interval counts this child too.
        ld.custom().putLong(LAST_BIRTH, now);
        player.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.player_child",
                spouse.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        LifeMemories.add(spouse, ld, LifeMemories.Kind.CHILD, player.getName().getString(), false);
        LifeGossip.seed(spouse, player.getUUID(), LifeGossip.Kind.BIRTH,
                spouse.getDisplayName().getString(), spouse.getUUID(), player.getName().getString(), false, true);
        return new LifeRomance.Act(true, "success", 6, 2, 20, 1, 0, "child");
    }

    // ---- adoption -----------------------------------------------------------------------------------------------------

    /**
     * Whether the player may adopt this subordinate: it is theirs, not a beast, has no parents, partner, romance or
     * children, the player has a spouse other than it, and (when a window is set) it was rolled recently enough.
     */
    static boolean adoptable(ServerPlayer player, LivingEntity peer, LifeData peerLife, LifeData.Bond bond) {
        var c = cfg();
        if (!c.childrenEnabled || !c.adoptEnabled || peerLife.beast() || !peerLife.parents().isEmpty()
                || peerLife.partner() != null || bond.romance() != RomanceStage.NONE
                || !peerLife.children().isEmpty()) return false;
        if (!player.getUUID().equals(SubordinateLife.ownerId(peer))) return false;
        UUID spouse = LifeRomance.spouse(player);
        // The spouse cannot be adopted.
        if (spouse == null || spouse.equals(peer.getUUID())) return false; // the spouse cannot be adopted
        // A window of zero or less means no time limit.
        if (c.adoptWindowTicks <= 0) return true;
        CompoundTag cu = peerLife.custom();
        if (!cu.contains(ROLLED_AT)) return false; // no roll time recorded: no adoption
        long now = peer.level().getGameTime(), rolled = cu.getLong(ROLLED_AT);
        // A roll time in the future fails the check.
        return now >= rolled && now - rolled <= c.adoptWindowTicks;
    }

    @Nullable
    static LifeRomance.Act adopt(ServerPlayer player, LivingEntity peer, LifeData peerLife) {
        UUID spouseId = LifeRomance.spouse(player);
        // No spouse means no adoption, and the romance falls back.
        if (spouseId == null) return null;
        // The spouse may be unloaded. Its name then comes from the player's partner record, and
        // there is no parent-side link, mood change or memory.
        LivingEntity spouse = LifeRomance.find(player.getServer(), spouseId);
        LifeData sdata = spouse == null ? null : SubordinateLife.get(spouse);
        String spouseName = spouse != null ? spouse.getDisplayName().getString()
                : LifeRomance.partnerName(player, spouseId);
        link(peerLife, peer, player.getUUID(), player.getName().getString(), null);
        link(peerLife, peer, spouseId, spouseName, sdata);
        // a chance to pick up one of the spouse's traits that fits the child
        if (sdata != null && !sdata.beast() && peerLife.traits().size() < 3
                && peer.getRandom().nextDouble() < cfg().adoptTraitChance) {
            List<LifeTrait> candidate = new ArrayList<>();
            for (LifeTrait t : sdata.traits()) {
                // Skips traits the child already has and traits that clash with its personality.
                if (peerLife.has(t) || t.clashes(peerLife.personality())) continue;
                boolean ok = true;
                // Only checks whether an existing trait clashes with the candidate, not the other
                // way round.
                for (LifeTrait mine : peerLife.traits()) ok &= !mine.clashes(t);
                if (ok) candidate.add(t);
            }
            if (!candidate.isEmpty()) {
                // A new list is built and set, rather than editing the one traits() returns.
                List<LifeTrait> traits = new ArrayList<>(peerLife.traits());
                traits.add(candidate.get(peer.getRandom().nextInt(candidate.size())));
                peerLife.setTraits(traits);
            }
        }
        if (spouse != null) {
            SubordinateLife.modifyMood(spouse, 12.0F, "adopt");
            LifeConsequences.emote(spouse, 0);
            if (sdata != null) LifeMemories.add(spouse, sdata, LifeMemories.Kind.CHILD, player.getName().getString(), false);
        }
        LifeMemories.add(peer, peerLife, LifeMemories.Kind.ADOPTED, player.getName().getString(), false);
        player.sendSystemMessage(Component.translatable("trnightmare.sublife.msg.adopted",
                peer.getDisplayName(), Component.literal(spouseName)).withStyle(ChatFormatting.LIGHT_PURPLE));
        return new LifeRomance.Act(true, "success", 10, 4, 18, 1, 0, "adopted");
    }

    // ---- married couples ----------------------------------------------------------------------------------------------

    /**
     * A married adult couple of the same breed and opposite sex, standing close together, falls in love once per birth
     * interval when their owner is online and housing allows the birth.
     */
    static void tickCouple(LivingEntity ogre, LifeData ld, long now) {
        var c = cfg();
        if (!c.childrenEnabled || !c.ogreMarriedBreeding || ld.partnerStage() != RomanceStage.MARRIED
                || ld.partner() == null || !familyParent(ogre) || !(ogre instanceof Animal self)
                || !(ogre.level() instanceof ServerLevel level)) return;
        // Only the partner with the smaller UUID goes on, so each pair is handled once per tick.
        if (ogre.getUUID().compareTo(ld.partner()) > 0) return; // each pair ticks once
        // The mate must be loaded in the same level, alive, of the same breed and within
        // COUPLE_RANGE.
        if (!(level.getEntity(ld.partner()) instanceof Animal mate)
                || !sameBreed(self, mate) || !mate.isAlive() || mate.distanceToSqr(self) > COUPLE_RANGE * COUPLE_RANGE) return;
        LifeData md = SubordinateLife.get(mate);
        // getAge() != 0 excludes babies and animals still on their post-breeding cooldown.
        if (md == null || self.isBaby() || mate.isBaby() || self.getAge() != 0 || mate.getAge() != 0
                || self.isInLove() || mate.isInLove() || sexOf(self) == sexOf(mate)) return;
        // The later of the two parents' last births counts, or -1 when neither has one.
        long last = Math.max(ld.custom().contains(LAST_BIRTH) ? ld.custom().getLong(LAST_BIRTH) : -1L,
                md.custom().contains(LAST_BIRTH) ? md.custom().getLong(LAST_BIRTH) : -1L);
        // Example: an interval of 48000 with last 10000 blocks breeding until tick 58000.
        if (last >= 0L && now >= last && now - last < c.ogreBirthIntervalTicks) return;
        ServerPlayer owner = LifeConsequences.onlineOwner(self);
        if (owner == null) return;
        if (!NationHousing.allowBirth(owner, self)) return;
        // Both stamps are written before love mode starts, so the next tick's interval check
        // already holds.
        ld.custom().putLong(LAST_BIRTH, now);
        md.custom().putLong(LAST_BIRTH, now);
        self.setInLove(null);
        mate.setInLove(null);
    }
}
