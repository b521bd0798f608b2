package com.github.ixrotro.trnightmare.feature.dragonslayer;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.SkillEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Login and crafting events arrive through this subscriber. The skill-removal hook is only active
 * once registerArchitecturyHooks has been called.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class UniqueSlayers {

    /** The scarce magics. */
    public static final List<ArcaneSlayerElement> LIMITED = List.of(
            ArcaneSlayerElement.NUCLEAR_GOD,
            ArcaneSlayerElement.STAR_DEVIL
    );

    private UniqueSlayers() {}

    public static boolean limited(@Nullable ArcaneSlayerElement element) {
        return element != null && LIMITED.contains(element);
    }

    /**
     * Whether the element can be crafted right now: always for non-limited elements
     * or without a server, otherwise only while no copy of it exists.
     */
    public static boolean craftable(@Nullable MinecraftServer server, ArcaneSlayerElement element) {
        // With no server, for example on the client, every element counts as craftable. Only a
        // server-side check consults the registry.
        return !limited(element)
                || server == null
                || UniqueSlayerData.get(server).entry(element).state() == UniqueSlayerData.State.FREE;
    }

    /**
     * Whether someone other than this player already HOLDS the single copy.
     * Non-limited elements are never taken.
     */
    public static boolean taken(Player player, ArcaneSlayerElement element) {
        MinecraftServer server = player.getServer();
        if (!limited(element) || server == null) return false;
        UniqueSlayerData.Entry entry = UniqueSlayerData.get(server).entry(element);
        // A HELD entry with a null owner never counts as taken.
        return entry.state() == UniqueSlayerData.State.HELD
                && entry.owner() != null
                && !entry.owner().equals(player.getUUID());
    }

    /**
     * Binds the copy to this player, keeping the original timestamp when they
     * already held it.
     */
    public static void claim(ServerPlayer player, ArcaneSlayerElement element) {
        if (!limited(element) || player.getServer() == null) return;
        UniqueSlayerData data = UniqueSlayerData.get(player.getServer());
        UniqueSlayerData.Entry entry = data.entry(element);
        // Nothing changes when the same player and name already hold it, so repeat logins do not
        // mark the data dirty. A changed name falls through and is rewritten.
        if (entry.state() == UniqueSlayerData.State.HELD && player.getUUID().equals(entry.owner())
                && entry.ownerName().equals(player.getGameProfile().getName())) {
            return;
        }
        // The same holder keeps the original timestamp. Anyone claiming from TOME, SEALED or
        // another holder starts from now.
        long since = (entry.state() == UniqueSlayerData.State.HELD && player.getUUID().equals(entry.owner()))
                ? entry.since() : System.currentTimeMillis();
        data.set(element, new UniqueSlayerData.Entry(UniqueSlayerData.State.HELD,
                player.getUUID(), player.getGameProfile().getName(), since));
    }

    /** A new copy has appeared in the world. {@code lacrima}: the copy is in sealed form. */
    public static void surfaced(@Nullable MinecraftServer server, ArcaneSlayerElement element, boolean lacrima) {
        if (!limited(element) || server == null) return;
        UniqueSlayerData data = UniqueSlayerData.get(server);
        // Do not overwrite a copy that already exists.
        if (data.entry(element).state() == UniqueSlayerData.State.FREE) {
            // A loose copy has no owner UUID and an empty name.
            data.set(element, new UniqueSlayerData.Entry(
                    lacrima ? UniqueSlayerData.State.SEALED : UniqueSlayerData.State.TOME,
                    null, "", System.currentTimeMillis()));
        }
    }

    /** Marks the copy as sealed, recording who sealed it. */
    public static void sealed(ServerPlayer player, ArcaneSlayerElement element) {
        if (!limited(element) || player.getServer() == null) return;
        // Overwrites any current state, including HELD. The sealer's name is kept but no owner
        // UUID.
        UniqueSlayerData.get(player.getServer()).set(element, new UniqueSlayerData.Entry(
                UniqueSlayerData.State.SEALED, null, player.getGameProfile().getName(),
                System.currentTimeMillis()));
    }

    /** Frees the element: no copy exists any more. */
    public static void release(MinecraftServer server, ArcaneSlayerElement element) {
        // Storing EMPTY removes the record, returning the element to FREE.
        UniqueSlayerData.get(server).set(element, UniqueSlayerData.Entry.EMPTY);
    }

    /**
     * Keeps a loose tome / sealed copy from despawning or being destroyed. If it
     * falls far below the world, the matching loose copy is released and the
     * entity removed.
     */
    public static void guard(ItemEntity entity, ArcaneSlayerElement element, boolean lacrima) {
        // Only the server-side entity is protected.
        if (!limited(element) || entity.level().isClientSide()) return;
        // Lifts the item despawn timer, so a loose copy stays until picked up or removed here.
        entity.setUnlimitedLifetime();
        entity.setInvulnerable(true);
        // Below this depth the copy counts as lost. For example, a minimum build height of -64
        // means under y -96.
        if (entity.getY() < entity.level().getMinBuildHeight() - 32) {
            MinecraftServer server = entity.getServer();
            if (server != null) {
                UniqueSlayerData data = UniqueSlayerData.get(server);
                UniqueSlayerData.State expected = lacrima
                        ? UniqueSlayerData.State.SEALED : UniqueSlayerData.State.TOME;
                // The copy is freed only if the registry still shows this loose form. A HELD or
                // differently tracked copy stays as is.
                if (data.entry(element).state() == expected) release(server, element);
            }
            entity.discard();
        }
    }

    /**
     * Releases a held copy when its owner loses the element's root skill for good
     * (temporary skills are ignored).
     */
    public static void registerArchitecturyHooks() {
        // Temporary skill removals are ignored, so losing a temporary grant never frees the copy.
        SkillEvents.REMOVE_SKILL.register((SkillEvents.RemoveSkillEvent) (instance, entity, message) -> {
            ArcaneSlayerElement element = ArcaneSlayerElement.ofRootSkill(instance.getSkillId());
            if (limited(element)
                    && !instance.isTemporarySkill()
                    && entity instanceof ServerPlayer player
                    && player.getServer() != null) {
                UniqueSlayerData data = UniqueSlayerData.get(player.getServer());
                UniqueSlayerData.Entry entry = data.entry(element);
                // Only the recorded holder losing the skill frees the copy.
                if (entry.state() == UniqueSlayerData.State.HELD && player.getUUID().equals(entry.owner())) {
                    release(player.getServer(), element);
                }
                return EventResult.pass();
            }
            return EventResult.pass();
        });
    }

    /** On login, settle ownership from the magic the player actually carries. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) {
            return;
        }
        UniqueSlayerData data = UniqueSlayerData.get(player.getServer());
        for (ArcaneSlayerElement element : LIMITED) {
            UniqueSlayerData.Entry entry = data.entry(element);
            boolean has = ArcaneSlayerOrigin.knows(player, element);
            // Owner is null for every state except HELD.
            UUID owner = entry.state() == UniqueSlayerData.State.HELD ? entry.owner() : null;
            // A player carrying the magic claims it when it is unowned (including TOME or SEALED)
            // or already theirs. Someone else's hold is left alone.
            if (has && (owner == null || owner.equals(player.getUUID()))) {
                claim(player, element);
            } else if (!has && player.getUUID().equals(owner)) {
                release(player.getServer(), element);
            }
        }
    }

    /** Crafting a tome puts a new copy of that element into the world. */
    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack crafted = event.getCrafting();
        if (crafted.getItem() instanceof ArcaneSlayerTomeItem tome) {
            // surfaced() acts only on FREE elements, so crafting while a copy exists leaves the
            // state unchanged.
            surfaced(player.getServer(), tome.element(), false);
        }
    }

}
