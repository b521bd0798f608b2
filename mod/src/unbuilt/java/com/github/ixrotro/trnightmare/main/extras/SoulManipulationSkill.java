/*
 * Defines an extra skill with two modes that nextMode flips between. Mode 2 puts an amplifier-0
 * SOUL_DRAIN on each entity the user hurts while the skill is in a slot. Mode 1, while held,
 * strikes entities within 10 that pass a kill test. Whenever the skill is toggled and magicule
 * remains, spiritual damage dealt by the user is multiplied in either mode. Unlocking ignores EP:
 * the requirement check itself removes 50 SOUL_ESSENCE from the player's f_35974_ list.
 */
package com.github.ixrotro.trnightmare.main.extras;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobDrops;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class SoulManipulationSkill extends Skill {

    public SoulManipulationSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public double getObtainingEpCost() {
        return 2500;
    }

    public double learningCost() {
        return 750;
    }

    /**
     * curEP is never read and only a ServerPlayer can qualify. A true result means 50 items were
     * already removed, so every successful call takes another 50.
     */
    public boolean meetEPRequirement(Player entity, double curEP) {
        if (entity instanceof ServerPlayer player) {
                Item soulEssence = (Item) NightmareMobDrops.SOUL_ESSENCE.get();
                int requiredAmount = 50;
                int count = 0;
                // Count the number of items in the inventory
                for (ItemStack stack : player.m_150109_().f_35974_) {
                    if (stack.m_41720_() == soulEssence) {
                        count += stack.m_41613_();
                        if (count >= requiredAmount) {
                            // Stop counting once we've reached or exceeded the required amount
                            break;
                        }
                    }
                }
                if (count >= requiredAmount) {
                    // Deduct the items from the inventory
                    int remainingToRemove = requiredAmount;
                    // Removal walks the stacks in the same order and takes what is still owed;
                    // with stacks of 30 and 40, the first is emptied and 20 come from the second.
                    for (ItemStack stack : player.m_150109_().f_35974_) {
                        if (stack.m_41720_() == soulEssence) {
                            // Math.min keeps a stack from being shrunk by more than its own count.
                            int amountToRemove = Math.min(stack.m_41613_(), remainingToRemove);
                            stack.m_41774_(amountToRemove);
                            remainingToRemove -= amountToRemove;
                            if (remainingToRemove <= 0) {
                                // Stop when we've removed the required amount
                                break;
                            }
                        }
                    }
                    return true;
                }
                return false;
            } else {
                return false;
            }
    }

    public int modes() {
        return 2;
    }

    public int nextMode(LivingEntity entity, TensuraSkillInstance skill, boolean stop) {
        // Mode 1 goes to 2, and any other value, including an unexpected one, goes to 1.
        return skill.getMode() == 1 ? 2 : 1;
    }

    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.soulmanipulation.steal");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.soulmanipulation.consume");
            // An unknown mode gives an empty component instead of a translation key.
            default -> Component.m_237119_();
        };
    }

    @Override
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        return 100.0;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        Level level = entity.m_9236_();
        // Everything here needs the toggle on, the level's f_46443_ flag false and
        // SkillHelper.outOfMagicule returning false.
        if (instance.isToggled() && !level.f_46443_ && !SkillHelper.outOfMagicule(entity, instance)) {
            if(instance.getMode() == 2 && this.isInSlot(entity)){
                LivingEntity target = event.getEntity();
                // Lasts 100 ticks at amplifier 0, with the user as the effect's source; it is
                // applied only in mode 2 while isInSlot holds.
                MobEffectInstance drained = new MobEffectInstance((MobEffect) TensuraMobEffects.SOUL_DRAIN.get(), 100, 0, false, false);
                target.m_147207_(drained, entity);
            }
            // This is not tied to the mode check, so both modes boost spiritual damage: 10 becomes
            // 15, or 25 once mastered, with a mastery point for each boosted hit.
            if (DamageSourceHelper.isSpiritual(event.getSource())) {
                float modifier = instance.isMastered(entity) ? 2.5F : 1.5F;
                event.setAmount(event.getAmount() * modifier);
                this.addMasteryPoint(instance, entity);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld) {
        // In mode 2 holding does nothing and reports false.
        if (instance.getMode() != 1) return false;
        // Because of short-circuiting, outOfMagicule is only evaluated on ticks divisible by 20;
        // on such a tick with no magicule the hold ends with false.
        if (ticksHeld % 20 != 0 || !SkillHelper.outOfMagicule(entity, instance)) {
            // Gives one mastery point per 60 held ticks; tick 0 is excluded even though it is
            // divisible by 60.
            if (ticksHeld % 60 == 0 && ticksHeld > 0) addMasteryPoint(instance, entity);
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1f, 1f);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticles.SOUL.get(), 1.0);
            // The search box is grown by 10 on every side and keeps entities other than the user
            // that pass the m_7307_, m_6084_ and m_5833_ checks.
            List<LivingEntity> targets = entity.m_9236_().m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(10.0), e -> e != entity && !e.m_7307_(entity) && e.m_6084_() && !e.m_5833_());
            // The user's EP is read once and reused in every target's kill test.
            double ownerEP = TensuraEPCapability.getEP(entity);
            for (LivingEntity target : targets) {
                // Players whose m_7500_ is true are skipped entirely.
                if (target instanceof Player player && player.m_7500_()) continue;
                MobEffectInstance fear = target.m_21124_((MobEffect) TensuraMobEffects.FEAR.get());
                // Any one test is enough: m_21223_ below a tenth of m_21233_, EP below a tenth of
                // the user's (with 100000 EP, under 10000), or a FEAR effect whose m_19564_ is at
                // least 4.
                boolean killable = target.m_21223_() < target.m_21233_() * 0.1 || TensuraEPCapability.getEP(target) < ownerEP * 0.1 || (fear != null && fear.m_19564_() >= 4);
                if (!killable) continue;
                // Ten times m_21233_, so 20 becomes 200; struck targets are not counted, and
                // nothing is restored to the user.
                float dmg = target.m_21233_() * 10;
                target.m_6469_(sourceWithMP(TensuraDamageSources.soulConsume(entity), entity, instance), dmg);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.SOUL.get(), 1.0);
            }
            // True is returned even when no target was found or struck.
            return true;
        }
        return false;
    }
}
