/*
 * Adds the extra modes of a Divine Wisdom Core skill instance held by a player, named manas
 * throughout: an enter-mind mode, plus analysis, imaginary-space and magicule-reactor modes that
 * unlock according to the locked ego's path or ego skill id. UI button indices become internal
 * mode numbers through one ordered list, so modeCount, mapUiMode, uiIndexForMode and modeName must
 * all agree with orderedModes. tickTrueEgo mirrors the Astral Light host's imprinted skill onto
 * the manas player on each call. tickReactor pays out a schedule that activateReactor writes into
 * the host's persistent data, and onExtraMode dispatches an internal mode to its action.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.manas.ManasAnalysisCache;
import com.github.ixrotro.trnightmare.ability.manas.ManasGreatSageAnalysisHelper;
import com.github.ixrotro.trnightmare.ability.manas.ManasTrueEgoData;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth.ImaginarySpaceSessionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.ImaginarySpaceDimensionService;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Extra Divine Wisdom Core modes: enter mind plus the modes granted by the locked True Ego.
 */
public final class DivineWisdomCoreExtensions {

    /**
     * Internal mode numbers of the extra modes; these are the values held in orderedModes, not UI
     * button positions.
     */
    public static final int MODE_ANALYSIS = 2;
    public static final int MODE_IMAGINARY = 3;
    public static final int MODE_REACTOR = 4;
    public static final int MODE_ENTER_MIND = 5;

    /**
     * Persistent-data keys on the host player for the reactor schedule: the tick of the next
     * grant, the end tick, and the fraction of max magicule paid per grant.
     */
    private static final String PD_REACTOR_NEXT = "trnightmare_dwc_reactor_next";
    private static final String PD_REACTOR_END = "trnightmare_dwc_reactor_end";
    private static final String PD_REACTOR_PCT = "trnightmare_dwc_reactor_pct";

    private DivineWisdomCoreExtensions() {}

    /**
     * Returns null when the instance has no owning storage or its owner is not a Player.
     */
    @Nullable
    public static Player resolveOwner(ManasSkillInstance dwc) {
        return dwc.getOwningStorage() != null && dwc.getOwningStorage().getOwner() instanceof Player player
                ? player
                : null;
    }

    /**
     * Must equal orderedModes(manas).size(): 3 base modes when the ego is locked, 4 otherwise,
     * plus one per unlocked extra. A locked ego on the nodens path gives 3, plus analysis, plus
     * imaginary, for 5.
     */
    public static int modeCount(ManasSkillInstance dwc, Player manas) {
        int count = DivineWisdomCoreHelper.isEgoLocked(manas) ? 3 : 4;
        if (hasAnalysis(manas)) count++;
        if (hasImaginary(manas)) count++;
        if (hasReactor(manas)) count++;
        return count;
    }

    /** Maps a UI button index to the internal mode; out-of-range indices pass through unchanged. */
    public static int mapUiMode(ManasSkillInstance dwc, Player manas, int uiMode) {
        // Example with a locked lucifer ego: the list is [0, 6, 5, 2], so uiMode 3 maps to 2
        // (analysis), while uiMode 7 comes back as 7.
        List<Integer> modes = orderedModes(manas);
        return uiMode >= 0 && uiMode < modes.size() ? modes.get(uiMode) : uiMode;
    }

    /**
     * Returns -1 when the internal mode is not offered to this player, as indexOf does.
     */
    public static int uiIndexForMode(Player manas, int internalMode) {
        return orderedModes(manas).indexOf(internalMode);
    }

    /**
     * The order is fixed: modes 0 and 6, then mode 1 only while the ego is unlocked, then enter
     * mind, then each unlocked extra in the order analysis, imaginary, reactor. Reordering changes
     * what mapUiMode and uiIndexForMode return for every index.
     */
    private static List<Integer> orderedModes(Player manas) {
        List<Integer> modes = new ArrayList<>();
        modes.add(0);
        modes.add(6);
        if (!DivineWisdomCoreHelper.isEgoLocked(manas)) {
            modes.add(1);
        }
        modes.add(MODE_ENTER_MIND);
        if (hasAnalysis(manas)) modes.add(MODE_ANALYSIS);
        if (hasImaginary(manas)) modes.add(MODE_IMAGINARY);
        if (hasReactor(manas)) modes.add(MODE_REACTOR);
        return modes;
    }

