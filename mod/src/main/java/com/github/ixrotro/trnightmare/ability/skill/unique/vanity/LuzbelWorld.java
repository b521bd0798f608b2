package com.github.ixrotro.trnightmare.ability.skill.unique.vanity;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateWorlds;
import com.github.ixrotro.trnightmare.config.ability.skill.VanityConfig;
import com.github.ixrotro.trnightmare.feature.ego.personalities.sins.VanityEgo;
import com.github.ixrotro.trnightmare.network.play2client.VanityFxPacket;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Luzbel's world</b> (Ultimate, toggle): opens a world of the configured radius and
 * duration on the shared {@link UltimateWorlds} engine. While it is open the owner casts
 * for free, and skills others use inside it are learned by the owner's Vanity. At the end
 * the world collapses, damaging the entities that were inside when it opened.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class LuzbelWorld {
    public static final String KIND = "luzbel";

    /** Ticks between the collapse and the world closing, so the blast lands inside it. */
    private static final int COLLAPSE_TICKS = 40;
    private static final float FALLBACK_POWER = 50f;

    /**
     * There is one session per owner UUID. A new put replaces any earlier session.
     */
    private static final Map<UUID, Session> ACTIVE = new ConcurrentHashMap<>();

    private static VanityConfig.LuzbelSettings cfg() {
        return VanityConfig.get().luzbel;
    }

    private static final class Session {
        final LivingEntity owner;
        final ManasSkillInstance instance;
        final double radius;
        final long collapseAt;
        /** Entities inside the radius when the world opened. */
        final Set<java.util.UUID> captured;
        boolean collapsed;

        Session(LivingEntity owner, ManasSkillInstance instance, double radius, long collapseAt,
                Set<java.util.UUID> captured) {
            this.owner = owner;
            this.instance = instance;
            this.radius = radius;
            this.collapseAt = collapseAt;
            this.captured = captured;
        }
    }

    private LuzbelWorld() {
    }

    /** Listens to skill activations so casts made inside an active world can be learned. */
    public static void register() {
        SkillEvents.ACTIVATE_SKILL.register((instance, user, keyNumber, mode) -> {
            learn(instance.get(), user, mode);
            // Passing lets the activation go ahead unchanged; learning only observes it.
            return EventResult.pass();
        });
    }

    /** Whether the world of {@code ownerId} is currently open (read by the free-cast hook). */
    public static boolean active(UUID ownerId) {
        return UltimateWorlds.active(ownerId, KIND);
    }

    /** Key press: open the world, or, if it is already open, close it. */
    public static void press(AbstractVanitySkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.getServer() == null) return;
        MinecraftServer server = player.getServer();

        if (active(player.getUUID())) {
            // Releasing early closes the world without a collapse.
            ACTIVE.remove(player.getUUID());
            UltimateWorlds.end(player.getUUID(), server);
            player.displayClientMessage(Component.translatable("trnightmare.vanity.luzbel.world.closed")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        // Mode index 4 keys both the cooldown and the energy cost of opening.
        int mode = 4;
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(player, mode)) {
            player.displayClientMessage(Component.translatable("trnightmare.vanity.luzbel.world.cooldown",
                    instance.getCoolDown(mode)).withStyle(ChatFormatting.RED), true);
            return;
        }
        // Refuse inside an inner world hosted by someone else.
        java.util.UUID host = com.github.ixrotro.trnightmare.world.NightmareDimensions.ownerFromInnerWorld(player.level());
        if (host != null && !host.equals(player.getUUID())) {
            player.displayClientMessage(Component.translatable("trnightmare.vanity.luzbel.world.blocked")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A world needs an inner-world room.
        if (!com.github.ixrotro.trnightmare.world.InnerWorldAccess.hasInnerWorld(player)) {
            player.displayClientMessage(Component.translatable("trnightmare.vanity.luzbel.world.no_inner_world")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Opening costs the mode's energy once.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, VanityLuzbel.modeCost(mode))) return;

        VanityConfig.LuzbelSettings cfg = cfg();
        double radius = Math.max(1.0, cfg.worldRadius);
        // Seconds become ticks at 20 per second, with a minimum of 1 second.
        int duration = Math.max(1, cfg.worldDurationSeconds) * 20;
        // The capture happens before the world opens. Only entities inside the radius at this
        // moment are hit by the collapse; anyone entering later is spared.
        Set<java.util.UUID> cast = capture(player, radius);
        // The world stays open COLLAPSE_TICKS past the collapse tick, so the tick handler still
        // sees it active when collapseAt arrives. With 10 seconds configured it runs 240 ticks and
        // collapses at tick 200.
        if (!UltimateWorlds.begin(player, instance, radius, duration + COLLAPSE_TICKS, KIND)) return;

        ACTIVE.put(player.getUUID(), new Session(player, instance, radius,
                (long) server.getTickCount() + duration, cast));
        // The cooldown is only set once the world has actually opened.
        instance.setCoolDown(Math.max(0, cfg.worldCooldownSeconds), mode);
        instance.markDirty();

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 1.2f, 0.7f);
        player.displayClientMessage(Component.translatable("trnightmare.vanity.luzbel.world.opened",
                        cfg.worldDurationSeconds).withStyle(ChatFormatting.GOLD), true);

        VanityEgo.say(player, "world");
        VanityEgo.admire(player);
    }

    /**
     * Free-cast hook: true when {@code entity} is on the server and owns a currently
     * open world.
     */
    public static boolean freeCasting(LivingEntity entity) {
        // This needs both a session and an active world, so a stale session left after the world
        // ends grants no free casting.
        return entity != null && !entity.level().isClientSide()
                && ACTIVE.containsKey(entity.getUUID()) && active(entity.getUUID());
    }

    private static Set<java.util.UUID> capture(ServerPlayer owner, double radius) {
        Set<java.util.UUID> out = new HashSet<>();
        for (LivingEntity target : owner.serverLevel().getEntitiesOfClass(LivingEntity.class,
                owner.getBoundingBox().inflate(radius),
                living -> living.isAlive() && living != owner && !living.isAlliedTo(owner))) {
            out.add(target.getUUID());
        }
        return out;
    }

    /**
     * Catches casts made by anyone other than the host inside an active world and
     * files them with the host's Vanity.
     */
    private static void learn(@Nullable ManasSkillInstance used, @Nullable LivingEntity user, int mode) {
        if (used == null || user == null || mode < 0 || user.level().isClientSide()) return;
        if (used.isTemporarySkill() || used.getSkill() instanceof AbstractVanitySkill) return; // temporary / own spells
        java.util.UUID ownerId = NightmareDimensions.ownerFromInnerWorld(user.level());
        // The host's own casts are never learned. Learning also needs the user to be standing in
        // an inner world whose owner has an open world.
        if (ownerId == null || ownerId.equals(user.getUUID()) || !active(ownerId)) return;
        Session session = ACTIVE.get(ownerId);
        if (session == null) return;
        LivingEntity owner = session.owner;
        // This files learned casts with the owner's current skill instance, not the one stored
        // when the world opened.
        ManasSkillInstance instance = VanityHelper.luzbel(owner);
        if (instance == null) return;
        VanityLearner.master(owner, instance, used, mode, VanityInference.fromSkill(used, mode, user));
    }

    /** Strongest power across the vanity's non-custom spells; the collapse blast scales off it. */
    private static float strongest(ManasSkillInstance instance, LivingEntity owner) {
        float best = 0f;
        for (VanityModes.Entry entry : VanityModes.entries(instance)) {
            if (entry.kind() == VanityModes.Kind.CUSTOM) continue;
            best = Math.max(best, VanityCasting.preview(instance, owner, entry).spell().power);
        }
        // If no non-custom spell has a positive power, the blast falls back to 50.
        return best > 0 ? best : FALLBACK_POWER;
    }

    private static void collapse(Session session) {
        LivingEntity owner = session.owner;
        if (!(owner.level() instanceof ServerLevel level)) return;
        // Prefer the owner's current skill instance; only entities captured when the
        // world opened are hit.
        ManasSkillInstance instance = VanityHelper.luzbel(owner);
        if (instance == null) instance = session.instance;
        // A negative config value is clamped to 0. For example, 1.5 × the 50 fallback gives 75
        // damage per target.
        float power = (float) (Math.max(0.0, cfg().worldCollapsePower) * strongest(instance, owner));

        VanityFxPacket.send(owner, 8, COLLAPSE_TICKS, (float) session.radius);
        level.playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.GENERIC_EXPLODE.value(), TensuraSkill.ABILITY_SOUND, 2.0f, 0.6f);
        // The effect and sound still play when the power is 0; only the damage is skipped.
        if (power <= 0) return;

        for (java.util.UUID id : java.util.List.copyOf(session.captured)) {
            net.minecraft.world.entity.Entity found = level.getEntity(id);
            // Entities are looked up in the owner's current level and re-checked, because a
            // captured entity may have died, left or become allied since the world opened.
            if (!(found instanceof LivingEntity target) || !target.isAlive()
                    || target == owner || target.isAlliedTo(owner)) continue;
            if (target instanceof Player player && (player.isCreative() || player.isSpectator())) continue;
            DamageSource source = instance.getSkill() instanceof AbstractVanitySkill vanitySkill
                    ? vanitySkill.createSource(instance, owner, TensuraDamageTypes.LIGHT_ELEMENTAL, 4)
                    : level.damageSources().indirectMagic(owner, owner);
            // Resetting the invulnerability frames lets the blast land even on a target that was
            // hurt moments before.
            target.invulnerableTime = 0;
            target.hurt(source, power);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(ServerTickEvent.Post event) {
        if (ACTIVE.isEmpty()) return;
        long now = event.getServer().getTickCount();
        // This iterates a snapshot, so sessions can be removed during the loop.
        for (Map.Entry<UUID, Session> entry : List.copyOf(ACTIVE.entrySet())) {
            Session session = entry.getValue();
            // A session whose world has ended (expired, or ended through UltimateWorlds) is
            // dropped here. Apart from press and stop, this is the only place sessions are
            // removed.
            if (!active(entry.getKey())) {
                ACTIVE.remove(entry.getKey());
                continue;
            }
            // The collapsed flag makes the blast fire once, even though the world stays active for
            // the extra collapse ticks.
            if (!session.collapsed && now >= session.collapseAt) {
                session.collapsed = true;
                collapse(session);
            }
        }
    }

    /** Drops all sessions when the server stops. */
    @SubscribeEvent
    public static void stop(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // The static map outlives a single server, so sessions and the entity references they hold
        // are cleared on shutdown.
        ACTIVE.clear();
    }
}
