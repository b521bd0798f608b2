/*
 * Implements the Akashic Records ultimate skill, which has eight mode slots whose cooldowns are
 * stored per slot on the skill instance. Each tick sets a "HideGodlyBody" tag from
 * GodManRace.isGodMan, and resolveMode uses that tag to turn the displayed mode index into a slot.
 * onPressed and onHeld then pick a branch by slot and pass the work to AkashicRecordsHelper,
 * SkillMenuHelper or a transmutation menu. checkAcquiringRequirement evolves the skill from a
 * mastered Astral Light and claims the single-owner slot only after the evolution succeeds. The
 * IAbilityCreator hooks tag each created skill and limit how many created skills may be active.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.UltimateSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.emc.pe.gameObjs.container.TransmutationContainer;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.menu.AkashicRecordsCreationMenu;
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
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Registers as an ULTIMATE skill and also acts as an ability creator, so Tensura's creation flow
 * calls the cooldown, timer and duplicate hooks at the bottom of this class.
 */
public class AkashicRecordsSkill extends UltimateSkill implements IAbilityCreator {

    // ── Mode slot indices ─────────────────────────────────────────────────────

    public static final int MODE_SKILL_CREATION      = 0;
    /**
     * Pressing only shows a hint; holding records from the copied target once per second in
     * onHeld.
     */
    public static final int MODE_INFO_UNDERSTANDING  = 1;
    /**
     * A shift-press dismisses the current vessel and clears this slot's cooldown; a normal press
     * spawns one if the slot is off cooldown.
     */
    public static final int MODE_STAR_KING           = 2;
    /**
     * Hidden from the mode list while the entity is already a God Man, because resolveMode then
     * skips this slot.
     */
    public static final int MODE_GODLY_BODY          = 3;
    /**
     * Has no press branch; it only acts while held, through tickReactor.
     */
    public static final int MODE_REACTOR             = 4;
    /** Opens the skill evolution selection menu. */
    public static final int MODE_SKILL_EVOLUTION     = 5;
    /**
     * Opens a transmutation container and plays the enchanting-table sound; it sets no cooldown
     * and gives no mastery.
     */
    public static final int MODE_MATERIAL_CREATION   = 6;
    public static final int MODE_STAR_ORDER          = 7;
    /**
     * Size of the per-slot cooldown list, so it must stay above the highest slot index passed to
     * setCoolDown or onCoolDown.
     */
    private static final int MODE_SLOT_COUNT         = 8;

    private static final ResourceLocation ICON =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/ultimate/akashic_records.png");

