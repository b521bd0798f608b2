/*
 * Implements a unique skill with a Luck toggle and two pressed modes. A press first checks
 * magicule through LegacySkillHelper, then dispatches on the mode from SkillInstanceCompat. Each
 * cast adds a mastery point and sets its own random cooldown through SkillInstanceCompat. onTick
 * counts ticks under "activatedTimes" in the instance tag and awards mastery on every sixth one.
 * Rule of Cool's later crit stages run from a sleeping background thread, which hands each change
 * to the server thread. Each stage first checks by object identity that the current modifier is
 * still the one this cast put there.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Dice Dice Dice.
 *
 * Toggled on: Luck effect (amplifier 14) until toggled off.
 *
 * Pressed-cast modes:
 *  - 0 Roll The Dice (500 magicule cost): random outcome based on 1d20.
 *    Critical-fail (1) wipes beneficial effects + applies poison + unluck;
 *    critical-success (20) wipes harmful effects + applies regen, strength,
 *    health boost, glowing; below 10 applies slowness, otherwise grants
 *    speed + damage boost scaled by the roll.
 *    Cooldown: 10 + (1..2 * 1..10).
 *  - 1 Rule of Cool (1000 magicule cost): for 1200 ticks grants strength 10,
 *    speed 5, resistance 15, regen 100 (amplifiers), +100 critical attack
 *    chance and schedules a block tick at the caster's position.
 *    Cooldown: (1..10 * 1..30), clamped to 20..300.
 *
 * After Rule of Cool starts, the critical chance bonus changes:
 *  - +30 s: replaced by a 10 % total multiplier.
 *  - +90 s: replaced by a flat +0.5.
 */
public class DiceDiceDice extends Skill {

