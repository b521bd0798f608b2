/*
 * Implements the gameplay of the Witch's Gluttony skill around one shared per-level store,
 * StomachOfSoulsData. A left-hand hit costs magicule and marks the target as Tasted by the
 * attacker. devourName and devourFullCourse require that mark and spend it, apply Forgotten (plus
 * Shell and paralysis for the full course), and add a stomach entry; only the full course stores
 * an attribute-and-skill snapshot. handleAction routes client requests to return, purge, banquet
 * or hoard an entry, then always resends the stomach snapshot. A banquet puts a snapshot's
 * attributes and skills on the user for a limited time; tickBanquet or endBanquet undoes it using
 * state kept in the skill instance's tag.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraGameplayCompat;
import com.github.ixrotro.trnightmare.network.NightmareNetwork;
import com.github.ixrotro.trnightmare.network.TrNightmarePayloads;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.StomachOfSoulsData;

import dev.shadowako.nightmareutils.service.ownership.OwnershipTreeService;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Логика навыка Witch's Gluttony: левая рука (метка Tasted), поедание имени и полное поедание,
 * Желудок душ (возврат, очищение, отложенные записи), Gourmet's Palate и банкет.
 */
public final class WitchsGluttonyHelper {

    /**
     * Boolean flag in the skill instance tag; true means the left hand is active. toggleHand flips
     * it and isLeftHand reads it, defaulting to false when absent.
     */
    public static final String TAG_LEFT_HAND     = "trnightmareWgLeftHand";
    // UUID того, кто навесил Tasted (поедание применяется только к своим меткам).
    public static final String TAG_TASTED_BY = "trnightmare_tasted_by";
    // Игровое время, до которого цель удерживается после полного поедания.
    public static final String TAG_SUSPEND_UNTIL = "trnightmare_shell_suspend_until";
    // Сколько раз уже сработал Gourmet's Palate (максимум 20).
    private static final String TAG_PALATE_GAINS = "trnightmareWgPalateGains";
    /**
     * Game time of the last Palate grant. It is absent until the first grant, and gourmetsPalate
     * skips the cooldown test while it is absent.
     */
    private static final String TAG_PALATE_LAST = "trnightmareWgPalateLast";
    /**
     * Game tick at which the current banquet ends. An absent key reads as 0, which isBanqueting
     * and tickBanquet treat as no banquet.
     */
    private static final String TAG_BANQUET_END = "trnightmareWgBanquetEnd";
    /**
     * List of skill ids that startBanquet actually granted. endBanquet forgets only these, so
     * skills the user already had are never touched.
     */
    private static final String TAG_BANQUET_SKILLS = "trnightmareWgBanquetSkills";
    /**
     * Display name of the entry being banqueted. It is written at the start of a banquet and
     * removed at its end.
     */
    private static final String TAG_BANQUET_ENTRY = "trnightmareWgBanquetEntry";

    /**
     * Base number of stomach entries a user may have eaten before hasRoom refuses. capacity()
     * swaps in the mastered value.
     */
    public static final int    STOMACH_CAPACITY        = 3;
    public static final int    STOMACH_CAPACITY_MASTERED = 5;
    // Лимит отложенных записей; +1 при мастерстве.
    public static final int    HOARD_LIMIT        = 1;
    public static final int    HOARD_LIMIT_MASTERED = 2;
    /**
     * 600 ticks is 30 seconds at 20 ticks per second. A devour must happen while the Tasted effect
     * lasts, because isTastedBy requires the effect.
     */
    public static final int    TASTED_TICKS            = 600;
    /**
     * Forgotten lasts 1200 ticks (60 s) normally, and 1800 ticks (90 s) once the skill is
     * mastered.
     */
    public static final int    FORGOTTEN_TICKS           = 1200;
    public static final int    FORGOTTEN_TICKS_MASTERED  = 1800;
    /**
     * Shell lasts 6000 ticks (5 minutes), much longer than the 400-tick paralysis window.
     */
    public static final int    SHELL_TICKS               = 6000;
    // Длительность паралича после полного поедания.
    public static final int    SHELL_SUSPEND_TICKS       = 400;
    /**
     * Passed to setCoolDown in seconds after a successful full course; devourName neither checks
     * nor sets this cooldown.
     */
    public static final int    FULL_COURSE_COOLDOWN_SECONDS = 600;
    /**
     * Example: a target with 40 max health qualifies for the full course only at 10 health or
     * less.
     */
    public static final double FULL_COURSE_HEALTH_FRACTION  = 0.25;

