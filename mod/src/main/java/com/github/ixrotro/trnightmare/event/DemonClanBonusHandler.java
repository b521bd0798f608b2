package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.config.races.nanatsuraces.DemonClanBonusConfig;
import com.github.ixrotro.trnightmare.network.play2client.DemonHeartFxPacket;
import com.github.ixrotro.trnightmare.race.DemonClan;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side ticker for the demon-clan bonuses:
 *  - Darkness Empowerment: bonus movement speed and attack damage while the demon
 *    stands in darkness.
 *  - Dark Regeneration: slow health regen while in darkness.
 *  - Heart Regrowth: a heart accumulates toward regrowth over time; at max progress one
 *    more heart is added (capped by tier).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class DemonClanBonusHandler {
    private static final ResourceLocation DARK_ATTACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_dark_attack");
    private static final ResourceLocation DARK_SPEED =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "demon_dark_speed");

    private DemonClanBonusHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs every 10 ticks, so bonuses follow light changes with up to half a second of lag.
        if (player.tickCount % 10 != 0 || !player.isAlive()) return;

        DemonClanBonusConfig cfg = DemonClanBonusConfig.get();
        int tier = DemonClan.tier(player);
        // Tier -1 means not a demon, so dark is false and any leftover modifiers are stripped
        // below.
        boolean dark = tier != -1 && cfg.darknessEmpowerment && DemonClan.inDarkness(player, cfg.darkLightLevel);

        // Dark empowerment: transient attribute modifiers, removed again outside darkness.
        setBonus(player, Attributes.ATTACK_DAMAGE, DARK_ATTACK, dark ? cfg.darkAttackBase + cfg.darkAttackPerTier * tier : 0D);
        // Example: base 0.1, per tier 0.05, tier 2 gives 0.2, which with ADD_MULTIPLIED_TOTAL is a
        // final ×1.2.
        setBonus(player, Attributes.MOVEMENT_SPEED, DARK_SPEED, dark ? cfg.darkSpeed : 0D);

        // From here, the code runs once per second, on every other pass that reaches this line.
        if (tier == -1 || player.tickCount % 20 != 0) return;

        // Dark Regeneration: slow heal in the dark.
        if (dark && cfg.darkRegen > 0 && player.getHealth() < player.getMaxHealth()) {
            player.heal((float) cfg.darkRegen);
        }

        // Heart Regrowth: up to the tier cap.
        int max = DemonClan.maxHearts(player);
        int hearts = DemonClan.hearts(player);
        if (hearts >= max) {
            // Reset at the cap, so after a heart is lost regrowth starts from zero rather than
            // from stale progress.
            DemonClan.setRegrowProgress(player, 0);
            return;
        }
        // Adds 20 to match the 20-tick interval, so progress is counted in ticks. Example:
        // heartRegrowTicks 6000 means 300 passes, five minutes per heart.
        int progress = DemonClan.regrowProgress(player) + 20; // advance ~1s of growth per second
        // The floor of 20 limits regrowth to at most one heart per second, even for a config of
        // zero or below.
        if (progress >= Math.max(20, cfg.heartRegrowTicks)) {
            DemonClan.setHearts(player, hearts + 1);
            DemonClan.setRegrowProgress(player, 0);
            player.displayClientMessage(
                    Component.translatable("trnightmare.demon_clan.heart_regrown", hearts + 1, max)
                            .withStyle(ChatFormatting.DARK_RED),
                    true);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.0F, 0.7F);
        } else {
            DemonClan.setRegrowProgress(player, progress);
        }
    }

    private static void setBonus(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        // Zero means remove, so leaving darkness or the clan clears the bonus.
        if (amount == 0D) {
            if (instance.getModifier(id) != null) instance.removeModifier(id);
            return;
        }
        AttributeModifier current = instance.getModifier(id);
        // Re-adds only when the amount changed. Transient modifiers are not saved with the player.
        if (current == null || current.amount() != amount) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(
                    id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Heart Shattering: if a demon would die, shatter one heart instead. The death is
     * canceled and the demon is revived with part of its health, optional resistance
     * and a short regeneration.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Deaths that bypass invulnerability cannot be prevented.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        if (DemonClan.tier(player) == -1) return;
        int hearts = DemonClan.hearts(player);
        // With no hearts left, the death proceeds normally.
        if (hearts <= 0) return;
        DemonClanBonusConfig cfg = DemonClanBonusConfig.get();

        // Cancel before restoring health so the death does not go through.
        event.setCanceled(true);
        DemonClan.setHearts(player, hearts - 1);
        // At least 1 health even if heartReviveHealth is zero. Example: max 20 × 0.3 gives 6.
        player.setHealth(Math.max(1F, (float) (player.getMaxHealth() * cfg.heartReviveHealth)));
        player.clearFire();

        // A grace window sized by config (0 = no resistance), plus a short regeneration.
        int grace = Math.max(0, cfg.heartGraceSeconds) * 20;
        // Negative config is clamped to 0. Amplifier 4 is Resistance V, which in vanilla blocks
        // all damage for the window.
        if (grace > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, grace, 4, false, false, true));
        }
        // 100 ticks is five seconds of Regeneration II.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, false, false, true));

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_BREAK_BLOCK, SoundSource.PLAYERS, 1.2F, 0.6F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.5F);
        player.displayClientMessage(
                Component.translatable("trnightmare.demon_clan.heart_shattered",
                                hearts - 1, DemonClan.maxHearts(player))
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true);
        // Show the shattered-heart effect to the demon and every player tracking it.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new DemonHeartFxPacket(player.getId()));
    }
}
