/*
 * Hooks Steel Magic into NeoForge events from a static holder with no fields of its own: every
 * handler reads NightmareSteelMagicConfig on each call and asks SteelMagic whether an entity has
 * the sword, scales, force or appetite. Any per-entity state therefore sits behind SteelMagic.
 * Both damage listeners take the same LivingIncomingDamageEvent. The HIGHEST one rewrites the
 * amount and runs the scale effects before the HIGH one applies the force multiplier, so both
 * multipliers compound when one hit qualifies for both. The right-click handler cancels the item's
 * normal use only when it actually eats something.
 */
package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.ability.magic.earth.steel.SteelMagic;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSteelMagicConfig;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonSlayerProgression;
import com.github.ixrotro.trnightmare.feature.dragonslayer.SlayerFuel;
import com.github.ixrotro.trnightmare.network.play2client.SteelMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Event wiring for Steel Magic:
 * <ul>
 *   <li>Server tick → {@link SteelMagic#tickAll}.</li>
 *   <li>{@link #onIncomingDamage}: bare-hand Iron Dragon Sword multiplier, plus Iron Dragon Scales
 *       heating on fire damage and burning melee attackers while hot.</li>
 *   <li>{@link #onForcedSpell}: scales iron-element spell damage while the caster is forced.</li>
 *   <li>{@link #onRightClickItem}: Iron Dragon's Appetite, eating iron items for magicules and health.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class SteelMagicHandler {

    private SteelMagicHandler() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs in the Post phase, so SteelMagic's per-tick work comes after the server's own tick
        // logic.
        SteelMagic.tickAll(event.getServer());
    }

    // ---- absorption ----

    /**
     * Melee-type attack: the living entity responsible hits in person (not by projectile) with a
     * player or mob attack.
     */
    private static boolean melee(DamageSource source) {
        Entity entity = source.getEntity();
        // A null responsible entity fails the instanceof test, so environmental damage is never
        // melee. An arrow's direct entity is the arrow itself, which differs from its shooter.
        return entity instanceof LivingEntity
                && source.getDirectEntity() == entity
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side damage events stop here, because every effect below needs a ServerLevel to
        // broadcast sounds and particles.
        if (!(victim.level() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        NightmareSteelMagicConfig cfg = NightmareSteelMagicConfig.get();

        // Iron Dragon Sword: bare-handed melee attack scaled by the attacker's sword multiplier.
        if (melee(source) && source.getEntity() instanceof LivingEntity attacker
                && attacker.getMainHandItem().isEmpty()) {
            // A null result means the attacker has no active sword. For example, 6 damage with a
            // multiplier of 1.5 becomes 9.
            Double mult = SteelMagic.swordMultiplier(attacker);
            if (mult != null) {
                event.setAmount((float) (event.getAmount() * mult));
                // Raise the barrier bypass level to at least the configured value.
                if (source instanceof TensuraDamageSource tds && cfg.IronDragonSword.barrierBypass > 0f) {
                    // Math.max keeps any higher bypass that earlier code already set on this
                    // source, so the config value only ever raises it.
                    tds.tensura$setBarrierBypassLevel(Math.max(tds.tensura$getBarrierBypassLevel(),
                            cfg.IronDragonSword.barrierBypass));
                }
                Vec3 at = victim.getBoundingBox().getCenter();
                // The seed combines victim id and game time. For example, id 5 at tick 100 gives
                // 185.
                SteelMagic.impact(level, at, 0.7f, 0, victim.getId() * 17L + level.getGameTime());
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS, 0.9f, 1.6f);
            }
        }

        // Everything below only applies to a victim with Iron Dragon Scales.
        if (!SteelMagic.scaled(victim)) return;
        NightmareSteelMagicConfig.IronDragonScales scales = cfg.IronDragonScales;

        // Fire damage heats the scales for hotSeconds.
        if (source.is(DamageTypeTags.IS_FIRE) && scales.hotSeconds > 0 && SteelMagic.heat(victim, scales.hotSeconds * 20)) {
            // Because of the && order, heat is called only for fire damage with a positive
            // hotSeconds. The flash runs only when heat returns true. hotSeconds is converted to
            // ticks, so 3 seconds becomes 60 ticks.
            Vec3 at = victim.getBoundingBox().getCenter();
            SteelMagic.impact(level, at, 1.0f, 1, victim.getId() * 7L + level.getGameTime());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0f, 0.6f);
        }

        // Hot scales burn melee attackers; ranged damage never hurts the attacker.
        if (SteelMagic.hot(victim) && melee(source)
                && source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            // Ignite (vanilla fire ticks) and Tensura burn damage, each only when configured.
            if (scales.igniteSeconds > 0f) {
                attacker.igniteForSeconds(scales.igniteSeconds);
            }
            if (scales.burnDamage > 0f) {
                // Clearing the hurt cooldown lets the burn land even though the attacker has just
                // been damaged by something else.
                attacker.invulnerableTime = 0;
                // The burn is credited to the victim and is not a player or mob attack, so it
                // cannot make melee() true and retrigger this branch on the attacker.
                attacker.hurt(TensuraDamageTypes.getEntityDamageSource(level, TensuraDamageTypes.BURN, victim), scales.burnDamage);
            }
            Vec3 at = attacker.getBoundingBox().getCenter();
            SteelMagic.impact(level, at, 0.6f, 1, attacker.getId() * 11L + level.getGameTime());
            level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    // ---- Dragon Force ----

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onForcedSpell(LivingIncomingDamageEvent event) {
        if (!(event.getSource() instanceof TensuraDamageSource tds)) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity caster)) return;
        ManasSkillInstance instance = tds.tensura$getAbilityInstance();
        // Only damage from a skill instance whose id maps to the IRON element is scaled; plain
        // melee and other elements pass through.
        if (instance == null || DragonElement.ofSpell(instance.getSkillId()) != DragonElement.IRON) return;
        if (!SteelMagic.forced(caster)) return;
        // A negative config value clamps to 0, which zeroes the damage. A value of exactly 1 skips
        // the setAmount call as a no-op.
        float multiplier = Math.max(0f, NightmareSteelMagicConfig.get().IronDragonForce.damageMultiplier);
        if (multiplier != 1f) event.setAmount(event.getAmount() * multiplier);
    }

    // ---- Iron Dragon's Appetite ----

    /** Iron worth per item, in ingots: tier 1 = 1/9, tier 2 = 1, tier 3 = 9, anything else = 0. */
    private static double portion(ItemStack stack) {
        return switch (SlayerFuel.Kind.IRON.tier(stack)) {
            case 1 -> 1.0 / 9.0;
            case 2 -> 1.0;
            case 3 -> 9.0;
            default -> 0.0;
        };
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        NightmareSteelMagicConfig.Appetite cfg = NightmareSteelMagicConfig.get().Appetite;
        if (!cfg.enabled) return;
        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        double portion = portion(stack);
        // Items with no iron worth leave the event untouched, so their vanilla use proceeds.
        if (portion <= 0) return;
        if (stack.isDamageableItem() && !player.isShiftKeyDown()) return; // damageable items: normal use unless sneaking
        // This check reads the per-item cooldown that the block further down puts on the whole
        // iron family.
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return;
        if (!SteelMagic.knowsAppetite(player)) return;
        // The client cancels with SUCCESS and changes nothing else. Only the server applies
        // restoration, consumption and cooldowns.
        if (!(player.level() instanceof ServerLevel level)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        double maxMp = EnergyHelper.getMaxMagicule(player);
        // A player with no existence storage counts as full on magicules, so only missing health
        // can make the item edible.
        boolean mpFull = ep == null || ep.getMagicule() >= maxMp;
        if (mpFull && player.getHealth() >= player.getMaxHealth()) return; // nothing to restore: normal use

        // Restore magicules (through the dragon-slayer appetite scaling, capped at max) and health.
        if (ep != null && !mpFull) {
            // The base amount is scaled by portion before appetite scaling. With magiculePerIngot
            // 100, a nugget gives about 11.1 and a block 900 before scaling. Math.min then caps
            // the result at the maximum.
            ep.setMagicule(Math.min(maxMp, ep.getMagicule()
                    + DragonSlayerProgression.appetite(player, DragonElement.IRON, cfg.magiculePerIngot * portion)));
            ep.markDirty();
        }
        // This runs even when only magicules were missing; healing a player already at full health
        // has no effect.
        player.heal((float) (cfg.healthPerIngot * portion));

        // The whole iron family (nugget/ingot/raw/block) shares one eating cooldown.
        int cooldown = Math.max(0, cfg.cooldownTicks);
        // A negative config value clamps to 0, which means no cooldown is applied at all.
        if (cooldown > 0) {
            player.getCooldowns().addCooldown(Items.IRON_NUGGET, cooldown);
            player.getCooldowns().addCooldown(Items.IRON_INGOT, cooldown);
            player.getCooldowns().addCooldown(Items.RAW_IRON, cooldown);
            player.getCooldowns().addCooldown(Items.IRON_BLOCK, cooldown);
            // Also covers the eaten item itself, in case its iron tier comes from an item outside
            // the four listed.
            player.getCooldowns().addCooldown(stack.getItem(), cooldown);
        }

        Vec3 look = player.getLookAngle();
        // The mouth point is 0.4 blocks along the look direction and 0.15 below eye level.
        Vec3 mouth = player.getEyePosition().add(look.scale(0.4)).add(0, -0.15, 0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
                mouth.x, mouth.y, mouth.z, 10, 0.12, 0.08, 0.12, 0.06);
        // The effect size is 0.5 + portion × 0.1, capped at 1.6. That gives about 0.51 for a
        // nugget, 0.6 for an ingot and 1.4 for tier 3.
        SteelMagic.fx(level, mouth,
                new SteelMagicFxPacket(8, player.getId(), -1, mouth, look, 14,
                        (float) Math.min(1.6, 0.5 + portion * 0.1), level.getGameTime() * 13L + player.getId()));
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 1f, 0.7f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.7f, 1.3f);
        // Creative players keep the item.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.swing(event.getHand(), true);
        // Cancelling with SUCCESS stops the item's own right-click use from also running after it
        // has been eaten.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
