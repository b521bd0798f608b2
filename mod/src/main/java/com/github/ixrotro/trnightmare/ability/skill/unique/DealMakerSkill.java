/*
 * Implements a unique skill whose mode index picks one of four built-in actions (deal creation
 * menu, contract book menu, end-deal menu, spatial storage) or, from mode 4 upward, one of any
 * number of slotted sub-abilities kept as sub-instances inside the skill instance. Presses, holds
 * and releases on slot modes are forwarded to the matching sub-instance using the slot's own mode,
 * and the sub's cooldown is moved onto the parent's mode. Toggle, damage, death and respawn hooks
 * fan out to every slot. Storage contents and an extraction cooldown both live in the instance's
 * tag; a shift-press in storage mode scans soul items there and grants the skills they list for a
 * limited time. A static helper turns a held written book's pages into an NBT compound, validates
 * it with DealManager and writes it to a file under the server's config directory.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.menu.ContractBookMenu;
import com.github.ixrotro.trnightmare.menu.DealMenu;
import com.github.ixrotro.trnightmare.menu.EndDealMenu;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.DealWorldData;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Deal Maker (Unique).
 *
 * <p>Modes: 0 Deal Creation, 1 Contract Book, 2 End Deal Contracts,
 * 3 Storage, 4+ slot abilities. Toggle-on forces the user to Alignment.MAJIN.
 */
public class DealMakerSkill extends Skill implements ISpatialStorage, ISubAbilityModeHolder {

