/*
 * When a player uses red or grey demon blood on a living villager, the interaction is marked as
 * handled on both sides. On the server, unless the villager is already converting, one blood is
 * used, a drink sound plays, and DemonBloodAwakeningEntity.begin gets the rolled success result,
 * with the chance for each blood read from HendricksonConfig.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.mob.HendricksonConfig;
import com.github.ixrotro.trnightmare.entity.demon.DemonBloodAwakeningEntity;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Alimentar um aldeão com Sangue de Demônio Vermelho/Cinza
 * inicia o despertar; a chance de sucesso vem da configuração de cada sangue.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class HendricksonEvents {

    private HendricksonEvents() {
    }

    @SubscribeEvent
    public static void onFeedVillager(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // Worked out before shrink, because using up the last item empties the stack and a later
        // check would no longer find the blood.
        boolean red = stack.is(NightmareMobDrops.RED_DEMON_BLOOD.get());
        if (!red && !stack.is(NightmareMobDrops.GREY_DEMON_BLOOD.get())) return;

        if (!(event.getTarget() instanceof Villager villager) || !villager.isAlive()) return;

        Level level = event.getLevel();
        // Cancelling before the server-only checks lets the client show success too. A villager
        // that is already converting still takes the interaction but uses no blood.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
        if (!(level instanceof ServerLevel sl)) return;
        if (DemonBloodAwakeningEntity.converting(villager)) return;

        Player player = event.getEntity();
        // Creative-mode (instabuild) players keep the item.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        sl.playSound(null, villager.getX(), villager.getY(), villager.getZ(),
                SoundEvents.GENERIC_DRINK, SoundSource.NEUTRAL, 1.0F, 0.8F);
        HendricksonConfig cfg = HendricksonConfig.get();
        double chance = red ? cfg.redBloodChance : cfg.greyBloodChance;
        // nextDouble is in [0, 1), so with a chance of 0.3, a roll of 0.25 succeeds and 0.3 fails.
        // A chance of 0 never succeeds and 1 always does.
        DemonBloodAwakeningEntity.begin(sl, villager, player, villager.getRandom().nextDouble() < chance);
    }
}
