/*
 * Adds fixed bonuses of 50.0 to Attributes.f_22284_ and 40.0 to Attributes.f_22281_. On each
 * m_6742_ call for a player, it raises the insanity count of the entity from m_21214_() by one
 * while the player's own count is higher. Counts are stored as ints in each entity's persistent
 * data under the key "trn.bacchus.insanity".
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class BacchusRageEffect extends MobEffect {

    private static final UUID ARMOR_MODIFIER_ID = UUID.fromString("c1270a9b-450e-4c5d-8105-1905983a99fa");
    private static final UUID ATTACK_DAMAGE_MODIFIER_ID = UUID.fromString("fb84a827-0f53-4e0d-bd76-4a5f43f531ab");

    public BacchusRageEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x8800AA);

        // Apply attribute modifiers
        this.m_19472_(Attributes.f_22284_, ARMOR_MODIFIER_ID.toString(), 50.0, AttributeModifier.Operation.ADDITION);
        this.m_19472_(Attributes.f_22281_, ATTACK_DAMAGE_MODIFIER_ID.toString(), 40.0, AttributeModifier.Operation.ADDITION);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
    	if (entity instanceof Player player) {
    		// Last mob the player hurt
    		LivingEntity target = player.m_21214_();
    
    		if (target != null) {
    			int playerInsanity = getInsanity(player);
    			int targetInsanity = getInsanity(target);
    
    			// A player at 3 and a target at 1 leaves the target at 2. At equal counts nothing
    			// changes, so the target climbs to the player's count and stops there.
    			if (playerInsanity > targetInsanity) {
    				addInsanity(target, 1);
    			}
    		} 
    	} else return;
    
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    private int getInsanity(LivingEntity entity) {
        return entity.getPersistentData().m_128451_("trn.bacchus.insanity");
    }

    private void addInsanity(LivingEntity entity, int amount) {
        int current = getInsanity(entity);
        // Reads the stored count and writes it back plus amount, so repeated calls accumulate.
        entity.getPersistentData().m_128405_("trn.bacchus.insanity", current + amount);
    }
}
