package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftSyncPayload;
import com.github.ixrotro.trnightmare.network.play2server.SpellcraftActionPayload;
import com.github.ixrotro.trnightmare.registry.magic.CustomSpellMagics;
import com.github.ixrotro.trnightmare.registry.magic.MiscMagics;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side rules of the grimoire: mastery-point progression off skill mastery
 * events, the Spellcraft unlock, authoring / erasing / scribing crafted spells,
 * the signature title, the spell tree and the chosen path.
 */
public final class SpellcraftService {

    private SpellcraftService() {
    }

    /** Hook the skill mastery event. */
    public static void register() {
        // The event carries the new mastery value, not the gain, so the gain is the new value
        // minus the current one. A missing value counts as no gain, and only a positive gain goes
        // on below.
        SkillEvents.SKILL_MASTERY.register((instance, entity, amount) -> {
            Double now = amount.get();
            double gained = now == null ? 0D : now - instance.getMastery();
            if (entity instanceof ServerPlayer player && instance.getSkill() instanceof Magic
                    && gained > 0D) {
                // Every positive gain on any spell feeds the grimoire point pool, crafted spells
                // included.
                addProgress(player, gained);
                if (SpellAnalysis.analyzes(instance) && hasSpellcraft(player)) {
                    // Deferred to the server's task queue so that isMastered sees the mastery this
                    // event is about to apply. At this point the instance still holds the old
                    // value.
                    player.getServer().execute(() -> {
                        if (instance.isMastered(player)) {
                            sync(player, false);
                        }
                    });
                }
                // Once the gain is applied, check whether this spell just became mastered
                // and announce the unlock progress right away.
                if (countsTowardUnlock(instance) && !instance.isMastered(player)
                        && !hasSpellcraft(player)) {
                    player.getServer().execute(() -> {
                        if (instance.isMastered(player)) {
                            checkUnlock(player, true);
                        }
                    });
                }
            }
            return EventResult.pass();
        });
    }

    /** A real spell that counts toward the unlock gate — NOT Spellcraft itself nor a
     *  crafted spell. */
    private static boolean countsTowardUnlock(ManasSkillInstance instance) {
        return instance.getSkill() instanceof Magic
                && !(instance.getSkill() instanceof SpellcraftMagic)
                && !(instance.getSkill() instanceof CustomSpellMagic);
    }

