/*
 * Keeps a per-player deal draft in the player's persistent NBT data and turns a finished draft
 * into a contract book. Each access through getOrCreateDraft or replaceDraft re-sanitizes the
 * stored compound down to a title, a onetime flag, two component lists and a fine-print list.
 * addComponent parses command text into a component compound with populateComponentFromCommandData
 * and appends it to the offer or receive list. finalizeStoredDraft checks permissions and content,
 * hands the deal to DealManager, gives the player a written book with an Accept link, and clears
 * the draft. describeComponent and its helpers render each component as the one-line text shown on
 * the book pages.
 */
package com.github.ixrotro.trnightmare.feature.deal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

/**
 * Shared logic for creating deals.
 */
public final class DealCreationHelper {

    /**
     * Holds only static members, so instances are never made.
     */
    private DealCreationHelper() {}

    /**
     * Key under which the draft compound is stored in the player's persistent data; clearDraft
     * removes exactly this key.
     */
    public static final String DRAFT_TAG = "trnightmare_deal_create";

    /**
     * The twelve component type keys; describeComponent has a dedicated case for every one of
     * them, while populateComponentFromCommandData parses only some and stores the rest as trimmed
     * raw text.
     */
    public static final List<String> COMPONENT_TYPES = List.of(
            "attribute", "skill", "item", "existence_value",
            "awakening_souls", "naming",
            "soul_deal", "soul_return", "subordinate_soul",
            "soul_trait", "elemental_soul", "devil_power");

    /**
     * Attribute ids in namespace:path form, from both the vanilla and the tensura namespaces.
     */
    public static final List<String> ATTRIBUTE_IDS = List.of(
            "minecraft:generic.max_health", "minecraft:generic.armor",
            "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage",
            "minecraft:generic.movement_speed", "minecraft:generic.luck",
            "tensura:max_magicule", "tensura:max_aura",
            "tensura:magicule_recovery", "tensura:aura_recovery",
            "tensura:magic_power", "tensura:physical_defense",
            "tensura:magic_defense", "tensura:resistance");

    public static final List<String> RESOURCE_TYPES = List.of("magicule", "aura");
    /**
     * Naming tiers; "subdue" is also the tier describeNamingComponent shows when a component has
     * none.
     */
    public static final List<String> NAMING_TIERS = List.of("subdue", "evolve", "endow", "custom");
    /**
     * Skill transfer kinds; "grant" is the fallback populateSkillComponent writes when no type=
     * modifier is given.
     */
    public static final List<String> SKILL_TRANSFER_TYPES = List.of(
            "grant", "lease", "transfer", "share", "modes", "full_skill", "shell_only",
            "revoke", "toggle_lock", "mode_lock");

    // ── Draft Storage ──────────────────────────────────────────────

    public static CompoundTag createEmptyDraft() {
        // Baseline shape of every draft: sanitizeDraft starts from this and copies over only these
        // five keys.
        CompoundTag root = new CompoundTag();
        root.putString("title", "");
        root.putBoolean("onetime", false);
        root.put("offer_components", new ListTag());
        root.put("receive_components", new ListTag());
        root.put("fine_print", new ListTag());
        return root;
    }

    /**
     * Returns the live stored compound, not a copy, so callers that edit it or its lists are
     * editing the player's persistent data directly; addComponent, addFinePrint and
     * removeComponent rely on this and never write back.
     */
    public static CompoundTag getOrCreateDraft(ServerPlayer player) {
        // Type 10 is the NBT compound id; a missing or non-compound value under the key is
        // replaced by an empty draft instead of being read.
        CompoundTag sanitized = player.getPersistentData().contains(DRAFT_TAG, 10)
                ? sanitizeDraft(player.getPersistentData().getCompound(DRAFT_TAG))
                : createEmptyDraft();
        // Storing the sanitized copy on every call drops any extra keys and fixes mistyped ones
        // before callers see the draft.
        player.getPersistentData().put(DRAFT_TAG, sanitized);
        return player.getPersistentData().getCompound(DRAFT_TAG);
    }

