/*
 * Implements a unique skill built on the deal records in DealWorldData. Its first four modes list,
 * time-end or open a menu for the player's deals, and each higher mode forwards input to a
 * sub-skill instance kept in the host's sub-slots, at slot index mode minus 4. Ending a deal as
 * receiver is a timed hold stored in the instance tag as a flag, a start tick and a target UUID.
 * onTick advances that hold until 1200 ticks pass, and pressing Storage mode again cancels it. The
 * same tag also holds a periodic sync tick, a toggle lock and the spatial storage contents, and
 * each write here is followed by markDirty so the change is saved.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.menu.EndDealMenu;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Devil Host -- lets the player view and end deals, see borrowed benefits, use sub-skills gained from deals,
 * and keep a spatial storage.
 *
 * <p>Modes:
 * <ul>
 *   <li>0: Offering Mode -- list deals where the player is the offerer</li>
 *   <li>1: Storage Mode -- start (or cancel) a 60s hold to end a deal where the player is the receiver</li>
 *   <li>2: Borrow Mode -- list benefits received from ongoing deals and borrowed sub-skills</li>
 *   <li>3: End Deal Mode -- open the end deal menu</li>
 *   <li>4+: sub-skill modes</li>
 * </ul>
 *
 * <p>Toggling on aligns existence with MAJIN and toggles the sub-skills along with this skill.
 */
public class DevilHostSkill extends Skill implements ISpatialStorage, ISubAbilityModeHolder {

    // ── Mode Indices ──
    public static final int MODE_OFFERING = 0;
    /**
     * These indices match the switch cases in getModeName, getModeId and onPressed. The own-mode
     * range 0 to 3 is also hard-coded elsewhere as the literal 4, so adding a mode means changing
     * both.
     */
    public static final int MODE_STORAGE = 1;
    public static final int MODE_BORROW = 2;
    public static final int MODE_END_DEAL = 3;

    // ── Texture ──
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/devil_host.png");

    // ── Config ──
    private static final NightmareUniqueSkillConfig.DevilHost FALLBACK = new NightmareUniqueSkillConfig.DevilHost();

