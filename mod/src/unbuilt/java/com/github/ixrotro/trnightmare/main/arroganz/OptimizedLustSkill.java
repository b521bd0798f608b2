/*
 * Implements a held unique skill that, once two counters in the instance tag each reach 100, turns
 * a targeted entity's EP into MP and AP for the user. After a long enough hold it also tries to
 * kill a much weaker target outright. onHeld does all the work on each held tick and paces its
 * steps with heldTicks modulo 10, 20 and 200, plus a 100-tick threshold. The static helper
 * broadcasts the particle packet.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

public class OptimizedLustSkill extends Skill {

    private static final int COOLDOWN_TICKS = 6000;

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("arroganz", "textures/skill/optlust.png");
    }

    public OptimizedLustSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity user, int heldTicks) {
        CompoundTag tag = instance.getOrCreateTag();
        // Both tag values must reach 100 before anything else runs, including the magicule check.
        if (tag.m_128451_("DeathBlessing") < 100 || tag.m_128451_("EmbracingDrain") < 100) {
            return false;
        }

        // Magicules are checked only on multiples of 20 held ticks, so other ticks carry on
        // without a cost check.
        if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(user, instance)) {
            return false;
        }

        if (heldTicks % 10 == 0) {
            spawnDeathTouchParticles(user);
        }

        if (heldTicks % 200 == 0) {
            instance.addMasteryPoint(user);
        }

        LivingEntity target = SkillHelper.getTargetingEntity(user, 3, false);
        // With no target within 3, an allied target, or one for which m_6084_ is false, the hold
        // continues by returning true. Gains and the kill attempt are skipped, while the particles
        // and mastery above still happen.
        if (target == null || target.m_7307_(user) || !target.m_6084_()) return true;

        double userEP = TensuraEPCapability.getEP(user);
        double targetEP = TensuraEPCapability.getEP(target);
        double ownerEP = TensuraEPCapability.getEP(user);
        // userEP and ownerEP are read the same way, so difference is target EP over user EP.
        // Whenever the kill condition below holds and user EP is positive, the ratio is at most
        // 0.5, so the 25% branch applies: target 400 against user 1000 gives 100, split into 75 MP
        // and 25 AP.
        double difference = targetEP / ownerEP;
        double epGain = difference <= 0.75 ? targetEP * 0.25 : targetEP * 0.05;

        if (heldTicks % 20 == 0) {
            SkillHelper.gainMP(user, targetEP * 0.75, false);
            SkillHelper.gainAP(user, targetEP * 0.25, false);
        }

        // The kill attempt needs at least 100 held ticks and a target at half the user's EP or
        // less. The 6000-tick cooldown is set only when the damage call returns true.
        if (heldTicks >= 100 && targetEP <= userEP * 0.5) {
            if (target.m_6469_(TensuraDamageSources.deathBless(user), Float.MAX_VALUE)) {
                SkillHelper.gainMP(user, epGain * 0.75, false);
                SkillHelper.gainAP(user, epGain * 0.25, false);
                instance.setCoolDown(COOLDOWN_TICKS);
                return true;
            }
        }

        return true;
    }


    private static void spawnDeathTouchParticles(LivingEntity entity) {
        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new RequestFxSpawningPacket(new ResourceLocation("tensura:death_touch"),
                        entity.m_19879_(), 0, 1, 0, true));
    }


}
