/*
 * A grimoire page item. On the server, using it checks that the player has spellcraft, then either
 * passes a random unread page's prefixed key to SpellProgression.discover or, once every page is
 * read, adds the configured points. It then saves the player's data, syncs or announces, plays a
 * page sound and consumes one page unless the player is in creative mode. The nested Drops
 * subscriber puts pages into the world: a chance pool on wizard tower chest loot, and a rolled
 * drop when a player kills a boss-tagged entity.
 */
package com.github.ixrotro.trnightmare.feature.spellcraft;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSpellcraftConfig;
import com.github.ixrotro.trnightmare.registry.TRNightmareItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.LootTableLoadEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * A lost page for the grimoire. Using one discovers a random unread page, or, once every page is
 * read, grants points instead (see {@link SpellProgression#discover}).
 * Pages are found rather than crafted. They stack.
 */
public class LostPageItem extends Item {

    /** Prefix of the discovery key each page delivers. */
    public static final String PREFIX = "page_";
    /**
     * Each name becomes a discovery key as PREFIX plus the name, so "fear" becomes "page_fear".
     * Both discoveries() and the unread scan in use read this list, so adding a name here adds a
     * key and a possible draw in one step.
     */
    public static final List<String> PAGES = List.of("fear", "insanity", "sleep", "poison",
            "corrode", "burden", "fragility", "silence");

    public LostPageItem() {
        super(new Properties().stacksTo(16).rarity(Rarity.RARE));
    }

    /** All discovery keys a page can deliver. */
    public static List<String> discoveries() {
        return PAGES.stream().map(page -> PREFIX + page).toList();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.translatable("item.trnightmare.lost_page.use")
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the client, use only reports success and leaves the grimoire alone. Reading, saving
        // and consuming the page all happen on the server branch below.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.success(stack);
        }
        if (!SpellcraftService.hasSpellcraft(sp)) {
            sp.displayClientMessage(Component.translatable("trnightmare.spellcraft.page.no_grimoire")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.fail(stack);
        }
        SpellcraftData data = SpellcraftData.get(sp);
        List<String> unread = new ArrayList<>();
        // Builds the unread list from the bare names, testing each prefixed key against the
        // player's discoveries.
        for (String essay : PAGES) {
            if (!data.discoveries.contains(PREFIX + essay)) {
                unread.add(essay);
            }
        }
        List<String> fresh = new ArrayList<>();
        if (unread.isEmpty()) {
            // Every page is already read: grant the configured points instead.
            int points = Math.max(0, NightmareSpellcraftConfig.get().spentPagePoints);
            data.points += points;
            sp.displayClientMessage(Component.translatable("trnightmare.spellcraft.page.known",
                    points).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        } else {
            // A uniform pick among unread pages. With three unread, nextInt(3) returns 0 to 2. The
            // list is never empty on this branch, so the bound is always positive.
            String essay = unread.get(level.getRandom().nextInt(unread.size()));
            SpellProgression.discover(data, PREFIX + essay, fresh);
        }
        // The data is saved before the client is told anything. When discover adds nothing to
        // fresh, which includes the points branch, a plain sync still runs so the client sees the
        // new totals.
        data.save(sp);
        if (fresh.isEmpty()) {
            SpellcraftService.sync(sp, false);
        } else {
            SpellProgression.announce(sp, fresh);
        }
        level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0f, 0.8f);
        // Creative players keep the page, but the read still happens.
        if (!sp.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }

    @EventBusSubscriber(modid = "trnightmare")
    public static final class Drops {
        private Drops() {}

        /** Wizard tower chests may hold a page. */
        @SubscribeEvent
        public static void onLootTableLoad(LootTableLoadEvent event) {
            ResourceLocation name = event.getName();
            // Matches in any namespace. The path has to begin with "chests/" and also contain
            // "wizard_tower".
            if (!name.getPath().startsWith("chests/") || !name.getPath().contains("wizard_tower")) {
                return;
            }
            // One roll, gated by pageTowerChance. With a chance of 0.25, about one such chest in
            // four gains a page.
            event.getTable().addPool(LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0f))
                    .when(LootItemRandomChanceCondition.randomChance(
                            (float) NightmareSpellcraftConfig.get().pageTowerChance))
                    .add(LootItem.lootTableItem(TRNightmareItems.LOST_PAGE.get()))
                    .build());
        }

        /** A boss killed by a player may drop a page. */
        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            LivingEntity dead = event.getEntity();
            // Skips the client side, entities without the boss tag, and deaths whose damage source
            // entity is not a player.
            if (dead.level().isClientSide() || !dead.getType().is(Tags.EntityTypes.BOSSES)
                    || !(event.getSource().getEntity() instanceof Player)) {
                return;
            }
            // nextFloat lies in [0, 1). A chance of 0 therefore never drops a page, and a chance
            // of 1 or more always drops one.
            if (dead.getRandom().nextFloat() < NightmareSpellcraftConfig.get().pageBossChance) {
                dead.spawnAtLocation(new ItemStack(TRNightmareItems.LOST_PAGE.get()), 1.0f);
            }
        }
    }
}
