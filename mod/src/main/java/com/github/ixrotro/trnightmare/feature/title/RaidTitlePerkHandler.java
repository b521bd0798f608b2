package com.github.ixrotro.trnightmare.feature.title;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Applies title bonuses on the server by adding or removing attribute modifiers with fixed ids,
 * and scales dwarf reputation gains for the Dwargon title. Also restores the editor's saved titles
 * at server start, applies the active title's benefits each tick, and grants titles whose
 * requirements are met at login and as the player progresses. The title state goes with the player
 * to its respawned copy, and the active title's fight benefits apply to its hits, to mobs about to
 * target it and to its kills' drops.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class RaidTitlePerkHandler {
    private static final ResourceLocation SAVIOR_AURA_REGEN_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "title/savior_of_dwargon/aura_regen");
    private static final ResourceLocation GOBLIN_MP_REGEN_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "title/goblin_champion/mp_regen");
    private static final ResourceLocation GOBLIN_MP_GAIN_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "title/goblin_champion/mp_gain");
    private static final ResourceLocation MAJIN_WISDOM_CHANT_SPEED_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "title/majin_of_wisdom/chant_speed");
    private static final ResourceLocation MAJIN_WISDOM_SHP_REGEN_MOD =
        ResourceLocation.fromNamespaceAndPath("trnightmare", "title/majin_of_wisdom/shp_regen");
    private static final ResourceLocation DWARF_ENTITY_ID =
        ResourceLocation.fromNamespaceAndPath("tensura", "dwarf");
    private static final String DWARF_REP_TRACK_TAG = "TrNightmareDwargonRepTrack";
    /**
     * Null means not looked up yet; an empty Optional means looked up and not registered, so the
     * registry is queried only once.
     */
    private static Optional<EntityType<?>> cachedDwarfType = null;

    private RaidTitlePerkHandler() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        TitleEditor.loadSaved(event.getServer());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TitleHelper.syncProgressionTitles(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getOriginal() instanceof ServerPlayer original) {
            TitleAPI.copyTitleState(original, player);
        }
    }

    /**
     * A respawn that is not the end's return follows a death: command-granted titles whose
     * requirements no longer hold are dropped then.
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.isEndConquered()) {
            TitleAPI.reconcileDeathTitles(player);
        }
    }

    /**
     * A hit by a player on a target its active title names is multiplied by the title's damage
     * multiplier, and provokes the victim.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            TitleAPI.active(player).filter(title -> TitleHelper.targetMatches(title, event.getEntity())).ifPresent(title -> {
                event.setAmount(event.getAmount() * (float) title.damageMultiplier());
                TitleHelper.markProvoked(event.getEntity(), player);
            });
        }
    }

    /** A mob the player's active title neutralizes doesn't take that player as its target. */
    @SubscribeEvent
    public static void onChangeTarget(LivingChangeTargetEvent event) {
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player && TitleAPI.neutralizes(player, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** A mob killed by a player whose active title doubles loot drops each of its drops twice. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Player) && event.getSource().getEntity() instanceof ServerPlayer player
                && TitleAPI.active(player).filter(TitleDefinition::doubleLoot).isPresent()) {
            for (ItemEntity drop : List.copyOf(event.getDrops())) {
                event.getDrops().add(new ItemEntity(drop.level(), drop.getX(), drop.getY(), drop.getZ(), drop.getItem().copy()));
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        // The active title's regeneration is spread over every tick.
        TitleAPI.tickActiveTitleBenefits(player);
        // Runs once every 20 ticks; reputation earned during that window is scaled as a single
        // gain.
        if (player.tickCount % 20 != 0) {
            return;
        }
        TitleAPI.evaluateAcquisitions(player);

        boolean hasSavior = TitleAPI.has(player, TitleAPI.SAVIOR_OF_DWARGON);
        boolean hasGoblinChampion = TitleAPI.has(player, TitleAPI.GOBLIN_CHAMPION);
        boolean hasMajinWisdom = TitleAPI.has(player, TitleAPI.MAJIN_OF_WISDOM);

        syncOwnedModifier(player, TensuraAttributes.AURA_REGENERATION_MULTIPLIER, SAVIOR_AURA_REGEN_MOD, 0.5, hasSavior);
        syncOwnedModifier(player, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, GOBLIN_MP_REGEN_MOD, 0.5, hasGoblinChampion);
        syncOwnedModifier(player, TensuraAttributes.MAGICULE_GAIN, GOBLIN_MP_GAIN_MOD, 1.0, hasGoblinChampion);
        syncOwnedModifier(player, TensuraAttributes.CHANT_SPEED, MAJIN_WISDOM_CHANT_SPEED_MOD, 1.0, hasMajinWisdom);
        syncOwnedModifier(player, TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, MAJIN_WISDOM_SHP_REGEN_MOD, 10.0, hasMajinWisdom);
        syncDwargonReputationMultiplier(player, hasSavior);
    }

    private static void syncDwargonReputationMultiplier(ServerPlayer player, boolean hasSavior) {
        EntityType<?> dwarfType = dwarfType();
        if (dwarfType == null) {
            return;
        }

        ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
        CompoundTag persistent = player.getPersistentData();
        // The last seen reputation is kept in persistent data, so tracking carries over between
        // checks.
        CompoundTag repTrack = persistent.contains(DWARF_REP_TRACK_TAG, Tag.TAG_COMPOUND)
            ? persistent.getCompound(DWARF_REP_TRACK_TAG)
            : new CompoundTag();

        String dwarfKey = DWARF_ENTITY_ID.toString();
        double current = data.getReputation(dwarfType);
        double previous = repTrack.contains(dwarfKey, Tag.TAG_DOUBLE) ? repTrack.getDouble(dwarfKey) : current;

        // Reputation gained since the last check is multiplied fivefold for title holders
        double tracked = current;
        // Gains only are scaled, e.g. previous 10, current 12 gives 10 + 2 * 5 = 20; drops and
        // unchanged values pass through. On the first check previous equals current, so nothing
        // earned before tracking began is multiplied.
        if (hasSavior && current > previous) {
            double gain = current - previous;
            tracked = previous + gain * 5.0;
            data.setReputation(dwarfType, tracked);
            data.markDirty();
        }

        // Stores the boosted value, not the raw one, so the next check does not count the bonus as
        // a fresh gain.
        repTrack.putDouble(dwarfKey, tracked);
        persistent.put(DWARF_REP_TRACK_TAG, repTrack);
    }

    private static EntityType<?> dwarfType() {
        if (cachedDwarfType == null) {
            cachedDwarfType = BuiltInRegistries.ENTITY_TYPE.getOptional(DWARF_ENTITY_ID);
        }
        return cachedDwarfType.orElse(null);
    }

    private static void syncOwnedModifier(
        ServerPlayer player,
        Holder<Attribute> attribute,
        ResourceLocation id,
        double amount,
        boolean enabled
    ) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        if (enabled) {
            // Adds only when the id is absent, so the modifier is never stacked; a changed amount
            // does not replace a modifier already present.
            if (instance.getModifier(id) == null) {
                instance.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            // The bonus goes away on the next check after the title is lost.
            instance.removeModifier(id);
        }
    }
}
