/*
 * Runs at most one "injection" session per user against a living target, started by press and kept
 * in a shared map keyed by the user's UUID. press checks mastery, unlocked components, cooldown,
 * target and energy, then applies VANITY_INJECTION and records the session. tickAll must run
 * regularly: each call ends expired or broken sessions and advances copying of the skill chosen
 * through select. end removes the effect and may start the cooldown, and sendSnapshot reports the
 * session to the client panel. A session stores the target only as a numeric entity id, which is
 * looked up in the user's level on every use.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;
import com.github.ixrotro.trnightmare.network.play2client.VanitySnapshotPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Vanity injection sessions: each user has at most one mining target with a timer.
 */
public final class VanityMining {

    /**
     * Keyed by user UUID, so a new put replaces any older session; tickAll loops over a copy of
     * the values because end and the purge branch remove entries during the loop.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private VanityMining() {
    }

    public static double cost() {
        return VanityConfig.get().miningMagiculeCost;
    }

    /**
     * Reverse lookup: the living user currently injecting the given target, if any.
     */
    @Nullable
    public static LivingEntity injector(LivingEntity target) {
        // Linear scan that returns the first match; the level is compared because entity ids only
        // identify an entity within one level.
        for (Session session : SESSIONS.values()) {
            if (session.targetId == target.getId() && session.user.level() == target.level() && session.user.isAlive()) {
                return session.user;
            }
        }
        return null;
    }

    /**
     * Users that are not players get no message; the true argument sends the text to the action
     * bar rather than to chat.
     */
    private static void tell(LivingEntity user, Component message, ChatFormatting color) {
        if (user instanceof Player player) {
            player.displayClientMessage(message.copy().withStyle(color), true);
        }
    }

