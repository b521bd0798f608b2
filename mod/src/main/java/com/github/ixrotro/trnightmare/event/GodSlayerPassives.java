/*
 * Applies Gravity and Nuclear slayer passives from three listeners that share only the config read
 * through cfg(). Each server player tick recomputes three transient attribute modifiers from the
 * current Gravity god state and writes them through sync, so they vanish on the first tick that
 * state lapses. The same tick runs the Nuclear god effect every 20 ticks. The damage listener
 * cancels falling-block or explosion hits for entities that know the matching element and converts
 * them into magicule, and a per-entity game-time stamp rate-limits explosion meals. The projectile
 * listener cancels and removes projectiles striking an entity whose deflect check passes.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.slayer.ArcaneSlayerAppetiteMagic;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerForms;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.ArcaneSlayerElement;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

// Gravity and Nuclear god slayer passives: weightlessness, the Cherenkov tick,
// eating falling blocks and explosions, and projectile deflection.
@EventBusSubscriber(modid = "trnightmare")
public final class GodSlayerPassives {
    /**
     * These are the ids sync uses to find, replace and remove modifiers, so each attribute carries
     * at most one modifier from this class at a time.
     */
    private static final ResourceLocation WEIGHTLESS_GRAVITY = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "gravity_god/weightless_gravity");
    private static final ResourceLocation WEIGHTLESS_JUMP = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "gravity_god/weightless_jump");
    private static final ResourceLocation WEIGHTLESS_FALL = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "gravity_god/weightless_fall");
    /**
     * This persistent-data key stores the game time of the last explosion meal; only the explosion
     * branch below reads or writes it.
     */
    private static final String TAG_LAST_BLAST = "trnightmareLastBlastMeal";

    private GodSlayerPassives() {
    }

    private static NightmareSlayerArtsMagicConfig cfg() {
        return SlayerArts.cfg();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        NightmareSlayerArtsMagicConfig.GravityTraits g = cfg().GravityTraits;
        boolean weightless = g.weightless && player.isAlive()
                && SlayerArts.moded(player, ArcaneSlayerElement.GRAVITY_GOD);
        // Hovering (sneaking mid-air, not swimming or flying) cancels gravity fully;
        // otherwise the configured share of gravity (clamped to 0..1) is removed.
        double gravity = 0.0;
        if (weightless) {
            boolean hover = g.hover && player.isShiftKeyDown() && !player.onGround() && !player.isInWater()
                    && !player.getAbilities().flying;
            // With ADD_MULTIPLIED_TOTAL the final value is scaled by (1 + amount). An amount of
            // -1.0 zeroes gravity, and a share of 0.6 gives -0.6, leaving 40% gravity. A share
            // below 0 clamps to 0, which sync treats as no modifier.
            gravity = hover ? -1.0 : -Math.max(0.0, Math.min(1.0, g.gravityShare));
        }
        // This runs every tick even when not weightless, so a zero amount strips modifiers left
        // over from an earlier tick.
        sync(player, Attributes.GRAVITY, WEIGHTLESS_GRAVITY, gravity, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        sync(player, Attributes.JUMP_STRENGTH, WEIGHTLESS_JUMP, weightless ? g.jumpBonus : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // Weightless players take no fall damage.
        sync(player, Attributes.FALL_DAMAGE_MULTIPLIER, WEIGHTLESS_FALL, weightless ? -1.0 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Resetting fall distance every weightless tick keeps any from building up while floating.
        if (weightless) player.fallDistance = 0.0f;
        // Nuclear god Cherenkov effect, once a second.
        if (player.tickCount % 20 == 0 && player.isAlive()
                && SlayerArts.moded(player, ArcaneSlayerElement.NUCLEAR_GOD)) {
            SlayerForms.cherenkov(player);
        }
    }

    // Removes the modifier for a zero amount, otherwise (re)adds it only when its value changed.
    private static void sync(LivingEntity entity, Holder<Attribute> attribute,
                              ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        // Zero means the passive is inactive, so any existing modifier is removed and nothing is
        // added.
        if (amount == 0.0) {
            if (existing != null) instance.removeModifier(id);
            return;
        }
        // An unchanged amount needs no work, so a steady state costs one lookup per tick. A
        // changed amount is removed first because the same id cannot be added twice.
        if (existing != null && existing.amount() == amount) return;
        if (existing != null) instance.removeModifier(id);
        instance.addTransientModifier(new AttributeModifier(id, amount, op));
    }

    // Gravity god slayers eat falling-block damage and Nuclear god slayers eat
    // explosion damage, turning it into magicule instead of taking it.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // The ServerLevel check limits this to the server and also supplies the level that feed
        // and playSound need.
        if (!(target.level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        boolean falling = source.is(DamageTypes.FALLING_BLOCK)
                || source.is(DamageTypes.FALLING_ANVIL)
                || source.is(DamageTypes.FALLING_STALACTITE);
        // Falling blocks are checked first and return, so an entity knowing both elements never
        // reaches the explosion branch for such a hit. Falling-block meals have no cooldown and
        // feed on every hit.
        if (falling && cfg().GravityTraits.eatFallingBlocks
                && ArcaneSlayerAppetiteMagic.knows(target, ArcaneSlayerElement.GRAVITY_GOD)) {
            event.setCanceled(true);
            ArcaneSlayerAppetiteMagic.feed(level, target, ArcaneSlayerElement.GRAVITY_GOD,
                    cfg().GravityTraits.magiculePerFallingBlock, 1.2f);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0f, 0.6f);
            return;
        }
        NightmareSlayerArtsMagicConfig.NuclearTraits n = cfg().NuclearTraits;
        if (!n.eatExplosions || !source.is(DamageTypeTags.IS_EXPLOSION)
                || !ArcaneSlayerAppetiteMagic.knows(target, ArcaneSlayerElement.NUCLEAR_GOD)) return;
        // The amount is read before cancelling so the grant can scale with the hit.
        float damage = event.getAmount();
        event.setCanceled(true); // every explosion hit is swallowed
        // Feed at most once per 10 ticks, so a blast hitting several times counts once.
        long now = level.getGameTime();
        // Inside the 10-tick window the hit is still cancelled but grants nothing and plays no
        // sound. A missing stamp reads as 0, so the first blast feeds once game time reaches 10.
        if (now - target.getPersistentData().getLong(TAG_LAST_BLAST) < 10) return;
        target.getPersistentData().putLong(TAG_LAST_BLAST, now);
        // For example, 20 damage at 2.0 per damage with a cap of 30 gives min(30, 40) = 30.
        // Negative config values clamp to 0, giving a zero grant that skips feed while the sounds
        // still play.
        double grant = Math.min(Math.max(0, n.maxPerExplosion), damage * Math.max(0, n.magiculePerDamage));
        if (grant > 0) ArcaneSlayerAppetiteMagic.feed(level, target, ArcaneSlayerElement.NUCLEAR_GOD, grant, 1.6f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1.0f, 0.6f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /**
     * Cancels and discards projectiles that hit a living entity able to deflect them.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only entity hits are handled; block hits and misses pass through untouched.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof LivingEntity target) || target.level().isClientSide()
                || !SlayerForms.deflect(target)) return;
        // Cancelling stops the impact, and discard removes the projectile so it cannot keep flying
        // or hit again.
        event.setCanceled(true);
        event.getProjectile().discard();
    }

}
