package com.github.ixrotro.trnightmare.ability.skill.synthetic;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SyntheticMammonSkill;
import com.github.ixrotro.trnightmare.entity.sentientboss.TrSentientBossMariabellRossoEntity;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The Creative Expanse recipe book. Each creation formula is a {@link Recipe}: the skill it forges
 * and the requirements needed to do so.
 */
public final class SyntheticSkills {
    /** Tag marking a skill forged by the Creative Expanse book. */
    public static final String TAG_SYNTHETIC = "trnightmareSynthetic";

    /** A single condition of a recipe: whether it is met, how it reads, and what crafting takes. */
    public interface Requirement {
        /**
         * Called for both tooltips and readiness checks, so it must not change any state.
         */
        boolean met(Player player);

        String describe(Player player);

        /**
         * Runs only from create, after every requirement has passed; the default takes nothing.
         */
        default void consume(ServerPlayer player) { }
    }

    /** A creation line: the skill it forges and the conditions to meet first. */
    public record Recipe(Supplier<? extends ManasSkill> result, List<Requirement> requirements) {
        /**
         * The supplier is resolved on each call, so the registry entry is looked up only when
         * needed.
         */
        public ManasSkill skill() { return result.get(); }
    }

    /** Forging lines, in display order. */
    public static final List<Recipe> RECIPES = List.of(
            // Ruler ← Thought Communication + a created Commander + 16 amethyst
            new Recipe(UniqueSkills.RULER, List.of(
                    mastered("tensura:thought_communication"),
                    temporary("tensura:commander"),
                    item("minecraft:amethyst_shard", 16))),
            // Summoner ← two of Basilisk / Daemon / Pegasus + Mathematician + Grimoire A
            new Recipe(UniqueSkills.SUMMONER, List.of(
                    masteredAny(2, "tensura:summon_basilisk", "tensura:summon_daemon", "trnightmare:summon_pegasus"),
                    temporary("tensura:mathematician"),
                    item("tensura:grimoire_a", 1))),
            // Stealer ← Anti-Skill (mastered or forged at least once) + a created Usurper + Moonlight
            new Recipe(UniqueSkills.STEALER, List.of(
                    masteredOrForged("tensura:anti_skill", "trnightmare_anti_skill_creates"),
                    temporary("tensura:usurper"),
                    item("tensura:moonlight", 1))),
            // Synthetic Mammon ← the three forged skills (consumed) + the advancement + a Magicule cost
            new Recipe(UltimateSkills.SYNTHETIC_MAMMON, List.of(
                    consumedSynthetic(UniqueSkills.RULER),
                    consumedSynthetic(UniqueSkills.SUMMONER),
                    consumedSynthetic(UniqueSkills.STEALER),
                    advancement(TrSentientBossMariabellRossoEntity.KING_OF_THIS_WORLD,
                            "trnightmare.creative_expanse.req.mariabell"),
                    magicules(SyntheticMammonSkill::acquisitionCost))));

    private SyntheticSkills() { }

    /** The recipe that forges {@code skill}, or {@code null} if there is none. */
    @Nullable
    public static Recipe recipe(ManasSkill skill) {
        for (Recipe recipe : RECIPES) {
            // Compared by identity against the registered skill object.
            if (recipe.skill() == skill) return recipe;
        }
        return null;
    }

