/*
 * Runs Vidar's combat rules as static hooks. Death and kill hooks mark rivals and record losses.
 * The damage hooks return false to cancel a blow, or scale it and strike back. tick and tickCuts
 * expire timed effects. Per-skill state lives in the skill instance through ReprisalData: stance,
 * odds and cooldown timers in game ticks, mark times in wall-clock milliseconds. Two static maps
 * hold studies and health cuts, and a static flag marks strikes dealt from here, so the hooks can
 * tell those strikes apart from outside blows.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.vidar;

import com.github.ixrotro.trnightmare.ability.skill.unique.commandment.CommandmentCommon;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalData;
import com.github.ixrotro.trnightmare.ability.skill.unique.reprisal.ReprisalLoss;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.ReprisalFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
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
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Combat logic for Vidar, kept apart from the skill class: rival marking and loss tallying,
 * footwork, the refusal, Understanding, the finale counter, the weapon-snapping grab,
 * and the passive hooks.
 */
public final class VidarCombat {

    // ── Modifier ids (added as transient modifiers) ──
    private static final ResourceLocation FOOT_MELEE = id("vidar/footwork_melee_dodge");
    /**
     * Each id names one transient modifier, so modifier() can find, compare and replace it by id;
     * the footwork and perfect-dodge ids add to the same attributes under separate ids and so
     * stack with each other.
     */
    private static final ResourceLocation FOOT_PROJECTILE = id("vidar/footwork_projectile_dodge");
    private static final ResourceLocation FOOT_CRIT = id("vidar/footwork_crit");
    /**
     * Applied as an ADD_MULTIPLIED_TOTAL bonus to attack damage by applyOdds, scaled by the chosen
     * rival's marks.
     */
    private static final ResourceLocation ODDS_DAMAGE = id("vidar/overcome_odds_damage");
    private static final ResourceLocation PERFECT_MELEE = id("vidar/perfect_melee_dodge");
    private static final ResourceLocation PERFECT_PROJECTILE = id("vidar/perfect_projectile_dodge");
    /**
     * tick checks this one id alone to decide whether all four perfect-dodge modifiers must be
     * re-applied.
     */
    private static final ResourceLocation PERFECT_NEGATE = id("vidar/perfect_dodge_negation");
    private static final ResourceLocation PERFECT_CRIT = id("vidar/perfect_crit");
    /**
     * tick removes this modifier from the user's max health once VidarGreenUntil has passed.
     */
    public static final ResourceLocation GREEN_HEALTH = id("vidar/green_sword_health");
    /**
     * Lowers the attacker's max health, not the user's; CUTS records when tickCuts should remove
     * it.
     */
    private static final ResourceLocation FINALE_CUT = id("vidar/grand_finale_cut");

    /** The curse enchantment a snapped weapon gains. */
    public static final ResourceKey<Enchantment> SHATTERED =
            ResourceKey.create(Registries.ENCHANTMENT, id("shattered_pride"));
    /**
     * Custom-data key on a snapped weapon, holding a list of the UUID strings of every user who
     * snapped it.
     */
    public static final String SNAPPED_TAG = "trnightmare_vidar_snapped";

    /** Bits recording which footwork skills were granted by Vidar. */
    private static final int GRANT_UI = 1;
    /**
     * Distinct bits, so both grants can be ORed into the single VidarGrantedFootwork int and
     * revoked on their own.
     */
    private static final int GRANT_TA = 2;

    // ── Runtime state, lost when the server stops ──
    private record Study(String skill, int hits, boolean recorded) {}

    /**
     * Maps user UUID to attacker UUID to that attacker's current study. Each pair keeps only the
     * skill last seen, so switching skills restarts the count.
     */
    private static final Map<UUID, Map<UUID, Study>> STUDIES = new HashMap<>();
    /**
     * Maps a cut target's UUID to the overworld game time when its FINALE_CUT modifier should be
     * removed.
     */
    private static final Map<UUID, Long> CUTS = new HashMap<>();
    /**
     * True only for the length of a strike() call, so hooks that run inside hurt() can tell a
     * counter-blow from an outside attack.
     */
    private static boolean returning;

    /**
     * Static helpers only; never instantiated.
     */
    private VidarCombat() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    private static NightmareUltSkillConfig.Vidar cfg() {
        return VidarSkill.cfg();
    }

    /** The held Vidar instance, or null when absent or its mastery is negative. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        // A negative mastery counts as not holding the skill, so every caller that goes through
        // held gets null and skips its effect.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.VIDAR.get()).orElse(null);
        return instance != null && !(instance.getMastery() < 0) ? instance : null;
    }

    /** True while a strike from here or from Reprisal is being dealt. */
    public static boolean returning() {
        // Reprisal's flag is included, so strikes from either skill pass through the other's hooks
        // without triggering a counter of their own.
        return returning || ReprisalCombat.returning();
    }

    /** Deals damage once, ignoring invulnerability frames, with the returning flag set. */
    static void strike(LivingEntity target, DamageSource source, float damage) {
        // Zero or negative damage and dead targets are dropped before the flag is touched.
        if (damage <= 0 || !target.isAlive()) {
            return;
        }
        returning = true;
        try {
            // Clearing invulnerability frames lets a counter land even when the target was hit
            // moments earlier.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
        } finally {
            // Reset in finally, so a hurt() that throws cannot leave every later blow treated as a
            // counter-strike.
            returning = false;
        }
    }

