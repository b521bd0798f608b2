/*
 * Implements a three-mode extra skill whose work is split between ticking and input. Every tick it
 * enforces the faithful-owner rules for server players and keeps a Holy resistance degradation
 * modifier in step with the skill's slot and mastery. Pressing in mode 2 opens the faith directory
 * for server players, and holding mode 1 earns mastery over time. Forgetting the skill strips the
 * modifier, because ticking stops then.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.menu.FaithMenuHelper;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The Secret of Faith, with underlying effects in {@link FaithHelper}.
 *
 * <p>Modes: Holy Manipulation, Devotion, Faith Directory. While the skill is in a slot
 * and mastered, the player's Holy resistance degradation attribute gets +1.
 * </p>
 *
 */
public class SecretOfFaithSkill extends Skill {

    /** Modifier id for the Holy Resist Degradation bonus. */
    private static final ResourceLocation HOLY_DEGRADE =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "secret_of_faith_holy_degrade");

    public SecretOfFaithSkill() {
        super(SkillType.EXTRA);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is unconditional so the sync can also remove the modifier once the skill leaves
        // its slot.
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = getModes(instance);
        // Cycles with wraparound: forward from 2 gives 0, reverse from 0 gives 2.
        return reverse ? (mode <= 0 ? modes - 1 : mode - 1) : (mode >= modes - 1 ? 0 : mode + 1);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "secret_of_faith.holy_manipulation";
            case 1 -> "secret_of_faith.devotion";
            case 2 -> "secret_of_faith.faith_directory";
            // Out-of-range modes defer to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players react to presses.
        if (!(entity instanceof ServerPlayer player)) return;
        // Modes 0 and 1 do nothing on press.
        if (mode == 2) {      // Faith Directory opens the directory menu
            FaithMenuHelper.openDirectory(player);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Owner enforcement needs a server player, but the modifier sync runs for any entity.
        if (entity instanceof ServerPlayer player) {        // Enforces the faithfulness locking
            FaithHelper.enforceFaithfulOwner(player);
        }
        syncHolyDegradation(instance, entity);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // One mastery point at 20, 40, 60… held ticks, about one a second at the standard tick
        // rate. The heldTicks > 0 check keeps tick 0 from counting, since 0 % 20 is 0.
        if (mode == 1 && heldTicks > 0 && heldTicks % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        return true;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removal happens here because onTick will no longer run to clear the modifier after the
        // skill is gone.
        super.onForgetSkill(instance, entity);
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.HOLY_RESIST_DEGRADATION);
        if (attr != null) attr.removeModifier(HOLY_DEGRADE);
    }

    /**
     * Keeps the {@link #HOLY_DEGRADE} modifier added
     * (→ +1 Holy degradation) exactly while this skill is in an active slot
     * and mastered.
     */
    private void syncHolyDegradation(ManasSkillInstance instance, LivingEntity entity) {
        AttributeInstance attr = entity.getAttribute(NeoNightmareAttributes.HOLY_RESIST_DEGRADATION);
        // Entities without this attribute are skipped entirely.
        if (attr == null) return;
        boolean active = isInSlot(entity, instance) && instance.isMastered(entity);
        if (active) {
            // Reusing the same id replaces rather than stacks, so applying it every tick stays at
            // +1.
            attr.addOrReplacePermanentModifier(new AttributeModifier(
                    HOLY_DEGRADE, 1.0, AttributeModifier.Operation.ADD_VALUE));
        } else {
            attr.removeModifier(HOLY_DEGRADE);
        }
    }
}
