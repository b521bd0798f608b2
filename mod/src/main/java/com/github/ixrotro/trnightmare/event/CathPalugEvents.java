/*
 * Handles the Cath Palug summoning ritual and two related events. A player uses a nether star on
 * their own tamed cat. The interaction is claimed on both sides. The server then checks the
 * night-only rule and that no other non-familiar Cath Palug is alive nearby, takes the star,
 * removes the cat and summons the entity facing the player. Separately, uncancelled deaths are
 * cancelled when the undying check holds, and nether star tooltips gain a line while the ritual is
 * enabled.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.skill.unique.ChaosSkill;
import com.github.ixrotro.trnightmare.config.mob.CathPalugConfig;
import com.github.ixrotro.trnightmare.entity.cath.CathPalugEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Runs the summoning ritual: right-clicking an owned <b>tamed cat</b> with a nether
 * star offers it, discards the cat, and summons Cath Palug in its place.
 *
 * <p>Also cancels deaths that {@link ChaosSkill#undying} prevents.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CathPalugEvents {
    private CathPalugEvents() {}

    // ---------------------------------------------------------------------------
    // The ritual
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // The cheap item, target and owner checks run first, and any mismatch returns without
        // touching the event, so ordinary cat interactions proceed as usual.
        if (!stack.is(Items.NETHER_STAR)) return;
        if (!(event.getTarget() instanceof Cat cat) || !cat.isTame()) return;
        Player player = event.getEntity();
        if (!cat.isOwnedBy(player)) return;
        CathPalugConfig cfg = CathPalugConfig.get();
        if (!cfg.ritualEnabled) return;

        // From here the interaction is claimed on client and server alike, even if a later check
        // rejects the ritual. sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));

        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Check the conditions before the offering is consumed.
        if (cfg.ritualNightOnly && !level.isNight()) {
            // The final true shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("trnightmare.cath_palug.wrong_time")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }
        Vec3 at = cat.position();
        // The search box is a cube reaching 96 blocks each way from the cat, and one alive Cath
        // Palug in it blocks the ritual, while familiars are ignored.
        boolean occupied = !level.getEntitiesOfClass(
                CathPalugEntity.class, new AABB(at, at).inflate(96.0),
                e -> e.isAlive() && !e.familiar()).isEmpty();
        if (occupied) {
            player.displayClientMessage(Component.translatable("trnightmare.cath_palug.occupied")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
            return;
        }

        // Consume the offering and destroy the cat itself.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Both rejections above return before this point, so a failed ritual costs nothing, and
        // players in creative mode keep the star.
        cat.discard();

        // Hiss and announce the ritual to players within 96 blocks.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CAT_HISS,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        Component message = Component.translatable("trnightmare.cath_palug.ritual")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
        for (Player nearby : level.players()) {
            // Squared distances are compared, so this reaches a 96-block sphere, smaller at the
            // corners than the cube used for the occupancy search.
            if (nearby.distanceToSqr(at) <= 96.0 * 96.0) nearby.sendSystemMessage(message);
        }
        // Face the summoner.
        float yaw = (float) (Mth.atan2(player.getZ() - at.z, player.getX() - at.x)
                * (180.0F / (float) Math.PI)) - 90.0F;
        // Subtracting 90 degrees turns the atan2 angle toward the summoner into a yaw. For a
        // summoner due east of the cat, dz is 0 and dx is positive, so atan2 gives 0 and the yaw
        // is -90, which faces +X.
        CathPalugEntity.summon(level, at, yaw);
    }

    // ---------------------------------------------------------------------------
    // Death prevention
    // ---------------------------------------------------------------------------

    /**
     * Cancels a server-side death that has not been cancelled yet when
     * {@link ChaosSkill#undying} keeps the entity alive.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // LOW priority lets earlier handlers decide first. Already-cancelled deaths and
        // client-side events skip the undying check entirely.
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (ChaosSkill.undying(event.getEntity())) event.setCanceled(true);
    }

    // ---------------------------------------------------------------------------
    // Tooltip
    // ---------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!event.getItemStack().is(Items.NETHER_STAR)) return;
        // The config is read on every tooltip, so the line follows the ritual setting as soon as
        // it changes.
        if (!CathPalugConfig.get().ritualEnabled) return;
        event.getToolTip().add(Component.translatable("trnightmare.cath_palug.tooltip")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
