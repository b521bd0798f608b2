/*
 * Adjusts a player's attack damage every server tick from the current weather and time of day.
 * Three separately keyed +2 modifiers cover clear weather, rain and night. Each one is added when
 * its condition holds and removed when it does not, so the bonus follows the sky as it changes.
 * Clear and rain exclude each other, so at most two boosts, +4 in total, apply at once: for
 * example, on a clear night or a rainy night.
 */
package com.github.ixrotro.trnightmare.main.laguna;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class SkyEnjoyerSkill extends Skill {

    public SkyEnjoyerSkill() {super(SkillType.EXTRA); }


    /**
     * Ticking is unconditional, so the boosts are re-evaluated every tick and need no toggle.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player)) return;

        // Server only
        if (player.level().isClientSide) return;

        Level level = player.level();

        boolean isRaining = level.isRaining();
        boolean isThundering = level.isThundering();

        // The modulo takes the time within the current 24000-tick day. Values from 13000 to 23999
        // count as night, so a day time of 37000 gives 13000, which is night.
        long timeOfDay =  level.getDayTime() % 24000L;
        boolean isNight =  timeOfDay >= 13000L;

        // Blue Sky Boost (only when NOT raining and NOT thundering)
        if (!isRaining && !isThundering) {
            applyDamageBoost(player, "blue_sky_boost");
        } else {
            removeDamageBoost(player, "blue_sky_boost");
        }

        // Teary Sky Boost (raining)
        if (isRaining) {
            applyDamageBoost(player, "teary_sky_boost");
        } else {
            removeDamageBoost(player, "teary_sky_boost");
        }

        // Night Sky Boost (night)
        if (isNight) {
            applyDamageBoost(player, "night_sky_boost");
        } else {
            removeDamageBoost(player, "night_sky_boost");
        }
    }
    /**
     * The three ids are fixed. Each tick therefore finds, and adds or removes, the same modifier
     * rather than creating a new one.
     */
    private static final ResourceLocation BLUE_SKY_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sky_enjoyer/blue_sky");
    private static final ResourceLocation TEARY_SKY_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sky_enjoyer/teary_sky");
    private static final ResourceLocation NIGHT_SKY_BOOST =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "sky_enjoyer/night_sky");



    /**
     * The boost name is mapped to one of the three ids; an unknown name maps to null and does
     * nothing. A player without an attack damage attribute is also left alone.
     */
    private void applyDamageBoost(Player player, String type) {
        AttributeInstance attackAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttr == null) return;

        ResourceLocation id = switch (type) {
            case "blue_sky_boost"  -> BLUE_SKY_BOOST;
            case "teary_sky_boost" -> TEARY_SKY_BOOST;
            case "night_sky_boost" -> NIGHT_SKY_BOOST;
            default -> null;
        };

        if (id == null) return;

        // Prevent stacking
        if (attackAttr.getModifier(id) != null) return;

        // The modifier is transient, so it is not saved with the player and is rebuilt by the next
        // tick's checks. ADD_VALUE adds a flat 2 to the base attack damage.
        attackAttr.addTransientModifier(
                new AttributeModifier(
                        id,
                        2.0,
                        AttributeModifier.Operation.ADD_VALUE
                )
        );
    }
    /**
     * This mirrors the apply path's name-to-id mapping. It removes the modifier only when it is
     * present, so calling it every tick while the condition is false costs nothing.
     */
    private void removeDamageBoost(Player player, String type) {
        AttributeInstance attackAttr = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackAttr == null) return;

        ResourceLocation id = switch (type) {
            case "blue_sky_boost" -> BLUE_SKY_BOOST;
            case "teary_sky_boost" -> TEARY_SKY_BOOST;
            case "night_sky_boost" -> NIGHT_SKY_BOOST;
            default -> null;
        };

        if (id == null) return;

        if (attackAttr.getModifier(id) != null) {
            attackAttr.removeModifier(id);
        }
    }

}
