package com.github.ixrotro.trnightmare.feature.content;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.config.mechanic.ContentGroupsConfig;
import com.mojang.serialization.MapCodec;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.race.api.RaceEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Enforces the content-groups toggle for the different surfaces it can reach:
 *
 * <ul>
 *   <li>skills and races through Manas's own cancelable events,</li>
 *   <li>whole mobs by cancelling their spawn in {@link EntityJoinLevelEvent},</li>
 *   <li>items by voiding them when they appear, stripping them from mob drops,
 *       blocking their use and clearing them from the creative tabs, and</li>
 *   <li>recipes by stripping them from the {@link RecipeManager} server-side.</li>
 * </ul>
 *
 * Everything keys off {@link ContentGroups#config()}.
 */
public final class ContentGate {

    // Global loot modifier codecs register through NeoForge's own registry.
    private static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "trnightmare");

    static {
        // The static block adds this entry before init() attaches the register to the mod bus,
        // which a DeferredRegister requires.
        LOOT_MODIFIERS.register("content_groups", () -> ContentLootModifier.CODEC);
    }

    private ContentGate() {}

    /** Wires every enforcement surface. */
    public static void init(IEventBus modEventBus) {
        // Attaching here lets NeoForge create the "content_groups" codec entry during
        // registration.
        LOOT_MODIFIERS.register(modEventBus);

        // LOWEST so disabled entries are stripped after every other listener has added its own.
        modEventBus.addListener(
                net.neoforged.bus.api.EventPriority.LOWEST, ContentGate::onBuildTab);

        // interruptFalse refuses the unlock outright; a null instance is let through.
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) ->
                instance != null && ContentGroups.skillDisabled(instance.getSkillId())
                        ? EventResult.interruptFalse() : EventResult.pass());
        // blocked() treats a null instance as allowed, so an empty get() passes.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) ->
                blocked(instance.get()) ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.TOGGLE_SKILL.register((instance, owner) ->
                blocked(instance.get()) ? EventResult.interruptFalse() : EventResult.pass());
        // Cancelling the pre-tick also stops skills that are already on.
        SkillEvents.SKILL_PRE_TICK.register((instance, entity) ->
                blocked(instance) ? EventResult.interruptFalse() : EventResult.pass());
        // Refuse a disabled race on the server and tell the player why.
        RaceEvents.SET_RACE.register((oldRace, entity, newRace, evolution, teleport, message) -> {
            // Only the server refuses a race, so a client-side call never cancels and never shows
            // the message twice.
            if (newRace == null || entity == null || entity.level().isClientSide()) return EventResult.pass();
            if (!ContentGroups.raceDisabled(newRace.getRaceId())) return EventResult.pass();
            if (entity instanceof Player player) {
                // The true flag shows the message above the hotbar rather than in chat.
                player.displayClientMessage(Component.translatable("trnightmare.content_groups.race_disabled"), true);
            }
            return EventResult.interruptFalse();
        });

        NeoForge.EVENT_BUS.addListener(ContentGate::onLogin);
        NeoForge.EVENT_BUS.addListener(ContentGate::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ContentGate::onDatapackSync);
        // HIGH cancels ahead of normal-priority listeners, so listeners that do not receive
        // cancelled events never see a voided entity.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ContentGate::onJoin);
        // LOWEST lets drops that other listeners add be filtered as well.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ContentGate::onDrops);
        NeoForge.EVENT_BUS.addListener(ContentGate::onUseItem);
    }

    /**
     * A null instance counts as allowed.
     */
    private static boolean blocked(ManasSkillInstance instance) {
        return instance != null && ContentGroups.skillDisabled(instance.getSkillId());
    }

    /**
     * Removes every disabled skill this entity has. A no-op when removal is off in the
     * config or nothing is disabled.
     */
    public static void stripSkills(LivingEntity entity) {
        ContentGroupsConfig cfg = ContentGroups.config();
        // A null config or no group switched off leaves every learned skill in place.
        if (cfg == null || !cfg.removeDisabledSkills || !ContentGroups.anyGroupOff(cfg)) return;
        // Collect first, then forget, so the learned-skill collection is not changed while it is
        // being iterated.
        List<ManasSkillInstance> doomed = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            if (blocked(instance)) doomed.add(instance);
        }
        for (ManasSkillInstance instance : doomed) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(instance.getSkill());
        }
        // false sends this to chat; the count is how many skills were forgotten.
        if (!doomed.isEmpty() && entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.content_groups.skills_removed", doomed.size()), false);
        }
    }

    /** Sweeps a player's known skills back in step with the configured toggles. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stripSkills(player);
    }

    /** Removes recipes for disabled items so they cannot be crafted. */
    private static void onServerStarted(ServerStartedEvent event) {
        filterRecipes(event.getServer());
    }

    /**
     * Re-strips recipes on a datapack sync. {@code player} is null on the broadcast and
     * set on a targeted sync, so only the broadcast path filters.
     */
    private static void onDatapackSync(OnDatapackSyncEvent event) {
        if (event.getPlayer() == null) filterRecipes(event.getPlayerList().getServer());
    }

    /**
     * Filters only by a recipe's result item; recipes that merely use a disabled item as an
     * ingredient are kept.
     */
    public static void filterRecipes(MinecraftServer server) {
        ContentGroupsConfig cfg = ContentGroups.config();
        if (server == null || cfg == null || !ContentGroups.anyGroupOff(cfg)) return;
        RecipeManager manager = server.getRecipeManager();
        RegistryAccess.Frozen access = server.registryAccess();
        List<RecipeHolder<?>> kept = new ArrayList<>();
        int removed = 0;
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            ItemStack result;
            try {
                result = holder.value().getResultItem(access);
            } catch (Exception e) {
                result = ItemStack.EMPTY; // a recipe we cannot read is not one we can judge
            }
            // An empty stack is never disabled, so unreadable recipes and recipes without a result
            // are always kept.
            if (ContentGroups.itemDisabled(result)) {
                removed++;
            } else {
                kept.add(holder);
            }
        }
        // The recipe set is replaced only when something was removed; kept holds every recipe that
        // survived.
        if (removed > 0) {
            manager.replaceRecipes(kept);
            TRNightmare.LOGGER.info("Content groups removed {} recipes for disabled items.", removed);
        }
    }

    /** Voids disabled items and mobs at the moment they join the world. */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Cancelling happens only on the server.
        if (event.getLevel().isClientSide()) return;
        Entity entity = event.getEntity();
        if (entity instanceof ItemEntity item) {
            // Items with an owner are left alone.
            if (item.getOwner() != null) return;
            // A cancelled item entity never enters the world, so the stack is lost.
            if (ContentGroups.itemDisabled(item.getItem())) event.setCanceled(true);
            return;
        }
        // Players are never blocked from joining.
        if (entity instanceof Player) return;
        // Every other entity is judged by its type id.
        if (ContentGroups.entityDisabled(entity.getType())) {
            event.setCanceled(true);
        }
    }

    /** Strips disabled items from mob drops. */
    private static void onDrops(LivingDropsEvent event) {
        // Applies to every drop of every living entity, including players.
        event.getDrops().removeIf(drop -> ContentGroups.itemDisabled(drop.getItem()));
    }

    /** Blocks using a disabled item and tells the player why on the server side. */
    private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!ContentGroups.itemDisabled(event.getItemStack())) return;
        event.setCanceled(true);
        // FAIL becomes the interaction result once the event is cancelled.
        event.setCancellationResult(InteractionResult.FAIL);
        // The event fires on both sides; only the server sends the message, so it appears once.
        if (!event.getLevel().isClientSide()) {
            event.getEntity().displayClientMessage(
                    Component.translatable("trnightmare.content_groups.item_disabled"), true);
        }
    }

    /** Clears disabled items from both halves of the creative inventory. */
    private static void onBuildTab(BuildCreativeModeTabContentsEvent event) {
        ContentGroupsConfig cfg = ContentGroups.config();
        // Same fast path as the other surfaces: with nothing off, the tabs stay untouched.
        if (cfg == null || !ContentGroups.anyGroupOff(cfg)) return;

        // Matches are collected before removal so the entry lists are not changed while iterated.
        List<ItemStack> parent = new ArrayList<>();
        for (ItemStack stack : event.getParentEntries()) {
            if (ContentGroups.itemDisabled(stack)) parent.add(stack);
        }

        List<ItemStack> search = new ArrayList<>();
        for (ItemStack stack : event.getSearchEntries()) {
            if (ContentGroups.itemDisabled(stack)) search.add(stack);
        }

        // Parent and search entries are removed separately, each with its own visibility, so
        // neither half keeps a stale copy.
        for (ItemStack stack : parent) {
            event.remove(stack, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
        }
        for (ItemStack stack : search) {
            event.remove(stack, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
        }
    }
}