    /**
     * Modes 0 to 3 are fixed; the literal 4 used in getModes, getSubModeOffset and every "mode <
     * 4" check must stay equal to the number of these constants, or slot modes would shift onto
     * built-in ones.
     */
    public static final int MODE_DEAL_CREATION = 0;
    public static final int MODE_CONTRACT_BOOK = 1;
    public static final int MODE_END_DEAL =2 ;
    public static final int MODE_STORAGE = 3;

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "textures/ability/skill/unique/deal_maker.png");

    /**
     * Defaults used when the registered config or its dealMaker section is absent, so cfg() never
     * returns null.
     */
    private static final NightmareUniqueSkillConfig.DealMaker FALLBACK =
            new NightmareUniqueSkillConfig.DealMaker();

    /**
     * Looked up through ConfigRegistry on every call rather than cached, so each cost query sees
     * whatever config object is registered at that moment.
     */
    private static NightmareUniqueSkillConfig.DealMaker cfg() {
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        return root != null && root.dealMaker != null ? root.dealMaker : FALLBACK;
    }

    /* Spatial storage size. */
    private static final int SPATIAL_SLOTS = 135;
    /**
     * Shape of the storage: 135 slots, each holding up to 256 items; getSpatialStorage builds a
     * container of this shape each time it reads the tag.
     */
    private static final int SPATIAL_STACK = 256;

    public DealMakerSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override @Nullable public ResourceLocation getSkillIcon() { return ICON; }

    /**
     * Always false, so the normal EP-based acquisition check never grants this skill.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /**
     * After the base toggle, forces the player's alignment, then switches on each slotted sub that
     * is off and allows toggling; subs already on are left alone so their onToggleOn does not fire
     * twice.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOn(instance, entity);
        /* Force the user into Alignment.MAJIN. */
        if (entity instanceof Player player) {
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (existence != null) existence.setAlignment(Alignment.MAJIN);
        }

        // Slots whose skill has no entry in the sub-instance map are skipped rather than created
        // here.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInst = subInstances.get(slot.getSkill());
            if (subInst != null && !subInst.isToggled() && subInst.canBeToggled(entity)) {
                subInst.setToggled(true);
                subInst.onToggleOn(entity);
            }
        }
    }

    /**
     * Mirrors onToggleOn for the sub-slots, switching off only subs that are currently on; the
     * alignment set on toggle-on is not changed back here.
     */
    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        super.onToggleOff(instance, entity);

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInst = subInstances.get(slot.getSkill());
            if (subInst != null && subInst.isToggled()) {
                subInst.setToggled(false);
                subInst.onToggleOff(entity);
            }
        }
    }

    /* -------------------------------------------------------------------- *
     *  ISubAbilityModeHolder
     * -------------------------------------------------------------------- */

    @Override public int getSubModeOffset(ManasSkillInstance instance) { return 4; }

    /**
     * Four built-in modes plus one per slot, e.g. three slots give 7 modes, with modes 4, 5 and 6
     * mapping to slot indices 0, 1 and 2.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        List<AbilitySlot> subSlots = ISubAbilityModeHolder.getSubSlots(instance);
        if (subSlots.isEmpty()) return 4;
        return 4 + subSlots.size();
    }

    /**
     * Wraps in both directions: with 7 modes, forward from 6 gives (6+1)%7 = 0 and reverse from 0
     * gives (0+7-1)%7 = 6.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = getModes(instance);
        if (count <= 1) return 0;
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    /**
     * Built-in modes are always scrollable; a slot mode defers to its sub-instance's canScroll
     * with the slot's stored mode, and an out-of-range index or missing sub gives false.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode < 4) return true;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        // Slot index is the mode minus the offset of 4, e.g. mode 5 selects the second slot.
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance sub = instance.getSubInstances().get(slot.getSkill());
            return sub != null && sub.canScroll(entity, slot.getMode());
        }
        return false;
    }

    /**
     * For slot modes, a TensuraSkill sub that has an instance reports its own name for the slot's
     * stored mode; otherwise the slotted skill's plain name is shown, and an index past the last
     * slot falls back to the base class.
     */
    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode < 4) {
            return switch (mode) {
                case MODE_DEAL_CREATION -> Component.translatable("trnightmare.skill.mode.deal_maker.deal_creation");
                case MODE_CONTRACT_BOOK -> Component.translatable("trnightmare.skill.mode.deal_maker.contract_book");
                case MODE_END_DEAL -> Component.translatable("trnightmare.skill.mode.deal_maker.end_deal");
                case MODE_STORAGE -> Component.translatable("trnightmare.skill.mode.deal_maker.storage");
                default -> Component.empty();
            };
        }
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            if (slot.getSkill() instanceof TensuraSkill ts) {
                Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
                ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
                if (subInstance != null) return ts.getModeName(subInstance, slot.getMode());
            }
            return slot.getSkill().getName();
        }
        return super.getModeName(instance, mode);
    }

    /**
     * Built-in modes get distinct ids, while every slot mode shares one id regardless of which
     * slot or sub-mode it points to.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        if (mode < 4) return switch (mode) {
            case MODE_DEAL_CREATION -> "deal_maker.deal_creation";
            case MODE_CONTRACT_BOOK -> "deal_maker.contract_book";
            case MODE_END_DEAL -> "deal_maker.end_deal";
            case MODE_STORAGE -> "deal_maker.storage";
            default -> super.getModeId(instance, mode);
        };
        return "deal_maker.deal_sub";
    }

    /* -------------------------------------------------------------------- *
     *  Key handling
     * -------------------------------------------------------------------- */

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server-side only, and only for server players, since the menus and storage below need a
        // ServerPlayer.
        if (entity.level().isClientSide()) return;

        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        // Modes 0 to 3 run their own handler and return, so they never reach the slot forwarding
        // below.
        if (mode < 4) {
            switch (mode) {
                case MODE_DEAL_CREATION -> handleDealCreationMode(player, instance);
                case MODE_CONTRACT_BOOK -> handleContractBookMode(player, instance);
                case MODE_END_DEAL -> handleEndDealMode(player, instance);
                case MODE_STORAGE -> handleStorageMode(player, instance);
            }
            return;
        }

        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance == null) return;
            // The sub runs with the mode stored in the slot, not the parent's mode number; the
            // held attribute modifiers added here are removed again in onRelease.
            subInstance.onPressed(entity, keyNumber, slot.getMode());
            subInstance.addHeldAttributeModifiers(entity, slot.getMode());
            // Moves the cooldown onto the parent: the parent mode keeps the larger of the sub's
            // cooldown and its own, then the sub's is cleared, e.g. sub 40 and parent 10 leave
            // parent 40 and sub 0, so the slot mode is gated by the parent's cooldown.
            instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
            subInstance.setCoolDown(0, slot.getMode());
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Built-in modes do nothing on hold and report false; slot modes return whatever the sub's
        // onHeld returns.
        if (mode < 4) return false;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance == null) return false;
            return subInstance.onHeld(entity, heldTicks, slot.getMode());
        }
        return false;
    }

    /**
     * Mirrors onPressed for release: the sub handles the release, its modifiers are removed, and
     * its cooldown is again moved onto the parent's mode.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode < 4) return;
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        int index = mode - getSubModeOffset(instance);
        if (index >= 0 && index < slots.size()) {
            AbilitySlot slot = slots.get(index);
            ManasSkillInstance subInstance = instance.getSubInstances().get(slot.getSkill());
            if (subInstance == null) return;
            subInstance.onRelease(entity, heldTicks, keyNumber, slot.getMode());
            subInstance.removeAttributeModifiers(entity, slot.getMode());
            instance.setCoolDown(Math.max(subInstance.getCoolDown(slot.getMode()), instance.getCoolDown(mode)), mode);
            subInstance.setCoolDown(0, slot.getMode());
        }
    }

    /* -------------------------------------------------------------------- *
     *  Lifecycle hooks — fan out to slot sub-instances
     * -------------------------------------------------------------------- */

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Calls slots in order and stops at the first sub that returns false, returning false
        // without calling later slots; with no slots, or when every sub agrees, the result is
        // true.
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onBeingDamaged(entity, source, amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same early-stop rule as onBeingDamaged: the first sub whose onDeath returns false ends the
     * loop and makes the result false.
     */
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null && !subInstance.onDeath(entity, source)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the damage and death hooks, every slotted sub is notified, with no early stop and no
     * result.
     */
    public void onRespawn(ManasSkillInstance instance, net.minecraft.server.level.ServerPlayer entity, boolean conqueredEnd) {
        List<AbilitySlot> slots = ISubAbilityModeHolder.getSubSlots(instance);
        Map<ManasSkill, ManasSkillInstance> subInstances = instance.getSubInstances();
        for (AbilitySlot slot : slots) {
            ManasSkillInstance subInstance = subInstances.get(slot.getSkill());
            if (subInstance != null) subInstance.onRespawn(entity, conqueredEnd);
        }
    }

    /* -------------------------------------------------------------------- *
     *  MODE 0: Deal Creation
     * -------------------------------------------------------------------- */

    private void handleDealCreationMode(ServerPlayer player, ManasSkillInstance instance) {
        DealMenu.open(player, instance);
    }

    /**
     * Hands out an empty writable book, dropping it at the player when the inventory cannot take
     * it; the result is true on every path.
     */
    public static boolean giveWritableContract(ServerPlayer player) {
        ItemStack book = new ItemStack(Items.WRITABLE_BOOK);
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.gave_contract")
                .withStyle(ChatFormatting.GREEN));
        TRNightmare.LOGGER.info("[DealMaker] Gave writable book to {}", player.getName().getString());
        return true;
    }

    /**
     * Parses the pages of a held <b>written book</b> as deal NBT, validates it,
     * writes it to {@code config/nightmare/deals/} and consumes the book.
     */
    public static boolean compileHeldContract(ServerPlayer player, ManasSkillInstance instance) {
        // Only the main-hand item is read; each failed step messages the player, logs, and returns
        // false without touching the book.
        ItemStack mainHand = player.getMainHandItem();

        /* Validate it's a written book. */
        if (!mainHand.is(Items.WRITTEN_BOOK)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.need_contract")
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.info("[DealMaker] {} is holding {} instead of written_book",
                    player.getName().getString(), mainHand.getItem());
            return false;
        }

        TRNightmare.LOGGER.info("[DealMaker] {} is holding a written_book for compilation",
                player.getName().getString());

        /* Get the book content and extract pages. */
        if (!mainHand.has(DataComponents.WRITTEN_BOOK_CONTENT)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.need_contract")
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.warn("[DealMaker] Written book has no pages");
            return false;
        }

        var pages = mainHand.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (pages == null || pages.pages().isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.need_contract")
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.warn("[DealMaker] Written book has no pages");
            return false;
        }

        /* Extract full text from all pages. */
        StringBuilder fullJson = new StringBuilder();
        // Raw, unfiltered page text is joined with no separator and blank pages are dropped, so
        // one tag may span pages, e.g. pages {title:"a", and x:1} join to {title:"a",x:1}.
        for (net.minecraft.server.network.Filterable<net.minecraft.network.chat.Component> filteredText : pages.pages()) {
            String pageText = filteredText.raw().getString();
            if (!pageText.isBlank()) {
                fullJson.append(pageText);
            }
        }

        String combined = fullJson.toString().trim();
        TRNightmare.LOGGER.info("[DealMaker] Combined {} pages into JSON string of length {}",
                pages.pages().size(), combined.length());
        if (combined.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.need_contract")
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.warn("[DealMaker] Combined pages are empty");
            return false;
        }

        /* Parse the deal data. */
        CompoundTag dealData;
        try {
            // TagParser reads the joined text as SNBT; any exception it throws ends compilation
            // with the generic invalid-data message.
            dealData = TagParser.parseTag(combined);
            TRNightmare.LOGGER.info("[DealMaker] Successfully parsed deal data. Keys: {}", dealData.getAllKeys());
        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("§c[Deal Error] Invalid deal data in book page. Must be valid NBT/JSON.")
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.error("[DealMaker] Failed to parse deal JSON: {}", e.getMessage());
            return false;
        }

        // Every validation error is sent to the player rather than only the first, and nothing is
        // written if there is at least one.
        List<String> errors = DealManager.validateDeal(dealData);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                player.sendSystemMessage(Component.literal("§c[Deal Error] " + error));
                TRNightmare.LOGGER.warn("[DealMaker] Validation error: {}", error);
            }
            return false;
        }
        TRNightmare.LOGGER.info("[DealMaker] Deal validation passed");

        /* Save it as a flat config file. */
        String title = dealData.getString("title");
        if (title.isBlank()) title = "unnamed_deal";
        // Characters other than ASCII letters, digits, underscore and hyphen become underscores,
        // e.g. "My Deal!" becomes "My_Deal_", keeping the name a single path segment; titles that
        // map to the same name write the same file, the later replacing the earlier.
        String safeName = title.replaceAll("[^a-zA-Z0-9_\\-]", "_");

        var server = player.getServer();
        if (server == null) return false;

        try {
            Path configPath = server.getServerDirectory()
                    .resolve("config").resolve("nightmare").resolve("deals");
            Files.createDirectories(configPath);
            Path dealFile = configPath.resolve(safeName + ".json");
            // Writes the joined page text as typed, not a re-serialised form of the parsed tag.
            Files.writeString(dealFile, combined);
            TRNightmare.LOGGER.info("[DealMaker] Compiled deal '{}' to {}", title, dealFile);
            player.sendSystemMessage(Component.literal(
                    "§a[Deal] Compiled deal '§f" + title + "§a' to contract book.").withStyle(ChatFormatting.GREEN));

            /* Award mastery and consume the book. */
            instance.addMasteryPoint(player);
            // Mastery is awarded and one book consumed only after the file write succeeded; a
            // failed write lands in the catch and leaves the book in hand.
            mainHand.shrink(1);
            return true;

        } catch (Exception e) {
            player.sendSystemMessage(Component.literal("§c[Deal Error] Failed to save deal: " + e.getMessage())
                    .withStyle(ChatFormatting.RED));
            TRNightmare.LOGGER.error("[DealMaker] Failed to save deal file: {}", e.getMessage());
            return false;
        }
    }

    /* Finds the closest living entity along the player's line of sight within 10 blocks. */
    @Nullable
    @SuppressWarnings("unused")
    private static LivingEntity findTargetEntity(ServerPlayer player) {
        // Candidates are gathered from the player's box swept 10 blocks along the look vector and
        // inflated by 1, then each candidate's box is clipped against the eye-to-end segment and
        // the nearest hit wins; hits lie within 10 blocks, so the starting distance of 11 is
        // always beaten by the first hit.
        double range = 10.0;
        Level level = player.level();
        Vec3 lookVec = player.getLookAngle();
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(lookVec.x * range, lookVec.y * range, lookVec.z * range);

        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(lookVec.x * range, lookVec.y * range, lookVec.z * range).inflate(1.0),
                e -> e != player && e.isAlive());

        LivingEntity closest = null;
        double closestDist = range + 1.0;

        for (LivingEntity entity : entities) {
            Vec3 entityHit = entity.getBoundingBox().clip(start, end).orElse(null);
            if (entityHit != null) {
                double dist = start.distanceTo(entityHit);
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }

        return closest;
    }

    /* -------------------------------------------------------------------- *
     *  MODE 1: Contract Book
     * -------------------------------------------------------------------- */

    private void handleContractBookMode(ServerPlayer player, ManasSkillInstance instance) {
        ContractBookMenu.open(player, instance);
    }
    /* -------------------------------------------------------------------- *
     *  MODE 2: End Deal Contract
     * -------------------------------------------------------------------- */

    private void handleEndDealMode(ServerPlayer player, ManasSkillInstance instance) {
        // Active deals are fetched first so the end-deal menu is only opened with a non-empty
        // list, which is passed to it directly.
        DealWorldData worldData = DealWorldData.get(player.serverLevel());
        List<DealWorldData.DealEntry> allDeals = worldData.getActiveDealsForPlayer(player.getUUID());

        if (allDeals.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.no_active_deals")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        EndDealMenu.open(player, instance, allDeals);
    }

    /* -------------------------------------------------------------------- *
     *  MODE 3: Storage
     * -------------------------------------------------------------------- */

    private void handleStorageMode(ServerPlayer player, ManasSkillInstance instance) {
        // Sneaking switches storage mode from opening the storage to extracting stored skills from
        // soul items inside it.
        if (player.isShiftKeyDown()) {
            extractUltimateSkillsFromStorage(player, instance);
            return;
        }
        openSpatialStorage(player, instance);
    }

    /* -------------------------------------------------------------------- *
     *  Ultimate skill extraction from soul items in spatial storage
     * -------------------------------------------------------------------- */

    private void extractUltimateSkillsFromStorage(ServerPlayer player, ManasSkillInstance instance) {
        /* Cooldown gate */
        CompoundTag instTag = instance.getOrCreateTag();
        // Cooldown uses wall-clock seconds stored in the instance tag; a missing key reads as 0,
        // so the first use passes, and e.g. last use 1000 with now 1300 leaves 600 - 300 = 300
        // seconds.
        long now = System.currentTimeMillis() / 1000L;
        long lastUse = instTag.getLong("ult_extract_cooldown");
        long cooldownSeconds = 600L;  // 10 minutes between ultimate extractions
        if (now - lastUse < cooldownSeconds) {
            long remaining = cooldownSeconds - (now - lastUse);
            player.sendSystemMessage(Component.literal(
                    "§c[Deal Maker] Cooldown: " + remaining + "s remaining.").withStyle(ChatFormatting.RED));
            return;
        }

        /* Search spatial storage for souls with stored_ultimate_skills. */
        SpatialStorageContainer container = getSpatialStorage(instance, player.registryAccess());
        boolean anyGranted = false;

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty() || !stack.is(TRNightmareItems.SOUL_ITEM.get())) continue;

            // copyTag yields a separate compound, so edits to it take effect only when written
            // back with stack.set.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag == null || !tag.contains("stored_ultimate_skills")) continue;

            // Type 8 is the NBT string tag, so only string entries are read from the list.
            ListTag ultList = tag.getList("stored_ultimate_skills", 8);
            if (ultList.isEmpty()) continue;

            for (int j = 0; j < ultList.size(); j++) {
                ResourceLocation skillId = ResourceLocation.tryParse(ultList.getString(j));
                if (skillId == null) continue;
                var skill = SkillAPI.getSkillRegistry().get(skillId);
                if (skill == null) {
                    player.sendSystemMessage(Component.literal(
                            "§c[Deal Maker] Unknown ultimate skill: " + skillId)
                            .withStyle(ChatFormatting.RED));
                    continue;
                }

                /* No-dupe check */
                if (SkillAPI.getSkillsFrom(player).getSkill(skill).isPresent()) {
                    player.sendSystemMessage(Component.literal("§e[Deal Maker] You already possess ")
                            .append(skill.getName().copy().withStyle(ChatFormatting.AQUA))
                            .withStyle(ChatFormatting.YELLOW));
                    continue;
                }

                /* Grant with limited duration (1200 s = 20 min). */
                ManasSkillInstance skillInst = skill.createDefaultInstance();
                skillInst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                SkillHelper.learnSkill(player, skillInst, 1200);
                player.sendSystemMessage(Component.literal("§6[Deal Maker] §fExtracted and learned ")
                        .append(skill.getName().copy().withStyle(ChatFormatting.AQUA))
                        .append(Component.literal("§f from a soul in storage! (1200s timer)")));
                anyGranted = true;
            }

            /* Clear ultimate list from this soul item */
            tag.remove("stored_ultimate_skills");
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            /* If the soul item is now empty, consume it */
            if (!tag.contains("stored_soul_type") && !tag.contains("stored_soul_trait")
                    && !tag.contains("stored_ultimate_skills")) {
                container.setItem(i, ItemStack.EMPTY);
            }
        }

        // The cooldown stamp is written after the scan whether or not anything was granted, and
        // markDirty flags the instance so the tag change is kept.
        instTag.putLong("ult_extract_cooldown", now);
        instance.markDirty();

        if (!anyGranted) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.deal_maker.no_ultimates_in_storage")
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Hands the edited container back, since slot changes were made on a copy built from the
        // tag at the start.
        saveContainer(instance, player, container);
    }

    /* -------------------------------------------------------------------- *
     *  ISpatialStorage
     * -------------------------------------------------------------------- */

    @NotNull
    @Override
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance,
                                                     HolderLookup.Provider provider) {
        // Built anew on every call from the "SpatialStorage" list of compound tags (type 10); when
        // the key is missing the container starts empty.
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provider);
        return container;
    }

    /* -------------------------------------------------------------------- *
     *  Utility: find the player's DealMaker instance.
     * -------------------------------------------------------------------- */

    @Nullable
    public static ManasSkillInstance findDealMakerInstance(Player player) {
        // Returns null when the player does not hold the Deal Maker skill.
        return SkillAPI.getSkillsFrom(player).getSkill(UniqueSkills.DEAL_MAKER.get()).orElse(null);
    }
}
