package com.github.ixrotro.trnightmare.feature.spellcraft;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Real resistance for a spell that wards against an element.
 *
 * <p>This rides the tensura resistance attribute the target already carries, so it is real
 * protection that every tensura system honours.
 *
 * <p>The cost is that it is finite. The modifier is added with a duration and pulled off again when
 * the ward runs out, on the server, against the dimension it was placed in.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SpellWards {

    /** The elements whose resistance attribute this mod can grant. */
    public static final List<SpellElement> RESISTABLE = List.of(
            SpellElement.FLAME, SpellElement.WATER, SpellElement.WIND,
            SpellElement.EARTH, SpellElement.SPACE, SpellElement.LIGHT, SpellElement.DARKNESS
    );

    /**
     * until is measured in the game time of the dimension named by level.
     */
    private record Ward(ResourceKey<Level> level, UUID entity, Holder<Attribute> attribute,
                        ResourceLocation id, long until) {}

    /**
     * Keyed by "entityUUID/modifierId", so each entity holds at most one ward per element. The map
     * lives only in memory, and like the transient modifier itself, nothing here is saved.
     */
    private static final Map<String, Ward> ACTIVE = new HashMap<>();

    private SpellWards() {
    }

    /** The tensura resistance attribute for an element, or {@code null} if it has none. */
    @Nullable
    public static Holder<Attribute> attribute(SpellElement element) {
        return switch (element) {
            case FLAME -> TensuraAttributes.FLAME_RESISTANCE;
            case WATER -> TensuraAttributes.WATER_RESISTANCE;
            case WIND -> TensuraAttributes.WIND_RESISTANCE;
            case EARTH -> TensuraAttributes.EARTH_RESISTANCE;
            case SPACE -> TensuraAttributes.SPACE_RESISTANCE;
            case LIGHT -> TensuraAttributes.LIGHT_RESISTANCE;
            case DARKNESS -> TensuraAttributes.DARKNESS_RESISTANCE;
            default -> null;
        };
    }

    /**
     * Ward {@code target} against {@code element} for {@code ticks}. Reapplying replaces the
     * previous ward for that element.
     *
     * @param amount resistance to add; shown to players as a percentage
     */
    public static void apply(LivingEntity target, SpellElement element, double amount, int ticks) {
        Holder<Attribute> attribute = attribute(element);
        // Only the server applies wards. Elements outside RESISTABLE have no attribute.
        if (attribute == null || !(target.level() instanceof ServerLevel level)) {
            return;
        }
        AttributeInstance instance = target.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("trnightmare",
                "spell_ward_" + element.id());
        // AttributeInstance throws on a second modifier with the same id, so the old one comes off
        // first. This is also what makes a reapply replace rather than stack.
        instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));

        // put replaces any earlier entry, so the newest expiry wins.
        String key = target.getUUID() + "/" + id;
        // Ticks of 0 or less expire at the next sweep.
        ACTIVE.put(key, new Ward(level.dimension(), target.getUUID(), attribute, id, level.getGameTime() + ticks));

        if (target instanceof Player player) {
            // An amount of 0.25 shows as 25. Seconds are ticks / 20 with a floor of 1, so 30 ticks
            // shows 1 and 100 shows 5.
            player.displayClientMessage(Component.translatable("trnightmare.spellcraft.ward",
                    Component.translatable(element.key()), Math.round(amount * 100), Math.max(1, ticks / 20)), true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The sweep runs every 10 server ticks, so a ward may outlast its time by up to 9 ticks.
        if (ACTIVE.isEmpty() || server.getTickCount() % 10 != 0) {
            return;
        }
        Iterator<Ward> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Ward ward = it.next();
            ServerLevel level = server.getLevel(ward.level());
            // A dimension that is no longer loaded counts as expired.
            if (level != null && level.getGameTime() < ward.until()) {
                continue;
            }
            // The entity may have changed dimension, so it is looked up by UUID everywhere. If it
            // is not found the entry is still dropped. A transient modifier is not saved with the
            // entity, so it does not come back with it.
            if (find(server, ward) instanceof LivingEntity living) {
                AttributeInstance instance = living.getAttribute(ward.attribute());
                if (instance != null) {
                    instance.removeModifier(ward.id());
                }
            }
            // Removing through the iterator avoids ConcurrentModificationException.
            it.remove();
        }
    }

    @Nullable
    private static Entity find(MinecraftServer server, Ward ward) {
        // The player list is a direct lookup. Only non-players need the scan of every level.
        Player player = server.getPlayerList().getPlayer(ward.entity());
        if (player != null) {
            return player;
        }
        for (ServerLevel candidate : server.getAllLevels()) {
            Entity entity = candidate.getEntity(ward.entity());
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