    /**
     * Gives finalization a detached snapshot so the checks and copies below cannot touch the
     * stored draft.
     */
    public static CompoundTag getDraftCopy(ServerPlayer player) {
        return getOrCreateDraft(player).copy();
    }

    /**
     * The incoming compound is rebuilt through sanitizeDraft, so the caller's tag is not stored or
     * aliased.
     */
    public static void replaceDraft(ServerPlayer player, CompoundTag draft) {
        player.getPersistentData().put(DRAFT_TAG, sanitizeDraft(draft));
    }

    public static void clearDraft(ServerPlayer player) {
        player.getPersistentData().remove(DRAFT_TAG);
    }

    /**
     * Builds a fresh draft and copies the five known keys from input; getList yields an empty list
     * when a key is absent or holds another element type, so such lists come out empty rather than
     * failing. A null input gives the empty draft.
     */
    private static CompoundTag sanitizeDraft(CompoundTag input) {
        CompoundTag sanitized = createEmptyDraft();
        if (input == null) return sanitized;
        sanitized.putString("title", input.getString("title"));
        sanitized.putBoolean("onetime", input.getBoolean("onetime"));
        sanitized.put("offer_components", input.getList("offer_components", 10).copy());
        sanitized.put("receive_components", input.getList("receive_components", 10).copy());
        // Fine print is read as a list of strings (type 8), unlike the two component lists, which
        // hold compounds.
        sanitized.put("fine_print", input.getList("fine_print", 8).copy());
        return sanitized;
    }

    // ── Component Population ───────────────────────────────────────

