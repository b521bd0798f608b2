/*
 * Draws a client-side ledger panel after the game GUI renders each frame, showing the armed
 * alchemy method, its magicule costs, material and block stock, the supply mode and a recent
 * refusal reason. onRenderGui checks that the panel should show, then refreshes the shared groups
 * cache of carried materials at most every 10 game ticks. It then builds the text rows with
 * lines(), sizes the panel to its widest row and paints it. flash stores a refusal reason, amount
 * and game time that lines() shows for FLASH_TICKS ticks, and onLogout clears the cached counts
 * and the flash so a new session starts fresh.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistBuild;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemistSupply;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.AlchemyMethod;
import com.github.ixrotro.trnightmare.ability.skill.unique.alchemist.EquivalentExchange;
import com.github.ixrotro.trnightmare.client.radial.RadialMenuController;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistClientConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.Tags;

/**
 * The resource ledger HUD: the armed method, its magicule cost, the material check with its
 * fallback cost, the blocks the chosen size needs and the stock behind them, the supply mode, and
 * the near-circle marker. It shows while the skill is in the active preset or the radial menu is
 * open.
 *
 * <p>Costs are scaled by {@link AlchemistCasting#clientMpMultiplier}, and the material check uses
 * the {@link EquivalentExchange} need of the armed method.</p>
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class AlchemistLedgerHud {

    /**
     * Packed ARGB colours with the alpha in the top byte; PANEL is the only one below full
     * opacity, so the world shows faintly through the panel body.
     */
    private static final int ACCENT = 0xFF8FDCFF;
    private static final int DEEP = 0xFF2E7BFF;
    private static final int INK = 0xFF05070C;
    private static final int PANEL = 0xD00C1218;
    private static final int TEXT = 0xFFE6F4FF;
    private static final int MUTED = 0xFF8FA3B5;
    private static final int GOLD = 0xFFFFC864;
    private static final int RED = 0xFFFF5A5A;
    /**
     * Game ticks a refusal stays on the ledger; at the normal 20 ticks per second that is three
     * seconds.
     */
    private static final int FLASH_TICKS = 60;

    /**
     * Item tag checked first by magic(); name matching is only a fallback for items outside it.
     */
    private static final TagKey<Item> MAGIC_ORES = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("tensura", "magic_ores"));

    private AlchemistLedgerHud() {
    }

    /** What you carry, counted in cobble-equivalents and ingot-equivalents. */
    private record Group(ItemStack icon, int amount) {
    }

    /** One ledger line with its colour. */
    private record Line(Component text, int color) {
    }

    /**
     * Material totals shared between frames; countedAt holds the game time of the last count, and
     * Long.MIN_VALUE marks it as never counted so the next render recounts.
     */
    private static List<Group> groups = List.of();
    private static long countedAt = Long.MIN_VALUE;

    /** Why the last cast was refused, if that's still on the ledger. */
    private static int flashReason;
    /**
     * flashAmount is formatted with num() into the reason line. flashAt starts at Long.MIN_VALUE,
     * and now minus that overflows to a negative value for any non-negative game time, so no
     * refusal shows until flash is called.
     */
    private static double flashAmount;
    private static long flashAt = Long.MIN_VALUE;

    /**
     * Icon for the magic material group, resolved lazily by magicIcon() and kept for later frames.
     */
    private static ItemStack magicIcon = ItemStack.EMPTY;

    /**
     * Record why the last cast was refused, shown on the ledger for a short while from the given
     * game time.
     */
    public static void flash(final int reason, final double amount, final long time) {
        // Each call replaces the previous refusal outright; a reason of zero or below is stored
        // but never displayed, because lines() requires flashReason > 0.
        flashReason = reason;
        flashAmount = amount;
        flashAt = time;
    }

    /** The ledger shows while the alchemist radial menu is open, or the skill is in the active preset. */
    public static boolean active(final Player player) {
        // The open radial menu is checked first, so the ledger shows while choosing a method even
        // when the skill is not in the active preset.
        if (AlchemistCasting.MENU.equals(RadialMenuController.openMenu())) {
            return true;
        }
        return TensuraStorages.getAbilityFrom(player)
                .isAbilityInActivePreset(UniqueSkills.ALCHEMIST.get());
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting countedAt to the sentinel forces a recount on the first frame after the next
        // login, and resetting flashAt hides any refusal left over from the old session.
        groups = List.of();
        countedAt = Long.MIN_VALUE;
        flashAt = Long.MIN_VALUE;
    }

    private static ItemStack magicIcon() {
        // The item registry returns air for an unknown id, so the amethyst shard stands in when
        // that Tensura item is not registered.
        if (magicIcon.isEmpty()) {
            final Item item = BuiltInRegistries.ITEM.get(
                    ResourceLocation.fromNamespaceAndPath("tensura", "magic_ore"));
            magicIcon = new ItemStack(item == Items.AIR ? Items.AMETHYST_SHARD : item);
        }
        return magicIcon;
    }

    /** Magic material: by tag, with a fallback on Tensura item names. */
    private static boolean magic(final ItemStack stack) {
        // A stack matching the tag is magic outright; otherwise only items in the tensura
        // namespace whose path ends with magisteel_ingot or contains magic_crystal count.
        if (stack.is(MAGIC_ORES)) {
            return true;
        }
        final ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "tensura".equals(id.getNamespace())
                && (id.getPath().endsWith("magisteel_ingot") || id.getPath().contains("magic_crystal"));
    }

    /**
     * Tallies the main inventory and the offhand, but not armour slots, into five groups. The
     * else-if order decides which group an item lands in: a magic item that also carries an iron
     * tag counts only as arcane. Storage blocks count as nine ingots or gems. Nuggets are summed
     * apart and divided once at the end, so 2 iron ingots plus 17 nuggets give 2 + 17 / 9 = 3.
     */
    private static List<Group> count(final Player player) {
        int stone = 0;
        int iron = 0;
        int ironNuggets = 0;
        int gold = 0;
        int goldNuggets = 0;
        int gems = 0;
        int arcane = 0;

        final List<ItemStack> stacks = new ArrayList<>(player.getInventory().items);
        stacks.addAll(player.getInventory().offhand);
        for (final ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            final int n = stack.getCount();
            if (magic(stack)) {
                arcane += n;
            } else if (stack.is(Tags.Items.INGOTS_IRON)) {
                iron += n;
            } else if (stack.is(Tags.Items.STORAGE_BLOCKS_IRON)) {
                iron += n * 9;
            } else if (stack.is(Tags.Items.NUGGETS_IRON)) {
                ironNuggets += n;
            } else if (stack.is(Tags.Items.INGOTS_GOLD)) {
                gold += n;
            } else if (stack.is(Tags.Items.STORAGE_BLOCKS_GOLD)) {
                gold += n * 9;
            } else if (stack.is(Tags.Items.NUGGETS_GOLD)) {
                goldNuggets += n;
            } else if (stack.is(Tags.Items.GEMS)) {
                gems += n;
            } else if (stack.is(Tags.Items.STORAGE_BLOCKS_DIAMOND)
                    || stack.is(Tags.Items.STORAGE_BLOCKS_EMERALD)) {
                gems += n * 9;
            } else if (EquivalentExchange.STONE.test(stack)) {
                stone += n;
            }
        }
        // This order fixes the left-to-right order of the icon row drawn in onRenderGui.
        return List.of(
                new Group(new ItemStack(Items.COBBLESTONE), stone),
                new Group(new ItemStack(Items.IRON_INGOT), iron + ironNuggets / 9),
                new Group(new ItemStack(Items.GOLD_INGOT), gold + goldNuggets / 9),
                new Group(new ItemStack(Items.DIAMOND), gems),
                new Group(magicIcon(), arcane));
    }

    /** Rough block count of a non-build method; methods not listed use none. */
    private static int estimate(final AlchemyMethod method, final AlchemistConfig cfg) {
        // Config values are clamped to small minimums before multiplying. wallWidth 5 and
        // wallHeight 3 give 15 blocks; spikeRange 7.5 with spikeHeight 4 gives (int) 7.5 * 3 = 21;
        // massSpikes 4 and massCages 1 give 4 * 3 + 25 = 37.
        return switch (method) {
            case WALL -> Math.max(1, cfg.wallWidth) * Math.max(1, cfg.wallHeight);
            case CAGE -> 25;
            case SPIKE_LINE -> (int) Math.max(3.0, cfg.spikeRange) * Math.max(1, cfg.spikeHeight - 1);
            case PILLAR_LAUNCH -> Math.max(1, cfg.pillarHeight);
            case CANNON -> 2;
            case BRIDGE -> Math.max(3, cfg.bridgeLength);
            case MASS -> Math.max(1, cfg.massSpikes) * 3 + Math.max(0, cfg.massCages) * 25;
            default -> 0;
        };
    }

    /** Compact number for the readout: thousands as "k" from 10000 up. */
    private static String num(final double value) {
        // 12345 becomes 12.3k, and 9999.6 stays below the threshold yet rounds to 10000. The
        // decimal separator follows the default locale through String.format.
        return value >= 10000 ? String.format("%.1fk", value / 1000.0) : Long.toString(Math.round(value));
    }

    /**
     * Builds the rows in display order: method name or none, base magicule cost, material check
     * with its fallback price, block or supply line, the near-circle marker, then any recent
     * refusal.
     */
    private static List<Line> lines(final LocalPlayer player, final ManasSkillInstance instance, final long now) {
        final List<Line> out = new ArrayList<>();
        final AlchemistConfig cfg = AlchemistConfig.get();
        final AlchemyMethod method = AlchemistCasting.armed(instance);
        final double mul = AlchemistCasting.clientMpMultiplier(instance);

        if (method == null) {
            out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.none"), MUTED));
        } else {
            // OR-ing in a full alpha byte keeps a plain RGB type colour from drawing fully
            // transparent.
            out.add(new Line(Component.translatable(method.langKey()), 0xFF000000 | method.type().color()));

            // The base cost is scaled by the client multiplier, and a cost of zero or below
            // produces no line.
            final double base = AlchemistCasting.baseMagicules(method) * mul;
            if (base > 0) {
                out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.mp", num(base)),
                        TEXT));
            }

            final EquivalentExchange.Need need = EquivalentExchange.need(method);
            // Methods with no need, or a need of zero units, skip both the material line and the
            // fallback line.
            if (need != null && need.units() > 0) {
                final int have = EquivalentExchange.count(player, need.material());
                final Component name = Component.translatable("trnightmare.alchemist.ledger.mat." + need.key());
                out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.material",
                        name, need.units(), have), have >= need.units() ? TEXT : GOLD));
                // Players in creative instant-build mode see no fallback price. The rate is
                // floored at 1.0: with 8 units needed, 5 held, 10 magicules per missing unit and a
                // rate of 0.5, the extra is 3 * 10 * 1.0 * mul.
                if (have < need.units() && !player.getAbilities().instabuild) {
                    // The shortfall priced at the missing-material magicule rate.
                    final double extra = (need.units() - have) * cfg.missingMaterialMagicules
                            * Math.max(1.0, cfg.missingMaterialRate) * mul;
                    out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.fallback",
                            need.units() - have, num(extra)), GOLD));
                }
            }

            if (method.build()) {
                // The block count comes from the live preview when one is showing. Otherwise the
                // shape is built at the origin facing north, and only its size is used.
                final ItemStack block = AlchemistSupply.pick(player);
                final int blocks = AlchemistClient.previewing()
                        ? AlchemistClient.previewCount()
                        : AlchemistBuild.shape(method, AlchemistSupply.size(instance),
                                new AlchemistBuild.Anchor(BlockPos.ZERO,
                                        Direction.NORTH,
                                        BlockPos.ZERO)).size();
                if (block.isEmpty()) {
                    out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.no_blocks"), RED));
                } else {
                    final int have = AlchemistSupply.count(player, block);
                    out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.blocks",
                            block.getHoverName(), blocks, have), have >= blocks ? TEXT : GOLD));
                }
                // Per-block magicule cost of the build.
                out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.mp",
                        num(blocks * Math.max(0.0, cfg.buildMagiculesPerBlock) * mul)), TEXT));
            } else {
                // GROUND mode never draws on the inventory. In AUTO mode, having no blocks falls
                // back to the muted ground line; in other modes it shows the no-blocks warning in
                // gold.
                final int blocks = estimate(method, cfg);
                final AlchemistSupply.Mode mode = AlchemistSupply.mode(instance);
                if (blocks > 0 && mode != AlchemistSupply.Mode.GROUND) {
                    final ItemStack block = AlchemistSupply.pick(player);
                    if (block.isEmpty()) {
                        out.add(new Line(Component.translatable(mode == AlchemistSupply.Mode.AUTO
                                ? "trnightmare.alchemist.ledger.ground"
                                : "trnightmare.alchemist.ledger.no_blocks"),
                                mode == AlchemistSupply.Mode.AUTO ? MUTED : GOLD));
                    } else {
                        final int have = AlchemistSupply.count(player, block);
                        out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.supply",
                                block.getHoverName(), blocks, have), have >= blocks ? TEXT : GOLD));
                    }
                } else if (blocks > 0) {
                    out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.ground"), MUTED));
                }
            }
        }

        if (AlchemistCasting.clientNear(instance)) {
            out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.circle"), ACCENT));
        }

        // The refusal shows only within FLASH_TICKS of flashAt. A flashAt later than now, for
        // example after switching to a world with an earlier game time, also hides it.
        if (now - flashAt >= 0 && now - flashAt < FLASH_TICKS && flashReason > 0) {
            out.add(new Line(Component.translatable("trnightmare.alchemist.ledger.reason." + flashReason,
                    num(flashAmount)), RED));
        }
        return out;
    }

    @SubscribeEvent
    public static void onRenderGui(final RenderGuiEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer player = mc.player;
        // No drawing with another screen open, with the GUI hidden, with the HUD disabled in
        // client config, or before a player and level exist.
        if (player == null || mc.level == null || mc.options.hideGui || mc.screen != null
                || !AlchemistClientConfig.get().ledgerHud) {
            return;
        }
        final ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.ALCHEMIST.get()).orElse(null);
        if (instance == null || !active(player)) {
            return;
        }

        final long now = mc.level.getGameTime();
        // Counts are refreshed every 10 ticks rather than every frame. They are also refreshed
        // when the game time runs backwards, so a stale count is not kept after the clock resets.
        if (countedAt == Long.MIN_VALUE || now - countedAt >= 10 || now < countedAt) {
            groups = count(player);
            countedAt = now;
        }

        final GuiGraphics g = event.getGuiGraphics();
        final Font font = mc.font;
        final AlchemistClientConfig cfg = AlchemistClientConfig.get();
        // Positions are clamped to at least 2 so the one-pixel outline drawn at x - 1 and y - 1
        // stays on screen.
        final int x = Math.max(2, cfg.ledgerHudX);
        final int y = Math.max(2, cfg.ledgerHudY);

        final List<Line> lines = lines(player, instance, now);
        final AlchemistSupply.Mode mode = AlchemistSupply.mode(instance);
        final Component title = Component.translatable("trnightmare.alchemist.ledger.title");
        final Component footer = Component.translatable("trnightmare.alchemist.ledger.footer",
                Component.translatable(mode.langKey()), AlchemistSupply.size(instance));

        // The panel is as wide as its widest row.
        int rowWidth = 0;
        for (final Group group : groups) {
            // This advance must match the drawing loop below: 10 pixels for the half-size icon and
            // its gap, the number's width, then 5 pixels of spacing.
            rowWidth += 10 + font.width(Integer.toString(group.amount())) + 5;
        }
        // The title gets 4 extra pixels of room. The final += 8 gives 4 pixels of padding on each
        // side of the widest row.
        int width = Math.max(rowWidth, font.width(title) + 4);
        width = Math.max(width, font.width(footer));
        for (final Line line : lines) {
            width = Math.max(width, font.width(line.text()));
        }
        width += 8;

        // Height is 4 top padding, 11 for the title, 10 for the count row, 3 for the separator, 10
        // per line, 10 for the footer and 2 at the bottom; three lines give 70.
        final int height = 4 + 11 + 10 + 3 + lines.size() * 10 + 10 + 2;
        // Paint order matters: the ink outline first, then the translucent panel over it, then the
        // accent top edge, the deep bottom edge and the two accent corner squares on top.
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, INK);
        g.fill(x, y, x + width, y + height, PANEL);
        g.fill(x, y, x + width, y + 1, ACCENT);
        g.fill(x, y + height - 1, x + width, y + height, DEEP);
        g.fill(x, y, x + 2, y + 2, ACCENT);
        g.fill(x + width - 2, y, x + width, y + 2, ACCENT);

        int cy = y + 4;
        g.drawString(font, title, x + 4, cy, ACCENT, false);
        cy += 11;

        // Carried material counts, with half-size icons.
        int cx = x + 4;
        for (final Group group : groups) {
            // Scaling by half draws the 16-pixel item as 8 pixels. Push and pop keep the translate
            // and scale from affecting the text drawn afterwards.
            g.pose().pushPose();
            g.pose().translate(cx, cy - 1, 0);
            g.pose().scale(0.5f, 0.5f, 1.0f);
            g.renderItem(group.icon(), 0, 0);
            g.pose().popPose();
            g.drawString(font, Integer.toString(group.amount()), cx + 10, cy,
                    group.amount() > 0 ? TEXT : MUTED, false);
            cx += 10 + font.width(Integer.toString(group.amount())) + 5;
        }
        cy += 10;
        // Separator under the count row, in the deep blue at half alpha.
        g.fill(x + 3, cy, x + width - 3, cy + 1, 0x802E7BFF);
        cy += 3;

        // Each row advances 10 pixels, matching the per-line term in the height; the footer then
        // lands in the 10 pixels reserved after the last line.
        for (final Line line : lines) {
            g.drawString(font, line.text(), x + 4, cy, line.color(), false);
            cy += 10;
        }
        // Footer: supply mode and size.
        g.drawString(font, footer, x + 4, cy, MUTED, false);
    }
}
