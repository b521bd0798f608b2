package com.github.ixrotro.trnightmare.ability.skill.unique.reprisal;

import com.github.ixrotro.trnightmare.ability.skill.unique.ReprisalSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.ReprisalConfig;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationDiplomacy;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;
import com.github.ixrotro.trnightmare.network.play2client.ReprisalFxPacket;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Reprisal mechanics, kept out of the skill class: the damage ledger, marks on
 * defeat and the rival archive, Tenacity (death save), the Opus counter stance,
 * the Rival's Teacher, Trick Shot (auto-dodge retaliation), Against All Odds,
 * the footwork skill grants and the rival list.
 */
public final class ReprisalCombat {

    /** Recent damage ledger: victim uuid → attacker uuid → hit log, pruned per
     * {@code markDamageWindowSeconds}. A victim's attackers are pruned on every
     * recorded hit; the victim's entry is dropped by {@link #forget}. */
    private static final Map<UUID, Map<UUID, ArrayDeque<Hit>>> HITS = new HashMap<>();

    /** Set while a Reprisal strike's own hit is resolving, so the hooks skip it. */
    private static boolean returning;

    private ReprisalCombat() {}

    /** The holder's Reprisal instance, or null if it is missing or its mastery is negative. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.REPRISAL.get()).orElse(null);
        // A negative mastery counts as not holding Reprisal at all.
        return instance == null || instance.getMastery() < 0 ? null : instance;
    }

    /** True while a Reprisal strike's own hit is resolving. See {@link #returning}. */
    public static boolean returning() {
        return returning;
    }

    // ── Damage ledger ────────────────────────────────────────────────────────

    private record Hit(long time, float amount) {}

    /** Log who hurt whom, and for how much. */
    public static void recordHit(LivingEntity victim, LivingEntity attacker, float amount) {
        // Zero or negative amounts and self-inflicted damage never enter the ledger.
        if (amount <= 0 || attacker == victim) return;
        long now = victim.level().getGameTime();
        // The window is converted from seconds to game ticks, with a floor of one second. A
        // setting of 5 gives 100 ticks, and 0 or less gives 20.
        long window = Math.max(1, ReprisalConfig.get().markDamageWindowSeconds) * 20L;
        Map<UUID, ArrayDeque<Hit>> byAttacker = HITS.computeIfAbsent(victim.getUUID(), k -> new HashMap<>());
        // prune stale hits and drop attackers left without any, then record this hit
        byAttacker.values().forEach(hits -> prune(hits, now, window));
        // Attackers left with no hits in the window are removed, so the per-victim map only holds
        // recent attackers.
        byAttacker.values().removeIf(ArrayDeque::isEmpty);
        byAttacker.computeIfAbsent(attacker.getUUID(), k -> new ArrayDeque<>())
                .addLast(new Hit(now, amount));
    }

    private static void prune(ArrayDeque<Hit> hits, long now, long window) {
        while (!hits.isEmpty() && now - hits.peekFirst().time() > window) hits.pollFirst();
    }

    private static float damageFrom(LivingEntity victim, LivingEntity attacker) {
        Map<UUID, ArrayDeque<Hit>> byAttacker = HITS.get(victim.getUUID());
        if (byAttacker == null) return 0;
        ArrayDeque<Hit> hits = byAttacker.get(attacker.getUUID());
        if (hits == null) return 0;
        long now = victim.level().getGameTime();
        // The ledger is pruned on read too, since no new hit may have arrived to prune it since
        // the damage happened.
        prune(hits, now, Math.max(1, ReprisalConfig.get().markDamageWindowSeconds) * 20L);
        float total = 0;
        for (Hit hit : hits) total += hit.amount();
        return total;
    }

    public static void forget(UUID victim) {
        HITS.remove(victim);
    }

