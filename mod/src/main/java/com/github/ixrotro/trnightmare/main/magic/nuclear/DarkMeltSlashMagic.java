/*
 * Nuclear spell in two stages. A completed cast sets a "Chanted" flag in the instance tag, and
 * that flag blocks recharging. The next physical hit by the owner with a sharp-weapon-tagged item
 * in either hand consumes the flag. It deals extra nuclear damage that bypasses dodge and barriers
 * up to level 3, and adds a negative max-spiritual-health modifier sized from the hit's damage.
 * The time and size of the reduction are stored in the target's persistent data. A later hit from
 * this instance that does not trigger the strike removes the modifier once 24000 ticks have
 * passed.
 */
package com.github.ixrotro.trnightmare.main.magic.nuclear;

import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Dark Melt Slash: once charged, the next physical hit with a sharp weapon deals nuclear damage
 * and applies a permanent max spiritual health reduction scaled by the hit's damage.
 * The reduction is removed once a day (24000 ticks) has passed since it was applied.
 *
 * <p>Uses the addOrReplacePermanentModifier pattern to avoid compounding stale MSH modifiers.</p>
 */
public class DarkMeltSlashMagic extends NuclearMagic {
    
    /**
     * The same id names the modifier when it is added and when it is removed after expiry. This
     * keeps a target down to one such modifier at a time.
     */
    public static final ResourceLocation DARK_MELT = ResourceLocation.fromNamespaceAndPath("trnightmare", "dark_melt");

    // =========================================================================
    // Constraints
    // =========================================================================

    @Override
    public int getDefaultCastTime() { return DefaultConfig().MeltSlash.castTime; }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // The cost is fixed by config and does not change with mastery.
        return DefaultConfig().MeltSlash.magiculeCost;
    }

    // =========================================================================
    // VFX
    // =========================================================================
    @Override
    protected void applyCastingVisual(ManasSkillInstance instance, net.minecraft.world.entity.player.Player player, int heldTicks, int mode, int castTime) {
        super.applyCastingVisual(instance, player, heldTicks, mode, castTime);
        // The pair passed in is 0.0 together with the configured magicule cost, so the circle
        // shows the cost the cast needs.
        MagicCircle.castMagicCircle(1.0F, 25,
                MagicCircleVariant.DEMON, player,
                instance.getOrCreateTag(), 1.0F, 20.0F,
                new Vec3(0, 0, 0), instance, mode,
                Pair.of(0.0, this.getMagiculeCost(player, instance, mode)));
    }

    // =========================================================================
    // Casting lifecycle
    // =========================================================================

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // If already charged, don't allow recharging
        if (instance.getOrCreateTag().getBoolean("Chanted")) return false;
        // Checked after the "Chanted" guard: a charged instance refuses to recharge even when off
        // cooldown.
        if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) return false;
        if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) return false;

        int castTime = getCastingTime(instance, entity);
        // Mastery accrues only while the key is held past the cast time. For example, with
        // masteryHoldTick 20 and castTime 40, points come at held ticks 60, 80 and so on; tick 40
        // does not count because the test is strictly greater.
        if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > castTime) {
            instance.addMasteryPoint(entity);
        }

        // The offset is three-quarters of the box height minus the eye height. For a box 1.8 tall
        // with eyes at 1.62, that is 1.35 - 1.62 = -0.27.
        Vec3 circleVec3 = new Vec3(0.0, (entity.getBbHeight() * 3.0F / 4.0F) - entity.getEyeHeight(), 0.0);
        MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), 0.5F, circleVec3, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
        // The casting visual is drawn only until the cast time is reached. The circle above is
        // drawn on every held tick.
        if (heldTicks < castTime) {
            applyCastingVisual(instance, entity, heldTicks, mode);
        }
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (heldTicks < getCastingTime(instance, entity)) return;
        // The energy check uses mode 0 rather than the release mode. The spiritron check that
        // follows uses the release mode.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
        if (SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) return;

        // No cooldown or mastery point is given here. Mastery comes when the flag is consumed in
        // onDamageEntity.
        instance.getOrCreateTag().putBoolean("Chanted", true);
        if(entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.nuclear.melt_slash.charged")
                    .setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), true);
        }
    }

    // =========================================================================
    // Damage hook
    // =========================================================================

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The charged strike needs both a physical attack and a set "Chanted" flag. Any other hit
        // falls through to the expiry check below.
        if (TensuraDamageHelper.isPhysicalAttack(source) && instance.getOrCreateTag().getBoolean("Chanted")) {
            if(owner.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE) || owner.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)) {
                // Deal burst nuclear damage
                target.invulnerableTime = 0;
                // The nuclear source is cast to TensuraDamageSource twice, so it can be given both
                // dodge bypass and barrier bypass level 3. Invulnerable time is reset just before,
                // so this second hurt lands during the hit already being processed.
                DamageSource damageSource = ((TensuraDamageSource) ((TensuraDamageSource) createSource(instance, owner, NightmareDamageTypes.NUCLEAR, 0))
                        .tensura$setDodgeBypass()).tensura$setBarrierBypassLevel(3);
                target.hurt(damageSource, DefaultConfig().MeltSlash.nuclearDamage);

                AttributeInstance soul = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                // The flag is cleared before the attribute check, so the charge is spent even on a
                // target with no max-spiritual-health attribute.
                instance.getOrCreateTag().putBoolean("Chanted", false);

                if (soul == null) return true;

                // Apply new permanent modifier, replacing any existing one to avoid compounding
                double damageAmount = amount.get();
                // The size comes from the original hit's amount, not from the nuclear damage. For
                // example, a 20-damage hit with cookPerc 50 gives -10. Math.min clamps the result
                // to at most 0, so it can never raise spiritual health.
                AttributeModifier attributemodifier = new AttributeModifier(DARK_MELT,
                        Math.min(0.0, (damageAmount * (DefaultConfig().MeltSlash.cookPerc / 100.0)) * -1.0),
                        AttributeModifier.Operation.ADD_VALUE);
                // Removing any modifier with this id first means a repeated strike replaces the
                // previous reduction instead of adding to it.
                soul.removeModifier(attributemodifier);
                soul.addOrReplacePermanentModifier(attributemodifier);
                // The game time stored here is what the expiry check below measures against.
                target.getPersistentData().putLong("dark_melt_slash_time", target.level().getGameTime());
                target.getPersistentData().putDouble("dark_melt_slash_amount", attributemodifier.amount());

                // Add mastery point
                instance.addMasteryPoint(owner);

                // VFX
                owner.level().playSound((Player)null, target.blockPosition(),
                        TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.AMBIENT, 0.5F, 1.0F);
                return true;
            }
        }
        // This expiry check runs on this instance's hits that do not trigger the charged strike.
        if(target.getPersistentData().contains("dark_melt_slash_time")) {
            long appliedTime = target.getPersistentData().getLong("dark_melt_slash_time");
            long currentTime = target.level().getGameTime();
            // 24000 ticks is one in-game day. For example, a reduction applied at game time 1000
            // is removed by a qualifying hit at 25000 or later.
            if (currentTime - appliedTime >= 24000) {
                AttributeInstance soul = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                if(soul!= null) {
                    soul.removeModifier(DARK_MELT);
                }
                target.getPersistentData().remove("dark_melt_slash_time");
                target.getPersistentData().remove("dark_melt_slash_amount");
            }
        }
        // Every path returns true, whether or not the charged strike fired.
        return true;
    }
}
