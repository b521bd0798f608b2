/*
 * Defines the Akashic Records ultimate skill: the rules for learning it or evolving into it from
 * Astral Light, a set of numbered modes cycled by nextMode and run by onPressed and onHeld, and
 * the hooks it implements as an ability creator. Most of the actual work is handed to
 * AkashicRecordsHelper and other helpers, while this class decides when they run and with what
 * arguments. State shared between calls lives on the skill instance: its tag holds the
 * HideGodlyBody flag, written by onTick and read by the mode-cycling and slotting checks, and its
 * cooldown list holds one cooldown per mode. World ownership is checked before learning or
 * evolving, and it is claimed only after an evolution succeeds.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.materialcreation.MaterialCreationHelper;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;
import com.github.ixrotro.trnightmare.race.custom.GodManRace;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.AkashicMemoryHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/** See {@link AkashicRecordsHelper}. */
public class AkashicRecordsSkill extends UltimateSkill implements IAbilityCreator {

    /**
     * Looks up the Creator section of Tensura's unique-skill config on every call instead of
     * caching it. Only tickCreationMastery uses it, for its mastery multiplier.
     */
    private static UniqueSkillConfig.Creator creatorCfg() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
    }

    /**
     * Looks up the Akashic Records section of the mod's ultimate config on every call, so each
     * threshold, cooldown and limit read through it reflects the current config values.
     */
    private static NightmareUltSkillConfig.AkashicRecords cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AkashicRecords;
    }

    /** Skill-creation menu mode. */
    public static final int MODE_SKILL_CREATION = 0;
    /** Hold to record information from the targeted entity. */
    public static final int MODE_INFO_UNDERSTANDING = 1;
    /** Summons the Star King vessel. */
    public static final int MODE_STAR_KING = 2;
    /** Evolves the user into a God Man. */
    public static final int MODE_GODLY_BODY = 3;
    /** The Reactor, driven while the skill is held. */
    public static final int MODE_REACTOR = 4;
    /** Evolution menu. */
    public static final int MODE_SKILL_EVOLUTION = 5;

    /** Opens material manifestation. */
    public static final int MODE_MATERIAL_CREATION = 6;

    /** Star order. */
    public static final int MODE_STAR_ORDER = 7;

    /** Number of cooldown slots kept on the instance. */
    private static final int MODE_SLOT_COUNT = 8;

    /**
     * Texture returned by getSkillIcon, built once when the class loads.
     */
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/ultimate/akashic_records.png");

    /**
     * Registers the skill as an ULTIMATE type through the UltimateSkill constructor.
     */
    public AkashicRecordsSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    // ---- Mode slots ----

    /** Ensure this instance's cooldown-list slot count matches
     *  {@link #MODE_SLOT_COUNT}. */
    public static void ensureModeSlots(ManasSkillInstance instance) {
        // Resizes the instance's cooldown list to MODE_SLOT_COUNT entries. This gives every mode
        // index up to MODE_STAR_ORDER its own entry for the setCoolDown and onCoolDown calls in
        // onPressed.
        SkillInstanceCompat.ensureCooldownListSize(instance, MODE_SLOT_COUNT);
    }

    // ---- Icon + config passthrough ----

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    /**
     * Magicule cost to acquire, taken from the same mpAcquireRequirement value that
     * checkAcquiringRequirement compares against.
     */
    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquireRequirement;
    }

    /**
     * Max mastery comes from the shared ultMasteryConfig.masteryGodUlt value, not from the Akashic
     * Records section used elsewhere in this class.
     */
    @Override
    public int getMaxMastery() {
        return io.github.manasmods.manascore.config.ConfigRegistry
                .getConfig(com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.class)
                .ultMasteryConfig.masteryGodUlt;
    }

    /** Defaults come from the Akashic Records section of NightmareUltSkillConfig. */
    @Override
    public com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    /**
     * A negative mastery value stops the skill from being toggled. It also stops it from ticking,
     * and it lets canLearnSkill skip its Astral Light check.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /**
     * Uses the same mastery gate as canBeToggled, so onTick, and with it the tag sync, Know-It-All
     * and creation mastery, does not run at negative mastery.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /** Syncs the God-Man slot flag: the slot is hidden once the entity is
     *  already a God Man. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The tag is written and marked dirty only when the flag actually changes, so an unchanged
        // God Man status causes no sync every tick.
        boolean hideGodly = GodManRace.isGodMan(entity);
        if (instance.getOrCreateTag().getBoolean("HideGodlyBody") != hideGodly) {
            instance.getOrCreateTag().putBoolean("HideGodlyBody", hideGodly);
            instance.markDirty();
        }
        // Know-It-All follows the toggle state each tick, and onForgetSkill switches it off
        // explicitly.
        AkashicRecordsHelper.applyKnowItAll(entity, instance.isToggled());

        // Keep deep storage protection applied every tick.
        if (entity instanceof ServerPlayer sp)
            AkashicRecordsHelper.tickDeepStorageProtection(sp);

        // Passive Creator mastery gain, which only counts for server players holding a temporary
        // Akashic-created skill.
        tickCreationMastery(instance, entity);
    }

    /**
     * Protection is applied at once on learning, so there is no gap before the first onTick.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Apply deep storage protection as soon as the skill is learned.
        if (entity instanceof ServerPlayer sp)
            AkashicRecordsHelper.tickDeepStorageProtection(sp);
    }

    /**
     * The superclass cleanup runs first. Know-It-All is then switched off, because onTick, which
     * would otherwise keep it in sync, no longer runs for this skill.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Runs before the imprint handling below, which may still look up the Akashic instance
        // through the entity.
        super.onForgetSkill(instance, entity);
        AkashicRecordsHelper.applyKnowItAll(entity, false);
        if (entity instanceof ServerPlayer sp) {
            // Revert the current imprint through the Akashic instance if one is
            // still present; otherwise only clear the directive egos.
            ManasSkillInstance akashic = AkashicRecordsHelper.akashicInstance(entity);
            // When the lookup finds an instance, it is passed to revertCurrentImprint. When it
            // finds none, and for any entity that is not a server player, only clearDirectiveEgos
            // runs.
            if (akashic != null) {
                AstralLightHelper.revertCurrentImprint(sp, akashic);
            } else {
                AstralLightHelper.clearDirectiveEgos(entity);
            }
        } else {
            AstralLightHelper.clearDirectiveEgos(entity);
        }
    }

    /**
     * The checks run in a fixed order: two game rules, the evolution config flag, and world
     * ownership for server players. After that, a negative mastery value allows learning outright,
     * and otherwise Astral Light must already be mastered.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (entity instanceof ServerPlayer player) {
            // One-per-world: block learning Akashic Records when the
            // ownership record says another player may not give it up.
            com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership ownership =
                    com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership
                            .get(player.getServer());
            // The ownership check takes the player's UUID, creative state and this skill's
            // registry id, so the ownership record can treat creative players differently.
            if (!ownership.canAcquire(player.serverLevel(), player.getUUID(),
                    player.isCreative(), UltimateSkills.AKASHIC_RECORDS.getId()))
                return false;
        }
        // Negative mastery short-circuits to true, so the Astral Light requirement below only
        // applies to instances with mastery of zero or more.
        if (instance.getMastery() < 0) return true;
        return SkillUtils.isSkillMastered(entity, UltimateSkills.ASTRAL_LIGHT.get());
    }

    /**
     * This is the automatic evolution path. It returns true only for a server player whose
     * evolution through tryEvolveFromUnique succeeded, and any other entity gets false.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        // Compares the learned skill types with this skill, so a player who already has Akashic
        // Records never re-enters the evolution.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Keeps the evolution from firing a second time once it has been recorded for this player.
        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.AKASHIC_RECORDS.get())) return false;
        if (entity instanceof ServerPlayer player) {
            // One-per-world: block evolution while the ownership record
            // does not allow this player to acquire Akashic Records.
            ServerLevel level = player.serverLevel();
            com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership ownership =
                    com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership
                            .get(player.getServer());
            if (!ownership.canAcquire(level, player.getUUID(),
                    player.isCreative(), UltimateSkills.AKASHIC_RECORDS.getId()))
                return false;
            // The 0.000001 tolerance absorbs floating-point error. For example, with a requirement
            // of 1000000 an EP of 999999.9999995 becomes 1000000.0000005 and passes, while
            // 999999.99 still fails.
            if (TensuraStorages.getExistenceFrom(player).getEP() + 0.000001D < cfg().epAcquireRequirement) return false;
            // Compares max magicules with mpAcquireRequirement, using the same tolerance as the EP
            // check.
            if (io.github.manasmods.tensura.util.EnergyHelper.getMaxMagicule(player) + 0.000001D < cfg().mpAcquireRequirement) return false;
            if (!SkillUtils.isSkillMastered(player, UltimateSkills.ASTRAL_LIGHT.get())) return false;
            if (!AkashicMemoryHelper.playerHasValidMemory(player)) return false;
            // The evolution conditions object may be null. In that case evolution is refused here
            // instead of being passed on to tryEvolveFromUnique.
            if (EvolutionConditions.ASTRAL_LIGHT_TO_AKASHIC_RECORDS == null) return false;
            // The evolution message is purple (LIGHT_PURPLE), and its translation key is specific
            // to Akashic Records.
            boolean result = UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity, UltimateSkills.AKASHIC_RECORDS.get(),
                    EvolutionConditions.ASTRAL_LIGHT_TO_AKASHIC_RECORDS,
                    net.minecraft.network.chat.Component.translatable("trnightmare.evolution.akashic_records")
                            .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE)
            );
            // Claim ownership only once the evolution has succeeded.
            if (result)
                ownership.claimOwner(level, player.getUUID(),
                        player.isCreative(), UltimateSkills.AKASHIC_RECORDS.getId());
            // Ownership has already been claimed above if the evolution succeeded, so the caller's
            // result and the ownership record agree.
            return result;
        }
        return false;
    }

    // ---- God-Man slot hiding ----

    /** True when the God-Man slot should be hidden (the entity is already a God Man). */
    private static boolean godlyBodyHidden(ManasSkillInstance instance) {
        // Reads the flag that onTick keeps in step with GodManRace.isGodMan. A missing key reads
        // as false, so the slot shows until the first tick sets it.
        return instance.getOrCreateTag().getBoolean("HideGodlyBody");
    }

    /**
     * Reports seven modes, so nextMode cycles through indices 0 to 6.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    /** Wrap around the mode range, skipping the God-Man slot when hidden. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The loop steps at least once and repeats only while it lands on a hidden God-Man slot.
        // With max 6 and the slot hidden, going forward from 2 visits 3 and settles on 4, going
        // backward from 4 gives 2, and going backward from 0 wraps to 6.
        int max = getModes(instance) - 1;
        int next = mode;
        do {
            if (reverse) next = next <= 0 ? max : next - 1;
            else next = next >= max ? 0 : next + 1;
        } while (next == MODE_GODLY_BODY && godlyBodyHidden(instance));
        return next;
    }

    /** Block slotting the hidden God-Man slot into a hotbar position. */
    @Override
    public boolean canBeSlotted(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Keeps the hidden God-Man mode out of hotbar slots, so it cannot be pressed once the
        // entity is already a God Man.
        if (mode == MODE_GODLY_BODY && godlyBodyHidden(instance)) return false;
        return super.canBeSlotted(instance, entity, mode);
    }

    // ---- Mode naming ----

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Each mode constant maps to a suffix used in translation keys, and any other index falls
        // back to the superclass id.
        return switch (mode) {
            case MODE_SKILL_CREATION -> "akashic_records.skill_creation";
            case MODE_INFO_UNDERSTANDING -> "akashic_records.info_understanding";
            case MODE_STAR_KING -> "akashic_records.star_king";
            case MODE_GODLY_BODY -> "akashic_records.godly_body";
            case MODE_REACTOR -> "akashic_records.reactor";
            case MODE_SKILL_EVOLUTION -> "akashic_records.skill_evolution";
            case MODE_MATERIAL_CREATION -> "akashic_records.material_creation";
            case MODE_STAR_ORDER -> "akashic_records.star_order";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // For example, mode 4 gives the key trnightmare.skill.mode.akashic_records.reactor.
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    // ---- Mode dispatch ----

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All pressed modes act only for server players. Modes with no case here, such as the
        // Reactor, do nothing on press.
        if (entity instanceof ServerPlayer player) {
            switch (mode) {
                case MODE_SKILL_CREATION -> {
                    java.util.List<ResourceLocation> list =
                            AkashicRecordsHelper.buildCreationMenu(player, instance);
                    // An empty creation list shows a message on the action bar and opens no menu.
                    if (list.isEmpty()) {
                        player.displayClientMessage(Component.translatable("trnightmare.akashic.skill_creation.empty"), true);
                        return;
                    }
                    openSkillCreationMenu(instance, player, MODE_SKILL_CREATION, list);
                }
                // Information Understanding works through onHeld, so pressing only shows a hint on
                // the action bar.
                case MODE_INFO_UNDERSTANDING ->
                        player.displayClientMessage(Component
                                .translatable("trnightmare.akashic.info_understanding.hold_hint")
                                .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                case MODE_STAR_KING -> {
                    // Sneak to dismiss the current vessel; otherwise summon one
                    // when the mode is off cooldown.
                    if (player.isShiftKeyDown()) {
                        // A successful dismissal resets this mode's cooldown to 0, so a new vessel
                        // can be summoned straight away.
                        if (AkashicRecordsHelper.dismissStarKingVessel(player))
                            instance.setCoolDown(0, mode);
                        else
                            player.displayClientMessage(Component
                                    .translatable("trnightmare.akashic.star_king.none")
                                    .withStyle(net.minecraft.ChatFormatting.GRAY), true);
                    } else {
                        // Summoning is skipped while on cooldown. A summon sets the configured
                        // cooldown and adds one mastery point.
                        if (instance.onCoolDown(mode)) return;
                        AkashicRecordsHelper.spawnStarKingVessel(player, instance);
                        instance.setCoolDown(cfg().starKingCooldownSeconds, mode);
                        instance.addMasteryPoint(player);
                    }
                }
                case MODE_GODLY_BODY -> {
                    // The cooldown is set only when the mode is not hidden and evolveGodMan
                    // reports success, so a failed attempt costs nothing.
                    if (!godlyBodyHidden(instance)
                            && AkashicRecordsHelper.evolveGodMan(player, instance))
                        instance.setCoolDown(3600, mode); // 1h cooldown on evolution
                }
                case MODE_SKILL_EVOLUTION -> {
                    // Open the shared evolution menu (menu mode 4).
                    java.util.List<ResourceLocation> list =
                            SkillMenuHelper.listEvolutionMenu(player, instance);
                    // As with skill creation, an empty list shows a red action-bar message and
                    // opens nothing.
                    if (list.isEmpty()) {
                        player.displayClientMessage(Component.translatable("trnightmare.skill.evolution.empty")
                                .withStyle(net.minecraft.ChatFormatting.RED), true);
                        return;
                    }
                    SkillMenuHelper.openMenu(instance, player,
                            4, list);
                    // Opening the menu grants Akashic Records mastery.
                    instance.addMasteryPoint(player);
                }
                // Opens material manifestation with the Akashic Records source.
                case MODE_MATERIAL_CREATION ->
                        MaterialCreationHelper.openManifestation(player, MaterialCreationHelper.Source.AKASHIC_RECORDS);
            }
        }
    }

    /** Opens the skill creation menu from the server side. */
    public void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player, int mode,
                                      java.util.List<ResourceLocation> list) {

        // Sync the created-skill queue with the learned skills before the menu reads it.
        AkashicRecordsHelper.syncCreatedQueueFromLearned(player, instance);
        // Read after the sync above, so the ids reflect the skills the player currently has
        // learned.
        java.util.List<ResourceLocation> activeCreatedIds =
                AkashicRecordsHelper.listActiveCreatedIds(player, instance);
        // The server-side menu gets the lists directly. The buffer below carries the same data to
        // the client.
        MenuRegistry.openExtendedMenu(player, new net.minecraft.world.SimpleMenuProvider(
                (windowId, playerInventory, p) -> new com.github.ixrotro.trnightmare.menu.AkashicRecordsCreationMenu(
                        windowId, instance.getSkill(), mode, list, activeCreatedIds),
                Component.translatable("trnightmare.skill.akashic_records.creation_title")
        ), buf -> {
            // The four writes below make up the client payload, so their order is the format: the
            // skill registry id, the mode, the creation list, and then the list of active created
            // ids.
            buf.writeResourceLocation(SkillAPI.getSkillRegistry().getId(instance.getSkill()));
            buf.writeInt(mode);
            buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
            // Parallel list: which IDs are already active created skills.
            buf.writeCollection(activeCreatedIds, FriendlyByteBuf::writeResourceLocation);
        });
        // A confirmation sound is played to the player only, at 0.75 volume and normal pitch.
        player.playNotifySound(io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.SPATIAL_STORAGE.get(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    /**
     * Always returns true, so the hold continues for every mode. Modes other than the two handled
     * here do nothing while held.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        switch (mode) {
            case MODE_INFO_UNDERSTANDING -> {
                // Record from the targeted entity once every 20 ticks.
                if (entity instanceof ServerPlayer p) {
                    // Recording happens only on held ticks that are multiples of 20, such as 20
                    // and 40. The other ticks return early while keeping the hold alive.
                    if (heldTicks % 20 != 0) return true;
                    // When the target lookup returns null, no record is made and no mastery is
                    // given.
                    LivingEntity target = DesignerHelper.copyTarget(entity);
                    if (target == null) return true;
                    AkashicRecordsHelper.recordFromTarget(p, instance, target);
                    // Each record grants mastery.
                    instance.addMasteryPoint(entity);
                }
            }
            // The Reactor runs on every held tick and gets the tick count, unlike the 20-tick gate
            // above.
            case MODE_REACTOR -> AkashicRecordsHelper.tickReactor(instance, entity, heldTicks);
        }
        return true;    // keep the hold going
    }

    /**
     * Returns false for Magicule Poison and Insanity, but only when the helper reports that this
     * entity blocks them. Every other effect, or any entity without the block, gets true.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        if (!AkashicRecordsHelper.blocksMagiculePoison(entity)) return true;
        var eff = effect.get().getEffect();
        if (eff.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))
                || eff.equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY)))
            return false;
        return true;
    }

    // ---- IAbilityCreator ----

    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // Cooldown after creating a skill, taken from the Akashic Records config.
        return cfg().skillCreationCooldownSeconds;
    }

    /**
     * Returns -1, so created skills get no expiry timer.
     */
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1;     // -1 = no timer
    }

    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        // Handled by tickCreationMastery in onTick; nothing additional needed here
    }

    /**
     * Called from onTick, so it can add mastery every tick for as long as the condition holds.
     */
    private void tickCreationMastery(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Creator mastery only grows while the player has a temporary
        // Akashic-created skill learned.
        boolean hasCreatedTempSkill = SkillAPI.getSkillsFrom(player)
                .getLearnedSkills().stream()
                .anyMatch(s -> s.isTemporarySkill() && AkashicRecordsHelper.isAkashicCreated(s));
        // Skills that are permanent or not Akashic-created do not count. A player with none gains
        // nothing that tick.
        if (!hasCreatedTempSkill) return;
        // Scaled by the Creator config's mastery gain multiplier.
        this.addMasteryPoint(instance, player, getDefaultMasteryIncrement(instance, player, MODE_SKILL_CREATION) * creatorCfg().masteryGainMultiplier);
    }

    /**
     * Records the creation through the helper and tags the created instance. These steps run only
     * for server players, while the Anti-Skill mastery rule below applies to any player.
     */
    public void onCreateAbility(ManasSkillInstance creator, Player player, ManasSkillInstance created) {
        if (player instanceof ServerPlayer sp) {
            AkashicRecordsHelper.onCreatedSkill(sp, creator, created.getSkill());
            // Tag the created skill with its creator and mark it free to cast.
            created.getOrCreateTag().putString("Creator",
                    AkashicRecordsHelper.AKASHIC_SKILL_ID.toString());
            // Marked dirty after both tag writes, so the Creator and NoMagiculeCost tags are
            // synced together.
            created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            created.markDirty();
        }
        // A created Anti-Skill is fully mastered if Akashic Records or Astral Light is mastered.
        if (!created.getSkill().equals(UniqueSkills.ANTI_SKILL.get())) return;
        // Adds the created instance's full max mastery as points in one call, if either Akashic
        // Records or Astral Light is mastered.
        if (creator.isMastered(player)
                || SkillUtils.isSkillMastered(
                player, UltimateSkills.ASTRAL_LIGHT.get()))
            UniqueSkills.ANTI_SKILL.get().addMasteryPoint(created, player, created.getMaxMastery());
    }

    /**
     * Allows another creation only while the active count is below the config cap. For example,
     * with a cap of 3, two active skills allow one more and three refuse it. Any player that is
     * not a server player is refused.
     */
    public boolean allowToCreateDuplicateAbility(ManasSkillInstance creator, Player player, ManasSkill created) {
        if (player instanceof ServerPlayer sp) {
            return AkashicRecordsHelper.countActiveCreated(sp, creator) < cfg().maxActiveCreatedSkills;
        }
        return false;
    }
}
