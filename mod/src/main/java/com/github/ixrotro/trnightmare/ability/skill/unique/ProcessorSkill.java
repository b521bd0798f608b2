/*
 * Unique skill that raises chant speed and, once mastered, dodge invulnerability through attribute
 * modifiers scaled by an allocated thread count and an overclock multiplier. Mode 0 presses store
 * the thread count in the instance tag, while mode 1 presses apply the OVERCLOCK effect according
 * to the toggled heat resistance. onToggleOn reads both when it builds the modifiers, and
 * onToggleOff removes them by the shared PROC_ACCEL id. onTick drains the Burnout tag value into
 * both modes' cooldowns, and canBeToggled refuses while any Burnout remains.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public class ProcessorSkill extends Skill {
    /**
     * Holds the config section fetched on first use; getCfg never fetches again once it is set.
     */
    private static NightmareUniqueSkillConfig.Processor cfg;

    private static NightmareUniqueSkillConfig.Processor getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Processor;
        }
        return cfg;
    }

    public ProcessorSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * One id shared by the chant speed and dodge invulnerability modifiers, so onToggleOn can
     * detect an existing chant modifier and onToggleOff can remove both.
     */
    protected static final ResourceLocation PROC_ACCEL =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "processor_acceleration");

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return getCfg().mpAcquirement;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/unique/processor.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Toggling needs non-negative mastery and no Burnout left.
        return instance.getMastery() >= 0 && instance.getOrCreateTag().getDouble("Burnout") <= 0;
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        return 2;
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        return switch (mode) {
            case 0 -> "processor.allocate";
            case 1 -> "processor.overclock";
            default -> super.getModeId(skill, mode);
        };
    }

    @Override
    public int nextMode(LivingEntity livingEntity, ManasSkillInstance skill, int prevMode, boolean reverse) {
        // Unmastered instances stay in allocate mode; mastered ones alternate between 0 and 1
        // whatever the direction.
        if (!skill.isMastered(livingEntity)) return 0;
        return prevMode == 1 ? 0 : 1;
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance skill, int mode) {
        return switch (mode) {
            case 0 -> getCfg().magiculeCostAllocate;
            case 1 -> getCfg().magiculeCostClock;
            default -> 50.0;
        };
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // While Burnout is positive, each tick copies its rounded value into both modes' cooldowns
        // and then lowers it by 5, clamping at 0. A Burnout of 12 sets cooldowns of 12, 7 and 2 on
        // three ticks and then ends at 0.
        if(instance.getOrCreateTag().getDouble("Burnout") > 0){
            instance.setCoolDown(Math.round((float) instance.getOrCreateTag().getDouble("Burnout")),0);
            instance.setCoolDown(Math.round((float) instance.getOrCreateTag().getDouble("Burnout")),1);
            if(instance.getOrCreateTag().getDouble("Burnout") >= 5){
                instance.getOrCreateTag().putDouble("Burnout", (instance.getOrCreateTag().getDouble("Burnout") - 5));
                instance.markDirty();
            }
            else{
                instance.getOrCreateTag().putDouble("Burnout", 0);
                instance.markDirty();
            }
        }
        // Memorized is forced back to none on every tick, so any other value lasts no longer than
        // one tick.
        if (!"none".equals(instance.getOrCreateTag().getString("Memorized"))) {
            instance.getOrCreateTag().putString("Memorized", "none");
            instance.markDirty();
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        return instance.getMastery() >= 0;
    }

    /**
     * The multiplier applies only while OVERCLOCK is active. Heat nullification yields truePerc,
     * heat resistance yields truePerc only after a boost overclock, and any other case gives 1.0.
     * With clockBuffPerc 30, basePerc is 1.3 and truePerc is (100 + 50) / 100 = 1.5.
     */
    private static double percMultiplier(LivingEntity entity, ManasSkillInstance instance) {
        double basePerc = (100 + getCfg().clockBuffPerc) / 100.0;
        double truePerc = (100 + getCfg().clockBuffPerc * 5 / 3) / 100.0;
        if (entity.hasEffect(NightmareMobEffects.OVERCLOCK)) {
            if (SkillUtils.isSkillToggled(entity, ResistanceSkills.HEAT_NULLIFICATION.get())) return truePerc;
            if (SkillUtils.isSkillToggled(entity, ResistanceSkills.HEAT_RESISTANCE.get())) {
                return instance.getOrCreateTag().getBoolean("BoostClock") ? truePerc : basePerc;
            }
        }
        return 1.0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Unmastered instances use one thread; mastered ones use the stored Allocated count,
        // floored at 1 so a zero or absent count still gives a buff.
        int norrow = instance.isMastered(entity) ? instance.getOrCreateTag().getInt("Allocated") : 1;
        int threadsAllocated = Math.max(norrow, 1);

        AttributeInstance chantSpeed = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        // The chant modifier is added only when none with this id exists, and its value is fixed
        // here, so thread or overclock changes apply only after toggling off and on. With castBuff
        // 0.1, 4 threads and multiplier 1.3, it adds 0.52.
        if (chantSpeed != null && !chantSpeed.hasModifier(PROC_ACCEL)) {
            chantSpeed.addOrReplacePermanentModifier(new AttributeModifier(PROC_ACCEL,
                    getCfg().castBuff * threadsAllocated * percMultiplier(entity, instance),
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // The invulnerability buff is mastery-only and replaces an existing modifier with the same
        // id instead of skipping it.
        if (instance.isMastered(entity)) {
            AttributeInstance invulnerability = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
            if (invulnerability != null) {
                invulnerability.addOrReplacePermanentModifier(new AttributeModifier(PROC_ACCEL,
                        (double) getCfg().iFrameBuff * threadsAllocated * percMultiplier(entity, instance),
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance chantSpeed = entity.getAttribute(TensuraAttributes.CHANT_SPEED);
        if (chantSpeed != null) chantSpeed.removeModifier(PROC_ACCEL);
        AttributeInstance invulnerability = entity.getAttribute(TensuraAttributes.DODGE_INVULNERABILITY);
        if (invulnerability != null) invulnerability.removeModifier(PROC_ACCEL);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // An entity without enough energy for the mode stops here, before any mastery, tag or
        // cooldown change.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) return;
        if (mode == 0) {
            // A plain press sets Allocated to the mastered or default count, judged after the
            // mastery point is added, while a sneaking press resets it to 1. Both paths start the
            // mode 0 cooldown, and the new count only matters at the next toggle on.
            if (!entity.isShiftKeyDown()) {
                instance.addMasteryPoint(entity);
                instance.getOrCreateTag().putInt("Allocated",
                    instance.isMastered(entity) ? getCfg().masteryThreads : getCfg().defaultThreads);
                instance.markDirty();
                instance.setCoolDown(getCfg().allocateCooldown,0);
                if(entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.processor.threads_allocated"), false);
            } else{
                instance.addMasteryPoint(entity);
                instance.getOrCreateTag().putInt("Allocated", 1);
                instance.markDirty();
                instance.setCoolDown(getCfg().allocateCooldown,0);
                if(entity instanceof Player player)
                player.displayClientMessage(Component.translatable("trnightmare.processor.threads_deallocated"), false);
            }
        }
        else if(mode == 1) {

            // Heat nullification is checked first and wins over heat resistance, granting
            // clockBuffTime × 30 ticks of OVERCLOCK without touching BoostClock. If neither
            // resistance is toggled, nothing happens and no cooldown is set.
            if (SkillUtils.isSkillToggled(entity, ResistanceSkills.HEAT_NULLIFICATION.get())) {
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.OVERCLOCK, getCfg().clockBuffTime * 30));
                instance.setCoolDown(getCfg().clockCooldown, 1);
            } else if (SkillUtils.isSkillToggled(entity, ResistanceSkills.HEAT_RESISTANCE.get())){
                // Sneaking picks the boost overclock: BoostClock is set, it lasts a shorter
                // clockBuffTime × 20 ticks, and percMultiplier uses truePerc. Otherwise TimeClock
                // is set for clockBuffTime × 30 ticks, and percMultiplier uses basePerc.
                if(entity.isShiftKeyDown()) {
                    instance.getOrCreateTag().putBoolean("BoostClock", true);
                    instance.getOrCreateTag().putBoolean("TimeClock", false);
                    instance.markDirty();
                    entity.addEffect(new MobEffectInstance(NightmareMobEffects.OVERCLOCK, getCfg().clockBuffTime * 20));
                    instance.setCoolDown(getCfg().clockCooldown, 1);
                }
                else {
                    instance.getOrCreateTag().putBoolean("BoostClock", false);
                    instance.getOrCreateTag().putBoolean("TimeClock", true);
                    instance.markDirty();
                    entity.addEffect(new MobEffectInstance(NightmareMobEffects.OVERCLOCK,  getCfg().clockBuffTime * 30));
                    instance.setCoolDown(getCfg().clockCooldown, 1);
                }
            }
        }
    }
}
