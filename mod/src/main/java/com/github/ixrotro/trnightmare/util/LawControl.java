/*
 * Keeps Law Domination's per-entity records in the persistent-data attachment: effects seen per
 * skill, remembered and observed skills, researched skills, one pending research and one running
 * emulation. Client actions arrive through handle, which checks each request against lists rebuilt
 * on the server, spends magicule, and then always answers with a fresh snapshot packet. tick,
 * called per server tick, finishes research whose timer has passed and ends an emulation that
 * expired, lost its copy or ran out of energy. Researched skills make their owner immune to
 * effects they cause, either by source skill or by effect id.
 */
package com.github.ixrotro.trnightmare.util;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.LawControlSnapshotPacket;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.NightmareAttachments;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class LawControl {

    /**
     * Action codes sent by the client to handle. ACTION_OPEN matches no case, so it only causes a
     * snapshot with open set to true; unknown codes do the same with open false.
     */
    public static final int ACTION_OPEN = 0, ACTION_REMOVE_EFFECT = 1, ACTION_REMOVE_MODIFIER = 2,
            ACTION_RESEARCH = 3, ACTION_CANCEL = 4, ACTION_EMULATE = 5, ACTION_END_EMULATION = 6;
    /**
     * Value of each skill's "state" field in the snapshot: researched, currently being researched,
     * or neither.
     */
    public static final int STATE_NONE = 0, STATE_RESEARCHING = 1, STATE_DONE = 2;
    /**
     * Where a candidate skill came from. In researchCandidates, SOURCE_OWNED wins over
     * SOURCE_MEMORY, which wins over SOURCE_OBSERVED, because later sources are only added with
     * putIfAbsent.
     */
    public static final int SOURCE_OWNED = 0, SOURCE_MEMORY = 1, SOURCE_OBSERVED = 2;
    public static final int TAB_EMULATION = 3;
    /**
     * Boolean key in a skill instance's own tag that marks the temporary copy granted by emulate.
     * Marked instances are excluded from memory, from research candidates and from real ownership.
     */
    public static final String TAG_EMULATED = "trnightmare_law_emulated";

    /**
     * Persistent-data keys. KEY_KNOWN is a compound of skill id to a list of effect ids,
     * KEY_RESEARCHED and the memory and observed keys are string lists, and KEY_RESEARCH and
     * KEY_EMULATION are single compounds for the one active task of each kind.
     */
    private static final String KEY_KNOWN = "trnightmare_law_known";
    private static final String KEY_RESEARCHED = "trnightmare_law_researched";
    private static final String KEY_RESEARCH = "trnightmare_law_research";
    private static final String KEY_MEMORY = "trnightmare_law_memory";
    private static final String KEY_OBSERVED = "trnightmare_law_observed";
    private static final String KEY_EMULATION = "trnightmare_law_emulation";

    /**
     * Default settings used whenever the config registry has no LawDomination section.
     */
    private static final NightmareExtraSkillConfig.LawDomination FALLBACK = new NightmareExtraSkillConfig.LawDomination();

    private LawControl() {
    }

    /**
     * Every cost, duration and cooldown is read through this on each use, so config changes apply
     * without caching.
     */
    public static NightmareExtraSkillConfig.LawDomination cfg() {
        var root = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class);
        return root != null && root.LawDomination != null ? root.LawDomination : FALLBACK;
    }

    public static boolean has(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(ExtraSkills.LAW_DOMINATION.get()).isPresent();
    }

    public static boolean owns(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent();
    }

    /**
     * Every method that changes this tag writes it back through save afterwards, so the attachment
     * is always set again after a change.
     */
    private static CompoundTag data(LivingEntity entity) {
        return entity.getData(NightmareAttachments.PERSISTENT_DATA);
    }

    private static void save(LivingEntity entity, CompoundTag data) {
        entity.setData(NightmareAttachments.PERSISTENT_DATA, data);
    }

    /**
     * Builds a new map on each call, keyed by skill id in tag key order, so edits to the result
     * are never persisted.
     */
    public static Map<String, Set<String>> known(LivingEntity entity) {
        CompoundTag tag = data(entity).getCompound(KEY_KNOWN);
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (String skill : tag.getAllKeys()) {
            Set<String> effects = new LinkedHashSet<>();
            for (Tag t : tag.getList(skill, Tag.TAG_STRING)) effects.add(t.getAsString());
            out.put(skill, effects);
        }
        return out;
    }

    /**
     * Records that an effect was seen coming from a skill. Unregistered skills or effects and Law
     * Domination itself are ignored. A duplicate effect id is found by a linear scan and returns
     * before anything is saved. getList returns an empty list for a missing key, so the first
     * effect for a skill creates its list.
     */
    public static void learn(LivingEntity entity, ManasSkill skill, Holder<MobEffect> effect) {
        ResourceLocation skillId = skill.getRegistryName();
        ResourceLocation effectId = effect.unwrapKey().map(ResourceKey::location).orElse(null);
        if (skillId == null || effectId == null || skill == ExtraSkills.LAW_DOMINATION.get()) return;
        CompoundTag data = data(entity);
        CompoundTag known = data.getCompound(KEY_KNOWN);
        ListTag list = known.getList(skillId.toString(), Tag.TAG_STRING);
        for (Tag t : list) if (t.getAsString().equals(effectId.toString())) return;
        list.add(StringTag.valueOf(effectId.toString()));
        known.put(skillId.toString(), list);
        data.put(KEY_KNOWN, known);
        save(entity, data);
    }

    /**
     * Ordered, de-duplicated view of one string list in persistent data; returns an empty set when
     * the key is absent.
     */
    private static Set<String> stringSet(LivingEntity entity, String key) {
        Set<String> out = new LinkedHashSet<>();
        for (Tag t : data(entity).getList(key, Tag.TAG_STRING)) out.add(t.getAsString());
        return out;
    }

    /**
     * Appends a value to a string list only when it is not already there, so each list holds each
     * id at most once.
     */
    private static void addString(LivingEntity entity, String key, String value) {
        CompoundTag data = data(entity);
        ListTag list = data.getList(key, Tag.TAG_STRING);
        for (Tag t : list) if (t.getAsString().equals(value)) return;
        list.add(StringTag.valueOf(value));
        data.put(key, list);
        save(entity, data);
    }

    /**
     * An instance with no tag counts as not emulated.
     */
    public static boolean emulated(ManasSkillInstance instance) {
        return instance.getTag() != null && instance.getTag().getBoolean(TAG_EMULATED);
    }

    /**
     * Remembers a skill the entity really holds. Only runs on the server and skips temporary
     * skills, emulated copies and instances with negative mastery, so a mastery of -1.0 is never
     * recorded.
     */
    public static void remember(LivingEntity entity, ManasSkillInstance instance) {
        if (entity.level().isClientSide() || instance.isTemporarySkill() || emulated(instance) || instance.getMastery() < 0.0) return;
        ManasSkill skill = instance.getSkill();
        ResourceLocation id = skill.getRegistryName();
        if (id == null || skill == ExtraSkills.LAW_DOMINATION.get()) return;
        addString(entity, KEY_MEMORY, id.toString());
    }

    /**
     * Records a skill seen in use only when the entity holds no instance of it at all; an emulated
     * copy also counts as owning it here.
     */
    public static void observe(LivingEntity entity, ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        if (id == null || skill == ExtraSkills.LAW_DOMINATION.get() || owns(entity, skill)) return;
        addString(entity, KEY_OBSERVED, id.toString());
    }

    /**
     * False both when the skill is absent and when the only instance is an emulated copy.
     */
    private static boolean ownsReal(LivingEntity entity, ManasSkill skill) {
        return SkillAPI.getSkillsFrom(entity).getSkill(skill).map(i -> !emulated(i)).orElse(false);
    }

    /**
     * Skills that may be researched, mapped to their source. Real learned skills are added first
     * with put, then memory and observed ids with putIfAbsent. For example, a skill that is both
     * owned and remembered keeps SOURCE_OWNED. Ids that no longer resolve in the skill registry
     * are dropped last.
     */
    private static Map<String, Integer> researchCandidates(LivingEntity entity) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ResourceLocation id = instance.getSkill().getRegistryName();
            if (id == null || instance.getSkill() == ExtraSkills.LAW_DOMINATION.get() || emulated(instance)) continue;
            out.put(id.toString(), SOURCE_OWNED);
        }
        for (String id : stringSet(entity, KEY_MEMORY)) out.putIfAbsent(id, SOURCE_MEMORY);
        for (String id : stringSet(entity, KEY_OBSERVED)) out.putIfAbsent(id, SOURCE_OBSERVED);
        out.keySet().removeIf(id -> SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id)) == null);
        return out;
    }

    /** Skills that can currently be emulated: remembered ones plus researched candidates not really owned. */
    private static Map<String, Integer> emulable(LivingEntity entity) {
        // Remembered ids go in first as SOURCE_MEMORY. Researched candidates follow with their own
        // source, so an observed skill becomes emulable only after its research finishes. The
        // final filter drops unregistered ids, Law Domination and anything the entity really owns.
        Map<String, Integer> out = new LinkedHashMap<>();
        Set<String> done = researched(entity);
        for (String id : stringSet(entity, KEY_MEMORY)) out.put(id, SOURCE_MEMORY);
        for (var candidate : researchCandidates(entity).entrySet())
            if (done.contains(candidate.getKey())) out.putIfAbsent(candidate.getKey(), candidate.getValue());
        out.keySet().removeIf(id -> {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            return skill == null || skill == ExtraSkills.LAW_DOMINATION.get() || ownsReal(entity, skill);
        });
        return out;
    }

    /**
     * ManasSkills that are not Tensura Skill objects are priced as the EXTRA tier, which falls to
     * the default branch of the cost and drain switches.
     */
    private static Skill.SkillType typeOf(ManasSkill skill) {
        return skill instanceof Skill s ? s.getType() : Skill.SkillType.EXTRA;
    }

    /**
     * One-time magicule cost to start an emulation, chosen by tier: ultimate, unique, or the
     * default for all other tiers.
     */
    private static double emulationCost(ManasSkill skill) {
        var c = cfg();
        return switch (typeOf(skill)) {
            case ULTIMATE -> c.emulationMagiculeUltimate;
            case UNIQUE -> c.emulationMagiculeUnique;
            default -> c.emulationMagicule;
        };
    }

    /** Magicule drain while emulating, by skill tier. */
    private static double emulationDrain(ManasSkill skill) {
        var c = cfg();
        return switch (typeOf(skill)) {
            case ULTIMATE -> c.emulationDrainUltimate;
            case UNIQUE -> c.emulationDrainUnique;
            default -> c.emulationDrain;
        };
    }

    /** Grants a temporary copy of {@code id}, replacing any running emulation. */
    private static boolean emulate(ServerPlayer player, ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        // The id is checked again against the server's emulable list, so a client cannot pick a
        // skill it has no right to copy.
        if (skill == null || !emulable(player).containsKey(id.toString())) return false;
        Optional<ManasSkillInstance> domination = SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LAW_DOMINATION.get());
        // Cooldown index 3 of the Law Domination instance gates emulation, unless the instance
        // reports the cooldown may be ignored.
        if (domination.isEmpty() || (domination.get().onCoolDown(3) && !domination.get().canIgnoreCoolDown(player, 3)))
            return false;
        // A true result from isOutOfEnergy rejects the request before any state changes.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, emulationCost(skill))) return false;
        // Ends the current emulation before granting the new copy, so at most one emulated copy
        // and one record exist. If learnSkill then fails, the old emulation is already gone.
        endEmulation(player, false);
        var c = cfg();
        // The duration is at least one second. For example, a configured 0 becomes 1, and mastery
        // of Law Domination switches to the mastered setting.
        int seconds = Math.max(1, domination.get().isMastered(player) ? c.emulationSecondsMastered : c.emulationSeconds);
        ManasSkillInstance instance = skill.createDefaultInstance();
        // The mark has to be set before learnSkill so that every later check sees the instance as
        // a copy.
        instance.getOrCreateTag().putBoolean(TAG_EMULATED, true);
        // A negative default mastery starts the copy at zero.
        if (instance.getMastery() < 0.0) instance.setMastery(0.0);
        if (!SkillHelper.learnSkill(player, instance, seconds)) return false;
        CompoundTag data = data(player);
        CompoundTag emulation = new CompoundTag();
        emulation.putString("skill", id.toString());
        // Seconds are turned into ticks at 20 per second. For example, 30 seconds started at game
        // time 1000 gives end 1600 and length 600, which the snapshot uses for progress.
        emulation.putLong("end", player.level().getGameTime() + seconds * 20L);
        emulation.putLong("length", seconds * 20L);
        data.put(KEY_EMULATION, emulation);
        save(player, data);
        // A negative configured cooldown is clamped to 0.
        domination.get().setCoolDown(Math.max(0, c.emulationCooldown), 3);
        domination.get().addMasteryPoint(player);
        SkillAPI.getSkillsFrom(player).markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.skill.law_domination.emulation_start",
                skill.getName(), seconds).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(),
                TensuraSkill.ABILITY_SOUND, 1.0f, 0.7f);
        return true;
    }

    /**
     * Removes every emulated copy, not only the recorded one. It iterates a copy of the learned
     * list because forgetSkill changes it. A toggled copy is switched off and its toggle-off hook
     * runs before it is forgotten. The record is cleared even when no copy was found, but the
     * message appears only if a copy was removed and announce is set.
     */
    public static void endEmulation(ServerPlayer player, boolean announce) {
        boolean removed = false;
        for (ManasSkillInstance instance : List.copyOf(SkillAPI.getSkillsFrom(player).getLearnedSkills())) {
            if (!emulated(instance)) continue;
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(player);
            }
            SkillAPI.getSkillsFrom(player).forgetSkill(instance);
            removed = true;
        }
        CompoundTag data = data(player);
        if (data.contains(KEY_EMULATION)) {
            data.remove(KEY_EMULATION);
            save(player, data);
        }
        if (removed) {
            SkillAPI.getSkillsFrom(player).markDirty();
            if (announce)
                player.displayClientMessage(Component.translatable("trnightmare.skill.law_domination.emulation_end")
                        .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Runs every server tick through tick. With no record, any marked copy is removed silently.
     * With a record, the emulation ends with a message if the recorded skill no longer resolves,
     * if the player's instance of it is absent or not a copy, or once game time reaches end.
     */
    private static void tickEmulation(ServerPlayer player) {
        CompoundTag data = data(player);
        if (!data.contains(KEY_EMULATION)) {
            // Drop any stray emulated copy.
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills())
                if (emulated(instance)) {
                    endEmulation(player, false);
                    break;
                }
            return;
        }
        CompoundTag emulation = data.getCompound(KEY_EMULATION);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(emulation.getString("skill")));
        // A real instance of the same skill counts as not present, which also ends the emulation.
        boolean present = skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill)
                .map(LawControl::emulated).orElse(false);
        boolean expired = player.level().getGameTime() >= emulation.getLong("end");
        if (!present || expired) {
            endEmulation(player, true);
            return;
        }
        // The energy check uses half the configured drain for the skill's tier on each call. A
        // true result ends the emulation.
        if (EnergyHelper.isOutOfEnergy(player, 0.0, emulationDrain(skill) * 0.5)) endEmulation(player, true);
    }

    /** Slow sweep for a player without the skill: drops leftover emulated copies and the emulation record. */
    public static void purgeOrphans(ServerPlayer player) {
        // endEmulation also clears the record, so the method can return after the first marked
        // copy it finds.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (emulated(instance)) {
                endEmulation(player, false);
                return;
            }
        }
        CompoundTag data = data(player);
        if (data.contains(KEY_EMULATION)) {
            data.remove(KEY_EMULATION);
            save(player, data);
        }
    }

    /** Server tick: finish any pending research, and manage the running emulation. */
    public static void tick(ServerPlayer player) {
        // Research is resolved before emulation on each tick; the two tasks touch separate keys.
        tickResearch(player);
        tickEmulation(player);
    }

    // --- Negation research ---------------------------------------------------

    public static Set<String> researched(LivingEntity entity) {
        // Unordered set; callers use it only for membership tests and iteration.
        Set<String> out = new HashSet<>();
        for (Tag t : data(entity).getList(KEY_RESEARCHED, Tag.TAG_STRING)) out.add(t.getAsString());
        return out;
    }

    /** Complete known-effect set for a skill: its registry-derived status plus learned ones. */
    public static Set<String> statuses(LivingEntity entity, String skillId, Map<String, Set<String>> known) {
        // Effects from SkillStatusIndex are added only when the id parses and resolves. Learned
        // effects are added even for an unregistered id. The linked set keeps index entries first
        // and drops duplicates.
        Set<String> out = new LinkedHashSet<>();
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill != null) for (ResourceLocation effect : SkillStatusIndex.inflicts(skill)) out.add(effect.toString());
        out.addAll(known.getOrDefault(skillId, java.util.Set.of()));
        return out;
    }

    /** Effects the entity is negated against, derived from researched skills' known statuses. */
    public static Set<String> immuneEffects(LivingEntity entity) {
        // Returns at once with an empty set when nothing is researched, which skips reading known
        // effects. Otherwise the result is the union of statuses for each researched skill.
        Set<String> done = researched(entity);
        Set<String> out = new LinkedHashSet<>();
        if (done.isEmpty()) return out;
        Map<String, Set<String>> known = known(entity);
        for (String skill : done) out.addAll(statuses(entity, skill, known));
        return out;
    }

    /** True when an instance is blocked, either by the skill that created it or its effect. */
    public static boolean immuneTo(LivingEntity entity, MobEffectInstance effect) {
        // Two paths to immunity. An effect whose source ability is a researched skill is blocked
        // whatever its id. Otherwise its effect id must appear among the statuses of researched
        // skills. An effect with no registry key becomes "" and is only matched if that string was
        // stored.
        Set<String> done = researched(entity);
        if (done.isEmpty()) return false;
        AbilitySlot slot = ((TensuraMobEffectInstance) effect).tensura$getSourceAbility();
        if (slot != null && slot.getSkill() != null && slot.getSkill().getRegistryName() != null
                && done.contains(slot.getSkill().getRegistryName().toString())) return true;
        String id = effect.getEffect().unwrapKey().map(k -> k.location().toString()).orElse("");
        return immuneEffects(entity).contains(id);
    }

    /** Removes the target's non-beneficial effects that the user is negated against. */
    public static boolean cleanseResearched(LivingEntity user, LivingEntity target) {
        boolean any = false;
        // Checks the user's research but removes the effects from the target. It iterates a copy
        // because removeEffect changes the active map. Both neutral and harmful effects are
        // considered, since only BENEFICIAL is skipped.
        for (MobEffectInstance effect : List.copyOf(target.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL) continue;
            if (immuneTo(user, effect) && target.removeEffect(effect.getEffect())) any = true;
        }
        return any;
    }

    /** Research time by skill tier. */
    private static int researchTicks(ManasSkill skill) {
        // Research duration in ticks by tier. Non-Skill abilities and other tiers use the base
        // value. The caller enforces a minimum of 20 ticks.
        var c = cfg();
        if (skill instanceof Skill s) return switch (s.getType()) {
            case ULTIMATE -> c.researchTicksUltimate;
            case UNIQUE -> c.researchTicksUnique;
            default -> c.researchTicks;
        };
        return c.researchTicks;
    }

    /** Server tick: finish a pending research when its timer expires. */
    public static void tickResearch(ServerPlayer player) {
        // Does nothing until game time reaches the stored end. There is no duplicate check here;
        // ACTION_RESEARCH refuses ids already researched.
        CompoundTag data = data(player);
        if (!data.contains(KEY_RESEARCH)) return;
        CompoundTag research = data.getCompound(KEY_RESEARCH);
        if (player.level().getGameTime() < research.getLong("end")) return;
        String skill = research.getString("skill");
        ListTag done = data.getList(KEY_RESEARCHED, Tag.TAG_STRING);
        done.add(StringTag.valueOf(skill));
        data.put(KEY_RESEARCHED, done);
        data.remove(KEY_RESEARCH);
        save(player, data);
        ManasSkill s = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(skill));
        // A skill no longer in the registry is announced by its raw id string.
        Component name = s != null ? s.getName() : Component.literal(skill);
        player.displayClientMessage(Component.translatable("trnightmare.skill.law_domination.research_done", name)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        // Completing a study counts as practice of the ability itself.
        SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LAW_DOMINATION.get()).ifPresent(i -> i.addMasteryPoint(player));
    }

    // --- Shared scans --------------------------------------------------------

    /** Modifier ids Law must never remove: skill ids plus equipment and effect modifiers. */
    private static Set<ResourceLocation> protectedIds(LivingEntity entity) {
        // Ids that harmfulForeign must leave alone: the registry id of each learned skill, every
        // modifier id on equipped stacks for their slot, and every modifier id that each active
        // effect creates at its current amplifier.
        Set<ResourceLocation> out = new HashSet<>();
        for (var instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            ResourceLocation id = instance.getSkill().getRegistryName();
            if (id != null) out.add(id);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty()) stack.forEachModifier(slot, (attribute, modifier) -> out.add(modifier.id()));
        }
        for (MobEffectInstance effect : entity.getActiveEffects())
            effect.getEffect().value().createModifiers(effect.getAmplifier(), (attribute, modifier) -> out.add(modifier.id()));
        return out;
    }

    /**
     * Pairs an attribute holder with one modifier on it, so removal can target the exact attribute
     * and modifier id.
     */
    public record Foreign(Holder<Attribute> attribute, AttributeModifier modifier) {
    }

    /** Negative modifiers whose ids are not among Law's protected ids. */
    public static List<Foreign> harmfulForeign(LivingEntity entity) {
        // Scans every registered attribute the entity has. A modifier is listed when its amount is
        // below zero and its id is not protected, whatever its operation; for example, an
        // unprotected -0.2 modifier is listed.
        Set<ResourceLocation> guard = protectedIds(entity);
        List<Foreign> out = new ArrayList<>();
        for (Holder.Reference<Attribute> holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance instance = entity.getAttribute(holder);
            if (instance == null) continue;
            for (AttributeModifier modifier : instance.getModifiers())
                if (modifier.amount() < 0.0 && !guard.contains(modifier.id()))
                    out.add(new Foreign(holder, modifier));
        }
        return out;
    }

    /**
     * Non-beneficial effects, which are the only ones the panel offers for removal.
     */
    private static List<MobEffectInstance> removableEffects(LivingEntity entity) {
        List<MobEffectInstance> out = new ArrayList<>();
        for (MobEffectInstance effect : entity.getActiveEffects())
            if (effect.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL) out.add(effect);
        return out;
    }

    // --- Actions -------------------------------------------------------------

    public static void handle(ServerPlayer player, int action, String a, String b) {
        // Only holders of Law Domination get any action or reply. Every other path ends with a
        // snapshot, even when a request was rejected, so the client always sees the server's
        // current state. Tab -1 leaves the tab field unset.
        if (!has(player)) return;
        var c = cfg();
        switch (action) {
            case ACTION_REMOVE_EFFECT -> {
                ResourceLocation id = ResourceLocation.tryParse(a);
                Holder<MobEffect> effect = id == null ? null : BuiltInRegistries.MOB_EFFECT.getHolder(id).orElse(null);
                MobEffectInstance active = effect == null ? null : player.getEffect(effect);
                if (active != null && active.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL)
                    if (!EnergyHelper.isOutOfEnergy(player, 0.0, c.effectRemoveMagicule * (active.getAmplifier() + 1))) {
                        player.removeEffect(effect);
                        mastery(player);
                    }
            }
            case ACTION_REMOVE_MODIFIER -> {
                ResourceLocation attr = ResourceLocation.tryParse(a);
                ResourceLocation mod = ResourceLocation.tryParse(b);
                // Recompute the list server-side and require the exact match.
                for (Foreign f : harmfulForeign(player))
                    if (f.attribute().unwrapKey().map(k -> k.location().equals(attr)).orElse(false)
                            && f.modifier().id().equals(mod)) {
                        AttributeInstance instance = player.getAttribute(f.attribute());
                        if (instance != null && !EnergyHelper.isOutOfEnergy(player, 0.0, c.modifierRemoveMagicule)) {
                            instance.removeModifier(mod);
                            mastery(player);
                        }
                        break;
                    }
            }
            case ACTION_RESEARCH -> {
                ResourceLocation id = ResourceLocation.tryParse(a);
                ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
                CompoundTag data = data(player);
                // Starts a research only for a registered candidate, while no other research is
                // pending, for a skill not yet researched, and only if the magicule check passes.
                // At most one research runs at a time.
                if (skill != null && researchCandidates(player).containsKey(id.toString())
                        && !data.contains(KEY_RESEARCH) && !researched(player).contains(id.toString())
                        && !EnergyHelper.isOutOfEnergy(player, 0.0, c.researchMagicule)) {
                    CompoundTag research = new CompoundTag();
                    long now = player.level().getGameTime();
                    research.putString("skill", id.toString());
                    research.putLong("start", now);
                    // The timer lasts at least 20 ticks, and start is stored so the snapshot can
                    // report progress.
                    research.putLong("end", now + Math.max(20, researchTicks(skill)));
                    data.put(KEY_RESEARCH, research);
                    save(player, data);
                }
            }
            // Drops the pending research with no magicule refund; with nothing pending, the remove
            // does nothing.
            case ACTION_CANCEL -> {
                CompoundTag data = data(player);
                data.remove(KEY_RESEARCH);
                save(player, data);
            }
            case ACTION_EMULATE -> {
                ResourceLocation id = ResourceLocation.tryParse(a);
                // The result of emulate is ignored; the snapshot that follows shows whether it
                // started.
                if (id != null) emulate(player, id);
            }
            case ACTION_END_EMULATION -> endEmulation(player, true);
            default -> {
            }
        }
        PacketDistributor.sendToPlayer(player, snapshot(player, action == ACTION_OPEN, -1));
    }

    /** Re-sync the panel showing a specific tab. */
    public static void openTab(ServerPlayer player, int tab) {
        // Sends a snapshot for the given tab without opening through handle; nothing is sent when
        // the player lacks the skill.
        if (has(player)) PacketDistributor.sendToPlayer(player, snapshot(player, true, tab));
    }

    /**
     * Adds a mastery point to Law Domination after a successful removal.
     */
    private static void mastery(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LAW_DOMINATION.get()).ifPresent(i -> i.addMasteryPoint(player));
    }

    public static void open(ServerPlayer player) {
        // ACTION_OPEN falls through to the no-op case, so this only sends a snapshot with open set
        // to true.
        handle(player, ACTION_OPEN, "", "");
    }

    /**
     * Builds the whole panel state as one compound: removable effects, harmful modifiers, research
     * candidates, immune effects, emulable skills, the running emulation and research, cooldown,
     * duration, current magicule and the base costs. The tab is included only when it is zero or
     * more.
     */
    public static LawControlSnapshotPacket snapshot(ServerPlayer player, boolean open, int tab) {
        var c = cfg();
        CompoundTag root = new CompoundTag();
        ListTag effects = new ListTag();
        for (MobEffectInstance effect : removableEffects(player)) {
            String id = effect.getEffect().unwrapKey().map(k -> k.location().toString()).orElse(null);
            if (id == null) continue;
            CompoundTag e = new CompoundTag();
            e.putString("id", id);
            e.putInt("amp", effect.getAmplifier());
            // A duration of -1 marks an infinite effect.
            e.putInt("dur", effect.isInfiniteDuration() ? -1 : effect.getDuration());
            e.putDouble("cost", c.effectRemoveMagicule * (effect.getAmplifier() + 1));
            // Whether the entity is negated against this effect.
            e.putBoolean("immune", immuneTo(player, effect));
            effects.add(e);
        }
        root.put("effects", effects);

        ListTag mods = new ListTag();
        for (Foreign f : harmfulForeign(player)) {
            CompoundTag m = new CompoundTag();
            m.putString("attr", f.attribute().unwrapKey().map(k -> k.location().toString()).orElse(""));
            m.putString("id", f.modifier().id().toString());
            m.putDouble("amount", f.modifier().amount());
            m.putInt("op", f.modifier().operation().ordinal());
            mods.add(m);
        }
        root.put("mods", mods);

        Map<String, Set<String>> rawKnown = known(player);
        Set<String> done = researched(player);
        CompoundTag data = data(player);
        // With no pending research, the missing compound reads as empty, so current is "" and the
        // research section is left out.
        String current = data.getCompound(KEY_RESEARCH).getString("skill");
        Map<String, Integer> candidates = researchCandidates(player);
        // Collected effect status sets, computed once so listing and sorting stay consistent.
        Map<String, Set<String>> known = new LinkedHashMap<>();
        // Effect sets are built once per candidate so the sort key and the listed effects come
        // from the same data.
        for (String id : candidates.keySet()) known.put(id, statuses(player, id, rawKnown));

        List<String> ids = new ArrayList<>(candidates.keySet());
        // Order is unresearched first, then more known effects, then id. For example, researched A
        // with 3 effects, B with 1 and C with 4 gives C, B, A.
        ids.sort(Comparator
                .comparingInt((String id) -> done.contains(id) ? 1 : 0)               // incomplete first
                .thenComparingInt(id -> -known.getOrDefault(id, Set.of()).size())     // more effects first
                .thenComparing(id -> id));
        ListTag skills = new ListTag();
        for (String id : ids) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(id));
            CompoundTag s = new CompoundTag();
            s.putString("id", id);
            ListTag list = new ListTag();
            for (String effect : known.getOrDefault(id, Set.of())) list.add(StringTag.valueOf(effect));
            s.put("known", list);
            s.putInt("state", done.contains(id) ? STATE_DONE : (id.equals(current) ? STATE_RESEARCHING : STATE_NONE));
            s.putInt("source", candidates.get(id));
            // The tier-based tick count is sent for display. Candidates were already filtered to
            // registered ids, so the fallback is rarely used.
            s.putInt("ticks", skill == null ? c.researchTicks : researchTicks(skill));
            skills.add(s);
        }
        root.put("skills", skills);

        ListTag immune = new ListTag();
        for (String effect : immuneEffects(player)) immune.add(StringTag.valueOf(effect));
        root.put("immune", immune);

        ListTag emul = new ListTag();
        for (var e : emulable(player).entrySet()) {
            ManasSkill s = SkillAPI.getSkillRegistry().get(ResourceLocation.tryParse(e.getKey()));
            if (s == null) continue;
            CompoundTag es = new CompoundTag();
            es.putString("id", e.getKey());
            es.putInt("source", e.getValue());
            es.putDouble("cost", emulationCost(s));
            es.putDouble("drain", emulationDrain(s));
            emul.add(es);
        }
        root.put("emul", emul);

        if (data.contains(KEY_EMULATION)) {
            CompoundTag emulation = data.getCompound(KEY_EMULATION);
            CompoundTag r = new CompoundTag();
            // Remaining ticks are clamped at zero. Progress is one minus left over length; for
            // example, length 600 with 150 left gives 0.75. A non-positive length gives 0.
            long left = Math.max(0L, emulation.getLong("end") - player.level().getGameTime());
            r.putString("skill", emulation.getString("skill"));
            r.putLong("left", left);
            r.putFloat("progress", emulation.getLong("length") <= 0L ? 0f
                    : 1f - left / (float) emulation.getLong("length"));
            root.put("emulating", r);
        }
        SkillAPI.getSkillsFrom(player).getSkill(ExtraSkills.LAW_DOMINATION.get()).ifPresent(i -> {
            root.putInt("emulCooldown", i.getCoolDown(3));
            // Reports the configured seconds without emulate's one-second minimum.
            root.putInt("emulSeconds", i.isMastered(player) ? c.emulationSecondsMastered : c.emulationSeconds);
        });
        if (tab >= 0) root.putInt("tab", tab);

        if (!current.isEmpty()) {
            CompoundTag research = data.getCompound(KEY_RESEARCH);
            long start = research.getLong("start");
            long end = research.getLong("end");
            CompoundTag r = new CompoundTag();
            r.putString("skill", current);
            // Progress is elapsed ticks over the full span, capped at 1. For example, start 1000,
            // end 1400 and now 1100 give 0.25. A span of zero or less gives 1.
            r.putFloat("progress", end <= start ? 1f : (float) Math.min(1.0, (player.level().getGameTime() - start) / (double) (end - start)));
            r.putLong("left", Math.max(0L, end - player.level().getGameTime()));
            root.put("research", r);
        }
        root.putDouble("mp", TensuraStorages.getExistenceFrom(player).getMagicule());
        root.putDouble("researchCost", c.researchMagicule);
        root.putDouble("modCost", c.modifierRemoveMagicule);
        return new LawControlSnapshotPacket(open, root);
    }

    /** The skill an effect instance came from, if any. */
    public static @Nullable ManasSkill sourceSkill(MobEffectInstance effect) {
        // Reads the source ability through the Tensura effect-instance interface; no slot gives
        // null.
        AbilitySlot slot = ((TensuraMobEffectInstance) effect).tensura$getSourceAbility();
        return slot == null ? null : slot.getSkill();
    }
}
