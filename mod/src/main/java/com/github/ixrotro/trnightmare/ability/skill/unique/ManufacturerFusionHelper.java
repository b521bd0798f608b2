/*
 * Keeps named fusion profiles in a manufacturer skill instance's NBT and turns them into cost and
 * timing adjustments for magic casts. Each profile ties one owned Magic spell and mode to a
 * sub-skill learned on the holder skill. It also sets a damage tier, a cast-time reduction,
 * optional cooldown halving and an optional elemental addition. createProfile, updateProfile and
 * deleteProfile validate a draft, add or remove the holder's sub-skill, rewrite the whole profile
 * list, then mark dirty and sync. At cast time a spell instance's parent skill leads back to the
 * owner's manufacturer instance, whose profile named by the spell's active-profile tag supplies
 * the magicule, charge and cooldown changes.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.YaoyorozuSkill;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Fusion profile storage and trade-off math. Profiles are stored on the manufacturer
 * instance; each profile owns its own sub-mode on the holder skill.
 */
public final class ManufacturerFusionHelper {
    /**
     * TAG_PROFILES keys the profile list on the manufacturer instance's tag, and
     * TAG_ACTIVE_PROFILE keys the chosen profile id on a spell instance's tag. TAG_PROJECTILE_TINT
     * is written both to spell instances and to projectile persistent data.
     */
    public static final String TAG_PROFILES = "manufacturer_fusion_profiles";
    public static final String TAG_ACTIVE_PROFILE = "manufacturer_active_profile";
    public static final String TAG_PROJECTILE_TINT = "manufacturer_projectile_tint";
    /**
     * The profile cap is six until the manufacturer is mastered, then twelve. Only createProfile
     * checks it, so a list already over the cap is neither trimmed nor hidden by getProfiles.
     */
    public static final int BASE_PROFILE_LIMIT = 6;
    /**
     * MAX_NAME_LENGTH counts Unicode code points of the trimmed name, not chars, so a character
     * outside the Basic Multilingual Plane counts as one.
     */
    public static final int MASTERED_PROFILE_LIMIT = 12, MAX_NAME_LENGTH = 32;
    /** Mastery points consumed every time a halved cooldown is paid for. */
    public static final double MASTERY_COOLDOWN_COST = 50.0D;

    /**
     * Optional elemental rider on a profile; NONE means no rider and is the fallback for null or
     * unreadable stored values.
     */
    public enum DamageAddition {
        NONE, FIRE, WATER, COLD, EARTH, GRAVITY, LIGHTNING, SOUND, SPATIAL, WIND, DARK, LIGHT, HOLY, MAGIC;

        /**
         * True exactly for the three additions whose manipulation skills live in the mysticism
         * namespace, matching the conditional cases in hasRequiredManipulation.
         */
        public boolean usesMysticismManipulation() { return this == COLD || this == DARK || this == LIGHT; }
        /**
         * RGB colour with no alpha byte; setActiveProfile stores this value as the projectile
         * tint.
         */
        public int uiColor() {
            return switch (this) {
                case NONE -> 0x46D7ED; case FIRE -> 0xFF6138; case WATER -> 0x43B5FF;
                case COLD -> 0x9CEEFF; case EARTH -> 0xC09058; case GRAVITY -> 0xB478FF;
                case LIGHTNING -> 0xFFE45C; case SOUND -> 0xFF7FD8; case SPATIAL -> 0x8494FF;
                case WIND -> 0x8FE8BF; case DARK -> 0x9B62C7; case LIGHT -> 0xFFF0A8;
                case HOLY -> 0xFFF8D8; case MAGIC -> 0xDA78FF;
            };
        }
        /**
         * Sets the alpha byte to fully opaque over the RGB value, for drawing calls that expect
         * ARGB.
         */
        public int uiArgb() { return 0xFF000000 | uiColor(); }
        /**
         * Maps each addition to a Tensura damage type key; NONE yields null, so callers must
         * handle a missing type.
         */
        @Nullable public ResourceKey<DamageType> damageType() {
            return switch (this) {
                case FIRE -> TensuraDamageTypes.FIRE_ELEMENTAL; case WATER -> TensuraDamageTypes.WATER_ELEMENTAL;
                case COLD -> TensuraDamageTypes.ICE_ELEMENTAL; case EARTH -> TensuraDamageTypes.EARTH_ELEMENTAL;
                case GRAVITY -> TensuraDamageTypes.GRAVITY_ELEMENTAL; case LIGHTNING -> TensuraDamageTypes.LIGHTNING_ELEMENTAL;
                case SOUND -> TensuraDamageTypes.SOUND_BLAST; case SPATIAL -> TensuraDamageTypes.SPACE_ELEMENTAL;
                case WIND -> TensuraDamageTypes.WIND_ELEMENTAL; case DARK -> TensuraDamageTypes.DARKNESS_ELEMENTAL;
                case LIGHT -> TensuraDamageTypes.LIGHT_ELEMENTAL; case HOLY -> TensuraDamageTypes.HOLY_DAMAGE;
                case MAGIC -> TensuraDamageTypes.MAGIC_GENERIC; case NONE -> null;
            };
        }
    }

