/*
 * Defines a toggleable unique skill whose damage handler builds resistances against each damage
 * type on the entity being hurt. While the skill is toggled, each hit reads a compound from the
 * entity's persistent data, keyed by the damage source's message id. It lowers the pending damage
 * by any resistance already stored for that key, then raises or adds the resistance and writes the
 * compound back. A new type is only added after one stored entry is dropped once three are held.
 * Mode cost and mode cycling both follow the instance's active mode rather than a mode passed in.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.LinkedList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

public class MutationSpam extends Skill {
    public MutationSpam() {
        super(SkillType.UNIQUE);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/mutation.png");
    }

    private static final String RESISTANCE_TAG = "mutation_resistance";
    private static final int MAX_RESISTANCES = 3; // Maximum number of stored resistances
    /**
     * One type climbs 0.1, 0.15, 0.2 and so on, reaching the 0.5 cap after eight increments.
     */
    private static final double INITIAL_RESISTANCE = 0.1; // 10% initial resistance
    private static final double INCREMENT = 0.05; // 5% increment per hit
    private static final double MAX_RESISTANCE = 0.5; // Maximum 50% resistance
    private final int numModes = 3;
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return numModes;
    }

    /**
     * The cost follows the instance's active mode, not a mode argument.
     */
    public double magiculeCost(LivingEntity entity, ManasSkillInstance instance) {
        double cost;
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> cost = 200.0;
            case 1 -> cost = 500.0;
            case 2 -> cost = 1000.0;
            default -> cost = 0.0;
        }

        return cost;
    }

    /**
     * Wraps through modes 0 to 2, based on the active mode.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode argument is not used; only the active mode is. Example: active 2 going forward
        // gives 0, and active 0 reversed gives 2.
        return reverse ? (SkillInstanceCompat.getActiveMode(null, instance) == 0 ? 2 : SkillInstanceCompat.getActiveMode(null, instance) - 1) : (SkillInstanceCompat.getActiveMode(null, instance) == 2 ? 0 : SkillInstanceCompat.getActiveMode(null, instance) + 1);
    }

    public Component getModeName(ManasSkillInstance instance, int curMode) {
        MutableComponent name;
        switch (curMode) {
            case 0 -> name = Component.translatable("tensuraeldritch.skill.mode.mutation.majin");
            case 1 -> name = Component.translatable("tensuraeldritch.skill.mode.mutation.dimension");
            case 2 -> name = Component.translatable("tensuraeldritch.skill.mode.mutation.essence");
            default -> name = Component.empty();
        }

        return name;
    }
    public void onBeingDamaged(ManasSkillInstance instance, LivingDamageEvent.Pre event) {
        if (!instance.isToggled()) return;

        LivingEntity entity = event.getEntity();
        // The key is the source's message id, so every source sharing an id shares one resistance.
        String damageType = event.getSource().getMsgId();

        // The values live on the entity's persistent data rather than in the skill instance's tag.
        CompoundTag tag = entity.getPersistentData();
        CompoundTag resistances = tag.getCompound(RESISTANCE_TAG);

        // Snapshot of the currently stored damage types
        List<String> keys = new LinkedList<>(resistances.getAllKeys());

        // Get current resistance for this damage type
        double resistance = resistances.getDouble(damageType);

        // Apply reduction if resistance exists
        if (resistance > 0) {
            // The reduction uses the value from before this hit's increase. Example: 0.15 against
            // 20 damage leaves 17.
            double reducedDamage = event.getNewDamage() * (1.0 - resistance);
            event.setNewDamage((float) reducedDamage);
        }

        // Raise an existing resistance or add a new one
        double newResistance;
        if (resistances.contains(damageType)) {
            double currentResistance = resistances.getDouble(damageType);
            // Example: 0.45 becomes 0.5, and 0.5 stays at 0.5.
            newResistance = Math.min(currentResistance + INCREMENT, MAX_RESISTANCE);
            resistances.putDouble(damageType, newResistance);
        } else {
            // Drop a stored resistance if the limit is reached
            if (keys.size() >= MAX_RESISTANCES) {
                // Removes the first key of the snapshot, in whatever order getAllKeys gave them.
                String oldestKey = keys.get(0);
                resistances.remove(oldestKey);
            }

            // Add new resistance
            newResistance = INITIAL_RESISTANCE;
            resistances.putDouble(damageType, newResistance);
        }

        // Save changes
        tag.put(RESISTANCE_TAG, resistances);

        // Notify player
        if (entity instanceof ServerPlayer player) {
            // The percentage shown is the new value times 100, after this hit's increase.
            player.sendSystemMessage(Component.literal(
                            "Gained resistance to " + damageType + " (" + newResistance * 100 + "%)")
                    .withStyle(style -> style.withColor(0x00FF00)));
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> {
            }
            case 1 -> {
            }
            case 2 -> {
            }
        }
    }
}
