/*
 * Carries a snapshot of a leader player's subordinates, with their jobs, groups and profiles, plus
 * a status summary, into a menu, and turns clicks in that menu into job and group commands on the
 * server. The server builds the menu from ready lists and writes the same data with
 * writeOpenBuffer. The client rebuilds it through the buffer constructor, which must read fields
 * in exactly that order. Each command travels as one int button id: a tag in the high bits picks
 * the action, and lower bit fields hold an entry index, group, job id or mode. On the server,
 * clickMenuButton decodes the id, checks the target, applies the change through the leader
 * helpers, and then reopens the leader menu so the player sees fresh data.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.LeaderSkill;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.feature.leader.JobState;
import com.github.ixrotro.trnightmare.feature.leader.LeaderDesignation;
import com.github.ixrotro.trnightmare.feature.leader.LeaderGroupHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJob;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.leader.LeaderProgression;
import com.github.ixrotro.trnightmare.feature.life.SubordinateLife;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The menu adds no item slots; all its state is held in final fields fixed when the menu is built.
 */
public class LeaderCommandMenu extends AbstractContainerMenu {
    /**
     * These tags sit in bits 28-30 (0x1 to 0x7 in the top hex digit), and the lower fields never
     * reach bit 28. That lets clickMenuButton pick an action by comparing the whole id against
     * these values from largest down.
     */
    private static final int ACTION_ASSIGN_JOB = 0x10000000;
    private static final int ACTION_CLEAR_JOB = 0x20000000;
    private static final int ACTION_SET_CURRENT_GROUP = 0x30000000;
    private static final int ACTION_ASSIGN_TO_GROUP = 0x40000000;
    private static final int ACTION_REMOVE_FROM_GROUP = 0x50000000;
    private static final int ACTION_ASSIGN_GROUP_JOB = 0x60000000;
    private static final int ACTION_CLEAR_GROUP_JOBS = 0x70000000;
    /**
     * The fallback and mode tags use bits 27 and 26, below every tag above, so clickMenuButton
     * tests them only after all larger tags fail. Mode ids fall in [0x04000000, 0x08000000) and
     * fallback ids in [0x08000000, 0x10000000).
     */
    private static final int ACTION_SET_FALLBACK = 0x08000000;
    private static final int ACTION_SET_MODE = 0x04000000;
    /**
     * Field widths are 12 bits for an entry index (0-4095), 8 bits for a job id and 4 bits for a
     * group or mode (0-15). Larger inputs are cut by the masks, so entry 4097 encodes as 1.
     */
    private static final int ENTRY_MASK = 0xFFF;
    private static final int JOB_MASK = 0xFF;
    private static final int GROUP_MASK = 0xF;
    /**
     * Both shifts are 12, so decoding a group with JOB_SHIFT, as clickMenuButton does for
     * assign-to-group, gives the same value as GROUP_SHIFT.
     */
    private static final int JOB_SHIFT = 12;
    private static final int GROUP_SHIFT = 12;

    /**
     * Entry indices decoded from button ids are looked up by position in this list.
     */
    private final List<SubordinateEntry> entries;
    /**
     * The menu mode shown; reopen passes it back so the view stays in the same mode after a
     * command.
     */
    private final int mode;
    private final int currentGroup;
    /**
     * Focus used when a command has no single target or its target could not be resolved.
     */
    @Nullable
    private final UUID preferredSubordinateUuid;
    private final boolean refresh;
    private final LeaderStatus status;

    /**
     * Builds the menu directly from prepared data; List.copyOf makes the entries unmodifiable and
     * throws on null elements.
     */
    public LeaderCommandMenu(
            int syncId,
            List<SubordinateEntry> entries,
            int mode,
            int currentGroup,
            @Nullable UUID preferredSubordinateUuid,
            boolean refresh,
            LeaderStatus status
    ) {
        super(NightmareMenuTypes.LEADER_COMMAND_MENU.get(), syncId);
        this.entries = List.copyOf(entries);
        this.mode = mode;
        this.currentGroup = currentGroup;
        this.preferredSubordinateUuid = preferredSubordinateUuid;
        this.refresh = refresh;
        this.status = status;
    }

