/*
 * Static helpers for the Azathoth skill keep all of their state in the skill instance's NBT tag
 * under the key constants below, so separate calls for one instance share state only through those
 * keys. They derive the EP requirement and MP acquisition cost from how many True Dragon ultimates
 * the player owns. They track absorbed and nucleated dragons and a shared scroll index, and they
 * drive the spatial storage, the soul gluttony mist, passive and held nihility, and the Imaginary
 * Blade on-hit effect. Darkest Void needs its calls in order: onDarkestVoidPressed arms it,
 * tickDarkestVoid runs every held tick to keep a hole in front of the eyes or grow a charging
 * projectile, and finishDarkestVoidRelease launches or discards the result and starts the
 * cooldown.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.ability.skill.extra.SpacetimeDominationSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.compat.SpacetimeManipulationCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.entity.beam.BeelzebuthBlackHoleEntity;
import com.github.ixrotro.trnightmare.entity.beam.DarkestVoidBlackHoleEntity;
import com.github.ixrotro.trnightmare.entity.beam.DarkestVoidProjectileEntity;
import com.github.ixrotro.trnightmare.feature.dragon.DragonType;
import com.github.ixrotro.trnightmare.feature.dragon.InnerWorldDragonData;
import com.github.ixrotro.trnightmare.feature.dragon.TrueDragonHelper;
import com.github.ixrotro.trnightmare.registry.NightmareTools;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraItemTags;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.entity.MiscEntityTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * There is only a private constructor and static members, so each method works purely on the
 * instance, entity and level passed in and on the tag keys declared here.
 */
public final class AzathothHelper {
    public static final ResourceLocation SKILL_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth");
    /**
     * hasNamedRaphael(instance, player) is true whenever this key is present, whatever string it
     * holds; persistRaphaelName writes it and nothing here removes it.
     */
    public static final String TAG_RAPHAEL_NAMED = "RaphaelName";
    /**
     * A single integer index. scrolledDragon wraps it with floorMod over whichever pool it is
     * given, so the same stored value selects from both the release list and the nucleation list.
     */
    public static final String TAG_DRAGON_SCROLL = "azathoth_dragon_scroll";
    public static final String TAG_DRAGON_CHANNEL_MODE = "azathoth_dragon_channel_mode";
    /**
     * Joined with DragonType.id() to form one boolean key per dragon; a key that is missing reads
     * as false.
     */
    public static final String TAG_ABSORBED_PREFIX = "azathoth_absorbed_";
    /**
     * Also joined with DragonType.id(). grantNucleationCore sets it once a core item is handed
     * out, and nucleationCandidates then skips that dragon for good.
     */
    public static final String TAG_NUCLEATION_PREFIX = "azathoth_nucleation_";
    /**
     * UUID of the currently held Darkest Void black hole. The key is removed when the hole is
     * discarded, thrown or found stale.
     */
    public static final String TAG_DARKNESS_ID = "azathoth_darkness_uuid";
    /**
     * Float size, clamped to DARKNESS_MIN..DARKNESS_MAX on every read, with 6.0 as the default
     * when the key is missing.
     */
    public static final String TAG_DARKNESS_SIZE = "azathoth_darkness_size";
    /**
     * Set while a shift-held charge projectile is growing, as opposed to a held hole.
     */
    public static final String TAG_DARKNESS_CHARGE = "azathoth_darkness_charging";
    /**
     * Set on press and cleared on release or launch. tickDarkestVoid does nothing while it is
     * false.
     */
    public static final String TAG_DARKNESS_ARMED = "azathoth_darkness_armed";
    /**
     * Stops a second launch within one channel. It is reset to false only in onDarkestVoidPressed.
     */
    public static final String TAG_DARKNESS_LAUNCHED = "azathoth_darkness_launched";

    /**
     * Holds the level-local integer entity id, not a UUID. Because getInt returns 0 for a missing
     * key, 0 is treated as "no projectile".
     */
    public static final String TAG_DARKNESS_PROJECTILE_ID = "azathoth_darkness_projectile_id";
    public static final String TAG_PENDING_DRAGON = "azathoth_pending_dragon";
    public static final String TAG_DRAGON_DATA = "azathoth_dragon_release_data";
    /**
     * Stored in the owner's persistent data rather than in the skill tag, so it blocks a nested
     * Imaginary Blade proc for the same entity while one is in progress.
     */
    private static final String TAG_IMAGINARY_BLADE_PROC = "azathoth_imaginary_blade_proc";

    public static final int IMAGINARY_SPACE_PAGES = 66;
    public static final int SPATIAL_SLOTS_PER_PAGE = 27;
    /**
     * 66 pages times 27 slots gives 1782 slots in the container built by buildStorage.
     */
    public static final int IMAGINARY_SPACE_SLOT_COUNT = IMAGINARY_SPACE_PAGES * SPATIAL_SLOTS_PER_PAGE;
    public static final int SPATIAL_STORAGE_MAX_STACK = 999;
    public static final int AZATHOTH_DRAGON_HOLD_TICKS = 40;
    private static final float DARKNESS_MIN = 1.0f;
    private static final float DARKNESS_MAX = 12.0f;
    /**
     * Held-hole distance from the eyes is DARKNESS_BASE_FORWARD plus DARKNESS_FORWARD_PER_SIZE for
     * each unit above DARKNESS_MIN. Size 6 gives 10 + 5 × 0.75 = 13.75 blocks, and size 12 gives
     * 18.25.
     */
    private static final float DARKNESS_BASE_FORWARD = 10.0f;
    private static final float DARKNESS_FORWARD_PER_SIZE = 0.75f;
    /**
     * 20 × 60 × 60 = 72000 ticks. applyDarkestVoidHoleStats reapplies it on every hold tick, so a
     * held hole does not run out while the channel lasts.
     */
    private static final int DARKNESS_HELD_LIFE = 20 * 60 * 60;
    /**
     * While shift-charging, size grows by 0.25 every 20 held ticks. Going from the default 6 to
     * the cap of 12 takes 24 steps, or 480 ticks.
     */
    private static final int DARKNESS_CHARGE_GROW_INTERVAL = 20;
    public static final String TAG_ACQUIRE_MP_COST = "azathoth_acquire_mp_cost";

    private AzathothHelper() {
    }

