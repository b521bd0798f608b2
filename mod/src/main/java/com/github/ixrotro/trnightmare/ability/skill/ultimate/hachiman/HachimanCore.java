package com.github.ixrotro.trnightmare.ability.skill.ultimate.hachiman;

import com.github.ixrotro.trnightmare.ability.battlewill.ArtSupport;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Shared state for Hachiman: the aura damage multiplier built from recently used skills, the
 * per-target damage bank paid out by Sheathe, and the Duel of the Sworn ring.
 *
 * <p><b>Aura</b>: while the holder has Hachiman and Aura of Hachiman slotted, hits are scaled by
 * a stack value built from recently used skills. Battlewill hits gain an extra bonus, and arts
 * of the active banner's family more still.
 *
 * <p><b>Bank</b>: with Sheathe slotted, part of each landed hit (and a share of blocked hits) is
 * held in a per-(owner, target) bank. Using Sheathe turns every fresh, in-range bank into a
 * release: a series of visual cuts over the following ticks, then one final hit carrying the
 * banked damage through an AURA_SLASH source.
 *
 * <p><b>Duel</b>: a 1v1 ring centered at the midpoint of both participants. Outsiders inside
 * the ring are pushed out. The duel ends on timeout, when either party leaves the ring by more
 * than the forfeit margin, or when either party dies; the owner's Hachiman then goes on
 * cooldown.
 */
public final class HachimanCore {

    /** NBT key of the selected banner on the Hachiman instance. */
    public static final String TAG_BANNER = "HachimanBanner";
    public static final String TAG_GRANTED = "HachimanGranted";

    /** Damage banks per owner, keyed by target. */
    private static final Map<UUID, Map<UUID, Bank>> BANKS = new ConcurrentHashMap<>();

    /** Last use time of each skill per owner, for the aura stacks. */
    private static final Map<UUID, Map<ResourceLocation, Long>> USES = new ConcurrentHashMap<>();

    /** Active duels, keyed by the {@code owner}. */
    private static final Map<UUID, Duel> DUELS = new ConcurrentHashMap<>();

    /** Sheathe releases in flight. */
    private static final List<Release> RELEASES = new ArrayList<>();

    /** Re-entrancy guard: while on, hits skip the bank and the aura (our own payout hit). */
    private static boolean releasing;

    private HachimanCore() {}

    /** A target's bank: damage not yet released, the cuts it counted, and the last bank time. */
    private static final class Bank {
        double pending;
        int cuts;
        long last;
    }

    /**
     * center is fixed when the duel starts and does not follow either participant.
     */
    private record Duel(UUID owner, UUID target, ResourceKey<Level> dimension, Vec3 center, long end) {}

    /** A Sheathe in flight: remaining sword cuts, then one final stroke carrying the payout. */
    private static final class Release {
        final UUID owner;
        final UUID target;
        final ResourceKey<Level> dimension;
        final double damage;
        int cutsLeft;
        final int perTick;

        Release(UUID owner, UUID target, ResourceKey<Level> dimension, double damage, int cuts) {
            this.owner = owner;
            this.target = target;
            this.dimension = dimension;
            this.damage = damage;
            this.cutsLeft = cuts;
            // Spread the cuts so a release takes about 20 ticks at most. For example, 45 cuts
            // gives ceil(2.25) = 3 per tick and lasts 15 ticks, while 5 cuts gives 1 per tick and
            // lasts 5 ticks.
            this.perTick = Math.max(1, (int) Math.ceil(cuts / 20.0));
        }
    }

