/*
 * Defines an ultimate skill whose behaviour depends on a phase number kept in the skill instance's
 * persistent tag. That phase picks which of nine mode indices can be chosen, and mode cycling, key
 * handling and loadout re-slotting all go through selectableModes. On the server, pressing Awaken
 * goes to AsrielCore, the three spell modes go to AsrielSpells, and the rest go to AsrielArsenal
 * once the selectability check passes. Learning requires gamerules, a config switch and the Plant
 * unique, and Plant's tag data is copied over when the skill is learned. While not dormant, death
 * and forgetting are routed through AsrielCore.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielArsenal;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielCore;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielSpells;
import com.github.ixrotro.trnightmare.ability.skill.unique.PlantSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityPreset;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Asriel Dreemurr — the ultimate skill evolved from Plant (seven souls, majin
 * kills, awakened, the unique learned). Three states are tracked on a
 * persistent tag ({@link #TAG_PHASE}):
 *
 * <ul>
 *   <li><b>Dormant</b> (0) — only the Awaken mode selectable
 *       ({@link AsrielCore#tryAwaken}).</li>
 *   <li><b>Awakened</b> (1) — the 6-mode arsenal (Fire Magic / Star Blazing /
 *       Shocker Breaker / Chaos Saber / Chaos Buster / Hyper Goner).</li>
 *   <li><b>Hyper Death</b> (2) — only the two "death" modes (Angel of Death +
 *       Hyperbeam).</li>
 * </ul>
 */
public class AsrielDreemurrSkill extends UltimateSkill {

    // --- mode indices: 0 Awaken, then the arsenal and hyper death modes ---
    public static final int MODE_AWAKEN = 0;
    /**
     * Indices 1 to 6 make up AWAKENED_MODES and 7 to 8 make up HYPER_DEATH_MODES. Each index also
     * positions its entry in MODE_IDS, so renumbering a mode changes its id and translation key.
     */
    public static final int MODE_FIRE_MAGIC = 1;
    public static final int MODE_STAR_BLAZING = 2;
    public static final int MODE_SHOCKER_BREAKER = 3;
    public static final int MODE_CHAOS_SABER = 4;
    public static final int MODE_CHAOS_BUSTER = 5;
    public static final int MODE_HYPER_GONER = 6;
    public static final int MODE_ANGEL_OF_DEATH = 7;
    /**
     * isArsenalMode treats 4 through 8 as one contiguous range, so the numbering here must stay in
     * that order.
     */
    public static final int MODE_HYPERBEAM = 8;

    /** Modes selectable while awakened (the 6-mode arsenal). */
    public static final List<Integer> AWAKENED_MODES = List.of(MODE_FIRE_MAGIC,
            MODE_STAR_BLAZING, MODE_SHOCKER_BREAKER, MODE_CHAOS_SABER,
            MODE_CHAOS_BUSTER, MODE_HYPER_GONER);

    /** Modes selectable in the hyper death phase. */
    public static final List<Integer> HYPER_DEATH_MODES = List.of(MODE_ANGEL_OF_DEATH, MODE_HYPERBEAM);

    // --- persistent tag keys (on the skill instance) ---
    /** 0 = dormant, 1 = awakened, 2 = hyper death. */
    public static final String TAG_PHASE = "AsrielPhase";
    /** game time the current awakening ends. */
    public static final String TAG_AWAKEN_UNTIL = "AsrielAwakenUntil";

    /**
     * These are the values stored under TAG_PHASE. CompoundTag.getInt returns 0 for a missing key,
     * so an instance that has never been written reads as dormant.
     */
    public static final int PHASE_DORMANT = 0;
    public static final int PHASE_AWAKENED = 1;
    public static final int PHASE_HYPER_DEATH = 2;

    /** Length of one awakening: 5 minutes. */
    public static final int AWAKEN_DURATION_TICKS = 6_000;
    /** Awakening extension tied to Hyper Goner: 2 minutes. */
    public static final int HYPER_GONER_EXTENSION_TICKS = 2_400;
    /** Default re-Awaken cooldown in seconds. */
    public static final int AWAKEN_COOLDOWN_SECONDS = 1_200;

    /**
     * Must equal MODE_IDS.length. getModes reports all nine in every phase, and only nextMode and
     * the selectability checks narrow the choice.
     */
    private static final int MODE_COUNT = 9;
    /** Dormant: only the Awaken mode. */
    private static final List<Integer> DORMANT_SELECTABLE = List.of(MODE_AWAKEN);

