/*
 * Gives a unique skill that costs 60000 EP to obtain and raises damage of five elemental kinds:
 * earth, fire, spatial, water and wind. Learning it blesses the player, adds base magicule scaled
 * by a game rule, and teaches the Sage extra skill. Turning it on or off passes
 * InfinitySkill.ACCELERATION to ThoughtAccelerationSkill. The damage multiplier comes from
 * NightmareSkillsConfig, chosen by whether the skill is in a slot, mastered or toggled.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.NightmareSkillsConfig;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class ElementalistSkill extends Skill {

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/elementalist.png");
    }

    public ElementalistSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getObtainingEpCost() {
        return 60000.0;
    }

    @Override
    public double learningCost() {
        return 1750.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * The same ACCELERATION key is given for both on and off, so turning the skill off can undo
     * what turning it on applied.
     */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity){
        ThoughtAccelerationSkill.onToggle(instance, entity, InfinitySkill.ACCELERATION, false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity living, UnlockSkillEvent event) {
        // Only a learned skill with non-negative mastery that is not temporary grants anything.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            Skill sage = (Skill) ExtraSkills.SAGE.get();
            if (living instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                    ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                    cap.setBlessed(true);
                });
                TensuraPlayerCapability.sync(player);
                // The added base magicule equals Sage's EP cost times the MP_SKILL_COST rule as a
                // percent, so a cost of 10000 with the rule at 50 adds 5000; a player for whom the
                // check above is true gets nothing.
                if (!player.m_7500_()) {
                    double cost = sage.getObtainingEpCost() *
                            player.f_19853_.m_46469_().m_46215_(TensuraGameRules.MP_SKILL_COST) / 100.0;
                    TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                        ITensuraPlayerCapability cap = (ITensuraPlayerCapability) capability;
                        cap.setBaseMagicule(cap.getBaseMagicule() + cost, player, false);
                        TensuraPlayerCapability.sync(player);
                    });
                }
            }

            // The acquire message is sent only when learnSkill returns true for a player.
            if (SkillUtils.learnSkill(living, sage) && living instanceof Player player) {
                player.m_5661_(
                        Component.m_237110_("tensura.skill.acquire", sage.getName()).m_6270_(Style.f_131099_.m_131140_(ChatFormatting.GOLD)),
                        false
                );
            }
        }
    }

    /**
     * Damage of other kinds is left unchanged and earns no mastery.
     */
    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        if (!DamageSourceHelper.isEarthDamage(e.getSource()) &&
                !DamageSourceHelper.isFireDamage(e.getSource()) &&
                !DamageSourceHelper.isSpatialDamage(e.getSource()) &&
                !DamageSourceHelper.isWaterDamage(e.getSource()) &&
                !DamageSourceHelper.isWindDamage(e.getSource())) {
            return;
        }
        // Mastery is gained before the config check, so it still grows when the config is absent.
        addMasteryPoint(instance, living);
        if (NightmareSkillsConfig.INSTANCE == null) return;
        double multiplier;
        // In a slot, the mastered or the base multiplier applies; outside a slot, the toggled
        // multiplier applies only while the skill is toggled on.
        if (isInSlot(living)) {
            multiplier = instance.isMastered(living)
                    ? NightmareSkillsConfig.INSTANCE.ElementalistMasteredMulti.get()
                    : NightmareSkillsConfig.INSTANCE.ElementalistMulti.get();
        } else {
            if (!instance.isToggled()) return;
            multiplier = NightmareSkillsConfig.INSTANCE.ElementalistToggledMulti.get();
        }
        // Example: 10 damage with a multiplier of 1.5 becomes 15.
        e.setAmount((float)(e.getAmount() * multiplier));
    }
}