    public static NightmareUltSkillConfig.Hachiman cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // Fall back to defaults when no config, or no Hachiman section, is loaded.
        return root == null || root.Hachiman == null ? new NightmareUltSkillConfig.Hachiman() : root.Hachiman;
    }

    /** The holder's Hachiman instance with non-negative mastery, or null. */
    @Nullable
    public static ManasSkillInstance held(LivingEntity entity) {
        // The isBound check lets calls made before registration return null instead of failing on
        // get().
        if (entity == null || !UltimateSkills.HACHIMAN.isBound()) return null;
        return SkillAPI.getSkillsFrom(entity)
                .getSkill(UltimateSkills.HACHIMAN.get())
                .filter(i -> i.getMastery() >= 0.0)
                .orElse(null);
    }

    /** The requested skill instance, but only while it is slotted. Null otherwise. */
    @Nullable
    public static ManasSkillInstance slotted(LivingEntity entity, DeferredHolder<ManasSkill, ? extends TensuraSkill> passive) {
        if (entity == null || !passive.isBound()) return null;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(passive.get())
                .filter(i -> i.getMastery() >= 0.0)
                .orElse(null);
        // The skill must be a TensuraSkill and currently in a slot. Merely owning it is not
        // enough.
        if (instance == null || !(instance.getSkill() instanceof TensuraSkill skill) || !skill.isInSlot(entity, instance)) {
            return null;
        }
        return instance;
    }

    /** The holder's banner, defaulting to Will without Hachiman. */
    public static HachimanBanner banner(LivingEntity entity) {
        ManasSkillInstance hachiman = held(entity);
        return hachiman == null
                ? HachimanBanner.WILL
                : HachimanBanner.byIndex(hachiman.getOrCreateTag().getInt(TAG_BANNER));
    }

    // --- aura: recent-use stacks -> damage multiplier -------------------------------------

    /** Records the game time at which the owner used a skill. */
    public static void recordUse(LivingEntity owner, ResourceLocation skillId) {
        // A repeat use of the same skill overwrites its time, so each skill counts at most once
        // per window.
        USES.computeIfAbsent(owner.getUUID(), k -> new ConcurrentHashMap<>())
                .put(skillId, owner.level().getGameTime());
    }

    /** Current stacks: skills used within the window, those of the active banner's family weighted. */
    public static int stacks(LivingEntity entity) {
        Map<ResourceLocation, Long> uses = USES.get(entity.getUUID());
        if (uses == null || uses.isEmpty()) return 0;
        NightmareUltSkillConfig.Hachiman c = cfg();
        long now = entity.level().getGameTime();
        // The window is in ticks and covers at least one second. For example, 8 seconds gives 160
        // ticks. Expired uses are pruned during this read.
        long window = Math.max(1, c.auraWindowSeconds) * 20L;
        HachimanBanner active = banner(entity);
        double total = 0.0;
        var it = uses.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (now - e.getValue() > window) {
                it.remove();
                continue;
            }
            // Skills of the active banner's family count auraBannerWeight each; every other skill
            // counts 1.
            total += HachimanBanner.familyOf(e.getKey()) == active ? c.auraBannerWeight : 1.0;
        }
        // Truncate the weighted total, then cap it. Three fresh uses, one in the banner family
        // with weight 2.0, total 4.0, which gives 4 stacks unless auraMaxStacks is lower. A
        // negative cap yields 0.
        return Math.min(Math.max(0, c.auraMaxStacks), (int) Math.floor(total));
    }

    /** The battlewill instance behind a tensura source, or null. */
    @Nullable
    public static ManasSkillInstance battlewillInstance(DamageSource source) {
        if (source instanceof TensuraDamageSource tds) {
            ManasSkillInstance instance = tds.tensura$getAbilityInstance();
            return instance != null && instance.getSkill() instanceof Battlewill ? instance : null;
        }
        return null;
    }

    /**
     * The aura: a hit from a holder with Hachiman and Aura of Hachiman slotted is scaled by the
     * stack value, with battlewill and banner-family bonuses. Without stacks the amount is
     * untouched. Our own sheathe payout ({@link #releasing}) bypasses it.
     */
    public static float amplify(LivingEntity attacker, DamageSource source, float amount) {
        if (releasing || held(attacker) == null || slotted(attacker, ExtraSkills.HACHIMAN_AURA) == null) return amount;
        int stacks = stacks(attacker);
        if (stacks <= 0) return amount;
        NightmareUltSkillConfig.Hachiman c = cfg();
        // Worked example: 3 stacks at 10% per stack gives 1.3. A battlewill art at 5% per stack
        // adds 0.15, and a 20% family bonus adds 0.2, for a total of 1.65.
        double multiplier = 1.0 + stacks * c.auraDamagePercentPerStack / 100.0;
        ManasSkillInstance art = battlewillInstance(source);
        if (art != null) {
            multiplier += stacks * c.auraBattlewillPercentPerStack / 100.0;
            if (HachimanBanner.familyOf(art.getSkillId()) == banner(attacker)) {
                multiplier += c.bannerFamilyBonusPercent / 100.0;
            }
        }
        return (float) (amount * multiplier);
    }

    /** While true, the payout hit is in progress and must not bank itself or take the aura. */
    public static boolean releasing() {
        return releasing;
    }

    // --- sheathe bank ---------------------------------------------------------------------

    private static Bank bank(UUID owner, UUID target) {
        return BANKS.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).computeIfAbsent(target, k -> new Bank());
    }

    /**
     * Banks the deferred share of a landed hit and returns the share applied now. Only with
     * Sheathe slotted and Hachiman held; otherwise returns the amount untouched.
     */
    public static float bankStrike(LivingEntity owner, LivingEntity target, float amount) {
        if (releasing || amount <= 0) return amount;
        if (slotted(owner, ExtraSkills.HACHIMAN_SHEATHE) == null || held(owner) == null) return amount;
        // The immediate share is clamped to 0..1. At 40%, a 10-damage hit deals 4 now and banks 6.
        double immediate = Math.min(100.0, Math.max(0.0, cfg().sheatheImmediatePercent)) / 100.0;
        Bank bank = bank(owner.getUUID(), target.getUUID());
        bank.pending += amount * (1.0 - immediate);
        bank.cuts++;
        bank.last = owner.level().getGameTime();
        return (float) (amount * immediate);
    }

    /** Banks a share of a blocked hit against the attacker, counting as three cuts. */
    public static void bankParry(LivingEntity owner, LivingEntity attacker, float blocked) {
        // A self-inflicted block banks nothing.
        if (blocked <= 0 || attacker == owner) return;
        if (slotted(owner, ExtraSkills.HACHIMAN_SHEATHE) == null || held(owner) == null) return;
        Bank bank = bank(owner.getUUID(), attacker.getUUID());
        bank.pending += blocked * cfg().parryBankShare;
        // Blocked damage is scaled by parryBankShare as a fraction. For example, 10 blocked at 0.5
        // banks 5.
        bank.cuts += 3;
        bank.last = owner.level().getGameTime();
    }

    /** Number of targets the owner holds a bank on. */
    public static int bankedTargets(LivingEntity owner) {
        Map<UUID, Bank> banks = BANKS.get(owner.getUUID());
        return banks == null ? 0 : banks.size();
    }

    /**
     * The Sheathe use: every in-range, fresh target with banked damage starts a release.
     * Dead, missing or stale targets are dropped; out-of-range targets keep their bank.
     * Returns false when nothing was released.
     */
    public static boolean sheathe(ManasSkillInstance sheathe, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) return false;
        Map<UUID, Bank> banks = BANKS.get(owner.getUUID());
        if (banks == null || banks.isEmpty()) return false;
        NightmareUltSkillConfig.Hachiman c = cfg();
        long now = level.getGameTime();
        long fresh = Math.max(1, c.sheatheBankSeconds) * 20L;
        int stacks = stacks(owner);
        // The per-stack bonus is applied as a plain factor, not divided by 100 like the aura
        // percents. For example, 4 stacks at 0.05 gives 1.2.
        double auraBonus = 1.0 + stacks * c.sheatheAuraBonusPerStack;
        UUID opponent = opponent(owner.getUUID());
        boolean any = false;
        var it = banks.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Bank bank = entry.getValue();
            Entity found = level.getEntity(entry.getKey());
            // Missing, dead or stale targets lose their bank here, whatever their range.
            if (!(found instanceof LivingEntity target) || !target.isAlive() || now - bank.last > fresh) {
                it.remove();
                continue;
            }
            // Out-of-range or empty banks are skipped without removal and stay available for a
            // later Sheathe.
            if (target.distanceTo(owner) > c.sheatheRange || bank.pending <= 0) continue;
            double damage = bank.pending * auraBonus;
            // The duel multiplier applies before the cap, so the cap still bounds the result.
            if (opponent != null && opponent.equals(target.getUUID())) damage *= c.duelBankMultiplier;
            // The cap is at least 1.0, so a zero or negative setting cannot force every payout to
            // zero. Payouts smaller than the cap pass through unchanged.
            damage = Math.min(Math.max(1.0, c.sheathePayoutCap), damage);
            // Cuts are clamped to the range 1 to sheatheMaxCuts. If the configured maximum is
            // below 1, the outer max still yields 1.
            int cuts = Math.max(1, Math.min(c.sheatheMaxCuts, bank.cuts));
            // RELEASES is a plain ArrayList, so every access locks on it. tickReleases works on a
            // copy, so a Sheathe can add entries while releases are running.
            synchronized (RELEASES) {
                RELEASES.add(new Release(owner.getUUID(), target.getUUID(), level.dimension(), damage, cuts));
            }
            it.remove();
            any = true;
        }
        if (any) {
            level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.2F, 0.6F);
        }
        return any;
    }

    /** One visible sword cut: a slash effect across the target plus a sweep sound. */
    private static void cut(ServerLevel level, LivingEntity owner, LivingEntity target, int index) {
        // The slash direction gets a random yaw over a half turn and a tilt of ±0.6 before
        // normalizing. It spans 0.9 plus the target's width on each side of a point at 55% of its
        // height.
        double angle = level.random.nextDouble() * Math.PI;
        double tilt = (level.random.nextDouble() - 0.5) * 1.2;
        Vec3 center = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vec3 dir = new Vec3(Math.cos(angle), tilt, Math.sin(angle)).normalize();
        double reach = 0.9 + target.getBbWidth();
        ArtSupport.fx(owner, 1, center.add(dir.scale(reach)), center.subtract(dir.scale(reach)), 1.0F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.5F, 1.2F + Math.min(0.8F, index * 0.02F));
    }

    /**
     * The final stroke: one hit carrying the whole payout, through an AURA_SLASH source of the
     * owner's Sheathe (dodge bypassed) or a plain attack source without it.
     */
    private static void finish(ServerLevel level, LivingEntity owner, LivingEntity target, double damage) {
        ManasSkillInstance sheathe = SkillAPI.getSkillsFrom(owner)
                .getSkill(ExtraSkills.HACHIMAN_SHEATHE.get()).orElse(null);
        DamageSource source;
        if (sheathe != null && sheathe.getSkill() instanceof TensuraSkill skill) {
            source = skill.createSource(sheathe, owner, TensuraDamageTypes.AURA_SLASH, 0);
            if (source instanceof TensuraDamageSource tds) tds.tensura$setDodgeBypass();
        } else {
            source = owner instanceof Player player
                    ? owner.damageSources().playerAttack(player)
                    : owner.damageSources().mobAttack(owner);
        }
        // The flag makes amplify and bankStrike pass this hit through untouched, so the payout
        // neither banks itself again nor picks up the aura a second time. The finally block clears
        // it even if hurt throws.
        releasing = true;
        try {
            // Clear the invulnerability window so a payout landing right after an ordinary hit is
            // not swallowed by it.
            target.invulnerableTime = 0;
            target.hurt(source, (float) damage);
        } finally {
            releasing = false;
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 0.9F, 1.5F);
    }

    /** Advances the in-flight releases: a few cuts per tick, then the payout hit. */
    public static void tickReleases(MinecraftServer server) {
        List<Release> due;
        synchronized (RELEASES) {
            if (RELEASES.isEmpty()) return;
            // Iterate a snapshot taken under the lock. Finished entries are removed together at
            // the end.
            due = new ArrayList<>(RELEASES);
        }
        List<Release> done = new ArrayList<>();
        for (Release release : due) {
            ServerLevel level = server.getLevel(release.dimension);
            Entity owner = level == null ? null : level.getEntity(release.owner);
            Entity target = level == null ? null : level.getEntity(release.target);
            // A release whose owner or target is missing, dead, or in an unloaded dimension is
            // dropped without a payout. Its banked damage is lost, since the bank was already
            // removed.
            if (!(owner instanceof LivingEntity user) || !user.isAlive()
                    || !(target instanceof LivingEntity victim) || !victim.isAlive()) {
                done.add(release);
                continue;
            }
            for (int i = 0; i < release.perTick && release.cutsLeft > 0; i++) {
                // The index passes cutsLeft, which counts down, so the sweep pitch drops as the
                // release goes on. The pitch is capped at +0.8 once cutsLeft reaches 40.
                cut(level, user, victim, release.cutsLeft);
                release.cutsLeft--;
            }
            // The payout lands on the same tick as the last cut.
            if (release.cutsLeft <= 0) {
                finish(level, user, victim, release.damage);
                done.add(release);
            }
        }
        synchronized (RELEASES) {
            RELEASES.removeAll(done);
        }
    }

    /** Expires stale banks and aura uses. */
    public static void tickBanks(MinecraftServer server) {
        long fresh = Math.max(1, cfg().sheatheBankSeconds) * 20L;
        long now = server.overworld().getGameTime();
        for (Map<UUID, Bank> banks : BANKS.values()) {
            banks.values().removeIf(bank -> now - bank.last > fresh);
        }
        // Drop emptied owner maps so bankedTargets reads 0 and the maps do not grow.
        BANKS.values().removeIf(Map::isEmpty);
        long window = Math.max(1, cfg().auraWindowSeconds) * 20L;
        for (Map<ResourceLocation, Long> uses : USES.values()) {
            uses.values().removeIf(time -> now - time > window);
        }
        USES.values().removeIf(Map::isEmpty);
    }

    /** Clears the owner's banks and recorded uses. */
    public static void forget(UUID owner) {
        BANKS.remove(owner);
        USES.remove(owner);
    }

    // --- Duel of the Sworn ---------------------------------------------------------------

    /** The duel a participant is in, as owner or as target. */
    @Nullable
    private static Duel duelOf(UUID id) {
        // DUELS is keyed by owner, so owners are found directly and targets need a scan.
        Duel direct = DUELS.get(id);
        if (direct != null) return direct;
        for (Duel duel : DUELS.values()) {
            if (duel.target.equals(id)) return duel;
        }
        return null;
    }

    public static boolean inDuel(UUID id) {
        return duelOf(id) != null;
    }

    /** The opponent of a participant, or null if the entity isn't dueling. */
    @Nullable
    public static UUID opponent(UUID id) {
        Duel duel = duelOf(id);
        return duel == null ? null : duel.owner.equals(id) ? duel.target : duel.owner;
    }

    /**
     * Duel gating: only the opponent may hurt a duelist, and a duelist may hurt no one else.
     * Returns true when the hit must be cancelled.
     */
    public static boolean duelBlocks(LivingEntity victim, @Nullable Entity attacker) {
        // Hits with no attacker, and self-hits, are never blocked.
        if (DUELS.isEmpty() || attacker == null || attacker == victim) return false;
        UUID victimOpponent = opponent(victim.getUUID());
        // The victim's duel is checked first. A dueling victim may only be hurt by its opponent.
        if (victimOpponent != null) return !victimOpponent.equals(attacker.getUUID());
        UUID attackerOpponent = opponent(attacker.getUUID());
        return attackerOpponent != null; // a duelist cannot hit outsiders
    }

    /** Swear the duel with the center at the midpoint. False if either is already dueling. */
    public static boolean startDuel(LivingEntity owner, LivingEntity target) {
        // Refusing when either side is already dueling keeps every entity in at most one duel,
        // which duelOf relies on.
        if (inDuel(owner.getUUID()) || inDuel(target.getUUID())) return false;
        NightmareUltSkillConfig.Hachiman c = cfg();
        Vec3 center = owner.position().add(target.position()).scale(0.5);
        // end is an absolute game tick, with at least one second of duel.
        long end = owner.level().getGameTime() + Math.max(1, c.duelMaxSeconds) * 20L;
        DUELS.put(owner.getUUID(), new Duel(owner.getUUID(), target.getUUID(),
                owner.level().dimension(), center, end));
        ArtSupport.fx(owner, 7, center, owner.getLookAngle(), (float) c.duelRingRadius);
        owner.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.8F, 0.8F);
        tell(owner, Component.translatable("trnightmare.skill.hachiman.duel.sworn", target.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        tell(target, Component.translatable("trnightmare.skill.hachiman.duel.challenged", owner.getDisplayName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** End a duel for any participant, showing the reason and putting the owner's Hachiman on cooldown. */
    public static boolean endDuel(UUID id, String reasonKey) {
        Duel duel = duelOf(id);
        if (duel == null) return false;
        // Remove by the owner key whichever participant ended the duel.
        DUELS.remove(duel.owner);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerLevel level = server.getLevel(duel.dimension);
            if (level != null) {
                Component message = Component.translatable(reasonKey).withStyle(ChatFormatting.GOLD);
                if (level.getEntity(duel.owner) instanceof LivingEntity owner) {
                    tell(owner, message);
                    ManasSkillInstance hachiman = held(owner);
                    if (hachiman != null) {
                        hachiman.setCoolDown(cfg().duelCooldownSeconds, 1);
                        hachiman.markDirty();
                    }
                }
                if (level.getEntity(duel.target) instanceof LivingEntity target) {
                    tell(target, message);
                }
            }
        }
        return true;
    }

    /** Ring enforcement and end conditions. */
    public static void tickDuels(MinecraftServer server) {
        if (DUELS.isEmpty()) return;
        NightmareUltSkillConfig.Hachiman c = cfg();
        // Iterate a copy, because endDuel removes entries during the loop.
        for (Duel duel : new ArrayList<>(DUELS.values())) {
            ServerLevel level = server.getLevel(duel.dimension);
            Entity ownerEntity = level == null ? null : level.getEntity(duel.owner);
            Entity targetEntity = level == null ? null : level.getEntity(duel.target);
            // The owner's fall is checked before the target's, and each branch continues, so only
            // one end reason is reported per tick.
            if (!(ownerEntity instanceof LivingEntity owner) || !owner.isAlive()) {
                endDuel(duel.owner, "trnightmare.skill.hachiman.duel.owner_fell");
                continue;
            }
            if (!(targetEntity instanceof LivingEntity target) || !target.isAlive()) {
                endDuel(duel.owner, "trnightmare.skill.hachiman.duel.target_fell");
                continue;
            }
            if (level.getGameTime() >= duel.end) {
                endDuel(duel.owner, "trnightmare.skill.hachiman.duel.timeout");
                continue;
            }
            // leaving the ring by more than the forfeit margin (horizontally) is a forfeit
            double limit = c.duelRingRadius + c.duelForfeitMargin;
            if (horizontal(owner.position(), duel.center) > limit) {
                endDuel(duel.owner, "trnightmare.skill.hachiman.duel.owner_left");
                continue;
            }
            if (horizontal(target.position(), duel.center) > limit) {
                endDuel(duel.owner, "trnightmare.skill.hachiman.duel.target_left");
                continue;
            }
            // outsiders inside the ring are pushed outward
            AABB box = new AABB(duel.center, duel.center).inflate(c.duelRingRadius + 3.0, 24.0, c.duelRingRadius + 3.0);
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != owner && e != target && e.isAlive() && !(e instanceof ArmorStand)
                            && !e.isSpectator())) {
                if (ArtSupport.noForcedMove(other)) continue; // immune to forced movement
                Vec3 away = other.position().subtract(duel.center);
                double flat = Math.sqrt(away.x * away.x + away.z * away.z);
                if (flat >= c.duelRingRadius) continue;
                // At the exact center there is no outward direction, so the push goes along +x.
                Vec3 push = flat < 0.05 ? new Vec3(1, 0, 0) : new Vec3(away.x / flat, 0, away.z / flat);
                // Push outward at 1.1 horizontally with at least 0.2 lift. Setting hurtMarked
                // makes the server send the new velocity to clients.
                other.setDeltaMovement(push.x * 1.1, Math.max(0.2, other.getDeltaMovement().y), push.z * 1.1);
                other.hurtMarked = true;
            }
            // Redraw the ring every 40 ticks, which is two seconds.
            if (level.getGameTime() % 40L == 0) {
                ArtSupport.fx(owner, 7, duel.center, Vec3.ZERO, (float) c.duelRingRadius);
            }
        }
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static void tell(LivingEntity entity, Component message) {
        if (entity instanceof Player player) player.displayClientMessage(message, true);
    }
}
