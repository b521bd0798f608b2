/*
 * Implements a two-mode ultimate skill built around the ARROGANCE effect. In mode 1 (breeder),
 * breederReactor feeds magicule to a player and may stack ARROGANCE; it runs each tick while the
 * skill is toggled, which needs mastery, or every 100 ticks while held. In mode 2 (stampede),
 * holding applies a long, stronger ARROGANCE and puts the skill on cooldown. While the skill is
 * slotted and the holder is under ARROGANCE, the holder's physical hits wear down the target's
 * armor and shields, and the skill grants immunity to magicule poison.
 */
package com.github.ixrotro.trnightmare.main.arroganz;

import com.github.ixrotro.trnightmare.registry.main.NightmareMobEffects;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.unique.WrathSkill;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.google.common.collect.ImmutableList;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public class OptimiziedSatanaelSkill extends Skill {
    /**
     * One shared immutable list is returned by getImmuneEffects for every holder.
     */
    public static final ImmutableList<MobEffect> POISONING = ImmutableList.of((MobEffect)TensuraMobEffects.MAGICULE_POISON.get());

    public OptimiziedSatanaelSkill() {
        super(SkillType.ULTIMATE);
    }
    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/optsat.png");
    }

    @Override
    public double getObtainingEpCost(){
        return 1000000;
    }

    @Override
    public int getMaxMastery() {
        return 3000;
    }

    @Override
    public boolean canBeSlotted(ManasSkillInstance instance) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Only mastered users can toggle, and toggling turns on the per-tick breeder in onTick.
        return instance.isMastered(living);
    }

    @Override
    public int modes() {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        // Flips between 1 and 2 whatever reverse is; any mode other than 1 goes to 1.
        return instance.getMode() == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode){
            case 1 -> Component.m_237115_("trnightmare.skill.mode.optimizied_satanael.breeder");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.optimizied_satanael.stampede");
            default -> Component.m_237119_();
        };
    }

    @Override
    public double magiculeCost(LivingEntity livingEntity, ManasSkillInstance manasSkillInstance) {
        // Cost per use by mode: 50 for breeder, 100000 for stampede, and nothing for unknown
        // modes.
        return switch (manasSkillInstance.getMode()){
            case 1 -> 50;
            case 2 -> 100000;
            default -> 0;
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-players get nothing. For players the reactor runs on every toggled tick, not on the
        // 100-tick schedule used in onHeld.
        if(!(entity instanceof Player player)) return;
        breederReactor(player);
        TensuraNetwork.INSTANCE.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0, 1.0, 0.0, true)
        );
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicking) {
        switch(instance.getMode()){
            case 1 -> {
                // A mastered, toggled skill already runs the reactor each tick, so holding in mode
                // 1 then returns false.
                if(instance.isToggled() && instance.isMastered(entity)) return false;
                if (entity instanceof Player player) {
                    // heldTicking > 0 skips tick 0, so pulses come at 100, 200, 300 and so on,
                    // each also adding a mastery point.
                    if(heldTicking % 100 == 0 && heldTicking > 0){
                        breederReactor(player);
                        addMasteryPoint(instance, player);
                    }
                    // The boost visual is resent every 10 ticks, tick 0 included, while the sound
                    // below plays on every call.
                    if (heldTicking % 10 == 0) {
                        TensuraNetwork.INSTANCE.send(
                                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                                new RequestFxSpawningPacket(new ResourceLocation("tensura:wrath_boost"), entity.m_19879_(), 0.0, 1.0, 0.0, true)
                        );
                    }
                    player.m_6330_(SoundEvents.f_215771_, SoundSource.PLAYERS, 2.0F, 1.0F);
                    return true;
                }
            }
            case 2 -> {
                if(entity instanceof Player player) {
                    // Stampede is refused with a red message while the skill is toggled.
                    if (instance.isToggled()) {
                        player.m_5661_(Component.m_237115_("tensura.skill.mode.need_toggle_off").m_130940_(ChatFormatting.RED),
                                true);
                        return false;
                    }
                    // Magicule is checked only on ticks divisible by 20; ticks in between go ahead
                    // unchecked.
                    if(heldTicking % 20 == 0) if (SkillHelper.outOfMagicule(entity, instance)) return false;
                    Level level = player.m_9236_();
                    level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215777_, SoundSource.PLAYERS, 10, 1.0F);
                    int amplifier = 9;
                    MobEffectInstance currentEffect = player.m_21124_(NightmareMobEffects.ARROGANCE.get());
                    // Stacks 10 levels on any current ARROGANCE with no cap: with none the
                    // amplifier is 9, and 9 becomes 19.
                    if(currentEffect != null) amplifier = currentEffect.m_19564_() + 10;
                    // 12000 ticks is ten minutes, against 1200 in breederReactor.
                    SkillHelper.addEffectWithSource(player, player, NightmareMobEffects.ARROGANCE.get(), 12000, amplifier, false, false, false, true);
                    // Mastery halves the cooldown from 1200 to 600.
                    instance.setCoolDown(instance.isMastered(player) ? 600 : 1200);
                    return true;
                } else return false;
            }
        }
        return false;
    }

    private void breederReactor(Player player){
        // The whole reactor, sync included, is skipped while Wrath is held.
        if (!((WrathSkill) UniqueSkills.WRATH.get()).isHeld((LivingEntity) player)) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.m_21133_((Attribute) TensuraAttributeRegistry.MAX_MAGICULE.get());
                // For example, a max MP of 1000 adds 150 per call with no clamp, so repeated calls
                // push MP past the maximum.
                double mpGain = maxMP * 0.15;
                cap.setMagicule(cap.getMagicule() + mpGain);
                // Above max MP the chance is 1.2, and since the roll is a random double under 1.0,
                // ARROGANCE is then always applied; otherwise the chance is 50%.
                double rampageChance = (cap.getMagicule() > maxMP) ? 1.2 : 0.5;
                if (player.m_217043_().m_188500_() < rampageChance) {
                    int level = 3;
                    MobEffectInstance currentEffect = player.m_21124_(NightmareMobEffects.ARROGANCE.get());
                    // The amplifier is 3 with no current effect, else the current amplifier plus 5
                    // capped at 39: 30 becomes 35, and 36 becomes 39.
                    if(currentEffect != null) level = Math.min(currentEffect.m_19564_() + 5, 39);
                    SkillHelper.addEffectWithSource(player, player, NightmareMobEffects.ARROGANCE.get(), (int) 1200, level, false, false, false, true);
                }
            });

            // Runs after the capability lambda has changed magicule, so the synced state includes
            // the gain.
            TensuraPlayerCapability.sync(player);
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent e){
        if(!isInSlot(attacker) || !attacker.m_21023_(NightmareMobEffects.ARROGANCE.get())) return;
        if(!isDamagePhysical(e.getSource(), attacker)) return;

        LivingEntity target = e.getEntity();

        // The int cast applies to the max before doubling: 10 damage gives 2.5, cast to 2, then 4.
        // Any damage below 8 gives 1, then 2.
        int durabilityBreak = (int) Math.max(1f, e.getAmount() / 4) * 2;

        // Mastery doubles the amount, so 10 damage breaks 8 points.
        if(instance.isMastered(attacker)) durabilityBreak *= 2;

        for(EquipmentSlot slot : EquipmentSlot.values()) {
            // Armor slots are always hit; hand slots only when they hold something that can
            // shield-block.
            if (slot.m_20743_() != EquipmentSlot.Type.HAND || target.m_6844_(slot).canPerformAction(ToolActions.SHIELD_BLOCK)) {
                ItemStack stack = target.m_6844_(slot);
                // Items whose EP tag is 1000000 or more are spared; a missing EP key reads as 0.
                if (stack.m_41619_() || stack.m_41784_().m_128459_("EP") < 1000000) {
                    EquipmentSlot finalSlot = slot;
                    // The break callback gets this slot for the break broadcast.
                    stack.m_41622_(durabilityBreak, target, (LivingEntity living) -> living.m_21166_(finalSlot));
                }
            }
        }
    }

    private boolean isDamagePhysical(DamageSource damageSource, LivingEntity attacker) {
        // Compares the source's m_7639_ entity, whereas OptimiziedAntiSkill compares m_7640_.
        return damageSource.m_7639_() == attacker && DamageSourceHelper.isPhysicalAttack(damageSource);
    }

    public void onRespawn(ManasSkillInstance instance, PlayerEvent.PlayerRespawnEvent event) {
        // After respawn the skill is untoggled, so the per-tick reactor stops until it is toggled
        // again.
        if (instance.isToggled()) instance.setToggled(false);
    }

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // The same shared list is returned for every instance and entity.
        return POISONING;
    }
}