    public static void populateComponentFromCommandData(CompoundTag comp, String type, String data) {
        // Null or empty text leaves the component with only the type and direction set by the
        // caller.
        if (data == null || data.isEmpty()) {
            return;
        }
        switch (type) {
            case "attribute" -> {
                // Expected form "<attribute_id> [percentage]"; for example "tensura:magic_power
                // 25" stores attribute_id tensura:magic_power and percentage 25.0, while a missing
                // or unparsable second word stores 10.0.
                String[] parts = data.trim().split("\\s+", 2);
                if (parts.length > 0) {
                    comp.putString("data", parts[0]);
                    comp.putString("attribute_id", parts[0]);
                    if (parts.length > 1) {
                        try {
                            comp.putDouble("percentage", Double.parseDouble(parts[1]));
                        } catch (NumberFormatException e) {
                            comp.putDouble("percentage", 10.0);
                        }
                    } else {
                        comp.putDouble("percentage", 10.0);
                    }
                }
            }
            case "skill" -> populateSkillComponent(comp, data);
            case "item" -> {
                // Expected form "<item_id> [count]"; "minecraft:diamond 5" yields one items entry
                // with count 5, and a bad or missing count falls back to 1.
                String[] parts = data.trim().split("\\s+", 2);
                if (parts.length > 0) {
                    String itemId = parts[0];
                    int count = 1;
                    if (parts.length > 1) {
                        try {
                            count = Integer.parseInt(parts[1]);
                        } catch (NumberFormatException e) {
                            count = 1;
                        }
                    }
                    comp.putString("data", itemId);
                    ListTag itemsList = new ListTag();
                    CompoundTag itemEntry = new CompoundTag();
                    itemEntry.putString("item_id", itemId);
                    itemEntry.putInt("count", count);
                    itemEntry.putString("from", "target");
                    itemsList.add(itemEntry);
                    comp.put("items", itemsList);
                    // Items entered by command are marked one_time; the component's direction,
                    // not this "from" mark, says which party gives them.
                    comp.putBoolean("one_time", true);
                }
            }
            case "existence_value" -> {
                // Expected form "<resource> [amount]", e.g. "aura 500"; with no amount the key is
                // left unset, which describeComponent then renders as "All aura".
                String[] parts = data.trim().split("\\s+", 2);
                if (parts.length > 0) {
                    String resourceType = parts[0];
                    comp.putString("data", resourceType);
                    if (parts.length > 1) {
                        try {
                            comp.putDouble("amount", Double.parseDouble(parts[1]));
                        } catch (NumberFormatException e) {
                            comp.putDouble("amount", 0.0);
                        }
                    }
                }
            }
            case "devil_power" -> {
                String trimmed = data.trim();
                try {
                    double percentage = Double.parseDouble(trimmed);
                    // The stored percentage is clamped into 0 to 100, so 150 is kept as 100.0;
                    // unparsable text falls back to 10.
                    comp.putDouble("percentage", Math.max(0.0, Math.min(100.0, percentage)));
                    comp.putString("data", String.valueOf(percentage));
                } catch (NumberFormatException e) {
                    comp.putDouble("percentage", 10.0);
                    comp.putString("data", "10");
                }
            }
            case "awakening_souls" -> {
                String trimmed = data.trim();
                // Non-numeric text keeps only the data string; amount is written just when the
                // whole trimmed text parses as an int.
                if (!trimmed.isEmpty()) {
                    comp.putString("data", trimmed);
                    try {
                        int itierAmount = Integer.parseInt(trimmed);
                        comp.putInt("amount", itierAmount);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            case "subordinate_soul" -> {
                String trimmed = data.trim();
                if (!trimmed.isEmpty()) {
                    comp.putString("data", trimmed);
                    try {
                        // subordinate_uuid is set only when the text parses as a UUID; otherwise
                        // data still records the raw text.
                        comp.putUUID("subordinate_uuid", UUID.fromString(trimmed));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            // Expected form "\"<name>\" [make_owner] [tier] [cost]"; e.g. "\"Azure\" true evolve
            // 50" gives name Azure, make_owner true, naming_tier evolve and custom_cost 50.0.
            case "naming" -> {
                String remaining = data.trim();
                String name = "";
                // The name must open the text in double quotes; unquoted input leaves the name
                // empty and treats all the text as the trailing words.
                if (remaining.startsWith("\"")) {
                    int endQuote = remaining.indexOf("\"", 1);
                    if (endQuote >= 0) {
                        name = remaining.substring(1, endQuote);
                        remaining = remaining.substring(endQuote + 1).trim();
                    }
                }
                comp.putString("data", name);
                comp.putString("name", name);
                comp.putString("naming_name", name);
                // The trailing words are consumed positionally, so a tier cannot be given without
                // first giving make_owner.
                String[] parts = remaining.split("\\s+");
                int partIdx = 0;
                if (partIdx < parts.length && !parts[partIdx].isEmpty()) {
                    comp.putBoolean("make_owner", Boolean.parseBoolean(parts[partIdx++]));
                }
                if (partIdx < parts.length && !parts[partIdx].isEmpty()) {
                    comp.putString("naming_tier", parts[partIdx++]);
                }
                if (partIdx < parts.length && !parts[partIdx].isEmpty()) {
                    try {
                        comp.putDouble("custom_cost", Double.parseDouble(parts[partIdx]));
                    } catch (NumberFormatException e) {
                        comp.putDouble("custom_cost", 0.0);
                    }
                }
            }
            default -> comp.putString("data", data.trim());
        }
    }

    /**
     * Parses "<skill_id>" or "<skill_id>[key=value,...]"; text without a bracket pair ending the
     * string becomes a plain grant of that id.
     */
    private static void populateSkillComponent(CompoundTag comp, String data) {
        int bracketStart = data.indexOf('[');
        if (bracketStart < 0 || !data.endsWith("]")) {
            String skillId = data.trim();
            comp.putString("data", skillId);
            comp.putString("skill_id", skillId);
            comp.putString("transfer_type", "grant");
            return;
        }
        String skillId = data.substring(0, bracketStart);
        String modifiersPart = data.substring(bracketStart + 1, data.length() - 1);
        comp.putString("data", skillId);
        comp.putString("skill_id", skillId);
        // Pre-parse modes= before splitting on comma, since mode lists use commas as internal separators
        String modesValue = null;
        String restForSplit = modifiersPart;
        // Example: modifiers "type=modes,modes=1,2,3,constant=true" extract modesValue "1,2,3" and
        // leave "type=modes,constant=true" for the key=value split below.
        int modesIdx = restForSplit.indexOf("modes=");
        if (modesIdx >= 0) {
            int eqPos = modesIdx + "modes=".length();
            int nextComma = restForSplit.indexOf(',', eqPos);
            // The mode list ends at the first comma whose following entry is a key=value pair.
            while (nextComma >= 0) {
                int afterComma = restForSplit.indexOf(',', nextComma + 1);
                String segment = afterComma >= 0
                        ? restForSplit.substring(nextComma + 1, afterComma)
                        : restForSplit.substring(nextComma + 1);
                // A following entry containing '=' marks where the mode list stops; entries
                // without '=' are taken as further mode numbers.
                if (segment.indexOf('=') >= 0) break;
                nextComma = afterComma;
            }
            // When no key=value entry follows, the mode list runs to the end of the modifiers and
            // everything from "modes=" on is cut from the rest.
            if (nextComma >= 0) {
                modesValue = restForSplit.substring(eqPos, nextComma);
                restForSplit = restForSplit.substring(0, modesIdx) + restForSplit.substring(nextComma + 1);
            } else {
                modesValue = restForSplit.substring(eqPos);
                restForSplit = restForSplit.substring(0, modesIdx);
            }
        }
        String[] modifierPairs = restForSplit.split(",");
        for (String pair : modifierPairs) {
            pair = pair.trim();
            if (pair.isEmpty()) continue;
            int eqIdx = pair.indexOf('=');
            // Entries without '=' are ignored.
            if (eqIdx < 0) continue;
            String key = pair.substring(0, eqIdx).trim();
            String value = pair.substring(eqIdx + 1).trim();
            if (key.equals("type")) {
                comp.putString("transfer_type", value);
            } else if (key.equals("temporary")) {
                comp.putBoolean("temporary", Boolean.parseBoolean(value));
            } else if (key.equals("constant")) {
                comp.putBoolean("constant", Boolean.parseBoolean(value));
            } else if (key.equals("locked_mode")) {
                comp.putString("locked_mode", value);
            } else {
                // Unrecognised keys are kept under a "modifier_" prefix instead of being dropped.
                comp.putString("modifier_" + key, value);
            }
        }
        if (modesValue != null) {
            String[] modeParts = modesValue.split(",");
            int[] modes = new int[modeParts.length];
            for (int mi = 0; mi < modeParts.length; mi++) {
                // A mode entry that is not an int becomes 0 instead of aborting the parse, so the
                // array length always matches the comma count.
                try { modes[mi] = Integer.parseInt(modeParts[mi].trim()); }
                catch (NumberFormatException e) { modes[mi] = 0; }
            }
            comp.putIntArray("modes", modes);
        }
        // Falls back to grant only when no type= modifier appeared.
        if (!comp.contains("transfer_type")) {
            comp.putString("transfer_type", "grant");
        }
    }

    // ── Draft Modification Methods ─────────────────────────────────

    public static int addComponent(ServerPlayer player, String section, String type, String data) {
        CompoundTag root = getOrCreateDraft(player);
        // Section is "offer" or "receive", giving the list key offer_components or
        // receive_components.
        ListTag list = root.getList(section + "_components", 10);
        CompoundTag comp = new CompoundTag();
        comp.putString("type", type);
        // Offer components flow from the target to the maker and every other section from the
        // maker to the target; finalizeStoredDraft's devil_power check depends on this split.
        comp.putString("direction", "offer".equals(section) ? "from_target_to_maker" : "from_maker_to_target");
        populateComponentFromCommandData(comp, type, data);
        list.add(comp);
        StringBuilder msg = new StringBuilder("§a[Deal Create] Added ").append(type).append(" to ").append(section);
        if (data != null && !data.isEmpty()) {
            msg.append(": §f").append(data);
        }
        // The reported index is the new component's position, which is the index removeComponent
        // expects.
        msg.append(" §a(index ").append(list.size() - 1).append(")");
        player.sendSystemMessage(Component.literal(msg.toString()).withStyle(ChatFormatting.GREEN));
        // Returns 1 on success; the removal and finalize methods likewise return 0 when they
        // reject the request.
        return 1;
    }

    public static int addFinePrint(ServerPlayer player, String text) {
        CompoundTag root = getOrCreateDraft(player);
        ListTag list = root.getList("fine_print", 8);
        list.add(StringTag.valueOf(text));
        player.sendSystemMessage(
                Component.literal("§a[Deal Create] Added fine print: \"" + text + "\"")
                        .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int removeComponent(ServerPlayer player, String section, int index) {
        CompoundTag root = getOrCreateDraft(player);
        ListTag list = root.getList(section + "_components", 10);
        // Out-of-range indices are reported with the current list size and leave the draft
        // unchanged.
        if (index < 0 || index >= list.size()) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] Invalid index " + index +
                            " for " + section + " (size: " + list.size() + ")")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }
        list.remove(index);
        player.sendSystemMessage(
                Component.literal("§e[Deal Create] Removed " + section + " component at index " + index)
                        .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    /**
     * Stores the given draft first so finalization always works from the sanitized stored copy,
     * including when it fails and the draft remains for further editing.
     */
    public static int storeAndFinalizeDraft(ServerPlayer player, CompoundTag root) {
        replaceDraft(player, root);
        return finalizeStoredDraft(player);
    }

    public static int finalizeStoredDraft(ServerPlayer player) {
        CompoundTag root = getDraftCopy(player);
        ListTag offerList = root.getList("offer_components", 10);
        ListTag receiveList = root.getList("receive_components", 10);
        ListTag finePrintList = root.getList("fine_print", 8);

        // Checks run in a fixed order and the first failure returns 0 with a red message, leaving
        // the draft intact: Deal Maker or Pazuzu, soul components need Pazuzu, at least one
        // component, a non-empty title, then no devil_power in the offer.
        if (!DealMakerElement.hasDealMakerOrPazuzu(player)) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] You must have Deal Maker or Pazuzu to create deals!")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        boolean hasPazuzu = DealManager.hasPazuzu(player);
        // Only the five types in isSoulRelated need Pazuzu; awakening_souls and devil_power are
        // not among them.
        if (!hasPazuzu && containsSoulRelatedComponents(offerList, receiveList)) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] Soul-related deals require Pazuzu, Lord of Mischief!")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        if (offerList.isEmpty() && receiveList.isEmpty()) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] You must add at least one offer or receive component before finalizing.")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        String title = root.getString("title");
        if (title.isEmpty()) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] You must set a deal name first! Use the title field at the top of the screen.")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Offer components run from target to maker, so devil_power there is rejected; it is
        // accepted only in receive.
        for (int i = 0; i < offerList.size(); i++) {
            CompoundTag comp = offerList.getCompound(i);
            if ("devil_power".equals(comp.getString("type"))) {
                player.sendSystemMessage(Component.literal(
                        "§c[Deal Create] Devil power can only be offered by the deal maker. " +
                        "Put it in Receive, not Offer.")
                        .withStyle(ChatFormatting.RED));
                return 0;
            }
        }

        CompoundTag dealData = new CompoundTag();
        dealData.putString("title", title);
        dealData.put("offer_components", offerList.copy());
        dealData.put("receive_components", receiveList.copy());
        dealData.putBoolean("onetime", root.getBoolean("onetime"));

        // Fine-print lines are joined with newlines and nested as
        // conditions.servitude_details.fine_print; with no fine print the conditions key is
        // omitted entirely.
        if (!finePrintList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < finePrintList.size(); i++) {
                if (i > 0) sb.append("\n");
                sb.append(finePrintList.getString(i));
            }
            CompoundTag conditions = new CompoundTag();
            CompoundTag servitude = new CompoundTag();
            servitude.putString("fine_print", sb.toString());
            conditions.put("servitude_details", servitude);
            dealData.put("conditions", conditions);
        }

        // DealManager's validation runs after the local checks, and each error it returns is sent
        // as a separate chat line.
        List<String> errors = DealManager.validateDeal(dealData);
        if (!errors.isEmpty()) {
            for (String error : errors) {
                player.sendSystemMessage(Component.literal("§c[Deal Error] " + error));
            }
            return 0;
        }

        ServerLevel level = player.serverLevel();
        boolean stored = DealManager.createDeal(level, dealData, player.getUUID(), new UUID(0, 0));
        if (!stored) {
            player.sendSystemMessage(
                    Component.literal("§c[Deal Create] Failed to store deal to server config.")
                            .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Nothing in this file sets deal_uuid before createDeal, so the book's uuid is read from
        // dealData after storing it.
        UUID dealUuid = dealData.getUUID("deal_uuid");
        ItemStack book = buildContractBook(player, dealData, offerList, receiveList, finePrintList, title, dealUuid);
        // A full inventory drops the book at the player's position instead of losing it.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }

        // The draft is cleared only after the deal is stored and the book handed out, so every
        // earlier failure keeps the draft.
        clearDraft(player);
        player.sendSystemMessage(
                Component.literal("§a[Deal Create] Contract book '§f" + title +
                        "§a' created. Hand it to a target and have them click [Accept].")
                        .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * True as soon as either list holds one soul-related type.
     */
    private static boolean containsSoulRelatedComponents(ListTag offerList, ListTag receiveList) {
        for (int i = 0; i < offerList.size(); i++) {
            if (isSoulRelated(offerList.getCompound(i).getString("type"))) return true;
        }
        for (int i = 0; i < receiveList.size(); i++) {
            if (isSoulRelated(receiveList.getCompound(i).getString("type"))) return true;
        }
        return false;
    }

    private static boolean isSoulRelated(String type) {
        return type.equals("soul_deal") || type.equals("soul_return") || type.equals("soul_trait")
                || type.equals("elemental_soul") || type.equals("subordinate_soul");
    }

    /**
     * Pages are, in order: title and offer list, receive list if any, fine print if any, and a
     * final Accept page; the first three can each span several pages through appendPageChunks.
     */
    private static ItemStack buildContractBook(ServerPlayer player, CompoundTag dealData,
                                               ListTag offerList, ListTag receiveList,
                                               ListTag finePrintList, String title,
                                               UUID dealUuid) {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        List<Component> allPages = new ArrayList<>();

        appendPageChunks(
                allPages,
                "§6§l" + title + "\n\n§n§lYou Offer:\n" + formatComponentList(offerList));

        if (!receiveList.isEmpty()) {
            appendPageChunks(
                    allPages,
                    "§n§lYou Receive:\n" + formatComponentList(receiveList));
        }
        if (!finePrintList.isEmpty()) {
            appendPageChunks(allPages, "§7Fine Print:\n" + formatFinePrint(finePrintList));
        }

        // The Accept link runs the confirm command with this deal's uuid, tying the book to the
        // deal stored on the server.
        String cmd = "/trnightmare dealmaker deal confirm " + dealUuid;
        Component acceptComponent = Component.literal("")
                .append(Component.literal("\n\n\n"))
                .append(Component.literal("§l§n[ Accept ]").withStyle(
                        style -> style.withClickEvent(
                                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                                .withColor(ChatFormatting.GREEN)
                                .withBold(true)
                ));
        allPages.add(acceptComponent);

        // The book is signed with the title and "Deal Maker" as author, and every page text is
        // passed through unfiltered.
        WrittenBookContent bookContent = new WrittenBookContent(
                Filterable.passThrough(title),
                "Deal Maker",
                0,
                allPages.stream().map(Filterable::passThrough).toList(),
                true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, bookContent);

        // The custom data carries the uuid, title, a full copy of the deal data and the offerer's
        // uuid alongside the readable pages.
        CompoundTag bookTag = new CompoundTag();
        bookTag.putUUID("deal_uuid", dealUuid);
        bookTag.putString("deal_title", title);
        bookTag.put("deal_data", dealData.copy());
        bookTag.putUUID("offerer_uuid", player.getUUID());
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(bookTag));

        return book;
    }

    /**
     * Packs lines greedily into pages of at most 240 characters, breaking only between lines; e.g.
     * three 100-character lines make a 201-character page followed by a page with the third line.
     * A single line longer than 240 still gets its own page, unsplit.
     */
    private static void appendPageChunks(List<Component> pages, String text) {
        if (text == null || text.isBlank()) {
            return;
        }

        StringBuilder current = new StringBuilder();
        // The -1 limit keeps trailing empty lines, but a blank line is dropped when it would open
        // a page because nothing is appended to an empty builder.
        for (String line : text.split("\n", -1)) {
            String candidate = current.isEmpty() ? line : current + "\n" + line;
            if (candidate.length() > 240 && !current.isEmpty()) {
                pages.add(Component.literal(current.toString()));
                current = new StringBuilder(line);
            } else {
                if (!current.isEmpty()) {
                    current.append("\n");
                }
                current.append(line);
            }
        }

        if (!current.isEmpty()) {
            pages.add(Component.literal(current.toString()));
        }
    }

    private static String formatComponentList(ListTag components) {
        if (components.isEmpty()) {
            // An empty list renders as a single "None" entry, so the offer page always has a body.
            return " §8- None";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(" §0- ").append(describeComponent(components.getCompound(i)));
        }
        return sb.toString();
    }

    private static String formatFinePrint(ListTag finePrintList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < finePrintList.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append(" §0- ").append(finePrintList.getString(i));
        }
        return sb.toString();
    }

    // ── Component Description ──────────────────────────────────────

    public static String describeComponent(CompoundTag comp) {
        // Falls back to humanizeType for types without a case, e.g. "soul_deal" style keys become
        // title-cased words.
        String type = comp.getString("type");
        return switch (type) {
            case "attribute" -> {
                String attributeId = comp.getString("attribute_id");
                double percentage = comp.getDouble("percentage");
                yield attributeId + " (" + formatNumber(percentage) + "%)";
            }
            case "skill" -> describeSkillComponent(comp);
            case "item" -> describeItemComponent(comp);
            case "existence_value" -> {
                double amount = comp.getDouble("amount");
                String resource = comp.getString("data");
                // A missing, zero or negative amount means the whole resource, e.g. "All
                // magicule".
                yield amount > 0 ? formatNumber(amount) + " " + resource : "All " + resource;
            }
            case "awakening_souls" -> {
                // A missing amount and a zero amount both render without a count.
                int itierAmount = comp.contains("amount", Tag.TAG_INT) ? comp.getInt("amount") : 0;
                yield itierAmount > 0 ? "Awakening Souls (" + itierAmount + ")" : "Awakening Souls";
            }
            case "subordinate_soul" -> {
                if (comp.hasUUID("subordinate_uuid")) {
                    String uuid = comp.getUUID("subordinate_uuid").toString();
                    // Only the first eight characters of the uuid are shown.
                    yield "Subordinate Soul (" + uuid.substring(0, 8) + "...)";
                }
                yield "Subordinate Soul";
            }
            case "soul_deal" -> "Soul Deal";
            case "soul_return" -> "Soul Return";
            case "soul_trait" -> "Soul Trait";
            case "elemental_soul" -> "Elemental Soul";
            case "naming" -> describeNamingComponent(comp);
            case "devil_power" -> "Devil Power (" + formatNumber(comp.getDouble("percentage")) + "%)";
            default -> humanizeType(type);
        };
    }

    private static String describeSkillComponent(CompoundTag comp) {
        String skillId = comp.getString("skill_id");
        // Components lacking a transfer_type string render as grant.
        String transferType = comp.contains("transfer_type", Tag.TAG_STRING)
                ? comp.getString("transfer_type") : "grant";
        // Only modes, constant mode and share, and mode_lock with a locked_mode string get special
        // text; everything else shows "<id> [<type>]".
        if ("modes".equals(transferType)) {
            int[] modes = readModes(comp);
            StringBuilder sb = new StringBuilder(skillId).append(" [modes");
            if (modes.length > 0) {
                sb.append(": ");
                for (int i = 0; i < modes.length; i++) {
                    if (i > 0) sb.append(",");
                    sb.append(modes[i]);
                }
            }
            if (comp.getBoolean("constant")) sb.append(", constant");
            sb.append("]");
            return sb.toString();
        }
        if ("mode_lock".equals(transferType) && comp.contains("locked_mode", Tag.TAG_STRING)) {
            return skillId + " [mode lock: " + comp.getString("locked_mode") + "]";
        }
        if ("share".equals(transferType) && comp.getBoolean("constant")) {
            return skillId + " [share, constant]";
        }
        return skillId + " [" + transferType + "]";
    }

    private static String describeItemComponent(CompoundTag comp) {
        ListTag items = comp.getList("items", Tag.TAG_COMPOUND);
        if (!items.isEmpty()) {
            CompoundTag item = items.getCompound(0);
            // Only the first items entry is described, and a count below 1 is shown as 1.
            return item.getString("item_id") + " x" + Math.max(1, item.getInt("count"));
        }
        String itemId = comp.getString("data");
        return itemId.isEmpty() ? "Item" : itemId;
    }

    private static String describeNamingComponent(CompoundTag comp) {
        // An empty tier renders as subdue.
        String tier = comp.getString("naming_tier");
        if (tier.isEmpty()) tier = "subdue";
        // naming_name is preferred, with name as the fallback.
        String name = comp.contains("naming_name", Tag.TAG_STRING)
                ? comp.getString("naming_name") : comp.getString("name");
        StringBuilder sb = new StringBuilder("Naming (").append(tier);
        if (!name.isBlank()) sb.append(", ").append(name);
        // "no owner" appears whenever make_owner is false or absent.
        if (!comp.getBoolean("make_owner")) sb.append(", no owner");
        // A cost appears only if custom_cost was stored as a double, which
        // populateComponentFromCommandData does only when a cost word was given.
        if (comp.contains("custom_cost", Tag.TAG_DOUBLE)) {
            sb.append(", cost ").append(formatNumber(comp.getDouble("custom_cost")));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Accepts modes stored either as an int array or as a list of ints; any other form gives an
     * empty array.
     */
    private static int[] readModes(CompoundTag comp) {
        if (comp.contains("modes", Tag.TAG_INT_ARRAY)) {
            return comp.getIntArray("modes");
        }
        if (comp.contains("modes", Tag.TAG_LIST)) {
            ListTag modesList = comp.getList("modes", Tag.TAG_INT);
            int[] modes = new int[modesList.size()];
            for (int i = 0; i < modesList.size(); i++) {
                modes[i] = modesList.getInt(i);
            }
            return modes;
        }
        return new int[0];
    }

    /**
     * Title-cases each underscore-separated word, e.g. "elemental_soul" becomes "Elemental Soul";
     * null or blank input gives "Unknown".
     */
    public static String humanizeType(String type) {
        if (type == null || type.isBlank()) return "Unknown";
        StringBuilder sb = new StringBuilder();
        String[] words = type.toLowerCase(Locale.ROOT).split("_");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) sb.append(' ');
            String w = words[i];
            // An empty word from a doubled underscore still adds its separating space but no
            // letters.
            if (w.isEmpty()) continue;
            sb.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) sb.append(w.substring(1));
        }
        return sb.toString();
    }

    private static String formatNumber(double value) {
        // Values within 0.0001 of a whole number print without decimals, so 12.0 gives "12" while
        // 2.5 gives "2.50".
        if (Math.abs(value - Math.rint(value)) < 0.0001) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