    /**
     * During a session, sneaking opens the snapshot panel and a plain press shows the status. Otherwise a plain press
     * injects the looked-at target, after the mastery, component, cooldown and energy checks.
     */
    public static void press(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity user) {
        // Sneaking means two things: during a session it opens the panel, and without one it only
        // prints the idle hint.
        boolean focused = user.isShiftKeyDown();
        Session session = SESSIONS.get(user.getUUID());
        if (session != null) {
            if (focused && user instanceof ServerPlayer player) {
                sendSnapshot(player, true);
            } else {
                Entity target = user.level().getEntity(session.targetId);
                tell(user, Component.translatable("trnightmare.vanity.mining.status",
                        target == null ? Component.literal("?") : target.getDisplayName(),
                        Math.max(0, (session.end - user.level().getGameTime()) / 20)), ChatFormatting.RED);
            }
            return;
        }

        VanityTier tier = skill.tier(instance, user);
        VanityData data = VanityData.of(instance);
        VanityConfig cfg = VanityConfig.get();
        // The checks run in a fixed order: mastery, components, sneak, cooldown, target, energy
        // and pushback. The first one that fails returns, so later checks, including the energy
        // check, are skipped.
        if (tier.miningRequiresMastery() && !instance.isMastered(user)) {
            tell(user, Component.translatable("trnightmare.vanity.mining.mastery"), ChatFormatting.RED);
            return;
        }
        int components = data.unlockedComponents();
        if (components < cfg.miningComponentThreshold) {
            VanityEgo.say(user, "threshold", components, cfg.miningComponentThreshold);
            return;
        }
        // Placed after the mastery and threshold checks, so a sneaking user who does not qualify
        // sees why instead of the idle hint.
        if (focused) {
            tell(user, Component.translatable("trnightmare.vanity.mining.idle"), ChatFormatting.GRAY);
            return;
        }

        long gameTime = user.level().getGameTime();
        if (data.miningCooldownUntil() > gameTime) {
            tell(user, Component.translatable("trnightmare.vanity.mining.cooldown",
                    (data.miningCooldownUntil() - gameTime) / 20), ChatFormatting.RED);
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user, tier.miningRange(),
                0.5, false, true, false);
        // The selection may return the user itself, and that case is rejected the same way as no
        // target.
        if (target == null || target == user) {
            tell(user, Component.translatable("trnightmare.vanity.mining.no_target"), ChatFormatting.RED);
            return;
        }
        // Fails silently, with no message from this method; pushback is tested only after this
        // check passes.
        if (EnergyHelper.isOutOfEnergy(user, 0, cost())) {
            return;
        }
        if (pushesBack(user, target, tier)) {
            pushback(instance, user, target, data, gameTime);
            return;
        }

        // Configured seconds are clamped to at least 1 and converted to ticks; 30 gives 600 ticks,
        // and 0 or a negative value gives 20.
        int duration = Math.max(1, (tier.vainglory() ? cfg.vainglory.miningDurationSeconds : cfg.miningDurationSeconds)) * 20;
        target.addEffect(new MobEffectInstance(NightmareMobEffects.VANITY_INJECTION, duration, 0, false, true, true), user);
        // addEffect can be refused, for example by an immunity, so the effect's presence is
        // checked again; a refusal is handled exactly like a pushback.
        if (!target.hasEffect(NightmareMobEffects.VANITY_INJECTION)) {
            pushback(instance, user, target, data, gameTime); // the application itself was refused
            return;
        }
        // The session is stored only after the effect is confirmed, and start and end are absolute
        // game ticks.
        SESSIONS.put(user.getUUID(), new Session(user, target.getId(), gameTime, gameTime + duration));
        VanityFxPacket.send(target, 0, duration);
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1f, 0.6f);
        VanityEgo.say(user, "inject", target.getDisplayName());
        // Mastery is granted only for an injection that took hold, never for a pushback.
        instance.addMasteryPoint(user);
        VanityHelper.sync(instance, user);
    }

    /**
     * The injection is pushed back when the target's max EP exceeds the user's by more than the tier allows, when the
     * target holds a configured pushback skill, or when it has a configured resistance effect active.
     */
    public static boolean pushesBack(LivingEntity user, LivingEntity target, VanityTier tier) {
        // Compares max EP scaled by the tier's ratio; with a user at 10000 EP and ratio 1.5, a
        // target above 15000 EP pushes back.
        if (EnergyHelper.getMaxEP(target) > EnergyHelper.getMaxEP(user) * tier.pushbackEpRatio()) {
            return true;
        }
        for (String id : VanityConfig.get().pushbackSkills) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            // Malformed ids are skipped; a held skill counts only when its mastery is zero or
            // higher.
            if (key != null && SkillAPI.getSkillsFrom(target).getSkill(key).filter(inst -> inst.getMastery() >= 0).isPresent()) {
                return true;
            }
        }
        return resistsInjection(target);
    }

    /**
     * True when the target has any of the configured pushback effects.
     */
    public static boolean resistsInjection(LivingEntity target) {
        for (String id : VanityConfig.get().pushbackEffects) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            if (key == null) {
                continue;
            }
            // Ids that are not in the effect registry are ignored rather than failing.
            Holder<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.getHolder(key).orElse(null);
            if (holder != null && target.hasEffect(holder)) {
                return true;
            }
        }
        return false;
    }

    private static void pushback(ManasSkillInstance instance, LivingEntity user, LivingEntity target, VanityData data, long gameTime) {
        VanityConfig cfg = VanityConfig.get();
        TensuraDamageHelper.directSpiritualHurt(user, target, (float) cfg.pushbackSpiritualDamage);
        // The cooldown is written twice: into VanityData, which press checks, and onto the skill
        // instance for mode 2. Negative config values are clamped to 0, so 10 seconds at tick 1000
        // gives 1200.
        data.setMiningCooldownUntil(gameTime + Math.max(0, cfg.pushbackCooldownSeconds) * 20L);
        instance.setCoolDown(Math.max(0, cfg.pushbackCooldownSeconds), 2);
        VanityFxPacket.send(user, 1, 30);
        user.level().playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 0.5f);
        VanityEgo.say(user, "pushback", target.getDisplayName());
        VanityEgo.resent(user);
        VanityHelper.sync(instance, user);
    }

    /**
     * Sessions whose user is removed, dead or no longer holds a vanity skill end with ran false,
     * so no cooldown starts for them.
     */
    public static void tickAll() {
        if (SESSIONS.isEmpty()) {
            return;
        }
        for (Session session : List.copyOf(SESSIONS.values())) {
            LivingEntity user = session.user;
            ManasSkillInstance instance = VanityHelper.any(user);
            if (user.isRemoved() || !user.isAlive() || instance == null || !(instance.getSkill() instanceof AbstractVanitySkill skill)) {
                end(user, false);
                continue;
            }
            tick(skill, instance, user, session);
        }
    }

    private static void tick(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity user, Session session) {
        VanityTier tier = skill.tier(instance, user);
        Entity found = user.level().getEntity(session.targetId);
        long gameTime = user.level().getGameTime();
        // The leash is three times the mining range plus 16 blocks; a range of 8 allows up to 40
        // blocks before the session ends.
        if (!(found instanceof LivingEntity target) || !target.isAlive()
                || target.distanceTo(user) > tier.miningRange() * 3 + 16) {
            end(user, true); // target gone, dead or out of reach
            return;
        }
        if (!target.hasEffect(NightmareMobEffects.VANITY_INJECTION)) {
            // The effect was removed from outside (e.g. a purge): the session breaks and the cooldown starts.
            SESSIONS.remove(user.getUUID());
            VanityFxPacket.send(target, 3, 20);
            VanityFxPacket.send(target, 4, 1);
            VanityEgo.say(user, "purged", target.getDisplayName());
            VanityEgo.resent(user);
            cooldown(instance, user, gameTime);
            return;
        }
        // Expiry is checked after the purge test, so a purged effect always takes the purge path
        // even on the final tick.
        if (gameTime >= session.end) {
            end(user, true);
            return;
        }
        // Copying advances once per tick, and only while a skill is selected.
        if (!session.copying.isEmpty()) {
            copy(instance, user, target, tier, session);
        }
    }

    /**
     * Resolves the selected skill on the target and lazily creates one VanityData source per mode.
     * It splits the tier's rate over the incomplete sources and finishes once they are all
     * complete. When accepts is false, no modes are visited, so open stays empty and the
     * completion branch runs at once.
     */
    private static void copy(ManasSkillInstance instance, LivingEntity user, LivingEntity target, VanityTier tier, Session session) {
        ResourceLocation id = ResourceLocation.tryParse(session.copying);
        ManasSkillInstance targetSkill = id == null ? null : SkillAPI.getSkillsFrom(target).getSkill(id).orElse(null);
        if (targetSkill == null) {
            session.copying = ""; // the target no longer has the skill
            return;
        }
        VanityData data = VanityData.of(instance);
        boolean enter = VanityLearner.accepts(targetSkill.getSkill(), tier);
        // A skill that reports no modes still counts as one mode when accepted.
        int modes = enter ? Math.max(1, targetSkill.getModes()) : 0;
        List<VanityData.Source> open = new ArrayList<>();
        for (int mode = 0; mode < modes; mode++) {
            String key = VanityData.sourceKey(session.copying, mode);
            VanityData.Source src = data.source(key);
            if (src == null) {
                data.createSource(session.copying, mode, VanityLearner.modeName(targetSkill, mode),
                        VanityLearner.ultimate(targetSkill.getSkill()), targetSkill.getSkill() instanceof Magic,
                        VanityInference.fromSkill(targetSkill, mode, target));
                src = data.source(key);
                // A mode whose source still cannot be read after creation is skipped for this
                // tick.
                if (src == null) {
                    continue;
                }
            }
            if (!src.complete()) {
                open.add(src);
            }
        }
        // The mining rate is split evenly across the modes still incomplete.
        double share = tier.miningRate() / Math.max(1, open.size());
        // For example, a rate of 0.3 with three incomplete modes gives 0.1 to each on this tick.
        for (VanityData.Source src : open) {
            VanityLearner.gain(user, instance, data, src, share, VanityComponents.Category.values(), false);
        }
        // Completion is judged only over the sources that were open this tick; sources already
        // complete do not affect it.
        boolean allComplete = true;
        for (VanityData.Source src : open) {
            allComplete = allComplete && src.complete();
        }
        if (allComplete) {
            session.copying = "";
            VanityLearner.learnTraits(user, instance, targetSkill.getSkill(), tier);
            VanityEgo.say(user, "mining_done", targetSkill.getDisplayName());
            VanityEgo.admire(user);
            VanityHelper.sync(instance, user);
        }
    }

    /**
     * Client pick of the target's skill to copy; ignored without a session or when the skill is not minable.
     */
    public static void select(ServerPlayer user, String skillId) {
        // Progress lives in VanityData per skill and mode, not in the session, so changing the
        // selection here keeps what was already copied.
        Session session = SESSIONS.get(user.getUUID());
        ManasSkillInstance instance = VanityHelper.any(user);
        if (session == null || instance == null || !(instance.getSkill() instanceof AbstractVanitySkill skill)) {
            return;
        }
        Entity found = user.level().getEntity(session.targetId);
        if (!(found instanceof LivingEntity target)) {
            return;
        }
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        ManasSkillInstance skillInstance = id == null ? null : SkillAPI.getSkillsFrom(target).getSkill(id).orElse(null);
        if (skillInstance == null || !VanityLearner.minable(skillInstance.getSkill(), skill.tier(instance, user))) {
            return; // unknown id, not held by the target, or not minable here
        }
        // Replaces any earlier selection, which the next tick then copies.
        session.copying = skillId;
        user.displayClientMessage(Component.translatable("trnightmare.vanity.mining.copying",
                skillInstance.getDisplayName()).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Ends the user's session and removes the injection from the target; a normal end also starts the cooldown.
     */
    public static void end(LivingEntity user, boolean ran) {
        // Calling this without a session does nothing. Because the session is removed first, tick
        // never treats this effect removal as a purge.
        Session session = SESSIONS.remove(user.getUUID());
        if (session != null) {
            Entity found = user.level().getEntity(session.targetId);
            if (found instanceof LivingEntity target) {
                target.removeEffect(NightmareMobEffects.VANITY_INJECTION);
                VanityFxPacket.send(target, 4, 1);
            }
            // With ran false, for example when the user died, neither the cooldown nor the end
            // message is applied.
            if (ran) {
                ManasSkillInstance instance = VanityHelper.any(user);
                if (instance != null) {
                    cooldown(instance, user, user.level().getGameTime());
                }
                if (user instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.vanity.mining.ended")
                            .withStyle(ChatFormatting.GRAY), true);
                }
            }
        }
    }

    private static void cooldown(ManasSkillInstance instance, LivingEntity user, long gameTime) {
        VanityConfig cfg = VanityConfig.get();
        // Vainglory skills use a separate cooldown setting; 60 seconds at tick 5000 gives 6200.
        boolean vainglory = instance.getSkill() instanceof AbstractVanitySkill skill && skill.vainglory();
        int seconds = Math.max(0, vainglory ? cfg.vainglory.miningCooldownSeconds : cfg.miningCooldownSeconds);
        VanityData.of(instance).setMiningCooldownUntil(gameTime + seconds * 20L);
        instance.setCoolDown(seconds, AbstractVanitySkill.MODE_MINING);
        VanityHelper.sync(instance, user);
    }

    /**
     * Removes the injection effect from the target, which breaks any session on it at the next tick.
     */
    public static void purgeByHoly(LivingEntity target) {
        // The next tickAll sees the missing effect on this target and runs the purge branch for
        // its session, including the cooldown.
        if (target.hasEffect(NightmareMobEffects.VANITY_INJECTION)) {
            target.removeEffect(NightmareMobEffects.VANITY_INJECTION);
        }
    }

    @Nullable
    private static LivingEntity target(ServerPlayer user, Session session) {
        Entity found = user.level().getEntity(session.targetId);
        return found instanceof LivingEntity living ? living : null;
    }

    /**
     * Sends the injection panel snapshot: the target's stats, the time left and the minable skills with their copy
     * progress. Without a session or target, a closed snapshot is sent instead.
     */
    public static void sendSnapshot(ServerPlayer player, boolean reset) {
        Session session = SESSIONS.get(player.getUUID());
        ManasSkillInstance instance = VanityHelper.any(player);
        CompoundTag tag = new CompoundTag();
        // Both the no-session case and the missing-target case send a tag holding only "closed",
        // with the same reset flag.
        if (session == null || instance == null || !(instance.getSkill() instanceof AbstractVanitySkill skill)) {
            tag.putBoolean("closed", true);
            PacketDistributor.sendToPlayer(player, new VanitySnapshotPacket(1, reset, tag));
            return;
        }
        LivingEntity target = target(player, session);
        if (target == null) {
            tag.putBoolean("closed", true);
            PacketDistributor.sendToPlayer(player, new VanitySnapshotPacket(1, reset, tag));
            return;
        }
        VanityTier tier = skill.tier(instance, player);
        VanityData data = VanityData.of(instance);
        tag.put("target", VanityActions.encode(target.getDisplayName(), player));
        tag.putFloat("hp", target.getHealth());
        tag.putFloat("maxHp", target.getMaxHealth());
        tag.putDouble("shp", TensuraStorages.getExistenceFrom(target).getSpiritualHealth());
        tag.putDouble("ep", EnergyHelper.getMaxEP(target));
        // "left" is clamped at 0 after expiry, and "total" is kept at least 1 so it is never zero.
        tag.putLong("left", Math.max(0, session.end - player.level().getGameTime()));
        tag.putLong("total", Math.max(1, session.end - session.start));
        tag.putString("copying", session.copying);
        ListTag skills = new ListTag();
        for (ManasSkillInstance owned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            ManasSkill s = owned.getSkill();
            // Lists only learned, non-temporary TensuraSkills that are registered, have mastery of
            // zero or higher, and are minable at this tier.
            if (owned.isTemporarySkill() || owned.getMastery() < 0 || s.getRegistryName() == null
                    || !(s instanceof TensuraSkill) || !VanityLearner.minable(s, tier)) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            String id = s.getRegistryName().toString();
            int modes = Math.max(1, owned.getModes());
            double progress = 0;
            // Progress is averaged over the modes, and a missing source counts as 0; two modes at
            // 1.0 and 0.5 give 0.75.
            for (int mode = 0; mode < modes; mode++) {
                VanityData.Source src = data.source(VanityData.sourceKey(id, mode));
                progress += src == null ? 0 : src.progress();
            }
            row.putString("id", id);
            row.putInt("modes", modes);
            row.putFloat("progress", (float) (progress / modes));
            row.putBoolean("ult", VanityLearner.ultimate(s));
            skills.add(row);
        }
        tag.put("skills", skills);
        PacketDistributor.sendToPlayer(player, new VanitySnapshotPacket(1, reset, tag));
    }

    /**
     * The user is held as an entity reference and the target as a per-level id; only the copy
     * selection changes after creation.
     */
    private static final class Session {

        final LivingEntity user;
        final int targetId;
        final long start;
        final long end;
        /**
         * Registry id of the target's skill being copied; empty when none is selected.
         */
        String copying = "";

        Session(LivingEntity user, int targetId, long start, long end) {
            this.user = user;
            this.targetId = targetId;
            this.start = start;
            this.end = end;
        }
    }
}
