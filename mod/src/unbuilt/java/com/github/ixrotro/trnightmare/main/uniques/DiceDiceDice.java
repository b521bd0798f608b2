/*
 * Implements a unique skill with two modes, cycled by nextMode and run through onPressed.
 * onPressed returns early when SkillHelper.outOfMagicule reports a shortfall; otherwise mode 1
 * rolls a twenty-sided die for random effects and mode 2 starts a timed crit-chance sequence. Each
 * mode sets a random cooldown and adds a mastery point. Toggling on and off adds and removes one
 * long-lasting effect on players. Separately, onTick keeps a counter in the instance tag and adds
 * mastery on every sixth tick.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.attribute.ManasCoreAttributes;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class DiceDiceDice extends Skill {
    /**
     * Key for the RuleOfCool crit-chance modifier; every step removes by this key before adding,
     * so a new modifier replaces the earlier one instead of sitting beside it.
     */
    private static final UUID uuid = UUID.fromString("f9b2b8b1-8d60-47f5-9259-513d44d9cc22");
    private static final UUID uuid2 = UUID.fromString("63ea8a43-52ae-449b-8200-d1ae44c3fa86");
    private final double learnCost = 4.0;
    /**
     * Modes are numbered 1..numModes; nextMode wraps around at both ends of this range and modes()
     * reports it.
     */
    private final int numModes = 2;

    @Override
    public double getObtainingEpCost() {
        return 75000;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/dicedicedice.png");
    }

    public DiceDiceDice() {
        super(SkillType.UNIQUE);
    }

    public int modes() {
        return numModes;
    }
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The counter lives in the instance's tag, so it persists with the skill instance; mastery
        // is added when the value before incrementing is a multiple of 6 (0, 6, 12, ...), i.e. one
        // point per six ticks.
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.m_128451_("activatedTimes");
        if (time % 6 == 0) {
            addMasteryPoint(instance, entity);
        }
        tag.m_128405_("activatedTimes", time + 1);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Only players get the effect; a duration of Integer.MAX_VALUE keeps it until onToggleOff
        // removes it; amplifier 14 is level 15.
        if(entity instanceof Player player) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, Integer.MAX_VALUE, 14));
        }
    }


    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if(entity instanceof Player player) {
            player.m_21195_(MobEffects.f_19621_);
        }
    }


    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            // With numModes 2, going back from mode 1 gives 2 and going forward from 2 gives 1;
            // any other mode moves by one.
            return instance.getMode() == 1 ? numModes : instance.getMode() - 1;
        } else {
            return instance.getMode() == numModes ? 1 : instance.getMode() + 1;
        }
    }

    public Component getModeName(int curMode) {
        MutableComponent name;
        // Mode numbers outside 1..2 get an empty component rather than a translation key.
        switch (curMode) {
            case 1:
                name = Component.m_237115_("trnightmare.skill.mode.dice_dice_dice.roll_the_dice");
                break;
            case 2:
                name = Component.m_237115_("trnightmare.skill.mode.dice_dice_dice.rule_of_cool");
                break;
            default:
                name = Component.m_237119_();
                break;
        }
        return name;
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        // The cost depends on the mode selected now: 500 for mode 1, 1000 for mode 2, zero for any
        // other value.
        switch (instance.getMode()) {
            case 1:
                cost = 500.0;
                break;
            case 2:
                cost = 1000.0;
                break;
            default:
                cost = 0.0;
                break;
        }
        return cost;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // On a shortfall nothing happens: no action, no cooldown and no mastery; modes other than
        // 1 and 2 also fall through doing nothing.
        if (SkillHelper.outOfMagicule(entity, instance)) return;

        switch (instance.getMode()) {
            case 1:
                rollTheDice(instance, entity);
                addMasteryPoint(instance, entity);
                break;
            case 2:
                activateRuleOfCool(instance, entity);
                addMasteryPoint(instance, entity);
                break;
        }
    }

    private void rollTheDice(ManasSkillInstance instance, LivingEntity entity) {
        // Treated as a d20 result: 20 and 1 are the critical cases, 2–9 fail and 10–19 succeed.
        int roll = entity.m_217043_().m_188503_(20) + 1;
                String resultMessage; // Variable to hold the result message

                switch (
                        roll
                ) {
                    case 20:
                        // Iterate over a copy, since effects are removed inside the loop
                        for (MobEffectInstance effect : new ArrayList<>(entity.m_21220_())) {
                            // Effects whose m_19486_ returns false are removed here; the roll-of-1
                            // branch removes the opposite set.
                            if (!effect.m_19544_().m_19486_()) {
                                entity.m_21195_(effect.m_19544_());
                            }
                        }

                        // Durations are in ticks, so 600 is 30 seconds and 200 is 10 seconds at
                        // the usual 20 ticks per second.
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600, 20));
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 5));
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 200, 10));
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 600, 1));

                        resultMessage = "Critical Success! You rolled a " + 20 + ".";
                        break;
                    case 1:
                        for (MobEffectInstance effect : new ArrayList<>(entity.m_21220_())) {
                            if (effect.m_19544_().m_19486_()) {
                                entity.m_21195_(effect.m_19544_());
                            }
                        }
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 2));
                        entity.m_7292_(new MobEffectInstance(MobEffects.f_19590_, 200, 5));
                        resultMessage = "Critical Fail! You rolled a " + 1 + ".";
                        break;
                    default:
                        // On success the second effect's amplifier is the roll itself, so a roll
                        // of 15 gives amplifier 15, while a roll of 9 only gets the failure
                        // effect.
                        if (roll < 10) {
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 5));
                            resultMessage = "Fail! You rolled a " + roll + ".";
                        } else {
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 4));
                            entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, roll));
                            resultMessage = "Success! You rolled a " + roll + ".";
                        }
                        break;
                }
                // The result message goes out only on a ServerLevel whose f_46443_ flag is false;
                // the effects and cooldown are applied either way.
                if (!entity.f_19853_.f_46443_ && entity.f_19853_ instanceof ServerLevel) {
                    entity.m_213846_(Component.m_237113_(resultMessage).m_130938_(style -> style.m_178520_(0xCED1).m_131136_(true)));
                }
                // Dice cooldowns fall between 11 and 30, shorter than Rule of Cool's 20 to 300.
                instance.setCoolDown(calculateCooldown2());
    }

    private void activateRuleOfCool(ManasSkillInstance instance, LivingEntity entity) {
        if(!entity.f_19853_.f_46443_ && entity.f_19853_ instanceof ServerLevel) {
            entity.m_213846_(Component.m_237113_("Your dance with fate has begun. Use it wisely").m_130938_(style -> style.m_178520_(0xCED1).m_131136_(true)));
        }
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 1200, 10));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1200, 5));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1200, 15));
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 1200, 100));

        // The entity may not have this attribute; then every crit modifier step, including the
        // delayed ones, is skipped.
        AttributeInstance critChance = entity.m_21051_(ManasCoreAttributes.CRIT_CHANCE.get());

        if (critChance != null) {
            // The first stage adds a flat 100 to crit chance; the delayed steps below later
            // replace it under the same key.
            AttributeModifier critChanceModifier = new AttributeModifier(uuid, "RuleOfCool", 100, AttributeModifier.Operation.ADDITION);
            critChance.m_22120_(uuid);
            critChance.m_22125_(critChanceModifier);
        }

        // Every Rule of Cool cooldown comes from calculateCooldown, so it falls between 20 and
        // 300.
        instance.setCoolDown(calculateCooldown());


        entity.f_19853_.m_186460_(new BlockPos(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()), entity.f_19853_.m_8055_(new BlockPos(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())).m_60734_(), 1200);

        // A background thread waits, then hands the server thread (server.execute) the re-applying
        // of the RuleOfCool crit modifier under the same uuid: first 30 s after activation, then
        // another 60 s later (90 s in total). The critChance reference is captured once, here.
        MinecraftServer server = entity.m_20194_();
        new Thread(() -> {
            try {
                Thread.sleep(30000);
                if (critChance != null && server != null) {
                    // Here the flat 100 gives way to a 0.1 MULTIPLY_TOTAL modifier; 60 s later a
                    // flat 0.5 replaces that and stays, since nothing in this class removes it.
                    AttributeModifier critChanceModifier = new AttributeModifier(uuid, "RuleOfCool", 0.1, AttributeModifier.Operation.MULTIPLY_TOTAL);
                    server.execute(() -> { critChance.m_22120_(uuid); critChance.m_22125_(critChanceModifier); });
                }
                Thread.sleep(60000);
                if (critChance != null && server != null) {
                    AttributeModifier critChanceModifier2 = new AttributeModifier(uuid, "RuleOfCool", 0.5, AttributeModifier.Operation.ADDITION);
                    server.execute(() -> { critChance.m_22120_(uuid); critChance.m_22125_(critChanceModifier2); });
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread, so any remaining modifier change is skipped and
                // the one already applied stays.
                e.printStackTrace();
            }
        }).start();
    }

    private int calculateCooldown() {
        // Math.random() is in [0, 1), so d10 is 1..10 and d30 is 1..30, and their product is
        // 1..300; low products are raised to 20, e.g. 3*5 = 15 becomes 20, while 7*12 = 84 stays.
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
        // d2 is 1 or 2 and d10 is 1..10, so the result is 11..30; for example 2*7 + 10 = 24.
        int d2 = (int) (Math.random() * 2) + 1;
        int d10 = (int) (Math.random() * 10) + 1;
        return d2 * d10 + 10;
    }
}