    /**
     * Only the four extra modes get a name here; any other mapped mode, including the base ones,
     * yields an empty component.
     */
    public static Component modeName(ManasSkillInstance dwc, Player manas, int uiMode) {
        int mode = mapUiMode(dwc, manas, uiMode);
        return switch (mode) {
            case MODE_ANALYSIS ->
                    Component.translatable("trnightmare.skill.divine_wisdom_core.mode.analysis");
            case MODE_IMAGINARY ->
                    Component.translatable("trnightmare.skill.divine_wisdom_core.mode.imaginary_space");
            case MODE_REACTOR ->
                    Component.translatable("trnightmare.skill.divine_wisdom_core.mode.magicule_reactor");
            case MODE_ENTER_MIND ->
                    Component.translatable("trnightmare.skill.divine_wisdom_core.mode.enter_mind");
            default -> Component.empty();
        };
    }

    /**
     * True only when the ego skill id is Astral Light; unlike the three checks below, it does not
     * test whether the ego is locked.
     */
    public static boolean hasTrueEgo(Player manas) {
        return isEgoSkill(manas, UltimateSkills.ASTRAL_LIGHT.getId());
    }

    /**
     * Requires a locked ego. The path string is tested first and the ego skill id second, so
     * lucifer or nodens, by either path or id, unlocks analysis.
     */
    public static boolean hasAnalysis(Player manas) {
        if (!DivineWisdomCoreHelper.isEgoLocked(manas)) return false;
        String path = DivineWisdomCoreHelper.resolveEgoPath(manas);
        if ("lucifer".equals(path) || "nodens".equals(path)) return true;
        ResourceLocation id = DivineWisdomCoreHelper.getEgoSkillId(manas);
        return id != null && (id.equals(UltimateSkills.LUCIFER.getId()) || id.equals(UltimateSkills.NODENS.getId()));
    }

    /**
     * Uses the same two-step test as hasAnalysis with azathoth or nodens, so a nodens ego unlocks
     * both analysis and imaginary space.
     */
    public static boolean hasImaginary(Player manas) {
        if (!DivineWisdomCoreHelper.isEgoLocked(manas)) return false;
        String path = DivineWisdomCoreHelper.resolveEgoPath(manas);
        if ("azathoth".equals(path) || "nodens".equals(path)) return true;
        ResourceLocation id = DivineWisdomCoreHelper.getEgoSkillId(manas);
        return id != null && (id.equals(UltimateSkills.AZATHOTH.getId()) || id.equals(UltimateSkills.NODENS.getId()));
    }

    /**
     * Only the satanael path or the Satanael skill id unlocks the reactor.
     */
    public static boolean hasReactor(Player manas) {
        if (!DivineWisdomCoreHelper.isEgoLocked(manas)) return false;
        if ("satanael".equals(DivineWisdomCoreHelper.resolveEgoPath(manas))) return true;
        return isEgoSkill(manas, UltimateSkills.SATANAEL.getId());
    }

    /**
     * A missing ego skill id compares as false rather than throwing.
     */
    private static boolean isEgoSkill(Player manas, ResourceLocation skillId) {
        ResourceLocation ego = DivineWisdomCoreHelper.getEgoSkillId(manas);
        return ego != null && ego.equals(skillId);
    }

