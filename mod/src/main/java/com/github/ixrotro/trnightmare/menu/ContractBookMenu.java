/*
 * Reads contract definitions from the .json files in the server's config/nightmare/deals folder
 * and opens a menu that lists them, sending the skill id, the names and the contents to the client
 * through the open buffer. Both sides sort the name/content pairs by name in the constructor, so a
 * button id picks the same contract on the client and on the server. When a button is pressed on
 * the server, the chosen text is parsed into a tag and registered through DealManager. It is then
 * rendered into a written book with offer, receive, terms and accept pages, and the deal data is
 * kept in the book's custom data. The book goes into the player's inventory, or is dropped if it
 * does not fit, and the menu then closes.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.deal.DealManager;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.Getter;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

import org.jetbrains.annotations.NotNull;

/**
 * Lombok generates public getters for the three final fields; the menu itself has no slots.
 */
@Getter
public class ContractBookMenu extends AbstractContainerMenu {

    /**
     * The skill is looked up from the registry by the id sent in the open buffer and is only
     * stored for its getter.
     */
    private final ManasSkill ability;
    /**
     * Names and contents are parallel lists in the same sorted order: index i of one belongs with
     * index i of the other, and button ids index both.
     */
    private final List<String> contractNames;
    private final List<String> contractContents;

