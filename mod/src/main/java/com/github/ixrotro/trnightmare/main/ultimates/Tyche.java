/*
 * Implements an ultimate skill with three scrollable modes whose effects run on the key press.
 * Mode 0 shows a stored FortuneMatter counter when crouching and builds it up while the key is
 * held. Mode 1 rolls a number from 1 to 100, with fixed outcomes for a few rolls. Mode 2 flips a
 * coin that either damages nearby living entities or hurts the user. Every handler reads the
 * active mode through SkillInstanceCompat rather than the mode argument. State is shared through
 * the instance's NBT tag: the FortuneMatter counter, plus the FullForce100 flag and its timer,
 * which onTick counts down.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Tyche extends Skill {

    public Tyche() {
        super(SkillType.ULTIMATE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/tyche.png");
    }

    /**
     * Mode count used by getModes and as the wrap point in nextMode, so modes run from 0 to 2.
     */
    private final int numModes = 3;

    public int getModes(ManasSkillInstance instance) {return numModes;}

    public Component getModeName(ManasSkillInstance instance, int curMode) {
        MutableComponent name;
        // Indexes 0, 1 and 2 map to translation keys, and any other index gives an empty
        // component.
        switch(curMode) {
            case 0:
                name = Component.translatable("trnightmare.skill.tyche.fortune_gather");
                break;
            case 1:
                name = Component.translatable("trnightmare.skill.tyche.100_results");
                break;
            case 2:
                name = Component.translatable("trnightmare.skill.tyche.coin_flip");
                break;
            default:
                name = Component.empty();
                break;
        }
        return name;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Steps from the instance's stored active mode, not the mode argument, wrapping at both
        // ends: with three modes, reverse from 0 gives 2 and forward from 2 gives 0.
        if(reverse) return SkillInstanceCompat.getActiveMode(null, instance) <= 0 ? numModes - 1 : SkillInstanceCompat.getActiveMode(null, instance) - 1;
        else return SkillInstanceCompat.getActiveMode(null, instance) >= numModes - 1 ? 0 : SkillInstanceCompat.getActiveMode(null, instance) + 1;
    }

    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost = 0;
        // The cost follows the stored active mode, and a mode with no case costs 0.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                cost = 500d;
                break;
            case 1:
                cost = 2000d;
                break;
            case 2:
                cost = 5000d;
                break;
            case 3:
                cost = 34d;
                break;
        }
        return cost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Stops the press when outOfMagicule reports true, so no mode runs and no mastery point is
        // added.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
        CompoundTag tag = instance.getOrCreateTag();

        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0://show fortune matter while sneaking
                if (entity.isCrouching()) {
                    // Precondition: a crouching entity in this mode must be a Player, because this
                    // cast is unchecked.
                    Player player = (Player) entity;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
                break;

            case 1://100 results
                oneHundredResults(instance, entity);

                // The mastery point is added after every roll whatever the outcome, including the
                // roll of 1 that kills the entity.
                addMasteryPoint(instance, entity);
                break;

            case 2://coin flip
                coinFlips(instance, entity);

                addMasteryPoint(instance, entity);
                break;

            case 3://fortune beam
                FortuneBeam(instance, entity);

                addMasteryPoint(instance, entity);
                break;
        }
    }

    private void oneHundredResults(ManasSkillInstance instance, LivingEntity entity) {
        Random random = new Random();
        // nextInt(100) gives 0 to 99, so the roll is uniform over 1 to 100. Only rolls 1 to 5 and
        // 100 have a case, and every other roll goes straight to the cooldown.
        int Result = random.nextInt(100) + 1;

        switch (Result) {
            case 1:
                entity.sendSystemMessage(Component.literal("You rolled a 1. DIE.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                entity.kill();
                break;

            case 2:
                entity.sendSystemMessage(Component.literal("You rolled a 2. Uh Oh.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                entity.setHealth(1);
                break;

            case 3:
                entity.sendSystemMessage(Component.literal("You rolled a 3. Burn for your sins.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                // 60 * 80 = 4800 ticks, which is four minutes at 20 ticks per second.
                LegacySkillHelper.addEffectWithSource(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN), 60 * 80, 1);
                break;

            case 4:
                entity.sendSystemMessage(Component.literal("You rolled a 4. Do you like to see?.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.DARKNESS, 60 * 80, 1);
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.CONFUSION, 60 * 80, 1);
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.BLINDNESS, 60 * 80, 1);
                LegacySkillHelper.addEffectWithSource(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.INSANITY), 60 * 80, 3);
                break;

            case 5:
                entity.sendSystemMessage(Component.literal("You rolled a 5. Do you like to move it move it?.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));

                break;
            case 100:
                entity.sendSystemMessage(Component.literal("You have rolled a 100. For the next 4 minutes and eleven seconds you are effectievly immortal.").withStyle(style -> style.withColor(0xFFD700).withBold(true)));
                // Both effects last 262 * 20 = 5240 ticks at amplifier 255.
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 262 * 20, 255));
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 262 * 20, 255));
                CompoundTag tag = instance.getOrCreateTag();
                // The flag is set only when it is not already on, so a second 100 while the timer
                // runs does not restart the 252 * 20 = 5040-tick countdown.
                if(!tag.getBoolean("FullForce100")) { tag.putBoolean("FullForce100", true); tag.putInt("FullForce100Timer", 252 * 20); }
                break;
        }

        // Every roll, including rolls with no case, ends with a 3 * 20 = 60-tick cooldown.
        SkillInstanceCompat.setCooldownForInstance(instance, 3 * 20);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        CompoundTag tag = instance.getOrCreateTag();
        // While the flag is set, the timer drops by one each tick, and the flag is cleared on the
        // first tick that finds the timer at 0. A timer of 5040 therefore clears the flag on the
        // 5041st tick.
        if(tag.getBoolean("FullForce100")) {
            int timer = tag.getInt("FullForce100Timer");
            if(timer > 0) tag.putInt("FullForce100Timer", timer - 1); else tag.putBoolean("FullForce100", false);
        }
    }

    private void coinFlips(ManasSkillInstance instance, LivingEntity entity) {
        // Uses the entity's own random source, so heads and tails are equally likely.
        boolean isHeads = entity.getRandom().nextBoolean();
        CompoundTag tag = instance.getOrCreateTag();
        Level level = entity.level();

        if(isHeads) {
            entity.sendSystemMessage(Component.literal("You have landed heads.").withStyle(style -> style.withColor(0x00CED1).withBold(true)));
            // Heads adds 10 only while the counter is below 100, so it can reach at most 109 (99 +
            // 10).
            if (tag.getInt("FortuneMatter") < 100) {
                tag.putInt("FortuneMatter", tag.getInt("FortuneMatter") + 10);
                if (entity instanceof Player player)
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
            // inflate grows the bounding box by the radius on every side, so a mastered instance
            // searches 20 blocks out instead of 15.
            float radius = instance.isMastered(entity) ? 20 : 15;
            List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate((radius)), livingEntity -> !livingEntity.is(entity) && livingEntity.isAlive());
            if(list.isEmpty()) return;
            // The single cost is multiplied by the target count, so three targets need three times
            // the cost. If the check fails, nobody is hurt and no cooldown is set.
            if (LegacySkillHelper.outOfMagicule(entity, (LegacySkillHelper.magiculeCost(this, entity, instance)) * list.size())) return;
            list.forEach(livingEntity -> {
                TensuraDamageHelper.directSpiritualHurt(livingEntity, entity, 500);
                // One mastery point per target hit, on top of the one onPressed adds.
                addMasteryPoint(instance, entity);
            });
            SkillInstanceCompat.setCooldownForInstance(instance, (20 / 4));
        } else {
            entity.sendSystemMessage(Component.literal("You have landed tails.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
            if (tag.getInt("FortuneMatter") < 100) {
                // Tails takes 5 and clamps at 0, so 3 becomes -2 and then 0. As with heads,
                // nothing changes once the counter is 100 or more.
                tag.putInt("FortuneMatter", tag.getInt("FortuneMatter") -5);
                if (tag.getInt("FortuneMatter") < 0) tag.putInt("FortuneMatter", 0);
                if (entity instanceof Player player)
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
            }
            // Tails always deals 250 spiritual damage to the user, with the user as its source.
            TensuraDamageHelper.directSpiritualHurt(entity, entity, 250);
            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 2);
        }
    }

    private void FortuneBeam(ManasSkillInstance instance, LivingEntity entity) {
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Holding only does work in active mode 0. Returning false ends the hold in every other
        // mode.
        if(SkillInstanceCompat.getActiveMode(null, instance) == 0) { //fortune gather mode
            CompoundTag tag = instance.getOrCreateTag();
            // Fires at held ticks 100, 200 and so on; the heldTicks > 0 test skips tick 0, which
            // also passes the modulo.
            if(heldTicks % 100 == 0 && heldTicks > 0) {
                addMasteryPoint(instance, entity);
                // Holding adds 1 per step and stops once the counter reaches 100.
                if(tag.getInt("FortuneMatter") < 100){
                    tag.putInt("FortuneMatter", tag.getInt("FortuneMatter") + 1);
                    if (entity instanceof Player player)
                        player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
            }
            return true;
        }
        return false;
    }
}