    /**
     * An offline host falls back to the imprint saved in ManasTrueEgoData. A host without Astral
     * Light, or with no imprint, clears every ego-tagged skill and the saved entry. Otherwise the
     * imprint is saved again and the host's instance of that skill is mirrored.
     */
    public static void tickTrueEgo(ServerPlayer manas) {
        if (!hasTrueEgo(manas) || manas.getServer() == null) return;

        UUID hostId = DivineWisdomCoreHelper.getEgoHostUuid(manas);
        if (hostId == null) return;

        ServerPlayer host = manas.getServer().getPlayerList().getPlayer(hostId);
        if (host == null) {
            // Without a saved entry nothing changes, so skills mirrored earlier stay until the
            // host is online again.
            ManasTrueEgoData.Entry saved = ManasTrueEgoData.get(manas.getServer()).get(manas.getUUID());
            if (saved != null) {
                applySavedTrueEgo(manas, saved.imprintSkillId());
            }
            return;
        }

        ManasSkillInstance astral = SkillAPI.getSkillsFrom(host)
                .getSkill(UltimateSkills.ASTRAL_LIGHT.get())
                .orElse(null);
        if (astral == null) {
            clearTrueEgoSkill(manas);
            ManasTrueEgoData.get(manas.getServer()).clear(manas.getUUID());
            return;
        }

        ResourceLocation imprint = AstralLightHelper.getImprintedId(astral);
        if (imprint == null) {
            clearTrueEgoSkill(manas);
            ManasTrueEgoData.get(manas.getServer()).clear(manas.getUUID());
            return;
        }

        // The imprint is recorded before the registry lookup, so the saved entry is updated even
        // when the id has no registered skill.
        ManasTrueEgoData.get(manas.getServer()).setImprint(manas.getUUID(), hostId, imprint);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(imprint);
        if (skill == null) return;

        // The host's instance is copied through an NBT round trip, so its mastery carries over. If
        // the host no longer has the imprinted skill, a default instance is used instead.
        SkillAPI.getSkillsFrom(host).getSkill(skill).ifPresentOrElse(hostInst -> {
            ManasSkillInstance copy = TensuraSkillInstance.fromNBT(hostInst.toNBT());
            copy.getOrCreateTag().putBoolean("trnightmare_directive_ego", true);
            copy.setRemoveTime(-1);
            syncTrueEgoInstance(manas, skill, copy);
        }, () -> applySavedTrueEgo(manas, imprint));
    }