    /**
     * This client-side constructor reads the fields in exactly the order writeOpenBuffer writes
     * them (skill id, names, contents); changing one order without the other misreads the buffer.
     */
    public ContractBookMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(
                pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readList(FriendlyByteBuf::readUtf),
                buf.readList(FriendlyByteBuf::readUtf));
    }

    /**
     * This server-side constructor is also reached from the buffer constructor. contractContents
     * must be at least as long as contractNames, because each name index i is paired with
     * contents.get(i); any extra contents are dropped.
     */
    public ContractBookMenu(int pContainerId, ManasSkill ability, List<String> contractNames, List<String> contractContents) {
        super(NightmareMenuTypes.CONTRACT_BOOK_MENU.get(), pContainerId);
        this.ability = ability;
        // The pairs are sorted by name so both sides agree on order, even though the server reads
        // the files in directory-listing order. The stream sort is stable, so duplicate names keep
        // their original relative order. For example, names [b, a] with contents [B, A] become [a,
        // b] and [A, B].
        final List<AbstractMap.SimpleEntry<String, String>> zipped =
                new ArrayList<>(IntStream.range(0, contractNames.size())
                                         .mapToObj(i -> new AbstractMap.SimpleEntry<>(contractNames.get(i), contractContents.get(i)))
                                         .sorted(Map.Entry.comparingByKey())
                                         .toList());
        // toList produces unmodifiable lists, so the sorted order cannot drift after construction.
        this.contractNames = zipped.stream().map(Map.Entry::getKey).toList();
        this.contractContents = zipped.stream().map(Map.Entry::getValue).toList();
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation skillId, List<String> contractNames, List<String> contractContents) {
        buf.writeResourceLocation(skillId);
        buf.writeCollection(contractNames, FriendlyByteBuf::writeUtf);
        buf.writeCollection(contractContents, FriendlyByteBuf::writeUtf);
    }

    /**
     * The lists are built once and captured by both the menu factory and the buffer writer, so the
     * server menu and the client menu start from identical data before each sorts it.
     */
    public static void open(ServerPlayer player, ManasSkillInstance instance) {
        final List<AbstractMap.SimpleEntry<String, String>> contractList = readContractsFromConfig(player);
        final List<String> contractNames = contractList.stream().map(AbstractMap.SimpleEntry::getKey).toList();
        final List<String> contractContents = contractList.stream().map(AbstractMap.SimpleEntry::getValue).toList();
        final ResourceLocation skillId = instance.getSkill().getRegistryName();
        // A skill without a registry name cannot be written to the buffer, so no menu is opened.
        if (skillId == null) return;

        MenuRegistry.openExtendedMenu(player,
                new SimpleMenuProvider((i, inventory, p) -> new ContractBookMenu(i, SkillAPI.getSkillRegistry().get(skillId), contractNames, contractContents),
                                       instance.getDisplayName()),
                buf -> writeOpenBuffer(buf, skillId, contractNames, contractContents));
    }

    /**
     * Scans config/nightmare/deals under the server directory and returns one pair per .json file:
     * the file name without .json, and the file's full text. A missing folder, a failure to list
     * it or any thrown exception yields whatever was collected so far, possibly an empty list. A
     * file that fails to read is skipped on its own.
     */
    private static List<AbstractMap.SimpleEntry<String, String>> readContractsFromConfig(ServerPlayer player) {
        final List<AbstractMap.SimpleEntry<String, String>> result = new ArrayList<>();
        try {
            final Path configPath = player.getServer().getServerDirectory()
                    .resolve("config").resolve("nightmare").resolve("deals");
            if (Files.exists(configPath)) {
                try (var stream = Files.list(configPath)) {
                    stream.filter(f -> f.toString().endsWith(".json"))
                          .forEach(f -> {
                              try {
                                  // replace removes every ".json" occurrence, not only the suffix;
                                  // for example a.json.json becomes a.
                                  String name = f.getFileName().toString().replace(".json", "");
                                  String content = Files.readString(f);
                                  result.add(new AbstractMap.SimpleEntry<>(name, content));
                              } catch (Exception ignored) {}
                          });
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        // The only check is that the player is alive; there is no block or distance that could end
        // the menu.
        return pPlayer.isAlive();
    }

    /**
     * Buttons 0 to n-1 pick a contract by its index in the sorted lists. On the client an in-range
     * id returns true without doing anything, and the server does all the work. Ids outside the
     * range go to the superclass.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id >= 0 && id < contractNames.size()) {
            if (player.level().isClientSide()) return true;
            if (player instanceof ServerPlayer serverPlayer) {
                String contractName = contractNames.get(id);
                String rawJson = contractContents.get(id);

                try {
                    // TagParser parses the stored text as SNBT; a parse error is caught below and
                    // reported to the player.
                    CompoundTag dealData = TagParser.parseTag(rawJson);

                    // Store deal server-side
                    ServerLevel level = serverPlayer.serverLevel();
                    UUID nullPlaceholder = new UUID(0L, 0L);
                    // If DealManager reports failure, the method returns before closeContainer, so
                    // the menu stays open and no book is made.
                    boolean stored = DealManager.createDeal(
                            level, dealData, serverPlayer.getUUID(), nullPlaceholder);

                    if (!stored) {
                        serverPlayer.sendSystemMessage(Component.literal("§c[Deal Error] Failed to store deal to server config.")
                                .withStyle(ChatFormatting.RED));
                        return true;
                    }

                    // This is read after createDeal; any exception raised here is reported by the
                    // catch below.
                    UUID dealUuid = dealData.getUUID("deal_uuid");

                    // Build readable pages
                    ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
                    String title = dealData.getString("title");
                    // An empty or missing title falls back to the contract's file name.
                    if (title.isEmpty()) title = contractName;

                    // Offer and receive sections go on separate pages, long ones are split in two
                    List<Component> allPages = new ArrayList<>();

                    // Page 1: Offer
                    MutableComponent page1 = Component.literal("");
                    // Formatting uses § codes inside the literal text, so they survive when the
                    // page is flattened to a string for splitting below.
                    page1.append(Component.literal("§6§l" + title + "\n\n"));

                    if (dealData.contains("offer_components")) {
                        ListTag offerList = dealData.getList("offer_components", Tag.TAG_COMPOUND);
                        page1.append(Component.literal("§n§lYou Offer:\n"));
                        for (int i = 0; i < offerList.size(); i++) {
                            CompoundTag comp = offerList.getCompound(i);
                            String type = comp.getString("type");
                            String dir = comp.getString("direction");
                            // Only the exact value from_target_to_maker shows the target as the
                            // giver; any other or missing direction reads as the player giving.
                            String who = "from_target_to_maker".equals(dir) ? "← Target gives" : "→ You give";
                            MutableComponent line = Component.literal(" §0- " + who + ": ");
                            // Each known type gets a short summary. An unknown type prints its raw
                            // name, and an empty type prints nothing after the label.
                            switch (type) {
                                case "attribute" -> {
                                    String attr = comp.getString("attribute_id");
                                    double pct = comp.getDouble("percentage");
                                    line.append(Component.literal(pct + "% " + attr));
                                }
                                case "skill" -> line.append(Component.literal("Skill: " + comp.getString("skill_id")));
                                case "item" -> line.append(Component.literal("Items (see fine print)"));
                                case "max_resource" -> line.append(Component.literal(comp.getDouble("amount") + " " + comp.getString("resource_type")));
                                case "soul_essence" -> line.append(Component.literal(comp.getInt("amount") + "x " + comp.getString("essence_type")));
                                case "naming" -> {
                                    String tier = comp.getString("naming_tier");
                                    if (tier.isEmpty()) tier = "subdue";
                                    // make_owner defaults to true when the key is absent, while
                                    // bypass_all_conditions defaults to false because getBoolean
                                    // returns false for a missing key.
                                    boolean makeOwner = !comp.contains("make_owner") || comp.getBoolean("make_owner");
                                    boolean bypass = comp.getBoolean("bypass_all_conditions");
                                    String customName = comp.contains("name") ? comp.getString("name") : null;
                                    StringBuilder namingDesc = new StringBuilder("Naming rights (tier: " + tier);
                                    if (customName != null) namingDesc.append(", name: ").append(customName);
                                    namingDesc.append(", owner: ").append(makeOwner ? "yes" : "no");
                                    if (bypass) namingDesc.append(", bypass");
                                    namingDesc.append(")");
                                    line.append(Component.literal(namingDesc.toString()));
                                }
                                case "soul_return" -> line.append(Component.literal("Return of a claimed soul"));
                                case "subordinate_soul" -> line.append(Component.literal("Subordinate soul trade"));
                                case "casino_gamble" -> line.append(Component.literal("Casino gamble"));
                                case "soul_deal" -> line.append(Component.literal("Soul deal"));
                                default -> line.append(Component.literal(type));
                            }
                            line.append(Component.literal("\n"));
                            page1.append(line);
                        }
                    }

                    // Check if page 1 is too long; if so, split and add overflow to page 2
                    String page1Str = page1.getString();
                    // getString flattens the page to plain text, and the 240 limit counts § codes
                    // and newlines too.
                    if (page1Str.length() > 240) {
                        // Split after the first newline past char 50, or at 240 chars
                        int splitAt = page1Str.indexOf("\n", 50) + 1;
                        if (splitAt <= 0 || splitAt > 240) splitAt = 240;
                        allPages.add(Component.literal(page1Str.substring(0, splitAt)));
                        allPages.add(Component.literal(page1Str.substring(splitAt)));
                    } else {
                        allPages.add(page1);
                    }

                    // Receive component
                    if (dealData.contains("receive_components")) {
                        ListTag receiveList = dealData.getList("receive_components", Tag.TAG_COMPOUND);
                        MutableComponent receivePage = Component.literal("§n§lYou Receive:\n");
                        for (int i = 0; i < receiveList.size(); i++) {
                            CompoundTag comp = receiveList.getCompound(i);
                            String type = comp.getString("type");
                            String dir = comp.getString("direction");
                            String who = "from_target_to_maker".equals(dir) ? "← Target gives" : "→ You give";
                            MutableComponent line = Component.literal(" §0- " + who + ": ");
                            switch (type) {
                                case "attribute" -> {
                                    String attr = comp.getString("attribute_id");
                                    double pct = comp.getDouble("percentage");
                                    line.append(Component.literal(pct + "% " + attr));
                                }
                                case "skill" -> line.append(Component.literal("Skill: " + comp.getString("skill_id")));
                                case "item" -> line.append(Component.literal("Items (see fine print)"));
                                case "max_resource" -> line.append(Component.literal(comp.getDouble("amount") + " " + comp.getString("resource_type")));
                                case "soul_essence" -> line.append(Component.literal(comp.getInt("amount") + "x " + comp.getString("essence_type")));
                                case "naming" -> {
                                    String tier = comp.getString("naming_tier");
                                    if (tier.isEmpty()) tier = "subdue";
                                    boolean makeOwner = !comp.contains("make_owner") || comp.getBoolean("make_owner");
                                    boolean bypass = comp.getBoolean("bypass_all_conditions");
                                    String customName = comp.contains("name") ? comp.getString("name") : null;
                                    StringBuilder namingDesc = new StringBuilder("Naming rights (tier: " + tier);
                                    if (customName != null) namingDesc.append(", name: ").append(customName);
                                    namingDesc.append(", owner: ").append(makeOwner ? "yes" : "no");
                                    if (bypass) namingDesc.append(", bypass");
                                    namingDesc.append(")");
                                    line.append(Component.literal(namingDesc.toString()));
                                }
                                case "soul_return" -> line.append(Component.literal("Return of a claimed soul"));
                                case "subordinate_soul" -> line.append(Component.literal("Subordinate soul trade"));
                                case "casino_gamble" -> line.append(Component.literal("Casino gamble"));
                                case "soul_deal" -> line.append(Component.literal("Soul deal"));
                                default -> line.append(Component.literal(type));
                            }
                            line.append(Component.literal("\n"));
                            receivePage.append(line);
                        }
                        String recvStr = receivePage.getString();
                        if (recvStr.length() > 240) {
                            int splitAt = recvStr.indexOf("\n", 50) + 1;
                            if (splitAt <= 0 || splitAt > 240) splitAt = 240;
                            allPages.add(Component.literal(recvStr.substring(0, splitAt)));
                            allPages.add(Component.literal(recvStr.substring(splitAt)));
                        } else {
                            allPages.add(receivePage);
                        }
                    }

                    // Duration and conditions on an extra page
                    MutableComponent extraPage = Component.literal("");
                    // A missing duration reads as an empty string and adds nothing.
                    String duration = dealData.getString("duration");
                    if (!duration.isEmpty()) extraPage.append(Component.literal("§7Duration: §0" + duration + "\n"));
                    if (dealData.contains("conditions")) {
                        CompoundTag conds = dealData.getCompound("conditions");
                        // getCompound returns an empty tag when no_violence is missing, so the
                        // check is simply false in that case.
                        if (conds.getCompound("no_violence").getBoolean("enabled"))
                            extraPage.append(Component.literal("§c⚠ No-Violence clause\n"));
                        if (conds.getBoolean("servitude"))
                            extraPage.append(Component.literal("§c⚠ Servitude clause\n"));
                    }
                    // The terms page is added only if the duration or a clause produced some text.
                    if (!extraPage.getString().isEmpty()) allPages.add(extraPage);

                    // Clickable accept button that runs the confirm command
                    String cmd = "/trnightmare deal confirm " + dealUuid.toString();
                    MutableComponent acceptComponent = Component.literal("")
                            .append(Component.literal("\n\n\n"))
                            .append(Component.literal("§l§n[ Accept ]")
                                    .withStyle(style -> style
                                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                                            .withColor(ChatFormatting.GREEN).withBold(true)));

                    // Append accept button as its own page so it's always at the end
                    allPages.add(acceptComponent);

                    // Create written book with all pages
                    var bookContent = new WrittenBookContent(
                            Filterable.passThrough(title),
                            "Deal Maker", 0,
                            allPages.stream().map(Filterable::passThrough).toList(),
                            true);
                    // The content uses a fixed author, generation 0 and resolved set to true.
                    // Every page is wrapped with Filterable.passThrough, so no filtered variant
                    // exists.
                    book.set(DataComponents.WRITTEN_BOOK_CONTENT, bookContent);

                    // Store trade data in NBT
                    CompoundTag bookTag = new CompoundTag();
                    // The custom data keeps the deal UUID, the title, the whole parsed deal tag
                    // and the creating player's UUID on the item itself.
                    bookTag.putUUID("deal_uuid", dealUuid);
                    bookTag.putString("deal_title", title);
                    bookTag.put("deal_data", dealData);
                    bookTag.putUUID("offerer_uuid", serverPlayer.getUUID());
                    book.set(DataComponents.CUSTOM_DATA, CustomData.of(bookTag));

                    // If the inventory cannot take the book, it is dropped at the player instead.
                    if (!serverPlayer.getInventory().add(book)) {
                        serverPlayer.drop(book, false);
                    }

                    serverPlayer.sendSystemMessage(
                            Component.literal("§a[Deal] Created contract book for '§f" + title + "§a'. Click [Accept] in the book to execute.")
                                    .withStyle(ChatFormatting.GREEN));
                } catch (Exception e) {
                    // player is already known to be a ServerPlayer here, and the message shows the
                    // exception's text, which may be null.
                    if (player instanceof ServerPlayer sp) {
                        sp.sendSystemMessage(Component.literal("§c[Deal Error] Failed to create contract: " + e.getMessage())
                                .withStyle(ChatFormatting.RED));
                    }
                }

                // This is reached after success or after a caught exception, so the menu closes in
                // both cases.
                player.closeContainer();
                return true;
            }
            // On the server with a player that is not a ServerPlayer, an in-range id does nothing
            // and reports false.
            return false;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so a shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
