/*
 * Implements an ultimate skill with three cyclable modes built around chance and a FortuneMatter
 * counter kept in the skill instance's tag. Holding in mode 0 slowly gathers FortuneMatter.
 * Pressing dispatches on the instance's stored active mode: a 1-to-100 roll whose outcomes range
 * from death to a long buff, or a coin flip that either damages nearby entities or hurts the user.
 * Rolling 100 sets a FullForce100 flag and timer in the same tag, and canTick and onTick count
 * that timer down each tick until the flag clears.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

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

    public Tyche() { super(SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/tyche.png");
    }


    /**
     * Returned by getModes and so also the wrap-around range in nextMode, which makes cycling
     * visit 0, 1 and 2.
     */
    private final int numModes = 3;

    @Override
    public int getModes(ManasSkillInstance mainSkill) {
        return numModes;
    }

    @Override
    public Component getModeName(ManasSkillInstance mainSkill, int curMode) {
        MutableComponent modeName;
        // Any mode outside 0 to 2 gets an empty name rather than a translation key.
        switch(curMode){
            case 0:
                modeName = Component.translatable("trnightmare.skill.tyche.fortune_gather");
                break;
            case 1:
                modeName = Component.translatable("trnightmare.skill.tyche.100_results");
                break;
            case 2:
                modeName = Component.translatable("trnightmare.skill.tyche.coin_flip");
                break;
            default:
                modeName = Component.empty();
        }
        return modeName;
    }

    /**
     * Any unlisted mode costs 0.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance mainSkill, int mode) {
        return switch (mode) {
            case 0 -> 500;
            case 1 -> 2000;
            case 2 -> 5000;
            case 3 -> 34;
            default -> 0;
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Stops before any mode runs when the helper reports that the entity lacks magicules for
        // this instance.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        CompoundTag mainSkillTag = instance.getOrCreateTag();

        // Dispatches on the mode stored through SkillInstanceCompat, not on the mode parameter.
        // The roll, coin and beam branches each add one mastery point after their action. Mode 0
        // only reports the count here, because gathering happens in onHeld.
        switch (SkillInstanceCompat.getActiveMode(null, instance)){
            case 0 -> {
                // A crouching press shows the current FortuneMatter on the action bar.
                if(entity.isCrouching()){
                    Player player = (Player) entity;
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", mainSkillTag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
            }
            case 1 -> {
                oneHundredResults(instance, entity);
                addMasteryPoint(instance, entity);
            }
            case 2 -> {
                coinFlips(instance, entity);
                addMasteryPoint(instance, entity);
            }
            case 3 -> {
                FortuneBeam(instance, entity);
                addMasteryPoint(instance, entity);
            }
        }

    }

    /**
     * Rolls a number from 1 to 100 and applies a fixed outcome for 1 to 5 and for 100; every other
     * roll, such as 42, only gets the cooldown of 60 set at the end.
     */
    private void oneHundredResults(ManasSkillInstance mainSkill, LivingEntity entity) {
        Random random = new Random();
        // nextInt(100) yields 0 to 99, so adding 1 gives 1 to 100 with equal odds.
        int result = random.nextInt(100) + 1;
        switch(result){
            case 1:
                entity.sendSystemMessage(Component.literal("You rolled a 1. DIE.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                entity.kill();
                break;
            case 2:
                entity.sendSystemMessage(Component.literal("You rolled a 2. Uh Oh.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                entity.setHealth(1.0f);
                break;
            case 3:
                entity.sendSystemMessage(Component.literal("You rolled a 3. Burn for your sins.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                // Effect durations are in ticks, so 4800 is four minutes of game time at the
                // normal twenty ticks per second.
                LegacySkillHelper.addEffectWithSource(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),4800,1);
                break;
            case 4:
                entity.sendSystemMessage(Component.literal("You rolled a 4. Do you like to see?.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.DARKNESS,4800,1);
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.CONFUSION,4800,1);
                LegacySkillHelper.addEffectWithSource(entity, entity, MobEffects.BLINDNESS,4800,1);
                LegacySkillHelper.addEffectWithSource(entity, entity, TensuraMobEffects.getReference(TensuraMobEffects.INSANITY),4800,3);
                break;
            case 5:
                entity.sendSystemMessage(Component.literal("You rolled a 5. Do you like to move it move it?.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
                break;
            // A 100 grants both effects at amplifier 255 and starts the FullForce100 window in the
            // skill tag.
            case 100:
                entity.sendSystemMessage(Component.literal("You have rolled a 100. For the next 4 minutes and eleven seconds you are effectievly immortal.").withStyle(style -> style.withColor(0xFFD700).withBold(true)));
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, 5240, 255));
                entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN), 5240, 255));
                CompoundTag tag = mainSkill.getOrCreateTag();
                // The flag and timer are only set when no window is running, so a second 100
                // during an active window does not restart the 5040-tick countdown.
                if(!tag.getBoolean("FullForce100")){
                    tag.putBoolean("FullForce100", true);
                    tag.putInt("FullForce100Timer", 5040);
                }
                break;
        }
        SkillInstanceCompat.setCooldownForInstance(mainSkill, 60);
    }

    /**
     * Ticking is only requested while the FullForce100 flag is set, so onTick does no work outside
     * that window.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getBoolean("FullForce100");
    }

    @Override
    public void onTick(ManasSkillInstance mainSkill, LivingEntity entity) {
        CompoundTag tag = mainSkill.getOrCreateTag();
        if(tag.getBoolean("FullForce100")) {
            int timer = tag.getInt("FullForce100Timer");

            // The timer drops by one per tick and the flag clears on the tick after it reaches
            // zero, so a fresh 5040 timer keeps the flag set for 5041 ticks.
            if (timer > 0) {
                tag.putInt("FullForce100Timer", timer - 1);
            } else {
                tag.putBoolean("FullForce100", false);
            }
        }
    }

    /**
     * Flips a coin with the entity's own random source. Heads raises FortuneMatter and hits every
     * other living entity nearby with spiritual damage. Tails lowers FortuneMatter and hurts the
     * user.
     */
    private void coinFlips(ManasSkillInstance mainSkill, LivingEntity entity) {
        boolean result = entity.getRandom().nextBoolean();
        CompoundTag tag = mainSkill.getOrCreateTag();
        Level world = entity.level();
        if(result){
            entity.sendSystemMessage(Component.literal("You have landed heads.").withStyle(style -> style.withColor(0x00CED1).withBold(true)));
            // Heads adds 10 only while the count is below 100, so it can end above 100: from 95 a
            // head gives 105, and later heads add nothing.
            if(tag.getInt("FortuneMatter") < 100){
                tag.putInt("FortuneMatter", tag.getInt("FortuneMatter") + 10);
                if(entity instanceof Player player){
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
            }
            // The search box is the user's bounding box grown by 15 blocks on every side, or by 20
            // once the skill is mastered.
            float radius = 15;
            if(mainSkill.isMastered(entity)){
                radius = 20;
            }
            List<LivingEntity> targets = world.getEntitiesOfClass(LivingEntity.class,entity.getBoundingBox().inflate(radius),
                    livingEntity -> !livingEntity.is(entity) && livingEntity.isAlive());

            // With no targets the method returns before the magicule check and without setting the
            // cooldown of 5.
            if (targets.isEmpty()) {
                return;
            }
            // The cost scales with the crowd: the skill's magicule cost times the number of
            // targets, so three targets need three times the single cost. If that check fails,
            // nobody is hit.
            if(LegacySkillHelper.outOfMagicule(entity,LegacySkillHelper.magiculeCost(this, entity, mainSkill) * targets.size())) return;
            // Each target takes 500 spiritual damage and earns its own mastery point, on top of
            // the one onPressed adds.
            for (LivingEntity target: targets) {
                TensuraDamageHelper.directSpiritualHurt(target, entity, 500F);
                addMasteryPoint(mainSkill, entity);
            }
            SkillInstanceCompat.setCooldownForInstance(mainSkill, 5);
        }
        else{
            entity.sendSystemMessage(Component.literal("You have landed tails.").withStyle(style -> style.withColor(0xFF0000).withBold(true)));
            // Tails only subtracts while the count is below 100, so a count of 100 or more is left
            // alone. Otherwise the count drops by 5 and is clamped at 0, so 3 becomes 0 rather
            // than -2.
            if(tag.getInt("FortuneMatter") < 100){
                tag.putInt("FortuneMatter", tag.getInt("FortuneMatter") - 5);
                if(tag.getInt("FortuneMatter") < 0){
                    tag.putInt("FortuneMatter", 0);
                }
                if(entity instanceof Player player){
                    player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", tag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                }
            }

            // On tails the user always takes 250 spiritual damage from themselves, gains a mastery
            // point and gets a short cooldown of 2.
            TensuraDamageHelper.directSpiritualHurt(entity, entity, 250F);
            addMasteryPoint(mainSkill, entity);
            SkillInstanceCompat.setCooldownForInstance(mainSkill, 2);
        }
    }

    private void FortuneBeam(ManasSkillInstance mainSkill, LivingEntity entity) {

    }

    /**
     * Only mode 0 claims the hold. Other modes return false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int mainSkillHeldTicks, int mode) {
        // Checks the stored active mode rather than the mode parameter, matching onPressed.
        if (SkillInstanceCompat.getActiveMode(null, instance) == 0) {
            CompoundTag mainSkillTag = instance.getOrCreateTag();
            // Fires on held ticks 100, 200, 300 and so on; the second test excludes tick 0.
            if(mainSkillHeldTicks % 100 == 0 && mainSkillHeldTicks > 0){
                addMasteryPoint(instance, entity);
                // Holding adds one per interval and stops at 100, unlike heads, which can
                // overshoot.
                if(mainSkillTag.getInt("FortuneMatter") < 100){
                    mainSkillTag.putInt("FortuneMatter", mainSkillTag.getInt("FortuneMatter") + 1);
                    if(entity instanceof Player player){
                        player.displayClientMessage(Component.translatable("trnightmare.skill.tyche.matter_amount", mainSkillTag.getInt("FortuneMatter")).setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), true);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance mainSkill, int curMode, boolean reverse) {
        // floorMod keeps the result between 0 and getModes minus one, so reversing from 0 gives 2
        // and advancing from 2 gives 0.
        return Math.floorMod(curMode + (reverse ? -1 : 1), getModes(mainSkill));
    }
}
