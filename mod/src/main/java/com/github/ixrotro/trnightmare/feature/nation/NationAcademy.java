/*
 * Runs nation Academy classes. start opens a Session at an Academy block, join adds students, and
 * onServerTick advances each session every TICK server ticks. Students who reach the target get a
 * lesson; a session then either concludes with rewards or is closed and cancelled. Open sessions
 * and teacher cooldowns live in two static maps that are never saved and are emptied in
 * onServerStopped. conclude gives the teacher mastery, per-player record counters and title
 * checks, and raises the nation's Education. The Education bonus only reaches skill gains once
 * registerArchitecturyHooks has been called.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.life.LifeEvents;
import com.github.ixrotro.trnightmare.feature.title.TitleAPI;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * National classes for magic and battlewill, plus the EDUCATION score.
 *
 * Only CITIZENS can TEACH (you must belong to the nation that owns the chunk);
 * others may only ATTEND, never open a class themselves (see
 * {@link #mayAttend}).
 *
 * A class gives every Apprentice a separate bossbar: each one fills their own bar
 * only while they and the Teacher are both inside the Academy; on finishing they
 * take a lesson in the skill the Teacher chose (one the Teacher actually knows).
 * On conclusion the Teacher gains capped mastery in the skill and personal class
 * records, and the nation's Education rises (more for every student taught).
 *
 * {@link #registerArchitecturyHooks()} adds a passive bonus from Education at
 * the learning/mastery events.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationAcademy {

    /**
     * Key of the sub-compound inside the player's PlayerPersisted tag that holds the class
     * counters read by record and written by addRecord.
     */
    private static final String TAG_RECORDS = "trnightmare_nation_records";

    /**
     * Record keys. conclude adds 1 to STAT_CLASSES and adds the number taught to STAT_STUDENTS,
     * but only for classes that taught at least one student or subordinate.
     */
    public static final String STAT_CLASSES = "classes_taught";
    public static final String STAT_STUDENTS = "students_taught";

    /**
     * Title ids that mentorBonus compares against the teacher's active title to add class speed.
     */
    public static final ResourceLocation TITLE_MENTOR = TitleAPI.id("mentor");
    public static final ResourceLocation TITLE_GRAND_MENTOR = TitleAPI.id("grand_mentor");

    /**
     * The tick handler only runs on server ticks divisible by TICK, and each run adds TICK * speed
     * progress. Progress therefore counts game ticks scaled by speed: at speed 1.5 a run adds 15.
     */
    private static final int TICK = 10;
    /**
     * session.ticks counts handler runs, not game ticks, so the rescan happens every SPEED_REFRESH
     * * TICK = 50 server ticks.
     */
    private static final int SPEED_REFRESH = 5;   // re-scan bookshelves every 5 maintenance ticks (~2.5s)
    /**
     * Absence warnings to the teacher or a student are sent only on every 4th handler run (40
     * server ticks), not on each run.
     */
    private static final int WARN_EVERY = 4;

    /**
     * One student's progress and bossbar.
     */
    private static final class Student {
        /**
         * The student's own bar; the tick handler sets it to progress / required, clamped to at
         * most 1.
         */
        final ServerBossEvent bar;
        /**
         * Same units as Session.required; grows only on runs where both this student and the
         * teacher are inside academyRadius.
         */
        double progress;
        /**
         * Set on graduation. Done students stay in the map so conclude counts them and close skips
         * their cancellation message.
         */
        boolean done;

        Student(Component barName) {
            this.bar = new ServerBossEvent(barName, BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /**
     * One open class — world state, not persisted.
     */
    public static final class Session {
        /**
         * Both the SESSIONS key and the Academy core; its dimension picks the level each tick.
         */
        final GlobalPos pos;
        /**
         * Looked up with byId on every tick; if the nation no longer resolves, the session is
         * cancelled.
         */
        final UUID nation;
        final UUID teacher;
        final ManasSkill skill;
        /**
         * started and deadline are overworld game times. required is the progress target in scaled
         * ticks, and deadline = started + ceil(required * grace factor).
         */
        final long started;
        final long deadline;
        final double required;
        /**
         * LinkedHashMap keeps join order, so bars and messages are handled in the order students
         * joined.
         */
        final Map<UUID, Student> students = new LinkedHashMap<>();
        /**
         * Shows the time left until the deadline, not teacherProgress.
         */
        final ServerBossEvent teacherBar;
        double speed = 1.0;     // class-speed multiplier (cache; refreshed every SPEED_REFRESH)
        /**
         * Counts only while the teacher is inside. It ends a class that has no students, and it
         * lets conclude teach subordinates when nobody graduated.
         */
        double teacherProgress;
        /**
         * Handler runs since opening; drives the SPEED_REFRESH and WARN_EVERY schedules.
         */
        int ticks;

        Session(GlobalPos pos, UUID nation, UUID teacher, ManasSkill skill, long started, double required, long deadline) {
            this.pos = pos;
            this.nation = nation;
            this.teacher = teacher;
            this.skill = skill;
            this.started = started;
            this.required = required;
            this.deadline = deadline;
            this.teacherBar = new ServerBossEvent(Component.translatable("trnightmare.nation.academy.bar.teacher",
                    SubordinateLearning.name(skill)), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
        }

        public java.util.UUID teacher() { return teacher; }
        public ManasSkill skill() { return skill; }
        public int studentCount() { return students.size(); }
        public boolean attending(java.util.UUID player) { return students.containsKey(player); }
        /**
         * Clamped to 0 once the deadline has passed.
         */
        public long remainingTicks(long now) { return Math.max(0, deadline - now); }
        public double speed() { return speed; }
    }

    /**
     * At most one session per Academy position, since start refuses an occupied position. Cooldown
     * entries below are only dropped when the server stops.
     */
    private static final Map<GlobalPos, Session> SESSIONS = new HashMap<>();
    /**
     * Teacher → first tick a new class may begin.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

    private NationAcademy() {
    }

    /**
     * Config is read again on every call, so changed values apply from the next call.
     */
    private static NightmareExtraSkillConfig.Nation cfg() {
        return NationWards.config();
    }

    // ===== EDUCATION SCORE → PASSIVE BONUS ==================================

    /**
     * Adds the Education bonus to skill learning and mastery gains made inside the
     * player's own nation.
     */
    public static void registerArchitecturyHooks() {
        // Applies only when requirementPoint <= 0, and scales only the gain over current mastery.
        // Example: mastery 10, point 30, bonus 0.2 gives a gain of 20, so point becomes 34.
        io.github.manasmods.tensura.event.TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, learnMode, requirementPoint, point) -> {
            if (requirementPoint <= 0D && entity instanceof net.minecraft.server.level.ServerPlayer player) {
                double bonus = educationBonusAt(player);
                double gain = point.get() - instance.getMastery();
                // No change when there is no bonus or when the point would not rise above current
                // mastery.
                if (bonus > 0D && gain > 0D) {
                    point.set(point.get() + gain * bonus);
                }
            }
            // Returns pass, so the event is never cancelled or overridden here.
            return dev.architectury.event.EventResult.pass();
        });
        // Mastery gains use the same gain-times-bonus rule as learning, but for any server player,
        // with no requirement-point condition.
        io.github.manasmods.manascore.skill.api.SkillEvents.SKILL_MASTERY.register((instance, entity, mastery) -> {
            if (entity instanceof net.minecraft.server.level.ServerPlayer player) {
                double bonus = educationBonusAt(player);
                double gain = mastery.get() - instance.getMastery();
                if (bonus > 0D && gain > 0D) {
                    mastery.set(mastery.get() + gain * bonus);
                }
            }
            return dev.architectury.event.EventResult.pass();
        });
    }

    /**
     * Fraction of extra passive gain granted by a nation's Education score.
     */
    public static double educationBonus(Nation nation) {
        NightmareExtraSkillConfig.Nation c = cfg();
        // Clamped to [0, educationMaxBonus]. Example: education 50 at 0.01 per point gives 0.5,
        // which a max of 0.25 cuts to 0.25.
        return Math.max(0D, Math.min(c.educationMaxBonus, nation.education() * c.educationBonusPerPoint));
    }

    private static double educationBonusAt(ServerPlayer player) {
        // With no server there is no nation data, so there is no bonus.
        if (player.getServer() == null) {
            return 0D;
        }
        NationWorldData data = NationService.data(player.getServer());
        Nation own = data.nationOf(player.getUUID());
        // The bonus needs a nation with positive Education and the player standing in a chunk
        // owned by that same nation object (identity compare); otherwise it is 0.
        if (own == null || own.education() <= 0D
                || data.nationAt(player.level().dimension(), player.chunkPosition().toLong()) != own) {
            return 0D;
        }
        return educationBonus(own);
    }

    // ===== PERSONAL CLASS RECORD (persisted) ================================

    public static long record(ServerPlayer player, String stat) {
        // A missing compound or stat reads as 0 through the NBT getters' defaults.
        return persisted(player).getCompound(TAG_RECORDS).getLong(stat);
    }

    private static void addRecord(ServerPlayer player, String stat, long delta) {
        CompoundTag records = persisted(player).getCompound(TAG_RECORDS);
        // getCompound returns a detached empty tag when the key is absent, so the put below is
        // needed for the first record to be stored.
        records.putLong(stat, records.getLong(stat) + delta);
        persisted(player).put(TAG_RECORDS, records);
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Tag type 10 is the NBT compound type. The tag is created if missing so that later
        // getCompound calls return the attached one.
        if (!data.contains("PlayerPersisted", 10)) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    // ===== LESSON-ABLE SKILLS ===============================================

    /**
     * Can this learned skill be taught? Battlewill and non-spiritual magic, minus
     * the configured blacklist — never temporary skills.
     */
    public static boolean teachable(ManasSkillInstance instance) {
        // Temporary skills and negative mastery are never teachable.
        if (instance.isTemporarySkill() || instance.getMastery() < 0D) {
            return false;
        }
        ManasSkill skill = instance.getSkill();
        if (!(skill instanceof TensuraSkill)) {
            return false;
        }
        // The allowed schools are Battlewill, or Magic that is not SpiritualMagic.
        boolean school = skill instanceof Battlewill
                || (skill instanceof Magic && !(skill instanceof SpiritualMagic));
        if (!school) {
            return false;
        }
        List<String> blacklist = cfg().academyBlacklistedSkills;
        // A null blacklist blocks nothing; entries are matched against the registry name's string
        // form.
        return blacklist == null || !blacklist.contains(String.valueOf(skill.getRegistryName()));
    }

    /**
     * The Teacher's teachable skills, sorted by name.
     */
    public static List<ManasSkillInstance> teachable(ServerPlayer teacher) {
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(teacher).getLearnedSkills()) {
            if (teachable(instance)) {
                out.add(instance);
            }
        }
        // Sorted by the display-name string that SubordinateLearning.name gives.
        out.sort(Comparator.comparing(s -> SubordinateLearning.name(s.getSkill()).getString()));
        return out;
    }

    // ===== SESSION QUERIES ==================================================

    @Nullable
    public static Session session(GlobalPos pos) {
        return SESSIONS.get(pos);
    }

    @Nullable
    public static Session sessionOf(UUID player) {
        // Linear scan that returns the first session where the player is the teacher or a student.
        // start and join refuse players already in a session, so there is at most one.
        for (Session session : SESSIONS.values()) {
            if (session.teacher.equals(player) || session.students.containsKey(player)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Remaining cooldown for this teacher, in ticks.
     */
    public static long cooldown(ServerPlayer teacher) {
        Long until = COOLDOWNS.get(teacher.getUUID());
        // Uses overworld game time, the same clock start used to set the cooldown.
        long now = teacher.getServer().overworld().getGameTime();
        // No entry, or an expired one, means no cooldown.
        return until != null && now < until ? until - now : 0L;
    }

    // ===== ATTENDANCE POLICY ================================================

    /**
     * May {@code player} attend {@code academy}'s class. YOUR OWN nation always
     * may. A player of another nation may only ATTEND through a linked embassy,
     * or an OPEN Academy law AND an alliance; players without a nation may not.
     */
    public static boolean mayAttend(MinecraftServer server, Nation academy, ServerPlayer player) {
        Nation own = NationService.data(server).nationOf(player.getUUID());
        // Identity compare; the owning nation's own players attend with no law or link.
        if (own == academy) {
            return true;
        }
        if (own == null) {
            return false;
        }
        // An embassy link is enough on its own; without one, the OPEN_ACADEMY law and an alliance
        // are both required.
        return NationEmbassies.linked(server, academy, own)
                || (academy.law(NationLaw.OPEN_ACADEMY) && NationDiplomacy.allied(academy, own));
    }

    // ===== BOOKSHELF PARAMETERS =============================================

    public record Shelves(int filled, double bonus) {
    }

    /**
     * Counts the filled library shelves near the Academy ({@code shelfRadius}) and
     * the LEARNING-SPEED bonus they give. Only shelves holding a book of the same
     * school as the taught skill add speed (an exact skill match counts more); the
     * strongest come first and each adds a smaller slice (geometric falloff), capped
     * by {@code shelfMaxBonus}.
     */
    public static Shelves shelves(ServerLevel level, BlockPos core, Nation nation, @Nullable ManasSkill skill) {
        NightmareExtraSkillConfig.Nation c = cfg();
        List<Double> matches = new ArrayList<>();
        int filled = 0;
        // Visits the nation's LIBRARY_SHELF condition blocks within shelfRadius of the core.
        for (BlockPos pos : NationConditionBlocks.near(level, core, NationConditionBlock.Kind.LIBRARY_SHELF, c.shelfRadius, nation)) {
            // Unloaded positions, blocks without a NationBlockEntity and shelves with no book are
            // neither counted nor scored.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof NationBlockEntity be) || be.book().isEmpty()) {
                continue;
            }
            // filled counts every shelf holding a book, whatever its school; start compares this
            // count to academyRequiredShelves.
            filled++;
            ManasSkill bookSkill = SubordinateLearning.bookSkill(be.book());
            // With no skill, or a book not bound to a skill of the same school, the shelf only
            // counts toward filled.
            if (skill == null || bookSkill == null || !sameSchool(bookSkill, skill)) {
                continue;
            }
            // An exact match weighs at least 1; any other same-school book weighs 1.
            matches.add(bookSkill == skill ? Math.max(1D, c.shelfExactSkillMultiplier) : 1D);
        }
        // Strongest matching shelves first, each adding a geometrically-shrinking slice.
        matches.sort(Comparator.reverseOrder());
        // Example: shelfSpeedBonus 0.1, falloff 0.5, sorted matches [2, 1, 1] give 0.2 + 0.05 +
        // 0.025 = 0.275, then cut to shelfMaxBonus. Falloff is clamped to [0, 1].
        double bonus = 0D, step = Math.max(0D, c.shelfSpeedBonus);
        for (double match : matches) {
            bonus += step * match;
            step *= Math.max(0D, Math.min(1D, c.shelfFalloff));
        }
        return new Shelves(filled, Math.min(Math.max(0D, c.shelfMaxBonus), bonus));
    }

    private static boolean sameSchool(ManasSkill a, ManasSkill b) {
        // Two skills share a school when they agree on being Battlewill and on being Magic, so two
        // skills that are neither also match.
        return a instanceof Battlewill == b instanceof Battlewill && a instanceof Magic == b instanceof Magic;
    }

    /**
     * Mentor/Grand Mentor class-speed bonus from the teacher's active title.
     */
    private static double mentorBonus(ServerPlayer teacher) {
        NightmareExtraSkillConfig.Nation c = cfg();
        // Only the single active title counts; with none, or another title, the bonus is 0.
        // Negative config values are clamped to 0.
        return TitleAPI.active(teacher).map(pick -> {
            if (pick.id().equals(TITLE_GRAND_MENTOR)) {
                return Math.max(0D, c.grandMentorClassSpeed);
            }
            if (pick.id().equals(TITLE_MENTOR)) {
                return Math.max(0D, c.mentorClassSpeed);
            }
            return 0D;
        }).orElse(0D);
    }

    /**
     * Total class-speed multiplier: 1 + the shelf bonus ({@link #shelves}) + the
     * SCHOLAR GUILD's teaching speed + the MENTOR titles.
     */
    private static double speed(ServerLevel level, Session session, Nation nation, @Nullable ServerPlayer teacher) {
        // The bonuses add rather than multiply. Example: shelves 0.275, guild 0.1 and mentor 0.25
        // give 1.625.
        double multiplier = 1D
                + shelves(level, session.pos.pos(), nation, session.skill).bonus()
                + NationGuilds.scholarClassSpeed(level.getServer(), nation);
        // A null teacher only drops the mentor part.
        if (teacher != null) {
            multiplier += mentorBonus(teacher);
        }
        return multiplier;
    }

    // ===== OPEN / JOIN / LEAVE / DISMISS ====================================

    /**
     * Open a class at the Academy: the TEACHER names the skill (skill id) to teach.
     * Any owner citizen may teach / open a class; outsiders may only attend.
     */
    public static boolean start(ServerPlayer teacher, ServerLevel level, BlockPos core, String skillId) {
        NightmareExtraSkillConfig.Nation c = cfg();
        MinecraftServer server = teacher.getServer();
        NationWorldData data = NationService.data(server);
        // Only citizens of the owning nation may teach / open a class there.
        Nation nation = data.nationAt(level.dimension(), ChunkPos.asLong(core));
        if (nation == null || nation.member(teacher.getUUID()) == null) {
            return fail(teacher, "academy_not_member");
        }
        GlobalPos pos = GlobalPos.of(level.dimension(), core);
        // Refusals come in order: Academy busy, teacher already in a session, cooldown, bad skill,
        // too few shelves, not enough magicules.
        if (SESSIONS.containsKey(pos)) {
            return fail(teacher, "academy_busy");
        }
        if (sessionOf(teacher.getUUID()) != null) {
            return fail(teacher, "academy_already_in_class");
        }
        long cd = cooldown(teacher);
        if (cd > 0) {
            // Ticks are rounded up to whole seconds: 21 ticks reports 2.
            return fail(teacher, "academy_cooldown", (cd + 19) / 20);
        }
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        // tryParse gives null for malformed ids, and the contains check keeps unregistered ids out
        // before get.
        ManasSkill skill = id == null || !SkillAPI.getSkillRegistry().contains(id) ? null : SkillAPI.getSkillRegistry().get(id);
        // The teacher must hold the skill, and that instance must pass teachable.
        ManasSkillInstance instance = skill == null ? null : SkillAPI.getSkillsFrom(teacher).getSkill(skill).orElse(null);
        if (instance == null || !teachable(instance)) {
            return fail(teacher, "academy_cannot_teach");
        }

        Shelves shelves = shelves(level, core, nation, skill);
        if (shelves.filled() < Math.max(0, c.academyRequiredShelves)) {
            return fail(teacher, "academy_needs_shelves", Math.max(0, c.academyRequiredShelves), shelves.filled());
        }

        double cost = Math.max(0D, c.academyTeacherMagicules);
        // Creative teachers and a zero cost skip the energy check.
        if (cost > 0D && !teacher.isCreative() && EnergyHelper.isOutOfEnergy(teacher, 0D, cost)) {
            return fail(teacher, "academy_no_magicules", Math.round(cost));
        }

        long now = server.overworld().getGameTime();
        // At least 20 ticks. Example: 60 class seconds give required 1200; with a grace factor of
        // 1.5 the deadline is now + 1800.
        double required = Math.max(20, c.academyClassSeconds * 20);
        long deadline = now + (long) Math.ceil(required * Math.max(1D, c.academyGraceFactor));
        Session session = new Session(pos, nation.id(), teacher.getUUID(), skill, now, required, deadline);
        // The speed is computed at once so the first tick runs at the full multiplier rather than
        // the default 1.0.
        session.speed = speed(level, session, nation, teacher);
        session.teacherBar.addPlayer(teacher);
        SESSIONS.put(pos, session);
        // The cooldown starts when the class opens, not when it ends. Example: 300 seconds puts
        // the earliest next class at now + 6000.
        COOLDOWNS.put(teacher.getUUID(), now + Math.max(0, c.academyTeacherCooldownSeconds) * 20L);
        level.playSound(null, core, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1F, 0.8F);
        Component name = SubordinateLearning.name(skill);
        Component invite = Component.translatable("trnightmare.nation.msg.academy_opened", teacher.getDisplayName(),
                name, core.getX(), core.getY(), core.getZ()).withStyle(ChatFormatting.AQUA);
        NationService.broadcast(server, nation, invite);
        // Members got the broadcast above. Other players in this level within twice academyRadius
        // (distSqr <= r² * 4) who mayAttend get the same invite.
        for (ServerPlayer other : level.players()) { // and nearby outsiders who may attend
            if (other == teacher || nation.member(other.getUUID()) != null) {
                continue;
            }
            if (other.blockPosition().distSqr(core) <= c.academyRadius * c.academyRadius * 4D && mayAttend(server, nation, other)) {
                other.sendSystemMessage(invite);
            }
        }
        return true;
    }

    /**
     * Join as an Apprentice, learning the taught skill. Any citizen, or a player
     * the host welcomes (see {@link #mayAttend}).
     */
    public static boolean join(ServerPlayer player, ServerLevel level, BlockPos core) {
        MinecraftServer server = player.getServer();
        GlobalPos pos = GlobalPos.of(level.dimension(), core);
        Session session = SESSIONS.get(pos);
        if (session == null) {
            return fail(player, "academy_no_class");
        }
        // If the owning nation no longer resolves, nobody is welcome.
        Nation owner = NationService.data(server).byId(session.nation);
        if (owner == null || !mayAttend(server, owner, player)) {
            return fail(player, "academy_not_welcome");
        }
        // A repeat join fails silently, with no message.
        if (session.teacher.equals(player.getUUID()) || session.students.containsKey(player.getUUID())) {
            return false; // already in this class
        }
        if (sessionOf(player.getUUID()) != null) {
            return fail(player, "academy_already_in_class");
        }
        double radius = cfg().academyRadius;
        // Measured from the block centre against academyRadius itself; the invite radius in start
        // is doubled.
        if (player.position().distanceToSqr(core.getX() + 0.5D, core.getY() + 0.5D, core.getZ() + 0.5D) > radius * radius) {
            return fail(player, "academy_too_far");
        }
        Student student = new Student(Component.translatable("trnightmare.nation.academy.bar.student", SubordinateLearning.name(session.skill)));
        student.bar.setProgress(0F);
        student.bar.addPlayer(player);
        session.students.put(player.getUUID(), student);
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_joined",
                SubordinateLearning.name(session.skill)).withStyle(ChatFormatting.GREEN), false);
        // The teacher gets an action-bar notice (overlay = true) only if online.
        ServerPlayer teacher = server.getPlayerList().getPlayer(session.teacher);
        if (teacher != null) {
            teacher.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_student",
                    player.getDisplayName()).withStyle(ChatFormatting.GRAY), true);
        }
        return true;
    }

    /**
     * Leave the class you are attending as a student.
     */
    public static boolean leave(ServerPlayer player, GlobalPos pos) {
        Session session = SESSIONS.get(pos);
        if (session == null) {
            return false;
        }
        // Only students can leave this way; the teacher ends a class with dismiss.
        Student removed = session.students.remove(player.getUUID());
        if (removed == null) {
            return false;
        }
        // Hides the bar from the departing student; their progress is gone with the entry.
        removed.bar.removeAllPlayers();
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_left").withStyle(ChatFormatting.YELLOW), false);
        return true;
    }

    /**
     * Dismiss (close) a class — allowed for the teacher, or a managing member of
     * the owning nation. Dismissal closes the session even while others are still
     * attending.
     */
    public static boolean dismiss(ServerPlayer actor, GlobalPos pos) {
        Session session = SESSIONS.get(pos);
        if (session == null) {
            return false;
        }
        NationWorldData data = NationService.data(actor.getServer());
        Nation owner = data.byId(session.nation);
        // Managing officials must be members of the owner nation whose role canManage; the teacher
        // needs no role.
        boolean official = owner != null && owner.member(actor.getUUID()) != null
                && owner.roleOf(actor.getUUID()).canManage();
        if (!session.teacher.equals(actor.getUUID()) && !official) {
            return fail(actor, "no_permission");
        }
        // Removed from SESSIONS before close, because close does not touch the map. No rewards are
        // granted.
        SESSIONS.remove(pos);
        close(actor.getServer(), session, "academy_dismissed");
        return true;
    }

    // ===== SERVER TICK: PROGRESS ============================================

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Skips all work when no class is open and on 9 of every 10 ticks.
        if (SESSIONS.isEmpty() || server.getTickCount() % TICK != 0) {
            return;
        }
        NightmareExtraSkillConfig.Nation c = cfg();
        NationWorldData data = NationService.data(server);
        // Overworld game time is the clock for deadlines and the teacher bar, matching start.
        long now = server.overworld().getGameTime();
        double radiusSq = c.academyRadius * c.academyRadius;

        // An explicit iterator lets sessions be removed during the loop.
        Iterator<Map.Entry<GlobalPos, Session>> sessions = SESSIONS.entrySet().iterator();
        while (sessions.hasNext()) {
            Session session = sessions.next().getValue();
            ServerLevel level = server.getLevel(session.pos.dimension());
            Nation nation = data.byId(session.nation);
            BlockPos core = session.pos.pos();
            // An unloaded core does not cancel the class; only a loaded core whose block is not an
            // ACADEMY condition block does.
            boolean structureOk = level == null || !level.isLoaded(core)
                    || (level.getBlockState(core).getBlock() instanceof NationConditionBlock block
                    && block.kind() == NationConditionBlock.Kind.ACADEMY);
            // The class is also cancelled once the nation no longer owns the core's chunk.
            if (level == null || nation == null || !structureOk || !nation.owns(level.dimension(), ChunkPos.asLong(core))) {
                sessions.remove();
                close(server, session, "academy_cancelled");
                continue;
            }

            ServerPlayer teacher = server.getPlayerList().getPlayer(session.teacher);
            // Present means alive, in the session's level and within academyRadius of the core
            // centre.
            boolean teacherHere = teacher != null && teacher.isAlive() && teacher.level() == level
                    && teacher.distanceToSqr(core.getX() + 0.5D, core.getY() + 0.5D, core.getZ() + 0.5D) <= radiusSq;
            // Offline or dead cancels the class; merely being away pauses it and sends warnings.
            if (teacher == null || !teacher.isAlive()) {          // teacher quit / died → class cancelled.
                sessions.remove();
                close(server, session, "academy_teacher_left");
                continue;
            }

            session.ticks++;
            if (session.ticks % SPEED_REFRESH == 0) {           // refresh bookshelf speed (cheap scan)
                session.speed = speed(level, session, nation, teacher);
            }
            // Example: speed 1.5 gives delta 15, so a required 1200 takes 80 runs, which is 800
            // server ticks.
            double delta = TICK * session.speed;
            if (teacherHere) {
                // Teacher progress grows whenever the teacher is present, with or without
                // students.
                session.teacherProgress += delta;
            } else if (session.ticks % WARN_EVERY == 0) {
                teacher.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_return_teacher")
                        .withStyle(ChatFormatting.RED), true);
            }

            // Each online student still learning counts as open; they earn only with
            // teacher + self both inside.
            int open = 0;
            // Students who are online and not done are counted in open; anyDone records that at
            // least one graduated.
            boolean anyDone = false;
            Iterator<Map.Entry<java.util.UUID, Student>> it = session.students.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<java.util.UUID, Student> entry = it.next();
                Student student = entry.getValue();
                // Graduated students are not re-scored; they only count toward anyDone.
                if (student.done) {
                    anyDone = true;
                    continue;
                }
                ServerPlayer studentPlayer = server.getPlayerList().getPlayer(entry.getKey());
                // Offline students are dropped with their progress; rejoining starts from 0.
                if (studentPlayer == null) { // apprentice went offline
                    student.bar.removeAllPlayers();
                    it.remove();
                    continue;
                }
                open++;
                boolean here = studentPlayer.level() == level && studentPlayer.distanceToSqr(core.getX() + 0.5D, core.getY() + 0.5D, core.getZ() + 0.5D) <= radiusSq;
                if (here && teacherHere) {
                    student.progress += delta;
                    // The bar is clamped to 1 because the last run can overshoot required.
                    student.bar.setProgress((float) Math.min(1D, student.progress / session.required));
                    if (student.progress >= session.required) {
                        student.done = true;
                        student.bar.removeAllPlayers();
                        anyDone = true;
                        // open is lowered because this student has stopped learning during this
                        // run.
                        open--;
                        graduate(studentPlayer, session);
                    }
                } else if (session.ticks % WARN_EVERY == 0) {
                    studentPlayer.displayClientMessage(Component.translatable(here
                            ? "trnightmare.nation.msg.academy_teacher_away"
                            : "trnightmare.nation.msg.academy_return").withStyle(ChatFormatting.RED), true);
                }
            }
            // Teacher bar shows the time remaining until the deadline.
            long slot = Math.max(1L, session.deadline - session.started);
            // The bar falls linearly from 1 at start to 0 at the deadline. Example: slot 1800 with
            // 900 elapsed gives 0.5. slot is at least 1 so a zero-length class cannot divide by
            // zero.
            session.teacherBar.setProgress(Math.max(0F, Math.min(1f, 1F - (float) (now - session.started) / slot)));
            // Shows the count of all students, graduates included, and the speed as a percentage:
            // 1.625 shows 163.
            session.teacherBar.setName(Component.translatable("trnightmare.nation.academy.bar.teacher_count",
                    SubordinateLearning.name(session.skill), session.students.size(), Math.round(session.speed * 100D)));

            // Conclude when no student is still learning and at least one graduated, or,
            // with no students, once the teacher has taught the full time; otherwise at the deadline.
            boolean finished = !session.students.isEmpty() && open == 0 && anyDone
                    || session.students.isEmpty() && session.teacherProgress >= session.required;
            // && binds tighter than ||. If every student went offline and was removed, the
            // teacher-progress branch applies. The deadline also leads to conclude, not close, so
            // a partial class still rewards its graduates.
            if (finished || now >= session.deadline) {
                sessions.remove();
                // teacher is non-null and alive here because the check above already cancelled
                // otherwise.
                conclude(server, level, session, nation, teacher);
                continue;
            }
        }
    }

    private static void graduate(ServerPlayer student, Session session) {
        NightmareExtraSkillConfig.Nation c = cfg();
        // The result decides both the message and whether the level-up sound plays.
        SubordinateLearning.Lesson result = SubordinateLearning.lesson(student, session.skill,
                Math.max(0D, c.academyLearningPoints), c.academyReviewMastery);
        Component name = SubordinateLearning.name(session.skill);
        Component msg = switch (result) {
            case LEARNED -> Component.translatable("trnightmare.nation.msg.academy_learned", name).withStyle(ChatFormatting.GOLD);
            case REVIEWED -> Component.translatable("trnightmare.nation.msg.academy_reviewed", name).withStyle(ChatFormatting.GREEN);
            case KNOWN -> Component.translatable("trnightmare.nation.msg.academy_known", name).withStyle(ChatFormatting.GRAY);
            case CANNOT -> Component.translatable("trnightmare.nation.msg.academy_cannot_learn", name).withStyle(ChatFormatting.RED);
            case STARTED, PROGRESS -> Component.translatable("trnightmare.nation.msg.academy_progress", name).withStyle(ChatFormatting.GREEN);
        };
        student.displayClientMessage(msg, false);
        // No sound when the student cannot learn the skill or already knows it.
        if (result != SubordinateLearning.Lesson.CANNOT && result != SubordinateLearning.Lesson.KNOWN) {
            student.serverLevel().playSound(null, student.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6F, 1.2F);
        }
    }

    private static void conclude(MinecraftServer server, ServerLevel level, Session session, Nation nation,
                                 ServerPlayer teacher) {
        NightmareExtraSkillConfig.Nation c = cfg();
        // Only graduates count; online students who had not finished are told the class failed.
        int studentCount = 0;
        for (Map.Entry<java.util.UUID, Student> entry : session.students.entrySet()) {
            entry.getValue().bar.removeAllPlayers();
            if (entry.getValue().done) {
                studentCount++;
            } else {
                ServerPlayer student = server.getPlayerList().getPlayer(entry.getKey());
                if (student != null) {
                    student.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_failed")
                            .withStyle(ChatFormatting.RED), false);
                }
            }
        }
        session.teacherBar.removeAllPlayers();

        int subordinateCount = 0;
        // Subordinates study only when enabled and the class succeeded: at least one graduate, or
        // the teacher taught the full time.
        if (c.academySubordinates && (studentCount > 0 || session.teacherProgress >= session.required)) {
            subordinateCount = subordinates(level, session, nation);
        }
        int taught = studentCount + subordinateCount;
        // Nothing taught means no mastery, records, titles or Education. The cooldown set in start
        // still stands.
        if (taught <= 0) {
            teacher.displayClientMessage(Component.translatable("trnightmare.nation.msg.academy_empty")
                    .withStyle(ChatFormatting.YELLOW), false);
            return;
        }

        // The TEACHER gains mastery per student taught, up to a cap.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(teacher).getSkill(session.skill).orElse(null);
        // Skipped if the teacher no longer has the skill or it is already mastered. Example: 5 per
        // student, cap 20, 6 taught gives min(20, 30) = 20.
        if (instance != null && session.skill instanceof TensuraSkill tensura && !instance.isMastered(teacher)) {
            double points = Math.min(Math.max(0D, c.academyTeacherMasteryMax),
                    Math.max(0D, c.academyTeacherMasteryPerStudent) * taught);
            if (points > 0D) {
                tensura.addMasteryPoint(instance, teacher, points);
            }
        }

        addRecord(teacher, STAT_CLASSES, 1);
        addRecord(teacher, STAT_STUDENTS, taught);
        // Runs after the records are updated, so title checks see the new counts.
        TitleAPI.evaluateAcquisitions(teacher);

        // Into the nation's EDUCATION score, boosted by the nation's scholar guild.
        double gain = (Math.max(0D, c.educationPerClass) + Math.max(0D, c.educationPerStudent) * taught)
                * (1D + NationGuilds.scholarEducation(server, nation));
        // gain = (perClass + perStudent * taught) * (1 + scholar). Example: 2, 0.5, 4 taught and
        // scholar 0.25 give (2 + 2) * 1.25 = 5.
        nation.setEducation(nation.education() + gain);
        nation.setClassesHeld(nation.classesHeld() + 1);
        NationService.data(server).touch();

        level.playSound(null, session.pos.pos(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1F, 1.1F);
        NationService.broadcast(server, nation, Component.translatable("trnightmare.nation.msg.academy_finished",
                teacher.getDisplayName(), SubordinateLearning.name(session.skill), taught,
                String.format(java.util.Locale.ROOT, "%.1f", nation.education())).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Lets the nation's subordinates near the Academy study the taught skill too
     * (each through its own {@link SubordinateLearning#lesson}); returns how many
     * of them made progress.
     */
    private static int subordinates(ServerLevel level, Session session, Nation nation) {
        NightmareExtraSkillConfig.Nation c = cfg();
        // A cap of 0 (or a negative config) turns subordinate study off.
        int cap = Math.max(0, c.academyMaxSubordinates);
        if (cap == 0) {
            return 0;
        }
        NationWorldData data = NationService.data(level.getServer());
        // An axis-aligned box around the core block grown by academyRadius: a cube, unlike the
        // spherical player checks.
        AABB area = new AABB(session.pos.pos()).inflate(c.academyRadius);
        int spawned = 0, taken = 0;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            // Players are handled as students, never as subordinates.
            if (candidate instanceof Player) {
                continue;
            }
            UUID owner = NationOperators.ownerOf(candidate);
            // An owned creature belongs if its owner's nation is this nation; an unowned one is
            // matched by the nation id recorded for the subordinate.
            boolean yours = owner != null ? data.nationOf(owner) == nation
                    : nation.id().equals(NationOperators.nationOfSubordinate(candidate.getUUID()));
            if (!yours) {
                continue;
            }
            // Post-increment: exactly cap eligible candidates are tried. Those that end CANNOT or
            // KNOWN still use a slot. Example: with cap 3, the fourth eligible candidate breaks
            // the loop.
            if (taken++ >= cap) {
                break;
            }
            SubordinateLearning.Lesson result = SubordinateLearning.lesson(candidate, session.skill,
                    Math.max(0D, c.academyLearningPoints), c.academyReviewMastery);
            if (result == SubordinateLearning.Lesson.CANNOT || result == SubordinateLearning.Lesson.KNOWN) {
                continue;
            }
            // Counts only the subordinates that made progress; this is what conclude adds to the
            // number taught.
            spawned++;
            LifeEvents.studied(candidate, true);
            ServerPlayer master = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
            // The owner hears about it only on a full LEARNED result and only if online.
            if (master != null && result == SubordinateLearning.Lesson.LEARNED) {
                master.sendSystemMessage(Component.translatable("trnightmare.nation.msg.academy_subordinate",
                        candidate.getDisplayName(), SubordinateLearning.name(session.skill)).withStyle(ChatFormatting.AQUA));
            }
        }
        return spawned;
    }

    /**
     * Only hides bars and sends messages. Callers must remove the session from SESSIONS first, and
     * no rewards are given.
     */
    private static void close(MinecraftServer server, Session session, String messageKey) {
        session.teacherBar.removeAllPlayers();
        Component msg = Component.translatable("trnightmare.nation.msg." + messageKey).withStyle(ChatFormatting.YELLOW);
        ServerPlayer teacher = server.getPlayerList().getPlayer(session.teacher);
        if (teacher != null) {
            teacher.displayClientMessage(msg, false);
        }
        for (Map.Entry<java.util.UUID, Student> entry : session.students.entrySet()) {
            entry.getValue().bar.removeAllPlayers();
            ServerPlayer student = server.getPlayerList().getPlayer(entry.getKey());
            // Graduates already got their lesson, so they are not sent the cancellation notice.
            if (student != null && !entry.getValue().done) {
                student.displayClientMessage(msg, false);
            }
        }
    }

    // ===== HELPERS ==========================================================

    /**
     * Display name of the skill bound to a book (or the stack's own name).
     */
    public static Component skillName(ItemStack book) {
        ManasSkill skill = SubordinateLearning.bookSkill(book);
        // A book with no bound skill falls back to the stack's hover name.
        return skill == null ? book.getHoverName() : SubordinateLearning.name(skill);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Bars are emptied before the maps are cleared so no player keeps a stale bossbar.
        // Cooldowns also reset, so they do not outlast a restart.
        for (Session session : SESSIONS.values()) {
            session.teacherBar.removeAllPlayers();
            session.students.values().forEach(student -> student.bar.removeAllPlayers());
        }
        SESSIONS.clear();
        COOLDOWNS.clear();
    }

    private static boolean fail(ServerPlayer player, String key, Object... args) {
        // Always returns false so callers can return its result directly; args fill the
        // translation placeholders.
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args).withStyle(ChatFormatting.RED), false);
        return false;
    }
}
