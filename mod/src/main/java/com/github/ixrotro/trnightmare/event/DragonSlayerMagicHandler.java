/*
 * Connects the Fire, Lightning and Sky Dragon Slayer magics to server ticks, shutdown, damage,
 * falls, lightning strikes and right clicks. Each server tick advances DragonSlayerKit first and
 * then the three magics, and server stop clears the same four. Incoming damage first meets the
 * HIGHEST-priority immunity check, which cancels hits of an element whose appetite the victim
 * knows. It then meets the Sky multiplier at normal priority. The appetite listeners restore
 * magicule from lightning strikes, fire items and lightning rods, each gated by its element's
 * config, and then play packets, particles and sounds from the server level.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.DragonSlayerKit;
import com.github.ixrotro.trnightmare.ability.magic.fire.firedragon.FireDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.lightning.lightningdragon.LightningDragonMagic;
import com.github.ixrotro.trnightmare.ability.magic.wind.skydragon.SkyDragonMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareFireDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareLightningDragonMagicConfig;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSkyDragonMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.network.play2client.DragonSlayerFxPacket;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "trnightmare")
public final class DragonSlayerMagicHandler {

    private DragonSlayerMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        DragonSlayerKit.tick(event.getServer());
        FireDragonMagic.tickAll(event.getServer());
        LightningDragonMagic.tickAll(event.getServer());
        SkyDragonMagic.tickAll(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Runs once the server has stopped, so state held for one server session is reset before
        // another starts in the same process.
        DragonSlayerKit.clear();
        FireDragonMagic.clear();
        LightningDragonMagic.clear();
        SkyDragonMagic.clear();
    }

    // =========================================================
    //  IMMUNITY (appetite): miễn nhiễm nguyên tố của mình
    // =========================================================

    private static boolean fire(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE)
            || source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
            || source.is(TensuraDamageTypes.BURN);
    }

    /**
     * In vanilla data, IS_LIGHTNING already holds lightning bolts; the direct LIGHTNING_BOLT test
     * still matches if a data pack changes that tag.
     */
    private static boolean lightning(DamageSource source) {
        return source.is(DamageTypeTags.IS_LIGHTNING)
            || source.is(DamageTypes.LIGHTNING_BOLT)
            || source.is(TensuraDamageTypes.LIGHTNING_ELEMENTAL)
            || source.is(TensuraDamageTypes.LIGHTNING);
    }

    /** HIGHEST — chặn trước các listener khác. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        DamageSource source = event.getSource();
        // Damage that ArcaneSlayerMagicHandler.godSource accepts skips every immunity below.
        if (ArcaneSlayerMagicHandler.godSource(source)) return;

        // Wind immunity covers only these three Tensura types, and needs the Sky appetite enabled,
        // windImmunity on and the victim knowing the appetite.
        if (source.is(TensuraDamageTypes.WIND_ELEMENTAL)
            || source.is(TensuraDamageTypes.WIND_BREATH)
            || source.is(TensuraDamageTypes.DEATH_TORNADO)) {
            var windAppetite = NightmareSkyDragonMagicConfig.get().Appetite;
            if (windAppetite.enabled && windAppetite.windImmunity && SkyDragonMagic.knowsAppetite(victim)) {
                // Canceling at HIGHEST stops the hit before any listener without receiveCanceled
                // sees it, including the bonus and multiplier handlers.
                event.setCanceled(true);
                return;
            }
        }

        // Elements are tested in the order wind, fire, lightning, and the first immunity that
        // applies cancels. A source tagged both fire and lightning is therefore blocked if either
        // appetite applies.
        if (fire(source)) {
            var fireAppetite = NightmareFireDragonMagicConfig.get().Appetite;
            if (fireAppetite.enabled && fireAppetite.fireImmunity && FireDragonMagic.knowsAppetite(victim)) {
                event.setCanceled(true);
                return;
            }
        }
        if (lightning(source)) {
            var lightningAppetite = NightmareLightningDragonMagicConfig.get().Appetite;
            if (lightningAppetite.enabled && lightningAppetite.lightningImmunity && LightningDragonMagic.knowsAppetite(victim)) {
                event.setCanceled(true);
            }
        }
    }

    /** Sky Dragon: nhân sát thương nhận vào và sát thương gây ra. */
    @SubscribeEvent
    public static void onSkyEnchantDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || event.getAmount() <= 0) return;
        // The victim's taken multiplier and the attacker's dealt multiplier multiply together. For
        // example, taken 0.8 and dealt 1.5 give 1.2, which turns 10 damage into 12. At normal
        // priority this scales the amount after HIGH listeners have added flat bonuses.
        float mult = SkyDragonMagic.takenMultiplier(entity);
        Entity attacker = event.getSource().getEntity();
        // Self-inflicted damage uses only the taken multiplier, so an entity never applies its own
        // dealt multiplier to itself.
        if (attacker instanceof LivingEntity living && living != entity) {
            mult *= SkyDragonMagic.dealtMultiplier(living);
        }
        if (mult != 1.0F) event.setAmount(event.getAmount() * mult);
    }

    // =========================================================
    //  FALL IMMUNITY: không sát thương rơi
    // =========================================================

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide() || !DragonSlayerKit.fallProtected(entity)) return;
        event.setCanceled(true);
        // Canceling alone leaves fallDistance as it was. Resetting it keeps the height already
        // fallen from counting toward the next landing.
        entity.fallDistance = 0;
    }

    // =========================================================
    //  ĂN SÉT — bị sét đánh thì hồi magicule
    // =========================================================

    @SubscribeEvent
    public static void onStruckByLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        // The ServerLevel is needed below for effects and sounds, so client copies stop here.
        if (!(entity.level() instanceof ServerLevel level)) return;
        var lightningAppetite = NightmareLightningDragonMagicConfig.get().Appetite;
        // Only the appetite switch is checked, not lightningImmunity, so knowing the appetite is
        // enough to cancel the strike.
        if (!lightningAppetite.enabled || !LightningDragonMagic.knowsAppetite(entity)) return;

        // The strike is canceled before feeding, so the bolt's effect is blocked even when
        // feedOnStrike returns false and no magicule is restored.
        event.setCanceled(true);
        if (!LightningDragonMagic.feedOnStrike(entity)) return;
        // The restored amount is whatever DragonSlayerProgression.appetite returns for this
        // entity, LIGHTNING and the configured magiculePerStrike.
        DragonSlayerKit.restoreMagicule(entity, DragonSlayerProgression.appetite(
            entity, DragonElement.LIGHTNING, lightningAppetite.magiculePerStrike));

        // The mouth point is 0.35 blocks along the look direction from the eyes and 0.15 lower.
        // With eyes at y 10 looking level, it lands at y 9.85, 0.35 forward.
        Vec3 mouth = entity.getEyePosition().add(entity.getLookAngle().scale(0.35))
            .add(0, -0.15, 0);
        // The last packet value combines game time and entity id, so strikes on different ticks or
        // entities get different values.
        DragonSlayerKit.fx(level, mouth, new DragonSlayerFxPacket(
            30, entity.getId(), -1, mouth, entity.getLookAngle(),
            0, 1.4F, 0, level.getGameTime() * 17L + entity.getId()));
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    // =========================================================
    //  ĂN ĐỒ LỬA (Fire Dragon) — bấm chuột phải
    // =========================================================

    private static boolean fireFood(Item item) {
        return item == Items.FIRE_CHARGE
            || item == Items.BLAZE_POWDER
            || item == Items.MAGMA_CREAM;
    }

    /**
     * Bấm chuột phải cầm đồ lửa: nuốt để hồi magicule, đặt hồi chiêu cho cả ba loại đồ lửa.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        var fireAppetite = NightmareFireDragonMagicConfig.get().Appetite;
        if (!fireAppetite.enabled) return;
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        if (!fireFood(stack.getItem())) return;
        // Eating one item puts all three on cooldown, so any fire food is refused here until the
        // wait ends.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return;
        if (!FireDragonMagic.knowsAppetite(player)) return;
        // On the client the use is only reported as handled, so vanilla item use does not run
        // there. Restoring, cooldown and consuming happen on the server.
        if (!(player.level() instanceof ServerLevel level)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // If restoreMagicule returns false, the method stops before cooldown, effects and
        // consuming, and the event is left uncanceled.
        if (!DragonSlayerKit.restoreMagicule(player, DragonSlayerProgression.appetite(
            player, DragonElement.FIRE, fireAppetite.magiculePerItem))) return;

        // A negative config value clamps to 0, which means no cooldown. A value of 40 puts all
        // three items on a 40-tick wait, so switching item cannot skip it.
        int cooldown = Math.max(0, fireAppetite.cooldownTicks);
        if (cooldown > 0) {
            player.getCooldowns().addCooldown(Items.FIRE_CHARGE, cooldown);
            player.getCooldowns().addCooldown(Items.BLAZE_POWDER, cooldown);
            player.getCooldowns().addCooldown(Items.MAGMA_CREAM, cooldown);
        }

        Vec3 look = player.getLookAngle();
        Vec3 mouth = player.getEyePosition().add(look.scale(0.4)).add(0, -0.15, 0);
        // copyWithCount(1) gives the particle its own one-item stack, so the shrink below does not
        // affect it.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
            mouth.x, mouth.y, mouth.z, 8, 0.12, 0.08, 0.12, 0.05);
        DragonSlayerKit.fx(level, mouth, new DragonSlayerFxPacket(
            9, player.getId(), -1, mouth, look,
            0, 1.2F, 0, level.getGameTime() * 13L + player.getId()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 0.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5F, 1.4F);

        // Players with instabuild (creative) keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.swing(event.getHand(), true);
        // Canceling with SUCCESS marks the click as handled, so the item's own use does not run
        // after eating.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // =========================================================
    //  ĂN ROD SÉT — shift + chuột phải lightning rod
    // =========================================================

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Only a sneaking player feeds on a rod; without sneaking the rod is used as usual.
        if (!player.isShiftKeyDown()) return;
        BlockPos pos = event.getPos();
        if (!player.level().getBlockState(pos).is(Blocks.LIGHTNING_ROD)) return;
        var lightningAppetite = NightmareLightningDragonMagicConfig.get().Appetite;
        if (!lightningAppetite.enabled || !LightningDragonMagic.knowsAppetite(player)) return;

        // The event is canceled before the side check, so the block interaction is suppressed on
        // the client as well as the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (!(player.level() instanceof ServerLevel level)) return;

        Vec3 rod = Vec3.atCenterOf(pos);
        // drainRod gets the rod position and the cooldown in seconds, with negative config values
        // clamped to 0. When it returns false, only a copper hit sound plays and no magicule is
        // restored.
        if (!LightningDragonMagic.drainRod(level, pos,
            Math.max(0, lightningAppetite.rodCooldownSeconds))) {
            level.playSound(null, rod.x, rod.y, rod.z,
                SoundEvents.COPPER_HIT, SoundSource.PLAYERS, 0.8F, 0.6F);
            return;
        }
        // The result of restoreMagicule is not checked here, so the effects below play whenever
        // drainRod returned true.
        DragonSlayerKit.restoreMagicule(player, DragonSlayerProgression.appetite(
            player, DragonElement.LIGHTNING, lightningAppetite.magiculePerRod));

        // hiệu ứng từ rod tới miệng người chơi
        DragonSlayerKit.fx(level, rod, new DragonSlayerFxPacket(
            21, -1, -1, rod.add(0, 0.4, 0),
            player.getEyePosition().add(0, -0.2, 0), 0, 0.2F, 0,
            level.getGameTime() * 7L + pos.asLong()));
        // The mouth point uses the same offsets as the lightning-strike feeding.
        Vec3 mouth = player.getEyePosition().add(player.getLookAngle().scale(0.35))
            .add(0, -0.15, 0);
        DragonSlayerKit.fx(level, mouth, new DragonSlayerFxPacket(
            30, player.getId(), -1, mouth, player.getLookAngle(),
            0, 1.0F, 0, level.getGameTime() * 17L + player.getId()));
        level.playSound(null, rod.x, rod.y, rod.z,
            SoundEvents.TRIDENT_THUNDER.value(), SoundSource.PLAYERS, 0.8F, 1.8F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0F, 0.9F);
        player.swing(event.getHand(), true);
    }
}
