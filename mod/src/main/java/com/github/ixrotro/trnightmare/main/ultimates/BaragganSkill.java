/*
 * A toggleable ultimate skill built on the Tensura skill API. Each tick while toggled, it removes
 * nearby projectiles and qualifying living entities, and while slotted it debuffs much weaker
 * entities around the user. A touch hit lowers the target's max health through one shared modifier
 * ID and wears down its armor. Three modes cycle through nextMode and getModeName: pressing
 * dispatches on the active mode, and holding only acts in mode 2 as a damage aura.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.main.NightmareEngravements;
import com.github.ixrotro.trnightmare.util.TRNHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.common.RangedBarrierSkill;
import io.github.manasmods.tensura.ability.skill.extra.GravityDominationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class BaragganSkill extends Skill {
    /**
     * Fixed modifier ID, so every touch replaces the same max-health modifier instead of adding a
     * new one.
     */
    private static final ResourceLocation ROT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "respira_baraggan_rot");

    public BaragganSkill() {
        super(SkillType.ULTIMATE);
    }

    public double getObtainingEpCost() {
        return 500000;
    }

    public double learningCost() {
        return 25000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    /**
     * Marks the learner as majin through its EP capability, leaving an existing majin flag
     * untouched.
     */
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity, SkillEvents.UnlockSkillEvent event) {
        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
            if(!cap.isMajin()) cap.setMajin(true);
        });
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * Nullifies nearby projectiles and physical attackers, and weakens nearby entities with much lower EP.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) return;
        Level level = entity.level();

        // Searches 10 blocks around the user. It keeps projectiles, and living entities for which
        // a thorns damage source built from them counts as a physical attack.
        final var nearby =
                level.getEntities(
                        entity,
                        entity.getBoundingBox().inflate(10),
                        e -> e instanceof Projectile || (e instanceof LivingEntity living && TensuraDamageHelper.isPhysicalAttack(living.damageSources().thorns(living)))
                );
        for (Entity e : nearby) {
            try {
                // Only living entities can be exempt, when they have immunity from Gravity
                // Domination or Ranged Barrier. Projectiles are always discarded.
                if (e instanceof LivingEntity living
                        && (TRNHelper.hasImmunity(living, GravityDominationSkill.class.newInstance())
                        || TRNHelper.hasImmunity(living, RangedBarrierSkill.class.newInstance()))) {
                    continue;
                }
            } catch (InstantiationException | IllegalAccessException ex) {
                // Reflection failure from newInstance is rethrown unchecked, which ends the tick's
                // processing.
                throw new RuntimeException(ex);
            }
            e.discard();
        }
        if (isInSlot(entity)) {
            TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
                double userEP = cap.getEP();
                // The EP ratio rises once mastery reaches the 1000 cap. For example, a user with
                // 100000 EP affects targets below 50000 EP unmastered, and below 70000 EP when
                // mastered.
                double threshold = instance.getMastery() >= getMaxMastery() ? 0.7 : 0.5;
                // The query is used only for its side effects. The predicate applies the debuffs
                // and returns false, so the returned list is always empty and is discarded.
                level.getEntitiesOfClass(
                        LivingEntity.class,
                        entity.getBoundingBox().inflate(20),
                        target -> {
                            if (target != entity) {
                                TensuraEPCapability.getFrom(target).ifPresent(targetCap -> {
                                    if (targetCap.getEP() < (userEP * threshold)) {
                                        // Each effect lasts 40 ticks and is refreshed while the
                                        // target stays in range. Amplifiers 1, 2 and 1 give
                                        // Slowness II, Weakness III and Nausea II.
                                        target.addEffect(
                                                new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                                        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 2));
                                        target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 40, 1));
                                    }
                                });
                            }
                            return false;
                        });
            });
        }
    }

    /**
     * Reduces the target's max health and damages its armor.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingIncomingDamageEvent e) {
        // Applies only while the skill sits in a slot; toggling is not checked here.
        if (!isInSlot(attacker)) return;
        LivingEntity target = e.getEntity();
        float amount = 1.0f;
        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            // Removes the old modifier before adding, so repeated hits keep a single modifier
            // rather than stacking.
            if (maxHealth.getModifier(ROT_MODIFIER_ID) != null) {
                maxHealth.removeModifier(ROT_MODIFIER_ID);
            }
            double reductionFactor = 0.25;
            // With amount 1.0 and factor 0.25, this gives -0.25 added to max health, and repeated
            // hits keep it at that value.
            double reductionAmount = -(amount * reductionFactor);
            AttributeModifier rotModifier =
                    new AttributeModifier(
                            ROT_MODIFIER_ID, reductionAmount, AttributeModifier.Operation.ADD_VALUE);
            maxHealth.addPermanentModifier(rotModifier);
        }
        // Only the four humanoid armor slots qualify; each non-empty piece takes 3 durability
        // damage per touch.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
                ItemStack armor = target.getItemBySlot(slot);
                if (!armor.isEmpty()) {
                    armor.hurtAndBreak(3, target, slot);
                }
            }
        }
    }

    //Modes: 0 - Gran Caida, 1 - Respira, 2 - Arrogante Cero (update when a new skill mode is added)

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Reads the active mode through the compat helper rather than the mode argument. Mode 0
        // engraves the weapon, mode 1 fires the projectile, and any other mode does nothing on
        // press.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> activateGranCaida(entity, instance);
            case 1 -> launchArroganteCero(entity, instance);
        }
    }

    private void activateGranCaida(LivingEntity entity, ManasSkillInstance instance) {
        ItemStack weapon = entity.getMainHandItem();
        ItemStack offHand = entity.getOffhandItem();
        // Needs items in both hands: the off-hand item is consumed as the cost.
        if (!weapon.isEmpty() && !offHand.isEmpty()) {
            // Copies the weapon's current enchantments so that setting the engraving keeps the
            // others. Any existing level of it is overwritten with 2.
            ItemEnchantments.Mutable enchants = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(weapon));
            enchants.set(NightmareEngravements.ARROGANTE, 2);
            EnchantmentHelper.setEnchantments(weapon, enchants.toImmutable());
            offHand.shrink(1);
            entity.swing(InteractionHand.MAIN_HAND, true);
            entity.level().playSound(null, entity.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 1.0F, 0.5F);
            if (entity instanceof Player player) {
                player.displayClientMessage(Component.literal("The Axe of Ruin accepts your offering.").withStyle(ChatFormatting.DARK_PURPLE), true);
            }
        }
    }

    private void launchArroganteCero(LivingEntity entity, ManasSkillInstance instance) {
        Level level = entity.level();
        // The look direction scaled to 0.1 is the fireball's starting velocity, and it is spawned
        // at eye height.
        Vec3 vel = entity.getLookAngle().scale(0.1);
        final Projectile cero = new SmallFireball(level, entity, vel);
        cero.setPos(entity.getX(), entity.getEyeY(), entity.getZ());
        level.addFreshEntity(cero);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false stops the hold; only mode 2 sustains it.
        if (SkillInstanceCompat.getActiveMode(null, instance) != 2) return false; //Only holds down Arrogante Cero
        // Magicule cost is checked once every 20 ticks, including tick 0, and running out ends the
        // hold.
        if (heldTicks % 20 == 0 && LegacySkillHelper.outOfMagicule(entity, instance)) return false;
        // Grants one mastery point every 100 held ticks, skipping tick 0.
        if (heldTicks % 100 == 0 && heldTicks > 0) addMasteryPoint(instance, entity);
        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Every 10 ticks, each living entity within 5 blocks takes 500 corrosion damage. The
        // entity must be alive, not the user, not allied with the user and not invulnerable.
        if (heldTicks % 10 == 0) {
            final List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(5), living -> living != entity && !living.isAlliedTo(entity) && living.isAlive() && !living.isInvulnerable());
            for (LivingEntity target : list) {
                target.hurt(LegacySkillHelper.sourceWithMP(LegacyTensuraDamageSources.corrosion(entity), entity, instance), 500f);
            }
        }
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around the mode count. With 3 modes, forward from 2 goes to 0 and reverse from 0
        // goes to 2.
        return reverse
                ? (mode == 0 ? instance.getModes() - 1 : mode - 1)
                : (mode == instance.getModes() - 1 ? 0 : mode + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> Component.literal("Gran Caida");
            case 1 -> Component.literal("Respira");
            case 2 -> Component.literal("Arrogante Cero");
            // Out-of-range modes get an empty name instead of an error.
            default -> Component.empty();
        };
    }
}
