/*
 * Keeps the Meltdowner skill's per-instance state in the skill instance's tag: heat, the overheat
 * lock window, the Grand Meltdown window, the chosen radial actions and an upgrade bitmask for the
 * client. The press, held and release entry points route each mode to MeltdownerBeams,
 * MeltdownerDefense or MeltdownerCards. Output code calls addHeat, which crosses into overheat at
 * the cap. The server-side tick cools heat, ends an expired Grand Meltdown, advances the helper
 * systems and pushes the heat bar to the player. A radial selection stores the game time in a
 * static map so that the next release of that mode is swallowed, and forget resets everything when
 * the skill is lost.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.meltdowner;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MeltdownerLevel5Skill;
import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.ability.skill.unique.MeltdownerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.MeltdownerConfig;
import com.github.ixrotro.trnightmare.network.play2client.MeltdownerFxPacket;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 超电磁炮技能的核心：热量条、过热锁定、强化判定，以及各模式的按下/按住/松开调度。
 */
public final class Meltdowner {

    /** 5 级版本的强化树。 */
    public static final ResourceLocation ULT_TREE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "meltdowner_level_5");

    // 轮盘菜单 id
    public static final ResourceLocation MENU_VOLLEY =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "meltdowner_volley");
    /**
     * Only the menu ids are declared here; the selection itself arrives through select, with the
     * volley flag telling which of the two id lists to search.
     */
    public static final ResourceLocation MENU_DIFFUSION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "meltdowner_diffusion");
    /** 已选动作持久 tag。 */
    public static final String TAG_VOLLEY = "MeltdownerVolley";
    /**
     * Holds the action index chosen for card mode; armedDiffusion reads it back and falls back to
     * DIFFUSION_THROW when the stored index is not unlocked for the current instance.
     */
    public static final String TAG_DIFFUSION = "MeltdownerDiffusion";
    // volley 动作号
    public static final int VOLLEY_RAPID = 0;    // 单点速射（基础）
    /**
     * Shown only when has reports RAPID_VOLLEY; see volleyUnlocked.
     */
    public static final int VOLLEY_BARRAGE = 1;  // 三连速射   ← Upgrade.RAPID_VOLLEY
    /**
     * Needs both the level-5 instance and PARTICLE_RAIN, so a base instance never arms it even if
     * the node is owned.
     */
    public static final int VOLLEY_RAIN = 2;     // 电磁雨     ← Upgrade.PARTICLE_RAIN
    // diffusion 动作号
    public static final int DIFFUSION_THROW = 0; // 投掷
    /**
     * Recall is always unlocked, like throw, and release routes it to MeltdownerCards.recall.
     */
    public static final int DIFFUSION_RECALL = 1;// 召回
    /**
     * Needs both the level-5 instance and the DIFFUSION_HALBERD upgrade, as checked in
     * diffusionUnlocked.
     */
    public static final int DIFFUSION_HALBERD = 2;// 魔砾铠刃 ← Upgrade.DIFFUSION_HALBERD
    /**
     * Radial part ids, indexed by action id.
     * Keep this order in sync with VOLLEY_* / DIFFUSION_* constants above.
     */
    public static final String[] VOLLEY_IDS = {"rapid_fire", "rapid_volley", "particle_rain"};
    /**
     * select turns a radial outer id into the array position where it matches, so an id absent
     * from the chosen array makes the selection a no-op.
     */
    public static final String[] DIFFUSION_IDS = {"throw", "recall", "halberd"};

    /**
     * Mode indices double as the instance's cooldown slots; overheat and endLockEarly skip
     * MODE_GRAND, so the Grand Meltdown cooldown is managed only by grandPress and endGrand.
     */
    public static final int MODE_BEAM = 0;
    public static final int MODE_RAPID = 1;
    public static final int MODE_SHIELD = 2;
    public static final int MODE_CARD = 3;
    public static final int MODE_GRAND = 4;

    /**
     * Each constant names a node in one of two progression trees, the base skill's tree or
     * ULT_TREE, which has tells apart on the server via RacialProgressionService. The ordinal also
     * serves as the bit in the synced mask, so reordering constants changes which bits a stored
     * mask means until the next sync.
     */
    public enum Upgrade {
        FOCUSED_BEAM(MeltdownerSkill.TREE, "focused_beam"),
        RAPID_VOLLEY(MeltdownerSkill.TREE, "rapid_volley"),
        EXTRA_CARDS(MeltdownerSkill.TREE, "extra_cards"),
        ELECTRON_MIRROR(MeltdownerSkill.TREE, "electron_mirror"),
        HEAT_SINK(MeltdownerSkill.TREE, "heat_sink"),
        CONTROLLED_OUTPUT(MeltdownerSkill.TREE, "controlled_output"),
        LEVEL_FIVE(MeltdownerSkill.TREE, "level_5"),
        LANCE(Meltdowner.ULT_TREE, "meltdowner_lance"),
        PARTICLE_RAIN(Meltdowner.ULT_TREE, "particle_rain"),
        DIFFUSION_HALBERD(Meltdowner.ULT_TREE, "diffusion_halberd"),
        GRAND_MELTDOWN(Meltdowner.ULT_TREE, "grand_meltdown");

        /**
         * The tree and node pair is passed unchanged to RacialProgressionService.owns in both has
         * and tick.
         */
        private final ResourceLocation tree;
        private final String node;

        Upgrade(ResourceLocation tree, String node) {
            this.tree = tree;
            this.node = node;
        }

        /**
         * Example: RAPID_VOLLEY has ordinal 1 and gives 2, while LEVEL_FIVE has ordinal 6 and
         * gives 64. The mask is an int, so only the first 32 constants can get distinct bits.
         */
        private int bit() {
            return 1 << ordinal();
        }
    }

    /**
     * 轮盘选择时记下的 gametime；随后的松开事件在时限内被吞掉，不触发输出。
     */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();

    private static final String TAG_PRE_LOCK = "MeltdownerPreLock"; // 锁定前各模式剩余 CD，提前解锁时按已过时间归还
    /**
     * Game time when the current lock began; endLockEarly turns the ticks elapsed since then into
     * whole seconds to refund.
     */
    private static final String TAG_LOCK_START = "MeltdownerLockStart";
    /**
     * Upgrade bitmask that tick rewrites on the server at most once per 20 ticks; has reads it on
     * the client, so client checks can trail a newly bought upgrade by up to a second.
     */
    private static final String TAG_UPGRADES = "MeltdownerUpgrades";
    private static final String TAG_HEAT = "MeltdownerHeat";
    private static final String TAG_LOCK = "MeltdownerLock";                // 锁定到的 gametime（0=未锁）
    /**
     * The three *_SENT values remember what the heat bar last received, so tick sends a heat
     * packet only when something visible changed.
     */
    private static final String TAG_HEAT_SENT = "MeltdownerHeatSent";
    private static final String TAG_LOCK_SENT = "MeltdownerLockSent";
    private static final String TAG_GRAND_SENT = "MeltdownerGrandSent";
    /**
     * A missing tag reads as 0, so grand is false until grandPress writes an end time.
     */
    private static final String TAG_GRAND = "MeltdownerGrand";                          // Grand Meltdown active until gametime
    /**
     * Game time of an overheat that left the entity below the survive-health share; 0 or absent
     * means nothing is being tracked.
     */
    private static final String TAG_OVERHEAT_AT = "MeltdownerOverheatAt";
    /**
     * The entity's tickCount at that overheat. tick drops the record if the current tickCount is
     * lower than this value or the entity is not alive.
     */
    private static final String TAG_OVERHEAT_LIFE = "MeltdownerOverheatLife";

    private Meltdowner() {
    }

    public static MeltdownerConfig cfg() {
        return MeltdownerConfig.get();
    }

    /**
     * On the server the answer comes straight from the progression service; on the client it comes
     * from the mask that tick syncs. Non-player entities never have any upgrade.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        if (entity instanceof Player player) {
            // 客户端只读 tick() 同步进 tag 的强化掩码。
            if (entity.level().isClientSide()) {
                return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
            }
            return RacialProgressionService.owns(player, upgrade.tree, upgrade.node);
        }
        return false;
    }

    /**
     * 当前可用的实例 —— 优先 5 级版本，否则退回基础超电磁炮；都不可用返回 null。
     */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        // The level-5 instance wins whenever it is present and usable; the base skill is a
        // fallback only, so callers always get the strongest usable instance or null.
        var storage = SkillAPI.getSkillsFrom(entity);

        ManasSkillInstance ult = storage.getSkill(UltimateSkills.MELTDOWNER_LEVEL_5.get()).orElse(null);
        if (ult != null && ult.canInteractSkill(entity)) {
            return ult;
        }

        ManasSkillInstance unique = storage.getSkill(UniqueSkills.MELTDOWNER.get()).orElse(null);
        return unique != null && unique.canInteractSkill(entity) ? unique : null;
    }

    /** 是否为 5 级版本。 */
    public static boolean ult(ManasSkillInstance instance) {
        return instance.getSkill() instanceof MeltdownerLevel5Skill;
    }

    /**
     * Game time in ticks; every lock and Grand Meltdown deadline stored in the tag uses this clock
     * at 20 ticks per second.
     */
    static long now(LivingEntity entity) {
        return entity.level().getGameTime();
    }

    // ── 热量 ────────────────────────────────────────────────────────────────

    /** 热量条上限；5 级版本乘 ultHeatMultiplier。 */
    public static double maxHeat(ManasSkillInstance instance) {
        MeltdownerConfig cfg = cfg();
        // Example: heatMax 100 with ultHeatMultiplier 1.5 gives 150 for the level-5 instance and
        // 100 for the base one. A multiplier below 1 counts as 1, and the result is at least 1, so
        // the division in tick's heat share always has a nonzero divisor.
        return Math.max(1D, cfg.heatMax * (ult(instance) ? Math.max(1D, cfg.ultHeatMultiplier) : 1D));
    }

    public static double heat(ManasSkillInstance instance) {
        // An instance that has never been heated reads 0 here.
        return instance.getOrCreateTag().getDouble(TAG_HEAT);
    }

    /**
     * Grand Meltdown 进行中：热量保持 0，addHeat 无效，不散射。
     */
    public static boolean grand(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_GRAND) > now(entity);
    }

    public static boolean locked(ManasSkillInstance instance, LivingEntity entity) {
        // TAG_LOCK holds the game time at which the lock ends; 0, or any past time, means
        // unlocked.
        return instance.getOrCreateTag().getLong(TAG_LOCK) > now(entity);
    }

    static boolean ready(ManasSkillInstance instance, LivingEntity entity) {
        // A lock blocks every mode unless the instance may ignore the cooldown of mode 0, and the
        // player is told why the action failed.
        if (locked(instance, entity) && !instance.canIgnoreCoolDown(entity, 0)) {
            message(entity, Component.translatable("trnightmare.meltdowner.locked").withStyle(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    static boolean offCooldown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Either the mode has no cooldown or the instance may ignore it.
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    /** 扣魔（tensura 能量经济）；不够返回 false。 */
    static boolean pay(LivingEntity entity, double magicules) {
        // A negative cost counts as zero, so only a positive cost can fail here.
        return !EnergyHelper.isOutOfEnergy(entity, 0D, Math.max(0D, magicules));
    }

    public static void message(LivingEntity entity, Component text) {
        if (entity instanceof Player player) {
            // The true flag puts the text in the action bar rather than chat; non-players get
            // nothing.
            player.displayClientMessage(text, true);
        }
    }

    /** 秒 → tick（至少 1）。 */
    static int ticks(double seconds) {
        // Example: 0.5 s gives 10 ticks and 0.01 s gives ceil(0.2) = 1. Zero or negative input
        // still gives 1.
        return Math.max(1, Mth.ceil(seconds * 20D));
    }

    /**
     * 加热。满条且没锁 → 热量置满并过热；
     * 已经锁着 → 热量钳在满条，不再堆锁定。
     */
    static void addHeat(Skill skill, ManasSkillInstance instance, LivingEntity entity, double amount) {
        // Non-positive amounts and any heat during Grand Meltdown are ignored, which keeps heat
        // pinned at 0 in that window.
        if (amount <= 0D || grand(instance, entity)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        double max = maxHeat(instance);
        double heat = tag.getDouble(TAG_HEAT) + amount;
        // Example: max 100, heat 90, amount 15 gives 105. If unlocked, heat is set to 100 and
        // overheat runs. If already locked, heat is clamped to 100 and the lock is not extended or
        // restacked.
        if (heat >= max && !locked(instance, entity)) {
            tag.putDouble(TAG_HEAT, max);
            overheat(skill, instance, entity);
        } else {
            tag.putDouble(TAG_HEAT, Math.min(max, heat));
        }
    }

    private static void overheat(Skill skill, ManasSkillInstance instance, LivingEntity entity) {
        MeltdownerConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        boolean controlled = has(entity, instance, Upgrade.CONTROLLED_OUTPUT);

        // The beam stream and defense stop before the lock is written, so no held output keeps
        // running under the lock.
        MeltdownerBeams.endStream(instance, entity);
        MeltdownerDefense.stop(instance, entity);

        // Fractional seconds round up, and the result is at least 1. Example: a
        // controlledLockSeconds of 2.3 gives a 3 s lock, which is 60 ticks.
        int lockSeconds = Math.max(1, Mth.ceil(controlled ? cfg.controlledLockSeconds : cfg.overheatLockSeconds));
        long now = now(entity);
        tag.putLong(TAG_LOCK, now + lockSeconds * 20L);
        tag.putLong(TAG_LOCK_START, now);

        // 除大招外各模式 CD 压到至少锁定时长；原 CD 存下，供提前解锁时归还。
        int modes = instance.getModes();
        // Cooldowns are treated here in the same seconds unit as lockSeconds. Example: a mode with
        // 1 s left under a 3 s lock becomes 3 s, and 1 is saved so endLockEarly can restore it
        // minus the time already locked.
        int[] before = new int[modes];
        for (int m = 0; m < modes; m++) {
            before[m] = instance.getCoolDown(m);
            if (m != MODE_GRAND) {
                instance.setCoolDown(Math.max(before[m], lockSeconds), m);
            }
        }
        tag.putIntArray(TAG_PRE_LOCK, before);

        // Example: 40 max health with overheatBurnShare 0.25 deals 10 magic damage to the entity
        // itself; a share of zero or less skips both the damage and the fire.
        float burn = (float) (entity.getMaxHealth() * Math.max(0D, cfg.overheatBurnShare));
        if (burn > 0F) {
            // 过热按最大生命比例对自己造成魔法伤害并点燃
            entity.invulnerableTime = 0;
            entity.hurt(entity.damageSources().magic(), burn);
            entity.igniteForSeconds(3F);
        }
        // Checked after the burn, so it is the post-damage health that must fall below the share.
        // Math.max(1F, ...) keeps the ratio defined for a zero max health.
        if (entity.isAlive()
                && entity.getHealth() / Math.max(1F, entity.getMaxHealth()) < cfg.overheatSurviveHealthShare) {
            tag.putLong(TAG_OVERHEAT_AT, now(entity));
            tag.putInt(TAG_OVERHEAT_LIFE, entity.tickCount);
        }

        // Effects and sounds play from 55% of the entity's height, roughly at its torso.
        Vec3 at = entity.position().add(0D, entity.getBbHeight() * 0.55D, 0D);
        MeltdownerFxPacket.send(entity, 14, at, at, entity.getBbHeight(), 0);
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.2F, 0.7F);
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.6F);
        message(entity, Component.translatable("trnightmare.meltdowner.overheat").withStyle(ChatFormatting.RED));
    }

    // ── 扩散锥 ──────────────────────────────────────────────────────────────

    static boolean scatters(ManasSkillInstance instance, LivingEntity entity) {
        // Grand Meltdown and Controlled Output both disable scatter, whatever the heat.
        if (grand(instance, entity) || has(entity, instance, Upgrade.CONTROLLED_OUTPUT)) {
            return false;
        }
        // Example: max heat 100 with heatScatterShare 0.7 makes every shot from heat 70 upward
        // scatter.
        return heat(instance) >= maxHeat(instance) * cfg().heatScatterShare;
    }

    /** 散射线以上 → 在 scatterDegrees 锥里随机偏转；否则原向量返回。 */
    static Vec3 aim(ManasSkillInstance instance, LivingEntity entity, Vec3 dir) {
        if (!scatters(instance, entity)) {
            return dir;
        }
        RandomSource r = entity.getRandom();
        double max = Math.toRadians(Math.max(0D, cfg().scatterDegrees));
        // The azimuth is uniform over a full turn (2π at float precision). The tilt uses sqrt of a
        // uniform value, which spreads hits evenly over the cone's cross-section instead of
        // bunching them at the centre.
        return rotate(dir, r.nextDouble() * 6.2831854820251465D, max * Math.sqrt(r.nextDouble()));
    }

    /** dir 以 around 为方位角、tilt 为偏角偏转。 */
    static Vec3 rotate(Vec3 dir, double around, double tilt) {
        // side is perpendicular to dir and to world up; when dir is nearly vertical the cross
        // product vanishes, so the X axis is used, which is still perpendicular to a vertical dir.
        Vec3 side = dir.cross(new Vec3(0D, 1D, 0D));
        side = side.lengthSqr() < 1.0E-6D ? new Vec3(1D, 0D, 0D) : side.normalize();
        // side, up and dir form a frame; off is a unit vector in the plane across dir, at angle
        // around.
        Vec3 up = side.cross(dir).normalize();
        Vec3 off = side.scale(Math.cos(around)).add(up.scale(Math.sin(around)));
        // A tilt of 0 returns dir (normalized), and larger tilts lean the result toward off by
        // that angle.
        return dir.scale(Math.cos(tilt)).add(off.scale(Math.sin(tilt))).normalize();
    }

    /**
     * 光束 / 动能命中一个目标：伤害按 disintegrationShare 拆成光元素与分解两段。
     * 拥有 LEVEL_FIVE 时光元素段提高结界穿透等级。
     */
    public static boolean strike(Skill skill, ManasSkillInstance instance, LivingEntity owner,
            LivingEntity victim, double amount, int mode, boolean wall) {
        // Returns false, doing nothing, only for a non-positive amount or a dead victim; otherwise
        // it returns true even if the damage is later absorbed.
        if (amount <= 0D || !victim.isAlive()) {
            return false;
        }
        MeltdownerConfig cfg = cfg();
        // Example: amount 20 with share 0.3 gives 14 light damage and then 6 disintegration. A
        // share of 0 skips the disintegration part and a share of 1 skips the light part.
        double share = Mth.clamp(cfg.disintegrationShare, 0D, 1D);
        DamageSource light = skill.createSource(instance, owner, TensuraDamageTypes.LIGHT_ELEMENTAL, mode);

        // Only the light source gets the bypass, and it is raised to the configured level, never
        // lowered.
        if (has(owner, instance, Upgrade.LEVEL_FIVE) && light instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(Math.max(tensura.tensura$getBarrierBypassLevel(),
                    (float) Math.max(0D, cfg.levelFiveBarrierBypass)));
        }

        // 光元素段
        if (share < 1D) {
            LevelFiveProgress.markAmbiguous(victim);
            // The immunity reset before each part keeps the second hit in the same tick from being
            // swallowed by the window the first hit opened.
            victim.invulnerableTime = 0;
            victim.hurt(light, (float) (amount * (1D - share)));
        }
        // 分解段
        if (share > 0D && victim.isAlive()) {
            LevelFiveProgress.markAmbiguous(victim);
            victim.invulnerableTime = 0;
            victim.hurt(skill.createSource(instance, owner, TensuraDamageTypes.DISINTEGRATION, mode), (float) (amount * share));
        }

        // A kill adds one to the beam kill counter and, when the caller passes wall, also to the
        // wall kill counter.
        if (!victim.isAlive() || victim.isDeadOrDying()) {
            LevelFiveProgress.add(owner, "trnightmare_meltdowner_beam_kills", 1);
            if (wall) {
                LevelFiveProgress.add(owner, "trnightmare_meltdowner_wall_kills", 1);
            }
        }
        return true;
    }

    // ── 轮盘模式 ────────────────────────────────────────────────────────────

    /** 带轮盘菜单的模式。 */
    public static boolean radial(int mode) {
        // These are also the only modes that consult the skip record in release.
        return mode == MODE_RAPID || mode == MODE_CARD;
    }

    // ── 菜单动作可用性 ──────────────────────────────────────────────────────

    public static boolean volleyUnlocked(LivingEntity entity, ManasSkillInstance instance, int action) {
        // Unknown action numbers are never unlocked, which makes armedVolley fall back to the
        // default.
        return switch (action) {
            case VOLLEY_RAPID -> true;
            case VOLLEY_BARRAGE -> has(entity, instance, Upgrade.RAPID_VOLLEY);
            case VOLLEY_RAIN -> ult(instance) && has(entity, instance, Upgrade.PARTICLE_RAIN);
            default -> false;
        };
    }

    public static boolean diffusionUnlocked(LivingEntity entity, ManasSkillInstance instance, int action) {
        return switch (action) {
            case DIFFUSION_THROW, DIFFUSION_RECALL -> true;
            case DIFFUSION_HALBERD -> ult(instance) && has(entity, instance, Upgrade.DIFFUSION_HALBERD);
            default -> false;
        };
    }

    /** 已选且仍解锁的动作；已选但不再解锁 → 落回默认。 */
    public static int armedVolley(LivingEntity entity, ManasSkillInstance instance) {
        // A missing tag reads 0, which is VOLLEY_RAPID. Example: a stored 2 on a base instance is
        // not unlocked, so rapid fire is used instead.
        int action = instance.getOrCreateTag().getInt(TAG_VOLLEY);
        return volleyUnlocked(entity, instance, action) ? action : VOLLEY_RAPID;
    }

    public static int armedDiffusion(LivingEntity entity, ManasSkillInstance instance) {
        int action = instance.getOrCreateTag().getInt(TAG_DIFFUSION);
        return diffusionUnlocked(entity, instance, action) ? action : DIFFUSION_THROW;
    }

    /**
     * 轮盘选择：先记下跳过松开的时间点，commit 时校验解锁并写入持久选择。
     */
    public static void select(ServerPlayer player, String inner, String outer, boolean commit, boolean volley) {
        ManasSkillInstance instance = instance(player);
        if (instance == null) {
            return;
        }
        // The time is recorded before the commit check, so even a non-committing menu event makes
        // the next release of a radial mode do nothing.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!commit) {
            return;
        }
        String[] ids = volley ? VOLLEY_IDS : DIFFUSION_IDS;
        int action = -1;
        // The last matching index wins; an outer id that matches nothing leaves action at -1 and
        // the method returns with nothing stored.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(outer)) {
                action = i;
            }
        }
        if (action < 0) {
            return;
        }
        // The translation key is built from the outer id itself.
        Component name = Component.translatable("trnightmare.meltdowner.radial." + outer);
        if (volley ? !volleyUnlocked(player, instance, action) : !diffusionUnlocked(player, instance, action)) {
            message(player, Component.translatable("trnightmare.meltdowner.radial.locked_entry", name)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The stored number is the array index, so it must match the VOLLEY_* or DIFFUSION_*
        // constants; markDirty flags the instance as changed after the write.
        instance.getOrCreateTag().putInt(volley ? TAG_VOLLEY : TAG_DIFFUSION, action);
        instance.markDirty();
        message(player, Component.translatable("trnightmare.meltdowner.radial.armed",
                name.copy().withStyle(ChatFormatting.GREEN)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 1.6F);
    }

    /** 清掉跳过松开的记录。 */
    public static void clearSkip(LivingEntity entity) {
        // Dropping the record means the next release is not swallowed.
        SKIP_RELEASE.remove(entity.getUUID());
    }

    /** 这次松开该不该被吞：始终清掉记录，≤5 秒内的记录才算数。 */
    private static boolean skipRelease(LivingEntity entity) {
        // The record is removed before it is checked, so one selection swallows at most one
        // release. Example: selected at tick 1000, a release at 1080 is swallowed, but one at 1150
        // is not, and the record is gone either way.
        Long skip = SKIP_RELEASE.remove(entity.getUUID());
        return skip != null && entity.level().getGameTime() - skip <= 100L;
    }

    // ── 动作实现 ────────────────────────────────────────────────────────────

    public static void press(Skill skill, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Rapid and card modes fall to the default branch and do nothing on press; they act on
        // release. The base shield also ignores press.
        boolean ult = ult(instance);
        switch (mode) {
            case MODE_BEAM -> MeltdownerBeams.beamPress(skill, instance, entity);
            case MODE_SHIELD -> {
                if (ult) {
                    MeltdownerDefense.toggle(instance, entity);
                }
                // 基础版护盾按住才生效，press 不动
            }
            case MODE_GRAND -> {
                if (ult) {
                    grandPress(instance, entity);
                }
            }
            default -> {
            }
        }
    }

    /** 按住判定：光束交给 MeltdownerBeams；基础护盾交给 MeltdownerDefense；轮盘模式一直按住。 */
    public static boolean held(Skill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Radial modes return true whatever their state, so the hold stays open and the work
        // happens in release.
        return switch (mode) {
            case MODE_BEAM -> MeltdownerBeams.beamHeld(skill, instance, entity, heldTicks);
            case MODE_SHIELD -> !ult(instance) && MeltdownerDefense.held(instance, entity);
            case MODE_CARD, MODE_RAPID -> true;
            default -> false;
        };
    }

    /**
     * 松手：光束收束；轮盘模式执行已选动作（刚在轮盘里选过则跳过）；基础版护盾落盾。
     */
    public static void release(Skill skill, ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Radial modes check the skip record first, so a release that closes the menu does not
        // also fire the armed action.
        switch (mode) {
            case MODE_BEAM -> MeltdownerBeams.release(instance, entity);
            case MODE_RAPID -> {
                if (skipRelease(entity)) {
                    return; // 刚在轮盘里选过，不输出
                }
                switch (armedVolley(entity, instance)) {
                    case VOLLEY_BARRAGE -> MeltdownerBeams.rapidPress(skill, instance, entity, true);
                    case VOLLEY_RAIN -> MeltdownerBeams.rainPress(skill, instance, entity);
                    default -> MeltdownerBeams.rapidPress(skill, instance, entity, false);
                }
            }
            case MODE_CARD -> {
                if (skipRelease(entity)) {
                    return; // 刚在轮盘里选过，不输出
                }
                switch (armedDiffusion(entity, instance)) {
                    case DIFFUSION_RECALL -> MeltdownerCards.recall(entity);
                    case DIFFUSION_HALBERD -> MeltdownerCards.halberdPress(instance, entity);
                    default -> MeltdownerCards.throwCard(instance, entity);
                }
            }
            case MODE_SHIELD -> {
                // Only the base shield is hold-to-use, so only it stops here; the level-5 shield
                // stays until press toggles it off.
                if (!ult(instance)) {
                    MeltdownerDefense.stop(instance, entity);
                }
            }
            default -> {
            }
        }
    }

    /** 需要按住/松开事件的模式。 */
    public static boolean holdable(ManasSkillInstance instance, int mode) {
        // Example: the level-5 shield is not holdable because press toggles it, while the base
        // shield needs the hold and release events.
        return mode == MODE_BEAM || radial(mode) || (mode == MODE_SHIELD && !ult(instance));
    }

    // ── 大招 ────────────────────────────────────────────────────────────────

    /**
     * 提前结束过热锁定：除大招外各模式恢复为锁定前的 CD 减去已锁的秒数。
     */
    private static void endLockEarly(ManasSkillInstance instance, LivingEntity entity) {
        // Does nothing when no lock is active, so calling it outside a lock cannot touch
        // cooldowns.
        CompoundTag tag = instance.getOrCreateTag();
        if (!locked(instance, entity)) {
            return;
        }
        // Elapsed time truncates to whole seconds. Example: with 70 ticks locked, 3 s is refunded,
        // so a 10 s pre-lock cooldown becomes 7 s; a cooldown shorter than the elapsed time
        // becomes 0.
        int elapsed = (int) ((now(entity) - tag.getLong(TAG_LOCK_START)) / 20L);
        int[] before = tag.getIntArray(TAG_PRE_LOCK);
        for (int m = 0; m < instance.getModes(); m++) {
            if (m != MODE_GRAND) {
                // Modes with no saved value, for example when the tag is missing, get their
                // cooldown cleared to 0.
                instance.setCoolDown(m < before.length ? Math.max(0, before[m] - elapsed) : 0, m);
            }
        }
        tag.putLong(TAG_LOCK, 0L);
        tag.remove(TAG_PRE_LOCK);
    }

    private static void grandPress(ManasSkillInstance instance, LivingEntity entity) {
        // Each check returns before anything changes: upgrade, already active, cooldown, then
        // energy. So a refused press leaves no partial state.
        if (!has(entity, instance, Upgrade.GRAND_MELTDOWN)) {
            message(entity, Component.translatable("trnightmare.meltdowner.grand.locked").withStyle(ChatFormatting.RED));
            return;
        }
        // 已在进行中就忽略再按
        if (grand(instance, entity)) {
            return;
        }
        if (!offCooldown(instance, entity, MODE_GRAND)) {
            return;
        }
        MeltdownerConfig cfg = cfg();
        if (!pay(entity, cfg.grandMagiculeCost)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Example: grandSeconds 7.5 gives 8 s, which is 160 ticks.
        int seconds = Math.max(1, Mth.ceil(cfg.grandSeconds));
        int duration = seconds * 20;
        // 部署：解除过热锁定、热量归零
        endLockEarly(instance, entity);
        tag.putLong(TAG_GRAND, now(entity) + duration);
        tag.putDouble(TAG_HEAT, 0D);
        // While active, the Grand Meltdown cooldown equals its own duration, which blocks a second
        // start; endGrand replaces it with grandCooldownSeconds when the window ends naturally.
        instance.setCoolDown(seconds, MODE_GRAND);
        Vec3 at = entity.position();
        MeltdownerFxPacket.send(entity, 10, at, at, Math.max(1, cfg.grandOrbs), duration);
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 0.6F);
        entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1.2F, 0.8F);
        message(entity, Component.translatable("trnightmare.meltdowner.grand.start").withStyle(ChatFormatting.GREEN));
        instance.addMasteryPoint(entity);
    }

    /**
     * Grand Meltdown 收尾。exhaust 时上大招 CD，并施加虚弱、缓慢、挖掘疲劳。
     */
    private static void endGrand(ManasSkillInstance instance, LivingEntity entity, boolean exhaust) {
        CompoundTag tag = instance.getOrCreateTag();
        // Removing the tag makes this run once per activation; tick and forget can both call it
        // without doubling the effects.
        if (!tag.contains(TAG_GRAND)) {
            return;
        }
        tag.remove(TAG_GRAND);
        Vec3 at = entity.position();
        MeltdownerFxPacket.send(entity, 11, at, at, 0F, 0);
        // Only a natural end applies the cooldown and the exhaustion effects at amplifier 1 (level
        // II); forget passes false, so losing the skill ends the window without them.
        if (exhaust) {
            instance.setCoolDown(Math.max(0, cfg().grandCooldownSeconds), MODE_GRAND);
            int exhaustion = ticks(cfg().grandExhaustionSeconds);
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, exhaustion, 1, false, true, true));
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, exhaustion, 1, false, true, true));
            entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, exhaustion, 1, false, true, true));
            entity.level().playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.4F, 0.6F);
            message(entity, Component.translatable("trnightmare.meltdowner.grand.end").withStyle(ChatFormatting.GRAY));
        }
    }

    // ── tick / 遗忘 ─────────────────────────────────────────────────────────

    public static void tick(Skill skill, ManasSkillInstance instance, LivingEntity entity) {
        // All state changes happen on the server; the client sees only the synced tag and the heat
        // packets.
        if (entity.level().isClientSide()) {
            return;
        }
        MeltdownerConfig cfg = cfg();
        CompoundTag tag = instance.getOrCreateTag();
        long now = now(entity);

        // 每秒把已拥有的强化写成掩码同步给客户端
        if (entity instanceof Player player && entity.tickCount % 20 == 0) {
            int mask = 0;
            for (Upgrade upgrade : Upgrade.values()) {
                if (RacialProgressionService.owns(player, upgrade.tree, upgrade.node)) {
                    mask |= upgrade.bit();
                }
            }
            if (tag.getInt(TAG_UPGRADES) != mask) {
                tag.putInt(TAG_UPGRADES, mask);
                instance.markDirty();
            }
        }

        // 散热；Grand 期间热量恒为 0
        boolean grand = grand(instance, entity);
        double heat = tag.getDouble(TAG_HEAT);
        if (grand) {
            heat = 0D;
        } else if (heat > 0D) {
            // Example: heatCoolPerSecond 20 removes 1 heat per tick; with HEAT_SINK and a
            // multiplier of 2 it removes 2. Heat never goes below 0.
            double cool = Math.max(0D, cfg.heatCoolPerSecond) / 20D
                    * (has(entity, instance, Upgrade.HEAT_SINK) ? Math.max(1D, cfg.heatSinkCoolMultiplier) : 1D);
            heat = Math.max(0D, heat - cool);
        }
        tag.putDouble(TAG_HEAT, heat);

        // Once a lock runs out on its own, the saved pre-lock cooldowns are no longer needed.
        if (tag.contains(TAG_PRE_LOCK) && !locked(instance, entity)) {
            tag.remove(TAG_PRE_LOCK);
        }
        // A Grand Meltdown tag whose end time has passed is the natural end, so the exhaustion
        // penalties apply.
        if (tag.contains(TAG_GRAND) && !grand) {
            endGrand(instance, entity, true);
        }

        MeltdownerDefense.tick(skill, instance, entity);
        MeltdownerBeams.tick(skill, instance, entity);
        MeltdownerCards.tick(instance, entity);

        // 过热后以低血量撑过 overheatSurviveSeconds 记一次成就进度；期间死亡则作废
        long at = tag.getLong(TAG_OVERHEAT_AT);
        // Progress is marked once the entity has stayed alive for overheatSurviveSeconds after the
        // overheat, for example 10 s, which is 200 ticks. Death, or a tickCount below the stored
        // one, drops the record without marking.
        if (at > 0L) {
            if (entity.tickCount >= tag.getInt(TAG_OVERHEAT_LIFE) && entity.isAlive()) {
                if (now - at >= ticks(cfg.overheatSurviveSeconds)) {
                    tag.remove(TAG_OVERHEAT_AT);
                    LevelFiveProgress.mark(entity, "trnightmare_meltdowner_overheat_survived");
                }
            } else {
                tag.remove(TAG_OVERHEAT_AT);
            }
        }

        // 热量条 HUD：有变化才下发
        if (entity instanceof ServerPlayer serverPlayer) {
            // lock is the number of ticks left on the lock, sent with the heat share so the HUD
            // can show both.
            float share = (float) Mth.clamp(heat / maxHeat(instance), 0D, 1D);
            int lock = (int) Math.max(0L, tag.getLong(TAG_LOCK) - now);
            boolean locked = lock > 0;
            // Resends on a share change above 0.01 or a flip of the lock or grand flags. The last
            // clause covers the final drop to 0: a last-sent 0.005 falling to 0 is too small a
            // change, but it is still sent so the bar empties.
            if (Math.abs(share - tag.getFloat(TAG_HEAT_SENT)) > 0.01F
                    || locked != tag.getBoolean(TAG_LOCK_SENT) || grand != tag.getBoolean(TAG_GRAND_SENT)
                    || share == 0F && tag.getFloat(TAG_HEAT_SENT) != 0F) {
                tag.putFloat(TAG_HEAT_SENT, share);
                tag.putBoolean(TAG_LOCK_SENT, locked);
                tag.putBoolean(TAG_GRAND_SENT, grand);
                MeltdownerFxPacket.heat(serverPlayer, share, lock, grand);
            }
        }
    }

    /** 技能失去时清理所有进行中的状态。 */
    public static void forget(ManasSkillInstance instance, LivingEntity entity) {
        // Helpers are stopped before the tag is reset, and endGrand runs without exhaust, so
        // losing the skill adds no cooldown or penalties.
        if (entity.level().isClientSide()) {
            return;
        }
        clearSkip(entity);
        MeltdownerBeams.endStream(instance, entity);
        MeltdownerBeams.endRain(instance);
        MeltdownerDefense.stop(instance, entity);
        MeltdownerCards.clear(entity);
        MeltdownerCards.endHalberd(instance, entity, false);
        endGrand(instance, entity, false);
        CompoundTag tag = instance.getOrCreateTag();
        tag.putDouble(TAG_HEAT, 0D);
        // Zeroing the lock end clears the lock at once; the HUD gets a final empty, unlocked,
        // non-grand state.
        tag.putLong(TAG_LOCK, 0L);
        if (entity instanceof ServerPlayer player) {
            MeltdownerFxPacket.heat(player, 0F, 0, false);
        }
    }
}
