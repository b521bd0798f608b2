/*
 * A toggleable unique skill with two pressed modes. One rolls a d20 and applies buffs or debuffs
 * according to the result. The other grants a minute of strong effects plus a critical-chance
 * bonus that steps down over time. Toggling on gives a long Luck effect and toggling off removes
 * it. Each tick advances a counter in the instance tag that grants mastery. onPressed checks
 * magicules, dispatches on the active mode read through SkillInstanceCompat, and adds mastery, and
 * each mode sets its own random cooldown.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.entity.player.Player;

public class DiceDiceDice extends Skill
{
    /**
     * Every crit stage uses this one id, so each stage removes or replaces the one before it
     * rather than stacking with it.
     */
    private static final ResourceLocation DICE_CRIT_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "dice_dice_dice_crit");

    public double getObtainingEpCost()
    {
        return 75000;
    }

    private final double learnCost = 4;
    /**
     * getModes reports this count, but nextMode wraps between 0 and 1 by itself, so changing this
     * number does not change the cycling.
     */
    private final int numModes = 2;

    @Override
    public ResourceLocation getSkillIcon()
    {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/dicedicedice.png");
    }

    public DiceDiceDice()
    {
        super(Skill.SkillType.UNIQUE);
    }

    public int getModes(ManasSkillInstance instance) {
        return numModes ;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity)
    {
        return true;
    }
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // getInt gives 0 for an absent key, so the very first tick grants a point, and after that
        // every sixth tick does (6, 12, 18 and so on).
        int time = tag.getInt("activatedTimes");

        if (time % 6 == 0) addMasteryPoint(instance, entity);
        tag.putInt("activatedTimes", time + 1);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Amplifier 14 is Luck level 15, and the Integer.MAX_VALUE duration keeps it on until
            // onToggleOff removes it.
            player.addEffect(new MobEffectInstance(MobEffects.LUCK, Integer.MAX_VALUE, 14));
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity){
        if (entity instanceof Player player) {
            // This removes any Luck effect, including one granted by another source.
            player.removeEffect(MobEffects.LUCK);
        }
    }


    @Override
    public int nextMode(LivingEntity user, ManasSkillInstance instance, int curMode, boolean reverse) {
        // curMode is ignored and the active mode is read instead. Going forward, 1 wraps to 0 and
        // any other value adds one. Going in reverse, 0 wraps to 1 and any other value subtracts
        // one. With modes 0 and 1, both directions simply flip the mode.
        return reverse ? SkillInstanceCompat.getActiveMode(null, instance) == 0 ? 1 : SkillInstanceCompat.getActiveMode(null, instance) - 1 : SkillInstanceCompat.getActiveMode(null, instance) == 1 ? 0 : SkillInstanceCompat.getActiveMode(null, instance) + 1;
    }


    @Override
    public Component getModeName(ManasSkillInstance instance, int curMode) {
        // This switches on the passed curMode rather than the active mode, and an unknown index
        // yields an empty name.
        return switch (curMode) {
            case 0 -> Component.translatable("trnightmare.skill.mode.dice_dice_dice.roll_the_dice");
            case 1 -> Component.translatable("trnightmare.skill.mode.dice_dice_dice.rule_of_cool");
            default -> Component.empty();
        };
    }


    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        // The roll mode costs 500 and Rule of Cool costs 1000. Any other index costs 0.
        return switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> 500;
            case 1 -> 1000;
            default -> 0;
        };
    }


    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // When this check reports a shortfall, nothing happens: no effect, no cooldown and no
        // mastery.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        // Mode values other than 0 and 1 fall through with no action.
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
        // nextInt(20) returns 0 to 19, so the roll is uniform over 1 to 20.
        int roll = entity.getRandom().nextInt(20) + 1;
        String resultMessage;

        switch (roll) {
            case 1 -> {
                // Iterate over a copy, since effects are removed while looping
                for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
                    if (effect.getEffect().value().isBeneficial()) {
                        entity.removeEffect(effect.getEffect());
                    }
                }
                // 200 ticks is ten seconds at the normal twenty ticks per second, and amplifier 2
                // is Poison III.
                entity.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 2));
                entity.addEffect(new MobEffectInstance(MobEffects.UNLUCK, 200, 5));
                resultMessage = "Critical Fail! You rolled a 1.";
            }
            case 20 -> {
                // On a natural 20 the filter is inverted, so only harmful effects are stripped
                // before the buffs are applied.
                for (MobEffectInstance effect : new ArrayList<>(entity.getActiveEffects())) {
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
                // Rolls 2 to 9 give Slowness. Rolls 10 to 19 give Speed plus Strength whose
                // amplifier equals the roll, so a roll of 15 gives Strength amplifier 15.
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

        // The effects are applied wherever this runs, but the chat line is sent only when the
        // level is a server level.
        if (!entity.level().isClientSide() && entity.level() instanceof ServerLevel) {
            entity.sendSystemMessage(Component.literal(resultMessage)
                    .withStyle(style -> style.withColor(0xCED1).withBold(true)));
        }

        // d2 times d10 plus 10 ranges from 11 to 30.
        SkillInstanceCompat.setCooldownForInstance(instance, calculateCooldown2());
    }
    private void activateRuleOfCool(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide() && entity.level() instanceof ServerLevel) {
            entity.sendSystemMessage(Component.literal("Your dance with fate has begun. Use it wisely")
                    .withStyle(style -> style.withColor(0xCED1).withBold(true)));
        }
        // Each of these effects lasts 1200 ticks, which is one minute.
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 10));
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 5));
        entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 15));
        entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 100));

        // This is null when the entity lacks the attribute. In that case every crit stage is
        // skipped, but the effects, cooldown and scheduled tick still apply.
        AttributeInstance critChance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
        // ADD_VALUE adds 100.0 straight to the base critical chance. It and the 10 % stage are
        // transient, so a reload before the last stage keeps neither.
        AttributeModifier castModifier = new AttributeModifier(DICE_CRIT_MODIFIER_ID, 100.0, AttributeModifier.Operation.ADD_VALUE);
        AttributeModifier reducedModifier = new AttributeModifier(DICE_CRIT_MODIFIER_ID, 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (critChance != null) {
            // Vanilla AttributeInstance throws if a modifier with an already present id is added,
            // so the old one is removed first. A recast therefore restarts at castModifier, and
            // the earlier cast's pending stages fail their identity checks.
            critChance.removeModifier(DICE_CRIT_MODIFIER_ID);
            critChance.addTransientModifier(castModifier);
        }
        SkillInstanceCompat.setCooldownForInstance(instance, calculateCooldown());

        BlockPos diceTickPos = BlockPos.containing(entity.position());
        // This schedules a tick 1200 game ticks later for whichever block is at the user's
        // position now.
        entity.level().scheduleTick(diceTickPos, entity.level().getBlockState(diceTickPos).getBlock(), 1200);

        // The server is captured before the background thread starts, and each stage is handed
        // back through server.execute so the attribute is changed on the server thread. When the
        // server is null, the thread still sleeps but changes nothing.
        MinecraftServer server = entity.getServer();
        new Thread(() -> {
            try {
                // The delay is 30 seconds of wall-clock time, not game ticks, so pausing or lag
                // does not stretch it.
                Thread.sleep(30000);
                if (critChance != null && server != null) {
                    // Each stage runs only while the bonus is still this cast's.
                    server.execute(() -> {
                        if (critChance.getModifier(DICE_CRIT_MODIFIER_ID) == castModifier) {
                            critChance.removeModifier(DICE_CRIT_MODIFIER_ID);
                            critChance.addTransientModifier(reducedModifier);
                        }
                    });
                }
                // This waits another 60 seconds, so the last stage comes 90 seconds after the
                // cast.
                Thread.sleep(60000);
                if (critChance != null && server != null) {
                    // This modifier is permanent, unlike the first two stages. It replaces
                    // reducedModifier only if reducedModifier is still the one present under the
                    // shared id.
                    AttributeModifier critChanceModifier = new AttributeModifier(DICE_CRIT_MODIFIER_ID, 0.5, AttributeModifier.Operation.ADD_VALUE);
                    server.execute(() -> {
                        if (critChance.getModifier(DICE_CRIT_MODIFIER_ID) == reducedModifier) critChance.addOrReplacePermanentModifier(critChanceModifier);
                    });
                }
            } catch (InterruptedException e) {
                // An interrupt prints the trace and skips any stage that has not run yet.
                e.printStackTrace();
            }
        }).start();
    }

    private int calculateCooldown() {
        // d10 is 1 to 10 and d30 is 1 to 30, then the product is clamped. For example, 3 and 5
        // gives 15, which is raised to 20, while 7 and 12 gives 84 unchanged.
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
        // For example, d2 of 2 and d10 of 7 gives 2 × 7 + 10 = 24.
        int d2 = (int) (Math.random() * 2) + 1;
        int d10 = (int) (Math.random() * 10) + 1;
        return d2 * d10 + 10;
    }


}
