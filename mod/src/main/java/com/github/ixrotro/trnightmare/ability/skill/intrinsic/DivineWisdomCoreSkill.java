/*
 * Runs the intrinsic skill for players of the race that isManasRace accepts, covering possession
 * and hijacking, hosting inside another player, ego paths and host management. On each server
 * tick, onTick reapplies the owner's passive modifiers, drains magicules, advances the helper
 * state machines and keeps the host buff on the current host. Key handlers first turn the raw UI
 * mode into an internal id with DivineWisdomCoreExtensions.mapUiMode. Possession and ego act on
 * press, host management acts on release, and a mammon ego hold acts through onHeld. Shared state
 * lives in the skill instance's tag, such as the UUID of the buffed host and the hijack target,
 * and this state is torn down when the skill is forgotten.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.MammonSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.feature.mindprojection.MindProjectionBodyHelper;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.effect.debuff.SleepEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Divine Wisdom Core (intrinsic): informational spiritual form with Possession / Ego / Host Management modes.
 */
public class DivineWisdomCoreSkill extends Skill {
    /**
     * Internal mode ids. Handlers compare them with the result of mapUiMode, never with the raw UI
     * index they receive, so a mode's place in the cycle can differ from these numbers.
     */
    public static final int MODE_POSSESSION = 0;
    public static final int MODE_EGO = 1;
    public static final int MODE_HOST_MANAGEMENT = 6;
    /**
     * On release, a hold of at most this many ticks counts as a tap. Longer holds count as a hold,
     * which changes whether the host management menu opens.
     */
    private static final int MANAGEMENT_TAP_TICKS = 8;
    /**
     * Tag key for the game time of the last desire grant in tickDesireGeneration, which spaces
     * grants at least 20 ticks apart.
     */
    private static final String TAG_DESIRE_TICK = "ManasDesireGenTick";
    /**
     * Tag key for the UUID of the entity that carries the host buff modifiers. They can then be
     * removed from that same entity after the host changes or hosting ends.
     */
    private static final String TAG_BUFFED_HOST = "DwcBuffedHost";