    /** Mastered real spells (crafted spells and Spellcraft itself are not counted). */
    public static int masteredSpells(LivingEntity entity) {
        int count = 0;
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (countsTowardUnlock(instance) && instance.isMastered(entity)) {
                count++;
            }
        }
        return count;
    }

    /** Grant the grimoire once the configured number of spells are mastered; no-ops until
     *  the threshold is met. {@code announce} shows the progress while it is not. */
    public static void checkUnlock(ServerPlayer player, boolean announce) {
        if (hasSpellcraft(player)) {
            return;
        }
        // Clamped to at least 1, so a config of 0 or below still asks for one mastered spell
        // rather than granting the grimoire to everyone.
        int required = Math.max(1, NightmareSpellcraftConfig.get().spellsToUnlock);
        int mastered = masteredSpells(player);
        if (mastered < required) {
            if (announce) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.spellcraft.unlock.progress", mastered, required)
                        .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            }
            return;
        }
        ManasSkillInstance grimoire = MiscMagics.SPELLCRAFT.get().createDefaultInstance();
        // The confirmation and sound play only when the skill was actually learned.
        if (SkillAPI.getSkillsFrom(player).learnSkill(grimoire, Component
                .translatable("trnightmare.spellcraft.unlock.learned"))) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.spellcraft.unlock.done", required)
                    .withStyle(ChatFormatting.GOLD), false);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    /**
     * Flash a crafted spell's NAME across the screen in the spell's primary colour, with
     * the caster's name as the subtitle. Sent over the vanilla title packets to players
     * within 48 blocks. Gated by {@link NightmareSpellcraftConfig#signatureTitle}.
     */
    public static void announceSignature(ServerLevel level, LivingEntity caster, SpellDesign design) {
        if (!NightmareSpellcraftConfig.get().signatureTitle) {
            return;
        }
        Component title = Component.literal(design.name).withStyle(style -> style
                .withColor(design.visual.primary()).withBold(true));
        Component subtitle = caster.getDisplayName();
        // Squared distance avoids a square root: 48 × 48 = 2304.
        for (ServerPlayer watcher : level.getPlayers(player -> player.distanceToSqr(caster) <= 48D * 48D)) {
            // Timing is in ticks: 2 fade in, 24 stay, 8 fade out. The title text packet is what
            // starts the display, so the timing and subtitle are sent first.
            watcher.connection.send(new ClientboundSetTitlesAnimationPacket(2, 24, 8));
            watcher.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            watcher.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }

    /** Does this entity hold the grimoire? */
    public static boolean hasSpellcraft(LivingEntity entity) {
        return SkillAPI.getSkillsFrom(entity).getSkill(MiscMagics.SPELLCRAFT.get()).isPresent();
    }

    /**
     * The entity's crafted spells, resolved from the skills they actually hold and
     * carrying a design. Ordered by family then slot.
     */
    public static List<ManasSkillInstance> ownedSpells(LivingEntity entity) {
        List<ManasSkillInstance> owned = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (instance.getSkill() instanceof CustomSpellMagic && CustomSpellMagic.design(instance) != null) {
                owned.add(instance);
            }
        }
        // Sorted by family ordinal, then slot. listSpells, and the client list built from it, keep
        // this order.
        owned.sort(Comparator
                .<ManasSkillInstance>comparingInt(instance -> ((CustomSpellMagic) instance.getSkill())
                        .family().ordinal())
                .thenComparingInt(instance -> ((CustomSpellMagic) instance.getSkill()).slot()));
        return owned;
    }

    /**
     * Every crafted spell the entity holds, assembled from the live skill instances with
     * their skill id, mastery and mastered flag. Ordered as {@link #ownedSpells} orders them.
     */
    public static List<SpellDesign> listSpells(LivingEntity entity) {
        List<SpellDesign> designs = new ArrayList<>();
        for (ManasSkillInstance instance : ownedSpells(entity)) {
            SpellDesign design = CustomSpellMagic.design(instance);
            if (design == null) {
                continue;
            }
            // The live id, mastery and mastered flag are written onto the design for the client.
            // They are not saved back into the skill tag.
            design.skillId = instance.getSkill().getRegistryName().toString();
            design.mastery = instance.getMastery();
            design.mastered = instance.isMastered(entity);
            designs.add(design);
        }
        return designs;
    }

    /** Push the full grimoire to the client (tree data + spells). */
    public static void sync(ServerPlayer player, boolean open) {
        SpellcraftData data = SpellcraftData.get(player);
        // Legacy spells are moved onto skills before the list is built, so they appear in this
        // same sync.
        migrate(player, data);
        // Collect any skill analysis earned since the last refresh.
        List<String> analyzed = new ArrayList<>();
        SpellAnalysis.refresh(player, data, analyzed);
        data.save(player);
        // When new analysis was just announced and the screen is not being opened, the
        // announcement replaces the sync payload.
        if (!analyzed.isEmpty()) {
            SpellProgression.announce(player, analyzed);
            if (!open) {
                return;
            }
        }
        PacketDistributor.sendToPlayer(player,
                new SpellcraftSyncPayload(data.writeWith(listSpells(player)), open));
    }

    /**
     * One-time conversion of a legacy save whose crafted spells were stored in the player
     * data: each one is learned onto a free skill slot of its family while the spell cap
     * allows. The legacy list is cleared afterwards.
     */
    private static void migrate(ServerPlayer player, SpellcraftData data) {
        if (data.spells.isEmpty()) {
            return;
        }
        // Iterates a copy. ownedSpells is re-read each pass because every learn adds to it.
        for (SpellDesign intent : new ArrayList<>(data.spells)) {
            if (ownedSpells(player).size() >= data.maxSpells()) {
                break;
            }
            // A design with no free slot of its family, or past the cap, is not learned and is
            // lost when the list is cleared below.
            ManasSkill slot = freeSlot(player, SpellFamily.of(intent.school));
            if (slot != null) {
                learn(player, slot, intent);
            }
        }
        data.spells.clear();
    }

    public static void handle(ServerPlayer player, SpellcraftActionPayload packet) {
        // Only a Spellcraft holder or an operator may act on the grimoire.
        if (!hasSpellcraft(player) && !player.hasPermissions(2)) {
            return;
        }
        SpellcraftData data = SpellcraftData.get(player);
        // Action codes: 0 save, 1 erase, 2 unlock tree node, 3 bookmark, 4 choose path, 5 unbind,
        // 6 scribe, 7 toggle signature. node() holds a skill id, tree node id or path id depending
        // on the action. Unknown codes still fall through to the sync below.
        switch (packet.action()) {
            case 0 -> save(player, data, packet.node(), SpellDesign.load(packet.design()));
            case 1 -> {
                ManasSkillInstance instance = find(player, packet.node());
                if (instance != null) {
                    SpellDesign erased = CustomSpellMagic.design(instance);
                    SkillAPI.getSkillsFrom(player).forgetSkill(instance.getSkill());
                    player.displayClientMessage(Component.translatable("trnightmare.spellcraft.erased",
                            erased == null ? "" : erased.name).withStyle(ChatFormatting.GRAY), true);
                }
            }
            case 2 -> unlock(player, data, packet.node());
            case 3 -> bookmark(player, packet.node(), packet.index());
            case 4 -> choosePath(player, data, packet.node());
            case 5 -> unbind(player, data);
            case 6 -> scribe(player, packet.node());
            case 7 -> {
                if (find(player, packet.node()) != null) {
                    // Choosing the current signature again clears it to an empty string. Only a
                    // held crafted spell can become the signature.
                    data.signature = packet.node().equals(data.signature) ? "" : packet.node();
                    data.save(player);
                }
            }
            default -> {
            }
        }
        sync(player, false);
    }

    /** The entity's crafted spell with this skill id, or null. */
    @Nullable
    private static ManasSkillInstance find(LivingEntity entity, String skillId) {
        // An empty id marks a fresh save, so it never matches an owned spell.
        if (skillId.isEmpty()) {
            return null;
        }
        for (ManasSkillInstance instance : ownedSpells(entity)) {
            if (instance.getSkill().getRegistryName().toString().equals(skillId)) {
                return instance;
            }
        }
        return null;
    }

    /** A registered slot of the right family that the entity does not hold yet, or null. */
    @Nullable
    private static ManasSkill freeSlot(LivingEntity entity, SpellFamily family) {
        Skills skills = SkillAPI.getSkillsFrom(entity);
        // Returns the first unheld slot in the order CustomSpellMagics.slots lists them.
        for (DeferredHolder<ManasSkill, CustomSpellMagic> holder : CustomSpellMagics.slots(family)) {
            if (skills.getSkill(holder.get()).isEmpty()) {
                return holder.get();
            }
        }
        return null;
    }

    /** Learn {@code slot} carrying the design in its tag. */
    private static boolean learn(LivingEntity entity, ManasSkill slot, SpellDesign design) {
        ManasSkillInstance instance = slot.createDefaultInstance();
        instance.getOrCreateTag().put("spellcraft_design", design.saveForSkill());
        return SkillAPI.getSkillsFrom(entity).learnSkill(instance, Component
                .translatable("trnightmare.spellcraft.inscribed", design.name));
    }

    /**
     * Author a design. An edit of a spell keeping its family replaces the design inside
     * the slot it came from; a fresh save, or a family change, takes a free slot of the
     * design's family.
     */
    private static void save(ServerPlayer player, SpellcraftData data, String skillId, SpellDesign intent) {
        // Trimmed before validation, so the validated and stored name is the trimmed one.
        intent.name = intent.name.trim();
        Component problem = SpellCompiler.validate(intent, data, player);
        if (problem != null) {
            player.displayClientMessage(problem.copy().withStyle(ChatFormatting.RED), true);
            return;
        }
        SpellFamily family = SpellFamily.of(intent.school);
        ManasSkillInstance replacing = find(player, skillId);
        Skills skills = SkillAPI.getSkillsFrom(player);
        // How much of the mastery survives what was edited (1 = same mechanics)
        var previous = replacing == null ? null : CustomSpellMagic.design(replacing);
        // Retention is 0 for a fresh save, 1 when the mechanics are unchanged, otherwise a partial
        // share from SpellProgression.
        double retained = previous == null ? 0D
                : previous.sameMechanics(intent) ? 1D
                : SpellProgression.retention(previous, intent);
        // Awakening and its kill count survive only if some mastery survives. The rewarded flag
        // always carries over, so an edit can never earn the first-mastery lump a second time.
        intent.awakened = previous != null && previous.awakened && retained > 0D;
        intent.awakenKills = previous != null && retained > 0D ? previous.awakenKills : 0;
        intent.rewarded = previous != null && previous.rewarded;
        // The family comes from the school, so a school change into another family leaves the old
        // slot.
        if (replacing != null && ((CustomSpellMagic) replacing.getSkill()).family() == family) {
            // In-place edit — the skill stays, only its design changes.
            replacing.getOrCreateTag().put("spellcraft_design", intent.saveForSkill());
            if (retained < 1D) {
                // Mastery 80 with 0.25 retained becomes 20. A retention of 0 zeroes mastery
                // without the "kept" message.
                replacing.setMastery(replacing.getMastery() * retained);
                if (retained > 0D) {
                    player.displayClientMessage(Component.translatable(
                            "trnightmare.spellcraft.mastery.kept",
                            Math.round(retained * 100D)).withStyle(ChatFormatting.GRAY), false);
                }
            }
            replacing.markDirty();
            skills.markDirty();
        } else {
            // A fresh save, or a family change — the latter vacates its slot
            int held = ownedSpells(player).size() - (replacing != null ? 1 : 0);
            if (held >= data.maxSpells()) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.spellcraft.error.slots", data.maxSpells())
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // The free slot is looked up before the old spell is forgotten, so a full family
            // leaves the old spell in place.
            ManasSkill slot = freeSlot(player, family);
            if (slot == null) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.spellcraft.error.family").withStyle(ChatFormatting.RED), true);
                return;
            }
            if (replacing != null) {
                skills.forgetSkill(replacing.getSkill());
            }
            if (!learn(player, slot, intent)) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.spellcraft.error.learn").withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        player.displayClientMessage(Component.translatable("trnightmare.spellcraft.saved",
                intent.name).withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Set a crafted spell's bookmark: 0-5 stores it on the design, any other value
     * clears it.
     */
    private static void bookmark(ServerPlayer player, String skillId, int slot) {
        ManasSkillInstance instance = find(player, skillId);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // getCompound yields a fresh empty tag when the key is absent, so the tag is put back
        // below.
        CompoundTag proxy = tag.getCompound("spellcraft_design");
        // Only 0 to 5 are stored. Any other index, such as -1, removes the bookmark.
        if (slot >= 0 && slot < 6) {
            proxy.putInt("bookmark", slot);
        } else {
            proxy.remove("bookmark");
        }
        tag.put("spellcraft_design", proxy);
        instance.markDirty();
        SkillAPI.getSkillsFrom(player).markDirty();
    }

    /** Spend points on a tree node — gated by prerequisites + budget. */
    private static void unlock(ServerPlayer player, SpellcraftData data, String nodeId) {
        SpellTree.Node node = SpellTree.get(nodeId);
        // canUnlock decides prerequisites and budget. The cost is deducted only after it passes.
        if (node != null && data.canUnlock(node)) {
            data.points -= node.cost();
            data.unlocked.add(node.id());
            data.save(player);
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.unlocked",
                    Component.translatable(node.key())).withStyle(ChatFormatting.AQUA), true);
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.cannot_unlock")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /** Add mastery progress and convert thresholds into points. */
    public static void addProgress(ServerPlayer player, double amount) {
        SpellcraftData data = SpellcraftData.get(player);
        // Clamped to at least 1, so a zero or negative config cannot make the loop run forever.
        // With 100 per point, progress 30 plus a gain of 250 gives 2 points and 80 left over.
        double per = Math.max(1D, NightmareSpellcraftConfig.get().masteryPerPoint);
        data.progress += amount;
        int converted = 0;
        while (data.progress >= per) {
            data.progress -= per;
            data.points++;
            converted++;
        }
        data.save(player);
        if (converted > 0) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.points_gained",
                    converted, data.points).withStyle(ChatFormatting.AQUA), true);
        }
    }

    /**
     * A crafted spell just earned full mastery. Pays a one-off lump of points and records
     * the "first_mastery" discovery. The reward is stamped on the design, so a repeat fire
     * never pays twice.
     */
    public static void onSpellMastered(LivingEntity entity, ManasSkillInstance instance, SpellDesign design) {
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag proxy = root.getCompound("spellcraft_design");
        // The rewarded flag is set before the points are granted, so a repeat call for the same
        // instance returns here.
        if (proxy.getBoolean("rewarded")) {
            return;
        }
        proxy.putBoolean("rewarded", true);
        root.put("spellcraft_design", proxy);
        instance.markDirty();
        SpellcraftData data = SpellcraftData.get(entity);
        // The configured grant is added as is, without clamping.
        int grant = NightmareSpellcraftConfig.get().masteredSpellPoints;
        data.points += grant;
        List<String> discovered = new ArrayList<>();
        SpellProgression.discover(data, "first_mastery", discovered);
        data.save(entity);
        if (entity instanceof ServerPlayer player) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.mastered",
                    design.name, grant).withStyle(ChatFormatting.GOLD), false);
            SpellProgression.announce(player, discovered);
        }
    }

    private static void choosePath(ServerPlayer player, SpellcraftData data, String id) {
        SpellPath path = SpellPath.byId(id);
        // A path can be chosen only once per tree, and only after at least pathNodes nodes are
        // unlocked. Unbind is what clears it.
        if (path == null || data.path != null
                || data.unlocked.size() < NightmareSpellcraftConfig.get().pathNodes) {
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.path.cannot")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        data.path = path;
        data.save(player);
        player.displayClientMessage(Component.translatable("trnightmare.spellcraft.path.chosen",
                Component.translatable(path.key())).withStyle(ChatFormatting.GOLD), false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /** Reset the tree, return a configured share of the spent points, and clear the
     *  chosen path. */
    private static void unbind(ServerPlayer player, SpellcraftData data) {
        // The refund share is clamped to 0..1.
        double refund = Math.max(0D, Math.min(1D,
                NightmareSpellcraftConfig.get().unbindRefund));
        // Rounded down: 7 spent at 0.5 returns 3. It is computed before the tree is cleared.
        int returned = (int) Math.floor(data.spentPoints() * refund);
        data.unlocked.clear();
        data.path = null;
        data.points += returned;
        data.save(player);
        player.displayClientMessage(Component.translatable(
                "trnightmare.spellcraft.unbind.done", returned)
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BOOK_PUT, SoundSource.PLAYERS, 1.0F, 0.6F);
    }

    /** Scribe a crafted spell into a portable scroll item, using a sheet of paper
     *  unless the player is in creative. */
    private static void scribe(ServerPlayer player, String skillId) {
        ManasSkillInstance instance = find(player, skillId);
        SpellDesign design = instance == null ? null : CustomSpellMagic.design(instance);
        if (design == null) {
            return;
        }
        int slot = player.getInventory().findSlotMatchingItem(new ItemStack(Items.PAPER));
        // Creative players may scribe without paper.
        if (slot < 0 && !player.getAbilities().instabuild) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.spellcraft.scroll.paper").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Scribing requires the energy check of the spell itself.
        if (EnergyHelper.isOutOfEnergy(player, instance, 0, 2.0F)) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.spellcraft.scroll.energy").withStyle(ChatFormatting.RED), true);
            return;
        }
        // Paper is taken only after the energy check passes, so a refusal costs nothing.
        if (slot >= 0 && !player.getAbilities().instabuild) {
            player.getInventory().removeItem(slot, 1);
        }
        ItemStack scroll = SpellScrollItem.create(design, player.getName().getString());
        // With a full inventory, the scroll drops at the player's position.
        if (!player.getInventory().add(scroll)) {
            player.drop(scroll, false);
        }
        player.displayClientMessage(Component.translatable("trnightmare.spellcraft.scroll.made",
                design.name).withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.VILLAGER_WORK_CARTOGRAPHER, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /** OP: add (or remove) grimoire points directly. */
    public static void addPoints(LivingEntity entity, int amount) {
        SpellcraftData data = SpellcraftData.get(entity);
        // Points never go below 0, whatever negative amount is given.
        data.points = Math.max(0, data.points + amount);
        data.save(entity);
    }

    /** Force-reset the tree now, granting starting points. OP wipeout. */
    public static void reset(LivingEntity entity) {
        // The crafted spells are forgotten along with the tree.
        for (ManasSkillInstance instance : ownedSpells(entity)) {
            // The crafted spells are forgotten first, while ownedSpells can still resolve them.
            SkillAPI.getSkillsFrom(entity).forgetSkill(instance.getSkill());
        }
        // A new data object drops unlocked nodes, the path, the signature, progress and any legacy
        // spell list.
        SpellcraftData data = new SpellcraftData();
        data.initialized = true;
        data.points = NightmareSpellcraftConfig.get().startingPoints;
        data.save(entity);
    }
}