    /**
     * Reads the config on every call, so a reload takes effect at once. Falls back to a
     * default-constructed section when the config is not registered or its devilHost section is
     * null.
     */
    private static NightmareUniqueSkillConfig.DevilHost cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.devilHost != null ? root.devilHost : FALLBACK;
    }

    // ── Constants ──
    private static final long END_DEAL_HOLD_TICKS = 60 * 20; // 60 seconds

    // ── Spatial Storage ──
    private static final int SPATIAL_SLOTS = 81;
    /**
     * The container is rebuilt from the SpatialStorage list with 81 slots that hold up to 256
     * items each. Changing either constant changes how saved lists are read back.
     */
    private static final int SPATIAL_STACK = 256;

    public DevilHostSkill() {
        super(SkillType.UNIQUE);
    }

    // ── Skill Identity ──

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Always rejects, so the EP-based acquisition check never grants this skill; it has to be
        // given by some other route.
        return false;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Taken from config (or the fallback) on each call rather than cached.
        return cfg().mpAcquirement;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is the same for every mode and entity, including the forwarded sub-skill modes.
        return cfg().magiculeCost;
    }

    // ── Toggle ──

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is blocked while the DealToggleLock flag is set
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key reads as false, so toggling is allowed unless something has explicitly
        // stored DealToggleLock = true in this instance's tag.
        if (tag.getBoolean("DealToggleLock")) {
            return false;
        }
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The parent toggle-on runs first; the alignment change and the sub-skill toggling follow
        // it.
        super.onToggleOn(instance, entity);
        // Align existence with MAJIN
        if (entity instanceof Player player) {
            // Only players have their existence alignment set, and it is set to MAJIN on every
            // toggle-on. Non-player entities skip straight to the sub-skills.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence != null) {
                existence.setAlignment(Alignment.MAJIN);
            }
        }

        // Enable all sub-skills in the host's sub-slots
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInst = subInstances.get(slot.getSkill());
            // A sub-skill is switched on only if it has an instance, is currently off and its own
            // canBeToggled agrees. It gets both the flag and its onToggleOn callback, so
            // already-active sub-skills are not toggled on twice.
            if (subInst != null && !subInst.isToggled() && subInst.canBeToggled(entity)) {
                subInst.setToggled(true);
                subInst.onToggleOn(entity);
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
        // Disable all sub-skills
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInst = subInstances.get(slot.getSkill());
            // Only sub-skills that are currently on are switched off, so each one gets its
            // onToggleOff callback at most once per host toggle-off.
            if (subInst != null && subInst.isToggled()) {
                subInst.setToggled(false);
                subInst.onToggleOff(entity);
            }
        }
    }

    // ── Mode Management ──

    @Override
    public int getSubModeOffset(ManasSkillInstance instance) {
        // Every sub-mode lookup in this class subtracts this offset, so mode 4 is sub-slot 0.
        return 4; // 0-3 are own modes, 4+ are sub-skill modes
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        if (subSlots.isEmpty()) return 4; // Just own modes (Offering, Storage, Borrow, End Deal)
        // The result is 4 plus the number of sub-slots. For example, 3 sub-slots give 7 modes, and
        // indices 4 to 6 map to slots 0 to 2.
        return 4 + subSlots.size();
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = getModes(instance);
        if (count <= 1) return 0;
        // Wraps in both directions. With 6 modes, forward from 5 gives (5+1)%6 = 0, and reverse
        // from 0 gives (0+6-1)%6 = 5.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The own modes always allow scrolling.
        if (mode < 4) return true; // Own modes always scrollable
        // Delegate to the sub-skill's canScroll
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // For a sub-mode, the answer comes from the sub-skill instance using the mode stored in
        // its slot. It is false when the index is out of range or the slot's skill has no
        // instance.
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return sub != null && sub.canScroll(entity, slot.getMode());
        }
        return false;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode < 4) {
            return switch (mode) {
                case MODE_OFFERING -> Component.translatable("trnightmare.skill.mode.devil_host.offering");
                case MODE_STORAGE -> Component.translatable("trnightmare.skill.mode.devil_host.storage");
                case MODE_BORROW -> Component.translatable("trnightmare.skill.mode.devil_host.borrow");
                case MODE_END_DEAL -> Component.translatable("trnightmare.skill.mode.devil_host.end_deal");
                default -> Component.empty();
            };
        }
        // Delegate to the sub-skill's getModeName
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            // First try TensuraSkill's mode name
            if (slot.getSkill() instanceof TensuraSkill ts) {
                Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                if (subInstance != null) {
                    return ts.getModeName(subInstance, slot.getMode());
                }
            }
            // Fall back to skill name
            return slot.getSkill().getName();
        }
        // Reached only when the index falls outside the sub-slot list, for example after a slot
        // was removed while the mode stayed selected.
        return super.getModeName(instance, mode);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode < 4) {
            return switch (mode) {
                case MODE_OFFERING -> "devil_host.offering";
                case MODE_STORAGE -> "devil_host.storage";
                case MODE_BORROW -> "devil_host.borrow";
                case MODE_END_DEAL -> "devil_host.end_deal";
                default -> super.getModeId(instance, mode);
            };
        }
        // All sub-modes share this single id whatever slot or sub-mode they point to, so it cannot
        // tell them apart.
        return "devil_host.offer_sub";
    }

    // ── Tick ──

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Tick while holding End Deal or sync tick >= 400 ticks (20 seconds)
        CompoundTag tag = instance.getOrCreateTag();
        // An active end-deal hold needs a tick every game tick so onTick can count elapsed time
        // and report progress.
        if (tag.getBoolean("holding_end_deal")) return true;

        long gameTime = entity.level().getGameTime();
        long lastSync = tag.getLong("devil_host_life_sync_tick");
        // Otherwise ticking is throttled to once per 400 ticks. A missing sync key reads as 0, so
        // the first eligible tick comes once game time reaches 400.
        if (gameTime - lastSync >= 400) return true; // 400 ticks = 20 seconds

        return false;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();

        // Handle End Deal hold
        if (tag.getBoolean("holding_end_deal")) {
            // Elapsed time is measured from the game time stored when Storage mode started the
            // hold, not by counting ticks here.
            long startTick = tag.getLong("end_deal_start_tick");
            long currentTick = entity.level().getGameTime();
            long elapsed = currentTick - startTick;

            if (elapsed >= END_DEAL_HOLD_TICKS) {
                // Hold complete -- end the deal
                if (entity instanceof ServerPlayer player) {
                    // The target UUID is read before the three hold keys are removed.
                    UUID dealUuid = tag.getUUID("end_deal_target");
                    // The hold is cleared before the deal lookup, so it ends even if the deal has
                    // vanished or is no longer active meanwhile.
                    tag.remove("holding_end_deal");
                    tag.remove("end_deal_start_tick");
                    tag.remove("end_deal_target");
                    instance.markDirty();

                    DealWorldData worldData = DealWorldData.get(player.serverLevel());
                    DealWorldData.DealEntry deal = worldData.getDeal(dealUuid);
                    // A deal that is missing or whose status is not "active" ends the hold
                    // silently, with no message either way.
                    if (deal != null && "active".equals(deal.status())) {
                        CompoundTag dealData = deal.dealData();
                        // DealManager decides whether this player may opt out of the deal; only
                        // then is the deal ended, otherwise a refusal is sent.
                        if (DealManager.canOptOut(dealData, player.getUUID())) {
                            DealManager.endDeal(player.serverLevel(), dealUuid);
                            player.sendSystemMessage(
                                Component.translatable("trnightmare.skill.devil_host.deal_ended")
                                    .withStyle(ChatFormatting.GREEN));
                        } else {
                            player.sendSystemMessage(
                                Component.translatable("trnightmare.skill.devil_host.cannot_end")
                                    .withStyle(ChatFormatting.RED));
                        }
                    }
                }
            } else {
                // Still holding -- show progress
                int progress = (int)(elapsed * 100 / END_DEAL_HOLD_TICKS);
                // Progress is a whole percentage of 1200 ticks, e.g. 600 elapsed gives
                // 600*100/1200 = 50%. A message goes out only on multiples of 20 elapsed ticks,
                // about once a second.
                if (entity instanceof ServerPlayer player && elapsed % 20 == 0) {
                    player.sendSystemMessage(
                        Component.literal("§7Ending deal... " + progress + "%")
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            // While a hold is active the periodic sync below is skipped, so the sync tick is not
            // refreshed until the hold ends.
            return;
        }

        // Sync tick (per 20 seconds -- 400 ticks)
        if (entity instanceof ServerPlayer player) {
            // Recording the current game time here is what makes canTick wait another 400 ticks
            // before the next sync.
            tag.putLong("devil_host_life_sync_tick", entity.level().getGameTime());
            instance.markDirty();

            // With NoMagiculeCost set, revoke the skill once no active deals remain
            if (tag.getBoolean("NoMagiculeCost")) {
                DealWorldData worldData = DealWorldData.get(player.serverLevel());
                int activeDealCount = worldData.getActiveDealCount(player.getUUID());
                // When the NoMagiculeCost flag is set, the skill is kept only while the player has
                // at least one active deal. At zero it is removed from the player's skills.
                if (activeDealCount == 0) {
                    // This removes the skill whose instance is ticking, so nothing after this call
                    // should rely on the instance still being held.
                    SkillAPI.getSkillsFrom(player).forgetSkill(UniqueSkills.DEVIL_HOST.get());
                    player.sendSystemMessage(
                        Component.translatable("trnightmare.skill.devil_host.revoked_no_deals")
                            .withStyle(ChatFormatting.RED));
                }
            }
        }
    }

    // ── Mode Interactions ──

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;

        if (entity instanceof ServerPlayer player) {
            // Own modes go to the handlers below and return. The value 4 is assumed to equal
            // getSubModeOffset.
            if (mode < 4) {
                // Handle own modes
                switch (mode) {
                    case MODE_OFFERING -> handleOfferingMode(player, instance);
                    case MODE_STORAGE -> handleStorageMode(player, instance);
                    case MODE_BORROW -> handleBorrowMode(player, instance);
                    case MODE_END_DEAL -> handleEndDealMode(player, instance);
                }
                return;
            }

            // Delegate sub-skill mode press
            List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
            int index = mode - getSubModeOffset(instance);
            if (index >= 0 && index < slots.size()) {
                AbilitySlot slot = slots.get(index);
                Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                if (subInstance == null) return;

                // The sub-skill gets the mode stored in its slot, not the host's mode index. Held
                // attribute modifiers are added here and removed again in onRelease.
                subInstance.onPressed(entity, keyNumber, slot.getMode());
                subInstance.addHeldAttributeModifiers(entity, slot.getMode());

                // Synchronize cooldown
                instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()),
                    instance.getCoolDown(mode)), mode);
                // Cooldown is kept on the host's mode instead of the sub-skill. For example, if
                // the sub-skill set 100 ticks and the host had 30 left, the host mode gets 100 and
                // the sub-skill's own cooldown is reset to 0.
                subInstance.setCoolDown(0, slot.getMode());
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Own modes don't support held
        if (mode < 4) return false;

        // Delegate sub-skill
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // Holding works only for sub-modes. The sub-skill's answer is returned unchanged, and an
        // out-of-range index or a missing instance gives false.
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance == null) return false;
            return subInstance.onHeld(entity, heldTicks, slot.getMode());
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Own modes don't support release
        if (mode < 4) return;

        // Delegate sub-skill
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance == null) return;

            subInstance.onRelease(entity, heldTicks, keyNumber, slot.getMode());
            // Removes the attribute modifiers that onPressed added for the same slot mode.
            subInstance.removeAttributeModifiers(entity, slot.getMode());

            // Same cooldown transfer as in onPressed: the host mode keeps the larger value, and
            // the sub-skill is zeroed so it does not block its own next use.
            instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()),
                instance.getCoolDown(mode)), mode);
            subInstance.setCoolDown(0, slot.getMode());
        }
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                    DamageSource source, float amount) {
        // Forward to all sub-skills
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            // Sub-skills are asked in slot order, and the first one to return false stops the loop
            // and the host returns false. Later sub-skills are then not notified of that damage.
            if (subInstance != null && !subInstance.onBeingDamaged(entity, source, amount)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Forward to all sub-skills
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            // Same short-circuit as onBeingDamaged: one sub-skill returning false makes the host
            // return false and skips the remaining slots.
            if (subInstance != null && !subInstance.onDeath(entity, source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes respawn on to every sub-skill that has an instance, in slot order, with no early
     * exit.
     */
    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null) {
                subInstance.onRespawn(entity, conqueredEnd);
            }
        }
    }

    // ── Mode Handlers ──

    private void handleOfferingMode(ServerPlayer player, ManasSkillInstance instance) {
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> deals = worldData.getActiveDealsForPlayer(player.getUUID());
        List<DealWorldData.DealEntry> offeringDeals = deals.stream()
            .filter(e -> {
                // The offerer is read from the deal's parties compound, and only deals this player
                // offered are kept.
                UUID offerer = e.dealData().getCompound("parties").getUUID("offerer");
                return player.getUUID().equals(offerer);
            })
            .toList();

        if (offeringDeals.isEmpty()) {
            player.sendSystemMessage(
                Component.translatable("trnightmare.skill.devil_host.no_offerings")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Display offering deals in chat
        player.sendSystemMessage(Component.literal("§5[Devil Host - Offerings]")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        for (int i = 0; i < offeringDeals.size(); i++) {
            DealWorldData.DealEntry entry = offeringDeals.get(i);
            // Deals are numbered from 1 and shown by the first 8 characters of their UUID, so two
            // deals may look alike if their UUIDs share a prefix.
            player.sendSystemMessage(
                Component.literal("§d" + (i + 1) + ". §f" + entry.dealUuid().toString().substring(0, 8) + "...")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private void handleStorageMode(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();

        // Pressing Storage mode while a hold is running cancels it instead of starting another, so
        // this mode toggles the hold on and off.
        if (tag.getBoolean("holding_end_deal")) {
            // Cancel the end deal hold
            tag.remove("holding_end_deal");
            tag.remove("end_deal_start_tick");
            tag.remove("end_deal_target");
            instance.markDirty();
            player.sendSystemMessage(
                Component.translatable("trnightmare.skill.devil_host.cancelled")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Find a deal to end -- the first active deal where this player is the receiver
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> deals = worldData.getActiveDealsForPlayer(player.getUUID());
        List<DealWorldData.DealEntry> storageDeals = deals.stream()
            .filter(e -> {
                CompoundTag parties = e.dealData().getCompound("parties");
                UUID receiver = parties.getUUID("receiver");
                return player.getUUID().equals(receiver);
            })
            .toList();

        if (storageDeals.isEmpty()) {
            player.sendSystemMessage(
                Component.translatable("trnightmare.skill.devil_host.no_storage")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Start the end deal hold
        DealWorldData.DealEntry target = storageDeals.get(0);
        // The first receiver deal in list order is the one targeted; the player cannot choose
        // among several. The start tick and target are what onTick later reads.
        tag.putBoolean("holding_end_deal", true);
        tag.putLong("end_deal_start_tick", player.level().getGameTime());
        tag.putUUID("end_deal_target", target.dealUuid());
        instance.markDirty();

        player.sendSystemMessage(
            Component.translatable("trnightmare.skill.devil_host.hold_to_end",
                target.dealUuid().toString().substring(0, 8) + "...")
                .withStyle(ChatFormatting.AQUA));
    }

    private void handleBorrowMode(ServerPlayer player, ManasSkillInstance instance) {
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> deals = worldData.getActiveDealsForPlayer(player.getUUID());

        // Filter deals where we're the receiver (we benefit)
        List<DealWorldData.DealEntry> receiverDeals = deals.stream()
            .filter(e -> {
                CompoundTag parties = e.dealData().getCompound("parties");
                UUID receiver = parties.getUUID("receiver");
                return player.getUUID().equals(receiver);
            })
            .toList();

        if (receiverDeals.isEmpty()) {
            player.sendSystemMessage(
                Component.translatable("trnightmare.skill.devil_host.no_borrows")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Display borrowed benefits
        player.sendSystemMessage(Component.literal("§5[Devil Host - Borrowed Benefits]")
            .withStyle(ChatFormatting.LIGHT_PURPLE));

        // Show toggle status
        boolean toggledOn = instance.isToggled();
        player.sendSystemMessage(
            Component.literal("§7Devil Host Toggle: ")
                .append(toggledOn
                    ? Component.literal("§aON §7(Benefits active)")
                    : Component.literal("§cOFF §7(Benefits inactive)")));

        for (DealWorldData.DealEntry entry : receiverDeals) {
            CompoundTag dealData = entry.dealData();
            CompoundTag parties = dealData.getCompound("parties");
            UUID offererUuid = parties.getUUID("offerer");
            // Online players are shown by name; an offerer not found in this level is shown by the
            // first 8 characters of their UUID.
            String offererName = player.serverLevel().getPlayerByUUID(offererUuid) != null
                ? player.serverLevel().getPlayerByUUID(offererUuid).getName().getString()
                : offererUuid.toString().substring(0, 8) + "...";

            player.sendSystemMessage(
                Component.literal("§dDeal: §f" + entry.dealUuid().toString().substring(0, 8) + "...")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            player.sendSystemMessage(
                Component.literal(" §7From: §f" + offererName));

            // Show what we benefit from
            ListTag receiveComponents = dealData.getList("receive_components", 10);
            // Type 10 is the NBT compound tag type, so only compound entries of receive_components
            // are read. The direction value is read but not shown.
            for (int i = 0; i < receiveComponents.size(); i++) {
                CompoundTag comp = receiveComponents.getCompound(i);
                String type = comp.getString("type");
                String direction = comp.getString("direction");

                String detail = switch (type) {
                    case "attribute" -> {
                        String attrId = comp.getString("attribute");
                        double percent = comp.getDouble("percent");
                        // Percent is stored as a fraction, so 0.25 shows as 25.0%.
                        yield " §aAttribute: §f" + attrId + " §7(" + (percent * 100) + "%)";
                    }
                    case "skill" -> {
                        String skillId = comp.getString("skill");
                        String modeStr = comp.contains("mode") ? " mode " + comp.getInt("mode") : "";
                        String transferType = comp.getString("transfer_type");
                        yield " §aSkill: §f" + skillId + modeStr + " §7(" + transferType + ")";
                    }
                    case "item" -> {
                        String item = comp.getString("item");
                        int count = comp.getInt("count");
                        yield " §aItem: §f" + item + " §7x" + count;
                    }
                    case "max_resource" -> {
                        String resource = comp.getString("resource");
                        double amount = comp.getDouble("amount");
                        yield " §a" + resource + ": §f" + amount;
                    }
                    case "soul_essence" -> " §aSoul Essence";
                    case "naming" -> " §aNaming";
                    case "soul_return" -> " §aSoul Return";
                    default -> " §a" + type;
                };
                player.sendSystemMessage(Component.literal(detail));
            }
        }

        // Also list borrowed sub-skills
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        if (!subSlots.isEmpty()) {
            player.sendSystemMessage(Component.literal("§5Active Borrowed Skills:")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
            for (AbilitySlot slot : subSlots) {
                ManasSkillInstance subInst = subInstances.get(slot.getSkill());
                // A slot counts as active only if its skill has an instance that is toggled on.
                boolean isActive = subInst != null && subInst.isToggled();
                String status = isActive ? "§aActive" : "§7Inactive";
                player.sendSystemMessage(
                    Component.literal(" §7- §f" + slot.getSkill().getName().getString()
                        + " §7(mode " + slot.getMode() + ") " + status));
            }
        }
    }

    private void handleEndDealMode(ServerPlayer player, ManasSkillInstance instance) {
        // Show all active deals (not just the ones we're receiving).
        DealWorldData worldData = DealWorldData.get(player.serverLevel());

        // Uses whatever getActiveDealsForPlayer returns for this player, without the offerer or
        // receiver filter the other modes apply.
        List<DealWorldData.DealEntry> allDeals = worldData.getActiveDealsForPlayer(player.getUUID());

        if (allDeals.isEmpty()) {
            player.sendSystemMessage(
                Component.translatable("trnightmare.skill.deal_maker.no_active_deals")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Open the end deal menu
        EndDealMenu.open(player, instance, allDeals);
    }

    @Nullable
    public static ManasSkillInstance findDevilHostInstance(Player player) {
        // Returns null when the player does not hold this skill.
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.DEVIL_HOST.get()).orElse(null);
    }

    // ── Spatial Storage ──
    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // A new container is built from the saved tag on each call, so edits to it last only if
        // saveContainer is called afterwards.
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        // Replaces the whole SpatialStorage list with the container's contents and marks the
        // instance dirty so the change is saved and synced.
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(entity.registryAccess()));
        instance.markDirty();
    }
}
