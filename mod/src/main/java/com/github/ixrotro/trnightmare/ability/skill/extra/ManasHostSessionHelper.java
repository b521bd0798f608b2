package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Awakening lifecycle for {@code manas_host}.
 *
 * <ul>
 *   <li>{@code onHostingStarted} grants the skill and records the manas on the host via
 *       {@link #PD_MANAS}.</li>
 *   <li>{@code onHostingEnded} clears the link and resets the skill.</li>
 *   <li>{@code canAwaken} requires the manas to be hosting this host and one of them to be in
 *       an Inner World.</li>
 *   <li>{@code tryAwaken} moves the manas to the host, copies the host's stats and skills,
 *       and sends the host into spectator mode.</li>
 *   <li>"Swap back" forgets temporary skills on the manas, returns the host to survival and
 *       teleports the manas to its stored return point.</li>
 *   <li>Death cleanup: when one party dies while awakened, the other is killed and the
 *       awakened state is cleared.</li>
 * </ul>
 */
public final class ManasHostSessionHelper {

    /** UUID in the host's persistent data of the paired manas. */
    public static final String PD_MANAS = "ManasHostManasUUID";
    /** Boolean in either party's persistent data. True while the skill is in the swapped state. */
    public static final String PD_AWAKENED = "ManasHostAwakened";
    /** UUID in the persistent data of both parties naming the host whose skin is rendered. */
    public static final String PD_SKIN_HOST = "ManasHostSkinHostUUID";

    // Keys used in the skill instance tags.
    public static final String TAG_MANAS = PD_MANAS;
    public static final String TAG_HOST = "ManasHostHostUUID";
    public static final String TAG_AWAKENED = PD_AWAKENED;
    public static final String TAG_RETURN_DIM = "ManasHostReturnDim";
    public static final String TAG_RETURN_X = "ManasHostReturnX";
    public static final String TAG_RETURN_Y = "ManasHostReturnY";
    public static final String TAG_RETURN_Z = "ManasHostReturnZ";
    public static final String TAG_RETURN_YROT = "ManasHostReturnYRot";
    public static final String TAG_RETURN_XROT = "ManasHostReturnXRot";

    /**
     * Guards onHostingEnded against re-entry on the same thread. While one call is running, a
     * nested call returns at once instead of swapping back or clearing a second time. Because it
     * is per thread, it never blocks calls from other threads.
     */
    private static final ThreadLocal<Boolean> ENDING_HOSTING =
            ThreadLocal.withInitial(() -> false);

    private ManasHostSessionHelper() {}

    /**
     * True only for a live host bound to this manas by UUID while the manas is hosting, with at
     * least one of the two in an Inner World. Null on either side gives false.
     */
    public static boolean canAwaken(ServerPlayer manas, ServerPlayer host) {
        if (manas == null || host == null || !host.isAlive()) return false;
        if (!DivineWisdomCoreHelper.isHosting(manas)) return false;
        UUID bound = DivineWisdomCoreHelper.getHostUuid(manas);
        if (bound == null || !bound.equals(host.getUUID())) return false;
        return NightmareDimensions.isInnerWorld(manas.level())
                || NightmareDimensions.isInnerWorld(host.level());
    }

    // ---- Hosting lifecycle -------------------------------------------------

    /** Links a player host to the manas when hosting begins. */
    public static void onHostingStarted(ServerPlayer manas, LivingEntity host) {
        // Only player hosts get the skill and the link; any other living host is ignored here.
        if (!(host instanceof ServerPlayer hostPlayer)) return;
        grantHostSkill(hostPlayer);

        // Record the link in the host's persistent data.
        // Also clear stale state from the previous hosting session.
        CompoundTag pd = hostPlayer.getPersistentData();
        // Removing the old flags means a host that kept them from an earlier session starts
        // unawakened and with its own skin.
        pd.putUUID(PD_MANAS, manas.getUUID());
        pd.remove(PD_AWAKENED);
        pd.remove(PD_SKIN_HOST);

        // Mirror into the ManasHostSkill instance tag for toggle-state tracking.
        ManasSkillInstance inst = hostSkillInstance(hostPlayer);
        // Null when the host has no skill instance; then only the persistent data records the
        // link.
        if (inst != null) {
            CompoundTag tag = inst.getOrCreateTag();
            tag.putUUID(PD_MANAS, manas.getUUID());
            tag.putUUID(TAG_HOST, hostPlayer.getUUID());
            tag.putBoolean(PD_AWAKENED, false);
            inst.markDirty();
        }
    }

    /** Ends the hosting link; guarded against re-entry. */
    public static void onHostingEnded(ServerPlayer manas, @Nullable ServerPlayer host) {
        if (ENDING_HOSTING.get()) return;
        ENDING_HOSTING.set(true);
        try {
            // Still awakened: swap back first.
            if (manas != null && isAwakened(manas)) {
                // This must run before the flags below are cleared, because swapBack does nothing
                // once isAwakened is false. The host would then stay in spectator. It is forced,
                // so a missing host still clears the manas side.
                swapBack(manas, /*forced*/ true);
            }
            // Clear the link on the given host; without one, look the host up from the manas.
            if (host != null) {
                SkillAPI.getSkillsFrom(host).getSkill(ExtraSkills.MANAS_HOST.get())
                        .ifPresent(si -> {
                            si.getOrCreateTag().putBoolean(PD_AWAKENED, false);
                            si.markDirty();
                        });
                clearPersistent(host);
            } else if (manas != null) {
                // Without a given host, the link is read from the manas side. An offline or
                // unknown host is left untouched.
                UUID hostId = getHostUuidFromSkill(manas);
                if (hostId != null) {
                    ServerPlayer resolved = manas.server.getPlayerList().getPlayer(hostId);
                    if (resolved != null) {
                        SkillAPI.getSkillsFrom(resolved).getSkill(ExtraSkills.MANAS_HOST.get())
                                .ifPresent(si -> {
                                    si.getOrCreateTag().putBoolean(PD_AWAKENED, false);
                                    si.markDirty();
                                });
                        clearPersistent(resolved);
                    }
                }
            }
            // Wipe the manas-side tag too.
            ManasSkillInstance inst = manas != null ? DivineWisdomCoreHelper.getSkillInstance(manas) : null;
            if (inst != null) {
                // Only the awakened flag goes; the stored return point stays in the tag.
                inst.getOrCreateTag().remove(PD_AWAKENED);
                inst.markDirty();
            }
        } finally {
            ENDING_HOSTING.set(false);
        }
    }

    public static void grantHostSkill(ServerPlayer host) {
        // Returns early when the skill is present, so a repeated hosting start keeps the existing
        // instance and its tag.
        if (SkillAPI.getSkillsFrom(host).getSkill(ExtraSkills.MANAS_HOST.get()).isPresent()) {
            return;
        }
        ManasSkillInstance inst = ExtraSkills.MANAS_HOST.get().createDefaultInstance();
        inst.setRemoveTime(-2);
        SkillHelper.learnSkill(host, inst, -2);
    }

    /**
     * Per-thread re-entry guard for revokeHostSkill, like ENDING_HOSTING; a nested call returns
     * without acting.
     */
    private static final ThreadLocal<Boolean> REVOKING =
            ThreadLocal.withInitial(() -> false);

    public static void revokeHostSkill(ServerPlayer host) {
        if (REVOKING.get()) return;
        REVOKING.set(true);
        try {
            // Forgets only the manas-host skill; the persistent link data is not touched here.
            SkillAPI.getSkillsFrom(host).getSkill(ExtraSkills.MANAS_HOST.get())
                    .ifPresent(si -> SkillAPI.getSkillsFrom(host).forgetSkill(si.getSkill()));
        } finally {
            REVOKING.set(false);
        }
    }

    // ---- Awaken / swap-back ------------------------------------------------

    /**
     * Entry point for the {@code awaken} chat command. Swaps back when already awakened,
     * otherwise swaps in.
     *
     * @param actor        The player who issued the chat — either a hosting manas or the host.
     * @param manasNameArg Name of the manas; required when the actor is the host.
     */
    public static boolean tryAwaken(ServerPlayer actor, @Nullable String manasNameArg) {
        ServerPlayer manas;
        ServerPlayer host;
        // An actor that is a hosting manas takes this branch, and any name is ignored. Otherwise
        // the actor is treated as the host and a non-blank name is required.
        if (DivineWisdomCoreHelper.isManasRace(actor) && DivineWisdomCoreHelper.isHosting(actor)) {
            manas = actor;
            host = DivineWisdomCoreHelper.resolveHost(actor, DivineWisdomCoreHelper.getHostUuid(actor));
        } else if (manasNameArg != null && !manasNameArg.isBlank()) {
            host = actor;
            manas = resolveManasByName(host, manasNameArg.trim());
        } else {
            return false;
        }
        // Also false when the host cannot be resolved or no manas matches the name.
        if (manas == null || host == null) return false;

        // Acts as a toggle: an awakened manas, named by itself or by its bound host, swaps back
        // without the other canAwaken checks.
        if (isAwakened(manas)) {
            UUID bound = DivineWisdomCoreHelper.getHostUuid(manas);
            if (actor != manas && (bound == null || !bound.equals(host.getUUID()))) return false;
            return swapBack(manas, /*forced*/ false);
        }
        if (!canAwaken(manas, host)) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.manas_host.awaken.denied"));
            return false;
        }
        return performAwaken(manas, host);
    }

    @Nullable
    private static ServerPlayer resolveManasByName(ServerPlayer host, String name) {
        // Returns the first manas-race player in player-list order that is either the linked manas
        // or has a plain or display name equal to the name, ignoring case. A manas not bound to
        // this host is still returned, and canAwaken then rejects it.
        UUID manasId = host.getPersistentData().hasUUID(PD_MANAS)
                ? host.getPersistentData().getUUID(PD_MANAS) : null;
        for (ServerPlayer p : host.server.getPlayerList().getPlayers()) {
            if (!DivineWisdomCoreHelper.isManasRace(p)) continue;
            if (manasId != null && p.getUUID().equals(manasId)) return p;
            String plain = p.getName().getString();
            String display = p.getDisplayName().getString();
            if (plain.equalsIgnoreCase(name) || display.equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    private static boolean performAwaken(ServerPlayer manas, ServerPlayer host) {
        ManasSkillInstance hostSkill = hostSkillInstance(host);
        ManasSkillInstance manasSkill = DivineWisdomCoreHelper.getSkillInstance(manas);
        // Both instances are needed, since the return point and the awakened flags live in their
        // tags. Nothing changes when either is missing.
        if (hostSkill == null || manasSkill == null) return false;

        // Remember where the manas was.
        storeReturn(manasSkill.getOrCreateTag(), manas);

        // The return point is stored before the teleport; storing it afterwards would record the
        // host's position.
        manas.setGameMode(GameType.SURVIVAL);

        // Move the manas to the host's position.
        manas.teleportTo(host.serverLevel(), host.getX(), host.getY(), host.getZ(),
                host.getYRot(), host.getXRot());

        // Start controlling the body.
        manas.setCamera(manas);

        // --- Copy host's stats and skills onto the manas -----------------------
        TensuraStorages.getExistenceFrom(manas);

        // Attack budget is the host's max magicule plus max aura.
        double maxAttack = EnergyHelper.getMaxMagicule(host) + EnergyHelper.getMaxAura(host);
        // The attack budget is the sum of the host's maxima; for example, 1,000 magicule and 500
        // aura give 1,500. The host's max health is passed as the health value.
        PossessionSkill.copyStatsAndSkills(host, manas, maxAttack, host.getMaxHealth());

        // Put the host into spiritual form with flight while the manas drives the body.
        TensuraPlayerCapability.getFrom(host).ifPresent(cap -> {
            // swapBack undoes spiritual form and flight, so the two blocks must stay in step.
            cap.setSpiritualForm(true);
            cap.applyBaseAttributeModifiers(host);
            host.getAbilities().mayfly = true;
            host.getAbilities().flying = true;
            host.onUpdateAbilities();
        });
        TensuraPlayerCapability.sync(host);

        // The host waits as a spectator.
        host.setGameMode(GameType.SPECTATOR);
        host.setCamera(host);

        // Record the awakened state on both sides (PD is the authoritative flag).
        CompoundTag hostPd = host.getPersistentData();
        // Both sides carry the flag and the host's own UUID as skin host, so either player's data
        // answers isAwakened and skinHostUuid.
        hostPd.putBoolean(PD_AWAKENED, true);
        hostPd.putUUID(PD_SKIN_HOST, host.getUUID());
        CompoundTag manasPd = manas.getPersistentData();
        manasPd.putBoolean(PD_AWAKENED, true);
        manasPd.putUUID(PD_SKIN_HOST, host.getUUID());

        // Mirror into both skill instance tags.
        hostSkill.getOrCreateTag().putBoolean(PD_AWAKENED, true);
        manasSkill.getOrCreateTag().putBoolean(PD_AWAKENED, true);
        hostSkill.markDirty();
        manasSkill.markDirty();

        manas.sendSystemMessage(Component.translatable(
                "trnightmare.skill.manas_host.awaken.start", host.getDisplayName()));
        host.sendSystemMessage(Component.translatable(
                "trnightmare.skill.manas_host.awaken.host_notice", manas.getDisplayName()));

        // Sync the manas skin-host UUID to all tracking watchers (so the manas renders
        // with the host player's skin rather than their own default).
        ManasHostSkinSync.broadcast(manas, host.getUUID());

        return true;
    }

    /**
     * Swap back to the original side. Does nothing when not awakened.
     *
     * @param forced {@code true} for a forced cleanup — the host gets no return notice, and
     *               a missing host still counts as success.
     */
    public static boolean swapBack(ServerPlayer manas, boolean forced) {
        // Returns true on a completed swap. When the host is missing, it returns true only if
        // forced.
        if (!isAwakened(manas)) return false;

        UUID hostId = getHostUuidFromSkill(manas);
        ServerPlayer host = hostId != null ? manas.server.getPlayerList().getPlayer(hostId) : null;
        // With the host offline or unknown, only the manas side is cleared and hosting resumes on
        // the fallback host.
        if (host == null) {
            // Host vanished — collapse the link and release.
            clearAwakenedState(manas, null);
            DivineWisdomCoreHelper.enterHostMode(manas, resolveFallbackHost(manas));
            return forced;
        }

        // Forget temporary skills on the manas.
        for (ManasSkillInstance temp : List.copyOf(SkillAPI.getSkillsFrom(manas).getLearnedSkills())) {
            // The loop walks a copy of the learned set, since forgetting a skill changes that set.
            if (temp.isTemporarySkill()) SkillAPI.getSkillsFrom(manas).forgetSkill(temp.getSkill());
        }

        // End the host's spiritual form before we hand back.
        TensuraPlayerCapability.getFrom(host).ifPresent(cap -> {
            cap.setSpiritualForm(false);
            cap.applyBaseAttributeModifiers(host);
            host.getAbilities().mayfly = false;
            host.getAbilities().flying = false;
            host.onUpdateAbilities();
        });
        TensuraPlayerCapability.sync(host);

        // The host goes to survival whatever mode it held before awakening.
        host.setGameMode(GameType.SURVIVAL);
        host.setCamera(host);

        // Send the manas back where they came from.
        ManasSkillInstance manasSkill = DivineWisdomCoreHelper.getSkillInstance(manas);
        // Falls back to the host's position when no return point was stored, there is no server,
        // or the stored dimension is not loaded.
        if (manasSkill == null || !restoreReturn(manas, manasSkill.getOrCreateTag())) {
            // Fallback: stay at host's side if we can't find the return point.
            manas.teleportTo(host.serverLevel(), host.getX(), host.getY(), host.getZ(),
                    host.getYRot(), host.getXRot());
        }

        // Back to passive hosting mode.
        clearAwakenedState(manas, host);
        DivineWisdomCoreHelper.enterHostMode(manas, host);

        manas.sendSystemMessage(Component.translatable("trnightmare.skill.manas_host.awaken.end"));
        // Forced cleanups skip the host's notice.
        if (!forced) {
            host.sendSystemMessage(
                    Component.translatable("trnightmare.skill.manas_host.awaken.host_returned"));
        }
        return true;
    }

    @Nullable
    private static LivingEntity resolveFallbackHost(ServerPlayer manas) {
        UUID id = DivineWisdomCoreHelper.getHostUuid(manas);
        // Never yields null. With no bound UUID or no resolvable entity, the manas itself is
        // passed to enterHostMode.
        if (id == null) return manas;
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(manas, id);
        return host != null ? host : manas;
    }

    public static void clearAwakenedState(@Nullable ServerPlayer manas, @Nullable ServerPlayer host) {
        if (manas != null) {
            // Persistent flags are removed, while the skill tags are set to false rather than
            // removed. The host's PD_MANAS link stays, so hosting can continue.
            manas.getPersistentData().remove(PD_AWAKENED);
            manas.getPersistentData().remove(PD_SKIN_HOST);
            // Clear skin-host sync so the manas goes back to their own skin.
            ManasHostSkinSync.clear(manas);
            ManasSkillInstance inst = DivineWisdomCoreHelper.getSkillInstance(manas);
            if (inst != null) {
                inst.getOrCreateTag().putBoolean(PD_AWAKENED, false);
                inst.markDirty();
            }
        }
        if (host != null) {
            host.getPersistentData().remove(PD_AWAKENED);
            host.getPersistentData().remove(PD_SKIN_HOST);
            ManasSkillInstance inst = hostSkillInstance(host);
            if (inst != null) {
                inst.getOrCreateTag().putBoolean(PD_AWAKENED, false);
                inst.markDirty();
            }
        }
    }

    /** Cleanup entry point from event handlers when either party dies (awakened state). */
    public static void cleanupOnDeath(ServerPlayer dead) {
        if (isAwakened(dead) && !dead.getPersistentData().hasUUID(PD_MANAS)) {
            // Kill the bound host and collapse the awakened state.
            UUID hostId = getHostUuidFromSkill(dead);
            ServerPlayer host = hostId != null ? dead.server.getPlayerList().getPlayer(hostId) : null;
            if (host != null && host.isAlive()) {
                // The host leaves spectator first, then Float.MAX_VALUE damage is meant to exceed
                // any health pool, so the bound host dies along with the awakened manas.
                host.setGameMode(GameType.SURVIVAL);
                host.hurt(dead.damageSources().generic(), Float.MAX_VALUE);
            }
            // Runs even when the host is offline, in which case only the dead player's side is
            // cleared.
            clearAwakenedState(dead, host);
            return;
        }
        // A dead host flagged as awakened takes the linked manas with it.
        if (dead.getPersistentData().getBoolean(PD_AWAKENED)) {
            UUID manasId = dead.getPersistentData().hasUUID(PD_MANAS)
                    ? dead.getPersistentData().getUUID(PD_MANAS) : null;
            if (manasId != null) {
                ServerPlayer manas = dead.server.getPlayerList().getPlayer(manasId);
                if (manas != null) {
                    manas.hurt(dead.damageSources().generic(), Float.MAX_VALUE);
                    clearAwakenedState(manas, dead);
                }
            }
        }
    }

    /**
     * Per-tick sanity check: if a manas is awakened but their host is gone,
     * force a swap-back. Only runs every 20 ticks.
     */
    public static void tick(ServerPlayer player) {
        // The cheap flag read comes first, so unflagged players skip the rest on every tick. Only
        // every 20th tick goes on, which is one second at the normal 20 ticks per second.
        if (!player.getPersistentData().getBoolean(PD_AWAKENED)) return;
        if (player.tickCount % 20 != 0) return;
        if (DivineWisdomCoreHelper.isManasRace(player) && isAwakened(player)) {
            // An awakened manas must not stay in spectator, so its mode is forced back to
            // survival.
            if (player.isSpectator()) player.setGameMode(GameType.SURVIVAL);
            UUID hostId = getHostUuidFromSkill(player);
            ServerPlayer host = hostId != null ? player.server.getPlayerList().getPlayer(hostId) : null;
            // A forced swapBack also releases a manas whose host went offline or died.
            if (host == null || !host.isAlive()) {
                swapBack(player, true);
            }
        }
    }

    // ---- Queries -----------------------------------------------------------

    public static boolean isAwakened(Player player) {
        // Primary check: persistent data (authoritative).
        if (player.getPersistentData().getBoolean(PD_AWAKENED)) {
            return true;
        }
        // Fallback: the Divine Wisdom instance tag, then the ManasHostSkill instance tag.
        if (player instanceof ServerPlayer sp) {
            // If any of the three sources is true, the player counts as awakened, so clearing must
            // reset all of them. getOrCreateTag may add an empty tag to an instance that had none.
            ManasSkillInstance dwc = DivineWisdomCoreHelper.getSkillInstance(sp);
            if (dwc != null && dwc.getOrCreateTag().getBoolean(PD_AWAKENED)) return true;
        }
        ManasSkillInstance inst = hostSkillInstance(player);
        return inst != null && inst.getOrCreateTag().getBoolean(PD_AWAKENED);
    }

    /** Returns the host UUID whose skin should be rendered, else null. */
    @Nullable
    public static UUID skinHostUuid(Player player) {
        CompoundTag pd = player.getPersistentData();
        return pd.hasUUID(PD_SKIN_HOST) ? pd.getUUID(PD_SKIN_HOST) : null;
    }

    /** True when the chat string is {@code awaken <name>} (optionally {@code awaken, <name>}). */
    public static boolean parseAwakenChat(String raw) {
        // "  Awaken, abc " and "awaken abc" give true. "awaken" and "awaken ," give false, since a
        // name must follow. Locale.ROOT keeps the prefix test independent of the server's default
        // locale.
        String trimmed = raw.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("awaken")) return false;
        String rest = trimmed.substring("awaken".length());
        if (!rest.isEmpty() && !Character.isWhitespace(rest.charAt(0)) && rest.charAt(0) != ',') return false;
        rest = rest.trim();
        if (rest.startsWith(",")) rest = rest.substring(1).trim();
        return !rest.isEmpty();
    }

    /** Extract the manas-name argument from an awaken chat. */
    @Nullable
    public static String manasNameFromAwakenChat(String raw) {
        String trimmed = raw.trim();
        if (!trimmed.toLowerCase(Locale.ROOT).startsWith("awaken")) return null;
        // The returned name keeps its original case, since only the prefix test is lower-cased;
        // "awaken, abc" gives "abc".
        String rest = trimmed.substring("awaken".length()).trim();
        if (rest.startsWith(",")) rest = rest.substring(1).trim();
        return rest.isEmpty() ? null : rest;
    }

    // ---- Helpers -----------------------------------------------------------

    @Nullable
    public static ManasSkillInstance hostSkillInstance(Player host) {
        return SkillAPI.getSkillsFrom(host).getSkill(ExtraSkills.MANAS_HOST.get()).orElse(null);
    }

    @Nullable
    private static UUID getHostUuidFromSkill(ServerPlayer manas) {
        // Reads the link from the manas side through DivineWisdomCoreHelper.
        return DivineWisdomCoreHelper.getHostUuid(manas);
    }

    private static void clearPersistent(ServerPlayer host) {
        CompoundTag pd = host.getPersistentData();
        pd.remove(PD_MANAS);
        pd.remove(PD_AWAKENED);
        pd.remove(PD_SKIN_HOST);
    }

    private static void storeReturn(CompoundTag tag, ServerPlayer manas) {
        // The dimension is kept as its resource-location string and parsed back in restoreReturn.
        tag.putString(TAG_RETURN_DIM, manas.level().dimension().location().toString());
        tag.putDouble(TAG_RETURN_X, manas.getX());
        tag.putDouble(TAG_RETURN_Y, manas.getY());
        tag.putDouble(TAG_RETURN_Z, manas.getZ());
        tag.putFloat(TAG_RETURN_YROT, manas.getYRot());
        tag.putFloat(TAG_RETURN_XROT, manas.getXRot());
    }

    private static boolean restoreReturn(ServerPlayer manas, CompoundTag tag) {
        // Returns false when no point was stored, there is no server, or the dimension is not
        // loaded, so the caller can fall back.
        if (!tag.contains(TAG_RETURN_DIM) || manas.getServer() == null) return false;
        ResourceLocation dimId = ResourceLocation.parse(tag.getString(TAG_RETURN_DIM));
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dimId);
        ServerLevel level = manas.getServer().getLevel(key);
        if (level == null) return false;
        manas.teleportTo(level, tag.getDouble(TAG_RETURN_X), tag.getDouble(TAG_RETURN_Y),
                tag.getDouble(TAG_RETURN_Z), tag.getFloat(TAG_RETURN_YROT), tag.getFloat(TAG_RETURN_XROT));
        return true;
    }
}
