/*
 * Implements an ultimate skill gained by evolving from the Deal Maker unique skill, with six
 * key-press modes that onPressed routes to one private handler each. The Deal mode either hands
 * out a writable book or joins a written book's page text into an NBT deal, checks it with
 * DealManager and writes it as a file under the server's config/nightmare/deals folder. The
 * Contract Book and End Deal modes open menus over the player's active deals from DealWorldData.
 * The Storage mode works on a 243-slot spatial container serialized in the skill instance's tag,
 * from which soul items can yield stored ultimate skills on a ten-minute cooldown. Crystallize and
 * Enter Mind open extended menus whose buffers carry the skill id, the mode and a list, and
 * teleportToInnerWorld saves the player's origin in persistent data so a later shift-press in
 * Enter Mind can send them back.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DealMakerSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.menu.ContractBookMenu;
import com.github.ixrotro.trnightmare.menu.EndDealMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuCrystallizeMenu;
import com.github.ixrotro.trnightmare.menu.PazuzuEnterMindMenu;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;
import com.github.ixrotro.trnightmare.world.InnerWorldDimensionService;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pazuzu — ultimate skill evolved from Deal Maker.
 * <p>
 * 6 modes: 0 = Deal, 1 = Contract Book, 2 = End Deal, 3 = Storage,
 * 4 = Skill Crystallize, 5 = Enter Mind.
 */
public class PazuzuSkill extends Skill implements ISpatialStorage {

    // ----------------------------------------------------------------
    // Mode indices
    // ----------------------------------------------------------------

    public static final int MODE_DEAL = 0;
    public static final int MODE_CONTRACT_BOOK = 1;
    public static final int MODE_END_DEAL = 2;
    public static final int MODE_STORAGE = 3;
    public static final int MODE_SKILL_CRYSTALLIZE = 4;
    /**
     * MODE_ENTER_MIND is the highest index, and nextMode wraps on it, so a new mode must also be
     * added to getModes, nextMode, getModeId, onPressed and getMagiculeCost.
     */
    public static final int MODE_ENTER_MIND = 5;

    // ----------------------------------------------------------------
    // Spatial storage config
    // ----------------------------------------------------------------

    private static final int SPATIAL_SLOTS = 243;
    /**
     * Slot count and per-slot stack limit for the container that getSpatialStorage rebuilds from
     * the instance tag on every call.
     */
    private static final int SPATIAL_STACK = 512;

    // ----------------------------------------------------------------
    // Resources
    // ----------------------------------------------------------------

    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/ability/skill/ultimate/pazuzu.png");

    /**
     * Default section used when the registered config or its Pazuzu section is null, so cfg()
     * never returns null.
     */
    private static final NightmareUltSkillConfig.Pazuzu FALLBACK =
            new NightmareUltSkillConfig.Pazuzu();

