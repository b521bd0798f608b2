/*
 * Defines an ultimate skill that, while it is in its holder's slot and toggled on, keeps
 * refreshing a regeneration effect on the holder each tick and strips effects from nearby
 * non-majin entities. It has two modes that cycle 1 → 2 → 1, and each mode has its own display
 * name and magicule cost. Pressing the skill in either mode only sends a coming-soon message.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.main.UltimateSkills;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public class Bruriah extends Skill {

    public Bruriah() {
        super(SkillType.ULTIMATE);
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking requires both conditions: the registered skill instance must report it is
        // slotted on this entity, and the instance must be toggled on; canBeToggled always allows
        // toggling.
        return ((Bruriah) UltimateSkills.BRURIAH.get()).isInSlot(entity) && instance.isToggled();
    }

    private final int numModes = 2;

    public int modes() {return 2;}

    /**
     * Modes 1 and 2 map to translation keys; any other mode value yields an empty component.
     */
    public Component getModeName(int curMode) {
        MutableComponent name;
        switch (curMode) {
            case 1: name = Component.m_237115_("trnightmare.skill.mode.bruriah.divine_pure"); break;
            case 2: name = Component.m_237115_("trnightmare.skill.mode.bruriah.divine_body"); break;
            default: name = Component.m_237119_();
        }
        return name;
    }
    /**
     * Mode 1 costs 25000, mode 2 costs 100000, and any other mode value costs nothing.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (instance.getMode()) {
            case 1: cost = 25000.0; break;
            case 2: cost = 100000.0; break;
            default: cost = 0.0;
        }
        return cost;
    }

    /**
     * Cycling wraps at both ends: forward from mode 2 returns 1, and reverse from mode 1 returns
     * 2.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 2 : instance.getMode() - 1;
        }
        return instance.getMode() == 2 ? 1 : instance.getMode() + 1;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        // The effect is re-added every tick with duration 120 and amplifier 0, so it stays active
        // while ticking continues and runs out within 120 ticks after ticking stops.
        living.m_7292_(new MobEffectInstance((MobEffect) NightmareMobEffects.DIVINEREGEN.get(), 120, 0, false, false,  false));

        // Strip harmful effects from every non-majin entity within 10 blocks
        List<LivingEntity> entities = living.m_9236_().m_6443_
                (LivingEntity.class,  living.m_20191_().m_82400_((double) 10.0F), (e) -> e != living);
        // The search box is the holder's bounds grown by 10 on every side, and the filter leaves
        // out the holder.
        for (LivingEntity entity : entities) {
            boolean MajinStatus = TensuraEPCapability.isMajin(entity);
            if (!MajinStatus) {
                // The matching effects are copied into a list first, so removing them does not
                // change the collection that is being streamed.
                for (MobEffectInstance effect : entity.m_21220_().stream()
                        .filter((e) -> !e.m_19544_().m_19486_()).toList()){
                    entity.m_21195_(effect.m_19544_());
                }
            }
        }
    }

    /**
     * Mode values other than 1 or 2 do nothing.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.getMode() == 1) {
            SkillHelper.comingSoonMessage(entity, "Divine Purify");
        } else if (instance.getMode() == 2) {
            SkillHelper.comingSoonMessage(entity, "Divine Body");
        }
    }

}