    /**
     * Tensura's Creator settings; here only masteryGainMultiplier is read, to scale the passive
     * creation mastery.
     */
    private static UniqueSkillConfig.Creator creatorCfg() {
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).Creator;
    }

    /**
     * Looked up from ConfigRegistry on every call instead of being cached in a field.
     */
    private static NightmareUltSkillConfig.AkashicRecords cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).AkashicRecords;
    }

    public AkashicRecordsSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /** Ensures the instance's cooldown list has a slot for every mode. */
    public static void ensureModeSlots(ManasSkillInstance instance) {
        // onPressed writes cooldowns by slot index, so the list needs at least MODE_SLOT_COUNT
        // entries before those writes.
        SkillInstanceCompat.ensureCooldownListSize(instance, MODE_SLOT_COUNT);
    }

    // ── Skill metadata ────────────────────────────────────────────────────────

    @Override
    public ResourceLocation getSkillIcon() { return ICON; }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The same value checkAcquiringRequirement compares against the player's max magicule.
        return cfg().mpAcquireRequirement;
    }

    @Override
    public int getMaxMastery() {
        // Taken from the shared god-ultimate mastery setting, not from this skill's own config
        // section.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class)
            .ultMasteryConfig.masteryGodUlt;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    // ── Toggle / tick ─────────────────────────────────────────────────────────

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery blocks toggling; canLearnSkill still lets such an instance be learned
        // without Astral Light.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // The same rule gates ticking, so a negative-mastery instance never runs onTick.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The tag is written only when it differs, so the instance is not marked dirty on every
        // tick; changing it shifts the mode mapping, e.g. displayed index 3 means Godly Body when
        // the tag is false and Reactor when it is true.
        boolean hideGodly = GodManRace.isGodMan(entity);
        if (instance.getOrCreateTag().getBoolean("HideGodlyBody") != hideGodly) {
            instance.getOrCreateTag().putBoolean("HideGodlyBody", hideGodly);
            instance.markDirty();
        }
        // Runs every tick, so Know-It-All follows the toggle state as soon as the player switches
        // it.
        AkashicRecordsHelper.applyKnowItAll(entity, instance.isToggled());
        // Deep storage protection applies only to server players and runs whether or not the skill
        // is toggled.
        if (entity instanceof ServerPlayer sp) AkashicRecordsHelper.tickDeepStorageProtection(sp);
        tickCreationMastery(instance, entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Applies the protection right away instead of waiting for the first tick.
        if (entity instanceof ServerPlayer sp) AkashicRecordsHelper.tickDeepStorageProtection(sp);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Ticks stop once the skill is forgotten, so Know-It-All is switched off here to keep it
        // from lingering.
        AkashicRecordsHelper.applyKnowItAll(entity, false);
        // Entities that are not server players only get their directive egos cleared.
        if (!(entity instanceof ServerPlayer sp)) {
            AstralLightHelper.clearDirectiveEgos(entity);
            return;
        }
        // A server player still holding an Akashic instance has the current imprint reverted;
        // otherwise the egos are cleared.
        ManasSkillInstance akashic = AkashicRecordsHelper.akashicInstance(entity);
        if (akashic != null) {
            AstralLightHelper.revertCurrentImprint(sp, akashic);
        } else {
            AstralLightHelper.clearDirectiveEgos(entity);
        }
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // Only server players go through the ownership check; other entities skip it.
        if (entity instanceof ServerPlayer player) {
            var ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(player.serverLevel(), player.getUUID(), player.isCreative(),
                UltimateSkills.AKASHIC_RECORDS.getId())) return false;
        }
        // Negative mastery skips the Astral Light mastery requirement.
        if (instance.getMastery() < 0) return true;
        // At this point mastery is zero or more, so a mastered Astral Light is required.
        return SkillUtils.isSkillMastered(entity, UltimateSkills.ASTRAL_LIGHT.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Akashic Records evolves from a mastered Astral Light.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION))
            return false;
        // A player who has already learned this skill can't acquire it again.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
            .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        // A recorded earlier evolution also blocks a second one.
        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.AKASHIC_RECORDS.get())) return false;

        if (entity instanceof ServerPlayer player) {
            var level = player.serverLevel();
            var ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(level, player.getUUID(), player.isCreative(),
                UltimateSkills.AKASHIC_RECORDS.getId())) return false;
            var existence = TensuraStorages.getExistenceFrom(player);
            // The 1e-6 tolerance absorbs floating-point drift: with a requirement of 1000, an EP
            // of 999.9999995 gives 1000.0000005, which is not below 1000, so it passes.
            if (existence.getEP()        + 1e-6 < cfg().epAcquireRequirement) return false;
            if (EnergyHelper.getMaxMagicule(player) + 1e-6 < cfg().mpAcquireRequirement) return false;
            if (!SkillUtils.isSkillMastered(player, UltimateSkills.ASTRAL_LIGHT.get())) return false;
            // Requires a valid Akashic memory in addition to the mastered Astral Light.
            if (!AkashicMemoryHelper.playerHasValidMemory(player)) return false;
            // Guards against an evolution condition that is still null before it is passed on.
            if (EvolutionConditions.ASTRAL_LIGHT_TO_AKASHIC_RECORDS == null) return false;
            // Performs the evolution and shows the styled message; a failure leaves ownership
            // untouched.
            if (!UltimateEvolutionHelper.tryEvolveFromUnique(entity,
                    UltimateSkills.AKASHIC_RECORDS.get(), EvolutionConditions.ASTRAL_LIGHT_TO_AKASHIC_RECORDS,
                    Component.translatable(
                            "trnightmare.evolution.akashic_records")
                        .withStyle(ChatFormatting.LIGHT_PURPLE))) return false;
            // The owner is claimed only after the evolution succeeds, so a failed attempt reserves
            // nothing.
            ownership.claimOwner(level, player.getUUID(), player.isCreative(),
                UltimateSkills.AKASHIC_RECORDS.getId());
            return true;
        }
        // Players that are not server players never meet the requirement.
        return false;
    }

    // ── Modes ─────────────────────────────────────────────────────────────────

    /** Maps the displayed mode index to its slot, skipping the Godly Body slot while it is hidden. */
    private static int resolveMode(ManasSkillInstance instance, int mode) {
        if (!instance.getOrCreateTag().getBoolean("HideGodlyBody")) return mode;
        // With the tag set, displayed indices 0 to 2 stay the same and 3 or more move up by one,
        // e.g. 3 becomes Reactor (4) and 5 becomes Material Creation (6).
        return mode >= MODE_GODLY_BODY ? mode + 1 : mode;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Six displayed modes map through resolveMode to slots 0, 1, 2, 4, 5 and 6; seven map
        // directly to slots 0 to 6.
        return instance.getOrCreateTag().getBoolean("HideGodlyBody") ? 6 : 7;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around the displayed indices, not the slots: with seven modes max is 6, so forward
        // from 6 gives 0 and reverse from 0 gives 6.
        int max = getModes(instance) - 1;
        if (reverse) return mode == 0 ? max : mode - 1;
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The key uses the resolved slot, so each mode keeps its name when Godly Body is hidden.
        return Component.translatable(
            "trnightmare.skill.mode.akashic_records." + resolveMode(instance, mode));
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses do nothing unless the entity is a server player.
        if (!(entity instanceof ServerPlayer player)) return;
        int m = resolveMode(instance, mode);

        if (m == MODE_SKILL_CREATION) {
            List<ResourceLocation> list =
                AkashicRecordsHelper.buildCreationMenu(player, instance);
            // An empty record list gives an action-bar message instead of an empty menu.
            if (list.isEmpty()) {
                player.displayClientMessage(
                    Component.translatable("trnightmare.akashic.skill_creation.empty"), true);
                return;
            }
            // The menu always opens with mode 0, which is written into its open buffer.
            openSkillCreationMenu(instance, player, 0, list);
            return;
        }

        // Pressing only hints at holding; the recording itself happens in onHeld.
        if (m == MODE_INFO_UNDERSTANDING) {
            player.displayClientMessage(
                Component.translatable("trnightmare.akashic.info_understanding.hold_hint")
                    .withStyle(ChatFormatting.GRAY),
                true);
            return;
        }

        if (m == MODE_STAR_KING) {
            if (player.isShiftKeyDown()) {
                if (AkashicRecordsHelper.dismissStarKingVessel(player)) {
                    // Clearing the cooldown after a dismissal lets the player spawn a new vessel
                    // at once.
                    instance.setCoolDown(0, m);
                } else {
                    player.displayClientMessage(
                        Component.translatable("trnightmare.akashic.star_king.none")
                            .withStyle(ChatFormatting.GRAY),
                        true);
                }
                return;
            }
            // While this slot is on cooldown a normal press does nothing: no spawn, cooldown or
            // mastery.
            if (instance.onCoolDown(m)) return;
            AkashicRecordsHelper.spawnStarKingVessel(player, instance);
            instance.setCoolDown(cfg().starKingCooldownSeconds, m);
            instance.addMasteryPoint(player);
            return;
        }

        if (m == MODE_GODLY_BODY) {
            // The cooldown is set only when the evolution succeeds, so a failed attempt can be
            // retried at once.
            if (AkashicRecordsHelper.evolveGodMan(player, instance)) {
                instance.setCoolDown(3600, m);
            }
            return;
        }

        if (m == MODE_SKILL_EVOLUTION) {
            List<ResourceLocation> list = SkillMenuHelper.listEvolutionMenu(player, instance);
            if (list.isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("trnightmare.skill.evolution.empty")
                                .withStyle(ChatFormatting.RED),
                        true);
                return;
            }
            // Mastery is awarded only when there is an evolution list to open.
            SkillMenuHelper.openMenu(instance, player, 4, list);
            instance.addMasteryPoint(player);
            return;
        }

        if (m == MODE_MATERIAL_CREATION) {
            // The soft threshold goes both to the server-side container and into the open buffer,
            // so both sides build it with the same value.
            player.openMenu(
                new SimpleMenuProvider((windowId, playerInventory, menuPlayer) ->
                    new TransmutationContainer(windowId, playerInventory,
                        cfg().materialCreationSoftThreshold),
                    Component.translatable("container.trnightmare.material_creation")),
                (Consumer<RegistryFriendlyByteBuf>) buf ->
                    TransmutationContainer.writeOpenBuffer(buf,
                        cfg().materialCreationSoftThreshold));
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** Builds and opens the skill creation menu for the given record list. */
    public void openSkillCreationMenu(ManasSkillInstance instance, ServerPlayer player,
                                      int mode, List<ResourceLocation> list) {
        // Syncs the created queue first so that the active created IDs listed next match the
        // learned skills.
        AkashicRecordsHelper.syncCreatedQueueFromLearned(player, instance);
        List<ResourceLocation> activeCreatedIds =
            AkashicRecordsHelper.listActiveCreatedIds(player, instance);
        // The buffer carries skill ID, mode, record list and active IDs in that order; the client
        // side must read them back in the same order.
        MenuRegistry.openExtendedMenu(player,
            new SimpleMenuProvider(
                (windowId, playerInventory, menuPlayer) -> new AkashicRecordsCreationMenu(
                    windowId, instance.getSkill(), mode, list, activeCreatedIds),
                Component.translatable("trnightmare.skill.akashic_records.creation_title")),
            buf -> {
                buf.writeResourceLocation(SkillAPI.getSkillRegistry().getId(instance.getSkill()));
                buf.writeInt(mode);
                buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
                buf.writeCollection(activeCreatedIds, FriendlyByteBuf::writeResourceLocation);
            });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(),
            SoundSource.PLAYERS, 0.75F, 1.0F);
    }

    // ── Passive / charge modes ──────────────────────────────────────────────

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Every branch returns true, so holding is never ended from here.
        int m = resolveMode(instance, mode);
        if (m == MODE_INFO_UNDERSTANDING) {
            if (entity instanceof ServerPlayer player) {
                // With heldTicks 0, 20, 40 and so on, a record attempt is made; the ticks in
                // between only keep the hold going.
                if (heldTicks % 20 != 0) return true; // one record attempt per second
                LivingEntity target = DesignerHelper.copyTarget(entity);
                // With no target the hold continues and no mastery is given.
                if (target == null) return true;
                AkashicRecordsHelper.recordFromTarget(player, instance, target);
                instance.addMasteryPoint(entity);
            }
            return true;
        }
        if (m == MODE_REACTOR) {
            // The held tick count goes to the reactor, which uses it for its own timing.
            AkashicRecordsHelper.tickReactor(instance, entity, heldTicks);
            return true;
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity,
                                 @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Effects are only filtered while the helper reports magicule poison blocking for this
        // entity.
        if (!AkashicRecordsHelper.blocksMagiculePoison(entity)) return true;
        Holder<MobEffect> eff = effect.get().getEffect();
        // Returning false rejects Magicule Poison and Insanity; any other effect is let through.
        if (eff.equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))
            || eff.equals(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY))) {
            return false;
        }
        return true;
    }

    // ── IAbilityCreator — Skill Creation

    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // Cooldown in seconds, read from this skill's config.
        return cfg().skillCreationCooldownSeconds;
    }

    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1; // no expiration
    }

    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        // No mastery from creation itself; it comes from holding a temporary skill created by Akashic Records (see tickCreationMastery).
    }

    private void tickCreationMastery(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on server players only, once every 40 ticks of the player's own tick count.
        if (!(entity instanceof ServerPlayer player) || player.tickCount % 40 != 0) return;
        // Counts only temporary skills that the helper marks as created by Akashic Records.
        boolean hasCreatedTempSkill = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
            .anyMatch(skill -> skill.isTemporarySkill()
                && AkashicRecordsHelper.isAkashicCreated(skill));
        if (!hasCreatedTempSkill) return;
        // Points are the default increment times the Creator multiplier, e.g. an increment of 1
        // with multiplier 2 gives 2 points every 40 ticks.
        addMasteryPoint(instance, player,
            getDefaultMasteryIncrement(instance, player, 0)
                * creatorCfg().masteryGainMultiplier);
    }

    public void onCreateAbility(ManasSkillInstance creator, Player player, ManasSkillInstance created) {
        // Only on the server is the created skill recorded and tagged with the Akashic creator ID
        // and NoMagiculeCost; markDirty makes those tags sync.
        if (player instanceof ServerPlayer sp) {
            AkashicRecordsHelper.onCreatedSkill(sp, creator, created.getSkill());
            created.getOrCreateTag().putString("Creator", AkashicRecordsHelper.AKASHIC_SKILL_ID.toString());
            created.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            created.markDirty();
        }

        // Only a created Anti-Skill gets the extra mastery step below.
        if (!created.getSkill().equals(UniqueSkills.ANTI_SKILL.get())) return;

        // A created Anti-Skill starts fully mastered once Akashic Records or Astral Light is mastered.
        if (creator.isMastered(player) || SkillUtils.isSkillMastered(player, UltimateSkills.ASTRAL_LIGHT.get())) {
            // Adding the full max mastery as points makes the new Anti-Skill mastered at once.
            UniqueSkills.ANTI_SKILL.get().addMasteryPoint(created, player, created.getMaxMastery());
        }
    }

    public boolean allowToCreateDuplicateAbility(ManasSkillInstance creator, Player player, ManasSkill created) {
        // Only server players may create duplicates, since the active count needs a server player.
        if (!(player instanceof ServerPlayer sp)) return false;
        // A duplicate is allowed while the active count is below the cap, e.g. with a cap of 3 a
        // count of 2 passes and 3 is refused.
        return AkashicRecordsHelper.countActiveCreated(sp, creator) < cfg().maxActiveCreatedSkills;
    }
}
