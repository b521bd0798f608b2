// Stand-in for the Tensura mod's entry: what loading it does for this mod, its registers attached once to the mod bus.
package io.github.manasmods.tensura;

import dev.architectury.platform.hooks.EventBusesHooks;
import io.github.manasmods.manascore.storage.api.StorageEvents;
import io.github.manasmods.tensura.client.TensuraKeybinds;
import io.github.manasmods.tensura.handler.DamagingHandler;
import io.github.manasmods.tensura.network.c2s.RequestAbilityModeChangePacket;
import io.github.manasmods.tensura.network.c2s.RequestRaceAbilityPacket;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Runs the mod's startup on the given mod bus: it registers every content registry and the damage,
 * enchantment and game-rule setup in a fixed sequence, adds game-bus listeners for finished item
 * uses and per-tick spirit upkeep, registers the existence and ability storages for living
 * entities and two client-to-server packets, and adds key bindings only on the client side.
 */
public final class Tensura {
    public static final String MOD_ID = "tensura";

    private Tensura() {}

    public static void init(IEventBus modBus) {
        EventBusesHooks.registerModEventBus(MOD_ID, modBus);
        io.github.manasmods.tensura.registry.attribute.TensuraAttributes.REGISTRY.register();
        io.github.manasmods.tensura.registry.battlewill.MeleeArts.REGISTRY.register();
        io.github.manasmods.tensura.registry.battlewill.ProjectileArts.REGISTRY.register();
        io.github.manasmods.tensura.registry.battlewill.UtilityArts.REGISTRY.register();
        io.github.manasmods.tensura.registry.block.TensuraBlocks.REGISTRY.register();
        io.github.manasmods.tensura.registry.effect.TensuraMobEffects.REGISTRY.register();
        io.github.manasmods.tensura.registry.entity.HumanEntityTypes.REGISTRY.register();
        io.github.manasmods.tensura.registry.entity.MiscEntityTypes.REGISTRY.register();
        io.github.manasmods.tensura.registry.entity.MonsterEntityTypes.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.TensuraArmorItems.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.TensuraConsumableItems.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.TensuraMaterialItems.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.TensuraMobDropItems.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.TensuraToolItems.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.misc.TensuraArmorMaterials.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.misc.TensuraCreativeTabs.REGISTRY.register();
        io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents.REGISTRY.register();
        io.github.manasmods.tensura.registry.magic.AspectualMagics.REGISTRY.register();
        io.github.manasmods.tensura.registry.menu.TensuraMenuTypes.REGISTRY.register();
        io.github.manasmods.tensura.registry.magic.SpiritualMagics.REGISTRY.register();
        io.github.manasmods.tensura.registry.particle.TensuraParticleTypes.REGISTRY.register();
        io.github.manasmods.tensura.registry.race.TensuraRaces.REGISTRY.register();
        io.github.manasmods.tensura.registry.recipe.TensuraRecipes.REGISTRY.register();
        io.github.manasmods.tensura.registry.skill.CommonSkills.REGISTRY.register();
        io.github.manasmods.tensura.registry.skill.ExtraSkills.REGISTRY.register();
        io.github.manasmods.tensura.registry.skill.IntrinsicSkills.REGISTRY.register();
        io.github.manasmods.tensura.registry.skill.ResistanceSkills.REGISTRY.register();
        io.github.manasmods.tensura.registry.skill.UniqueSkills.REGISTRY.register();
        io.github.manasmods.tensura.registry.sound.TensuraSoundEvents.REGISTRY.register();
        io.github.manasmods.tensura.registry.TensuraStats.REGISTRY.register();
        io.github.manasmods.tensura.damage.TensuraDamageTypes.register();
        io.github.manasmods.tensura.enchantment.TensuraEnchantments.register();
        io.github.manasmods.tensura.world.TensuraGameRules.register();
        NeoForge.EVENT_BUS.addListener(LivingEntityUseItemEvent.Finish.class, Tensura::countConsumed);
        // A summoned spirit counts down its time each second and its summoner pays its upkeep.
        NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.tick.EntityTickEvent.Post.class, e -> io.github.manasmods.tensura.ability.magic.summon.SummonElementalMagic.tickSummoned(e.getEntity()));
        // The existence and ability storages are registered for living entities, so a saved one is read back when its entity loads.
        StorageEvents.REGISTER_ENTITY_STORAGE.register(registry -> registry.register(ExistenceStorage.getKey().id(), ExistenceStorage.class,
                entity -> entity instanceof LivingEntity, holder -> new ExistenceStorage((LivingEntity) holder) {}));
        StorageEvents.REGISTER_ENTITY_STORAGE.register(registry -> registry.register(AbilityStorage.getKey().id(), AbilityStorage.class,
                entity -> entity instanceof LivingEntity, holder -> new AbilityStorage((LivingEntity) holder)));
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1").playToServer(RequestAbilityModeChangePacket.TYPE,
                RequestAbilityModeChangePacket.STREAM_CODEC, RequestAbilityModeChangePacket::handle).playToServer(RequestRaceAbilityPacket.TYPE,
                RequestRaceAbilityPacket.STREAM_CODEC, RequestRaceAbilityPacket::handle));
        DamagingHandler.init();
        // A joining client is sent its player's ability presets.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> {
            if (NetworkRegistry.serverPlayer() instanceof LivingEntity player) ((AbilityStorage) TensuraStorages.getAbilityFrom(player)).sync();
        });
        if (FMLEnvironment.dist == Dist.CLIENT) TensuraKeybinds.init(modBus);
    }

    /** An item whose use finishes counts as eaten, where {@link EvolutionRequirement.ItemConsumeRequirement} reads it. */
    private static void countConsumed(LivingEntityUseItemEvent.Finish event) {
        CompoundTag consumed = event.getEntity().getPersistentData().getCompound("TensuraConsumed");
        String key = EvolutionRequirement.ItemConsumeRequirement.key(event.getItem().getItem());
        consumed.putInt(key, consumed.getInt(key) + 1);
        event.getEntity().getPersistentData().put("TensuraConsumed", consumed);
    }
}