    /**
     * Rebuilds the menu from bytes written by writeOpenBuffer; each read must match the write
     * order and encoding, or every later field is read from the wrong bytes.
     */
    public LeaderCommandMenu(int syncId, Inventory inventory, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.LEADER_COMMAND_MENU.get(), syncId);
        this.entries = buf.readList(b -> readEntry(b));
        this.mode = buf.readVarInt();
        this.currentGroup = buf.readVarInt();
        this.preferredSubordinateUuid = buf.readBoolean() ? buf.readUUID() : null;
        this.refresh = buf.readBoolean();
        // Java evaluates constructor arguments left to right, so these reads follow the write
        // order range, maxGroups, rosterLimit, mastery, today, territoryChunks.
        this.status = new LeaderStatus(buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarIntArray(), buf.readVarInt());
    }

    /**
     * The field order here is the contract the buffer constructor reads back, so both must change
     * together.
     */
    public static void writeOpenBuffer(
            FriendlyByteBuf buf,
            List<SubordinateEntry> entries,
            int mode,
            int currentGroup,
            @Nullable UUID preferredSubordinateUuid,
            boolean refresh,
            LeaderStatus status
    ) {
        buf.writeCollection(entries, (b, e) -> writeEntry(b, e));
        buf.writeVarInt(mode);
        buf.writeVarInt(currentGroup);
        // A presence flag comes before the optional UUID so the reader knows whether UUID bytes
        // follow.
        buf.writeBoolean(preferredSubordinateUuid != null);
        if (preferredSubordinateUuid != null) {
            buf.writeUUID(preferredSubordinateUuid);
        }
        buf.writeBoolean(refresh);
        buf.writeFloat(status.range());
        buf.writeVarInt(status.maxGroups());
        buf.writeVarInt(status.rosterLimit());
        buf.writeFloat(status.mastery());
        buf.writeVarIntArray(status.today());
        buf.writeVarInt(status.territoryChunks());
    }

    public LeaderStatus getStatus() {
        return this.status;
    }

    /**
     * Leader-wide numbers shown alongside the roster. Because today is an array, the record's
     * equals and hashCode compare the array reference, not its contents.
     */
    public record LeaderStatus(float range, int maxGroups, int rosterLimit, float mastery, int[] today, int territoryChunks) {
    }

    /**
     * Example: entry 5 with a job of id 3 gives 0x10000000 | (3 << 12 = 0x3000) | 5 = 0x10003005.
     */
    public static int encodeAssignJob(int entryIndex, LeaderJob job) {
        return ACTION_ASSIGN_JOB | ((job.getId() & JOB_MASK) << JOB_SHIFT) | (entryIndex & ENTRY_MASK);
    }

    public static int encodeClearJob(int entryIndex) {
        return ACTION_CLEAR_JOB | (entryIndex & ENTRY_MASK);
    }

    /**
     * Groups travel in 4 bits, so only groups 0-15 can be addressed; the handler also checks
     * against the leader's current group limit.
     */
    public static int encodeSetCurrentGroup(int group) {
        return ACTION_SET_CURRENT_GROUP | (group & GROUP_MASK);
    }

    public static int encodeAssignToGroup(int entryIndex, int group) {
        return ACTION_ASSIGN_TO_GROUP | ((group & GROUP_MASK) << GROUP_SHIFT) | (entryIndex & ENTRY_MASK);
    }

    public static int encodeRemoveFromGroup(int entryIndex) {
        return ACTION_REMOVE_FROM_GROUP | (entryIndex & ENTRY_MASK);
    }

    /**
     * Unlike the per-entry actions, the low field here is a group number, which clickMenuButton
     * reads back with GROUP_MASK.
     */
    public static int encodeAssignGroupJob(int group, LeaderJob job) {
        return ACTION_ASSIGN_GROUP_JOB | ((job.getId() & JOB_MASK) << JOB_SHIFT) | (group & GROUP_MASK);
    }

    public static int encodeClearGroupJobs(int group) {
        return ACTION_CLEAR_GROUP_JOBS | (group & GROUP_MASK);
    }

    /**
     * Reuses GROUP_MASK as a 4-bit mode field; clickMenuButton then accepts only modes 0, 1 or 2.
     */
    public static int encodeSetMode(int mode) {
        return ACTION_SET_MODE | (mode & GROUP_MASK);
    }

    /**
     * A null job is sent as 0xFF in the job field, so job id 255 is reserved as the clear marker.
     * For entry 2 and null: 0x08000000 | 0xFF000 | 2 = 0x080FF002, which decodes back to a clear.
     */
    public static int encodeSetFallback(int entryIndex, @Nullable LeaderJob job) {
        int jobBits = job == null ? JOB_MASK : (job.getId() & JOB_MASK);
        return ACTION_SET_FALLBACK | (jobBits << JOB_SHIFT) | (entryIndex & ENTRY_MASK);
    }

    @Override
    public boolean stillValid(Player player) {
        // Dead players close the menu. On the client the check always passes; on the server the
        // menu stays open only while the player still has the Leader skill.
        if (!player.isAlive()) return false;
        if (!(player instanceof ServerPlayer)) return true;
        return SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LEADER.get()).isPresent();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing for shift-click to move.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Commands run only on the server; on the client this call just returns true.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        // Tags are tested from the highest down, and each test catches every id from its tag up to
        // the next higher tag. Example: 0x10003005 fails every check down to ACTION_ASSIGN_JOB,
        // then yields entry 5 and job (0x10003005 >>> 12) & 0xFF = 3.
        if (id >= ACTION_CLEAR_GROUP_JOBS) {
            return handleClearGroupJobs(serverPlayer, id & GROUP_MASK);
        }
        if (id >= ACTION_ASSIGN_GROUP_JOB) {
            return handleAssignGroupJob(serverPlayer, id & GROUP_MASK, LeaderJob.byId((id >>> JOB_SHIFT) & JOB_MASK));
        }
        if (id >= ACTION_REMOVE_FROM_GROUP) {
            return handleRemoveFromGroup(serverPlayer, id & ENTRY_MASK);
        }
        if (id >= ACTION_ASSIGN_TO_GROUP) {
            return handleAssignToGroup(serverPlayer, id & ENTRY_MASK, (id >>> JOB_SHIFT) & GROUP_MASK);
        }
        if (id >= ACTION_SET_CURRENT_GROUP) {
            return handleSetCurrentGroup(serverPlayer, id & GROUP_MASK);
        }
        if (id >= ACTION_CLEAR_JOB) {
            return handleClearJob(serverPlayer, id & ENTRY_MASK);
        }
        if (id >= ACTION_ASSIGN_JOB) {
            return handleAssignJob(serverPlayer, id & ENTRY_MASK, LeaderJob.byId((id >>> JOB_SHIFT) & JOB_MASK));
        }
        // A valid mode reopens with the chosen mode instead of this.mode and keeps the current
        // focus.
        if (id >= ACTION_SET_MODE && id < ACTION_SET_FALLBACK) {
            int selectedMode = id & GROUP_MASK;
            if (selectedMode < 0 || selectedMode > 2) {
                return false;
            }
            LeaderSkill.openLeaderMenu(serverPlayer, selectedMode, preferredSubordinateUuid, true);
            return true;
        }
        // Only ids from 0x08000000 to 0x0FFFFFFF reach here; a job field of 0xFF means clear the
        // backup.
        if (id >= ACTION_SET_FALLBACK) {
            int jobBits = (id >>> JOB_SHIFT) & JOB_MASK;
            return handleSetFallback(serverPlayer, id & ENTRY_MASK,
                    jobBits == JOB_MASK ? null : LeaderJob.byId(jobBits));
        }
        // Ids below ACTION_SET_MODE, including any negative id, match no action.
        return false;
    }

    /**
     * Sets ([job]) or clears ([job] null) the backup job for one subordinate. Choosing the current
     * backup or the primary job clears the backup instead. A subordinate without a primary job gets
     * no backup, and a new backup is skipped when the subordinate refuses the leader.
     */
    private boolean handleSetFallback(ServerPlayer player, int entryIndex, @Nullable LeaderJob fallback) {
        SubordinateEntry entry = entry(entryIndex);
        if (entry == null) {
            return false;
        }
        LivingEntity subordinate = resolveSubordinate(player, entry);
        if (subordinate == null) {
            // resolveSubordinate has already told the player and reopened the menu, so the click
            // counts as handled.
            return true;
        }
        LeaderJob primary = LeaderJobAssignmentHelper.getAssignedJob(subordinate);
        if (primary == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_active_jobs"), true);
            return reopen(player, subordinate.getUUID());
        }
        LeaderJob current = LeaderJobAssignmentHelper.getFallbackJob(subordinate);
        // With primary A and backup B, choosing B or A yields null and clears the backup, while
        // choosing C sets C.
        LeaderJob next = fallback == current || fallback == primary ? null : fallback;
        // Clearing is never refused, so the refusal check runs only for a non-null next; on
        // refusal the backup stays as it was.
        if (next != null && SubordinateLife.refuses(subordinate, player)) {
            return reopen(player, subordinate.getUUID());
        }
        LeaderJobAssignmentHelper.setFallbackJob(subordinate, next);
        player.displayClientMessage(next == null
                ? Component.translatable("trnightmare.skill.leader.backup_cleared", subordinate.getDisplayName())
                : Component.translatable("trnightmare.skill.leader.backup_set",
                subordinate.getDisplayName(), next.getDisplayName()), true);
        return reopen(player, subordinate.getUUID());
    }

    public List<SubordinateEntry> getEntries() {
        return entries;
    }

    public int getMode() {
        return mode;
    }

    public int getCurrentGroup() {
        return currentGroup;
    }

    @Nullable
    public UUID getPreferredSubordinateUuid() {
        return preferredSubordinateUuid;
    }

    public boolean isRefresh() {
        return refresh;
    }

    /**
     * Records the leader's UUID and an origin from LeaderDesignation with the job. A refusing
     * subordinate keeps its job, and the menu reopens focused on it.
     */
    private boolean handleAssignJob(ServerPlayer player, int entryIndex, LeaderJob job) {
        SubordinateEntry entry = entry(entryIndex);
        if (entry == null) {
            return false;
        }
        LivingEntity subordinate = resolveSubordinate(player, entry);
        if (subordinate == null) {
            return true;
        }
        if (SubordinateLife.refuses(subordinate, player)) {
            return reopen(player, subordinate.getUUID());
        }
        LeaderJobAssignmentHelper.assignJob(subordinate, job, LeaderDesignation.originFor(player, subordinate), player.getUUID());
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.assigned", job.getDisplayName(), subordinate.getDisplayName()), true);
        return reopen(player, subordinate.getUUID());
    }

    /**
     * A subordinate with no job gets the no-active-jobs message instead of a clear.
     */
    private boolean handleClearJob(ServerPlayer player, int entryIndex) {
        SubordinateEntry entry = entry(entryIndex);
        if (entry == null) {
            return false;
        }
        LivingEntity subordinate = resolveSubordinate(player, entry);
        if (subordinate == null) {
            return true;
        }
        if (LeaderJobAssignmentHelper.getAssignedJob(subordinate) == null) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.no_active_jobs"), true);
            return reopen(player, subordinate.getUUID());
        }
        LeaderJobAssignmentHelper.clearJob(subordinate);
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.stopped_job", subordinate.getDisplayName()), true);
        return reopen(player, subordinate.getUUID());
    }

    /**
     * The bound comes from LeaderProgression at click time, not from the status snapshot, so a
     * group beyond the leader's current limit returns false with no reopen.
     */
    private boolean handleSetCurrentGroup(ServerPlayer player, int group) {
        if (group < 0 || group >= LeaderProgression.maxGroups(player)) {
            return false;
        }
        LeaderGroupHelper.setCurrentGroup(player, group);
        return reopen(player, preferredSubordinateUuid);
    }

    /**
     * The group is checked before the entry, so an out-of-range group fails without resolving the
     * subordinate.
     */
    private boolean handleAssignToGroup(ServerPlayer player, int entryIndex, int group) {
        if (group < 0 || group >= LeaderProgression.maxGroups(player)) {
            return false;
        }
        SubordinateEntry entry = entry(entryIndex);
        if (entry == null) {
            return false;
        }
        LivingEntity subordinate = resolveSubordinate(player, entry);
        if (subordinate == null) {
            return true;
        }
        LeaderGroupHelper.assignSubordinateToGroup(player, subordinate.getUUID(), group);
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_assigned", subordinate.getDisplayName(), group), true);
        return reopen(player, subordinate.getUUID());
    }

    /**
     * Takes no group; LeaderGroupHelper works out which group the subordinate leaves.
     */
    private boolean handleRemoveFromGroup(ServerPlayer player, int entryIndex) {
        SubordinateEntry entry = entry(entryIndex);
        if (entry == null) {
            return false;
        }
        LivingEntity subordinate = resolveSubordinate(player, entry);
        if (subordinate == null) {
            return true;
        }
        LeaderGroupHelper.removeSubordinateFromGroup(player, subordinate.getUUID());
        player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_removed", subordinate.getDisplayName()), true);
        return reopen(player, subordinate.getUUID());
    }

    /**
     * Finding and assigning nearby group members is left to LeaderSkill, and only the returned
     * count is reported. A count of zero or less shows the same none message as an empty group.
     */
    private boolean handleAssignGroupJob(ServerPlayer player, int group, LeaderJob job) {
        if (group < 0 || group >= LeaderProgression.maxGroups(player)) {
            return false;
        }
        int assigned = LeaderSkill.assignNearbyGroupJob(player, group, job);
        if (assigned <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_project.none", group), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_project.assigned", job.getDisplayName(), assigned, group), true);
        }
        return reopen(player, preferredSubordinateUuid);
    }

    private boolean handleClearGroupJobs(ServerPlayer player, int group) {
        if (group < 0 || group >= LeaderProgression.maxGroups(player)) {
            return false;
        }
        // Only subordinates LeaderSkill finds near the leader in this group are touched.
        List<LivingEntity> members = LeaderSkill.getNearbyGroupSubordinates(player, group);
        if (members.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_project.none", group), true);
            return reopen(player, preferredSubordinateUuid);
        }
        // Counts only members that had a job. Example: three members with one working gives
        // cleared = 1 and the stopped message; three idle members give 0 and the no-active-jobs
        // message, which differs from the empty-group message above.
        int cleared = 0;
        for (LivingEntity subordinate : members) {
            if (LeaderJobAssignmentHelper.getAssignedJob(subordinate) == null) {
                continue;
            }
            LeaderJobAssignmentHelper.clearJob(subordinate);
            cleared++;
        }
        if (cleared <= 0) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_project.no_active_jobs", group), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.group_project.stopped", cleared, group), true);
        }
        return reopen(player, preferredSubordinateUuid);
    }

    /**
     * Gives the player a fresh menu in this menu's mode, focused on focusUuid; returning true lets
     * callers end with return reopen(...).
     */
    private boolean reopen(ServerPlayer player, @Nullable UUID focusUuid) {
        LeaderSkill.openLeaderMenu(player, mode, focusUuid, true);
        return true;
    }

    /**
     * Null for any index outside the list, including negatives, which callers turn into a false
     * result without reopening.
     */
    @Nullable
    private SubordinateEntry entry(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    /**
     * Looks the subordinate up by UUID in the player's current level. It rejects a missing or dead
     * entity or the player itself, then an entity that is not the player's subordinate. On either
     * failure it shows a message and reopens focused on the preferred subordinate rather than this
     * entry, so callers must not reopen again.
     */
    @Nullable
    private LivingEntity resolveSubordinate(ServerPlayer player, SubordinateEntry entry) {
        LivingEntity subordinate = OwnershipCompatHelper.resolveLiving(player.level(), entry.subordinateUuid());
        if (subordinate == null || subordinate == player || !subordinate.isAlive()) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.target_missing"), true);
            reopen(player, this.preferredSubordinateUuid);
            return null;
        }
        if (!OwnershipCompatHelper.isSubordinate(player, subordinate)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.leader.not_subordinate"), true);
            reopen(player, this.preferredSubordinateUuid);
            return null;
        }
        return subordinate;
    }

    /**
     * Mirror of readEntry; any change here needs the same change there. The current job id goes as
     * a fixed 4-byte int behind a flag, while the backup job uses a varint with -1 for none.
     * String fields must be non-null for writeUtf.
     */
    private static void writeEntry(FriendlyByteBuf buf, SubordinateEntry entry) {
        buf.writeUUID(entry.subordinateUuid());
        buf.writeUtf(entry.subordinateName());
        buf.writeUtf(entry.typeName());
        buf.writeFloat(entry.distance());
        buf.writeInt(entry.assignedGroup());
        buf.writeBoolean(entry.currentJob() != null);
        if (entry.currentJob() != null) {
            buf.writeInt(entry.currentJob().getId());
        }
        buf.writeEnum(entry.jobState());
        buf.writeUtf(entry.lastError());
        buf.writeBoolean(entry.targeted());
        buf.writeFloat(entry.workSpeed());
        buf.writeVarInt(entry.fallbackJob() == null ? -1 : entry.fallbackJob().getId());
        buf.writeBoolean(entry.fallbackActive());
        buf.writeVarInt(entry.jobXp());
        buf.writeVarInt(entry.lifetimeCount());
        writeProfile(buf, entry.profile());
    }

    /**
     * Mirror of readProfile. Each list goes as a varint count and then each element's fields, so
     * the reader can size its lists before reading them.
     */
    private static void writeProfile(FriendlyByteBuf buf, Profile p) {
        buf.writeVarInt(p.entityId());
        buf.writeFloat(p.health());
        buf.writeFloat(p.maxHealth());
        buf.writeFloat(p.ep());
        buf.writeFloat(p.maxEp());
        buf.writeFloat(p.magicule());
        buf.writeFloat(p.maxMagicule());
        buf.writeFloat(p.aura());
        buf.writeFloat(p.maxAura());
        buf.writeFloat(p.attack());
        buf.writeFloat(p.armor());
        buf.writeFloat(p.speed());
        buf.writeBoolean(p.named());
        buf.writeVarIntArray(p.jobXp());
        buf.writeVarIntArray(p.lifetime());
        buf.writeVarInt(p.generation());
        buf.writeUtf(p.parents());
        buf.writeVarInt(p.skills().size());
        for (SkillLine s : p.skills()) {
            buf.writeUtf(s.id());
            buf.writeUtf(s.type());
            buf.writeFloat(s.mastery());
            buf.writeBoolean(s.mastered());
            buf.writeBoolean(s.temporary());
            buf.writeBoolean(s.boosts());
        }
        buf.writeUtf(p.role());
        buf.writeVarInt(p.notes().size());
        // Each note is written as key, condition, then args, which is not the Note record's
        // component order.
        for (Note n : p.notes()) {
            buf.writeUtf(n.key());
            buf.writeBoolean(n.condition());
            buf.writeVarInt(n.args().size());
            for (String arg : n.args()) {
                buf.writeUtf(arg);
            }
        }
    }

    /**
     * Fields are read into locals in writeProfile's order; several declarators on one line still
     * run left to right.
     */
    private static Profile readProfile(FriendlyByteBuf buf) {
        int entityId = buf.readVarInt();
        float health = buf.readFloat(), maxHealth = buf.readFloat();
        float ep = buf.readFloat(), maxEp = buf.readFloat();
        float magicule = buf.readFloat(), maxMagicule = buf.readFloat();
        float aura = buf.readFloat(), maxAura = buf.readFloat();
        float attack = buf.readFloat(), armor = buf.readFloat(), speed = buf.readFloat();
        boolean named = buf.readBoolean();
        int[] jobXp = buf.readVarIntArray();
        int[] lifetime = buf.readVarIntArray();
        int generation = buf.readVarInt();
        String parents = buf.readUtf();
        int ns = buf.readVarInt();
        List<SkillLine> skills = new ArrayList<>(ns);
        for (int i = 0; i < ns; i++) {
            // Arguments are evaluated left to right, matching the write order id, type, mastery,
            // mastered, temporary, boosts.
            skills.add(new SkillLine(buf.readUtf(), buf.readUtf(), buf.readFloat(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
        }
        String role = buf.readUtf();
        int nn = buf.readVarInt();
        List<Note> notes = new ArrayList<>(nn);
        for (int i = 0; i < nn; i++) {
            String key = buf.readUtf();
            boolean condition = buf.readBoolean();
            int ar = buf.readVarInt();
            List<String> args = new ArrayList<>(ar);
            for (int j = 0; j < ar; j++) {
                args.add(buf.readUtf());
            }
            // The condition was read before the args but goes last into the constructor, matching
            // the record's component order.
            notes.add(new Note(key, args, condition));
        }
        return new Profile(entityId, health, maxHealth, ep, maxEp, magicule, maxMagicule, aura, maxAura,
                attack, armor, speed, named, jobXp, lifetime, generation, parents, skills, role, notes);
    }

    /**
     * Per-subordinate details for the profile view. Its array components make equals and hashCode
     * compare by reference.
     */
    public record Profile(
            int entityId,
            float health, float maxHealth,
            float ep, float maxEp,
            float magicule, float maxMagicule,
            float aura, float maxAura,
            float attack, float armor, float speed,
            boolean named,
            int[] jobXp,
            int[] lifetime,
            int generation,
            String parents,
            List<SkillLine> skills,
            String role,
            List<Note> notes
    ) {
    }

    /**
     * One skill row of a profile, written as two strings, a float and three flags.
     */
    public record SkillLine(
            String id,
            String type,
            float mastery,
            boolean mastered,
            boolean temporary,
            boolean boosts
    ) {
    }

    public record Note(String key, List<String> args, boolean condition) {
    }

    /**
     * Mirror of writeEntry. A backup id below zero reads as no backup, and the current job id uses
     * readInt because writeEntry used writeInt.
     */
    private static SubordinateEntry readEntry(FriendlyByteBuf buf) {
        UUID subordinateUuid = buf.readUUID();
        String subordinateName = buf.readUtf();
        String typeName = buf.readUtf();
        float distance = buf.readFloat();
        int assignedGroup = buf.readInt();
        LeaderJob currentJob = buf.readBoolean() ? LeaderJob.byId(buf.readInt()) : null;
        JobState jobState = buf.readEnum(JobState.class);
        String lastError = buf.readUtf();
        boolean targeted = buf.readBoolean();
        float workSpeed = buf.readFloat();
        int fallbackId = buf.readVarInt();
        LeaderJob fallbackJob = fallbackId < 0 ? null : LeaderJob.byId(fallbackId);
        boolean fallbackActive = buf.readBoolean();
        int jobXp = buf.readVarInt();
        int lifetimeCount = buf.readVarInt();
        Profile profile = readProfile(buf);
        return new SubordinateEntry(subordinateUuid, subordinateName, typeName, distance,
                assignedGroup, currentJob, jobState, lastError, targeted, workSpeed,
                fallbackJob, fallbackActive, jobXp, lifetimeCount, profile);
    }

    /**
     * One roster row; its position in entries is the index carried in per-subordinate button ids.
     */
    public record SubordinateEntry(
            UUID subordinateUuid,
            String subordinateName,
            String typeName,
            float distance,
            int assignedGroup,
            @Nullable LeaderJob currentJob,
            JobState jobState,
            String lastError,
            boolean targeted,
            float workSpeed,
            @Nullable LeaderJob fallbackJob,
            boolean fallbackActive,
            int jobXp,
            int lifetimeCount,
            Profile profile
    ) {
    }
}
