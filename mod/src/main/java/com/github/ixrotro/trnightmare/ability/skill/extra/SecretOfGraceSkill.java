/*
 * Runs an extra skill whose tick keeps a faith's type current in world data while its leader holds
 * the skill, and whose four modes cycle in a loop. Modes 2 and 3 open the faith directory and
 * management menus on press. Mode 1 stores a scrolled output level in the skill instance's tag.
 * Holding mode 1 grants Spiritron on a fixed interval, scaled by learning gain and subordinate
 * count.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.menu.FaithMenuHelper;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.world.FaithWorldData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Managed faith roster with a subordinate-based Spiritron grace generator. */
public class SecretOfGraceSkill extends Skill {

    /**
     * Key in the instance tag for the scrolled output level; when it is absent the level is read
     * as 1.0.
     */
    private static final String OUTPUT_TAG = "faithGraceOutput";

    public SecretOfGraceSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player or client-side entities do nothing here.
        if (!(entity instanceof ServerPlayer player)) return;
        // Only the faith's leader writes the faith type, keyed by faith name, so members' ticks
        // never update it.
        FaithHelper.faith(player)
                .filter(faith -> faith.leader().equals(player.getUUID()))
                .ifPresent(faith -> FaithWorldData.get(player.serverLevel())
                        .updateFaithType(faith.name(), FaithHelper.faithType(player)));
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = getModes(instance);
        // Wraps in both directions: with 4 modes, forward from 3 gives 0 and reverse from 0 gives
        // 3.
        return reverse ? (mode <= 0 ? modes - 1 : mode - 1) : (mode >= modes - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "secret_of_grace.faith_management";
            case 1 -> "secret_of_grace.spiritron_control";
            case 2 -> "secret_of_grace.faith_directory";
            case 3 -> "secret_of_grace.priest_management";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Modes 0 and 1 have no press action; mode 1 acts through scroll and hold instead.
        if (mode == 2) FaithMenuHelper.openDirectory(player);
        else if (mode == 3) FaithMenuHelper.openManagement(player);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return mode == 1;
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (!(entity instanceof ServerPlayer player) || mode != 1) return;
        double output = instance.getOrCreateTag().contains(OUTPUT_TAG) ? instance.getOrCreateTag().getDouble(OUTPUT_TAG) : 1.0;
        // Each scroll unit moves the level by 0.1 and the result is clamped to 0–4, so 3.95 plus
        // one unit gives 4.05, stored as 4.0 and shown as 400%.
        output = Math.max(0.0, Math.min(4.0, output + delta * 0.1));
        instance.getOrCreateTag().putDouble(OUTPUT_TAG, output);
        // Flags the instance as changed so the new tag value is kept.
        instance.markDirty();
        player.displayClientMessage(Component.literal("Spiritron Output: " + Math.round(output * 100.0) + "%")
                .withStyle(ChatFormatting.GOLD), true);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returns true in every mode, so holding never ends early.
        if (!(entity instanceof ServerPlayer player) || mode != 1) return true;
        // Fires once every 20 held ticks and skips tick 0.
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            double learning = Math.max(1, player.getAttributeValue(TensuraAttributes.ABILITY_LEARNING_GAIN));
            // Both factors are floored at 1. Learning 1.5 with 3 subordinates gives round(4.5) =
            // 5, and 10 with the SAINT skill. Zero subordinates still counts as 1.
            int gain = (int) Math.round(learning * Math.max(1, FaithHelper.subordinateCount(player)));
            if (SkillUtils.hasSkill(player, (ManasSkill) UniqueSkills.SAINT.get())) gain *= 2;
            SpiritronHelper.increaseCurrent(player, gain);
            instance.addMasteryPoint(player);
        }
        return true;
    }
}
