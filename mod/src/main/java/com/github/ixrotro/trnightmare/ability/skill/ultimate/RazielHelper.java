/*
 * Static helper for the Raziel ultimate skill: it reads its config with a default fallback, finds
 * the skill instance on an entity, and keeps its state in NBT. Name data (secret identity alias,
 * rename alias, temporary render name, saved original name) lives in the entity's persistent data,
 * while absorbed uniques, memorial skills and the erase count live in the Raziel instance's own
 * tag. Obtainment is expressed twice: meetsObtainmentRequirements gates tryGrantRaziel, and
 * obtainmentConditions exposes the same four checks as named evolution conditions. Erasing can
 * strip a target's permanent unique skills and return their ids, which are then merged into
 * sorted, duplicate-free lists on Raziel.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.skill.unique.DesignerHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoAwakeningHelper;
import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.feature.naming.SelfNamingHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class RazielHelper {
    /** Скрытая личность в PersistentData. */
    public static final String TAG_SECRET_IDENTITY_NAME = "trnightmareRazielSecretIdentity";
    /** Self-rename в PersistentData. */
    public static final String TAG_RENAME_NAME = "trnightmareRazielRename";
    /** Временный runtime-рендер. */
    public static final String TAG_TEMP_RENAME = "trnightmareRazielTempRename";
    /** Skill IDs, absorbed with unique skills. */
    public static final String TAG_ABSORBED_UNIQUES = "trnightmareRazielAbsorbedUniques";
    /** Memorial skill IDs. */
    public static final String TAG_MEMORIAL_SKILLS = "trnightmareRazielMemorialSkills";
    /** Total erased targets. */
    public static final String TAG_ERASED_TARGETS = "trnightmareRazielErasedTargets";
    /**
     * Holds the JSON of a non-player's custom name from before a temporary rename; an empty string
     * records that there was no custom name, so clearing removes the name instead of restoring
     * one.
     */
    private static final String TAG_ORIGINAL_NAME_JSON = "trnightmareRazielOriginalNameJson";
    /**
     * Pool for defaultRename; a name is drawn at random on every call, so two calls for the same
     * player can return different names.
     */
    private static final List<String> DEFAULT_RENAMES = List.of("Ant", "Rat", "Whelp");

    /**
     * Returned by cfg when the registry yields no config or no Raziel section, so callers always
     * get field values, namely the class defaults.
     */
    private static final NightmareUltSkillConfig.Raziel FALLBACK = new NightmareUltSkillConfig.Raziel();

    private RazielHelper() {
    }

    /** Конфиг Raziel. */
    public static NightmareUltSkillConfig.Raziel cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return root != null && root.Raziel != null ? root.Raziel : FALLBACK;
    }

    /** Raziel, если вдруг есть. */
    public static Optional<ManasSkillInstance> getRaziel(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.RAZIEL.get());
    }

    /** Есть ли Raziel. */
    public static boolean hasRaziel(LivingEntity entity) {
        return getRaziel(entity).isPresent();
    }

    /* ============================== Secret Identity ============================== */

    /** Активен ли toggle Raziel. */
    public static boolean isSecretIdentityActive(LivingEntity entity) {
        // Entities without Raziel count as inactive through orElse(false).
        return getRaziel(entity).map(ManasSkillInstance::isToggled).orElse(false);
    }

    /** Назначен ли Secretive Intentions в Ultimate slot. */
    public static boolean isSecretiveIntentionsActive(LivingEntity entity) {
        // True only when the entity holds Raziel, the instance's skill is a RazielSkill, and that
        // skill reports the instance in slot 2; any other skill class yields false.
        return getRaziel(entity)
                .filter(instance -> instance.getSkill() instanceof RazielSkill skill
                        && skill.isInSlot(entity, instance, 2))
                .isPresent();
    }

    /**
     * Skill plunder is blocked only by active Secret Identity, not passive Raziel possession.
     */
    public static boolean blocksSkillCopyFrom(LivingEntity target) {
        return target != null && isSecretIdentityActive(target);
    }

    /**
     * Skill-specific no-plunder tags block copying regardless of Secret Identity.
     */
    public static boolean blocksSkillCopyFrom(LivingEntity target, ManasSkillInstance targetSkill) {
        // The per-skill tags are checked before Secret Identity, so a tagged skill is blocked even
        // on a target without Raziel; getOrCreateTag also attaches an empty tag to a skill that
        // had none.
        if (targetSkill != null) {
            var tag = targetSkill.getOrCreateTag();
            if (tag.getBoolean("no_skill_plunder") || tag.getBoolean("no_plundering")) {
                return true;
            }
        }
        return blocksSkillCopyFrom(target);
    }

    /**
     * Скрытая личность. Пустое значение показывается как {@code ???}.
     */
    public static String secretIdentityAlias(ServerPlayer player) {
        // getString gives an empty string for a missing key, and trim turns a whitespace-only
        // alias into empty too, so both display as ???.
        String stored = player.getPersistentData().getString(TAG_SECRET_IDENTITY_NAME).trim();
        return stored.isEmpty()
                ? "???"
                : stored;
    }

    public static boolean setSecretIdentityAlias(ServerPlayer player, String name) {
        // A null result from sanitizeName means the name was rejected; nothing is stored and false
        // is returned.
        String clean = SelfNamingHelper.sanitizeName(name);
        if (clean == null) {
            return false;
        }
        player.getPersistentData().putString(TAG_SECRET_IDENTITY_NAME, clean);
        // The refresh comes after the write so the displayed player name picks up the new alias.
        CharacterNameHelper.refreshPlayerName(player);
        return true;
    }

    public static boolean setRenameAlias(ServerPlayer player, String name) {
        String clean = SelfNamingHelper.sanitizeName(name);
        if (clean == null) {
            return false;
        }
        // Unlike the secret identity alias, no name refresh follows; the value is only read later
        // by renameAlias.
        player.getPersistentData().putString(TAG_RENAME_NAME, clean);
        return true;
    }

    /** Имя для переименования; при выключенной команде или пустом значении — случайное по умолчанию. */
    public static String renameAlias(ServerPlayer player) {
        // With the command disabled, any stored alias is ignored and a random default is used.
        if (!cfg().enableRenameCommand) {
            return defaultRename(player);
        }
        String stored = player.getPersistentData().getString(TAG_RENAME_NAME).trim();
        return stored.isEmpty()
                ? defaultRename(player)
                : stored;
    }

    private static String defaultRename(LivingEntity entity) {
        // nextInt(3) gives an index from 0 to 2, one per entry in DEFAULT_RENAMES.
        return DEFAULT_RENAMES.get(entity.getRandom().nextInt(DEFAULT_RENAMES.size()));
    }

    /* ============================== Temporary Render Name ============================== */

    /** Текущий временный рендер-нейм (пусто — нет). */
    public static String temporaryRename(LivingEntity entity) {
        // An empty result is the "not renamed" marker used by isTemporarilyRenamed and
        // syncTemporaryRename.
        return entity.getPersistentData().getString(TAG_TEMP_RENAME).trim();
    }

    /** Применён ли временный рендер. */
    public static boolean isTemporarilyRenamed(LivingEntity entity) {
        return !temporaryRename(entity).isEmpty();
    }

    /** Временно задаёт видимое имя, сохраняя исходное. */
    public static void applyTemporaryRename(LivingEntity target, String name) {
        // Blank names are ignored, so the stored temporary name never trims to the empty marker.
        if (name == null || name.isBlank()) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.putString(TAG_TEMP_RENAME, name);
        // Players get their name rebuilt by CharacterNameHelper from the stored tag; their custom
        // name is not touched and no original is saved.
        if (target instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
            return;
        }
        // The original is saved only on the first rename, so a second rename while one is active
        // keeps the true original instead of saving the previous temporary name.
        if (!data.contains(TAG_ORIGINAL_NAME_JSON, Tag.TAG_STRING)) {
            if (target.hasCustomName()) {
                data.putString(TAG_ORIGINAL_NAME_JSON,
                        net.minecraft.network.chat.Component.Serializer.toJson(
                                target.getCustomName(), target.level().registryAccess()));
            } else {
                // An empty string marks "had no custom name" for clearTemporaryRename.
                data.putString(TAG_ORIGINAL_NAME_JSON, "");
            }
        }
        target.setCustomName(Component.literal(name));
        // Forces the new name to show above the entity even if the original name was hidden.
        target.setCustomNameVisible(true);
    }

    /** Снимает временный рендер, восстанавливает исходное имя. */
    public static void clearTemporaryRename(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        // Entities that were never renamed return here untouched, so an unrelated custom name is
        // not cleared.
        if (!data.contains(TAG_TEMP_RENAME, Tag.TAG_STRING)
                && !data.contains(TAG_ORIGINAL_NAME_JSON, Tag.TAG_STRING)) {
            return;
        }
        data.remove(TAG_TEMP_RENAME);
        // For players, dropping the tag and refreshing is enough because their shown name is
        // derived from the tag.
        if (target instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
            return;
        }
        // If a temporary name existed but no original was saved, the custom name is cleared
        // outright.
        if (!data.contains(TAG_ORIGINAL_NAME_JSON, Tag.TAG_STRING)) {
            target.setCustomName(null);
            return;
        }
        String json = data.getString(TAG_ORIGINAL_NAME_JSON);
        // Blank JSON is the no-custom-name marker written by applyTemporaryRename.
        if (json.isBlank()) {
            target.setCustomName(null);
        } else {
            net.minecraft.network.chat.Component restored = net.minecraft.network.chat.Component.Serializer.fromJson(
                    json, target.level().registryAccess());
            target.setCustomName(restored);
        }
        // Removed after restoring so the next applyTemporaryRename saves a fresh original.
        data.remove(TAG_ORIGINAL_NAME_JSON);
    }

    /** Синхронизирует видимое имя с сохранённым временным. */
    public static void syncTemporaryRename(LivingEntity target) {
        // Re-applies the stored name without saving an original, relying on applyTemporaryRename
        // having saved it; an empty stored name triggers a full clear and restore.
        String renamed = temporaryRename(target);
        if (renamed.isEmpty()) {
            clearTemporaryRename(target);
            return;
        }
        if (target instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
            return;
        }
        target.setCustomName(Component.literal(renamed));
        target.setCustomNameVisible(true);
    }

    /* ============================== Obtainment ============================== */

    /** Снимает эффекты контроля разума и очарования. */
    public static void stripCharmEffects(LivingEntity entity) {
        // Removes three Tensura effects and two of this mod's effects; absent effects are simply
        // not removed.
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN));
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
        entity.removeEffect(NightmareMobEffects.ASMODEUS);
        entity.removeEffect(NightmareMobEffects.ASMODEUSD);
    }

    /** Skill-requirements Raziel. */
    public static boolean meetsObtainmentRequirements(ServerPlayer player) {
        // Must stay in step with ObtainmentConditionsHolder, which repeats these four checks; the
        // threshold is 50 mastered skills as counted by DesignerHelper.
        return SelfNamingHelper.isSelfNamed(player)
                && SkillUtils.hasSkillFully(player, ExtraSkills.LAW_MANIPULATION.get())
                && SkillUtils.hasSkillFully(player, ResistanceSkills.MAGIC_RESISTANCE.get())
                && DesignerHelper.masteredSkillCount(player) >= 50;
    }

    /** Условия получения Raziel. */
    public static List<EvolutionCondition> obtainmentConditions() {
        // The list comes from a nested holder class, which is initialised on first access, so the
        // conditions are built only when this is first called.
        return ObtainmentConditionsHolder.CONDITIONS;
    }

    /**
     * Wraps a predicate as an anonymous BaseEvolutionCondition with the id trnightmare:path; check
     * just delegates to the predicate.
     */
    private static EvolutionCondition condition(String path, Predicate<LivingEntity> test) {
        return new EvolutionCondition.BaseEvolutionCondition(
                ResourceLocation.fromNamespaceAndPath("trnightmare", path)) {
            @Override
            public boolean check(LivingEntity entity) {
                return test.test(entity);
            }
        };
    }

    private static final class ObtainmentConditionsHolder {
        private static final List<EvolutionCondition> CONDITIONS = List.of(
                condition("raziel_self_named",
                        e -> e instanceof ServerPlayer p && SelfNamingHelper.isSelfNamed(p)),
                condition("raziel_law_manipulation",
                        e -> SkillUtils.hasSkillFully(e, ExtraSkills.LAW_MANIPULATION.get())),
                condition("raziel_magic_resistance",
                        e -> SkillUtils.hasSkillFully(e, ResistanceSkills.MAGIC_RESISTANCE.get())),
                condition("raziel_mastered_50_skills",
                        e -> DesignerHelper.masteredSkillCount(e) >= 50));
    }

    /** Выдаёт Raziel, если требования выполнены и его ещё нет. */
    public static boolean tryGrantRaziel(ServerPlayer player) {
        // Client side, an existing Raziel, the disabled evolution flag or unmet requirements each
        // return false before anything is created, which prevents granting twice.
        if (player.level().isClientSide() || hasRaziel(player)
                || !cfg().enableUltimateEvolution
                || !meetsObtainmentRequirements(player)) {
            return false;
        }
        TensuraSkillInstance created = new TensuraSkillInstance(UltimateSkills.RAZIEL.get());
        // The new instance starts with zero mastery.
        created.setMastery(0.0);
        created.setRemoveTime(-1);
        // If learnSkill refuses, false is returned and no message is shown.
        if (!SkillHelper.learnSkill(player, created)) {
            return false;
        }
        // The false argument sends the message to chat rather than the action bar.
        player.displayClientMessage(Component.translatable("trnightmare.skill.raziel.obtainment")
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    /* ============================== Uniques Absorption ============================== */

    /** Забирает все постоянные Unique Skills, кроме {@code except}, и возвращает их ID. */
    public static List<ResourceLocation> stripUniqueSkills(LivingEntity entity, ManasSkill except) {
        // Skills are collected first and forgotten after the loop, so the learned-skill collection
        // is not changed while it is being iterated.
        List<ManasSkill> forget = new ArrayList<>();
        List<ResourceLocation> forgottenIds = new ArrayList<>();
        for (var learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Temporary skills are skipped and are neither forgotten nor reported.
            if (learned.isTemporarySkill()) {
                continue;
            }
            // except is compared by identity, letting the caller keep one unique skill; only Skill
            // instances of type UNIQUE are removed.
            if (learned.getSkill() != except
                    && learned.getSkill() instanceof Skill skill
                    && skill.getType() == Skill.SkillType.UNIQUE) {
                forget.add(learned.getSkill());
                ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(learned.getSkill());
                // An id is reported only if the registry knows the skill, so the returned list can
                // be shorter than the number of skills forgotten.
                if (skillId != null) {
                    forgottenIds.add(skillId);
                }
            }
        }
        for (ManasSkill skill : forget) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
        }
        return forgottenIds;
    }

    /** Текущие загруженные живые сущности, записанные owner как свои подчинённые. */
    public static List<LivingEntity> findLoadedSubordinates(ServerPlayer player) {
        List<LivingEntity> subordinates = new ArrayList<>();
        // With no server, an empty list is returned.
        if (player.getServer() == null) {
            return subordinates;
        }
        // The box spans x and z from -30,000,000 to 30,000,000 and y from -2,048 to 4,096, so
        // every loaded entity in each level falls inside it.
        AABB search = new AABB(
                -30_000_000.0D, -2_048.0D, -30_000_000.0D,
                30_000_000.0D, 4_096.0D, 30_000_000.0D);
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, search)) {
                // The player is skipped even if the ownership helper would report them as their
                // own subordinate.
                if (living == player || !OwnershipCompatHelper.isSubordinate(player, living)) {
                    continue;
                }
                subordinates.add(living);
            }
        }
        // Sorting by dimension id, then display name, gives a stable order; for example entities
        // in minecraft:overworld come before those in minecraft:the_nether.
        subordinates.sort(Comparator
                .comparing((LivingEntity entity) -> entity.level().dimension().location().toString())
                .thenComparing(entity -> entity.getName().getString()));
        return subordinates;
    }

    /** Is a target strong enough by EP or by owning a Unique/Ultimate skill to count as a strong erase? */
    public static boolean isStrongEraseTarget(LivingEntity user, LivingEntity target) {
        // The EP threshold is the larger of the configured minimum and user EP times the ratio;
        // for instance, with minimum 5000 and ratio 0.5, a user with 20000 EP needs a target with
        // at least 10000 EP.
        double userEp = EnergyHelper.getMaxEP(user);
        double targetEp = EnergyHelper.getMaxEP(target);
        if (targetEp >= Math.max(cfg().strongEraseTargetMinEp, userEp * cfg().strongEraseTargetEpRatio)) {
            return true;
        }
        // Failing the EP test, any learned unique or ultimate skill counts, temporary ones
        // included.
        for (var learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (learned.getSkill() instanceof Skill skill
                    && (skill.getType() == Skill.SkillType.UNIQUE || skill.getType() == Skill.SkillType.ULTIMATE)) {
                return true;
            }
        }
        return false;
    }

    /** Awaken the Secretive Intentions Ego Original Skill through Ego API. */
    public static void awakenSecretiveEgo(ServerPlayer player, ManasSkillInstance raziel) {
        // An existing ego makes this a no-op, so repeat calls neither reacquire it nor repeat the
        // message.
        if (EgoAPI.getFrom(player).getEgo(raziel).isPresent()) {
            return;
        }
        // The Ego API skill and the message are granted only when acquireEgo succeeds.
        if (EgoAPI.getFrom(player)
                .acquireEgo(PersonalityRegistry.SECRETIVE.get().createInstance(raziel, player))) {
            EgoAwakeningHelper.grantEgoApiSkill(player);
            player.displayClientMessage(Component.translatable("trnightmare.skill.raziel.secretive_ego_awakened")
                    .withStyle(ChatFormatting.AQUA), false);
        }
    }

    /** Increments the strong-erase counter on the Secretive ego. */
    public static void incrementSecretiveEraseProgress(ServerPlayer player, ManasSkillInstance raziel) {
        EgoAPI.getFrom(player).getEgo(raziel).ifPresent(ego -> {
            // A missing counter reads as 0, so the first strong erase stores 1; without an ego
            // nothing happens.
            int count = ego.getOrCreateTag().getInt("trnightmare_secretive_strong_erases") + 1;
            ego.getOrCreateTag().putInt("trnightmare_secretive_strong_erases", count);
            ego.markDirty();
        });
    }

    /** Records erased uniques on Raziel, both as absorbed and as memorial skills. */
    public static void recordAbsorbedUniqueSkills(ManasSkillInstance raziel, List<ResourceLocation> skillIds) {
        // Absorbed uniques are always added to the memorial list as well, so memorial ids are a
        // superset of absorbed ones.
        mergeSkillIds(raziel, TAG_ABSORBED_UNIQUES, skillIds);
        recordMemorialSkills(raziel, skillIds);
    }

    /** Adds skill memorial IDs. Lists are uncapped. */
    public static void recordMemorialSkills(ManasSkillInstance raziel, List<ResourceLocation> skillIds) {
        mergeSkillIds(raziel, TAG_MEMORIAL_SKILLS, skillIds);
    }

    public static void incrementErasedTargetCount(ManasSkillInstance raziel) {
        // Negative stored values are clamped to 0 before incrementing, so the count restarts at 1.
        int current = Math.max(0, raziel.getOrCreateTag().getInt(TAG_ERASED_TARGETS));
        raziel.getOrCreateTag().putInt(TAG_ERASED_TARGETS, current + 1);
        raziel.markDirty();
    }

    public static int getAbsorbedUniqueCount(LivingEntity entity) {
        // Counts only ids that parse; unparseable entries are not counted. Without Raziel the
        // count is 0.
        return getRaziel(entity)
                .map(instance -> readSkillIds(instance, TAG_ABSORBED_UNIQUES).size())
                .orElse(0);
    }

    public static int getErasedTargetCount(LivingEntity entity) {
        // Returns 0 both without Raziel and for negative stored values.
        return getRaziel(entity)
                .map(instance -> Math.max(0, instance.getOrCreateTag().getInt(TAG_ERASED_TARGETS)))
                .orElse(0);
    }

    public static List<ResourceLocation> getMemorialSkillIds(LivingEntity entity) {
        // Without Raziel this is an empty immutable list.
        return getRaziel(entity)
                .map(instance -> readSkillIds(instance, TAG_MEMORIAL_SKILLS))
                .orElseGet(List::of);
    }

    /** Entity type id, e.g. {@code minecraft:zombie}. */
    public static String entityId(LivingEntity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Falls back to minecraft:unknown when the type has no registry key.
        return id == null
                ? "minecraft:unknown"
                : id.toString();
    }

    private static List<ResourceLocation> readSkillIds(ManasSkillInstance instance, String key) {
        List<ResourceLocation> ids = new ArrayList<>();
        // getList returns an empty list when the key is missing or holds non-string entries, so an
        // unwritten key reads as no ids.
        var list = instance.getOrCreateTag().getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            // Strings that fail to parse are dropped silently.
            ResourceLocation parsed = ResourceLocation.tryParse(list.getString(i));
            if (parsed != null) {
                ids.add(parsed);
            }
        }
        return ids;
    }

    private static void mergeSkillIds(ManasSkillInstance instance, String key, List<ResourceLocation> additions) {
        // Null or empty input returns early, with no tag write and no markDirty.
        if (instance == null || additions == null || additions.isEmpty()) {
            return;
        }
        List<ResourceLocation> merged = new ArrayList<>(readSkillIds(instance, key));
        for (ResourceLocation skillId : additions) {
            // Null ids and ids already present are skipped, so each id is stored once.
            if (skillId != null && !merged.contains(skillId)) {
                merged.add(skillId);
            }
        }
        // The list is stored in alphabetical order of the id strings, not in the order ids were
        // added, and the whole tag is rewritten each time.
        merged.sort(Comparator.comparing(ResourceLocation::toString));
        var list = new ListTag();
        for (ResourceLocation skillId : merged) {
            list.add(StringTag.valueOf(skillId.toString()));
        }
        instance.getOrCreateTag().put(key, list);
        // Flags the instance as changed after the tag is replaced.
        instance.markDirty();
    }
}