    /**
     * Resolves the config on every call instead of caching it, and every flag and cost read in
     * this class goes through here.
     */
    private static NightmareUltSkillConfig.Pazuzu cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root != null && root.Pazuzu != null) ? root.Pazuzu : FALLBACK;
    }

    /**
     * Created with the ULTIMATE type, which also makes the crystallize filter leave this skill out
     * of its own list.
     */
    public PazuzuSkill() {
        super(SkillType.ULTIMATE);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    // ----------------------------------------------------------------
    // Acquiring / evolution
    // ----------------------------------------------------------------

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // A player who already has this skill learned is refused at once, so the evolution can't
        // fire a second time.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        // Both the config switch and the NIGHTMARE_ULTS gamerule must be on before any evolution
        // condition is evaluated.
        if (!cfg().enableUltimateEvolution) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;

        // Evolve from Deal Maker
        if (EvolutionConditions.DEAL_MAKER_TO_PAZUZU != null &&
                EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.DEAL_MAKER_TO_PAZUZU)) {
            // Reached only when every condition in DEAL_MAKER_TO_PAZUZU passes, and the helper's
            // result becomes the acquire result, with Deal Maker given as the unique skill being
            // evolved from.
            return UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity,
                    UltimateSkills.PAZUZU.get(),
                    EvolutionConditions.DEAL_MAKER_TO_PAZUZU,
                    Component.translatable("trnightmare.evolution.pazuzu").withStyle(ChatFormatting.DARK_PURPLE),
                    UniqueSkills.DEAL_MAKER.get()
            );
        }
        return false;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    // ----------------------------------------------------------------
    // Magicule cost per mode
    // ----------------------------------------------------------------

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Crystallize and Enter Mind have their own costs, while modes 0 to 3 and any out-of-range
        // index share the general magiculeCost.
        return switch (mode) {
            case MODE_SKILL_CRYSTALLIZE -> cfg().magiculeCostCrystallize;
            case MODE_ENTER_MIND -> cfg().magiculeCostEnterMind;
            default -> cfg().magiculeCost;
        };
    }

    // ----------------------------------------------------------------
    // Toggle
    // ----------------------------------------------------------------

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is always allowed, and apart from the parent behaviour the only effect of
        // toggling on is the alignment change below.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        // Toggling on sets the player's alignment to Majin
        if (entity instanceof Player player) {
            // Only players get the alignment change, and when the existence storage is absent
            // nothing is set.
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence != null) {
                existence.setAlignment(Alignment.MAJIN);
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);
    }

    // ----------------------------------------------------------------
    // Modes
    // ----------------------------------------------------------------

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Must equal the number of MODE_ constants, indices 0 to 5.
        return 6;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through 0 to 5 in both directions, e.g. reverse from 0 gives 5 and forward from 5
        // gives 0.
        if (reverse) return mode == 0 ? MODE_ENTER_MIND : mode - 1;
        return mode == MODE_ENTER_MIND ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Modes outside 0 to 5 fall back to the parent's id.
        return switch (mode) {
            case MODE_DEAL -> "pazuzu.deal";
            case MODE_CONTRACT_BOOK -> "pazuzu.contract_book";
            case MODE_END_DEAL -> "pazuzu.end_deal";
            case MODE_STORAGE -> "pazuzu.storage";
            case MODE_SKILL_CRYSTALLIZE -> "pazuzu.skill_crystallize";
            case MODE_ENTER_MIND -> "pazuzu.enter_mind";
            default -> super.getModeId(instance, mode);
        };
    }

    // ----------------------------------------------------------------
    // Key press handler
    // ----------------------------------------------------------------

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server-side players are handled, so client calls and non-player entities do
        // nothing, and a mode outside 0 to 5 matches no case and has no effect.
        if (!(entity instanceof ServerPlayer player)) return;
        switch (mode) {
            case MODE_DEAL -> handleDealMode(player, instance);
            case MODE_CONTRACT_BOOK -> handleContractBookMode(player, instance);
            case MODE_END_DEAL -> handleEndDealMode(player, instance);
            case MODE_STORAGE -> handleStorageMode(player, instance);
            case MODE_SKILL_CRYSTALLIZE -> handleSkillCrystallizeMode(player, instance);
            case MODE_ENTER_MIND -> handleEnterMindMode(player, instance);
        }
    }

    // ----------------------------------------------------------------
    // Mode 0: Deal
    // ----------------------------------------------------------------

    private void handleDealMode(ServerPlayer player, ManasSkillInstance instance) {
        // Three outcomes depend on the main hand: empty gives a book, a written book is compiled,
        // and anything else is refused.
        ItemStack mainHand = player.getMainHandItem();

        // The writable book goes into the inventory, or is dropped into the world when the
        // inventory has no room.
        if (mainHand.isEmpty()) {
            // Empty hand: give a blank writable book
            ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
            if (!player.getInventory().add(book)) {
                player.drop(book, false);
            }
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.deal_maker.gave_contract")
                            .withStyle(ChatFormatting.GREEN));
            TRNightmare.LOGGER.info("[Pazuzu] Gave writable book to {}", player.getName().getString());

        } else if (mainHand.is(Items.WRITTEN_BOOK)) {
            // Written book: compile to config/nightmare/deals/<title>.json
            TRNightmare.LOGGER.info("[Pazuzu] {} is holding a written_book for compilation",
                    player.getName().getString());

            // A book without a content component, or with no pages, is rejected before any text is
            // read.
            WrittenBookContent pages = mainHand.getOrDefault(DataComponents.WRITTEN_BOOK_CONTENT, null);
            if (pages == null || pages.pages().isEmpty()) {
                player.sendSystemMessage(
                        Component.translatable("trnightmare.skill.deal_maker.need_contract")
                                .withStyle(ChatFormatting.RED));
                return;
            }

            StringBuilder fullJson = new StringBuilder();
            // Joins the raw, unfiltered text of every non-blank page with no separator, so one NBT
            // object may span pages, e.g. pages {title:"A", and x:1} join to {title:"A",x:1}.
            for (Filterable<Component> filteredText : pages.pages()) {
                String pageText = filteredText.raw().getString();
                if (pageText != null && !pageText.isBlank()) {
                    fullJson.append(pageText);
                }
            }

            // Trimmed so a book of whitespace-only pages counts as empty.
            String combined = fullJson.toString().trim();
            if (combined.isEmpty()) {
                player.sendSystemMessage(
                        Component.translatable("trnightmare.skill.deal_maker.need_contract")
                                .withStyle(ChatFormatting.RED));
                return;
            }

            CompoundTag dealData;
            try {
                // The text is parsed as SNBT by TagParser, and any exception ends the handler
                // after reporting to the player and the log.
                dealData = TagParser.parseTag(combined);
            } catch (Exception e) {
                player.sendSystemMessage(
                        Component.literal("§c[Deal Error] Invalid deal data in book page. Must be valid NBT/JSON.")
                                .withStyle(ChatFormatting.RED));
                TRNightmare.LOGGER.error("[Pazuzu] Failed to parse deal JSON: {}", e.getMessage());
                return;
            }

            // Every validation message is sent to the player, and nothing is written when there is
            // at least one.
            List<String> errors = DealManager.validateDeal(dealData);
            if (!errors.isEmpty()) {
                for (String error : errors) {
                    player.sendSystemMessage(Component.literal("§c[Deal Error] " + error));
                }
                return;
            }

            // A missing title reads as an empty string, so the file falls back to unnamed_deal.
            String title = dealData.getString("title");
            if (title.isBlank()) title = "unnamed_deal";
            // Sanitize for filename
            String safeName = title.replaceAll("[^a-zA-Z0-9_\\-]", "_");

            // safeName has every character other than letters, digits, underscore and hyphen
            // turned into an underscore, e.g. My Deal! becomes My_Deal_, so the file name carries
            // no path separators.
            try {
                Path configPath = player.getServer()
                        .getServerDirectory()
                        .resolve("config")
                        .resolve("nightmare")
                        .resolve("deals");
                // Creates the whole folder chain on first use and does nothing when it already
                // exists.
                Files.createDirectories(configPath);

                Path dealFile = configPath.resolve(safeName + ".json");
                // Writes the joined page text as given, not the parsed tag, and replaces an
                // existing file of the same name, so two titles that sanitize alike share one
                // file.
                Files.writeString(dealFile, combined);

                TRNightmare.LOGGER.info("[Pazuzu] Compiled deal '{}' to {}", title, dealFile);
                player.sendSystemMessage(
                        Component.literal("§a[Deal] Compiled deal '§f" + title + "§a' to contract book.")
                                .withStyle(ChatFormatting.GREEN));

                // Mastery and consuming the book happen only after the write succeeded, and an
                // exception in this block skips both and leaves the book in hand.
                instance.addMasteryPoint(player);
                // Consume the used contract
                mainHand.shrink(1);
            } catch (Exception e) {
                player.sendSystemMessage(
                        Component.literal("§c[Deal Error] Failed to save deal: " + e.getMessage())
                                .withStyle(ChatFormatting.RED));
            }

        } else {
            // Any other held item, including a writable book that hasn't been signed, only gets
            // the need-contract message.
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.deal_maker.need_contract")
                            .withStyle(ChatFormatting.RED));
        }
    }

    // ----------------------------------------------------------------
    // Mode 1: Contract Book
    // ----------------------------------------------------------------

    private void handleContractBookMode(ServerPlayer player, ManasSkillInstance instance) {
        // Everything about the contract book view is left to ContractBookMenu.
        ContractBookMenu.open(player, instance);
    }

    // ----------------------------------------------------------------
    // Mode 2: End Deal
    // ----------------------------------------------------------------

    private void handleEndDealMode(ServerPlayer player, ManasSkillInstance instance) {
        // Active deals are read from the DealWorldData obtained through the player's current
        // server level and filtered by the player's UUID.
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> allDeals = worldData.getActiveDealsForPlayer(player.getUUID());

        // The menu isn't opened when there is nothing to end.
        if (allDeals.isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.deal_maker.no_active_deals")
                            .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // All active deals are listed in the EndDealMenu
        EndDealMenu.open(player, instance, allDeals);
    }

    // ----------------------------------------------------------------
    // Mode 3: Storage (SpatialStorageContainer)
    // ----------------------------------------------------------------

    private void handleStorageMode(ServerPlayer player, ManasSkillInstance instance) {
        // A shift-press extracts stored skills, and a plain press opens the container instead.
        if (player.isShiftKeyDown()) {
            // Shift: Extract stored ultimate skills from the Soul Item in Pazuzu's storage.
            // Cooldown: 10 minutes. Learned skills get NoMagiculeCost.
            extractUltimateSkillsFromStorage(player, instance);
            return;
        }
        openSpatialStorage(player, instance);
    }

    private void extractUltimateSkillsFromStorage(ServerPlayer player, ManasSkillInstance instance) {
        CompoundTag instTag = instance.getOrCreateTag();
        long now = System.currentTimeMillis() / 1000L;
        // The cooldown is stored as wall-clock seconds, not game ticks, and a missing key reads as
        // 0, so the first use always passes, e.g. a last use at 1000 and now 1250 leaves 600 - 250
        // = 350 seconds.
        long lastUse = instTag.getLong("ult_extract_cooldown");
        if (now - lastUse < 600L) {
            long remaining = 600L - (now - lastUse);
            player.sendSystemMessage(
                    Component.literal("§c[Pazuzu] Cooldown: " + remaining + "s remaining.")
                            .withStyle(ChatFormatting.RED));
            return;
        }

        // The container is rebuilt from the instance tag, edits are made to this copy, and it is
        // handed to saveContainer at the end.
        SpatialStorageContainer container = getSpatialStorage(instance, player.registryAccess());
        boolean anyGranted = false;

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Only soul items are looked at, and all other stacks are left untouched.
            if (stack.isEmpty() || !stack.is(TRNightmareItems.SOUL_ITEM.get())) continue;

            // copyTag gives a separate tag that is edited here and then written back to the stack
            // through stack.set.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag == null || !tag.contains("stored_ultimate_skills")) continue;

            // Tag type 8 selects string entries, and each one is parsed as a resource location and
            // looked up in the skill registry.
            ListTag ultList = tag.getList("stored_ultimate_skills", 8);
            if (ultList.isEmpty()) continue;

            for (int j = 0; j < ultList.size(); j++) {
                ResourceLocation skillId = ResourceLocation.tryParse(ultList.getString(j));
                // Unparsable ids are skipped without a message, while unknown ids and skills the
                // player already holds are reported and skipped.
                if (skillId == null) continue;
                ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
                if (skill == null) {
                    player.sendSystemMessage(
                            Component.literal("§c[Pazuzu] Unknown ultimate skill: " + skillId)
                                    .withStyle(ChatFormatting.RED));
                    continue;
                }
                if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                    player.sendSystemMessage(
                            Component.literal("§e[Pazuzu] You already possess ")
                                    .append(skill.getName().copy().withStyle(ChatFormatting.AQUA))
                                    .withStyle(ChatFormatting.YELLOW));
                    continue;
                }
                // A fresh default instance flagged NoMagiculeCost is learned with the value 1200,
                // which the message reports as a 1200s timer.
                ManasSkillInstance skillInst = skill.createDefaultInstance();
                skillInst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                SkillHelper.learnSkill(player, skillInst, 1200);
                player.sendSystemMessage(
                        Component.literal("§6[Pazuzu] §fExtracted and learned ")
                                .append(skill.getName().copy().withStyle(ChatFormatting.AQUA))
                                .append(Component.literal("§f from a soul in storage! (1200s timer)")));
                anyGranted = true;
            }

            // Remove stored ultimate data once processed
            tag.remove("stored_ultimate_skills");
            // The ultimate list has been removed before this write, so entries skipped as unknown
            // or already owned are dropped along with it and not kept for a later use.
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            // If soul is now fully empty, remove it
            if (!tag.contains("stored_soul_type") && !tag.contains("stored_soul_trait")
                    && !tag.contains("stored_ultimate_skills")) {
                // The slot is cleared only when neither soul type nor soul trait remains, since
                // the third key was removed just above.
                container.setItem(i, ItemStack.EMPTY);
            }
        }

        // The cooldown starts on any pass that got past the check, even one that found nothing to
        // learn.
        instTag.putLong("ult_extract_cooldown", now);
        instance.markDirty();

        if (!anyGranted) {
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.deal_maker.no_ultimates_in_storage")
                            .withStyle(ChatFormatting.YELLOW));
        }

        // Runs once after every slot has been processed, so all component edits and cleared slots
        // go in a single save.
        saveContainer(instance, player, container);
    }

    // ----------------------------------------------------------------
    // ISpatialStorage — Pazuzu has its own dedicated spatial storage
    // ----------------------------------------------------------------

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provider) {
        // Builds a new container on every call from the SpatialStorage list, type 10 for compound
        // entries, so a caller that changes it must save it back, as
        // extractUltimateSkillsFromStorage does.
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    // ----------------------------------------------------------------
    // Evolution transfer
    // ----------------------------------------------------------------

    /**
     * Transfers all items from Deal Maker's storage into Pazuzu's storage.
     */
    public static void transferFromDealMaker(ServerPlayer player, ManasSkillInstance pazuzuInstance) {
        // When the player no longer has Deal Maker, only a log line is written and nothing moves.
        ManasSkillInstance dealMakerInst = DealMakerSkill.findDealMakerInstance(player);
        if (dealMakerInst == null) {
            TRNightmare.LOGGER.info("[Pazuzu] No Deal Maker instance found for transfer (player may not have it anymore)");
            return;
        }

        // The cast requires Deal Maker's skill to implement ISpatialStorage.
        ISpatialStorage dealMakerStorage = (ISpatialStorage) dealMakerInst.getSkill();
        SpatialStorageContainer dealMakerContainer =
                dealMakerStorage.getSpatialStorage(dealMakerInst, player.registryAccess());

        // With empty storage there is no move and no message to the player.
        if (dealMakerContainer.isEmpty()) {
            TRNightmare.LOGGER.info("[Pazuzu] Deal Maker storage is empty, nothing to transfer");
            return;
        }

        // Use ISpatialStorage.moveItemsToSpatialStorage to transfer everything at once
        dealMakerStorage.moveItemsToSpatialStorage(dealMakerInst, pazuzuInstance, player, false);

        // The move above is made from Deal Maker's side, with the Deal Maker instance as the
        // source and the Pazuzu instance as the destination.
        TRNightmare.LOGGER.info("[Pazuzu] Transferred all items from Deal Maker storage to Pazuzu storage for {}",
                player.getName().getString());
        player.sendSystemMessage(
                Component.literal("§a[Pazuzu] All items from Deal Maker's storage have been transferred to Pazuzu's storage.")
                        .withStyle(ChatFormatting.GREEN));
    }

    // ----------------------------------------------------------------
    // Mode 4: Skill Crystallize
    // ----------------------------------------------------------------

    private void handleSkillCrystallizeMode(ServerPlayer player, ManasSkillInstance instance) {
        // Stops when the player lacks energy for mode 4, whose cost getMagiculeCost gives as
        // magiculeCostCrystallize.
        if (EnergyHelper.isOutOfEnergy(player, instance, MODE_SKILL_CRYSTALLIZE)) return;

        // The candidates are learned skills of the Skill class that are neither resistance nor
        // ultimate type and are not Deal Maker, with mastery of at least zero, and only their
        // registry ids are kept.
        List<ResourceLocation> crystallizable = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(si -> si.getSkill() instanceof Skill)
                .filter(si -> !((Skill) si.getSkill()).getType().equals(SkillType.RESISTANCE))
                .filter(si -> !((Skill) si.getSkill()).getType().equals(SkillType.ULTIMATE))
                .filter(si -> si.getSkill() != UniqueSkills.DEAL_MAKER.get())
                .filter(si -> si.getMastery() >= 0)
                .map(si -> si.getSkill().getRegistryName())
                .toList();

        // With no candidates, the player gets a message and no menu opens.
        if (crystallizable.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.pazuzu.crystallize.none")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // The server builds the menu from the list directly, while the buffer carries skill id,
        // mode and the same list in that order for the client side, so writes and reads must stay
        // in step.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((id, inv, p) ->
                new PazuzuCrystallizeMenu(id, instance.getSkill(), MODE_SKILL_CRYSTALLIZE, crystallizable),
                instance.getDisplayName()), buf -> {
            buf.writeResourceLocation(instance.getSkillId());
            buf.writeInt(MODE_SKILL_CRYSTALLIZE);
            buf.writeCollection(crystallizable, FriendlyByteBuf::writeResourceLocation);
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(),
                SoundSource.PLAYERS, 0.75f, 1);
    }

    // ----------------------------------------------------------------
    // Mode 5: Enter Mind — open GUI listing active deal partners
    // ----------------------------------------------------------------

    private void handleEnterMindMode(ServerPlayer player, ManasSkillInstance instance) {
        // The energy check comes before both the shift exit and the partner listing, so leaving an
        // inner world also needs enough magicules.
        if (EnergyHelper.isOutOfEnergy(player, instance, MODE_ENTER_MIND)) return;

        ServerLevel level = player.serverLevel();
        UUID playerUuid = player.getUUID();

        // --- Shift: exit inner world and return to origin ---
        if (player.isShiftKeyDown()) {
            // A shift-press acts only inside an inner world, and anywhere else it just reports
            // that the player isn't in one.
            if (NightmareDimensions.isInnerWorld(level)) {
                CompoundTag persistentData = player.getPersistentData();
                // Reads the origin saved by teleportToInnerWorld, where level_uuid holds the
                // dimension's resource location string.
                if (persistentData.contains("trnightmare_enter_mind_origin")) {
                    CompoundTag origin = persistentData.getCompound("trnightmare_enter_mind_origin");
                    String originLevelId = origin.getString("level_uuid");
                    double ox = origin.getDouble("x");
                    double oy = origin.getDouble("y");
                    double oz = origin.getDouble("z");
                    float oyaw = origin.getFloat("yaw");
                    float opitch = origin.getFloat("pitch");

                    MinecraftServer server = level.getServer();
                    // Find origin level by scanning the loaded levels
                    for (ServerLevel sl : server.getAllLevels()) {
                        // Levels are matched by comparing dimension ids as strings across the
                        // loaded levels, and when none matches the loop ends and the spawn
                        // fallback below runs.
                        if (sl.dimension().location().toString().equals(originLevelId)) {
                            player.teleportTo(sl, ox, oy, oz, oyaw, opitch);
                            player.sendSystemMessage(
                                    Component.translatable("trnightmare.skill.pazuzu.enter_mind.exit")
                                            .withStyle(ChatFormatting.AQUA));
                            // The origin key is cleared only after a successful return, so it
                            // can't be used a second time.
                            persistentData.remove("trnightmare_enter_mind_origin");
                            TRNightmare.LOGGER.info("[Pazuzu] {} exited inner world back to origin",
                                    player.getName().getString());
                            return;
                        }
                    }
                }
                // Fallback: teleport to overworld spawn if origin not found
                ServerLevel overworld = level.getServer().overworld();
                // The fallback puts the player at the centre of the spawn column, one block above
                // spawn, e.g. spawn (10, 64, -3) gives (10.5, 65.0, -2.5).
                BlockPos spawnPos = overworld.getSharedSpawnPos();
                player.teleportTo(overworld,
                        spawnPos.getX() + 0.5, spawnPos.getY() + 1.0, spawnPos.getZ() + 0.5,
                        player.getYRot(), player.getXRot());
                player.sendSystemMessage(Component.literal("§aReturned to the overworld.")
                        .withStyle(ChatFormatting.GREEN));
                // Clearing here also drops a stored origin whose level wasn't found.
                persistentData.remove("trnightmare_enter_mind_origin");
                return;
            }
            player.sendSystemMessage(Component.literal("§eYou are not currently inside an inner world.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        DealWorldData worldData = DealWorldData.get(level);
        // Without shift, the menu lists the partners of the player's active deals.
        List<DealWorldData.DealEntry> activeDeals = worldData.getActiveDealsForPlayer(playerUuid);

        if (activeDeals.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.pazuzu.enter_mind.no_deals")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        Set<UUID> seen = new HashSet<>();
        List<String> targetUuids = new ArrayList<>();
        List<String> targetNames = new ArrayList<>();

        for (DealWorldData.DealEntry deal : activeDeals) {
            // Each deal's parties compound names an offerer and a receiver, and the partner is
            // whichever of the two isn't the caster.
            CompoundTag parties = deal.dealData().getCompound("parties");
            UUID otherUuid = parties.getUUID("offerer").equals(playerUuid)
                    ? parties.getUUID("receiver")
                    : parties.getUUID("offerer");
            if (otherUuid == null || otherUuid.equals(playerUuid)) continue;
            // Set.add returns false for a repeat, so a partner with several deals is listed once.
            if (!seen.add(otherUuid)) continue;

            // Only partners online right now are listed, and offline ones are skipped silently
            // unless none are left.
            ServerPlayer other = level.getServer().getPlayerList().getPlayer(otherUuid);
            if (other != null) {
                // UUIDs are kept as strings in the same index order as targetNames, so entry i in
                // one list matches entry i in the other.
                targetUuids.add(otherUuid.toString());
                targetNames.add(other.getName().getString());
            }
        }

        if (targetUuids.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.pazuzu.enter_mind.no_online")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Same pattern as crystallize: the server builds the menu from the lists, and the buffer
        // writes skill id, mode, UUIDs and then names for the client side.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((id, inv, p) ->
                new PazuzuEnterMindMenu(id, instance.getSkill(), MODE_ENTER_MIND, targetUuids, targetNames),
                instance.getDisplayName()), buf -> {
            buf.writeResourceLocation(instance.getSkillId());
            buf.writeInt(MODE_ENTER_MIND);
            buf.writeCollection(targetUuids, (b, s) -> b.writeUtf(s));
            buf.writeCollection(targetNames, (b, s) -> b.writeUtf(s));
        });
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(),
                SoundSource.PLAYERS, 0.75f, 1);
        // Mastery is awarded for opening the menu, before any partner is chosen.
        instance.addMasteryPoint(player);
    }

    /**
     * Teleports player into the inner world of the given target.
     */
    public static void teleportToInnerWorld(ServerPlayer player, UUID targetUuid) {
        ServerLevel level = player.serverLevel();
        MinecraftServer server = level.getServer();

        // Store origin for return teleport
        CompoundTag origin = new CompoundTag();
        // The origin is written before the destination is checked, so it is stored even when a
        // later step returns early.
        origin.putString("level_uuid", level.dimension().location().toString());
        origin.putDouble("x", player.getX());
        origin.putDouble("y", player.getY());
        origin.putDouble("z", player.getZ());
        origin.putFloat("yaw", player.getYRot());
        origin.putFloat("pitch", player.getXRot());
        // Replaces any earlier origin, so entering a second inner world from inside a first makes
        // the first one the return point.
        player.getPersistentData().put("trnightmare_enter_mind_origin", origin);

        // The inner world dimension belongs to the TARGET player.
        // Named inner_world_<their_uuid with dashes replaced by underscores>.
        ResourceLocation innerWorldId = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "inner_world_" + targetUuid.toString().replace("-", "_"));

        // The dimension id comes from the target's UUID with hyphens turned into underscores, e.g.
        // 123e4567-e89b-... gives trnightmare:inner_world_123e4567_e89b_....
        ResourceKey<Registry<Level>> dimensionKey = Registries.DIMENSION;
        Optional<Registry<Level>> dimensionRegistry = level.registryAccess().registry(dimensionKey);
        if (dimensionRegistry.isEmpty()) {
            player.sendSystemMessage(Component.literal("§cCannot access inner world dimension registry.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        ResourceKey<Level> innerWorldKey = ResourceKey.create(Registries.DIMENSION, innerWorldId);

        ServerLevel innerWorld;
        // When the registry lacks the id, InnerWorldDimensionService.getOrCreate supplies the
        // level, and otherwise the already registered level is looked up by key.
        if (!dimensionRegistry.get().containsKey(innerWorldId)) {
            // Dimension doesn't exist yet — create via InnerWorldDimensionService
            innerWorld = InnerWorldDimensionService.getOrCreate(server, targetUuid);
        } else {
            innerWorld = server.getLevel(innerWorldKey);
        }

        // Either path can yield null, and then the player gets a message and stays put with the
        // new origin saved.
        if (innerWorld == null) {
            player.sendSystemMessage(Component.literal("§cCannot load inner world dimension.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Find a safe spawn position
        BlockPos spawnPos = findSafeSpawnPosition(innerWorld);
        // Without a safe spot, the player lands at (0.5, 64, 0.5) whatever blocks are there.
        if (spawnPos == null) {
            spawnPos = new BlockPos(0, 64, 0);
        }

        // X and Z are centred in the block, while Y is used as found because findSurface already
        // returned the air block above the ground.
        player.teleportTo(innerWorld,
                spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5,
                player.getYRot(), player.getXRot());

        // Shows the target's name when they are online, and otherwise the first 8 characters of
        // the UUID, e.g. 123e4567.
        player.sendSystemMessage(
                Component.translatable("trnightmare.skill.pazuzu.enter_mind.success",
                                server.getPlayerList().getPlayer(targetUuid) != null
                                        ? server.getPlayerList().getPlayer(targetUuid).getName().getString()
                                        : targetUuid.toString().substring(0, 8))
                        .withStyle(ChatFormatting.AQUA));

        TRNightmare.LOGGER.info("[Pazuzu] {} entered the inner world of {}", player.getName().getString(), targetUuid);
    }

    @Nullable
    private static BlockPos findSafeSpawnPosition(ServerLevel level) {
        // Tries the spawn itself first, then a 21 by 21 grid of columns from -10 to +10 on X and
        // Z, scanning X-major, and the first safe surface wins after at most 441 column scans.
        BlockPos spawn = level.getSharedSpawnPos();
        if (isSafePosition(level, spawn)) return spawn;

        // Search the surrounding area around spawn
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                BlockPos candidate = spawn.offset(x, 0, z);
                // Find surface Y
                BlockPos surface = findSurface(level, candidate);
                if (surface != null && isSafePosition(level, surface)) {
                    return surface;
                }
            }
        }
        return null;
    }

    @Nullable
    private static BlockPos findSurface(ServerLevel level, BlockPos pos) {
        // Scans down from the top build layer and returns the position above the first non-air
        // block, so the topmost solid block is the one stood on, and an all-air column returns
        // null because the loop stops above the minimum height.
        for (int y = level.getMaxBuildHeight() - 1; y > level.getMinBuildHeight(); y--) {
            BlockPos check = new BlockPos(pos.getX(), y, pos.getZ());
            if (!level.getBlockState(check).isAir()) {
                return check.above();
            }
        }
        return null;
    }

    private static boolean isSafePosition(ServerLevel level, BlockPos pos) {
        // A spot is safe when it and the block above are air and the block below isn't, and Y must
        // lie in [min + 1, max) so below() stays in the world, e.g. a top block at max - 1 gives
        // max, which fails.
        if (pos.getY() < level.getMinBuildHeight() + 1 || pos.getY() >= level.getMaxBuildHeight()) return false;
        return level.getBlockState(pos).isAir()
                && level.getBlockState(pos.above()).isAir()
                && !level.getBlockState(pos.below()).isAir();
    }
}