    /**
     * Fixed modifier id for the owner's passive bonuses. Keeping it stable lets each tick remove
     * and re-add the modifier instead of stacking copies.
     */
    private static final ResourceLocation DWC_PASSIVE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "motion_divine_wisdom_core_passive");
    /**
     * A separate id for the host buff, so clearing the host's modifiers never touches the owner's
     * passive ones and the reverse.
     */
    private static final ResourceLocation DWC_HOST_BUFF =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "motion_divine_wisdom_core_host_buff");

    public DivineWisdomCoreSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Looks up the config on every call instead of caching it. Falls back to a new default
     * settings object when the config is not registered or its DivineWisdomCore section is null,
     * so callers never see null.
     */
    private static NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DivineWisdomCore != null
                ? root.DivineWisdomCore
                : new NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings();
    }

    /**
     * Same lookup and fallback for the ConceptualExistence section, which holds the unity and
     * hijack ranges, multipliers and duration bounds used below.
     */
    private static NightmareIntrinsicSkillConfig.ConceptualExistenceSettings unityCfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.ConceptualExistence != null
                ? root.ConceptualExistence
                : new NightmareIntrinsicSkillConfig.ConceptualExistenceSettings();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/intrinsic/divine_wisdom_core.png");
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Only players can learn it, and only those the race check accepts. Any other living
        // entity is refused.
        return entity instanceof Player player && DivineWisdomCoreHelper.isManasRace(player);
    }

    @Override
    public boolean canInteractSkill(ManasSkillInstance instance, LivingEntity entity) {
        // While a qualifying player is hosting, any non-negative mastery allows interaction and
        // the parent's checks are bypassed. In every other case the parent decides.
        if (entity instanceof Player player && DivineWisdomCoreHelper.isManasRace(player)
                && DivineWisdomCoreHelper.isHosting(player)) {
            return instance.getMastery() >= 0.0;
        }
        return super.canInteractSkill(instance, entity);
    }

    @Override
    public boolean canActivateSkill(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (entity instanceof Player player && DivineWisdomCoreHelper.isManasRace(player)) {
            // For race players, negative mastery blocks activation outright, before any other
            // check.
            if (instance.getMastery() < 0.0) {
                return false;
            }
            // While hosting, only forced sleep or a status effect blocks activation. The parent's
            // remaining conditions are not consulted on this branch.
            if (DivineWisdomCoreHelper.isHosting(player)) {
                return !SleepEffect.isForcedSleeping(entity) && !isAffectedByStatus(instance, entity, mode);
            }
            return super.canActivateSkill(instance, entity, mode);
        }
        return super.canActivateSkill(instance, entity, mode);
    }

    /**
     * Tear-down order: the host management helper is told first, then the parent runs. After that
     * the owner's passive modifiers are removed and the host buff is released using the UUID still
     * in the tag. Last, hosting is exited if active and any mind session is abandoned.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            DivineWisdomCoreHostManagementHelper.onSkillForgotten(sp);
        }
        super.onForgetSkill(instance, entity);
        clearPassives(entity);
        if (entity instanceof ServerPlayer owner) {
            releaseHostBuffs(owner, instance);
        }
        if (entity instanceof ServerPlayer sp && DivineWisdomCoreHelper.isHosting(sp)) {
            DivineWisdomCoreHelper.exitHostMode(sp);
        }
        if (entity instanceof ServerPlayer sp) {
            com.github.ixrotro.trnightmare.world.InnerWorldAccess.forceAbandonMindSession(sp);
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Every player ticks, but onTick does all its work only for server-side players whose
        // skill instance the helper can find.
        return entity instanceof Player;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // If the helper cannot find this skill on the player, the whole tick does nothing,
        // passives and host buff upkeep included.
        if (DivineWisdomCoreHelper.getSkillInstance(player) == null) {
            return;
        }
        // Form upkeep and passive bonuses run first each tick, before the drain and state machines
        // that follow.
        DivineWisdomCoreHelper.ensureInformationalSpiritualForm(player);
        applyInformationalPassives(player);
        // The drain happens only when shouldInformationalDrain allows it, and its amount scales
        // with the player's max magicules.
        tickInformationalDrain(player, instance);
        DivineWisdomCoreHelper.tickHijackWarnings(player, instance);
        // Host management state advances before applyHostBuffs, so the buff step sees hosting
        // state that is already updated for this tick.
        DivineWisdomCoreHostManagementHelper.tickState(player, instance);
        applyHostBuffs(player, instance);
        DivineWisdomCoreHelper.tickEgoTether(player);
        com.github.ixrotro.trnightmare.world.InnerWorldAccess.tickGuestHostSnapshot(player);
        com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.tickTrueEgo(player);
        // The reactor ticks on the ego host, not the owner. The host is looked up among online
        // players only, so when that UUID belongs to no online player, nothing is ticked.
        java.util.UUID hostId = DivineWisdomCoreHelper.getEgoHostUuid(player);
        if (hostId != null) {
            ServerPlayer host = player.server.getPlayerList().getPlayer(hostId);
            if (host != null) {
                com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.tickReactor(host);
            }
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // The mode count comes from the extensions whenever the instance's owner can be resolved.
        // Without an owner a fixed count of 4 is used.
        Player player = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.resolveOwner(instance);
        if (player != null) {
            return com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.modeCount(instance, player);
        }
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles with wraparound over 0..max. For example, with 4 modes max is 3: forward from 3
        // goes to 0 and reverse from 0 goes to 3, so an out-of-range mode also snaps to an end.
        int max = getModes(instance) - 1;
        if (reverse) {
            return mode <= 0 ? max : mode - 1;
        }
        return mode >= max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int uiMode) {
        // Names resolve in order: an extension name if it is non-empty, then fixed names for
        // internal ids 6 and 5, then the ego-locked slot name. Otherwise the generic key is built
        // from the internal id.
        Player player = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.resolveOwner(instance);
        if (player != null) {
            Component extra = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.modeName(instance, player, uiMode);
            if (!extra.getString().isEmpty()) {
                return extra;
            }
            int internal = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.mapUiMode(instance, player, uiMode);
            if (internal == MODE_HOST_MANAGEMENT) {
                return Component.translatable("trnightmare.skill.divine_wisdom_core.mode.host_management");
            }
            // Internal id 5 has no constant here but gets its own fixed name key.
            if (internal == 5) {
                return Component.translatable("trnightmare.skill.divine_wisdom_core.mode.enter_mind");
            }
            // Once the ego is locked (ManasEgoLocked in the instance tag), the ego slot shows a
            // name supplied by the helper instead of the generic mode key.
            if (internal == MODE_EGO && instance.getOrCreateTag().getBoolean("ManasEgoLocked")) {
                return DivineWisdomCoreHelper.getEgoLockedSlotName(instance, player);
            }
            // Reusing the internal id means the fallback key below is built as mode.<internal id>,
            // not from the UI index.
            uiMode = internal;
        }
        // Reached directly when no owner resolves, so here the raw UI index is treated as an
        // internal id.
        if (uiMode == MODE_HOST_MANAGEMENT) {
            return Component.translatable("trnightmare.skill.divine_wisdom_core.mode.host_management");
        }
        return Component.translatable("trnightmare.skill.divine_wisdom_core.mode." + uiMode);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // onHeld returns true on every path, including the client side and non-server players,
        // which do nothing here.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return true;
        }
        int internal = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.mapUiMode(instance, player, mode);
        // Holding in host management channels energy optimization, and that helper's result
        // becomes the return value.
        if (internal == MODE_HOST_MANAGEMENT) {
            return DivineWisdomCoreHostManagementHelper.channelEnergyOptimization(
                    player, instance, heldTicks);
        }
        // Only a locked ego on the mammon path, held in ego mode, generates desire here. All other
        // holds just return true.
        if (DivineWisdomCoreHelper.isEgoLocked(player)
                && "mammon".equals(DivineWisdomCoreHelper.getEgoPath(player))
                && internal == MODE_EGO) {
            // Desire goes into the Mammon skill on the resolved ego boost host. With no host, or a
            // host without Mammon, nothing happens.
            LivingEntity host = DivineWisdomCoreHelper.resolveEgoBoostHost(player);
            if (host == null) {
                return true;
            }
            ManasSkillInstance mammon = SkillAPI.getSkillsFrom(host).getSkill(UltimateSkills.MAMMON.get()).orElse(null);
            if (mammon == null) {
                return true;
            }
            // Grants fire when heldTicks is a positive multiple of the interval; the heldTicks > 0
            // test stops tick 0 from matching. For example, unmastered Mammon uses an interval of
            // 20, so held ticks 20 and 40 each add 1 desire plus 0.5 mastery. Mastered uses 10 and
            // adds 2.
            int interval = mammon.isMastered(host) ? 10 : 20;
            if (heldTicks > 0 && heldTicks % interval == 0) {
                int amount = mammon.isMastered(host) ? 2 : 1;
                MammonSkill.addDesire(mammon, amount);
                instance.addMasteryPoint(player, 0.5);
                instance.markDirty();
            }
            return true;
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (!DivineWisdomCoreHelper.isManasRace(player)) {
            return;
        }
        // Press dispatch goes by the internal id: possession and ego act now, and any id not
        // listed is passed to the extensions.
        int internal = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.mapUiMode(instance, player, mode);
        switch (internal) {
            case MODE_POSSESSION -> handlePossession(instance, player);
            case MODE_EGO -> handleEgoMode(instance, player);
            case MODE_HOST_MANAGEMENT -> {
                // Host management acts on release
            }
            default -> com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.onExtraMode(instance, player, internal);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Only host management reacts to release. Every other mode, and the client side, returns
        // at once.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) {
            return;
        }
        int internal = com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreExtensions.mapUiMode(instance, player, mode);
        if (internal != MODE_HOST_MANAGEMENT) {
            return;
        }
        boolean tapped = heldTicks <= MANAGEMENT_TAP_TICKS;
        // Sneak-release leaves hosting for 0.25 mastery, or reports that there is no host. It
        // never opens the menu.
        if (player.isShiftKeyDown()) {
            if (DivineWisdomCoreHelper.isHosting(player)) {
                DivineWisdomCoreHelper.exitHostMode(player);
                instance.addMasteryPoint(player, 0.25);
            } else {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.divine_wisdom_core.host_management.no_host")
                        .withStyle(ChatFormatting.RED));
            }
            return;
        }
        // When not hosting, a tracked host must exist and be alive. Entering it gives 0.5 mastery,
        // a tap also opens the menu, and a hold whose entry failed returns silently.
        if (!DivineWisdomCoreHelper.isHosting(player)) {
            LivingEntity trackedHost = DivineWisdomCoreHostManagementHelper.resolveTrackedHostEntity(player);
            if (trackedHost == null || !trackedHost.isAlive()) {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.divine_wisdom_core.host_management.no_host")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            boolean enteredHostMode =
                    DivineWisdomCoreHostManagementHelper.tryEnterTrackedHostMode(player);
            if (enteredHostMode) {
                instance.addMasteryPoint(player, 0.5);
            } else if (!tapped) {
                return;
            }
            if (tapped) {
                DivineWisdomCoreHostManagementHelper.openHostManagementMenu(player);
            }
            return;
        }
        // While hosting, a tap always opens the menu. A long hold opens it only when energy
        // optimization is not armed, so a hold that armed it does not bring up the menu.
        if (tapped || !DivineWisdomCoreHostManagementHelper.isEnergyOptimizationArmed(player)) {
            DivineWisdomCoreHostManagementHelper.openHostManagementMenu(player);
        }
    }

    /**
     * Without a locked ego, pressing opens the ego boost menu. With one, the action depends on the
     * resolved path, and paths not listed below produce nothing.
     */
    private void handleEgoMode(ManasSkillInstance instance, ServerPlayer player) {
        if (!DivineWisdomCoreHelper.isEgoLocked(player)) {
            openEgoBoost(player, instance);
            return;
        }
        String path = DivineWisdomCoreHelper.resolveEgoPath(player);
        if ("raphael".equals(path)) {
            // For the raphael path, sneaking selects the crosshair target for alteration.
            openAlteration(player, instance, player.isShiftKeyDown());
            return;
        }
        if ("michael".equals(path)) {
            castAlternativeBestow(player, instance);
            return;
        }
        // On the mammon path, pressing only shows a hint, because desire is produced by holding in
        // onHeld.
        if ("mammon".equals(path)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.desire_hold")
                    .withStyle(ChatFormatting.GOLD), true);
            return;
        }
        if ("astral_light".equals(path)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.true_ego.passive")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // These paths and the two below only point the player to another mode; pressing ego mode
        // performs no action for them.
        if ("lucifer".equals(path) || "nodens".equals(path)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.use_analysis_mode")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        if ("azathoth".equals(path)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.use_imaginary_mode")
                    .withStyle(ChatFormatting.AQUA), true);
            return;
        }
        if ("satanael".equals(path)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.use_reactor_mode")
                    .withStyle(ChatFormatting.AQUA), true);
        }
    }

    private void handlePossession(ManasSkillInstance instance, ServerPlayer player) {
        // Sneak-press priority: collapse an active hijack (0.5 mastery), otherwise leave hosting
        // (0.25 mastery), otherwise report the hijack time left.
        if (player.isShiftKeyDown()) {
            if (DivineWisdomCoreHelper.hasActiveHijack(player, instance)) {
                DivineWisdomCoreHelper.collapseHijack(player, instance, true);
                instance.addMasteryPoint(player, 0.5);
                return;
            }
            if (DivineWisdomCoreHelper.isHosting(player)) {
                DivineWisdomCoreHelper.exitHostMode(player);
                instance.addMasteryPoint(player, 0.25);
                return;
            }
            reportHijackRemaining(player, instance);
            return;
        }
        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings unity = unityCfg();
        // One ray uses the larger of the two ranges so it can find both player hosts and
        // non-player hijack targets, and each branch rechecks its own range. For example, with
        // hostRange 8 and unityRange 16, a player 12 blocks away is rejected as out of range while
        // a mob at 12 is accepted.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, Math.max(cfg().hostRange, unity.unityRange), false);
        if (target instanceof ServerPlayer host && host != player) {
            // Squared so it can be compared with distanceToSqr without a square root.
            double maxDistance = cfg().hostRange * cfg().hostRange;
            if (player.distanceToSqr(host) > maxDistance) {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.divine_wisdom_core.host.out_of_range")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Any current hosting is exited first, so entering makes the new player the only host.
            if (DivineWisdomCoreHelper.isHosting(player)) {
                DivineWisdomCoreHelper.exitHostMode(player);
            }
            DivineWisdomCoreHelper.enterHostMode(player, host);
            // Mastery is granted only when isHosting confirms the entry actually took effect.
            if (DivineWisdomCoreHelper.isHosting(player)) {
                instance.addMasteryPoint(player);
            }
            return;
        }
        // Any other target goes to hijack after the unity range check. Hijack then re-targets on
        // its own, using unityRange alone.
        if (target != null && target != player) {
            double maxDistance = unity.unityRange * unity.unityRange;
            if (player.distanceToSqr(target) > maxDistance) {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.divine_wisdom_core.unity.out_of_range")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (DivineWisdomCoreHelper.isHosting(player)) {
                DivineWisdomCoreHelper.exitHostMode(player);
            }
            hijack(instance, player);
            return;
        }
        // With no usable target, the fallbacks run in order: management menu while hosting, a hint
        // when a stored host exists, time left when a hijack is active, and otherwise no target.
        if (DivineWisdomCoreHelper.isHosting(player)) {
            DivineWisdomCoreHostManagementHelper.openHostManagementMenu(player);
            return;
        }
        if (DivineWisdomCoreHostManagementHelper.hasStoredHost(player)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.host_management.hint")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        if (DivineWisdomCoreHelper.hasActiveHijack(player, instance)) {
            reportHijackRemaining(player, instance);
            return;
        }
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.unity.no_target")
                .withStyle(ChatFormatting.RED));
    }

    private void reportHijackRemaining(ServerPlayer player, ManasSkillInstance instance) {
        // The session is validated before its time is read. A negative remaining value is reported
        // as having no hijacked body.
        DivineWisdomCoreHelper.validateHijackSession(player, instance);
        long remaining = DivineWisdomCoreHelper.hijackRemainingTicks(player, instance);
        if (remaining < 0L) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.hijack.no_body")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.hijack.remaining",
                DivineWisdomCoreHelper.formatDurationTicks(remaining))
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Detaches any current hosting before the permission check. A denied attach therefore still
     * leaves the player detached.
     */
    private void toggleOrEnterHost(ManasSkillInstance instance, ServerPlayer player, LivingEntity looked) {
        DivineWisdomCoreHelper.detachHostingIfNeeded(player);
        if (!DivineWisdomCoreHelper.canAttachHost(player, looked)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.host.denied")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        DivineWisdomCoreHelper.enterHostMode(player, looked);
    }

    private void hijack(ManasSkillInstance instance, ServerPlayer player) {
        // Hijack is refused while canUseHijack is false, and a target is picked again here within
        // unityRange only. Dead targets, players and mind projection bodies are all rejected.
        if (!DivineWisdomCoreHelper.canUseHijack(player)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.hijack.blocked_mind_session")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        var level = player.level();
        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings unity = unityCfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, unity.unityRange, false);
        if (target == null || !target.isAlive() || target instanceof Player) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.unity.no_target")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (MindProjectionBodyHelper.isMindProjectionBody(target)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.hijack.blocked_mind_body")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // With an active session, the same target in non-spiritual form only reports time left,
        // and a different target is refused with the remaining time. The same target in spiritual
        // form goes on to possess again.
        CompoundTag hijackTag = instance.getOrCreateTag();
        java.util.UUID activeTarget = hijackTag.hasUUID("ManasHijackTargetUUID")
                ? hijackTag.getUUID("ManasHijackTargetUUID") : null;
        if (DivineWisdomCoreHelper.hasActiveHijack(player, instance) && activeTarget != null) {
            if (activeTarget.equals(target.getUUID())
                    && !TensuraStorages.getExistenceFrom(player).isSpiritualForm()) {
                reportHijackRemaining(player, instance);
                return;
            }
            if (!activeTarget.equals(target.getUUID())) {
                player.sendSystemMessage(Component.translatable(
                        "trnightmare.skill.divine_wisdom_core.hijack.remaining",
                        DivineWisdomCoreHelper.formatDurationTicks(
                                DivineWisdomCoreHelper.hijackRemainingTicks(player, instance)))
                        .withStyle(ChatFormatting.RED));
                return;
            }
        }
        double playerEp = EnergyHelper.getMaxEP(player);
        double targetEp = EnergyHelper.getMaxEP(target);
        // The target's max EP must be strictly below the owner's, so equal EP is rejected.
        if (targetEp >= playerEp) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.unity.ep_too_high")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Then the configured unity multipliers are passed to the possession check. If it fails,
        // the generic not-allowed message is shown.
        if (!PossessionSkill.canPossess(target, player, IntrinsicSkills.POSSESSION.get(),
                unity.unityResistanceMultiplier, unity.unityHpMultiplier, unity.unityShpMultiplier,
                unity.unityEpMultiplier, true)) {
            player.sendSystemMessage(Component.translatable("tensura.targeting.not_allowed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // The owner is turned spiritual first if not already, then possession uses the configured
        // attack and health caps.
        if (!existence.isSpiritualForm()) {
            PossessionSkill.turnSpiritual(instance, player, existence, 0);
        }
        PossessionSkill.possess(instance, player, existence, target, unity.unityMaxAttack, unity.unityMaxHealth);
        // The session is bound with a random duration, and the start message reads the remaining
        // time back from the helper rather than using the raw duration.
        long duration = randomUnityDurationTicks(player, instance);
        DivineWisdomCoreHelper.bindHijackSession(player, instance, target, duration);
        instance.addMasteryPoint(player);
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.hijack.start",
                DivineWisdomCoreHelper.formatDurationTicks(
                        DivineWisdomCoreHelper.hijackRemainingTicks(player, instance)))
                .withStyle(ChatFormatting.DARK_AQUA));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Picks a random session length from the config minutes; mastered instances use their own pair
     * of bounds.
     */
    private long randomUnityDurationTicks(ServerPlayer player, ManasSkillInstance instance) {
        NightmareIntrinsicSkillConfig.ConceptualExistenceSettings unity = unityCfg();
        boolean mastered = instance.isMastered(player);
        long minMinutes = mastered ? unity.unityMinMinutesMastered : unity.unityMinMinutes;
        long maxMinutes = mastered ? unity.unityMaxMinutesMastered : unity.unityMaxMinutes;
        // If the configured maximum is below the minimum, the maximum is raised to the minimum, so
        // the range is never inverted.
        if (maxMinutes < minMinutes) {
            maxMinutes = minMinutes;
        }
        // One minute is 60 × 20 = 1200 ticks. For example, 5 to 10 minutes gives 6000 to 12000
        // ticks.
        long minTicks = minMinutes * 60L * 20L;
        long maxTicks = maxMinutes * 60L * 20L;
        // nextLong excludes its upper bound, so the +1 makes the maximum reachable, and an empty
        // range returns the minimum directly.
        return maxTicks <= minTicks ? minTicks : java.util.concurrent.ThreadLocalRandom.current().nextLong(minTicks, maxTicks + 1L);
    }

    private void openEgoBoost(ServerPlayer player, ManasSkillInstance instance) {
        // Cooldown slot 1 is shared with castAlternativeBestow, so either action blocks the other
        // while it is cooling down.
        if (instance.onCoolDown(1)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.on_cooldown")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The host is chosen in order: the ego boost host, then the currently hosted entity, then
        // the crosshair target within hostRange. It must also be alive and pass isNearHost.
        LivingEntity host = DivineWisdomCoreHelper.resolveEgoBoostHost(player);
        if (host == null && DivineWisdomCoreHelper.isHosting(player)) {
            java.util.UUID hostingId = DivineWisdomCoreHelper.getHostUuid(player);
            if (hostingId != null) {
                host = DivineWisdomCoreHelper.resolveHostEntity(player, hostingId);
            }
        }
        if (host == null) {
            host = ObjectSelectionHelper.getTargetingEntity(player, cfg().hostRange, false);
        }
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.requires_host")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!DivineWisdomCoreHelper.isNearHost(player, host)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.requires_host")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        java.util.UUID hostUuid = host.getUUID();
        // Collects the registry names of the host's learned skills that isEgoBoostCandidate
        // accepts. With none, no menu opens.
        List<ResourceLocation> skills = new ArrayList<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
            var skill = learned.getSkill();
            if (DivineWisdomCoreHelper.isEgoBoostCandidate(skill)) {
                skills.add(skill.getRegistryName());
            }
        }
        if (skills.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.none_on_host")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The server-side menu is built with the skill, MODE_EGO, the skill list, the host UUID
        // and 0.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new DivineWisdomCoreEgoBoostMenu(id,
                com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DIVINE_WISDOM_CORE.get(), MODE_EGO, skills, hostUuid,
                0),
                Component.translatable("trnightmare.skill.divine_wisdom_core.ego.title")), buf -> {
            buf.writeResourceLocation(com.github.ixrotro.trnightmare.registry.IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName());
            buf.writeInt(MODE_EGO);
            buf.writeCollection(skills, FriendlyByteBuf::writeResourceLocation);
            buf.writeUUID(hostUuid);
            buf.writeVarInt(0);
        });
    }

    private void openAlteration(ServerPlayer player, ManasSkillInstance instance, boolean useCrosshairTarget) {
        // The instance is not used, and the helper alone decides between the crosshair target and
        // the default.
        DivineWisdomCoreHelper.openEgoAlteration(player, useCrosshairTarget);
    }

    /**
     * Checks run in order: cooldown, a live target within hostRange, not the ego host, an ally,
     * and not already holding Alternative. Each failure sends its own message and stops.
     */
    private void castAlternativeBestow(ServerPlayer player, ManasSkillInstance instance) {
        if (instance.onCoolDown(1)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.ego.on_cooldown")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, cfg().hostRange, false);
        if (target == null || !target.isAlive()) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.alternative.no_target")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        java.util.UUID egoHostId = DivineWisdomCoreHelper.getEgoHostUuid(player);
        if (egoHostId != null && egoHostId.equals(target.getUUID())) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.alternative.no_ego_host")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (!SubordinateHelper.isAlly(player, target)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.alternative.not_ally")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        var alternative = UltimateSkills.ALTERNATIVE.get();
        if (SkillUtils.hasSkill(target, alternative)) {
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.alternative.already")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // nextInt(7) yields a proxy mode from 0 to 6. It is stored in the granted instance's tag
        // and shown through a matching translation key.
        int proxyMode = java.util.concurrent.ThreadLocalRandom.current().nextInt(7);
        ManasSkillInstance granted = alternative.createDefaultInstance();
        granted.setRemoveTime(-2);
        granted.getOrCreateTag().putInt("alternative_proxy_mode", proxyMode);
        // The grant uses -2 both for the remove time and for the learn call, and the cooldown is
        // applied only after the skill is learned.
        SkillHelper.learnSkill(target, granted, -2);
        instance.setCoolDown(5, 1);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.alternative.granted",
                Component.translatable("trnightmare.skill.mode.alternative." + proxyMode),
                target.getDisplayName()).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Adds Mammon desire on the ego host at most once every 20 game ticks, for the mammon ego path
     * only.
     */
    private void tickDesireGeneration(ServerPlayer player, ManasSkillInstance dwcInstance) {
        if (!"mammon".equals(DivineWisdomCoreHelper.getEgoPath(player))) {
            return;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveEgoBoostHost(player);
        if (host == null) {
            return;
        }
        ManasSkillInstance mammon = SkillAPI.getSkillsFrom(host).getSkill(UltimateSkills.MAMMON.get()).orElse(null);
        if (mammon == null) {
            return;
        }
        CompoundTag tag = dwcInstance.getOrCreateTag();
        long now = player.level().getGameTime();
        // A missing stamp reads as 0. For example, with a stamp of 100, time 115 is skipped and
        // time 120 grants, then stores 120.
        long last = tag.contains(TAG_DESIRE_TICK) ? tag.getLong(TAG_DESIRE_TICK) : 0L;
        if (now - last < 20L) {
            return;
        }
        tag.putLong(TAG_DESIRE_TICK, now);
        // A mastered Mammon gives 2 desire and an unmastered one gives 1. Each grant adds 0.5
        // mastery to this skill and marks it dirty.
        int amount = mammon.isMastered(host) ? 2 : 1;
        MammonSkill.addDesire(mammon, amount);
        dwcInstance.addMasteryPoint(player, 0.5);
        dwcInstance.markDirty();
    }

    private void tickInformationalDrain(ServerPlayer player, ManasSkillInstance instance) {
        if (!DivineWisdomCoreHelper.shouldInformationalDrain(player, instance)) {
            return;
        }
        double maxMp = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
        // The drain is a fraction of max magicules. For example, 1000 × 0.01 gives 10 per call. A
        // zero or negative result, such as from a zero percent, skips the consume call.
        double drain = maxMp * cfg().informationalDrainPercent;
        if (drain <= 0.0D) {
            return;
        }
        LegacySkillHelper.outOfMagiculeStillConsume(player, drain);
    }

    /**
     * Runs every tick: the old modifier is removed before adding, because vanilla rejects adding a
     * modifier whose id is already present. The bonus therefore follows the current config and
     * never stacks.
     */
    private void applyInformationalPassives(Player player) {
        AttributeInstance learn = player.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance master = player.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (learn != null) {
            learn.removeModifier(DWC_PASSIVE);
            learn.addPermanentModifier(new AttributeModifier(DWC_PASSIVE, cfg().passiveLearningBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        if (master != null) {
            master.removeModifier(DWC_PASSIVE);
            master.addPermanentModifier(new AttributeModifier(DWC_PASSIVE, cfg().passiveMasteryBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Keeps the host buff on exactly the current host. Not hosting releases it, and a host that
     * cannot be resolved is released and hosting is exited.
     */
    private void applyHostBuffs(ServerPlayer owner, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        java.util.UUID buffed = tag.hasUUID(TAG_BUFFED_HOST) ? tag.getUUID(TAG_BUFFED_HOST) : null;
        if (!DivineWisdomCoreHelper.isHosting(owner)) {
            releaseHostBuffs(owner, instance);
            return;
        }
        java.util.UUID hostId = DivineWisdomCoreHelper.getHostUuid(owner);
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(owner, hostId);
        if (host == null) {
            releaseHostBuffs(owner, instance);
            DivineWisdomCoreHelper.exitHostMode(owner);
            return;
        }
        // When the host has changed since the last tick, the old host's modifiers are removed
        // before the new host is buffed.
        if (buffed != null && !buffed.equals(host.getUUID())) {
            releaseHostBuffs(owner, instance);
        }
        AttributeInstance learn = host.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance master = host.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        // addOrReplace lets the same modifier be applied every tick without the remove step used
        // for the passives.
        if (learn != null) {
            learn.addOrReplacePermanentModifier(new AttributeModifier(DWC_HOST_BUFF, cfg().hostLearningBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        if (master != null) {
            master.addOrReplacePermanentModifier(new AttributeModifier(DWC_HOST_BUFF, cfg().hostMasteryBonus,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // Chant speed is changed only for player hosts, but clearHostBuff removes it from any
        // entity.
        if (host instanceof ServerPlayer serverHost) {
            AttributeHelper.multiplyChantSpeed(serverHost, cfg().hostCastSpeedBonus);
        }
        // The tag is rewritten and marked dirty only when the host UUID changes, not on every
        // tick.
        if (!host.getUUID().equals(buffed)) {
            tag.putUUID(TAG_BUFFED_HOST, host.getUUID());
            instance.markDirty();
        }
    }

    /**
     * Resolves the buffed entity through the hosting helper first, then among online players by
     * the same UUID. The tag entry is removed whether or not an entity was found.
     */
    private void releaseHostBuffs(ServerPlayer owner, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_BUFFED_HOST)) {
            return;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(owner, tag.getUUID(TAG_BUFFED_HOST));
        if (host == null) {
            host = owner.server.getPlayerList().getPlayer(tag.getUUID(TAG_BUFFED_HOST));
        }
        if (host != null) {
            clearHostBuff(host);
        }
        tag.remove(TAG_BUFFED_HOST);
        instance.markDirty();
    }

    private void clearHostBuff(LivingEntity host) {
        AttributeInstance learn = host.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance master = host.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (learn != null) {
            learn.removeModifier(DWC_HOST_BUFF);
        }
        if (master != null) {
            master.removeModifier(DWC_HOST_BUFF);
        }
        // The removal passes the configured cast speed value as read at the moment of removal.
        AttributeHelper.removeChantSpeed(host, cfg().hostCastSpeedBonus);
    }

    /**
     * Removes only the passive-id modifiers from the owner, leaving any host buff modifiers in
     * place.
     */
    private void clearPassives(LivingEntity entity) {
        AttributeInstance learn = entity.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        AttributeInstance master = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (learn != null) {
            learn.removeModifier(DWC_PASSIVE);
        }
        if (master != null) {
            master.removeModifier(DWC_PASSIVE);
        }
    }
}
