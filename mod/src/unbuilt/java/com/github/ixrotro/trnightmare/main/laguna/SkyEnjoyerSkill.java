/*
 * Extra skill that, on each server tick, adds or removes three +2 ADDITION modifiers on a player's
 * f_22281_ attribute, depending on rain, thunder and time of day. onTick evaluates three
 * conditions and calls applyDamageBoost or removeDamageBoost for each. Both helpers map the same
 * type string to one of three fixed UUIDs. That UUID is the shared key: it keeps additions from
 * stacking and lets removal target exactly one modifier.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SkyEnjoyerSkill extends Skill {

    public SkyEnjoyerSkill() {
        super(SkillType.EXTRA);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;
        // The rest runs only when the level's f_46443_ flag is false, so modifiers are changed
        // only on that side.
        if (player.f_19853_.f_46443_) return;

        Level level = player.f_19853_;
        boolean isRaining = level.m_46471_();
        boolean isThundering = level.m_46470_();
        // Night: time of day from 13000 onward
        boolean isNight = level.m_46468_() % 24000 >= 13000;

        // --- Blue Sky: Not raining, not thundering ---
        if (!isRaining && !isThundering) {
            // Blue and teary can never both hold, since one needs isRaining false and the other
            // true. At most two boosts, +4, are active together, with night combining with either.
            applyDamageBoost(player, "blue_sky_boost");
        } else {
            removeDamageBoost(player, "blue_sky_boost");
        }

        // --- Teary Sky: Raining (includes storms) ---
        if (isRaining) {
            applyDamageBoost(player, "teary_sky_boost");
        } else {
            removeDamageBoost(player, "teary_sky_boost");
        }

        // --- Night Sky: Night time ---
        if (isNight) {
            applyDamageBoost(player, "night_sky_boost");
        } else {
            removeDamageBoost(player, "night_sky_boost");
        }
    }

    /**
     * Each id is how a modifier is found again on later ticks. Changing a value would stop
     * removeDamageBoost from finding modifiers added under the old one.
     */
    private static final UUID BLUE_SKY_UUID = UUID.fromString("1d90b2b4-cccc-4e3f-bb4a-b1e31e01e001");
    private static final UUID TEARY_SKY_UUID = UUID.fromString("2c93f830-bbbc-41e0-a213-eaafe5a7a002");
    private static final UUID NIGHT_SKY_UUID = UUID.fromString("3f32e75c-ddee-400a-bd62-5ec2dc230003");

    /**
     * Applies the damage boost if the modifier isn't already present.
     */
    private void applyDamageBoost(Player player, String type) {
        AttributeInstance attackAttr = player.m_21051_(Attributes.f_22281_);
        if (attackAttr == null) return;

        // Any other string maps to null and both helpers then do nothing, so the literals passed
        // from onTick must match these cases exactly.
        UUID id = switch (type) {
            case "blue_sky_boost"  -> BLUE_SKY_UUID;
            case "teary_sky_boost" -> TEARY_SKY_UUID;
            case "night_sky_boost" -> NIGHT_SKY_UUID;
            default -> null;
        };

        // Adding only when m_22111_ finds no modifier with this id stops the per-tick call from
        // stacking copies.
        if (id != null && attackAttr.m_22111_(id) == null) {
            // Adds exactly +2 Attack Damage
            attackAttr.m_22118_(new AttributeModifier(
                    id, type, 2.0, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Removes the specific damage boost if the condition is no longer met.
     */
    private void removeDamageBoost(Player player, String type) {
        AttributeInstance attackAttr = player.m_21051_(Attributes.f_22281_);
        if (attackAttr == null) return;

        UUID id = switch (type) {
            case "blue_sky_boost"  -> BLUE_SKY_UUID;
            case "teary_sky_boost" -> TEARY_SKY_UUID;
            case "night_sky_boost" -> NIGHT_SKY_UUID;
            default -> null;
        };

        // The presence check makes removal do nothing on the ticks where this boost is already
        // absent.
        if (id != null && attackAttr.m_22111_(id) != null) {
            attackAttr.m_22120_(id);
        }
    }
}