    /** The true strike source: raised resistance and barrier bypass, and dodge bypass. */
    static DamageSource trueSource(VidarSkill skill, ManasSkillInstance instance,
                                   LivingEntity user, int mode) {
        // Starts from a MAGIC_GENERIC source built by the skill for the given mode.
        DamageSource source = skill.createSource(instance, user, TensuraDamageTypes.MAGIC_GENERIC, mode);
        if (source instanceof TensuraDamageSource tensura) {
            // Math.max only raises the levels: a barrier bypass already at 5 stays 5, while one at
            // 0 becomes 3.
            tensura.tensura$setResistanceBypassLevel(Math.max(tensura.tensura$getResistanceBypassLevel(), 1));
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(), 3));
            tensura.tensura$setDodgeBypass();
        }
        return source;
    }

    private static void fx(LivingEntity anchor, int kind, Vec3 a, Vec3 b, float size, int life) {
        ReprisalFxPacket.send(anchor, kind, a, b, size, life);
    }

    private static Vec3 chest(LivingEntity entity) {
        // Sixty percent of the bounding-box height, so a 1.8-block-tall entity gives a point about
        // 1.08 above its feet.
        return entity.position().add(0.0, entity.getBbHeight() * 0.6, 0.0);
    }

    /** Who killed the user, for the marking — null for environmental deaths, self-death and no-one. */
    @Nullable
    private static LivingEntity killerOf(LivingEntity user, DamageSource source) {
        // Deaths from kill commands, the void, the world border or falling give no killer, so they
        // bring neither a mark nor a loss.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)
                || source.is(DamageTypes.OUTSIDE_BORDER) || source.is(DamageTypeTags.IS_FALL)) {
            return null;
        }
        // A Tensura source flagged as not an actual death is not counted either.
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$isNotActualDeath()) {
            return null;
        }
        // Both identity and UUID are compared, so a second entity object for the user is not taken
        // as its own killer.
        if (source.getEntity() instanceof LivingEntity killer
                && killer != user && !killer.getUUID().equals(user.getUUID())) {
            return killer;
        }
        return null;
    }

    /** Whether the other may be marked: eligible, strong enough, off cooldown and paid for. */
    private static boolean markable(ServerLevel level, ManasSkillInstance instance,
                                    LivingEntity user, LivingEntity other, long nowMs) {
        // Entities carrying the double's UUID key, entities that cannot carry marks, and friendly
        // ones are never marked.
        if (other.getPersistentData().hasUUID("trnightmare_vidar_double")
                || !ReprisalCombat.canCarryMarks(other)
                || ReprisalCombat.friendly(level, user, other)) {
            return false;
        }
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // With the user at 100,000 max EP and markEpShare 0.5, the other needs at least 50,000 max
        // EP.
        if (EnergyHelper.getMaxEP(other) < EnergyHelper.getMaxEP(user) * cfg.markEpShare) {
            return false; // beneath notice
        }
        ReprisalData.Rival previous = ReprisalData.rival(instance, other.getUUID());
        // The cooldown applies only to a rival that already has marks, and is measured in
        // wall-clock milliseconds: markCooldownSeconds 60 needs 60,000 ms since lastMark. A
        // negative setting clamps to no cooldown.
        if (previous != null && previous.marks() > 0
                && nowMs - previous.lastMark() < Math.max(0, cfg.markCooldownSeconds) * 1000L) {
            return false; // mark still on cooldown (no message)
        }
        IExistence existence = TensuraStorages.getExistenceFrom(user);
        // With no existence storage or too little magicule the mark fails. Only players are told
        // why, and nothing is spent.
        if (existence == null || existence.getMagicule() < cfg.markCost) {
            if (user instanceof Player player) {
                player.sendSystemMessage(Component.translatable("trnightmare.vidar.mark.no_mp",
                        other.getDisplayName(), String.format("%,.0f", cfg.markCost))
                        .withStyle(ChatFormatting.GRAY));
            }
            return false;
        }
        // Magicule is spent here, on success only and never below zero, so a true result obliges
        // the caller to place the mark.
        existence.setMagicule(Math.max(0.0, existence.getMagicule() - cfg.markCost));
        existence.markDirty();
        return true;
    }

    /** Places the mark: history, snapshot, mastery, both sides told. */
    private static int placeMark(ServerLevel level, ManasSkillInstance instance,
                                 LivingEntity user, LivingEntity rival, long nowMs) {
        // addMark returns this rival's new mark count, which picks the first or repeat message
        // below.
        int marks = ReprisalData.addMark(instance, rival.getUUID(), rival.getName().getString(), nowMs);
        VidarData.snapshot(instance, rival);
        instance.addMasteryPoint(user);
        if (rival instanceof Player marked) {
            marked.sendSystemMessage(Component.translatable(marks == 1
                            ? "trnightmare.vidar.mark.first" : "trnightmare.vidar.mark.again")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
        if (user instanceof Player player) {
            player.sendSystemMessage(Component.translatable("trnightmare.vidar.mark.gained",
                    rival.getDisplayName(), marks, VidarData.losses(instance, rival.getUUID()),
                    ReprisalData.totalMarks(instance)).withStyle(ChatFormatting.RED));
        }
        // The last argument is 1 only on a rival's first mark, 0 afterwards.
        fx(rival, 3, rival.position(), rival.position(), rival.getBbHeight(), marks == 1 ? 1 : 0);
        level.playSound(null, rival.getX(), rival.getY(), rival.getZ(),
                SoundEvents.WITHER_SKELETON_STEP, SoundSource.PLAYERS, 1.2F, 0.5F);
        return marks;
    }

    /** On the user's death: a loss against a known or newly marked killer, analysis once marked enough. */
    public static void defeat(VidarSkill skill, ManasSkillInstance instance,
                              LivingEntity user, DamageSource source) {
        // Runs only on the server, where the level is a ServerLevel.
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity killer = killerOf(user, source);
        if (killer == null) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // Read before markable, because placeMark raises the count. A killer marked just now gets
        // its loss from the first branch, not twice.
        boolean known = ReprisalData.marks(instance, killer.getUUID()) > 0;
        // markable spends magicule as a side effect, so it runs before any loss is recorded and at
        // most once per death.
        if (markable(level, instance, user, killer, nowMs)) {
            VidarData.addLoss(instance, killer.getUUID());
            placeMark(level, instance, user, killer, nowMs);
        } else if (known) {
            VidarData.addLoss(instance, killer.getUUID());
        }
        // Analysis runs on every death against this killer once the threshold is met. With
        // memoryMarks 3, it runs on the death that brings the third mark and on each later one.
        if (ReprisalData.marks(instance, killer.getUUID()) >= cfg().memoryMarks) {
            analyzeRival(level, instance, user, killer);
        }
    }

    /** On a kill: a fresh mark, never a loss. */
    public static void victory(ManasSkillInstance instance, LivingEntity user, LivingEntity victim) {
        // Server side only; a kill can place a mark but never records a loss.
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        if (markable(level, instance, user, victim, nowMs)) {
            placeMark(level, instance, user, victim, nowMs);
        }
    }

    /** Archives the killer's eligible skills into the user's memories. */
    private static void analyzeRival(ServerLevel level, ManasSkillInstance instance,
                                     LivingEntity user, LivingEntity killer) {
        // Collects the killer's learned skills, skipping temporary ones, negative mastery, missing
        // ids, protected instances and skills Reprisal will not archive.
        List<String> found = new ArrayList<>();
        for (ManasSkillInstance known : SkillAPI.getSkillsFrom(killer).getLearnedSkills()) {
            if (known.isTemporarySkill() || known.getMastery() < 0 || known.getSkillId() == null) {
                continue;
            }
            if (ReprisalLoss.protectedInstance(known)
                    || !ReprisalLoss.archivable(level, known.getSkill(), true)) {
                continue;
            }
            found.add(known.getSkillId().toString());
        }
        // archive returns how many ids were newly added, and zero picks the "nothing" message.
        int added = ReprisalData.archive(instance, killer.getUUID(), found);
        if (user instanceof Player player) {
            player.sendSystemMessage(Component.translatable(added > 0
                            ? "trnightmare.reprisal.memory.analyzed" : "trnightmare.reprisal.memory.nothing",
                    killer.getDisplayName(), added).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // ── Kinds & the refusal ──

    /** What a reflect matches on: the skill when there is one, the damage type else. */
    public static String kindOf(DamageSource source) {
        // A skill-backed Tensura blow yields something like "skill:<namespace>:<path>", so
        // reflects match the exact skill whatever its damage type.
        if (source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
            if (attack != null && attack.getSkillId() != null) {
                return "skill:" + attack.getSkillId();
            }
        }
        // Otherwise the damage type's registry id, such as "type:minecraft:player_attack", falling
        // back to the message id when the holder has no key.
        return "type:" + source.typeHolder().unwrapKey()
                .map(key -> key.location().toString()).orElse(source.getMsgId());
    }

    /** Refuses death once enough marks are held: heals, grants invulnerability and arms reflects. */
    public static boolean refusal(ManasSkillInstance instance, LivingEntity user, DamageSource source) {
        // Kill commands and the void cannot be refused; other killing blows can be.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return false;
        }
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // Counts marks across all rivals, not just the killer's.
        if (ReprisalData.totalMarks(instance) < cfg.refusalMarks) {
            return false;
        }
        long now = user.level().getGameTime();
        // The ready time is a game tick; zero, or no entry, means ready.
        if (now < ReprisalData.getLong(instance, "VidarRefusalReady")) {
            return false;
        }
        // With max health 40 and refusalHealthShare 0.25 the user is set to 10. The result is
        // never below 1, even with a share of 0.
        user.setHealth(Math.max(1.0F, (float) (user.getMaxHealth() * cfg.refusalHealthShare)));
        user.clearFire();
        // Uses Reprisal's shared invulnerability key, which beingDamaged checks first.
        ReprisalData.putLong(instance, "ReprisalInvulnerableUntil", now + Math.max(0, cfg.refusalInvulnerableTicks));
        // Seconds become ticks at 20 per second, and negative settings clamp to 0.
        ReprisalData.putLong(instance, "VidarRefusalReady", now + Math.max(0, cfg.refusalCooldownSeconds) * 20L);
        ReprisalData.putInt(instance, "VidarReflects", Math.max(0, cfg.refusalReflects));
        // The killing blow's kind is stored, and only later blows of that same kind use up the
        // reflects.
        instance.getOrCreateTag().putString("VidarReflectKind", kindOf(source));
        instance.markDirty();
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 0.6F);
        fx(user, 5, user.position(), user.position(), user.getBbHeight(), 0);
        VidarSkill.message(user, Component.translatable("trnightmare.vidar.refusal",
                cfg.refusalReflects).withStyle(ChatFormatting.GOLD));
        return true;
    }

    // ── Passive triggers ──

    /** Any recognizable ability behind the blow — the trigger scope for the counters. */
    private static boolean ability(DamageSource source) {
        // Either an ability instance or a skill type on a Tensura source counts; plain vanilla
        // sources never do.
        if (source instanceof TensuraDamageSource tensura) {
            return tensura.tensura$getAbilityInstance() != null || tensura.tensura$getSkillType() != null;
        }
        return false;
    }

    /** An ultimate-skill blow — the trigger scope for the black sword. */
    static boolean ultimate(DamageSource source) {
        if (source instanceof TensuraDamageSource tensura) {
            // The source's own skill type is checked first, then the type of the skill instance
            // behind the blow.
            if (tensura.tensura$getSkillType() == Skill.SkillType.ULTIMATE) {
                return true;
            }
            ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
            return attack != null && attack.getSkill() instanceof Skill s
                    && s.getType() == Skill.SkillType.ULTIMATE;
        }
        return false;
    }

    /** The source's ability id, for the Understanding study. */
    @Nullable
    private static String skillIdOf(DamageSource source) {
        // Only a Tensura source with an ability instance and id yields an id; any other source
        // gives null.
        if (source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance attack = tensura.tensura$getAbilityInstance();
            return attack != null && attack.getSkillId() != null ? attack.getSkillId().toString() : null;
        }
        return null;
    }

    /** Refusal invulnerability gate, then the whole defense chain in priority order. */
    public static boolean beingDamaged(VidarSkill skill, ManasSkillInstance instance,
                                       LivingEntity user, DamageSource source, float amount) {
        // While refusal invulnerability lasts, every blow is cancelled except those tagged to
        // bypass invulnerability.
        long now = user.level().getGameTime();
        if (now < ReprisalData.getLong(instance, "ReprisalInvulnerableUntil")
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Counter-strikes from here or from Reprisal pass straight through, so they never set off
        // the defenses below.
        if (returning()) {
            return true; // our own strike
        }
        // Blows with no living attacker, or from the user itself, pass untouched.
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == user) {
            return true;
        }
        // Refusal reflects answer the same kind of blow first.
        int reflects = ReprisalData.getInt(instance, "VidarReflects");
        // Each matching blow uses one reflect: with 3 reflects armed, the first three blows of the
        // stored kind are cancelled and returned.
        if (reflects > 0 && kindOf(source).equals(instance.getOrCreateTag().getString("VidarReflectKind"))) {
            ReprisalData.putInt(instance, "VidarReflects", reflects - 1);
            fx(user, 2, chest(user), chest(attacker), Math.max(0.6F, attacker.getBbHeight() * 0.6F), 2);
            // Returned as a true strike scaled by refusalReflectShare: a 20-damage blow at share
            // 0.5 deals 10 back.
            strike(attacker, trueSource(skill, instance, user, 3),
                    (float) (amount * cfg().refusalReflectShare));
            return false;
        }
        // Held stances cancel the blow (return false) when they fire.
        if (active(instance, "VidarFinaleUntil", now) && ability(source)) {
            finaleCounter(skill, instance, user, attacker, amount);
            return false;
        }
        if (active(instance, "VidarGrabUntil", now) && grab(instance, user, attacker, source)) {
            return false;
        }
        // An ultimate blow is answered by the black sword.
        if (ultimate(source) && VidarData.useSword(instance, 4)) {
            VidarBattle.blackSword(instance, user, attacker, source);
            return false;
        }
        // A recorded skill is negated by Understanding.
        if (instance.isToggled() && understandingNegate(instance, user, attacker, source)) {
            return false;
        }
        // Otherwise the blue sword answers the blow.
        if (VidarData.useSword(instance, 1)) {
            VidarBattle.blueSword(user, attacker);
            return false;
        }
        return true;
    }

    /**
     * A stored zero means closed. The window is open up to and including the stored tick.
     */
    private static boolean active(ManasSkillInstance instance, String key, long now) {
        long until = ReprisalData.getLong(instance, key);
        return until > 0 && now <= until;
    }

    /**
     * Scales the blow by the footwork factor while toggled, studies the attacker's skill, and
     * strikes an unmarked attacker back with a share of the damage while a marked rival is near.
     */
    public static void takenDamage(VidarSkill skill, ManasSkillInstance instance, LivingEntity user,
                                   DamageSource source, Changeable<Float> amount) {
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // A null amount reads as 0, which skips the reduction and the counters.
        float dealt = amount.get() == null ? 0.0F : amount.get();
        // Footwork reduction.
        if (instance.isToggled() && dealt > 0) {
            // Scaling happens before any guard, so blows with no attacker are reduced too: 20
            // damage at factor 0.7 becomes 14.
            dealt *= (float) (instance.isMastered(user) ? cfg.footworkTakenMastered : cfg.footworkTaken);
            amount.set(dealt);
        }
        // The study and the counter below run only for positive outside blows from a living
        // attacker other than the user.
        if (returning()
                || !(source.getEntity() instanceof LivingEntity attacker) || attacker == user || dealt <= 0) {
            return;
        }
        // Skill blows are studied for Understanding.
        if (instance.isToggled()) {
            // Only skill-backed blows are studied; plain hits leave the attacker's study as it
            // was.
            String skillId = skillIdOf(source);
            if (skillId != null) {
                study(instance, user, attacker, skillId);
            }
        }
        // You and me: an unmarked attacker is struck back while a marked rival is in range.
        if (ReprisalData.marks(instance, attacker.getUUID()) <= 0 && rivalNear(instance, user, cfg.youAndMeRange)) {
            DamageSource sever = skill.createSource(instance, user, TensuraDamageTypes.SEVERANCE, 0);
            fx(user, 2, chest(user), chest(attacker), Math.max(0.6F, attacker.getBbHeight() * 0.6F), 2);
            strike(attacker, sever, (float) (dealt * cfg.youAndMeShare));
        }
    }

    /** A marked rival standing in range. */
    private static boolean rivalNear(ManasSkillInstance instance, LivingEntity user, double size) {
        // The box is centred on the user with size as its full edge, so a size of 20 reaches 10
        // blocks each way, vertically as well.
        double half = size * 0.5;
        AABB box = new AABB(user.getX() - half, user.getY() - half, user.getZ() - half,
                user.getX() + half, user.getY() + half, user.getZ() + half);
        return !user.level().getEntitiesOfClass(LivingEntity.class, box,
                other -> other != user && other.isAlive()
                        && ReprisalData.marks(instance, other.getUUID()) > 0).isEmpty();
    }

    // ── Understanding ──

    private static void study(ManasSkillInstance instance, LivingEntity user,
                              LivingEntity attacker, String skillId) {
        // One map per user, created on first use.
        Map<UUID, Study> mine = STUDIES.computeIfAbsent(user.getUUID(), k -> new HashMap<>());
        Study study = mine.get(attacker.getUUID());
        // The same skill again adds a hit and keeps the recorded flag; any other skill starts a
        // fresh, unrecorded study at one hit.
        study = study != null && study.skill().equals(skillId)
                ? new Study(skillId, study.hits() + 1, study.recorded())
                : new Study(skillId, 1, false);
        // Records once, when hits reach understandingHits (at least 1). With 3, the third
        // consecutive hit by the same skill records it, and later hits only count.
        if (!study.recorded() && study.hits() >= Math.max(1, cfg().understandingHits)) {
            study = new Study(skillId, study.hits(), true);
            if (attacker instanceof Player player) {
                player.displayClientMessage(Component.translatable("trnightmare.vidar.understanding.warn")
                        .withStyle(ChatFormatting.AQUA, ChatFormatting.ITALIC), true);
            }
            fx(user, 0, user.position(), user.getLookAngle(), user.getBbHeight(), 30);
            VidarSkill.message(user, Component.translatable("trnightmare.vidar.understanding.recorded",
                    ReprisalCombat.skillName(skillId)).withStyle(ChatFormatting.AQUA));
        }
        // Stored every time, so the hit count persists between blows.
        mine.put(attacker.getUUID(), study);
    }

    private static boolean understandingNegate(ManasSkillInstance instance, LivingEntity user,
                                               LivingEntity attacker, DamageSource source) {
        // Negation needs a recorded study of this exact skill from this attacker and an expired
        // cooldown.
        String skillId = skillIdOf(source);
        if (skillId == null) {
            return false;
        }
        Map<UUID, Study> mine = STUDIES.get(user.getUUID());
        Study study = mine == null ? null : mine.get(attacker.getUUID());
        if (study == null || !study.recorded() || !study.skill().equals(skillId)) {
            return false;
        }
        long now = user.level().getGameTime();
        if (now < ReprisalData.getLong(instance, "VidarUnderstandReady")) {
            return false;
        }
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // The cooldown starts before the effects below, in game ticks at 20 per second.
        ReprisalData.putLong(instance, "VidarUnderstandReady",
                now + Math.max(0, cfg.understandingCooldownSeconds) * 20L);
        // Removing the study means the same skill must be studied again from one hit before it can
        // be negated again.
        mine.remove(attacker.getUUID()); // consumed
        // The counter-measure: the attacker's very skill, cooling down.
        cooldownSkill(attacker, skillId, Math.max(1, cfg.understandingSkillCooldownSeconds));
        if (attacker instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.vidar.understanding.struck")
                    .withStyle(ChatFormatting.RED), true);
        }
        VidarSkill.message(user, Component.translatable("trnightmare.vidar.understanding.negated",
                ReprisalCombat.skillName(skillId)).withStyle(ChatFormatting.AQUA));
        fx(user, 2, chest(user), chest(attacker), Math.max(0.6F, attacker.getBbHeight() * 0.6F), 1);
        instance.addMasteryPoint(user);
        return true;
    }

    /** Puts the owner's skill on cooldown in every mode. */
    static void cooldownSkill(LivingEntity owner, String skillId, int seconds) {
        // tryParse returns null for a malformed id, and an unregistered or unowned skill is
        // skipped as well.
        ResourceLocation key = ResourceLocation.tryParse(skillId);
        ManasSkill skill = key == null ? null
                : SkillAPI.getSkillRegistry().get(key);
        if (skill == null) {
            return;
        }
        Skills skills = SkillAPI.getSkillsFrom(owner);
        ManasSkillInstance owned = skills.getSkill(skill).orElse(null);
        if (owned == null) {
            return;
        }
        // At least mode 0 is covered even when the skill reports no modes, and Math.max keeps any
        // longer cooldown already running.
        for (int mode = 0; mode < Math.max(1, owned.getModes()); mode++) {
            owned.setCoolDown(Math.max(owned.getCoolDown(mode), seconds), mode);
        }
        // Both the instance and the owner's skill storage are marked dirty, so the change is saved
        // and synced.
        owned.markDirty();
        skills.markDirty();
    }

    // ── The marked-rival stances ──

    /** After an auto dodge with enough total marks, the attacker takes the dodged damage back. */
    public static void onAutoDodge(LivingEntity user, DamageSource source, float amount) {
        // Skips counter-strikes, client calls and empty dodges.
        if (returning() || user.level().isClientSide() || amount <= 0) {
            return;
        }
        if (!(source.getEntity() instanceof LivingEntity attacker) || attacker == user || !attacker.isAlive()) {
            return;
        }
        ManasSkillInstance instance = held(user);
        // Needs a held Vidar, enough total marks across all rivals, and the instance's skill to be
        // the Vidar skill itself.
        if (instance == null || ReprisalData.totalMarks(instance) < cfg().trickMarks
                || !(instance.getSkill() instanceof VidarSkill skill)) {
            return;
        }
        // The damage type follows the user: player attack for players, mob attack otherwise.
        DamageSource back = skill.createSource(instance, user,
                user instanceof Player ? DamageTypes.PLAYER_ATTACK : DamageTypes.MOB_ATTACK, 0);
        if (back instanceof TensuraDamageSource tensura) {
            // Dodge bypass stops the attacker from dodging its own returned damage.
            tensura.tensura$setDodgeBypass();
        }
        fx(user, 2, chest(user), chest(attacker), Math.max(0.6F, attacker.getBbHeight() * 0.6F), 2);
        // The full dodged amount is returned, unscaled.
        strike(attacker, back, amount);
    }

    /** Applies or strips both footwork halves: the attributes AND the granted skills. */
    public static void footwork(ManasSkillInstance instance, LivingEntity user, boolean on) {
        NightmareUltSkillConfig.Vidar cfg = cfg();
        if (!on) {
            // A zero amount makes modifier() remove the id, so these three calls strip the
            // footwork attributes.
            modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, FOOT_MELEE,
                    0.0, AttributeModifier.Operation.ADD_VALUE);
            modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, FOOT_PROJECTILE,
                    0.0, AttributeModifier.Operation.ADD_VALUE);
            modifier(user, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, FOOT_CRIT,
                    0.0, AttributeModifier.Operation.ADD_VALUE);
            // Revoke only what WE granted: a skill the player earned stays earned.
            int granted = ReprisalData.getInt(instance, "VidarGrantedFootwork");
            Skills skills = SkillAPI.getSkillsFrom(user);
            if ((granted & GRANT_UI) != 0) {
                skills.forgetSkill(ExtraSkills.ULTRA_INSTINCT.get());
            }
            if ((granted & GRANT_TA) != 0) {
                skills.forgetSkill(ExtraSkills.THOUGHT_ACCELERATION.get());
            }
            // Written only when something was set, to avoid dirtying the instance on every resync.
            if (granted != 0) {
                ReprisalData.putInt(instance, "VidarGrantedFootwork", 0);
            }
            return;
        }
        // Mastery picks the larger or smaller dodge bonus, re-evaluated on each 100-tick resync.
        double dodge = instance.isMastered(user) ? cfg.footworkDodgeMastered : cfg.footworkDodge;
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, FOOT_MELEE,
                dodge, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, FOOT_PROJECTILE,
                dodge, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, FOOT_CRIT,
                cfg.footworkCrit, AttributeModifier.Operation.ADD_VALUE);
        int granted = ReprisalData.getInt(instance, "VidarGrantedFootwork");
        // New grant bits are ORed onto the old ones, so a skill granted earlier stays flagged for
        // revocation.
        int now = granted
                | grant(user, ExtraSkills.ULTRA_INSTINCT.get(), GRANT_UI)
                | grant(user, ExtraSkills.THOUGHT_ACCELERATION.get(), GRANT_TA);
        // Saved only when a new bit appeared.
        if (now != granted) {
            ReprisalData.putInt(instance, "VidarGrantedFootwork", now);
        }
    }

    /** Learns one granted skill, returning the flag only when it was learned here. */
    private static int grant(LivingEntity user, ManasSkill skill, int flag) {
        Skills skills = SkillAPI.getSkillsFrom(user);
        // Owning the skill already returns 0, so a skill the user got elsewhere is never flagged
        // and never revoked.
        if (skills.getSkill(skill).isPresent()) {
            return 0; // already owned
        }
        // Tensura skills are learned through their default instance, others through the plain
        // skill.
        boolean learned = skill instanceof TensuraSkill tensura
                ? SkillHelper.learnSkill(user, tensura.createDefaultInstance())
                : SkillHelper.learnSkill(user, skill);
        return learned ? flag : 0;
    }

    private static void modifier(LivingEntity user, Holder<Attribute> attribute, ResourceLocation id,
                                 double amount, AttributeModifier.Operation operation) {
        // Entities without this attribute are skipped silently.
        AttributeInstance instance = user.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.getModifier(id);
        // An unchanged nonzero amount is left alone, so the 100-tick resync does not churn
        // modifiers; the operation is not compared.
        if (existing != null && existing.amount() == amount && amount != 0) {
            return;
        }
        // Old modifier removed before the new one is added, and a zero amount leaves it removed.
        // Transient modifiers are not saved, which is why tick re-applies them.
        instance.removeModifier(id);
        if (amount != 0) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    /** Overcome Odds toggle: the rival chosen by the look, the bonuses applied at once. */
    public static void overcomeOdds(VidarSkill skill, ManasSkillInstance instance, LivingEntity user) {
        long now = user.level().getGameTime();
        // A second use while active turns it off rather than restarting it.
        if (ReprisalData.getLong(instance, "ReprisalOddsUntil") > now) {
            clearOdds(instance, user);
            VidarSkill.message(user, Component.translatable("trnightmare.vidar.odds.off")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        if (instance.onCoolDown(VidarSkill.MODE_ODDS)) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.cooldown",
                    instance.getCoolDown(VidarSkill.MODE_ODDS)).withStyle(ChatFormatting.GRAY));
            return;
        }
        NightmareUltSkillConfig.Vidar cfg = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user,
                cfg.oddsRange, 0.2, false, false, false);
        // Looking at nothing or at oneself counts as zero marks.
        int marks = target == null || target == user ? 0 : ReprisalData.marks(instance, target.getUUID());
        if (target == null || marks < cfg.oddsMarks) {
            VidarSkill.message(user, Component.translatable("trnightmare.reprisal.odds.no_target",
                    cfg.oddsMarks).withStyle(ChatFormatting.RED));
            return;
        }
        // The perfect-dodge window is chosen by mastery and may end before the odds window does.
        int perfect = instance.isMastered(user) ? cfg.oddsPerfectSecondsMastered : cfg.oddsPerfectSeconds;
        ReprisalData.putInt(instance, "ReprisalOddsMarks", marks);
        // Odds last at least one second, while perfect dodge may be zero seconds and expire at
        // once.
        ReprisalData.putLong(instance, "ReprisalOddsUntil", now + Math.max(1, cfg.oddsDurationSeconds) * 20L);
        ReprisalData.putLong(instance, "VidarPerfectUntil", now + Math.max(0, perfect) * 20L);
        applyOdds(user, marks);
        applyPerfect(user, true);
        instance.setCoolDown(Math.max(1, cfg.oddsCooldownSeconds), VidarSkill.MODE_ODDS);
        instance.addMasteryPoint(user);
        // Shown as a percent: 0.1 per mark with 3 marks under a cap of 0.25 gives min(0.25, 0.3) =
        // 0.25, displayed as 25.
        double damage = Math.min(cfg.oddsDamageCap, cfg.oddsDamagePerMark * marks) * 100.0;
        VidarSkill.message(user, Component.translatable("trnightmare.vidar.odds.on",
                target.getDisplayName(), marks, String.format("%.0f", damage), perfect)
                .withStyle(ChatFormatting.GOLD));
        // The marks count goes to the effect packet as its final argument.
        fx(user, 4, user.position(), target.position(), user.getBbHeight(), marks);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 0.8F, 1.3F);
    }

    private static void applyOdds(LivingEntity user, int marks) {
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // ADD_MULTIPLIED_TOTAL scales the final value, so a bonus of 0.25 multiplies attack damage
        // by 1.25.
        modifier(user, Attributes.ATTACK_DAMAGE, ODDS_DAMAGE,
                Math.min(cfg.oddsDamageCap, cfg.oddsDamagePerMark * marks),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static void applyPerfect(LivingEntity user, boolean on) {
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // With on false each amount is zero, so the same call removes all four perfect-dodge
        // modifiers.
        modifier(user, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, PERFECT_MELEE,
                on ? cfg.oddsDodge : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, PERFECT_PROJECTILE,
                on ? cfg.oddsDodge : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, TensuraAttributes.DODGE_NEGATE_CHANCE, PERFECT_NEGATE,
                on ? cfg.oddsNegate : 0.0, AttributeModifier.Operation.ADD_VALUE);
        modifier(user, ManasCoreAttributes.CRITICAL_ATTACK_CHANCE, PERFECT_CRIT,
                on ? cfg.oddsCrit : 0.0, AttributeModifier.Operation.ADD_VALUE);
    }

    private static boolean hasModifier(LivingEntity user, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = user.getAttribute(attribute);
        return instance != null && instance.getModifier(id) != null;
    }

    /** Removes the Overcome Odds and perfect-dodge modifiers and resets their timers. */
    public static void clearOdds(ManasSkillInstance instance, LivingEntity user) {
        // Zero removes the attack-damage bonus whatever operation is passed.
        modifier(user, Attributes.ATTACK_DAMAGE, ODDS_DAMAGE, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyPerfect(user, false);
        // Timers are written only when set, to avoid needless dirty marks.
        if (ReprisalData.getLong(instance, "ReprisalOddsUntil") != 0) {
            ReprisalData.putLong(instance, "ReprisalOddsUntil", 0L);
        }
        if (ReprisalData.getLong(instance, "VidarPerfectUntil") != 0) {
            ReprisalData.putLong(instance, "VidarPerfectUntil", 0L);
        }
    }

    // ── The hold stances ──

    public static boolean holdFinale(ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        // The finale uses mode 3 and the grab mode 4 throughout this file.
        return holdStance(instance, user, heldTicks, 3,
                "VidarFinaleUntil", cfg().finaleWindowTicks);
    }

    public static boolean holdGrab(ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        return holdStance(instance, user, heldTicks, 4,
                "VidarGrabUntil", cfg().grabWindowTicks);
    }

    /** Keeps the stance window open while held; holding past the window ends it as a whiff. */
    private static boolean holdStance(ManasSkillInstance instance, LivingEntity user,
                                      int heldTicks, int mode, String key, int window) {
        // A stance on cooldown cannot be raised, and the caller gets false.
        if (instance.onCoolDown(mode)) {
            return false;
        }
        // With a 40-tick window, held ticks 0 to 39 keep it open and tick 40 ends it as a whiff
        // with a cooldown.
        if (heldTicks >= Math.max(1, window)) {
            endStance(instance, user, key, mode, true); // held too long
            return false;
        }
        long now = user.level().getGameTime();
        // The effect and the sound play only when the window opens, not on each held tick.
        if (!active(instance, key, now)) {
            fx(user, 0, user.position(), user.getLookAngle(), user.getBbHeight(), Math.max(1, window));
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2F,
                    mode == 4 ? 1.3F : 0.7F);
        }
        // The window reaches just two ticks past now, so it must be refreshed while held. tick
        // ends it as a whiff once more than two ticks pass beyond that.
        ReprisalData.putLong(instance, key, now + 2L);
        return true;
    }

    public static void endFinale(ManasSkillInstance instance, LivingEntity user, boolean whiff) {
        endStance(instance, user, "VidarFinaleUntil", 3, whiff);
    }

    public static void endGrab(ManasSkillInstance instance, LivingEntity user, boolean whiff) {
        endStance(instance, user, "VidarGrabUntil", 4, whiff);
    }

    private static void endStance(ManasSkillInstance instance, LivingEntity user,
                                  String key, int mode, boolean whiff) {
        // A closed stance is left alone, so a second end cannot start another cooldown.
        if (ReprisalData.getLong(instance, key) <= 0) {
            return;
        }
        ReprisalData.putLong(instance, key, 0L);
        fx(user, 1, user.position(), user.position(), 0.0F, 0);
        // A stance that fired has already set its cooldown, so a whiff adds one only when none is
        // running.
        if (whiff && !instance.onCoolDown(mode)) {
            // A whiffed stance still goes on cooldown.
            NightmareUltSkillConfig.Vidar cfg = cfg();
            instance.setCoolDown(Math.max(1, mode == 4
                    ? cfg.grabCooldownSeconds : cfg.finaleCooldownSeconds), mode);
        }
    }

    /**
     * The finale counter: a true strike with the blow's damage added, a max-health cut and
     * anti-skill. Marks on the attacker shorten the cooldown, down to the configured minimum.
     */
    private static void finaleCounter(VidarSkill skill, ManasSkillInstance instance,
                                      LivingEntity user, LivingEntity attacker, float amount) {
        NightmareUltSkillConfig.Vidar cfg = cfg();
        // Closing the window first means a second blow in the same window cannot fire the finale
        // again.
        ReprisalData.putLong(instance, "VidarFinaleUntil", 0L);
        int marks = ReprisalData.marks(instance, attacker.getUUID());
        // Each mark on the attacker takes one second off: 30 seconds with 5 marks gives 25, never
        // below finaleCooldownMin or 1.
        instance.setCoolDown(Math.max(Math.max(1, cfg.finaleCooldownMin),
                cfg.finaleCooldownSeconds - marks), 3);
        instance.addMasteryPoint(user);
        // Optional glint at the user's eyes.
        if (cfg.finaleGlint) {
            Vec3 eyes = user.getEyePosition();
            fx(user, 2, eyes, eyes, 0.6F, 0);
        }
        fx(user, 1, chest(user), chest(user), 0.0F, 0);
        fx(user, 2, chest(user), chest(attacker), Math.max(1.0F, attacker.getBbHeight()), 1);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.0F, 1.6F);
        strike(attacker, trueSource(skill, instance, user, 3),
                (float) (cfg.finaleDamage + Math.max(0.0F, amount)));
        cutHealth(attacker, cfg);
        Holder<MobEffect> antiSkill = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL);
        // Anti-skill lasts at least one second and is credited to the user and the Vidar skill.
        TensuraMobEffect.addEffect(attacker, new MobEffectInstance(antiSkill,
                Math.max(1, cfg.finaleAntiSkillSeconds) * 20, 0, false, true, true),
                user, UltimateSkills.VIDAR.get());
        VidarSkill.message(user, Component.translatable("trnightmare.vidar.finale.countered",
                attacker.getDisplayName()).withStyle(ChatFormatting.GOLD));
    }

    /** Cuts the target's max health for a while; {@link #tickCuts} restores it. */
    private static void cutHealth(LivingEntity target, NightmareUltSkillConfig.Vidar cfg) {
        // Skipped for dead targets or a non-positive cut setting.
        if (!target.isAlive() || cfg.finaleHealthCut <= 0) {
            return;
        }
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }
        // Removing first keeps repeated finales from stacking cuts; a new finale only replaces the
        // cut and restarts its timer.
        maxHealth.removeModifier(FINALE_CUT);
        maxHealth.addTransientModifier(new AttributeModifier(FINALE_CUT,
                -cfg.finaleHealthCut, AttributeModifier.Operation.ADD_VALUE));
        // Current health is clamped to the lowered maximum.
        if (target.getHealth() > target.getMaxHealth()) {
            target.setHealth(target.getMaxHealth());
        }
        // Stores the end tick from the target's own level clock, which tickCuts compares against
        // the overworld clock.
        CUTS.put(target.getUUID(), target.level().getGameTime()
                + Math.max(1, cfg.finaleHealthCutSeconds) * 20L);
    }

    public static void tickCuts(MinecraftServer server) {
        // Returns at once when no cut is pending, so the usual server tick does no work.
        if (CUTS.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        Iterator<Map.Entry<UUID, Long>> it = CUTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            // Entries not yet due stay for a later tick.
            if (now < entry.getValue()) {
                continue;
            }
            // The entry is dropped before the lookup, so a target that cannot be found is not
            // retried.
            it.remove();
            LivingEntity target = CommandmentCommon.findLiving(server, entry.getKey());
            if (target == null) {
                continue;
            }
            AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.removeModifier(FINALE_CUT);
            }
        }
    }

    // ── The grab: the attacker's own weapon ──

    private static boolean snappable(ItemStack weapon) {
        // An empty hand is never snappable; a weapon needs both EP components or durability.
        if (weapon.isEmpty()) {
            return false;
        }
        return weapon.has(TensuraDataComponents.EP.get()) && weapon.has(TensuraDataComponents.MAX_EP.get())
                || weapon.isDamageableItem();
    }

    private static boolean grab(ManasSkillInstance instance, LivingEntity user,
                                LivingEntity attacker, DamageSource source) {
        // Only a direct, non-ability blow from the attacker.
        if (source.getDirectEntity() != attacker || ability(source)) {
            return false;
        }
        ItemStack weapon = attacker.getMainHandItem();
        if (!snappable(weapon)) {
            return false; // nothing to snap
        }
        // Changes the stack in the attacker's hand in place.
        snap(user, weapon);
        // A successful grab closes the window at once, so one window snaps at most one weapon.
        ReprisalData.putLong(instance, "VidarGrabUntil", 0L);
        instance.setCoolDown(Math.max(1, cfg().grabCooldownSeconds), VidarSkill.MODE_GRAB);
        instance.addMasteryPoint(user);
        fx(user, 1, chest(user), chest(user), 0.0F, 0);
        fx(user, 2, chest(user), chest(attacker), Math.max(1.0F, attacker.getBbHeight()), 1);
        user.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(),
                SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 1.4F, 0.6F);
        VidarSkill.message(user, Component.translatable("trnightmare.vidar.grab.snapped",
                weapon.getHoverName(), attacker.getDisplayName()).withStyle(ChatFormatting.AQUA));
        if (attacker instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.vidar.grab.victim",
                    user.getDisplayName()).withStyle(ChatFormatting.RED), true);
        }
        return true;
    }

    /** Halves the weapon's EP, or its remaining durability, adds the curse and records the user. */
    private static void snap(LivingEntity user, ItemStack weapon) {
        Double ep = weapon.get(TensuraDataComponents.EP.get());
        if (ep != null && weapon.has(TensuraDataComponents.MAX_EP.get())) {
            // EP weapons lose half their current EP: 800 becomes 400.
            weapon.set(TensuraDataComponents.EP.get(), ep * 0.5);
        } else if (weapon.isDamageableItem()) {
            // Half the remaining durability is taken, never the last point: max 250 at 50 damage
            // leaves 200, so damage becomes 150. Capping at max minus one keeps the weapon from
            // breaking.
            int left = weapon.getMaxDamage() - weapon.getDamageValue();
            weapon.setDamageValue(Math.min(weapon.getMaxDamage() - 1, weapon.getDamageValue() + left / 2));
        }
        // Shattered Pride is applied only if the enchantment is registered.
        user.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(SHATTERED)
                .ifPresent(holder -> weapon.enchant(holder, 1));
        // Adds the user's UUID once to the string list (tag type 8) in the weapon's custom data,
        // leaving it unchanged when already present.
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> {
            ListTag list = tag.getList(SNAPPED_TAG, 8);
            String id = user.getUUID().toString();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(id)) {
                    return;
                }
            }
            list.add(StringTag.valueOf(id));
            tag.put(SNAPPED_TAG, list);
        });
    }

    /** Whether the weapon is whole again: EP back at max, or fully repaired. */
    private static boolean restored(ItemStack weapon) {
        // EP weapons count as restored when EP reaches max EP.
        Double ep = weapon.get(TensuraDataComponents.EP.get());
        Double max = weapon.get(TensuraDataComponents.MAX_EP.get());
        if (ep != null && max != null) {
            return ep >= max;
        }
        // Weapons without both EP values or durability always count as restored, and damageable
        // ones once fully repaired.
        return !weapon.isDamageableItem() || weapon.getDamageValue() <= 0;
    }

    /**
     * Reduces a snapped weapon's damage against those who snapped it; a restored weapon loses
     * the mark and the curse.
     */
    public static float snappedDamage(LivingEntity attacker, LivingEntity victim, float amount) {
        ItemStack weapon = attacker.getMainHandItem();
        // Weapons without custom data are untouched.
        CustomData data = weapon.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return amount;
        }
        CompoundTag tag = data.copyTag();
        // Type 9 checks that the key holds a list tag.
        if (!tag.contains(SNAPPED_TAG, 9)) {
            return amount;
        }
        // A restored weapon loses both the list and the curse, and this blow is dealt in full.
        if (restored(weapon)) {
            CustomData.update(DataComponents.CUSTOM_DATA, weapon, t -> t.remove(SNAPPED_TAG));
            EnchantmentHelper.updateEnchantments(weapon,
                    enchantments -> enchantments.removeIf(holder -> holder.is(SHATTERED)));
            return amount;
        }
        ListTag list = tag.getList(SNAPPED_TAG, 8);
        String id = victim.getUUID().toString();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(id)) {
                // Only victims in the list take less: a grabReduction of 0.4 leaves 60 percent,
                // and any reduction of 1 or more gives zero.
                return (float) (amount * Math.max(0.0, 1.0 - cfg().grabReduction));
            }
        }
        return amount;
    }

    // ── Periodic ──

    public static void tick(VidarSkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Every timer below is compared with this level's game time.
        long now = user.level().getGameTime();

        // Overcome Odds and perfect dodge expire, or are reapplied if their modifiers went missing.
        long oddsUntil = ReprisalData.getLong(instance, "ReprisalOddsUntil");
        if (oddsUntil > 0) {
            if (now >= oddsUntil) {
                clearOdds(instance, user);
                VidarSkill.message(user, Component.translatable("trnightmare.vidar.odds.off")
                        .withStyle(ChatFormatting.GRAY));
            } else if (!hasModifier(user, Attributes.ATTACK_DAMAGE, ODDS_DAMAGE)) {
                applyOdds(user, ReprisalData.getInt(instance, "ReprisalOddsMarks"));
            }
        }
        long perfectUntil = ReprisalData.getLong(instance, "VidarPerfectUntil");
        if (perfectUntil > 0) {
            if (now >= perfectUntil) {
                applyPerfect(user, false);
                ReprisalData.putLong(instance, "VidarPerfectUntil", 0L);
            } else if (!hasModifier(user, TensuraAttributes.DODGE_NEGATE_CHANCE, PERFECT_NEGATE)) {
                applyPerfect(user, true);
            }
        }

        // Green sword health bonus expiry.
        long greenUntil = ReprisalData.getLong(instance, "VidarGreenUntil");
        // The green sword bonus is removed once, and the timer reset to zero, when it expires.
        if (greenUntil > 0 && now >= greenUntil) {
            AttributeInstance maxHealth = user.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.removeModifier(GREEN_HEALTH);
            }
            ReprisalData.putLong(instance, "VidarGreenUntil", 0L);
        }

        // Stance windows left open past their grace end as a whiff.
        for (String key : new String[]{"VidarFinaleUntil", "VidarGrabUntil"}) {
            long until = ReprisalData.getLong(instance, key);
            // The two-tick grace matches holdStance's refresh, so a stance released without
            // endFinale or endGrab still whiffs and gets its cooldown.
            if (until > 0 && now > until + 2L) {
                endStance(instance, user, key,
                        key.equals("VidarGrabUntil") ? 4 : 3, true);
            }
        }

        // Fear is removed every ten ticks.
        if (user.tickCount % 10 == 0) {
            Holder<MobEffect> fear = TensuraMobEffects.getReference(TensuraMobEffects.FEAR);
            if (user.hasEffect(fear)) {
                user.removeEffect(fear);
            }
        }

        // Footwork is resynced with the toggle every 100 ticks.
        if (user.tickCount % 100 == 0) {
            footwork(instance, user, instance.isToggled());
        }
    }
}
