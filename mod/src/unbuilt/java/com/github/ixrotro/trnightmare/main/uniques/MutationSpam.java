/*
 * A toggleable unique skill with three cycling modes that, while toggled on, adapts to each damage
 * type that hits its holder. On each hit it first scales the damage down by the resistance already
 * stored for that type, and only then raises that resistance or starts a new one. So a type's
 * first hit is taken in full and the reduction applies from its second hit on. Resistances live in
 * a compound inside the entity's persistent data, one double per damage type name, and players get
 * a chat message with the new value.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;

import java.util.LinkedList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

public class MutationSpam extends Skill {
    /**
     * Key of the compound in the entity's persistent data that holds one resistance value per
     * damage type name.
     */
    private static final String RESISTANCE_TAG ="mutation_resistance";
    /**
     * At most this many damage types are tracked; a new type arriving when the limit is reached
     * pushes one out.
     */
    private static final int MAX_RESISTANCES = 3;
    /**
     * A new type starts at 0.10, so the first reduction it gives is 10%.
     */
    private static final double INITIAL_RESISTANCE = 0.10;
    /**
     * Each later hit of a known type adds this much: 0.10 reaches the cap after eight more hits
     * (0.15, 0.20 … 0.50).
     */
    private static final double INCREMENT = 0.05;
    /**
     * The cap means damage of a type is at most halved.
     */
    private static final double MAX_RESISTANCE = 0.50;

    public MutationSpam() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/mutation.png");
    }
    private final int numModes = 3;



    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int modes() {
        return numModes;
    }

    /**
     * Cost grows with the mode (200, 500, 1000); any other mode value costs nothing.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost = 0.0;
        switch (instance.getMode()) {
            case 1 -> cost = 200;
            case 2 -> cost = 500;
            case 3 -> cost = 1000;
        }
        return cost;
    }


    /**
     * Wraps within 1..3: forward from 3 gives 1, reverse from 1 gives 3.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        return reverse ? (instance.getMode() == 1 ? 3 : instance.getMode() - 1) : (instance.getMode() == 3 ? 1 : instance.getMode() + 1);
    }

    public net.minecraft.network.chat.Component getModeName(int curMode) {
        // Mode numbers outside 1..3 yield an empty component.
        MutableComponent name = switch (curMode) {
            case 1 -> Component.m_237115_("tensuraeldritch.skill.mode.mutation.majin");
            case 2 -> Component.m_237115_("tensuraeldritch.skill.mode.mutation.dimension");
            case 3 -> Component.m_237115_("tensuraeldritch.skill.mode.mutation.essence");
            default -> Component.m_237119_();
        };
        return name;
    }

    public void onBeingDamaged(ManasSkillInstance instance, LivingDamageEvent event) {
        // When the skill is off, damage passes unchanged and nothing is learned from the hit.
        if (!instance.isToggled()) return;

        LivingEntity entity = event.getEntity();
        String damageType = event.getSource().m_19385_();
        CompoundTag tag = entity.getPersistentData();

        CompoundTag resistances = tag.m_128469_(RESISTANCE_TAG);

        // The key list is copied before this hit's write, so the size check below counts only
        // types tracked before now, and the entry dropped is whichever key this copy lists first.
        List<String> keys = new LinkedList<>(resistances.m_128431_());

        // Reduce the incoming damage by the resistance already built up against this type
        double resistance = resistances.m_128459_(damageType);
        if (resistance > 0) {
            // Example: 20 damage with 0.15 resistance becomes 20 × 0.85 = 17.
            double reducedDamage = event.getAmount() * (1 - resistance);
            event.setAmount((float) reducedDamage);
        }

        // Strengthen a known resistance, or adapt to a new type (dropping one if the limit is reached)
        double newResistance;
        if (resistances.m_128441_(damageType)) {
            double currentResistance = resistances.m_128459_(damageType);
            // Example: 0.45 becomes 0.50, and a type already at 0.50 stays at 0.50.
            newResistance = Math.min(currentResistance + INCREMENT, MAX_RESISTANCE);
            resistances.m_128347_(damageType, newResistance);
        } else {
            // Only a new type can evict, so with three tracked and a fourth arriving one is
            // removed first, keeping the count at three.
            if (keys.size() >= MAX_RESISTANCES) {
                resistances.m_128473_(keys.get(0));
            }

            newResistance = INITIAL_RESISTANCE;
            resistances.m_128347_(damageType, newResistance);
        }

        // Writes the compound back under the tag so the update is stored even when the compound
        // was newly created for this hit.
        tag.m_128365_(RESISTANCE_TAG, resistances);

        // Sent on every hit while toggled, including hits that leave a capped resistance
        // unchanged.
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(Component.m_237113_("Gained resistance to " + damageType + " ("+ newResistance*100 + "%)")
                    .m_130938_(style -> style.m_178520_(0x00FF00)));
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity) {
        switch (instance.getMode()) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                break;
            }
        }
    }



}