    /** The living killer behind a killing blow, if any. Kill commands, falls,
     * the void and the world border have no killer, nor do Tensura sources
     * flagged as not an actual death; the user never counts as their own killer. */
    @Nullable
    private static LivingEntity killerOf(LivingEntity user, DamageSource source) {
        // Falls are caught both by their damage type and by the fall tag.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.is(DamageTypes.FALL) || source.is(DamageTypes.OUTSIDE_BORDER)
                || source.is(DamageTypeTags.IS_FALL)) return null;
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$isNotActualDeath()) return null;
        // The killer is compared by reference and by UUID, so a different entity object for the
        // same user is still rejected.
        return source.getEntity() instanceof LivingEntity killer
                && killer != user && !killer.getUUID().equals(user.getUUID()) ? killer : null;
    }

    // ── Rival-eligibility gates ──────────────────────────────────────────────

    /** Boss-like: any entity tagged {@code c:bosses}, any Ender Dragon or Wither. */
    public static boolean isBoss(LivingEntity entity) {
        return entity.getType().is(Tags.EntityTypes.BOSSES)
                || entity instanceof EnderDragon || entity instanceof WitherBoss;
    }

    /** Whether a living target may be recorded as a rival at all: every player,
     * and mobs only when named or boss-like. */
    public static boolean canCarryMarks(LivingEntity entity) {
        if (entity instanceof Player) return true;
        return entity instanceof Mob && (entity.hasCustomName() || isBoss(entity));
    }

    /** Whether two entities are on friendly terms — allied in the game's sense,
     * or, for two players, in the same nation or in nations on friendly terms. */
    public static boolean friendly(ServerLevel level, LivingEntity user, LivingEntity other) {
        if (user.isAlliedTo(other) || other.isAlliedTo(user)) return true;
        // Nations only matter when both entities are players. Any other pair is friendly only if
        // one is allied to the other.
        if (!(user instanceof Player) || !(other instanceof Player)) return false;
        NationWorldData nations = NationWorldData.get(level.getServer());
        Nation mine = nations.nationOf(user.getUUID());
        Nation theirs = nations.nationOf(other.getUUID());
        // Two players are friendly when both belong to a nation that is the same one, by reference
        // or id, or whose relation is friendly. A player without a nation is never friendly this
        // way.
        return mine != null && theirs != null
                && (mine == theirs || mine.id().equals(theirs.id()) || NationDiplomacy.relation(mine, theirs).friendly());
    }

    // ── Vengeance (marks) ────────────────────────────────────────────────────

    /** On the user's death: mark the killer as a rival. The killer must carry
     * marks, not be friendly, reach the EP share of the user's max EP, and have
     * dealt a share of the user's max health within the damage window; a rival
     * can't be re-marked during the mark cooldown. Each mark costs max magicules.
     * The kill skill is recorded while toggled; a mastered Reprisal may analyze
     * the rival's skills into the archive. */
    public static void defeat(ReprisalSkill skill, ManasSkillInstance instance, LivingEntity user, DamageSource source) {
        if (!(user.level() instanceof ServerLevel level)) return;
        LivingEntity killer = killerOf(user, source);
        float dealt = killer == null ? 0 : damageFrom(user, killer);
        // The victim's hits are read into dealt first, then the ledger is cleared before any
        // eligibility check. Every death, even one with no killer or an ineligible killer, starts
        // the next life with an empty ledger.
        forget(user.getUUID()); // the ledger is cleared either way
        if (killer == null || !skill.isInSlot(user) || !canCarryMarks(killer)
                || friendly(level, user, killer)) return;
        ReprisalConfig cfg = ReprisalConfig.get();
        // For example, a user with 10000 max EP and markEpShare 0.5 is only marked by a killer
        // with at least 5000 max EP.
        if (EnergyHelper.getMaxEP(killer) < EnergyHelper.getMaxEP(user) * cfg.markEpShare) return;
        // For example, with 20 max health and markDamageShare 0.25, the killer must have dealt at
        // least 5 damage within the window.
        if (dealt < user.getMaxHealth() * cfg.markDamageShare) return;
        // Wall-clock milliseconds, not game ticks, so the mark cooldown also counts time while the
        // world is not running. listRivals uses the same clock.
        long nowMs = System.currentTimeMillis();
        ReprisalData.Rival previous = ReprisalData.rival(instance, killer.getUUID());
        // The cooldown only guards a rival who already has marks. A rival entry with zero marks
        // can be marked at once.
        if (previous != null && previous.marks() > 0
                && nowMs - previous.lastMark() < Math.max(0, cfg.markCooldownSeconds) * 1000L) return;

        int marks = ReprisalData.addMark(instance, killer.getUUID(), killer.getName().getString(), nowMs);
        double base = EnergyHelper.getBaseMaxMagicule(user);
        // Each mark lowers the base max magicules by markMagiculeLoss, never below zero. A
        // negative loss setting is treated as zero.
        EnergyHelper.setMaxMagicule(user, Math.max(0, base - Math.max(0, cfg.markMagiculeLoss)));
        instance.addMasteryPoint(user);

        if (killer instanceof Player rival) {
            rival.sendSystemMessage(Component.translatable(marks == 1
                            ? "trnightmare.reprisal.mark.first" : "trnightmare.reprisal.mark.again")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
        if (user instanceof Player player) {
            player.sendSystemMessage(Component.translatable("trnightmare.reprisal.mark.gained",
                    killer.getDisplayName(), marks, ReprisalData.totalMarks(instance)).withStyle(ChatFormatting.RED));
        }
        ReprisalFxPacket.send(killer, 3, killer.position(), killer.position(), killer.getBbHeight(), marks == 1 ? 1 : 0);
        level.playSound(null, killer.getX(), killer.getY(), killer.getZ(),
                SoundEvents.WITHER_SKELETON_STEP, SoundSource.PLAYERS, 1.2f, 0.5f);

        // the kill skill is only recorded while toggled
        if (instance.isToggled()) recordKillSkill(instance, killer, source);
        // a mastered Reprisal may analyze the rival's skills into the archive
        if (instance.isMastered(user) && marks >= cfg.memoryMarks && user.getRandom().nextDouble() < cfg.memoryChance) {
            analyzeRival(level, instance, user, killer);
        }
    }

    /** Remember the rival's killing skill when the death came from a Tensura skill. */
    private static void recordKillSkill(ManasSkillInstance instance, LivingEntity killer, DamageSource source) {
        if (!(source instanceof TensuraDamageSource tensura)) return;
        ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
        if (attack == null || attack.getSkillId() == null) return;
        ReprisalData.setKillSkill(instance, killer.getUUID(), attack.getSkillId().toString());
    }

    /** Archive every archivable skill the rival has learned (not temporary, not
     * forgotten, not protected) under the rival's entry and report how many were new. */
    private static void analyzeRival(ServerLevel level, ManasSkillInstance instance, LivingEntity user, LivingEntity killer) {
        List<String> found = new ArrayList<>();
        // the rival's learned skills at the moment of defeat
        for (ManasSkillInstance known : SkillAPI.getSkillsFrom(killer).getLearnedSkills()) {
            // Temporary skills, forgotten skills (negative mastery) and skills without an id are
            // skipped.
            if (known.isTemporarySkill() || known.getMastery() < 0 || known.getSkillId() == null) continue;
            // protected instances are never archived
            if (ReprisalLoss.protectedInstance(known)) continue;
            if (ReprisalLoss.archivable(level, known.getSkill())) found.add(known.getSkillId().toString());
        }
        // Only skills not already in this rival's archive count as added, and the message reports
        // that number.
        int added = ReprisalData.archive(instance, killer.getUUID(), found);
        if (user instanceof Player player) {
            player.sendSystemMessage(Component.translatable(added > 0 ? "trnightmare.reprisal.memory.analyzed"
                            : "trnightmare.reprisal.memory.nothing", killer.getDisplayName(), added)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ── Tenacity ─────────────────────────────────────────────────────────────

    /** Cheat death: restore a share of health, put out fire, grant brief
     * invulnerability and start the cooldown. Kill commands and the void are
     * not survived. Returns whether the death was prevented. */
    public static boolean tenacity(ManasSkillInstance instance, LivingEntity user, DamageSource source) {
        if (!instance.isMastered(user)) return false;
        // Falls are survivable here, even though they never mark a killer.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        ReprisalConfig cfg = ReprisalConfig.get();
        if (ReprisalData.totalMarks(instance) < cfg.tenacityMarks) return false;
        long now = user.level().getGameTime();
        if (now < ReprisalData.getLong(instance, "ReprisalTenacityReady")) return false;

        // The user is left with at least 1 health. With 20 max health and a share of 0.3 that is
        // 6, and with a share of 0 it is 1.
        user.setHealth(Math.max(1, (float) (user.getMaxHealth() * cfg.tenacityHealthShare)));
        user.clearFire();
        ReprisalData.putLong(instance, "ReprisalInvulnerableUntil", now + Math.max(0, cfg.tenacityInvulnerableTicks));
        ReprisalData.putLong(instance, "ReprisalTenacityReady", now + Math.max(0, cfg.tenacityCooldownSeconds) * 20L);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 0.6f);
        ReprisalFxPacket.send(user, 5, user.position(), user.position(), user.getBbHeight(), 0);
        ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.tenacity").withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ── Opus ─────────────────────────────────────────────────────────────────

    /** Incoming damage: returns false to cancel it. Cancelled while Tenacity's
     * invulnerability lasts (unless it bypasses invulnerability), and while the
     * Opus stance is open a living attacker's non-ultimate hit is countered instead. */
    public static boolean beingDamaged(ReprisalSkill skill, ManasSkillInstance instance, LivingEntity user,
                                       DamageSource source, float amount) {
        long now = user.level().getGameTime();
        if (now < ReprisalData.getLong(instance, "ReprisalInvulnerableUntil")
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        long until = ReprisalData.getLong(instance, "ReprisalOpusUntil");
        // An end of zero or less means the stance is closed. A past end means it lapsed. A hit
        // resolving during a Reprisal strike passes through untouched.
        if (until <= 0 || now > until || returning) return true;
        // inside the window: a living attacker's hit is countered, ultimates pass through
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == user || ultimate(source)) return true;
        counter(skill, instance, user, attacker, amount);
        // Returning false cancels the incoming hit entirely. The counter replaces the damage
        // rather than adding to it.
        return false;
    }

    /** Whether the hit comes from an ultimate skill, which the stance can't counter. */
    private static boolean ultimate(DamageSource source) {
        if (source instanceof TensuraDamageSource tensura) {
            // An ultimate is recognised by the skill type on the source or by the skill of its
            // ability instance.
            if (tensura.tensura$getSkillType() == Skill.SkillType.ULTIMATE) return true;
            ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
            return attack != null && attack.getSkill() instanceof Skill skill
                    && skill.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    /** The counter: closes the stance, starts the cooldown (longer against a
     * marked rival) and strikes back with resistance, barrier and dodge bypass,
     * scaling with the damage just taken. */
    private static void counter(ReprisalSkill skill, ManasSkillInstance instance, LivingEntity user, LivingEntity attacker, float amount) {
        ReprisalConfig cfg = ReprisalConfig.get();
        boolean rival = ReprisalData.marks(instance, attacker.getUUID()) > 0;
        // The stance is closed before the strike, so each opened stance counters at most one hit.
        ReprisalData.putLong(instance, "ReprisalOpusUntil", 0L);
        // A marked rival uses the separate rival cooldown, with a floor of one second, on the
        // stance's mode 2.
        instance.setCoolDown(Math.max(1, rival ? cfg.opusRivalCooldownSeconds : cfg.opusCooldownSeconds), ReprisalSkill.MODE_OPUS);
        instance.addMasteryPoint(user);

        DamageSource source = skill.createSource(instance, user, TensuraDamageTypes.MAGIC_GENERIC, ReprisalSkill.MODE_OPUS);
        if (source instanceof TensuraDamageSource tensura) {
            // The existing bypass levels are only ever raised, never lowered, by the configured
            // values.
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), (float) cfg.opusResistanceBypass));
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), (float) cfg.opusBarrierBypass));
            tensura.tensura$setDodgeBypass();
        }
        // For example, opusDamage 10 and opusReflectShare 0.5 after taking 20 damage strike back
        // for 20. A negative amount adds nothing.
        float damage = (float) (cfg.opusDamage + Math.max(0, amount) * cfg.opusReflectShare);
        Vec3 from = user.position().add(0, user.getBbHeight() * 0.6, 0);
        Vec3 to = attacker.position().add(0, attacker.getBbHeight() * 0.55, 0);
        ReprisalFxPacket.send(user, 1, from, from, 0, 0);
        ReprisalFxPacket.send(user, 2, from, to, Math.max(1, attacker.getBbHeight()), 1);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1f, 1.6f);
        user.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.4f, 0.6f);
        strike(attacker, source, damage);
        ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.opus.countered", attacker.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
    }

    /** A Reprisal-delivered hit: flagged as returning and ignoring the target's
     * hurt cooldown. */
    private static void strike(LivingEntity target, DamageSource source, float damage) {
        // The flag is static and spans the whole hurt call, so any Reprisal hook reached from
        // inside this hit sees it. An Opus counter or Trick Shot landing on another Reprisal
        // holder is therefore neither countered nor sent back again. The finally block clears it
        // even if the hurt call throws.
        returning = true;
        try {
            // Zeroing the hurt cooldown lets the strike land even when the target was hit moments
            // ago, for example by the blow that triggered the counter.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
        } finally {
            returning = false;
        }
    }

    // ── Opus stance ──────────────────────────────────────────────────────────

    /** The hold: opens the stance (with effects and sound when it wasn't open)
     * and keeps it open for two more ticks. Once held for the full window it
     * ends as a whiff. Returns whether the stance is open. */
    public static boolean holdStance(ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        // Mode 2's cooldown blocks opening the stance.
        if (instance.onCoolDown(ReprisalSkill.MODE_OPUS)) return false;
        ReprisalConfig cfg = ReprisalConfig.get();
        long now = user.level().getGameTime();
        long until = ReprisalData.getLong(instance, "ReprisalOpusUntil");
        // Holding for the full window, at least one tick, ends the stance as a whiff instead of
        // keeping it open.
        if (heldTicks >= Math.max(1, cfg.opusWindowTicks)) {
            endStance(instance, user, true); // the window closed without a counter
            return false;
        }
        // Effects and sound play only when the stance opens fresh, not on every refresh.
        if (until <= 0 || now > until) {
            Vec3 at = user.position();
            ReprisalFxPacket.send(user, 0, at, user.getLookAngle(), user.getBbHeight(), Math.max(1, cfg.opusWindowTicks));
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2f, 0.7f);
        }
        // The stance only lasts two ticks past the current hold tick. Holding at tick 100 sets the
        // end to 102, so counters stop after tick 102. If holding stops, tick() closes the stance
        // as a whiff once the time passes 104.
        ReprisalData.putLong(instance, "ReprisalOpusUntil", now + 2); // lapses unless the hold refreshes it
        return true;
    }

    /** Close the open stance. A whiffed stance starts the cooldown if none is running. */
    public static void endStance(ManasSkillInstance instance, LivingEntity user, boolean whiff) {
        // If the stance is already closed this does nothing, so repeated calls don't resend
        // effects or restart the cooldown.
        if (ReprisalData.getLong(instance, "ReprisalOpusUntil") <= 0) return;
        ReprisalData.putLong(instance, "ReprisalOpusUntil", 0L);
        ReprisalFxPacket.send(user, 1, user.position(), user.position(), 0, 0);
        // A whiff never shortens or replaces a cooldown that is already running, such as the
        // longer rival cooldown set by a counter.
        if (whiff && !instance.onCoolDown(ReprisalSkill.MODE_OPUS)) {
            instance.setCoolDown(Math.max(1, ReprisalConfig.get().opusCooldownSeconds), ReprisalSkill.MODE_OPUS);
        }
    }

    // ── The Rival's Teacher ──────────────────────────────────────────────────

    /** Incoming damage while toggled: when a rival hits with the skill recorded
     * as their kill skill, the damage is scaled by the teacher multiplier and
     * that skill goes on cooldown for the rival in every mode. */
    public static void teacher(ManasSkillInstance instance, LivingEntity user, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == user) return;
        if (!(source instanceof TensuraDamageSource tensura)) return;
        ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
        if (attack == null || attack.getSkillId() == null) return;
        ReprisalData.Rival rival = ReprisalData.rival(instance, attacker.getUUID());
        // The kill skill is matched by its id string against the skill behind this hit.
        if (rival == null || rival.killSkill().isEmpty()
                || !rival.killSkill().equals(attack.getSkillId().toString())) return;
        long now = user.level().getGameTime();
        if (now < ReprisalData.getLong(instance, "ReprisalTeacherReady")) return;
        ReprisalConfig cfg = ReprisalConfig.get();

        Float current = amount.get();
        // A missing amount is treated as 0. A multiplier of 0.5 halves the hit.
        amount.set((float) ((current == null ? 0f : current) * cfg.teacherDamageMultiplier));
        ReprisalData.putLong(instance, "ReprisalTeacherReady", now + Math.max(0, cfg.teacherCooldownSeconds) * 20L);

        // the technique goes cold for the rival, every mode
        Skills skills = SkillAPI.getSkillsFrom(attacker);
        // The cooldown goes on the rival's own stored instance of that skill. If the rival doesn't
        // hold it, only the messages and effects follow.
        ManasSkillInstance owned = skills.getSkill(attack.getSkill()).orElse(null);
        int seconds = Math.max(1, cfg.teacherSkillCooldownSeconds);
        if (owned != null) {
            // At least mode 0 is cooled even if the skill reports no modes.
            for (int mode = 0; mode < Math.max(1, owned.getModes()); mode++) {
                // A longer cooldown the rival already has is kept.
                owned.setCoolDown(Math.max(owned.getCoolDown(mode), seconds), mode);
            }
            owned.markDirty();
            skills.markDirty();
        }
        Component skillName = attack.getSkill().getName() == null
                ? Component.literal(attack.getSkillId().toString()) : attack.getSkill().getName();
        ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.teacher.user", skillName)
                .withStyle(ChatFormatting.AQUA));
        if (attacker instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.reprisal.teacher.attacker", skillName, seconds)
                    .withStyle(ChatFormatting.RED), true);
        }
        Vec3 at = user.position().add(0, user.getBbHeight() * 0.6, 0);
        ReprisalFxPacket.send(user, 2, at, at, Math.max(1, user.getBbHeight() * 0.6f), 0);
    }

    // ── Trick Shot (auto-dodge) ──────────────────────────────────────────────

    /** After an auto-dodge: with enough total marks, the dodged damage is sent
     * back at the living attacker, bypassing dodge. */
    public static void onAutoDodge(LivingEntity user, DamageSource source, float amount) {
        // Reprisal's own strikes, client-side calls and empty dodges never send damage back.
        if (returning || user.level().isClientSide() || amount <= 0) return;
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == user || !attacker.isAlive()) return;
        ManasSkillInstance instance = held(user);
        if (instance == null || ReprisalData.totalMarks(instance) < ReprisalConfig.get().trickMarks) return;
        if (!(instance.getSkill() instanceof ReprisalSkill skill)) return;

        DamageSource back = skill.createSource(instance, user,
                user instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK, 0);
        if (back instanceof TensuraDamageSource tensura) tensura.tensura$setDodgeBypass();
        Vec3 from = user.position().add(0, user.getBbHeight() * 0.6, 0);
        Vec3 to = attacker.position().add(0, attacker.getBbHeight() * 0.55, 0);
        ReprisalFxPacket.send(user, 2, from, to, Math.max(0.6f, attacker.getBbHeight() * 0.6f), 2);
        // The full dodged amount is returned, and the target's hurt cooldown is ignored.
        strike(attacker, back, amount);
    }

    // ── Against All Odds ─────────────────────────────────────────────────────

    /** Against a targeted rival with enough marks: boost damage and dodge
     * chances by their marks for a limited time, then start the cooldown. */
    public static void againstAllOdds(ReprisalSkill skill, ManasSkillInstance instance, LivingEntity user) {
        if (instance.onCoolDown(ReprisalSkill.MODE_ODDS)) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.cooldown",
                    instance.getCoolDown(ReprisalSkill.MODE_ODDS)).withStyle(ChatFormatting.GRAY));
            return;
        }
        ReprisalConfig cfg = ReprisalConfig.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, cfg.oddsRange, 0.2, false, false, false);
        // Targeting yourself counts as zero marks and always fails the check.
        int marks = target == null || target == user ? 0 : ReprisalData.marks(instance, target.getUUID());
        if (target == null || marks < cfg.oddsMarks) {
            ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.odds.no_target", cfg.oddsMarks)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        long now = user.level().getGameTime();
        // The marks are stored so tick() can rebuild the modifiers from them if they are lost
        // before the duration ends.
        ReprisalData.putInt(instance, "ReprisalOddsMarks", marks);
        // The duration has a floor of one second, stored as the game tick at which it ends.
        ReprisalData.putLong(instance, "ReprisalOddsUntil", now + Math.max(1, cfg.oddsDurationSeconds) * 20L);
        applyOdds(user, marks);
        instance.setCoolDown(Math.max(1, cfg.oddsCooldownSeconds), ReprisalSkill.MODE_ODDS);
        instance.addMasteryPoint(user);

        // The damage bonus is shown as a percent and the dodge value as stored. For example, 0.05
        // per mark with 4 marks and a cap of 0.5 gives 20.0. applyOdds computes the same capped
        // values.
        double damage = Math.min(cfg.oddsDamageCap, cfg.oddsDamagePerMark * marks) * 100.0;
        double dodge = Math.min(cfg.oddsDodgeCap, cfg.oddsDodgePerMark * marks);
        ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.odds.on",
                target.getDisplayName(), marks, String.format("%.1f", damage), String.format("%.1f", dodge),
                cfg.oddsDurationSeconds).withStyle(ChatFormatting.GOLD));
        ReprisalFxPacket.send(user, 4, user.position(), target.position(), user.getBbHeight(), marks);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    private static final ResourceLocation ODDS_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "reprisal/against_all_odds_damage");
    private static final ResourceLocation ODDS_MELEE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "reprisal/against_all_odds_melee_dodge");
    private static final ResourceLocation ODDS_PROJECTILE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "reprisal/against_all_odds_projectile_dodge");

    private static void applyOdds(LivingEntity user, int marks) {
        ReprisalConfig cfg = ReprisalConfig.get();
        double damage = Math.min(cfg.oddsDamageCap, cfg.oddsDamagePerMark * marks);
        double dodge = Math.min(cfg.oddsDodgeCap, cfg.oddsDodgePerMark * marks);
        // ADD_MULTIPLIED_TOTAL scales the final attack damage by one plus the amount. An amount of
        // 0.2 gives ×1.2.
        modifier(user, Attributes.ATTACK_DAMAGE, ODDS_DAMAGE, damage, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ODDS_MELEE, dodge, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ODDS_PROJECTILE, dodge, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modifier(LivingEntity user, Holder<Attribute> attribute,
                                 ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = user.getAttribute(attribute);
        if (instance == null) return;
        // Any earlier modifier with this id is removed first. Re-applying then replaces the old
        // value instead of being rejected as a duplicate id.
        instance.removeModifier(id);
        // Transient modifiers are not saved with the entity, which is why tick() re-applies them
        // while the duration lasts. An amount of zero or less only removes the modifier, and
        // clearOdds relies on this.
        if (amount > 0) instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static boolean hasOdds(LivingEntity user) {
        AttributeInstance instance = user.getAttribute(Attributes.ATTACK_DAMAGE);
        return instance != null && instance.getModifier(ODDS_DAMAGE) != null;
    }

    /** Strip all Against All Odds modifiers and clear the duration flag. */
    public static void clearOdds(ManasSkillInstance instance, LivingEntity user) {
        modifier(user, Attributes.ATTACK_DAMAGE, ODDS_DAMAGE, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, ODDS_MELEE, 0, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, ODDS_PROJECTILE, 0, AttributeModifier.Operation.ADD_VALUE);
        // The stored end is only written when it isn't already zero.
        if (ReprisalData.getLong(instance, "ReprisalOddsUntil") != 0) ReprisalData.putLong(instance, "ReprisalOddsUntil", 0L);
    }

    // ── Tick work ────────────────────────────────────────────────────────────

    /** Expire or re-apply odds, close a lapsed Opus stance, strip Fear when
     * mastered, and keep the footwork skills granted. */
    public static void tick(ReprisalSkill skill, ManasSkillInstance instance, LivingEntity user) {
        long now = user.level().getGameTime();
        long oddsUntil = ReprisalData.getLong(instance, "ReprisalOddsUntil");
        // An odds end of zero means Against All Odds is not active.
        if (oddsUntil > 0) {
            if (now >= oddsUntil) {
                clearOdds(instance, user);
                ReprisalSkill.message(user, Component.translatable("trnightmare.reprisal.odds.off").withStyle(ChatFormatting.GRAY));
            } else if (!hasOdds(user)) {
                applyOdds(user, ReprisalData.getInt(instance, "ReprisalOddsMarks")); // re-apply lost modifiers
            }
        }
        long opusUntil = ReprisalData.getLong(instance, "ReprisalOpusUntil");
        // stance no longer refreshed by the hold: close it as a whiff
        if (opusUntil > 0 && now > opusUntil + 2) endStance(instance, user, true);
        // Fear is checked every 10 ticks, and only once Reprisal is mastered.
        if (user.tickCount % 10 == 0 && instance.isMastered(user)) {
            Holder<MobEffect> fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
            if (user.hasEffect(fear)) user.removeEffect(fear);
        }
        // The footwork skills are re-granted every 100 ticks, so a skill that was removed or
        // forgotten comes back.
        if (user.tickCount % 100 == 0) grantFootwork(user);
    }

    // ── Footwork grants ──────────────────────────────────────────────────────

    /** Give the user Ultra Instinct and Thought Acceleration, restoring a
     * forgotten one (negative mastery) to mastery 0. */
    public static void grantFootwork(LivingEntity user) {
        Skills skills = SkillAPI.getSkillsFrom(user);
        grant(user, skills, ExtraSkills.ULTRA_INSTINCT.get());
        grant(user, skills, ExtraSkills.THOUGHT_ACCELERATION.get());
    }

    private static void grant(LivingEntity user, Skills skills, ManasSkill skill) {
        ManasSkillInstance existing = skills.getSkill(skill).orElse(null);
        // A skill already held with mastery 0 or more is left untouched.
        if (existing != null && existing.getMastery() >= 0) return;
        if (existing != null) { // restore a forgotten skill at mastery 0
            existing.setMastery(0);
            existing.markDirty();
            skills.markDirty();
        } else if (skill instanceof TensuraSkill tensura) {
            SkillHelper.learnSkill(user, tensura.createDefaultInstance());
        } else {
            SkillHelper.learnSkill(user, skill);
        }
    }

    // ── Diagnostics ──────────────────────────────────────────────────────────

    /** Print the rival ledger (marks, recorded kill skill, archive size, and the
     * remaining real time of the mark cooldown) as chat lines, plus the total marks. */
    public static void listRivals(ManasSkillInstance instance, LivingEntity user) {
        if (!(user instanceof Player player)) return;
        List<ReprisalData.Rival> rivals = ReprisalData.all(instance);
        player.sendSystemMessage(Component.translatable("trnightmare.reprisal.list.header",
                ReprisalData.totalMarks(instance), rivals.size()).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        if (rivals.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.reprisal.list.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        long nowMs = System.currentTimeMillis();
        long cooldownMs = Math.max(0, ReprisalConfig.get().markCooldownSeconds) * 1000L;
        for (ReprisalData.Rival rival : rivals) {
            // A rival recorded without a name is listed by UUID.
            String name = rival.name().isEmpty() ? rival.id().toString() : rival.name();
            Component recorded = rival.killSkill().isEmpty()
                    ? Component.translatable("trnightmare.reprisal.list.no_skill") : skillName(rival.killSkill());
            // This is the remaining cooldown in milliseconds, shown as hours and minutes. A
            // 24-hour cooldown with 90 minutes passed leaves 82,800,000 ms, shown as 23 h 0 min.
            long left = Math.max(0, cooldownMs - (nowMs - rival.lastMark()));
            Component lock = left > 0
                    ? Component.translatable("trnightmare.reprisal.list.locked", left / 3_600_000,
                    (left / 60_000) % 60)
                    : Component.translatable("trnightmare.reprisal.list.open");
            player.sendSystemMessage(Component.translatable("trnightmare.reprisal.list.entry",
                    name, rival.marks(), recorded, rival.archive().size(), lock).withStyle(ChatFormatting.RED));
        }
    }

    /** The registered skill's name component for an id string, id as fallback. */
    public static Component skillName(String id) {
        // An id that can't be parsed or isn't registered is shown as the raw id.
        ResourceLocation key = ResourceLocation.tryParse(id);
        ManasSkill skill = key == null ? null : SkillAPI.getSkillRegistry().get(key);
        return skill != null && skill.getName() != null ? skill.getName() : Component.literal(id);
    }
}
