/*
 * A unique skill with five modes that the player cycles through, where each key press runs the
 * handler for the mode that is currently active. The handlers heal and refill the user, toggle a
 * barrier, spread or cure infection on a target, or grant concealment. Most handlers set a
 * cooldown through SkillInstanceCompat and add a mastery point, and mastery then shortens
 * cooldowns or strengthens effects. The barrier's only state is one attribute modifier under a
 * fixed id, so the skill keeps no fields of its own per entity. Learning the skill also teaches
 * Spatial Manipulation.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.advancement.TensuraAdvancements;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.entity.monster.DirewolfEntity;
import io.github.manasmods.tensura.entity.monster.SissieEntity;
import io.github.manasmods.tensura.entity.multipart.EvilCentipedeBody;
import io.github.manasmods.tensura.entity.multipart.TempestSerpentBody;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.jetbrains.annotations.NotNull;

public class ElegySkill extends Skill{
	
	/**
	 * Fixed id of the barrier modifier. Guard looks it up, adds it and removes it by this id, so
	 * the barrier attribute holds at most one modifier from this skill.
	 */
	public static final ResourceLocation ELEGY_BARRIER = ResourceLocation.fromNamespaceAndPath("trnightmare","elegy_barrier");
	
	public ElegySkill() {
		super(SkillType.UNIQUE);
	}

	/**
	 * Always toggleable, because Passage and onSubordinateDeath both read the toggle state.
	 */
	@Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
		return true; 
	}
	
		public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
		// Only a non-temporary instance with mastery of zero or more grants the extra skill, and
		// the advancement goes only to server-side players.
		if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
		LegacySkillHelper.learnSkill(entity, ExtraSkills.SPATIAL_MANIPULATION.get());
		if (entity instanceof ServerPlayer player) {
				TensuraAdvancements.grant(player, TensuraAdvancements.Adventure.MASTER_SMITH);
			}
		}
	}
	
	/**
	 * The count must match the cases 0 to 4 handled in getModeName and onPressed.
	 */
	public int getModes(ManasSkillInstance instance) {
		return 5;
	}
	
	/**
	 * Wraps around at both ends using instance.getModes(). With 5 modes, going forward from 4
	 * gives 0, going in reverse from 0 gives 4, and going in reverse from 2 gives 1.
	 */
	public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse)
    {
		if (reverse)
            return mode == 0 ? (instance.getModes() - 1) : mode - 1;
		else
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
	}	
	
	public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modesName;
		switch (mode) {
        case 0 -> modesName = Component.translatable("trnightmare.skill.mode.elegy.mourn");
        case 1 -> modesName = Component.translatable("trnightmare.skill.mode.elegy.undo");
        case 2 -> modesName = Component.translatable("trnightmare.skill.mode.elegy.guard");
        case 3 -> modesName = Component.translatable("trnightmare.skill.mode.elegy.touch");
        case 4 -> modesName = Component.translatable("trnightmare.skill.mode.elegy.passage");
        // An unknown mode gets an empty name instead of null.
        default -> modesName = Component.empty();
        }
        return modesName;
    }
	
	@Override 
	public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
		Level level = entity.level();
		// The handler is chosen from the mode SkillInstanceCompat reports as active for the
		// instance. Any value outside 0 to 4 does nothing.
		switch (SkillInstanceCompat.getActiveMode(null, instance)) {
        case 0 -> Mourn(instance, entity);
        case 1 -> Undo(instance, entity);
        case 2 -> Guard(entity, instance);
        case 3 -> Touch(entity, instance, level);
        case 4 -> Passage(entity, instance);
        }
	}
	
	
	
	//Heals the user to full and recovier Magicule and Aura
	private void Mourn (ManasSkillInstance instance, LivingEntity entity) {
		// If outOfMagicule reports true, the press ends before any healing, cooldown or mastery.
		if (LegacySkillHelper.outOfMagicule(entity, instance)) return;
	        float maxHealth = entity.getMaxHealth();
	        entity.setHealth(maxHealth);
	        // Only players get magicule and aura refilled to their attribute maximums. Other
	        // entities are only healed. The sync runs after both values are set so the client sees
	        // the new values.
	        if (entity instanceof Player player) {
	            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
	                double maxMP = entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
	                double maxAP = entity.getAttributeValue(TensuraAttributes.MAX_AURA);
	                cap.setMagicule(maxMP);
	                cap.setAura(maxAP);
	                TensuraPlayerCapability.sync(player);
	            });
	        }
	        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
	                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.25F);
	        // A mastered instance gets a cooldown of 20, an unmastered one 50.
	        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 20 : 50);
	        instance.addMasteryPoint(entity);
	 }
	
	
	
	//Currently only tells players that this mode is disabled
	public void Undo (ManasSkillInstance instance, LivingEntity entity) {
		// A non-player caller gets no message and nothing else happens.
		if (entity instanceof Player player) {
			player.displayClientMessage(Component.translatable("trnightmare.mysticism.lingering_soul_disabled")
					.withStyle(ChatFormatting.RED), true);
			return;
		}
    }
	
	
	//Gives the user a barrier worth twice their max health; sneaking removes it
	private void Guard(LivingEntity entity, ManasSkillInstance instance) {
		AttributeInstance attr = entity.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
		// An entity without the barrier attribute is left untouched, with no cooldown and no
		// mastery.
		if(attr == null) return;
		// Removing the barrier by sneaking sets no cooldown and adds no mastery.
		if(entity.isShiftKeyDown()) {
			if (attr.getModifier(ELEGY_BARRIER) != null){
				attr.removeModifier(ELEGY_BARRIER);
				entity.playSound(SoundEvents.SHIELD_BREAK, 1F, 0.5F);
			}
		} else {
			// The barrier is only added when none exists, so repeated presses never stack it. For
			// max health 20, a flat 40 is added. The size is fixed when the barrier is cast and
			// does not follow later changes to max health.
			if (attr.getModifier(ELEGY_BARRIER) == null) {
                double barrierPoints = entity.getMaxHealth() * 2;
                // A permanent modifier stays until a sneaking press removes it.
                attr.addPermanentModifier(new AttributeModifier(ELEGY_BARRIER, barrierPoints, AttributeModifier.Operation.ADD_VALUE));
                entity.playSound(SoundEvents.SHIELD_BLOCK, 1F, 0.5F);
                SkillInstanceCompat.setCooldownForInstance(instance, 10);
                instance.addMasteryPoint(entity);
            }
		}
	}
	
	
	//Inflicts the Infection Effect, or cures it if the target is already infected
	private void Touch(LivingEntity entity, ManasSkillInstance instance, Level level) {
		LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 5.0, false);
		// The swing plays even when no target is found.
		entity.swing(InteractionHand.MAIN_HAND, true);

        // Mastery is added for any valid target, before the check on invulnerable players, so
        // touching one still counts.
        if (target != null && target != entity) {
            addMasteryPoint(instance, entity);
            // Touching an infected target cures it instead, and the cure path sets no cooldown.
            if (target.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION))) {
            	target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.CRIT, 1.0);
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ZOMBIE_VILLAGER_CURE,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
                } else {
                	// Invulnerable players such as creative players are neither infected nor
                	// marked, and no cooldown is set.
                	if (target instanceof Player player && player.getAbilities().invulnerable) {
                			return;
                }
                // A mastered skill sets a cooldown of 1, an unmastered one 3.
                SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 1 : 3);
                // Infection lasts 900 with amplifier 0. The helper is given the user so the effect
                // has a source, and markHurt then ties the hit to the user.
                LegacySkillHelper.checkThenAddEffectSource(target, entity, new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION), 900, 0));
                TensuraDamageHelper.markHurt(target, entity);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 1.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SMOKE, 2.0);
                level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ZOMBIE_INFECT, SoundSource.PLAYERS, 10F, 1F);
            }
        }
    }
	
	
	//Adds Presence Concealment Effect
	private void Passage(LivingEntity entity, ManasSkillInstance instance) {
		// The effect is applied when the user lacks concealment, or at any time while the skill is
		// toggled on, which refreshes an effect already present.
		if (!entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT))
				|| instance.isToggled()) {
			if (!LegacySkillHelper.outOfMagicule(entity, instance)) {
	            this.addMasteryPoint(instance, entity);
	            // A mastered instance gives duration 2400 and amplifier 8, an unmastered one 1200
	            // and 4. The flags make the effect not ambient, hide its particles and keep its
	            // icon shown.
	            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT), isMastered(instance, entity) ? 2400 : 1200, isMastered(instance, entity) ? 8 : 4, false, false, true));
	            entity.level().playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SPYGLASS_USE, SoundSource.PLAYERS, 0.5F, 0.5F);
	            
		}
	}
	}
	
	
	
	
	//Triggers when a subordinate dies nearby; nothing happens yet
	public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingDeathEvent e) {
		// Reacts only while toggled, and only to a dying Mob within 30 blocks of the owner that is
		// not a CloneEntity.
		if (!instance.isToggled()) return;
        LivingEntity originalEntity = e.getEntity();
        if (originalEntity instanceof Mob && owner.distanceTo(originalEntity) <= 30.0F && !(originalEntity instanceof CloneEntity)) {	
        	Level level = owner.level();
        	
           // Client-side levels stop here.
           if (!(level instanceof ServerLevel)) return;
    }
	     
	}
	
	//Empties the entity's inventory, held items and armor
	private void clearInventory(LivingEntity revivedEntity) {
        // Entity types with their own inventory field are emptied first. After that, any
        // LivingEntity has both hands and its armor cleared.
        if (revivedEntity instanceof PlayerLikeEntity humanoidNPCEntity) {
            humanoidNPCEntity.inventory.clearContent();
        } else if (revivedEntity instanceof DirewolfEntity direwolf) {
            direwolf.inventory.clearContent();
        } else if (revivedEntity instanceof SissieEntity sissie) {
            sissie.inventory.clearContent();
        } else if (revivedEntity instanceof EvilCentipedeBody evilCentipede) {
            evilCentipede.inventory.clearContent();
        } else if (revivedEntity instanceof TempestSerpentBody tempestSerpent) {
            tempestSerpent.inventory.clearContent();
        }

        revivedEntity.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.AIR));
        revivedEntity.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.AIR));
        // Only slots of type HUMANOID_ARMOR are emptied, and slots of any other type keep their
        // items.
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR)
                revivedEntity.setItemSlot(slot, ItemStack.EMPTY);
    }
}