    /**
     * Skips dragon types whose ultimate skill lookup returns null. The count lies between 0 and
     * the number of DragonType values.
     */
    public static int countOwnedTrueDragonUltimates(Player player) {
        int count = 0;
        for (DragonType type : DragonType.values()) {
            ManasSkill ult = TrueDragonHelper.ultimateSkill(type);
            if (ult != null && SkillUtils.hasSkill(player, ult)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Owning any single True Dragon ultimate is enough to switch to epRequirement; with none,
     * epRequirementNoTrueDragon applies.
     */
    public static double epRequirement(Player player) {
        var az = cfg();
        return countOwnedTrueDragonUltimates(player) > 0 ? az.epRequirement : az.epRequirementNoTrueDragon;
    }

    /**
     * Each owned ultimate subtracts one discount, floored at 0. With a base of 1000 and a discount
     * of 200, three dragons give 400 and six give max(0, -200) = 0.
     */
    public static double mpAcquirementCost(Player player) {
        var az = cfg();
        int dragons = countOwnedTrueDragonUltimates(player);
        return Math.max(0, az.mpAcquirement - dragons * az.mpDiscountPerTrueDragon);
    }

    /**
     * Looked up from the ConfigRegistry on every call rather than cached, so each caller reads the
     * currently registered values.
     */
    public static NightmareUltSkillConfig.Azathoth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azathoth;
    }

    /**
     * Passes the Azathoth skill itself to RaphaelSkill's check for this player.
     */
    public static boolean hasNamedRaphael(Player player, ManasSkillInstance instance) {
        return RaphaelSkill.hasRaphaelName1(player, instance.getSkill());
    }

    /**
     * Checks the stored tag first, so a name persisted earlier still counts when no player is
     * available and null is passed.
     */
    public static boolean hasNamedRaphael(ManasSkillInstance instance, @Nullable Player player) {
        if (instance.getOrCreateTag().contains(TAG_RAPHAEL_NAMED)) {
            return true;
        }
        return player != null && hasNamedRaphael(player, instance);
    }

    /**
     * Writes the speaker name only while the player currently passes the check. If the check later
     * fails, the key is left in place.
     */
    public static void persistRaphaelName(ManasSkillInstance instance, Player player) {
        if (hasNamedRaphael(player, instance)) {
            instance.getOrCreateTag().putString(TAG_RAPHAEL_NAMED, RaphaelSkill.resolveRaphaelSpeakerName(player));
            instance.markDirty();
        }
    }

    /**
     * Sets only the absorbed flag for this dragon and flags the instance as changed. The player
     * argument is not read.
     */
    public static void markAbsorbed(ManasSkillInstance instance, DragonType type, Player player) {
        instance.getOrCreateTag().putBoolean(TAG_ABSORBED_PREFIX + type.id(), true);
        instance.markDirty();
    }

    /** Mode 0 — Imaginary Space. */
    public static int modeImaginarySpace() {
        return 0;
    }

    public static int modeSoulGluttony() {
        return 1;
    }

    public static int modeDarkestVoid() {
        return 2;
    }

    public static int modeBarrier() {
        return 3;
    }

    /**
     * None of these mode methods reads its instance or player arguments; each returns a fixed
     * index used for cooldown and preset lookups.
     */
    public static int modeNihilityGen(ManasSkillInstance instance, @Nullable Player player) {
        return 4;
    }

    public static int modeImaginaryBlade(ManasSkillInstance instance, @Nullable Player player) {
        return 5;
    }

    public static int modeTrueDragonRelease(ManasSkillInstance instance, @Nullable Player player) {
        return 6;
    }

    public static int modeTrueDragonNucleation(ManasSkillInstance instance, @Nullable Player player) {
        return 3;
    }

    /**
     * The mode index does not depend on the player, so null is passed when asking whether this
     * skill's blade mode sits in the entity's active preset.
     */
    public static boolean isImaginaryBladeInPreset(ManasSkillInstance instance, LivingEntity entity) {
        return TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(instance.getSkill(), modeImaginaryBlade(instance, null));
    }

    /**
     * The list follows DragonType.values() order, so a stored scroll index keeps pointing at the
     * same dragon as long as the set of absorbed flags is unchanged.
     */
    public static List<DragonType> scrollableDragons(ManasSkillInstance instance) {
        List<DragonType> list = new ArrayList<>();
        CompoundTag tag = instance.getOrCreateTag();
        for (DragonType type : DragonType.values()) {
            if (tag.getBoolean(TAG_ABSORBED_PREFIX + type.id())) {
                list.add(type);
            }
        }
        return list;
    }

    @Nullable
    public static DragonType scrolledDragon(ManasSkillInstance instance, LivingEntity entity) {
        // The entity argument is not used; the pool is only the absorbed dragons.
        return scrolledDragon(instance, scrollableDragons(instance));
    }

    @Nullable
    public static DragonType scrolledNucleationDragon(ManasSkillInstance instance, LivingEntity entity) {
        // The pool contains dragons that are not yet nucleated and are eligible for this entity,
        // so it shrinks as cores are granted.
        return scrolledDragon(instance, nucleationCandidates(instance, entity));
    }

    @Nullable
    public static DragonType scrolledDragon(ManasSkillInstance instance, List<DragonType> pool) {
        if (pool.isEmpty()) {
            return null;
        }
        int idx = instance.getOrCreateTag().getInt(TAG_DRAGON_SCROLL);
        return pool.get(Math.floorMod(idx, pool.size()));
    }

    /**
     * A dragon counts once even if it is both nucleated and absorbed.
     */
    public static List<DragonType> ownedDragons(ManasSkillInstance instance) {
        List<DragonType> list = new ArrayList<>();
        CompoundTag tag = instance.getOrCreateTag();
        for (DragonType type : DragonType.values()) {
            if (tag.getBoolean(TAG_NUCLEATION_PREFIX + type.id()) || tag.getBoolean(TAG_ABSORBED_PREFIX + type.id())) {
                list.add(type);
            }
        }
        return list;
    }

    /**
     * A non-player entity yields a null player, so only absorbed dragons can qualify then. Dragons
     * already nucleated are always excluded.
     */
    public static List<DragonType> nucleationCandidates(ManasSkillInstance instance, LivingEntity entity) {
        List<DragonType> out = new ArrayList<>();
        CompoundTag tag = instance.getOrCreateTag();
        Player player = entity instanceof Player p ? p : null;
        for (DragonType type : DragonType.values()) {
            if (tag.getBoolean(TAG_NUCLEATION_PREFIX + type.id())) continue;
            if (canCreateNucleationCore(player, instance, type)) {
                out.add(type);
            }
        }
        return out;
    }

    /** Absorbed dragons may always be nucleated; otherwise the player must own the dragon's ultimate skill. */
    private static boolean canCreateNucleationCore(@Nullable Player player, ManasSkillInstance instance, DragonType type) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_ABSORBED_PREFIX + type.id())) {
            return true;
        }
        if (player == null) {
            return false;
        }
        ManasSkill ultimate = TrueDragonHelper.ultimateSkill(type);
        return ultimate != null && SkillUtils.hasSkill(player, ultimate);
    }

    /** Grants Spacetime Manipulation if missing, then tries Spacetime Domination. */
    public static void grantSpacetimePackage(LivingEntity entity) {
        // Learns Spacetime Manipulation only when it is registered and not already present.
        // Domination is attempted whether or not manipulation was just learned.
        ManasSkill manip = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_MANIPULATION_ID);
        if (manip != null && SkillAPI.getSkillsFrom(entity).getSkill(manip).isEmpty()) {
            SkillHelper.learnSkill(entity, manip);
        }
        tryGrantDomination(entity);
    }

    /** Grants Spacetime Domination when its learn requirements are met. */
    public static void tryGrantDomination(LivingEntity entity) {
        if (!SpacetimeDominationSkill.meetsDominationLearnRequirements(entity)) {
            return;
        }
        // The requirement check runs before the registry lookup, and the skill is learned only
        // when registered and not already owned.
        ManasSkill dom = SkillAPI.getSkillRegistry().get(SpacetimeManipulationCompat.SPACETIME_DOMINATION_ID);
        if (dom != null && SkillAPI.getSkillsFrom(entity).getSkill(dom).isEmpty()) {
            SkillHelper.learnSkill(entity, dom);
        }
    }

    /** Strips the dragon's Inner World mental image and forgets its ultimate skill. */
    public static void stripInnerWorldDragon(Player player, DragonType type) {
        // Nothing happens when the player has no Inner World instance. Otherwise the mental image
        // is cleared first and the dragon's ultimate skill is forgotten afterwards.
        InnerWorldDragonData.innerWorld(player).ifPresent(inst -> {
            InnerWorldDragonData.setMentalImage(inst, type, false);
            SkillAPI.getSkillsFrom(player).forgetSkill(TrueDragonHelper.ultimateSkill(type));
        });
    }

    /** Consumes a True Dragon ultimate skill and marks the dragon as absorbed. */
    public static boolean sacrificeDragon(Player player, ManasSkillInstance azathoth, DragonType type) {
        // Checks run in order: ownership of the ultimate, not already absorbed, then enough
        // magicule. Each failure sends a red message and returns false before anything is drained
        // or removed.
        ManasSkill ultimate = TrueDragonHelper.ultimateSkill(type);
        if (ultimate == null || !SkillUtils.hasSkill(player, ultimate)) {
            player.sendSystemMessage(Component.translatable("trnightmare.azathoth.nucleation.missing_dragon", type.displayName())
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        CompoundTag tag = azathoth.getOrCreateTag();
        if (tag.getBoolean(TAG_ABSORBED_PREFIX + type.id())) {
            player.sendSystemMessage(Component.translatable("trnightmare.azathoth.nucleation.already_absorbed", type.displayName())
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The comparison is against the current magicule pool held in the existence storage.
        if (TensuraStorages.getExistenceFrom(player).getMagicule() < cfg().nucleationSacrificeMp) {
            player.sendSystemMessage(Component.translatable("tensura.skill.lack_magicule").withStyle(ChatFormatting.RED));
            return false;
        }
        // Magicule is drained only after every check passes, and before the dragon is stripped and
        // flagged, so a successful sacrifice always costs exactly nucleationSacrificeMp.
        EnergyHelper.drainEnergy(player, null, cfg().nucleationSacrificeMp, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        stripInnerWorldDragon(player, type);
        markAbsorbed(azathoth, type, player);
        player.sendSystemMessage(Component.translatable("trnightmare.azathoth.nucleation.sacrifice", type.displayName()));
        return true;
    }

    public static boolean isRaphaelNihilitySupplyActive(Player player) {
        // With no Raphael instance found, the supply counts as active. Otherwise it follows that
        // instance's toggle state.
        return RaphaelSkill.getAnyRaphaelInstance(player).map(inst -> inst.isToggled()).orElse(true);
    }

    /**
     * All four guards must pass: a named Raphael, an active supply, a mastered instance, and a
     * player tickCount divisible by 20. That adds nihilityPassivePerSecond once per second.
     */
    public static void tickPassiveNihility(ManasSkillInstance instance, Player player) {
        if (!hasNamedRaphael(instance, player)) {
            return;
        }
        if (!isRaphaelNihilitySupplyActive(player)) {
            return;
        }
        if (!instance.isMastered(player)) {
            return;
        }
        if (player.tickCount % 20 != 0) {
            return;
        }
        NihilityHelper.add(cfg().nihilityPassivePerSecond, player);
    }

    public static void handleImaginarySpacePress(ServerPlayer player, ManasSkillInstance instance, int mode) {
        // Inside the Imaginary Space dimension, shift exits. Without shift, a living target within
        // 8 blocks of the view ray is ejected; failing that, a captive is released if possible;
        // failing that, storage opens.
        if (NightmareDimensions.isImaginarySpace(player.level())) {
            if (player.isShiftKeyDown()) {
                ImaginarySpaceSessionHelper.exit(player, instance, true);
            } else {
                LivingEntity target = ImaginarySpaceSessionHelper.rayTarget(player, 8.0);
                if (target != null) {
                    ImaginarySpaceSessionHelper.ejectTarget(player, target, instance);
                } else if (!ImaginaryCaptiveHelper.tryReleaseCaptive(player, instance)) {
                    openSpatialStorage(player, instance);
                }
            }
            return;
        }

        // Outside the dimension with the active flag still set, shift exits the session instead of
        // entering a new one. The flag is read from the instance tag under this literal key.
        if (instance.getOrCreateTag().getBoolean("AzathothImaginaryActive")) {
            if (player.isShiftKeyDown()) {
                ImaginarySpaceSessionHelper.exit(player, instance, true);
            } else {
                openSpatialStorage(player, instance);
            }
            return;
        }

        // With neither condition met, shift starts a session. Without shift, storage opens in all
        // three states unless a ray target or captive was handled.
        if (player.isShiftKeyDown()) {
            ImaginarySpaceSessionHelper.enter(player, instance, true);
        } else {
            openSpatialStorage(player, instance);
        }
    }

    public static void openSpatialStorage(Player player, ManasSkillInstance instance) {
        // Does nothing when the skill does not implement ISpatialStorage.
        if (instance.getSkill() instanceof ISpatialStorage storage) {
            storage.openSpatialStorage(player, instance);
        }
    }

    @NotNull
    public static SpatialStorageContainer buildStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // The newer "SpatialStorage" list is preferred and "AzathothSpatialStorage" is read only
        // as a fallback; 10 is the NBT compound tag type. With neither key present the container
        // starts empty.
        SpatialStorageContainer container = new SpatialStorageContainer(IMAGINARY_SPACE_SLOT_COUNT, SPATIAL_STORAGE_MAX_STACK);
        if (instance.getOrCreateTag().contains("SpatialStorage")) {
            container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        } else if (instance.getOrCreateTag().contains("AzathothSpatialStorage")) {
            container.fromTag(instance.getOrCreateTag().getList("AzathothSpatialStorage", 10), provider);
        }
        return container;
    }

    public static void saveStorage(ManasSkillInstance instance, SpatialStorageContainer container, HolderLookup.Provider provider) {
        // Always writes under "SpatialStorage" and drops the other key, so after one save
        // buildStorage reads only the new key.
        instance.getOrCreateTag().put("SpatialStorage", container.createTag(provider));
        instance.getOrCreateTag().remove("AzathothSpatialStorage");
        instance.markDirty();
    }

    public static void resetSoulGluttonyMist(ManasSkillInstance instance) {
        instance.getOrCreateTag().putInt("Mist", 0);
        instance.markDirty();
    }

    /** Cycles the gluttony block mode none / blocks / fluid / all (matches Predator). */
    public static void cycleSoulGluttonyBlockMode(ManasSkillInstance instance, Player player) {
        CompoundTag tag = instance.getOrCreateTag();
        // A missing key counts as 1, so the first cycle yields 2. The cycle runs 1→2→3→4→1, and
        // any other stored value such as 0 resets to 1.
        int next = switch (tag.contains("blockMode") ? tag.getInt("blockMode") : 1) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            default -> 1;
        };
        tag.putInt("blockMode", next);
        // The same value is stored under both keys, so readers of either key see the current mode.
        tag.putInt("azathoth_block_mode", next);
        instance.markDirty();
        // The message follows the new value; 1 and any unexpected value show the "none" text. The
        // true argument below shows it as an overlay rather than in chat.
        Component message = switch (next) {
            case 2 -> Component.translatable("tensura.skill.predator.block_mode.blocks", player.getName());
            case 3 -> Component.translatable("tensura.skill.predator.block_mode.fluid", player.getName());
            case 4 -> Component.translatable("tensura.skill.predator.block_mode.all", player.getName());
            default -> Component.translatable("tensura.skill.predator.block_mode.none", player.getName());
        };
        player.displayClientMessage(message.copy().withStyle(Style.EMPTY.withColor(ChatFormatting.DARK_AQUA)), true);
    }

    /** Holds the Predator gluttony mist with a scrollable radial range. */
    public static boolean tickSoulGluttony(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns false to stop the channel while the mode is on cooldown or shift is held.
        // Otherwise it spawns a mist on every call and returns true.
        if (instance.onCoolDown(mode)) {
            return false;
        }
        // No channeling while shift is held.
        if (entity.isShiftKeyDown()) {
            return false;
        }

        CompoundTag tag = instance.getOrCreateTag();
        // Defaults are written only when missing, so a range or block mode set by scrolling or
        // cycling survives across channels.
        if (!tag.contains("blockMode")) {
            tag.putInt("blockMode", 1);
        }
        if (!tag.contains("range")) {
            tag.putDouble("range", cfg().soulGluttonyRange);
        }

        // Tick 0 never awards mastery. With a masteryHoldTick of 20, points come at held ticks 20,
        // 40, 60 and so on.
        if (heldTicks > 0 && heldTicks % TensuraSkill.BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }

        // The pair is built as zero and then the configured per-tick MP amount, and it is handed
        // to the Predator mist spawner as its cost.
        var cost = Pair.of(0d, cfg().soulGluttonyMpPerTick);
        PredatorMistProjectile mist = PredatorMistProjectile.spawnPredationMist(
                MiscEntityTypes.GLUTTONY_MIST.get(),
                entity, instance, mode, cfg().soulGluttonyDamage, cost,
                (float) tag.getDouble("range"),
                tag.getInt("blockMode"),
                true
        );
        // The mist is marked and aimed only on the server and only when spawning returned an
        // entity.
        if (mist != null && !entity.level().isClientSide()) {
            AzathothSoulGluttonyHelper.markAzathothSoulGluttony(mist);
            mist.updateAngle(entity);
        }
        // Plays at held ticks 0, 3, 6 and so on, with pitch randomised between 0.8 and 1.2.
        if (heldTicks % 3 == 0) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.PREDATION.get(), SoundSource.PLAYERS, 1.0F,
                    0.8F + entity.getRandom().nextFloat() * 0.4F);
        }
        return true;
    }

    /** Predator-style radial range scroll while channeling gluttony. */
    public static void scrollSoulGluttonyRange(ManasSkillInstance instance, LivingEntity entity, double delta) {
        // The new range is current + 2 × delta, clamped to 1..28. At 10 with delta 1 it becomes
        // 12; at 27 with delta 1 it caps at 28.
        CompoundTag tag = instance.getOrCreateTag();
        double current = tag.contains("range") ? tag.getDouble("range") : cfg().soulGluttonyRange;
        double newRange = Math.max(1, Math.min(28, current + delta * 2));
        // When the stored range already equals the result, for example when scrolling further at
        // the cap, nothing is written and no message is shown. A missing key always gets written.
        if (tag.contains("range") && tag.getDouble("range") == newRange) {
            return;
        }
        tag.putDouble("range", newRange);
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.predator.range",
                    String.format("%.1f", newRange)).withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }

    /**
     * Arms Darkest Void. With shift a charging projectile is started; otherwise a held hole is spawned in front of the eyes.
     */
    public static void onDarkestVoidPressed(ManasSkillInstance instance, LivingEntity entity) {
        int mode = modeDarkestVoid();
        // On cooldown the press is ignored and nothing is armed, so tickDarkestVoid then returns
        // early.
        if (instance.onCoolDown(mode)) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_DARKNESS_SIZE)) {
            tag.putFloat(TAG_DARKNESS_SIZE, 6.0f);
        }
        // Clearing launched here is what allows finishDarkestVoidRelease or
        // launchDarkestVoidProjectile to fire again in this new channel.
        tag.putBoolean(TAG_DARKNESS_LAUNCHED, false);
        tag.putBoolean(TAG_DARKNESS_ARMED, true);
        instance.markDirty();

        if (entity.isShiftKeyDown()) {
            tag.putBoolean(TAG_DARKNESS_CHARGE, true);
            beginDarkestVoidCharge(instance, entity, getDarkestVoidSize(tag));
            return;
        }

        // discardDarkestVoidHeldHole removes the stored hole id, so getOrCreateHole then always
        // spawns a fresh hole at the current size instead of reusing an old one.
        tag.putBoolean(TAG_DARKNESS_CHARGE, false);
        discardDarkestVoidCharge(entity, tag);
        discardDarkestVoidHeldHole(instance, entity);
        getOrCreateHole(instance, entity, getDarkestVoidSize(tag));
    }

    /** @return false when the skill should cancel the channel. */
    public static boolean tickDarkestVoid(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // An unarmed state, such as after a cooldown-blocked press, returns true and keeps the
        // channel without doing anything.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean(TAG_DARKNESS_ARMED)) {
            return true;
        }

        boolean shift = entity.isShiftKeyDown();
        boolean charging = tag.getBoolean(TAG_DARKNESS_CHARGE);
        float size = getDarkestVoidSize(tag);

        if (charging && shift) {
            // Growth happens every DARKNESS_CHARGE_GROW_INTERVAL held ticks, not at tick 0. Size 6
            // becomes 6.25 at tick 20 and 6.5 at tick 40.
            if (heldTicks > 0 && heldTicks % DARKNESS_CHARGE_GROW_INTERVAL == 0) {
                tag.putFloat(TAG_DARKNESS_SIZE, clampDarkestVoidSize(size + 0.25f));
                size = tag.getFloat(TAG_DARKNESS_SIZE);
            }
            DarkestVoidProjectileEntity charge = getDarkestVoidChargeProjectile(entity, tag);
            // A lost charge entity is recreated. On a client level none can be found or created,
            // so the second null check ends the channel there.
            if (charge == null) {
                beginDarkestVoidCharge(instance, entity, size);
                charge = getDarkestVoidChargeProjectile(entity, tag);
            }
            if (charge == null) {
                return false;
            }
            charge.syncCharge(entity, size);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.skill.power_scale",
                        String.format("%.1f", size)).withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            instance.markDirty();
            return true;
        }

        // Releasing shift mid-charge removes the charging projectile. The code then falls through
        // to the hold branch below and spawns a held hole at the grown size.
        if (charging) {
            tag.putBoolean(TAG_DARKNESS_CHARGE, false);
            discardDarkestVoidCharge(entity, tag);
            instance.markDirty();
        }

        // Pressing shift while holding a hole switches to charging: the hole is removed before the
        // projectile is started, so the two never coexist.
        if (shift) {
            tag.putBoolean(TAG_DARKNESS_CHARGE, true);
            discardDarkestVoidHeldHole(instance, entity);
            beginDarkestVoidCharge(instance, entity, size);
            instance.markDirty();
            return true;
        }

        // Null means a client level, where no hole can be found or made, and the channel is
        // cancelled.
        DarkestVoidBlackHoleEntity hole = getOrCreateHole(instance, entity, size);
        if (hole == null) {
            return false;
        }
        // Stats, age and position are refreshed on every tick, so the hole follows the owner's
        // view and never ages out while held.
        applyDarkestVoidHoleStats(hole, instance, size);
        hole.setAge(0);
        hole.setPos(computeDarkestVoidPosition(entity, size));
        instance.markDirty();
        return true;
    }

    public static void scrollDarkestVoidSize(ManasSkillInstance instance, LivingEntity entity, double delta) {
        CompoundTag tag = instance.getOrCreateTag();
        // Adds the raw scroll delta and clamps the result to 1..12.
        float newSize = clampDarkestVoidSize(getDarkestVoidSize(tag) + (float) delta);
        // Compares against the raw stored float. A missing key reads as 0, which never equals a
        // clamped size, so the first scroll always writes.
        if (tag.getFloat(TAG_DARKNESS_SIZE) == newSize) {
            return;
        }
        tag.putFloat(TAG_DARKNESS_SIZE, newSize);
        instance.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("tensura.skill.range",
                    String.format("%.1f", newSize)).withStyle(ChatFormatting.DARK_AQUA), true);
        }
    }

    /** Clears held hole(s) and any charging sphere; also removes the stale UUID tag. */
    public static void discardDarkestVoidHole(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        discardDarkestVoidCharge(owner, tag);
        discardDarkestVoidHeldHole(instance, owner);
    }

    private static void discardDarkestVoidHeldHole(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        // On the server the entity named by the stored UUID is discarded, then every other live,
        // unthrown hole owned by this entity within 128 blocks is swept. On a client only the tag
        // key is cleared.
        if (owner.level() instanceof ServerLevel sl) {
            UUID keepId = tag.hasUUID(TAG_DARKNESS_ID) ? tag.getUUID(TAG_DARKNESS_ID) : null;
            if (keepId != null) {
                Entity existing = sl.getEntity(keepId);
                if (existing != null) {
                    existing.discard();
                }
            }
            discardOrphanHeldHoles(sl, owner, null);
        }
        tag.remove(TAG_DARKNESS_ID);
        instance.markDirty();
    }

    private static void discardDarkestVoidCharge(LivingEntity owner, CompoundTag tag) {
        if (owner.level() instanceof ServerLevel sl) {
            discardDarkestVoidCharge(sl, tag);
        }
    }

    private static void discardDarkestVoidCharge(ServerLevel level, CompoundTag tag) {
        // The tag key is removed whether or not the entity was still present, so a stale id never
        // lingers after this call.
        int projectileId = tag.getInt(TAG_DARKNESS_PROJECTILE_ID);
        if (projectileId != 0) {
            Entity existing = level.getEntity(projectileId);
            if (existing != null) {
                existing.discard();
            }
        }
        tag.remove(TAG_DARKNESS_PROJECTILE_ID);
    }

    private static float getDarkestVoidSize(CompoundTag tag) {
        // Stored values outside 1..12 are clamped on read as well, so every caller sees a size in
        // range.
        float size = tag.contains(TAG_DARKNESS_SIZE) ? tag.getFloat(TAG_DARKNESS_SIZE) : 6.0f;
        return clampDarkestVoidSize(size);
    }

    private static float clampDarkestVoidSize(float size) {
        return Math.max(DARKNESS_MIN, Math.min(DARKNESS_MAX, size));
    }

    private static void applyDarkestVoidHoleStats(DarkestVoidBlackHoleEntity hole, ManasSkillInstance instance, float size) {
        // Pull, damage and soul scaling come from BeelzebuthBlackHoleEntity's shared CONFIG rather
        // than from the Azathoth config. Block consumption is always enabled.
        var cfg = BeelzebuthBlackHoleEntity.CONFIG;
        hole.configureSize(size);
        hole.setPullStrength(cfg.darknessPullStrength);
        hole.setDamage(cfg.darknessDamage, cfg.darknessSpiritualDamage);
        hole.setSoulScaling(cfg.darknessMaxSoulDamage);
        hole.setBlockConsumptionEnabled(true);
        hole.setSkill(instance);
        hole.setLife(DARKNESS_HELD_LIFE);
    }

    private static Vec3 computeDarkestVoidPosition(LivingEntity owner, float size) {
        Vec3 look = owner.getLookAngle();
        // The worked examples are at DARKNESS_BASE_FORWARD; size 1 places the hole exactly 10
        // blocks ahead.
        double forward = DARKNESS_BASE_FORWARD + Math.max(0.0, size - DARKNESS_MIN) * DARKNESS_FORWARD_PER_SIZE;
        return owner.getEyePosition().add(look.scale(forward));
    }

    private static Vec3 computeChargeProjectilePosition(LivingEntity owner, float size) {
        Vec3 look = owner.getLookAngle();
        // For a bounding width of 0.6 and size 6 this is 0.3 + 2.1 = 2.4 blocks ahead of the eyes,
        // so the sphere sits just in front of the owner and moves out as it grows.
        double forward = owner.getBbWidth() * 0.5 + size * 0.35;
        return owner.getEyePosition().add(look.scale(forward));
    }

    private static void beginDarkestVoidCharge(ManasSkillInstance instance, LivingEntity entity, float size) {
        // Only the server spawns entities. On a client this returns without recording an id.
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The held hole is discarded first so a hole and a charge never exist at the same time.
        discardDarkestVoidHeldHole(instance, entity);
        DarkestVoidProjectileEntity existing = getDarkestVoidChargeProjectile(entity, tag);
        // A projectile that is still charging gets its size resynced instead of being duplicated.
        if (existing != null) {
            existing.syncCharge(entity, size);
            return;
        }
        DarkestVoidProjectileEntity charge = DarkestVoidProjectileEntity.createCharging(
                entity.level(), entity, instance, size, entity.getLookAngle());
        entity.level().addFreshEntity(charge);
        // The integer entity id is stored, so findDarkestVoidProjectile must look it up in the
        // same level.
        tag.putInt(TAG_DARKNESS_PROJECTILE_ID, charge.getId());
        instance.markDirty();
    }

    @Nullable
    private static DarkestVoidProjectileEntity getDarkestVoidChargeProjectile(LivingEntity owner, CompoundTag tag) {
        DarkestVoidProjectileEntity projectile = findDarkestVoidProjectile(owner, tag);
        // A projectile that is no longer charging, such as one already fired, is treated as
        // absent, even though its id may still be stored.
        return projectile != null && projectile.isCharging() ? projectile : null;
    }

    @Nullable
    private static DarkestVoidProjectileEntity findDarkestVoidProjectile(LivingEntity owner, CompoundTag tag) {
        // Clients always get null. A stored id whose entity is gone or has another type is cleared
        // here as a side effect.
        if (!(owner.level() instanceof ServerLevel sl)) {
            return null;
        }
        int id = tag.getInt(TAG_DARKNESS_PROJECTILE_ID);
        if (id == 0) {
            return null;
        }
        Entity entity = sl.getEntity(id);
        if (entity instanceof DarkestVoidProjectileEntity projectile) {
            return projectile;
        }
        tag.remove(TAG_DARKNESS_PROJECTILE_ID);
        return null;
    }

    /** @return true if the dragon was summoned instantly. */
    public static boolean tryInstantDragonRelease(ServerPlayer player, ManasSkillInstance instance, DragonType type) {
        // Only absorbed dragons can be released instantly; a null type or an unabsorbed one
        // returns false without summoning.
        if (type == null || !scrollableDragons(instance).contains(type)) {
            return false;
        }
        return TrueDragonHelper.tryInstantHumanSummon(player, instance, type);
    }

    public static void showDragonScrollSelection(LivingEntity entity, @Nullable DragonType type, boolean nucleation) {
        // Only players receive the selection overlay, and a null dragon, such as from an empty
        // pool, shows nothing.
        if (!(entity instanceof Player player) || type == null) {
            return;
        }
        player.displayClientMessage(Component.translatable(
                nucleation ? "trnightmare.azathoth.nucleation.select" : "trnightmare.azathoth.release.select",
                type.displayName()
        ).withStyle(ChatFormatting.DARK_AQUA), true);
    }

    /** Grants every currently unlocked nucleation core. */
    public static void grantAllPendingNucleationCores(ServerPlayer player, ManasSkillInstance instance) {
        // The candidate list is copied before looping. grantNucleationCore re-checks candidacy for
        // each type, so the order of grants doesn't change which cores are given.
        List<DragonType> pending = new ArrayList<>(nucleationCandidates(instance, player));
        if (pending.isEmpty()) {
            player.displayClientMessage(Component.translatable("trnightmare.azathoth.nucleation.none_pending")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        for (DragonType type : pending) {
            grantNucleationCore(player, instance, type);
        }
    }

    /** @param type exact nucleation core to create; null does nothing. */
    public static void grantNucleationCore(ServerPlayer player, ManasSkillInstance instance, @Nullable DragonType type) {
        // Three guards return silently: a null type, a dragon already nucleated, and a dragon not
        // currently a candidate.
        if (type == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(TAG_NUCLEATION_PREFIX + type.id())) {
            return;
        }
        if (!nucleationCandidates(instance, player).contains(type)) {
            return;
        }
        // Only these four types map to a core item. Any other type yields an empty stack and
        // returns before the nucleated flag is set, so it stays a candidate.
        ItemStack core = switch (type) {
            case VELDORA -> new ItemStack(NightmareTools.STORM_NUCLEATION_CORE.get());
            case VELGRYND -> new ItemStack(NightmareTools.SCORCH_NUCLEATION_CORE.get());
            case VELZARD -> new ItemStack(NightmareTools.FROST_NUCLEATION_CORE.get());
            case VELGAIA -> new ItemStack(NightmareTools.EARTH_NUCLEATION_CORE.get());
            default -> ItemStack.EMPTY;
        };
        if (core.isEmpty()) {
            return;
        }
        // When the inventory cannot take the core, it is dropped in the world at the player
        // instead.
        if (!player.getInventory().add(core)) {
            player.drop(core, false);
        }
        // The nucleated flag is set only after the item has been handed over or dropped.
        tag.putBoolean(TAG_NUCLEATION_PREFIX + type.id(), true);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable("trnightmare.azathoth.nucleation.created", type.displayName())
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    /** Launches the Darkest Void projectile, reusing the charging one if present. */
    public static void launchDarkestVoidProjectile(ManasSkillInstance instance, LivingEntity entity, float size) {
        // Uses no held hole, so if no tracked projectile exists a fresh one is spawned without
        // adopting anything.
        launchDarkestVoidProjectile(instance, entity, size, null);
    }

    private static void launchDarkestVoidProjectile(ManasSkillInstance instance, LivingEntity entity, float size, @Nullable DarkestVoidBlackHoleEntity held) {
        // A no-op on the client, leaving every flag untouched.
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A second launch in the same channel only discards the passed hole, so one press can fire
        // at most once.
        if (tag.getBoolean(TAG_DARKNESS_LAUNCHED)) {
            if (held != null) {
                held.discard();
            }
            return;
        }
        // The flags are set before spawning, so a re-entrant call during spawning hits the
        // launched guard above.
        tag.putBoolean(TAG_DARKNESS_LAUNCHED, true);
        tag.putBoolean(TAG_DARKNESS_ARMED, false);
        tag.putBoolean(TAG_DARKNESS_CHARGE, false);
        instance.markDirty();

        DarkestVoidProjectileEntity projectile = findDarkestVoidProjectile(entity, tag);
        // Any tracked projectile, charging or not, is reused: it is resized, fired along the
        // current look direction, and its id is forgotten.
        if (projectile != null) {
            if (held != null) {
                held.discard();
            }
            projectile.syncCharge(entity, size);
            projectile.fire(entity.getLookAngle());
            tag.remove(TAG_DARKNESS_PROJECTILE_ID);
            instance.markDirty();
            return;
        }

        // With nothing tracked, a new projectile is created facing the look direction, and it
        // takes over the held hole when one is given.
        DarkestVoidProjectileEntity launched = new DarkestVoidProjectileEntity(
                entity.level(), entity, instance, size, entity.getLookAngle());
        if (held != null) {
            launched.adoptHole(held);
        }
        entity.level().addFreshEntity(launched);
    }

    @Nullable
    private static DarkestVoidBlackHoleEntity takeHeldHole(ManasSkillInstance instance, LivingEntity owner) {
        CompoundTag tag = instance.getOrCreateTag();
        if (!(owner.level() instanceof ServerLevel sl) || !tag.hasUUID(TAG_DARKNESS_ID)) {
            return null;
        }
        // The hole must be a live, unthrown Darkest Void hole. Marking it thrown and removing its
        // UUID lets it survive discardDarkestVoidHeldHole and the orphan sweep, which both skip
        // thrown holes.
        if (sl.getEntity(tag.getUUID(TAG_DARKNESS_ID)) instanceof DarkestVoidBlackHoleEntity hole && hole.isAlive() && !hole.isThrown()) {
            hole.setThrown(true);
            tag.remove(TAG_DARKNESS_ID);
            instance.markDirty();
            return hole;
        }
        return null;
    }

    /** Ends the channel: a held hole or a shift-held charge is launched, a tap only discards; then the cooldown starts. */
    public static void finishDarkestVoidRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        // When not armed or already launched, the flags are cleared with no cooldown. The charge
        // is discarded only when nothing was launched, since a launched projectile must keep
        // flying.
        if (!tag.getBoolean(TAG_DARKNESS_ARMED) || tag.getBoolean(TAG_DARKNESS_LAUNCHED)) {
            tag.putBoolean(TAG_DARKNESS_CHARGE, false);
            tag.putBoolean(TAG_DARKNESS_ARMED, false);
            if (!tag.getBoolean(TAG_DARKNESS_LAUNCHED)) {
                discardDarkestVoidCharge(entity, tag);
            }
            instance.markDirty();
            return;
        }

        float size = getDarkestVoidSize(tag);
        boolean charging = tag.getBoolean(TAG_DARKNESS_CHARGE);
        // A hole is taken for launching only on a hold that is not charging and lasted more than
        // zero ticks. A zero-tick tap leaves it in place for the discard below to remove.
        DarkestVoidBlackHoleEntity held = (!charging && heldTicks > 0) ? takeHeldHole(instance, entity) : null;
        discardDarkestVoidHeldHole(instance, entity);

        // A charge fires only if shift is still held and the hold lasted beyond tick 0; otherwise
        // the charging sphere is removed.
        if (charging) {
            if (heldTicks > 0 && entity.isShiftKeyDown()) {
                launchDarkestVoidProjectile(instance, entity, size);
            } else {
                discardDarkestVoidCharge(entity, tag);
            }
        } else if (heldTicks > 0) {
            launchDarkestVoidProjectile(instance, entity, size, held);
        }

        tag.putBoolean(TAG_DARKNESS_CHARGE, false);
        tag.putBoolean(TAG_DARKNESS_ARMED, false);
        instance.markDirty();
        // The cooldown is set on every path past the early return, including a tap that launched
        // nothing.
        instance.setCoolDown(cfg().darkestVoidReleaseCooldown, modeDarkestVoid());
    }

    /** Launches a maximum-size Darkest Void projectile. */
    public static void spawnSoulNucleationBlackHole(Player player, ManasSkillInstance azathoth) {
        if (player.level().isClientSide()) {
            return;
        }
        // Always uses the cap of 12 and no held hole. It goes through the same launch path, so the
        // launched flag in the instance tag still applies.
        float size = DARKNESS_MAX;
        launchDarkestVoidProjectile(azathoth, player, size);
    }

    @Nullable
    private static DarkestVoidBlackHoleEntity getOrCreateHole(ManasSkillInstance instance, LivingEntity owner, float size) {
        // Clients get null. On the server an existing live, unthrown hole with the stored UUID is
        // reused as is, without resizing.
        if (!(owner.level() instanceof ServerLevel sl)) {
            return null;
        }
        CompoundTag tag = instance.getOrCreateTag();
        UUID keepId = tag.hasUUID(TAG_DARKNESS_ID) ? tag.getUUID(TAG_DARKNESS_ID) : null;
        if (keepId != null) {
            Entity existing = sl.getEntity(keepId);
            if (existing instanceof DarkestVoidBlackHoleEntity hole && hole.isAlive() && !hole.isThrown()) {
                return hole;
            }
            // A stale or thrown hole id is dropped, and orphaned holes owned by this entity are
            // swept before a new one is made, so at most one held hole stays near the owner.
            tag.remove(TAG_DARKNESS_ID);
            keepId = null;
        }
        discardOrphanHeldHoles(sl, owner, null);

        // The new hole is configured and positioned before it is added to the level, and its UUID
        // is stored so later ticks reuse it.
        DarkestVoidBlackHoleEntity created = new DarkestVoidBlackHoleEntity(owner.level(), owner, size);
        created.setOwner(owner);
        applyDarkestVoidHoleStats(created, instance, size);
        created.setPos(computeDarkestVoidPosition(owner, size));
        sl.addFreshEntity(created);
        tag.putUUID(TAG_DARKNESS_ID, created.getUUID());
        instance.markDirty();
        return created;
    }

    private static void discardOrphanHeldHoles(ServerLevel level, LivingEntity owner, @Nullable UUID keepId) {
        // Matches holes within 128 blocks of the owner's bounding box whose owner is this same
        // entity and that are alive and not thrown. With keepId null, every match is discarded.
        for (DarkestVoidBlackHoleEntity hole : level.getEntitiesOfClass(DarkestVoidBlackHoleEntity.class,
                owner.getBoundingBox().inflate(128), e -> e.getOwner() == owner && e.isAlive() && !e.isThrown())) {
            if (keepId != null && hole.getUUID().equals(keepId)) {
                continue;
            }
            hole.discard();
        }
    }

    /** Adds nihility each second held (more with named Raphael) and a mastery point each second. */
    public static boolean tickNihilityGeneration(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Cooldown cancels the channel. Otherwise work happens only at held ticks 0, 20, 40 and so
        // on, while other ticks simply keep the channel alive.
        int mode = modeNihilityGen(instance, entity instanceof Player p ? p : null);
        if (instance.onCoolDown(mode)) {
            return false;
        }
        if (heldTicks % 20 != 0) {
            return true;
        }
        Player player = entity instanceof Player p ? p : null;
        // A named Raphael, found either in the stored tag or through the player check, picks the
        // higher configured rate; non-player entities can qualify only through the stored tag.
        double perSecond = hasNamedRaphael(instance, player)
                ? cfg().nihilityGenNamedRaphaelPerSecond
                : cfg().nihilityGenPerSecond;
        NihilityHelper.add(perSecond, entity);
        instance.addMasteryPoint(entity);
        return true;
    }

    /** Applies Imaginary Blade void damage on a qualifying hit while the blade is in the active preset. */
    public static boolean imaginaryBladeHit(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source) {
        // Always returns true, so this handler never cancels the hit; it only adds its effect when
        // every guard passes.
        if (owner.level().isClientSide() || !isImaginaryBladeInPreset(instance, owner)) {
            return true;
        }
        if (!canImaginaryBladeProc(owner, target, source)) {
            return true;
        }
        CompoundTag procGuard = owner.getPersistentData();
        // A nested call for the same owner that arrives while damage is being dealt below sees
        // this flag and returns without a second proc.
        if (procGuard.getBoolean(TAG_IMAGINARY_BLADE_PROC)) {
            return true;
        }
        procGuard.putBoolean(TAG_IMAGINARY_BLADE_PROC, true);
        try {
            // The nihility cost depends on mastery. If tryConsume fails, no void damage is dealt.
            double cost = instance.isMastered(owner)
                    ? cfg().imaginaryBladeNihilityMastered
                    : cfg().imaginaryBladeNihility;
            if (!NihilityHelper.tryConsume(instance, cost, owner)) {
                return true;
            }
            // A successful pierce roll strips the target's defences before piercing damage;
            // otherwise plain void damage is used. Both use the same configured amount.
            boolean pierce = ImaginaryBladePierceHelper.rollPierce(owner);
            if (pierce) {
                ImaginaryBladePierceHelper.stripDefenses(target, owner);
                ImaginaryBladePierceHelper.hurtPiercing(target, owner, cfg().imaginaryBladeVoidDamage);
            } else {
                VoidDamageHelper.hurtWithVoid(target, owner, cfg().imaginaryBladeVoidDamage);
            }
            // Counts as a kill when the target is dead or at zero health right after the damage.
            // The acquisition hook runs before the target is banished.
            if (!target.isAlive() || target.getHealth() <= 0.0f) {
                AzathothExclusiveAcquisitionHelper.onKill(owner, target);
                ImaginaryBladeHelper.banishToImaginarySpace(owner, target);
            }
        } finally {
            // Cleared in finally so an exception during damage cannot leave the owner permanently
            // unable to proc.
            procGuard.remove(TAG_IMAGINARY_BLADE_PROC);
        }
        return true;
    }

    /** Physical hits by the owner only; no bow, crossbow or spell-cast weapon. */
    private static boolean canImaginaryBladeProc(LivingEntity owner, LivingEntity target, DamageSource source) {
        // Self-hits and dead targets are rejected. The damage's causing entity must be the owner,
        // and a direct entity, if there is one, must also be the owner, which rules out
        // projectiles.
        if (target == owner || !target.isAlive()) {
            return false;
        }
        if (source.getEntity() != owner) {
            return false;
        }
        Entity direct = source.getDirectEntity();
        if (direct != null && direct != owner) {
            return false;
        }
        if (!TensuraDamageHelper.isPhysicalAttack(source)) {
            return false;
        }
        // Void and soul-scatter damage are rejected, as is any damage carrying an ability instance
        // or counted as Tensura magic, so the blade's own damage and skill damage never trigger
        // it.
        if (VoidDamageHelper.isVoidDamage(source)
                || source.is(TensuraDamageTypes.SOUL_SCATTER)) {
            return false;
        }
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null) {
            return false;
        }
        if (TensuraDamageHelper.isTensuraMagic(source)) {
            return false;
        }
        // The main hand is checked, or the offhand when the main hand is empty. Both hands empty
        // counts as allowed.
        ItemStack hand = owner.getMainHandItem();
        if (hand.isEmpty()) {
            hand = owner.getOffhandItem();
        }
        return isAllowedImaginaryBladeHand(hand);
    }

    private static boolean isAllowedImaginaryBladeHand(ItemStack hand) {
        // An empty hand is allowed. Items tagged as spell-cast weapons, bows and crossbows are
        // refused, and any other item passes.
        if (hand.isEmpty()) {
            return true;
        }
        if (hand.is(TensuraItemTags.SPELL_CAST_WEAPONS)) {
            return false;
        }
        Item item = hand.getItem();
        return !(item instanceof BowItem) && !(item instanceof CrossbowItem);
    }

}
