package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.KingInYellowHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.TickingSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side hooks for King in Yellow: Memory Loss cast failures and cooldown
 * penalties, a short re-application immunity for Memory Loss and Madness,
 * forced target changes while maddened, and the avatar transfer on death.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class KingInYellowHandler {

    private KingInYellowHandler() {
    }

    /** Registers the skill activation, release and toggle listeners. */
    public static void register() {
        // Call this once only. These skill events are not picked up by the class annotation, and
        // every extra call adds another listener, which would roll the fail chance twice and queue
        // the penalty twice per cast.
        SkillEvents.ACTIVATE_SKILL.register(KingInYellowHandler::onActivate);
        SkillEvents.RELEASE_SKILL.register(KingInYellowHandler::onRelease);
        SkillEvents.TOGGLE_SKILL.register(KingInYellowHandler::onToggle);
    }

    /**
     * Server side only. With Memory Loss, a failed roll cancels the cast. Otherwise the cast goes
     * ahead and the mode's cooldown from before the cast is queued for assessment.
     */
    private static EventResult onActivate(Changeable<ManasSkillInstance> skill, LivingEntity caster,
            int keyNumber, int mode) {
        ManasSkillInstance instance = skill.get();
        if (instance == null || caster == null || caster.level().isClientSide()) return EventResult.pass();
        if (!KingInYellowHelper.hasMemoryLoss(caster)) return EventResult.pass();
        // the cast fails outright
        if (caster.getRandom().nextDouble() < KingInYellowHelper.cfg().memoryLossFailChance) {
            forgot(caster, instance);
            return EventResult.interruptFalse();
        }
        // the penalty is assessed on the next server tick, once the cast has set its cooldown
        PENDING.add(new PendingCooldown(caster, instance.getSkill(), mode,
                instance.getCoolDown(mode), false));
        return EventResult.pass();
    }

    private static EventResult onRelease(Changeable<ManasSkillInstance> skill, LivingEntity caster,
            int keyNumber, int mode, Changeable<Integer> heldTicks) {
        ManasSkillInstance instance = skill.get();
        if (instance == null || caster == null || caster.level().isClientSide()) return EventResult.pass();
        // a caught held cast gets its penalty once it is released
        if (AWAITING_RELEASE.containsKey(new HeldKey(caster.getUUID(), instance.getSkill(), mode))) {
            PENDING.add(new PendingCooldown(caster, instance.getSkill(), mode,
                    instance.getCoolDown(mode), true));
        }
        return EventResult.pass();
    }

    /**
     * Only toggling a skill on can be forgotten; toggling it off always works.
     */
    private static EventResult onToggle(Changeable<ManasSkillInstance> skill, LivingEntity caster) {
        ManasSkillInstance instance = skill.get();
        if (instance == null || caster == null || caster.level().isClientSide()) return EventResult.pass();
        if (instance.isToggled() || !KingInYellowHelper.hasMemoryLoss(caster)) return EventResult.pass();
        if (caster.getRandom().nextDouble() < KingInYellowHelper.cfg().memoryLossFailChance) {
            forgot(caster, instance);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    private static void forgot(LivingEntity caster, ManasSkillInstance instance) {
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "trnightmare.effect.memory_loss.forgot",
                            instance.getChatDisplayName(false)).withStyle(ChatFormatting.GOLD),
                    true);
        }
        caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.AMBIENT_CAVE.value(), SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /** A cooldown assessment, drained on the next server tick.
     *
     * @param before           the cooldown of the mode when the event fired
     * @param release          whether the entry comes from a release press
     */
    private record PendingCooldown(LivingEntity owner, ManasSkill skill, int mode, int before,
                                   boolean release) {
    }

    /** Identifies a caught cast that is still held and awaits its release press. */
    private record HeldKey(UUID owner, ManasSkill skill, int mode) {
    }

    /**
     * Shared by every entity on the server. An entry keeps its owner referenced until the next
     * tick drains it or the server stops.
     */
    private static final List<PendingCooldown> PENDING = new ArrayList<>();

    /** Caught casts awaiting their release press, with the server tick they were caught on. */
    private static final Map<HeldKey, Long> AWAITING_RELEASE = new HashMap<>();
    /**
     * At 20 ticks per second, 12000 ticks is ten minutes. A caught cast whose release never
     * arrives is dropped after this, so the map cannot grow without bound.
     */
    private static final long AWAITING_EXPIRY_TICKS = 12_000; // 10 min

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Sun slams tick every server tick, whether or not any penalty is queued.
        KingInYellowHelper.tickSunSlams(event.getServer());

        long tick = event.getServer().getTickCount();
        if (!AWAITING_RELEASE.isEmpty()) {
            // An entry caught on tick 1000 is still kept on tick 13000 and is removed on tick
            // 13001.
            AWAITING_RELEASE.values().removeIf(since -> tick - since > AWAITING_EXPIRY_TICKS);
        }
        if (PENDING.isEmpty()) return;
        // The list is copied and cleared before the loop. Anything queued while the batch runs
        // waits for the next tick instead of changing the list being iterated.
        List<PendingCooldown> batch = List.copyOf(PENDING);
        PENDING.clear();
        for (PendingCooldown entry : batch) {
            applyPenalty(entry, tick);
        }
    }

    /**
     * The skill is looked up again because the owner may have lost it since the event fired. The
     * mode is range-checked against the instance's current mode count.
     */
    private static void applyPenalty(PendingCooldown entry, long serverTick) {
        LivingEntity owner = entry.owner;
        if (owner.isRemoved()) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner)
                .getSkill(entry.skill)
                .orElse(null);
        if (instance == null || entry.mode < 0 || entry.mode >= instance.getModes()) return;
        HeldKey key = new HeldKey(owner.getUUID(), entry.skill, entry.mode);
        int cooldown = instance.getCoolDown(entry.mode);
        // A release entry is always assessed and ends the wait for its key. A press entry is
        // assessed only if the mode was free before the press and the skill is not a held cast.
        if (entry.release) {
            AWAITING_RELEASE.remove(key);
        } else {
            // the mode was already on cooldown before this press
            if (entry.before > 0) return;
            // a held cast gets its penalty on release instead
            if (TickingSkill.isTickingSkill(owner, entry.skill, entry.mode)) {
                AWAITING_RELEASE.put(key, serverTick);
                return;
            }
        }
        NightmareUltSkillConfig.KingInYellow cfg = KingInYellowHelper.cfg();
        // the multiplier only applies when there is a cooldown to scale; otherwise only the flat penalty
        int newCooldown = cooldown > 0
                ? (int) Math.ceil(cooldown * cfg.memoryLossCooldownMultiplier) + cfg.memoryLossCooldownFlat
                : cfg.memoryLossCooldownFlat;
        if (newCooldown <= cooldown) return; // no increase: skip the write
        instance.setCoolDown(newCooldown, entry.mode);
        // Flags the owner's skill storage as changed after the write.
        SkillAPI.getSkillsFrom(owner).markDirty();
    }

    /**
     * Lowest priority and no receiveCanceled, so the clear is stamped only when no other handler
     * canceled the removal.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectRemoved(MobEffectEvent.Remove event) {
        stampCleared(event.getEntity(), event.getEffect());
    }

    @SubscribeEvent
    public static void onEffectExpired(MobEffectEvent.Expired event) {
        MobEffectInstance instance = event.getEffectInstance();
        if (instance != null) stampCleared(event.getEntity(), instance.getEffect());
    }

    /** Blocks re-applying Memory Loss or Madness for a while after it was cleared. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity entity = event.getEntity();
        MobEffectInstance incoming = event.getEffectInstance();
        if (incoming == null || entity.level().isClientSide()) return;
        String key = clearedKey(incoming.getEffect());
        // An entity that already has the effect can still have it refreshed. The immunity only
        // blocks a fresh application after a clear.
        if (key == null || entity.hasEffect(incoming.getEffect()) || !entity.getPersistentData().contains(key)) return;
        long since = entity.level().getGameTime() - entity.getPersistentData().getLong(key);
        // Immunity in ticks is seconds × 20. Example: 10 s and a clear stamped at game time 5000
        // block applications through 5199. A stamp ahead of the current game time gives a negative
        // gap and blocks nothing.
        if (since >= 0L && since < KingInYellowHelper.cfg().afflictionImmunitySeconds * 20L) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    private static void stampCleared(LivingEntity entity, @Nullable Holder<MobEffect> effect) {
        if (entity == null || entity.level().isClientSide() || effect == null) return;
        String key = clearedKey(effect);
        // Stored in the entity's persistent data, so the stamp outlives the effect instance. Later
        // clears overwrite it.
        if (key != null) entity.getPersistentData().putLong(key, entity.level().getGameTime());
    }

    @Nullable
    private static String clearedKey(Holder<MobEffect> effect) {
        // Each holder is checked for being bound before any comparison is made against it.
        if (NightmareMobEffects.MEMORY_LOSS.isBound() && effect.is(NightmareMobEffects.MEMORY_LOSS)) {
            return "trnightmareMemoryLossClearedAt";
        }
        if (NightmareMobEffects.MADNESS.isBound() && effect.is(NightmareMobEffects.MADNESS)) {
            return "trnightmareMadnessClearedAt";
        }
        return null;
    }

    /** A maddened entity's target change goes through even if another handler canceled it. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        // A cancel is undone only for a real new target other than the entity itself. Clearing a
        // target and self-targeting stay canceled.
        if (event.isCanceled() && event.getNewAboutToBeSetTarget() != null
                && event.getNewAboutToBeSetTarget() != event.getEntity()
                && KingInYellowHelper.isMaddened(event.getEntity())) {
            event.setCanceled(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // High priority runs the transfer before lower-priority death handlers. Canceling the
        // event keeps the player alive. A death another handler already canceled is left alone.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (KingInYellowHelper.tryAvatarTransfer(player, event.getSource())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops queued entity references so they do not carry over into a later server session.
        PENDING.clear();
        AWAITING_RELEASE.clear();
    }
}
