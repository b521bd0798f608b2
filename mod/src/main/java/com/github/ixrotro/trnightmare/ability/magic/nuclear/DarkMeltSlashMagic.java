/*
 * A spell that is charged by holding and then spent on a later melee hit. Holding past the cast
 * time draws demon magic circles and earns mastery. Releasing after the cast time, with enough
 * energy and spiritrons, sets the skill's "Chanted" flag. The next physical hit by an owner
 * holding a sharp weapon in either hand clears the flag and adds a nuclear hit. That hit also
 * lowers the target's max spiritual health by a share of the original damage. The time and size of
 * that drop are kept in the target's persistent data so that a later non-charged hit can lift it.
 */
package com.github.ixrotro.trnightmare.ability.magic.nuclear;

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

public class DarkMeltSlashMagic extends NuclearMagic{
    public static final ResourceLocation DARK_MELT = ResourceLocation.fromNamespaceAndPath("trnightmare", "dark_melt");

    public int getDefaultCastTime() {
        return this.DefaultConfig().MeltSlash.castTime;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return this.DefaultConfig().MeltSlash.magiculeCost;
    }

    protected void applyCastingVisual(ManasSkillInstance instance, Player entity, int heldTicks, int mode, int castTime) {
        super.applyCastingVisual(instance, entity, heldTicks, mode, castTime);
        MagicCircle.castMagicCircle(1.0F, 25, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), 1.0F, 20.0F, new Vec3(0.0, 0.0, 0.0), instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
    }

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Once charged, holding does nothing until a qualifying hit spends the charge.
        if (instance.getOrCreateTag().getBoolean("Chanted")) {
            return false;
        } else if (instance.onCoolDown(mode) && !instance.canIgnoreCoolDown(entity, mode)) {
            return false;
        } else if (heldTicks == 0 && this.isCastingBlocked(instance, entity)) {
            return false;
        } else {
            int castTime = this.getCastingTime(instance, entity);
            // Mastery comes only after the cast time is passed, once every masteryHoldTick ticks
            // of holding.
            if (heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0 && heldTicks > castTime) {
                instance.addMasteryPoint(entity);
            }

            // Places the circle at three quarters of body height, relative to the eye; for a
            // 1.8-tall body with eyes at 1.62 the offset is 1.35 - 1.62 = -0.27.
            Vec3 circleVec3 = new Vec3(0.0, (double)(entity.getBbHeight() * 3.0F / 4.0F - entity.getEyeHeight()), 0.0);
            MagicCircle.castMagicCircle(1.5F, 25, MagicCircleVariant.DEMON, entity, instance.getOrCreateTag(), 0.5F, circleVec3, instance, mode, Pair.of(0.0, this.getMagiculeCost(entity, instance, mode)));
            if (heldTicks < castTime) {
                this.applyCastingVisual(instance, entity, heldTicks, mode);
            }

            return true;
        }
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // A release that is too early or short on resources falls through the empty branches and
        // leaves the flag unset, so nothing is spent.
        if (heldTicks < this.getCastingTime(instance, entity)) {
        } else if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) {
        } else if (SpiritronHelper.isOutOfSpiritrons(entity, instance, mode)) {
        } else {
            instance.getOrCreateTag().putBoolean("Chanted", true);
            if (entity instanceof Player) {
                Player player = (Player)entity;
                player.displayClientMessage(Component.translatable("trnightmare.nuclear.melt_slash.charged").setStyle(Style.EMPTY.withColor(ChatFormatting.DARK_RED)), true);
            }

        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (TensuraDamageHelper.isPhysicalAttack(source) &&
                    instance.getOrCreateTag().getBoolean("Chanted") &&
                    ((owner.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE) ||
                    owner.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)))) {
            // Resetting the hurt cooldown lets the extra nuclear hit land right after the
            // triggering hit instead of being absorbed by invulnerability frames.
            target.invulnerableTime = 0;
            DamageSource damageSource = ((TensuraDamageSource) ((TensuraDamageSource) createSource(instance, owner, NightmareDamageTypes.NUCLEAR, 0)).tensura$setDodgeBypass()).tensura$setBarrierBypassLevel(3.0f);
            target.hurt(damageSource, DefaultConfig().MeltSlash.nuclearDamage);
            AttributeInstance soul = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
            // The charge is spent before the attribute check, so a target without spiritual health
            // still uses it up.
            instance.getOrCreateTag().putBoolean("Chanted", false);

            if (soul == null) {
                return true;
            } else {
                // Uses the triggering hit's amount as passed in, not the nuclear damage dealt
                // above.
                double damageAmount = amount.get();

                // 2. Aplicar novo efeito
                AttributeModifier attributemodifier = new AttributeModifier(
                        DARK_MELT,
                        Math.min(0.0, damageAmount * (DefaultConfig().MeltSlash.cookPerc / 100.0) * -1.0),
                        AttributeModifier.Operation.ADD_VALUE
                );

                // The modifier keeps the same id on every hit, so a new charged hit replaces the
                // old reduction instead of stacking. It also restarts the timer below.
                soul.removeModifier(attributemodifier);
                soul.addOrReplacePermanentModifier(attributemodifier);
                // The game time and amount are stored on the target so the expiry check can run
                // from later hits without keeping any state in the skill.
                target.getPersistentData().putLong("dark_melt_slash_time", target.level().getGameTime());
                target.getPersistentData().putDouble("dark_melt_slash_amount", attributemodifier.amount());
                instance.addMasteryPoint(owner);
                // 3. Efeito sonoro
                owner.level().playSound((Player)null, target.blockPosition(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.AMBIENT, 0.5f, 1.0f);

                return true;
            }
        } else {
            // Expiry is checked only when this method runs for a non-charged hit on the marked
            // target. The reduction lasts until such a hit arrives at least 24000 ticks after it
            // was applied.
            if (target.getPersistentData().contains("dark_melt_slash_time")) {
                long appliedTime = target.getPersistentData().getLong("dark_melt_slash_time");
                long currentTime = target.level().getGameTime();

                if (currentTime - appliedTime >= 24000) {
                    AttributeInstance soul = target.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                    if (soul != null) {
                        // Removal by id matches the modifier added under DARK_MELT.
                        soul.removeModifier(DARK_MELT);
                    }
                    target.getPersistentData().remove("dark_melt_slash_time");
                    target.getPersistentData().remove("dark_melt_slash_amount");
                }
            }

            // Every path returns true, whether or not anything was applied.
            return true;
        }
    }

}
