// Stand-in for the Vampirism mod's entry: what loading it does for this mod, the entries the mod looks up by id (its garlic
// effect, its ultimate-tier weapons) registered as plain entries with the mod bus, and its faction sync on the client's join and
// its faction kept through a respawn.
package de.teamlapen.vampirism;

import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VampirismMod {
    public static final String MODID = "vampirism";
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    static {
        EFFECTS.register("garlic", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xA0A0A0) {});
        for (String weapon : List.of("heart_seeker_ultimate", "heart_striker_ultimate", "hunter_axe_ultimate")) {
            ITEMS.registerSimpleItem(weapon, new Item.Properties().stacksTo(1));
        }
    }

    private VampirismMod() {}

    public static void init(IEventBus modBus) {
        EFFECTS.register(modBus);
        ITEMS.register(modBus);
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, FactionPlayerHandler::onClientJoin);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, FactionPlayerHandler::onClone);
    }
}