    /** The registry id of every recipe's output, in display order. */
    public static List<ResourceLocation> recipeIds() {
        List<ResourceLocation> out = new ArrayList<>();
        for (Recipe recipe : RECIPES) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(recipe.skill());
            // Results that are not registered are skipped, so this list can be shorter than
            // RECIPES.
            if (id != null) out.add(id);
        }
        return out;
    }

    /** A checklist for {@code recipe}, ready for the book's tooltip. The first line is the result-state
     *  condition (the skill is NOT already known); the rest are the recipe's requirements, each
     *  marked met/unmet. */
    public static List<String> requirementLines(Player player, Recipe recipe) {
        List<String> lines = new ArrayList<>();
        boolean learned = SkillAPI.getSkillsFrom(player).getSkill(recipe.skill()).isPresent();
        // Inverted on purpose: already knowing the skill shows the condition as unmet.
        lines.add((learned ? "0/1 " : "1/1 ")
                + Component.translatable("trnightmare.creative_expanse.not_known").getString());
        for (Requirement requirement : recipe.requirements()) {
            lines.add((requirement.met(player) ? "1/1 " : "0/1 ") + requirement.describe(player));
        }
        return lines;
    }

    /** True when {@code player} meets every condition for {@code recipe} AND does not already know the
     *  forged skill. */
    public static boolean ready(Player player, Recipe recipe) {
        // A known skill can never be forged again.
        if (SkillAPI.getSkillsFrom(player).getSkill(recipe.skill()).isPresent()) return false;
        for (Requirement requirement : recipe.requirements()) {
            if (!requirement.met(player)) return false;
        }
        return true;
    }

    /** Forges {@code skill}: re-validates the recipe, consumes its costs, then teaches the skill tagged
     *  {@link #TAG_SYNTHETIC}. Returns false when the conditions are not met or learning fails. */
    public static boolean create(ServerPlayer player, ManasSkill skill) {
        Recipe recipe = recipe(skill);
        // A client-side player never meets the advancement requirement, so readiness for Mammon is
        // decided only here on the server.
        if (recipe == null || !ready(player, recipe)) {
            player.displayClientMessage(Component.translatable("trnightmare.creative_expanse.failed")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Every cost is taken, in list order, before the skill is taught. For Mammon the three
        // source skills are forgotten before it is learned.
        for (Requirement requirement : recipe.requirements()) requirement.consume(player);
        TensuraSkillInstance instance = new TensuraSkillInstance(skill);
        // The tag is set before learning so that the learned instance carries it for isSynthetic.
        instance.getOrCreateTag().putBoolean(TAG_SYNTHETIC, true);
        if (!SkillHelper.learnSkill(player, instance)) {
            return false;
        }
        // A null player argument means the sound also plays for the crafter.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2F, 0.7F);
        player.displayClientMessage(Component.translatable("trnightmare.creative_expanse.created", skill.getName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return true;
    }

    /** True when {@code instance} is a skill forged by the book. */
    public static boolean isSynthetic(@Nullable ManasSkillInstance instance) {
        // A null instance or a missing key both read as false.
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_SYNTHETIC);
    }

    @Nullable
    private static ManasSkill skill(String id) {
        // Malformed ids give null here, and callers treat null as unmet or fall back to the raw
        // id.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        return rl == null ? null : SkillAPI.getSkillRegistry().get(rl);
    }

    private static Component skillName(String id) {
        ManasSkill skill = skill(id);
        // Unregistered skills are shown by their raw id string.
        return skill == null ? Component.literal(id) : skill.getName();
    }

    private static boolean isMastered(LivingEntity entity, String id) {
        ManasSkill skill = skill(id);
        // An unknown id or an unlearned skill counts as not mastered.
        return skill != null && SkillAPI.getSkillsFrom(entity).getSkill(skill)
                .map(inst -> inst.isMastered(entity)).orElse(false);
    }

    // ---- requirement helpers ----

    private static Requirement mastered(String idString) {
        return new Requirement() {
            @Override public boolean met(Player player) { return isMastered(player, idString); }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.master", skillName(idString)).getString();
            }
        };
    }

    /** At least {@code count} of the listed skills must be mastered; shown with current progress. */
    private static Requirement masteredAny(int count, String... ids) {
        return new Requirement() {
            private int progress(Player player) {
                int n = 0;
                // Each listed id is counted once per occurrence, so a repeated id would count
                // twice.
                for (String id : ids) {
                    if (isMastered(player, id)) n++;
                }
                return n;
            }
            @Override public boolean met(Player player) { return progress(player) >= count; }
            @Override public String describe(Player player) {
                List<String> names = new ArrayList<>();
                for (String id : ids) names.add(skillName(id).getString());
                return Component.translatable("trnightmare.creative_expanse.req.master_any",
                        count, String.join(", ", names), Math.min(count, progress(player)), count).getString();
            }
        };
    }

    /** True when {@code instance} is temporary or carries a {@code Creator} tag. */
    private static boolean isCreated(ManasSkillInstance instance) {
        // Either a temporary instance or a Creator tag counts as created.
        if (instance.isTemporarySkill()) return true;
        CompoundTag tag = instance.getTag();
        return tag != null && tag.contains("Creator");
    }

    /** Mastery OR a positive value of the player's persistent {@code counterKey} counter. */
    private static Requirement masteredOrForged(String idString, String counterKey) {
        return new Requirement() {
            @Override public boolean met(Player player) {
                // A missing counter reads as 0, so only a stored positive value passes without
                // mastery.
                return isMastered(player, idString) || player.getPersistentData().getInt(counterKey) > 0;
            }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.master_or_forge",
                        skillName(idString)).getString();
            }
        };
    }

    private static Requirement temporary(String idString) {
        return new Requirement() {
            @Override public boolean met(Player player) {
                ManasSkill skill = skill(idString);
                return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).map(SyntheticSkills::isCreated).orElse(false);
            }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.created", skillName(idString)).getString();
            }
        };
    }

    private static Requirement item(String idString, int count) {
        return new Requirement() {
            private Item item() {
                ResourceLocation rl = ResourceLocation.tryParse(idString);
                // A malformed id resolves to air, which met() always rejects.
                return rl == null ? Items.AIR : BuiltInRegistries.ITEM.get(rl);
            }
            private int held(Player player) {
                Item item = item();
                int total = 0;
                // Only the main item list is counted; armor and offhand slots are not.
                for (ItemStack stack : player.getInventory().items) {
                    if (!stack.isEmpty() && stack.is(item)) total += stack.getCount();
                }
                return total;
            }
            @Override public boolean met(Player player) { return item() != Items.AIR && held(player) >= count; }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.item", count, item().getDescription(),
                        Math.min(count, held(player)), count).getString();
            }
            @Override public void consume(ServerPlayer player) {
                Item item = item();
                int remaining = count;
                for (ItemStack stack : player.getInventory().items) {
                    // Takes from stacks in inventory order until count is reached. With stacks of
                    // 10 and 10 and a cost of 16, the first empties and the second keeps 4.
                    if (remaining <= 0) break;
                    if (!stack.isEmpty() && stack.is(item)) {
                        int take = Math.min(remaining, stack.getCount());
                        stack.shrink(take);
                        remaining -= take;
                    }
                }
                player.getInventory().setChanged();
            }
        };
    }

    /** The player must have this skill mastered; crafting makes the player forget it. */
    private static Requirement consumedSynthetic(Supplier<? extends ManasSkill> source) {
        return new Requirement() {
            @Override public boolean met(Player player) {
                return SkillAPI.getSkillsFrom(player).getSkill(source.get())
                        .map(inst -> inst.isMastered(player)).orElse(false);
            }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.fuse", source.get().getName()).getString();
            }
            @Override public void consume(ServerPlayer player) {
                // The skill is forgotten when crafting happens, not when it is checked.
                SkillAPI.getSkillsFrom(player).forgetSkill(source.get());
            }
        };
    }

    private static Requirement advancement(ResourceLocation id, String nameKey) {
        return new Requirement() {
            @Override public boolean met(Player player) {
                // Advancement progress is read from the server, so on the client this is always
                // unmet.
                if (!(player instanceof ServerPlayer serverPlayer)) return false;
                AdvancementHolder holder = serverPlayer.server.getAdvancements().get(id);
                // An id with no loaded advancement is unmet.
                return holder != null && serverPlayer.getAdvancements().getOrStartProgress(holder).isDone();
            }
            @Override public String describe(Player player) {
                return Component.translatable(nameKey).getString();
            }
        };
    }

    /** A flat Magicule cost drained from stored reserves on a successful craft. Creative mode is
     *  exempt. */
    private static Requirement magicules(DoubleSupplier costSupplier) {
        return new Requirement() {
            @Override public boolean met(Player player) {
                // Creative players pass regardless of their reserves.
                return player.isCreative()
                        || TensuraStorages.getExistenceFrom(player).getMagicule() >= costSupplier.getAsDouble();
            }
            @Override public String describe(Player player) {
                return Component.translatable("trnightmare.creative_expanse.req.magicule",
                        String.format("%,.0f", costSupplier.getAsDouble())).getString();
            }
            @Override public void consume(ServerPlayer player) {
                // Creative mode pays nothing, matching met().
                if (player.isCreative()) return;
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                // Clamped at zero so a cost that changed since the check cannot leave a negative
                // reserve.
                existence.setMagicule(Math.max(0.0D, existence.getMagicule() - costSupplier.getAsDouble()));
                // Flags the storage as changed after the direct set.
                existence.markDirty();
            }
        };
    }
}
