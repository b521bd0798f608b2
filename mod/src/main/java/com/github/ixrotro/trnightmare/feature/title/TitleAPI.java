/*
 * Keeps each player's titles in a compound inside the player's persistent NBT: the owned ids, the
 * active id, the ids granted by command, and kill counters. A world-level holder registry caps how
 * many players may hold each title. Requirements are checked through a string-keyed table of
 * evaluators, and acquisition grants a title once enough requirements pass and a holder slot is
 * free. Granting claims the world slot, writes the NBT, teaches skill rewards and refreshes the
 * player's name. The active title drives attribute modifiers, per-tick healing and effects, and
 * the passive check on attackers. Recording a kill bumps the counters and then re-runs
 * acquisition.
 */
package com.github.ixrotro.trnightmare.feature.title;

import com.github.ixrotro.trnightmare.feature.leader.LeaderWorkLog;
import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.feature.nation.NationAcademy;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class TitleAPI {
    public static final ResourceLocation TRUE_DEMON_LORD = id("true_demon_lord");
    public static final ResourceLocation DEMON_LORD = id("demon_lord");
    public static final ResourceLocation TRUE_HERO = id("true_hero");
    public static final ResourceLocation HERO = id("hero");
    public static final ResourceLocation BEAST_HUNTER = id("beast_hunter");
    public static final ResourceLocation DRAGON_SLAYER = id("dragon_slayer");
    public static final ResourceLocation DAEMON_SLAYER = id("daemon_slayer");
    public static final ResourceLocation ELEMENTAL_EATER = id("elemental_eater");
    public static final ResourceLocation SAVIOR_OF_DWARGON = id("savior_of_dwargon");
    public static final ResourceLocation GOBLIN_CHAMPION = id("goblin_champion");
    public static final ResourceLocation MAJIN_OF_WISDOM = id("majin_of_wisdom");
    public static final ResourceLocation PHANTOM_THIEF = id("phantom_thief");

    /**
     * Key of the compound in persistent NBT that holds all title state; the keys below name
     * entries inside it.
     */
    private static final String ROOT = "trnightmareTitles";
    private static final String OWNED = "Owned";
    private static final String ACTIVE = "Active";
    private static final String COMMAND_GRANTED = "CommandGranted";
    private static final String KILLS = "Kills";
    private static final String KILLS_WITH_EFFECT = "KillsWithEffect";
    /**
     * Maps a requirement type string to its check; registering the same type again replaces the
     * earlier evaluator.
     */
    private static final Map<String, RequirementEvaluator> REQUIREMENT_EVALUATORS = new HashMap<>();

    static {
        // Each evaluator gets the player and the whole requirement, reads its own named
        // parameters, and returns whether that one requirement holds right now.
        registerRequirement("true_demon_lord", (player, requirement) -> TensuraStorages.getExistenceFrom(player).isTrueDemonLord());
        registerRequirement("demon_lord_seed", (player, requirement) -> TensuraStorages.getExistenceFrom(player).isDemonLordSeed());
        registerRequirement("true_hero", (player, requirement) -> TensuraStorages.getExistenceFrom(player).isTrueHero());
        registerRequirement("hero_egg", (player, requirement) -> TensuraStorages.getExistenceFrom(player).isHeroEgg());
        // Compares the stored counter written by recordKill for this target type against "count",
        // passing 1 as the default.
        registerRequirement("kills", (player, requirement) -> killCount(player, requirement.parameter("target_type")) >= requirement.intParameter("count", 1));
        registerRequirement("minimum_ep", (player, requirement) -> TensuraStorages.getExistenceFrom(player).getEP() >= requirement.doubleParameter("amount", 0));
        registerRequirement("has_skill", (player, requirement) -> {
            // tryParse yields null for a malformed id, so a bad "skill" parameter fails the check
            // instead of throwing.
            ResourceLocation skillId = ResourceLocation.tryParse(requirement.parameter("skill"));
            ManasSkill skill = skillId == null ? null : SkillAPI.getSkillRegistry().get(skillId);
            return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent();
        });
        registerRequirement("race_contains", (player, requirement) -> {
            // Case-insensitive substring match on the race id, so "Demon" becomes "demon" and
            // matches any race id containing it; a blank value is refused because contains would
            // accept every race.
            String needle = requirement.parameter("value").toLowerCase();
            if (needle.isBlank()) return false;
            return RaceAPI.getRaceFrom(player).getRace()
                    .map(race -> race.getRaceId().toString().toLowerCase().contains(needle))
                    .orElse(false);
        });
        registerRequirement("mastered_magic_count", (player, requirement) -> masteredMagicCount(player) >= requirement.intParameter("count", 1));
        // Reads the counter stored under "targetType|effect", the same key that recordKill builds.
        registerRequirement("kills_with_effect", (player, requirement) -> {
            String targetType = requirement.parameter("target_type");
            String effectId = requirement.parameter("effect");
            int count = requirement.intParameter("count", 1);
            return killCountWithEffect(player, targetType, effectId) >= count;
        });

        // Non-Tensura requirement types
        registerRequirement("has_title", (player, requirement) -> {
            ResourceLocation titleId = ResourceLocation.tryParse(requirement.parameter("title"));
            return titleId != null && has(player, titleId);
        });
        registerRequirement("player_level", (player, requirement) ->
                player.experienceLevel >= requirement.intParameter("level", 1));
        registerRequirement("leader_record", (player, requirement) ->
                LeaderWorkLog.lifetime(player, requirement.parameter("stat")) >= requirement.intParameter("count", 1));
        registerRequirement("nation_record", (player, requirement) ->
                NationAcademy.record(player, requirement.parameter("stat")) >= requirement.intParameter("count", 1));
        registerRequirement("has_effect", (player, requirement) -> {
            ResourceLocation effectId = ResourceLocation.tryParse(requirement.parameter("effect"));
            if (effectId == null) return false;
            // An effect id that fails to parse or is not registered makes the requirement fail.
            net.minecraft.world.effect.MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(effectId);
            return effect != null && player.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
        });
        registerRequirement("attribute_value", (player, requirement) -> {
            ResourceLocation attributeId = ResourceLocation.tryParse(requirement.parameter("attribute"));
            if (attributeId == null) return false;
            // A null result means the attribute is unregistered or absent on the player; either
            // way the requirement fails.
            AttributeInstance attribute = getAttribute(player, attributeId);
            return attribute != null && attribute.getValue() >= requirement.doubleParameter("value", 0);
        });
    }

    private TitleAPI() {
    }

    /**
     * Every id made here lives in the "trnightmare" namespace.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    /**
     * A null or blank type or a null evaluator throws at once; a valid registration overwrites any
     * prior entry for that type.
     */
    public static void registerRequirement(String type, RequirementEvaluator evaluator) {
        if (type == null || type.isBlank() || evaluator == null) {
            throw new IllegalArgumentException("Title requirement type and evaluator are required");
        }
        REQUIREMENT_EVALUATORS.put(type, evaluator);
    }

    /** Whether a requirement type has a registered evaluator. */
    public static boolean knownRequirement(String type) {
        return REQUIREMENT_EVALUATORS.containsKey(type);
    }

    /**
     * A requirement whose type has no evaluator always counts as unmet, so a misspelled type can
     * never be satisfied.
     */
    public static boolean meetsRequirement(ServerPlayer player, TitleRequirement requirement) {
        RequirementEvaluator evaluator = REQUIREMENT_EVALUATORS.get(requirement.type());
        return evaluator != null && evaluator.test(player, requirement);
    }

    public static int countMetRequirements(ServerPlayer player, TitleDefinition title) {
        // Counts the passing requirements and does not stop at the first failure.
        return (int) title.requirements().stream().filter(requirement -> meetsRequirement(player, requirement)).count();
    }

    /**
     * A title with no requirements always passes; otherwise enough must pass. Example: 3
     * requirements with requiredRequirements 2 and two passing gives 2 >= 2, so true.
     */
    public static boolean meetsAcquisitionRequirements(ServerPlayer player, TitleDefinition title) {
        return title.requirements().isEmpty() || countMetRequirements(player, title) >= title.requiredRequirements();
    }

    /**
     * Fails for a title the player already owns, even when the requirements and slots would allow
     * it.
     */
    public static boolean canObtain(ServerPlayer player, TitleDefinition title) {
        return !has(player, title.id())
                && meetsAcquisitionRequirements(player, title)
                && hasAvailableHolderSlot(player, title);
    }

    public static boolean tryObtain(ServerPlayer player, ResourceLocation titleId) {
        TitleDefinition title = TitleRegistry.get(titleId).orElse(null);
        // Short-circuits, so grant runs only for a registered title that passed canObtain.
        return title != null && canObtain(player, title) && grant(player, titleId);
    }

    public static boolean grant(ServerPlayer player, ResourceLocation titleId) {
        return grant(player, titleId, false);
    }

    /**
     * Grants a title. When {@code commandGrant} is true the grant is tracked as
     * command-exclusive, meaning the death-reconciliation pass will remove it if
     * the holder still fails the requirements on death.  Acquisition-triggered
     * grants (tryObtain) must never call this overload with {@code true}.
     */
    public static boolean grant(ServerPlayer player, ResourceLocation titleId, boolean commandGrant) {
        TitleDefinition title = TitleRegistry.get(titleId).orElse(null);
        // Re-checks ownership because commands can call grant directly without going through
        // canObtain.
        if (title == null || has(player, titleId)) return false;
        TitleWorldData worldData = TitleWorldData.get(player.serverLevel());
        // The world slot is claimed before any NBT is touched, so a refused claim leaves the
        // player unchanged apart from the chat message.
        if (!worldData.claim(titleId, player.getUUID(), title.maxHolders())) {
            player.sendSystemMessage(Component.translatable("trnightmare.title.holder_limit").withStyle(ChatFormatting.RED));
            return false;
        }
        // The owned list is written first so that the flag update, skill rewards and name refresh
        // below all see the new title.
        Set<String> owned = ownedIds(player);
        owned.add(titleId.toString());
        writeOwned(player, owned);
        // A normal grant removes any leftover command mark so the title is treated as earned at
        // death reconciliation.
        if (commandGrant) {
            markCommandGranted(player, titleId);
        } else {
            clearCommandGrant(player, titleId);
        }
        grantSkillRewards(player, title);
        // The title manager skill is taught on every successful grant, not only the first.
        SkillHelper.learnSkill(player, ExtraSkills.TITLE_MANAGER.get());
        CharacterNameHelper.refreshPlayerName(player);
        player.sendSystemMessage(Component.translatable("trnightmare.title.granted", displayName(titleId)).withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static boolean revoke(ServerPlayer player, ResourceLocation titleId) {
        Set<String> owned = ownedIds(player);
        // Even when the title was not owned, any command mark is dropped; the world slot is left
        // alone and false is returned.
        if (!owned.remove(titleId.toString())) {
            clearCommandGrant(player, titleId);
            return false;
        }
        writeOwned(player, owned);
        // Clearing the active entry here lets syncActiveStatBenefits below strip that title's
        // modifiers.
        if (titleId.toString().equals(root(player).getString(ACTIVE))) {
            root(player).remove(ACTIVE);
        }
        clearCommandGrant(player, titleId);
        // Frees the holder slot so another player can claim the title.
        TitleWorldData.get(player.serverLevel()).release(titleId, player.getUUID());
        syncActiveStatBenefits(player);
        CharacterNameHelper.refreshPlayerName(player);
        return true;
    }

    /**
     * Returns true whatever the player owned before; the world data drops this player from every
     * title.
     */
    public static boolean revokeAll(ServerPlayer player) {
        Set<String> owned = ownedIds(player);
        owned.clear();
        writeOwned(player, owned);
        root(player).remove(ACTIVE);
        fullClearCommandGrant(player);
        TitleWorldData.get(player.serverLevel()).releaseFromAll(player.getUUID());
        syncActiveStatBenefits(player);
        CharacterNameHelper.refreshPlayerName(player);
        return true;
    }

    public static boolean has(ServerPlayer player, ResourceLocation titleId) {
        return ownedIds(player).contains(titleId.toString());
    }

    /**
     * Stored ids that fail to parse are skipped, and the returned set is an unmodifiable copy.
     */
    public static Set<ResourceLocation> owned(ServerPlayer player) {
        Set<ResourceLocation> result = new HashSet<>();
        for (String id : ownedIds(player)) {
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            if (parsed != null) result.add(parsed);
        }
        return Set.copyOf(result);
    }

    /**
     * Replaces any previous active title; the stat sync removes the old title's modifiers before
     * adding the new ones.
     */
    public static boolean activate(ServerPlayer player, ResourceLocation titleId) {
        if (!has(player, titleId)) return false;
        root(player).putString(ACTIVE, titleId.toString());
        syncActiveStatBenefits(player);
        CharacterNameHelper.refreshPlayerName(player);
        player.sendSystemMessage(Component.translatable("trnightmare.title.activated", displayName(titleId)).withStyle(ChatFormatting.GOLD));
        return true;
    }

    public static void clearActive(ServerPlayer player) {
        root(player).remove(ACTIVE);
        syncActiveStatBenefits(player);
        CharacterNameHelper.refreshPlayerName(player);
        player.sendSystemMessage(Component.translatable("trnightmare.title.cleared").withStyle(ChatFormatting.YELLOW));
    }

    public static Optional<TitleDefinition> active(ServerPlayer player) {
        // An id that fails to parse or is not in the registry yields empty, so a stale active
        // entry gives no benefits.
        ResourceLocation id = ResourceLocation.tryParse(root(player).getString(ACTIVE));
        return id == null ? Optional.empty() : TitleRegistry.get(id);
    }

    /**
     * Order matters: slots and skill rewards are restored for titles already owned, then new
     * acquisitions are tried, and only then are stats and the name rebuilt from the final state.
     */
    public static void syncPlayer(ServerPlayer player) {
        for (ResourceLocation titleId : owned(player)) {
            // Brings the world holder registry back in line with this player's owned list, one
            // title at a time.
            TitleWorldData.get(player.serverLevel()).reconcile(titleId, player.getUUID());
            TitleRegistry.get(titleId).ifPresent(title -> grantSkillRewards(player, title));
        }
        evaluateAcquisitions(player);
        syncActiveStatBenefits(player);
        CharacterNameHelper.refreshPlayerName(player);
    }

    /**
     * Copies {@code source}'s title NBT to {@code target}, or clears the
     * target's title NBT when the source has none.
     */
    public static void copyTitleState(ServerPlayer source, ServerPlayer target) {
        // Does nothing when either player is missing.
        if (source == null || target == null) return;
        CompoundTag sourceRoot = source.getPersistentData().getCompound(ROOT);
        // An empty source wipes the target's title state rather than leaving old data on it.
        if (sourceRoot.isEmpty()) {
            target.getPersistentData().remove(ROOT);
            return;
        }
        // Stores a copy, so later changes to one player's tag do not reach the other.
        target.getPersistentData().put(ROOT, sourceRoot.copy());
    }

    /**
     * Removes only command-granted titles when the player no longer satisfies
     * their requirements; acquisition-earned titles are treated as permanent
     * once obtained and are never removed.
     */
    public static void reconcileDeathTitles(ServerPlayer player) {
        // Collects survivors into new sets that replace both lists after the loop.
        Set<String> owned = ownedIds(player);
        Set<String> commandGranted = commandGrantedIds(player);
        Set<String> survivingOwned = new HashSet<>();
        Set<String> survivingCommandGrants = new HashSet<>();

        for (String idString : owned) {
            ResourceLocation titleId = ResourceLocation.tryParse(idString);
            if (titleId == null) continue;
            TitleDefinition title = TitleRegistry.get(titleId).orElse(null);
            // Unknown titles are dropped from the owned list.
            if (title == null) continue;

            boolean commandGrant = commandGranted.contains(idString);
            // A title with no requirements never counts as earned, so a command-granted title
            // without requirements is always removed here.
            boolean earned = !title.requirements().isEmpty() && meetsAcquisitionRequirements(player, title);

            if (commandGrant && !earned) {
                // revoke writes the owned list itself and also handles the active entry, the world
                // slot, stats and the name; the write after the loop then replaces the list with
                // the survivors.
                revoke(player, titleId);
                continue;
            }
            survivingOwned.add(idString);
            if (commandGrant) {
                survivingCommandGrants.add(idString);
            }
        }

        // Writing only the survivors also drops ids that failed to parse or are no longer
        // registered.
        writeOwned(player, survivingOwned);
        writeCommandGranted(player, survivingCommandGrants);
        // syncPlayer may grant titles again right away through acquisition if their requirements
        // are met.
        syncPlayer(player);
    }

    public static void evaluateAcquisitions(ServerPlayer player) {
        // Only titles that have requirements are picked up automatically; titles without
        // requirements come only from grant.
        for (TitleDefinition title : TitleRegistry.all()) {
            if (!title.requirements().isEmpty()) {
                tryObtain(player, title.id());
            }
        }
    }

    public static void recordKill(ServerPlayer player, LivingEntity killed) {
        // Sets remove duplicates, so one kill raises each target type's counter once even when
        // several titles use the same type.
        Set<String> matchedTypes = new HashSet<>();
        Set<String> conditionalKills = new HashSet<>();

        for (TitleDefinition title : TitleRegistry.all()) {
            for (TitleRequirement requirement : title.requirements()) {
                if ("kills".equals(requirement.type())) {
                    String targetType = requirement.parameter("target_type");
                    if (!targetType.isBlank() && TitleHelper.matchesType(killed, targetType)) {
                        matchedTypes.add(targetType);
                    }
                } else if ("kills_with_effect".equals(requirement.type())) {
                    String targetType = requirement.parameter("target_type");
                    String effectId = requirement.parameter("effect");
                    if (!targetType.isBlank() && !effectId.isBlank()
                            && TitleHelper.matchesType(killed, targetType)) {
                        // The key is "type|effect", matching what killCountWithEffect reads.
                        conditionalKills.add(targetType + "|" + effectId);
                    }
                }
            }
        }

        if (!matchedTypes.isEmpty()) {
            // getCompound hands back a new empty tag when the key is missing, so the updated tag
            // has to be put back.
            CompoundTag kills = root(player).getCompound(KILLS);
            // A missing counter reads as 0; for example 4 becomes 5.
            matchedTypes.forEach(type -> kills.putInt(type, kills.getInt(type) + 1));
            root(player).put(KILLS, kills);
            evaluateAcquisitions(player);
        }

        if (!conditionalKills.isEmpty()) {
            CompoundTag killsWithEffect = root(player).getCompound(KILLS_WITH_EFFECT);
            boolean changed = false;
            for (String entry : conditionalKills) {
                // Splits at the first '|': the target type is before it and the effect id after
                // it.
                int sep = entry.indexOf('|');
                if (sep < 0) continue;
                ResourceLocation effectLoc = ResourceLocation.tryParse(entry.substring(sep + 1));
                // The kill counts only if the player has that effect at the moment of the kill.
                if (effectLoc != null && hasEffect(player, effectLoc)) {
                    killsWithEffect.putInt(entry, killsWithEffect.getInt(entry) + 1);
                    changed = true;
                }
            }
            // Writes and re-runs acquisition only when at least one counter moved.
            if (changed) {
                root(player).put(KILLS_WITH_EFFECT, killsWithEffect);
                evaluateAcquisitions(player);
            }
        }
    }

    /**
     * Reads 0 for a type that was never counted.
     */
    public static int killCount(ServerPlayer player, String targetType) {
        return root(player).getCompound(KILLS).getInt(targetType);
    }

    public static int killCountWithEffect(ServerPlayer player, String targetType, String effectId) {
        return root(player).getCompound(KILLS_WITH_EFFECT).getInt(targetType + "|" + effectId);
    }

    /**
     * Counts learned skills that are both mastered and Magic; mastered non-magic skills are not
     * counted.
     */
    public static int masteredMagicCount(ServerPlayer player) {
        int count = 0;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance.isMastered(player) && instance.getSkill() instanceof Magic) {
                count++;
            }
        }
        return count;
    }

    public static int holderCount(ServerPlayer player, ResourceLocation titleId) {
        return TitleWorldData.get(player.serverLevel()).holderCount(titleId);
    }

    /**
     * A limit of 0 or below is treated as unlimited; otherwise the result is clamped at 0, so a
     * limit of 3 with 5 holders gives 0 rather than -2.
     */
    public static int remainingHolderSlots(ServerPlayer player, TitleDefinition title) {
        return title.maxHolders() <= 0
                ? Integer.MAX_VALUE
                : Math.max(0, title.maxHolders() - holderCount(player, title.id()));
    }

    /**
     * An owner always has a slot, so the cap never blocks a player who already holds the title.
     */
    public static boolean hasAvailableHolderSlot(ServerPlayer player, TitleDefinition title) {
        return title.maxHolders() <= 0
                || has(player, title.id())
                || remainingHolderSlots(player, title) > 0;
    }

    /**
     * True only when the active title has a positive EP ratio, the attacker was not provoked, is
     * not excluded, and has less EP than the player's EP times the ratio. Example: 10000 EP with
     * ratio 0.1 blocks attackers below 1000 EP.
     */
    public static boolean neutralizes(ServerPlayer player, LivingEntity potentialAttacker) {
        return active(player)
                .filter(title -> title.benefits().passiveEpRatio() > 0)
                .filter(title -> !TitleHelper.wasProvokedBy(potentialAttacker, player))
                .filter(title -> !TitleHelper.excluded(title, potentialAttacker))
                .filter(title -> TensuraStorages.getExistenceFrom(potentialAttacker).getEP()
                        < TensuraStorages.getExistenceFrom(player).getEP() * title.benefits().passiveEpRatio())
                .isPresent();
    }

    /**
     * Removes every title's modifiers first, so switching or clearing the active title leaves none
     * behind, and the add below never meets a modifier with the same id.
     */
    public static void syncActiveStatBenefits(ServerPlayer player) {
        for (TitleDefinition definition : TitleRegistry.all()) {
            for (TitleStatIncrease stat : definition.benefits().statIncreases()) {
                AttributeInstance attribute = getAttribute(player, stat.attribute());
                if (attribute != null) attribute.removeModifier(statModifierId(definition.id(), stat.attribute()));
            }
        }
        active(player).ifPresent(title -> {
            for (TitleStatIncrease stat : title.benefits().statIncreases()) {
                AttributeInstance attribute = getAttribute(player, stat.attribute());
                if (attribute != null) {
                    attribute.addPermanentModifier(new AttributeModifier(
                            statModifierId(title.id(), stat.attribute()), stat.amount(), stat.operation()));
                }
            }
        });
    }

    /**
     * Runs every tick; the per-second regen is divided by 20 ticks, so 2.0 per second heals 0.1
     * per tick.
     */
    public static void tickActiveTitleBenefits(ServerPlayer player) {
        active(player).ifPresent(title -> {
            if (title.healthRegenPerSecond() > 0) {
                player.heal((float) (title.healthRegenPerSecond() / 20.0));
            }
            for (ResourceLocation effectId : title.passiveEffects()) {
                net.minecraft.world.effect.MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(effectId);
                if (effect != null) {
                    // A 40-tick, amplifier-0 effect with ambient and particles off, renewed each
                    // tick, so it stays on while the title is active.
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect), 40, 0, false, false));
                }
            }
        });
    }

    /**
     * An id that is not registered is shown as its raw text, with no styling.
     */
    public static Component displayName(ResourceLocation titleId) {
        return TitleRegistry.get(titleId)
                .map(TitleAPI::styledName)
                .orElse(Component.literal(titleId.toString()));
    }

    public static MutableComponent styledName(TitleDefinition title) {
        return styledName(title.name(), title.style());
    }

    /** A name drawn in a title style (also used for previews of titles not yet saved). */
    public static MutableComponent styledName(String name, TitleStyle titleStyle) {
        MutableComponent component = Component.literal(name);
        Style style = Style.EMPTY;
        String colorName = titleStyle.color();
        // A null or blank color leaves the name uncolored; bold is applied on its own.
        if (colorName != null && !colorName.isBlank()) {
            style = applyColor(style, colorName);
        }
        if (titleStyle.bold()) {
            style = style.withBold(true);
        }
        return component.setStyle(style);
    }

    private static Style applyColor(Style style, String colorName) {
        // Only the "#RRGGBB" form is read as hex, e.g. "#FF8800" becomes 0xFF8800; bad hex digits
        // leave the style unchanged.
        if (colorName.startsWith("#") && colorName.length() == 7) {
            try {
                return style.withColor(TextColor.fromRgb(Integer.parseInt(colorName.substring(1), 16)));
            } catch (NumberFormatException ignored) {
                return style;
            }
        }
        // Names are lowercased and spaces become underscores, so "Dark Red" becomes "dark_red";
        // "grey" is also accepted, and an unknown name leaves the style unchanged.
        ChatFormatting formatting = ChatFormatting.getByName(colorName.toLowerCase(Locale.ROOT).replace(' ', '_'));
        if (formatting == null && "grey".equalsIgnoreCase(colorName)) {
            formatting = ChatFormatting.GRAY;
        }
        return formatting == null ? style : style.applyFormat(formatting);
    }

    private static AttributeInstance getAttribute(ServerPlayer player, ResourceLocation id) {
        Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(id);
        // Returns null when the attribute is unregistered or the player does not have it.
        return attribute == null ? null : player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
    }

    /**
     * One id for each title and attribute pair, e.g. hero with minecraft:generic.max_health gives
     * trnightmare:title/trnightmare/hero/minecraft/generic.max_health, so two stats of one title
     * on the same attribute share an id.
     */
    private static ResourceLocation statModifierId(ResourceLocation titleId, ResourceLocation attributeId) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "title/" + titleId.getNamespace() + "/" + titleId.getPath()
                        + "/" + attributeId.getNamespace() + "/" + attributeId.getPath());
    }

    private static boolean hasEffect(ServerPlayer player, ResourceLocation effectId) {
        net.minecraft.world.effect.MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(effectId);
        return effect != null && player.hasEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
    }

    /**
     * Unknown skill ids are skipped; learnSkill runs on every call, including each syncPlayer.
     */
    private static void grantSkillRewards(ServerPlayer player, TitleDefinition title) {
        for (ResourceLocation skillId : title.benefits().skillRewards()) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
            if (skill != null) SkillHelper.learnSkill(player, skill);
        }
    }

    /**
     * Creates the compound if it is missing or has the wrong tag type, then returns the stored tag
     * so edits persist.
     */
    private static CompoundTag root(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.contains(ROOT, Tag.TAG_COMPOUND)) {
            persistentData.put(ROOT, new CompoundTag());
        }
        return persistentData.getCompound(ROOT);
    }

    /**
     * Returns a new mutable set; changes reach NBT only through writeOwned.
     */
    private static Set<String> ownedIds(ServerPlayer player) {
        Set<String> ids = new HashSet<>();
        ListTag list = root(player).getList(OWNED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) ids.add(list.getString(i));
        return ids;
    }

    private static Set<String> commandGrantedIds(ServerPlayer player) {
        Set<String> ids = new HashSet<>();
        ListTag list = root(player).getList(COMMAND_GRANTED, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) ids.add(list.getString(i));
        return ids;
    }

    /**
     * Sorting keeps the stored list order stable whatever the set's order.
     */
    private static void writeOwned(ServerPlayer player, Set<String> owned) {
        ListTag list = new ListTag();
        owned.stream().sorted().forEach(id -> list.add(StringTag.valueOf(id)));
        root(player).put(OWNED, list);
    }

    private static void writeCommandGranted(ServerPlayer player, Set<String> commandGranted) {
        ListTag list = new ListTag();
        commandGranted.stream().sorted().forEach(id -> list.add(StringTag.valueOf(id)));
        root(player).put(COMMAND_GRANTED, list);
    }

    private static void markCommandGranted(ServerPlayer player, ResourceLocation titleId) {
        Set<String> commandGranted = commandGrantedIds(player);
        commandGranted.add(titleId.toString());
        writeCommandGranted(player, commandGranted);
    }

    /**
     * Writes only when an entry was actually removed.
     */
    private static void clearCommandGrant(ServerPlayer player, ResourceLocation titleId) {
        Set<String> commandGranted = commandGrantedIds(player);
        if (commandGranted.remove(titleId.toString())) {
            writeCommandGranted(player, commandGranted);
        }
    }

    /**
     * Always writes an empty list, even when nothing was marked.
     */
    private static void fullClearCommandGrant(ServerPlayer player) {
        Set<String> commandGranted = commandGrantedIds(player);
        commandGranted.clear();
        writeCommandGranted(player, commandGranted);
    }

    @FunctionalInterface
    public interface RequirementEvaluator {
        boolean test(ServerPlayer player, TitleRequirement requirement);
    }
}
