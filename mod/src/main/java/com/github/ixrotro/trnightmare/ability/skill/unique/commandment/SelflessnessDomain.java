package com.github.ixrotro.trnightmare.ability.skill.unique.commandment;

import com.github.ixrotro.trnightmare.config.ability.skill.SelflessnessConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.race.api.SpawnPointHelper;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Selflessness Commandment's server-side machinery.
 * <ul>
 *   <li>The <b>domain</b>: a box around each holder with the skill toggled.</li>
 *   <li><b>Selfish gain</b>: big heals and self-caused <em>beneficial</em>
 *       effects of entities inside a domain each add a
 *       {@link NightmareMobEffects#SELFISHNESS selfishness} stack; filling the
 *       meter clears it and judges the entity with anti-skill.</li>
 *   <li><b>Burden</b>: a lethal blow on an ally is redirected onto a
 *       Selflessness wielder, who pays the cooldown and gains
 *       {@link NightmareMobEffects#SELFLESS Selfless} if they survive.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SelflessnessDomain {

    /**
     * Persistent-data key holding the day index of the entity's last judgement; a judgement on a
     * new day restarts the count at 1.
     */
    private static final String TAG_DAY = "trnightmare_selfish_day";
    private static final String TAG_COUNT = "trnightmare_selfish_count";

    /**
     * UUIDs of holders whose domain is open, added only on the server side. A UUID stays here
     * until closeDomain, so bound() skips holders it cannot find.
     */
    private static final Set<UUID> DOMAINS = ConcurrentHashMap.newKeySet();
    /**
     * Game time of each entity's last selfishness stack, used to enforce the stack interval.
     */
    private static final Map<UUID, Long> LAST_STACK = new ConcurrentHashMap<>();

    /** Nesting depth of {@link #unselfishly} spans (selfishness immunity). */
    private static int unselfish;

    /** True while a savior is taking a burden-redirected hit. */
    private static boolean redirecting;

    private SelflessnessDomain() {
    }

    /** Registers the holder's domain on the server side. */
    public static void openDomain(LivingEntity holder) {
        if (!holder.level().isClientSide) {
            DOMAINS.add(holder.getUUID());
        }
    }

    /** Ends the holder's domain. */
    public static void closeDomain(LivingEntity holder) {
        DOMAINS.remove(holder.getUUID());
    }

    /**
     * Runs {@code action} with selfishness-stacking immunity.
     */
    public static void unselfishly(Runnable action) {
        // A counter rather than a flag, so nested spans stay immune until the outermost one ends;
        // the finally block restores it even if the action throws.
        unselfish++;
        try {
            action.run();
        } finally {
            unselfish--;
        }
    }

    /** Current selfishness stack count on an entity (0 = clear). */
    public static int stacks(LivingEntity entity) {
        MobEffectInstance selfishness = entity.getEffect(NightmareMobEffects.SELFISHNESS);
        // Amplifier 0 means one stack, so amplifier 2 reads as 3 stacks.
        return selfishness == null ? 0 : selfishness.getAmplifier() + 1;
    }

    /** Whether {@code entity} stands inside the box of a toggled domain in its own level. */
    private static boolean bound(LivingEntity entity, SelflessnessConfig cfg) {
        // Fails fast on the client, where getServer() is null, and when no domain is open.
        if (DOMAINS.isEmpty() || entity.getServer() == null
                || CommandmentCommon.exempt(entity, cfg.sparesCreative)) {
            return false;
        }
        for (UUID id : DOMAINS) {
            LivingEntity holder = CommandmentCommon.findLiving(entity.getServer(), id);
            // A domain only binds entities in its holder's own level, and only while the holder
            // still has Selflessness toggled.
            if (holder == null || holder.level() != entity.level()
                    || !CommandmentCommon.toggled(holder, UniqueSkills.SELFLESSNESS.get())) {
                continue;
            }
            if (CommandmentCommon.box(holder, cfg.domainSize, cfg.domainHeight).contains(entity.position())) {
                return true;
            }
        }
        return false;
    }

    /** Effects the stacker ignores. */
    private static boolean exemptEffect(Holder<MobEffect> effect) {
        return effect.is(NightmareMobEffects.SELFLESS.getKey())
                || effect.is(NightmareMobEffects.SELFISHNESS.getKey())
                || effect.is(NightmareMobEffects.IMPURITY.getKey())
                || effect.is(NightmareMobEffects.PURIFIED.getKey());
    }

    // ---- selfish gain --------------------------------------------------

    /** Big heals inside a domain stack a selfishness unit. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs at LOWEST priority so the amount reflects every other handler's changes; cancelled
        // heals are ignored.
        if (event.isCanceled() || entity.level().isClientSide || unselfish > 0 || event.getAmount() <= 0f) {
            return;
        }
        SelflessnessConfig cfg = SelflessnessConfig.get();
        // The threshold is a fraction of max health. With 20 max health and a threshold of 0.25,
        // heals under 5 never stack.
        if (event.getAmount() < entity.getMaxHealth() * cfg.healThreshold) {
            return;
        }
        if (bound(entity, cfg)) {
            addStack(entity, cfg, "heal");
        }
    }

    /** Newly added, self-caused beneficial effects inside a domain stack a selfishness unit. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEffectAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        var added = event.getEffectInstance();
        if (entity.level().isClientSide || unselfish > 0 || CommandmentCommon.quiet()
                || added == null || event.getOldEffectInstance() != null) {
            return;
        }
        if (added.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL
                || exemptEffect(added.getEffect())) {
            return;
        }
        // "Self-caused": applied by the entity itself, or without a source and not ambient.
        Entity source = event.getEffectSource();
        // Sourceless ambient effects, such as beacon effects, are not treated as self-caused.
        boolean selfCaused = source == entity || (source == null && !added.isAmbient());
        if (!selfCaused) {
            return;
        }
        SelflessnessConfig cfg = SelflessnessConfig.get();
        if (bound(entity, cfg)) {
            addStack(entity, cfg, "effect");
        }
    }

    /** One stack per interval; the stack that fills the meter clears it and judges instead. */
    private static void addStack(LivingEntity entity, SelflessnessConfig cfg, String reason) {
        long now = entity.level().getGameTime();
        Long last = LAST_STACK.get(entity.getUUID());
        // The interval is clamped at 0 so a negative config value cannot block stacking. With an
        // interval of 40, a stack at tick 100 blocks further stacks until tick 140.
        if (last != null && now - last < Math.max(0, cfg.stackIntervalTicks)) {
            return;
        }
        // Recorded before the meter check, so the stack that triggers a judgement also starts a
        // new interval.
        LAST_STACK.put(entity.getUUID(), now);

        // Max is at least 1; with a max of 1, every stack judges immediately. With a max of 5 and
        // 3 current stacks, next is 4 and amplifier 3 is applied; at 4 stacks, next is 5 and the
        // entity is judged instead.
        int max = Math.max(1, cfg.selfishStacks);
        int next = Math.min(max, stacks(entity) + 1);
        if (next < max) {
            // Raise the amplifier by one and refresh the duration.
            CommandmentCommon.quietly(() -> entity.addEffect(new MobEffectInstance(
                    NightmareMobEffects.SELFISHNESS,
                    Math.max(1, cfg.selfishnessSeconds) * 20, next - 1, false, true, true)));
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                                "trnightmare.selflessness.domain.stack." + reason, next, max)
                        .withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }

        // The meter is full: clear it and judge.
        CommandmentCommon.quietly(() -> entity.removeEffect(NightmareMobEffects.SELFISHNESS));
        judge(entity, cfg);
    }

    /** Applies anti-skill that grows with each judgement on the same day. */
    private static void judge(LivingEntity entity, SelflessnessConfig cfg) {
        CompoundTag data = entity.getPersistentData();
        // A Minecraft day lasts 24000 ticks, so a day time of 50000 is day 2. On day 0, a missing
        // tag reads as 0 and an unset count as 0, so the first judgement still counts as 1.
        long day = entity.level().getDayTime() / 24000L;
        int count = data.getLong(TAG_DAY) == day ? data.getInt(TAG_COUNT) + 1 : 1;
        data.putLong(TAG_DAY, day);
        data.putInt(TAG_COUNT, count);

        // Anti-skill grows linearly; at 10 seconds per judgement, the third judgement of a day
        // lasts 30 seconds.
        int seconds = Math.max(1, cfg.antiSkillSecondsPerJudgement) * count;
        Holder<MobEffect> antiSkill = TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL);
        TensuraMobEffect.addEffect(entity, new MobEffectInstance(antiSkill, seconds * 20, 0, false, true, true),
                entity, UniqueSkills.SELFLESSNESS.get());

        if (entity.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                    entity.getX(), entity.getY(1.1), entity.getZ(), 5, 0.3, 0.2, 0.3, 0.0);
            server.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.selflessness.domain.judged", count, seconds)
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        }
    }

    // ---- burden ---------------------------------------------------------

    /** Redirects a lethal blow on an ally onto a Selflessness wielder. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLethal(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        // savior.hurt below fires this event again for the savior; the redirecting flag stops that
        // hit from being redirected a second time.
        if (redirecting || victim.level().isClientSide || victim.getServer() == null
                || event.getNewDamage() <= 0f) {
            return;
        }
        // Unsaveable damage.
        DamageSource source = event.getSource();
        // The kill command and void damage are never redirected.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        // Only a lethal blow triggers the burden.
        if (event.getNewDamage() < victim.getHealth() + victim.getAbsorptionAmount()) {
            return;
        }
        ServerPlayer savior = savior(victim, source);
        if (savior == null) {
            return;
        }

        // The damage is captured before it is zeroed so the full amount can be dealt to the
        // savior.
        float damage = event.getNewDamage();
        event.setNewDamage(0f); // the victim takes no damage
        SelflessnessConfig cfg = SelflessnessConfig.get();

        // The savior pays with a cooldown and gains mastery.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(savior)
                .getSkill(UniqueSkills.SELFLESSNESS.get()).orElse(null);
        if (instance != null) {
            // The cooldown is paid before the hit, even if the savior dies from it; while it runs,
            // savior() skips this player.
            instance.setCoolDown(Math.max(1, cfg.burdenCooldown), 0);
            instance.addMasteryPoint(savior);
            instance.markDirty();
        }

        // Bring the savior to the victim, whatever either's dimension.
        if (savior.level() != victim.level() || savior.distanceToSqr(victim) > 4.0) {
            SpawnPointHelper.teleportToAcrossDimensions(savior, victim.level().dimension(),
                    victim.getX(), victim.getY(), victim.getZ(), savior.getYRot(), savior.getXRot());
        }

        // The lethal blow lands on the savior. The guard keeps this handler from
        // re-entering; iframes are reset so the hit always lands.
        redirecting = true;
        try {
            // Clearing invulnerability frames stops a recent hit from swallowing the redirected
            // blow.
            savior.invulnerableTime = 0;
            savior.hurt(source, damage);
        } finally {
            redirecting = false;
        }
        // Selfless is granted only if the savior survived the blow.
        if (savior.isAlive()) {
            savior.addEffect(new MobEffectInstance(NightmareMobEffects.SELFLESS,
                    Math.max(1, cfg.selflessSeconds) * 20, 0, false, true, true));
        }

        if (savior.level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.HEART,
                    savior.getX(), savior.getY(1.0), savior.getZ(), 8, 0.4, 0.4, 0.4, 0.0);
            server.playSound(null, savior.getX(), savior.getY(), savior.getZ(),
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.8f, 1.3f);
        }
        savior.sendSystemMessage(Component.translatable(
                        "trnightmare.selflessness.burden.user", victim.getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        if (victim instanceof Player saved) {
            saved.sendSystemMessage(Component.translatable(
                            "trnightmare.selflessness.burden.saved", savior.getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /**
     * The first online player, in {@link net.minecraft.server.players.PlayerList}
     * order, that may absorb {@code victim}'s lethal blow: alive, not a spectator,
     * neither the victim nor the attacker, holding an off-cooldown
     * {@link CommandmentSelflessnessSkill} with non-negative mastery in a slot,
     * and allied with the victim.
     */
    @Nullable
    private static ServerPlayer savior(LivingEntity victim, DamageSource source) {
        // The first qualifying player in list order is chosen, even if another qualifying player
        // is closer.
        for (ServerPlayer player : victim.getServer().getPlayerList().getPlayers()) {
            // The attacker is excluded, so the player landing the blow can never absorb it.
            if (player == victim || !player.isAlive() || player.isSpectator() || source.getEntity() == player) {
                continue;
            }
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                    .getSkill(UniqueSkills.SELFLESSNESS.get()).orElse(null);
            if (instance == null || instance.getMastery() < 0 || instance.onCoolDown(0)) {
                continue;
            }
            if (!(instance.getSkill() instanceof CommandmentSelflessnessSkill skill)) {
                continue;
            }
            if (skill.isInSlot(player) && CommandmentCommon.isAlly(player, victim)) {
                return player;
            }
        }
        return null;
    }
}
