/*
 * A held analysis calls tickAnalysis once per tick. It resolves the offhand item or the looked-at
 * block, counts progress in the skill instance's tag, and once the tier's tick count is reached
 * adds the item id to the known list and sets a cooldown. entriesFor reads that list, skips ids
 * that cannot be used, prices and sorts the rest, and openManifestation hands them to the menu.
 * manifest charges current magicule for one item or a full stack, and dissolve adds back a
 * configured fraction of the cost recorded on a manifested stack. Config values are re-read
 * through settings() on each use.
 */
package com.github.ixrotro.trnightmare.feature.materialcreation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.menu.MaterialManifestationMenu;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Shared logic of Material Creation (and the skills that include it: Astral Light,
 * Akashic Records): analysing materials, the list of learnt materials, manifesting them
 * out of magicule and dissolving manifested items back.
 *
 * Learnt materials are kept in the source skill instance's tag under {@value #TAG_KNOWN};
 * the running analysis under {@value #TAG_ANALYSIS}.
 */
public final class MaterialCreationHelper {
    private MaterialCreationHelper() {}

    public static final String TAG_KNOWN = "MaterialCreationKnown";
    public static final String TAG_ANALYSIS = "MaterialCreationAnalysis";

    /**
     * Each source reaches its skill through a supplier, which is resolved only when skill() is
     * called. It also carries a default highest tier and a cost multiplier, so Akashic Records
     * pays half the price of plain Material Creation.
     */
    public enum Source {
        MATERIAL_CREATION(() -> IntrinsicSkills.MATERIAL_CREATION.get(), MaterialTier.REFINED, 1.0D),
        ASTRAL_LIGHT(() -> UltimateSkills.ASTRAL_LIGHT.get(), MaterialTier.MAGIC, 0.75D),
        AKASHIC_RECORDS(() -> UltimateSkills.AKASHIC_RECORDS.get(), MaterialTier.LEGENDARY, 0.5D);

        private final Supplier<ManasSkill> skill;
        private final MaterialTier defaultSoftTier;
        private final double costMultiplier;

        Source(Supplier<ManasSkill> skill, MaterialTier softTier, double costMultiplier) {
            this.skill = skill;
            this.defaultSoftTier = softTier;
            this.costMultiplier = costMultiplier;
        }

        public ManasSkill skill() { return skill.get(); }

        /** Highest tier this source can manifest. */
        public MaterialTier softTier() {
            // Material Creation takes its tier from the softTier setting. The other sources keep
            // their built-in default unless the maxTier setting is lower. For example, Akashic
            // Records defaults to LEGENDARY, so a maxTier of MAGIC caps it at MAGIC.
            if (this == MATERIAL_CREATION) return MaterialTier.parse(settings().softTier, defaultSoftTier);
            MaterialTier max = MaterialTier.parse(settings().maxTier, MaterialTier.LEGENDARY);
            return defaultSoftTier.atMost(max) ? defaultSoftTier : max;
        }

        public double costMultiplier() { return costMultiplier; }

        public static Source byIndex(int index) {
            Source[] values = values();
            // An out-of-range index falls back to MATERIAL_CREATION.
            return index >= 0 && index < values.length ? values[index] : MATERIAL_CREATION;
        }
    }

    /** One learnt material offered in the manifestation menu. */
    public record Entry(ResourceLocation itemId, MaterialTier tier, double costPerItem, boolean bound) {}

    public enum Result {
        NONE, MANIFESTED, DISSOLVED, NOT_ENOUGH_MAGICULE, NOT_ENOUGH_MAX_MAGICULE, INVALID,
        NOTHING_TO_DISSOLVE, NOT_BOUND, NO_PRICE_RECORD, NOT_IN_CODEX
    }

    public static NightmareIntrinsicSkillConfig.MaterialCreationSettings settings() {
        NightmareIntrinsicSkillConfig cfg = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        // A default settings object is built when the config or its MaterialCreation section is
        // missing, so callers never receive null.
        return cfg != null && cfg.MaterialCreation != null ? cfg.MaterialCreation : new NightmareIntrinsicSkillConfig.MaterialCreationSettings();
    }

    public static Optional<ManasSkillInstance> sourceInstance(Player player, Source source) {
        ManasSkill skill = source.skill();
        // This is empty when the source's supplier yields null or the player lacks that skill.
        return skill == null ? Optional.empty() : SkillAPI.getSkillsFrom(player).getSkill(skill);
    }

    // ── Analysis ─────────────────────────────────────────────────

    /** The material the player analyses: the offhand item, else the block looked at. */
    private static Item analysisTarget(ServerPlayer player) {
        ItemStack off = player.getOffhandItem();
        // The offhand item takes priority even when a block is in view.
        if (!off.isEmpty()) return off.getItem();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(settings().reachDistance));
        // The ray runs from the eyes for reachDistance blocks along the look vector, stopping at
        // block outlines and passing through fluids.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        Item item = state.getBlock().asItem();
        // A block with no item form maps to air and counts as no target.
        return item == net.minecraft.world.item.Items.AIR ? null : item;
    }

    private static int analysisTicksFor(ManasSkillInstance instance, MaterialTier tier) {
        NightmareIntrinsicSkillConfig.MaterialCreationSettings cfg = settings();
        double ticks = tier.settings().analysisTicks;
        // The base tick count is divided by a mastery factor. For example, analysisTicks 200,
        // analysisSpeedPerLevel 0.5 and mastery 200 give 200 / (1 + 0.5 × 2) = 100, and a mastered
        // multiplier of 0.5 then makes it 50.
        ticks /= 1.0D + cfg.analysisSpeedPerLevel * Math.max(0, instance.getMastery() / 100);
        if (instance.isMastered(null)) ticks *= cfg.masteredAnalysisTimeMultiplier;
        // The result is rounded up and kept at 1 or more, so the percentage in tickAnalysis never
        // divides by zero.
        return Math.max(1, (int) Math.ceil(ticks));
    }

    /** One tick of a held analysis. Returns whether the hold should continue. */
    public static boolean tickAnalysis(ServerPlayer player, ManasSkillInstance instance, Source source, int heldTicks) {
        Item target = analysisTarget(player);
        // Losing the target clears progress but keeps the hold going, so aiming again starts from
        // zero.
        if (target == null) {
            cancelAnalysis(instance);
            return true;
        }
        MaterialTier tier = MaterialTier.of(target);
        // An uncreatable tier, or one above the source's limit, ends the hold with a message.
        if (!tier.creatable() || !tier.atMost(source.softTier())) {
            player.displayClientMessage(Component.translatable("trnightmare.material_creation.cannot_analyze").withStyle(tier.color()), true);
            cancelAnalysis(instance);
            return false;
        }
        CompoundTag tag = instance.getOrCreateTag();
        CompoundTag analysis = tag.getCompound(TAG_ANALYSIS);
        String id = BuiltInRegistries.ITEM.getKey(target).toString();
        // Switching to a different item resets progress, because the stored registry id no longer
        // matches.
        if (!id.equals(analysis.getString("item"))) {
            analysis = new CompoundTag();
            analysis.putString("item", id);
            analysis.putInt("progress", 0);
        }
        // Progress is incremented before the comparison, so with needed set to 3, the third call
        // completes the analysis.
        int progress = analysis.getInt("progress") + 1;
        int needed = analysisTicksFor(instance, tier);
        analysis.putInt("progress", progress);
        tag.put(TAG_ANALYSIS, analysis);
        player.displayClientMessage(Component.translatable("trnightmare.material_creation.analyzing",
                target.getDescription(), Math.min(100, progress * 100 / needed)), true);
        // Unfinished progress is marked dirty on each tick. On completion, cancelAnalysis removes
        // the entry written just above and marks the instance dirty instead.
        if (progress < needed) {
            instance.markDirty();
            return true;
        }
        learn(player, instance, target, tier);
        cancelAnalysis(instance);
        // The configured ticks are divided by 20 with integer division, so 30 ticks becomes 1.
        instance.setCoolDown(Math.max(0, settings().analysisCooldownTicks / 20), 0);
        return false;
    }

    /** Astral Light: analyses the target at once. */
    public static boolean analyzeInstantly(ServerPlayer player, ManasSkillInstance instance, Source source) {
        // Applies the same target and tier checks as tickAnalysis, but with no progress, no
        // refusal message and no cooldown.
        Item target = analysisTarget(player);
        if (target == null) return false;
        MaterialTier tier = MaterialTier.of(target);
        if (!tier.creatable() || !tier.atMost(source.softTier())) return false;
        learn(player, instance, target, tier);
        return true;
    }

    public static void cancelAnalysis(ManasSkillInstance instance) {
        // Nothing happens without a tag or an analysis entry, so repeated calls do not mark the
        // instance dirty.
        if (instance.getTag() != null && instance.getTag().contains(TAG_ANALYSIS)) {
            instance.getTag().remove(TAG_ANALYSIS);
            instance.markDirty();
        }
    }

    private static void learn(ServerPlayer player, ManasSkillInstance instance, Item item, MaterialTier tier) {
        // The sample is taken only outside creative mode and only from the offhand, so a material
        // analysed from a looked-at block is never removed.
        if (tier.settings().consumeSample && !player.getAbilities().instabuild) {
            ItemStack off = player.getOffhandItem();
            if (off.is(item)) off.shrink(1);
        }
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // Type 8 is the NBT string type, so the list holds item id strings.
        ListTag known = instance.getOrCreateTag().getList(TAG_KNOWN, 8);
        // An id that is already known returns before anything is saved or any message is shown.
        for (int i = 0; i < known.size(); i++) if (known.getString(i).equals(id)) return;
        known.add(StringTag.valueOf(id));
        instance.getOrCreateTag().put(TAG_KNOWN, known);
        instance.markDirty();
        player.displayClientMessage(Component.translatable("trnightmare.material_creation.learned", item.getDescription()).withStyle(tier.color()), false);
    }

    // ── Manifestation ───────────────────────────────────────────

    public static List<Entry> entriesFor(ServerPlayer player, Source source) {
        List<Entry> entries = new ArrayList<>();
        Optional<ManasSkillInstance> inst = sourceInstance(player, source);
        if (inst.isEmpty()) return entries;
        // Ids that no longer parse or resolve, or that exceed the source's tier, are skipped here
        // but stay in the list.
        ListTag known = inst.get().getOrCreateTag().getList(TAG_KNOWN, 8);
        boolean mastered = inst.get().isMastered(player);
        for (int i = 0; i < known.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(known.getString(i));
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) continue;
            Item item = BuiltInRegistries.ITEM.get(id);
            MaterialTier tier = MaterialTier.of(item);
            if (!tier.creatable() || !tier.atMost(source.softTier())) continue;
            // Negative calculator costs count as zero, and zero falls back to the tier's
            // magiculeCost. For example, a cost of 400 with Astral Light (0.75) gives 300, and a
            // mastered multiplier of 0.5 then gives 150.
            double cost = Math.max(0, MaterialCostCalculator.costOf(player.getServer(), item)) * source.costMultiplier();
            if (cost <= 0) cost = tier.settings().magiculeCost * source.costMultiplier();
            if (mastered) cost *= settings().masteredCostMultiplier;
            // bound is true for tiers above RARE, and manifest checks base maximum magicule for
            // those entries.
            entries.add(new Entry(id, tier, cost, !tier.atMost(MaterialTier.RARE)));
        }
        // Entries are sorted by tier and then by id string, so the order does not depend on the
        // order of learning.
        entries.sort(Comparator.comparing(Entry::tier).thenComparing(e -> e.itemId().toString()));
        return entries;
    }

    public static void openManifestation(ServerPlayer player, Source source) {
        List<Entry> entries = entriesFor(player, source);
        // The same entry list builds the server menu and is written into the open buffer.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new MaterialManifestationMenu(id, inv, source, entries),
                Component.translatable("trnightmare.material_creation.title")),
                buf -> MaterialManifestationMenu.writeOpenBuffer(buf, source, entries));
    }

    /**
     * The entry's cost is used as given and is not recomputed here.
     */
    public static Result manifest(ServerPlayer player, Source source, Entry entry, boolean bulk) {
        if (sourceInstance(player, source).isEmpty()) return Result.INVALID;
        if (!BuiltInRegistries.ITEM.containsKey(entry.itemId())) return Result.INVALID;
        Item item = BuiltInRegistries.ITEM.get(entry.itemId());
        // bulk requests one full stack of the item.
        int count = bulk ? new ItemStack(item).getMaxStackSize() : 1;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double magicule = existence.getMagicule();
        if (entry.bound()) {
            // A bound entry needs base maximum magicule of at least one item's cost, though only
            // current magicule is spent.
            if (EnergyHelper.getBaseMaxMagicule(player) < entry.costPerItem()) return Result.NOT_ENOUGH_MAX_MAGICULE;
        }
        if (!player.getAbilities().instabuild) {
            // The count is cut to what current magicule can pay. For example, 64 items at 30 each
            // with 500 magicule gives floor(500 / 30) = 16, which costs 480 and leaves 20.
            // Creative players are not charged, and a cost of 0 keeps the full count.
            if (entry.costPerItem() > 0) count = (int) Math.min(count, Math.floor(magicule / entry.costPerItem()));
            if (count <= 0) return Result.NOT_ENOUGH_MAGICULE;
            existence.setMagicule(magicule - entry.costPerItem() * count);
        }
        ItemStack stack = new ItemStack(item, count);
        // The per-item cost is recorded on the stack, and dissolve reads it back for the refund.
        DaemonMaterialHelper.markManifested(stack, entry.costPerItem());
        // If the inventory cannot take the stack, it is dropped into the world.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        return Result.MANIFESTED;
    }

    /** Dissolves a manifested stack, refunding part of the magicule it cost. */
    public static Result dissolve(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Result.NOTHING_TO_DISSOLVE;
        // A stack that fails isBound is refused before its cost is read.
        if (!DaemonMaterialHelper.isBound(stack)) return Result.NOT_BOUND;
        double cost = DaemonMaterialHelper.manifestCost(stack);
        if (cost <= 0) return Result.NO_PRICE_RECORD;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // For example, a per-item cost of 30, 16 items and a refundFraction of 0.5 add back 240.
        double refund = cost * stack.getCount() * settings().refundFraction;
        existence.setMagicule(existence.getMagicule() + refund);
        return Result.DISSOLVED;
    }
}