    /**
     * Builds a default instance of the imprinted skill, tagged as an ego copy, for when the host's
     * own instance can't be read; an unregistered id does nothing.
     */
    private static void applySavedTrueEgo(ServerPlayer manas, ResourceLocation imprint) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(imprint);
        if (skill == null) return;
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.getOrCreateTag().putBoolean("trnightmare_directive_ego", true);
        copy.setRemoveTime(-1);
        syncTrueEgoInstance(manas, skill, copy);
    }

    /**
     * An existing instance is updated in place: only its mastery, ego tag and remove time change,
     * so its other state is kept. A missing skill is learned from the copy. The storage is marked
     * dirty in both cases.
     */
    private static void syncTrueEgoInstance(ServerPlayer manas, ManasSkill skill, ManasSkillInstance copy) {
        SkillAPI.getSkillsFrom(manas).getSkill(skill).ifPresentOrElse(existing -> {
            existing.setMastery(copy.getMastery());
            existing.getOrCreateTag().putBoolean("trnightmare_directive_ego", true);
            existing.setRemoveTime(-1);
            existing.markDirty();
        }, () -> SkillHelper.learnSkill(manas, copy, -1));
        SkillAPI.getSkillsFrom(manas).markDirty();
    }

    /**
     * Iterates over a snapshot because forgetSkill changes the learned set while the loop runs.
     * Any learned skill carrying the ego tag is forgotten, not only the current imprint.
     */
    private static void clearTrueEgoSkill(ServerPlayer manas) {
        for (ManasSkillInstance inst : List.copyOf(SkillAPI.getSkillsFrom(manas).getLearnedSkills())) {
            if (inst.getOrCreateTag().getBoolean("trnightmare_directive_ego")) {
                SkillAPI.getSkillsFrom(manas).forgetSkill(inst.getSkill());
            }
        }
    }

    /**
     * Expects an internal mode number, as mapUiMode produces; any other value, including the base
     * modes, does nothing here.
     */
    public static void onExtraMode(ManasSkillInstance dwc, ServerPlayer manas, int internalMode) {
        switch (internalMode) {
            case MODE_ANALYSIS -> performAnalysis(dwc, manas);
            case MODE_IMAGINARY -> enterHostImaginary(dwc, manas);
            case MODE_REACTOR -> activateReactor(dwc, manas);
            case MODE_ENTER_MIND -> toggleEnterMind(dwc, manas);
            default -> {}
        }
    }

    /**
     * Mastery is granted only when the toggle reports success; whether the player is sneaking is
     * passed to the toggle as a flag.
     */
    private static void toggleEnterMind(ManasSkillInstance dwc, ServerPlayer manas) {
        if (InnerWorldAccess.toggleEnterMind(manas, cfgHostRange(), manas.isShiftKeyDown())) {
            dwc.addMasteryPoint(manas);
            dwc.markDirty();
        }
    }

    /**
     * Falls back to a range of 12.0 when the config or its Divine Wisdom Core section is missing.
     */
    private static double cfgHostRange() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DivineWisdomCore != null ? root.DivineWisdomCore.hostRange : 12.0;
    }

    /**
     * Replays analysis results queued in ManasAnalysisCache for this player, but only when the
     * host is an online player with a copy holder. For each pending skill, the host's own learned
     * instance is preferred over a default one. Entries whose skill is unregistered, or that fail
     * the Great Sage copy check, are skipped. The queued mode is copied onto the host's holder at
     * chance 100, and the skill is then offered to the manas player.
     */
    public static void flushAnalysisCache(ServerPlayer manas) {
        if (!hasAnalysis(manas) || manas.getServer() == null) return;
        LivingEntity hostEntity = DivineWisdomCoreHelper.resolveEgoHost(manas);
        if (!(hostEntity instanceof ServerPlayer host)) return;

        ManasSkillInstance lucifer = LuciferNodensCopyHelper.getCanonicalCopyHolder(host).orElse(null);
        if (lucifer == null) return;

        ManasAnalysisCache cache = ManasAnalysisCache.get(manas.getServer());
        for (ManasAnalysisCache.PendingEntry entry : cache.pendingFor(manas.getUUID())) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(entry.skillId());
            if (skill == null) continue;

            ManasSkillInstance targetInst = skill.createDefaultInstance();
            // Linear search of the host's learned skills; the first instance of the same skill
            // replaces the default.
            for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
                if (learned.getSkill().equals(skill)) {
                    targetInst = learned;
                    break;
                }
            }

            if (!ManasGreatSageAnalysisHelper.matchesGreatSageAnalysisCopy(targetInst)) continue;
            LuciferNodensCopyHelper.applyMissingCopyModes(host, lucifer, skill, List.of(entry.mode()), 100.0);
            ManasGreatSageAnalysisHelper.tryLearnOnManas(manas, targetInst);
        }
    }

    /**
     * The checks run in order: a living host, a living target within 12 blocks, a target that is
     * not an invulnerable player, a copy holder on the host, and a skill to pick. Each failure
     * sends its own message and returns before any cooldown or mastery is applied.
     */
    private static void performAnalysis(ManasSkillInstance dwc, ServerPlayer manas) {
        LivingEntity hostEntity = DivineWisdomCoreHelper.resolveEgoHost(manas);
        if (hostEntity == null || !hostEntity.isAlive()) {
            DivineWisdomCoreHelper.notifyEgoHostUnavailable(manas);
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(manas, 12.0, false);
        if (target == null || !target.isAlive()) {
            manas.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            return;
        }
        if (target instanceof Player p && p.getAbilities().invulnerable) {
            manas.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed").withStyle(ChatFormatting.RED));
            return;
        }

        ManasSkillInstance lucifer = LuciferNodensCopyHelper.getCanonicalCopyHolder(hostEntity).orElse(null);
        if (lucifer == null) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.analysis.no_lucifer").withStyle(ChatFormatting.RED));
            return;
        }

        ManasSkillInstance picked = pickAnalysisTarget(manas, lucifer, target);
        if (picked == null) {
            manas.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
            return;
        }

        // Missing modes are those the holder has not yet copied from this target's skill. The
        // target's active mode serves as the fallback and is clamped to 0 when outside [0, modes);
        // for example, active mode 4 on a 3-mode skill becomes 0.
        List<Integer> modes = LuciferNodensCopyHelper.collectMissingCopyModes(lucifer, target, picked);
        int fallbackMode = SkillInstanceCompat.getActiveMode(target, picked);
        if (fallbackMode < 0 || fallbackMode >= picked.getModes()) {
            fallbackMode = 0;
        }
        // With nothing missing, the fallback is used only if it isn't already copied; otherwise
        // the plunder-empty message ends the call.
        if (modes.isEmpty()) {
            if (LuciferNodensCopyHelper.hasCopiedMode(lucifer, picked.getSkill(), fallbackMode)) {
                manas.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder.empty").withStyle(ChatFormatting.RED));
                return;
            }
            modes = List.of(fallbackMode);
        }

        // One candidate mode is chosen at random using the manas player's RNG.
        int mode = modes.get(manas.getRandom().nextInt(modes.size()));
        double chance = SubordinateHelper.isSubordinate(target, manas) ? 100.0 : 100.0;

        Changeable<ManasSkill> changeable = Changeable.of(picked.getSkill());
        // The plunder event can veto the analysis before anything is copied or learned.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, manas, false, changeable).isFalse()) {
            manas.sendSystemMessage(Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED));
            return;
        }

        // Copying onto the host's holder and learning on the manas player are independent of each
        // other; the call fails only when neither one succeeds.
        int copied = LuciferNodensCopyHelper.applyMissingCopyModes(hostEntity, lucifer, picked.getSkill(), List.of(mode), chance);
        boolean learnedOnManas = ManasGreatSageAnalysisHelper.tryLearnOnManas(manas, picked);

        if (copied <= 0 && !learnedOnManas) {
            manas.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder",
                    picked.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
            return;
        }

        manas.level().playSound(null, manas.getX(), manas.getY(), manas.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);

        ManasSkill skill = picked.getSkill();
        // Tensura skills supply a per-mode name; other skills fall back to the skill's display
        // name.
        Component modeLabel = skill instanceof Skill tensuraSkill
                ? tensuraSkill.getModeName(picked, mode)
                : picked.getChatDisplayName(true);

        // Both messages can be sent in one call, when the skill is learned and a mode is also
        // copied.
        if (learnedOnManas) {
            manas.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.analysis.learned",
                    picked.getChatDisplayName(true)
            ).withStyle(ChatFormatting.GOLD));
        }
        if (copied > 0) {
            manas.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.analysis.mode_done",
                    modeLabel, picked.getChatDisplayName(true)
            ).withStyle(ChatFormatting.AQUA));
        }

        // Cooldown and mastery are applied only after a successful analysis.
        dwc.setCoolDown(10, MODE_ANALYSIS);
        dwc.addMasteryPoint(manas);
        dwc.markDirty();
    }

    /**
     * Picks a random learned skill of the target that passes the Great Sage copy check and that
     * the manas player lacks. Skills with modes still missing from the holder are preferred, and
     * the rest are used only when none exist. Returns null when no skill qualifies. The choice
     * uses the target's RNG.
     */
    @Nullable
    private static ManasSkillInstance pickAnalysisTarget(ServerPlayer manas, ManasSkillInstance lucifer, LivingEntity target) {
        List<ManasSkillInstance> candidates = new ArrayList<>();
        List<ManasSkillInstance> fallback = new ArrayList<>();
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (!ManasGreatSageAnalysisHelper.matchesGreatSageAnalysisCopy(inst)) continue;
            if (SkillAPI.getSkillsFrom(manas).getSkill(inst.getSkill()).isPresent()) continue;
            if (!LuciferNodensCopyHelper.collectMissingCopyModes(lucifer, target, inst).isEmpty()) {
                candidates.add(inst);
                continue;
            }
            fallback.add(inst);
        }
        if (candidates.isEmpty()) candidates = fallback;
        if (candidates.isEmpty()) return null;
        return candidates.get(target.getRandom().nextInt(candidates.size()));
    }

    /**
     * Toggles the manas player into and out of the host's imaginary-space dimension, which is
     * keyed by the host's UUID. Leaving goes through the session helper when a skill instance is
     * found, and otherwise teleports to the overworld at the same coordinates. Entering needs an
     * Azathoth or Nodens instance. The host is put into a session only when online and alive, but
     * the dimension is fetched or created either way.
     */
    private static void enterHostImaginary(ManasSkillInstance dwc, ServerPlayer manas) {
        UUID hostId = DivineWisdomCoreHelper.getEgoHostUuid(manas);
        if (hostId == null || manas.getServer() == null) {
            DivineWisdomCoreHelper.notifyEgoHostUnavailable(manas);
            return;
        }

        ResourceKey<Level> hostImaginary = NightmareDimensions.imaginarySpace(hostId);
        if (NightmareDimensions.isImaginarySpace(manas.level())
                && manas.level().dimension().equals(hostImaginary)) {
            ManasSkillInstance az = resolveHostImaginarySkill(manas, hostId);
            if (az != null) {
                ImaginarySpaceSessionHelper.exit(manas, az, false);
            } else {
                ServerLevel overworld = manas.getServer().overworld();
                manas.teleportTo(overworld, manas.getX(), manas.getY(), manas.getZ(), manas.getYRot(), manas.getXRot());
            }
            dwc.setCoolDown(10, MODE_IMAGINARY);
            dwc.markDirty();
            return;
        }

        ServerPlayer host = manas.getServer().getPlayerList().getPlayer(hostId);
        ManasSkillInstance az = resolveHostImaginarySkill(manas, hostId);
        if (az == null) {
            manas.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.imaginary.no_host_skill")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        if (host != null && host.isAlive()) {
            ImaginarySpaceSessionHelper.enter(host, az, false);
        }

        ServerLevel space = ImaginarySpaceDimensionService.getOrCreate(manas.getServer(), hostId);
        // Must run before the teleport, because it records the current dimension, position and
        // rotation as the return point.
        storeManasImaginaryReturn(manas, az);
        manas.teleportTo(space,
                ImaginarySpaceDimensionService.spawnX(),
                ImaginarySpaceDimensionService.spawnY(),
                ImaginarySpaceDimensionService.spawnZ(),
                manas.getYRot(), manas.getXRot());

        dwc.setCoolDown(10, MODE_IMAGINARY);
        dwc.markDirty();
    }

    /**
     * For an online host, returns their Azathoth instance, else their Nodens instance, else null.
     * For an offline host, returns a default Azathoth instance when Azathoth is registered, else a
     * default Nodens instance.
     */
    @Nullable
    private static ManasSkillInstance resolveHostImaginarySkill(ServerPlayer manas, UUID hostId) {
        ServerPlayer host = manas.getServer().getPlayerList().getPlayer(hostId);
        if (host != null) {
            ManasSkillInstance az = SkillAPI.getSkillsFrom(host)
                    .getSkill(UltimateSkills.AZATHOTH.get())
                    .orElse(null);
            if (az != null) return az;
            return SkillAPI.getSkillsFrom(host).getSkill(UltimateSkills.NODENS.get()).orElse(null);
        }

        ManasSkill azSkill = UltimateSkills.AZATHOTH.get();
        ManasSkill nodensSkill = UltimateSkills.NODENS.get();
        if (SkillAPI.getSkillRegistry().get(azSkill.getRegistryName()) != null) {
            return azSkill.createDefaultInstance();
        }
        return nodensSkill.createDefaultInstance();
    }

    /**
     * Writes the return point and an active flag into the skill instance's tag under
     * Azathoth-prefixed keys, then marks the instance dirty.
     */
    private static void storeManasImaginaryReturn(ServerPlayer manas, ManasSkillInstance az) {
        CompoundTag tag = az.getOrCreateTag();
        tag.putString("AzathothImaginaryReturnDim", manas.level().dimension().location().toString());
        tag.putDouble("AzathothImaginaryReturnX", manas.getX());
        tag.putDouble("AzathothImaginaryReturnY", manas.getY());
        tag.putDouble("AzathothImaginaryReturnZ", manas.getZ());
        tag.putFloat("AzathothImaginaryReturnYRot", manas.getYRot());
        tag.putFloat("AzathothImaginaryReturnXRot", manas.getXRot());
        tag.putBoolean("AzathothImaginaryActive", true);
        az.markDirty();
    }

    /**
     * Boosts the host with Rampage and magicule and schedules further grants. A mastered core
     * gives 2400 ticks at 10% of max magicule per grant; otherwise it gives 1200 ticks at 8%.
     */
    private static void activateReactor(ManasSkillInstance dwc, ServerPlayer manas) {
        ServerPlayer host = DivineWisdomCoreHelper.resolveEgoHostPlayer(manas);
        if (host == null || !host.isAlive()) {
            DivineWisdomCoreHelper.notifyEgoHostUnavailable(manas);
            return;
        }

        boolean mastered = dwc.isMastered(manas);
        int duration = mastered ? 2400 : 1200;
        double pct = mastered ? 0.10 : 0.08;

        MobEffectInstance existing = host.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE));
        // Rampage stacks one amplifier level per activation, capped at 29: an existing amplifier
        // of 5 becomes 6, while 29 stays 29, and no existing effect gives 0.
        int level = existing != null ? Math.min(existing.getAmplifier() + 1, 29) : 0;
        // The constructor flags set ambient to true, visible particles to false and the icon to
        // shown.
        host.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                duration, level, true, false, true));

        grantMagicule(host, EnergyHelper.getMaxMagicule(host) * pct);

        // Re-activation overwrites any running schedule: the next grant falls 100 ticks from now
        // and the end falls after the full duration.
        CompoundTag pd = host.getPersistentData();
        long now = host.level().getGameTime();
        pd.putLong(PD_REACTOR_NEXT, now + 100);
        pd.putLong(PD_REACTOR_END, now + duration);
        pd.putDouble(PD_REACTOR_PCT, pct);

        manas.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.reactor.applied").withStyle(ChatFormatting.GOLD));
        dwc.setCoolDown(100, MODE_REACTOR);
        dwc.markDirty();
    }

    /**
     * Pays out the reactor schedule on the host. A missing end key reads as 0 and clears all three
     * keys, as does reaching the end tick. Once the next tick is reached, it moves 100 ticks
     * forward and one grant of pct times max magicule is paid, using 0.08 when the fraction key is
     * absent. Called every tick, an unmastered activation at tick 1000 sets next to 1100 and end
     * to 2200. That pays 11 grants, at 1100 through 2100, on top of the immediate one, and removes
     * the keys at 2200.
     */
    public static void tickReactor(ServerPlayer host) {
        CompoundTag pd = host.getPersistentData();
        long end = pd.getLong(PD_REACTOR_END);
        if (end <= 0 || host.level().getGameTime() >= end) {
            pd.remove(PD_REACTOR_NEXT);
            pd.remove(PD_REACTOR_END);
            pd.remove(PD_REACTOR_PCT);
            return;
        }
        long next = pd.getLong(PD_REACTOR_NEXT);
        if (next <= 0 || host.level().getGameTime() < next) return;
        pd.putLong(PD_REACTOR_NEXT, host.level().getGameTime() + 100);
        double pct = pd.contains(PD_REACTOR_PCT) ? pd.getDouble(PD_REACTOR_PCT) : 0.08;
        grantMagicule(host, EnergyHelper.getMaxMagicule(host) * pct);
    }

    /**
     * Adds magicule clamped to the maximum, so any excess is lost: with a max of 1000, a current
     * 950 plus an amount of 80 gives 1000.
     */
    private static void grantMagicule(LivingEntity host, double amount) {
        IExistence ex = TensuraStorages.getExistenceFrom(host);
        ex.setMagicule(Math.min(ex.getMagicule() + amount, EnergyHelper.getMaxMagicule(host)));
        ex.markDirty();
    }
}