    /**
     * Indexed directly by mode number. getModeId and getModeName bounds-check against this array's
     * length before reading it.
     */
    private static final String[] MODE_IDS = {
            "awaken", "fire_magic", "star_blazing", "shocker_breaker",
            "chaos_saber", "chaos_buster", "hyper_goner", "angel_of_death", "hyperbeam"
    };

    public AsrielDreemurrSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Falls back to a fresh default section when the registry returns nothing or the section is
     * missing, so callers never need a null check.
     */
    public static NightmareUltSkillConfig.AsrielDreemurr cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.AsrielDreemurr != null) ? root.AsrielDreemurr : new NightmareUltSkillConfig.AsrielDreemurr();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/asriel_dreemurr.png");
    }

    // ------------------------------------------------------------------
    //  State helpers
    // ------------------------------------------------------------------

    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        // Returns null when the entity lacks this skill. isAwakened and isHyperDeath treat that
        // case as not awakened.
        return SkillAPI.getSkillsFrom(entity).getSkill(UltimateSkills.ASRIEL_DREEMURR.get()).orElse(null);
    }

    public static int phase(ManasSkillInstance instance) {
        // getOrCreateTag adds an empty tag if needed, and an absent key yields 0, which is
        // PHASE_DORMANT.
        return instance.getOrCreateTag().getInt(TAG_PHASE);
    }

    public static boolean isAwakened(LivingEntity entity) {
        ManasSkillInstance instance = instance(entity);
        return instance != null && phase(instance) != PHASE_DORMANT;
    }

    public static boolean isHyperDeath(LivingEntity entity) {
        ManasSkillInstance instance = instance(entity);
        return instance != null && phase(instance) == PHASE_HYPER_DEATH;
    }

    /**
     * Writes the phase and its end game time together, then marks the instance changed so the pair
     * is persisted as one update.
     */
    public static void setPhase(ManasSkillInstance instance, int phase, long awakenUntil) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_PHASE, phase);
        tag.putLong(TAG_AWAKEN_UNTIL, awakenUntil);
        instance.markDirty();
    }

    /** The selectable modes for the current phase (dormant → awakened → death). */
    public static List<Integer> selectableModes(ManasSkillInstance instance) {
        // Any phase value other than 1 or 2 falls back to the Awaken-only list.
        return switch (phase(instance)) {
            case PHASE_AWAKENED -> AWAKENED_MODES;
            case PHASE_HYPER_DEATH -> HYPER_DEATH_MODES;
            default -> DORMANT_SELECTABLE;
        };
    }

    public static boolean isSelectable(ManasSkillInstance instance, int mode) {
        return selectableModes(instance).contains(mode);
    }

    /**
     * Re-slots a saved loadout whose modes no longer match the current phase:
     * a slot pointing at a now-unselectable mode is remapped to the first
     * selectable mode not already used by another slot of the same skill
     * (keeps the slot, no duplicate collapse).
     */
    public static void reslotModes(ManasSkillInstance instance, LivingEntity entity) {
        // Only players have presets to repair, so other entities return at once.
        if (!(entity instanceof Player)) return;
        List<Integer> selectable = selectableModes(instance);
        IAbility ability = TensuraStorages.getAbilityFrom(entity);
        boolean dirty = false;
        for (AbilityPreset preset : ability.getPresets()) {
            List<AbilitySlot> slots = preset.getAbilities();
            for (AbilitySlot slot : slots) {
                // Leaves alone slots that belong to other skills and slots whose mode is still
                // valid.
                if (slot.getSkill() != instance.getSkill() || selectable.contains(slot.getMode())) continue;
                // Picks the first selectable mode that no slot of this skill in the same preset
                // already uses, and slots rewritten earlier in the loop count as used. For
                // example, when awakened with slots on modes 0 and 2, the slot on 0 becomes 1. If
                // every mode is taken, as with hyper death and slots on 7, 8 and 0, it falls back
                // to 7 and a duplicate results.
                slot.setMode(selectable.stream()
                        .filter(mode -> slots.stream().noneMatch(other ->
                                other.getSkill() == instance.getSkill() && other.getMode() == mode))
                        .findFirst().orElse(selectable.getFirst()));
                dirty = true;
            }
        }
        // Marks the ability storage changed once, after all presets, and only if some slot was
        // rewritten.
        if (dirty) ability.markDirty();
    }

    // ------------------------------------------------------------------
    //  Conditions / learning
    // ------------------------------------------------------------------

    /** Conditions for evolving from Plant into this skill. */
    public static List<EvolutionCondition> evolutionConditions() {
        // Four checks: Plant is learned, seven souls are collected, the existence is awakened, and
        // Plant's PlantMajinKills counter reaches the configured requiredMajinKills.
        return List.of(
                new EvolutionCondition.LearnedManasSkillCondition(
                        conditionId("asriel_dreemurr_plant"), UniqueSkills.PLANT.get()),
                new SoulCountCondition(conditionId("asriel_dreemurr_seven_souls")),
                new AwakenedCondition(conditionId("asriel_dreemurr_awakened")),
                new EvolutionCondition.SkillInstanceIntTagCountCondition(
                        conditionId("asriel_dreemurr_majin_kills"), UniqueSkills.PLANT.get(),
                        "PlantMajinKills", cfg().requiredMajinKills));
    }

    private static ResourceLocation conditionId(String path) {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", path);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both the NIGHTMARE_ULTS gamerule and the config toggle must be on before any other
        // requirement is looked at.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution) return false;
        // The unique Plant is the evolution input.
        return SkillUtils.hasSkillFully(entity, UniqueSkills.PLANT.get())
                && super.canLearnSkill(instance, entity);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution also needs the AUTOMATIC_EVOLUTION gamerule, and it stops once the
        // helper reports this skill as already evolved.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)
                || !entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                || !cfg().enableUltimateEvolution
                || UltimateEvolutionHelper.hasEvolved(entity, this)) return false;

        // The helper receives the condition list, a light-purple announcement and Plant as the
        // unique being evolved from, and its result is returned directly.
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity, this,
                evolutionConditions(),
                Component.translatable("trnightmare.evolution.asriel_dreemurr").withStyle(ChatFormatting.LIGHT_PURPLE),
                UniqueSkills.PLANT.get());
    }

    /**
     * Copies every tag entry of the Plant unique that this fresh instance lacks,
     * so collected souls and other Plant state carry over.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Nothing is copied if Plant is absent. Keys the new instance already has are kept, and
        // copied values are deep copies, so later edits to one tag do not touch the other.
        SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PLANT.get()).ifPresent(plant -> {
            CompoundTag source = plant.getOrCreateTag();
            CompoundTag target = instance.getOrCreateTag();
            for (String key : source.getAllKeys()) {
                if (!target.contains(key)) target.put(key, source.get(key).copy());
            }
            instance.markDirty();
        });
    }

    // ------------------------------------------------------------------
    //  Mode API
    // ------------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Stays constant across phases; the phase limits come from selectableModes instead.
        return MODE_COUNT;
    }

    /** Cycles only through the phase's selectable modes (dormant: Awaken). */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        List<Integer> modes = selectableModes(instance);
        // Worked example, when awakened: forward from mode 6 is index 5, then 6, and floorMod 6
        // gives 0, so mode 1. Reverse from mode 1 gives -1, then 5, so mode 6. A mode outside the
        // list, such as 0 right after awakening, jumps to the first selectable mode.
        int index = modes.indexOf(mode);
        if (index < 0) return modes.getFirst();
        int next = reverse ? index - 1 : index + 1;
        return modes.get(Math.floorMod(next, modes.size()));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Numbers outside the nine known modes defer to the superclass id.
        return mode >= 0 && mode < MODE_IDS.length ? MODE_IDS[mode] : super.getModeId(instance, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Out-of-range modes get an empty name instead of an array index error.
        if (mode < 0 || mode >= MODE_IDS.length) return Component.empty();
        return Component.translatable("trnightmare.skill.mode.asriel_dreemurr." + MODE_IDS[mode]);
    }

    /**
     * Config-driven static costs for Awaken, Fire Magic, Star Blazing and
     * Shocker Breaker. Arsenal + hyper-death modes fall through to 0.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Modes 4 to 8 and any unknown number cost 0 magicules here.
        return switch (mode) {
            case MODE_AWAKEN -> cfg().awakenMagiculeCost;
            case MODE_FIRE_MAGIC -> cfg().fireMagicMagiculeCost;
            case MODE_STAR_BLAZING -> cfg().starBlazingMagiculeCost;
            case MODE_SHOCKER_BREAKER -> cfg().shockerBreakerMagiculeCost;
            default -> 0;
        };
    }

    private static boolean isArsenalMode(int mode) {
        // Covers Chaos Saber, Chaos Buster, Hyper Goner, Angel of Death and Hyperbeam, which are
        // the modes with hold and release handling.
        return mode >= MODE_CHAOS_SABER && mode <= MODE_HYPERBEAM;
    }

    /** Locked modes are refused with an action-bar message. */
    private static boolean checkSelectable(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // A selectable mode passes silently. For players a refusal shows on the action bar, and
        // other entities are refused without a message.
        if (isSelectable(instance, mode)) return true;
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.asriel_dreemurr.mode_locked").withStyle(ChatFormatting.RED), true);
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // All effects run only on the server side.
        if (entity.level().isClientSide()) return;
        if (mode == MODE_AWAKEN) {
            // Awaken is always castable, so it skips the selectability lock.
            AsrielCore.tryAwaken(instance, entity, mode);
        } else if (checkSelectable(instance, entity, mode)) {
            // Modes 4 to 8 fall to the default branch, so AsrielArsenal handles both the arsenal
            // and hyper-death presses.
            switch (mode) {
                case MODE_FIRE_MAGIC -> AsrielSpells.fireMagic(instance, entity, mode);
                case MODE_STAR_BLAZING -> AsrielSpells.starBlazing(instance, entity, mode);
                case MODE_SHOCKER_BREAKER -> AsrielSpells.shockerBreaker(instance, entity, mode);
                default -> AsrielArsenal.onPressed(instance, entity, keyNumber, mode);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Locked or non-arsenal modes return false here without the message that onPressed shows.
        if (!entity.level().isClientSide() && isArsenalMode(mode) && isSelectable(instance, mode)) {
            return AsrielArsenal.onHeld(instance, entity, heldTicks, mode);
        }
        return false; // Awaken / spells / locked modes hold nothing
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Selectability is not checked again on release, so a hold that started before a phase
        // change still reaches AsrielArsenal.
        if (entity.level().isClientSide() || !isArsenalMode(mode)) return;
        AsrielArsenal.onRelease(instance, entity, heldTicks, keyNumber, mode);
    }

    // ------------------------------------------------------------------
    //  Tick / death / forget
    // ------------------------------------------------------------------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Only non-player entities tick through this path.
        return !(entity instanceof Player) && phase(instance) != PHASE_DORMANT;
    }

    /**
     * Reached for the entities that canTick admits: non-players that are not dormant.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        AsrielCore.tick(instance, entity, true);
    }

    /**
     * Awakened or hyper death: cancel death and restore life instead of dying.
     * Dormant: default handling.
     */
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Outside dormant, AsrielCore.restoreLife runs and false is returned in place of the
        // default death handling. On the client, or while dormant, the superclass decides.
        if (!entity.level().isClientSide() && phase(instance) != PHASE_DORMANT) {
            AsrielCore.restoreLife(entity);
            return false;
        }
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The superclass runs first. The form is dismissed only if the tag still shows a
        // non-dormant phase.
        if (phase(instance) != PHASE_DORMANT) AsrielCore.dismissForm(instance, entity);
    }

    // ------------------------------------------------------------------
    //  Evolution conditions
    // ------------------------------------------------------------------

    private static final class SoulCountCondition extends EvolutionCondition.BaseEvolutionCondition {

        SoulCountCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Reads Plant's collected souls through PlantSkill.collectedSouls against a fixed
            // threshold of 7, not a config value. A missing Plant counts as not met.
            return SkillAPI.getSkillsFrom(entity).getSkill(UniqueSkills.PLANT.get())
                    .map(plant -> PlantSkill.collectedSouls(plant).size() >= 7)
                    .orElse(false);
        }
    }

    /** Awakened = true hero or true demon lord existence. */
    private static final class AwakenedCondition extends EvolutionCondition.BaseEvolutionCondition {

        AwakenedCondition(ResourceLocation id) {
            super(id);
        }

        @Override
        public boolean check(LivingEntity entity) {
            // Either true hero or true demon lord status is enough on its own.
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return existence.isTrueHero() || existence.isTrueDemonLord();
        }
    }
}