    // Левая рука
    public static final float  LEFT_HAND_DAMAGE      = 10.0f;
    /**
     * Fraction of current magicule, not maximum; 1000 MP becomes 970 after one hit, and repeated
     * hits shrink the cost geometrically.
     */
    public static final double LEFT_HAND_MP_FRACTION = 0.03;    // 3% MP

    // Шанс украсть навык при убийстве левой рукой
    public static final double APPETITE_CHANCE     = 0.25; 

    // Очищение желудка
    public static final float  PURGE_DAMAGE          = 250.0f;
    /**
     * Spiritual damage dealt to every purge enemy once the skill is mastered, instead of
     * PURGE_DAMAGE.
     */
    public static final float  PURGE_DAMAGE_MASTERED = 400.0f;
    /**
     * Added on every side of the user's bounding box, so the purge box is about 48 blocks plus the
     * user's own width across.
     */
    public static final double PURGE_HALF_EXTENT     = 24.0;

    // Банкет
    public static final int BANQUET_SECONDS = 30;     // base
    /**
     * Banquet length in seconds once mastered; startBanquet turns it into ticks, so 240 s gives an
     * end 4800 ticks ahead.
     */
    public static final int BANQUET_SECONDS_MASTERED = 240;    // mastery
    /**
     * Lifetime cap on Palate rewards per skill instance, counted in TAG_PALATE_GAINS and never
     * reset here.
     */
    public static final int PALATE_MAX_GAINS = 20;
    /**
     * Minimum game-time gap between two Palate rewards, 60 seconds.
     */
    public static final long PALATE_COOLDOWN_TICKS     = 1200L;

    /**
     * Reach passed to the targeting lookup that chooses the devour target.
     */
    public static final double DEVOUR_RANGE = 6.0;

