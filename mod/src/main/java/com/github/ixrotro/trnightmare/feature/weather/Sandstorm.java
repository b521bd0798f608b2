/*
 * Runs one global storm cycle from the server tick. Each tick it loads the saved SandstormData and
 * counts down either the calm or the storm, switching between them with lengths rolled by span
 * from the config. A static flag mirrors the active state so that blowing, at, damage and empower
 * can answer without loading the data. begin and end update the data and the flag together and
 * broadcast a packet; the login and dimension-change handlers resend the current state. The
 * command reads the status or forces a start or stop through the same begin and end.
 */
package com.github.ixrotro.trnightmare.feature.weather;

import com.github.ixrotro.trnightmare.config.mechanic.SandstormConfig;
import com.github.ixrotro.trnightmare.network.play2client.SandstormPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The periodic sandstorm.
 *
 * <p>Storms alternate with calm periods whose lengths are rolled from the config. The
 * state is kept in {@link SandstormData} and sent to every player when it changes, on
 * login and on dimension change.</p>
 *
 * <p>While the storm blows, sand magic cast by entities inside it can deal more damage
 * and bypass resistances.</p>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class Sandstorm {
    /**
     * in() requires a position's biome to be in this data-driven tag before any sky check.
     */
    public static final TagKey<Biome> BIOMES = TagKey.create(Registries.BIOME,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sandstorm_biomes"));

    /** The Badlands biome tag. */
    public static final TagKey<Biome> RED_SAND = TagKey.create(Registries.BIOME,
            ResourceLocation.withDefaultNamespace("is_badlands"));

    /** Server-side storm state, mirrored from the saved data. */
    private static boolean serverActive;

    private Sandstorm() {
    }

    private static SandstormConfig cfg() {
        return SandstormConfig.get();
    }

    /**
     * Returns the mirrored flag, which is updated by each tick and by begin and end.
     */
    public static boolean blowing() {
        return serverActive;
    }

    /** True if this position is in a sandstorm biome (and under open sky if the config asks for it). */
    public static boolean in(Level level, BlockPos pos) {
        if (!level.getBiome(pos).is(BIOMES)) {
            return false;
        }
        SandstormConfig.Weather w = cfg().Weather;
        if (w.needsOpenSky && !level.canSeeSky(pos)) {
            return false;
        }
        return true;
    }

    /** True if the entity stands in the storm right now. */
    public static boolean at(LivingEntity entity) {
        // Client-side entities always get false, so callers only see the storm on the server. The
        // sample point is half a block above the eyes: an eye height of 64.62 gives 65.12, which
        // is block y 65.
        if (!serverActive || entity.level().isClientSide()) {
            return false;
        }
        return in(entity.level(), BlockPos.containing(entity.getX(),
                entity.getEyeY() + 0.5, entity.getZ()));
    }

    /** The damage multiplier for sand magic cast by this caster (1.0 outside the storm). */
    public static float damage(LivingEntity caster) {
        // Negative config values clamp to 0, so a multiplier of -0.5 yields 0, not negative
        // damage. Outside the storm the result is always 1.
        return at(caster) ? Math.max(0, cfg().SandMagic.damageMultiplier) : 1f;
    }

    /** Raises the resistance bypass level of sand magic cast inside the storm. */
    public static void empower(LivingEntity caster, DamageSource source) {
        SandstormConfig.SandMagic c = cfg().SandMagic;
        // The bypass level is only ever raised, never lowered. With a config level of 2 and a
        // source already at 3, the source keeps 3.
        if (c.bypassEarthNullification
                && source instanceof TensuraDamageSource tds
                && at(caster)) {
            tds.tensura$setResistanceBypassLevel(
                    Math.max(c.bypassLevel, tds.tensura$getResistanceBypassLevel()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        SandstormData data = SandstormData.get(server);
        SandstormConfig.Weather w = cfg().Weather;
        RandomSource random = server.overworld().getRandom();

        // When disabled, a running storm is ended, which also rolls a calm and broadcasts. The
        // early return then stops the countdown entirely.
        if (!w.enabled) {
            if (data.active()) {
                end(server, data, random);
            }
            serverActive = false;
            return;
        }

        // No calm period rolled yet: set one up before counting down.
        if (data.calm() < 0 && !data.active()) {
            data.setCalm(span(random, w.minClearTicks, w.maxClearTicks));
        }

        // A storm of N ticks ends on the Nth tick, when remaining reaches 0. In the same way, a
        // calm reaching 0 starts a storm on that tick.
        if (data.active()) {
            data.tickActive();
            if (data.remaining() <= 0) {
                end(server, data, random);
            }
        } else {
            data.tickCalm();
            if (data.calm() <= 0) {
                // Each storm gets a fresh seed, which is sent to clients in the packet.
                begin(server, data, span(random, w.minStormTicks, w.maxStormTicks), random.nextLong());
            }
        }
        // This resyncs the flag with the data on every tick, including ticks where nothing
        // changed.
        serverActive = data.active();
    }

    /**
     * Reversed bounds are swapped and the result is floored at 1. For min 600 and max 200, lo is
     * 200 and hi is 600, giving a value from 200 to 600 inclusive. For min 0 and max 0, both
     * bounds become 1 and the result is 1.
     */
    private static int span(RandomSource random, int min, int max) {
        int lo = Math.max(1, Math.min(min, max));
        int hi = Math.max(lo, Math.max(min, max));
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Starts a storm of the given length and sends the new state to all players. */
    private static void begin(MinecraftServer server, SandstormData data, int ticks, long seed) {
        data.start(ticks, seed);
        serverActive = true;
        broadcast(server, data);
    }

    /**
     * The tick, the disable path and the stop command all use this. Each call rolls a new calm,
     * even if no storm was active.
     */
    private static void end(MinecraftServer server, SandstormData data, RandomSource random) {
        SandstormConfig.Weather w = cfg().Weather;
        data.stop(span(random, w.minClearTicks, w.maxClearTicks));
        serverActive = false;
        broadcast(server, data);
    }

    private static SandstormPacket packet(SandstormData data) {
        // The view distance is read from the current config every time a packet is built.
        return new SandstormPacket(data.active(), data.seed(), cfg().Weather.viewDistance);
    }

    private static void broadcast(MinecraftServer server, SandstormData data) {
        PacketDistributor.sendToAllPlayers(packet(data));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the saved state on login, so a joining client matches the server without
            // waiting for the next change.
            PacketDistributor.sendToPlayer(player, packet(SandstormData.get(player.server)));
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, packet(SandstormData.get(player.server)));
        }
    }

    /** The sandstorm command: status, start and stop. */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // Needs permission level 2. Tick counts are shown in whole seconds by integer division:
        // 1234 remaining ticks shows as 61. The calm is clamped at 0, so the initial -1 shows as
        // 0.
        return Commands.literal("sandstorm")
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> {
                    SandstormData data = SandstormData.get(ctx.getSource().getServer());
                    Component status = data.active()
                            ? Component.translatable("trnightmare.sandstorm.status.active",
                                    data.remaining() / 20)
                            : Component.translatable("trnightmare.sandstorm.status.calm",
                                    Math.max(0, data.calm()) / 20);
                    ctx.getSource().sendSuccess(() -> status, false);
                    return 1;
                })
                .then(Commands.literal("start")
                        .executes(ctx -> start(ctx.getSource(), -1))
                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 86400))
                                .executes(ctx -> start(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "seconds")))))
                .then(Commands.literal("stop")
                        .executes(ctx -> {
                            MinecraftServer server = ctx.getSource().getServer();
                            // This runs even when no storm is active, so it still rolls a fresh
                            // calm and broadcasts.
                            end(server, SandstormData.get(server), server.overworld().getRandom());
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                    "trnightmare.sandstorm.stopped").withStyle(ChatFormatting.YELLOW), true);
                            return 1;
                        }));
    }

    /**
     * The seconds value is multiplied by 20; the largest allowed input, 86400, gives 1,728,000
     * ticks, which fits in an int. The message rounds up, so 1210 ticks reports 61 seconds.
     */
    private static int start(CommandSourceStack source, int seconds) {
        MinecraftServer server = source.getServer();
        RandomSource random = server.overworld().getRandom();
        SandstormConfig.Weather w = cfg().Weather;
        int ticks = seconds > 0 ? seconds * 20 : span(random, w.minStormTicks, w.maxStormTicks);
        // On a running storm this replaces the remaining length and the seed. The calm is left
        // untouched until end sets a new one.
        begin(server, SandstormData.get(server), ticks, random.nextLong());
        source.sendSuccess(() -> Component.translatable("trnightmare.sandstorm.started",
                Mth.ceil(ticks / 20f)).withStyle(ChatFormatting.GOLD), true);
        return 1;
    }
}