    /**
     * All crit stages and all casts share this id, so each new modifier replaces the one before
     * and a new cast clears an old one.
     */
    private static final ResourceLocation DICE_CRIT_MODIFIER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "dice_dice_dice_crit");

    private final double learnCost = 4.0D;
    /**
     * Drives getModes and the wrap in nextMode.
     */
    private final int numModes = 2;

    public double getObtainingEpCost() {
        // Fixed obtaining cost of 75000 EP.
        return 75000.0D;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/unique/dicedicedice.png");
    }

    public DiceDiceDice() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return numModes;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // The skill can always be toggled; toggling drives the Luck effect.
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // getInt gives 0 for a missing key, so the first tick awards mastery; counts 0, 6, 12 and
        // so on award it, which is once every six ticks.
        int time = tag.getInt("activatedTimes");
        if (time % 6 == 0) {
            addMasteryPoint(instance, entity);
        }
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // Amplifier 14 is Luck XV, and the Integer.MAX_VALUE duration keeps it until
            // onToggleOff removes it.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.LUCK, Integer.MAX_VALUE, 14));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // Removes the Luck effect whatever gave it.
            player.removeEffect(net.minecraft.world.effect.MobEffects.LUCK);
        }
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result in 0 to 1: reversing from 0 gives floorMod(-1, 2) = 1.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public net.minecraft.network.chat.Component getModeName(ManasSkillInstance instance, int curMode) {
        net.minecraft.network.chat.MutableComponent name;
        switch (curMode) {
            case 0 -> name = net.minecraft.network.chat.Component.translatable(
                    "trnightmare.skill.mode.dice_dice_dice.roll_the_dice");
            case 1 -> name = net.minecraft.network.chat.Component.translatable(
                    "trnightmare.skill.mode.dice_dice_dice.rule_of_cool");
            default -> name = net.minecraft.network.chat.Component.empty();
        }
        return name;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost;

        switch (mode) {
            case 0 -> cost = 500;
            case 1 -> cost = 1000;
            default -> cost = 0D;
        }
        return cost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // When the check reports too little magicule, nothing happens: no roll, no cooldown, no
        // mastery.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // The mode comes from SkillInstanceCompat, not the mode parameter, and any value other
        // than 0 or 1 does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
                rollTheDice(instance, entity);
                addMasteryPoint(instance, entity);
            }
            case 1 -> {
                activateRuleOfCool(instance, entity);
                addMasteryPoint(instance, entity);
            }
        }
    }

    private void rollTheDice(ManasSkillInstance instance, LivingEntity entity) {
        // nextInt(20) returns 0 to 19, so the roll runs from 1 to 20 with equal odds.
        int roll = entity.getRandom().nextInt(20) + 1;
        String resultMessage;

        switch (roll) {
            case 1 -> {
                // Iterating over a copy lets removeEffect change the entity's active effects
                // without disturbing the loop.
                for (MobEffectInstance effect : java.util.List.copyOf(entity.getActiveEffects())) {
                    if (effect.getEffect().value().isBeneficial()) {
                        entity.removeEffect(effect.getEffect());
                    }
                }
                // Poison III and Unluck VI, each for 200 ticks.
                entity.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 2));
                entity.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 200, 5));
                resultMessage = "Critical Fail! You rolled a 1.";
            }
            case 20 -> {
                // The mirror of the fail case: only non-beneficial effects are removed.
                for (MobEffectInstance effect : java.util.List.copyOf(entity.getActiveEffects())) {
                    if (!effect.getEffect().value().isBeneficial()) {
                        entity.removeEffect(effect.getEffect());
                    }
                }
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 20));
                entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 5));
                entity.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 200, 10));
                entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 1));
                resultMessage = "Critical Success! You rolled a 20.";
            }
            default -> {
                // Rolls 2 to 9 give Slowness VI. Rolls 10 to 19 give Speed V and Strength whose
                // amplifier equals the roll, so a 14 gives Strength XV.
                if (roll < 10) {
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 5));
                    resultMessage = "Fail! You rolled a " + roll + ".";
                } else {
                    entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 4));
                    entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, roll));
                    resultMessage = "Success! You rolled a " + roll + ".";
                }
            }
        }

        // The chat message is sent only on the server side.
        if (!entity.level().isClientSide && entity.level() instanceof ServerLevel) {
            entity.sendSystemMessage(Component.literal(resultMessage).withStyle(style -> style
                    .withColor(0xCED1).withBold(true)));
        }

        // The cooldown is 10 + d2 * d10, from 11 to 30; for example, d2 = 2 and d10 = 7 give 24.
        SkillInstanceCompat.setCooldownForInstance(instance, calculateCooldown2());
    }

    private void activateRuleOfCool(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide && entity.level() instanceof ServerLevel) {
            entity.sendSystemMessage(Component.literal("Your dance with fate has begun. Use it wisely")
                    .withStyle(style -> style.withColor(0xCED1).withBold(true)));
        }

        // Every Rule of Cool effect lasts 1200 ticks, which is 60 seconds.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 10));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 5));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 15));
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 100));

        // Null if the entity lacks this attribute; then every crit step below is skipped.
        AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        // The +100 and the 10 % stage are transient, so a reload before the last stage keeps
        // neither.
        AttributeModifier castModifier = new AttributeModifier(
                DICE_CRIT_MODIFIER_ID, 100.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeModifier reducedModifier = new AttributeModifier(
                DICE_CRIT_MODIFIER_ID, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (critChance != null) {
            // Removing by id first clears any stage left by an earlier cast, so the add never
            // meets an existing modifier with the same id.
            critChance.removeModifier(DICE_CRIT_MODIFIER_ID);
            critChance.addTransientModifier(castModifier);
        }

        // Rule of Cool uses calculateCooldown, not the roll's calculateCooldown2.
        SkillInstanceCompat.setCooldownForInstance(instance, calculateCooldown());

        // The tick is scheduled for the block at the caster's cast-time position, 1200 ticks
        // ahead, the same length as the effects.
        net.minecraft.core.BlockPos diceTickPos = net.minecraft.core.BlockPos.containing(entity.position());
        entity.level().scheduleTick(diceTickPos,
                entity.level().getBlockState(diceTickPos).getBlock(),
                1200);

        // Stages run 30 s and then 90 s after the cast; each uses the same id, so each step
        // replaces the previous bonus, but only while that bonus is still this cast's.
        MinecraftServer server = entity.getServer();
        // The sleeps run on a separate thread so the server thread is not held. The attribute
        // changes are queued with server.execute, and they are skipped when there is no server.
        new Thread(() -> {
            try {
                // Sleep for 30 seconds
                Thread.sleep(30000L);

                // Replace the crit bonus with a 10 % multiplier after 30 seconds
                if (critChance != null && server != null) {
                    server.execute(() -> {
                        // An object identity check: if a later cast or any other change replaced
                        // the modifier, this stage leaves it alone.
                        if (critChance.getModifier(DICE_CRIT_MODIFIER_ID) == castModifier) {
                            critChance.removeModifier(DICE_CRIT_MODIFIER_ID);
                            critChance.addTransientModifier(reducedModifier);
                        }
                    });
                }

                // Sleep for another 60 seconds
                Thread.sleep(60000L);

                // Replace it with a flat +0.5 after another 60 seconds
                if (critChance != null && server != null) {
                    AttributeModifier critChanceModifier = new AttributeModifier(
                            DICE_CRIT_MODIFIER_ID, 0.5, AttributeModifier.Operation.ADD_VALUE);
                    server.execute(() -> {
                        // Advances only if the 10% stage is still in place. The final +0.5 is
                        // added as permanent, unlike the two earlier stages, and stays until the
                        // next cast removes it by id.
                        if (critChance.getModifier(DICE_CRIT_MODIFIER_ID) == reducedModifier) {
                            critChance.addOrReplacePermanentModifier(critChanceModifier);
                        }
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt prints the trace and skips any remaining stage.
                e.printStackTrace();
            }
        }).start();
    }

    private int calculateCooldown() {
        // d10 runs 1 to 10 and d30 runs 1 to 30, so the product runs 1 to 300; for example, 3 * 5
        // = 15 is raised to the floor of 20.
        int d10 = (int) (Math.random() * 10) + 1;
        int d30 = (int) (Math.random() * 30) + 1;
        int cooldown = d10 * d30;
        if (cooldown < 20) {
            cooldown = 20;
        } else if (cooldown > 300) {
            cooldown = 300;
        }
        return cooldown;
    }

    private int calculateCooldown2() {
        // d2 runs 1 to 2 and d10 runs 1 to 10, so the sum with 10 runs from 11 to 30.
        int d2 = (int) (Math.random() * 2) + 1;
        int d10 = (int) (Math.random() * 10) + 1;
        int cooldown = (d2 * d10) + 10;
        return cooldown;
    }
}