    /**
     * One modifier id shared by all mimicked attributes. Each attribute holds its own modifier
     * under this id, and it is removed and replaced per attribute.
     */
    private static final ResourceLocation BANQUET_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "witchs_gluttony_banquet");

    // Атрибуты, копируемые в снимок памяти и подставляемые на банкете.
    private static List<Holder<Attribute>> mimickedAttributes() {
        // The same nine attributes, keyed by registry id, are read by snapshotMemory, overridden
        // by startBanquet and cleared by endBanquet. An attribute missing from an older snapshot
        // is simply skipped during a banquet.
        return List.of(
                Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS, Attributes.MOVEMENT_SPEED, TensuraAttributes.MAX_MAGICULE,
                TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }

    private WitchsGluttonyHelper() {}

    // ---- Базовое ----

    /** This skill instance, if the entity currently holds it. */
    public static Optional<ManasSkillInstance> skill(LivingEntity entity) {
        // Instances with negative mastery count as absent, so every caller that gates on skill()
        // ignores them.
        return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.WITCHES_GLUTTONY.get())
                .filter(instance -> instance.getMastery() >= 0);
    }

    /**
     * A null or non-living entity gives false. The isBound check keeps hasEffect from being called
     * with an effect holder that is not yet registered.
     */
    public static boolean isForgotten(@Nullable Entity entity) {
        return entity instanceof LivingEntity living && NightmareMobEffects.FORGOTTEN.isBound()
                && living.hasEffect(NightmareMobEffects.FORGOTTEN);
    }

    public static boolean isShell(@Nullable Entity entity) {
        return entity instanceof LivingEntity living && NightmareMobEffects.SHELL.isBound()
                && living.hasEffect(NightmareMobEffects.SHELL);
    }

    /** Цель всё ещё удерживается после полного поедания. */
    public static boolean isSuspended(LivingEntity entity) {
        // CompoundTag.getLong returns 0 for a missing key, so an entity never fully devoured is
        // not suspended.
        return entity.getPersistentData().getLong(TAG_SUSPEND_UNTIL) > entity.level().getGameTime();
    }

    public static boolean isLeftHand(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_LEFT_HAND);
    }

    public static int capacity(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user) ? STOMACH_CAPACITY_MASTERED : STOMACH_CAPACITY;
    }

    public static int hoardLimit(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user) ? HOARD_LIMIT_MASTERED : HOARD_LIMIT;
    }

    // ---- Левая рука ----

    public static void toggleHand(ManasSkillInstance instance, LivingEntity user) {
        // The new state is computed first so that the sound, pitch and message below all describe
        // the state just stored.
        boolean left = !isLeftHand(instance);
        instance.getOrCreateTag().putBoolean(TAG_LEFT_HAND, left);
        // markDirty flags the changed tag on the instance so it is kept.
        instance.markDirty();

        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                left ? SoundEvents.GENERIC_EAT : SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 0.8f, left ? 0.7f : 1.1f);
        // Non-player users switch hands silently; the second argument true shows the message on
        // the action bar.
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable(left
                    ? "trnightmare.skill.witches_gluttony.left_hand"
                    : "trnightmare.skill.witches_gluttony.right_hand")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    /**
     * Удар левой рукой: метка Tasted на цели, цена 3% MP (кроме креатива), +урон в ближнем бою.
     */
    public static float onLeftHandAttack(ManasSkillInstance instance, LivingEntity user,
                                         LivingEntity target, boolean melee, float amount) {
        // Creative players skip the cost, but every other user pays, including non-player users,
        // since the condition is true for them.
        IExistence existence = TensuraStorages.getExistenceFrom(user);
        if (!(user instanceof Player player) || !player.isCreative()) {
            double mp = existence.getMagicule();
            // Clamped at 0, so a user with no magicule still marks targets and deals the bonus.
            existence.setMagicule(Math.max(0, mp - mp * LEFT_HAND_MP_FRACTION));
            existence.markDirty();
        }

        // The Tasted mark is applied on every left-hand hit, melee or not; a repeat hit renews it
        // and overwrites the tagger, so the latest left-hand attacker owns the mark.
        target.addEffect(new MobEffectInstance(NightmareMobEffects.TASTED, TASTED_TICKS, 0, false, true, true), user);
        target.getPersistentData().putUUID(TAG_TASTED_BY, user.getUUID());

        // Non-melee hits keep their damage unchanged; only melee swings the off hand and adds the
        // flat 10 damage.
        if (!melee) return amount;
        user.swing(InteractionHand.OFF_HAND, true);
        return amount + LEFT_HAND_DAMAGE;
    }

    public static boolean isTastedBy(LivingEntity target, LivingEntity user) {
        CompoundTag data = target.getPersistentData();
        // The target needs both the live effect and a matching UUID; an effect that expired keeps
        // a stale UUID tag, which counts for nothing on its own.
        return NightmareMobEffects.TASTED.isBound() && target.hasEffect(NightmareMobEffects.TASTED)
                && data.hasUUID(TAG_TASTED_BY) && data.getUUID(TAG_TASTED_BY).equals(user.getUUID());
    }

    /**
     * Removes both the effect and the tagger UUID, so one mark pays for exactly one devour.
     */
    private static void consumeTasted(LivingEntity target) {
        target.removeEffect(NightmareMobEffects.TASTED);
        target.getPersistentData().remove(TAG_TASTED_BY);
    }

    // ---- Аппетит: шанс украсть навык у убитого ----

    public static void onLeftHandKill(LivingEntity user, LivingEntity victim) {
        // The roll passes only for values below 0.25, i.e. a 25% chance. On a miss the method
        // stops before any skill lookup.
        if (user.getRandom().nextDouble() >= APPETITE_CHANCE) return;

        List<ManasSkillInstance> candidates = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(victim).getLearnedSkills()) {
            // Temporary, negative-mastery and no-plunder skills are never stealable, and neither
            // are skills the user already holds in any form.
            if (learned.isTemporarySkill() || learned.getMastery() < 0) continue;
            if (learned.is(TensuraSkillTags.NO_PLUNDERING)) continue;
            if (SkillAPI.getSkillsFrom(user).getSkill(learned.getSkill()).isPresent()) continue;

            // Only resistance-type skills, or skills tagged magic or battlewill, become
            // candidates. Unique skills, for example, can never be taken this way.
            boolean resistance = learned.getSkill() instanceof Skill s && s.getType() == Skill.SkillType.RESISTANCE;
            if (resistance || learned.is(TensuraSkillTags.MAGIC) || learned.is(TensuraSkillTags.BATTLEWILL)) {
                candidates.add(learned);
            }
        }
        if (candidates.isEmpty()) return;

        // The chosen skill is picked uniformly among candidates and learned as a fresh default
        // instance at mastery 0, not as a copy of the victim's progress.
        ManasSkill picked = candidates.get(user.getRandom().nextInt(candidates.size())).getSkill();
        ManasSkillInstance copy = picked.createDefaultInstance();
        copy.setMastery(0);
        copy.setRemoveTime(-1);
        // The message is shown only when learnSkill reports success and the user is a player.
        if (SkillHelper.learnSkill(user, copy) && user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.appetite",
                    picked.getName(), victim.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        }
    }

    // ---- Конвейер поедания ----

    /** Цель в радиусе с моей меткой Tasted, иначе null. */
    @Nullable
    private static LivingEntity devourTarget(LivingEntity user) {
        // The final argument is passed through to the compat lookup as given. Each failure path
        // below sends its own red action-bar reason and returns null.
        LivingEntity target = TensuraGameplayCompat.getTargetingEntity(user, DEVOUR_RANGE, true);
        // A missing target, the user itself, or a dead entity all count as no target.
        if (target == null || target == user || !target.isAlive()) {
            fail(user, "trnightmare.skill.witches_gluttony.no_target");
            return null;
        }
        // Refuses targets that carry no Tasted mark or carry another user's mark.
        if (!isTastedBy(target, user)) {
            fail(user, "trnightmare.skill.witches_gluttony.not_tasted");
            return null;
        }
        return target;
    }

    private static boolean hasRoom(ManasSkillInstance instance, ServerPlayer user) {
        StomachOfSoulsData data = StomachOfSoulsData.get(user.serverLevel());
        // Compares the number of entries this user has eaten against the mastery-dependent
        // capacity; at 3 of 3 the devour is refused.
        if (data.countEatenBy(user.getUUID()) >= capacity(instance, user)) {
            fail(user, "trnightmare.skill.witches_gluttony.stomach_full");
            return false;
        }
        return true;
    }

    /** Поедание имени: Forgotten на цели, запись в желудок без памяти. */
    public static void devourName(ManasSkillInstance instance, ServerPlayer user, int mode) {
        LivingEntity target = devourTarget(user);
        // The mark is spent only after the target and stomach checks pass, so a refused attempt
        // keeps the Tasted mark for another try.
        if (target == null || !hasRoom(instance, user)) return;
        consumeTasted(target);

        int duration = instance.isMastered(user) ? FORGOTTEN_TICKS_MASTERED : FORGOTTEN_TICKS;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.FORGOTTEN, duration, 0, false, true, true), user);
        // Clears the mob's current attack target so it stops pursuing; its navigation keeps
        // running, unlike in the full course.
        if (target instanceof Mob mob && mob.getTarget() != null) mob.setTarget(null);

        // Stored with memory false and an empty snapshot, so this entry can never be used for a
        // banquet.
        store(user, target, false);
        feastFx(user, target);
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.devour_name",
                target.getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Every successful devour offers a Palate reward, still subject to its own cap and
        // cooldown.
        gourmetsPalate(instance, user, mode);
    }

    /** Полное поедание: цель с ≤25% HP получает Forgotten, Shell и паралич; запись в желудок с памятью. */
    public static void devourFullCourse(ManasSkillInstance instance, ServerPlayer user, int mode) {
        // The cooldown is checked first and fails silently; the later checks send a reason to the
        // player.
        if (instance.onCoolDown(mode)) return;
        LivingEntity target = devourTarget(user);
        if (target == null) return;
        // Health above 25% of max refuses before the stomach check, so a full stomach is reported
        // only for qualifying targets.
        if (target.getHealth() > target.getMaxHealth() * FULL_COURSE_HEALTH_FRACTION) {
            fail(user, "trnightmare.skill.witches_gluttony.too_healthy");
            return;
        }
        if (!hasRoom(instance, user)) return;
        consumeTasted(target);

        int forgotten = instance.isMastered(user) ? FORGOTTEN_TICKS_MASTERED : FORGOTTEN_TICKS;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.FORGOTTEN, forgotten, 0, false, true, true), user);
        target.addEffect(new MobEffectInstance(NightmareMobEffects.SHELL, SHELL_TICKS, 0, false, true, true), user);
        // Paralysis at amplifier 4 for 400 ticks, with particles hidden. The matching suspend tag
        // below lets release() tell this paralysis apart from others.
        target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                SHELL_SUSPEND_TICKS, 4, false, false, true), user);
        // The tick until which the target counts as suspended; isSuspended compares it against
        // game time.
        target.getPersistentData().putLong(TAG_SUSPEND_UNTIL, target.level().getGameTime() + SHELL_SUSPEND_TICKS);
        if (target instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }

        // The memory snapshot is taken after the effects are applied, so it captures the target's
        // attribute values at this moment.
        store(user, target, true);
        // The cooldown starts only after a successful full course; refusals above cost nothing.
        instance.setCoolDown(FULL_COURSE_COOLDOWN_SECONDS, mode);
        feastFx(user, target);
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.full_course",
                target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), false);
        gourmetsPalate(instance, user, mode);
    }

    // ---- Хранилище + Gourmet's Palate ----

    private static void store(ServerPlayer user, LivingEntity target, boolean memory) {
        // Each entry gets a fresh random id, so eating the same target twice creates two separate
        // entries. The target's name and the eater's profile name are copied as text at this
        // moment.
        StomachOfSoulsData.get(user.serverLevel()).add(new StomachOfSoulsData.Entry(
                UUID.randomUUID(), target.getUUID(), target.getDisplayName().getString(),
                user.getUUID(), user.getGameProfile().getName(),
                memory, false, user.level().getGameTime(), memory ? snapshotMemory(target) : new CompoundTag()));
    }

    /**
     * Produces an "attributes" compound and a "skills" list; startBanquet reads these exact keys
     * back.
     */
    private static CompoundTag snapshotMemory(LivingEntity target) {
        CompoundTag snapshot = new CompoundTag();
        CompoundTag attributes = new CompoundTag();
        for (Holder<Attribute> attribute : mimickedAttributes()) {
            String key = attributeKey(attribute);
            // Attributes the target lacks, or whose holder has no registry key, are left out
            // rather than stored as 0.
            if (key == null || !target.getAttributes().hasAttribute(attribute)) continue;
            attributes.putDouble(key, target.getAttributeValue(attribute));
        }
        snapshot.put("attributes", attributes);

        ListTag skills = new ListTag();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (learned.isTemporarySkill() || learned.getMastery() < 0) continue;
            if (learned.is(TensuraSkillTags.NO_PLUNDERING)) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(learned.getSkill());
            // Skills without a registry id cannot be re-created later, so they are not recorded.
            if (id == null) continue;
            CompoundTag skill = new CompoundTag();
            skill.putString("id", id.toString());
            // The type name lets startBanquet filter by tier without resolving the skill;
            // non-Skill entries become "OTHER", which startBanquet never filters.
            skill.putString("type", learned.getSkill() instanceof Skill s ? s.getType().name() : "OTHER");
            skills.add(skill);
        }
        snapshot.put("skills", skills);
        return snapshot;
    }

    @Nullable
    private static String attributeKey(Holder<Attribute> attribute) {
        // Returns null for a holder that is not bound to a registry key; callers skip such
        // attributes.
        return attribute.unwrapKey().map(key -> key.location().toString()).orElse(null);
    }

    /** Gourmet's Palate: +1 learn point и +1 мастерство, не чаще раза в 1200 тиков, до 20 раз. */
    private static void gourmetsPalate(ManasSkillInstance instance, ServerPlayer user, int mode) {
        // Rewards apply only while this instance is a WitchsGluttonySkill and sits in one of the
        // user's slots.
        if (!(instance.getSkill() instanceof WitchsGluttonySkill skill) || !skill.isInSlot(user, instance)) return;
        CompoundTag tag = instance.getOrCreateTag();
        int gains = tag.getInt(TAG_PALATE_GAINS);
        long now = user.level().getGameTime();
        // The cooldown applies only once a previous timestamp exists. Example: last at 5000, now
        // 6000 gives a gap of 1000, which is below 1200 and blocked; at 6200 it passes.
        if (gains >= PALATE_MAX_GAINS
                || (now - tag.getLong(TAG_PALATE_LAST) < PALATE_COOLDOWN_TICKS && tag.contains(TAG_PALATE_LAST))) return;

        // The counter and timestamp are written before the rewards, and the message shows the new
        // count, e.g. 3/20.
        tag.putInt(TAG_PALATE_GAINS, gains + 1);
        tag.putLong(TAG_PALATE_LAST, now);
        skill.addLearnPoint(instance, user, mode, 1);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.palate", gains + 1, PALATE_MAX_GAINS)
                .withStyle(ChatFormatting.GOLD), true);
    }

    // ---- Сеть: открыть/снапшот/действие ----

    public static void open(ServerPlayer user) {
        sendSnapshot(user, true);
    }

    public static void sendSnapshot(ServerPlayer user, boolean open) {
        // Users who do not hold the skill get no packet at all, not even an empty one.
        Optional<ManasSkillInstance> instance = skill(user);
        if (instance.isEmpty()) return;
        StomachOfSoulsData data = StomachOfSoulsData.get(user.serverLevel());
        UUID me = user.getUUID();

        List<TrNightmarePayloads.StomachEntryView> views = new ArrayList<>();
        // Sorting on a boolean puts false first, so the user's own entries come first, each group
        // oldest first by creation time.
        data.entries().stream()
                .sorted(Comparator.comparing((StomachOfSoulsData.Entry e) -> !e.eater().equals(me))
                        .thenComparingLong(StomachOfSoulsData.Entry::createdAt))
                .forEach(e -> views.add(new TrNightmarePayloads.StomachEntryView(
                        e.id(), e.ownerName(), e.eaterName(), e.memory(), e.hoarded(),
                        e.eater().equals(me), e.accessibleBy(me))));
        long end = instance.get().getOrCreateTag().getLong(TAG_BANQUET_END);
        // Remaining whole seconds, rounded down by integer division: 610 ticks left shows 30. A
        // missing or past end gives a negative value, which clamps to 0.
        int banquetSeconds = (int) Math.max(0, (end - user.level().getGameTime()) / 20);
        NightmareNetwork.sendTo(new TrNightmarePayloads.StomachSnapshot(
                open, data.countEatenBy(me), capacity(instance.get(), user),
                data.countHoardedBy(me), hoardLimit(instance.get(), user), banquetSeconds, views), user);
    }

    // Действия: 0 — только обновить, 1 — вернуть, 2 — очистить, 3 — банкет, 4 — отложить.
    public static void handleAction(ServerPlayer user, int action, UUID entryId) {
        // Requests from users without the skill are dropped without a snapshot reply.
        Optional<ManasSkillInstance> instance = skill(user);
        if (instance.isEmpty()) return;
        StomachOfSoulsData data = StomachOfSoulsData.get(user.serverLevel());
        // Action 0 never looks up the entry. Any id that resolves to nothing leaves entry null and
        // every case does nothing.
        StomachOfSoulsData.Entry entry = action == 0 ? null : data.find(entryId);
        switch (action) {
            case 1 -> {
                // Returning and purging are allowed for any entry accessibleBy reports true for
                // this user, not only the user's own.
                if (entry != null && entry.accessibleBy(user.getUUID())) regurgitateReturn(user, data, entry);
            }
            case 2 -> {
                if (entry != null && entry.accessibleBy(user.getUUID())) regurgitatePurge(instance.get(), user, data, entry);
            }
            case 3 -> {
                // Only memory entries, i.e. full-course ones, can start a banquet.
                if (entry != null && entry.memory() && entry.accessibleBy(user.getUUID())) {
                    startBanquet(instance.get(), user, entry);
                }
            }
            case 4 -> {
                // Hoarding is limited to the entry's own eater; accessibleBy is not enough here.
                if (entry != null && entry.eater().equals(user.getUUID())) {
                    toggleHoard(instance.get(), user, data, entry);
                }
            }
            // Unknown action codes fall through to a plain refresh.
            default -> {
            }
        }
        // Always sends a refreshed view without the open flag, whether or not the action did
        // anything.
        sendSnapshot(user, false);
    }

    private static void toggleHoard(ManasSkillInstance instance, ServerPlayer user,
                                    StomachOfSoulsData data, StomachOfSoulsData.Entry entry) {
        // The limit only blocks switching hoarding on; switching it off is always allowed.
        // Example: unmastered with one hoarded entry, a second hoard is refused.
        if (!entry.hoarded() && data.countHoardedBy(user.getUUID()) >= hoardLimit(instance, user)) {
            fail(user, "trnightmare.skill.witches_gluttony.hoard_full");
            return;
        }
        // Entries are replaced with an updated copy rather than changed in place.
        data.replace(entry.withHoarded(!entry.hoarded()));
    }

    private static void regurgitateReturn(ServerPlayer user, StomachOfSoulsData data, StomachOfSoulsData.Entry entry) {
        // The entry is removed even if the owner cannot be found; an offline or unloaded owner
        // keeps its effects until they run out.
        data.remove(entry.id());
        // Looks the owner up in the player list first, then in every loaded level.
        LivingEntity owner = findLiving(user.server, entry.owner());
        if (owner != null) release(owner);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.PLAYER_BURP,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.return",
                entry.ownerName()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** Return of a gobbled soul from the stomach: clear Forgotten/Shell/suspend/paralysis. */
    public static void release(LivingEntity owner) {
        owner.removeEffect(NightmareMobEffects.FORGOTTEN);
        owner.removeEffect(NightmareMobEffects.SHELL);
        // Checked before the tag is removed below. Only paralysis inside the suspend window is
        // treated as coming from the full course; later paralysis from other sources stays.
        if (isSuspended(owner)) {
            owner.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS));
        }
        owner.getPersistentData().remove(TAG_SUSPEND_UNTIL);
    }

    private static void regurgitatePurge(ManasSkillInstance instance, ServerPlayer user,
                                         StomachOfSoulsData data, StomachOfSoulsData.Entry entry) {
        // Purging spends the entry even when no enemy is in range.
        data.remove(entry.id());
        float damage = instance.isMastered(user) ? PURGE_DAMAGE_MASTERED : PURGE_DAMAGE;
        AABB area = user.getBoundingBox().inflate(PURGE_HALF_EXTENT);
        int hit = 0;
        // Each living entity that passes isPurgeEnemy takes the full damage once; there is no
        // falloff with distance.
        for (LivingEntity victim : user.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> isPurgeEnemy(user, e))) {
            TensuraDamageHelper.directSpiritualHurt(victim, user, damage);
            hit++;
        }
        // Particles need a ServerLevel; the sound and message below are sent either way.
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SOUL, user.getX(), user.getY() + 1.0, user.getZ(),
                    160, 6.0, 2.0, 6.0, 0.15);
            level.sendParticles(ParticleTypes.SCULK_SOUL, user.getX(), user.getY() + 1.0, user.getZ(),
                    80, 10.0, 1.5, 10.0, 0.1);
        }
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        // The hit count tells the player how many enemies were struck, possibly zero.
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.purge",
                entry.ownerName(), hit).withStyle(ChatFormatting.DARK_PURPLE), false);
    }

    private static boolean isPurgeEnemy(LivingEntity user, LivingEntity entity) {
        // Excludes the user, dead or spectating entities, creative players, pets the user owns
        // directly or through the ownership tree, and anything allied in either direction.
        if (entity == user || !entity.isAlive() || entity.isSpectator()) return false;
        if (entity instanceof Player player && player.isCreative()) return false;
        if (entity instanceof OwnableEntity ownable && user.getUUID().equals(ownable.getOwnerUUID())) return false;
        if (OwnershipTreeService.collectEffectiveOwners(entity).contains(user.getUUID())) return false;
        return !user.isAlliedTo(entity) && !entity.isAlliedTo(user);
    }

    // ---- Banquet ----

    public static boolean isBanqueting(ManasSkillInstance instance, LivingEntity user) {
        // True only while the stored end tick lies in the future; a missing key reads as 0.
        return instance.getOrCreateTag().getLong(TAG_BANQUET_END) > user.level().getGameTime();
    }

    private static void startBanquet(ManasSkillInstance instance, ServerPlayer user,
                                     StomachOfSoulsData.Entry entry) {
        // A running banquet must end before another starts, so modifiers and granted skill lists
        // are never stacked.
        if (isBanqueting(instance, user)) {
            fail(user, "trnightmare.skill.witches_gluttony.banquet_active");
            return;
        }
        boolean mastered = instance.isMastered(user);
        int seconds = mastered ? BANQUET_SECONDS_MASTERED : BANQUET_SECONDS;
        CompoundTag snapshot = entry.snapshot();
        CompoundTag attributes = snapshot.getCompound("attributes");
        for (Holder<Attribute> attribute : mimickedAttributes()) {
            String key = attributeKey(attribute);
            AttributeInstance attr = user.getAttribute(attribute);
            // Attributes the user lacks, or that the snapshot does not hold, keep their current
            // value.
            if (key == null || attr == null || !attributes.contains(key)) continue;
            // The old modifier is removed first, so the delta is measured against the value
            // without it.
            attr.removeModifier(BANQUET_MODIFIER);
            // The delta makes the attribute reach the stored value. Example: stored max health 40
            // against the user's 20 adds +20; stored 10 adds -10.
            double delta = attributes.getDouble(key) - attr.getValue();
            attr.addTransientModifier(new AttributeModifier(BANQUET_MODIFIER, delta,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // Lowering max health can leave current health above it, so it is clamped here.
        user.setHealth(Math.min(user.getHealth(), user.getMaxHealth()));

        ListTag granted = new ListTag();
        ListTag skills = snapshot.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < skills.size(); i++) {
            CompoundTag skillTag = skills.getCompound(i);
            String type = skillTag.getString("type");
            // Ultimate skills are never copied, and unique skills only once the skill is mastered.
            if ("ULTIMATE".equals(type) || ("UNIQUE".equals(type) && !mastered)) continue;
            ResourceLocation id = ResourceLocation.tryParse(skillTag.getString("id"));
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            // Witch's Gluttony itself and any skill the user already has are skipped, so
            // endBanquet can never forget something the user owned before.
            if (skill == null || skill == UniqueSkills.WITCHES_GLUTTONY.get()
                    || SkillAPI.getSkillsFrom(user).getSkill(skill).isPresent()) continue;
            TensuraSkillInstance copy = new TensuraSkillInstance(skill);
            copy.setMastery(0);
            copy.setRemoveTime(seconds);
            // Only skills that learnSkill accepted are recorded, and endBanquet forgets exactly
            // this list.
            if (SkillHelper.learnSkill(user, copy, seconds)) granted.add(StringTag.valueOf(id.toString()));
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Seconds become ticks: 30 seconds end 600 ticks ahead of the current game time.
        tag.putLong(TAG_BANQUET_END, user.level().getGameTime() + seconds * 20L);
        tag.put(TAG_BANQUET_SKILLS, granted);
        tag.putString(TAG_BANQUET_ENTRY, entry.ownerName());
        instance.markDirty();

        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.WITCH, user.getX(), user.getY() + 1.0, user.getZ(),
                    60, 0.6, 1.0, 0.6, 0.05);
        }
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1.0f, 0.8f);
        user.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.banquet_start",
                entry.ownerName(), seconds, granted.size()).withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    public static void tickBanquet(ManasSkillInstance instance, LivingEntity user) {
        long end = instance.getOrCreateTag().getLong(TAG_BANQUET_END);
        // The end > 0 test keeps an absent key from ending a banquet that never started.
        if (end > 0 && user.level().getGameTime() >= end) endBanquet(instance, user);
    }

    public static void endBanquet(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag tag = instance.getOrCreateTag();
        // Without an end key there is nothing to undo, so a repeat call does nothing.
        if (!tag.contains(TAG_BANQUET_END)) return;
        for (Holder<Attribute> attribute : mimickedAttributes()) {
            AttributeInstance attr = user.getAttribute(attribute);
            // Modifiers are removed for every mimicked attribute, including any that the snapshot
            // did not change.
            if (attr != null) attr.removeModifier(BANQUET_MODIFIER);
        }
        // Removing a raised max health can leave current health above the restored maximum, so it
        // is clamped.
        user.setHealth(Math.min(user.getHealth(), user.getMaxHealth()));

        ListTag granted = tag.getList(TAG_BANQUET_SKILLS, Tag.TAG_STRING);
        for (int i = 0; i < granted.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(granted.getString(i));
            ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            // A granted skill is forgotten only if it is still temporary; if it has since become a
            // lasting skill, it stays.
            SkillAPI.getSkillsFrom(user).getSkill(skill)
                    .filter(ManasSkillInstance::isTemporarySkill)
                    .ifPresent(learned -> SkillAPI.getSkillsFrom(user).forgetSkill(skill));
        }
        // All three banquet keys are removed together, so isBanqueting and tickBanquet see no
        // banquet afterwards.
        tag.remove(TAG_BANQUET_END);
        tag.remove(TAG_BANQUET_SKILLS);
        tag.remove(TAG_BANQUET_ENTRY);
        instance.markDirty();

        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.witches_gluttony.banquet_end")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** Союзники: одна команда или один из них во владении другого. */
    public static boolean isNaturalAlly(LivingEntity a, LivingEntity b) {
        // The null test keeps two team-less entities from matching just because both teams are
        // null.
        if (a.getTeam() != null && a.getTeam() == b.getTeam()) return true;
        // The ownership tree is checked both ways, so an owner and its summon count as allies in
        // either order.
        return OwnershipTreeService.collectEffectiveOwners(a).contains(b.getUUID())
                || OwnershipTreeService.collectEffectiveOwners(b).contains(a.getUUID());
    }

    @Nullable
    private static LivingEntity findLiving(MinecraftServer server, UUID id) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(id) instanceof LivingEntity living) return living;
        }
        return null;
    }

    // ---- Лёгкий фидбек ----

    private static void feastFx(LivingEntity user, LivingEntity target) {
        if (user.level() instanceof ServerLevel level) {
            // Effects appear at 60% of the target's height, about chest level.
            level.sendParticles(ParticleTypes.SOUL, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), 30, 0.4, 0.6, 0.4, 0.04);
            level.sendParticles(ParticleTypes.WITCH, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), 20, 0.4, 0.6, 0.4, 0.04);
        }
        // The eating sound plays at the user and the soul sound at the target, so both locations
        // hear the devour.
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(), SoundEvents.GENERIC_EAT,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    private static void fail(LivingEntity user, String key) {
        // Only players see the red action-bar reason; other users fail silently.
        if (user instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }
}
