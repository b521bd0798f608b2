/*
 * Runs skill evolution for players: a recipe tied to an owner skill consumes an input skill and
 * yields one skill picked from a weighted result pool. listMenuInputs and preview read recipes
 * from SkillEvolutionRecipeManager and report what the player could attempt. execute (weighted
 * roll) and executeQuiz (answer-driven pick) both funnel into executeResolved, which re-checks
 * every gate before changing anything. Skill ids go through resolveSkill, which falls back on an
 * alias table, so recipes may name either namespace. Each owner/recipe pair can be attempted once
 * per player; that record lives in the player's persistent NBT and is written only by
 * markAttempted, just before the result is learned.
 */
package com.github.ixrotro.trnightmare.ability.evolution;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipe;
import com.github.ixrotro.trnightmare.data.SkillEvolutionRecipeManager;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.menu.SkillMenuHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SkillEvolutionHelper {

    /**
     * Scales a recipe's mpCost into the magicule cost checked for an attempt, in both preview and
     * executeResolved; a recipe with mpCost 250 asks for 1,000.
     */
    public static final double MP_COST_MULTIPLIER = 4.0D;

    /**
     * Key of the persistent-data compound holding attempts, laid out as root, then owner id
     * string, then a "recipes" list of recipe id strings.
     */
    private static final String PERSIST_ATTEMPTED_ROOT = "trnightmare_skill_evolution_attempted";
    /**
     * Boolean flag read from the input skill's instance tag and set on the created result, so the
     * flag survives evolution.
     */
    private static final String EGO_KILLED_TAG = "EgoKilled";

    /**
     * Consulted by resolveSkill only after a direct registry lookup misses, mapping each
     * trnightmare id to the tensura id with the same path; Map.ofEntries yields an immutable map.
     */
    private static final Map<ResourceLocation, ResourceLocation> SKILL_ALIASES = Map.ofEntries(
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "analyst"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "analyst")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "seeker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "seeker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "great_sage"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "great_sage")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "lust"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "lust")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "greed"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "greed")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "unyielding"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "unyielding")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "guardian"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "guardian")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "commander"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "commander")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "oppressor"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "oppressor")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "spearhead"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "spearhead")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "suppressor"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "suppressor")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "berserk"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "berserk")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "berserker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "berserker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "fighter"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "fighter")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "martial_master"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "martial_master")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "murderer"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "murderer")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_striker"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "shadow_striker")),
            Map.entry(ResourceLocation.fromNamespaceAndPath("trnightmare", "wrath"),
                    ResourceLocation.fromNamespaceAndPath("tensura", "wrath"))
    );

    private SkillEvolutionHelper() {}

    /**
     * Input skills offered in the evolution menu for this owner: recipes of the owner that haven't been
     * attempted yet for <em>this</em> owner and whose input skill resolves. The player doesn't need to
     * hold the input right now. Sorted by path.
     */
    public static List<ResourceLocation> listMenuInputs(ServerPlayer player, ResourceLocation ownerId) {
        // Ordering and duplicate detection use only the path, so several recipes sharing one input
        // collapse to one entry, as would inputs with the same path in different namespaces.
        Set<ResourceLocation> seen = new TreeSet<>(Comparator.comparing(ResourceLocation::getPath));
        TRNightmare.LOGGER.info("Evaluating skill evolution recipes for owner {}", ownerId);
        for (SkillEvolutionRecipe recipe : SkillEvolutionRecipeManager.INSTANCE.forOwner(ownerId)) {
            TRNightmare.LOGGER.info("Consider recipe {} for owner {}: input={} owners={}",
                recipe.id(), ownerId, recipe.input(), recipe.owners());
            // Attempts are recorded per owner, so a recipe attempted under one owner still shows
            // under another owner that lists it.
            if (hasAttempted(player, ownerId, recipe.id())) {
                TRNightmare.LOGGER.info("Recipe {} filtered because it was already attempted", recipe.id());
                continue;
            }
            // The input is not hidden just because the player isn't holding it right now.
            if (resolveSkill(recipe.input()) == null) {
                TRNightmare.LOGGER.info("Recipe {} filtered because input skill {} could not be resolved",
                    recipe.id(), recipe.input());
                continue;
            }
            // Ownership only affects logging here; the real ownership check happens in
            // executeResolved.
            boolean owned = ownsSkill(player, recipe.input());
            if (!owned) {
                TRNightmare.LOGGER.info("Recipe {} accepted for owner {} as a menu option despite player not currently owning input skill {}",
                    recipe.id(), ownerId, recipe.input());
            }
            TRNightmare.LOGGER.info("Recipe {} accepted for owner {}", recipe.id(), ownerId);
            seen.add(recipe.input());
        }
        // Returns an immutable copy in path order; no recipes, or all of them filtered, gives an
        // empty list.
        return List.copyOf(seen);
    }

    public static boolean execute(ServerPlayer player, ManasSkillInstance owner, ResourceLocation ownerId,
                                  ResourceLocation inputSkillId) {
        // An owner/input pair without a recipe is refused before any preview or roll work.
        Optional<SkillEvolutionRecipe> recipeOpt =
                SkillEvolutionRecipeManager.INSTANCE.findByOwnerAndInput(ownerId, inputSkillId);
        if (recipeOpt.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.unavailable")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        SkillEvolutionRecipe recipe = recipeOpt.get();
        // Eligibility comes from preview, which recomputes it from the player's current skills; an
        // empty list makes roll return null, which executeResolved later refuses.
        List<SkillEvolutionRecipe.WeightedResult> eligible =
                preview(player, ownerId, inputSkillId).map(EvolutionPreview::eligibleResults).orElse(List.of());
        // Picks with the player's own random source, weighted by the possibly doubled weights from
        // eligibleResults.
        SkillEvolutionRecipe.WeightedResult rolled = roll(eligible, player.getRandom());
        return executeResolved(player, owner, ownerId, recipe, rolled);
    }

    /**
     * Quiz-gated attempt: the result is picked from the eligible pool by the quiz helper using the
     * given answer code instead of a weighted roll.
     */
    public static boolean executeQuiz(ServerPlayer player, ManasSkillInstance owner, ResourceLocation ownerId,
                                      ResourceLocation inputSkillId, int answerCode) {
        Optional<SkillEvolutionRecipe> recipeOpt =
                SkillEvolutionRecipeManager.INSTANCE.findByOwnerAndInput(ownerId, inputSkillId);
        if (recipeOpt.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.unavailable")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        SkillEvolutionRecipe recipe = recipeOpt.get();
        List<SkillEvolutionRecipe.WeightedResult> eligible =
                preview(player, ownerId, inputSkillId).map(EvolutionPreview::eligibleResults).orElse(List.of());
        // The quiz helper receives the same eligible pool a roll would, and a null pick is refused
        // by executeResolved as no result.
        SkillEvolutionRecipe.WeightedResult resolved =
                SkillEvolutionQuizHelper.selectResult(recipe, eligible, answerCode);
        return executeResolved(player, owner, ownerId, recipe, resolved);
    }

    /**
     * Shared execution gates + resolution, given an already-resolved result. A null or no longer
     * eligible {@code chosenResult} refuses the attempt.
     */
    private static boolean executeResolved(ServerPlayer player, ManasSkillInstance owner, ResourceLocation ownerId,
                                           SkillEvolutionRecipe recipe,
                                           SkillEvolutionRecipe.WeightedResult chosenResult) {
        // Gates run from the most basic to the most specific, and each one that fails returns
        // before any state is touched; mutation of the player starts only with item consumption.
        if (owner.isTemporarySkill()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.temporary_owner")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (hasAttempted(player, ownerId, recipe.id())) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.already_attempted")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!ownsSkill(player, recipe.input())) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.unavailable")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (!meetsRequirements(player, recipe)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.requirements")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Recomputed here rather than taken from the caller, so a result the player learned in the
        // meantime drops out.
        List<SkillEvolutionRecipe.WeightedResult> eligible = eligibleResults(player, recipe);
        if (eligible.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.no_results")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Example: mpCost 300 times 4.0 gives 1,200, which is checked through
        // EnergyHelper.isOutOfEnergy before any later gate.
        double attemptCost = recipe.mpCost() * MP_COST_MULTIPLIER;
        if (EnergyHelper.isOutOfEnergy(player, 0.0D, attemptCost)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.designer.create.no_mp")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Capacity must cover the most expensive eligible result, not just the chosen one, so this
        // refusal doesn't depend on the pick; with results costing 5,000 and 20,000, a capacity of
        // 10,000 is refused and the message shows 20,000.
        double maxAcquiring = maxResultAcquiringCost(eligible);
        double maxMagiculeCapacity = EnergyHelper.getMaxMagicule(player);
        if (maxMagiculeCapacity < maxAcquiring) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.max_mp",
                    formatMp(maxAcquiring)).withStyle(ChatFormatting.RED));
            return false;
        }

        // Compares by skill id only, so a chosen result whose weight was doubled in the pool still
        // matches.
        if (chosenResult == null || eligible.stream().noneMatch(result -> result.skill().equals(chosenResult.skill()))) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.no_results")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // A result that resolves to a ManasSkill but not to a Tensura Skill can't be costed or
        // learned here and is refused as a failure.
        ManasSkill resultSkill = resolveSkill(chosenResult.skill());
        if (!(resultSkill instanceof Skill ts)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.failed")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Unlike the pool-wide check above, this uses the chosen result's own acquiring cost; the
        // energy check after it refuses without sending a message.
        double resultCost = SkillMenuHelper.resolveAcquiringMagiculeCost(ts, resultSkill);
        if (maxMagiculeCapacity < resultCost) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.max_mp",
                    formatMp(resultCost)).withStyle(ChatFormatting.RED));
            return false;
        }
        if (EnergyHelper.isOutOfEnergy(player, 0.0D, resultCost)) {
            return false;
        }

        // A throwaway instance at zero mastery lets canLearnSkill judge the result as the player
        // would first receive it, without adding anything to storage.
        TensuraSkillInstance probe = new TensuraSkillInstance(resultSkill);
        probe.setMastery(0.0D);
        if (!ts.canLearnSkill(probe, player)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.cannot_learn",
                    ts.getName()).withStyle(ChatFormatting.RED));
            return false;
        }

        // consumeItems repeats the item check, so items are taken only when the full amount is
        // present; this is the last gate before persistent changes.
        if (!consumeItems(player, recipe.requiredItems())) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.requirements")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // The EgoKilled flag is read from the input instance now, while the player still holds it,
        // because forgetRequiredSkills removes that skill later.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean inheritEgoKilled = false;
        ManasSkill inputSkill = resolveSkill(recipe.input());
        if (inputSkill != null) {
            Optional<ManasSkillInstance> inputInst = storage.getSkill(inputSkill);
            inheritEgoKilled = inputInst.isPresent()
                    && inputInst.get().getOrCreateTag().getBoolean(EGO_KILLED_TAG);
        }

        // From here on the attempt counts: the recipe is recorded for this owner and the owner
        // skill gains a mastery point, both before the result is learned.
        markAttempted(player, ownerId, recipe.id());
        owner.addMasteryPoint(player);
        owner.markDirty();

        // A remove time of -1 makes the result permanent, which is what eligibleResults reads as
        // permanently owned, so this result drops out of later pools.
        TensuraSkillInstance created = new TensuraSkillInstance(resultSkill);
        created.setMastery(0.0D);
        created.setRemoveTime(-1);
        // The tags naming the owner skill, the input and the recipe are written only when the
        // owner skill has a registry id.
        ResourceLocation ownerSkillId = SkillAPI.getSkillRegistry().getId(owner.getSkill());
        if (ownerSkillId != null) {
            created.getOrCreateTag().putString("Creator", ownerSkillId.toString());
            created.getOrCreateTag().putString("EvolvedFrom", recipe.input().toString());
            created.getOrCreateTag().putString("EvolutionRecipe", recipe.id().toString());
        }
        if (inheritEgoKilled) {
            created.getOrCreateTag().putBoolean(EGO_KILLED_TAG, true);
        }

        // Copies Personality, name and the other listed keys from the input instance onto the new
        // one before it is learned, so they are part of what learnSkill stores.
        if (inputSkill != null) {
            Optional<ManasSkillInstance> inputInstance = storage.getSkill(inputSkill);
            inputInstance.ifPresent(source -> copyEgoState(source.getOrCreateTag(), created.getOrCreateTag()));
        }

        if (!SkillHelper.learnSkill(player, created)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.failed")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Move the input skill's Ego over to the new skill.
        if (inputSkill != null) {
            // Runs only after a successful learn, re-pointing the input skill's Ego record to the
            // result skill.
            EgoAPI.getFrom(player).getEgo(inputSkill).ifPresent(ego -> {
                ego.setSkill(resultSkill);
                ego.markDirty();
            });
        }

        // The input and required skills are forgotten only after the result is learned, so a
        // failed learn leaves them in place.
        forgetRequiredSkills(player, recipe);

        // Only Ultimate results play the evolution animation.
        if (ts.getType() == Skill.SkillType.ULTIMATE) {
            UltimateEvolutionHelper.playEvolutionAnimation(player, resultSkill,
                    inputSkill == null ? List.of() : List.of(inputSkill));
        }

        player.sendSystemMessage(Component.translatable("trnightmare.skill.evolution.success", ts.getName())
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Forgets the consumed input skill plus all required skills of the recipe. */
    private static void forgetRequiredSkills(ServerPlayer player, SkillEvolutionRecipe recipe) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        LinkedHashSet<ResourceLocation> toForget = new LinkedHashSet<>();
        // A LinkedHashSet forgets the input first and only once, even if it is also listed as a
        // required skill. Ids are resolved through resolveSkill, so the alias table applies.
        toForget.add(recipe.input());
        toForget.addAll(recipe.requiredSkills());
        for (ResourceLocation id : toForget) {
            ManasSkill skill = resolveSkill(id);
            if (skill != null) {
                storage.forgetSkill(skill);
            }
        }
        // A single markDirty after all forgets flags the storage change; ids that fail to resolve
        // are skipped without notice.
        storage.markDirty();
    }

    /**
     * Short-circuits in order: required skills, then items, then effects; an empty list of any
     * kind counts as met.
     */
    private static boolean meetsRequirements(Player player, SkillEvolutionRecipe recipe) {
        for (ResourceLocation id : recipe.requiredSkills()) {
            if (!ownsSkill(player, id)) return false;
        }
        if (!hasItems(player, recipe.requiredItems())) return false;
        for (SkillEvolutionRecipe.EffectRequirement req : recipe.requiredEffects()) {
            if (!hasEffect(player, req)) return false;
        }
        return true;
    }

    /**
     * Temporary copies don't count, and an id that resolves to nothing counts as not owned.
     */
    private static boolean ownsSkill(Player player, ResourceLocation id) {
        ManasSkill skill = resolveSkill(id);
        if (skill == null) return false;
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .anyMatch(inst -> inst.getSkill() == skill && !inst.isTemporarySkill());
    }

    /**
     * Copies only the listed keys present on the source, overwriting those keys on the target
     * while leaving its other keys alone; a null tag on either side does nothing.
     */
    private static void copyEgoState(CompoundTag sourceTag, CompoundTag targetTag) {
        if (sourceTag == null || targetTag == null) {
            return;
        }
        for (String key : List.of("Personality", "name", "EgoKilled", "trnightmareMasteredEvolutionHistory",
                "trnightmare_manas_skill_name", "no_plundering")) {
            if (sourceTag.contains(key)) {
                targetTag.put(key, sourceTag.get(key));
            }
        }
        if (sourceTag.contains("Personality")) {
            targetTag.putString("Personality", sourceTag.getString("Personality"));
        }
    }

    /**
     * Each requirement is counted on its own, so two entries for the same item are each compared
     * against the full inventory count rather than their sum.
     */
    private static boolean hasItems(Player player, List<SkillEvolutionRecipe.ItemRequirement> items) {
        for (SkillEvolutionRecipe.ItemRequirement req : items) {
            if (countItem(player, req.item()) < req.count()) return false;
        }
        return true;
    }

    private static boolean consumeItems(ServerPlayer player, List<SkillEvolutionRecipe.ItemRequirement> items) {
        if (!hasItems(player, items)) return false;
        for (SkillEvolutionRecipe.ItemRequirement req : items) {
            // Walks slots front to back taking what each matching stack holds; needing 5 from
            // stacks of 3 and 4 takes 3, then 2, leaving 2 in the second stack.
            int remaining = req.count();
            Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.isEmpty()) continue;
                ResourceLocation stackId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (!req.item().equals(stackId)) continue;
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
            if (remaining > 0) return false;
        }
        return true;
    }

    /**
     * Sums the matching stacks in the inventory's main items list, skipping empty stacks.
     */
    private static int countItem(Player player, ResourceLocation itemId) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        if (item == null) return 0;
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /**
     * An effect id missing from the registry fails the requirement; otherwise the active amplifier
     * must be at least the required one, where 0 is the first level.
     */
    private static boolean hasEffect(Player player, SkillEvolutionRecipe.EffectRequirement req) {
        Optional<Holder.Reference<MobEffect>> holder =
                BuiltInRegistries.MOB_EFFECT.getHolder(req.effect());
        if (holder.isEmpty()) return false;
        MobEffectInstance inst = player.getEffect(holder.get());
        return inst != null && inst.getAmplifier() >= req.amplifier();
    }

    /**
     * A result is dropped when its skill doesn't resolve or the player owns it permanently (not
     * temporary, remove time -1); one held only temporarily or on a removal timer stays in with
     * its weight doubled, so weight 3 becomes 6.
     */
    private static List<SkillEvolutionRecipe.WeightedResult> eligibleResults(Player player,
            SkillEvolutionRecipe recipe) {
        List<SkillEvolutionRecipe.WeightedResult> out = new ArrayList<>();
        for (SkillEvolutionRecipe.WeightedResult result : recipe.results()) {
            ManasSkill skill = resolveSkill(result.skill());
            if (skill == null) continue;
            boolean permanentOwned = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                    .anyMatch(inst -> inst.getSkill() == skill
                            && !inst.isTemporarySkill()
                            && inst.getRemoveTime() == -1);
            if (permanentOwned) continue;
            boolean temporaryOwned = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                    .anyMatch(inst -> inst.getSkill() == skill
                            && (inst.isTemporarySkill() || inst.getRemoveTime() != -1));
            out.add(new SkillEvolutionRecipe.WeightedResult(result.skill(), temporaryOwned ? result.weight() * 2 : result.weight()));
        }
        return out;
    }

    /**
     * Returns 0 for an empty list, and entries that aren't Tensura Skills add nothing.
     */
    private static double maxResultAcquiringCost(List<SkillEvolutionRecipe.WeightedResult> eligible) {
        double max = 0.0D;
        for (SkillEvolutionRecipe.WeightedResult result : eligible) {
            ManasSkill skill = resolveSkill(result.skill());
            if (skill instanceof Skill ts) {
                max = Math.max(max, SkillMenuHelper.resolveAcquiringMagiculeCost(ts, skill));
            }
        }
        return max;
    }

    /**
     * Cumulative walk: weights 3 and 1 give a total of 4, so a roll of 0 to 2 lands under the
     * first cursor of 3 and a roll of 3 under the second cursor of 4. An empty list returns null.
     */
    private static SkillEvolutionRecipe.WeightedResult roll(List<SkillEvolutionRecipe.WeightedResult> eligible,
            RandomSource random) {
        if (eligible.isEmpty()) return null;
        int total = eligible.stream().mapToInt(SkillEvolutionRecipe.WeightedResult::weight).sum();
        int roll = random.nextInt(total);
        int cursor = 0;
        for (SkillEvolutionRecipe.WeightedResult result : eligible) {
            cursor += result.weight();
            if (roll < cursor) {
                return result;
            }
        }
        return eligible.getLast();
    }

    /**
     * A direct registry hit wins; otherwise the alias target is looked up, and null comes back
     * when neither exists.
     */
    public static ManasSkill resolveSkill(ResourceLocation id) {
        ManasSkill direct = SkillAPI.getSkillRegistry().get(id);
        if (direct != null) {
            return direct;
        }
        ResourceLocation alias = SKILL_ALIASES.get(id);
        return alias == null ? null : SkillAPI.getSkillRegistry().get(alias);
    }

    /**
     * Locale.ROOT keeps comma grouping and the no-decimal output independent of the server locale;
     * 12345.6 formats as "12,346".
     */
    public static String formatMp(double value) {
        return String.format(Locale.ROOT, "%,.0f", value);
    }

    /**
     * Read-only view of an attempt: it recomputes eligibility and costs but checks neither the
     * attempted record nor energy, and returns empty when no recipe matches the pair.
     */
    public static Optional<EvolutionPreview> preview(Player player, ResourceLocation ownerId,
            ResourceLocation inputSkillId) {
        Optional<SkillEvolutionRecipe> recipeOpt =
                SkillEvolutionRecipeManager.INSTANCE.findByOwnerAndInput(ownerId, inputSkillId);
        if (recipeOpt.isEmpty()) {
            return Optional.empty();
        }
        SkillEvolutionRecipe recipe = recipeOpt.get();
        List<SkillEvolutionRecipe.WeightedResult> eligible = List.copyOf(eligibleResults(player, recipe));
        return Optional.of(new EvolutionPreview(
                recipe,
                ownsSkill(player, recipe.input()),
                meetsRequirements(player, recipe),
                eligible,
                recipe.mpCost() * MP_COST_MULTIPLIER,
                maxResultAcquiringCost(eligible)
        ));
    }

    /**
     * Snapshot for the menu; attemptCost uses the same multiplier as executeResolved, and
     * eligibleResults holds an immutable copy.
     */
    public record EvolutionPreview(SkillEvolutionRecipe recipe, boolean inputOwned, boolean meetsRequirements,
                                   List<SkillEvolutionRecipe.WeightedResult> eligibleResults,
                                   double attemptCost, double maxResultAcquiringCost) {}

    /**
     * In NBT, tag type 10 is a compound and 8 a string; a missing level or recipes list means not
     * attempted. Matching is by the recipe id's string form.
     */
    public static boolean hasAttempted(ServerPlayer player, ResourceLocation ownerId, ResourceLocation recipeId) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PERSIST_ATTEMPTED_ROOT, 10)) return false;
        CompoundTag owners = root.getCompound(PERSIST_ATTEMPTED_ROOT);
        if (!owners.contains(ownerId.toString(), 10)) return false;
        ListTag list = owners.getCompound(ownerId.toString()).getList("recipes", 8);
        String key = recipeId.toString();
        for (int i = 0; i < list.size(); i++) {
            if (key.equals(list.getString(i))) return true;
        }
        return false;
    }

    /**
     * Creates missing levels as needed and skips duplicates, so a recipe id appears at most once
     * per owner; type 9 checks for a list, and the puts at the end attach any newly created
     * compound or list to the tree.
     */
    private static void markAttempted(ServerPlayer player, ResourceLocation ownerId, ResourceLocation recipeId) {
        CompoundTag root = player.getPersistentData();
        CompoundTag owners = root.contains(PERSIST_ATTEMPTED_ROOT, 10) ? root.getCompound(PERSIST_ATTEMPTED_ROOT) : new CompoundTag();
        CompoundTag perOwner = owners.contains(ownerId.toString(), 10) ? owners.getCompound(ownerId.toString()) : new CompoundTag();
        ListTag list = perOwner.contains("recipes", 9) ? perOwner.getList("recipes", 8) : new ListTag();
        String key = recipeId.toString();
        for (int i = 0; i < list.size(); i++) {
            if (key.equals(list.getString(i))) return;
        }
        list.add(StringTag.valueOf(key));
        perOwner.put("recipes", list);
        owners.put(ownerId.toString(), perOwner);
        root.put(PERSIST_ATTEMPTED_ROOT, owners);
    }
}