    /**
     * Outcome codes of the profile operations. validateDraft returns the first failing check in a
     * fixed order, so only one reason is reported even when several apply.
     */
    public enum Result { SUCCESS, NOT_MANUFACTURER, PROFILE_NOT_FOUND, PROFILE_LIMIT_REACHED, INVALID_NAME,
        DUPLICATE_NAME, INVALID_MODIFIER, INVALID_SPELL, SPELL_NOT_OWNED, DUPLICATE_SPELL_MODE,
        MASTERY_REQUIRED, ADDITION_LOCKED, SUBMODE_CREATION_FAILED }

    /**
     * Stored form of a profile; tier and cast reduction stay within 0..5 through validateDraft on
     * save and clamping in fromTag on load.
     */
    public record FusionProfile(UUID id, String name, ResourceLocation spellId, int spellMode,
                                int damageBoostTier, int castTimeReductionSeconds, boolean halveCooldown,
                                DamageAddition addition) {
        /**
         * Trims the name and replaces a null addition with NONE, the same normalisation
         * validateDraft uses for its checks.
         */
        public static FusionProfile fromDraft(UUID id, FusionDraft draft) {
            return new FusionProfile(id, draft.name().trim(), draft.spellId(), draft.spellMode(),
                    draft.damageBoostTier(), draft.castTimeReductionSeconds(), draft.halveCooldown(),
                    Objects.requireNonNullElse(draft.addition(), DamageAddition.NONE));
        }
        /**
         * Ten percent extra damage per tier; tier 3 gives 1.3.
         */
        public double damageMultiplier() { return 1.0D + damageBoostTier * 0.10D; }
        /**
         * Twenty percent extra magicules per tier plus a flat twenty percent for any addition.
         * Tier 3 with FIRE gives 1.0 + 0.6 + 0.2 = 1.8, so a boost costs twice what it adds in
         * damage.
         */
        public double magiculeMultiplier() {
            double additionCost = addition == DamageAddition.NONE ? 0.0D : 0.20D;
            return 1.0D + damageBoostTier * 0.20D + additionCost;
        }
        /**
         * Keys written here must stay in step with fromTag; the UUID and resource location are
         * stored as strings.
         */
        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", id.toString());
            tag.putString("Name", name);
            tag.putString("Spell", spellId.toString());
            tag.putInt("SpellMode", spellMode);
            tag.putInt("DamageTier", damageBoostTier);
            tag.putInt("CastReduction", castTimeReductionSeconds);
            tag.putBoolean("HalveCooldown", halveCooldown);
            tag.putString("Addition", addition.name());
            return tag;
        }
        /**
         * Returns null instead of throwing for an unparseable id or spell. An unknown addition
         * falls back to NONE and numbers are clamped, so a damaged entry still loads where
         * possible.
         */
        @Nullable public static FusionProfile fromTag(CompoundTag tag) {
            try {
                DamageAddition loadedAddition;
                // A missing or unrecognised addition name makes valueOf throw, and the profile
                // then loads with NONE instead of being dropped.
                try { loadedAddition = DamageAddition.valueOf(tag.getString("Addition")); }
                catch (IllegalArgumentException ignored) { loadedAddition = DamageAddition.NONE; }
                ResourceLocation loadedSpell = ResourceLocation.tryParse(tag.getString("Spell"));
                // UUID.fromString throws IllegalArgumentException on a bad Id, which the outer
                // catch turns into null. The stored name is not revalidated here.
                return loadedSpell == null ? null : new FusionProfile(
                        UUID.fromString(tag.getString("Id")), tag.getString("Name"), loadedSpell,
                        Math.max(0, tag.getInt("SpellMode")),
                        Math.clamp(tag.getInt("DamageTier"), 0, 5),
                        Math.clamp(tag.getInt("CastReduction"), 0, 5), tag.getBoolean("HalveCooldown"),
                        loadedAddition);
            } catch (IllegalArgumentException ignored) { return null; }
        }
    }

    /**
     * Raw input for create and update: the name may carry surrounding spaces and the addition may
     * be null until validated and normalised.
     */
    public record FusionDraft(String name, ResourceLocation spellId, int spellMode,
                              int damageBoostTier, int castTimeReductionSeconds, boolean halveCooldown,
                              DamageAddition addition) {}
    /**
     * One selectable spell and mode pair with its display label, as built by getOwnedSpellOptions.
     */
    public record SpellOption(ResourceLocation spellId, int spellMode, String displayName) {}
    /**
     * Per-addition unlock state: available is manipulationOwned or spellOwned. The last two flags
     * report whether the addition depends on the mysticism mod and whether that mod is loaded.
     */
    public record AdditionAccess(DamageAddition addition, boolean available, boolean manipulationOwned,
                                 boolean spellOwned, boolean optionalDependency,
                                 boolean optionalDependencyLoaded) {}
    /**
     * Pairs an outcome with the affected profile; failures carry null, and a successful validation
     * also carries null.
     */
    public record OperationResult(Result result, @Nullable FusionProfile profile) {
        public static OperationResult success(@Nullable FusionProfile profile) { return new OperationResult(Result.SUCCESS, profile); }
        public static OperationResult failure(Result result) { return new OperationResult(result, null); }
        public boolean success() { return result == Result.SUCCESS; }
    }

    private ManufacturerFusionHelper() {}

    /**
     * The manufacturer instance's own mastery decides the cap, not the mastery of the fused
     * spells.
     */
    public static int profileLimit(ManasSkillInstance manufacturer, LivingEntity owner) {
        return manufacturer.isMastered(owner) ? MASTERED_PROFILE_LIMIT : BASE_PROFILE_LIMIT;
    }

    /**
     * Decodes the stored list on every call, silently skipping entries that are not compounds or
     * fail fromTag. It returns an unmodifiable copy, so callers must build a new list before
     * writing.
     */
    public static List<FusionProfile> getProfiles(ManasSkillInstance manufacturer) {
        ListTag storedProfiles = manufacturer.getOrCreateTag().getList(TAG_PROFILES, Tag.TAG_COMPOUND);
        List<FusionProfile> profiles = new ArrayList<>(storedProfiles.size());
        for (Tag tag : storedProfiles) {
            if (tag instanceof CompoundTag profileTag) {
                FusionProfile profile = FusionProfile.fromTag(profileTag);
                if (profile != null) { profiles.add(profile); }
            }
        }
        return List.copyOf(profiles);
    }

    /**
     * Linear search over a fresh decode; the first match wins.
     */
    public static Optional<FusionProfile> getProfile(ManasSkillInstance manufacturer, UUID profileId) {
        return getProfiles(manufacturer).stream().filter(profile -> profile.id().equals(profileId)).findFirst();
    }

    /**
     * validateDraft rejects a second profile on the same spell and mode, so at most one match is
     * expected here.
     */
    public static Optional<FusionProfile> getProfile(ManasSkillInstance manufacturer,
                                                     ResourceLocation spellId, int spellMode) {
        return getProfiles(manufacturer).stream()
                .filter(profile -> profile.spellId().equals(spellId) && profile.spellMode() == spellMode)
                .findFirst();
    }

    /**
     * Converts a holder mode index into a sub-slot index by subtracting the holder's sub-mode
     * offset; with offset 3, mode 5 reads slot 2. Out-of-range indexes and empty slots yield
     * empty, and the slot's spell and mode then select the profile.
     */
    public static Optional<FusionProfile> getProfileForHolderMode(ManasSkillInstance manufacturer, int holderMode) {
        ISubAbilityModeHolder holder = asFusionHolder(manufacturer.getSkill());
        if (holder == null) { return Optional.empty(); }
        int subIndex = holderMode - holder.getSubModeOffset(manufacturer);
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(manufacturer);
        if (subIndex < 0 || subIndex >= slots.size()) { return Optional.empty(); }
        AbilitySlot slot = slots.get(subIndex);
        ManasSkill spell = slot.getSkill();
        return spell == null ? Optional.empty() : getProfile(manufacturer, spell.getRegistryName(), slot.getMode());
    }

    /**
     * Looks up a profile by an explicit spell mode rather than the stored active id. Only
     * instances whose parent skill is a fusion holder qualify, and the owner must still have that
     * holder skill.
     */
    public static Optional<ResolvedProfile> resolveProfile(LivingEntity owner,
                                                           ManasSkillInstance spellInstance, int spellMode) {
        ManasSkill parent = spellInstance.getParentSkill();
        if (!isFusionHolder(parent)) { return Optional.empty(); }
        Optional<ManasSkillInstance> manufacturerOptional = SkillAPI.getSkillsFrom(owner).getSkill(parent);
        if (manufacturerOptional.isEmpty()) { return Optional.empty(); }
        return getProfile(manufacturerOptional.get(), spellInstance.getSkillId(), spellMode)
                .map(profile -> new ResolvedProfile(manufacturerOptional.get(), profile));
    }

    /**
     * Used by the cast-time adjustments below. It follows the spell's parent skill to the owner's
     * manufacturer instance, then loads the profile id stored by setActiveProfile.
     */
    public static Optional<ResolvedProfile> resolveActiveProfile(LivingEntity owner,
                                                                 ManasSkillInstance spellInstance) {
        ManasSkill parent = spellInstance.getParentSkill();
        if (!isFusionHolder(parent)) { return Optional.empty(); }
        Optional<ManasSkillInstance> manufacturerOptional = SkillAPI.getSkillsFrom(owner).getSkill(parent);
        if (manufacturerOptional.isEmpty()) { return Optional.empty(); }
        String storedProfileId = spellInstance.getOrCreateTag().getString(TAG_ACTIVE_PROFILE);
        // A missing or malformed stored id makes UUID.fromString throw, which ends in empty rather
        // than an error.
        try {
            // The spell-id filter discards an active id left over from a profile that now targets
            // a different spell.
            return getProfile(manufacturerOptional.get(), UUID.fromString(storedProfileId))
                    .filter(profile -> profile.spellId().equals(spellInstance.getSkillId()))
                    .map(profile -> new ResolvedProfile(manufacturerOptional.get(), profile));
        } catch (IllegalArgumentException ignored) { return Optional.empty(); }
    }

    /**
     * Records which profile the spell instance last used and mirrors its addition colour as the
     * tint. Switching to a NONE profile removes any old tint, so projectiles stop picking it up
     * from the spell.
     */
    public static void setActiveProfile(ManasSkillInstance spellInstance, FusionProfile profile) {
        spellInstance.getOrCreateTag().putString(TAG_ACTIVE_PROFILE, profile.id().toString());
        if (profile.addition() == DamageAddition.NONE) {
            spellInstance.getOrCreateTag().remove(TAG_PROJECTILE_TINT);
        } else {
            spellInstance.getOrCreateTag().putInt(TAG_PROJECTILE_TINT,
                    profile.addition().uiColor());
        }
    }

    /**
     * Only Tensura projectiles get a tint, and a tint set on the projectile itself takes
     * precedence over the one on its source spell instance. No tag in either place gives empty.
     */
    public static OptionalInt getProjectileTint(Entity entity) {
        if (!(entity instanceof TensuraProjectile projectile)) { return OptionalInt.empty(); }
        if (entity.getPersistentData().contains(TAG_PROJECTILE_TINT, Tag.TAG_INT)) {
            return OptionalInt.of(entity.getPersistentData().getInt(TAG_PROJECTILE_TINT));
        }
        ManasSkillInstance sourceSpell = projectile.getSkill();
        if (sourceSpell != null && sourceSpell.getOrCreateTag().contains(TAG_PROJECTILE_TINT, Tag.TAG_INT)) {
            return OptionalInt.of(sourceSpell.getOrCreateTag().getInt(TAG_PROJECTILE_TINT));
        }
        return OptionalInt.empty();
    }

    /**
     * Pins a tint on one projectile, so later changes to the spell's active profile do not
     * recolour it.
     */
    public static void setProjectileTint(Entity projectile, int tint) {
        projectile.getPersistentData().putInt(TAG_PROJECTILE_TINT, tint);
    }

    /**
     * Lists every mode of each learned Magic skill whose mastery is not negative; a negative
     * mastery counts as not owned here and in validateDraft.
     */
    public static List<SpellOption> getOwnedSpellOptions(ServerPlayer player) {
        List<SpellOption> options = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.getMastery() < 0.0D || !(instance.getSkill() instanceof Magic magic)) { continue; }
            for (int mode = 0; mode < instance.getModes(); mode++) {
                String modeName = magic.getModeName(instance, mode).getString();
                // A blank mode name, or the mode whose id is default, falls back to the spell's
                // own name.
                if (modeName.isBlank() || "default".equalsIgnoreCase(magic.getModeId(instance, mode))) {
                    modeName = magic.getName().getString();
                }
                options.add(new SpellOption(instance.getSkillId(), mode, modeName));
            }
        }
        // Sorting by label case-insensitively, then by spell id, then by mode keeps the order
        // stable even when labels repeat.
        options.sort(Comparator.comparing(SpellOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(option -> option.spellId().toString())
                .thenComparingInt(SpellOption::spellMode));
        return List.copyOf(options);
    }

    /**
     * Builds one entry per addition except NONE, checking for the mysticism mod only once for the
     * whole list.
     */
    public static List<AdditionAccess> getAdditionAccess(ServerPlayer player) {
        boolean mysticismLoaded = ModList.get().isLoaded("mysticism");
        List<AdditionAccess> accesses = new ArrayList<>();
        for (DamageAddition addition : DamageAddition.values()) {
            if (addition == DamageAddition.NONE) { continue; }
            boolean manipulationOwned = hasRequiredManipulation(player, addition, mysticismLoaded);
            boolean spellOwned = hasRequiredSpell(player, addition);
            // Either route unlocks the addition: the matching manipulation skill or a learned
            // spell recognised by spellMatches.
            accesses.add(new AdditionAccess(addition, manipulationOwned || spellOwned,
                    manipulationOwned, spellOwned, addition.usesMysticismManipulation(), mysticismLoaded));
        }
        return List.copyOf(accesses);
    }

    /**
     * Validates, then creates the holder sub-skill before touching stored profiles, so a failed
     * sub-skill leaves the profile list unchanged. The new profile gets a random UUID and is
     * appended at the end.
     */
    public static OperationResult createProfile(ServerPlayer player, ManasSkillInstance manufacturer,
                                                FusionDraft draft) {
        OperationResult validation = validateDraft(player, manufacturer, draft, null, true);
        if (!validation.success()) { return validation; }
        ManasSkill spell = SkillAPI.getSkillRegistry().get(draft.spellId());
        ISubAbilityModeHolder holder = asFusionHolder(manufacturer.getSkill());
        // validateDraft already checked the holder and the spell, so this only guards against the
        // lookups disagreeing, and it reports INVALID_SPELL in both cases.
        if (holder == null || spell == null) { return OperationResult.failure(Result.INVALID_SPELL); }
        // 101.0D is passed as-is to learnSubSkill; syncSubInstanceMastery afterwards sets the
        // sub-instance mastery to the player's own mastery of the spell.
        if (!holder.learnSubSkill(manufacturer, player, spell, draft.spellMode(), 101.0D)) {
            return OperationResult.failure(Result.SUBMODE_CREATION_FAILED);
        }
        FusionProfile profile = FusionProfile.fromDraft(UUID.randomUUID(), draft);
        List<FusionProfile> updated = new ArrayList<>(getProfiles(manufacturer));
        updated.add(profile);
        writeProfiles(manufacturer, updated);
        syncSubInstanceMastery(player, manufacturer, spell);
        sync(player, manufacturer);
        return OperationResult.success(profile);
    }

    /**
     * Capacity is not checked because the profile count does not change. The profile's own id is
     * excluded from the duplicate checks, so it may keep its name and spell.
     */
    public static OperationResult updateProfile(ServerPlayer player, ManasSkillInstance manufacturer,
                                                UUID profileId, FusionDraft draft) {
        FusionProfile previous = getProfile(manufacturer, profileId).orElse(null);
        if (previous == null) { return OperationResult.failure(Result.PROFILE_NOT_FOUND); }
        OperationResult validation = validateDraft(player, manufacturer, draft, profileId, false);
        if (!validation.success()) { return validation; }

        ManasSkill oldSpell = SkillAPI.getSkillRegistry().get(previous.spellId());
        ManasSkill newSpell = SkillAPI.getSkillRegistry().get(draft.spellId());
        ISubAbilityModeHolder holder = asFusionHolder(manufacturer.getSkill());
        if (holder == null || oldSpell == null || newSpell == null) {
            return OperationResult.failure(Result.INVALID_SPELL);
        }
        // Only a change of spell or mode touches the holder; edits to name, tier, cast reduction,
        // cooldown or addition just rewrite the stored list.
        boolean sourceChanged = !previous.spellId().equals(draft.spellId())
                || previous.spellMode() != draft.spellMode();
        if (sourceChanged) {
            // The new sub-skill is learned before the old one is removed, so a failure returns
            // with the old sub-skill and the stored profile both intact.
            if (!holder.learnSubSkill(manufacturer, player, newSpell, draft.spellMode(), 101.0D)) {
                return OperationResult.failure(Result.SUBMODE_CREATION_FAILED);
            }
            holder.removeSubSkill(manufacturer, player, oldSpell, previous.spellMode());
        }
        FusionProfile updatedProfile = FusionProfile.fromDraft(profileId, draft);
        List<FusionProfile> updated = new ArrayList<>(getProfiles(manufacturer));
        // replaceAll keeps the profile's position in the list and its id.
        updated.replaceAll(profile -> profile.id().equals(profileId) ? updatedProfile : profile);
        writeProfiles(manufacturer, updated);
        syncSubInstanceMastery(player, manufacturer, newSpell);
        sync(player, manufacturer);
        return OperationResult.success(updatedProfile);
    }

    /**
     * Removes the holder sub-skill when the spell is still registered, and drops the profile
     * record in every case, so a profile for an unregistered spell can still be deleted.
     */
    public static OperationResult deleteProfile(ServerPlayer player, ManasSkillInstance manufacturer, UUID profileId) {
        FusionProfile profile = getProfile(manufacturer, profileId).orElse(null);
        if (profile == null) { return OperationResult.failure(Result.PROFILE_NOT_FOUND); }
        ISubAbilityModeHolder holder = asFusionHolder(manufacturer.getSkill());
        if (holder == null) { return OperationResult.failure(Result.NOT_MANUFACTURER); }
        ManasSkill spell = SkillAPI.getSkillRegistry().get(profile.spellId());
        if (spell != null) { holder.removeSubSkill(manufacturer, player, spell, profile.spellMode()); }
        List<FusionProfile> updated = new ArrayList<>(getProfiles(manufacturer));
        updated.removeIf(candidate -> candidate.id().equals(profileId));
        writeProfiles(manufacturer, updated);
        sync(player, manufacturer);
        return OperationResult.success(profile);
    }

    /**
     * Scales a magicule cost by the active profile: 100 with tier 2 and no addition becomes 140.
     * With no active profile the amount is returned unchanged.
     */
    public static double applyMagiculeMultiplier(LivingEntity owner, ManasSkillInstance spellInstance, double amount) {
        return resolveActiveProfile(owner, spellInstance)
                .map(resolved -> amount * resolved.profile().magiculeMultiplier()).orElse(amount);
    }

    /**
     * charge is in ticks and the reduction in seconds, so each second removes 20 ticks. Charge 60
     * with reduction 2 becomes 20, and reduction 5 would give -40, floored to 1 tick.
     */
    public static int applyCastTimeReduction(LivingEntity owner, ManasSkillInstance spellInstance, int charge) {
        return resolveActiveProfile(owner, spellInstance)
                .map(resolved -> Math.max(1, charge - resolved.profile().castTimeReductionSeconds() * 20))
                .orElse(charge);
    }

    /**
     * Each second of cast reduction adds two seconds of cooldown before halving, and halving
     * rounds up with a floor of 1. Cooldown 10 with reduction 3 gives 16, halved to 8, and 7
     * halved gives 4; without halving the result can be 0.
     */
    public static int applyCooldownTradeoff(FusionProfile profile, int cooldownSeconds) {
        int adjusted = cooldownSeconds + profile.castTimeReductionSeconds() * 2;
        return profile.halveCooldown() ? Math.max(1, (adjusted + 1) / 2) : adjusted;
    }

    /** Returns {@code true} when the profile does not halve the cooldown or the manufacturer has enough mastery to pay for it. */
    public static boolean canPayMasteryCost(ManasSkillInstance manufacturer, FusionProfile profile) {
        // Compares the manufacturer instance's mastery, not the spell's, with the fixed cost.
        return !profile.halveCooldown() || manufacturer.getMastery() >= MASTERY_COOLDOWN_COST;
    }

    /** Deducts {@link #MASTERY_COOLDOWN_COST} mastery when a halved cooldown cast is charged. */
    public static void payMasteryCost(ManasSkillInstance manufacturer, FusionProfile profile) {
        if (!profile.halveCooldown()) { return; }
        // Clamped at zero, so a manufacturer below the cost ends at 0 rather than negative;
        // canPayMasteryCost is the matching check.
        manufacturer.setMastery(Math.max(0.0D, manufacturer.getMastery() - MASTERY_COOLDOWN_COST));
        manufacturer.markDirty();   // mark changed so the new mastery is saved
    }

    /**
     * ignoredId names the profile being edited, whose own name and spell must not count as
     * duplicates. With null, profile.id().equals(null) is false and nothing is excluded.
     * requireCapacity is true only for creation.
     */
    private static OperationResult validateDraft(ServerPlayer player, ManasSkillInstance manufacturer,
                                                 FusionDraft draft, @Nullable UUID ignoredId,
                                                 boolean requireCapacity) {
        if (!isFusionHolder(manufacturer.getSkill())) { return OperationResult.failure(Result.NOT_MANUFACTURER); }
        if (!validName(draft.name())) { return OperationResult.failure(Result.INVALID_NAME); }
        if (draft.damageBoostTier() < 0 || draft.damageBoostTier() > 5
                || draft.castTimeReductionSeconds() < 0 || draft.castTimeReductionSeconds() > 5) {
            return OperationResult.failure(Result.INVALID_MODIFIER);
        }
        ManasSkill spell = SkillAPI.getSkillRegistry().get(draft.spellId());
        // A null lookup result also fails this instanceof check, so unknown ids end as
        // INVALID_SPELL.
        if (!(spell instanceof Magic)) { return OperationResult.failure(Result.INVALID_SPELL); }
        ManasSkillInstance ownedSpell = SkillAPI.getSkillsFrom(player).getSkill(spell).orElse(null);
        // The player must own the spell with non-negative mastery, and the mode must be below
        // getModes(), so a mode equal to the count is rejected.
        if (ownedSpell == null || ownedSpell.getMastery() < 0.0D
                || draft.spellMode() < 0 || draft.spellMode() >= ownedSpell.getModes()) {
            return OperationResult.failure(Result.SPELL_NOT_OWNED);
        }
        List<FusionProfile> profiles = getProfiles(manufacturer);
        if (requireCapacity && profiles.size() >= profileLimit(manufacturer, player)) {
            return OperationResult.failure(Result.PROFILE_LIMIT_REACHED);
        }
        // Names compare trimmed and case-insensitively, so a draft named Bolt clashes with a
        // stored bolt.
        boolean duplicateName = profiles.stream()
                .filter(profile -> !profile.id().equals(ignoredId))
                .anyMatch(profile -> profile.name().equalsIgnoreCase(draft.name().trim()));
        if (duplicateName) { return OperationResult.failure(Result.DUPLICATE_NAME); }
        boolean duplicateSpellMode = profiles.stream()
                .filter(profile -> !profile.id().equals(ignoredId))
                .anyMatch(profile -> profile.spellId().equals(draft.spellId())
                        && profile.spellMode() == draft.spellMode());
        if (duplicateSpellMode) { return OperationResult.failure(Result.DUPLICATE_SPELL_MODE); }
        // Additions need both a mastered manufacturer and an unlocked element. The mastery check
        // comes first, so MASTERY_REQUIRED hides ADDITION_LOCKED.
        DamageAddition addition = Objects.requireNonNullElse(draft.addition(), DamageAddition.NONE);
        if (addition != DamageAddition.NONE) {
            if (!manufacturer.isMastered(player)) {
                return OperationResult.failure(Result.MASTERY_REQUIRED);
            }
            AdditionAccess access = getAdditionAccess(player).stream()
                    .filter(candidate -> candidate.addition() == addition).findFirst().orElse(null);
            if (access == null || !access.available()) {
                return OperationResult.failure(Result.ADDITION_LOCKED);
            }
        }
        return OperationResult.success(null);
    }

    /**
     * A name is rejected if it is null, blank after trimming, longer than MAX_NAME_LENGTH code
     * points, or holds any ISO control character such as a newline.
     */
    private static boolean validName(@Nullable String rawName) {
        if (rawName == null) { return false; }
        String name = rawName.trim();
        return !name.isEmpty()
                && name.codePointCount(0, name.length()) <= MAX_NAME_LENGTH
                && name.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * Copies the player's own mastery of the spell onto the manufacturer's sub-instance for it. It
     * sets that sub-instance's parent to the holder skill, which resolveProfile and
     * resolveActiveProfile follow back to the manufacturer. Does nothing if either instance is
     * missing.
     */
    private static void syncSubInstanceMastery(ServerPlayer player, ManasSkillInstance manufacturer, ManasSkill spell) {
        ManasSkillInstance sourceSpell = SkillAPI.getSkillsFrom(player).getSkill(spell).orElse(null);
        ManasSkillInstance subInstance = manufacturer.getSubInstances().get(spell);
        if (sourceSpell == null || subInstance == null) { return; }
        subInstance.setMastery(sourceSpell.getMastery());
        subInstance.setParentSkill(manufacturer.getSkill());
    }

    /**
     * Marks the manufacturer instance changed, then calls TensuraSkillCompat.sync for the player;
     * every successful create, update and delete ends here.
     */
    private static void sync(ServerPlayer player, ManasSkillInstance manufacturer) {
        manufacturer.markDirty();
        TensuraSkillCompat.sync(player);
    }

    /**
     * The two skill types allowed to hold fusion profiles; every method that reads or writes
     * profiles through a holder gates on this.
     */
    public static boolean isFusionHolder(@Nullable ManasSkill skill) {
        return skill instanceof ManufacturerSkill || skill instanceof YaoyorozuSkill;
    }

    /**
     * Requires both the sub-mode holder interface and a fusion holder type. It returns null
     * otherwise, so callers report a failure instead of casting.
     */
    @Nullable private static ISubAbilityModeHolder asFusionHolder(@Nullable ManasSkill skill) {
        return skill instanceof ISubAbilityModeHolder holder && isFusionHolder(skill) ? holder : null;
    }

    /**
     * Replaces the whole stored list with the given profiles in order, so callers must pass the
     * complete updated list.
     */
    private static void writeProfiles(ManasSkillInstance manufacturer, List<FusionProfile> profiles) {
        ListTag stored = new ListTag();
        for (FusionProfile profile : profiles) { stored.add(profile.toTag()); }
        manufacturer.getOrCreateTag().put(TAG_PROFILES, stored);
        manufacturer.markDirty();
    }

    /**
     * Maps an addition to the manipulation skill that unlocks it. Spatial and wind share spatial
     * manipulation, and cold, dark and light need the mysticism mod and count as locked without
     * it. NONE and holy have no manipulation route.
     */
    private static boolean hasRequiredManipulation(LivingEntity player, DamageAddition addition,
                                                   boolean mysticismLoaded) {
        ResourceLocation manipulation = switch (addition) {
            case FIRE -> FLAME_MANIPULATION;
            case WATER -> WATER_MANIPULATION;
            case EARTH -> EARTH_MANIPULATION;
            case LIGHTNING -> LIGHTNING_MANIPULATION;
            case SPATIAL, WIND -> SPATIAL_MANIPULATION;
            case COLD -> mysticismLoaded ? ICE_MANIPULATION : null;
            case DARK -> mysticismLoaded ? DARKNESS_MANIPULATION : null;
            case LIGHT -> mysticismLoaded ? LIGHT_MANIPULATION : null;
            case NONE, HOLY -> null;
            case MAGIC -> MANA_MANIPULATION;
            case GRAVITY -> GRAVITY_MANIPULATION;
            case SOUND -> SOUND_MANIPULATION;
        };
        return manipulation != null && SkillAPI.getSkillsFrom(player).getSkill(manipulation).isPresent();
    }

    private static boolean hasRequiredSpell(LivingEntity player, DamageAddition addition) {
        // Gravity, sound and magic can only be unlocked through their manipulation.
        if (addition == DamageAddition.GRAVITY || addition == DamageAddition.SOUND
                || addition == DamageAddition.MAGIC
                || addition == DamageAddition.NONE) {
            return false;
        }
        // Any learned Magic with non-negative mastery whose identity matches unlocks the addition,
        // and the scan stops at the first match.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            ManasSkill spell = instance.getSkill();
            if (instance.getMastery() >= 0.0D && spell instanceof Magic
                    && spellMatches(spell, addition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies a spell by substring search over its lowercased registry path joined by a space
     * to its lowercased class name, so a spell at path fire_bolt matches FIRE.
     */
    private static boolean spellMatches(ManasSkill spell, DamageAddition addition) {
        String path = spell.getRegistryName().getPath().toLowerCase(Locale.ROOT);
        String implementationName = spell.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        String identity = path + ' ' + implementationName;
        return switch (addition) {
            case FIRE -> containsAny(identity, "fire", "flame", "blaze", "hellfire");
            case WATER -> containsAny(identity, "water", "rain", "aqua");
            case COLD -> containsAny(identity, "ice", "cold", "freeze", "frost", "blizzard", "icicle");
            case EARTH -> containsAny(identity, "earth", "stone", "mud", "magma");
            case LIGHTNING -> containsAny(identity, "lightning", "thunder", "electro");
            case SPATIAL -> containsAny(identity, "spatial", "space", "dimension", "teleport", "warp");
            case WIND -> containsAny(identity, "wind", "air", "tornado");
            case DARK -> containsAny(identity, "dark", "shadow", "night");
            // light is a substring of lightning, so identities containing lightning are excluded:
            // lightning_lance matches LIGHTNING but not LIGHT.
            case LIGHT -> containsAny(identity, "light", "solar") && !containsAny(identity, "lightning");
            case HOLY -> containsAny(identity, "holy", "divine", "sacred", "smite");
            case NONE, GRAVITY, SOUND, MAGIC -> false;
        };
    }

    /**
     * Plain case-sensitive substring test, which is why spellMatches lowercases its input first;
     * the first token found ends the loop.
     */
    private static boolean containsAny(String value, String... tokens) {
        for (String token : tokens) {
            if (value.contains(token)) { return true; }
        }
        return false;
    }

    /**
     * Manipulation skill ids checked by hasRequiredManipulation; the three in the mysticism
     * namespace are only looked up when that mod is loaded.
     */
    private static final ResourceLocation FLAME_MANIPULATION = id("tensura", "flame_manipulation");
    private static final ResourceLocation WATER_MANIPULATION = id("tensura", "water_manipulation");
    private static final ResourceLocation EARTH_MANIPULATION = id("tensura", "earth_manipulation");
    private static final ResourceLocation GRAVITY_MANIPULATION = id("tensura", "gravity_manipulation");
    private static final ResourceLocation LIGHTNING_MANIPULATION = id("tensura", "lightning_manipulation");
    private static final ResourceLocation SOUND_MANIPULATION = id("tensura", "sound_manipulation");
    private static final ResourceLocation SPATIAL_MANIPULATION = id("tensura", "spatial_manipulation");
    private static final ResourceLocation MANA_MANIPULATION = id("tensura", "mana_manipulation");
    private static final ResourceLocation ICE_MANIPULATION = id("mysticism", "ice_manipulation");
    private static final ResourceLocation LIGHT_MANIPULATION = id("mysticism", "light_manipulation");
    private static final ResourceLocation DARKNESS_MANIPULATION = id("mysticism", "darkness_manipulation");

    /**
     * Builds a namespaced id from its two parts.
     */
    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    /**
     * Pairs the owner's manufacturer instance with the resolved profile, so callers can read the
     * settings and charge the mastery cost on the same instance.
     */
    public record ResolvedProfile(ManasSkillInstance manufacturer, FusionProfile profile) {}
}
